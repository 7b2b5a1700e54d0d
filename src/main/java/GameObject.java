/**
 * Pooled effect object. Main.list[0..activeCount-1] holds the active ones, and each object's slot
 * bits must equal its index in Main.list.
 */
public class GameObject {
    // Packed state: stage in bits 16+, slot in bits 8-15, type in bits 0-7.
    public int flags;
    /**
     * For types 2 to 4 this is the number of shots still to emit. For types 9, 15 and 16 its low 4
     * bits are an entity index, and type 9 keeps the type to spawn above them. setActive stores 1
     * or 0 here.
     */
    public int args;
    /**
     * An angle for type 8, a radius for types 2 and 4, three packed fields for type 3 (see
     * spawnTrail), and an angle offset for types 15 and 16.
     */
    public int heading;
    /**
     * Lifetime for type 1, emission interval in ticks for types 2 to 4, speed for type 8, radius
     * for types 15 and 16.
     */
    public int magnitude;
    /**
     * Lifetime for types 5 and 10 to 14; for types 2 to 4, the tick of the last emission.
     */
    public int timer;
    public int x;
    public int y;
    /**
     * Each shot an emitter fires gets a value one lower than the emitter's. Types 10 to 13 count
     * it down on every update.
     */
    public int remaining;

    /**
     * Marks the object inactive with -1 in heading, magnitude and timer; with flags cleared it
     * sits in slot 0 with type 0 and stage 0.
     */
    public GameObject() {
        setHeading(-1);
        setRemaining(0);
        x = 0;
        y = 0;
        flags = 0;
        setActive(false);
        setMagnitude(-1);
        setTimer(-1);
    }

    /**
     * Sets only the slot bits; the other fields keep Java's zero defaults, so type and stage are
     * 0.
     */
    public GameObject(int slot) {
        setSlot(slot);
    }

    /**
     * Type 1 particle whose magnitude, from 800 to 1055, is also its lifetime.
     */
    public static final void spawnShot(int x, int y, int remaining, int heading) {
        allocateObject(1, x, y, remaining, StopWatch.nextRandom(), heading, (StopWatch.nextRandom() & 255) + 800, 0);
    }

    /**
     * Updating once right away lets the emitter fire on the frame it is made if more than
     * magnitude ticks have passed since its tick-0 timer. Nothing is updated when the pool is
     * full.
     */
    public static final void spawnAndTick(int x, int y, int remaining, int args, int heading, int magnitude) {
        int slot = allocateObject(2, x, y, remaining, args, heading, magnitude, 0);
        if (slot != -1) {
            Main.list[slot].update(1);
        }
    }

    /**
     * Base angle and range must stay below 512 or they spill into the next field. Example: base
     * 100, range 50, distance 20 packs to 100 + 50*512 + 20*262144 = 5268580, which update splits
     * back into 100, 50 and 20.
     */
    public static final void spawnTrail(int x, int y, int remaining, int args, int flags, int timer, int spread, int interval) {
        // Heading packs base angle (9 bits), angle range (9 bits) and distance (upper bits).
        int slot = allocateObject(3, x, y, remaining, args, flags | timer << 9 | spread << 18, interval, 0);
        if (slot != -1) {
            Main.list[slot].update(1);
        }
    }

    /**
     * A timer of at least 1 keeps lifetimes taken from timer (types 5 and 10 to 14) above zero,
     * since getAlpha divides by the lifetime.
     */
    public static final void spawnDelayed(int type, int x, int y, int remaining, int args, int heading, int magnitude, int timer) {
        allocateObject(type, x, y, remaining, args, heading, magnitude, Main.max(1, timer));
    }

    public static final void spawnEffect(int x, int y, int remaining, int heading, int spread, int timer) {
        // Heading is offset by twice hashInt(x) % spread, minus spread; spread 10 with a remainder
        // of 3 gives -4. A spread of 0 makes the remainder throw ArithmeticException.
        allocateObject(8, x, y, remaining, 0, heading + (Main.hashInt(x) % spread * 2 - spread), Main.scaleFixed(10), timer);
    }

    public static final void spawnFlash(int x, int y, boolean bright) {
        // Type 5 lives for its timer: 300 stage units when bright, 200 otherwise.
        allocateObject(5, x, y, 0, 0, 0, bright ? 255 : 150, bright ? 300 : 200);
    }

    public static final void spawnBlast(int x, int y) {
        // Type 6 lasts 400 stage units, and each update moves its x to the player's x.
        allocateObject(6, x, y, 100, 0, 0, 0, 0);
    }

    public static final void spawnSmoke(int x, int y) {
        allocateObject(7, x, y, 0, 0, 0, 0, 0);
    }

