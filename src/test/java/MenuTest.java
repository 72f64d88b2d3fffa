/*
 * Drives one emulated game from the title into a cup race, then checks that the settings,
 * high-score, lock and mission data the menu writes come back unchanged after a reset and a
 * reload. The two tests share static game state, so name order matters: the settings test uses the
 * menu and level set up by the race test. select moves through one menu list by key presses, and
 * write dumps the four saved sections into one byte array so that two dumps can be compared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one game for both tests: the race first, from a fresh start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Presses down downs times, then key -6 to pick the highlighted entry, and waits up to 5 s for
     * the menu's current screen to become nextScreen.
     */
    private static void select(int downs, int nextScreen) throws InterruptedException {
        for (int i = 0; i < downs; i++) {
            GameRunner.press(Canvas.KEY_NUM8);
        }
        GameRunner.press(-6);
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == nextScreen, 5000);
    }

    // Issue 8: title, main menu, mode, cup, track, character, kart; the race loads with the choices and starts.
    @Test
    public void a_fromTheTitleTheMenuReachesACupRaceThatLoadsAndStarts() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();
        select(0, 1);                                       // play
        select(0, 3);                                       // cup
        select(0, 4);                                       // Pac-Man cup
        select(0, 5);                                       // first track
        select(1, 6);                                       // the second character
        GameRunner.press(-6);                               // first kart
        GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_GAME, 20000);

        assertFalse(GameRunner.frame().m_Menu.isLoading);
        assertEquals(GameLogic.CUP_MODE, GameLogic.gameMode);
        assertEquals(0, GameLogic.gameWorld);
        assertEquals(0, GameLogic.gameTrack);
        assertEquals(1, GameLogic.gameChar);
        // With nothing changed in the options, the race uses the lap count the options hold.
        assertEquals(GameLogic.gameLapsSet, GameLogic.gameLaps);
        GameLogic game = GameRunner.frame().currentGame;
        assertTrue(game instanceof GameManager);
        assertEquals(4, game.m_RaceManager.m_Karts.length);
        assertEquals(1, game.race[0][0]);
        assertTrue(game.m_RaceManager.m_Karts[0].isPlayer);

        GameRunner.press(Canvas.KEY_NUM0);                  // skip the fly-through
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 10000);
    }

    // Issue 8: what saveSettings writes to "PMK3DSettings" is read back to the same values.
    @Test
    public void b_theSettingsRecordReadsBackToTheSavedValues() throws Exception {
        Menu menu = GameRunner.frame().m_Menu;
        Menu.menuSettings_sel[1][0] = 1;
        Menu.menuSettings_sel[2][0] = 3;
        Menu.menuSettings_sel[4][0] = 1;
        menu.menuMode_s[3] = true;
        menu.menuRace_s[2][1] = true;
        menu.menuChars_s[9] = true;
        menu.menuKarts_hs[6][1] = true;
        GameLogic.CharUnlocks[1][2] = true;
        GameLogic.KartUnlocks[3][7] = true;
        menu.menuMiss_s[4] = true;
        MissionManager.firstMissionPassed = true;
        GameLogic.gameWorld = 1;
        GameLogic.gameTrack = 2;
        // A score of 75000 must rank, or goName and goNext would not enter and save it.
        assertTrue(menu.checkHighScore(75000));
        menu.goName();
        menu.goNext();                                      // enters the time and saves
        // Taken before the reset, so it holds exactly what was saved.
        byte[] saved = write(menu);

        // a fresh game's values, then the record read as at start-up
        menu.initSettings(false, null);
        // Each init call with (false, null) puts its section back to a fresh game's values without
        // reading a record.
        menu.initHighScore(false, null);
        menu.initLocks(false, null);
        menu.initMissionBase(false, null);
        // Proves the reset really cleared a flag set above, so the checks after the reload cannot
        // pass on leftover values.
        assertFalse(menu.menuRace_s[2][1]);
        GameRunner.loadSettings();

        // Settings rows 1, 2 and 4 were set by index above; they are checked here through what
        // they control (laps, music, vibration) rather than as raw indices.
        assertEquals(5, GameLogic.gameLapsSet);
        assertFalse(SoundManager.isPlayMusic());
        assertFalse(SoundManager.isVibrate());
        assertTrue(menu.menuMode_s[3] && menu.menuRace_s[2][1] && menu.menuChars_s[9] && menu.menuKarts_hs[6][1]);
        assertTrue(GameLogic.CharUnlocks[1][2] && GameLogic.KartUnlocks[3][7]);
        assertTrue(menu.menuMiss_s[4] && MissionManager.firstMissionPassed);
        // The byte comparison also covers what is not asserted one by one, such as the name and
        // time entered into the table.
        assertArrayEquals(saved, write(menu));              // every value, the time table too
    }

    /**
     * Writes settings, high scores, locks and mission data in that order into one stream, so two
     * dumps are equal only when each section's state is the same.
     */
    private static byte[] write(Menu menu) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        menu.updateSettings(os);
        menu.updateHighScore(os);
        menu.updateLocks(os);
        menu.updateMissionBase(os);
        return b.toByteArray();
    }
}
