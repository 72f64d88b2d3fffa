public class RaceManager {
	public Track m_Track;

	private int mItemCollisionRadius;

	int[] nearestPoint;
	
	Vector3D ckgl_kartPos;
	Vector3D[] ckgl_v;
	
	private boolean checkRoadsideTriangeNr(Vector3D position, int[] nearestPoint, int[] surrPoints) {
		ckgl_kartPos.set(position);
		int ppprev = 0;
		
		if(nearestPoint[1] == 0) {
			int prev, prevprev;
			if(nearestPoint[0] == 0) {
				prev = 										// prev
						m_Track.iPoints.length - 1;
			} else {
				prev = nearestPoint[0] - 1;
			}
			if(prev == 0) {
				prevprev = 									// prev prev
						m_Track.iPoints.length - 1;	
			} else {
				prevprev = prev - 1;
			}
			{
				if(prevprev == 0) {
					ppprev = 									// prev prev prev
							m_Track.iPoints.length - 1;
				} else {
					ppprev = prevprev - 1;
				}
			}
			int next ,nextnext ,nnnext;
			if(nearestPoint[0] == m_Track.iPoints.length - 1) {
				next = 0;
			} else {
				next = nearestPoint[0] + 1;	//  next
			}
			if(next == m_Track.iPoints.length - 1) {
				nextnext = 0;
			} else {
				nextnext = next + 1;		//  next next
			}
			if(nextnext == m_Track.iPoints.length - 1) {
				nnnext = 0;
			} else {
				nnnext = nextnext + 1;		//  next next next
			}
				ckgl_v[0].set(m_Track.leftSideVertices[ppprev*2*3+0+0*3], m_Track.leftSideVertices[ppprev*2*3+1+0*3], m_Track.leftSideVertices[ppprev*2*3+2+0*3]);
				ckgl_v[1].set(m_Track.leftSideVertices[ppprev*2*3+0+1*3], m_Track.leftSideVertices[ppprev*2*3+1+1*3], m_Track.leftSideVertices[ppprev*2*3+2+1*3]);
				ckgl_v[2].set(m_Track.leftSideVertices[prevprev*2*3+0+0*3], m_Track.leftSideVertices[prevprev*2*3+1+0*3], m_Track.leftSideVertices[prevprev*2*3+2+0*3]);
				ckgl_v[3].set(m_Track.leftSideVertices[prevprev*2*3+0+1*3], m_Track.leftSideVertices[prevprev*2*3+1+1*3], m_Track.leftSideVertices[prevprev*2*3+2+1*3]);
				ckgl_v[4].set(m_Track.leftSideVertices[prev*2*3+0+0*3], m_Track.leftSideVertices[prev*2*3+1+0*3], m_Track.leftSideVertices[prev*2*3+2+0*3]);
				ckgl_v[5].set(m_Track.leftSideVertices[prev*2*3+0+1*3], m_Track.leftSideVertices[prev*2*3+1+1*3], m_Track.leftSideVertices[prev*2*3+2+1*3]);
				ckgl_v[6].set(m_Track.leftSideVertices[nearestPoint[0]*2*3+0+0*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+1+0*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+2+0*3]);
				ckgl_v[7].set(m_Track.leftSideVertices[nearestPoint[0]*2*3+0+1*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+1+1*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+2+1*3]);
				ckgl_v[8].set(m_Track.leftSideVertices[next*2*3+0+0*3], m_Track.leftSideVertices[next*2*3+1+0*3], m_Track.leftSideVertices[next*2*3+2+0*3]);
				ckgl_v[9].set(m_Track.leftSideVertices[next*2*3+0+1*3], m_Track.leftSideVertices[next*2*3+1+1*3], m_Track.leftSideVertices[next*2*3+2+1*3]);
				ckgl_v[10].set(m_Track.leftSideVertices[nextnext*2*3+0+0*3], m_Track.leftSideVertices[nextnext*2*3+1+0*3], m_Track.leftSideVertices[nextnext*2*3+2+0*3]);
				ckgl_v[11].set(m_Track.leftSideVertices[nextnext*2*3+0+1*3], m_Track.leftSideVertices[nextnext*2*3+1+1*3], m_Track.leftSideVertices[nextnext*2*3+2+1*3]);
				ckgl_v[12].set(m_Track.leftSideVertices[nnnext*2*3+0+0*3], m_Track.leftSideVertices[nnnext*2*3+1+0*3], m_Track.leftSideVertices[nnnext*2*3+2+0*3]);
				ckgl_v[13].set(m_Track.leftSideVertices[nnnext*2*3+0+1*3], m_Track.leftSideVertices[nnnext*2*3+1+1*3], m_Track.leftSideVertices[nnnext*2*3+2+1*3]);
				ckgl_v[14].set(m_Track.rightSideVertices[ppprev*2*3+0+0*3], m_Track.rightSideVertices[ppprev*2*3+1+0*3], m_Track.rightSideVertices[ppprev*2*3+2+0*3]);
				ckgl_v[15].set(m_Track.rightSideVertices[ppprev*2*3+0+1*3], m_Track.rightSideVertices[ppprev*2*3+1+1*3], m_Track.rightSideVertices[ppprev*2*3+2+1*3]);
				ckgl_v[16].set(m_Track.rightSideVertices[prevprev*2*3+0+0*3], m_Track.rightSideVertices[prevprev*2*3+1+0*3], m_Track.rightSideVertices[prevprev*2*3+2+0*3]);
				ckgl_v[17].set(m_Track.rightSideVertices[prevprev*2*3+0+1*3], m_Track.rightSideVertices[prevprev*2*3+1+1*3], m_Track.rightSideVertices[prevprev*2*3+2+1*3]);
				ckgl_v[18].set(m_Track.rightSideVertices[prev*2*3+0+0*3], m_Track.rightSideVertices[prev*2*3+1+0*3], m_Track.rightSideVertices[prev*2*3+2+0*3]);
				ckgl_v[19].set(m_Track.rightSideVertices[prev*2*3+0+1*3], m_Track.rightSideVertices[prev*2*3+1+1*3], m_Track.rightSideVertices[prev*2*3+2+1*3]);
				ckgl_v[20].set(m_Track.rightSideVertices[nearestPoint[0]*2*3+0+0*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+1+0*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+2+0*3]);
				ckgl_v[21].set(m_Track.rightSideVertices[nearestPoint[0]*2*3+0+1*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+1+1*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+2+1*3]);
				ckgl_v[22].set(m_Track.rightSideVertices[next*2*3+0+0*3], m_Track.rightSideVertices[next*2*3+1+0*3], m_Track.rightSideVertices[next*2*3+2+0*3]);
				ckgl_v[23].set(m_Track.rightSideVertices[next*2*3+0+1*3], m_Track.rightSideVertices[next*2*3+1+1*3], m_Track.rightSideVertices[next*2*3+2+1*3]);
				ckgl_v[24].set(m_Track.rightSideVertices[nextnext*2*3+0+0*3], m_Track.rightSideVertices[nextnext*2*3+1+0*3], m_Track.rightSideVertices[nextnext*2*3+2+0*3]);
				ckgl_v[25].set(m_Track.rightSideVertices[nextnext*2*3+0+1*3], m_Track.rightSideVertices[nextnext*2*3+1+1*3], m_Track.rightSideVertices[nextnext*2*3+2+1*3]);
				ckgl_v[26].set(m_Track.rightSideVertices[nnnext*2*3+0+0*3], m_Track.rightSideVertices[nnnext*2*3+1+0*3], m_Track.rightSideVertices[nnnext*2*3+2+0*3]);
				ckgl_v[27].set(m_Track.rightSideVertices[nnnext*2*3+0+1*3], m_Track.rightSideVertices[nnnext*2*3+1+1*3], m_Track.rightSideVertices[nnnext*2*3+2+1*3]);
		} else {
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
			
			int prev, prevprev;
			if(nearestPoint[0] == 0) {
				prev = 0;
			} else {
				prev = nearestPoint[0] - 1;
			}
			if(prev == 0) {
				prevprev = 0;
			} else {
				prevprev = prev - 1;
			}
			
			int next ,nextnext;
			if(nearestPoint[0] >= sc.iPoints.length - 1) {
				next = sc.iPoints.length - 1;
			} else {
				next = nearestPoint[0] + 1;
			}
			if(next == sc.iPoints.length - 1) {
				nextnext = sc.iPoints.length - 1;
			} else {
				nextnext = next + 1;
			}
			
			ckgl_v[0].set(sc.leftSideVertices[prevprev*2*3+0+0*3], sc.leftSideVertices[prevprev*2*3+1+0*3], sc.leftSideVertices[prevprev*2*3+2+0*3]);
			ckgl_v[1].set(sc.leftSideVertices[prevprev*2*3+0+1*3], sc.leftSideVertices[prevprev*2*3+1+1*3], sc.leftSideVertices[prevprev*2*3+2+1*3]);
			ckgl_v[2].set(sc.leftSideVertices[prev*2*3+0+0*3], sc.leftSideVertices[prev*2*3+1+0*3], sc.leftSideVertices[prev*2*3+2+0*3]);
			ckgl_v[3].set(sc.leftSideVertices[prev*2*3+0+1*3], sc.leftSideVertices[prev*2*3+1+1*3], sc.leftSideVertices[prev*2*3+2+1*3]);
			ckgl_v[4].set(sc.leftSideVertices[nearestPoint[0]*2*3+0+0*3], sc.leftSideVertices[nearestPoint[0]*2*3+1+0*3], sc.leftSideVertices[nearestPoint[0]*2*3+2+0*3]);
			ckgl_v[5].set(sc.leftSideVertices[nearestPoint[0]*2*3+0+1*3], sc.leftSideVertices[nearestPoint[0]*2*3+1+1*3], sc.leftSideVertices[nearestPoint[0]*2*3+2+1*3]);
			ckgl_v[6].set(sc.leftSideVertices[next*2*3+0+0*3], sc.leftSideVertices[next*2*3+1+0*3], sc.leftSideVertices[next*2*3+2+0*3]);
			ckgl_v[7].set(sc.leftSideVertices[next*2*3+0+1*3], sc.leftSideVertices[next*2*3+1+1*3], sc.leftSideVertices[next*2*3+2+1*3]);
			ckgl_v[8].set(sc.leftSideVertices[nextnext*2*3+0+0*3], sc.leftSideVertices[nextnext*2*3+1+0*3], sc.leftSideVertices[nextnext*2*3+2+0*3]);
			ckgl_v[9].set(sc.leftSideVertices[nextnext*2*3+0+1*3], sc.leftSideVertices[nextnext*2*3+1+1*3], sc.leftSideVertices[nextnext*2*3+2+1*3]);
			ckgl_v[10].set(sc.rightSideVertices[prevprev*2*3+0+0*3], sc.rightSideVertices[prevprev*2*3+1+0*3], sc.rightSideVertices[prevprev*2*3+2+0*3]);
			ckgl_v[11].set(sc.rightSideVertices[prevprev*2*3+0+1*3], sc.rightSideVertices[prevprev*2*3+1+1*3], sc.rightSideVertices[prevprev*2*3+2+1*3]);
			ckgl_v[12].set(sc.rightSideVertices[prev*2*3+0+0*3], sc.rightSideVertices[prev*2*3+1+0*3], sc.rightSideVertices[prev*2*3+2+0*3]);
			ckgl_v[13].set(sc.rightSideVertices[prev*2*3+0+1*3], sc.rightSideVertices[prev*2*3+1+1*3], sc.rightSideVertices[prev*2*3+2+1*3]);
			ckgl_v[14].set(sc.rightSideVertices[nearestPoint[0]*2*3+0+0*3], sc.rightSideVertices[nearestPoint[0]*2*3+1+0*3], sc.rightSideVertices[nearestPoint[0]*2*3+2+0*3]);
			ckgl_v[15].set(sc.rightSideVertices[nearestPoint[0]*2*3+0+1*3], sc.rightSideVertices[nearestPoint[0]*2*3+1+1*3], sc.rightSideVertices[nearestPoint[0]*2*3+2+1*3]);
			ckgl_v[16].set(sc.rightSideVertices[next*2*3+0+0*3], sc.rightSideVertices[next*2*3+1+0*3], sc.rightSideVertices[next*2*3+2+0*3]);
			ckgl_v[17].set(sc.rightSideVertices[next*2*3+0+1*3], sc.rightSideVertices[next*2*3+1+1*3], sc.rightSideVertices[next*2*3+2+1*3]);
			ckgl_v[18].set(sc.rightSideVertices[nextnext*2*3+0+0*3], sc.rightSideVertices[nextnext*2*3+1+0*3], sc.rightSideVertices[nextnext*2*3+2+0*3]);
			ckgl_v[19].set(sc.rightSideVertices[nextnext*2*3+0+1*3], sc.rightSideVertices[nextnext*2*3+1+1*3], sc.rightSideVertices[nextnext*2*3+2+1*3]);
		}
		
		int d1 = 0, d2 = 0, d3 = 0;
		
		for(int i = 0; i < ckgl_v.length - 2 - 2; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;
			
			if(triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				// there is a hit
				if(i >= 14) {
					d1 -= 14;
					d3 -= 14;
				}
				
				surrPoints[0] = (ppprev + (d1 >> 1));
				surrPoints[1] = (ppprev + (d3 >> 1));
				
				if(surrPoints[0] > (m_Track.iPoints.length - 1)) {
					surrPoints[0] -= m_Track.iPoints.length;
				}
				if(surrPoints[1] > (m_Track.iPoints.length - 1)) {
					surrPoints[1] -= m_Track.iPoints.length;
				}
				return true;
			}
			if(i == 11) {
				i = 14;
			}
		}

		return false;
	}

	private boolean checkPhysicalCollisions(PhysicalEntity physicalEntity, PhysicalEntity physicalEntity2) {
		int i;

		if(!physicalEntity.isSleeping() && !physicalEntity2.isSleeping()) {
			Vector3D dist = new Vector3D();
			boolean collision = false;

			Vector3D[] kbb1 = physicalEntity.getBoundingBox();
			Vector3D[] kbb2 = physicalEntity2.getBoundingBox();

			dist.set(physicalEntity.getPosition());
			dist.sub(physicalEntity2.getPosition());

			// this check is used to optimize collisions checks
			if(dist.quaterLength() < 15 * 15 * Track.mScale * Track.mScale) {
				for(i = 0; i < 4; i++) {	// box 1, point i
					if(!collision) {
					Vector3D vKP = new Vector3D(kbb1[i]);	// tested point
					boolean kol = true;

					for(int j = 0; j < 4; j++) {	// box 2, bok j
						Vector3D vP1 = kbb2[j];			//punkt       VP1------VP2
						Vector3D vP2;									//punkt
						if(j == 3) {
							vP2 = kbb2[0];
						} else {
 							vP2 = kbb2[j + 1];
						}
						Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));	// przy zalozeniu ze wysokosc boxa = 1
						float dot = Vector3D.dotProduct(vN, Vector3D.sub(vKP, vP1));	// testowany punkt wzgledem boku

						if(dot <= 0) {
							kol = false;
						}
					}
					if(kol) {
						collision = true;
					}
				}
				}

				for(i = 0; i < 4; i++) {	// box 2, point i
					if(!collision) {
					Vector3D vKP = new Vector3D(kbb2[i]);	// tested point
					boolean kol = true;

					for(int j = 0; j < 4; j++) {	// box 1, bok j
						Vector3D vP1 = kbb1[j];			//punkt       VP1------VP2
						Vector3D vP2;									//punkt
						if(j == 3) {
							vP2 = kbb1[0];
						} else {
 							vP2 = kbb1[j + 1];
						}
						Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));	// przy zalozeniu ze wysokosc boxa = 1
						float dot = Vector3D.dotProduct(vN, Vector3D.sub(vKP, vP1));	// testowany punkt wzgledem boku

						if(dot <= 0) {
							kol = false;
						}
					}
					if(kol) {
						collision = true;
						break;
					}
				}

				}

				if(collision) {
					boolean victim1 = false, victim2 = false;
					// collision
					Vector3D d = new Vector3D();
					d.set(kbb2[6]);
					d.sub(kbb2[5]);
					float a2 = d.FBdir(dist);

					d.set(kbb1[6]);
					d.sub(kbb1[5]);
					float a1 = d.FBdir(Vector3D.reverse(dist));

					if(a1 > a2) {
						victim2 = true;
					} else {
						victim1 = true;
					}

					Kart e1;
					Kart e2;

					if(!physicalEntity.isEngineActive()) {
						victim2 = false;
					}
					if(!physicalEntity2.isEngineActive()) {
						victim1 = false;
					}

					if(physicalEntity.getType() == 0) {
						e1 = (Kart)physicalEntity;
						if(physicalEntity2.getType() == 0) {
							e2 = (Kart)physicalEntity2;
							e1.triggerObjectCollision(dist, e2.getVelocity(), e1.getStaticCollisionModifier(), e2.getStaticCollisionModifier(), e1.getVariableCollisionModifier(), e2.getVariableCollisionModifier(), e2.getMass(), victim1, e2.getScarred(), e2.getInvincibility(), e2.getAutopilot(), e2.getKatamari());
							e2.triggerObjectCollision(Vector3D.reverse(dist), e1.getVelocity(), e1.getStaticCollisionModifier(), e2.getStaticCollisionModifier(), e1.getVariableCollisionModifier(), e2.getVariableCollisionModifier(), e1.getMass(), victim2, e1.getScarred(), e1.getInvincibility(), e1.getAutopilot(), e1.getKatamari());
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	private void checkNearestEnemyPosition(OnRoadElement onRoadElement, Kart kart, int kartNumber) {
		if(kartNumber != onRoadElement.owner) {
			if(Vector3D.sub(kart.getPosition(), onRoadElement.getPosition()).isFdir(onRoadElement.vDirection)) {
				if(!onRoadElement.vectSet) {
					onRoadElement.attackPos = kart.getPosition();
					onRoadElement.attackDist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
					onRoadElement.vectSet = true;
				} else {
					Vector3D dist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
					if(dist.length() < onRoadElement.attackDist.length()) {
						onRoadElement.attackPos = kart.getPosition();
						onRoadElement.attackDist.set(dist);
					}
				}
			}
		}
	}

	private void checkKartItemCollisions(Kart kart, OnRoadElement onRoadElement) {
		if(
				(Math.abs(onRoadElement.nearestPoint[0] - kart.nearestPoint[0]) <= 1)
				&
				!kart.isScarred
				&&
				onRoadElement.active
		) {
			// Pickup
			Vector3D dist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
			Vector3D oldPos;

			oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);

			Vector3D oldDist = Vector3D.sub(onRoadElement.getPosition(), oldPos);

			if(dist.quaterLength() < mItemCollisionRadius
					|| oldDist.quaterLength() < mItemCollisionRadius
					) {

				if(onRoadElement.active) {
					if(kart.collectibleCounter < Kart.MAX_COLLECTIBLES) {
						onRoadElement.itemDeActivate();
						onRoadElement.setShown();

						kart.gatherCollectible();
						if(kart.isPlayer) {
							SoundManager.playSfx(15);
						}
					} else {
						onRoadElement.setShown();
					}
				}
			}
		}
	}
}
