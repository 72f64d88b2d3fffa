import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/* A racing kart: a PhysicalEntity built from the Stats tables, with its items,
 * gums (collectibles), boosts, slowdowns and item effects, race progress fields,
 * camera vector, shadow and meshes.
 *
 * Item ids: 1 boost, 2 katamari, 3 trap, 4 fatality, 5 invincibility, 6 autopilot;
 * 7 and 8 (random boxes only) are a triple boost and a triple katamari.
 * getItem() gives -1 for no item and -2 while the roulette spins.
 * Dropped items (getDroppedItem): 0 gum ball, 2 katamari ball, 3 trap, -1 nothing.
 *
 * Bounding box (kart space, forward is -z): 0..3 the bottom corners back-right,
 * back-left, front-left, front-right; 4..7 the same corners on top.
 */
public class Kart extends PhysicalEntity {

    /**
     * The gum cap, and the gum count at the start of a race.
     */
    public static int MAX_COLLECTIBLES = 10;
    public static int BEGIN_COLLECTIBLES = 5;
    public static Vector3D sun = new Vector3D();      // shadow offset per unit of altitude

    private static boolean intro = false;
    private static Hashtable meshes = new Hashtable(); // loaded kart parts by name

    /**
     * Timers count down by the frame value passed to update.
     */
    private static final float ROULETTE_LENGTH = 20.0f;
    /**
     * Degrees added to the yaw per frame while hit: a 20-frame hit spins 720°, two turns.
     */
    private static final float HIT_SPIN_SPEED = 36.0f;
    private static final String SHADOW = "/Sprites/Onroad/shadow.png";

    // race state, kept up by RaceManager
    public int lap = 1;
    public int actPos;
    public int bestPos;
    public int kartPosition;                           // number of karts ahead
    public int side;                                   // bridge side, 0 = none
    public boolean isBridgeCollision;
    public boolean isOnRocks;
    public boolean isGrass;
    public boolean showGrass;
    public boolean showMud;
    /**
     * Top-speed multiplier from the catch-up helper, capped at BOOST_MULTIPLIER in updateEffects.
     */
    public float invisibleHelperBoost = 1.0f;

    // effects
    public boolean isBoosted, isSlowed, isInvincible, isAutopilot, isKatamari;
    public boolean isTrapSet, isTrapDeployed;
    public boolean isScarred, isFatality, activateFatality;
    public boolean eaten;                              // the player caught by a ghost
    public float boostFrame, invincibilityFrame, autopilotFrame;
    private float slowFrame, katamariFrame, trapFrame, fatalityFrame, scarredFrame;
    float effectFrame;                                 // hit: held and spinning
    float ghostFrame;                                  // eaten ghost: held until it respawns
    private float spin;

    // items and gums
    public int collectibleCounter;
    private int item = -1;
    private int itemCount;
    private int nextItem, nextCount;
    private float rouletteFrame;
    private int droppedItem = -1;
    private int gumsToDrop;

    private int trackSection;
    private int currentDoor = -1;
    private int driftBoostCounter;
    private float driftTime;

    Vector3D startOffset = new Vector3D();            // lateral offset on the grid
    private Vector3D cameraVector = new Vector3D();
    private Vector3D camFlat = new Vector3D();

    // rendering
    private float roll, driftRoll;
    private SimpleObject[] parts = new SimpleObject[4];
    private SimpleObject scarredDriver;
    private SimpleObject driver;
    private SimpleObject shadow;
    private Transform trans = new Transform();
    private boolean blink;

    Kart() {
        super();
        entityType = TYPE_VEHICLE;
    }

