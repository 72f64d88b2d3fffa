import java.util.Random;

public class RaceManager {

	public Track m_Track;
	public Kart[] m_Karts;
	Random generator;
	private int mItemCollisionRadius;
	private OffroadElement[] m_pillars;
	public static boolean vibrateCamera;
	public static float cameraFrameCounter;
	public static boolean gForceCamera;
	public static Vector3D gForceCameraVector = new Vector3D();
	public static float gForceCameraFrameCounter;
	Vector3D wayDir;
	Vector3D kartDir;

	private void checkTrackHelpersInteractions(Kart kart, TrackHelper helper) {
		if ((Math.abs(kart.nearestPoint[0] - helper.nearestPoint[0]) <= 1)) {
			if (!kart.isSleeping() && !helper.isSleeping()) {
				Vector3D dist = Vector3D.sub(kart.getPosition(), helper.getPosition());
				Vector3D oldDist = Vector3D.sub(Vector3D.add(kart.getPosition(), kart.getOldPosition()), helper
						.getPosition());
				if ((dist.quaterLength() < helper.getCollisionRadius() || oldDist.quaterLength() < helper
						.getCollisionRadius())
						&& kart.getAltitude() < Stats.TRACK_HELPERS_HEIGHT) {
					switch (helper.getType()) {
					case 0:
						kart.startSlowdown(15.0F, false);
						break;

					case 1:

						if (helper.nearestPoint[1] == 0) {
							wayDir.set(m_Track.iPoints[(helper.nearestPoint[0] + 1) % m_Track.iPoints.length]);
							wayDir.sub(m_Track.iPoints[helper.nearestPoint[0]]);
						} else {
							TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(
									helper.nearestPoint[1] - 1);
							wayDir.set(sc.iPoints[(helper.nearestPoint[0] + 1) % sc.iPoints.length]);
							wayDir.sub(sc.iPoints[helper.nearestPoint[0]]);
						}

						kartDir.set(kart.getBoundingBox()[6]);
						kartDir.sub(kart.getBoundingBox()[5]);

						if (kartDir.isFdir(wayDir) && !kart.isHandbrakeActive()) {
							kart.startBoost(20.0F);
						}
						break;

					case 2:

						if (helper.nearestPoint[1] == 0) {
							wayDir.set(m_Track.iPoints[(helper.nearestPoint[0] + 1) % m_Track.iPoints.length]);
							wayDir.sub(m_Track.iPoints[helper.nearestPoint[0]]);
						} else {
							TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(
									helper.nearestPoint[1] - 1);
							wayDir.set(sc.iPoints[(helper.nearestPoint[0] + 1) % sc.iPoints.length]);
							wayDir.sub(sc.iPoints[helper.nearestPoint[0]]);
						}

						kartDir.set(kart.getBoundingBox()[6]);
						kartDir.sub(kart.getBoundingBox()[5]);

						if (kartDir.isFdir(wayDir)) {
							if (kart.getForwardBackward() == 1) {
								kart.initiateJump();
								break;
							}
						}
						kart.triggerCollision(Vector3D.normalize(dist));
						break;

					default:
						break;
					}
					helper.used();
				}
			}
		}
	}

