/*
 * Runs one bike-and-rider simulation. The constructor builds the springs, two Paddle inputs and a
 * timeline whose tracks reshape the leg and arm springs, then layout places five frame/rider
 * bodies and two wheels near the terrain. Each call to step reads the held keys through the
 * paddles and turns their speeds into wheel pushes, braking and a lean that moves the timeline. It
 * then relaxes the springs, integrates wheels and bodies and checks ground contact. Callers read
 * crashed, crashTimer, finished, distance and height afterwards, and render draws sprites from the
 * resulting positions; Navigator shares the terrain set in the constructor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Simulates the bike and rider using particles, springs and the terrain.
 */
public final class GameScene {
    // traction and support springs
    private Spring frameSpringA;
    /**
     * Links each wheel to the body on its side (front wheel to rightIndex, back wheel to
     * leftIndex) once per step, alongside frameSpringA.
     */
    private Spring frameSpringB;
    /**
     * Ties both wheels to the hub body; one spring object, and so one rest length, serves both
     * wheels.
     */
    private Spring seatSpring;
    /**
     * Used for both the hub-right and left-hub links, so those two sides share one rest length;
     * with rearSpring it forms the hub/right/left triangle that step keeps relaxing even after a
     * crash.
     */
    private Spring frontSpring;
    private Spring rearSpring;
    /**
     * The rest lengths of this spring and the next three are rewritten by the timeline on every
     * step, because their tracks together cover the whole clamped range; the constructor values
     * only matter before the first update.
     */
    private Spring leftLegSpring;
    private Spring rightLegSpring;
    private Spring leftArmSpring;
    private Spring rightArmSpring;
    private Spring chestSpring;
    private Spring headSpring;
    private Spring hipSpring;
    // wheels and rider particles
    private HomingBody[] wheels;
    /**
     * Indexed by the static hubIndex to headIndex constants, and filled with new objects by every
     * layout call.
     */
    public Body[] bodies;
    // particle indices
    private static int frontWheelIndex = 0;
    private static int backWheelIndex = 1;
    private static int wheelCount = 2;
    /**
     * The five body indices must stay distinct and below bodyCount, since bodies is sized by
     * bodyCount and each index names one slot.
     */
    private static int hubIndex = 0;
    public static int rightIndex = 1;
    private static int leftIndex = 2;
    private static int chestIndex = 3;
    private static int headIndex = 4;
    private static int bodyCount = 5;
    // environment and gameplay helpers
    public Scenery terrain;
    private Timeline timeline;
    public Paddle frontAxle;
    public Paddle rearAxle;
    /**
     * Set by step when any body other than the hub goes below ground and cleared only by layout;
     * while set, drive, braking and lean input are ignored and the rider springs are skipped.
     */
    public boolean crashed;
    /**
     * Set to 20 when a crash starts and reset to 0 by layout; step does not count it down.
     */
    public int crashTimer;
    /**
     * Row index into masses and index into pedalForce, speedCap and brakeForce; each of these
     * holds a single entry, so 0 is the only valid value.
     */
    private int level = 0;
    public GameCanvas input;
    /**
     * Set once the right body passes the finish x in step; nothing in this class clears it again.
     */
    public boolean finished;
    public int lives = 3;
    /**
     * Per-level mass table that layout reads at columns 0, 1, 2, 5, 6, 7 and 8 for the hub, right,
     * left, chest, head, front wheel and back wheel.
     */
    int[][] masses = {
        {FixedMath.fromDecimal(5, 5000), FixedMath.fromDecimal(1, 2000), FixedMath.fromDecimal(1, 2000), FixedMath.fromDecimal(0, 5000), FixedMath.fromDecimal(0, 5000), FixedMath.fromDecimal(2, 5000), FixedMath.fromDecimal(1, 5000), FixedMath.toFixed(2), FixedMath.fromDecimal(5, 5000)}
    };
    /**
     * Multiplied by the front paddle's positive speed and added to the back wheel's speed on each
     * step while that wheel is below speedCap.
     */
    int[] pedalForce = {FixedMath.fromDecimal(0, 700)};
    /**
     * Checked before the pedal push is added, so the back wheel can end a step above the cap by up
     * to one push.
     */
    int[] speedCap = {FixedMath.fromDecimal(0, 4000)};
    /**
     * Scales the negative front paddle speed into an accelerate call on both wheels when they are
     * not near standstill.
     */
    int[] brakeForce = {FixedMath.fromDecimal(0, 1000)};
    /**
     * Passed to Navigator.sampleTargets and then to Navigator.steer for each wheel in turn; the
     * same two vectors serve both wheels.
     */
    Vector2[] rideOffsets = {new Vector2(), new Vector2()};
    /**
     * Written only by updateMeters, not by step, so it holds the value from the last updateMeters
     * call.
     */
    public int distance;
    public int height;

