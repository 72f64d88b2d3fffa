import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Runs MainMIDlet headless in MicroEmulator on the tests' own class loader, so a test reads the
 * game's statics directly, and presses keys on its canvas. One game a JVM: each test class runs
 * in a fork of its own.
 */
public class GameRunner {

    public static MainMIDlet midlet;

    public static MainMIDlet start() throws Exception {
        Thread t = new Thread() {
            public void run() {
                // The system class loader keeps the game's statics readable by the tests. With
                // in-memory record stores, each fork starts with no saved record.
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainMIDlet" });
            }
        };
        // A daemon, so the emulator thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // frame() reads GameLogic.m_GameFrame, so the current MIDlet alone is not enough.
                return MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet && GameLogic.m_GameFrame != null;
            }
        }, 20000);
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    // Ends the MIDlet if it has not ended (destroyApp as the emulator calls it) and starts a new one in the
    // same emulator, whose record stores stay. The statics stay too: one class loader.
    public static MainMIDlet restart() throws Exception {
        final MainMIDlet old = midlet;
        old.destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The static still holds the ended game's frame until the new MIDlet replaces it, so its
        // MIDlet must differ from old.
        waitFor(() -> GameLogic.m_GameFrame != null && GameLogic.m_GameFrame.m_Midlet != old, 20000);
        midlet = GameLogic.m_GameFrame.m_Midlet;
        return midlet;
    }

    // From the start to the main menu: language (first run only) and sound question with the left soft
    // key (their selection stays), the title with the right soft key.
    public static void toMenu() throws InterruptedException {
        waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_MENU
                && (frame().m_Menu.currentT == 11 || frame().m_Menu.currentT == 12), 30000);
        // Screen 11 is shown on the first run only.
        if (frame().m_Menu.currentT == 11) {
            press(-6);
            waitFor(() -> frame().m_Menu.currentT == 12, 10000);
        }
        press(-6);
        waitFor(() -> frame().m_Menu.currentT == 17, 15000);
        press(-7);
        waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_MENU && frame().m_Menu.currentT == 0, 10000);
    }

    // From the main menu: play, the mode (its place in the list is its number; it must be open), then the
    // first cup, track, character and kart, to the race loaded and its camera fly-through begun.
    public static void chooseRace(int mode) throws InterruptedException {
        chooseRace(mode, 0);
    }

    // the same with the track moved that many places from the one chosen last, up if negative (it must be open)
    public static void chooseRace(int mode, int track) throws InterruptedException {
        press(-6);
        waitFor(() -> frame().m_Menu.currentT == 1, 10000);
        // The mode's number is the count of DOWN presses from the top of the list.
        for (int i = 0; i < mode; i++) {
            press(Canvas.DOWN);
        }
        // Each press takes the highlighted choice and waits for the next screen, 3 to 6. The track
        // is moved only on Menu.T_TRACK.
        for (int t = 3; t <= 6; t++) {
            final int next = t;
            press(-6);
            waitFor(() -> frame().m_Menu.currentT == next, 10000);
            for (int i = 0; next == Menu.T_TRACK && i < Math.abs(track); i++) {
                press(track > 0 ? Canvas.DOWN : Canvas.UP);
            }
        }
        press(-6);
        waitFor(() -> GameFrame.m_State == GameFrame.GAME_STATE_GAME
                && GameLogic.gameState == GameLogic.BEFORE_RACE_CAM_ANIM, 30000);
    }

    // the saved "PMK3DSettings" record read back as at the next start (GameFrame.loadSettings)
    public static void loadSettings() throws Exception {
        java.lang.reflect.Method load = GameFrame.class.getDeclaredMethod("loadSettings");
        // loadSettings is private, so it is reached by reflection.
        load.setAccessible(true);
        load.invoke(frame());
    }

    public static GameFrame frame() {
        return GameLogic.m_GameFrame;
    }

    // a key press and release as the canvas gets them (-6/-7 soft keys, digits as game actions)
    public static void press(int keyCode) throws InterruptedException {
        midlet.m_Canvas.keyPressed(keyCode);
        Thread.sleep(120);
        midlet.m_Canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that turns true at the last
            // moment still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