    /* pos, dir: start position and direction; offset: lateral offset from the centre line;
     * kart, ch: kart level and character; handling, acceleration, weight: Stats.kartStats;
     * roll, driftRoll: body roll per degree of steering, plain and drifting. */
    public void init(Vector3D pos, Vector3D dir, Vector3D offset, int kart, int ch,
                     int handling, int acceleration, int weight, int difficulty,
                     boolean player, float roll, float driftRoll) {
        float s = Track.mScale;
        setWidth(6.0f * s);
        setLength(9.0f * s);
        setHeight(4.0f * s);
        setTurnBase(9.0f * s);
        super.init(Stats.calculateMass(weight, difficulty), pos, dir,
                Stats.calculateEnginePull(acceleration, difficulty),
                Stats.calculateBrakeFactor(weight, handling, difficulty),
                Stats.MAX_SPEED[difficulty] * s,
                Stats.calculateTurnAngle(handling, difficulty),
                Stats.calculateTurningSpeed(handling, difficulty),
                Stats.calculateTireFriction(handling, difficulty));
        // Half extents; the box is centred on the position.
        float w = getWidth() / 2, l = getLength() / 2, h = getHeight() / 2;
        setBoundingBox(new Vector3D[] {
                new Vector3D(w, -h, l), new Vector3D(-w, -h, l), new Vector3D(-w, -h, -l), new Vector3D(w, -h, -l),
                new Vector3D(w, h, l), new Vector3D(-w, h, l), new Vector3D(-w, h, -l), new Vector3D(w, h, -l)});
        // Heavier karts push harder. Gums add to the variable modifier in updateEffects.
        setStaticCollisionModifier(weight * Stats.COLLISION_POWER);
        isPlayer = player;
        objectInfo = Stats.char_name[ch];
        this.roll = roll;
        this.driftRoll = driftRoll;
        startOffset.set(offset);
        collectibleCounter = BEGIN_COLLECTIBLES;
        // The camera starts level along the start direction.
        camFlat.set(dir.getx(), 0, dir.getz());
        camFlat.normalize();
        setCameraVector();

        String name = Stats.char_name[ch];
        String k = Stats.kart_kart + name;
        parts[0] = loadPart(k + Stats.kart_chasis, k);
        parts[1] = loadPart(k + Stats.kart_fw, k);
        parts[2] = loadPart(k + Stats.kart_bw, k);
        // The add-on is loaded only for kart levels 1 to kart_adds.length; level 0 has none.
        if (kart > 0 && kart <= Stats.kart_adds.length) {
            parts[3] = loadPart(k + Stats.kart_add + Stats.kart_adds[kart - 1], k);
        }
        driver = loadPart(Stats.char_char + name, Stats.char_char + name);
        // Characters from CHAR_BLINKY on use the ghost model when scared.
        String sc = Stats.char_char + (ch >= Stats.CHAR_BLINKY ? Stats.char_ghost : Stats.char_scarred);
        scarredDriver = loadPart(sc, sc);
        shadow = null;
        // The stream only tests that the sprite exists and is closed again.
        InputStream in = getClass().getResourceAsStream(SHADOW);
        if (in != null) {                      // SimpleObject can't take a missing sprite
            try {
                in.close();
            } catch (IOException e) {
            }
            shadow = new SimpleObject();
            shadow.init(SHADOW, false, true);
        }
    }

    // mesh /Meshes/<name>.vam with texture /Meshes/<tex>.png, shared by all karts; null if missing
    private static SimpleObject loadPart(String name, String tex) {
        SimpleObject o = (SimpleObject) meshes.get(name);
        if (o == null) {
            o = new SimpleObject();
            try {
                o.init("/Meshes/" + name + ".vam", "/Meshes/" + tex + ".png", Track.mScale, false, true);
            } catch (Exception e) {
                System.out.println("Unable to load kart part: " + name);
            }
            // Failed loads are cached too, so a missing part is tried once and gives null after
            // that.
            meshes.put(name, o);
        }
        // Null for a failed load, so render skips the part.
        return o.objectVertices != null ? o : null;
    }

    public static void clearData() {
        // Karts already holding parts keep them; only later loads read the files again.
        meshes.clear();
        intro = false;
    }

    public static void beginIntro() {
        intro = true;
    }

    public static void endIntro() {
        intro = false;
    }

