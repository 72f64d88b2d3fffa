/*
 * Plays two missions from the main menu with the player's kart driven by its own AI, checks that
 * each passes and that the next mission is opened and saved, then retries with the kart left
 * standing and the clock moved close to its limit to see it fail. startFromList walks the mode and
 * mission lists and gathers the briefing, drive waits out the mission, retryAndTimeOut restarts
 * from the after-race menu, and quit goes back to the main menu. Each test starts at the main
 * menu, where the class setup leaves the game, and must end there again through quit. The private
 * menu fields m_Sel and m_Lines are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MissionTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();
    }

    // MISSION 5 (gums, no item boxes on its track): the player's AI collects 5 gums and passes,
    // the next mission opens and is saved; a retry left standing fails when the minute runs out
    @Test
    public void gumMissionPassesWithEnoughGumsAndFailsOnTimeout() throws Exception {
        String brief = startFromList(4);
        assertTrue(brief, brief.endsWith("MISSION 5: Collect at least 5 gums (but fewer than 15) within 1 lap and 1:00. Press any key to start."));
        assertEquals(0, rm().m_Track.mItemArray[1].size());
        assertEquals(0, player().getCollectibleCount());

        drive();
        assertTrue(game().pass);
        assertTrue(player().getCollectibleCount() >= 5 && player().getCollectibleCount() < 15);
        assertTrue(menu().menuMiss_s[5]);
        // Cleared in memory and then reloaded: finding it true again shows that the opened mission
        // was written to the saved record.
        menu().menuMiss_s[5] = false;
        GameRunner.loadSettings();
        assertTrue(menu().menuMiss_s[5]);

        retryAndTimeOut();
        assertFalse(game().pass);
        assertTrue(player().getCollectibleCount() < 5);
        quit();
    }

    // MISSION 4 (gates): the AI drives through the gates in order and passes; a retry left standing fails on time
    @Test
    public void gateMissionPassesThroughAllGatesAndFailsOnTimeout() throws Exception {
        startFromList(3);
        assertEquals(6, rm().getDoorNumber());

        drive();
        assertTrue(game().pass);
        // Six gates are numbered 0 to 5, so 5 means the last gate was reached.
        assertEquals(5, player().getCurrentDoor());
        assertTrue(menu().menuMiss_s[4]);

        retryAndTimeOut();
        assertFalse(game().pass);
        // After the retry the gate count starts over and no gate was passed.
        assertEquals(-1, player().getCurrentDoor());
        quit();
    }

    // From the main menu to mission id through the list; returns the briefing shown (messages joined by " || ")
    private static String startFromList(int id) throws Exception {
        // Marks every mission up to id as open, so that the list can move its selection onto id.
        for (int i = 0; i <= id; i++) {
            menu().menuMiss_s[i] = true;
        }
        // Read before starting, since finishing a mission can change it.
        boolean first = !MissionManager.firstMissionPassed;
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_MODE, 5000);
        select(GameLogic.MISSION_MODE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_MISSION, 5000);
        select(id);
        GameRunner.press(Canvas.FIRE);
        GameRunner.press(Canvas.FIRE);
        StringBuffer brief = new StringBuffer();
        // Each round waits for either a message screen or the countdown in game state; any message
        // text is recorded and dismissed with fire until the countdown begins.
        while (GameLogic.gameState != GameLogic.BEFORE_RACE_COUNT || GameFrame.m_State != GameFrame.GAME_STATE_GAME) {
            GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_MENU && menu().currentT == Menu.T_MESSAGE
                    || GameLogic.gameState == GameLogic.BEFORE_RACE_COUNT && GameFrame.m_State == GameFrame.GAME_STATE_GAME, 30000);
            if (GameFrame.m_State == GameFrame.GAME_STATE_MENU) {
                final String shown = lines();
                brief.append(brief.length() > 0 ? " || " : "").append(shown);
                GameRunner.press(Canvas.FIRE);
                // Waits for the text to change or the menu to close, so one message is not
                // recorded twice.
                GameRunner.waitFor(() -> GameFrame.m_State != GameFrame.GAME_STATE_MENU || !lines().equals(shown), 5000);
            }
        }
        assertEquals(id, game().getMissionId());
        // the introduction only before the very first mission
        assertEquals(first, brief.toString().startsWith("MISSIONS Every mission"));
        return brief.toString();
    }

    // the player's kart on autopilot until the mission ends
    private static void drive() throws Exception {
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 10000);
        player().autopilotFrame = 1e9f;
        player().isAutopilot = true;
        GameRunner.waitFor(() -> GameLogic.gameState == 7, 60000);
        Thread.sleep(2100);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_AFTER && GameFrame.m_State == GameFrame.GAME_STATE_MENU, 5000);
    }

    // after-race menu: retry; no briefing again; the kart stays at the start and the clock nears the limit
    private static void retryAndTimeOut() throws Exception {
        assertTrue(menu().menuAfter_s[0]);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_GAME && GameLogic.gameState == 2, 30000);
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE || GameFrame.m_State != GameFrame.GAME_STATE_GAME, 15000);
        assertEquals(GameFrame.GAME_STATE_GAME, GameFrame.m_State);
        // Releasing the accelerator keeps the kart at the start line, so it cannot complete the
        // mission.
        player().accelerateRelease();
        MissionManager mm = game();
        // Takes the mission's time less 2000 off raceTimer, so the timeout comes within the 10 s
        // wait below; the kart still on lap 1 shows it never finished.
        mm.raceTimer -= Stats.missionData[mm.getMissionId()].missionTime - 2000;
        GameRunner.waitFor(() -> GameLogic.gameState == 7, 10000);
        assertEquals(1, player().lap);
    }

    private static void quit() throws Exception {
        Thread.sleep(2100);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_AFTER && GameFrame.m_State == GameFrame.GAME_STATE_MENU, 5000);
        // After the failed retry the first after-race entry is expected to be off; two downs then
        // reach the entry that returns to the main menu.
        assertFalse(menu().menuAfter_s[0]);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_MAIN, 5000);
    }

    // moves the list selection to item, then selects it
    private static void select(int item) throws Exception {
        // Reads the private selection index, then moves one key press at a time, reading it again
        // after each, until it equals item.
        Field f = Menu.class.getDeclaredField("m_Sel");
        f.setAccessible(true);
        while (f.getInt(menu()) != item) {
            GameRunner.press(f.getInt(menu()) < item ? Canvas.DOWN : Canvas.UP);
        }
        GameRunner.press(Canvas.FIRE);
    }

    /**
     * Joins the non-empty message lines with single spaces; reflection errors are rethrown
     * unchecked, so the method can be used inside waitFor lambdas.
     */
    private static String lines() {
        try {
            Field f = Menu.class.getDeclaredField("m_Lines");
            f.setAccessible(true);
            Vector v = (Vector) f.get(menu());
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < v.size(); i++) {
                if (((String) v.elementAt(i)).length() > 0) {
                    s.append(s.length() > 0 ? " " : "").append(v.elementAt(i));
                }
            }
            return s.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Menu menu() {
        return GameRunner.frame().m_Menu;
    }

    /**
     * The cast holds only while a mission is loaded as the current game.
     */
    private static MissionManager game() {
        return (MissionManager) GameRunner.frame().currentGame;
    }

    private static RaceManager rm() {
        return game().m_RaceManager;
    }

    private static Kart player() {
        return rm().m_Karts[0];
    }
}
