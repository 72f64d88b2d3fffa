public class RaceManager {
	public Track m_Track;

	int[] nearestPoint;

	Vector3D ckgl_kartPos;
	Vector3D[] ckgl_v;
	Vector3D ckgl_P1, ckgl_P2, ckgl_P3;

	private float checkGroundLevel(Vector3D slope, Vector3D kartPos,
			int[] nearestPoint) {
		// Set position
		ckgl_kartPos.set(kartPos);

		float h = 0, D, X, Z, X1, Y1, Z1, X2, Y2, Z2, X3, Y3, Z3, a, b, c, d = 10f;
		int d1 = 0, d2 = 0, d3 = 0, prev, prevprev, next, nextnext;
		boolean chk;

		// Check on road or on shortcut
		if (nearestPoint[1] == 0) {

			if (nearestPoint[0] == 0)
				prev = m_Track.iPoints.length - 1;
			else
				prev = nearestPoint[0] - 1;
			if (prev == 0)
				prevprev = m_Track.iPoints.length - 1;
			else
				prevprev = prev - 1;

			if (nearestPoint[0] == m_Track.iPoints.length - 1)
				next = 0;
			else
				next = nearestPoint[0] + 1;
			if (next == m_Track.iPoints.length - 1)
				nextnext = 0;
			else
				nextnext = next + 1;
			try {
				// ON ROAD
				ckgl_v[0].set(m_Track.roadVertices[prevprev * 2 * 3 + 0],
						m_Track.roadVertices[prevprev * 2 * 3 + 1],
						m_Track.roadVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[1].set(
						m_Track.roadVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.roadVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.roadVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[2].set(m_Track.roadVertices[prev * 2 * 3 + 0],
						m_Track.roadVertices[prev * 2 * 3 + 1],
						m_Track.roadVertices[prev * 2 * 3 + 2]);
				ckgl_v[3].set(
						m_Track.roadVertices[prev * 2 * 3 + 0 + 3],
						m_Track.roadVertices[prev * 2 * 3 + 1 + 3],
						m_Track.roadVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[4].set(
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 0],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[5].set(m_Track.roadVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[6].set(m_Track.roadVertices[next * 2 * 3 + 0],
						m_Track.roadVertices[next * 2 * 3 + 1],
						m_Track.roadVertices[next * 2 * 3 + 2]);
				ckgl_v[7].set(m_Track.roadVertices[next * 2 * 3 + 0 + 3],
						m_Track.roadVertices[next * 2 * 3 + 1 + 3],
						m_Track.roadVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[8].set(m_Track.roadVertices[nextnext * 2 * 3 + 0],
						m_Track.roadVertices[nextnext * 2 * 3 + 1],
						m_Track.roadVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[9].set(m_Track.roadVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.roadVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.roadVertices[nextnext * 2 * 3 + 2 + 3]);
				// LEFT
				ckgl_v[10].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 1],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[11].set(
						m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[12].set(m_Track.leftSideVertices[prev * 2 * 3 + 0],
						m_Track.leftSideVertices[prev * 2 * 3 + 1],
						m_Track.leftSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[13].set(
						m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[14].set(m_Track.leftSideVertices[nearestPoint[0] * 2
						* 3 + 0],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[15].set(m_Track.leftSideVertices[nearestPoint[0] * 2
						* 3 + 0 + 3],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1
								+ 3],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2
								+ 3]);
				ckgl_v[16].set(m_Track.leftSideVertices[next * 2 * 3 + 0],
						m_Track.leftSideVertices[next * 2 * 3 + 1],
						m_Track.leftSideVertices[next * 2 * 3 + 2]);
				ckgl_v[17].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[next * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[18].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 1],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[19].set(
						m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
				// RIGHT
				ckgl_v[20].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 1],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[21].set(
						m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[22].set(m_Track.rightSideVertices[prev * 2 * 3 + 0],
						m_Track.rightSideVertices[prev * 2 * 3 + 1],
						m_Track.rightSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[23].set(
						m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[24].set(m_Track.rightSideVertices[nearestPoint[0] * 2
						* 3 + 0],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[25].set(m_Track.rightSideVertices[nearestPoint[0] * 2
						* 3 + 0 + 3],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1
								+ 3],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2
								+ 3]);
				ckgl_v[26].set(m_Track.rightSideVertices[next * 2 * 3 + 0],
						m_Track.rightSideVertices[next * 2 * 3 + 1],
						m_Track.rightSideVertices[next * 2 * 3 + 2]);
				ckgl_v[27].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[next * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[28].set(
						m_Track.rightSideVertices[nextnext * 2 * 3 + 0],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 1],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[29].set(
						m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
			} catch (Exception ex) {
				System.out.println("Exception in ground checking at "
						+ kartPos);
				return 0f;
			}
		} else {
			// Shortcut
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray
					.elementAt(nearestPoint[1] - 1);

			if (nearestPoint[0] == 0)
				prev = 0;
			else
				prev = nearestPoint[0] - 1;
			if (prev == 0)
				prevprev = 0;
			else
				prevprev = prev - 1;

			if (nearestPoint[0] >= sc.iPoints.length - 1)
				next = sc.iPoints.length - 1;
			else
				next = nearestPoint[0] + 1;
			if (next == sc.iPoints.length - 1)
				nextnext = sc.iPoints.length - 1;
			else
				nextnext = next + 1;
			try {
				// ON ROAD
				ckgl_v[0].set(sc.roadVertices[prevprev * 2 * 3 + 0],
						sc.roadVertices[prevprev * 2 * 3 + 1],
						sc.roadVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[1].set(sc.roadVertices[prevprev * 2 * 3 + 0 + 3],
						sc.roadVertices[prevprev * 2 * 3 + 1 + 3],
						sc.roadVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[2].set(sc.roadVertices[prev * 2 * 3 + 0],
						sc.roadVertices[prev * 2 * 3 + 1],
						sc.roadVertices[prev * 2 * 3 + 2]);
				ckgl_v[3].set(sc.roadVertices[prev * 2 * 3 + 0 + 3],
						sc.roadVertices[prev * 2 * 3 + 1 + 3],
						sc.roadVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[4].set(
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 0],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[5].set(
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 0 + 3],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[6].set(sc.roadVertices[next * 2 * 3 + 0],
						sc.roadVertices[next * 2 * 3 + 1],
						sc.roadVertices[next * 2 * 3 + 2]);
				ckgl_v[7].set(sc.roadVertices[next * 2 * 3 + 0 + 3],
						sc.roadVertices[next * 2 * 3 + 1 + 3],
						sc.roadVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[8].set(sc.roadVertices[nextnext * 2 * 3 + 0],
						sc.roadVertices[nextnext * 2 * 3 + 1],
						sc.roadVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[9].set(sc.roadVertices[nextnext * 2 * 3 + 0 + 3],
						sc.roadVertices[nextnext * 2 * 3 + 1 + 3],
						sc.roadVertices[nextnext * 2 * 3 + 2 + 3]);
				// LEFT
				ckgl_v[10].set(sc.leftSideVertices[prevprev * 2 * 3 + 0],
						sc.leftSideVertices[prevprev * 2 * 3 + 1],
						sc.leftSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[11].set(sc.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
						sc.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
						sc.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[12].set(sc.leftSideVertices[prev * 2 * 3 + 0],
						sc.leftSideVertices[prev * 2 * 3 + 1],
						sc.leftSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[13].set(sc.leftSideVertices[prev * 2 * 3 + 0 + 3],
						sc.leftSideVertices[prev * 2 * 3 + 1 + 3],
						sc.leftSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[14].set(
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[15].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[16].set(sc.leftSideVertices[next * 2 * 3 + 0],
						sc.leftSideVertices[next * 2 * 3 + 1],
						sc.leftSideVertices[next * 2 * 3 + 2]);
				ckgl_v[17].set(sc.leftSideVertices[next * 2 * 3 + 0 + 3],
						sc.leftSideVertices[next * 2 * 3 + 1 + 3],
						sc.leftSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[18].set(sc.leftSideVertices[nextnext * 2 * 3 + 0],
						sc.leftSideVertices[nextnext * 2 * 3 + 1],
						sc.leftSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[19].set(sc.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
						sc.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
						sc.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
				// RIGHT
				ckgl_v[20].set(sc.rightSideVertices[prevprev * 2 * 3 + 0],
						sc.rightSideVertices[prevprev * 2 * 3 + 1],
						sc.rightSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[21].set(sc.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
						sc.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
						sc.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[22].set(sc.rightSideVertices[prev * 2 * 3 + 0],
						sc.rightSideVertices[prev * 2 * 3 + 1],
						sc.rightSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[23].set(sc.rightSideVertices[prev * 2 * 3 + 0 + 3],
						sc.rightSideVertices[prev * 2 * 3 + 1 + 3],
						sc.rightSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[24].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3
						+ 0],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[25].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[26].set(sc.rightSideVertices[next * 2 * 3 + 0],
						sc.rightSideVertices[next * 2 * 3 + 1],
						sc.rightSideVertices[next * 2 * 3 + 2]);
				ckgl_v[27].set(sc.rightSideVertices[next * 2 * 3 + 0 + 3],
						sc.rightSideVertices[next * 2 * 3 + 1 + 3],
						sc.rightSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[28].set(sc.rightSideVertices[nextnext * 2 * 3 + 0],
						sc.rightSideVertices[nextnext * 2 * 3 + 1],
						sc.rightSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[29].set(sc.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
						sc.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
						sc.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
			} catch (Exception ex) {
				System.out.println("Exception in shortcut ground checking at "
						+ kartPos);
				return 0f;
			}
		}

		// Check with triangles if nearest point is over
		chk = false;
		for (int i = 0; i < ckgl_v.length - 2; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;

			if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				chk = true;
				break;
			}
			if (i == 7)
				i = 10;
			if (i == 17)
				i = 20;
		}

		// WorkAround: check surrounding roads if not found
		if (chk == false && nearestPoint[1] == 1) {
			int tmp[] = new int[2];
			tmp = checkNearestPoint(ckgl_kartPos);
			if (tmp[0] == 0)
				prev = m_Track.iPoints.length - 1;
			else
				prev = tmp[0] - 1;
			if (prev == 0)
				prevprev = m_Track.iPoints.length - 1;
			else
				prevprev = prev - 1;

			if (tmp[0] == m_Track.iPoints.length - 1)
				next = 0;
			else
				next = tmp[0] + 1;
			if (next == m_Track.iPoints.length - 1)
				nextnext = 0;
			else
				nextnext = next + 1;
			// ON ROAD
			ckgl_v[0].set(m_Track.roadVertices[prevprev * 2 * 3 + 0],
					m_Track.roadVertices[prevprev * 2 * 3 + 1],
					m_Track.roadVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(m_Track.roadVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.roadVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.roadVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(m_Track.roadVertices[prev * 2 * 3 + 0],
					m_Track.roadVertices[prev * 2 * 3 + 1],
					m_Track.roadVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(m_Track.roadVertices[prev * 2 * 3 + 0 + 3],
					m_Track.roadVertices[prev * 2 * 3 + 1 + 3],
					m_Track.roadVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[4].set(m_Track.roadVertices[tmp[0] * 2 * 3 + 0],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 1],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[5].set(m_Track.roadVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[6].set(m_Track.roadVertices[next * 2 * 3 + 0],
					m_Track.roadVertices[next * 2 * 3 + 1],
					m_Track.roadVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(m_Track.roadVertices[next * 2 * 3 + 0 + 3],
					m_Track.roadVertices[next * 2 * 3 + 1 + 3],
					m_Track.roadVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(m_Track.roadVertices[nextnext * 2 * 3 + 0],
					m_Track.roadVertices[nextnext * 2 * 3 + 1],
					m_Track.roadVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(m_Track.roadVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.roadVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.roadVertices[nextnext * 2 * 3 + 2 + 3]);
			// LEFT
			ckgl_v[10].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 1],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(m_Track.leftSideVertices[prev * 2 * 3 + 0],
					m_Track.leftSideVertices[prev * 2 * 3 + 1],
					m_Track.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[14].set(m_Track.leftSideVertices[tmp[0] * 2 * 3 + 0],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 1],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[15].set(m_Track.leftSideVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[16].set(m_Track.leftSideVertices[next * 2 * 3 + 0],
					m_Track.leftSideVertices[next * 2 * 3 + 1],
					m_Track.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[next * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 1],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(
					m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			// RIGHT
			ckgl_v[20].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 1],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[21].set(
					m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[22].set(m_Track.rightSideVertices[prev * 2 * 3 + 0],
					m_Track.rightSideVertices[prev * 2 * 3 + 1],
					m_Track.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[23].set(m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[24].set(m_Track.rightSideVertices[tmp[0] * 2 * 3 + 0],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 1],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[25].set(
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[26].set(m_Track.rightSideVertices[next * 2 * 3 + 0],
					m_Track.rightSideVertices[next * 2 * 3 + 1],
					m_Track.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[27].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[next * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[28].set(
					m_Track.rightSideVertices[nextnext * 2 * 3 + 0],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 1],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[29].set(
					m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);

			for (int i = 0; i < ckgl_v.length - 2; i++) {
				d1 = i;
				d2 = i + 1;
				d3 = i + 2;

				if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
					chk = true;
					break;
				}
				if (i == 7)
					i = 10;
				if (i == 17)
					i = 20;
			}
		}

		// WorkAround 2: Get the 3 closest points on the left side and on the
		// right side, and build the triangle from the side with the closest
		// point
		if (!chk) {

			// LEFT
			float dista1 = 10000000f, dista2 = 10000000f, dista3 = 10000000f;
			int a1 = 0, a2 = 0, a3 = 0;
			float dista;
			for (int i = ckgl_v.length / 3; i < 2 * (ckgl_v.length / 3); i++) {
				dista = Vector3D.sub(kartPos, ckgl_v[i]).length();
				if (dista < dista1) {
					a3 = a2;
					a2 = a1;
					a1 = i;
					dista3 = dista2;
					dista2 = dista1;
					dista1 = dista;
				} else if (dista < dista2) {
					a3 = a2;
					a2 = i;
					dista3 = dista2;
					dista2 = dista;
				} else if (dista < dista3) {
					a3 = i;
					dista3 = dista;
				}
			}
			// RIGHT
			float distb1 = 10000000f, distb2 = 10000000f, distb3 = 10000000f;
			int b1 = 0, b2 = 0, b3 = 0;
			for (int i = 2 * (ckgl_v.length / 3); i < ckgl_v.length; i++) {
				dista = Vector3D.sub(kartPos, ckgl_v[i]).length();
				if (dista < distb1) {
					b3 = b2;
					b2 = b1;
					b1 = i;
					distb3 = distb2;
					distb2 = distb1;
					distb1 = dista;
				} else if (dista < distb2) {
					b3 = b2;
					b2 = i;
					distb3 = distb2;
					distb2 = dista;
				} else if (dista < distb3) {
					b3 = i;
					distb3 = dista;
				}
			}

			// A or B, Left or Right, better ?
			if (dista1 > distb1) {
				d1 = b1;
				d2 = b2;
				d3 = b3;
			} else {
				d1 = a1;
				d2 = a2;
				d3 = a3;
			}
		}

		// Get the points of the chosen triangle
		X = ckgl_kartPos.getx();
		Z = ckgl_kartPos.getz();

		Y1 = ckgl_v[d1].gety();
		Y2 = ckgl_v[d2].gety();
		Y3 = ckgl_v[d3].gety();

		X1 = ckgl_v[d1].getx();
		X2 = ckgl_v[d2].getx();
		X3 = ckgl_v[d3].getx();
		Z1 = ckgl_v[d1].getz();
		Z2 = ckgl_v[d2].getz();
		Z3 = ckgl_v[d3].getz();

		// Calculate the value of Y with the formula
		// ax + by +cz +d = 0
		Vector3D planeNorm = null;
		if (slope != null)
			planeNorm = new Vector3D();
		if (Y1 == Y2 && Y2 == Y3) {
			h = Y1;
			if (slope != null)
				planeNorm.sety(1f);
		} else {
			boolean risen = false;
			d = 10f;
			D = X1 * Y2 * Z3 + X2 * Y3 * Z1 + X3 * Y1 * Z2 - X2 * Y1 * Z3 - X1
					* Y3 * Z2 - X3 * Y2 * Z1;

			// Degenerate determinant: shift the points up by one and retry
			if (D == 0f) {
				Y1++;
				Y2++;
				Y3++;

				D = X1 * Y2 * Z3 + X2 * Y3 * Z1 + X3 * Y1 * Z2 - X2 * Y1 * Z3
						- X1 * Y3 * Z2 - X3 * Y2 * Z1;
				risen = true;
			}

			a = (-d / D)
					* (Y2 * Z3 + Y3 * Z1 + Y1 * Z2 - Y1 * Z3 - Y3 * Z2 - Y2
							* Z1);
			b = (-d / D)
					* (X1 * Z3 + X2 * Z1 + X3 * Z2 - X2 * Z3 - X1 * Z2 - X3
							* Z1);
			c = (-d / D)
					* (X1 * Y2 + X2 * Y3 + X3 * Y1 - X2 * Y1 - X1 * Y3 - X3
							* Y2);

			h = -(a * X + c * Z + d) / b;

			if (risen)
				h--;

			// NORMAL FROM PLANE MATH
			if (slope != null) {
				ckgl_P1.set(X1, Y1, Z1);
				ckgl_P2.set(X2, Y2, Z2);
				ckgl_P3.set(X3, Y3, Z3);

				planeNorm = Vector3D.crossProduct(Vector3D.sub(ckgl_P2, ckgl_P1), Vector3D
						.sub(ckgl_P3, ckgl_P1));
				planeNorm.normalize();
				if (planeNorm.gety() < 0f)
					planeNorm.reverse();
			}
		}
		if (Float.isNaN(h) || Float.isInfinite(h)) {
			h = 0f;
			System.out.println("ERROR in check ground at " + kartPos);
		}
		if (chk) {
			if (slope != null)
				slope.set(planeNorm);
		} else {
			return kartPos.gety();
		}
		return h;
	}
}
