import java.io.IOException;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp builds the game once and runs the frame loop; the static helpers serve the
 * canvas, the effects and the text box. World units are screen pixels << 10, and world y grows
 * upward from the bottom of the screen.
 */
public class Main extends MIDlet implements Runnable {
   public static int frameDelay = 50;
   // The effect pool: list[0..activeCount-1] are the active objects.
   public static GameObject[] list;
   public static int activeCount;
   // Per entity slot: position, vertical and horizontal speed (world units per second).
   public static int[] entityX = new int[16];
   public static int[] entityY = new int[16];
   public static int[] entityVelY = new int[16];
   public static int[] entityVelX = new int[16];
   // Per entity slot: its angle in degrees, as slotAngle answers it.
   static int[] entityAngle = new int[16];
   public static int playerSlot = 0;
   public static int enemySlot = 1;
   public static boolean isSlowMotion;
   public static boolean gameOver;
   public static boolean recording;
   // The text box that is up: drawScreen paints it, the frame loop ticks it.
   public static ScrollText textBox;
   static GameCanvas canvas;
   static StopWatch clock;
   static Thread loop;
   // The game clock's elapsed ms, refreshed each frame.
   static int tick;
   private static boolean dirty;
   // The game action of the held key (0 for none), and whether it is yet to be reported.
   private static int heldKey;
   private static boolean freshPress;
   // The ground's height every GROUND_STEP pixels, in world units.
   private static int[] ground;
   private static final int GROUND_STEP = 32;
   private static final int ENTITY_LENGTH = 24 << 10;
   private static final int BAR_HEIGHT = 16;
   private static final int SKY = 0x7CB8E8;
   private static Graphics gfx;
   private static int screenH;
   // paintRectAt's saved clip and translation, restored by popRect.
   private static int[] saved = new int[6];
   private static Image[] images = new Image[85];
   // Each loaded image's pixels, read once.
   private static int[][] pixels = new int[85][];

   protected void startApp() {
      if (canvas == null) {
         clock = new StopWatch(null);
         list = new GameObject[30];
         for (int i = 0; i < 30; i++) {
            list[i] = new GameObject(i);
         }
         canvas = new GameCanvas();
         int w = canvas.getWidth();
         int h = screenH = canvas.getHeight();
         ground = new int[w / GROUND_STEP + 2];
         for (int i = 0; i < ground.length; i++) {
            ground[i] = scaleFixed(h / 2) + sinScaled(i * 50, scaleFixed(10));
         }
         // The player and the other entity stand on the ground, a third and two thirds across.
         for (int s = 0; s < 2; s++) {
            entityX[s] = scaleFixed(w * (s + 1) / 3);
            entityY[s] = groundYAt(entityX[s]);
         }
         // Three lines of 20 pixels above the soft-key bar: x, y, width and height packed.
         textBox = new ScrollText(2);
         textBox.setup((long) 4 << 48 | (long) (h - BAR_HEIGHT - 62) << 32 | (w - 8) << 16 | 60, w, h, '>');
         textBox.setText(readText("/text.txt"));
         clock.resume();
      }
      // Setting the canvas again while it is current would hide it after showing it.
      if (Display.getDisplay(this).getCurrent() != canvas) {
         Display.getDisplay(this).setCurrent(canvas);
      }
      loop = new Thread(this);
      loop.start();
   }

   protected void pauseApp() {
      loop = null;
   }

   protected void destroyApp(boolean unconditional) {
      loop = null;
   }

