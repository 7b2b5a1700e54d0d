/*
 * Tracks elapsed milliseconds that stop growing while paused, measured on the wall clock or, given
 * a parent, on the parent's cached elapsed value, so a paused parent freezes its children. resume
 * starts or continues timing, pause freezes it, updateElapsed refreshes the cached value that
 * getElapsed returns, and reset returns to the never-started state.
 */
import java.util.Random;

public final class StopWatch {
   private int elapsed;
   private long accumulated;
   private long pausedAt;
   private long markTime;
   // 0 = never started, 1 = running, 2 = paused
   private int state = 0;
   private StopWatch parent;
   public static Random random = new Random();

   public StopWatch(StopWatch parent) {
      this.parent = parent;
   }

   public final int getElapsed() {
      return this.elapsed;
   }

   public static final long now() {
      return System.currentTimeMillis();
   }

   public static final int nextRandom() {
      return random.nextInt();
   }

   public final void resume() {
      long current = this.currentTime();
      switch (this.state) {
         case 0:
            this.markTime = current;
            break;
         case 2:
            this.accumulated += current - this.pausedAt;
      }

      this.state = 1;
      this.updateElapsed();
   }

   public final void pause() {
      // Only a running watch pauses, so a second pause keeps the first one's start.
      if (this.state != 1) {
         return;
      }

      this.updateElapsed();
      this.pausedAt = this.currentTime();
      this.state = 2;
   }

   public final void reset() {
      this.elapsed = 0;
      this.pausedAt = 0L;
      this.markTime = 0L;
      this.accumulated = 0L;
      this.state = 0;
   }

   public final void updateElapsed() {
      if (this.state == 1) {
         // Elapsed is time since the first start minus all time spent paused, cast to int.
         this.elapsed = (int)(this.currentTime() - this.markTime - this.accumulated);
      }
   }

   // Uses the parent's elapsed time when nested, wall clock otherwise.
   private final long currentTime() {
      return this.parent == null ? now() : this.parent.getElapsed();
   }
}
