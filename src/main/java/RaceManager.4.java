/** Handles a race: ranking of the karts' positions along the track and
 * collision detection against the track boundaries.
 */
public class RaceManager {

	Vector3D tc_trA;

	Vector3D tc_trB;

	Vector3D tc_trC;

	Vector3D tc_trp;

	Vector3D v0;

	Vector3D v1;

	Vector3D v2;

	public Track m_Track;

	int[] nearestPoint;

	/** Checks, if the rightSide or the leftSide of a track has
	 * been hit by a physical object.
	 *
	 * @param entity object which can be hit
	 * @param nearestPoint nearest track segment: [0] iPoint index, [1] shortcut number (0 = no shortcut)
	 * @return true, if a collision of a physical entity (e.g. Kart) with
	 * the outer boundaries of the track was noticed.
	 */

	private boolean checkLightTrackCollisions(PhysicalEntity entity,
			int[] nearestPoint) {
		boolean coll = false;
		if (!entity.isSleeping()) {
			int p1;
			int p2;
			Vector3D[] iPoints = m_Track.iPoints;
			short[] leftSideVertices = m_Track.leftSideVertices;
			short[] rightSideVertices = m_Track.rightSideVertices;

			TrackShortcut sc;
			if (entity.isOnShortcut) {
				sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1]-1);
				iPoints = sc.iPoints;
				leftSideVertices = sc.leftSideVertices;
				rightSideVertices = sc.rightSideVertices;
			}

			Vector3D[] kbb = entity.getBoundingBox ();
			Vector3D entityPos = new Vector3D(entity.getPosition());

			Vector3D dist = new Vector3D(); // ermittle richtiges iPointsegment als das vorherige oder nachfolgende des besten Kandidaten

			p1 = nearestPoint[0]-1;
			if(p1 < 0) p1 += iPoints.length -1;
			else if(p1 > iPoints.length-1) p1 -= iPoints.length-1;
			dist.set(entityPos);
			dist.sub(iPoints[p1]);			float len1 = dist.length();

			p2 = nearestPoint[0]+1;
			if(p2 > iPoints.length-1) p2 -= iPoints.length-1;
			else if (p2 < 0) p2 += iPoints.length-1;
			dist.set(entityPos);
			dist.sub(iPoints[p2]);
			float len2 = dist.length();

			if(len1 > len2) p1 = nearestPoint[0];
			else 			p2 = nearestPoint[0];

