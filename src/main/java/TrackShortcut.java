/*
 * Builds a side route for a track: five rows of base samples (position, a width and an angle) are
 * fitted with natural cubic splines, sampled into a dense centre line, and expanded into
 * short-integer vertex lists for a road surface, two road sides and two walls, which are then cut
 * into one M3G Mesh per span between base points. The caller fills xPoints to aPoints, calls
 * createGeometry, may then set startPoints, endPoints, startSide and endSide and call
 * updateFitPoints to weld the first and last cross-sections onto the owning Track's vertex arrays,
 * and finally sets the texture-number arrays and calls createMeshes. Each vertex list stores two
 * vertices (six shorts) per sampled point, a layout that updateFitPoints and createMeshes both
 * depend on.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TrackShortcut {

	/**
	 * Owning track: supplies the scale, the tile texture coordinates, the appearances and the
	 * vertex arrays that updateFitPoints copies from.
	 */
	private Track mTrack;

	public int numBasePoints;
	public int numInterpolationSteps;
	/**
	 * Extra width of each road side beyond the road edge, multiplied by Track.mScale when offsets
	 * are built; stored as float though the constructor takes an int.
	 */
	public float roadSideWidth;
	/**
	 * Height each wall's top vertex is raised above its base, also multiplied by Track.mScale;
	 * fixed at 100 by the constructor.
	 */
	private float roadSideWallHeight;
	public int startPoint;
	public int endPoint;
	public int numIPoints;

	/**
	 * Four indices into the owning track's per-point vertex arrays, each multiplied by 6 to reach
	 * that point's two vertices; entries 0 and 3 supply the wall ends and outer side vertices, 1
	 * and 2 the road edges, in an order chosen by startSide and endSide.
	 */
	public int[] startPoints = new int[4];
	public int[] endPoints = new int[4];
	/**
	 * 0 takes the joining cross-section from the owning track's left side and left wall arrays
	 * (first vertex of each point); any other value takes it from the right arrays (second vertex,
	 * offset 3) with the four indices used in reverse order.
	 */
	public int startSide;
	public int endSide;

	/**
	 * Dense centre line from createGeometry with the interpolated width and tilt angle in degrees
	 * at each sample; all three share one index.
	 */
	public Vector3D[] iPoints;
	public float[] iPointsWidth;
	public float[] iPointsAngle;

	/**
	 * Six shorts per sample: road holds the minus-side then plus-side road edge, leftSide its
	 * outer then inner vertex, rightSide its inner then outer vertex, and each wall its raised top
	 * then its base.
	 */
	public short[] roadVertices;
	public short[] leftSideVertices;
	public short[] rightSideVertices;
	public short[] leftWallVertices;
	public short[] rightWallVertices;

	/**
	 * Base samples for the splines, one entry per base point; zPoints feeds the vertical (second)
	 * coordinate and yPoints the third, wPoints scales the sideways offset of the road edges and
	 * aPoints is the tilt in degrees.
	 */
	public float[] xPoints;
	public float[] yPoints;
	public float[] zPoints;
	public float[] wPoints;
	public float[] aPoints;

	/**
	 * One mesh per span between consecutive base points, filled by createMeshes.
	 */
	public Mesh[] meshTrackSegments;
	public Mesh[] meshLeftSideSegments;
	public Mesh[] meshRightSideSegments;
	public Mesh[] meshLeftWallSegments;
	public Mesh[] meshRightWallSegments;

	/**
	 * Row numbers into Track.TXT_TILES_COORDINATES, one per quad, indexed
	 * span*numInterpolationSteps+step, so each needs at least
	 * (numBasePoints-1)*numInterpolationSteps entries.
	 */
	public int[] mainRoadTextureNr;
	public int[] leftSideTextureNr;
	public int[] rightSideTextureNr;
	public int[] leftWallTextureNr;
	public int[] rightWallTextureNr;


	/**
	 * Stores parameters and allocates the five base-sample rows; splines, vertices and meshes are
	 * built later by createGeometry and createMeshes.
	 */
	public TrackShortcut(Track t, int startPoint, int endPoint, int numBasePoints, int numInterpolationSteps, int roadSideWidth) {

		this.mTrack = t;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.numBasePoints = numBasePoints;
		this.numInterpolationSteps = numInterpolationSteps;
		this.roadSideWidth = roadSideWidth;
		this.roadSideWallHeight = 100.0f;

		xPoints = new float[numBasePoints];
		yPoints = new float[numBasePoints];
		zPoints = new float[numBasePoints];
		wPoints = new float[numBasePoints];
		aPoints = new float[numBasePoints];

	}


	/**
	 * Splines each base row, samples numInterpolationSteps points per span, then offsets each
	 * sample sideways to fill the five vertex lists; it needs at least two base points and
	 * replaces all earlier vertex data, so updateFitPoints must run after it.
	 */
	public void createGeometry() {

		// Called with the number of spans, numBasePoints-1; the result is indexed below by span
		// and evaluated for u from 0 to 1 within it.
		Spline[] xSpline = Spline.calculateNaturalCubic(numBasePoints-1, xPoints);
		Spline[] ySpline = Spline.calculateNaturalCubic(numBasePoints-1, yPoints);
		Spline[] zSpline = Spline.calculateNaturalCubic(numBasePoints-1, zPoints);
		Spline[] wSpline = Spline.calculateNaturalCubic(numBasePoints-1, wPoints);
		Spline[] aSpline = Spline.calculateNaturalCubic(numBasePoints-1, aPoints);

		// One start sample plus numInterpolationSteps new samples per span: with 4 base points and
		// 5 steps, 5*3+1 = 16 samples.
		int size = (numInterpolationSteps*(numBasePoints-1))+1;
		iPoints      = new Vector3D[size];
		iPointsWidth = new float[size];
		iPointsAngle = new float[size];
		int iPointNr = 0;
		// The first sample is span 0 at u = 0; the loop below starts at j = 1 so each span's
		// start, equal to the previous span's end, is not emitted twice. Spline results go in as
		// (x, z, y), making zPoints the vertical component.
		iPoints[iPointNr]      = new Vector3D(xSpline[0].eval(0), zSpline[0].eval(0), ySpline[0].eval(0));
		iPointsWidth[iPointNr] = wSpline[0].eval(0);
		iPointsAngle[iPointNr] = aSpline[0].eval(0);
		iPointNr++;

		for (int i = 0; i < numBasePoints-1; i++) {
			for (int j = 1; j <= numInterpolationSteps; j++) {
				// u steps from 1/steps up to exactly 1, ending on the next base point; with 5
				// steps it takes 0.2, 0.4, 0.6, 0.8 and 1.0.
				float u = (float)j/(float)numInterpolationSteps;
				iPoints[iPointNr]      = new Vector3D(xSpline[i].eval(u), zSpline[i].eval(u), ySpline[i].eval(u));
				iPointsWidth[iPointNr] = wSpline[i].eval(u);
				iPointsAngle[iPointNr] = aSpline[i].eval(u);
				iPointNr++;
			}
		}

		// Two vertices of three shorts per sample: 16 samples give 96 shorts per list.
		roadVertices   = new short[iPoints.length*2*3];
		leftSideVertices  = new short[iPoints.length*2*3];
		rightSideVertices = new short[iPoints.length*2*3];
		leftWallVertices  = new short[iPoints.length*2*3];
		rightWallVertices = new short[iPoints.length*2*3];

		int vCount=0;
		Vector3D v1, v2, v3, v4;
		for (int i=0; i < iPoints.length; i++) {

			Vector3D vTmp,vC,vD;

			// Forward difference gives the travel direction, except for the last sample, which has
			// no successor and reuses the backward difference to its predecessor.
			if (i < iPoints.length-1) vTmp = Vector3D.sub(iPoints[i+1],iPoints[i]);
			else                      vTmp = Vector3D.sub(iPoints[i],iPoints[i-1]);
			vTmp.normalize();

			// A fresh up vector for every sample, because the rotation below changes it in place.
			Vector3D vUp = new Vector3D(0.0f,1.0f,0.0f);
			// Degrees to radians: 90 becomes about 1.5708.
			float angle = (float)((iPointsAngle[i]*Math.PI)/180.0); 
			// Rotates (0,1,0) about the z axis within the x-y plane: at 90 degrees nx = -sin = -1
			// and ny = cos = 0, giving (-1,0,0). A zero angle skips the trigonometry and keeps
			// straight up.
			if (angle != 0) {
				float nx = (float)(vUp.getx()*mMath.cos(angle) - vUp.gety()*mMath.sin(angle));
				float ny = (float)(vUp.getx()*mMath.sin(angle) + vUp.gety()*mMath.cos(angle));
				float nz = vUp.getz();
				vUp.set(nx,ny,nz);
			}


			// Sideways axis from the direction and the tilted up vector; vD starts as a copy so
			// the road edge and the outer side edge can be scaled separately.
			vC = Vector3D.crossProduct(vTmp,vUp);
			vD = new Vector3D(vC);

			// vC reaches the road edge; vD goes roadSideWidth*Track.mScale further out, to the
			// outer edge of each side strip.
			vC.scalarMul(iPointsWidth[i]);
			vD.scalarMul(iPointsWidth[i]+roadSideWidth*Track.mScale);

			// v1 and v2 are the road edges on the minus and plus sides of the centre, v3 and v4
			// the outer side edges.
			v1 = Vector3D.sub(iPoints[i],vC);
			v2 = Vector3D.add(iPoints[i],vC);
			v3 = Vector3D.sub(iPoints[i],vD);
			v4 = Vector3D.add(iPoints[i],vD);

			// Narrowing casts truncate toward zero and wrap beyond the short range, so scaled
			// coordinates must stay within -32768 to 32767. These are the first vertex of this
			// sample in each list.
			roadVertices[vCount+0] = (short)(v1.getx());
			roadVertices[vCount+1] = (short)(v1.gety());
			roadVertices[vCount+2] = (short)(v1.getz());

			leftSideVertices[vCount+0] = (short)(v3.getx());
			leftSideVertices[vCount+1] = (short)(v3.gety());
			leftSideVertices[vCount+2] = (short)(v3.getz());

			rightSideVertices[vCount+0] = (short)(v2.getx());
			rightSideVertices[vCount+1] = (short)(v2.gety());
			rightSideVertices[vCount+2] = (short)(v2.getz());

			leftWallVertices[vCount+0] = (short)(v3.getx());
			// Only the wall top is lifted by the scaled wall height; the wall's second vertex for
			// this sample stays at the base.
			leftWallVertices[vCount+1] = (short)(v3.gety()+roadSideWallHeight*Track.mScale);
			leftWallVertices[vCount+2] = (short)(v3.getz());

			rightWallVertices[vCount+0] = (short)(v4.getx());
			rightWallVertices[vCount+1] = (short)(v4.gety()+roadSideWallHeight*Track.mScale);
			rightWallVertices[vCount+2] = (short)(v4.getz());

			vCount+=3;

			// Second vertex of the sample; this pair together with the next sample's pair makes up
			// one quad.
			roadVertices[vCount+0] = (short)(v2.getx());
			roadVertices[vCount+1] = (short)(v2.gety());
			roadVertices[vCount+2] = (short)(v2.getz());

			leftSideVertices[vCount+0] = (short)(v1.getx());
			leftSideVertices[vCount+1] = (short)(v1.gety());
			leftSideVertices[vCount+2] = (short)(v1.getz());

			rightSideVertices[vCount+0] = (short)(v4.getx());
			rightSideVertices[vCount+1] = (short)(v4.gety());
			rightSideVertices[vCount+2] = (short)(v4.getz());

			// Wall base at the same outer edge as the top written above, so each wall is an
			// upright band.
			leftWallVertices[vCount+0] = (short)(v3.getx());
			leftWallVertices[vCount+1] = (short)(v3.gety());
			leftWallVertices[vCount+2] = (short)(v3.getz());

			rightWallVertices[vCount+0] = (short)(v4.getx());
			rightWallVertices[vCount+1] = (short)(v4.gety());
			rightWallVertices[vCount+2] = (short)(v4.getz());

			vCount+=3;

		}

	}


	/**
	 * Cuts each vertex list into numBasePoints-1 meshes of numInterpolationSteps quads, each quad
	 * its own 4-vertex triangle strip with tile texture coordinates. It reads the lists as left by
	 * createGeometry and updateFitPoints, and the road and side texture-number arrays must be set
	 * first.
	 */
	public void createMeshes() {

		meshTrackSegments     = new Mesh[numBasePoints-1];
		meshLeftSideSegments  = new Mesh[numBasePoints-1];
		meshRightSideSegments = new Mesh[numBasePoints-1];
		meshLeftWallSegments  = new Mesh[numBasePoints-1];
		meshRightWallSegments = new Mesh[numBasePoints-1];
		// Scratch buffers reused for every mesh: 4 vertices per quad with 3 position shorts and 2
		// texture shorts each; with 5 steps that is 60 and 40 shorts. VertexArray.set copies their
		// contents, so refilling them for the next segment leaves built meshes unchanged.
		short[] segVertex = new short[numInterpolationSteps*4*3];
		short[] segCoords = new short[numInterpolationSteps*4*2];
		int[] segIndices = new int[numInterpolationSteps*4];

		// Road

		int vIndex=0;
		// vIndex is not reset between spans: after span 0 with 5 steps it is 30, sample 5, where
		// span 0's last quad ended, so span 1 starts on that shared base point.
		for (int i=0; i < numBasePoints-1; i++) {

			// Geometry
			for (int k=0; k<numInterpolationSteps; k++) {
				// Copies 12 shorts, samples k and k+1 of the span, giving vertex order A0, B0, A1,
				// B1, which a 4-vertex strip turns into two triangles. If a read would pass the
				// end, vIndex becomes -j so that read restarts at index 0.
				for (int j=0; j<12; j++) {
					if (vIndex+j > roadVertices.length-1) vIndex=-j;
					segVertex[k*12+j] = roadVertices[vIndex+j];
				}
				// Advances one sample (6 shorts), not two, so neighbouring quads share an edge;
				// with 16 samples the last quad starts at 84 and reads up to 95, the final short.
				vIndex+=6;
			}

			// Texture Coords
			for (int j=0; j<numInterpolationSteps; j++) {
				// Quad number across all spans, selecting this quad's tile row; a row supplies 8
				// shorts, a u,v pair for each of the quad's 4 vertices.
				int inr = i*numInterpolationSteps+j;
				for (int m=0; m<8; m++) segCoords[j*8+m] = (short)Track.TXT_TILES_COORDINATES[mainRoadTextureNr[inr]][m];
			}

			// Indices
			for (int j=0; j<segIndices.length; j++) segIndices[j] = j;

			// Strip Indices
			int[] ttIndices = new int[numInterpolationSteps];
			// Every strip has 4 vertices; with segIndices numbered 0 to 4*steps-1 in order, strip
			// k uses vertices 4k to 4k+3.
			for (int j=0; j<ttIndices.length; j++) ttIndices[j] = 4;

			// Vertex Buffer
			VertexBuffer vb = new VertexBuffer();
			// Three components of two bytes each, matching the short data; positions are used at
			// scale 1.0 with no bias.
			VertexArray vaPositions = new VertexArray(segVertex.length/3, 3, 2);
			vaPositions.set( 0, (segVertex.length/3), segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length/2, 2, 2);
			vaCoordinates.set( 0, (segCoords.length/2), segCoords);
			// Scale 1/255 maps tile coordinate 255 to 1.0 and 0 to 0.
			vb.setTexCoords( 0, vaCoordinates , 1.0f/255.0f, null );

			// Tri Strip Array
			TriangleStripArray ts = new TriangleStripArray(segIndices, ttIndices);

			// Mesh Segment
			meshTrackSegments[i] = new Mesh( vb, ts , mTrack.roadAp);

		}

		// Left Side

		vIndex=0;
		// Same slicing as the road, reading leftSideVertices and leftSideTextureNr and drawn with
		// mTrack.roadAp; vIndex was reset so this pass starts at the first sample again.
		for (int i=0; i < numBasePoints-1; i++) {

			// Geometry
			for (int k=0; k<numInterpolationSteps; k++) {
				for (int j=0; j<12; j++) {
					if (vIndex+j > leftSideVertices.length-1) vIndex=-j;
					segVertex[k*12+j] = leftSideVertices[vIndex+j];
				}
				vIndex+=6;
			}

			// Texture Coords
			for (int j=0; j<numInterpolationSteps; j++) {
				int inr = i*numInterpolationSteps+j;
				for (int m=0; m<8; m++) segCoords[j*8+m] = (short)Track.TXT_TILES_COORDINATES[leftSideTextureNr[inr]][m];
			}

			// Indices
			for (int j=0; j<segIndices.length; j++) segIndices[j] = j;

			// Strip Indices
			int[] ttIndices = new int[numInterpolationSteps];
			for (int j=0; j<ttIndices.length; j++) ttIndices[j] = 4;

			// Vertex Buffer
			VertexBuffer vb = new VertexBuffer();
			VertexArray vaPositions = new VertexArray(segVertex.length/3, 3, 2);
			vaPositions.set( 0, (segVertex.length/3), segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length/2, 2, 2);
			vaCoordinates.set( 0, (segCoords.length/2), segCoords);
			vb.setTexCoords( 0, vaCoordinates , 1.0f/255.0f, null );

			// Tri Strip Array
			TriangleStripArray ts = new TriangleStripArray(segIndices, ttIndices);

			// Mesh Segment
			meshLeftSideSegments[i] = new Mesh( vb, ts, mTrack.roadAp );

		}

		// Right Side

		vIndex=0;
		// Same slicing for the right side strips, also drawn with mTrack.roadAp.
		for (int i=0; i < numBasePoints-1; i++) {

			// Geometry
			for (int k=0; k<numInterpolationSteps; k++) {
				for (int j=0; j<12; j++) {
					if (vIndex+j > rightSideVertices.length-1) vIndex=-j;
					segVertex[k*12+j] = rightSideVertices[vIndex+j];
				}
				vIndex+=6;
			}

			// Texture Coords
			for (int j=0; j<numInterpolationSteps; j++) {
				int inr = i*numInterpolationSteps+j;
				for (int m=0; m<8; m++) segCoords[j*8+m] = (short)Track.TXT_TILES_COORDINATES[rightSideTextureNr[inr]][m];
			}

			// Indices
			for (int j=0; j<segIndices.length; j++) segIndices[j] = j;

			// Strip Indices
			int[] ttIndices = new int[numInterpolationSteps];
			for (int j=0; j<ttIndices.length; j++) ttIndices[j] = 4;

			// Vertex Buffer
			VertexBuffer vb = new VertexBuffer();
			VertexArray vaPositions = new VertexArray(segVertex.length/3, 3, 2);
			vaPositions.set( 0, (segVertex.length/3), segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length/2, 2, 2);
			vaCoordinates.set( 0, (segCoords.length/2), segCoords);
			vb.setTexCoords( 0, vaCoordinates , 1.0f/255.0f, null );

			// Tri Strip Array
			TriangleStripArray ts = new TriangleStripArray(segIndices, ttIndices);

			// Mesh Segment
			meshRightSideSegments[i] = new Mesh( vb, ts, mTrack.roadAp );

		}

		// Left Wall

		vIndex=0;
		// Left wall: same slicing, drawn with mTrack.wallAp instead.
		for (int i=0; i < numBasePoints-1; i++) {

			// Geometry
			for (int k=0; k<numInterpolationSteps; k++) {
				for (int j=0; j<12; j++) {
					if (vIndex+j > leftWallVertices.length-1) vIndex=-j;
					segVertex[k*12+j] = leftWallVertices[vIndex+j];
				}
				vIndex+=6;
			}

			// Texture Coords
			for (int j=0; j<numInterpolationSteps; j++) {
				// Walls take no per-quad tile numbers; every wall quad uses tile row 7.
				for (int m=0; m<8; m++) segCoords[j*8+m] = (short)Track.TXT_TILES_COORDINATES[7][m];
			}

			// Indices
			for (int j=0; j<segIndices.length; j++) segIndices[j] = j;

			// Strip Indices
			int[] ttIndices = new int[numInterpolationSteps];
			for (int j=0; j<ttIndices.length; j++) ttIndices[j] = 4;

			// Vertex Buffer
			VertexBuffer vb = new VertexBuffer();
			VertexArray vaPositions = new VertexArray(segVertex.length/3, 3, 2);
			vaPositions.set( 0, (segVertex.length/3), segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length/2, 2, 2);
			vaCoordinates.set( 0, (segCoords.length/2), segCoords);
			vb.setTexCoords( 0, vaCoordinates , 1.0f/255.0f, null );

			// Tri Strip Array
			TriangleStripArray ts = new TriangleStripArray(segIndices, ttIndices);

			// Mesh Segment
			meshLeftWallSegments[i] = new Mesh( vb, ts, mTrack.wallAp );

		}

		// Right Wall

		vIndex=0;
		// Right wall, the same as the left wall apart from its source list.
		for (int i=0; i < numBasePoints-1; i++) {

			// Geometry
			for (int k=0; k<numInterpolationSteps; k++) {
				for (int j=0; j<12; j++) {
					if (vIndex+j > rightWallVertices.length-1) vIndex=-j;
					segVertex[k*12+j] = rightWallVertices[vIndex+j];
				}
				vIndex+=6;
			}

			// Texture Coords
			for (int j=0; j<numInterpolationSteps; j++) {
				for (int m=0; m<8; m++) segCoords[j*8+m] = (short)Track.TXT_TILES_COORDINATES[7][m];
			}

			// Indices
			for (int j=0; j<segIndices.length; j++) segIndices[j] = j;

			// Strip Indices
			int[] ttIndices = new int[numInterpolationSteps];
			for (int j=0; j<ttIndices.length; j++) ttIndices[j] = 4;

			// Vertex Buffer
			VertexBuffer vb = new VertexBuffer();
			VertexArray vaPositions = new VertexArray(segVertex.length/3, 3, 2);
			vaPositions.set( 0, (segVertex.length/3), segVertex);
			vb.setPositions(vaPositions, 1.0f, null);
			VertexArray vaCoordinates = new VertexArray(segCoords.length/2, 2, 2);
			vaCoordinates.set( 0, (segCoords.length/2), segCoords);
			vb.setTexCoords( 0, vaCoordinates , 1.0f/255.0f, null );

			// Tri Strip Array
			TriangleStripArray ts = new TriangleStripArray(segIndices, ttIndices);

			// Mesh Segment
			meshRightWallSegments[i] = new Mesh( vb, ts, mTrack.wallAp);

		}

	}


	/**
	 * Overwrites the first sample (first 6 shorts) and last sample (last 6 shorts) of all five
	 * vertex lists with vertices from the owning track's side and wall arrays, so the shortcut's
	 * end cross-sections coincide with points on that track. It must follow createGeometry, which
	 * allocates and fills the lists, and precede createMeshes; the track arrays are read with the
	 * same six-shorts-per-point layout.
	 */
	public void updateFitPoints() {

		int index;

		// Start

		if (startSide == 0) {

			// startSide 0: every road and side vertex comes from the first vertex of
			// mTrack.leftSideVertices at one of four track points, so the start cross-section is
			// laid along that edge; startPoints[0] also supplies both left wall vertices.
			index = startPoints[0];
			leftWallVertices[0+0] = mTrack.leftWallVertices[index*6+0+0];
			leftWallVertices[0+1] = mTrack.leftWallVertices[index*6+0+1];
			leftWallVertices[0+2] = mTrack.leftWallVertices[index*6+0+2];
			leftWallVertices[3+0] = mTrack.leftWallVertices[index*6+3+0];
			leftWallVertices[3+1] = mTrack.leftWallVertices[index*6+3+1];
			leftWallVertices[3+2] = mTrack.leftWallVertices[index*6+3+2];
			leftSideVertices[0+0] = mTrack.leftSideVertices[index*6+0+0];
			leftSideVertices[0+1] = mTrack.leftSideVertices[index*6+0+1];
			leftSideVertices[0+2] = mTrack.leftSideVertices[index*6+0+2];
			// Shared indices keep the strips joined: startPoints[1] is both the inner left-side
			// vertex and the road's first edge, and startPoints[2] both the road's second edge and
			// the inner right-side vertex.
			index = startPoints[1];
			leftSideVertices[3+0] = mTrack.leftSideVertices[index*6+0+0];
			leftSideVertices[3+1] = mTrack.leftSideVertices[index*6+0+1];
			leftSideVertices[3+2] = mTrack.leftSideVertices[index*6+0+2];

			index = startPoints[1];
			roadVertices[0+0] = mTrack.leftSideVertices[index*6+0+0];
			roadVertices[0+1] = mTrack.leftSideVertices[index*6+0+1];
			roadVertices[0+2] = mTrack.leftSideVertices[index*6+0+2];
			index = startPoints[2];
			roadVertices[3+0] = mTrack.leftSideVertices[index*6+0+0]; 
			roadVertices[3+1] = mTrack.leftSideVertices[index*6+0+1];
			roadVertices[3+2] = mTrack.leftSideVertices[index*6+0+2];

			index = startPoints[2];
			rightSideVertices[0+0] = mTrack.leftSideVertices[index*6+0+0];
			rightSideVertices[0+1] = mTrack.leftSideVertices[index*6+0+1];
			rightSideVertices[0+2] = mTrack.leftSideVertices[index*6+0+2];
			index = startPoints[3];
			rightSideVertices[3+0] = mTrack.leftSideVertices[index*6+0+0]; 
			rightSideVertices[3+1] = mTrack.leftSideVertices[index*6+0+1];
			rightSideVertices[3+2] = mTrack.leftSideVertices[index*6+0+2];

			// index still holds startPoints[3], so the right wall end sits at the same track point
			// as the outer right-side vertex just written.
			rightWallVertices[0+0] = mTrack.leftWallVertices[index*6+0+0];
			rightWallVertices[0+1] = mTrack.leftWallVertices[index*6+0+1];
			rightWallVertices[0+2] = mTrack.leftWallVertices[index*6+0+2];
			rightWallVertices[3+0] = mTrack.leftWallVertices[index*6+3+0];
			rightWallVertices[3+1] = mTrack.leftWallVertices[index*6+3+1];
			rightWallVertices[3+2] = mTrack.leftWallVertices[index*6+3+2];

		} else {

			// Other start side: the same pattern mirrored, reading the second vertex (offset 3) of
			// the track's right arrays and walking startPoints from 3 down to 0.
			index = startPoints[3];
			leftWallVertices[0+0] = mTrack.rightWallVertices[index*6+0+0];
			leftWallVertices[0+1] = mTrack.rightWallVertices[index*6+0+1];
			leftWallVertices[0+2] = mTrack.rightWallVertices[index*6+0+2];
			leftWallVertices[3+0] = mTrack.rightWallVertices[index*6+3+0];
			leftWallVertices[3+1] = mTrack.rightWallVertices[index*6+3+1];
			leftWallVertices[3+2] = mTrack.rightWallVertices[index*6+3+2];
			leftSideVertices[0+0] = mTrack.rightSideVertices[index*6+3+0];
			leftSideVertices[0+1] = mTrack.rightSideVertices[index*6+3+1];
			leftSideVertices[0+2] = mTrack.rightSideVertices[index*6+3+2];
			index = startPoints[2];
			leftSideVertices[3+0] = mTrack.rightSideVertices[index*6+3+0];
			leftSideVertices[3+1] = mTrack.rightSideVertices[index*6+3+1];
			leftSideVertices[3+2] = mTrack.rightSideVertices[index*6+3+2];

			index = startPoints[2];
			roadVertices[0+0] = mTrack.rightSideVertices[index*6+3+0];
			roadVertices[0+1] = mTrack.rightSideVertices[index*6+3+1];
			roadVertices[0+2] = mTrack.rightSideVertices[index*6+3+2];
			index = startPoints[1];
			roadVertices[3+0] = mTrack.rightSideVertices[index*6+3+0]; 
			roadVertices[3+1] = mTrack.rightSideVertices[index*6+3+1];
			roadVertices[3+2] = mTrack.rightSideVertices[index*6+3+2];

			index = startPoints[1];
			rightSideVertices[0+0] = mTrack.rightSideVertices[index*6+3+0];
			rightSideVertices[0+1] = mTrack.rightSideVertices[index*6+3+1];
			rightSideVertices[0+2] = mTrack.rightSideVertices[index*6+3+2];
			index = startPoints[0];
			rightSideVertices[3+0] = mTrack.rightSideVertices[index*6+3+0]; 
			rightSideVertices[3+1] = mTrack.rightSideVertices[index*6+3+1];
			rightSideVertices[3+2] = mTrack.rightSideVertices[index*6+3+2];

			// index is now startPoints[0], so the right wall comes from that track point.
			rightWallVertices[0+0] = mTrack.rightWallVertices[index*6+0+0];
			rightWallVertices[0+1] = mTrack.rightWallVertices[index*6+0+1];
			rightWallVertices[0+2] = mTrack.rightWallVertices[index*6+0+2];
			rightWallVertices[3+0] = mTrack.rightWallVertices[index*6+3+0];
			rightWallVertices[3+1] = mTrack.rightWallVertices[index*6+3+1];
			rightWallVertices[3+2] = mTrack.rightWallVertices[index*6+3+2];

		}

		// End

		if (endSide == 0) {

			// End with endSide 0: the last 6 shorts of each list are written, and the indices run
			// from 3 down to 0, the reverse of the start's order for side 0.
			index = endPoints[3];
			leftWallVertices[leftWallVertices.length-6+0] = mTrack.leftWallVertices[index*6+0+0];
			leftWallVertices[leftWallVertices.length-6+1] = mTrack.leftWallVertices[index*6+0+1];
			leftWallVertices[leftWallVertices.length-6+2] = mTrack.leftWallVertices[index*6+0+2];
			leftWallVertices[leftWallVertices.length-6+3] = mTrack.leftWallVertices[index*6+3+0];
			leftWallVertices[leftWallVertices.length-6+4] = mTrack.leftWallVertices[index*6+3+1];
			leftWallVertices[leftWallVertices.length-6+5] = mTrack.leftWallVertices[index*6+3+2];
			leftSideVertices[leftSideVertices.length-6+0] = mTrack.leftSideVertices[index*6+0+0];
			leftSideVertices[leftSideVertices.length-6+1] = mTrack.leftSideVertices[index*6+0+1];
			leftSideVertices[leftSideVertices.length-6+2] = mTrack.leftSideVertices[index*6+0+2];
			index = endPoints[2];
			// length-3 addresses the second vertex of the last sample.
			leftSideVertices[leftSideVertices.length-3+0] = mTrack.leftSideVertices[index*6+0+0];
			leftSideVertices[leftSideVertices.length-3+1] = mTrack.leftSideVertices[index*6+0+1];
			leftSideVertices[leftSideVertices.length-3+2] = mTrack.leftSideVertices[index*6+0+2];

			index = endPoints[2];
			roadVertices[roadVertices.length-6+0] = mTrack.leftSideVertices[index*6+0+0];
			roadVertices[roadVertices.length-6+1] = mTrack.leftSideVertices[index*6+0+1];
			roadVertices[roadVertices.length-6+2] = mTrack.leftSideVertices[index*6+0+2];
			index = endPoints[1];
			roadVertices[roadVertices.length-3+0] = mTrack.leftSideVertices[index*6+0+0]; 
			roadVertices[roadVertices.length-3+1] = mTrack.leftSideVertices[index*6+0+1];
			roadVertices[roadVertices.length-3+2] = mTrack.leftSideVertices[index*6+0+2];

			index = endPoints[1];
			rightSideVertices[rightSideVertices.length-6+0] = mTrack.leftSideVertices[index*6+0+0];
			rightSideVertices[rightSideVertices.length-6+1] = mTrack.leftSideVertices[index*6+0+1];
			rightSideVertices[rightSideVertices.length-6+2] = mTrack.leftSideVertices[index*6+0+2];
			index = endPoints[0];
			rightSideVertices[rightSideVertices.length-3+0] = mTrack.leftSideVertices[index*6+0+0]; 
			rightSideVertices[rightSideVertices.length-3+1] = mTrack.leftSideVertices[index*6+0+1];
			rightSideVertices[rightSideVertices.length-3+2] = mTrack.leftSideVertices[index*6+0+2];

			// index is still endPoints[0], the same track point as the outer right-side vertex.
			rightWallVertices[rightWallVertices.length-6+0] = mTrack.leftWallVertices[index*6+0+0];
			rightWallVertices[rightWallVertices.length-6+1] = mTrack.leftWallVertices[index*6+0+1];
			rightWallVertices[rightWallVertices.length-6+2] = mTrack.leftWallVertices[index*6+0+2];
			rightWallVertices[rightWallVertices.length-3+0] = mTrack.leftWallVertices[index*6+3+0];
			rightWallVertices[rightWallVertices.length-3+1] = mTrack.leftWallVertices[index*6+3+1];
			rightWallVertices[rightWallVertices.length-3+2] = mTrack.leftWallVertices[index*6+3+2];

		} else {

			// endSide other than 0: second vertex of the track's right arrays, with endPoints
			// taken from 0 up to 3.
			index = endPoints[0];
			leftWallVertices[leftWallVertices.length-6+0] = mTrack.rightWallVertices[index*6+0+0];
			leftWallVertices[leftWallVertices.length-6+1] = mTrack.rightWallVertices[index*6+0+1];
			leftWallVertices[leftWallVertices.length-6+2] = mTrack.rightWallVertices[index*6+0+2];
			leftWallVertices[leftWallVertices.length-6+3] = mTrack.rightWallVertices[index*6+3+0];
			leftWallVertices[leftWallVertices.length-6+4] = mTrack.rightWallVertices[index*6+3+1];
			leftWallVertices[leftWallVertices.length-6+5] = mTrack.rightWallVertices[index*6+3+2];
			leftSideVertices[leftSideVertices.length-6+0] = mTrack.rightSideVertices[index*6+3+0];
			leftSideVertices[leftSideVertices.length-6+1] = mTrack.rightSideVertices[index*6+3+1];
			leftSideVertices[leftSideVertices.length-6+2] = mTrack.rightSideVertices[index*6+3+2];
			index = endPoints[1];
			leftSideVertices[leftSideVertices.length-3+0] = mTrack.rightSideVertices[index*6+3+0];
			leftSideVertices[leftSideVertices.length-3+1] = mTrack.rightSideVertices[index*6+3+1];
			leftSideVertices[leftSideVertices.length-3+2] = mTrack.rightSideVertices[index*6+3+2];

			index = endPoints[1];
			roadVertices[roadVertices.length-6+0] = mTrack.rightSideVertices[index*6+3+0];
			roadVertices[roadVertices.length-6+1] = mTrack.rightSideVertices[index*6+3+1];
			roadVertices[roadVertices.length-6+2] = mTrack.rightSideVertices[index*6+3+2];
			index = endPoints[2];
			roadVertices[roadVertices.length-3+0] = mTrack.rightSideVertices[index*6+3+0]; 
			roadVertices[roadVertices.length-3+1] = mTrack.rightSideVertices[index*6+3+1];
			roadVertices[roadVertices.length-3+2] = mTrack.rightSideVertices[index*6+3+2];

			index = endPoints[2];
			rightSideVertices[rightSideVertices.length-6+0] = mTrack.rightSideVertices[index*6+3+0];
			rightSideVertices[rightSideVertices.length-6+1] = mTrack.rightSideVertices[index*6+3+1];
			rightSideVertices[rightSideVertices.length-6+2] = mTrack.rightSideVertices[index*6+3+2];
			index = endPoints[3];
			rightSideVertices[rightSideVertices.length-3+0] = mTrack.rightSideVertices[index*6+3+0]; 
			rightSideVertices[rightSideVertices.length-3+1] = mTrack.rightSideVertices[index*6+3+1];
			rightSideVertices[rightSideVertices.length-3+2] = mTrack.rightSideVertices[index*6+3+2];

			// Right wall end from endPoints[3], still held in index.
			rightWallVertices[rightWallVertices.length-6+0] = mTrack.rightWallVertices[index*6+0+0];
			rightWallVertices[rightWallVertices.length-6+1] = mTrack.rightWallVertices[index*6+0+1];
			rightWallVertices[rightWallVertices.length-6+2] = mTrack.rightWallVertices[index*6+0+2];
			rightWallVertices[rightWallVertices.length-3+0] = mTrack.rightWallVertices[index*6+3+0];
			rightWallVertices[rightWallVertices.length-3+1] = mTrack.rightWallVertices[index*6+3+1];
			rightWallVertices[rightWallVertices.length-3+2] = mTrack.rightWallVertices[index*6+3+2];

		}

	}

}
