import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    public MainCanvas m_Canvas;
    private boolean m_Destroyed;

    public MainMIDlet() {
    }

    protected void startApp() {
        if (m_Canvas == null) {
            m_Canvas = new MainCanvas(this);
        }
        // Only when not shown yet: MicroEmulator hides a canvas set current twice.
        if (Display.getDisplay(this).getCurrent() != m_Canvas) {
            Display.getDisplay(this).setCurrent(m_Canvas);
        }
        m_Canvas.start();
    }

    protected void pauseApp() {
        // a running race stops at its next frame; the music stops now
        if (m_Canvas != null) {
            m_Canvas.interrupt();
        }
        SoundManager.pauseMusic();
    }

    // Public and without a checked exception: GameFrame calls it to quit.
    public void destroyApp(boolean unconditional) {
        if (m_Destroyed) {
            return;
        }
        m_Destroyed = true;
        if (m_Canvas != null) {
            m_Canvas.stop();
        }
        SoundManager.stopAllSfx();
        SoundManager.playMusic(-1);
        notifyDestroyed();
    }
}
