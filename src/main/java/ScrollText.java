/*
 * Splits text into lines that fit a rectangle, then paints and scrolls it in the way mode selects.
 * Mode 1 scrolls smoothly by pixels, by itself while held or else by direction keys; mode 2
 * reveals each line a character at a time; other modes step by lines on key repeats. setup fixes
 * the rectangle and code, setText loads and lays out the text, tick runs once per frame, and paint
 * draws the visible lines. After each change, layoutLines rebuilds the visible range from a shared
 * cache of per-line character counts.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollText {
   private int mode;
   private int width;
   private int height;
   private int screenWidth;
   private int screenHeight;
   /**
    * getCode returns this unless the text is held or fully shown.
    */
   private int code;
   public long rect;
   /**
    * In mode 1, a held scroller moves on its own; otherwise direction keys move it.
    */
   private boolean held = false;
   public boolean compact = false;
   public boolean wrap = false;
   public boolean breakWords = false;
   /**
    * Text and layout state are static, so every ScrollText shares one text and one scroll
    * position.
    */
   private static String text;
   private static int textLength;
   public static int startIndex;
   /**
    * Lines laid out from startIndex; in mode 1 this also counts a last line that only partly fits.
    */
   public static int count;
   /**
    * Character offset where the startIndex line begins, the sum of widths before it.
    */
   private static int prefixWidth;
   /**
    * Characters per line, measured once and cached, -1 until measured; layout stops at 100 lines.
    */
   private static short[] widths = new short[100];
   private static int lastTick;
   /**
    * Mode 1 pixel offset: -1 at rest, lower as the text scrolls up.
    */
   private static int subOffset;
   /**
    * Ticks left before automatic scrolling. Painting adds this to the y offset, so the text starts
    * low and rises as it counts down.
    */
   private static int pauseTicks;
   private static int pauseDelay;
   /**
    * In mode 2, lastWidth is the number of characters of the widthIndex line shown so far,
    * accumWidth is where that line starts and shift is its y offset.
    */
   private static int lastWidth;
   private static int widthIndex;
   private static int accumWidth;
   private static int shift;
   private static boolean moreText;
   private static boolean isFullWidth;

   public ScrollText(int mode) {
      this.mode = mode;
   }

   public final boolean isHeld() {
      return this.held;
   }

   public final void setHeld(boolean held) {
      this.held = held;
      lastTick = Main.nowTick();
   }

   public final void paint(Graphics graphics) {
      this.paintAt(graphics, 0, 0);
   }

   /**
    * While a mode 2 reveal runs, finished lines are drawn, then the current line at shift with
    * only lastWidth characters. Otherwise count lines are drawn at the scroll offset.
    */
   public final void paintAt(Graphics graphics, int x, int y) {
      Main.paintRectAt(this.rect, x, y);
      int lineH = this.compact ? 17 : 20;
      if (this.mode == 2 && !this.isScrollDone()) {
         if (Main.hasPrefix()) {
            Main.drawWrapped(graphics, 0, 0, text, prefixWidth, widths, -1, startIndex, widthIndex - startIndex, this.screenHeight, this.screenWidth, lineH, isFullWidth);
         }

         Main.drawWrapped(graphics, 0, shift, text, accumWidth, widths, lastWidth, widthIndex, 1, this.screenHeight, this.screenWidth, lineH, isFullWidth);
      } else {
         Main.drawWrapped(graphics, 0, subOffset + pauseTicks + 1, text, prefixWidth, widths, -1, startIndex, count, this.screenHeight, this.screenWidth, lineH, isFullWidth);
      }

      Main.popRect();
   }

   /**
    * During a mode 2 reveal this jumps to the page's last line, fully shown. Otherwise it cancels
    * a pending held pause, or else turns the page by count lines; mode 1 then steps back one line
    * so the partly shown last line heads the next page.
    */
   public final void advance() {
      if (!this.isScrollDone()) {
         for(int idx = widthIndex; idx < startIndex + count - 1; ++idx) {
            accumWidth += widths[idx];
         }

         widthIndex = startIndex + count - 1;
         lastWidth = widths[widthIndex];
      } else {
         if (this.held && pauseTicks > 0) {
            pauseTicks = 0;
         } else {
            startIndex += count;
            if (this.mode == 2) {
               lastWidth = 0;

               for(int idx = widthIndex; idx < startIndex; ++idx) {
                  accumWidth += widths[idx];
               }

               widthIndex = startIndex;
               shift = 0;
            }

            if (this.mode == 1) {
               subOffset = -1;
               --startIndex;
            }
         }

         this.layoutLines();
      }

      lastTick = Main.nowTick();
      Main.markDirty(true);
   }

   /**
    * Only mode 2 can be unfinished; it is done once the page's last line is revealed in full.
    */
   public boolean isScrollDone() {
      boolean done = true;
      if (this.mode == 2) {
         boolean atLast = widthIndex == startIndex + count - 1;
         boolean fullyShown = lastWidth >= widths[widthIndex];
         done = atLast && fullyShown;
      }

      return done;
   }

   public final boolean hasMoreText() {
      return moreText;
   }

   /**
    * subOffset below -1 means the first line is partly scrolled off.
    */
   public final boolean hasPrevious() {
      return startIndex > 0 || subOffset < -1;
   }

   public int getCode() {
      // -128 comes back while held, or when nothing lies past this page and the reveal is complete.
      return !this.hasMoreText() && this.isScrollDone() || this.isHeld() ? -128 : this.code;
   }

   /**
    * Resets the shared position and width cache but not the scroll offsets; setText resets those
    * and lays the text out.
    */
   public final void setup(long rect, int screenWidth, int screenHeight, int code) {
      this.rect = rect;
      // height is the vertical budget layoutLines fills.
      this.width = Main.unpackWidth(rect);
      this.height = Main.unpackHeight(rect);
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      startIndex = 0;
      prefixWidth = 0;
      moreText = true;
      this.code = code;
      this.resetWidths();
   }

   /**
    * Line breaks depend on the text, so the cache is cleared before layout.
    */
   public final void setText(String newText) {
      text = newText;
      textLength = newText.length();
      isFullWidth = Main.hasFullWidthChars(newText);
      this.resetWidths();
      this.resetState();
      this.layoutLines();
   }

   public final void clearText() {
      text = null;
   }

   /**
    * The menu is redrawn only when the value changes.
    */
   private void setMoreText(boolean more) {
      if (more != moreText) {
         moreText = more;
         Main.redrawMenu();
      }

   }

   private void resetState() {
      startIndex = 0;
      prefixWidth = 0;
      moreText = true;
      subOffset = -1;
      if (this.wrap) {
         // With wrap, the scroller starts held, pausing height + pauseDelay ticks.
         pauseTicks = this.height + pauseDelay;
         this.setHeld(true);
      } else {
         pauseTicks = 0;
      }

      lastWidth = 0;
      widthIndex = 0;
      accumWidth = 0;
      shift = 0;
      lastTick = Main.nowTick();
   }

   public void tick() {
      switch (this.mode) {
         case 1:
            this.scrollHeld();
            break;
         case 2:
            this.revealNext();
            break;
         default:
            this.scrollByKeys();
      }

   }

   // Fills the visible lines from startIndex, caching each line's character count.
   private void layoutLines() {
      // cursor counts pixels used, starting from the scroll offset.
      int cursor = subOffset + 1;
      count = 0;
      this.computeWidths();
      int textPos = prefixWidth;
      int font = -1;

      while(textPos < textLength && cursor < this.height && startIndex + count < 100) {
         font = Main.lineFont(font, text, textPos, this.screenHeight, this.screenWidth);
         // Only unmeasured lines are measured; later layouts reuse the cached count.
         if (widths[startIndex + count] < 0) {
            widths[startIndex + count] = (short)Main.measureWidth(font, this.width, text, textPos);
         }

         cursor += Main.lineAdvance(font);
         // Mode 1 counts a line even when it only partly fits, so it can be drawn clipped. Other
         // modes need the whole line, which may end exactly at height.
         if (this.mode == 1 ? cursor < this.height : cursor <= this.height) {
            textPos += widths[startIndex + count];
            if (this.mode != 1) {
               ++count;
            }
         }

         if (this.mode == 1) {
            ++count;
         }

         // With breakWords, layout stops after a line containing 'p'.
         int wordStart = textPos - widths[startIndex + count - 1];
         int found = Main.findCharIndex(text, 'p', wordStart, textPos);
         if (found >= wordStart && found < textPos && this.breakWords) {
            break;
         }
      }

      // There is more text if layout stopped early inside the 100-line cache, or in mode 1 with
      // wrap while the top line starts inside the text.
      if (textPos < textLength && startIndex + count < 100) {
         this.setMoreText(true);
      } else if (this.mode == 1 && this.wrap && prefixWidth < textLength) {
         this.setMoreText(true);
      } else {
         this.setMoreText(false);
      }

   }

   /**
    * Sums cached counts, so every line before startIndex must already be measured.
    */
   private void computeWidths() {
      prefixWidth = 0;

      for(int idx = 0; idx < startIndex; ++idx) {
         prefixWidth += widths[idx];
      }

   }

   /**
    * Reveals one character per 30 ticks. After 95 ticks, 3 characters appear and lastTick moves to
    * now, dropping the 5-tick remainder. Once a line is full, the next call moves to the following
    * line and pushes shift down one line advance.
    */
   private void revealNext() {
      if (!this.isScrollDone()) {
         if (lastWidth >= widths[widthIndex]) {
            lastWidth = 0;
            int font = Main.lineFont(-1, text, accumWidth, this.screenHeight, this.screenWidth);
            shift += Main.lineAdvance(font);
            accumWidth += widths[widthIndex];
            ++widthIndex;
         } else {
            int now = Main.nowTick();
            int steps = (now - lastTick) / 30;
            lastWidth = Main.min(lastWidth + steps, widths[widthIndex]);
            if (steps > 0) {
               lastTick = now;
            }
         }

         if (this.isScrollDone()) {
            Main.redrawMenu();
            Main.markDirty(true);
         } else {
            Main.markDirty(false);
         }
      }

   }

   private void scrollByKeys() {
      // A negative value means no key step is due yet.
      int signedTick = Main.getSignedKeyTick(lastTick, 800);
      if (signedTick < 0) {
         return;
      } else {
         int dir = Main.getPressedDirection();
         int prevStart = startIndex;
         // Direction 1 moves back and 4 forward, by a page with breakWords or else by one line.
         if (dir == 1) {
            if (this.breakWords) {
               this.rewindLine();
            } else {
               --startIndex;
            }
         } else if (dir == 4) {
            if (this.breakWords) {
               startIndex += count;
            } else {
               ++startIndex;
            }
         }

         // Clamped at the start, and a forward move is undone when nothing lies past the page.
         if (startIndex < 0) {
            startIndex = 0;
         } else if (startIndex > prevStart && !this.hasMoreText()) {
            startIndex = prevStart;
         }

         if (startIndex != prevStart) {
            this.layoutLines();
            Main.markDirty(true);
            lastTick = signedTick;
         }

      }
   }

   private void rewindLine() {
      // Steps startIndex back while the preceding lines fit in height, stopping before a second
      // line containing 'p'.
      int textPos = prefixWidth;
      int total = Main.lineAdvance(Main.lineFont(-1, text, textPos, this.screenHeight, this.screenWidth));
      boolean crossed = false;

      while(total <= this.height && startIndex > 0) {
         // The previous line starts widths[startIndex - 1] characters before the current one.
         int prevStart = textPos - widths[startIndex - 1];
         int ch = Main.findCharIndex(text, 'p', prevStart, textPos);
         if (ch >= prevStart && ch < textPos) {
            if (crossed) {
               return;
            }

            crossed = true;
         }

         --startIndex;
         textPos = prevStart;
         total += Main.lineAdvance(Main.lineFont(-1, text, textPos, this.screenHeight, this.screenWidth));
      }

   }

   /**
    * While held, this scrolls up by elapsed / frameDelay pixels, at least 1, spending any pause
    * first. Otherwise direction keys move 2 pixels, or change the pause while one remains.
    */
   private void scrollHeld() {
      if (this.held) {
         int now = Main.nowTick();
         if (this.hasMoreText()) {
            int steps = Main.max((now - lastTick) / Main.frameDelay, 1);
            lastTick = now;
            if (pauseTicks > 0) {
               pauseTicks -= steps;
            } else {
               subOffset -= steps;
               int advance = Main.lineAdvance(Main.lineFont(-1, text, prefixWidth, this.screenHeight, this.screenWidth));
               // Once the top line has scrolled off, it is dropped and the offset grows by its
               // height: advance 20 and offset -21 give startIndex + 1 and offset -1.
               if (advance + subOffset < 0) {
                  ++startIndex;
                  subOffset += advance;
               }
            }

            this.layoutLines();
            Main.markDirty(true);
         }
      } else {
         int dir = Main.getPressedDirection();
         int prevSub = subOffset;
         int prevPause = pauseTicks;
         int advance = Main.lineAdvance(Main.lineFont(-1, text, prefixWidth, this.screenHeight, this.screenWidth));
         if (pauseTicks > 0) {
            if (dir == 1) {
               pauseTicks += 2;
            } else if (dir == 4) {
               pauseTicks -= 2;
            }
         } else if (dir == 1) {
            subOffset += 2;
         } else if (dir == 4) {
            subOffset -= 2;
         }

         if (subOffset != prevSub) {
            if (subOffset < prevSub) {
               if (this.hasMoreText()) {
                  if (advance + subOffset < 0) {
                     ++startIndex;
                     subOffset += advance;
                  }
               } else {
                  subOffset = prevSub;
               }
            } else if (subOffset >= 0) {
               if (startIndex > 0) {
                  --startIndex;
                  this.computeWidths();
                  subOffset = -Main.lineAdvance(Main.lineFont(-1, text, prefixWidth, this.screenHeight, this.screenWidth)) + subOffset;
               } else {
                  subOffset = -1;
               }
            }
         }

         if (subOffset != prevSub || pauseTicks != prevPause) {
            this.layoutLines();
            Main.markDirty(true);
         }
      }

   }

   /**
    * -1 marks a line as not yet measured.
    */
   private void resetWidths() {
      for(int idx = 0; idx < 100; ++idx) {
         widths[idx] = -1;
      }

   }
}
