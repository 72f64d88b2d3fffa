import java.util.Random;

/* Drives one kart: follows the track's centre line (and the shortcuts it has found)
 * a little ahead of the kart, with a lane offset that grows as accuracy drops.
 * aggressivity: how hard it goes for karts close ahead; itemity: how eagerly it
 * fetches and uses items; insurance: how far it steers around traps and katamari
 * balls; drifting: how often it starts a handbrake drift in a sharp turn.
 * m_AI[0] drives the player's kart while it is on autopilot or after the finish.
 */
public class AI {

    public boolean sleeping = false;

    private Kart kart;
    private RaceManager rm;
    private int kartNr;
    private float accuracy, aggressivity, itemity, insurance, drifting;

    private Random random = new Random();
    private float lane, laneTarget;       // lateral offset in road half widths
    private float startLane;
    private int laneTicks;
    private int stuckTicks;
    private int driftDir;                 // side of the drift in progress, 0 none
    private boolean[] shortcutFound;
    private boolean[] shortcutSeen;       // the entry of shortcut j has been looked at on this pass
    private int shortcutTaken = -1;

    private Vector3D target = new Vector3D();
    private Vector3D tmp = new Vector3D();

    public void init(Kart k, RaceManager r, float accuracy, float aggressivity, float itemity,
                     float insurance, float drifting) {
        kart = k;
        rm = r;
        this.accuracy = accuracy;
        this.aggressivity = aggressivity;
        this.itemity = itemity;
        this.insurance = insurance;
        this.drifting = drifting;
        // Finds this kart's index, used to skip its own dynamic items. If the kart isn't in
        // m_Karts, kartNr stays 0.
        for (int i = 0; i < rm.m_Karts.length; i++) {
            if (rm.m_Karts[i] == k) {
                kartNr = i;
            }
        }
        // There is one flag per track shortcut. Found flags are only ever set, so a shortcut once
        // found is taken on every later pass.
        shortcutFound = new boolean[rm.m_Track.mShortcutsArray.size()];
        shortcutSeen = new boolean[shortcutFound.length];
        // keep the grid lane for a while so the karts don't all meet in the middle
        Vector3D[] p = rm.m_Track.iPoints;
        // Projects the grid offset onto the right-hand side of the first segment, in units of the
        // width at point 0. The width is taken as at least 1, so a zero width can't divide by
        // zero.
        tmp.set(p[1]);
        tmp.sub(p[0]);
        Vector3D side = Vector3D.crossProduct(tmp, new Vector3D(0, 1, 0));
        side.normalize();
        startLane = side.dotProduct(k.startOffset) / Math.max(1.0f, rm.m_Track.iPointsWidth[0]);
        lane = startLane;
    }

    public void setSleep() {
        sleeping = true;
        kart.turnRelease();
        kart.handbrakeRelease();
    }

    public void setAwake() {
        sleeping = false;
    }

    // at the green light: a good start gives a boost, a bad one a stall
    public void checkStartBoost() {
        // r is in [0, 1): a boost of 50 to 100% of the maximum with chance accuracy, a stall when
        // r is above 0.5 + 0.5 * accuracy. With accuracy 0.8 that is 80% boost, 10% stall and 10%
        // neither; with 1 it is a boost every time.
        float r = random.nextFloat();
        if (r < accuracy) {
            kart.startBoost(Stats.startBoostMaxLength * (0.5f + 0.5f * random.nextFloat()));
        } else if (r > 0.5f + 0.5f * accuracy) {
            kart.startSlowdown(Stats.startSlowDownLength, true);
        }
    }

