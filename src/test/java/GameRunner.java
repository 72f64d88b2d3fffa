import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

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
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainMIDlet" });
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet && GameLogic.m_GameFrame != null;
            }
        }, 20000);
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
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
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
