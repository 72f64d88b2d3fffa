import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {

    // Race camera, in track units (a kart is about 6 wide and 9 long): distance
    // from the kart along its camera vector, height of the point it looks at
    // above the kart, vertical field of view (degrees; the 3D view is square).
    public static final float CAMERA_POSITION_DISTANCE = 25.0f * Track.mScale;
    public static final float CAMERA_TARGET_Y = 4.0f * Track.mScale;
    public static final float CAMERA_FOV = 60.0f;
    // Distances from the camera within which objects are drawn;
    // the long range is also the far clipping plane.
    public static final float VISIBILITY_VERY_SHORT_RANGE = 250.0f * Track.mScale;
    public static final float VISIBILITY_SHORT_RANGE = 400.0f * Track.mScale;
    public static final float VISIBILITY_RANGE = 600.0f * Track.mScale;
    public static final float VISIBILITY_EXTENDED_RANGE = 800.0f * Track.mScale;
    public static final float VISIBILITY_LONG_RANGE = 1500.0f * Track.mScale;

    // Shortest time between two frames (ms).
    private static final int FRAME_DELAY = 50;

    public MainMIDlet m_Midlet;
    public boolean isFlipped;          // true while the canvas is hidden
    public static long m_CurrTime;     // time of the current frame

    private GameFrame m_Frame;
    private Thread m_Thread;
    private volatile boolean m_Running;
    private volatile boolean m_Ready;     // GameFrame initialised
    private volatile boolean m_Quit;      // tick asked to end the MIDlet
    private volatile boolean m_Shown;     // first frame after being shown again

    public MainCanvas(MainMIDlet midlet) {
        m_Midlet = midlet;
        setFullScreenMode(true);
    }

    public void start() {
        if (m_Thread == null) {
            m_Running = true;
            m_Thread = new Thread(this);
            m_Thread.start();
        }
    }

    public void stop() {
        m_Running = false;
    }

    public void run() {
        m_CurrTime = System.currentTimeMillis();
        m_Frame = new GameFrame(this);
        m_Frame.init();
        m_Ready = true;

        while (m_Running) {
            long start = System.currentTimeMillis();
            if (!isFlipped) {
                if (m_Shown) {
                    // Draw once more at the time the canvas was hidden, so a race
                    // pauses without counting the hidden time, then go on from now.
                    m_Shown = false;
                    repaint();
                    serviceRepaints();
                    m_CurrTime = System.currentTimeMillis() - FRAME_DELAY;
                } else {
                    m_Frame.updateFrame();
                    repaint();
                    serviceRepaints();
                }
            }
            long wait = FRAME_DELAY - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }

        if (m_Quit) {
            m_Midlet.destroyApp(false);
        }
    }

    protected void paint(Graphics g) {
        if (!m_Ready || !m_Running) {
            return;
        }
        if (!m_Frame.tick(g)) {
            m_Quit = true;
            m_Running = false;
        }
    }

    // ** Keys ****************************

    protected void keyPressed(int keyCode) {
        if (m_Ready) {
            m_Frame.setKeyDown(mapKey(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        if (m_Ready) {
            m_Frame.setKeyUp(mapKey(keyCode));
        }
    }

    // Maps a key to the code GameFrame reads: soft keys stay -6/-7, digits
    // 2/4/6/8/5 and the device keys become game actions, anything else is
    // kept if it fits -128..127 (so "any key" sees it) or becomes 0.
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
                return keyCode;
            case KEY_NUM2:
                return UP;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM5:
                return FIRE;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action != 0) {
            return action;
        }
        if (keyCode >= -128 && keyCode <= 127) {
            return keyCode;
        }
        return 0;
    }

    // ** Visibility **********************

    protected void hideNotify() {
        isFlipped = true;
        interrupt();
        SoundManager.pauseMusic();
    }

    protected void showNotify() {
        if (isFlipped) {
            m_Shown = true;
        }
        isFlipped = false;
        // Outside a race the music goes on; a paused race resumes its own.
        if (m_Ready && m_Frame.currentGame == null) {
            SoundManager.resumeMusic();
        }
    }

    // Marks a loading or running race as interrupted: GameFrame pauses it
    // at its next frame in a state that can pause.
    public void interrupt() {
        if (!m_Ready || m_Frame.currentGame == null) {
            return;
        }
        int s = GameLogic.gameState;
        if (m_Frame.m_Menu.isLoading
                || (GameFrame.m_State == GameFrame.GAME_STATE_GAME
                    && (s == GameLogic.BEFORE_RACE_CAM_ANIM || s == GameLogic.BEFORE_RACE_COUNT
                        || s == GameLogic.DURING_RACE))) {
            m_Frame.loadingInterrupted = true;
        }
    }
}