    /**
     * Builds every spring, both paddles and the timeline, then calls layout(0), so the scene can
     * be stepped as soon as construction ends. The terrain is also stored in the static
     * Navigator.terrain, which each new GameScene overwrites.
     */
    public GameScene(Scenery terrain, GameCanvas canvas) {
        this.input = canvas;
        this.frameSpringA = new Spring(FixedMath.fromDecimal(38, 5410), FixedMath.fromDecimal(0, 3000), FixedMath.fromDecimal(0, 3500));
        this.frameSpringB = new Spring(FixedMath.fromDecimal(30, 5410), FixedMath.fromDecimal(0, 1000), FixedMath.fromDecimal(0, 4500));
        this.seatSpring = new Spring(FixedMath.toFixed(35), FixedMath.fromDecimal(0, 7200));
        this.frontSpring = new Spring(FixedMath.fromDecimal(33, 5410), FixedMath.fromDecimal(0, 7200));
        this.rearSpring = new Spring(FixedMath.toFixed(40), FixedMath.fromDecimal(0, 7200));
        this.leftLegSpring = new Spring(FixedMath.toFixed(12), FixedMath.fromDecimal(0, 5500));
        this.rightLegSpring = new Spring(FixedMath.toFixed(12), FixedMath.fromDecimal(0, 5500));
        this.leftArmSpring = new Spring(FixedMath.fromDecimal(8, 2310), FixedMath.fromDecimal(0, 5500));
        this.rightArmSpring = new Spring(FixedMath.fromDecimal(8, 2310), FixedMath.fromDecimal(0, 5500));
        this.chestSpring = new Spring(FixedMath.toFixed(20), FixedMath.fromDecimal(0, 7000));
        this.headSpring = new Spring(FixedMath.toFixed(70), FixedMath.fromDecimal(0, 2000));
        this.hipSpring = new Spring(FixedMath.toFixed(50), FixedMath.fromDecimal(0, 7000));
        this.wheels = new HomingBody[wheelCount];
        this.bodies = new Body[bodyCount];
        // Step feeds this paddle key bits 4 and 8; the sign of its speed chooses braking
        // (negative) or pedalling (positive).
        this.frontAxle = new Paddle(FixedMath.fromDecimal(0, 2500), FixedMath.fromDecimal(0, 6000), FixedMath.fromDecimal(0, 100));
        // Step feeds this paddle key bits 2 and 1, and its speed drives the lean through the
        // timeline.
        this.rearAxle = new Paddle(FixedMath.fromDecimal(0, 6000), FixedMath.fromDecimal(0, 3500), FixedMath.fromDecimal(0, 100));
        this.crashed = false;
        this.terrain = terrain;
        Navigator.terrain = terrain;
        // Starts at the point where each leg's two tracks meet, the same value layout resets it
        // to.
        this.timeline = new Timeline(FixedMath.fromDecimal(0, 5000));
        // Each track maps timeline positions from start to end onto rest lengths from baseValue to
        // span: Timeline.update computes base + (pos - start) / (start - end) * (base - span),
        // giving base at start and span at end. Each leg's two tracks meet at one point where both
        // give 50, so the later track's write there agrees.
        this.timeline.addTrack(this.leftLegSpring, 0, FixedMath.fromDecimal(0, 5000), FixedMath.toFixed(37), FixedMath.toFixed(50));
        this.timeline.addTrack(this.leftLegSpring, FixedMath.fromDecimal(0, 5000), FixedMath.toFixed(1), FixedMath.toFixed(50), FixedMath.fromDecimal(4, 7210));
        this.timeline.addTrack(this.rightLegSpring, 0, FixedMath.fromDecimal(0, 5000), FixedMath.toFixed(37), FixedMath.toFixed(50));
        this.timeline.addTrack(this.rightLegSpring, FixedMath.fromDecimal(0, 5000), FixedMath.toFixed(1), FixedMath.toFixed(50), FixedMath.fromDecimal(84, 7210));
        // The arm tracks cover the whole range, so each arm length moves linearly with the whole
        // lean, while each leg changes course at the split point onto a second track with a
        // different end length.
        this.timeline.addTrack(this.leftArmSpring, 0, FixedMath.toFixed(1), FixedMath.fromDecimal(50, 2310), FixedMath.fromDecimal(30, 2310));
        this.timeline.addTrack(this.rightArmSpring, 0, FixedMath.toFixed(1), FixedMath.fromDecimal(20, 2310), FixedMath.fromDecimal(30, 2310));
        // The range must match the track ends; step compares the position with 0 and
        // GameAssets.one to detect the ends.
        this.timeline.setRange(0, FixedMath.toFixed(1));
        // Zero selects layout's default start position.
        this.layout(0);
    }

