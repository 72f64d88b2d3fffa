import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/* The race track: a closed road through the control points of /Tracks/<name>.
 *
 * Track file: plain text, one record a line, numbers separated by spaces, '#' starts a comment.
 * x and y are ground coordinates (world x and z), h is a height (world y).
 *   s steps side           interpolation steps between two control points, roadside width
 *   p x y h w t            control point of the closed centre line, in driving order: road half width w,
 *                          road tile t (see TXT_TILES_COORDINATES) of the stretch that starts here
 *   i k x y h              item of kind k: 0 gum, 1 item box, 2.. offroad sprite (RaceManager's texture list)
 *   k k scale              sprite scale of item kind k
 *   h k x y                helper pad: k 0 slow, 1 boost, 2 jump
 *   a x y                  bridge over the road near x, y
 *   g x y                  mission gate, in the order the gates are passed
 *   c s0 s1 s2 s3 e0 e1 e2 e3 ss es t
 *                          shortcut leaving the road at the points s0..s3 (ascending) on side ss (0 left, 1 right)
 *                          and joining it again at e0..e3 on side es; road tile t
 *   q x y h w              inner control point of the last shortcut; its two ends are put on the road's edge
 * In MIRROR_MODE every x is negated and left and right swap.
 */
public class Track {

	public static final float mScale = 1.0f;

	// texture coordinates (0..255) of the 16 tiles of the 4x4 road texture, 4 corners in strip order:
	// 0..3 road, 4..6 rocks, 7 wall, 8..10 mud, 11 roadside
	public static final int[][] TXT_TILES_COORDINATES = createTiles();

	private static final int ITEM_KINDS = 19;
	private static final int WALL_TILE = 7;
	private static final int SIDE_TILE = 11;
	private static final float WALL_HEIGHT = 100.0f;
	private static final float DEFAULT_ITEM_SCALE = 40.0f;

	public int numInterpolationSteps;
	public float roadSideWidth;

	// closed centre line: iPoints[iPoints.length-1] equals iPoints[0]
	public Vector3D[] iPoints;
	public float[] iPointsWidth;
	public int[] mainRoadTextureNr;

	// two vertices (x, y, z) per iPoint, left one first, as in TrackShortcut
	public short[] roadVertices;
	public short[] leftSideVertices;
	public short[] rightSideVertices;
	public short[] leftWallVertices;
	public short[] rightWallVertices;

	public Vector mShortcutsArray = new Vector();
	public Vector[] mItemArray;          // Vector3D positions per item kind
	public float[] mItemScale;
	public Vector[] mHelperArray;        // positions of the boost, jump and slow pads, in this order
	public Vector3D[] mArchPos;
	public Vector3D[] mGatePos;

	public Appearance roadAp;
	public Appearance wallAp;

	private Mesh[] meshRoad;
	private Mesh[] meshLeftSide;
	private Mesh[] meshRightSide;
	private Mesh[] meshLeftWall;
	private Mesh[] meshRightWall;
	private static Transform identity = new Transform();