    /*****************************************************************************
     * UPDATE
     *****************************************************************************/
    public void update(float frame) {
        // A sleeping kart doesn't move, and its timers stand still.
        if (sleeping) {
            return;
        }
        // Effects come first, so a new top speed or the end of a hit applies to this step.
        updateEffects(frame);
        boolean held = effectFrame > 0 || ghostFrame > 0 || eaten;
        super.update(frame);
        // While held, the height still changes, but x and z go back to where they were and all
        // velocity is dropped.
        if (held) {
            vPosition.setx(vOldPosition.getx());
            vPosition.setz(vOldPosition.getz());
            getEngineVelocity().setLength(0);
            vVelocity.set(0, 0, 0);
        } else if (isHandbrakeActive() || getDriftVelocity().quaterLength() > 0) {
            // a handbrake drift slides the kart out of the turn, and the slide fades after it
            calculateDrift(frame);
            Vector3D drift = getDriftVelocity();
            vPosition.add(Vector3D.scalarMul(frame, drift));
            vVelocity.add(drift);
        }
        updateDriftBoost(frame);
        // The measured speed includes the drift slide. With frame 0 it stays the raw displacement,
        // avoiding a divide by zero.
        actualSpeed.set(vPosition);
        actualSpeed.sub(vOldPosition);
        if (frame > 0) {
            actualSpeed.scalarMul(1.0f / frame);
        }
        setCameraVector();
    }

    private void updateEffects(float frame) {
        // Until the roulette ends, getItem() gives -2; then the drawn item and count take over.
        if (rouletteFrame > 0) {
            rouletteFrame -= frame;
            if (rouletteFrame <= 0) {
                item = nextItem;
                itemCount = nextCount;
            }
        }
        // Each timer only counts while its flag is set.
        if (isBoosted && (boostFrame -= frame) <= 0) {
            endBoost();
        }
        if (isSlowed && (slowFrame -= frame) <= 0) {
            isSlowed = isGrass = showGrass = showMud = false;
        }
        if (isInvincible && (invincibilityFrame -= frame) <= 0) {
            isInvincible = false;
        }
        if (isAutopilot && (autopilotFrame -= frame) <= 0) {
            isAutopilot = false;
        }
        if (isKatamari && (katamariFrame -= frame) <= 0) {
            isKatamari = false;
        }
        // The fatality timer only runs once activateFatality has been cleared.
        if (isFatality && !activateFatality && (fatalityFrame -= frame) <= 0) {
            isFatality = false;
        }
        if (isScarred) {
            if (activateFatality) {            // just scared by another kart's fatality
                activateFatality = false;
                scarredFrame = GameLogic.gameMode == GameLogic.GHOST_MODE ? Stats.itemGhostModeFatalityLength : Stats.itemFatalityLength;
                // Invincibility shrugs the scare off.
                if (isInvincible) {
                    isScarred = false;
                }
            } else if ((scarredFrame -= frame) <= 0) {
                isScarred = false;
            }
        }
        // Two phases of itemTrapAnimationLength: the trap is dropped (3) when the first ends, and
        // isTrapSet clears after the second. A new trap can't be set for twice that length.
        if (isTrapSet) {
            trapFrame -= frame;
            if (!isTrapDeployed && trapFrame <= 0) {
                isTrapDeployed = true;
                droppedItem = 3;
                trapFrame = Stats.itemTrapAnimationLength;
            } else if (isTrapDeployed && trapFrame <= 0) {
                isTrapSet = isTrapDeployed = false;
            }
        }
        if (effectFrame > 0) {
            effectFrame -= frame;
            // spin resets to 0 when the hit ends, so the kart faces its heading again.
            spin = effectFrame > 0 ? spin + HIT_SPIN_SPEED * frame : 0;
        }
        if (ghostFrame > 0) {
            ghostFrame -= frame;
        }
        // Toggles each update; render skips every other frame while a ghost waits.
        blink = !blink;

        // top speed from gums, the catch-up helper and the effects
        float s = Stats.colectibleSpeedup[Math.min(collectibleCounter, Stats.colectibleSpeedup.length - 1)];
        s *= Math.min(invisibleHelperBoost, Stats.BOOST_MULTIPLIER);   // the catch-up helper, kept sane
        // Multipliers stack: a boosted kart on the roadside gets both.
        if (isBoosted || isInvincible || isAutopilot) {
            s *= Stats.BOOST_MULTIPLIER;
        }
        if (isSlowed || trackSection != 0) {
            s *= Stats.SLOWED_MULTIPLIER;
        }
        // Being scared replaces the ghosts' speed bonus rather than adding to it.
        if (isScarred) {
            s *= Stats.scarredSlowDown;
        } else if (GameLogic.gameMode == GameLogic.GHOST_MODE && !isPlayer) {
            s *= Stats.ghostsBoost;
        }
        setCurrentMaxSpeed(getNominalMaxSpeed() * s);
        setBoosted(isBoosted);
        setSlowed(isSlowed);
        // The modifier is 1 + gums * factor: with factor 0.1, five gums give 1.5.
        setVariableCollisionModifier(1.0f + collectibleCounter
                * (GameLogic.gameMode == GameLogic.GHOST_MODE ? Stats.gumGhostCollisionPowerFactor : Stats.gumCollisionPowerFactor));
    }