    public static final void spawnMark(int heading, int magnitude) {
        // The player's screen position is only a start, because draw rewrites x and y each frame
        // from entity args & 15.
        allocateObject(16, Main.screenX(Main.entityX[Main.playerSlot]), Main.screenY(Main.entityY[Main.playerSlot]), 40, 0, heading, Main.scaleFixed(magnitude), 0);
    }

    /**
     * Walks from (x1, y1) to (x2, y2) in 8-bit fixed point. The step count is Main.sqrt of the
     * larger axis distance, at least 1, and an object is spawned on every fourth counter value
     * with a heading offset of rnd & mask. Returning counter lets a caller keep the 1-in-4 spacing
     * across several paths.
     */
    public static final int spawnAlongPath(int type, int x1, int y1, int x2, int y2, int remaining, int args, int heading, int mask, int magnitude, int counter) {
        int dist = Main.max(Main.abs(x2 - x1), Main.abs(y2 - y1));
        int steps = Main.sqrt(dist);
        if (steps == 0) {
            steps = 1;
        }
        int px = x1 << 8;
        int py = y1 << 8;
        int stepX = (x2 - x1 << 8) / steps;
        int stepY = (y2 - y1 << 8) / steps;
        // The addition happens before the last shift: distance 4096 gives (2 + 4) >> 1 = 3 and an
        // interval of 300, while short paths get 900.
        int interval = 900 / Main.max(1, (dist >> 11) + (dist >> 10) >> 1);
        while (true) {
            // The post-decrement runs the body steps + 1 times, so both ends are covered: steps 3
            // visits positions 0 to 3 and stops at -1.
            if (steps-- < 0) {
                return counter;
            }
            if ((counter++ & 3) == 0) {
                int rnd = StopWatch.nextRandom();
                // Java's remainder keeps the sign, so rnd % 3 jitters each position by -2 to 2.
                spawnDelayed(type, (px >> 8) + rnd % 3, (py >> 8) + rnd % 3, remaining, args, heading + (rnd & mask), magnitude, interval);
            }
            px += stepX;
            py += stepY;
        }
    }

    /**
     * Returns the list index used, or -1 when nothing was placed. Below 30 active objects the next
     * free entry is set up, and setup leaves slot bits alone, so the index invariant holds.
     */
    public static final int allocateObject(int type, int x, int y, int remaining, int args, int heading, int magnitude, int timer) {
        if (Main.activeCount >= 30) {
            // Pool is full: only reuse a slot held by a fading object.
            if (isFadingType(type)) {
                return -1;
            }
            int slot = Main.activeCount;
            // Scans downward, so the highest-indexed fading object is replaced in place and
            // activeCount is unchanged.
            while (--slot >= 0) {
                if (Main.list[slot].isFading()) {
                    Main.list[slot].setup(type, x, y, remaining, args, heading, magnitude, timer);
                    return slot;
                }
            }
            return -1;
        }
        Main.list[Main.activeCount++].setup(type, x, y, remaining, args, heading, magnitude, timer);
        return Main.activeCount - 1;
    }

    /**
     * Stage restarts at 0; setStage and setType mask only their own bits, so the slot bits are
     * untouched.
     */
    public final void setup(int type, int x, int y, int remaining, int args, int heading, int magnitude, int timer) {
        setStage(0);
        setType(type);
        this.x = x;
        this.y = y;
        this.remaining = remaining;
        this.args = args;
        this.heading = heading;
        this.magnitude = magnitude;
        this.timer = timer;
    }

    public final void setStage(int stage) {
        flags = flags & 65535 | stage << 16;
    }

    public final int getStage() {
        return flags >> 16;
    }

    public final void setSlot(int slot) {
        // -65281 clears bits 8-15 only; a slot above 255 would spill into the stage bits.
        flags = flags & -65281 | slot << 8;
    }

    public final int getSlot() {
        return flags >> 8 & 255;
    }

    public final void setType(int type) {
        // -256 clears the low 8 bits, so type must stay within 0-255.
        flags = flags & -256 | type;
    }

    public final int getType() {
        return flags & 255;
    }

