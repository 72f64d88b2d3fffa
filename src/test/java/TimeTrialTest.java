import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TimeTrialTest {

    // G5/G10: a 3-lap trial whose time beats all but two entries: its name is asked, it enters
    // the track's table third, the slowest entry drops out, and the saved table reads back so
    @Test
    public void aRecordTimeEntersTheTableAtItsRankAndIsSaved() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();

        // as after the first cup; the first track's table holds two faster and three slower times
        menu().menuMode_s[GameLogic.TRIAL_MODE] = true;
        long[] times = {1000, 2000, 500000, 550000, 590000};
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        for (int i = 0; i < 5; i++) {
            // The tables are private in Menu, so they are written through reflection. Row 0 is the
            // first track's table.
            table("m_ScoreTimes", long[][].class)[0][i] = times[i];
            table("m_ScoreNames", String[][].class)[0][i] = names[i];
        }

        // play; time trial; then the first cup, track, character and kart
        GameRunner.chooseRace(GameLogic.TRIAL_MODE);
        // A trial runs as race 12 with a single kart, the player's.
        assertEquals(12, GameLogic.gameRace);
        assertEquals(1, GameRunner.frame().currentGame.m_RaceManager.m_Karts.length);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> GameLogic.gameState == 6, 10000);
        // the player's own AI drives, as on autopilot
        Kart player = GameRunner.frame().currentGame.m_RaceManager.m_Karts[0];
        player.autopilotFrame = 1e9f;
        player.isAutopilot = true;

        GameRunner.waitFor(() -> GameLogic.gameState == 7, 120000);
        // FIRE is pressed only after 2.1 s on each result screen, and the test waits for the next
        // game state after each press.
        Thread.sleep(2100);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> GameLogic.gameState == 8, 5000);
        Thread.sleep(2100);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_NAME, 5000);
        // UP then -6 enters "BAA": the first letter moves from A to B and the others stay A.
        GameRunner.press(Canvas.UP);
        GameRunner.press(-6);
        GameRunner.waitFor(() -> menu().currentT == Menu.T_AFTER, 5000);

        long time = GameRunner.frame().currentGame.playerTime;
        // The new time lies between 2000 and 500000, so it lands third. CCC and DDD move down one
        // place, and EEE at 590000 drops out.
        String[] want = {"AAA", "BBB", "BAA", "CCC", "DDD"};
        long[] wantTimes = {1000, 2000, time, 500000, 550000};
        // Pass 0 checks the table in memory. Pass 1 checks it again after clearing it and
        // reloading the saved data.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 5; i++) {
                assertEquals(want[i], table("m_ScoreNames", String[][].class)[0][i]);
                assertEquals(wantTimes[i], table("m_ScoreTimes", long[][].class)[0][i]);
            }
            // as at the next start: empty tables, then the saved data
            menu().initHighScore(false, null);
            GameRunner.loadSettings();
        }
    }

    private static Menu menu() {
        return GameRunner.frame().m_Menu;
    }

    /**
     * Reads a private Menu field of the current menu, cast to the given array type.
     */
    private static <T> T table(String name, Class<T> type) throws Exception {
        Field f = Menu.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(menu()));
    }
}
