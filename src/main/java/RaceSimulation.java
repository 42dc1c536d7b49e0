/*
 * Simulates a race of up to six cars on a looping track made of float-array segments. Each tick of
 * update moves the player car from the input flags and every other car through a straight,
 * approach and arc state machine. It then runs lane-changing traffic avoidance, wall, off-road and
 * car-to-car contacts, and finally poses each car's M3G group and wheel nodes. Cars keep their own
 * state in CarInfo: segment, distance along it, lane offset, position and heading. Slot 0 is
 * treated as the player throughout. Cars must be added with addCar before update runs, and
 * eventCode and collisionLevel report what happened during the latest tick.
 */
import javax.microedition.m3g.Group;

public final class RaceSimulation {
    /**
     * When true, accelerate chooses the gear from currentGear() rather than speedLevel, and brake
     * clamps speed at the reverse floor instead of the gear floor; addCar sets it for the player.
     */
    public boolean autoGear;
    /**
     * Braking, steerLeft, steerRight and accelerating are input flags that updatePlayer reads once
     * per tick; resetCar clears the steering flags and braking.
     */
    public boolean braking;
    public boolean steerLeft;
    public boolean steerRight;
    public boolean accelerating;
    /**
     * Together with rangeEnd this bounds the window of segments in which isActive treats cars as
     * live; both at -1 makes every car active, and an end below the start wraps past the last
     * segment.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * The six static tables are indexed by the engine, grip or brake level passed to addCar, so
     * levels must lie in 0..5.
     */
    public static final float[] thrustTable;
    public static final float[] accelScaleTable;
    public static final float[] topSpeedTable;
    public static final float[] gripTable;
    public static final float[] decelTable;
    public static final float[] brakeScaleTable;
    public static final float[] speedBiasTable;
    /**
     * Fixed at six slots; addCar fills them in order and carCount tells how many are in use.
     */
    public CarInfo[] cars;
    public int carCount;
    /**
     * One row per segment: [0],[1] start point, [2],[3] direction whose length is [4], [5] turn in
     * degrees into that segment, [6],[7] lateral vector scaled by lane, [8]..[11] two wall
     * offsets, [12] and [13] the positive-lane and negative-lane road edges.
     */
    public float[][] track;
    public int segmentCount;
    /**
     * Modes 0 and 1 enable checkpoint counting in updatePlayer; mode 0 additionally requires
     * passing close to the path line.
     */
    public int raceMode;
    /**
     * Multiplies the strength of computer cars in addCar, and multiplies their grip a second time.
     */
    public float difficulty;
    public Group carsGroup;
    /**
     * Set per wheel by the off-road pass of checkContacts and read by updateCarNode to shake that
     * wheel harder; cleared by the first checkContacts call of each running update.
     */
    public boolean[] wheelOffRoad = new boolean[4];
    /**
     * Rate at which the player's roll unwinds in updatePlayer; wall and car hits set it, and it is
     * scaled by how violent the hit was.
     */
    public float spinRate;
    /**
     * Brake and accelerate divide the tick rate by accelScale or brakeScale while a pedal is held,
     * so a larger value gives a larger speed change per tick.
     */
    public float accelScale;
    public float brakeScale;
    /**
     * Yaw added per tick of held steering input, before the speed and sensitivity scaling in
     * updatePlayer.
     */
    public float steerGain;
    /**
     * Yaw removed per tick, divided by speed, when no steering is held.
     */
    public float steerReturn;
    /**
     * Scales the first steering step from a centred wheel and the mid-range analog input in
     * applySteerLeft and applySteerRight.
     */
    public float steerSpeedFactor;
    /**
     * Set by applySteerLeft or applySteerRight; for one updatePlayer call it skips centring,
     * widens the yaw clamp to 1.5 times, and is then cleared.
     */
    public boolean steerOverride;
    /**
     * Start line: the segment index and the distance along it used for grid placement, lap
     * counting and ranking.
     */
    public int startSegment;
    public float startDist;
    /**
     * The player's halt handshake: brake sets stopped and clears stopHandled when speed crosses
     * zero, and updatePlayer then zeroes speed once and holds it there until a pedal is pressed.
     */
    public boolean stopped;
    public boolean stopHandled;
    /**
     * Last vertical jitter of the first two wheel nodes of the player car, written by
     * updateCarNode while the player drives.
     */
    public float[] frontWheelBump = new float[2];
    /**
     * Added to the coasting target speed in updatePlayer; taken from the brake level in addCar.
     */
    public float speedBias;
    /**
     * Number of path points the player has passed, counted in updatePlayer and reset in resetCar.
     */
    public int checkpointCount;
    /**
     * Zero for none; 1 to 6 for wall hits by speed band, with odd values when the car faces
     * outward; 8 for a hard car hit. Any nonzero value plays the hit sound at the end of update.
     */
    public int collisionLevel;
    public boolean soundEnabled;
    /**
     * Code of the latest event in a tick; accelerate and brake write it only while it is still 0,
     * whereas contacts and update overwrite it directly.
     */
    public int eventCode;
    /**
     * Fractions of topSpeed: index 0 is the reverse limit, 1 a standstill, 2 to 6 the top of each
     * gear, and 7 and 8 full speed; speedLevel 8 marks a computer car. For example, a topSpeed of
     * 3.4 in level 3 coasts toward 1.53 plus speedBias.
     */
    public final float[] gearFactors = new float[]{  -0.2F,    0.0F,    0.3F,   0.45F,   0.60F,   0.75F,    1.0F,    1.0F,    1.0F};
    public boolean soundLoaded = false;

    static {
        // Each table has six entries, one per upgrade level; brakeScaleTable falls as the level
        // rises, while the others rise.
        thrustTable = new float[]{ 0.25F,  0.275F,   0.3F,  0.325F,   0.35F,    0.4F};
        accelScaleTable = new float[]{ 2.50F,   2.75F,   3.0F,   3.25F,   3.50F,   4.00F};
        topSpeedTable = new float[]{ 3.40F,  3.65F,  3.70F,  3.85F,   4.00F,   4.25F};
        gripTable = new float[]{   2F,   2.25F,   2.5F,  2.75F,    3.0F,   3.50F};
        decelTable = new float[]{ 1.0F,   1.25F,   1.5F,  1.75F,    2.0F,  2.25F};
        brakeScaleTable = new float[]{ 1.7F,   1.6F,   1.5F,  1.4F,    1.3F,  1.2F};
        speedBiasTable = new float[]{ 0.0F,   0.1F,   0.2F,  0.3F,    0.4F,  0.6F};
    }

    /**
     * Stores the track and start line and reserves six car slots; cars are placed later, one at a
     * time, with addCar.
     */
    public RaceSimulation(float[][] track, int segmentCount, Group carsGroup, int startSegment, float startDist, int raceMode, boolean soundEnabled, float difficulty) {
        this.track = track;
        this.segmentCount = segmentCount;
        this.carsGroup = carsGroup;
        this.raceMode = raceMode;
        this.soundEnabled = soundEnabled;
        this.difficulty = difficulty;
        this.startDist = startDist;
        this.startSegment = startSegment;
        this.cars = new CarInfo[6];
        this.steerGain = 4.0F;
        this.steerReturn = 6.0F;
        this.steerSpeedFactor = 0.3F;
        this.carCount = 0;
        this.loadSounds();
    }

    /**
     * Loads the hit sound into player slot 1 once; if sound is disabled the flag stays false, so a
     * later call can still load it.
     */
    public final void loadSounds()
    {
        if (this.soundLoaded) return;
        if (this.soundEnabled)
        {
            this.soundLoaded = true;
        }
        if (this.soundEnabled)
        {
            SoundManager soundManager = SoundManager.getInstance();
            if (SoundManager.getPlayer(1) == null)
            {
                soundManager.load("/sounds/hit_obstacle.amr", false, 1);
            }
        }
    }

    /**
     * Drops every reference and releases the hit-sound player, so the simulation cannot be updated
     * or rendered afterwards.
     */
    public final void dispose()
    {
        for (int i = 0; i < 6; i++) {
            this.cars[i] = null;
        }

        this.cars = null;
        this.carsGroup = null;
        this.track = null;
        this.wheelOffRoad = null;
        this.frontWheelBump = null;
        if (SoundManager.getPlayer(1) != null) {
            SoundManager.getPlayer(1).release();
        }
        System.gc();
    }