    // a handbrake drift held long enough and ended by straightening out gives a boost
    private void updateDriftBoost(float frame) {
        // driftTime counts while the handbrake is held; on release it is judged once and then
        // reset.
        if (isHandbrakeActive()) {
            driftTime += frame;
        } else if (driftTime > 0) {
            if (isHandbrakeProperlyEnded() && driftTime >= Stats.MIN_DRIFT_TIME_FOR_BOOST) {
                driftBoostCounter++;
                // Boost length is driftTime * multiplier, capped at the boost item's length.
                // driftBoostCounter counts these boosts.
                startBoost(Math.min(driftTime * Stats.DRIFT_BOOST_TIMER_MULTIPLIER, Stats.itemBoostLength));
            }
            driftTime = 0;
        }
    }

    private void setCameraVector() {
        Vector3D d = vDirection;
        // Horizontal length; a vertical direction leaves camFlat as it was.
        float len = (float) Math.sqrt(d.getx() * d.getx() + d.getz() * d.getz());
        if (len > 0) {
            if (intro) {
                camFlat.set(d.getx() / len, 0, d.getz() / len);
            } else {
                // follow the kart's heading with a little lag
                camFlat.scalarMul(0.7f);
                camFlat.add(new Vector3D(0.3f * d.getx() / len, 0, 0.3f * d.getz() / len));
                camFlat.normalize();
            }
        }
        // -0.3 in y tilts the view downward before normalizing.
        cameraVector.set(camFlat.getx(), -0.3f, camFlat.getz());
        cameraVector.normalize();
    }

    // unit vector from the camera to the kart
    public Vector3D getCameraVector() {
        return cameraVector;
    }

    /*****************************************************************************
     * BOOSTS, SLOWDOWNS AND EFFECTS
     *****************************************************************************/
    public void startBoost(float length) {
        isBoosted = true;
        // A shorter boost never cuts a longer one that is running.
        if (length > boostFrame) {
            boostFrame = length;
        }
    }

    public void endBoost() {
        isBoosted = false;
        boostFrame = 0;
    }

    // grass: slowed by the ground (grass, start penalty), else by a slow pad (mud)
    public void startSlowdown(float length, boolean grass) {
        isSlowed = true;
        // Unlike a boost, a new slowdown replaces the length even if shorter. The other surface's
        // flag is left as is.
        slowFrame = length;
        if (grass) {
            isGrass = showGrass = true;
        } else {
            showMud = true;
        }
    }

    // type 0: hit by a trap or a katamari: the kart stops, spins and loses gums
    public void startEffect(int type, int length) {
        // Ignored while a hit is running, so it can't be extended and gums aren't lost twice. Up
        // to 3 gums are queued, fewer if fewer are held, and getDroppedItem drops them one per
        // call.
        if (type == 0 && effectFrame <= 0) {
            effectFrame = length;
            endBoost();
            gumsToDrop += Math.min(3, collectibleCounter);
        }
    }

    // the ghost is sent home: it waits before driving on (ghost race start, or eaten by Pac-Man)
    public void eatGhost() {
        // While ghostFrame runs, update holds the kart in place and render blinks it.
        ghostFrame = Stats.TELEPORT_GHOST_RESPAWN_TIME;
        isScarred = false;
        endBoost();
    }

    // jump pad
    public void initiateJump() {
        initiateJump(jumpSpeed * (float) Math.sqrt(Stats.JUMP_AREA_SCALE));
    }

    public boolean getScarred() { return isScarred; }
    public boolean getInvincibility() { return isInvincible; }
    public boolean getAutopilot() { return isAutopilot; }
    public boolean getKatamari() { return isKatamari; }