    /**
     * Rebuilds the particle system at a specific horizontal offset along the current terrain.
     */
    public final void layout(int startX) {
        int clearance = FixedMath.toFixed(50);
        int pedalOffsetX = FixedMath.toFixed(20);
        int wheelSize = FixedMath.toFixed(15);
        int pedalRise = FixedMath.toFixed(30);
        int headRise = FixedMath.toFixed(40);
        int chestRise = FixedMath.toFixed(60);
        int wheelOffsetX = FixedMath.toFixed(35);
        // select starting x coordinate, defaulting to 50 units if not provided
        int sx = clearance;
        // Zero is the default marker, so a start of exactly zero units cannot be requested;
        // nonzero values are whole units converted to fixed point.
        if (startX != 0) {
            // allow explicit x coordinate offset
            sx = FixedMath.toFixed(startX);
        }
        // The hub starts clearance units from the terrain height at sx. With startX 0, sx is 50
        // units and hub.y is getHeight(50 units) - 50 units; every other part is a fixed offset
        // from the hub, so the rig keeps the same shape at any start.
        Vector2 hub = new Vector2(sx, this.terrain.getHeight(sx) - clearance);
        this.bodies[hubIndex] = new Body(hub, new Vector2(0, 0), this.masses[this.level][0]);
        // Right and left mirror each other about the hub: same pedalRise, opposite pedalOffsetX.
        this.bodies[rightIndex] = new Body(new Vector2(hub.x + pedalOffsetX, hub.y - pedalRise), new Vector2(0, 0), this.masses[this.level][1]);
        this.bodies[leftIndex] = new Body(new Vector2(hub.x - pedalOffsetX, hub.y - pedalRise), new Vector2(0, 0), this.masses[this.level][2]);
        this.bodies[chestIndex] = new Body(new Vector2(hub.x, hub.y - chestRise), new Vector2(0, 0), this.masses[this.level][5]);
        this.bodies[headIndex] = new Body(new Vector2(hub.x, hub.y - headRise), new Vector2(0, 0), this.masses[this.level][6]);
        // The wheels start level with the hub, wheelOffsetX to either side.
        this.wheels[frontWheelIndex] = new HomingBody(new Vector2(hub.x + wheelOffsetX, hub.y), new Vector2(0, 0), this.masses[this.level][7], wheelSize, 0);
        this.wheels[backWheelIndex] = new HomingBody(new Vector2(hub.x - wheelOffsetX, hub.y), new Vector2(0, 0), this.masses[this.level][8], wheelSize, 0);
        // Resetting the lean and clearing the crash state lets layout act as a restart; finished
        // and lives are left unchanged.
        this.timeline.position = FixedMath.fromDecimal(0, 5000);
        this.crashed = false;
        this.crashTimer = 0;
    }