	public void init(String name) throws Exception {
		InputStream is = getClass().getResourceAsStream("/Tracks/" + name);
		if (is == null) throw new Exception("Track not found: " + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int len;
		while ((len = is.read(buf)) > 0) bytes.write(buf, 0, len);
		is.close();

		boolean mirror = GameLogic.gameMode == GameLogic.MIRROR_MODE;
		float mx = mirror ? -1.0f : 1.0f;

		Vector points = new Vector();
		Vector shortcuts = new Vector();     // {header, Vector of inner points} pairs
		Vector arches = new Vector();
		Vector gates = new Vector();
		mItemArray = new Vector[ITEM_KINDS];
		mItemScale = new float[ITEM_KINDS];
		for (int i = 0; i < ITEM_KINDS; i++) {
			mItemArray[i] = new Vector();
			mItemScale[i] = DEFAULT_ITEM_SCALE;
		}
		mHelperArray = new Vector[] {new Vector(), new Vector(), new Vector()};
		numInterpolationSteps = 4;
		roadSideWidth = 50.0f * mScale;

		String text = new String(bytes.toByteArray());
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') continue;

			float[] v = numbers(line);
			switch (line.charAt(0)) {
			case 's':
				numInterpolationSteps = (int)v[0];
				roadSideWidth = v[1] * mScale;
				break;
			case 'p':
				v[0] *= mx;
				points.addElement(v);
				break;
			case 'i':
				mItemArray[(int)v[0]].addElement(new Vector3D(v[1] * mx, v[3], v[2]));
				break;
			case 'k':
				mItemScale[(int)v[0]] = v[1];
				break;
			case 'h':
				// RaceManager.initHelpers reads boost pads from [0], jump pads from [1], slow pads from [2]
				mHelperArray[((int)v[0] + 2) % 3].addElement(new Vector3D(v[1] * mx, 0, v[2]));
				break;
			case 'a':
				arches.addElement(new Vector3D(v[0] * mx, 0, v[1]));
				break;
			case 'g':
				gates.addElement(new Vector3D(v[0] * mx, 0, v[1]));
				break;
			case 'c':
				if (mirror) {
					v[8] = 1 - v[8];
					v[9] = 1 - v[9];
				}
				shortcuts.addElement(v);
				shortcuts.addElement(new Vector());
				break;
			case 'q':
				v[0] *= mx;
				((Vector)shortcuts.lastElement()).addElement(v);
				break;
			}
		}

		mArchPos = new Vector3D[arches.size()];
		arches.copyInto(mArchPos);
		mGatePos = new Vector3D[gates.size()];
		gates.copyInto(mGatePos);

		createCentreLine(points);
		createGeometry();

		roadAp = MeshLoader.createAppearance("/Meshes/Track/road.png");
		wallAp = roadAp;                     // the wall tile is in the road texture

		for (int i = 0; i < shortcuts.size(); i += 2) {
			createShortcut((float[])shortcuts.elementAt(i), (Vector)shortcuts.elementAt(i + 1));
		}

		int segments = (iPoints.length - 1) / numInterpolationSteps;
		meshRoad = createMeshes(roadVertices, mainRoadTextureNr, 0, segments, roadAp);
		meshLeftSide = createMeshes(leftSideVertices, null, SIDE_TILE, segments, roadAp);
		meshRightSide = createMeshes(rightSideVertices, null, SIDE_TILE, segments, roadAp);
		meshLeftWall = createMeshes(leftWallVertices, null, WALL_TILE, segments, wallAp);
		meshRightWall = createMeshes(rightWallVertices, null, WALL_TILE, segments, wallAp);
	}

