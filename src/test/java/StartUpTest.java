/*
 * Starts the game and steps through its first-run screens: menu screens 11, 12 and 17 in turn,
 * each confirmed with key -6, then a check that language 0 is selected, and key -7 on to screen 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {

    // G1: intro, language choice on first run, sound question, title, main menu
    @Test
    public void firstRunGoesFromIntroThroughLanguageAndSoundToTheMenu() throws Exception {
        GameRunner.start();
        GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_MENU && GameRunner.frame().m_Menu.currentT == 11, 30000);
        GameRunner.press(-6);
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == 12, 10000);
        GameRunner.press(-6);
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == 17, 15000);
        assertEquals(0, Menu.currentLang);
        GameRunner.press(-7);
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == 0, 10000);
    }
}
