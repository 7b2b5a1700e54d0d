/*
 * Tests of the effect pool, run against the game started once in the headless emulator with its
 * frame loop stopped, so each test moves time only by setting Main.tick and calling update or
 * frame itself. Main's fields are static and shared by every test in the run, so setUp empties the
 * pool and zeroes the tick, and tearDown empties it again, clears the three mode flags and puts
 * both entities back on the ground. Objects are reached through Main.list and judged active by
 * whether their slot lies below Main.activeCount. Drawing is judged by counting pixels of one
 * colour in a rendered frame.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameObjectTest {
   // A point in the sky above the player.
   static final int X = Main.scaleFixed(40);
   static final int Y = Main.scaleFixed(200);

   @Before
   public void setUp() throws Exception {
      // stopLoop joins the frame thread, so no frame() runs alongside the test's own updates.
      Emulator.stopLoop();
      Main.activeCount = 0;
      Main.tick = 0;
   }

   @After
   public void tearDown() {
      Main.activeCount = 0;
      Main.isSlowMotion = Main.gameOver = Main.recording = false;
      for (int s = 0; s < 2; s++) {
         Main.entityY[s] = Main.groundYAt(Main.entityX[s]);
      }
   }

   /**
    * This holds only while each object's slot equals its index in Main.list, which the full-pool
    * test checks.
    */
   static boolean active(GameObject o) {
      return o.getSlot() < Main.activeCount;
   }

   static int countType(int type) {
      int n = 0;
      for (int i = 0; i < Main.activeCount; i++) {
         n += Main.list[i].getType() == type ? 1 : 0;
      }
      return n;
   }

   @Test
   public void anEmitterSpendsItsShotsOneGapApartThenEnds() {
      Main.tick = 1000;
      GameObject.spawnAndTick(X, Y, 5, 3, 10, 100);
      // The emitter sits at index 0 because the pool was emptied in setUp.
      GameObject emitter = Main.list[0];
      assertEquals(1, countType(1));
      emitter.update(1);
      assertEquals(1, countType(1));
      // Each tick lies 101 ms after the one before, just past the 100 passed last to spawnAndTick,
      // so each of these updates may fire once.
      Main.tick = 1101;
      emitter.update(1);
      Main.tick = 1202;
      emitter.update(1);
      assertEquals(3, countType(1));
      Main.tick = 1303;
      emitter.update(1);
      assertFalse(active(emitter));
      // Three left means the emitter took itself out and its three shots stayed.
      assertEquals(3, Main.activeCount);
   }

   @Test
   public void aShotDrawsFadesAndEndsAtItsLifetime() {
      GameObject.spawnShot(X, Y, 0, 3);
      GameObject shot = Main.list[0];
      // The shot's pixel in render's row-major array: its screen row times the canvas width, plus
      // its column.
      int at = Main.screenY(shot.y) * Main.canvas.getWidth() + Main.screenX(shot.x);
      assertEquals(0xFFD040, Emulator.render()[at]);
      shot.update(shot.getLifetime() / 2);
      int faded = Emulator.render()[at];
      // Halfway through its life the colour must be neither the unblended shot colour nor the sky,
      // so it is part way between them.
      assertTrue(faded != 0xFFD040 && faded != 0x7CB8E8);
      // The shot's stage plus this delta comes to one ms past its lifetime.
      shot.update(shot.getLifetime() - shot.getStage() + 1);
      assertFalse(active(shot));
   }

   @Test
   public void debrisBouncesAtTheGroundLeavesSmokeWhileFastAndEnds() {
      int x = Main.scaleFixed(60);
      // The first debris is given zeros where the second gets 180 and 8, and after 50 ms it has
      // left no type-10 object.
      GameObject.spawnEffect(x, Main.groundYAt(x) + Main.scaleFixed(5), 0, 0, 10, 0);
      GameObject quiet = Main.list[0];
      quiet.update(50);
      assertEquals(0, countType(10));
      // Emptying the pool puts the second debris at index 0.
      Main.activeCount = 0;

      GameObject.spawnEffect(x, Main.groundYAt(x) + Main.scaleFixed(5), 0, 180, 10, 8);
      GameObject debris = Main.list[0];
      boolean bounced = false;
      // At most 200 updates of 50 ms (10 s), so debris that never ends fails the test instead of
      // hanging it.
      for (int n = 0; n < 200 && active(debris); n++) {
         debris.update(50);
         // A heading of 90 is taken as the sign of a bounce, and once seen it stays counted.
         bounced |= debris.heading == 90;
      }
      assertTrue(bounced);
      assertTrue(countType(10) > 0);
      assertFalse(active(debris));
      assertTrue(debris.magnitude < 1000);
   }

   @Test
   public void flashBlastAndSmokeEndAtTheirLifetimes() {
      GameObject.spawnFlash(X, Y, true);
      GameObject.spawnFlash(X, Y, false);
      GameObject.spawnBlast(X, Y);
      GameObject.spawnSmoke(X, Y);
      // Each object's lifetime, in spawn order: bright flash, plain flash, blast, smoke. Each must
      // still be active after exactly that many ms and gone one ms later.
      int[] lifetimes = {300, 200, 400, 500};
      GameObject[] objects = new GameObject[4];
      // The objects are copied out first because remove swaps the last active object into the
      // freed index, so list positions change as they end.
      System.arraycopy(Main.list, 0, objects, 0, 4);
      for (int i = 0; i < 4; i++) {
         objects[i].update(lifetimes[i]);
         assertTrue(active(objects[i]));
         objects[i].update(1);
         assertFalse(active(objects[i]));
      }
   }

   @Test
   public void aBlastIsDrawnOnlyWhileRecording() {
      int[] empty = Emulator.render();
      GameObject.spawnBlast(X, Y);
      Main.list[0].update(1);
      assertArrayEquals(empty, Emulator.render());
      Main.recording = true;
      // The empty frame has no pixel of this colour, so any such pixel in the next frame comes
      // from the blast.
      assertEquals(0, Emulator.count(empty, 0xE02020));
      assertTrue(Emulator.count(Emulator.render(), 0xE02020) > 0);
   }

   @Test
   public void aPathSpawnsEveryFourthStepAndKeepsItsCadence() {
      // 10000 units: 100 steps, so 101 points, counters 0 to 100, and 900 / 6 = 150 ms apart.
      assertEquals(101, GameObject.spawnAlongPath(11, 0, 0, 10000, 0, 0, 0, 0, 0, 0, 0));
      // Of counters 0 to 100 only the multiples of 4 spawn: 0, 4, ..., 100 is 26 objects.
      assertEquals(26, Main.activeCount);
      assertEquals(150, Main.list[0].timer);
      // The last spawn lands within 2 units of the path's end, allowing for rounding in the steps.
      assertTrue(Main.abs(Main.list[25].x - 10000) <= 2);
      // 16 units: 5 points with counters 101 to 105, of which only 104 spawns.
      assertEquals(106, GameObject.spawnAlongPath(11, 0, 0, 16, 0, 0, 0, 0, 0, 0, 101));
      assertEquals(27, Main.activeCount);
   }

   @Test
   public void aFollowerLaysAPathOnlyWhileTheEnemyIsOffTheGround() {
      int enemy = Main.enemySlot;
      // The fifth argument combines the enemy slot with 11 << 4, and 11 is the type counted once
      // the enemy has left the ground.
      GameObject.spawnDelayed(9, X, Y, 0, enemy | 11 << 4, 0, 0, 0);
      GameObject follower = Main.list[0];
      follower.update(50);
      assertEquals(1, Main.activeCount);
      assertEquals(Main.entityX[enemy], follower.x);
      // 40 pixels up puts the enemy above groundYAt, the same test findSegmentAt uses to answer
      // -1.
      Main.entityY[enemy] += Main.scaleFixed(40);
      follower.update(50);
      assertTrue(countType(11) > 0);
      assertTrue(active(follower));
   }

   @Test
   public void aStreakDrawsFromTheEntityUntilItLands() {
      Main.entityY[0] += Main.scaleFixed(30);
      // The player was lifted 30 pixels first, so the streak starts with its entity off the
      // ground.
      GameObject.spawnDelayed(15, -1, -1, 0, 0, 0, Main.scaleFixed(10), 0);
      GameObject streak = Main.list[0];
      assertEquals(0, Emulator.count(Emulator.render(), 0xFF9900));
      streak.update(50);
      assertTrue(active(streak));
      assertTrue(Emulator.count(Emulator.render(), 0xFF9900) > 0);
      // Putting the player back on the ground is what ends the streak.
      Main.entityY[0] = Main.groundYAt(Main.entityX[0]);
      streak.update(50);
      assertFalse(active(streak));
   }

   @Test
   public void aMarkIsDrawnInSlowMotionWhileTheEnemyIsUpAndTheGameGoesOn() {
      GameObject.spawnMark(0, 10);
      GameObject mark = Main.list[0];
      // Even 100000 ms does not end the mark.
      mark.update(100000);
      assertTrue(active(mark));
      Main.entityY[Main.enemySlot] += Main.scaleFixed(40);
      // The mark needs all three at once: the enemy up, slow motion on and the game not over. Each
      // assertion below leaves out one of them.
      assertEquals(0, Emulator.count(Emulator.render(), 0xFF4400));
      Main.isSlowMotion = true;
      assertTrue(Emulator.count(Emulator.render(), 0xFF4400) > 0);
      Main.gameOver = true;
      assertEquals(0, Emulator.count(Emulator.render(), 0xFF4400));
      Main.gameOver = false;
      Main.entityY[Main.enemySlot] = Main.groundYAt(Main.entityX[Main.enemySlot]);
      assertEquals(0, Emulator.count(Emulator.render(), 0xFF4400));
   }

   @Test
   public void aFullPoolReusesOnlyFadingSlotsAndRemoveKeepsTheActiveOnesContiguous() {
      // 29 flashes and one smoke fill all 30 slots.
      for (int i = 0; i < 29; i++) {
         GameObject.spawnFlash(X, Y, false);
      }
      GameObject.spawnSmoke(X, Y);
      assertEquals(-1, GameObject.allocateObject(7, X, Y, 0, 0, 0, 0, 0));
      // A type-5 request with 200 as its last argument gets index 29, where the smoke sat; the
      // same request again finds nothing left to take.
      assertEquals(29, GameObject.allocateObject(5, X, Y, 0, 0, 0, 0, 200));
      assertEquals(-1, GameObject.allocateObject(5, X, Y, 0, 0, 0, 0, 200));
      // Removing index 3 and then index 0 leaves 28 active objects, and every list index still
      // holds the object whose slot is that index.
      Main.list[3].remove();
      Main.list[0].remove();
      assertEquals(28, Main.activeCount);
      for (int i = 0; i < 30; i++) {
         assertEquals(i, Main.list[i].getSlot());
      }
   }

   @Test
   public void aFrameUpdatesEachActiveObjectOnceThoughRemoveSwaps() throws Exception {
      GameObject.spawnFlash(X, Y, false);
      GameObject.spawnFlash(X, Y, false);
      GameObject.spawnSmoke(X, Y);
      // Lining the tick up with the clock makes the frame's delta the sleep alone.
      Main.clock.updateElapsed();
      Main.tick = Main.clock.getElapsed();
      Thread.sleep(250);
      // The first flash ends at index 0, the smoke is swapped into index 0 and is updated there,
      // and the second flash ends at index 1. A stage of at least 250 shows the smoke got the
      // whole delta.
      Main.frame();
      assertEquals(1, Main.activeCount);
      assertEquals(7, Main.list[0].getType());
      assertTrue(Main.list[0].getStage() >= 250);
   }
}