    /*****************************************************************************
     * THINK: called once a frame
     *****************************************************************************/
    public void think() {
        // Controls are left as they were; setSleep releases steering and handbrake.
        if (sleeping || kart.isSleeping()) {
            return;
        }
        Track t = rm.m_Track;
        Vector3D pos = kart.getPosition();
        float speed = kart.getSpeed();
        float maxSpeed = Stats.MAX_SPEED[GameLogic.gameDifficulty] * Track.mScale;
        // The aim distance grows with speed: 30 scaled units at rest, plus 3 per unit of speed.
        float look = 30.0f * Track.mScale + speed * 3.0f;

        // the path ahead: a shortcut the kart is on or heads for, else the main road
        Vector3D[] path = t.iPoints;
        float[] widths = t.iPointsWidth;
        boolean loop = true;
        int idx = kart.nearestPoint[0];
        // nearestPoint[1] is the shortcut number plus 1, and 0 on the main road.
        int scNr = kart.nearestPoint[1] - 1;
        if (scNr < 0) {
            scNr = chooseShortcut(idx);
            if (scNr >= 0) {
                // A main-road index means nothing on the shortcut's points, so the walk starts at
                // its first point.
                idx = 0;
            }
        }
        if (scNr >= 0) {
            TrackShortcut sc = (TrackShortcut) t.mShortcutsArray.elementAt(scNr);
            path = sc.iPoints;
            widths = sc.iPointsWidth;
            loop = false;
        }
        // The main road is walked as a loop of length - 1 points, wrapping to 0; a shortcut ends
        // at its last point.
        int n = loop ? path.length - 1 : path.length;
        int steps = 0;
        int ti = Math.min(idx, n - 1);
        // Walks forward to the first point at least look away, in at most n steps, so a track
        // shorter than look can't loop forever.
        while (steps < n) {
            tmp.set(path[ti]);
            tmp.sub(pos);
            if (tmp.length() >= look) {
                break;
            }
            if (ti + 1 >= n) {
                if (!loop) {
                    break;             // end of the shortcut: aim at its last point
                }
                ti = 0;
            } else {
                ti++;
            }
            steps++;
        }
        int ni = ti + 1 >= n ? (loop ? 0 : ti) : ti + 1;
        Vector3D dir = Vector3D.sub(path[ni], path[ti]);
        // At a shortcut's end ni equals ti, so the direction comes from the previous segment.
        if (ni == ti && ti > 0) {
            dir = Vector3D.sub(path[ti], path[ti - 1]);
        }
        // Flattened so slopes don't tilt the side vector.
        dir.sety(0);
        dir.normalize();
        Vector3D side = Vector3D.crossProduct(dir, new Vector3D(0, 1, 0));   // to the right
        float width = widths[ti];

        // lane: wanders with (1 - accuracy), pulled to the centre, the grid lane fades out
        if (--laneTicks <= 0) {
            laneTarget = (random.nextFloat() * 2 - 1) * (1 - accuracy);
            laneTicks = 20 + random.nextInt(20);
        }
        // The grid lane loses 3% a frame, so after 100 frames about 5% of it is left. lane eases
        // 10% a frame toward its target.
        startLane *= 0.97f;
        lane += (laneTarget - lane) * 0.1f;
        float off = (lane + startLane) * (1 - Stats.charStatsCenterFactor);
        target.set(path[ti]);
        // For example, lane 0.25 with no grid lane and a centre factor of 0.2 gives off 0.2, a
        // target 0.14 widths to the right.
        target.add(Vector3D.scalarMul(off * width * 0.7f, side));

        Vector3D heading = kart.getDirection();
        // While reversing, the "ahead" tests and steering use the direction of travel.
        if (kart.getForwardBackward() == -1) {
            heading = Vector3D.reverse(heading);
        }
        // Order matters: the dodge shifts target, an item box replaces it (dodge included), and an
        // attack blends what is left toward a kart.
        avoidHazards(pos, heading, side, width);
        seekItemBox(pos, heading);
        attack(pos, heading);

        steer(pos, heading, speed, maxSpeed);
        useItems();
        checkStuck(speed);
    }

    // a found shortcut is taken when the kart reaches its entry; each pass may find it
    private int chooseShortcut(int idx) {
        // A shortcut already chosen is kept while the kart is between 3 points before
        // startPoints[0] and 3 after startPoints[3]; otherwise it is dropped.
        if (shortcutTaken >= 0) {
            TrackShortcut sc = (TrackShortcut) rm.m_Track.mShortcutsArray.elementAt(shortcutTaken);
            if (idx >= sc.startPoints[0] - 3 && idx <= sc.startPoints[3] + 3) {
                return shortcutTaken;
            }
            shortcutTaken = -1;
        }
        for (int j = 0; j < shortcutFound.length; j++) {
            TrackShortcut sc = (TrackShortcut) rm.m_Track.mShortcutsArray.elementAt(j);
            // The entry window runs from 3 points before startPoints[0] up to it. shortcutSeen
            // allows one discovery roll per pass and is cleared outside the window; the first
            // found shortcut in the window wins.
            if (idx >= sc.startPoints[0] - 3 && idx <= sc.startPoints[0]) {
                if (!shortcutSeen[j]) {
                    shortcutSeen[j] = true;
                    if (random.nextFloat() < Stats.charStatsShortcutDiscoverProbability) {
                        shortcutFound[j] = true;
                    }
                }
                if (shortcutFound[j]) {
                    shortcutTaken = j;
                    return j;
                }
            } else {
                shortcutSeen[j] = false;
            }
        }
        return -1;
    }