    /**
     * Advances the scene one tick in this order: paddle input, wheel pushes, lean kick and
     * timeline advance, timeline update, spring relaxation, wheel integration, then body
     * integration with ground checks, and finally the finish test. Springs run after the pushes so
     * their velocity corrections include them, and integration runs last so positions reflect
     * every velocity change made this tick.
     */
    public final void step() {
        this.frontAxle.applyInput((this.input.keysHeld & 4) != 0, (this.input.keysHeld & 8) != 0);
        this.rearAxle.applyInput((this.input.keysHeld & 2) != 0, (this.input.keysHeld & 1) != 0);
        // A crash or a stopped front paddle skips all driving and braking, so the wheels are moved
        // only by the springs and Navigator.
        if (!this.frontAxle.isStopped() && !this.crashed) {
            if (this.frontAxle.speed < 0) {
                // Near standstill the brake input instead adds a small backward push to the back
                // wheel, limited by backPushLimit.
                if (FixedMath.abs(this.wheels[backWheelIndex].speed) <= GameAssets.standstillSpeed && FixedMath.abs(this.wheels[frontWheelIndex].speed) <= GameAssets.standstillSpeed) {
                    // The limit is tested before the decrement, so the back wheel's speed can pass
                    // -backPushLimit by at most one hundredth.
                    if (this.wheels[backWheelIndex].speed > -GameAssets.backPushLimit) {
                        this.wheels[backWheelIndex].speed -= GameAssets.hundredth;
                    }
                } else {
                    // frontAxle.speed is negative here, so negating the product flips its sign
                    // before it reaches accelerate on both wheels.
                    this.wheels[backWheelIndex].accelerate(-FixedMath.multiply(this.frontAxle.speed, this.brakeForce[this.level]));
                    this.wheels[frontWheelIndex].accelerate(-FixedMath.multiply(this.frontAxle.speed, this.brakeForce[this.level]));
                }
            }
            if (this.frontAxle.speed > 0 && this.wheels[backWheelIndex].speed < this.speedCap[this.level]) {
                this.wheels[backWheelIndex].speed += FixedMath.multiply(this.frontAxle.speed, this.pedalForce[this.level]);
            }
        }
        // Divisor for the lean kick, which is the right-left offset turned a quarter turn and
        // divided by 30 units; with right 40 units to the right of left (dx 40, dy 0), ax is 0 and
        // ay about 1.33.
        int ang = FixedMath.toFixed(30);
        if (!this.rearAxle.isStopped() && !this.crashed) {
            // The kick fires only while the lean is pinned at the top of its range and key bit 2
            // is still held, so further input spins the right and left bodies about each other
            // instead of moving the timeline. Mass columns 1 and 2 are equal, so the opposite
            // velocity changes leave their total momentum unchanged.
            if (this.timeline.position == GameAssets.one && (this.input.keysHeld & 2) != 0) {
                int dx = this.bodies[rightIndex].position.x - this.bodies[leftIndex].position.x;
                int dy = this.bodies[rightIndex].position.y - this.bodies[leftIndex].position.y;
                // push the two bodies in opposite directions perpendicular to the line between them
                int ax = FixedMath.divide(-dy, ang);
                int ay = FixedMath.divide(dx, ang);
                this.bodies[rightIndex].velocity.x += ax;
                this.bodies[rightIndex].velocity.y += ay;
                this.bodies[leftIndex].velocity.x -= ax;
                this.bodies[leftIndex].velocity.y -= ay;
            } else if (this.timeline.position == 0 && (this.input.keysHeld & 1) != 0) {
                int dx = this.bodies[rightIndex].position.x - this.bodies[leftIndex].position.x;
                int dy = this.bodies[rightIndex].position.y - this.bodies[leftIndex].position.y;
                // mirror rotation for the opposite input
                int ax = FixedMath.divide(-dy, ang);
                int ay = FixedMath.divide(dx, ang);
                this.bodies[rightIndex].velocity.x -= ax;
                this.bodies[rightIndex].velocity.y -= ay;
                this.bodies[leftIndex].velocity.x += ax;
                this.bodies[leftIndex].velocity.y += ay;
            }
            // Runs after the kick test, so the kick uses this tick's position before it moves;
            // advance clamps the result to the range set in the constructor.
            this.timeline.advance(FixedMath.multiply(this.rearAxle.speed, GameAssets.leanRate));
        }
        // Runs even while crashed or stopped, so the leg and arm rest lengths always follow the
        // current position.
        this.timeline.update();
        // main structural relaxation
        this.frontSpring.relax(this.bodies[hubIndex], this.bodies[rightIndex]);
        this.frontSpring.relax(this.bodies[leftIndex], this.bodies[hubIndex]);
        this.rearSpring.relax(this.bodies[rightIndex], this.bodies[leftIndex]);
        // extra springs for all body parts if not crashed
        if (!this.crashed) {
            // After a crash these links are dropped, and the chest and head are no longer held by
            // any spring.
            this.hipSpring.relax(this.bodies[hubIndex], this.bodies[headIndex]);
            this.chestSpring.relax(this.bodies[chestIndex], this.bodies[headIndex]);
            this.headSpring.relax(this.bodies[chestIndex], this.bodies[hubIndex]);
            this.leftLegSpring.relax(this.bodies[rightIndex], this.bodies[chestIndex]);
            this.rightLegSpring.relax(this.bodies[leftIndex], this.bodies[chestIndex]);
            this.leftArmSpring.relax(this.bodies[rightIndex], this.bodies[headIndex]);
            this.rightArmSpring.relax(this.bodies[leftIndex], this.bodies[headIndex]);
        }
        // wheel springs
        this.seatSpring.relax(this.wheels[frontWheelIndex], this.bodies[hubIndex]);
        this.seatSpring.relax(this.wheels[backWheelIndex], this.bodies[hubIndex]);
        this.frameSpringA.relax(this.wheels[frontWheelIndex], this.bodies[rightIndex]);
        // frameSpringA is relaxed three times on the front pair and once on the back pair. Each
        // call changes velocities, so the repeats correct the front link further rather than redo
        // the same result.
        this.frameSpringA.relax(this.wheels[frontWheelIndex], this.bodies[rightIndex]);
        this.frameSpringA.relax(this.wheels[frontWheelIndex], this.bodies[rightIndex]);
        this.frameSpringA.relax(this.wheels[backWheelIndex], this.bodies[leftIndex]);
        this.frameSpringB.relax(this.wheels[frontWheelIndex], this.bodies[rightIndex]);
        this.frameSpringB.relax(this.wheels[backWheelIndex], this.bodies[leftIndex]);
        // Wheels are integrated before bodies; Navigator.steer runs only when sampleTargets
        // returns something other than -1.
        for (int i = 0; i < wheelCount; ++i) {
            this.wheels[i].update();
            if (Navigator.sampleTargets(this.wheels[i], this.rideOffsets) != -1) {
                Navigator.steer(this.wheels[i], this.rideOffsets);
            }
        }
        // body updates and collisions
        for (int i = 0; i < bodyCount; ++i) {
            this.bodies[i].update();
            // Every part found below ground is passed to Navigator.advance, even after a crash.
            if (Navigator.isBelowGround(this.bodies[i])) {
                // The hub may touch ground without crashing; only the first contact by another
                // part sets the timer, and later contacts leave crashTimer as it is.
                if (i != hubIndex && !this.crashed) {
                    this.crashed = true;
                    this.crashTimer = 20;
                }
                Navigator.advance(this.bodies[i]);
            }
        }
        // track finish completion
        if (FixedMath.toInt(this.bodies[rightIndex].position.x) >= GameAssets.offsetTable.length + 200) {
            this.finished = true;
        }
    }

