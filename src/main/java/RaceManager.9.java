public class RaceManager {
	public Track m_Track;
	public Kart[] m_Karts;
	int[] nearestPoint;

	public static Vector3D sv_p = new Vector3D();
	Vector3D cnpDist;

	/** Checks active item collisions */
	private void checkActiveItemCollisions(OnRoadElement dynamicItems, int[] nearestPoint) {
		Vector3D itemPos = new Vector3D(dynamicItems.getPosition());
		Vector3D dist = new Vector3D();
		float ccDist = 20;

		if (nearestPoint[1] == 0) { // if it isn't additional map part

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 += m_Track.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > m_Track.iPoints.length - 1) {
				p2 -= (m_Track.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0],
					m_Track.leftSideVertices[p1 * 2 * 3 + 1], m_Track.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
					m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			if (dot < ccDist) {
				// Reflect the item's direction off the side
				Vector3D r = dynamicItems.getDirection();
				dynamicItems.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItems.updateDirection(r);
				return;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItems.getDirection();
				dynamicItems.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItems.updateDirection(r);
				return;
			}

		} else { // if the item is on a shortcut

			// DETERMINE THE NEAREST POINT //
			float minLen = 1.0E9f;
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(itemPos);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint[0] = i;
						nearestPoint[1] = j + 1;
					}
				}
			}
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);

			if (nearestPoint[0] == 0) {
				nearestPoint[0] = 1;
			}
			if (nearestPoint[0] >= sc.iPoints.length - 1) {
				nearestPoint[0] = sc.iPoints.length - 2;
			}

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 = 0;
			} else if (p1 > sc.iPoints.length - 1) {
				p1 = sc.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > sc.iPoints.length - 1) {
				p2 = sc.iPoints.length - 1;
			} else if (p2 < 0) {
				p2 += (sc.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
					sc.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
					sc.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItems.getDirection();
				dynamicItems.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItems.updateDirection(r);
				return;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItems.getDirection();
				dynamicItems.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItems.updateDirection(r);
				return;
			}

		}

	}

	/** Checks if camera is inside the track elements */
	private boolean checkCameraCollisions() {
		Vector3D itemPos = new Vector3D(sv_p);
		Vector3D dist = new Vector3D();
		int[] nearestPoint = checkNearestPoint(sv_p);
		float ccDist = 20 * Track.mScale;

		if (nearestPoint[1] == 0 && m_Karts[0].isOnShortcut == false) { // if it isn't additional map part

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 += m_Track.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > m_Track.iPoints.length - 1) {
				p2 -= (m_Track.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0],
					m_Track.leftSideVertices[p1 * 2 * 3 + 1], m_Track.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
					m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			if (dot < ccDist && vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth / 2.0F) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			if (dot < ccDist && vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth / 2.0F) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

		} else { // if a kart is on shortcut

			// DETERMINE THE NEAREST POINT //
			float minLen = 1.0E9f;
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(itemPos);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint[0] = i;
						nearestPoint[1] = j + 1;
					}
				}
			}
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);

			if (nearestPoint[0] == 0) {
				nearestPoint[0] = 1;
			}
			if (nearestPoint[0] >= sc.iPoints.length - 1) {
				nearestPoint[0] = sc.iPoints.length - 2;
			}

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 = 0;
			} else if (p1 > sc.iPoints.length - 1) {
				p1 = sc.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > sc.iPoints.length - 1) {
				p2 = sc.iPoints.length - 1;
			} else if (p2 < 0) {
				p2 += (sc.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
					sc.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
					sc.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

		}
		return false;
	}

	/** Updates ground level of the item */
	private void updateLevel(OnRoadElement items, int[] nearestPoint) {
		items.setGroundLevel(checkGroundLevel(null, items.getPosition(), nearestPoint));
	}

	/** Returns the nearest point to the given position. */
	private int[] checkNearestPoint(Vector3D position) {
		Vector3D dist = new Vector3D();
		dist.set(position);
		dist.sub(m_Track.iPoints[0]);
		float minLen = 1.0E9f;
		int nearestPoint = 0;
		int nearestPart = -1;

		for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
			dist.set(position);
			dist.sub(m_Track.iPoints[i]);
			float len = dist.quaterLength();
			if (len < minLen) {
				minLen = len;
				nearestPoint = i;
				nearestPart = 0;
			}
		}

		for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
			for (int i = 0; i < sc.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(sc.iPoints[i]);
				float len = cnpDist.quaterLength();
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
					nearestPart = j + 1;
				}
			}
		}

		if (nearestPart == -1) {
			System.out.println("Wrong Nearest Part!");
			nearestPart = 0;
			nearestPoint = 0;
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[0]);
			minLen = cnpDist.quaterLength();
			for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(m_Track.iPoints[i]);
				float len = cnpDist.quaterLength();
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
				}
			}
		}

		int[] tmp = new int[2];
		tmp[0] = nearestPoint;
		tmp[1] = nearestPart;
		return tmp;
	}

	/** Returns the nearest point to the given entity and updates its shortcut state. */
	private int[] checkNearestPointEx(PhysicalEntity entity) {
		Vector3D position = entity.getPosition();
		Kart k = entity.getType()== 0 ? (Kart) entity : null;
		float minLen = 190000000.0f;
		int nearestPoint = 0;
		int nearestPart = -1;
		int[] tmpNearest = new int[2];

		for (int i = 0; i < m_Track.iPoints.length - 1; i++) {
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[i]);
			float len = cnpDist.quaterLength();
			if (len < minLen) {
				minLen = len;
				nearestPoint = i;
				nearestPart = 0;
			}
		}
		int roadNearestPoint = nearestPoint;

		if (!entity.isOnShortcut) {
			boolean closeToShortcut = false;
 
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);

				// Check if kart is near shortcut entrance
				if ((roadNearestPoint >= sc.startPoints[0]) && (roadNearestPoint <= sc.startPoints[3])
						|| (roadNearestPoint >= sc.endPoints[0]) && (roadNearestPoint <= sc.endPoints[3])) {

					for (int i = 0; i < sc.iPoints.length - 1; i++) {
						cnpDist.set(position);
						cnpDist.sub(sc.iPoints[i]);
						float len = cnpDist.quaterLength();
						if (len < minLen) {
							minLen = len;
							nearestPoint = i;
							nearestPart = j + 1;
						}
					}

					if (nearestPart != 0) {
						closeToShortcut = true;
					} else {
						tmpNearest[0] = roadNearestPoint;
						tmpNearest[1] = 0;
						if (checkIfOnRoadside(position, tmpNearest) == sc.startSide) {
							closeToShortcut = true;
						}
					}

					minLen = 1.9e9f;

					for (int i = 0; i < sc.iPoints.length - 1; i++) {
						cnpDist.set(position);
						cnpDist.sub(sc.iPoints[i]);
						float len = cnpDist.quaterLength();
						if (len < minLen) {
							minLen = len;
							nearestPoint = i;
							nearestPart = j + 1;
						}
					}

					int roadResult = checkMainRoadCollision(entity, roadNearestPoint, 30 * Track.mScale);
					int scResult = checkShortcutCollision(entity, nearestPoint, j);

					if ((roadResult > -1) && (scResult == -1) && (closeToShortcut)) {
						// Mark the entity as being on the shortcut
						entity.isOnShortcut = true;
						break;
					} else {
						nearestPart = 0;
						nearestPoint = roadNearestPoint;
					}
				}
			}

		} else {

			minLen = 1.9e9f;

			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);

				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(position);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint = i;
						nearestPart = j + 1;
					}
				}
			}

			// Check collision with the main road
			int mr = checkMainRoadCollision(entity, roadNearestPoint, 20 * Track.mScale);

			if (mr == -1) {
				// Return to the main road
				entity.isOnShortcut = false;
				nearestPart = 0;
				nearestPoint = roadNearestPoint;
			}
		}

		if (nearestPart == -1) {
			System.out.println("Wrong Nearest Part Ex!");
			nearestPart = 0;
			nearestPoint = 0;
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[0]);
			minLen = cnpDist.quaterLength();
			for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(m_Track.iPoints[i]);
				float len = cnpDist.quaterLength();
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
				}
			}

			entity.setPosition(m_Track.iPoints[nearestPoint]);
			entity.stopKart(0);
		}

		if (nearestPart == 0) {
			if (nearestPoint < 0) {
				nearestPoint = m_Track.iPoints.length - 1 + nearestPoint;
			} else if (nearestPoint > m_Track.iPoints.length - 1 - 1) {
				nearestPoint = nearestPoint - (m_Track.iPoints.length - 1);
			}

			entity.isOnShortcut = false;
		}

		int[] tmp = new int[2];
		tmp[0] = nearestPoint;
		tmp[1] = nearestPart;
		return tmp;
	}

}