    // steer around traps and other karts' katamari balls close ahead
    private void avoidHazards(Vector3D pos, Vector3D heading, Vector3D side, float width) {
        if (insurance <= 0 || !GameLogic.gameItems || GameLogic.gameMode == GameLogic.TRIAL_MODE) {
            return;
        }
        // The look-ahead grows by 2 per unit of speed.
        float range = Stats.charStatsInsuranceRange * Track.mScale + kart.getSpeed() * 2;
        OnRoadElement[][] lists = {rm.m_SpawnableItems, rm.m_DynamicItems};
        for (int l = 0; l < lists.length; l++) {
            OnRoadElement[] items = lists[l];
            for (int i = 0; items != null && i < items.length; i++) {
                OnRoadElement e = items[i];
                // Only the kart's own dynamic items (l == 1) are skipped; its own spawnable ones
                // are avoided too.
                if (!e.active || (l == 1 && e.owner == kartNr)) {
                    continue;
                }
                tmp.set(e.getPosition());
                tmp.sub(pos);
                tmp.sety(0);
                // Only the first hazard found ahead is dodged.
                if (tmp.length() < range && heading.isFdir(tmp)) {
                    // pass on the far side of it
                    float s = side.dotProduct(tmp) > 0 ? -1 : 1;
                    // The shift is min(1, 4 * insurance) widths: insurance 0.1 moves 0.4 widths,
                    // 0.25 or more a full width.
                    target.add(Vector3D.scalarMul(s * width * Math.min(1.0f, insurance * 4), side));
                    return;
                }
            }
        }
    }

    // without an item, drive through an item box close ahead
    private void seekItemBox(Vector3D pos, Vector3D heading) {
        // getItem() returns -2 during the roulette, which also skips, so boxes are sought only
        // with no item at all.
        if (itemity <= 0 || kart.getItem() != -1 || rm.m_RespawnableItems == null
                || !GameLogic.gameItems || GameLogic.gameMode == GameLogic.TRIAL_MODE) {
            return;
        }
        float range = Stats.charStatsItemRange * Track.mScale;
        for (int i = 0; i < rm.m_RespawnableItems.length; i++) {
            OnRoadElement e = rm.m_RespawnableItems[i];
            if (!e.active) {
                continue;
            }
            tmp.set(e.getPosition());
            tmp.sub(pos);
            tmp.sety(0);
            if (tmp.length() < range && heading.FBdir(tmp) > 0.7f) {
                // Replaces the lane target and any dodge.
                target.set(e.getPosition());
                return;
            }
        }
    }

    // go for a kart close ahead; a ghost hunts the player
    private void attack(Vector3D pos, Vector3D heading) {
        // In ghost mode the AI ghosts chase kart 0 and never run the normal attack, even with
        // aggressivity 0.
        if (GameLogic.gameMode == GameLogic.GHOST_MODE && !kart.isPlayer) {
            Kart p = rm.m_Karts[0];
            tmp.set(p.getPosition());
            tmp.sub(pos);
            if (!kart.isScarred && !p.isSleeping() && tmp.length() < Stats.charStatsGhostAttackRange * Track.mScale
                    && heading.isFdir(tmp)) {
                target.set(p.getPosition());
            }
            return;
        }
        if (aggressivity <= 0) {
            return;
        }
        // The range is full at aggressivity 1/3 or more. The first kart ahead in array order is
        // chosen, not the nearest.
        float range = Stats.charStatsAttackRange * Track.mScale * Math.min(1.0f, aggressivity * 3);
        for (int i = 0; i < rm.m_Karts.length; i++) {
            Kart k = rm.m_Karts[i];
            if (k == kart || k.isSleeping()) {
                continue;
            }
            tmp.set(k.getPosition());
            tmp.sub(pos);
            if (tmp.length() < range && heading.FBdir(tmp) > 0.8f) {
                // a = min(1, 2 * aggressivity): 0.25 aims halfway between the path target and the
                // kart, 0.5 or more straight at it.
                float a = Math.min(1.0f, aggressivity * 2);
                target.scalarMul(1 - a);
                target.add(Vector3D.scalarMul(a, k.getPosition()));
                return;
            }
        }
    }