   public void run() {
      while (loop == Thread.currentThread()) {
         frame();
         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException e) {
         }
      }
   }

   static synchronized void frame() {
      clock.updateElapsed();
      int delta = clock.getElapsed() - tick;
      tick = clock.getElapsed();
      // Effects that were up need a repaint, whether they go on or end in this frame.
      dirty |= activeCount > 0;
      // remove() swaps the last active object into this index, so the index moves on only when the
      // object stayed.
      for (int i = 0; i < activeCount;) {
         GameObject o = list[i];
         o.update(delta);
         if (list[i] == o) {
            i++;
         }
      }
      textBox.tick();
      if (dirty) {
         dirty = false;
         canvas.requestRedraw();
      }
   }

   private String readText(String name) {
      StringBuffer text = new StringBuffer();
      try {
         InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
         for (int c; (c = in.read()) >= 0;) {
            text.append((char) c);
         }
         in.close();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
      return text.toString();
   }

   public static synchronized void drawScreen(Graphics g, int w, int h) {
      gfx = g;
      screenH = h;
      g.setColor(SKY);
      g.fillRect(0, 0, w, h);
      g.setColor(0x4A7A2C);
      for (int x = 0; x < w; x++) {
         g.drawLine(x, screenY(groundYAt(scaleFixed(x))), x, h);
      }
      for (int i = 0; i < activeCount; i++) {
         list[i].draw();
      }
      long rect = textBox.rect;
      paintRectAt(rect, 0, 0);
      g.setColor(0x202040);
      g.fillRect(0, 0, unpackWidth(rect), unpackHeight(rect));
      popRect();
      g.setColor(0xFFFFFF);
      textBox.paint(g);
      // The soft-key bar shows the text box's code, nothing at -128.
      g.setColor(0);
      g.fillRect(0, h - BAR_HEIGHT, w, BAR_HEIGHT);
      int code = textBox.getCode();
      if (code != -128) {
         g.setColor(0xFFFFFF);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         g.drawChar((char) code, w - 4, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   public static void onShow() {
      clock.resume();
   }

   public static void onHide() {
      clock.pause();
   }

   public static synchronized void onKeyPressed(int keyCode) {
      heldKey = canvas.getGameAction(keyCode);
      freshPress = true;
      if (heldKey == Canvas.FIRE && textBox.getCode() != -128) {
         textBox.advance();
      }
   }

   public static void onKeyReleased(int keyCode) {
      heldKey = 0;
   }

   public static int nowTick() {
      return tick;
   }

   public static int getPressedDirection() {
      return heldKey == Canvas.UP ? 1 : heldKey == Canvas.DOWN ? 4 : 0;
   }

   // A fresh press is due at once, a held key again each delay ms; -1 while none is due.
   public static int getSignedKeyTick(int lastTick, int delay) {
      if (heldKey == 0 || !freshPress && tick - lastTick < delay) {
         return -1;
      }
      freshPress = false;
      return tick;
   }

   public static void markDirty(boolean full) {
      dirty = true;
   }

   public static void redrawMenu() {
      dirty = true;
   }

   public static int abs(int a) {
      return a < 0 ? -a : a;
   }

   public static int min(int a, int b) {
      return a < b ? a : b;
   }

   public static int max(int a, int b) {
      return a > b ? a : b;
   }

   public static int signum(int a) {
      return a > 0 ? 1 : a < 0 ? -1 : 0;
   }

   public static int sqrt(int a) {
      return (int) Math.sqrt(a);
   }

   // 16.16 sine and cosine of an angle in degrees.
   public static int sine(int degrees) {
      return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
   }

   public static int cosine(int degrees) {
      return sine(degrees + 90);
   }

   public static int sinScaled(int degrees, int r) {
      return fixedMultiply(sine(degrees), r);
   }

   public static int cosScaled(int degrees, int r) {
      return fixedMultiply(cosine(degrees), r);
   }

   public static int fixedMultiply(int a, int b) {
      return (int) ((long) a * b >> 16);
   }

   public static int fixedQuotient(int a, int b) {
      return (int) (((long) a << 16) / b);
   }

   public static int scaleFixed(int pixels) {
      return pixels << 10;
   }

   public static int screenX(int x) {
      return x >> 10;
   }

   public static int screenY(int y) {
      return screenH - (y >> 10);
   }

   public static int hashInt(int x) {
      x = (x ^ x >>> 16) * 0x45D9F3B;
      return (x ^ x >>> 16) & 0x7FFFFFFF;
   }

   public static int groundYAt(int x) {
      int px = max(0, min(screenX(x), (ground.length - 1) * GROUND_STEP - 1));
      int i = px / GROUND_STEP;
      return ground[i] + (ground[i + 1] - ground[i]) * (px % GROUND_STEP) / GROUND_STEP;
   }

   // Layer n lies n pixels below the surface.
   public static int groundY(int layer, int x, int surface) {
      return surface - scaleFixed(layer);
   }

   // The ground segment under the entity, -1 while it is above the ground or past its ends.
   public static int findSegmentAt(int slot) {
      int px = screenX(entityX[slot]);
      if (px < 0 || px >= (ground.length - 1) * GROUND_STEP || entityY[slot] > groundYAt(entityX[slot])) {
         return -1;
      }
      return px / GROUND_STEP;
   }

   public static int slotAngle(int slot) {
      return entityAngle[slot];
   }

   // The point along (16.16) of the entity's length from its position, along its angle.
   public static int calcX(int slot, int along, int unused) {
      return entityX[slot] + fixedMultiply(along, sinScaled(slotAngle(slot), ENTITY_LENGTH));
   }

   public static int calcY(int slot, int along, int unused) {
      return entityY[slot] + fixedMultiply(along, cosScaled(slotAngle(slot), ENTITY_LENGTH));
   }

   // rgb blended toward the sky by alpha (0 keeps rgb, 255 is all sky).
   private static int fade(int rgb, int alpha) {
      int out = 0;
      for (int shift = 0; shift < 24; shift += 8) {
         out |= ((rgb >> shift & 255) * (255 - alpha) + (SKY >> shift & 255) * alpha) / 255 << shift;
      }
      return out;
   }

   public static void drawParticle(GameObject o) {
      gfx.setColor(fade(0xFFD040, o.getAlpha()));
      gfx.fillRect(screenX(o.x) - 1, screenY(o.y) - 1, 3, 3);
   }

   // A ring that grows as it fades; magnitude is its brightness.
   public static void drawRing(GameObject o) {
      int r = 2 + o.getAlpha() / 16;
      gfx.setColor(fade(o.magnitude * 0x010101, o.getAlpha()));
      gfx.drawArc(screenX(o.x) - r, screenY(o.y) - r, 2 * r, 2 * r, 0, 360);
   }

   public static void drawDot(GameObject o) {
      int r = o.remaining * (255 - o.getAlpha()) >> 12;
      gfx.setColor(fade(0xE02020, o.getAlpha()));
      gfx.fillArc(screenX(o.x) - r, screenY(o.y) - r, 2 * r, 2 * r, 0, 360);
   }

   // Draws the image centred on the object, its opacity falling as the object fades.
   public static void drawShadow(GameObject o, int image) {
      if (images[image] == null) {
         try {
            images[image] = Image.createImage("/" + image + ".png");
         } catch (IOException e) {
            throw new RuntimeException(e.toString());
         }
      }
      Image img = images[image];
      int w = img.getWidth();
      int h = img.getHeight();
      if (pixels[image] == null) {
         pixels[image] = new int[w * h];
         img.getRGB(pixels[image], 0, w, 0, 0, w, h);
      }
      int[] src = pixels[image];
      int[] argb = new int[w * h];
      int opacity = 255 - o.getAlpha();
      for (int i = 0; i < argb.length; i++) {
         argb[i] = (src[i] >>> 24) * opacity / 255 << 24 | src[i] & 0xFFFFFF;
      }
      gfx.drawRGB(argb, 0, w, screenX(o.x) - w / 2, screenY(o.y) - h / 2, w, h, true);
   }

   // A streak back along the debris' last step.
   public static void drawTrail(GameObject o) {
      int dx = sinScaled(o.heading, o.magnitude) * 150 >> 8;
      int dy = cosScaled(o.heading, o.magnitude);
      gfx.setColor(0x5A3A1A);
      gfx.drawLine(screenX(o.x), screenY(o.y), screenX(o.x - dx), screenY(o.y - dy));
   }

   // A line width pixels wide, as two triangles.
   public static void drawLine(int x1, int y1, int x2, int y2, int width, int rgb) {
      int len = max(1, sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
      int ox = (y1 - y2) * width / (2 * len);
      int oy = (x2 - x1) * width / (2 * len);
      gfx.setColor(rgb);
      gfx.fillTriangle(x1 + ox, y1 + oy, x2 + ox, y2 + oy, x2 - ox, y2 - oy);
      gfx.fillTriangle(x1 + ox, y1 + oy, x2 - ox, y2 - oy, x1 - ox, y1 - oy);
   }

   // A text box's rectangle packs x, y, width and height in 16 bits each, high to low.
   public static int unpackWidth(long rect) {
      return (int) rect >>> 16;
   }

   public static int unpackHeight(long rect) {
      return (int) rect & 0xFFFF;
   }

   public static void paintRectAt(long rect, int x, int y) {
      saved[0] = gfx.getClipX();
      saved[1] = gfx.getClipY();
      saved[2] = gfx.getClipWidth();
      saved[3] = gfx.getClipHeight();
      saved[4] = (int) (rect >>> 48) + x;
      saved[5] = ((int) (rect >>> 32) & 0xFFFF) + y;
      gfx.translate(saved[4], saved[5]);
      gfx.clipRect(0, 0, unpackWidth(rect), unpackHeight(rect));
   }

   public static void popRect() {
      gfx.translate(-saved[4], -saved[5]);
      gfx.setClip(saved[0], saved[1], saved[2], saved[3]);
   }

   // The font size for the line at pos: the line before's, else small below 240 pixels.
   public static int lineFont(int prev, String text, int pos, int h, int w) {
      return prev != -1 ? prev : min(w, h) < 240 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
   }

   // The plain system font of a size that lineFont chose.
   private static Font plainFont(int size) {
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
   }

   // A line's height: the font's, and at least the text box's 20 pixels.
   public static int lineAdvance(int font) {
      return max(20, plainFont(font).getHeight());
   }

   // The characters from pos that fill a line of width: through a newline, else after the last
   // space that fits, else as many as fit (at least one).
   public static int measureWidth(int font, int width, String text, int pos) {
      Font f = plainFont(font);
      int brk = -1;
      for (int end = pos; end < text.length(); end++) {
         char c = text.charAt(end);
         if (c == '\n') {
            return end + 1 - pos;
         } else if (c == ' ') {
            brk = end + 1;
         } else if (f.substringWidth(text, pos, end + 1 - pos) > width) {
            return (brk > 0 ? brk : max(end, pos + 1)) - pos;
         }
      }
      return text.length() - pos;
   }

   // Draws n lines from line first, lineH apart; a line's trailing spaces and newline are not drawn.
   public static void drawWrapped(Graphics g, int x, int y, String text, int pos, short[] counts, int last, int first, int n, int h, int w, int lineH, boolean fullWidth) {
      int font = -1;
      for (int i = 0; i < n; i++) {
         font = lineFont(font, text, pos, h, w);
         g.setFont(plainFont(font));
         int len = i == n - 1 && last != -1 ? last : counts[first + i];
         while (len > 0 && text.charAt(pos + len - 1) <= ' ') {
            len--;
         }
         g.drawSubstring(text, pos, len, x, y + i * lineH, Graphics.TOP | Graphics.LEFT);
         pos += counts[first + i];
      }
   }

   public static int findCharIndex(String text, char ch, int from, int to) {
      int i = text.indexOf(ch, from);
      return i >= 0 && i < to ? i : -1;
   }

   // CJK and full-width forms.
   public static boolean hasFullWidthChars(String text) {
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c >= 0x2E80 && c < 0xD800 || c >= 0xFF01 && c <= 0xFF60) {
            return true;
         }
      }
      return false;
   }

   // A reveal shows the page's finished lines above its current line when the page has room for
   // more than one.
   public static boolean hasPrefix() {
      return ScrollText.count > 1;
   }
}
