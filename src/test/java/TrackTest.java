import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class TrackTest {

    // Track's textures are lcdui Images: only the headless emulator, so a Device exists
    @BeforeClass
    public static void startEmulator() throws Exception {
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[0]);
            }
        };
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Waits up to 10 s for the emulator to create its Device.
        GameRunner.waitFor(() -> DeviceFactory.getDevice() != null, 10000);
    }

    private static Track load(int mode) throws Exception {
        // gameMode is static and decides how init builds the track, so it is set before every
        // load.
        GameLogic.gameMode = mode;
        Track t = new Track();
        t.init(Stats.TRACK_FILE_NAMES[0][0]);     // 01_01: shortcut, bridge, helper pads
        return t;
    }

    // vertex i of a (x, y, z at i*3) is vertex j of b, x negated when mirrored, y raised by dy
    private static void assertVertex(short[] a, int i, short[] b, int j, boolean mirrored, int dy) {
        assertEquals(mirrored ? -b[j * 3] : b[j * 3], a[i * 3]);
        assertEquals(b[j * 3 + 1] + dy, a[i * 3 + 1]);
        assertEquals(b[j * 3 + 2], a[i * 3 + 2]);
    }

    /**
     * Distance in x and z only, ignoring y. For example, (3, ·, 4) against (0, ·, 0) gives 5.
     */
    private static float flat(short[] a, int i, short[] b, int j) {
        float dx = a[i * 3] - b[j * 3], dz = a[i * 3 + 2] - b[j * 3 + 2];
        return (float)Math.sqrt(dx * dx + dz * dz);
    }

    // Issue 5: 01_01 loads into a closed loop; road, roadsides and walls are two vertices a point, left first,
    // joined edge to edge, the road as wide as the point's width; the walls stand except at the shortcut's
    // mouths; the shortcut starts and ends on the road's outer edge on its sides.
    @Test
    public void cupTrackLoadsIntoAClosedLoopWithJoinedVertexArraysAndItsShortcut() throws Exception {
        Track t = load(GameLogic.CUP_MODE);
        int n = t.iPoints.length;
        // Each base segment adds numInterpolationSteps points, plus one closing point. For
        // example, 10 segments of 8 steps give 81 points.
        assertEquals(0, (n - 1) % t.numInterpolationSteps);
        // The last point repeats the first exactly, which closes the loop.
        assertEquals(0.0f, Vector3D.sub(t.iPoints[n - 1], t.iPoints[0]).length(), 0.0f);
        assertEquals(n, t.iPointsWidth.length);
        assertEquals(n, t.mainRoadTextureNr.length);
        short[][] all = {t.roadVertices, t.leftSideVertices, t.rightSideVertices, t.leftWallVertices, t.rightWallVertices};
        for (short[] a : all) {
            // Two vertices of three shorts per point gives 6 shorts per point.
            assertEquals(n * 6, a.length);
            for (int c = 0; c < 6; c++) assertEquals(a[c], a[(n - 1) * 6 + c]);   // the loop's seam
        }
        assertEquals(1, t.mShortcutsArray.size());
        TrackShortcut sc = (TrackShortcut)t.mShortcutsArray.elementAt(0);
        int[][] mouths = {sc.startPoints, sc.endPoints};
        int[] mouthSides = {sc.startSide, sc.endSide};

        for (int i = 0; i < n; i++) {
            // l and r count vertices, not shorts. Vertex 2i is the left one and 2i+1 the right.
            int l = i * 2, r = i * 2 + 1;
            // The left roadside's inner (right) vertex equals the road's left vertex, so the two
            // share an edge. The right side mirrors this.
            assertVertex(t.leftSideVertices, r, t.roadVertices, l, false, 0);
            assertVertex(t.rightSideVertices, l, t.roadVertices, r, false, 0);
            float w = t.iPointsWidth[i];
            // The road reaches w to each side of its point. The 3-unit tolerance allows for
            // rounding to shorts.
            assertEquals(2 * w, flat(t.roadVertices, l, t.roadVertices, r), 3.0f);
            // The roadsides add roadSideWidth on each side, so the outer edges are 2 * (w +
            // roadSideWidth) apart.
            assertEquals(2 * (w + t.roadSideWidth), flat(t.leftSideVertices, l, t.rightSideVertices, r), 3.0f);
            assertEquals(t.iPoints[i].getx(), (t.roadVertices[l * 3] + t.roadVertices[r * 3]) / 2.0f, 1.5f);
            assertEquals(t.iPoints[i].getz(), (t.roadVertices[l * 3 + 2] + t.roadVertices[r * 3 + 2]) / 2.0f, 1.5f);
            // walls: top then foot, on the outer roadside edge; down to the ground at a shortcut's mouth
            for (int side = 0; side < 2; side++) {
                short[] wall = side == 0 ? t.leftWallVertices : t.rightWallVertices;
                short[] edge = side == 0 ? t.leftSideVertices : t.rightSideVertices;
                // The wall's foot (its second vertex) sits on the outer roadside vertex: 2i on the
                // left, 2i+1 on the right.
                assertVertex(wall, r, edge, i * 2 + side, false, 0);
                boolean open = false;
                for (int m = 0; m < 2; m++) {
                    // A wall is open only strictly between a mouth's first and last points, and
                    // only on that mouth's side.
                    open |= mouthSides[m] == side && i > mouths[m][0] && i < mouths[m][3];
                }
                // The top stands 100 above the foot, or level with it where the wall is open.
                assertVertex(wall, l, wall, r, false, open ? 0 : 100);
            }
        }

        int ns = sc.iPoints.length;
        // The shortcut is open, with no seam. For example, 4 base points at 8 steps give 3 * 8 + 1
        // = 25 points.
        assertEquals((sc.numBasePoints - 1) * sc.numInterpolationSteps + 1, ns);
        assertEquals(sc.numBasePoints - 1, sc.meshTrackSegments.length);
        for (short[] a : new short[][] {sc.roadVertices, sc.leftSideVertices, sc.rightSideVertices,
                sc.leftWallVertices, sc.rightWallVertices}) {
            assertEquals(ns * 6, a.length);
        }
        Vector3D[] ends = {sc.iPoints[0], sc.iPoints[ns - 1]};
        for (int m = 0; m < 2; m++) {
            // on the outer edge between the mouth's middle points
            short[] edge = mouthSides[m] == 0 ? t.leftSideVertices : t.rightSideVertices;
            // Short offsets of the outer edge vertices at the mouth's two middle points, indices 1
            // and 2.
            int a = (mouths[m][1] * 2 + mouthSides[m]) * 3, b = (mouths[m][2] * 2 + mouthSides[m]) * 3;
            float ex = edge[b] - edge[a], ez = edge[b + 2] - edge[a + 2];
            float px = ends[m].getx() - edge[a], pz = ends[m].getz() - edge[a + 2];
            float len = (float)Math.sqrt(ex * ex + ez * ez);
            // along is the projection onto the edge. The cross term over len is the distance off
            // the edge line, allowed up to 2 units.
            float along = (px * ex + pz * ez) / len;
            assertEquals(0.0f, (px * ez - pz * ex) / len, 2.0f);
            assertTrue(along > 0 && along < len);
        }
    }

    // Issue 5: in MIRROR_MODE every vertex array, the shortcut, items, helper pads and bridges are the
    // plain track's mirror image: x negated, left and right swapped.
    @Test
    public void mirroredTrackIsThePlainTracksMirrorImageWithSidesSwapped() throws Exception {
        Track t = load(GameLogic.CUP_MODE);
        Track m = load(GameLogic.MIRROR_MODE);
        // The mode is set back to cup so that later loads are not mirrored.
        GameLogic.gameMode = GameLogic.CUP_MODE;
        assertMirrored(t.roadVertices, t.leftSideVertices, t.rightSideVertices, t.leftWallVertices, t.rightWallVertices,
                m.roadVertices, m.leftSideVertices, m.rightSideVertices, m.leftWallVertices, m.rightWallVertices);

        TrackShortcut s = (TrackShortcut)t.mShortcutsArray.elementAt(0);
        TrackShortcut ms = (TrackShortcut)m.mShortcutsArray.elementAt(0);
        // Mirroring swaps the sides: 0 becomes 1 and 1 becomes 0.
        assertEquals(1 - s.startSide, ms.startSide);
        assertEquals(1 - s.endSide, ms.endSide);
        assertEquals(s.iPoints.length, ms.iPoints.length);
        for (int i = 0; i < s.iPoints.length; i++) {
            assertEquals(-s.iPoints[i].getx(), ms.iPoints[i].getx(), 0.01f);
            assertEquals(s.iPoints[i].getz(), ms.iPoints[i].getz(), 0.01f);
        }
        assertMirrored(s.roadVertices, s.leftSideVertices, s.rightSideVertices, s.leftWallVertices, s.rightWallVertices,
                ms.roadVertices, ms.leftSideVertices, ms.rightSideVertices, ms.leftWallVertices, ms.rightWallVertices);

        // k 0..2 walks the three helper pad lists, then the item lists follow.
        for (int k = 0; k < t.mItemArray.length + 3; k++) {
            java.util.Vector a = k < 3 ? t.mHelperArray[k] : t.mItemArray[k - 3];
            java.util.Vector b = k < 3 ? m.mHelperArray[k] : m.mItemArray[k - 3];
            assertEquals(a.size(), b.size());
            for (int i = 0; i < a.size(); i++) {
                Vector3D p = (Vector3D)a.elementAt(i), q = (Vector3D)b.elementAt(i);
                assertEquals(-p.getx(), q.getx(), 0.0f);
                assertEquals(p.getz(), q.getz(), 0.0f);
            }
        }
        // This track has exactly one entry here.
        assertEquals(1, t.mArchPos.length);
        assertEquals(-t.mArchPos[0].getx(), m.mArchPos[0].getx(), 0.0f);
        assertEquals(t.mArchPos[0].getz(), m.mArchPos[0].getz(), 0.0f);
    }

    // Issue 24: a used pad blinks, then is drawn again, also when frame steps of 3 (slow frames) run its blink past zero
    @Test
    public void usedPadIsDrawnAgainAfterItsBlink() throws Exception {
        final int[] drawn = {0};
        // Counts render calls instead of drawing, so the null Graphics3D passed below is never
        // used.
        SimpleObject model = new SimpleObject() {
            public void render(Graphics3D g3d) {
                drawn[0]++;
            }
        };
        TrackHelper pad = new TrackHelper();
        Field f = TrackHelper.class.getDeclaredField("model");
        f.setAccessible(true);
        // model is private, so it is set through reflection.
        f.set(pad, model);
        pad.used();
        // Four steps of 3.0 each. The blink count can step past zero without landing on it, and
        // the pad must still show again.
        for (int i = 0; i < 4; i++) {
            pad.update(3.0f);
        }
        pad.render(null);
        // Exactly one draw: the single render after the blink is over.
        assertEquals(1, drawn[0]);
    }

    // the mirrored arrays (m*) against the plain ones: the left pair is the right one mirrored; the roadside's
    // pair is inner/outer the other way round; walls are top then foot on both sides
    private static void assertMirrored(short[] road, short[] left, short[] right, short[] lWall, short[] rWall,
            short[] mRoad, short[] mLeft, short[] mRight, short[] mlWall, short[] mrWall) {
        assertEquals(road.length, mRoad.length);
        for (int i = 0; i < road.length / 6; i++) {
            int a = i * 2, b = i * 2 + 1;
            // Mirroring reverses each pair, so the new left vertex is the old right one with x
            // negated.
            assertVertex(mRoad, a, road, b, true, 0);
            assertVertex(mRoad, b, road, a, true, 0);
            assertVertex(mLeft, a, right, b, true, 0);
            assertVertex(mLeft, b, right, a, true, 0);
            assertVertex(mRight, a, left, b, true, 0);
            assertVertex(mRight, b, left, a, true, 0);
            // Walls keep their top-then-foot order and only swap sides.
            assertVertex(mlWall, a, rWall, a, true, 0);
            assertVertex(mlWall, b, rWall, b, true, 0);
            assertVertex(mrWall, a, lWall, a, true, 0);
            assertVertex(mrWall, b, lWall, b, true, 0);
        }
    }
}
