/*
 * Full-screen MIDP canvas that passes painting, visibility changes and key presses and releases to
 * static handlers in Main, and hands its current size to the draw call; requestRedraw asks for a
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   public final void paint(Graphics graphics) {
      Main.drawScreen(graphics, this.getWidth(), this.getHeight());
   }

   public final void showNotify() {
      Main.onShow();
   }

   public final void hideNotify() {
      Main.onHide();
   }

   public final void keyPressed(int keyCode) {
      Main.onKeyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      Main.onKeyReleased(keyCode);
   }

   public final void requestRedraw() {
      this.repaint();
   }
}
