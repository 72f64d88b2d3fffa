import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Karts and their AI drivers in a cup race started through the menus (first cup, first track,
 * first character and kart). The item test runs first, while the player's kart still drives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KartTest {

    static RaceManager rm;

    @BeforeClass
    public static void startRace() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();
        GameRunner.chooseRace(GameLogic.CUP_MODE);
        GameRunner.press(Canvas.KEY_NUM5);     // skip the camera fly-through
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 15000);
        rm = GameRunner.frame().currentGame.m_RaceManager;
    }

    // a boost box driven through: the roulette, then the boost held; fire uses it and the kart speeds up
    @Test
    public void boostItemPickedUpAndUsedSpeedsTheKartUp() throws Exception {
        Kart k = rm.m_Karts[0];
        // Near top speed first, so the later 1.2× check measures the boost, not the start-up
        // acceleration.
        GameRunner.waitFor(() -> k.getSpeed() > 0.95f * k.getCurrentMaxSpeed(), 10000);
        float speed = k.getSpeed();
        assertEquals(-1, k.getItem());

        OnRoadElement box = null;
        // Has no bound: an active box must exist, or the index runs past the array.
        for (int i = 0; box == null; i++) {
            if (rm.m_RespawnableItems[i].active) {
                box = rm.m_RespawnableItems[i];
            }
        }
        // A fixed boost instead of a random item.
        box.random = false;
        box.boost = true;
        // A new array, so the box keeps this point when the kart's own array changes.
        box.nearestPoint = new int[] {k.nearestPoint[0], k.nearestPoint[1]};
        box.vPosition.set(k.getPosition());

        // Item -2 is the roulette; 1 is the boost held.
        GameRunner.waitFor(() -> k.getItem() == -2, 3000);
        assertFalse(box.active);
        GameRunner.waitFor(() -> k.getItem() == 1, 5000);
        assertFalse(k.isBoosted);

        GameRunner.press(Canvas.KEY_NUM5);
        GameRunner.waitFor(() -> k.isBoosted, 2000);
        assertEquals(-1, k.getItem());
        GameRunner.waitFor(() -> k.getSpeed() > 1.2f * speed, 3000);
    }

    // an AI kart drives on round the track: its nearest point runs up to the end, then its lap rises
    @Test
    public void driverAiLapsTheTrack() throws Exception {
        int n = rm.m_Track.iPoints.length;
        Kart[] karts = rm.m_Karts;
        int[] lap = new int[karts.length];
        int[] last = new int[karts.length];
        int[] first = new int[karts.length];
        int[] advance = new int[karts.length];
        boolean[] cut = new boolean[karts.length];
        for (int i = 1; i < karts.length; i++) {
            lap[i] = karts[i].lap;
            last[i] = first[i] = karts[i].nearestPoint[0];
        }
        long end = System.currentTimeMillis() + 90000;
        int done = -1;
        while (done < 0) {
            assertTrue("no AI kart finished its lap", System.currentTimeMillis() < end);
            Thread.sleep(20);
            for (int i = 1; i < karts.length && done < 0; i++) {
                int[] np = karts[i].nearestPoint;
                if (np[1] == 0) {
                    // along the road, or out of a shortcut further on
                    if (np[0] > last[i] && (cut[i] || np[0] - last[i] < n / 4)) {
                        advance[i] += np[0] - last[i];
                    }
                    last[i] = np[0];
                    cut[i] = false;
                } else {
                    cut[i] = true;
                }
                if (karts[i].lap != lap[i]) {
                    done = i;
                }
            }
        }
        Kart k = karts[done];
        assertEquals(lap[done] + 1, k.lap);
        // Just past the start line.
        assertTrue(k.nearestPoint[0] < 4);
        assertTrue(k.bestPos >= k.lap * n);
        // it got here along the rest of the track
        assertTrue("advanced " + advance[done] + " from " + first[done], advance[done] >= n - 1 - first[done] - n / 8);
    }
}