	// the numbers after the record letter
	private static float[] numbers(String line) {
		Vector v = new Vector();
		int i = 1;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') i++;
			int j = i;
			while (j < line.length() && line.charAt(j) != ' ') j++;
			if (j > i) v.addElement(line.substring(i, j));
			i = j;
		}
		float[] f = new float[v.size()];
		for (int k = 0; k < f.length; k++) f[k] = Float.parseFloat((String)v.elementAt(k));
		return f;
	}

	// closed Catmull-Rom curve through the control points; widths change linearly between them
	private void createCentreLine(Vector points) {
		int n = points.size();
		int steps = numInterpolationSteps;
		int size = n * steps + 1;
		iPoints = new Vector3D[size];
		iPointsWidth = new float[size];
		mainRoadTextureNr = new int[size];

		for (int i = 0; i < n; i++) {
			float[] p0 = (float[])points.elementAt((i + n - 1) % n);
			float[] p1 = (float[])points.elementAt(i);
			float[] p2 = (float[])points.elementAt((i + 1) % n);
			float[] p3 = (float[])points.elementAt((i + 2) % n);
			for (int j = 0; j < steps; j++) {
				float u = (float)j / (float)steps;
				int k = i * steps + j;
				iPoints[k] = new Vector3D(curve(p0[0], p1[0], p2[0], p3[0], u) * mScale,
						curve(p0[2], p1[2], p2[2], p3[2], u) * mScale,
						curve(p0[1], p1[1], p2[1], p3[1], u) * mScale);
				iPointsWidth[k] = (p1[3] + (p2[3] - p1[3]) * u) * mScale;
				mainRoadTextureNr[k] = (int)p1[4];
			}
		}
		iPoints[size - 1] = new Vector3D(iPoints[0]);
		iPointsWidth[size - 1] = iPointsWidth[0];
		mainRoadTextureNr[size - 1] = mainRoadTextureNr[0];
	}

	private static float curve(float a, float b, float c, float d, float u) {
		return 0.5f * (2 * b + (c - a) * u + (2 * a - 5 * b + 4 * c - d) * u * u + (3 * b - a - 3 * c + d) * u * u * u);
	}

	// road, roadside and wall vertices in TrackShortcut's layout
	private void createGeometry() {
		int size = iPoints.length;
		roadVertices = new short[size * 6];
		leftSideVertices = new short[size * 6];
		rightSideVertices = new short[size * 6];
		leftWallVertices = new short[size * 6];
		rightWallVertices = new short[size * 6];

		Vector3D vUp = new Vector3D(0.0f, 1.0f, 0.0f);
		for (int i = 0; i < size; i++) {
			// direction through the neighbours; the last point is the first one again
			Vector3D prev = iPoints[i == 0 ? size - 2 : i - 1];
			Vector3D next = iPoints[i == size - 1 ? 1 : i + 1];
			Vector3D vC = Vector3D.crossProduct(Vector3D.sub(next, prev), vUp);
			vC.normalize();
			Vector3D vD = new Vector3D(vC);
			vC.scalarMul(iPointsWidth[i]);
			vD.scalarMul(iPointsWidth[i] + roadSideWidth);

			Vector3D v1 = Vector3D.sub(iPoints[i], vC);
			Vector3D v2 = Vector3D.add(iPoints[i], vC);
			Vector3D v3 = Vector3D.sub(iPoints[i], vD);
			Vector3D v4 = Vector3D.add(iPoints[i], vD);
			float wall = WALL_HEIGHT * mScale;

			int at = i * 6;
			put(roadVertices, at, v1, 0);
			put(roadVertices, at + 3, v2, 0);
			put(leftSideVertices, at, v3, 0);
			put(leftSideVertices, at + 3, v1, 0);
			put(rightSideVertices, at, v2, 0);
			put(rightSideVertices, at + 3, v4, 0);
			put(leftWallVertices, at, v3, wall);
			put(leftWallVertices, at + 3, v3, 0);
			put(rightWallVertices, at, v4, wall);
			put(rightWallVertices, at + 3, v4, 0);
		}
	}

	private static void put(short[] a, int at, Vector3D v, float dy) {
		a[at] = (short)v.getx();
		a[at + 1] = (short)(v.gety() + dy);
		a[at + 2] = (short)v.getz();
	}

	// h: the 'c' record, pts: its 'q' records
	private void createShortcut(float[] h, Vector pts) {
		int nb = pts.size() + 2;
		TrackShortcut sc = new TrackShortcut(this, (int)h[0], (int)h[4], nb, numInterpolationSteps, (int)(roadSideWidth / mScale));
		for (int i = 0; i < 4; i++) {
			sc.startPoints[i] = (int)h[i];
			sc.endPoints[i] = (int)h[4 + i];
		}
		sc.startSide = (int)h[8];
		sc.endSide = (int)h[9];

		// no wall across the mouths
		openWall(sc.startSide, sc.startPoints);
		openWall(sc.endSide, sc.endPoints);

		setEdgePoint(sc, 0, sc.startSide, sc.startPoints);
		for (int i = 0; i < pts.size(); i++) {
			float[] q = (float[])pts.elementAt(i);
			sc.xPoints[i + 1] = q[0] * mScale;
			sc.yPoints[i + 1] = q[1] * mScale;
			sc.zPoints[i + 1] = q[2] * mScale;
			sc.wPoints[i + 1] = q[3] * mScale;
		}
		setEdgePoint(sc, nb - 1, sc.endSide, sc.endPoints);

		sc.createGeometry();
		sc.numIPoints = sc.iPoints.length;
		sc.mainRoadTextureNr = new int[sc.numIPoints];
		sc.leftSideTextureNr = new int[sc.numIPoints];
		sc.rightSideTextureNr = new int[sc.numIPoints];
		for (int i = 0; i < sc.numIPoints; i++) {
			sc.mainRoadTextureNr[i] = (int)h[10];
			sc.leftSideTextureNr[i] = SIDE_TILE;
			sc.rightSideTextureNr[i] = SIDE_TILE;
		}
		sc.updateFitPoints();
		sc.createMeshes();
		mShortcutsArray.addElement(sc);
	}

	// a shortcut's end point: the middle of the road's outer edge between points p[1] and p[2] on the given side
	private void setEdgePoint(TrackShortcut sc, int nr, int side, int[] p) {
		short[] edge = side == 0 ? leftSideVertices : rightSideVertices;
		int a = p[1] * 6 + side * 3;
		int b = p[2] * 6 + side * 3;
		float dx = edge[b] - edge[a];
		float dz = edge[b + 2] - edge[a + 2];
		sc.xPoints[nr] = (edge[a] + edge[b]) / 2.0f;
		sc.yPoints[nr] = (edge[a + 2] + edge[b + 2]) / 2.0f;
		sc.zPoints[nr] = (edge[a + 1] + edge[b + 1]) / 2.0f;
		sc.wPoints[nr] = (float)Math.sqrt(dx * dx + dz * dz) / 2.0f;
	}

	// lowers the wall between p[0] and p[3] to the ground
	private void openWall(int side, int[] p) {
		short[] wall = side == 0 ? leftWallVertices : rightWallVertices;
		for (int i = p[0] + 1; i < p[3]; i++) wall[i * 6 + 1] = wall[i * 6 + 4];
	}

	// one mesh per control point stretch, textured with a tile per iPoint or, when tiles is null, with tile
	private Mesh[] createMeshes(short[] vertices, int[] tiles, int tile, int segments, Appearance ap) {
		int steps = numInterpolationSteps;
		Mesh[] meshes = new Mesh[segments];
		int[] segIndices = new int[steps * 4];
		for (int j = 0; j < segIndices.length; j++) segIndices[j] = j;
		int[] ttIndices = new int[steps];
		for (int j = 0; j < steps; j++) ttIndices[j] = 4;

		for (int i = 0; i < segments; i++) {
			short[] segVertex = new short[steps * 12];
			short[] segCoords = new short[steps * 8];
			for (int k = 0; k < steps; k++) {
				int p = i * steps + k;
				System.arraycopy(vertices, p * 6, segVertex, k * 12, 12);
				int[] uv = TXT_TILES_COORDINATES[tiles == null ? tile : tiles[p]];
				for (int m = 0; m < 8; m++) segCoords[k * 8 + m] = (short)uv[m];
			}

			VertexBuffer vb = new VertexBuffer();
			VertexArray vaPositions = new VertexArray(segVertex.length / 3, 3, 2);
			vaPositions.set(0, segVertex.length / 3, segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length / 2, 2, 2);
			vaCoordinates.set(0, segCoords.length / 2, segCoords);
			vb.setTexCoords(0, vaCoordinates, 1.0f / 255.0f, null);

			meshes[i] = new Mesh(vb, new TriangleStripArray(segIndices, ttIndices), ap);
		}
		return meshes;
	}

	private static int[][] createTiles() {
		int[][] t = new int[16][];
		for (int i = 0; i < 16; i++) {
			int u0 = (i % 4) * 64 + 1, u1 = u0 + 62;
			int v0 = (i / 4) * 64 + 1, v1 = v0 + 62;
			t[i] = new int[] {u0, v0, u1, v0, u0, v1, u1, v1};
		}
		return t;
	}


	// the player's place: nearestPoints[0] is {point, 0 or shortcut number + 1}
	private Vector3D viewPoint(int[][] nearestPoints) {
		if (nearestPoints == null || nearestPoints[0] == null) return null;
		int[] np = nearestPoints[0];
		Vector3D[] pts = iPoints;
		if (np[1] > 0 && np[1] <= mShortcutsArray.size()) pts = ((TrackShortcut)mShortcutsArray.elementAt(np[1] - 1)).iPoints;
		if (np[0] < 0 || np[0] >= pts.length) return null;
		return pts[np[0]];
	}

	// whether the stretch seg of pts is close enough to the player to be drawn
	private boolean isNear(Vector3D view, Vector3D[] pts, int seg) {
		if (view == null) return true;
		Vector3D m = pts[seg * numInterpolationSteps + numInterpolationSteps / 2];
		float dx = m.getx() - view.getx();
		float dz = m.getz() - view.getz();
		float r = MainCanvas.VISIBILITY_LONG_RANGE + numInterpolationSteps * 100.0f * mScale;
		return dx * dx + dz * dz < r * r;
	}

	public void renderMainRoad(Graphics3D g3d, int[][] nearestPoints) {
		Vector3D view = viewPoint(nearestPoints);
		for (int i = 0; i < meshRoad.length; i++) {
			if (isNear(view, iPoints, i)) {
				g3d.render(meshRoad[i], identity);
				g3d.render(meshLeftSide[i], identity);
				g3d.render(meshRightSide[i], identity);
			}
		}
	}

	public void renderShortcut(Graphics3D g3d, int[][] nearestPoints) {
		Vector3D view = viewPoint(nearestPoints);
		for (int s = 0; s < mShortcutsArray.size(); s++) {
			TrackShortcut sc = (TrackShortcut)mShortcutsArray.elementAt(s);
			for (int i = 0; i < sc.meshTrackSegments.length; i++) {
				if (isNear(view, sc.iPoints, i)) {
					g3d.render(sc.meshTrackSegments[i], identity);
					g3d.render(sc.meshLeftSideSegments[i], identity);
					g3d.render(sc.meshRightSideSegments[i], identity);
				}
			}
		}
	}

	public void renderRoadWalls(Graphics3D g3d, int[][] nearestPoints) {
		Vector3D view = viewPoint(nearestPoints);
		for (int i = 0; i < meshLeftWall.length; i++) {
			if (isNear(view, iPoints, i)) {
				g3d.render(meshLeftWall[i], identity);
				g3d.render(meshRightWall[i], identity);
			}
		}
		for (int s = 0; s < mShortcutsArray.size(); s++) {
			TrackShortcut sc = (TrackShortcut)mShortcutsArray.elementAt(s);
			for (int i = 0; i < sc.meshLeftWallSegments.length; i++) {
				if (isNear(view, sc.iPoints, i)) {
					g3d.render(sc.meshLeftWallSegments[i], identity);
					g3d.render(sc.meshRightWallSegments[i], identity);
				}
			}
		}
	}
}
