/*
 * Builds and draws a closed race track with the M3G API. loadTrack picks the resources for a track
 * index and resets state. Each later loadStep call runs one build stage: cross-section points, the
 * per-row path table, the row meshes, a ring of path points, row lookup for those points, and
 * placed objects. Every stage reads onward through trackData using the shared static readCursor,
 * so the stages must run in that order and only once per load. During a race, renderVisible and
 * renderMarks draw only the rows and marks near the player. isInsideSegment and findSegment map a
 * 2D position to a row and record its offsets from the centreline.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TrackScene {

    /**
     * Installed as the world background by loadTrack with colour clearing turned off.
     * skyBackground is created beside it and given the ground colour.
     */
    public static Background clearBackground = null;
    public static Background skyBackground = null;

    // per row: centre, step to the next row, step length, turn angle and edge offsets
    public float[][] pathSegments;
    /**
     * Row count after buildTrack has removed the final row read. trackPoints and trackNormals keep
     * that extra row, so index segIndex + 1 stays valid in buildSectionMesh even for the last row.
     */
    public int rowCount;
    /**
     * Must be exactly 10: sectionOffsets has ten entries, and buildSectionMesh reads points 8 and
     * 9 and sectionOffsets[pointsPerRow - 1].
     */
    public int pointsPerRow;
    /**
     * Read from the header and multiplied by 100. Raw short coordinates are divided by it to get
     * world units.
     */
    public float scale;
    public float trackWidth;
    /**
     * Indexed [row][point] as {x, y, z} in raw short units. trackNormals uses the same indices and
     * holds {U offset from sectionOffsets, V offset read for the row}, which feed the texture
     * coordinates.
     */
    public short[][][] trackPoints;
    public short[][][] trackNormals;

    /**
     * First entry of the circular list made by buildMarks; the last PathPoint links back here.
     */
    public PathPoint markHead;
    public int markCount;

    /**
     * loadObjects sets defaults of 46 and 24.7 and replaces them from the first instance of the
     * first object record.
     */
    public int startIndex;
    public float startDistance;
    public static float[] startPosition = new float[2];

    public Appearance trackAppearance = null;
    public byte[] trackData;
    public String objectsPath;

    /**
     * Both are -1 after loadTrack until renderVisible has chosen a window of rows.
     */
    public int visibleEnd;
    public int visibleStart;
    public App app;

    /**
     * Reused on every renderMarks call, so no Transform is allocated per frame.
     */
    public Transform cameraTransform = new Transform();
    /**
     * Written by isInsideSegment. The signed distance is stored before the final tolerance test,
     * while the along distance is only updated when the point is accepted.
     */
    public float lastSignedDistance = 0;
    public float lastAlongDistance = 0;
    /**
     * Each of these is an empty head node, and the real entries hang off its next field. addMarker
     * inserts right after the head, so each list runs newest first.
     */
    public SceneNode objectNodes = new SceneNode();
    public SceneNode sideMarkNodes = new SceneNode();
    public SceneNode signNodes = new SceneNode();
    public SceneNode markNodes = new SceneNode();
    public VertexBufferSet vertexBuffers = new VertexBufferSet();
    /**
     * A one-element array lets the read helpers advance a single position that is shared by every
     * loading stage.
     */
    public static int[] readCursor = new int[1];
    public boolean sideMarksEnabled;

    /**
     * Tells loadStep which stage to run next. Only the constructor resets it.
     */
    public int updateStep;

    /**
     * U offset for each of the ten cross-section points. The last entry, 511, is also the divisor
     * buildSectionMesh uses to scale U by trackWidth.
     */
    public static final float[] sectionOffsets = {
        0.0f, 35.5f, 90.5f, 153.0f, 163.0f, 349.0f, 359.0f, 422.0f, 475.5f, 511.0f
    };

    public TrackScene(App game) {
        app = game;
        updateStep = 0;
    }

    /**
     * Holds three vertex buffers per row, one for each band, at index row * 3 + band.
     * bufferSizes[row] is the vertex count that buildSectionMesh used, and addMeshPart needs it to
     * build the strip indices.
     */
    static class VertexBufferSet {
        public int[] bufferSizes;
        public int bufferCount;
        public VertexBuffer[] buffers;

        VertexBufferSet() {
            buffers = null;
            bufferCount = 0;
            bufferSizes = null;
        }

        public final void allocate(int n) {
            bufferCount = n;
            bufferSizes = new int[n];
            // Three slots per row, because buildSectionMesh writes bands 0, 1 and 2 at row * 3 +
            // band.
            buffers = new VertexBuffer[3 * n];
        }

        /**
         * Drops the set's references once loading is done; meshes already built still hold their
         * own VertexBuffers. It then asks the VM to collect garbage.
         */
        public final void release() {
            if (buffers != null) {
                for (int i = 0; i < bufferCount; i++) {
                    buffers[i] = null;
                }

                buffers = null;
            }
            System.gc();
        }
    }

    /**
     * Tests every row once, wrapping around the end: with rowCount 50 and startIndex 48 it checks
     * 48, 49, then 0 to 47. If no row contains the point, startIndex is returned unchanged. Each
     * test overwrites lastSignedDistance and can overwrite lastAlongDistance.
     */
    public final int findSegment(float x, float y, int startIndex) {
        for (int i = startIndex; i < startIndex + rowCount; i++) {
            int seg = (i >= rowCount) ? i - rowCount : i;
            if (isInsideSegment(x, y, seg)) {
                return seg;
            }
        }
        return startIndex;
    }

    /**
     * Frees everything a load built. Afterwards the list heads and app are null, so this instance
     * cannot run loadTrack or rendering again.
     */
    public final void releaseTrack() {
        trackAppearance = null;
        vertexBuffers.release();
        clearBackground = null;
        skyBackground = null;
        pathSegments = null;
        markHead = null;

        SceneNode next;
        // Each list is handled in two steps: its head is detached, then every node's links are cut
        // so that no chain keeps another alive.
        for (int i = 0; i < 4; i++) {
            next = null;

            switch (i) {
                case 0:
                    next = sideMarkNodes.next;
                    sideMarkNodes.next = null;
                    sideMarkNodes = null;
                    break;
                case 1:
                    next = objectNodes.next;
                    objectNodes.next = null;
                    objectNodes = null;
                    break;
                case 2:
                    next = signNodes.next;
                    signNodes.next = null;
                    signNodes = null;
                    break;
                case 3:
                    next = markNodes.next;
                    markNodes.next = null;
                    markNodes = null;
                    break;
            }

            while (next != null) {
                SceneNode node = next;
                node.node = null;
                next = node.next;
                node.next = null;
            }
        }

        System.gc();
        app = null;
        trackAppearance = null;
        trackData = null;
        objectsPath = null;
        trackPoints = null;
        trackNormals = null;
        System.gc();
    }

    /**
     * Finds the rows covering backLimit behind and forwardLimit ahead of the point that is forward
     * units into row centerIndex, stepping with the row lengths in pathSegments[row][4]. It then
     * draws only those rows' meshes.
     */
    public final void renderVisible(int centerIndex, float forward, float backLimit, float forwardLimit) {
        int startIndex = centerIndex;
        int endIndex = centerIndex;

        // A negative value means the back limit reaches before the start of this row. Example:
        // forward 2 and backLimit 5 give -3. Adding a previous row of length 4 gives 1, so the
        // window starts one row back.
        float toBack = forward - backLimit;
        while (toBack < 0.0f) {
            startIndex = wrapIndex(startIndex - 1);
            toBack += pathSegments[startIndex][4];
        }

        // The part of the current row left beyond forward, minus the forward limit. Rows are added
        // until it is no longer negative.
        float toForward = pathSegments[endIndex][4] - forward - forwardLimit;
        while (toForward < 0.0f) {
            endIndex = wrapIndex(endIndex + 1);
            toForward += pathSegments[endIndex][4];
        }

        // Keeps at most 16 rows, trimming the side with the smaller limit. A window that wraps
        // past row 0 has endIndex below startIndex and is not trimmed.
        if (endIndex > startIndex + 15) {
            if (forwardLimit > backLimit) {
                endIndex = wrapIndex(startIndex + 15);
            } else {
                startIndex = wrapIndex(endIndex - 15);
            }
        }

        visibleEnd = endIndex;
        visibleStart = startIndex;
        SceneNode node = objectNodes;

        try {
            // objectNodes is a prepended list, so its first node belongs to the last row built.
            // Walking row downward pairs each node with its row index.
            for (int row = rowCount - 1; row >= 0 && node.next != null; row--) {
                // The first node reached pairs with row rowCount - 1. The loop stops early if the
                // list is shorter than rowCount.
                node = node.next;

                // When the window wraps, for example startIndex 48 and endIndex 3 out of 50 rows,
                // visible rows are 48 and 49 and then 0 to 3.
                boolean visible = endIndex < startIndex ? (row <= endIndex || row >= startIndex) : (row >= startIndex && row <= endIndex);

                if (visible) {
                    // The node's stored transform is overwritten with its node-to-camera
                    // transform, and that transform is then passed to render.
                    node.node.getTransformTo(App.getActiveCamera(), node.transform);
                    App.g3D.render(node.node, node.transform);
                }
            }
        } catch (Throwable th) {
            ErrorLog.log("updateTrack step1", th);
        }
    }

    /**
     * Draws side marks within 3 units of pos and other marks within 30 units, skipping any that
     * lie more than one unit behind the camera's view direction.
     */
    public final void renderMarks(float[] pos, float[] dir, float maxCoord) {
        SceneNode node = null;
        float limitX = 3.0f;
        float limitY = 3.0f;
        float range = 30.0f;
        float distLimit = range * range;

        Camera camera = App.getActiveCamera();
        App.instance.updateProjection(camera);
        // Nothing is drawn when the camera has no transform to the world.
        if (camera.getTransformTo(App.world, cameraTransform)) {
            // The camera looks down its local -Z. Transforming that vector gives the world view
            // direction, and only its x and y parts are used.
            float[] forward = {0, 0, -1, 0};
            cameraTransform.transform(forward);
            float[] camPos = {0, 0, 0, 1};

            if (sideMarksEnabled) {
                node = sideMarkNodes;

                while (node.next != null) {
                    node = node.next;
                    float dx = node.posX - pos[0];
                    float dy = node.posY - pos[1];

                    // A cheap box test runs before the squared-distance test.
                    if (MathUtil.abs(dx) > limitX || MathUtil.abs(dy) > limitY) {
                        continue;
                    }

                    // The dot product with the view direction is the distance ahead of the camera,
                    // so -1 drops marks more than one unit behind it.
                    if (dx * forward[0] + dy * forward[1] < -1) {
                        continue;
                    }

                    // limitX * limitY is 9, so this keeps marks inside a circle of radius 3.
                    if (dx * dx + dy * dy < limitX * limitY) {
                        node.node.getTransformTo(App.getActiveCamera(), node.transform);
                        App.g3D.render(node.node, node.transform);
                    }
                }
            }

            node = markNodes;

            while (node.next != null) {
                node = node.next;
                float dx = node.posX - pos[0];
                float dy = node.posY - pos[1];

                // Same tests as for the side marks, with a box and circle of 30: distLimit is 900.
                if (MathUtil.abs(dx) > range || MathUtil.abs(dy) > range) {
                    continue;
                }

                if (dx * forward[0] + dy * forward[1] < -1.0f) {
                    continue;
                }

                if (dx * dx + dy * dy < distLimit) {
                    node.node.getTransformTo(App.getActiveCamera(), node.transform);
                    App.g3D.render(node.node, node.transform);
                }
            }
        }
    }

    /**
     * Picks the resources for a track index. Cases 1..3 fall through into the green settings, so
     * they always use track_green_1. Any index outside 1..12 returns before anything is loaded.
     */
    public final void loadTrack(int trackIndex) {
        // -1 marks that no window of rows has been chosen yet.
        visibleStart = -1;
        visibleEnd = -1;
        String trackPath = null;
        String texturePath = null;
        String backgroundPath = null;
        sideMarksEnabled = false;
        int skyColor = 0;
        int groundColor = 0;

        switch (trackIndex) {
            case 1:
            case 2:
            case 3:
                trackPath = "/tracks/track_green_1.dat";
            case 4:
            case 5:
            case 6:
                texturePath = "/tracks/track_green.png";
                backgroundPath = "/tracks/background_green.png";
                skyColor = 4030152;
                groundColor = 2247430;
                objectsPath = "/tracks/objects_green.m3g";
                break;
            case 7:
            case 8:
            case 9:
                texturePath = "/tracks/track_desert.png";
                backgroundPath = "/tracks/background_desert.png";
                skyColor = 97720;
                groundColor = 9338971;
                objectsPath = "/tracks/objects_desert.m3g";
                break;
            case 10:
            case 11:
            case 12:
                texturePath = "/tracks/track_city.png";
                backgroundPath = "/tracks/background_city.png";
                skyColor = 4030152;
                groundColor = 9338971;
                objectsPath = "/tracks/objects_city.m3g";
                break;
            default:
                return;
        }

        // Only tracks 1..3 set gameMode here, and only 1 and 2 enable the side marks.
        switch (trackIndex) {
            case 1:
                sideMarksEnabled = true;
                app.stage.gameMode = 0;
                break;
            case 2:
                sideMarksEnabled = true;
                app.stage.gameMode = 1;
                break;
            case 3:
                app.stage.gameMode = 2;
                break;
            case 4:
                trackPath = "/tracks/track_green_1.dat";
                break;
            case 5:
                trackPath = "/tracks/track_green_2.dat";
                break;
            case 6:
                trackPath = "/tracks/track_green_3.dat";
                break;
            case 7:
                trackPath = "/tracks/track_desert_1.dat";
                break;
            case 8:
                trackPath = "/tracks/track_desert_2.dat";
                break;
            case 9:
                trackPath = "/tracks/track_desert_3.dat";
                break;
            case 10:
                trackPath = "/tracks/track_city_1.dat";
                break;
            case 11:
                trackPath = "/tracks/track_city_2.dat";
                break;
            case 12:
                trackPath = "/tracks/track_city_3.dat";
        }

        // Modes 0 to 2 always race one lap. Modes 3 and 4 take 1, 3 or 5 laps from lapsOption. Any
        // other mode leaves lapTotal as it was.
        switch (app.stage.gameMode) {
            case 0:
            case 1:
                app.stage.lapTotal = 1;
                break;
            case 2:
                app.stage.lapTotal = 1;
                break;
            case 3:
            case 4:
                // lapTotal is left unchanged for an unknown laps option.
                switch (App.gameState.lapsOption) {
                    case 0:
                        app.stage.lapTotal = 1;
                        break;
                    case 1:
                        app.stage.lapTotal = 3;
                        break;
                    case 2:
                        app.stage.lapTotal = 5;
                        break;
                    default:
                        break;
                }
        }

        // Rewinding the cursor makes buildTrack start reading at the first byte of the new data.
        readCursor[0] = 0;
        trackData = Resources.readBytes(trackPath, 0);

        if (trackData == null) {
            throw new RuntimeException("cannot load track #" + trackPath);
        }

        // step records how far the setup got, so the log shows which call failed. A failure does
        // not stop the load, and the list heads below are still reset.
        int step = 0;
        try {
            step = 1;
            trackAppearance = new Appearance();
            Image2D image = (Image2D) Resources.loadObject3D(texturePath);
            step = 2;
            if (image == null) {
                throw new IllegalStateException("noImage loaded");
            }
            Texture2D texture = new Texture2D(image);
            step = 3;
            // Repeat wrapping lets texture coordinates run past one tile. REPLACE blending shows
            // the texture without lighting, and nearest filtering uses the base level only.
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            step = 4;
            trackAppearance.setTexture(0, texture);
            PolygonMode polyMode = new PolygonMode();
            step = 5;
            polyMode.setPerspectiveCorrectionEnable(true);
            trackAppearance.setPolygonMode(polyMode);
            step = 6;
            // The world background no longer clears colour. The backdrop image, sky colour and
            // ground colour are handed to RaceScreen's static fields instead.
            skyBackground = new Background();
            skyBackground.setColor(groundColor);
            clearBackground = new Background();
            RaceScreen.backgroundImage = Resources.loadImage(backgroundPath);
            RaceScreen.skyColor = skyColor;
            RaceScreen.groundColor = groundColor;
            clearBackground.setColorClearEnable(false);
            App.world.setBackground(clearBackground);
        } catch (Throwable th) {
            ErrorLog.log("TC.prepareTrackData() " + step, th);
        }

        // Clearing the heads drops any nodes left from an earlier load, so the stages add to empty
        // lists.
        objectNodes.next = null;
        sideMarkNodes.next = null;
        signNodes.next = null;
        markNodes.next = null;
    }

    /**
     * Runs one loading stage per call. It returns true while more stages remain and false after
     * stage 6. It also returns false when a stage throws a RuntimeException, but updateStep has
     * already moved on, so the next call starts the following stage. Calls after stage 6 return
     * true and do nothing.
     */
    public final boolean loadStep() {
        try {
            updateStep++;
            switch (updateStep) {
                case 1:
                    synchronized (ErrorLog.lock) {
                        buildTrack();
                        return true;
                    }
                case 2:
                    synchronized (ErrorLog.lock) {
                        computeSegments();
                        return true;
                    }
                case 3:
                    // Spreads about 20 progress steps over the rows. With rowCount 100 the step is
                    // 5, and the first increase comes at the sixth row.
                    float step = rowCount / 20.0f;

                    float progressAcc = 0;
                    int progressVal = 0;
                    vertexBuffers.allocate(rowCount);
                    for (int i = 0; i < rowCount; i++) {
                        progressAcc++;

                        while (progressAcc > step) {
                            progressAcc -= step;
                            progressVal++;
                        }
                        ScreenState.setProgress(progressVal);

                        synchronized (ErrorLog.lock) {
                            // buildSectionMesh inserts the row's node first, so objectNodes.next
                            // is that row's node when createMesh fills it with meshes.
                            buildSectionMesh(i);
                            createMesh(i, objectNodes.next);
                        }
                    }
                    // The meshes now hold their own buffers, and later stages only need
                    // pathSegments, so the raw points and the buffer set are released.
                    vertexBuffers.release();
                    trackPoints = null;
                    trackNormals = null;
                    System.gc();
                    return true;
                case 4:
                    synchronized (ErrorLog.lock) {
                        buildMarks();
                        return true;
                    }
                case 5:
                    synchronized (ErrorLog.lock) {
                        linkMarks();
                        return true;
                    }
                case 6:
                    // Stage 6 places the objects and then frees the track data. Returning false
                    // reports that loading has finished.
                    synchronized (ErrorLog.lock) {
                        loadObjects();
                        trackData = null;
                        objectsPath = null;
                    }
                    return false;
                default:
                    return true;
            }
        } catch (RuntimeException re) {
            return false;
        }
    }

    /**
     * Accepts a point if it lies between this row's cross line and the next row's cross line, and
     * within tolerance of the centreline. The tolerance is the largest |dx| + |dy| of the edge
     * offsets in slots 8 to 11 of either row. Example: centre (0,0), direction (10,0), point
     * (4,2). proj is 0.4 and perp is (0,-2), so dist is 2. perpY * seg[2] is -20, so the point is
     * on the left and lastSignedDistance becomes +2. lastAlongDistance becomes 4.
     */
    public final boolean isInsideSegment(float px, float py, int segIndex) {
        float[] seg = pathSegments[segIndex];
        float[] nextSeg = pathSegments[wrapIndex(segIndex + 1)];
        float tolerance = MathUtil.max(MathUtil.max(MathUtil.abs(seg[8]) + MathUtil.abs(seg[9]), MathUtil.abs(seg[10]) + MathUtil.abs(seg[11])), MathUtil.max(MathUtil.abs(nextSeg[8]) + MathUtil.abs(nextSeg[9]), MathUtil.abs(nextSeg[10]) + MathUtil.abs(nextSeg[11])));

        // The sign of the direction decides whether this row's centre or the next row's centre is
        // the lower bound of the box.
        if (seg[2] > 0.0F) {
            if (px < seg[0] - tolerance || px > nextSeg[0] + tolerance) {
                return false;
            }

        } else if (px < nextSeg[0] - tolerance || px > seg[0] + tolerance) {
            return false;
        }

        if (seg[3] > 0.0F) {
            if (py < seg[1] - tolerance || py > nextSeg[1] + tolerance) {
                return false;
            }

        } else if (py < nextSeg[1] - tolerance || py > seg[1] + tolerance) {
            return false;
        }

        float cross = 0.0F;
        int segIndex1 = segIndex;
        int segIndex2 = segIndex;
        // Uses the line from this row's edge at offsets 10/11 to its edge at offsets 8/9. A
        // negative result means the point is behind this row.
        cross = edgeSide(px, py, segIndex1, segIndex2, 10, 11, 8, 9);
        if (cross < 0.0F) {
            return false;
        }

        float nextCross = 0.0F;
        segIndex1 = wrapIndex(segIndex + 1);
        segIndex2 = segIndex1;
        // Uses the next row's line with the endpoints swapped, which flips the sign test. A
        // negative result means the point is past the next row.
        nextCross = edgeSide(px, py, segIndex1, segIndex2, 8, 9, 10, 11);
        if (nextCross < 0.0F) {
            return false;
        }
        float nx = seg[0];
        float ny = seg[1];
        float dx = seg[2];
        float dy = seg[3];
        float dx2 = px - nx;
        float dy2 = py - ny;
        // Projection of the point onto the row direction, as a fraction of the row step. It is 0
        // at this row's centre and 1 at the next row's centre.
        float proj = (dx * dx2 + dy * dy2) / (dx * dx + dy * dy);
        float perpX = proj * dx + nx - px;
        float perpY = proj * dy + ny - py;
        float dist = MathUtil.sqrt(perpX * perpX + perpY * perpY);
        // The side is decided from the foot-of-perpendicular vector, so points on one side get a
        // positive distance and points on the other a negative one.
        boolean onLeft = perpX * seg[3] > 0.0F || perpY * seg[2] < 0.0F;
        lastSignedDistance = onLeft ? dist : -dist;

        if (tolerance < dist) {
            return false;
        }
        lastAlongDistance = MathUtil.sqrt(proj * seg[2] * proj * seg[2] + proj * seg[3] * proj * seg[3]);

        return true;
    }

    /**
     * Corrects only one wrap, so inputs must lie in [-rowCount, 2 * rowCount). With rowCount 50,
     * 52 becomes 2 and -1 becomes 49.
     */
    public final int wrapIndex(int i) {
        if (i >= rowCount) {
            return (i - rowCount);
        }

        if (i >= 0) {
            return i;
        } else
            return (rowCount + i);
    }

    /**
     * Each end point is a row centre plus the offset stored at the given slots. The result is the
     * negated 2D cross product of (B - A) and (P - A). Example: A (0,0), B (0,1) and P (1,0) give
     * 1, so points to the right of A to B are positive.
     */
    public final float edgeSide(float x, float y, int rowA, int rowB, int dxA, int dyA, int dxB, int dyB) {
        float[] pointA = pathSegments[rowA];
        float[] pointB = pathSegments[rowB];
        float x1 = pointA[0] + pointA[dxA];
        float x2 = pointB[0] + pointB[dxB];
        float y1 = pointA[1] + pointA[dyA];
        float y2 = pointB[1] + pointB[dyB];

        return (y2 - y1) * (x - x1) + (x1 - x2) * (y - y1);
    }

    /**
     * Inserts a node right after sceneNode. Its transform translates, rotates by rotation degrees
     * about Z, then applies the node's current scale. The scale is read at call time, so a
     * setScale made before the call is baked in. Many SceneNodes can share one Node, each with its
     * own transform.
     */
    public final void addMarker(Node node, float posX, float posY, float posZ, float rotation, SceneNode sceneNode) {
        SceneNode newNode = new SceneNode();
        newNode.node = node;
        newNode.posX = posX;
        newNode.posY = posY;
        newNode.next = sceneNode.next;
        sceneNode.next = newNode;
        newNode.transform = new Transform();
        newNode.transform.postTranslate(posX, posY, posZ);
        newNode.transform.postRotate(rotation, 0, 0, 1);
        float[] scaleVec = {0, 0, 0};
        newNode.node.getScale(scaleVec);
        newNode.transform.postScale(scaleVec[0], scaleVec[1], scaleVec[2]);
    }

    public final void addMarkerAt(Node node, float posX, float posY, float posZ, float rotation, SceneNode sceneNode) {
        addMarker(node, posX, posY, posZ, rotation, sceneNode);
    }

    /**
     * The header is four newline-terminated decimal texts: length, points per row, scale and
     * width. The row count is (length + 5) / pointsPerRow using integer division, so length 995
     * with 10 points per row gives 100 rows.
     */
    public final void buildTrack() {
        float length = readFloat(trackData, readCursor);
        float pointCount = readFloat(trackData, readCursor);
        scale = readFloat(trackData, readCursor);
        trackWidth = readFloat(trackData, readCursor);
        pointsPerRow = (int) pointCount;
        int totalLength = (int) length;
        scale *= 100;
        rowCount = (totalLength + 5) / pointsPerRow;
        trackPoints = new short[rowCount][][];
        trackNormals = new short[rowCount][][];
        for (int i = 0; i < rowCount; i++) {
            trackPoints[i] = new short[pointsPerRow][];
            trackNormals[i] = new short[pointsPerRow][];
        }

        for (int i = 0; i < rowCount; i++) {
            // Each row starts with its V offset, which every point in the row shares.
            short offset = readShort(trackData, readCursor);

            for (int j = 0; j < pointsPerRow; j++) {
                trackPoints[i][j] = new short[3];
                short[] normalEntry = trackNormals[i][j] = new short[2];
                trackPoints[i][j][2] = 0;
                normalEntry[0] = (short) sectionOffsets[j];
                normalEntry[1] = offset;
            }

            // The first and last points come as raw shorts and are copied into their inner
            // neighbours. The outermost points get height 63, and all the others stay at 0.
            trackPoints[i][0][0] = trackPoints[i][1][0] = readShort(trackData, readCursor);
            trackPoints[i][0][1] = trackPoints[i][1][1] = readShort(trackData, readCursor);
            trackPoints[i][0][2] = 63;
            trackPoints[i][pointsPerRow - 1][0] = trackPoints[i][pointsPerRow - 2][0] = readShort(trackData, readCursor);
            trackPoints[i][pointsPerRow - 1][1] = trackPoints[i][pointsPerRow - 2][1] = readShort(trackData, readCursor);
            trackPoints[i][pointsPerRow - 1][2] = 63;
            // Each interior point is stored as a byte m along the edge-to-edge line in 254 steps,
            // so m 127 lands halfway. m is never allowed below the previous value, so points never
            // move back toward the first edge.
            float divX = (trackPoints[i][pointsPerRow - 1][0] - trackPoints[i][0][0]) / 254.0F;
            float divY = (trackPoints[i][pointsPerRow - 1][1] - trackPoints[i][0][1]) / 254.0F;
            float progress = 0;

            int j;
            for (j = 3; j < pointsPerRow - 3; j++) {
                int m = readByte(trackData, readCursor);
                if (m < progress) {
                    m = (int) progress;
                }
                trackPoints[i][j][0] = (short) (trackPoints[i][0][0] + m * divX);
                trackPoints[i][j][1] = (short) (trackPoints[i][0][1] + m * divY);
                progress = m;
            }

            j = 0;
            short tailIndex = 4;
            short headIndex = 3;
            // Two passes check point 4 against point 3 and then point 5 against point 6. If they
            // differ by more than 25 on either axis, the first point snaps onto the second and
            // takes its U offset.
            while (j < 2) {
                short[] tail = trackPoints[i][tailIndex];
                short[] head = trackPoints[i][headIndex];
                if (MathUtil.abs(tail[0] - head[0]) > 25.0F || MathUtil.abs(tail[1] - head[1]) > 25.0F) {
                    tail[0] = head[0];
                    tail[1] = head[1];
                    trackNormals[i][tailIndex][0] = trackNormals[i][headIndex][0];
                }
                j++;
                tailIndex = 5;
                headIndex = 6;
            }
        }

        // From here on the final row read only serves as the far end of the last row's mesh.
        rowCount--;
        int firstCenter = pointsPerRow / 2;
        int secondCenter = pointsPerRow / 2 - 1;

        // Moves the two centre points 5 units toward each other along the line joining them.
        // Points 40 apart end up 30 apart.
        for (int i = 0; i < rowCount; i++) {
            short ax = trackPoints[i][firstCenter][0];
            short ay = trackPoints[i][firstCenter][1];
            short bx = trackPoints[i][secondCenter][0];
            short by = trackPoints[i][secondCenter][1];
            float dx = ax - bx;
            float dy = ay - by;
            float len = MathUtil.sqrt(dx * dx + dy * dy);
            float nx = dx / len;
            float ny = dy / len;
            trackPoints[i][firstCenter][0] = (short) (trackPoints[i][firstCenter][0] - 5.0F * nx);
            trackPoints[i][firstCenter][1] = (short) (trackPoints[i][firstCenter][1] - 5.0F * ny);
            trackPoints[i][secondCenter][0] = (short) (trackPoints[i][secondCenter][0] + 5.0F * nx);
            trackPoints[i][secondCenter][1] = (short) (trackPoints[i][secondCenter][1] + 5.0F * ny);
        }
    }

    /**
     * Builds three quad-strip bands for a row, each spanning two cross-section points from this
     * row to the next: points 4 and 5, points 0 and 1, and points 8 and 9. All three bands are
     * centred on the average of band 0's vertices, and an empty Group placed at that point is
     * inserted into objectNodes for createMesh to fill.
     */
    public final void buildSectionMesh(int segIndex) {
        Group sectionGroup = new Group();
        int[] anchorPoint = {0, 0, 0};
        int[] bands = {4, 0, 8};
        short[] seg = trackPoints[segIndex][0];
        short[] nextSeg = trackPoints[wrapIndex(segIndex + 1)][0];
        int dx = nextSeg[0] - seg[0];
        int dy = nextSeg[1] - seg[1];
        // The slice count is 1 whenever the row step is below 1000000 units. Then rowVerts is 2
        // and totalVerts is 4, one pair of vertices per cross-section point.
        int sliceCount = (int) (MathUtil.sqrt(dx * dx + dy * dy) / 1000000.0F) + 1;
        int rowVerts = sliceCount + 1;
        int totalVerts = rowVerts * 2;
        vertexBuffers.bufferSizes[segIndex] = totalVerts;

        for (int bi = 0; bi < 3; bi++) {
            short[] vertexPositions = new short[totalVerts * 3];
            short[] vertexTexcoords = new short[totalVerts * 2];
            vertexBuffers.buffers[segIndex * 3 + bi] = new VertexBuffer();
            VertexArray positionArray = new VertexArray(totalVerts, 3, 2);
            VertexArray texcoordArray = new VertexArray(totalVerts, 2, 2);
            VertexBuffer vertexBuffer = vertexBuffers.buffers[segIndex * 3 + bi];
            int startIndex = bands[bi];
            int sectionIdx = startIndex;
            // U values are the sectionOffsets positions scaled to trackWidth. V values are the
            // per-row offsets from this row and the next.
            short minU = (short) (trackNormals[segIndex][0][0] * trackWidth / sectionOffsets[pointsPerRow - 1]);
            short maxU = (short) (trackNormals[segIndex][sectionIdx + 2 - 1][0] * trackWidth / sectionOffsets[pointsPerRow - 1]);
            short minV = trackNormals[segIndex][0][1];
            short maxV = trackNormals[segIndex][0][1];

            int vi;
            for (vi = 0; vi < 2; vi++) {
                for (sectionIdx = startIndex; sectionIdx < startIndex + 2; sectionIdx++) {
                    short[] sample = trackNormals[segIndex + vi][sectionIdx];
                    if (sample[1] < minV) {
                        minV = sample[1];
                    }

                    if (sample[1] > maxV) {
                        maxV = sample[1];
                    }
                }
            }

            // texture coordinates are centred and stretched to fill the short range
            float uvScale = 65000.0F / (maxU - minU > maxV - minV ? maxU - minU : maxV - minV);
            // With an extent of 100, uvScale is 650, so stored values reach about ±32500. The
            // texture scale 1 / (trackWidth * uvScale) and the origin texOrigin undo this stretch.
            float centerU = (maxU + minU) / 2.0F;
            float centerV = (maxV + minV) / 2.0F;
            float[] texOrigin = {centerU / trackWidth, centerV / trackWidth};

            int vertexWrite = 0;
            int texWrite = 0;

            for (sectionIdx = startIndex; sectionIdx < startIndex + 2; sectionIdx++) {
                short[] startPoint = trackPoints[segIndex][sectionIdx];
                short[] endPoint = trackPoints[wrapIndex(segIndex + 1)][sectionIdx];
                int dxx = endPoint[0] - startPoint[0];
                int dzz = endPoint[1] - startPoint[1];
                // The steps use integer division, but the last vertex is snapped to the exact end
                // point.
                float stepX = dxx / sliceCount;
                float stepZ = dzz / sliceCount;

                short[] bottomTexcoord = trackNormals[segIndex][sectionIdx];
                short[] topTexcoord = trackNormals[segIndex + 1][sectionIdx];
                float[] startCenter = {0, 0};
                float[] endCenter = {0, 0};
                startCenter[0] = (bottomTexcoord[0] * trackWidth / 511.0F - centerU) * uvScale;
                endCenter[0] = (topTexcoord[0] * trackWidth / 511.0F - centerU) * uvScale;
                startCenter[1] = (bottomTexcoord[1] - centerV) * uvScale;
                endCenter[1] = (topTexcoord[1] - centerV) * uvScale;
                float dinV = (endCenter[1] - startCenter[1]) / sliceCount;
                float dinU = (endCenter[0] - startCenter[0]) / sliceCount;

                float minX = 0;
                float minZ = 0;

                float maxX = 0;
                float maxZ = 0;

                for (int i = 0; i < rowVerts; i++) {
                    float x = startPoint[0] + stepX * i;
                    float z = startPoint[1] + stepZ * i;
                    short curV = (short) (startCenter[1] + dinV * i);
                    short curU = (short) (startCenter[0] + dinU * i);
                    if (i == rowVerts - 1) {
                        x = endPoint[0];
                        z = endPoint[1];
                        curV = (short) endCenter[1];
                        curU = (short) endCenter[0];
                    }

                    // Coordinates are stored as short(65.535 * x / scale). The position scale of 1
                    // / 65.535 turns them back into x / scale world units.
                    vertexPositions[vertexWrite++] = (short) (65.535F * (x / scale));
                    vertexPositions[vertexWrite++] = (short) (65.535F * (z / scale));
                    vertexPositions[vertexWrite++] = (short) (65.535F * (startPoint[2] / scale));
                    vertexTexcoords[texWrite++] = curU;
                    vertexTexcoords[texWrite++] = curV;
                }
            }

            // The anchor is taken from band 0 only, so every band shares one group origin.
            if (bi == 0) {
                for (int vj = 0; vj < vertexPositions.length; vj += 3) {
                    anchorPoint[0] += vertexPositions[vj];
                    anchorPoint[1] += vertexPositions[vj + 1];
                    anchorPoint[2] += vertexPositions[vj + 2];
                }

                anchorPoint[0] /= totalVerts;
                anchorPoint[1] /= totalVerts;
                anchorPoint[2] /= totalVerts;
            }

            for (vi = 0; vi < vertexPositions.length; vi += 3) {
                vertexPositions[vi] = (short) (vertexPositions[vi] - anchorPoint[0]);
                vertexPositions[vi + 1] = (short) (vertexPositions[vi + 1] - anchorPoint[1]);
                vertexPositions[vi + 2] = (short) (vertexPositions[vi + 2] - anchorPoint[2]);
            }

            positionArray.set(0, totalVerts, vertexPositions);
            texcoordArray.set(0, totalVerts, vertexTexcoords);
            vertexBuffer.setPositions(positionArray, 1.0F / 65.535F, null);
            vertexBuffer.setTexCoords(0, texcoordArray, 1.0F / (trackWidth * uvScale), texOrigin);
            // The centre band is a flat grey. The outer bands alternate between two greys by row
            // parity.
            if (bi == 0) {
                vertexBuffer.setDefaultColor(0xFF808080);
            } else if ((segIndex & 1) == 0) {
                vertexBuffer.setDefaultColor(0xFF757575);
            } else {
                vertexBuffer.setDefaultColor(0xFF505050);
            }
        }

        // The group is placed at the anchor, converted back to world units.
        addMarker(sectionGroup, anchorPoint[0] / 65.535F, anchorPoint[1] / 65.535F,
                anchorPoint[2] / 65.535F, 0, objectNodes);
    }

    /**
     * Adds a mesh for one band to sceneNode's Group, creating the Group if the node has none. A
     * segIndex of -1 or a missing buffer adds nothing.
     */
    public final void addMeshPart(int segIndex, int band, SceneNode sceneNode) {
        Group group = null;
        if (sceneNode.node == null) {
            group = new Group();
            sceneNode.node = group;
        }

        if (group == null && sceneNode.node instanceof Group) {
            group = (Group) sceneNode.node;
        }

        int stripCount;
        if (group != null && segIndex != -1) {
            VertexBuffer vertexBuffer = null;
            vertexBuffer = vertexBuffers.buffers[segIndex * 3 + band];
            if (vertexBuffer == null) {
                return;
            }

            // Vertices are laid out as two columns of bufferSizes / 2. Each 4-index strip forms
            // one quad from neighbouring vertices in both columns. With 4 vertices the only strip
            // is 0, 1, 2, 3.
            stripCount = vertexBuffers.bufferSizes[segIndex] / 2 - 1;
            int indexCount = stripCount * 4;
            int[] stripLengths = new int[stripCount];
            int vertexA = 0;

            int baseIndex;
            for (baseIndex = 0; baseIndex < stripCount; baseIndex++) {
                stripLengths[baseIndex] = 4;
            }

            int[] indices = null;
            indices = new int[indexCount];

            for (baseIndex = 0; baseIndex < stripCount; baseIndex++) {
                indices[vertexA++] = baseIndex;
                indices[vertexA++] = baseIndex + 1;
                indices[vertexA++] = baseIndex + vertexBuffers.bufferSizes[segIndex] / 2;
                indices[vertexA++] = baseIndex + vertexBuffers.bufferSizes[segIndex] / 2 + 1;
            }

            TriangleStripArray strip = new TriangleStripArray(indices, stripLengths);
            indices = null;
            Mesh mesh = new Mesh(vertexBuffer, strip, trackAppearance);
            group.addChild(mesh);
        }
    }

    public final void createMesh(int segIndex, SceneNode sceneNode) {
        try {
            // A failure in any band is logged and the remaining bands of that row are skipped.
            for (int i = 0; i < 3; i++) {
                addMeshPart(segIndex, i, sceneNode);
            }
        } catch (Throwable th) {
            ErrorLog.log("createMesh", th);
        }
    }

    /**
     * Fills 14 floats per row, all in world units. Slots 0 and 1 hold the centre: the midpoint of
     * the two centre points. Slots 6 and 7 hold the unit vector from point 3 to point pointsPerRow
     * - 4. Slots 8 to 11 hold offsets from the centre to point pointsPerRow - 2 and to point 1.
     * Slot 12 is the distance from the centre to point pointsPerRow - 4, and slot 13 is slot 12
     * minus the point 3 to pointsPerRow - 4 width.
     */
    public final void computeSegments() {
        int firstCenter = pointsPerRow / 2;
        int secondCenter = pointsPerRow / 2 - 1;
        int penultimate = pointsPerRow - 2;
        int leftIndex = 3;
        int rightIndex = pointsPerRow - 4;
        pathSegments = new float[rowCount][];

        int vi;
        for (int i = 0; i < rowCount; i++) {
            pathSegments[i] = new float[14];
            pathSegments[i][0] = (trackPoints[i][firstCenter][0] + trackPoints[i][secondCenter][0]) / (scale * 2.0F);
            pathSegments[i][1] = (trackPoints[i][firstCenter][1] + trackPoints[i][secondCenter][1]) / (scale * 2.0F);
            pathSegments[i][6] = (trackPoints[i][rightIndex][0] - trackPoints[i][leftIndex][0]) / scale;
            pathSegments[i][7] = (trackPoints[i][rightIndex][1] - trackPoints[i][leftIndex][1]) / scale;
            float len = MathUtil.sqrt(pathSegments[i][6] * pathSegments[i][6] + pathSegments[i][7] * pathSegments[i][7]);
            pathSegments[i][6] /= len;
            pathSegments[i][7] /= len;
            pathSegments[i][8] = trackPoints[i][penultimate][0] / scale - pathSegments[i][0];
            pathSegments[i][9] = trackPoints[i][penultimate][1] / scale - pathSegments[i][1];
            pathSegments[i][10] = trackPoints[i][1][0] / scale - pathSegments[i][0];
            pathSegments[i][11] = trackPoints[i][1][1] / scale - pathSegments[i][1];
            float distanceSq = (trackPoints[i][rightIndex][0] / scale - pathSegments[i][0]) * (trackPoints[i][rightIndex][0] / scale - pathSegments[i][0]) + (trackPoints[i][rightIndex][1] / scale - pathSegments[i][1]) * (trackPoints[i][rightIndex][1] / scale - pathSegments[i][1]);
            pathSegments[i][12] = MathUtil.sqrt(distanceSq);
            pathSegments[i][13] = pathSegments[i][12] - len;
        }

        // vi trails i by one, so the last row's step vector points to row 0 and the path closes.
        // Slots 2 and 3 hold the step to the next centre, and slot 4 holds its length.
        vi = rowCount - 1;
        int i;
        for (i = 0; i < rowCount; i++) {
            pathSegments[vi][2] = pathSegments[i][0] - pathSegments[vi][0];
            pathSegments[vi][3] = pathSegments[i][1] - pathSegments[vi][1];
            pathSegments[vi][4] = MathUtil.sqrt(pathSegments[vi][2] * pathSegments[vi][2] + pathSegments[vi][3] * pathSegments[vi][3]);
            vi = i;
        }

        vi = rowCount - 1;

        for (i = 0; i < rowCount; i++) {
            // The turn angle in degrees between the previous and current step, wrapped into [-180,
            // 180). Example: headings of 170 and -170 degrees give -340, which wraps to 20.
            pathSegments[i][5] = (MathUtil.atan2(pathSegments[i][3], pathSegments[i][2]) - MathUtil.atan2(pathSegments[vi][3], pathSegments[vi][2])) * 57.295776F;
            if (pathSegments[i][5] >= 180.0F) {
                pathSegments[i][5] -= 360.0F;
            }

            if (pathSegments[i][5] < -180.0F) {
                pathSegments[i][5] += 360.0F;
            }

            vi = i;
        }

    }

    /**
     * Reads the points of a closed curve as positions with handle offsets. Each curve span is
     * sampled about 1.85 units apart. Every sample becomes a PathPoint in a ring, and when side
     * marks are enabled two yellow marks are also placed 0.1 units to either side of it.
     */
    public final void buildMarks() {
        short pointCount = readShort(trackData, readCursor);
        Node yellowMark = (Node) Resources.loadObject3D("/tracks/marks_yellow.m3g");
        float[][] linePoints = new float[pointCount][];

        for (int i = 0; i < pointCount; i++) {
            linePoints[i] = new float[4];
            linePoints[i][0] = readShort(trackData, readCursor) / scale;
            linePoints[i][1] = readShort(trackData, readCursor) / scale;
            linePoints[i][2] = readShort(trackData, readCursor) / scale - linePoints[i][0];
            linePoints[i][3] = readShort(trackData, readCursor) / scale - linePoints[i][1];
        }

        // Starting vi at the last point makes the first span run from the last point to point 0,
        // which closes the loop.
        int vi = pointCount - 1;
        float[] bezierPoint = {0, 0, 0, 0};
        float[] cp1 = {0, 0};
        float[] cp2 = {0, 0};
        float carryT = 0.0F;
        PathPoint root = new PathPoint();
        PathPoint tail = root;
        root.segment = 0;
        markCount = 0;

        if (yellowMark != null) {
            for (int i = 0; i < pointCount; i++) {
                cp1[0] = linePoints[vi][0] + linePoints[vi][2];
                cp1[1] = linePoints[vi][1] + linePoints[vi][3];
                cp2[0] = linePoints[i][0] - linePoints[i][2];
                cp2[1] = linePoints[i][1] - linePoints[i][3];
                float segLen = MathUtil.sqrt((linePoints[vi][0] - linePoints[i][0]) * (linePoints[vi][0] - linePoints[i][0]) + (linePoints[vi][1] - linePoints[i][1]) * (linePoints[vi][1] - linePoints[i][1]));
                // The step is in curve parameter units, so an 18.5-unit chord gives 0.1 and about
                // 11 samples.
                float step = 1.85F / segLen;

                float t;
                for (t = 1.0F + carryT; t >= 0.0F; t -= step) {
                    MathUtil.bezierPoint(linePoints[vi], cp1, cp2, linePoints[i], t, bezierPoint);
                    if (sideMarksEnabled) {
                        float angle = MathUtil.atan2(bezierPoint[3], bezierPoint[2]) * 57.295776F;
                        float length = MathUtil.sqrt(bezierPoint[2] * bezierPoint[2] + bezierPoint[3] * bezierPoint[3]);
                        float newX = bezierPoint[2] * 0.1F / length;
                        float newY = bezierPoint[3] * 0.1F / length;
                        yellowMark.setScale(8.0F, 1.0F, 1.0F);
                        addMarkerAt(yellowMark, bezierPoint[0] - newY, bezierPoint[1] + newX, 0.0035F, angle, sideMarkNodes);
                        addMarkerAt(yellowMark, bezierPoint[0] + newY, bezierPoint[1] - newX, 0.0035F, angle, sideMarkNodes);
                    }

                    PathPoint p = new PathPoint();
                    tail.next = p;
                    p.x = bezierPoint[0];
                    p.y = bezierPoint[1];
                    p.passed = false;
                    tail = p;
                    markCount++;
                }

                // The leftover negative t carries into the next span. With step 0.1 the loop ends
                // at t -0.1, so the next span starts at 0.9, which keeps the spacing even across
                // the join.
                carryT = t;
                vi = i;
            }
        }

        // If the mark model failed to load, no points are made and markHead is null. linkMarks
        // then throws on its first access, and loadStep returns false.
        markHead = root.next;
        tail.next = markHead;
        int i = 0;

        for (i = 0; i < pointCount; i++) {
            linePoints[i] = null;
        }

    }

    /**
     * Finds the row for every path point and stores its signed and along distances. Each search
     * starts at the row found for the previous point, so consecutive points usually match on the
     * first test.
     */
    public final void linkMarks() {
        PathPoint first = markHead;
        first.segment = 0;
        PathPoint root = first;
        first.segment = findSegment(root.x, root.y, first.segment);
        root.signedDistance = lastSignedDistance;
        root.alongDistance = lastAlongDistance;

        for (PathPoint p = root.next; p != markHead; p = p.next) {
            p.segment = findSegment(p.x, p.y, first.segment);
            p.signedDistance = lastSignedDistance;
            p.alongDistance = lastAlongDistance;

            first = p;
        }

    }

    /**
     * Each object record holds a name line, an instance count, then x, y and rotation for each
     * instance. Records are numbered from 3 up to the count read, inclusive. The model is looked
     * up by the hash of name + "Transform", first in the shared tree and then in the track's own
     * tree.
     */
    public final void loadObjects() {
        startIndex = 46;
        startDistance = 24.7F;
        App.collectGarbage();
        Group mainTree = (Group) Resources.loadObject3D(objectsPath);
        App.collectGarbage();
        Group commonTree = (Group) Resources.loadObject3D("/tracks/objects_total.m3g");
        App.collectGarbage();
        Node startMarking = (Group) Resources.loadObject3D("/start_marking.m3g");
        float objectsTotal = readFloat(trackData, readCursor);

        for (int i = 3; i <= objectsTotal; i++) {
            String objectName = readLine(trackData, readCursor);
            int instanceCount = readShort(trackData, readCursor);
            Node modelNode;
            if ((modelNode = (Node) commonTree.find(MathUtil.hashString(objectName + "Transform"))) == null && mainTree != null) {
                modelNode = (Node) mainTree.find(MathUtil.hashString(objectName + "Transform"));
            }

            if (objectName.compareTo("razmetkaStart") == 0) {
                modelNode = startMarking;
            }

            for (int j = 0; j < instanceCount; j++) {
                float posX = readShort(trackData, readCursor) / scale;
                float posY = readShort(trackData, readCursor) / scale;
                float rotation = readShort(trackData, readCursor);
                // The first instance of the first record sets the start: its row, its distance to
                // that row's centre, and its position.
                if (i == 3 && j == 0) {
                    startIndex = findSegment(posX, posY, 0);
                    float startVecX = pathSegments[startIndex][0] - posX;
                    float startVecY = pathSegments[startIndex][1] - posY;
                    startDistance = MathUtil.sqrt(startVecX * startVecX + startVecY * startVecY);
                    startPosition[0] = posX;
                    startPosition[1] = posY;
                }

                if (modelNode != null) {
                    // setScale stays on the shared start-marking node, so every later placement of
                    // it uses the 1, 1.2, 1 scale.
                    if (modelNode == startMarking && app.stage.trackIndex >= 1 && app.stage.trackIndex <= 4) {
                        posY -= 0.055F;
                        modelNode.setScale(1.0F, 1.2F, 1.0F);
                    }

                    // Records 3 and 4 sit 0.0035 above the ground and go to sideMarkNodes, which
                    // renderMarks only draws when side marks are enabled. The start marking goes
                    // to markNodes instead, and all other records lie at height 0 in markNodes.
                    if (i < 5 && modelNode == startMarking) {
                        addMarkerAt(modelNode, posX, posY, i < 5 ? 0.0035F : 0.0F, rotation, markNodes);
                    } else {
                        addMarkerAt(modelNode, posX, posY, i < 5 ? 0.0035F : 0.0F, rotation, i < 5 ? sideMarkNodes : markNodes);
                    }
                }
            }
        }

        trackData = null;
    }

    /**
     * Decodes two bytes, each taken unsigned minus 1, as low + 255 * high. Bytes 11 and 3 give 10
     * + 510 = 520. Results below 0 or above 32512 get 511 added: -255 becomes 256, and 65024
     * becomes 65535, which the short cast turns into -1.
     */
    public final short readShort(byte[] data, int[] posArr) {
        posArr[0] += 2;
        byte lo = data[posArr[0] - 2];
        byte hi = data[posArr[0] - 1];
        int loVal = lo;
        int hiVal = hi;
        if (lo < 0) {
            loVal = 256 + lo;
        }

        if (hi < 0) {
            hiVal = 256 + hi;
        }

        loVal--;
        hiVal--;
        int result = loVal + 255 * hiVal;
        if (result < 0 || result > 32512) {
            result += 511;
        }

        return (short) result;
    }

    /**
     * An unsigned byte minus 1: 0 becomes -1 and 255 becomes 254.
     */
    public final short readByte(byte[] data, int[] posArr) {
        posArr[0]++;
        int value = data[posArr[0] - 1];
        if (value < 0) {
            value = 256 + value;
        }

        return (short) (value - 1);
    }

    /**
     * Parses ASCII decimal text ending in a newline, with an optional leading minus sign and one
     * decimal point. "12.5" collects 125 with one fraction digit and returns 12.5. The cursor
     * moves past the newline. Any other character throws a RuntimeException, which loadStep
     * catches.
     */
    public final float readFloat(byte[] data, int[] posArr) {
        int pos = posArr[0];
        boolean afterDot = false;
        float result = 0.0F;
        int fraction = 0;
        boolean negative = false;
        byte c;
        if ((c = data[pos]) == 45) {
            negative = true;
            pos++;
            c = data[pos];
        }

        while (c != 10) {
            if (c == 46) {
                afterDot = true;
            } else {
                c = (byte) (c - 48);
                if (c < 0 || c > 10) {
                    throw new RuntimeException("readFloat fault");
                }

                if (afterDot) {
                    fraction++;
                }

                result = result * 10.0F + c;
            }

            pos++;
            c = data[pos];
        }

        for (int i = 0; i < fraction; i++) {
            result /= 10;
        }

        posArr[0] = pos + 1;
        if (negative) {
            result = -result;
        }

        return result;
    }

    /**
     * Turns each byte up to the next newline directly into a char, then moves the cursor past that
     * newline.
     */
    public final String readLine(byte[] data, int[] posArr) {
        StringBuffer sb = new StringBuffer();
        int pos = posArr[0];

        byte c;
        for (c = data[pos]; c != 10; c = data[pos]) {
            sb.append((char) c);
            pos++;
        }

        posArr[0] = pos + 1;
        return sb.toString();
    }
}
