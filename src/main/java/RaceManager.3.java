import java.util.Random;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class RaceManager {
    private Camera mCamera;
    private Transform camTransform = new Transform();
    public Track m_Track;
    public Kart[] m_Karts;
    private static Vector3D camPos;
    private static Vector3D camDir;
    public boolean camAnim;
    private static int camAnimStep;
    private float frameCount;
    public static boolean vibrateCamera;
    public static float cameraFrameCounter;
    public static boolean gForceCamera;
    public static Vector3D gForceCameraVector = new Vector3D();
    int[] nearestPoint;
    private float[] cameraMatrix;
    private Vector3D sla_zaxis;
    private Vector3D sla_xaxis;
    private Vector3D sla_yaxis;
    private float bgScrollAngle;

    // -------------------------------------------------------------------------
    // Camera placement
    // -------------------------------------------------------------------------

    private void setLookAt(Vector3D pos, Vector3D target, Vector3D up) {
        // Horizontal viewing angle, used to scroll the background
        bgDir.set(target);
        bgDir.sub(pos);
        bgDir.sety(0.0F);
        bgDir.normalize();
        bgScrollAngle = (float) mMath.toDegrees(mMath.acos((bgDir.getx() * 0.0F + bgDir.getz() * -1.0F) / bgDir.length()));
        if (bgDir.getx() > 0.0F) {
            bgScrollAngle = 360.0F - bgScrollAngle;
        }
        camPos.set(pos);
        camDir.set(target);
        camDir.sub(camPos);
        // Build the camera-to-world matrix from the look-at axes
        sla_zaxis.set(pos);
        sla_zaxis.sub(target);
        sla_zaxis.normalize();
        sla_xaxis.set(up);
        sla_xaxis.crossProduct(sla_zaxis);
        sla_xaxis.normalize();
        sla_yaxis.set(sla_zaxis);
        sla_yaxis.crossProduct(sla_xaxis);
        cameraMatrix[0] = sla_xaxis.getx();
        cameraMatrix[1] = sla_yaxis.getx();
        cameraMatrix[2] = sla_zaxis.getx();
        cameraMatrix[3] = pos.getx();
        cameraMatrix[4] = sla_xaxis.gety();
        cameraMatrix[5] = sla_yaxis.gety();
        cameraMatrix[6] = sla_zaxis.gety();
        cameraMatrix[7] = pos.gety();
        cameraMatrix[8] = sla_xaxis.getz();
        cameraMatrix[9] = sla_yaxis.getz();
        cameraMatrix[10] = sla_zaxis.getz();
        cameraMatrix[11] = pos.getz();
        cameraMatrix[12] = 0.0F;
        cameraMatrix[13] = 0.0F;
        cameraMatrix[14] = 0.0F;
        cameraMatrix[15] = 1.0F;
        camTransform.set(cameraMatrix);
        mCamera.setTransform(camTransform);
        mCamera.setOrientation(0.0F, 1.0F, 1.0F, 1.0F);
        mCamera.setTranslation(0.0F, 0.0F, 0.0F);
    }

    public static Vector3D sv_p = new Vector3D();
    public static Vector3D sv_t = new Vector3D();
    public static Vector3D sv_u = new Vector3D(0.0F, 1.0F, 0.0F);
    Vector3D sv_cam;
    float sv_boostDist;
    float sv_boostDistStep;
    Vector3D startPos;
    Vector3D stepPos;
    Vector3D startTar;
    Vector3D stepTar;
    Vector3D bgDir;
    final float camAnimStep1;
    final float camAnimWidthBase;
    float camAnimStep2;
    float camAnimStep3;
    float camAnimStep4;
    final float camAnimDistAdd;
    final float camAnimStep5;
    final float camAnimStartHeight;
    final float camAnimDistance;
    int qp1;
    int qp2;
    Vector3D tc_trA;
    Vector3D tc_trB;
    Vector3D tc_trC;
    Vector3D tc_trp;
    Vector3D v0;
    Vector3D v1;
    Vector3D v2;
    Vector3D ckgl_kartPos;
    Vector3D[] ckgl_v;
    Vector3D ckgl_P1;
    Vector3D ckgl_P2;
    Vector3D ckgl_P3;
    private int[] crtn_pnr;
    Vector3D wayDir;
    Vector3D kartDir;
    Vector3D cnpDist;
    int mBackgroundY;

    private void setView(Kart vehicle) {
        sv_cam.set(vehicle.getCameraVector());
        // Stretch or shrink the camera distance depending on the kart's state
        if (!m_Karts[0].isBoosted && !m_Karts[0].isInvincible) {
            if (m_Karts[0].isTrapSet) {
                if (m_Karts[0].isTrapDeployed) {
                    sv_boostDist = vehicle.vVelocity.length() * 0.1F;
                } else if (!m_Karts[0].isTrapDeployed) {
                    sv_boostDist += sv_boostDistStep;
                    if (sv_boostDist > vehicle.vVelocity.length() * 0.5F) {
                        sv_boostDist = vehicle.vVelocity.length() * 0.5F;
                    }
                }
            } else if (m_Karts[0].isKatamari) {
                sv_boostDist -= sv_boostDistStep;
                if (sv_boostDist < vehicle.vVelocity.length() * -0.5F) {
                    sv_boostDist = vehicle.vVelocity.length() * -0.5F;
                }
            } else if (sv_boostDist >= 0.0F) {
                sv_boostDist -= sv_boostDistStep * 4.0F;
                if (sv_boostDist < vehicle.vVelocity.length() * 0.4F) {
                    sv_boostDist = vehicle.vVelocity.length() * 0.4F;
                }
            } else {
                sv_boostDist += sv_boostDistStep * 4.0F;
            }
        } else {
            sv_boostDist += sv_boostDistStep * 1.1F;
            if (sv_boostDist > vehicle.vVelocity.length() * 0.8F) {
                sv_boostDist = vehicle.vVelocity.length() * 0.8F;
            }
        }
        sv_cam.scalarMul(MainCanvas.CAMERA_POSITION_DISTANCE + sv_boostDist);
        sv_p.set(vehicle.getPosition());
        sv_p.sub(sv_cam);
        checkCameraCollisions();
        sv_t.set(vehicle.getPosition());
        sv_t.sety(sv_t.gety() + MainCanvas.CAMERA_TARGET_Y);
        sv_u = new Vector3D(0.0F, 1.0F, 0.0F);
        if (vibrateCamera) {
            sv_t.add(vibrateCameraPosition(cameraFrameCounter));
        }
        if (gForceCamera) {
            sv_p.add(gForceCameraPosition(gForceCameraVector));
        }
        // Shake the camera on rough ground or while boosting
        if ((m_Karts[0].showGrass || m_Karts[0].showMud || m_Karts[0].isOnRocks || m_Karts[0].isBoosted)
                && m_Karts[0].isPlayer) {
            Random r = new Random();
            Vector3D vibrate = new Vector3D();
            vibrate.set(r.nextFloat() * m_Karts[0].actualSpeed.length() * 0.05F,
                    r.nextFloat() * m_Karts[0].actualSpeed.length() * 0.05F,
                    r.nextFloat() * m_Karts[0].actualSpeed.length() * 0.05F);
            sv_t.add(vibrate);
        }
        try {
            setLookAt(sv_p, sv_t, sv_u);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" in setLookAt.").toString());
            System.out.println(new StringBuffer().append("p: ").append(sv_p).toString());
            System.out.println(new StringBuffer().append("t: ").append(sv_t).toString());
            System.out.println(new StringBuffer().append("u: ").append(sv_u).toString());
            System.out.println(new StringBuffer().append("cameraVector: ").append(vehicle.getCameraVector()).toString());
            System.out.println(new StringBuffer().append("kartPosition: ").append(vehicle.getPosition()).toString());
        }
    }

    // Intro camera fly-over from the last kart along the grid to the first kart
    private void setAnim(float frame) {
        int[] nearestPoint = {0, 0};
        switch (camAnimStep) {
            case 0:
                camAnimStep++;
                frameCount = 0.0F;
                camAnimStep2 = 50.0F * (m_Karts.length - 1) / (m_Karts.length + 1);
                camAnimStep3 = 50.0F * ((m_Karts.length - 1) / 2) / (m_Karts.length + 1);
                camAnimStep4 = 50.0F * ((m_Karts.length - 1) / 2) / (m_Karts.length + 1) + 20.0F;
                sv_p.set(m_Karts[m_Karts.length - 1].getPosition());
                sv_p.sety(checkGroundLevel(null, sv_p, nearestPoint));
                sv_p.sety(sv_p.gety() + 200.0F);
                sv_t.set(m_Karts[m_Karts.length - 1].getPosition());
                sv_t.sety(checkGroundLevel(null, sv_t, nearestPoint));
                break;
            case 1:
                if (frameCount < 20.0F) {
                    if (frameCount < 10.0F) {
                        sv_cam.set(m_Karts[m_Karts.length - 1].getCameraVector());
                        sv_cam.setx(-sv_cam.getx());
                        sv_cam.setz(-sv_cam.getz());
                        sv_cam.scalarMul(camAnimDistance);
                        startPos.set(m_Karts[m_Karts.length - 1].getPosition());
                        startPos.sety(checkGroundLevel(null, startPos, nearestPoint));
                        startPos.sety(startPos.gety() + 200.0F);
                        stepPos.set(m_Karts[m_Karts.length - 1].getPosition());
                        stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                        stepPos.sub(sv_cam);
                        stepPos.sub(startPos);
                        stepPos.scalarMul(0.05F);
                        sv_t.set(m_Karts[m_Karts.length - 1].getPosition());
                        sv_t.sety(checkGroundLevel(null, sv_t, nearestPoint));
                    }
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    break;
                }
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                sv_cam.set(m_Karts[(m_Karts.length - 1) / 2].getCameraVector());
                sv_cam.setx(-sv_cam.getx());
                sv_cam.setz(-sv_cam.getz());
                sv_cam.scalarMul(camAnimDistance);
                stepPos.set(m_Karts[(m_Karts.length - 1) / 2].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                stepPos.scalarMul(1.0F / camAnimStep2);
                startTar.set(sv_t);
                stepTar.set(m_Karts[(m_Karts.length - 1) / 2].getPosition());
                stepTar.sety(checkGroundLevel(null, stepTar, nearestPoint));
                stepTar.sub(startTar);
                stepTar.scalarMul(1.0F / camAnimStep2);
                break;
            case 2:
                if (frameCount < camAnimStep2) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                camAnimStep++;
                frameCount = 0.0F;
                startTar.set(sv_t);
                stepTar.set(m_Karts[0].getPosition());
                stepTar.sety(checkGroundLevel(null, stepTar, nearestPoint));
                stepTar.sub(startTar);
                stepTar.scalarMul(1.0F / camAnimStep3);
                break;
            case 3:
                if (frameCount < camAnimStep3) {
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                sv_cam.set(m_Karts[0].getCameraVector());
                sv_cam.scalarMul(camAnimDistance);
                stepPos.set(m_Karts[0].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                stepPos.scalarMul(1.0F / camAnimStep4);
                break;
            case 4:
                if (frameCount < camAnimStep4) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    break;
                }
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                sv_cam.set(m_Karts[0].getCameraVector());
                sv_cam.scalarMul(MainCanvas.CAMERA_POSITION_DISTANCE);
                stepPos.set(m_Karts[0].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                stepPos.scalarMul(0.05F);
                startTar.set(m_Karts[0].getPosition());
                startTar.sety(checkGroundLevel(null, startTar, nearestPoint));
                stepTar.set(0.0F, MainCanvas.CAMERA_TARGET_Y / 20.0F, 0.0F);
                break;
            case 5:
                if (frameCount < 20.0F) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                camAnim = false;
                break;
            default:
                break;
        }
        frameCount += frame;
        setLookAt(sv_p, sv_t, sv_u);
    }

    // -------------------------------------------------------------------------
    // Track boundary collisions
    // -------------------------------------------------------------------------

    private void checkTrackCollisions(PhysicalEntity entity, int[] nearestPoint) {
        int nearShortcutNr = -1;
        int nearShortcutSide = -1;
        int nearShortcutPoint = -1;
        boolean coll = false;
        float colT = 0.0F;
        if (!entity.isOnShortcut) {
            if (!entity.isSleeping()) {
                Kart k = entity.getType() == 0 ? (Kart) entity : null;
                Vector3D[] kbb = entity.getBoundingBox();
                Vector3D kartPos = new Vector3D(entity.getPosition());
                Vector3D dist = new Vector3D();
                // Neighbouring track points, wrapping around the closed track
                int p1 = nearestPoint[0] - 1;
                if (p1 < 0) {
                    p1 += m_Track.iPoints.length - 1;
                } else if (p1 > m_Track.iPoints.length - 1) {
                    p1 -= m_Track.iPoints.length - 1;
                }
                int pp1 = p1 - 1;
                if (pp1 < 0) {
                    pp1 += m_Track.iPoints.length - 1;
                } else if (pp1 > m_Track.iPoints.length - 1) {
                    pp1 -= m_Track.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(m_Track.iPoints[p1]);
                float len1 = dist.length();
                int p2 = nearestPoint[0] + 1;
                if (p2 > m_Track.iPoints.length - 1) {
                    p2 -= m_Track.iPoints.length - 1;
                } else if (p2 < 0) {
                    p2 += m_Track.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(m_Track.iPoints[p2]);
                float len2 = dist.length();
                if (len1 > len2) {
                    p1 = nearestPoint[0];
                } else {
                    p2 = nearestPoint[0];
                }
                Vector3D vP1L = null;
                Vector3D vP1R = null;
                Vector3D vNL = null;
                Vector3D vNR = null;
                int[] tmpNr = new int[2];
                if (checkRoadsideTriangeNr(kartPos, nearestPoint, tmpNr)) {
                    p1 = tmpNr[0];
                    p2 = tmpNr[1];
                }
                vP1L = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0], m_Track.leftSideVertices[p1 * 2 * 3 + 1],
                        m_Track.leftSideVertices[p1 * 2 * 3 + 2]);
                Vector3D vP2L = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
                        m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);
                vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
                    Vector3D.sub(m_Track.iPoints[p1], vKP);
                    if (dot < colT && checkIfOnRoadside(vKP, nearestPoint) == -1) {
                        entity.triggerTrackCollision(vNL, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                vP1R = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
                        m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
                Vector3D vP2R = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
                        m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
                vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[0 + i]);
                    float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
                    Vector3D.sub(m_Track.iPoints[p1], vKP);
                    if (dot < colT && checkIfOnRoadside(vKP, nearestPoint) == -1) {
                        entity.triggerTrackCollision(vNR, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                if (k != null) {
                    // Near a shortcut entry or exit the roadside doesn't count as off-road
                    boolean closeScL = false;
                    boolean closeScR = false;
                    for (int i = 0; i < m_Track.mShortcutsArray.size(); i++) {
                        TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(i);
                        if (nearestPoint[0] >= sc.startPoints[0] && nearestPoint[0] <= sc.startPoints[3]
                                && sc.startSide == 1 || nearestPoint[0] >= sc.endPoints[0]
                                && nearestPoint[0] <= sc.endPoints[3] && sc.endSide == 1) {
                            closeScR = true;
                        }
                        if (nearestPoint[0] >= sc.startPoints[0] && nearestPoint[0] <= sc.startPoints[3]
                                && sc.startSide == 0 || nearestPoint[0] >= sc.endPoints[0]
                                && nearestPoint[0] <= sc.endPoints[3] && sc.endSide == 0) {
                            closeScL = true;
                        }
                    }
                    if (checkIfOnRoadside(kartPos, nearestPoint) > -1 && !closeScL && !closeScR) {
                        k.setTrackSection(1);
                    } else {
                        k.setTrackSection(0);
                    }
                }
            }
        } else {
            TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
            if (!entity.isSleeping()) {
                Kart k = entity.getType() == 0 ? (Kart) entity : null;
                Vector3D[] kbb = entity.getBoundingBox();
                Vector3D kartPos = new Vector3D(entity.getPosition());
                Vector3D dist = new Vector3D();
                // Shortcuts are open paths, so points are clamped instead of wrapped
                if (nearestPoint[0] == 0) {
                    nearestPoint[0] = 1;
                }
                if (nearestPoint[0] >= sc.iPoints.length - 1) {
                    nearestPoint[0] = sc.iPoints.length - 2;
                }
                int p1 = nearestPoint[0] - 1;
                if (p1 < 0) {
                    p1 = 0;
                } else if (p1 > sc.iPoints.length - 1) {
                    p1 = sc.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(sc.iPoints[p1]);
                float len1 = dist.length();
                int p2 = nearestPoint[0] + 1;
                if (p2 > sc.iPoints.length - 1) {
                    p2 = sc.iPoints.length - 1;
                } else if (p2 < 0) {
                    p2 += sc.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(sc.iPoints[p2]);
                float len2 = dist.length();
                if (len1 > len2) {
                    p1 = nearestPoint[0];
                } else {
                    p2 = nearestPoint[0];
                }
                Vector3D vP1L = null;
                Vector3D vP1R = null;
                Vector3D vNL = null;
                Vector3D vNR = null;
                vP1L = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
                        sc.leftSideVertices[p1 * 2 * 3 + 2]);
                Vector3D vP2L = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
                        sc.leftSideVertices[p2 * 2 * 3 + 2]);
                vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
                    Vector3D.sub(sc.iPoints[p1], vKP);
                    if (dot < colT) {
                        entity.triggerTrackCollision(vNL, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                vP1R = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
                        sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
                Vector3D vP2R = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3],
                        sc.rightSideVertices[p2 * 2 * 3 + 1 + 3], sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
                vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
                    Vector3D.sub(sc.iPoints[p1], vKP);
                    if (dot < colT) {
                        entity.triggerTrackCollision(vNR, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                if (k != null) {
                    if (checkIfOnRoadside(kartPos, nearestPoint) > -1) {
                        k.setTrackSection(1);
                    } else {
                        k.setTrackSection(0);
                    }
                }
            }
        }
    }
}
