import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CupRaceTest {

    // Issue 9: a cup race with the player's kart on autopilot, from the menu through the fly-through,
    // countdown, race and after-race screens to the after-race menu; the next track's unlock is in the
    // saved record. The cup's last track, passed for the first time, opens the next cup and tells the cup
    // won. The mirror cup then loads the first track mirrored, the player's kart on its start.
    @Test
    public void cupRaceRunsToItsResultsAndSavesTheNextTrackMirrorCupMirrorsTheTrack() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();
        Menu menu = GameRunner.frame().m_Menu;
        // Laps are this selection plus two: 0 gives the 2 checked below.
        Menu.menuSettings_sel[2][0] = 0;                    // two laps, the fewest the options offer
        // Locked before the race, so the true checked after it can only come from this race.
        assertFalse(menu.menuRace_s[0][1]);
        GameRunner.chooseRace(GameLogic.CUP_MODE);

        RaceManager rm = GameRunner.frame().currentGame.m_RaceManager;
        assertEquals(2, GameLogic.gameLaps);
        Vector3D[] cupPoints = rm.m_Track.iPoints;
        // Copied so the start of the first race is kept for the mirrored grid check at the end.
        Vector3D cupStart = new Vector3D(rm.m_Karts[0].getPosition());
        boolean[] seen = race(rm, menu);
        assertTrue(seen[GameLogic.AFTER_RACE_INFO] && seen[GameLogic.AFTER_RACE_SUMMARY]);
        assertFalse(seen[Menu.T_MESSAGE]);
        assertTrue(rm.m_Karts[0].lap > 1);
        assertTrue(menu.menuAfter_s[0]);                    // passed: next race offered
        assertTrue(menu.menuRace_s[0][1]);

        // the record read back as at start-up
        menu.menuRace_s[0][1] = false;
        GameRunner.loadSettings();
        assertTrue(menu.menuRace_s[0][1]);

        // Issue 24: quit; the cup's third track passed for the first time: the unlock screen, then the cup won
        GameRunner.press(Canvas.KEY_NUM8);
        GameRunner.press(Canvas.KEY_NUM8);
        GameRunner.press(-6);
        GameRunner.waitFor(() -> menu.currentT == 0, 5000);
        // Opened by hand so the cup's third track can be chosen.
        menu.menuRace_s[0][2] = true;                       // the second track passed too
        // Two places down from track 0, chosen last, gives gameTrack 2.
        GameRunner.chooseRace(GameLogic.CUP_MODE, 2);
        assertEquals(2, GameLogic.gameTrack);
        seen = race(GameRunner.frame().currentGame.m_RaceManager, menu);
        assertTrue(seen[GameLogic.AFTER_RACE_UNLOCK] && menu.menuRace_s[1][0]);
        assertTrue(seen[Menu.T_MESSAGE]);

        // quit, then the mirror cup on the first track
        GameRunner.press(Canvas.KEY_NUM8);
        GameRunner.press(Canvas.KEY_NUM8);
        GameRunner.press(-6);
        GameRunner.waitFor(() -> menu.currentT == 0, 5000);
        menu.menuMode_s[GameLogic.MIRROR_MODE] = true;
        // Two places up from track 2 brings the mirror cup back to track 0.
        GameRunner.chooseRace(GameLogic.MIRROR_MODE, -2);
        assertEquals(GameLogic.MIRROR_MODE, GameLogic.gameMode);
        rm = GameRunner.frame().currentGame.m_RaceManager;
        Vector3D[] points = rm.m_Track.iPoints;
        assertEquals(cupPoints.length, points.length);
        for (int i = 0; i < points.length; i++) {
            // Mirrored across x: x is negated and z is kept, point by point.
            assertEquals(-cupPoints[i].getx(), points[i].getx(), 0.01f);
            assertEquals(cupPoints[i].getz(), points[i].getz(), 0.01f);
        }
        // the grid is laid out along the driving direction: the same place on the mirrored start line
        assertEquals(flatDistance(cupStart, cupPoints[0]), flatDistance(rm.m_Karts[0].getPosition(), points[0]), 0.5f);
    }

    // The race from its fly-through to the after-race menu. Two AI karts are put out before the start, as last
    // man standing puts a kart out, so the player races the third and passes (second at worst): the race alone
    // does not promise a passing place. The player's kart drives on autopilot; any key goes on through the
    // result screens, FIRE through a message. The game states seen, and [Menu.T_MESSAGE] if a message showed.
    private static boolean[] race(RaceManager rm, Menu menu) throws Exception {
        // Karts 0 (the player) and 1 stay. Every kart from index 2 on is put out, and its AI too.
        for (int i = 2; i < rm.m_Karts.length; i++) {
            rm.m_Karts[i].setSleep();
            rm.m_AI[i].setSleep();
        }

        GameRunner.press(Canvas.KEY_NUM0);                  // any key skips the fly-through
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 10000);
        // Indexed by gameState, so every state must be below Menu.T_MESSAGE, whose own slot flags
        // a message.
        boolean[] seen = new boolean[Menu.T_MESSAGE + 1];
        long end = System.currentTimeMillis() + 90000;
        // Runs until the after-race menu shows, for at most 90 s.
        while (!(GameFrame.m_State == GameFrame.GAME_STATE_MENU && menu.currentT == 15)) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            int s = GameLogic.gameState;
            seen[s] = true;
            Kart k = rm.m_Karts[0];
            // Switched on again whenever it is off, so an autopilot that runs out does not leave
            // the kart standing.
            if (s == GameLogic.DURING_RACE && !k.isAutopilot) {
                k.autopilotFrame = Stats.itemAutopilotLength;   // as the autopilot item does
                k.isAutopilot = true;
            } else if (GameFrame.m_State == GameFrame.GAME_STATE_MENU && menu.currentT == Menu.T_MESSAGE) {
                seen[Menu.T_MESSAGE] = true;
                GameRunner.press(Canvas.FIRE);
            } else if (s > GameLogic.DURING_RACE) {
                GameRunner.press(Canvas.KEY_NUM0);          // result, summary: any key goes on
            }
            Thread.sleep(100);
        }
        return seen;
    }

    private static float flatDistance(Vector3D a, Vector3D b) {
        Vector3D d = Vector3D.sub(a, b);
        d.sety(0);
        return d.length();
    }
}