    /** Stores the hub's x coordinate and the head's y coordinate in pixels. */
    public final void updateMeters() {
        // Zeroing before adding makes each call replace the previous readings instead of adding to
        // them.
        this.distance = 0;
        this.height = 0;
        this.distance = this.distance + FixedMath.toInt((this.bodies[hubIndex].position.x));
        this.height = this.height + FixedMath.toInt((this.bodies[headIndex].position.y));
    }

    /** Renders the bike and rider sprites using the current particle positions. */
    public final void render(Graphics g) {
        int frontFrame;
        // Java's % keeps the dividend's sign, so a negative travelled value gives -1 to -3; adding
        // 4 wraps it, turning -5 % 4 = -1 into frame 3.
        if ((frontFrame = FixedMath.toInt(FixedMath.multiply(this.wheels[0].travelled, FixedMath.angleFrameScale)) % 4) < 0) {
            frontFrame = 4 + frontFrame;
        }
        int rearFrame;
        if ((rearFrame = FixedMath.toInt(FixedMath.multiply(this.wheels[1].travelled, FixedMath.angleFrameScale)) % 4) < 0) {
            rearFrame = 4 + rearFrame;
        }
        // The angle of right relative to left, as a frame count, is shifted by 27 and reversed
        // into 0..35 for nonnegative counts; a count of 9 gives 36 % 36 = 0 and frame 35, and a
        // count of 0 gives frame 8.
        int frameIndex = 35 - (FixedMath.toInt(FixedMath.multiply(SaveData.angleBetween(this.bodies[rightIndex].position, this.bodies[leftIndex].position), FixedMath.angleFrameScale)) + 27) % 36;
        // Wheels are drawn first, so the frame and rider sprites cover them where they overlap.
        GameAssets.rfSprite.drawCentered(g, frontFrame, FixedMath.toInt(this.wheels[frontWheelIndex].position.x), FixedMath.toInt(this.wheels[frontWheelIndex].position.y));
        GameAssets.rsSprite.drawCentered(g, rearFrame, FixedMath.toInt(this.wheels[backWheelIndex].position.x), FixedMath.toInt(this.wheels[backWheelIndex].position.y));
        // Limits the remaining drawing to a 600-pixel square centred on the hub.
        g.setClip(this.bodies[hubIndex].position.getX() - 300, this.bodies[hubIndex].position.getY() - 300, 600, 600);
        g.setColor(200, 200, 200);
        // line from the frame's front joint to the front wheel
        int frontJointX = FixedMath.toInt(this.bodies[hubIndex].position.x) - GameAssets.mapOriginX[frameIndex] + GameAssets.mapFrontJointX[frameIndex];
        int frontJointY = FixedMath.toInt(this.bodies[hubIndex].position.y) - GameAssets.mapOriginY[frameIndex] + GameAssets.mapFrontJointY[frameIndex];
        int frontWheelX = FixedMath.toInt(this.wheels[frontWheelIndex].position.x);
        int frontWheelY = FixedMath.toInt(this.wheels[frontWheelIndex].position.y);
        // Three lines offset by one pixel in x and in y make the front link about two pixels
        // thick.
        g.drawLine(frontJointX + 1, frontJointY, frontWheelX + 1, frontWheelY);
        g.drawLine(frontJointX, frontJointY + 1, frontWheelX, frontWheelY + 1);
        g.drawLine(frontJointX, frontJointY, frontWheelX, frontWheelY);
        // line from the rear wheel to the frame's rear joint
        int rearJointX = FixedMath.toInt(this.bodies[hubIndex].position.x) + GameAssets.mapRearJointX[frameIndex] - GameAssets.mapOriginX[frameIndex];
        int rearJointY = FixedMath.toInt(this.bodies[hubIndex].position.y) + GameAssets.mapRearJointY[frameIndex] - GameAssets.mapOriginY[frameIndex];
        g.drawLine(FixedMath.toInt(this.wheels[backWheelIndex].position.x), FixedMath.toInt(this.wheels[backWheelIndex].position.y), rearJointX, rearJointY);
        g.drawLine(FixedMath.toInt(this.wheels[backWheelIndex].position.x), FixedMath.toInt(this.wheels[backWheelIndex].position.y) + 1, rearJointX, rearJointY + 1);
        g.drawLine(FixedMath.toInt(this.wheels[backWheelIndex].position.x) + 1, FixedMath.toInt(this.wheels[backWheelIndex].position.y), rearJointX + 1, rearJointY);
        // Drawn at the hub minus this frame's origin, the same offset both joints used above, so
        // the two lines meet the sprite at its joints.
        GameAssets.mapSprite.drawAnchored(g, frameIndex, FixedMath.toInt(this.bodies[hubIndex].position.x) - GameAssets.mapOriginX[frameIndex], FixedMath.toInt(this.bodies[hubIndex].position.y) - GameAssets.mapOriginY[frameIndex]);
        int frontMidX = (FixedMath.toInt(this.wheels[frontWheelIndex].position.x) + frontJointX) / 2;
        int frontMidY = (FixedMath.toInt(this.wheels[frontWheelIndex].position.y) + frontJointY) / 2;
        // Placed a quarter of the way from the joint to the front wheel: joint x 100 and wheel x
        // 140 give a midpoint of 120 and a fender point of 110.
        GameAssets.fenderSprite.drawAnchored(g, frameIndex, (frontJointX + frontMidX) / 2 - GameAssets.fenderOriginX[frameIndex], (frontJointY + frontMidY) / 2 - GameAssets.fenderOriginY[frameIndex]);
        // rotation frames of the rider parts
        int talpaFrame;
        // pjFrame is talpaFrame plus one, wrapped to 36 frames, so these two parts always turn
        // together one frame apart.
        int pjFrame = ((talpaFrame = 35 - (FixedMath.toInt(FixedMath.multiply(SaveData.angleBetween(this.bodies[headIndex].position, this.bodies[hubIndex].position), FixedMath.angleFrameScale)) + 3) % 36) + 1) % 36;
        int psFrame = 35 - (FixedMath.toInt(FixedMath.multiply(SaveData.angleBetween(this.bodies[chestIndex].position, this.wheels[frontWheelIndex].position), FixedMath.angleFrameScale)) + 34) % 36;
        int tFrame;
        // cFrame is tFrame plus two, wrapped to 36 frames.
        int cFrame = ((tFrame = 35 - FixedMath.toInt(FixedMath.multiply(SaveData.angleBetween(this.bodies[chestIndex].position, this.bodies[headIndex].position), FixedMath.angleFrameScale)) % 36) + 2) % 36;
        // Extends the right body away from the front wheel by half their offset: right x 100 and
        // wheel x 140 give reachX 80, and uFrame is the angle of the chest from this point.
        int reachX = this.bodies[rightIndex].position.x + (this.bodies[rightIndex].position.x - this.wheels[frontWheelIndex].position.x) / 2;
        int reachY = this.bodies[rightIndex].position.y + (this.bodies[rightIndex].position.y - this.wheels[frontWheelIndex].position.y) / 2;
        int uFrame = 35 - (FixedMath.toInt(FixedMath.multiply(SaveData.angleOf(this.bodies[chestIndex].position.x - reachX, this.bodies[chestIndex].position.y - reachY), FixedMath.angleFrameScale)) + 12) % 36;
        int bcmFrame = 35 - (FixedMath.toInt(FixedMath.multiply(SaveData.angleBetween(this.bodies[chestIndex].position, this.bodies[rightIndex].position), FixedMath.angleFrameScale)) + 4) % 36;
        // each part is placed at the joint of the part it hangs from
        int talpaX = FixedMath.toInt(this.bodies[hubIndex].position.x) - GameAssets.talpaOriginX[talpaFrame];
        int talpaY = FixedMath.toInt(this.bodies[hubIndex].position.y) - GameAssets.talpaOriginY[talpaFrame];
        GameAssets.talpaSprite.drawAnchored(g, talpaFrame, talpaX, talpaY);
        // Each child adds its parent's joint for the parent's frame and subtracts its own origin
        // for its own frame, so its origin lands on that joint; pj hangs from talpa, ps from pj,
        // and t from ps.
        int pjX = FixedMath.toInt(this.bodies[hubIndex].position.x) - GameAssets.talpaOriginX[talpaFrame] + GameAssets.talpaJointX[talpaFrame] - GameAssets.pjOriginX[pjFrame];
        int pjY = FixedMath.toInt(this.bodies[hubIndex].position.y) - GameAssets.talpaOriginY[talpaFrame] + GameAssets.talpaJointY[talpaFrame] - GameAssets.pjOriginY[pjFrame];
        GameAssets.pjSprite.drawAnchored(g, pjFrame, pjX, pjY);
        int psX = pjX + GameAssets.pjJointX[pjFrame] - GameAssets.psOriginX[psFrame];
        int psY = pjY + GameAssets.pjJointY[pjFrame] - GameAssets.psOriginY[psFrame];
        GameAssets.psSprite.drawAnchored(g, psFrame, psX, psY);
        int tX = psX + GameAssets.psJointX[psFrame] - GameAssets.tOriginX[tFrame];
        int tY = psY + GameAssets.psJointY[psFrame] - GameAssets.tOriginY[tFrame];
        GameAssets.tSprite.drawAnchored(g, tFrame, tX, tY);
        // c and u both hang from t, through its two separate joints tC and tU; bcm then hangs from
        // u.
        int cX = tX + GameAssets.tCJointX[tFrame] - GameAssets.cOriginX[cFrame];
        int cY = tY + GameAssets.tCJointY[tFrame] - GameAssets.cOriginY[cFrame];
        GameAssets.cSprite.drawAnchored(g, cFrame, cX, cY);
        int uX = tX + GameAssets.tUJointX[tFrame] - GameAssets.uOriginX[uFrame];
        int uY = tY + GameAssets.tUJointY[tFrame] - GameAssets.uOriginY[uFrame];
        GameAssets.uSprite.drawAnchored(g, uFrame, uX, uY);
        int bcmX = uX + GameAssets.uJointX[uFrame] - GameAssets.bcmOriginX[bcmFrame];
        int bcmY = uY + GameAssets.uJointY[uFrame] - GameAssets.bcmOriginY[bcmFrame];
        GameAssets.bcmSprite.drawAnchored(g, bcmFrame, bcmX, bcmY);
    }
}
