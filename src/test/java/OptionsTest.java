import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {

    /**
     * Presses the key n times in a row; an n of 0 presses nothing.
     */
    private static void pressTimes(int key, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            GameRunner.press(key);
        }
    }

    // Each option acts at once, Exit ends the MIDlet, and the next start has them all back.
    @Test
    public void changedOptionsActAtOnceAndSurviveARestart() throws Exception {
        final MainMIDlet first = GameRunner.start();
        GameRunner.toMenu();
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);
        // The presses below only count once screen 8 shows, so the test waits for it first.
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == 8, 5000);
        GameRunner.press(Canvas.RIGHT);                     // sound off
        assertFalse(SoundManager.isPlaySound());
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.RIGHT);                     // music off
        assertFalse(SoundManager.isPlayMusic());
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.RIGHT);                     // laps 3 -> 4
        assertEquals(4, GameLogic.gameLapsSet);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);                      // items off
        assertFalse(GameLogic.gameItemsSet);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.LEFT);                      // vibration off
        assertFalse(SoundManager.isVibrate());

        // Each choice has already been checked in force above, before key -7 leads back to screen
        // 0.
        GameRunner.press(-7);
        GameRunner.waitFor(() -> GameRunner.frame().m_Menu.currentT == 0, 5000);
        pressTimes(Canvas.DOWN, 4);                         // options -> exit
        GameRunner.press(-6);
        // A new current MIDlet, not a fixed delay, shows that Exit really ended the first one.
        GameRunner.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, 5000);

        // the defaults first, so only the saved record can bring the choices back
        GameRunner.restart();
        GameRunner.toMenu();
        assertEquals(4, GameLogic.gameLapsSet);
        assertFalse(GameLogic.gameItemsSet);
        assertFalse(SoundManager.isVibrate());
        assertFalse(SoundManager.isPlaySound());            // the sound question offers the saved answer
        assertFalse(SoundManager.isPlayMusic());
        // A fresh MIDlet instance, so the values above came back through the restart.
        assertTrue(GameRunner.midlet != first);
    }
}