    /**
     * Advances stage by delta and removes a timed object once stage passes its lifetime, then runs
     * the per-type step.
     */
    public final void update(int delta) {
        int stage = getStage() + delta;
        if (isTimed() && stage > getLifetime()) {
            remove();
        }
        setStage(stage);
        int type = getType();
        switch (type) {
            case 2:
            case 3:
            case 4:
                if (0 >= args) {
                    remove();
                    break;
                } else if (this.timer + magnitude < Main.nowTick()) {
                    this.timer = Main.nowTick();
                    args--;
                    if (type == 2) {
                        // Type 2 scatters within a radius of heading, taking x and y from two
                        // separate random angles.
                        spawnShot(x + Main.scaleFixed(Main.sine(StopWatch.nextRandom() & 511) * heading >> 16), y + Main.scaleFixed(Main.cosine(StopWatch.nextRandom() & 511) * heading >> 16), --remaining, 3);
                        break;
                    } else if (type == 3) {
                        // The angle is the base plus a signed random remainder of the range, and
                        // distance is a random value below the distance field. A range or distance
                        // of 0 makes the remainder throw ArithmeticException.
                        int angle = (heading & 511) + StopWatch.nextRandom() % (heading >> 9 & 511);
                        int dist = Main.abs(StopWatch.nextRandom() % (heading >> 18));
                        spawnShot(x + (Main.sine(angle) * dist >> 16), y + (Main.cosine(angle) * dist >> 16), --remaining, 3);
                        // After each shot the type 3 emitter moves its whole distance field along
                        // the base angle.
                        x += Main.scaleFixed(Main.sine(heading & 511) * (heading >> 18) >> 16);
                        y += Main.scaleFixed(Main.cosine(heading & 511) * (heading >> 18) >> 16);
                        break;
                    } else {
                        // Type 4 scatters around a point offset from the player through calcX and
                        // calcY, not around its own position.
                        int angle = StopWatch.nextRandom() & 511;
                        int dx = Main.scaleFixed(Main.sine(angle) * heading >> 16);
                        int dy = Main.scaleFixed(Main.cosine(angle) * heading >> 16);
                        spawnShot(dx + Main.calcX(Main.playerSlot, Main.fixedQuotient(-3, 10), 0), dy + Main.calcY(Main.playerSlot, Main.fixedQuotient(-3, 10), 0), --remaining, 3);
                        break;
                    }
                }
                break;
            case 6:
                this.x = Main.entityX[Main.playerSlot];
                break;
            case 8:
                // Speed decays by 250/256 per update, so 10000 becomes 9765; once below 1000 the
                // object is removed.
                this.magnitude = this.magnitude * 250 >> 8;
                if (this.magnitude < 1000) {
                    remove();
                    break;
                } else {
                    // Heading eases 20/256 of the way toward 256 * signum(magnitude). Magnitude is
                    // at least 1000 here, so the target is 256 and a heading of 0 becomes 20.
                    this.heading += (256 * Main.signum(this.magnitude) - this.heading) * 20 >> 8;
                    this.x += (Main.sine(this.heading) * this.magnitude >> 16) * 150 >> 8;
                    this.y += Main.cosine(this.heading) * this.magnitude >> 16;
                    // Below ground level a positive heading resets to 90 and any other becomes 90
                    // minus it, so -30 becomes 120; speed drops to 220/256.
                    if (this.y < Main.groundY(0, this.x, Main.groundYAt(this.x))) {
                        if (this.heading > 0) {
                            this.heading = 90;
                        } else {
                            this.heading = 90 - this.heading;
                        }
                        this.magnitude = this.magnitude * 220 >> 8;
                    }
                    // timer never changes for type 8, so bit 3 of the spawn timer decides once
                    // whether this object leaves type 10 marks while its speed is above 4000.
                    if ((this.timer & 8) != 0 && this.magnitude > 4000) {
                        spawnDelayed(10, this.x, this.y, this.remaining, 0, -120, 15, 200);
                        break;
                    }
                }
                break;
            case 9:
                // Predicts where entity args & 15 will be 60/1000 ahead in fixed point, with a
                // 40960 downward term on the y velocity.
                int nx = Main.entityX[args & 15] + Main.fixedMultiply(Main.entityVelX[args & 15], Main.fixedQuotient(60, 1000));
                int ny = Main.entityY[args & 15] + Main.fixedMultiply(Main.entityVelY[args & 15] - Main.fixedMultiply(40960, Main.fixedQuotient(60, 1000)), Main.fixedQuotient(60, 1000));
                // Fills the gap from the old position to the predicted one with objects of type
                // args >> 4. The arguments shift place: magnitude serves as the heading mask and
                // timer as the magnitude.
                if (Main.findSegmentAt(Main.enemySlot) == -1) {
                    spawnAlongPath(args >> 4, this.x, this.y, nx, ny, this.remaining, 0, this.heading, this.magnitude, this.timer, 0);
                }
                this.x = nx;
                this.y = ny;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                this.remaining--;
                break;
            case 15:
                // Type 15 stays until findSegmentAt(args) returns an index.
                if (Main.findSegmentAt(args) != -1) {
                    remove();
                    return;
                }
                return;
            case 5:
            case 7:
            default:
                return;
        }
    }

