/*
 * Tests of the MIDlet's start-up and of the pausable StopWatch clock, timing real sleeps against
 * the clock's elapsed milliseconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class MainTest {
   @Test
   public void startsWithTheCanvasCurrentAndTheClockRunning() throws Exception {
      Main midlet = Emulator.start();
      // The canvas already exists, so startApp only makes it current if it is not and starts a
      // fresh loop thread.
      midlet.startApp();
      try {
         assertSame(Main.canvas, Display.getDisplay(midlet).getCurrent());
         int before = Main.nowTick();
         Thread.sleep(300);
         // Only 200 of the 300 ms are required, to allow slack in sleep and frame timing.
         assertTrue(Main.nowTick() >= before + 200);
      } finally {
         // Stops the loop again so that later tests drive time alone.
         Emulator.stopLoop();
      }
   }

   @Test
   public void hiddenTimeIsNotCounted() throws Exception {
      Emulator.start();
      Main.canvas.hideNotify();
      Main.clock.updateElapsed();
      int hidden = Main.clock.getElapsed();
      Thread.sleep(300);
      // Hidden again before it shows: the pause still runs from the first hide.
      Main.canvas.hideNotify();
      Main.clock.updateElapsed();
      assertEquals(hidden, Main.clock.getElapsed());
      Main.canvas.showNotify();
      Thread.sleep(100);
      Main.clock.updateElapsed();
      int shown = Main.clock.getElapsed() - hidden;
      // Only the 100 ms after showing count; the 300 ms spent hidden do not.
      assertTrue(shown >= 100 && shown < 300);
   }

   @Test
   public void aStopWatchWithAParentReadsTheParentsTime() throws Exception {
      StopWatch parent = new StopWatch(null);
      parent.resume();
      Thread.sleep(100);
      parent.updateElapsed();
      int start = parent.getElapsed();
      StopWatch child = new StopWatch(parent);
      // A pause before the first resume does nothing: the watch starts at that resume.
      child.pause();
      child.resume();
      Thread.sleep(100);
      child.updateElapsed();
      // The child reads the parent's time, and the parent has not been updated since the child
      // started, so the child shows 0.
      assertEquals(0, child.getElapsed());
      parent.updateElapsed();
      child.updateElapsed();
      assertEquals(parent.getElapsed() - start, child.getElapsed());
   }
}
