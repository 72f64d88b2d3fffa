public class RaceManager {
	
	public Track m_Track;
	
	int[] nearestPoint;
	
	/**
	 * int nearestPoint[]
	 * [0] nearest trackpoint index
	 * [1] 0 for main trackpoints, otherwise shortcut index + 1
	 * 
	 * @param pos kart position
	 * @param nearestPoint nearest point of the kart
	 * @return 0 if on the left roadside, 1 if on the right roadside, -1 if on neither
	 */
	Vector3D ckgl_kartPos;
	Vector3D ckgl_v[];
	private int checkIfOnRoadside(Vector3D pos, int nearestPoint[]) {
		//KART'S ALGAE CHECK
		ckgl_kartPos.set(pos);
		int next, prev, nextnext, prevprev;
		int retVal = -1;
		
		if (nearestPoint[1] == 0) {
			prev = nearestPoint[0] == 0 ? m_Track.iPoints.length - 1 : nearestPoint[0] - 1;
			prevprev = prev == 0 ? m_Track.iPoints.length - 1 : prev -1;
			
			next = nearestPoint[0] == m_Track.iPoints.length - 1 ? 0 : nearestPoint[0] + 1;
			nextnext = next == m_Track.iPoints.length - 1 ? 0 : next + 1;
			
			ckgl_v[0].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0], m_Track.leftSideVertices[prevprev * 2 * 3 + 1], m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3], m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3], m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(m_Track.leftSideVertices[prev * 2 * 3 + 0], m_Track.leftSideVertices[prev * 2 * 3 + 1], m_Track.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3], m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3], m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[4].set(m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 0], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[5].set(m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[6].set(m_Track.leftSideVertices[next * 2 * 3 + 0], m_Track.leftSideVertices[next * 2 * 3 + 1], m_Track.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3], m_Track.leftSideVertices[next * 2 * 3 + 1 + 3], m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0], m_Track.leftSideVertices[nextnext * 2 * 3 + 1], m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3], m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3], m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			
			ckgl_v[10].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0], m_Track.rightSideVertices[prevprev * 2 * 3 + 1], m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3], m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3], m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(m_Track.rightSideVertices[prev * 2 * 3 + 0], m_Track.rightSideVertices[prev * 2 * 3 + 1], m_Track.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3], m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3], m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[14].set(m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 0], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[15].set(m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[16].set(m_Track.rightSideVertices[next * 2 * 3 + 0], m_Track.rightSideVertices[next * 2 * 3 + 1], m_Track.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3], m_Track.rightSideVertices[next * 2 * 3 + 1 + 3], m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(m_Track.rightSideVertices[nextnext * 2 * 3 + 0], m_Track.rightSideVertices[nextnext * 2 * 3 + 1], m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3], m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3], m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
		} else {
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
			
			prev = nearestPoint[0] == 0 ? 0 : nearestPoint[0] - 1;
			prevprev = prev == 0 ? 0 : prev -1;
			
			next = nearestPoint[0] >= sc.iPoints.length - 1 ? sc.iPoints.length - 1 : nearestPoint[0] + 1;
			nextnext = next == sc.iPoints.length - 1 ? sc.iPoints.length - 1 : next + 1;
			
			ckgl_v[0].set(sc.leftSideVertices[prevprev * 2 * 3 + 0], sc.leftSideVertices[prevprev * 2 * 3 + 1], sc.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(sc.leftSideVertices[prevprev * 2 * 3 + 0 + 3], sc.leftSideVertices[prevprev * 2 * 3 + 1 + 3], sc.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(sc.leftSideVertices[prev * 2 * 3 + 0], sc.leftSideVertices[prev * 2 * 3 + 1], sc.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(sc.leftSideVertices[prev * 2 * 3 + 0 + 3], sc.leftSideVertices[prev * 2 * 3 + 1 + 3], sc.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[4].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[5].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[6].set(sc.leftSideVertices[next * 2 * 3 + 0], sc.leftSideVertices[next * 2 * 3 + 1], sc.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(sc.leftSideVertices[next * 2 * 3 + 0 + 3], sc.leftSideVertices[next * 2 * 3 + 1 + 3], sc.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(sc.leftSideVertices[nextnext * 2 * 3 + 0], sc.leftSideVertices[nextnext * 2 * 3 + 1], sc.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(sc.leftSideVertices[nextnext * 2 * 3 + 0 + 3], sc.leftSideVertices[nextnext * 2 * 3 + 1 + 3], sc.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			
			ckgl_v[10].set(sc.rightSideVertices[prevprev * 2 * 3 + 0], sc.rightSideVertices[prevprev * 2 * 3 + 1], sc.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(sc.rightSideVertices[prevprev * 2 * 3 + 0 + 3], sc.rightSideVertices[prevprev * 2 * 3 + 1 + 3], sc.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(sc.rightSideVertices[prev * 2 * 3 + 0], sc.rightSideVertices[prev * 2 * 3 + 1], sc.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(sc.rightSideVertices[prev * 2 * 3 + 0 + 3], sc.rightSideVertices[prev * 2 * 3 + 1 + 3], sc.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[14].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 0], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[15].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[16].set(sc.rightSideVertices[next * 2 * 3 + 0], sc.rightSideVertices[next * 2 * 3 + 1], sc.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(sc.rightSideVertices[next * 2 * 3 + 0 + 3], sc.rightSideVertices[next * 2 * 3 + 1 + 3], sc.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(sc.rightSideVertices[nextnext * 2 * 3 + 0], sc.rightSideVertices[nextnext * 2 * 3 + 1], sc.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(sc.rightSideVertices[nextnext * 2 * 3 + 0 + 3], sc.rightSideVertices[nextnext * 2 * 3 + 1 + 3], sc.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
		}
		
		int d1 = 0, d2 = 0, d3 = 0;
		
		for (int i = 0; i < ckgl_v.length - 2 - 10; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;
			if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				retVal = i < 10 ? 0 : 1;
				break;
			}
			//skip the triangles joining the left and the right side
			if (i == 7) i = 10;
		}
		
		return retVal;
	}

}