    /**
     * Types 15 and 16 also change x and y here, so their positions only update while they are
     * drawn.
     */
    public final void draw() {
        switch (getType()) {
            case 1:
                Main.drawParticle(this);
                return;
            case 5:
                Main.drawRing(this);
                return;
            case 6:
                if (Main.recording) {
                    Main.drawDot(this);
                    return;
                }
                return;
            case 7:
                Main.drawShadow(this, 83);
                return;
            case 8:
                Main.drawTrail(this);
                return;
            case 10:
                Main.drawShadow(this, 84);
                return;
            case 15:
                // The point lies magnitude away from entity args & 15, at heading relative to its
                // slot angle. A line is drawn from it to the previously stored point, then the
                // point is stored; a stored -1 coordinate skips the line.
                int nx = Main.entityX[args & 15] + Main.sinScaled(-Main.slotAngle(args & 15) + heading, magnitude);
                int ny = Main.entityY[args & 15] + Main.cosScaled(-Main.slotAngle(args & 15) + heading, magnitude);
                if (this.x != -1 && this.y != -1) {
                    Main.drawLine(Main.screenX(nx), Main.screenY(ny), Main.screenX(this.x) - 2, Main.screenY(this.y) - 2, 16, 16750848);
                }
                this.x = nx;
                this.y = ny;
                return;
            case 16:
                // Unlike type 15, x and y hold screen coordinates here.
                this.x = Main.screenX(Main.entityX[args & 15] + Main.sinScaled(-Main.slotAngle(args & 15) + heading, magnitude));
                this.y = Main.screenY(Main.entityY[args & 15] + Main.cosScaled(-Main.slotAngle(args & 15) + heading, magnitude));
                if (this.x != -1 && this.y != -1 && Main.isSlowMotion && Main.findSegmentAt(Main.enemySlot) == -1 && !Main.gameOver) {
                    Main.drawLine(this.x, this.y, this.x + Main.sinScaled(Main.slotAngle(args & 15) + 270, 16), this.y + Main.cosScaled(Main.slotAngle(args & 15) + 270, 16), 20, 16729088);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                return;
        }
    }

    /**
     * Type 1 falls to the default, so it is timed, with magnitude as its lifetime.
     */
    public final boolean isTimed() {
        switch (getType()) {
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 15:
            case 16:
                return false;
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                return true;
        }
    }

    /**
     * Untimed types return 1 here.
     */
    public final int getLifetime() {
        switch (getType()) {
            case 1:
                return this.magnitude;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            default:
                return 1;
            case 5:
                return this.timer;
            case 6:
                return 400;
            case 7:
                return 500;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return this.timer;
        }
    }

    /**
     * A full pool lets allocateObject overwrite fading objects.
     */
    public final boolean isFading() {
        return isFadingType(getType());
    }

    // Swaps this object with the last active one and shrinks the pool.
    public final void remove() {
        // The last active object fills the gap, so the active objects stay contiguous, and this
        // one is parked just past them with its slot updated. This needs activeCount > 0.
        int slot = getSlot();
        if (slot >= 0) {
            // Removing the last active object swaps it with itself, so only the count drops.
            Main.list[slot] = Main.list[Main.activeCount - 1];
            Main.list[Main.activeCount - 1] = this;
            Main.list[slot].setSlot(slot);
            setSlot(Main.activeCount - 1);
            Main.activeCount--;
        }
    }

    public static final boolean isFadingType(int type) {
        switch (type) {
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            case 8:
            case 9:
            default:
                return false;
        }
    }

    /**
     * Stage times 256 over lifetime, capped at 255: stage 100 of a 400 lifetime gives 64.
     */
    public final int getAlpha() {
        return Main.min(255, (flags >> 16 << 8) / getLifetime());
    }

    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final int getHeading() {
        return this.heading;
    }

    public final void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    /**
     * Shares the args field, so calling this on a live object overwrites its shot count or entity
     * index.
     */
    public final void setActive(boolean active) {
        this.args = active ? 1 : 0;
    }

    public final boolean isActive() {
        return this.args == 1;
    }

    public final void setMagnitude(int magnitude) {
        this.magnitude = magnitude;
    }

    public final int getMagnitude() {
        return this.magnitude;
    }

    public final void setTimer(int timer) {
        this.timer = timer;
    }

    public final int getTimer() {
        return this.timer;
    }

    /**
     * Each hasFlag helper tests one bit of the given value: 16, 32, 64 or 128.
     */
    public static final boolean hasFlag10(int flags) {
        return (flags & 16) != 0;
    }

    public static final boolean hasFlag20(int flags) {
        return (flags & 32) != 0;
    }

    public static final boolean hasFlag40(int flags) {
        return (flags & 64) != 0;
    }

    public static final boolean hasFlag80(int flags) {
        return (flags & 128) != 0;
    }
}