	private void checkKartRespawnableItemCollisions(Kart kart, OnRoadElement element) {
		if ((Math.abs(element.nearestPoint[0] - kart.nearestPoint[0]) <= 1) & !kart.isScarred) {
			Vector3D dist = Vector3D.sub(kart.getPosition(), element.getPosition());
			Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);
			Vector3D oldDist = Vector3D.sub(element.getPosition(), oldPos);
			if (((dist.quaterLength() < mItemCollisionRadius) || (oldDist.quaterLength() < mItemCollisionRadius))
					&& element.active) {
				element.itemDeActivate();
				element.setShown();
				element.setRespawnTime(10);
				if (kart.isPlayer) {
					SoundManager.playSfx(20);
					SoundManager.vibration(250);
				}
				if (GameLogic.gameMode == 1) {
					int random = generator.nextInt(MissionManager.itemProbability[5]) + 1;

					for (int i = 0; i < MissionManager.itemProbability.length; i++) {
						if (random <= MissionManager.itemProbability[i]) {
							kart.setItem(i + 1, 0);
							return;
						}
					}
				} else if (element.random) {
					int random = generator.nextInt(100);
					int sum = 0;
					if (GameLogic.gameMode == 3) {
						for (int i = 0; i < Stats.randomItemProbability[GameLogic.gameDifficulty][6].length; i++) {
							sum += Stats.randomItemProbability[GameLogic.gameDifficulty][6][i];
							if (random <= sum) {
								kart.setItem(i + 1, 0);
								return;
							}
						}
					} else {
						for (int i = 0; i < Stats.randomItemProbability[GameLogic.gameDifficulty][kart.kartPosition].length; i++) {
							sum += Stats.randomItemProbability[GameLogic.gameDifficulty][kart.kartPosition][i];
							if (random <= sum) {
								kart.setItem(i + 1, 0);
								return;
							}
						}
					}
				} else {
					if (element.boost) {
						kart.setItem(1, 1);
					} else if (element.atack) {
						kart.setItem(2, 1);
					} else if (element.trap) {
						kart.setItem(3, 3);
					} else if (element.fatality) {
						kart.setItem(4, 1);
					} else if (element.invincibility) {
						kart.setItem(5, 1);
					} else if (element.autopilot) {
						kart.setItem(6, 1);
					}
				}
			}
		}
	}

	private void checkKartSpawnableItemCollisions(Kart kart, OnRoadElement element) {
		if ((Math.abs(element.nearestPoint[0] - kart.nearestPoint[0]) <= 1)) {
			Vector3D dist = Vector3D.sub(kart.getPosition(), element.getPosition());
			Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);
			Vector3D oldDist = Vector3D.sub(element.getPosition(), oldPos);

			if ((dist.quaterLength() < mItemCollisionRadius) || (oldDist.quaterLength() < mItemCollisionRadius)) {
				element.itemDeActivate();
				if (element.trap && !kart.isInvincible) {
					kart.startEffect(0, 25);
					if (kart.isPlayer) {
						SoundManager.playSfx(8);
						SoundManager.vibration(450);
					}
				}
			}
		}
	}

	private void checkKartDynamicItemCollisions(Kart kart, OnRoadElement dynamicItems, int kartNum) {
		if ((Math.abs(dynamicItems.nearestPoint[0] - kart.nearestPoint[0]) <= 1)) {
			if (dynamicItems.active && kartNum != dynamicItems.owner) {
				Vector3D distance = Vector3D.sub(kart.getPosition(), dynamicItems.getPosition());
				Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
				oldPos.scalarDiv(2f);
				oldPos = Vector3D.sub(kart.getPosition(), oldPos);
				Vector3D oldDist = Vector3D.sub(dynamicItems.getPosition(), oldPos);

				if (((distance.quaterLength() < (mItemCollisionRadius + 250))
						|| (oldDist.quaterLength() < (mItemCollisionRadius + 250))) && dynamicItems.atack) {
					if (!kart.isInvincible) {
						kart.startEffect(0, 20);
						if (kart.isPlayer) {
							SoundManager.playSfx(8);
							SoundManager.vibration(2000);
						}
					}
					dynamicItems.triggerKart();
				}
			}
		}
	}

	private void checkKartOffroadCollisions(Kart kart, OffroadElement item, float frame) {
		if (kart.isSleeping() || kart.isInvincible || kart.isAutopilot) return;

		Vector3D dist = Vector3D.sub(item.getPosition(), kart.getPosition());
		Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
		oldPos.scalarDiv(2f);
		oldPos = Vector3D.sub(kart.getPosition(), oldPos);
		Vector3D oldDist = Vector3D.sub(item.getPosition(), oldPos);
		float mult = Math.max(1f, frame);
		float collisionDist = 0f;

		if (item.isTree) {
			collisionDist = item.getTreeCollisionQuaterDist();
		} else {
			collisionDist = item.getCollisionQuaterDist();
		}

		if (dist.quaterLength() < collisionDist * mult) {
			if (kart.isPlayer) {
				if (!vibrateCamera) {
					vibrateCamera = true;
					cameraFrameCounter = kart.actualSpeed.length();
				}
				if (!gForceCamera) {
					gForceCameraVector.set(m_Karts[0].actualSpeed);
					gForceCamera = true;
					gForceCameraFrameCounter = 4.0F;
				}
				SoundManager.playSfx(8);
			}

			kart.triggerCollision(Vector3D.normalize(Vector3D.reverse(dist)));
		}

		else if (oldDist.quaterLength() < collisionDist * mult) {
			if (kart.isPlayer) {
				if (!vibrateCamera) {
					vibrateCamera = true;
					cameraFrameCounter = kart.actualSpeed.length();
				}
				if (!gForceCamera) {
					gForceCameraVector.set(m_Karts[0].actualSpeed);
					gForceCamera = true;
					gForceCameraFrameCounter = 4.0F;
				}
				SoundManager.playSfx(8);
			}

			kart.triggerCollision(Vector3D.normalize(Vector3D.reverse(oldDist)));
		}
	}

	// Each bridge owns eight pillars in m_pillars, starting at bridge.num * 8.
	private void checkBridgeCollisions(Kart kart, TrackHelper bridge) {
		if (kart.isSleeping()) {
			return;
		}
		Vector3D vect1 = new Vector3D();
		Vector3D vect2 = new Vector3D();

		if (kart.side > 0) {// if the kart is on bridge
			if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 2].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 6].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
							m_pillars[((bridge.num) * 8) + 1].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
							kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 5].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)) {
				if (kart.side == 1) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 1].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
				}
				if (kart.side == 2) {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 2].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
				}
				if (kart.side == 3) {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 2].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
				}
				if (kart.side == 4) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 1].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
				}
				if (kart.isPlayer) {
					if (!vibrateCamera) {
						vibrateCamera = true;
						cameraFrameCounter = kart.actualSpeed.length();
					}
					if (!gForceCamera) {
						gForceCameraVector.set(m_Karts[0].actualSpeed);
						gForceCamera = true;
						gForceCameraFrameCounter = 8.0F;
					}
					SoundManager.playSfx(8);
				}
				kart.isBridgeCollision = true;
				return;
			}
		}
		if (Math.abs(bridge.nearestPoint[0] - kart.nearestPoint[0]) <= 5) {
			if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 2].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 6].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)) {

				if (triangleCheck(m_pillars[((bridge.num) * 8) + 2].vPosition,
						m_pillars[((bridge.num) * 8) + 3].vPosition, m_pillars[((bridge.num) * 8) + 1].vPosition,
						kart.vPosition)
						|| triangleCheck(m_pillars[((bridge.num) * 8) + 6].vPosition,
								m_pillars[((bridge.num) * 8) + 7].vPosition,
								m_pillars[((bridge.num) * 8) + 5].vPosition, kart.vPosition)) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 1].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 1;
					kart.isBridgeCollision = true;
					return;
				} else {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 2].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 2;
					kart.isBridgeCollision = true;
					return;
				}
			} else if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 1].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 5].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition))
			{
				if (!triangleCheck(m_pillars[((bridge.num) * 8) + 2].vPosition,
						m_pillars[((bridge.num) * 8) + 3].vPosition, m_pillars[((bridge.num) * 8) + 1].vPosition,
						kart.vPosition)
						&& !triangleCheck(m_pillars[((bridge.num) * 8) + 6].vPosition,
								m_pillars[((bridge.num) * 8) + 7].vPosition,
								m_pillars[((bridge.num) * 8) + 5].vPosition, kart.vPosition)) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 1].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 4;
					kart.isBridgeCollision = true;
					return;
				} else {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 2].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 3;
					kart.isBridgeCollision = true;
					return;
				}
			}
		}
	}
}
