import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastManStandingTest {

    // From the start through the main menu, the mode (opened as its cup leaves it) on the first cup, track,
    // character and kart, to the start of the race
    static Menu toRace(int mode) throws Exception {
        Menu menu = GameRunner.frame().m_Menu;
        GameRunner.toMenu();
        // Opened by hand rather than by winning its cup.
        menu.menuMode_s[mode] = true;
        GameRunner.chooseRace(mode);
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 60000);
        assertEquals(mode, GameLogic.gameMode);
        return menu;
    }

    // Laps = karts - 1; after the first lap the kart still on it is out: an AI kart is put to
    // sleep and the race goes on, or the player, and the race is lost
    @Test
    public void theLastKartIsOutAfterTheFirstLap() throws Exception {
        GameRunner.start();
        toRace(GameLogic.LMS_MODE);
        GameManager gm = (GameManager) GameRunner.frame().currentGame;
        RaceManager rm = gm.m_RaceManager;
        assertEquals(rm.m_Karts.length - 1, GameLogic.gameLaps);

        // the player's kart on autopilot (its own AI drives it) to keep up with the others
        rm.m_Karts[0].autopilotFrame = 1e6f;
        rm.m_Karts[0].isAutopilot = true;
        // Either an AI kart is out, or the race ended because the player was.
        GameRunner.waitFor(() -> asleep(rm) > 0 || GameLogic.gameState > GameLogic.DURING_RACE, 60000);

        int out = asleep(rm);
        for (int i = 0; i < rm.m_Karts.length; i++) {
            // The kart put out is still on lap 1. Every other kart has reached lap 2, with later
            // laps capped to 2.
            assertEquals(i == out ? 1 : 2, Math.min(rm.m_Karts[i].lap, 2));
        }
        if (out > 0) {
            assertEquals(GameLogic.DURING_RACE, GameLogic.gameState);
            assertTrue(rm.m_AI[out].sleeping);
            // The kart put out is first in kartsOrder.
            assertEquals(out, gm.kartsOrder[0]);
            assertEquals(rm.m_Karts.length - 1, gm.nrActiveKarts);
        } else {
            assertFalse(gm.pass);
        }
    }

    // the AI kart put out, 0 if none
    private static int asleep(RaceManager rm) {
        for (int i = 1; i < rm.m_Karts.length; i++) {
            if (rm.m_Karts[i].isSleeping()) {
                return i;
            }
        }
        // Index 0 is the player, so 0 also means no AI kart is out.
        return 0;
    }
}
