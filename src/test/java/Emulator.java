import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once through its MIDlet in the headless emulator; tests then drive its time. */
final class Emulator {
   static Main midlet;

   static synchronized Main start() throws Exception {
      if (midlet == null) {
         Headless.main(new String[] {"--appclassloader", "system", "Main"});
         midlet = (Main) MIDletBridge.getCurrentMIDlet();
         // setCurrent takes effect on the emulator's event thread.
         for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
         }
      }
      return midlet;
   }

   // Starts the game if need be and stops its frame loop, so that only the test moves it on.
   static void stopLoop() throws Exception {
      Main midlet = start();
      Thread loop = Main.loop;
      midlet.pauseApp();
      if (loop != null) {
         loop.join();
      }
   }

   // One frame of the game as drawScreen draws it, as 0xRRGGBB pixels.
   static int[] render() {
      int w = Main.canvas.getWidth();
      int h = Main.canvas.getHeight();
      Image image = Image.createImage(w, h);
      Main.drawScreen(image.getGraphics(), w, h);
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      for (int i = 0; i < rgb.length; i++) {
         rgb[i] &= 0xFFFFFF;
      }
      return rgb;
   }

   static int count(int[] pixels, int rgb) {
      int n = 0;
      for (int i = 0; i < pixels.length; i++) {
         n += pixels[i] == rgb ? 1 : 0;
      }
      return n;
   }

   static void press(int gameAction) {
      Main.canvas.keyPressed(Main.canvas.getKeyCode(gameAction));
   }

   static void release(int gameAction) {
      Main.canvas.keyReleased(Main.canvas.getKeyCode(gameAction));
   }
}