			Vector3D vP1L = null, vP1R=null, vNL = null, vNR = null;
			try {
				vP1L = new Vector3D(leftSideVertices[p1*2*3+0], leftSideVertices [p1*2*3+1], leftSideVertices [p1*2*3+2]);
				Vector3D vP2L = new Vector3D(leftSideVertices[p2*2*3+0], leftSideVertices [p2*2*3+1], leftSideVertices [p2*2*3+2]);
				vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub (vP2L, vP1L), new Vector3D (0.0f, 1.0f, 0.0f)));
				//  a corner beyond the boundary pushes the vehicle back along the normal;
				//  on ordinary tracks only beyond road width plus roadside, on shortcuts always
				for(int i=0; i<4; i++) {
					Vector3D vKP = new Vector3D(kbb[4+i]);

					float dot = Vector3D.dotProduct (vNL, Vector3D.sub(vKP, vP1L));
					Vector3D vD = Vector3D.sub(iPoints[p1], vKP);
					if ((dot < 0) &&
							(entity.isOnShortcut || vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth)
					) {
						Vector3D pos = Vector3D.sub (entity.getPosition (), Vector3D.scalarMul (-1.0f, vNL));
						entity.setPosition (pos);
						coll = true;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in light track collision handling in "+entity.getInfo());
			}

			try {
				vP1R = new Vector3D(rightSideVertices[p1*2*3+0+3], rightSideVertices [p1*2*3+1+3], rightSideVertices [p1*2*3+2+3]);
				Vector3D vP2R = new Vector3D(rightSideVertices[p2*2*3+0+3], rightSideVertices [p2*2*3+1+3], rightSideVertices[p2*2*3+2+3]);
				vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D (0.0f, 1.0f, 0.0f)));
				for(int i=0; i<4; i++) {
					Vector3D vKP = new Vector3D(kbb[4+i]);
					float dot = Vector3D.dotProduct (vNR, Vector3D.sub(vKP, vP1R));
					Vector3D vD = Vector3D.sub(iPoints[p1], vKP);
					if ((dot < 0) && (entity.isOnShortcut ||
							(vD.length() > (m_Track.iPointsWidth[p1] + m_Track.roadSideWidth)))
					) {
						Vector3D pos = Vector3D.sub (entity.getPosition (), Vector3D.scalarMul (-1.0f, vNR));
						entity.setPosition (pos);
						coll = true;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in light track collision handling in "+entity.getInfo());
			}
		}

		return coll;
	}

	/** Checks, if the rightSide or the leftSide of a track has
	 * been hit by a physical object.
	 *
	 * @param entity object which can be hit
	 * @param nearestPoint iPoint index of the nearest track segment
	 * @return -1 : wenn ok
	 *          0 : track left kickback
	 *          1 : track right kickback
	 */

	private int checkMainRoadCollision(PhysicalEntity entity, int nearestPoint, float collTolerance) {
		int p1;
		int p2;

		Vector3D[] kbb = entity.getBoundingBox ();
		Vector3D kartPos = new Vector3D(entity.getPosition());

		Vector3D dist = new Vector3D(); // ermittle richtiges iPointsegment als das vorherige oder nachfolgende des besten Kandidaten

		p1 = nearestPoint-1;
		if(p1 < 0) p1 += m_Track.iPoints.length -1;
		else if(p1 > m_Track.iPoints.length-1) p1 -= m_Track.iPoints.length-1;
		dist.set(kartPos);
		dist.sub(m_Track.iPoints[p1]);			float len1 = dist.length();

		p2 = nearestPoint+1;
		if(p2 > m_Track.iPoints.length-1) p2 -= m_Track.iPoints.length-1;
		else if (p2 < 0) p2 += m_Track.iPoints.length-1;
		dist.set(kartPos);
		dist.sub(m_Track.iPoints[p2]);
		float len2 = dist.length();

		if(len1 > len2) p1 = nearestPoint;
		else 			p2 = nearestPoint;

		Vector3D vP1L = null, vP1R=null, vNL = null, vNR = null;
		try {
			vP1L = new Vector3D(m_Track.leftSideVertices[p1*2*3+0], m_Track.leftSideVertices [p1*2*3+1], m_Track.leftSideVertices [p1*2*3+2]);
			Vector3D vP2L = new Vector3D(m_Track.leftSideVertices[p2*2*3+0], m_Track.leftSideVertices [p2*2*3+1], m_Track.leftSideVertices [p2*2*3+2]);
			vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub (vP2L, vP1L), new Vector3D (0.0f, 1.0f, 0.0f)));
			for(int i=0; i<4; i++) {
				Vector3D vKP = new Vector3D(kbb[4+i]);
				float dot = Vector3D.dotProduct (vNL, Vector3D.sub(vKP, vP1L));
				Vector3D.sub(m_Track.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 0;
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in checkMainRoadCollision(left) handling in "+entity.getInfo());
		}

		try {
			vP1R = new Vector3D(m_Track.rightSideVertices[p1*2*3+0+3], m_Track.rightSideVertices [p1*2*3+1+3], m_Track.rightSideVertices [p1*2*3+2+3]);
			Vector3D vP2R = new Vector3D(m_Track.rightSideVertices[p2*2*3+0+3], m_Track.rightSideVertices [p2*2*3+1+3], m_Track.rightSideVertices[p2*2*3+2+3]);
			vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D (0.0f, 1.0f, 0.0f)));
			for(int i=0; i<4; i++) {
				Vector3D vKP = new Vector3D(kbb[4+i]);
				float dot = Vector3D.dotProduct (vNR, Vector3D.sub(vKP, vP1R));
				Vector3D.sub(m_Track.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 1;
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in checkMainRoadCollision(right) handling in "+entity.getInfo());
			return -1;
		}
		return -1;
	}

	/** Checks, if the way of a shortcut has been left by the entity
	 *
	 * @param scNr index of the shortcut in mShortcutsArray
	 * @return -1 : wenn ok
	 *          0 : track left kickback
	 *          1 : track right kickback
	 */
	private int checkShortcutCollision(PhysicalEntity entity, int nearestPoint, int scNr) {
		float collTolerance = 7.0f;
		TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(scNr);
		int p1;
		int p2;

		if (!entity.isSleeping()) {
			Kart k = null;
			if (entity.getType() == 0)
				k = (Kart) entity;

			Vector3D[] kbb = entity.getBoundingBox();
			Vector3D kartPos = new Vector3D(entity.getPosition());

			Vector3D dist = new Vector3D(); // ermittle richtiges Segment als das vorherige oder nachfolgende des besten Kandidaten

			if (nearestPoint == 0) nearestPoint = 1;
			if (nearestPoint >= (sc.iPoints.length-1)) nearestPoint = sc.iPoints.length - 2;

			p1 = nearestPoint - 1;
			if (p1 < 0) p1 = 0;
			else if (p1 > sc.iPoints.length - 1) p1 = sc.iPoints.length-1;
			dist.set(kartPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			p2 = nearestPoint + 1;
			if (p2 > sc.iPoints.length - 1)
				p2 = sc.iPoints.length-1;
			else if (p2 < 0) p2 += sc.iPoints.length - 1;
			dist.set(kartPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2)
				p1 = nearestPoint;
			else
				p2 = nearestPoint;

			Vector3D vP1L = null, vP1R = null, vNL = null, vNR = null;

			vP1L = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1], sc.leftSideVertices[p1 * 2 * 3 + 2]);
			Vector3D vP2L = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1], sc.leftSideVertices[p2 * 2 * 3 + 2]);
			vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0f, 1.0f, 0.0f)));
			for (int i = 0; i < 4; i++) {
				Vector3D vKP = new Vector3D(kbb[4 + i]);
				float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
				Vector3D.sub(sc.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 0;
				}
			}

			vP1R = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3], sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
			Vector3D vP2R = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3], sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
			vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0f, 1.0f, 0.0f)));
			for (int i = 0; i < 4; i++) {
				Vector3D vKP = new Vector3D(kbb[4 + i]);
				float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
				Vector3D.sub(sc.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 1;
				}
			}
		}

		return -1;
	}
	/**
	 * updates actPos of a kart. Necessary for AI based rank calculation.
	 *
	 * @param kart to check the position of
	 * @param nearestPoint the point of the path the kart is nearest to: [0] iPoint index, [1] shortcut number (0 = no shortcut)
	 */
	private void checkRaceState(Kart kart, int[] nearestPoint) {
		if (nearestPoint[1]==0) {
			if (nearestPoint[0] < 3 && kart.nearestPoint[0] > m_Track.iPoints.length - 1 - 3) kart.lap++;
			if (nearestPoint[0] > m_Track.iPoints.length - 1 - 3 && kart.nearestPoint[0] < 3) kart.lap--;
			kart.actPos = kart.lap * m_Track.iPoints.length + nearestPoint[0];
		} else {
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1]-1);
			kart.actPos = kart.lap * m_Track.iPoints.length + sc.startPoints[0] + nearestPoint[0]*(sc.endPoints[0]-sc.startPoints[0])/sc.iPoints.length;
		}

		if (kart.actPos>kart.bestPos) kart.bestPos = kart.actPos;
		kart.nearestPoint = nearestPoint;
	}
	/**
	 * Checks whether p lies inside the triangle A, B, C, projected onto the x/z plane.
	 */

	private boolean triangleCheck(Vector3D A, Vector3D B, Vector3D C, Vector3D p) {
		tc_trA.set(A.getx(), 0, A.getz());
		tc_trB.set(B.getx(), 0, B.getz());
		tc_trC.set(C.getx(), 0, C.getz());
		tc_trp.set(p.getx(), 0, p.getz());

		v0.set(tc_trC);
		v0.sub(tc_trA);
		v1.set(tc_trB);
		v1.sub(tc_trA);
		v2.set(tc_trp);
		v2.sub(tc_trA);

		// Compute dot products
		float dot00 = Vector3D.dotProduct(v0, v0);
		float dot01 = Vector3D.dotProduct(v0, v1);
		float dot02 = Vector3D.dotProduct(v0, v2);
		float dot11 = Vector3D.dotProduct(v1, v1);
		float dot12 = Vector3D.dotProduct(v1, v2);

		// Compute barycentric coordinates
		float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
		float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
		float v = (dot00 * dot12 - dot01 * dot02) * invDenom;

		// Check if point is in triangle
		return (u > 0) && (v > 0) && (u + v < 1);
	}
}