    /* Kart against kart. s1, s2 and v1, v2 are the static and variable collision modifiers
     * of the two karts (in the caller's order, one pair is this kart's). */
    public void triggerObjectCollision(Vector3D dist, Vector3D v, float s1, float s2, float v1, float v2,
                                       float opMass, boolean victim, boolean opScarred, boolean opInvincible,
                                       boolean opAutopilot, boolean opKatamari) {
        float myS = getStaticCollisionModifier(), myV = getVariableCollisionModifier();
        // s1 + s2 - myS is the other kart's modifier whichever order the caller used. With s1 = 3
        // (this kart) and s2 = 5 it gives 5; the same holds for v.
        triggerObjectCollision(dist, v, opMass, myS, s1 + s2 - myS, myV, v1 + v2 - myV);
        // In ghost mode the player is eaten unless the ghost is scared or the player invincible. A
        // scared ghost that hits a kart that isn't scared is sent home.
        if (GameLogic.gameMode == GameLogic.GHOST_MODE) {
            if (isPlayer) {
                if (!opScarred && !isInvincible && !eaten) {
                    eaten = true;
                    stopKart(0);
                }
            } else if (isScarred && !opScarred) {
                eatGhost();
            }
        } else if (!isInvincible && ((isScarred && !opScarred) || opInvincible || opKatamari || opAutopilot)) {
            startEffect(0, 20);
        }
    }

    /*****************************************************************************
     * ITEMS AND GUMS
     *****************************************************************************/
    public int getItem() {
        return rouletteFrame > 0 ? -2 : item;
    }

    public int getItemCount() {
        return itemCount;
    }

    // a box was picked up: spin the roulette, then hold item (count 0: the usual count for it)
    public void setItem(int it, int count) {
        // Ignored while an item is held or spinning, and for ids outside the table.
        if (item != -1 || rouletteFrame > 0 || it < 1 || it > Stats.multipleItemUse.length) {
            return;
        }
        if (count == 0) {
            // The count is looked up with the original id, so 7 and 8 keep their triple count
            // before becoming 1 and 2.
            count = Stats.multipleItemUse[it - 1];
        }
        if (it > 6) {
            it -= 6;
        }
        nextItem = it;
        nextCount = count;
        rouletteFrame = ROULETTE_LENGTH;
    }

    public void useItem() {
        if (item < 1 || rouletteFrame > 0 || sleeping) {
            return;
        }
        switch (item) {
            case 1:
                startBoost(Stats.itemBoostLength);
                break;
            case 2:
                isKatamari = true;
                katamariFrame = Stats.itemKatamatiLength;
                droppedItem = 2;
                break;
            case 3:
                // Refused while a trap is in progress. The return comes before the count drops, so
                // the item is kept.
                if (isTrapSet) {
                    return;
                }
                isTrapSet = true;
                isTrapDeployed = false;
                trapFrame = Stats.itemTrapAnimationLength;
                break;
            case 4:
                isFatality = activateFatality = true;
                fatalityFrame = GameLogic.gameMode == GameLogic.GHOST_MODE ? Stats.itemGhostModeFatalityLength : Stats.itemFatalityLength;
                isScarred = false;
                break;
            case 5:
                isInvincible = true;
                invincibilityFrame = Stats.itemInvincibilitynLength;
                isScarred = false;
                break;
            case 6:
                isAutopilot = true;
                autopilotFrame = Stats.itemAutopilotLength;
                break;
        }
        // The item goes back to -1 when the last use is spent.
        if (--itemCount <= 0) {
            item = -1;
            itemCount = 0;
        }
    }

    // what the kart leaves on the track this frame
    public int getDroppedItem() {
        int d = droppedItem;
        droppedItem = -1;
        // An item drop wins the frame and gums wait for later calls, so each call drops at most
        // one.
        if (d == -1 && gumsToDrop > 0) {
            gumsToDrop--;
            // With no gums left, a queued drop is just discarded. In trial mode the gum is still
            // lost, but no ball is dropped.
            if (collectibleCounter > 0) {
                collectibleCounter--;
                if (GameLogic.gameMode != GameLogic.TRIAL_MODE) {
                    d = 0;
                }
            }
        }
        return d;
    }