    private void steer(Vector3D pos, Vector3D heading, float speed, float maxSpeed) {
        Vector3D to = Vector3D.sub(target, pos);
        to.sety(0);
        float len = to.length();
        if (len == 0) {
            return;
        }
        float cross = (heading.getz() * to.getx() - heading.getx() * to.getz()) / len;  // > 0: target on the left
        float cos = heading.FBdir(to);

        // Reversing flips the steering side.
        if (kart.getForwardBackward() == -1) {
            cross = -cross;
        }
        // A dead zone of ±0.04 keeps the wheel from flickering on a straight.
        int want = cross > 0.04f ? 1 : (cross < -0.04f ? -1 : 0);

        // hop into a drift at the start of a sharp turn and hold it while the turn lasts;
        // straightening out ends it properly, which earns the drift boost
        if (driftDir != 0 && !kart.isHandbrakeActive() && !kart.getIsJumpDrift()) {
            driftDir = 0;
        }
        if (driftDir != 0) {
            // The handbrake is only tapped. The turn is held while the wanted side matches, and
            // the drift ends as soon as it changes.
            kart.handbrakeRelease();
            if (want == driftDir) {
                kart.turnPush((byte) driftDir);
            } else {
                kart.turnRelease();
                driftDir = 0;
            }
        } else if (want != 0) {
            kart.turnPush((byte) want);
            // A drift starts only in a turn with cos below 0.9 and above 60% of top speed, with
            // chance drifting on each such frame.
            if (drifting > 0 && cos < 0.9f && speed > 0.6f * maxSpeed && random.nextFloat() < drifting) {
                kart.handbrakePush();
                driftDir = want;
            }
        } else {
            kart.turnRelease();
        }

        // coast into sharp turns, else keep the throttle down
        if (cos < 0.5f && speed > 0.5f * maxSpeed) {
            kart.accelerateRelease();
        } else {
            kart.brakeRelease();
            kart.acceleratePush();
        }
    }

    private void useItems() {
        int it = kart.getItem();
        // it < 1 covers no item (-1) and the roulette (-2). Each frame the item is used with
        // chance itemity.
        if (it < 1 || random.nextFloat() >= itemity) {
            return;
        }
        boolean use = true;
        int range = Stats.charStatsIPointRange;
        // Katamari, trap and fatality wait for a kart within range of race positions; the rest are
        // used at once. d > 0 means the other kart's actPos is higher.
        if (it == 2 || it == 3 || it == 4) {
            use = false;
            for (int i = 0; i < rm.m_Karts.length; i++) {
                Kart k = rm.m_Karts[i];
                if (k == kart || k.isSleeping()) {
                    continue;
                }
                int d = k.actPos - kart.actPos;
                if ((it == 2 && d > 0 && d <= range)           // katamari: someone just ahead
                        || (it == 3 && d < 0 && d >= -range)   // trap: someone just behind
                        || (it == 4 && Math.abs(d) <= range)) {
                    use = true;
                }
            }
        }
        if (use) {
            kart.useItem();
        }
    }

    // stopped too long (against a wall, off the road): put it back on the path
    private void checkStuck(float speed) {
        // Time held after a hit, waiting as an eaten ghost, or eaten doesn't count as stuck.
        if (speed < Stats.TELEPORT_TRESHOLD_SPEED * Track.mScale && kart.effectFrame <= 0 && kart.ghostFrame <= 0
                && !kart.eaten) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
        }
        if (stuckTicks > Stats.TELEPORT_TRESHOLD_TIME) {
            stuckTicks = 0;
            Vector3D[] p = rm.m_Track.iPoints;
            int i = kart.nearestPoint[0];
            // On a shortcut, or at the last point with no next point to aim along, the nearest
            // main-road point other than the last is searched.
            if (kart.nearestPoint[1] != 0 || i + 1 >= p.length) {
                i = 0;
                float best = Float.MAX_VALUE;
                for (int j = 0; j < p.length - 1; j++) {
                    tmp.set(p[j]);
                    tmp.sub(kart.getPosition());
                    // quaterLength is only used to compare distances here.
                    if (tmp.quaterLength() < best) {
                        best = tmp.quaterLength();
                        i = j;
                    }
                }
            }
            Vector3D pos = new Vector3D(p[i]);
            // Keeps the current height.
            pos.sety(kart.getPosition().gety());
            Vector3D d = Vector3D.sub(p[i + 1], p[i]);
            d.sety(0);
            d.normalize();
            kart.stopKart(0);
            kart.setPosition(pos);
            // vOldPosition moves too, because Kart.update takes speed from the difference of the
            // two.
            kart.vOldPosition.set(pos);
            kart.isOnShortcut = false;
            // Two equal points give no direction, so the old heading is kept then.
            if (d.quaterLength() > 0) {
                kart.setDirection(d);
            }
        }
    }
}
