/*
 * Tests of ScrollText's three modes (0 pages, 1 scrolls, 2 reveals) with the frame loop stopped,
 * so time moves only as tick sets Main.tick and calls the box's tick. Each box sits 4 pixels in
 * and 100 down, and is installed as Main.textBox so that Emulator.press reaches it through the
 * canvas and Main.onKeyPressed. Key timing therefore follows getSignedKeyTick: a fresh press acts
 * at once, and a held key acts again after the delay.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import org.junit.Before;
import org.junit.Test;

public class ScrollTextTest {
   @Before
   public void setUp() throws Exception {
      Emulator.stopLoop();
      Main.tick = 0;
   }

   // A box of the given mode, width and height put up through Main's field, as the game's code would.
   static ScrollText box(int mode, int width, int height, boolean wrap, boolean breakWords, String text) {
      ScrollText box = new ScrollText(mode);
      box.wrap = wrap;
      box.breakWords = breakWords;
      // The rectangle packs x = 4, y = 100, width and height, 16 bits each, high to low.
      box.setup((long) 4 << 48 | (long) 100 << 32 | width << 16 | height, Main.canvas.getWidth(), Main.canvas.getHeight(), '>');
      box.setText(text);
      Main.textBox = box;
      return box;
   }

   static String lines(int n) {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < n; i++) {
         text.append("line ").append(i).append('\n');
      }
      return text.toString();
   }

   static void tick(int at) {
      Main.tick = at;
      Main.textBox.tick();
   }

   @Test
   public void aRevealShowsACharacterEvery30msAndFireCompletesThenPages() {
      // 20 pixels tall holds one line, so "efgh" makes a second page.
      ScrollText box = box(2, 168, 20, false, false, "abcd\nefgh");
      tick(90);
      tick(119);
      tick(120);
      assertFalse(box.isScrollDone());
      tick(150);
      assertTrue(box.isScrollDone());
      // FIRE while the box shows a code moves to the next line and starts its reveal again. The
      // second FIRE completes it, and the code then becomes -128.
      Emulator.press(Canvas.FIRE);
      assertEquals(1, ScrollText.startIndex);
      assertFalse(box.isScrollDone());
      Emulator.press(Canvas.FIRE);
      assertTrue(box.isScrollDone());
      assertEquals(-128, box.getCode());
      // At -128 onKeyPressed does not advance the box, so the index stays at 1.
      Emulator.press(Canvas.FIRE);
      assertEquals(1, ScrollText.startIndex);
   }

   @Test
   public void aWrappingScrollerWaitsThenScrollsUpByItself() {
      // 60 pixels tall is three lines of 20.
      ScrollText box = box(1, 168, 60, true, false, lines(10));
      assertTrue(box.isHeld());
      // One pixel a frame: 60 frames of pause, then 20 frames move the top line off.
      int at = 0;
      for (int i = 0; i < 79; i++) {
         // Each tick is one frameDelay later, as the frame loop would give.
         tick(at += Main.frameDelay);
      }
      assertEquals(0, ScrollText.startIndex);
      tick(at += Main.frameDelay);
      assertEquals(1, ScrollText.startIndex);
   }

   @Test
   public void aScrollerNotHeldMovesByPixelsWithUpAndDown() {
      box(1, 168, 60, false, false, lines(10));
      Emulator.press(Canvas.DOWN);
      for (int i = 0; i < 9; i++) {
         // The ticks are 1 ms apart, so the scroll counts ticks, not elapsed milliseconds.
         tick(i);
      }
      assertEquals(0, ScrollText.startIndex);
      tick(9);
      assertEquals(1, ScrollText.startIndex);
      Emulator.release(Canvas.DOWN);
      Emulator.press(Canvas.UP);
      tick(10);
      assertEquals(0, ScrollText.startIndex);
      Emulator.release(Canvas.UP);
   }

   @Test
   public void aPagerStepsAtOnceThenOnceEvery800msWhileHeld() {
      box(0, 168, 60, false, false, lines(10));
      Emulator.press(Canvas.DOWN);
      // A fresh press steps at once. The next step falls due 800 ms later, so 799 does nothing.
      tick(0);
      assertEquals(1, ScrollText.startIndex);
      tick(799);
      assertEquals(1, ScrollText.startIndex);
      tick(800);
      assertEquals(2, ScrollText.startIndex);
      Emulator.release(Canvas.DOWN);
      Emulator.press(Canvas.UP);
      // UP is a fresh press, so it steps back at once even 1 ms after the last step.
      tick(801);
      assertEquals(1, ScrollText.startIndex);
      Emulator.release(Canvas.UP);
   }

   @Test
   public void withBreakWordsAPageEndsAfterALineHoldingP() {
      // The page fits three lines; with breakWords set it ends after "up", so the page has two
      // lines and one DOWN moves two lines on.
      box(0, 168, 60, false, false, "a\nup\nb\nc\n");
      assertEquals(3, ScrollText.count);
      box(0, 168, 60, false, true, "a\nup\nb\nc\n");
      assertEquals(2, ScrollText.count);
      Emulator.press(Canvas.DOWN);
      tick(0);
      Emulator.release(Canvas.DOWN);
      assertEquals(2, ScrollText.startIndex);
   }

   @Test
   public void linesFitTheWidthAndAPageTheHeight() throws Exception {
      String text = "A box lays its text out in lines that break after a space, and splits a word "
            + "such as Pneumonoultramicroscopicsilicovolcanoconiosis that no line holds.";
      // 70 pixels holds three lines of 20.
      box(0, 100, 70, false, false, text);
      assertEquals(3, ScrollText.count);
      box(0, 100, 400, false, false, text);
      // widths is private, so reflection reads the per-line character counts.
      Field field = ScrollText.class.getDeclaredField("widths");
      field.setAccessible(true);
      short[] widths = (short[]) field.get(null);
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Main.lineFont(-1, text, 0, Main.canvas.getHeight(), Main.canvas.getWidth()));
      int pos = 0;
      for (int i = 0; i < ScrollText.count; i++) {
         int end = pos + widths[i];
         // Trailing spaces are left out of the width, as drawWrapped leaves them out of what it
         // draws.
         while (text.charAt(end - 1) == ' ') {
            end--;
         }
         assertTrue(font.substringWidth(text, pos, end - pos) <= 100);
         pos += widths[i];
      }
      // The counts add up to the whole text, so no character is lost or counted twice across
      // lines.
      assertEquals(text.length(), pos);
      assertTrue(ScrollText.count > 6);
   }

   @Test
   public void theLineCacheHoldsAHundredLines() {
      // 150 lines, paged down 120 times 800 ms apart, more than enough to reach the end.
      box(0, 168, 60, false, false, lines(150));
      Emulator.press(Canvas.DOWN);
      for (int i = 0; i < 120; i++) {
         tick(i * 800);
      }
      Emulator.release(Canvas.DOWN);
      assertEquals(100, ScrollText.startIndex + ScrollText.count);
      assertFalse(Main.textBox.hasMoreText());
   }
}