    public int getCollectibleCount() {
        return collectibleCounter;
    }

    public void gatherCollectible() {
        if (collectibleCounter < MAX_COLLECTIBLES) {
            collectibleCounter++;
        }
    }

    /*****************************************************************************
     * RACE STATE
     *****************************************************************************/
    // 0 on the road, 1 on the roadside
    public void setTrackSection(int s) {
        trackSection = s;
    }

    public int getTrackSection() {
        return trackSection;
    }

    // the last mission gate passed, -1 before the first
    public int getCurrentDoor() {
        return currentDoor;
    }

    public void setCurrentDoor(int d) {
        currentDoor = d;
    }

    public int getDriftBoostCounter() {
        return driftBoostCounter;
    }

    /*****************************************************************************
     * RENDERING
     *****************************************************************************/
    public void setTransformations() {
        Vector3D pr = getMovementPlaneRotation();
        trans.setIdentity();
        // The position is the box centre, so the mesh goes down half the height to its bottom.
        trans.postTranslate(vPosition.getx(), vPosition.gety() - getHeight() / 2, vPosition.getz());
        // postRotate composes in local space: roll and spin apply to the body first, then the
        // slope of the movement plane.
        trans.postRotate(pr.getx(), 1, 0, 0);
        trans.postRotate(pr.getz(), 0, 0, 1);
        trans.postRotate(getEntityRotation().gety() + spin, 0, 1, 0);
        trans.postRotate(getRoll(), 0, 0, 1);
    }

    // body roll in degrees, leaning with the steering
    private float getRoll() {
        // Drifting uses driftRoll instead of roll.
        return getCurrentTurnAngle().gety() * (isHandbrakeActive() ? driftRoll : roll) * Stats.WHEEL_TURN_SCALE;
    }

    public void render(Graphics3D g3d) {
        // A waiting ghost is drawn every other frame.
        if (sleeping || (ghostFrame > 0 && blink)) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            renderPart(g3d, parts[i]);
        }
        // Falls back to the normal driver when the scared model is missing.
        renderPart(g3d, isScarred && scarredDriver != null ? scarredDriver : driver);
    }

    private void renderPart(Graphics3D g3d, SimpleObject o) {
        if (o != null) {
            g3d.render(o.objectVertices, o.objectIndices, o.objectAppearance, trans);
        }
    }

    // the shadow lies on the ground under the kart, pushed away from the sun as the kart rises
    public void updateShadow() {
        if (shadow == null) {
            return;
        }
        // An altitude below ground counts as 0, so the shadow never shifts toward the sun.
        float alt = Math.max(0, getAltitude());
        float r = getRoll();
        float side = r * Stats.ROLL_SHADOW_SHIFT * Track.mScale;
        float yaw = getEntityRotation().gety();
        double a = mMath.toRadians(yaw);
        Vector3D pr = getMovementPlaneRotation();
        Transform t = shadow.objectTrans;
        t.setIdentity();
        // Shifted by sun per unit of altitude and sideways with the yaw by roll *
        // ROLL_SHADOW_SHIFT. It is raised half a scaled unit so it isn't hidden in the ground.
        t.postTranslate(vPosition.getx() + sun.getx() * alt + side * (float) mMath.cos(a),
                getGroundLevel() + 0.5f * Track.mScale,
                vPosition.getz() + sun.getz() * alt - side * (float) mMath.sin(a));
        t.postRotate(pr.getx(), 1, 0, 0);
        t.postRotate(pr.getz(), 0, 0, 1);
        t.postRotate(yaw + spin, 0, 1, 0);
        // -90 about x lays the sprite flat.
        t.postRotate(-90, 1, 0, 0);
        // The shadow widens with roll: 45 degrees adds half of ROLL_SHADOW_SCALE.
        float sc = 1.0f + Math.abs(r) / 90.0f * Stats.ROLL_SHADOW_SCALE;
        t.postScale(getWidth() * sc, getLength(), 1.0f);
    }

    public void renderShadow(Graphics3D g3d) {
        if (shadow != null && !sleeping) {
            shadow.render(g3d);
        }
    }
}