    /**
     * One simulation tick, where rate is ticks per time unit: speed divided by rate gives the
     * distance moved this tick. Any exception thrown anywhere in the tick is swallowed, leaving
     * cars partly updated.
     */
    public final void update(int viewMode, float rate, boolean running, boolean muted, int time, boolean carCollisions)
    {
        try
        {
            // Cleared first, so accelerate and brake can each claim the event slot only once per
            // tick.
            this.eventCode = 0;
            this.collisionLevel = 0;
            if (running)
            {
                // The off-road pass runs before movement so that wheelOffRoad is fresh and the
                // off-road slowdown applies to this tick's step.
                checkContacts(false, false, rate);
                for (int i = 0; i < this.carCount; i++)
                {
                    CarInfo ci = this.cars[i];
                    // Previous position, distance and segment feed the car-contact sweep,
                    // followArc's distance update and updateLap's crossing test.
                    ci.prevX = ci.posX;
                    ci.prevY = ci.posY;
                    ci.prevDist = ci.dist;
                    ci.prevSegment = ci.segment;
                    // For example, a speed of 2 at rate 20 moves the car 0.1 along its path this
                    // tick.
                    ci.step = (ci.speed / rate);
                    // State 4 means the player is driving; every other state goes through the
                    // computer car state machine.
                    if (ci.state != 4)
                        advanceAi(ci, rate);
                    else
                        updatePlayer(ci, rate);
                    updateLap(ci, time);
                }

                for (int i = 0; i < this.carCount; i++) {
                    CarInfo ci = this.cars[i];
                    // A one-element array serves as an out parameter that avoidTraffic fills with
                    // the speed to brake down to.
                    float[] speedLimit = {0.0F};
                    if (avoidTraffic(ci, speedLimit)) {
                        // Dividing the rate by three makes this brake three times stronger than a
                        // normal tick.
                        brake(ci, speedLimit, rate / 3.0F);
                    }
                }
                // Walls and car contacts are resolved after all cars have moved, so pushes act on
                // final positions.
                checkContacts(true, carCollisions, rate);
                for (int i = 0; i < this.carCount; i++) {
                    updateCarNode(i, rate, viewMode, true);
                }
            } else {
                // While paused, speed is zeroed only for the node update so wheels stop spinning,
                // then restored so the race resumes at the same speed.
                for (int i = 0; i < this.carCount; i++) {
                    float speed = this.cars[i].speed;
                    this.cars[i].speed = 0.0F;
                    updateCarNode(i, rate, viewMode, false);
                    this.cars[i].speed = speed;
                }
                this.eventCode = 8;
            }
            if (this.soundEnabled && muted)
            {
                this.eventCode = 10;
            }
            // Hit sound is deferred to here so that several contacts in one tick play it once.
            if (this.collisionLevel != 0)
            {
                playHitSound();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only the player car touches walls and road edges. The first call, with walls false, clears
     * and sets wheelOffRoad and slows the car; the second, with walls true, pushes the body back
     * inside the wall and may also resolve contacts between the player and other cars.
     */
    public final void checkContacts(boolean walls, boolean carContacts, float rate)
    {
        CarInfo player = this.cars[0];
        float[] segment = this.track[player.segment];
        float[] nextSegment = this.track[wrapSegment(player.segment + 1)];
        // Uses the narrower of the two segment ends; column 13 holds the negative-side edge, hence
        // the negation.
        float roadHalfWidth = MathUtil.min(MathUtil.min(segment[12], -segment[13]), MathUtil.min(nextSegment[12], -nextSegment[13]));
        // Half length, front half width and rear half width of the player's body, used to build
        // the probe points.
        float halfLength = 0.105F;
        float halfWidth = 0.046F;
        float rearHalfWidth = 0.054F;
        this.collisionLevel = 0;
        if (!walls) {
            for (int i = 0; i <= 3; i++) {
                this.wheelOffRoad[i] = false;
            }
        }
        // Cheap test first: for example, with a half width of 0.2 a lane of 0.1 gives 0.205, which
        // exceeds it, so the edge is checked.
        if (MathUtil.abs(player.lane) + halfLength > roadHalfWidth)
        {
            boolean leftSide = player.lane > 0.0F;
            // The wall pass uses the wall offset columns, while the off-road pass uses the lane
            // edge found by scaling the lateral vector by column 12 or 13.
            float edgeX = (walls ? leftSide ? segment[8] : segment[10] : segment[6] * (leftSide ? segment[12] : segment[13])) + segment[0];
            float edgeY = (walls ? leftSide ? segment[9] : segment[11] : segment[7] * (leftSide ? segment[12] : segment[13])) + segment[1];
            float edgeDx = (walls ? leftSide ? nextSegment[8] : nextSegment[10] : nextSegment[6] * (leftSide ? nextSegment[12] : nextSegment[13])) + nextSegment[0] - edgeX;
            float edgeDy = (walls ? leftSide ? nextSegment[9] : nextSegment[11] : nextSegment[7] * (leftSide ? nextSegment[12] : nextSegment[13])) + nextSegment[1] - edgeY;
            float edgeLength;
            // Skips degenerate edges so that normalising by the edge length cannot blow up.
            if ((edgeLength = MathUtil.sqrt(edgeDx * edgeDx + edgeDy * edgeDy)) > 0.01F)
            {
                float edgeDirX = edgeDx / edgeLength;
                float edgeDirY = edgeDy / edgeLength;
                float[] localDir = { 0.0F, 0.0F };
                float[] local = { 0.0F, 0.0F };
                // Both the car's heading and its position relative to the edge start are expressed
                // in the edge's frame; component 0 is the one whose sign tells which side of the
                // edge a point lies on.
                MathUtil.rotate(localDir, player.dirX, player.dirY, edgeDirX, edgeDirY);
                MathUtil.rotate(local, player.posX - edgeX, player.posY - edgeY, edgeDirX, edgeDirY);
                float cornerOffset = 0.0F;
                if (walls)
                {
                    // push the car back inside the wall by its deepest body corner
                    float deepest = 0.0F;
                    boolean hit = false;
                    // Six probes: front tip, rear end, two front corners and two rear corners;
                    // deepest keeps the one furthest past the wall on the side being tested.
                    for (int corner = 0; corner <= 5; corner++)
                    {
                        switch (corner)
                        {
                            case 0:
                                cornerOffset = local[0] + (halfLength + 0.0077F) * localDir[0];
                                break;
                            case 1:
                                cornerOffset = local[0] - (halfLength - 0.0100F) * localDir[0];
                                break;
                            case 2:
                                cornerOffset = local[0] + (halfLength - 0.0050F) * localDir[0] + halfWidth * localDir[1];
                                break;
                            case 3:
                                cornerOffset = local[0] + (halfLength - 0.0050F) * localDir[0] - halfWidth * localDir[1];
                                break;
                            case 4:
                                cornerOffset = local[0] - (halfLength - 0.0350F) * localDir[0] + rearHalfWidth * localDir[1];
                                break;
                            case 5:
                                cornerOffset = local[0] - (halfLength - 0.0350F) * localDir[0] - rearHalfWidth * localDir[1];
                                break;
                            default:
                                break;
                        }
                        if (leftSide ? cornerOffset < 0.0F && cornerOffset < deepest : cornerOffset > 0.0F && cornerOffset > deepest)
                        {
                            deepest = cornerOffset;
                            hit = true;
                        }
                    }
                    // A hit moves the car out by the deepest penetration, then either deflects or
                    // slowly straightens its heading, and finally grades the impact.
                    if (hit)
                    {
                        float[] normal;
                        MathUtil.rotate(normal = new float[] { 0.0F, 0.0F }, 0.0F, 1.0F, edgeDirX, edgeDirY);
                        float[] corrected = { 0.0F, 0.0F };
                        // The extra 0.001 leaves the car just clear of the wall, so the next tick
                        // does not report the same contact again.
                        if (deepest > 0.0F) deepest += 0.001F;
                        if (deepest < 0.0F) deepest -= 0.001F;
                        // Removes the penetration from the across-edge component and maps the
                        // point back to world coordinates through the edge normal.
                        MathUtil.rotate(corrected, local[0] - deepest, local[1], normal[0], normal[1]);
                        player.posX = corrected[0] + edgeX;
                        player.posY = corrected[1] + edgeY;
                        MathUtil.rotate(local, player.dirX, player.dirY, edgeDirX, edgeDirY);
                        // Fast hits reflect the across-wall part of the heading: a factor of 1
                        // minus 1.5 keeps minus half of it, and 1 minus 1.1 keeps minus a tenth.
                        // The heading change becomes roll so that it is shown and unwound
                        // gradually.
                        if (player.speed > 1.0F)
                        {
                            float bounce = player.speed > 1.5F ? 1.5F : 1.1F;
                            MathUtil.rotate(local, local[0] * (1.0F - bounce), local[1], normal[0], normal[1]);
                            float length = MathUtil.sqrt(local[0] * local[0] + local[1] * local[1]);
                            player.dirX = (local[0] / length);
                            player.dirY = (local[1] / length);
                            float newHeading = MathUtil.atan2(player.dirY, player.dirX) * 57.295776F;
                            player.roll = (player.heading - newHeading);
                            // Above speed 1.5 the roll unwinds twice as fast.
                            this.spinRate = (MathUtil.abs(player.roll) * (player.speed > 1.5F ? 2.0F : 1.0F));
                            player.heading = newHeading;
                        }
                        else
                        {
                            // Slow scrapes only ease the across-wall heading component toward zero
                            // by 0.005 times rate, turning the car gradually parallel to the wall.
                            MathUtil.rotate(local, local[0] + (local[0] > 0.0F ? -1.0F : 1.0F) * 0.005F * rate, local[1], normal[0], normal[1]);
                            float length = MathUtil.sqrt(local[0] * local[0] + local[1] * local[1]);
                            player.dirX = (local[0] / length);
                            player.dirY = (local[1] / length);
                            float newHeading = MathUtil.atan2(player.dirY, player.dirX) * 57.295776F;
                            player.roll = (player.heading - newHeading);
                            if (player.roll > 180.0F) player.roll -= 360.0F;
                            if (player.roll < -180.0F) player.roll += 360.0F;
                            this.spinRate = MathUtil.abs(player.roll);
                            player.heading = newHeading;
                        }

                        this.eventCode = 6;

                        boolean outward;
                        // If the car heads against the segment direction, the side that counts as
                        // outward is mirrored.
                        if (player.dirX * this.track[player.segment][2] + player.dirY * this.track[player.segment][3] < 0.0F) {
                            outward = player.lane < 0.0F;
                        } else {
                            outward = player.lane > 0.0F;
                        }
                        // Speed bands: above 2.0 gives level 5 or 6, above 1.3 gives 3 or 4, above
                        // 0.6 gives 1 or 2, and slower hits leave the level at 0, so no sound
                        // plays.
                        if (player.speed > 2.0F) {
                            this.collisionLevel = outward ? 5 : 6;
                        } else if (player.speed > 1.3F) {
                            this.collisionLevel = outward ? 3 : 4;
                        } else if (player.speed > 0.6F) {
                            this.collisionLevel = outward ? 1 : 2;
                        }
                        // A zero limit asks the forced brake path for its strongest deceleration.
                        brake(player, new float[] { 0.0F }, rate, true);
                    }
                } else {
                    // wheels off the road slow the car down
                    boolean offRoad = false;
                    // Each wheel outside the edge divides the allowed speed by 1.5; for example,
                    // two wheels off with a topSpeed of 3.4 allow about 1.51.
                    float[] speedLimit = { player.topSpeed };
                    for (int wheel = 0; wheel <= 3; wheel++)
                    {
                        switch (wheel)
                        {
                            case 0:
                                cornerOffset = local[0] + (halfLength - 0.0050F) * localDir[0] + halfWidth * localDir[1];
                                break;
                            case 1:
                                cornerOffset = local[0] + (halfLength - 0.0050F) * localDir[0] - halfWidth * localDir[1];
                                break;
                            case 2:
                                cornerOffset = local[0] - (halfLength - 0.0350F) * localDir[0] + rearHalfWidth * localDir[1];
                                break;
                            case 3:
                                cornerOffset = local[0] - (halfLength - 0.0350F) * localDir[0] - rearHalfWidth * localDir[1];
                                break;
                            default:
                                break;
                        }
                        if (leftSide ? cornerOffset < 0.0F : cornerOffset > 0.0F)
                        {
                            this.wheelOffRoad[wheel] = true;
                            speedLimit[0] /= 1.5F;
                            offRoad = true;
                        }
                    }
                    if (offRoad)
                    {
                        // Forced braking toward the reduced limit; eventCode 5 marks this tick as
                        // an off-road tick.
                        brake(player, speedLimit, rate, true);
                        this.eventCode = 5;
                    }
                }
            }
        }
        // A smaller box than the wall probes, used for car-to-car overlap.
        float carHalfLength = 0.0950F;
        float carHalfWidth = 0.0500F;
        if (carContacts)
        {
            // The loop body runs once with i at 0, so only pairs that include the player car are
            // tested.
            for (int i = 0; i >= 0; i--)
            {
                CarInfo first = this.cars[i];
                if (isActive(first))
                {
                    for (int j = i + 1; j < this.carCount; j++)
                    {
                        CarInfo second = this.cars[j];
                        // Skips pairs whose centres are more than 0.19 apart.
                        if (isActive(second) && !(carDistance(first, second) > 2.0F * carHalfLength))
                        {
                            // Relative motion of the first car against the second during this
                            // tick.
                            float relX = first.posX - first.prevX - (second.posX - second.prevX);
                            float relY = first.posY - first.prevY - (second.posY - second.prevY);
                            float relLength;
                            // When the relative motion is tiny and points away from the other car,
                            // the centre-to-centre offset is used instead, so the push still has a
                            // direction.
                            if ((relLength = MathUtil.sqrt(relX * relX + relY * relY)) < carHalfWidth)
                            {
                                float dx = second.posX - first.posX;
                                float dy = second.posY - first.posY;
                                if (relX * dx + relY * dy < 0.0F)
                                {
                                    relX = dx;
                                    relY = dy;
                                    relLength = MathUtil.sqrt(relX * relX + relY * relY);
                                }
                            }
                            // The push is the unit relative direction divided by rate, so its size
                            // shrinks as ticks get finer.
                            float scaled = relLength * rate;
                            float pushX = relX / scaled;
                            float pushY = relY / scaled;
                            float[] local = { 0.0F, 0.0F };
                            float[] contact = { 0.0F, 0.0F };
                            MathUtil.rotate(local, pushX, pushY, first.posX - second.posX, first.posY - second.posY);
                            // hitTime is the earliest fraction of the push at which a corner
                            // crosses a face of the other box; it starts at 1, meaning no
                            // crossing.
                            float hitTime = 1.0F;
                            float lastHitTime = 1.0F;
                            float[] offset = { 0.0F, 0.0F };
                            // sweep each car's corners against the other car's box
                            for (int pass = 1; pass <= 2; pass++)
                            {
                                // Pass 1 sweeps the first car's corners in the second car's frame,
                                // and pass 2 sweeps the reverse with the push negated.
                                CarInfo self = pass == 1 ? second : first;
                                CarInfo other = pass == 1 ? first : second;
                                float[] motion = { 0.0F, 0.0F };
                                float[] otherDir = { 0.0F, 0.0F };
                                MathUtil.rotate(motion, pass == 1 ? pushX : -pushX, pass == 1 ? pushY : -pushY, self.dirX, self.dirY);
                                MathUtil.rotate(otherDir, other.dirX, other.dirY, self.dirX, self.dirY);
                                MathUtil.rotate(local, other.posX - self.posX, other.posY - self.posY, self.dirX, self.dirY);
                                for (int corner = 0; corner < 4; corner++)
                                {
                                    // Corner signs choose front or back along the other car's
                                    // heading and one side or the other across it.
                                    float cornerX = local[0] + (corner < 2 ? 1 : -1) * carHalfLength * otherDir[0]
                                            + (corner % 2 == 0 ? 1 : -1) * halfWidth * otherDir[1];
                                    float cornerY = local[1] + (corner < 2 ? 1 : -1) * carHalfLength * otherDir[1]
                                            - (corner % 2 == 0 ? 1 : -1) * halfWidth * otherDir[0];
                                    float sideTime;
                                    // Time at which the corner reaches the side face the motion
                                    // heads toward, accepted only if the crossing point also lies
                                    // within the box length.
                                    if (motion[0] != 0.0F && (sideTime = ((motion[0] < 0.0F ? 1 : -1) * carHalfWidth - cornerX) / motion[0]) < hitTime
                                            && MathUtil.abs(cornerY + motion[1] * sideTime) <= carHalfLength)
                                    {
                                        hitTime = sideTime;
                                        contact[0] = cornerX + motion[0] * sideTime;
                                        contact[1] = cornerY + motion[1] * sideTime;
                                    }
                                    float endTime;
                                    // Same test against the end face, accepted only if the
                                    // crossing point lies within the box width.
                                    if (motion[1] != 0.0F && (endTime = ((motion[1] < 0.0F ? 1 : -1) * carHalfLength - cornerY) / motion[1]) < hitTime
                                            && MathUtil.abs(cornerX + motion[0] * endTime) <= carHalfWidth)
                                    {
                                        hitTime = endTime;
                                        contact[0] = cornerX + motion[0] * endTime;
                                        contact[1] = cornerY + motion[1] * endTime;
                                    }
                                }
                                // Only a pass that found an earlier crossing rewrites offset and
                                // contact, converting them from that car's frame back to world
                                // coordinates.
                                if (hitTime != lastHitTime)
                                {
                                    float[] axis;
                                    MathUtil.rotate(axis = new float[] { 0.0F, 0.0F }, 0.0F, 1.0F, self.dirX, self.dirY);
                                    MathUtil.rotate(offset, (pass == 1 ? 1 : -1) * motion[0] * hitTime, (pass == 1 ? 1 : -1) * motion[1] * hitTime,
                                            axis[0], axis[1]);
                                    MathUtil.rotate(contact, contact[0], contact[1], axis[0], axis[1]);
                                    lastHitTime = hitTime;
                                }
                            }
                            // Responds only when the earliest crossing is at or before the start
                            // of the push, meaning the boxes already overlap.
                            if (!(hitTime > 0.0F))
                            {
                                // The second car takes the part of the push along its own heading
                                // as speed and the rest as a sideways lane shift.
                                MathUtil.rotate(local, pushX, pushY, second.dirX, second.dirY);
                                float sideShift = -local[0] / rate;
                                second.speed += local[1];
                                float[] secondSegment = this.track[second.segment];
                                // Cars in state 3 get their position from the pivot in followArc,
                                // so only the pivot is moved for them.
                                if (second.state != 3)
                                {
                                    second.posX -= secondSegment[3] / secondSegment[4] * sideShift;
                                    second.posY += secondSegment[2] / secondSegment[4] * sideShift;
                                }
                                second.lane += sideShift;
                                second.pivotX -= secondSegment[3] / secondSegment[4] * sideShift;
                                second.pivotY += secondSegment[2] / secondSegment[4] * sideShift;
                                // Twice the push taken against the first car's heading becomes its
                                // speed change.
                                float impulse = 2.0F * (-pushX * first.dirX - pushY * first.dirY);
                                // The player car is also displaced by the swept offset and spun by
                                // the contact point's lever arm.
                                if (first.state == 4)
                                {
                                    first.speed += impulse;
                                    first.posX += offset[0];
                                    first.posY += offset[1];
                                    this.eventCode = 7;
                                    float dvx = first.speed * first.dirX - second.speed * second.dirX;
                                    float dvy = first.speed * first.dirY - second.speed * second.dirY;
                                    // A relative speed above 3 defers a loud hit to collisionLevel
                                    // 8; lighter knocks play the sound at once.
                                    if (MathUtil.sqrt(dvx * dvx + dvy * dvy) > 3.0F)
                                    {
                                        this.collisionLevel = 8;
                                    }
                                    else
                                    {
                                        playHitSound();
                                    }
                                    float offX = offset[0];
                                    float offY;
                                    float offLength = MathUtil.sqrt((offY = offset[1]) * offY + offX * offX);
                                    // Cross product of the contact point with the offset
                                    // direction, times 200, gives a signed spin. For example, 0.02
                                    // gives a spin of 4, a roll of 16/30, or about 0.53 degrees,
                                    // and an unwind rate of 1.6.
                                    this.spinRate = (-contact[0] * (offY / offLength) + contact[1] * (offX / offLength)) * 200.0F;
                                    first.roll = (this.spinRate < 0.0F ? -1.0F : 1.0F) * this.spinRate * this.spinRate / 30.0F;
                                    first.heading -= first.roll;
                                    // Keeps the heading within 0 to 360 after subtracting the
                                    // roll.
                                    while (first.heading > 359.0F)
                                        first.heading -= 360.0F;
                                    while (first.heading < 0.0F)
                                        first.heading += 360.0F;
                                    this.spinRate = 3.0F * MathUtil.abs(first.roll);
                                    first.dirX = MathUtil.cos(first.heading * 0.017453292F);
                                    first.dirY = MathUtil.sin(first.heading * 0.017453292F);
                                }
                                else
                                {
                                    // A computer-driven first car is shifted sideways by the
                                    // offset's component across its heading, moving lane and pivot
                                    // like the second car.
                                    first.speed += impulse;
                                    MathUtil.rotate(local, offset[0], offset[1], first.dirX, first.dirY);
                                    float shift = local[1];
                                    float[] firstSegment = this.track[first.segment];
                                    if (first.state != 3)
                                    {
                                        first.posX -= firstSegment[3] / firstSegment[4] * shift;
                                        first.posY += firstSegment[2] / firstSegment[4] * shift;
                                    }
                                    first.lane += shift;
                                    first.pivotX -= firstSegment[3] / firstSegment[4] * shift;
                                    first.pivotY += firstSegment[2] / firstSegment[4] * shift;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps wheel numbers 1 to 4 onto child indices 3, 1, 4 and 2 of a car mesh; 0 maps to 0, and
     * anything else gives -1.
     */
    public static final int wheelNodeIndex(int wheel)
    {
        switch (wheel)
        {
            case 0: return 0;
            case 1: return 3;
            case 2: return 1;
            case 3: return 4;
            case 4: return 2;
            default: return -1;
        }
    }

    /**
     * Shows or hides a car's group and poses its wheel nodes and body from its current state;
     * animate false skips the player's wheel jitter.
     */
    public final void updateCarNode(int index, float rate, int viewMode, boolean animate)
    {
        CarInfo ci0 = this.cars[index];
        Group gr0 = (Group) this.carsGroup.getChild(index);
        // Inactive computer cars are hidden; the player's group is never hidden here.
        if (!isActive(ci0) && index != 0)
        {
            gr0.setRenderingEnable(false);
            return;
        }
        boolean animateWheels = true;
        if (index == 0)
        {
            int previousSlot = ci0.renderSlot;
            // renderSlot is the child shown inside the player's group: 5 shows none, -1 hides the
            // whole group (view 3), and 0 shows the first child.
            switch (viewMode)
            {
                case 0:
                    ci0.renderSlot = 5;
                    animateWheels = false;
                    break;
                case 1:
                case 2:
                    ci0.renderSlot = 0;
                    break;
                case 3:
                    ci0.renderSlot = -1;
                    animateWheels = false;
                    break;
                case 4:
                    ci0.renderSlot = 0;
                    break;
                default:
                    break;
            }

            // Visibility is toggled only when the slot changes, so repeated calls in one view do
            // no scene graph work.
            if (ci0.renderSlot != previousSlot)
            {
                if (viewMode == 3)
                    gr0.setRenderingEnable(false);
                else if (!gr0.isRenderingEnabled())
                    gr0.setRenderingEnable(true);

                if (previousSlot != 5 && previousSlot != -1)
                    gr0.getChild(previousSlot).setRenderingEnable(false);

                if (ci0.renderSlot != 5 && ci0.renderSlot != -1)
                    gr0.getChild(ci0.renderSlot).setRenderingEnable(true);
                else
                    gr0.getChild(0).setRenderingEnable(false);
            }
        }
        else {
            // skip cars well behind the player
            if ((ci0.posX - this.cars[0].posX) * this.cars[0].dirX + (ci0.posY - this.cars[0].posY) * this.cars[0].dirY < -1.0F) return;
            // Computer cars always show child 0, and are re-enabled once they come back within
            // range.
            if (!gr0.isRenderingEnabled()) gr0.setRenderingEnable(true);
            int previousSlot = ci0.renderSlot;
            ci0.renderSlot = 0;
            if (ci0.renderSlot != previousSlot)
            {
                gr0.getChild(previousSlot).setRenderingEnable(false);
                gr0.getChild(ci0.renderSlot).setRenderingEnable(true);
            }
        }
        // Wheel base and wheel radii are in track units; the base is also half of 0.156 in
        // updatePlayer.
        float wheelBase = 0.078F;
        float rearRadius = 0.04F;
        float frontRadius = 0.045F;
        float steer = 0.0F;
        // Only cars on an arc or driven by the player show a steering angle. For example, a radius
        // of 0.156 gives atan(0.078/0.135), about 30 degrees, which times 4 is 120 and is capped
        // to 30.
        if ((ci0.state != 3) && (ci0.state != 4)) {
            steer = 0.0F;
        } else {
            if (ci0.radius < wheelBase) steer = 0.0F;
            else {
                steer = MathUtil.atan2(wheelBase, MathUtil.sqrt(ci0.radius * ci0.radius - wheelBase * wheelBase)) * 57.295776F;
            }
            steer *= 4.0F;
        }
        if (steer > 30.0F) steer = 30.0F;
        // The cap is applied to the unsigned angle, and the sign then follows yawRate.
        if (ci0.yawRate < 0.0F) steer *= -1.0F;
        // Wheel turn per tick, capped at 135 degrees; for example, speed 1 at rate 20 on the 0.04
        // radius gives about 143, which is cut to 135. Both angles are then wrapped into 0 to 360.
        ci0.spinA -= MathUtil.min(135.0F, ci0.speed * 360.0F / (rate * 3.1415927F * rearRadius));
        ci0.spinB -= MathUtil.min(135.0F, ci0.speed * 360.0F / (rate * 3.1415927F * frontRadius));
        while (ci0.spinA < 0.0F) ci0.spinA += 360.0F;
        while (ci0.spinA >= 360.0F) ci0.spinA -= 360.0F;
        while (ci0.spinB < 0.0F) ci0.spinB += 360.0F;
        while (ci0.spinB >= 360.0F) ci0.spinB -= 360.0F;

        // The player has its own mesh; all computer cars pose one shared mesh root.
        Group gr1 = index == 0 ? RaceScreen.carTemplate : RaceScreen.carMeshRoot;
        for (int wheel = 0; wheel < 4; wheel++)
        {
            Group gr2 = (Group) gr1.getChild(wheelNodeIndex(wheel + 1));
            // Wheels 0 and 2 face one way and 1 and 3 the other, so their base orientations differ
            // by 180 degrees.
            float side = (wheel != 0) && (wheel != 2) ? -1.0F : 1.0F;
            if (animateWheels)
            {
                // Orientation is rebuilt from scratch each tick: a side flip about x, then roll
                // about y; wheels 2 and 3 also steer about z.
                gr2.setOrientation(side * 90.0F, 1.0F, 0.0F, 0.0F);
                if (wheel < 2) {
                    gr2.preRotate(ci0.spinB, 0.0F, 1.0F, 0.0F);
                } else {
                    gr2.preRotate(ci0.spinA, 0.0F, 1.0F, 0.0F);
                    // Averaging with last tick's steerAngle smooths sudden steering changes.
                    gr2.preRotate((ci0.steerAngle + steer) / 2.0F, 0.0F, 0.0F, 1.0F);
                }
            }
            if ((index == 0) && (animate))
            {
                // The byte keeps roughly the top eight bits of a random int, giving a value from
                // -128 to 127 for jitter.
                byte noise = (byte) (App.random.nextInt() / 256 / 65536);
                float[] translation = {0.0F, 0.0F, 0.0F};
                if (animateWheels) {
                    gr2.getTranslation(translation);
                }
                float bump;
                // wheels off the road shake harder
                if (this.wheelOffRoad[wheel])
                {
                    // Off-road jitter uses 25000 instead of 60000, making it 2.4 times stronger,
                    // and it scales with speed up to 0.5. The base height is 0.0145 for wheels 0
                    // and 1 and 0.0110 for 2 and 3.
                    bump = (noise - 128.0F) / 25000.0F * MathUtil.min(0.5F, ci0.speed);
                    if (animateWheels)
                    {
                        gr2.setTranslation(translation[0], translation[1], (wheel < 2 ? 0.0145F : 0.0110F) + bump);
                    }
                    if ((wheel < 2) && (ci0.state == 4)) this.frontWheelBump[wheel] = bump;
                } else {
                    bump = (noise - 128.0F) / 60000.0F * MathUtil.min(0.5F, ci0.speed);
                    if (animateWheels)
                    {
                        gr2.setTranslation(translation[0], translation[1], (wheel < 2 ? 0.0145F : 0.0110F) + bump);
                    }
                    if ((wheel < 2) && (ci0.state == 4)) this.frontWheelBump[wheel] = bump;
                }
            }
        }

        // Stored for the averaging on the next tick and for getSteerAngle.
        ci0.steerAngle = steer;
        // Roll is added to heading, so wall and contact spins show as extra yaw of the body.
        gr0.setOrientation(ci0.heading + ci0.roll, 0.0F, 0.0F, 1.0F);
        gr0.setTranslation(ci0.posX, ci0.posY, 0.0F);
    }

    /**
     * Draws each active, visible car immediately with its group's world transform, turned about
     * 180 degrees about z, using the player mesh or the shared mesh. A rendering failure releases
     * the graphics target.
     */
    public final void renderCars()
    {
        try
        {
            if (!RaceScreen.carTemplate.isRenderingEnabled())
            {
                RaceScreen.carTemplate.setRenderingEnable(true);
            }
            if (!RaceScreen.carMeshRoot.isRenderingEnabled())
            {
                RaceScreen.carMeshRoot.setRenderingEnable(true);
            }

            for (int i = 0; i < this.carCount; i++)
            {
                // the player's own car is hidden in camera modes 0 and 3
                if (((RaceScreen.cameraIndex == 3) || (RaceScreen.cameraIndex == 0)) && (i == 0)) continue;
                CarInfo ci0 = this.cars[i];
                if (isActive(ci0))
                {
                    Group gr0 = (Group) this.carsGroup.getChild(i);
                    if (gr0.isRenderingEnabled())
                    {
                        gr0.getCompositeTransform(RaceScreen.cameraTransform);
                        RaceScreen.cameraTransform.postRotate(179.9F, 0.0F, 0.0F, 1.0F);
                        try
                        {
                            App.g3D.render(i == 0 ? RaceScreen.carTemplate : RaceScreen.carMeshRoot, RaceScreen.cameraTransform);
                        } catch (Exception e) {
                            App.g3D.releaseTarget();
                        }
                    }
                }
            }
        } catch (Exception e) {
            App.g3D.releaseTarget();
        }
    }

    /**
     * Player tick: unwinds roll, applies the pedals or coasts toward the gear speed, steers, moves
     * along a straight line or a circle, re-finds the segment, and counts checkpoints.
     */
    public final void updatePlayer(CarInfo car, float rate)
    {
        // Roll moves toward zero by spinRate over rate without overshooting, and spinRate falls by
        // at least 1 per tick.
        if (car.roll > 0.0F)
        {
            car.roll -= this.spinRate / rate;
            if (car.roll < 0.0F) car.roll = 0.0F;
        } else if (car.roll < 0.0F) {
            car.roll += this.spinRate / rate;
            if (car.roll > 0.0F) car.roll = 0.0F;
        }
        if (this.spinRate > 0.0F)
            this.spinRate -= MathUtil.max(MathUtil.abs(car.roll / rate), 1.0F);

        // A further 1.5 degrees per tick of decay, snapping to zero once the roll is small.
        if (MathUtil.abs(car.roll) > 1.5F)
            car.roll += (car.roll > 0.0F ? -1 : 1) * 1.5F;
        else
            car.roll = 0.0F;

        // When stopHandled is set, pressing the brake after a stop releases the hold, so a second
        // press reverses.
        if (this.braking) {
            if (this.stopHandled) this.stopped = false;
            if (!this.stopped) brake(car, null, rate / this.brakeScale);
        }
        else if (this.accelerating) {
            this.stopped = false;
            accelerate(car, rate / this.accelScale);
        }
        else if (!this.stopHandled)
        {
            this.stopHandled = true;
            car.speed = 0.0F;
        } else if (this.stopped) {
            car.speed = 0.0F;
        } else if (car.speed > car.topSpeed * this.gearFactors[car.speedLevel] + this.speedBias) {
            brake(car, new float[] { car.topSpeed * this.gearFactors[car.speedLevel] + this.speedBias }, rate);
        } else if (car.speed < car.topSpeed * this.gearFactors[car.speedLevel] + this.speedBias) {
            accelerate(car, rate);
        }

        // From a centred wheel the first steering step is scaled by steerSpeedFactor times speed
        // over rate, which softens a fresh input; speeds below 0.1 in magnitude count as 0.1.
        float turnFactor = 1.0F;
        float speed = car.speed;
        if (MathUtil.abs(car.speed) < 0.1F) speed = 0.1F;
        if (car.yawRate == 0.0F)
        {
            turnFactor = this.steerSpeedFactor * speed / rate;
        }

        // Centring removes steerReturn over speed per tick and snaps to zero when less remains;
        // for example, speed 2 removes 3 degrees a tick.
        if (!this.steerRight && !this.steerLeft && !this.steerOverride) {
            // steering returns to center
            if (MathUtil.abs(car.yawRate) > this.steerReturn / MathUtil.abs(speed))
                car.yawRate += this.steerReturn / MathUtil.abs(speed) * (car.yawRate < 0.0F ? 1 : -1);
            else
                car.yawRate = 0.0F;
        } else {
            // v squared over grip is the radius at the grip limit, and 0.156 is twice the wheel
            // base. For example, speed 2 with grip 2.5 gives a radius of 1.6 and a limit of about
            // 5.6 degrees.
            float maxAngle = MathUtil.min(30.0F, MathUtil.atan2(0.156F, car.speed * car.speed / car.grip) * 57.295776F);
            float direction = 0.0F;
            // Steering reverses when the car reverses, so the wheel acts as it would when backing
            // up.
            if (this.steerLeft) direction = car.speed >= 0.0F ? 1.0F : -1.0F;
            if (this.steerRight) direction = car.speed >= 0.0F ? -1.0F : 1.0F;
            float yawDelta = turnFactor * this.steerGain / speed * direction * Controls.steerSensitivity;
            car.yawRate += yawDelta;
            if (this.steerOverride)
            {
                if (MathUtil.abs(car.yawRate) > 1.5F * maxAngle)
                    car.yawRate = 1.5F * maxAngle * (car.yawRate < 0.0F ? -1 : 1);
            }
            else if (MathUtil.abs(car.yawRate) > maxAngle) {
                car.yawRate = maxAngle * (car.yawRate < 0.0F ? -1 : 1);
            }
            this.steerOverride = false;
        }

        // Below 0.05 degrees the car drives straight; below 1 degree it moves on a wide arc;
        // otherwise it moves on a tight circle around a pivot.
        if (MathUtil.abs(car.yawRate) < 0.05F) {
            car.radius = 0.0F;
            moveStraight(car, rate);
        } else if (MathUtil.abs(car.yawRate) < 1.0F) {
            // Radius from the half-angle chord; for example, yaw 0.5 gives 0.078 divided by sin of
            // 0.25 degrees, about 17.9. A step of 0.1 then turns the heading about 0.32 degrees.
            car.radius = (0.078F / MathUtil.sin(MathUtil.abs(car.yawRate) / 2.0F * 0.017453292F));
            car.heading += car.step / (car.radius * 0.017453292F) * (car.yawRate > 0.0F ? 1 : -1);
            car.dirX = MathUtil.cos(car.heading * 0.017453292F);
            car.dirY = MathUtil.sin(car.heading * 0.017453292F);
            car.posX += car.dirX * car.step;
            car.posY += car.dirY * car.step;
        } else {
            // Radius is 0.156 over the tangent of the yaw, about 0.885 at 10 degrees; the pivot
            // sits that far to the side and the new position is placed on the circle around it.
            car.radius = (0.156F / MathUtil.sin(car.yawRate * 0.017453292F) * MathUtil.cos(car.yawRate * 0.017453292F));
            car.heading += car.step / (car.radius * 0.017453292F);
            if (car.heading >= 180.0F) car.heading -= 360.0F;
            if (car.heading < -180.0F) car.heading += 360.0F;
            car.pivotX = (car.posX - car.dirY * car.radius);
            car.pivotY = (car.posY + car.dirX * car.radius);
            car.radius = MathUtil.abs(car.radius);
            car.dirX = MathUtil.cos(car.heading * 0.017453292F);
            car.dirY = MathUtil.sin(car.heading * 0.017453292F);
            car.posX += car.dirX * car.step;
            car.posY += car.dirY * car.step;
            car.posX = (car.pivotX + car.radius * car.dirY * (car.yawRate > 0.0F ? 1 : -1));
            car.posY = (car.pivotY + car.radius * car.dirX * (car.yawRate > 0.0F ? -1 : 1));
        }
        int found;
        // findSegment also rewrites lane and dist as it tests segments; it returns the old segment
        // when none matches.
        if ((found = findSegment(car, car.segment)) != -1) {
            car.segment = found;
        }
        // Checkpoints count only while the player drives in race mode 0 or 1.
        if ((this.cars[0].state == 4) && ((this.raceMode == 0) || (this.raceMode == 1)))
        {
            // The old next link is kept to detect when updatePathLink jumped two points at once,
            // so the skipped point is marked as passed too.
            PathPoint oldNext = car.pathLink.next;
            updatePathLink(car);
            if (!car.pathLink.passed)
            {
                PathPoint linkNext;
                // Perpendicular distance from the car to the line through the link and its next
                // point, using the cross product over the segment length.
                float segX = (linkNext = car.pathLink.next).x - car.pathLink.x;
                float segY = linkNext.y - car.pathLink.y;
                float segLength = MathUtil.sqrt(segX * segX + segY * segY);
                float offX = car.posX - car.pathLink.x;
                float offY = car.posY - car.pathLink.y;
                if (this.raceMode == 0)
                {
                    // checkpoint counts only when crossed close to its line
                    if (MathUtil.abs(offX * segY / segLength - offY * segX / segLength) < 0.12F)
                    {
                        car.pathLink.passed = true;
                        this.checkpointCount++;
                        if (oldNext.next == car.pathLink)
                        {
                            linkNext.passed = true;
                            this.checkpointCount++;
                            return;
                        }
                    }
                } else {
                    // Mode 1 marks the point passed regardless of distance, but counts it only
                    // while a pedal is held.
                    car.pathLink.passed = true;
                    if (this.accelerating || this.braking)
                        this.checkpointCount++;
                    if (oldNext.next == car.pathLink)
                    {
                        linkNext.passed = true;
                        if (this.accelerating || this.braking)
                            this.checkpointCount++;
                    }
                }
            }
        }
    }

    /**
     * Computer car state machine: 1 drives straight, 2 runs up to a corner, 3 follows the arc, and
     * 5 cuts across a short or shallow segment. States 4 and others do nothing here.
     */
    public final void advanceAi(CarInfo car, float rate)
    {
        switch (car.state) {
            case 1:
                // Any turn within short braking range starts corner handling.
                if (lookAheadCurve(car, true) != 0.0F) {
                    enterCorner(car, rate);
                    return;
                }
                moveStraight(car, rate);
                return;
            case 2:
                approachCorner(car, rate);
                return;
            case 3:
                followArc(car, rate);
                break;
            case 5:
                moveStraight(car, rate);
                return;
            default:
                break;
        }
    }

    /**
     * Regulates speed and advances along the current heading. In state 5, dist starts negative,
     * and on reaching zero the car snaps onto the segment's lane line.
     */
    public final void moveStraight(CarInfo car, float rate)
    {
        regulateSpeed(car, rate);
        car.dist += car.step;

        // The bitwise and evaluates both sides, which is harmless here since neither side has
        // effects.
        if ((car.state == 5) & (car.dist >= 0.0F))
        {
            // Leftover distance past zero becomes the step to spend afterwards; for example, dist
            // -0.05 with step 0.08 leaves 0.03.
            car.step = car.dist;
            float[] segment;

            // A segment shorter than 0.01 is skipped entirely.
            if ((segment = this.track[car.segment])[4] < 0.01F)
            {
                car.dist -= segment[4];
                car.segment = wrapSegment(car.segment + 1);
                if (car.segment == 0)
                    car.heading = (MathUtil.atan2(segment[3], segment[2]) * 57.295776F);
                segment = this.track[car.segment];
            }
            car.dirX = (segment[2] / segment[4]);
            car.dirY = (segment[3] / segment[4]);
            car.posX = (segment[0] + segment[6] * car.lane);
            car.posY = (segment[1] + segment[7] * car.lane);
            float[] next = this.track[wrapSegment(car.segment + 1)];
            float dx = next[0] + next[6] * car.lane - car.posX;
            float dy = next[1] + next[7] * car.lane - car.posY;
            // dist is recomputed as the segment length minus the straight distance left to the
            // next lane point, so it stays consistent after the snap.
            car.dist = (segment[4] - MathUtil.sqrt(dx * dx + dy * dy));
            car.heading += segment[5];
            car.state = 1;

            // Spends the leftover step in the new state during the same tick.
            if (car.step > 0.0F) advanceAi(car, rate);
            return;
        }
        car.posX += car.dirX * car.step;
        car.posY += car.dirY * car.step;
    }

    /**
     * Chooses between accelerate and brake for the computer car states; the player's speed is left
     * to updatePlayer.
     */
    public final void regulateSpeed(CarInfo car, float rate)
    {
        switch (car.state)
        {
            case 1:
                accelerate(car, rate);
                return;
            case 2:
            {
                // Corner speed comes from speed squared over radius equalling grip, so grip 2 and
                // radius 0.5 give 1.
                float cornerSpeed = MathUtil.sqrt(car.grip * car.radius);
                if (car.speed + car.thrust < cornerSpeed)
                {
                    accelerate(car, rate);
                    return;
                }
                // distance needed to brake down to the corner speed
                float time = (car.speed + car.thrust - cornerSpeed) / car.brake;
                float distance = (car.speed + car.thrust) * time - car.brake * time * time / 2.0F;
                if (car.dist + distance < car.segLimit)
                {
                    accelerate(car, rate);
                    return;
                }
                brake(car, null, rate);
                return;
            }
            case 3:
                // On the arc it brakes when the lateral load exceeds grip, and accelerates only if
                // even the next thrust stays under grip.
                if (car.speed * car.speed / car.radius > car.grip)
                {
                    brake(car, null, rate);
                    return;
                }
                if ((car.speed + car.thrust) * (car.speed + car.thrust) / car.radius < car.grip)
                {
                    accelerate(car, rate);
                }
                break;
            case 4:
                return;
            case 5:
                accelerate(car, rate);
                return;
            default:
                break;
        }
    }

    /**
     * Raises speed by one tick. The player uses a gear curve; computer cars follow thrust over
     * speed, so their gain falls as they get faster; a reversing car is slowed by its brake value.
     */
    public final void accelerate(CarInfo car, float rate) {
        if (car.speed >= 0.0F)
        {
            if (car.state == 4)
            {
                int gear = this.autoGear ? currentGear() - 1 : car.speedLevel;
                // Gain is thrust over the gear's target speed, capped at 1, minus a penalty that
                // grows with the square of the speed above that target relative to the gear band.
                // At an excess equal to the band, 10 percent of the gain is left.
                float excess = MathUtil.max(0.0F, car.speed - car.topSpeed * this.gearFactors[gear]);
                float power;
                if ((power = car.thrust / MathUtil.max(0.1F, car.topSpeed * this.gearFactors[gear])) > 1.0F) {
                    power = 1.0F;
                }
                float band = car.topSpeed * (this.gearFactors[gear + 1] - this.gearFactors[gear]);
                car.speed += (power - excess * excess * (0.9F * power / (band * band))) / rate;
            }
            else
            {
                // Speed is floored at 0.1 so a standing car still gains a finite amount.
                car.speed += car.thrust / rate / MathUtil.max(0.1F, MathUtil.abs(car.speed));
            }
        } else {
            car.speed += car.brake / rate;
        }
        // No car exceeds its topSpeed.
        if (car.speed > car.topSpeed) {
            car.speed = car.topSpeed;
        }

        if ((car.state == 4) && (this.eventCode == 0))
        {
            // Event 2 when the throttle is held and 1 when the car is only coasting up.
            this.eventCode = this.accelerating ? 2 : 1;
        }
    }

    /**
     * Normal, unforced braking.
     */
    public final void brake(CarInfo car, float[] speedLimit, float rate)
    {
        brake(car, speedLimit, rate, false);
    }

    /**
     * Lowers speed by one tick toward an optional limit, then clamps it at a floor that depends on
     * the car and the gear mode. forced marks braking caused by walls or off-road.
     */
    public final void brake(CarInfo car, float[] speedLimit, float rate, boolean forced)
    {
        float floor = car.topSpeed * this.gearFactors[car.speedLevel];
        // Cars other than computer cars ignore a limit their speed is already below.
        if (car.speedLevel != 8 && speedLimit != null && MathUtil.abs(car.speed) < speedLimit[0])
        {
            return;
        }
        // Forced braking below the gear floor: a zero limit takes 4.2 per tick down to 0;
        // otherwise the car drops 1.5 per tick and lands on the limit with a small jitter. The
        // limit then replaces the floor, so the gear clamp cannot lift the speed back up.
        if (forced && speedLimit != null && speedLimit[0] < floor)
        {
            if (speedLimit[0] == 0.0F) {
                car.speed -= 4.2F / rate;
                if (car.speed < 0.0F) car.speed = 0.0F;
            } else if (car.speed > speedLimit[0]) {
                car.speed -= 1.5F / rate;
                if (car.speed < speedLimit[0]) {
                    byte noise = (byte) (App.random.nextInt() / 256 / 65536);
                    car.speed = (speedLimit[0] + (noise - 128) / 2500.0F);
                }
            }
            floor = speedLimit[0];
        }
        else if (speedLimit != null && speedLimit[0] < car.speed) {
            car.speed -= car.brake / rate;
            if (car.speed < speedLimit[0]) car.speed = speedLimit[0];
        }
        else if (car.speed <= 0.0F)
        {
            car.speed -= car.thrust / rate;
        }
        else
        {
            // Crossing zero from forward motion stops the car exactly and starts the halt
            // handshake with updatePlayer.
            boolean wasMoving = car.speed > 0.0F;
            car.speed -= car.brake / rate;
            if (wasMoving && (car.speed <= 0.0F))
            {
                car.speed = 0.0F;
                this.stopped = true;
                this.stopHandled = false;
            }
        }

        // Automatic gearing clamps at the reverse limit, for example -0.68 with a topSpeed of 3.4;
        // manual gearing clamps at the gear floor; computer cars cannot go negative.
        if (car.speedLevel != 8) {
            if (this.autoGear) {
                if (car.speed < car.topSpeed * this.gearFactors[0]) car.speed = car.topSpeed * this.gearFactors[0];
            } else if (car.speed < floor) {
                car.speed = floor;
            }
        } else if (car.speed < 0.0F) {
            car.speed = 0.0F;
        }

        if ((car.state == 4) && (this.eventCode == 0))
        {
            // Event 8 while reversing, 4 while the brake pedal is held, and 3 for any other
            // slowing.
            this.eventCode = car.speed < 0.0F ? 8 : this.braking ? 4 : 3;
        }
    }

    /**
     * Plans the next corner. With no turn it moves on to the next segment; a turn of at least 3
     * degrees into a segment at least 0.1 long gets a circular arc; anything else is cut across in
     * state 5.
     */
    public final void enterCorner(CarInfo car, float rate)
    {
        float[] segment = this.track[car.segment];
        float[] next = this.track[wrapSegment(car.segment + 1)];
        float[] afterNext = this.track[wrapSegment(car.segment + 2)];
        if (next[5] == 0.0F)
        {
            car.dist -= segment[4];
            car.segment = wrapSegment(car.segment + 1);
            moveStraight(car, rate);
            return;
        }
        // Corner and half-next-segment points are taken on the car's lane, so arcs are sized for
        // the lane the car drives in.
        if (!(MathUtil.abs(next[5]) < 3.0F) && !(next[4] < 0.1F)) {
            float cornerX = next[0] + next[6] * car.lane;
            float cornerY = next[1] + next[7] * car.lane;
            float halfNextX = (afterNext[0] + afterNext[6] * car.lane - cornerX) / 2.0F;
            float halfNextY = (afterNext[1] + afterNext[7] * car.lane - cornerY) / 2.0F;

            float halfNextLength = MathUtil.sqrt(halfNextX * halfNextX + halfNextY * halfNextY);
            float distToCorner = MathUtil.sqrt((car.posX - cornerX) * (car.posX - cornerX) + (car.posY - cornerY) * (car.posY - cornerY));

            // how far before the corner the arc starts
            float cut = MathUtil.min(MathUtil.min(MathUtil.abs(0.6F * MathUtil.cos(next[5] * 3.1415927F / 360.0F))
                    / (1.0F - MathUtil.sin(next[5] * 3.1415927F / 360.0F)), MathUtil.min(halfNextLength, distToCorner)), 2.0F);

            // segLimit is the distance along the current segment at which the arc begins.
            car.segLimit = (segment[4] - cut);
            float[] center = { 0.0F, 0.0F };
            // The arc centre lies where the perpendiculars through the entry point and the exit
            // point meet.
            MathUtil.intersect(cornerX - segment[2] / segment[4] * cut, cornerY - segment[3] / segment[4] * cut, cornerX + next[2] / next[4] * cut, cornerY + next[3] / next[4] * cut,
                    -segment[3] / segment[4], segment[2] / segment[4], -next[3] / next[4], next[2] / next[4], center);

            float entryX = cornerX - segment[2] / segment[4] * cut;
            float entryY = cornerY - segment[3] / segment[4] * cut;
            car.pivotX = center[0];
            car.pivotY = center[1];
            car.radius = MathUtil.sqrt((entryX - car.pivotX) * (entryX - car.pivotX) + (entryY - car.pivotY) * (entryY - car.pivotY));

            // yawRate is reused as the angle swept along the arc, starting from 0 at the entry
            // point.
            car.yawRate = 0.0F;

            // headingBase is the entry point's angle around the pivot; followArc adds the swept
            // angle to it.
            car.headingBase = (MathUtil.atan2(entryY - car.pivotY, entryX - car.pivotX) * 57.295776F);
            car.state = 2;
            approachCorner(car, rate);
            return;
        }
        // The chord between the two lane points is subtracted from dist, so moveStraight snaps
        // onto the next segment after covering that chord.
        float dx = next[0] + next[6] * car.lane - segment[0] - segment[6] * car.lane;
        float dy = next[1] + next[7] * car.lane - segment[1] - segment[7] * car.lane;
        car.state = 5;
        car.dist -= MathUtil.sqrt(dx * dx + dy * dy);
        car.segment = wrapSegment(car.segment + 1);
        moveStraight(car, rate);
    }

    /**
     * Moves toward the arc start, clipping the step at segLimit; the leftover step goes onto the
     * arc in the same tick.
     */
    public final void approachCorner(CarInfo car, float rate)
    {
        regulateSpeed(car, rate);
        float move = car.step;
        boolean reached = false;
        if (car.dist + move >= car.segLimit)
        {
            reached = true;
            move = car.segLimit - car.dist;
            car.step -= move;
        }
        car.posX += car.dirX * move;
        car.posY += car.dirY * move;
        car.dist += move;

        if (reached)
        {
            car.state = 3;

            if (car.step > 0.0F) advanceAi(car, rate);
        }
    }

    /**
     * Moves around the pivot by the step converted to degrees; for example, a step of 0.1 on
     * radius 1 is about 5.73 degrees. On finishing the turn it rejoins a straight line on the next
     * segment.
     */
    public final void followArc(CarInfo car, float rate)
    {
        float[] next = this.track[wrapSegment(car.segment + 1)];

        regulateSpeed(car, rate);

        float angleStep = car.step / (car.radius * 0.017453292F);

        if (next[5] < 0.0F) angleStep *= -1.0F;

        boolean done = false;

        // The last piece of arc uses only the angle still missing, and the rest of the step is
        // kept for the straight.
        if (MathUtil.abs(car.yawRate + angleStep) >= MathUtil.abs(next[5]))
        {
            car.step -= car.radius * 0.017453292F * MathUtil.abs(next[5] - car.yawRate);
            car.yawRate = next[5];
            done = true;
        }
        else {
            car.yawRate += angleStep;
        }

        // Heading is the tangent to the circle, 90 degrees ahead of or behind the radius angle
        // depending on turn direction.
        car.heading = (car.headingBase + car.yawRate + (angleStep > 0.0F ? 90 : -90));

        float armX = car.radius * MathUtil.cos((car.headingBase + car.yawRate) * 0.017453292F);

        float armY = car.radius * MathUtil.sin((car.headingBase + car.yawRate) * 0.017453292F);

        car.posX = (car.pivotX + armX);
        car.posY = (car.pivotY + armY);

        float armLength = MathUtil.sqrt(armX * armX + armY * armY);
        car.dirX = ((angleStep > 0.0F ? -1 : 1) * armY / armLength);
        car.dirY = ((angleStep > 0.0F ? 1 : -1) * armX / armLength);

        float movedX = car.posX - car.prevX;
        float movedY = car.posY - car.prevY;

        // dist grows by the chord covered since the previous tick, which is close to the arc
        // length for small steps.
        car.dist += MathUtil.sqrt(movedX * movedX + movedY * movedY);

        if (done)
        {
            car.segment = wrapSegment(car.segment + 1);
            car.dirX = (next[2] / next[4]);
            car.dirY = (next[3] / next[4]);

            float[] afterNext = this.track[wrapSegment(car.segment + 1)];
            // As in moveStraight, dist is reset to the segment length minus the distance left to
            // the following lane point.
            float dx = afterNext[0] + afterNext[6] * car.lane - car.posX;
            float dy = afterNext[1] + afterNext[7] * car.lane - car.posY;
            car.dist = (next[4] - MathUtil.sqrt(dx * dx + dy * dy));
            car.state = 1;
            car.radius = 0.0F;
            car.yawRate = 0.0F;

            if (car.step > 0.0F) advanceAi(car, rate);
        }
    }

    /**
     * Sums the turn ahead within braking range plus a margin of 0.3 (nearOnly) or 3. For example,
     * speed 2 with brake 1 looks 2 plus dist ahead, plus the margin.
     */
    public final float lookAheadCurve(CarInfo car, boolean nearOnly)
    {
        float range = car.speed * car.speed / (car.brake * 2.0F) + car.dist + (nearOnly ? 0.3F : 3.0F);

        int index;
        // A car still cutting across from the previous segment (dist below -0.05) starts from that
        // segment and gets its length added to the range.
        if (car.dist < -0.05F)
        {
            index = wrapSegment(car.segment - 1);
            range += this.track[index][4];
        } else {
            index = car.segment;
        }

        boolean first = true;
        boolean turnsLeft = false;
        float length = 0.0F;
        float angle = 0.0F;
        float prevLength = 0.0F;
        float prevAngle = 0.0F;
        // sum up the turn in one direction within braking range
        while (this.track[index][4] < range)
        {
            // Walks whole segments that fit in the remaining range, summing angles in the
            // direction of the first nonzero turn and stopping at a turn the other way.
            range -= this.track[index][4];
            index = wrapSegment(index + 1);
            if (first)
            {
                if (this.track[index][5] != 0.0F) first = false;
                turnsLeft = this.track[index][5] > 0.0F;
            }
            if (!turnsLeft && this.track[index][5] > 0.0F || turnsLeft && this.track[index][5] < 0.0F)
            {
                break;
            }
            prevLength = length;
            prevAngle = angle;
            length += this.track[index][4];
            angle += this.track[index][5];
        }
        // nearOnly returns the total degrees. Otherwise it returns degrees per unit length,
        // leaving out the last segment added, and 0 when fewer than two segments were summed.
        if (nearOnly) {
            return angle;
        }
        if (prevLength == 0.0F) {
            return 0.0F;
        }
        return prevAngle / prevLength;
    }

    /**
     * Steers a computer car sideways around slower traffic and the player, and fills speedLimit
     * when it must slow down; returns true when the caller should brake. Lane shifts move lane,
     * position and pivot together.
     */
    public final boolean avoidTraffic(CarInfo car, float[] speedLimit)
    {
        // Roll decays by 1.5 degrees per tick for every car, whether active or not.
        if (MathUtil.abs(car.roll) > 1.5F)
            car.roll += (car.roll > 0.0F ? -1 : 1) * 1.5F;
        else
            car.roll = 0.0F;
        if (!isActive(car)) return false;
        if (car.state == 4) return false;
        // Lateral move per tick: a fifth of the step above speed 0.5, a tenth below.
        float shift = car.speed > 0.5F ? car.step / 5.0F : car.step / 10.0F;
        boolean noBlocker = true;
        boolean limited = false;
        float blockerLaneDiff = 0.0F;
        float blockerOverlap = 0.0F;
        boolean needBounds = true;
        float leftRoom = 0.0F;
        float rightRoom = 0.0F;

        // leftRoom is the room for raising lane, toward the column 12 edge, and rightRoom the room
        // for lowering it, toward column 13. Both allow 0.07 of half width and are computed once
        // on the first active car.
        for (int j = 0; j < this.carCount; j++)
        {
            CarInfo ci = this.cars[j];
            if (isActive(ci))
            {
                int searchSegment = car.segment;
                if (needBounds)
                {
                    int nextSegment = wrapSegment(searchSegment + 1);
                    float leftGap = MathUtil.min(segmentLateralGap(searchSegment, 12), segmentLateralGap(nextSegment, 12));
                    float rightGap = MathUtil.min(segmentLateralGap(searchSegment, 13), segmentLateralGap(nextSegment, 13));
                    leftRoom = leftGap + (-car.lane - 0.07F);
                    rightRoom = rightGap + (car.lane - 0.07F);
                    needBounds = false;
                }
                // Only cars this car is not slower than matter, plus the player, who is always
                // considered.
                if (!(car.speed < ci.speed) || ci.state == 4)
                {
                    float laneWidth = 0.14F;
                    // Braking gap is the distance needed to shed the speed difference, plus 0.75.
                    float brakingGap = (car.speed - ci.speed) * (car.speed - ci.speed) / (car.brake * 2.0F) + 0.75F;
                    if (car != ci)
                    {
                        // Along-track gap from dist difference corrected by segment lengths; cars
                        // outside -0.25 to 2.5 are ignored.
                        float gap = ci.dist - car.dist;
                        if (ci.segment > searchSegment) {
                            while (ci.segment > searchSegment++) {
                                gap += this.track[wrapSegment(searchSegment)][4];
                            }
                        } else {
                            while (ci.segment <= --searchSegment) {
                                gap -= this.track[wrapSegment(searchSegment)][4];
                            }
                        }
                        if (!(gap < -0.25F) && !(gap > 2.5F))
                        {
                            float laneDiff = car.lane - ci.lane;
                            if (gap < brakingGap)
                            {
                                // Cars within 0.14 in lane and ahead inside the braking gap
                                // compete as blocker, and the one with the least overlap wins.
                                if (MathUtil.abs(laneDiff) <= laneWidth)
                                {
                                    if ((noBlocker || brakingGap - gap < blockerOverlap) && gap > 0.0F)
                                    {
                                        noBlocker = false;
                                        blockerLaneDiff = laneDiff;
                                        blockerOverlap = brakingGap - gap;
                                        // Within 0.25 behind another computer car: block that side
                                        // and follow its speed minus 0.01. Behind the player: come
                                        // to a full stop.
                                        if (gap < 0.25F)
                                        {
                                            if (ci.state != 4)
                                            {
                                                if (laneDiff < 0.0F) leftRoom = -1.0F; else rightRoom = -1.0F;
                                                float target = ci.speed - 0.01F;
                                                speedLimit[0] = limited ? speedLimit[0] > target ? target : speedLimit[0] : target;
                                                limited = true;
                                            } else {
                                                limited = true;
                                                speedLimit[0] = 0.0F;
                                            }
                                        }
                                        else if (gap < 10.0F * (brakingGap - 0.75F))
                                        {
                                            float target = ci.speed - 0.01F;
                                            // Behind the player, the target speed is scaled by how
                                            // far the player faces along this car's heading, and
                                            // it drops to 0 if the player is turned across or
                                            // backward.
                                            if (ci == this.cars[0])
                                            {
                                                float[] relative;
                                                MathUtil.rotate(relative = new float[] { 0.0F, 0.0F }, this.cars[0].dirX, this.cars[0].dirY, car.dirX, car.dirY);
                                                if ((target *= relative[1]) < 0.0F) target = 0.0F;
                                            }
                                            speedLimit[0] = limited ? speedLimit[0] > target ? target : speedLimit[0] : target;
                                            limited = true;
                                        }
                                    }
                                    // A car alongside within 0.25 blocks the side it is on.
                                    if (MathUtil.abs(gap) < 0.25F)
                                    {
                                        if (laneDiff < 0.0F) leftRoom = -1.0F; else rightRoom = -1.0F;
                                    }
                                }
                                else
                                {
                                    float clearance;
                                    // A car in another lane narrows the room on its side to the
                                    // clearance left after a lane width.
                                    if ((clearance = laneDiff - laneWidth * (laneDiff < 0.0F ? -1 : 1)) < 0.0F) {
                                        if (leftRoom > -clearance) leftRoom = -clearance;
                                    } else if (rightRoom > clearance) {
                                        rightRoom = clearance;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A required full stop returns at once, without any lane change.
        if (limited && speedLimit[0] < 0.0001F) return true;

        float targetLane = 0.0F;
        int side;
        // side 0 lowers lane and side 1 raises it; a blocked side forces a move the other way.
        if (leftRoom < 0.0F) side = 0;
        else if (rightRoom < 0.0F) side = 1;
        else if (noBlocker)
        {
            // no one ahead: follow the racing line between path points
            if (car != this.cars[0])
            {
                updatePathLink(car);

                PathPoint nextLink = car.pathLink.next;
                int index = car.pathLink.segment;
                float span = nextLink.alongDistance - car.pathLink.alongDistance;
                // span is the track distance between the two path points, accumulated over the
                // segments in between.
                for (; index != nextLink.segment; index = wrapSegment(index + 1)) {
                    span += this.track[index][4];
                }
                int index2 = car.pathLink.segment;
                float covered = car.dist - car.pathLink.alongDistance;
                for (; index2 != car.segment; index2 = wrapSegment(index2 + 1)) {
                    covered += this.track[index2][4];
                }
                // With nothing ahead, the target lane is interpolated between the lane offsets of
                // the two path points, kept in signedDistance, by the track distance covered.
                targetLane = car.pathLink.signedDistance + (nextLink.signedDistance - car.pathLink.signedDistance) * covered / span;
            }
            else
            {
                targetLane = 0.0F;
            }
            if (car.lane == targetLane) { leftRoom = 0.0F; rightRoom = 0.0F; }
            if (car.lane > targetLane + 0.0175F) {
                if (!(rightRoom > 0.14F)) return limited;
                side = 0;
            } else {
                if (!(car.lane < targetLane - 0.0175F)) return limited;
                if (!(leftRoom > 0.14F)) return limited;
                side = 1;
            }
        } else if (blockerLaneDiff > 0.0F) {
            // Passes the blocker on whichever side keeps more than 0.14 of clearance from it;
            // otherwise it creeps toward the free side while staying speed-limited.
            if (leftRoom + blockerLaneDiff > 0.14F) side = 1;
            else if (rightRoom + blockerLaneDiff > 0.14F) side = 0;
            else {
                if (!(leftRoom > shift)) return limited;
                limited = true;
                side = 1;
            }
        }
        else if (rightRoom + blockerLaneDiff > 0.14F) side = 0;
        else if (leftRoom + blockerLaneDiff > 0.14F) side = 1;
        else {
            if (!(rightRoom > shift)) return limited;
            limited = true;
            side = 0;
        }
        // A shift larger than the room left is cut to half that room; side 0 makes it negative.
        if (side == 0) {
            if (rightRoom > 0.0F && shift > rightRoom) {
                shift = rightRoom / 2.0F;
            }
            shift *= -1.0F;
        } else if (leftRoom > 0.0F && shift > leftRoom) {
            shift = leftRoom / 2.0F;
        }
        // Never moves past a nonzero target lane.
        if ((MathUtil.abs(targetLane) > 0.0001F) && (MathUtil.abs(car.lane - targetLane) < MathUtil.abs(shift)))
            shift = targetLane - car.lane;

        // A lean of 3 degrees per tick during fast lane changes, capped at 15 degrees either way.
        if (MathUtil.abs(shift) > car.step / 11.0F)
            car.roll += (shift > 0.0F ? 1 : -1) * 2 * 1.5F;

        if (MathUtil.abs(car.roll) > 15.0F)
            car.roll = ((car.roll < 0.0F ? -1 : 1) * 15.0F);

        float[] segmentData = this.track[car.segment];
        // On an arc the position is derived from the pivot, so only lane and pivot move for cars
        // in state 3.
        if (car.state != 3)
        {
            car.posX -= (segmentData[3] / segmentData[4] * shift);
            car.posY += (segmentData[2] / segmentData[4] * shift);
        }
        car.lane += shift;
        car.pivotX -= (segmentData[3] / segmentData[4] * shift);
        car.pivotY += (segmentData[2] / segmentData[4] * shift);
        return limited;
    }

    /**
     * Length of the road edge offset vector with its component along the segment removed, giving
     * the lateral distance from centre line to edge for the chosen width column.
     */
    public final float segmentLateralGap(int segment, int roadSide)
    {
        float[] arrayOfFloat = this.track[segment];
        float f1 = arrayOfFloat[6] * arrayOfFloat[roadSide];
        float f2 = arrayOfFloat[7] * arrayOfFloat[roadSide];
        float f3 = arrayOfFloat[2] / arrayOfFloat[4];
        float f4 = arrayOfFloat[3] / arrayOfFloat[4];
        float f5 = f1 - (f1 * f3 + f2 * f4) * f3;
        float f6 = f2 - (f1 * f3 + f2 * f4) * f4;
        return MathUtil.sqrt(f5 * f5 + f6 * f6);
    }

    /**
     * Wraps by at most one lap, so indices from minus segmentCount to twice segmentCount minus 1
     * come out in range.
     */
    public final int wrapSegment(int index)
    {
        if (index >= this.segmentCount)
            return index - this.segmentCount;
        if (index >= 0)
            return index;
        return this.segmentCount + index;
    }

    /**
     * Appends a car to the next slot. The first car is the player, set up from the level tables;
     * later cars get a strength that falls with grid position. path is a circular list of path
     * points.
     */
    public final void addCar(PathPoint path, int engineLevel, int gripLevel, int brakeLevel)
    {
        CarInfo ci0 = new CarInfo();
        int count = ++this.carCount;
        this.cars[count - 1] = ci0;

        switch (count)
        {
            case 1:
                ci0.thrust = RaceSimulation.thrustTable[engineLevel];
                this.accelScale = accelScaleTable[engineLevel];
                ci0.topSpeed = topSpeedTable[engineLevel];
                ci0.grip = gripTable[gripLevel];
                ci0.brake = decelTable[brakeLevel];
                this.speedBias = speedBiasTable[brakeLevel];
                this.brakeScale = brakeScaleTable[brakeLevel];
                this.autoGear = true;
                break;
            default:
            {
                // later cars on the grid are weaker
                float strength = (0.7F - count * 0.7F / 6.0F) * this.difficulty;
                ci0.topSpeed = (1.0F * strength + 2.5F);
                ci0.thrust = (0.3F + 0.5F * strength);
                ci0.brake = (0.8F + 0.8F * strength);
                // speedLevel 8 marks a computer car, which selects full gear factors and skips the
                // gear clamps in brake.
                ci0.speedLevel = 8;
                ci0.grip = ((1.0F + 1.8F * strength) * this.difficulty);
                break;
            }
        }

        ci0.pathLink = path;
        ci0.renderSlot = 0;

        ((Group) this.carsGroup.getChild(count - 1)).getChild(ci0.renderSlot).setRenderingEnable(true);

        // Places the car on the grid and poses its node.
        resetCar(count - 1);
    }

    public final void resetCars()
    {
        for (int i = 0; i < this.carCount; i++)
            resetCar(i);
    }

    /**
     * Puts a car back on the starting grid at standstill; resetting slot 0 also clears the
     * player's inputs, checkpoint flags and the active range.
     */
    public final void resetCar(int index)
    {
        CarInfo ci = this.cars[index];

        ci.segment = this.startSegment;

        float[] segment = this.track[ci.segment];
        ci.dirX = (segment[2] / segment[4]);
        ci.dirY = (segment[3] / segment[4]);

        float startX = segment[0] + this.startDist * ci.dirX;
        float startY = segment[1] + this.startDist * ci.dirY;
        float[] rotated = { 0.0F, 0.0F };
        float[] next = this.track[wrapSegment(ci.segment + 1)];
        // laneScale is the size of the next segment's lateral vector across the start direction,
        // and it scales the grid's sideways offset.
        MathUtil.rotate(rotated, next[6], next[7], -ci.dirY, ci.dirX);
        float laneScale = MathUtil.sqrt(rotated[1] * rotated[1]);
        int position = index + 1;

        switch (position)
        {
            case 1:
            {
                ci.speedLevel = 1;
                ci.lane = 0.205F;
                ci.posX = (startX - 0.3F * 4 * ci.dirX - ci.lane * laneScale * ci.dirY);
                ci.posY = (startY - 0.3F * 4 * ci.dirY + ci.lane * laneScale * ci.dirX);
                ci.state = 4;
                this.steerRight = false;
                this.steerLeft = false;
                this.braking = false;
                // Starting with both stop flags set holds the player at zero speed until a pedal
                // is pressed.
                this.stopped = true;
                this.stopHandled = true;
                this.eventCode = 0;
                this.rangeStart = -1;
                this.rangeEnd = -1;
                this.checkpointCount = 0;
                PathPoint pl = ci.pathLink;
                // The path list is circular, so this clears every point exactly once.
                do {
                    pl.passed = false;
                } while ((pl = pl.next) != ci.pathLink);
                break;
            }
            default:
                // grid slots alternate sides, two per row
                ci.lane = position % 2 == 0 ? -0.205F : 0.205F;
                ci.posX = (startX - 0.3F * ((position + 2) / 2) * ci.dirX - ci.lane * laneScale * ci.dirY);
                ci.posY = (startY - 0.3F * ((position + 2) / 2) * ci.dirY + ci.lane * laneScale * ci.dirX);
                ci.state = 1;
                break;
        }
        float dx = next[0] + next[6] * ci.lane - ci.posX;
        float dy = next[1] + next[7] * ci.lane - ci.posY;

        // Same dist convention as the movement code: segment length minus the distance left to the
        // next lane point.
        ci.dist = (segment[4] - MathUtil.sqrt(dx * dx + dy * dy));

        ci.heading = (MathUtil.atan2(ci.dirY, ci.dirX) * 57.295776F);
        ci.speed = 0.0F;
        ci.spinA = 0.0F;
        ci.spinB = 0.0F;
        ci.steerAngle = 0.0F;
        ci.yawRate = 0.0F;
        ci.prevX = ci.posX;
        ci.prevY = ci.posY;
        ci.roll = 0.0F;
        // Lap index starts at -1, so the first crossing of the start line makes it 0.
        ci.lapIndex = -1;
        ci.lapDelta = 0;

        // Computer cars attach to the nearest path point now; the player's link is advanced in
        // updatePlayer.
        if (position != 1) updatePathLink(ci);

        updateCarNode(position - 1, 1.0F, 0, false);
    }

    /**
     * Tries start first, then alternates forward and back one segment at a time over half the
     * track; returns start if nothing matches. Each test rewrites lane and dist.
     */
    public final int findSegment(CarInfo car, int start)
    {
        if ((start != -1) && (isOnSegment(car, start))) return start;
        for (int offset = 1; offset <= this.segmentCount / 2; offset++)
        {
            if (isOnSegment(car, wrapSegment(start + offset))) return wrapSegment(start + offset);
            if (isOnSegment(car, wrapSegment(start - offset))) return wrapSegment(start - offset);
        }
        return start;
    }

    /**
     * Accepts the car if it is inside a bounding box widened by the largest wall offset, lies
     * between the segment's start and end cross lines, and is within that margin of the centre
     * line. It also sets lane and dist.
     */
    public final boolean isOnSegment(CarInfo car, int index)
    {
        float[] segment = this.track[index];
        float[] next = this.track[wrapSegment(index + 1)];
        float margin = MathUtil.max(MathUtil.max(MathUtil.abs(segment[8]) + MathUtil.abs(segment[9]), MathUtil.abs(segment[10]) + MathUtil.abs(segment[11])),
                MathUtil.max(MathUtil.abs(next[8]) + MathUtil.abs(next[9]), MathUtil.abs(next[10]) + MathUtil.abs(next[11])));

        // Box bounds are ordered by the sign of each direction component, so segments heading
        // either way are handled.
        if (segment[2] > 0.0F)
        {
            if ((car.posX < segment[0] - margin) || (car.posX > next[0] + margin)) return false;
        }
        else if ((car.posX < next[0] - margin) || (car.posX > segment[0] + margin)) return false;
        if (segment[3] > 0.0F)
        {
            if ((car.posY < segment[1] - margin) || (car.posY > next[1] + margin)) return false;
        }
        else if ((car.posY < next[1] - margin) || (car.posY > segment[1] + margin)) return false;
        int following = wrapSegment(index + 1);
        // The two cross lines are built in opposite orientations, so a car between them gives
        // non-negative values for both.
        float startSide = sideDistance(car, index, index, 10, 11, 8, 9);
        float endSide = sideDistance(car, following, following, 8, 9, 10, 11);
        if (!(startSide < 0.0F) && !(endSide < 0.0F))
        {
            // project the car onto the segment's center line
            float along = (segment[2] * (car.posX - segment[0]) + segment[3] * (car.posY - segment[1])) / (segment[2] * segment[2] + segment[3] * segment[3]);
            float offX = along * segment[2] + segment[0] - car.posX;
            float offY = along * segment[3] + segment[1] - car.posY;
            float offset = MathUtil.sqrt(offX * offX + offY * offY);

            // Lane is signed by which side of the centre line the car lies on.
            car.lane = !(offX * segment[3] > 0.0F) && !(offY * segment[2] < 0.0F) ? -offset : offset;
            if (margin < offset) return false;

            // dist is the magnitude of along times the length, so it is never negative here.
            car.dist = MathUtil.sqrt(along * segment[2] * along * segment[2] + along * segment[3] * along * segment[3]);
            return true;
        }
        return false;
    }

    /**
     * Twice the signed area from the line between two offset track points to the car: zero on the
     * line, with the sign giving the side.
     */
    public final float sideDistance(CarInfo car, int startRow, int endRow, int startXCol, int startYCol, int endXCol, int endYCol)
    {
        float[] start = this.track[startRow];
        float[] end = this.track[endRow];
        float startX = start[0] + start[startXCol];
        float endX = end[0] + end[endXCol];
        float startY = start[1] + start[startYCol];

        return (end[1] + end[endYCol] - startY) * (car.posX - startX) + (startX - endX) * (car.posY - startY);
    }

    public final float getSteerAngle()
    {
        return this.cars[0].steerAngle;
    }

    public final float getWheelSpin()
    {
        return this.cars[0].spinA;
    }

    public final int getSegment(int paramInt)
    {
        return this.cars[paramInt].segment;
    }

    public final float getDistance(int paramInt)
    {
        return this.cars[paramInt].dist;
    }

    /**
     * Heading plus roll, normalised into 0 to 360.
     */
    public final float getHeading(int paramInt)
    {
        float f1 = this.cars[paramInt].heading + this.cars[paramInt].roll;
        while (f1 >= 360.0F) f1 -= 360.0F;
        while (f1 < 0.0F) f1 += 360.0F;
        return f1;
    }

    public final float getSpeed(int paramInt)
    {
        return this.cars[paramInt].speed;
    }

    public final float getTrackHeading(int paramInt)
    {
        float[] segment = this.track[this.cars[paramInt].segment];
        return MathUtil.atan2(segment[3], segment[2]) * 57.295776F;
    }

    /**
     * Counts how many of the first six gear thresholds the player's speed exceeds, capped at
     * speedLevel; for example, speed 1.2 with topSpeed 3.4 passes -0.68, 0 and 1.02, giving 3.
     */
    public final int currentGear()
    {
        int i = 0;
        if (this.cars[0].speed < 0.0F)
        {
            i = 0;
        } else
            for (int i1 = 0; i1 < 6; i1++) {
                if (this.cars[0].speed > this.gearFactors[i1] * this.cars[0].topSpeed + 1.0E-005F) i = i1 + 1;
            }
        return this.cars[0].speedLevel < i ? this.cars[0].speedLevel : i;
    }

    /**
     * With a wrapping range, both the end and low segments are shifted up a lap. For example, with
     * 100 segments and range 90 to 10, segment 5 becomes 105 and is active, while 50 becomes 150
     * and is not.
     */
    public final boolean isActive(CarInfo car)
    {
        if ((this.rangeEnd == -1) && (this.rangeStart == -1)) return true;
        if (this.rangeEnd < this.rangeStart)
        {
            // range wraps past the end of the track
            int end = this.rangeEnd + this.segmentCount;
            int segment = car.segment < this.rangeStart ? car.segment + this.segmentCount : car.segment;
            return (segment >= this.rangeStart) && (segment <= end);
        }
        return (car.segment >= this.rangeStart) && (car.segment <= this.rangeEnd);
    }

    public final float carDistance(CarInfo a, CarInfo b)
    {
        float dx = a.posX - b.posX;
        float dy = a.posY - b.posY;
        return MathUtil.sqrt(dx * dx + dy * dy);
    }

    /**
     * Reads the curvature ahead in degrees per unit length and, for the automatic player, picks
     * speedLevel 2 for 50 or more, down to 7 for 10 or less.
     */
    public final float updateGearLimit()
    {
        CarInfo player = this.cars[0];
        float curvature = lookAheadCurve(player, false);
        if ((this.autoGear) && (player.state == 4))
        {
            int speedLevel;
            if (MathUtil.abs(curvature) >= 50.0F) speedLevel = 2; else if (MathUtil.abs(curvature) >= 40.0F) speedLevel = 3; else if (MathUtil.abs(curvature) >= 30.0F) speedLevel = 4; else if (MathUtil.abs(curvature) >= 20.0F) speedLevel = 5; else if (MathUtil.abs(curvature) > 10.0F) speedLevel = 6; else speedLevel = 7;
            // While the throttle is held only higher levels are accepted, so lower levels take
            // effect only when the throttle is released.
            if (!this.accelerating || speedLevel > player.speedLevel)
                player.speedLevel = speedLevel;
        }
        return curvature;
    }

    /**
     * True when the player's heading has no positive part along the segment direction, using the
     * same rotate component that avoidTraffic scales by.
     */
    public final boolean isFacingBackwards()
    {
        float[] relative = new float[] { 0.0F, 0.0F };
        float[] segment = this.track[this.cars[0].segment];
        MathUtil.rotate(relative, this.cars[0].dirX, this.cars[0].dirY, segment[2] / segment[4], segment[3] / segment[4]);
        return relative[1] <= 0.0F;
    }

    public final void getPosition(float[] arrayOfFloat, int i)
    {
        arrayOfFloat[0] = this.cars[i].posX;
        arrayOfFloat[1] = this.cars[i].posY;
    }

    /**
     * Counts a lap only when the car stays on the start segment across the tick. The best lap
     * keeps the shortest time between forward crossings; the first timed lap uses time itself.
     */
    public final void updateLap(CarInfo car, int time)
    {
        if ((car.segment == this.startSegment) && (car.prevSegment == this.startSegment))
        {
            // crossed the start line forwards
            if ((car.dist > this.startDist) && (car.prevDist < this.startDist))
            {
                car.lapIndex++;
                // For example, crossings at 0, 6000 and 11800 store 6000 and then 5800 as best.
                if ((car.lapIndex > 0) && (car.lapMark != -1) && (time != car.lapMark))
                {
                    int delta = car.lapIndex == 1 ? time : time - car.lapMark;
                    if ((car.lapDelta == 0) || (delta < car.lapDelta))
                    {
                        car.lapDelta = delta;
                    }
                }
                car.lapMark = time;
            }
            // crossed it backwards
            if ((car.prevDist > this.startDist) && (car.dist < this.startDist))
            {
                // Backing over the line removes a lap and voids lapMark, so the next forward
                // crossing is not timed.
                car.lapIndex--;
                if (car.lapIndex < -1) car.lapIndex = -1;
                car.lapMark = -1;
            }
        }
    }

    /**
     * Lap index -1 and 0 both report lap 1.
     */
    public final int getLap(int paramInt)
    {
        if (this.cars[paramInt].lapIndex >= 0) {
            return this.cars[paramInt].lapIndex + 1;
        }
        return 1;
    }

    /**
     * Rank is 1 plus the number of cars with more laps, or with the same laps and further along;
     * ties do not count.
     */
    public final int getRank(int paramInt)
    {
        int i = 1;
        CarInfo ci0 = this.cars[paramInt];
        for (int j = 0; j < this.carCount; j++)
            if (j != paramInt)
            {
                CarInfo ci1 = this.cars[j];
                if (ci0.lapIndex < ci1.lapIndex)
                {
                    i++;
                }
                else if (ci0.lapIndex == ci1.lapIndex)
                {
                    // Progress is measured in segments from the start; a car on the start segment
                    // but behind the line counts as at the end of the lap.
                    int i4 = wrapSegment(ci0.segment - this.startSegment);
                    int i5 = wrapSegment(ci1.segment - this.startSegment);
                    if ((ci0.segment == this.startSegment) && (ci0.dist < this.startDist))
                        i4 = this.segmentCount;
                    if ((ci1.segment == this.startSegment) && (ci1.dist < this.startDist))
                        i5 = this.segmentCount;
                    float f1 = ci0.dist; float f2 = ci1.dist;
                    // A dist beyond the segment length or below zero is moved onto the
                    // neighbouring segment before comparing.
                    if (ci0.dist > this.track[ci0.segment][4]) { i4++; f1 -= this.track[ci0.segment][4]; }
                    if (ci0.dist < 0.0F) { i4--; f1 += this.track[wrapSegment(ci0.segment - 1)][4]; }
                    if (ci1.dist > this.track[ci1.segment][4]) { i5++; f2 -= this.track[ci1.segment][4]; }
                    if (ci1.dist < 0.0F) { i5--; f2 += this.track[wrapSegment(ci1.segment - 1)][4]; }
                    if (i5 > i4) {
                        i++;
                    } else if ((i5 == i4) && (f2 > f1)) i++;
                }
            }

        return i;
    }

    /**
     * Walks the circular path once from the current link and keeps the last point before the first
     * point found ahead of the car.
     */
    public final void updatePathLink(CarInfo paramCarInfo)
    {
        boolean wasAhead = true;
        PathPoint pathLink1 = paramCarInfo.pathLink;
        PathPoint result = paramCarInfo.pathLink;
        // pick the last path point before the first one ahead of the car
        do
        {
            boolean ahead;
            // On the same segment a point is ahead when its distance is larger; otherwise it is
            // ahead when it lies less than half a track forward.
            if (pathLink1.segment == paramCarInfo.segment)
            {
                ahead = pathLink1.alongDistance > paramCarInfo.dist;
            }
            else
            {
                int diff;
                if ((diff = pathLink1.segment - paramCarInfo.segment) < 0) diff += this.segmentCount;
                ahead = diff < this.segmentCount / 2;
            }
            // A point counts only after one behind it has been seen, so the first hit from behind
            // to ahead decides the result.
            if (!wasAhead && ahead) break;
            wasAhead = ahead;
            result = pathLink1;
        }
        while ((pathLink1 = pathLink1.next) != paramCarInfo.pathLink);
        paramCarInfo.pathLink = result;
    }

    /**
     * Analog steering: inputs above 2 set yaw from the square root of the excess, input from 1 to
     * 2 sets a small fixed yaw, and lower input only flags the override. For example, 5 at speed 2
     * gives 4 × 2 / 2 / 1.5, about 2.67.
     */
    public final void applySteerLeft(float amount)
    {
        this.steerOverride = true;
        if (amount > 2.0F) {
            this.cars[0].yawRate = (this.steerGain * MathUtil.sqrt(amount - 1.0F) / MathUtil.max(this.cars[0].speed, 2.0F) / 1.5F);
            return;
        }
        if (amount > 1.0F) {
            this.cars[0].yawRate = (this.steerGain * this.steerSpeedFactor / MathUtil.max(this.cars[0].speed, 2.0F) / 1.5F);
        }
    }

    /**
     * Mirror of applySteerLeft with negative yaw.
     */
    public final void applySteerRight(float amount)
    {
        this.steerOverride = true;
        if (amount > 2.0F) {
            this.cars[0].yawRate = (-this.steerGain * MathUtil.sqrt(amount - 1.0F) / MathUtil.max(this.cars[0].speed, 2.0F) / 1.5F);
            return;
        }
        if (amount > 1.0F) {
            this.cars[0].yawRate = (-this.steerGain * this.steerSpeedFactor / MathUtil.max(this.cars[0].speed, 2.0F) / 1.5F);
        }
    }

    /**
     * While reversing, gives speed as a fraction of the reverse limit; otherwise, progress through
     * the current gear band from 0 to 1. For example, 1.2 of 3.4 in gear 3 gives about 0.35.
     */
    public final float getGearProgress()
    {
        if (this.cars[0].speed < 1.0E-005F) return MathUtil.abs(this.cars[0].speed / (this.gearFactors[0] * this.cars[0].topSpeed));
        int i = currentGear() - 1;
        float f1 = this.gearFactors[(i + 1)] - this.gearFactors[i];

        float f2 = (this.cars[0].speed / this.cars[0].topSpeed - this.gearFactors[i]) / f1;
        return f2 < 0.0F ? 0.0F : f2 > 1.0F ? 1.0F : f2;
    }

    public final void getDirection(float[] paramArrayOfFloat, int paramInt)
    {
        paramArrayOfFloat[0] = this.cars[paramInt].dirX;
        paramArrayOfFloat[1] = this.cars[paramInt].dirY;
    }

    /**
     * Switches slot 0 between player control (state 4, gear from speed) and the computer car state
     * machine (state 1, speedLevel 8), aligning the heading to the track when handing over.
     */
    public final void setPlayerControl(boolean playerDriving)
    {
        this.cars[0].speedLevel = (playerDriving ? currentGear() : 8);
        this.cars[0].state = (playerDriving ? 4 : 1);
        if (!(playerDriving)) {
            this.cars[0].dirX = (this.track[this.cars[0].segment][2] / this.track[this.cars[0].segment][4]);
            this.cars[0].dirY = (this.track[this.cars[0].segment][3] / this.track[this.cars[0].segment][4]);
            float trackHeading = MathUtil.atan2(this.cars[0].dirY, this.cars[0].dirX) * 57.295776F;
            // This keeps the heading jump as a roll so it decays smoothly, wrapped into -180..180.
            this.cars[0].roll = (trackHeading - this.cars[0].heading);
            while (this.cars[0].roll > 180.0F) this.cars[0].roll -= 360.0F;

            while (this.cars[0].roll <= -180.0F) this.cars[0].roll += 360.0F;

            this.cars[0].heading = trackHeading;
        }
    }

    public final boolean isPlayerControlled()
    {
        if (this.cars[0].state == 4) return true; return false;
    }

    /**
     * Fills two slots with the closest band of cars following just behind the player: 3 within
     * 0.25, 2 within 0.5, and 1 within 2. Index 0 covers cars in a higher lane than the player and
     * index 1 the rest.
     */
    public final void computeSlipstream(int[] paramArrayOfInt)
    {
        paramArrayOfInt[0] = (paramArrayOfInt[1] = 0);
        CarInfo ci0 = this.cars[0];
        for (int j = 1; j < this.carCount; j++)
        {
            CarInfo ci1 = this.cars[j];
            // The player's segment is moved a lap ahead when behind the other car's, so the
            // segment sum runs forward.
            int i2 = ci0.segment >= ci1.segment ? ci0.segment : ci0.segment + this.segmentCount;
            float f1 = ci0.dist - ci1.dist;
            for (int i1 = ci1.segment; i1 < i2; i1++) f1 += this.track[wrapSegment(i1)][4];

            int k = 0;
            if (f1 > 0.0F) if (f1 < 0.25F) k = 3; else if (f1 < 0.5F) k = 2; else if (f1 < 2.0F) k = 1;

            if (ci0.lane < ci1.lane)
            {
                if (paramArrayOfInt[0] < k) paramArrayOfInt[0] = k;
            } else
                if (paramArrayOfInt[1] < k) paramArrayOfInt[1] = k;
        }
    }

    /**
     * Sets the throttle event and releases a held stop.
     */
    public final void startAccelerating(int paramInt1, boolean paramBoolean)
    {
        this.eventCode = 2;
        this.stopped = false;
    }

    /**
     * Sets the brake event; a held stop is released only once updatePlayer has handled it.
     */
    public final void startBraking(int paramInt, boolean paramBoolean)
    {
        this.eventCode = 4;
        if (this.stopHandled) { this.stopped = false; }
    }

    /**
     * Zeroes the translation and orientation of the node two levels below the player's group.
     */
    public final void resetPlayerModel() {
        Group gr0 = (Group) this.carsGroup.getChild(0);
        Group gr1 = (Group) gr0.getChild(0);
        gr1 = (Group) gr1.getChild(0);
        gr1.setTranslation(0.0F, 0.0F, 0.0F);
        gr1.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Zero means no timed lap yet.
     */
    public final int getBestLap(int paramInt)
    {
        return this.cars[paramInt].lapDelta;
    }

    /**
     * Plays the hit sound at a volume from the music level (0, 30, 70 or 100), loading it on first
     * use; it stays silent during the camera intro, and level 0 stops it instead.
     */
    public final void playHitSound()
    {
        if (RaceScreen.cameraIntro) {
            return;
        }
        if (SoundManager.getPlayer(1) == null) {
            SoundManager.getInstance().load("/sounds/hit_obstacle.amr", false, 1);
        }
        if ((SoundManager.getPlayer(1) != null) && (App.soundAvailable))
        {
            int i = 0;
            switch (App.gameState.musicLevel)
            {
                case 0:
                    i = 0;
                    break;
                case 1:
                    i = 30;
                    break;
                case 2:
                    i = 70;
                    break;
                case 3:
                    i = 100;
                    break;
                default:
                    break;
            }

            if (App.gameState.musicLevel > 0) {
                SoundManager.getPlayer(1).setVolume(i);
                SoundManager.getPlayer(1).start();
                return;
            }
            SoundManager.getPlayer(1).stop();
        }
    }

    /**
     * Flips the save-data flag on the given App.
     */
    public static final void toggleHasSaveData(App paramApp) {
        paramApp.hasSaveData = !paramApp.hasSaveData;
    }
}
