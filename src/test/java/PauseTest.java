/*
 * Starts a cup race and pauses it three ways (key -6, a pauseApp and startApp pair on the MIDlet,
 * and another screen covering the canvas), checking each time that raceTime stays still while
 * paused and then goes on close to where it stopped. It then restarts the race from the pause
 * screen, checks that the same world and track load, and quits, after which no current game is
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    /**
     * Unlike Runnable, lets a pause action throw checked exceptions such as InterruptedException.
     */
    interface Step {
        void run() throws Exception;
    }

    private static GameFrame frame() {
        return GameRunner.frame();
    }

    private static boolean paused() {
        // Paused means the frame is in its menu state with menu screen 9 showing.
        return GameFrame.m_State == GameFrame.GAME_STATE_MENU && frame().m_Menu.currentT == 9;
    }

    // Pauses the race by pause, waits 2 s, resumes by "Resume": the race time goes on from where it stopped.
    private static void pauseAndResume(Step pause) throws Exception {
        pause.run();
        GameRunner.waitFor(PauseTest::paused, 5000);
        final long t = frame().currentGame.raceTime;
        Thread.sleep(2000);
        // Two seconds with no change in raceTime show the clock is stopped while paused.
        assertEquals(t, frame().currentGame.raceTime);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_GAME && frame().currentGame.raceTime > t, 5000);
        // An increase under 1000 after resuming shows the paused seconds were not added to the
        // race time.
        assertTrue(frame().currentGame.raceTime - t < 1000);
    }

    @Test
    public void pausesAndInterruptionsKeepTheRaceTime() throws Exception {
        GameRunner.start();
        GameRunner.toMenu();
        GameRunner.chooseRace(GameLogic.CUP_MODE);          // play, cup, first cup, first track, character, kart
        GameRunner.waitFor(() -> GameLogic.gameState == GameLogic.DURING_RACE, 30000);
        Thread.sleep(500);

        pauseAndResume(() -> GameRunner.press(-6));
        // the phone pauses the MIDlet and starts it again
        pauseAndResume(() -> {
            MIDletBridge.getMIDletAccess(GameRunner.midlet).pauseApp();
            MIDletBridge.getMIDletAccess(GameRunner.midlet).startApp();
        });
        // another screen hides the canvas for a while
        pauseAndResume(() -> {
            Display display = Display.getDisplay(GameRunner.midlet);
            display.setCurrent(new Form("call"));
            Thread.sleep(1000);
            display.setCurrent(GameRunner.midlet.m_Canvas);
        });

        // restart loads the same race again, quit frees it
        GameRunner.press(-6);
        GameRunner.waitFor(PauseTest::paused, 5000);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_GAME
                && GameLogic.gameState == GameLogic.BEFORE_RACE_CAM_ANIM, 20000);
        assertEquals(0, GameLogic.gameWorld);
        assertEquals(0, GameLogic.gameTrack);
        GameRunner.press(-6);
        GameRunner.waitFor(PauseTest::paused, 5000);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.DOWN);
        GameRunner.press(Canvas.FIRE);
        GameRunner.waitFor(() -> frame().m_Menu.currentT == 0, 5000);
        assertNull(frame().currentGame);
    }
}
