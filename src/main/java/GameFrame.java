/*
 * Runs the game's top-level state machine, turning key events into per-tick key states and
 * dispatching each tick to the intro, menu or race handler. The canvas calls setKeyDown and
 * setKeyUp as keys change and calls tick once per frame; tick runs the current state's handler and
 * then clears one-tick release events. changeState tears down the old state, installs the new one
 * and allows one switch per tick. init must run before the first tick: it builds the Menu, reads
 * the persisted settings into it, starts sound and enters the intro. Settings are read from and
 * written to a single record-store record, section by section in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the live state of the game loop; the state fields are static, so they are shared by every
 * instance of the class.
 */
public class GameFrame {

    // ***********************************
    // ** member data ********************
    // ***********************************
    public MainMIDlet m_Midlet;
    public MainCanvas m_Canvas;
    public Random m_Random;    // Random number generator.
    public Graphics m_Graphics;
    public Font m_Font;
    public Menu m_Menu;
    /**
     * Per-key state indexed by key code plus 128: 1 while pressed, -1 for the tick in which it was
     * released, 0 otherwise.
     */
    private int[] m_Keys;
    /**
     * True for a key pressed since the last state change; changeState replaces this array, so a
     * release is only reported for a key whose press came after the switch.
     */
    private boolean[] m_KeyHeld = new boolean[256];
    private int[] m_KeyMap;
    public final static int KEY_ANY = 999;
    public boolean isRMS;
    // Game states
    final static int FIRST_STATE = -1;
    static final int GAME_STATE_INTRO = 1;
    static final int GAME_STATE_MENU = 2;
    static final int GAME_STATE_GAME = 3;
    static final int GAME_STATE_OPTIONS = 4;
    static final int GAME_STATE_EXIT = 5;
    static final int GAME_STATE_PAUSE = 6;
    /**
     * Current state, one of the GAME_STATE constants, or FIRST_STATE before the first changeState.
     */
    public static int m_State;
    /**
     * State that was active before the last switch, saved by changeState.
     */
    public static int m_StateBackup;
    public static int m_InternalState;
    // Initialized flag;
    public boolean m_StateInitialized;
    /**
     * Set by changeState and cleared at the start of each tick; while set, further switches in the
     * same tick are refused.
     */
    public boolean m_StateChanged;
    /**
     * Guards the teardown so a state's finish method is not entered again while its switch is
     * under way.
     */
    public boolean m_StateChanging;
    // "Keep running" flag.
    public boolean m_KeepRunning;
    // Intro state.
    private int m_IntroState;
    // Menu state.
    private int m_MenuState;
    // Game state.
    private int m_GameState;
    public long m_LastStepTime;
    private int m_MenuInd;
    /**
     * Off-screen 240x320 buffer; the race paints into it through g and doGameState copies it to
     * the screen.
     */
    public static Image img;
    private static Graphics gr;
    private Graphics g;
    public GameLogic currentGame;
    public boolean loadingInterrupted;
    private Image namcoImage;
    private Image fadeImage;
    private Image transImage;
    private Image anniversaryImage;
    private int introTileX;
    private int introTileY;
    private int introFadeX;
    private int introTransX;
    private int introIy;
    private int fadeSize;

    // ***********************************
    // ** construction *******************
    // ***********************************
    public GameFrame(MainCanvas mc) {
        // Initialize member pointers.
        m_Midlet = mc.m_Midlet;
        // The canvas and MIDlet references are copied here; no other member is set up until init
        // runs.
        m_Canvas = mc;

        // Create the keys array, initialize it to zero for each key.
        m_Keys = new int[256];
        // Key codes index the arrays at code + 128, so only codes from -128 to 127 fit into the
        // 256 slots.
        m_KeyMap = new int[32];

        // Create the random number generator.
        m_Random = new Random();
    }

    // Methods - Keys
    public void clearKeys() {
        // Zeroes the key states but leaves m_KeyHeld alone, so a key still held can report its
        // release later.
        for (int i = 0; i < 256; i++) {
            m_Keys[i] = 0;
        }
    }

    /**
     * Marks the key as pressed and as held; a code outside -128..127 would index past the arrays.
     */
    public void setKeyDown(int a_Key) {
        m_Keys[a_Key + 128] = 1;
        m_KeyHeld[a_Key + 128] = true;
    }

    /**
     * A release sets the state to -1, which doInputHandling turns back to 0 after one tick, so
     * isKeyUp sees each release only once.
     */
    public void setKeyUp(int a_Key) {
        // only a press made since the last state change is released (clearKeys in the race keeps it)
        if (m_KeyHeld[a_Key + 128]) {
            m_Keys[a_Key + 128] = -1;
            m_KeyHeld[a_Key + 128] = false;
        }
    }

    /**
     * With KEY_ANY, scans all 256 codes and returns true if any one is pressed; otherwise checks
     * the single slot for value 1.
     */
    public boolean isKeyDown(int a_Key) {
        if (a_Key == KEY_ANY) {
            for (int k = -128; k < 128; k++) {
                if (isKeyDown(k)) {
                    return true;
                }
            }
            return false;
        }
        if (m_Keys[a_Key + 128] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same scan as isKeyDown but looks for the -1 release marker, so it is true only during the
     * tick in which a key was let go.
     */
    public boolean isKeyUp(int a_Key) {
        if (a_Key == KEY_ANY) {
            for (int k = -128; k < 128; k++) {
                if (isKeyUp(k)) {
                    return true;
                }
            }
            return false;
        }
        if (m_Keys[a_Key + 128] == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs after every tick: turns each -1 release marker back to 0 and leaves pressed keys as
     * they are; the return value is always 1.
     */
    private int doInputHandling() {

        for (int i = 0; i < 256; i++) {
            if (m_Keys[i] == -1) {
                m_Keys[i] = 0;
            }
        }
        return 1;
    }

    /**
     * The Menu is created before loadSettings because loading fills the menu's settings, scores,
     * locks and mission data.
     */
    public void init() {
        // Initialize game data.
        m_State = FIRST_STATE;
        // Tell the tick function that we are changing state.
        m_StateChanging = false;
        m_StateChanged = false;
        // Keep the game running.
        m_KeepRunning = true;
        // Load the fonts.
        m_Font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        // Initialize some arbitrary states (for when I have just created them).
        m_GameState = FIRST_STATE;
        m_IntroState = FIRST_STATE;
        // Intialize the menu ptr.
        m_MenuInd = 0;
        m_Menu = new Menu(this);

        // Starts the menu in its loading mode; doIntroState draws the loading screen until that
        // flag drops.
        m_Menu.enterLoading(0);

        // Both the buffer and its Graphics are created once here and reused by every race.
        img = Image.createImage(240, 320);
        g = img.getGraphics();
        GameLogic.m_GameFrame = this;
        GameLogic.gameState = GameLogic.NO_RACE;

        // Settings must be loaded before initTexts and before the lap and item values below are
        // read from menuSettings_sel.
        loadSettings();
        m_Menu.initTexts();

        // The stored choice is an offset from two laps: choice 0 gives 2 laps, choice 1 gives 3.
        GameLogic.gameLapsSet = Menu.menuSettings_sel[2][0] + 2;
        // Items are on only when the stored choice is 0.
        GameLogic.gameItemsSet = (Menu.menuSettings_sel[3][0] == 0 ? true : false);
        SoundManager.init(m_Midlet);
        SoundManager.loadAll();

        // m_State is still FIRST_STATE here, so changeState skips teardown and goes straight to
        // initIntroState.
        changeState(GAME_STATE_INTRO);
    }
    // ** Settings I/O ****************

    private int loadSettings() {
        // Load up the data for the Settings menu.
        RecordStore rs = null;

        // Opening with create set to true makes an empty store on first run; any failure marks
        // storage unusable and returns 2.
        try {
            rs = RecordStore.openRecordStore("PMK3DSettings", true);
        } catch (RecordStoreException rse) {
            isRMS = false;
            return 2;
        }
        try {

            // A next record ID of 2 means exactly one record has been added, record 1, which holds
            // the whole save.
            if (rs.getNextRecordID() == 2) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bais);

                try {
                    // The sections are read in the same order saveSettings writes them: settings,
                    // high scores, locks, mission base, then a trailing int that is read and
                    // discarded.
                    m_Menu.initSettings(true, is);
                    m_Menu.initHighScore(true, is);
                    m_Menu.initLocks(true, is);
                    m_Menu.initMissionBase(true, is);
                    is.readInt();

                    data = null;
                    bais = null;
                    is = null;

                    // Storage is marked usable only after every section reads without error; an
                    // IOException leaves isRMS unchanged and still goes on to close the store.
                    isRMS = true;
                } catch (IOException io) {
                }
            } else {
                // With no saved record, only high scores and locks get default values; settings
                // and mission data are not initialised on this path.
                m_Menu.initHighScore(false, null);

                m_Menu.initLocks(false, null);
                isRMS = false;
            }
        } catch (RecordStoreException rse) {
            isRMS = false;
            return 2;
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            isRMS = false;
            return 2;
        }
        return 0;
    }

    /**
     * Serialises the menu data into one byte array and stores it as record 1; returns 0 on success
     * and 2 on any failure.
     */
    public int saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PMK3DSettings", true);
        } catch (RecordStoreException rse) {
            return 2;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {
            // This write order must match the read order in loadSettings, or a reload would
            // misread every section after the change.
            m_Menu.updateSettings(os);
            m_Menu.updateHighScore(os);
            m_Menu.updateLocks(os);
            m_Menu.updateMissionBase(os);
            // The trailing int pads the record to what loadSettings expects to read last.
            os.writeInt(1);
        } catch (Exception ioe) {
            // On a serialisation error the store is closed before returning so it is not left
            // open.
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            return 2;
        }
        byte[] b = baos.toByteArray();
        try {
            // An existing record 1 is overwritten in place; otherwise the first addRecord creates
            // it, keeping the store to a single record.
            if (rs.getNextRecordID() == 2) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
        } catch (RecordStoreException rse) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            return 2;
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            return 2;
        }
        baos = null;
        os = null;
        b = null;
        return 0;
    }

    // ***********************************
    // ** Game state methods *************
    // ***********************************
    public void changeState(int a_NewState) {
        // Shortcut out if the new state is the current state.
        if (a_NewState == m_State) {
            // Switching to the current state does nothing: no teardown and no re-initialisation.
            return;
        }

        // Is there a state to tear down?
        if (m_State != FIRST_STATE) {

            // Has this state already started its tear-down?
            if (!m_StateChanging) {

                // Marked before the finish call so that a changeState made from inside a finish
                // method does not tear the same state down again.
                m_StateChanging = true;
                // It has not yet torn down, so drop into this switch statement.
                // Call the teardown method for the current state.
                switch (m_State) {
                    case GAME_STATE_INTRO:
                        finishIntroState();
                        break;
                    case GAME_STATE_MENU:
                        finishMenuState();
                        break;
                    case GAME_STATE_GAME:
                        finishGameState();
                        break;
                    case GAME_STATE_OPTIONS:
                        finishOptionsState();
                        break;
                    case GAME_STATE_EXIT:
                        finishExitState();
                        break;
                    case GAME_STATE_PAUSE:
                        finishPauseState();
                        break;
                }
            }

        }

        // Only one state change is allowed per tick.
        if (!m_StateChanged) {
            // A fresh held-key array means keys pressed before the switch produce no release event
            // in the new state.
            m_KeyHeld = new boolean[256];
            // If a second changeState comes in the same tick, it still runs the current state's
            // finish method, but this block is skipped and m_State stays as set by the first call.
            m_StateBackup = m_State;
            m_State = a_NewState;
            m_StateInitialized = false;
            m_StateChanged = true;
            // Goto this state.
            switch (a_NewState) {
                case GAME_STATE_INTRO:
                    initIntroState();
                    break;
                case GAME_STATE_MENU:
                    initMenuState();
                    break;
                case GAME_STATE_GAME:
                    initGameState();
                    break;
                case GAME_STATE_OPTIONS:
                    initOptionsState();
                    break;
                case GAME_STATE_EXIT:
                    initExitState();
                    break;
                case GAME_STATE_PAUSE:
                    initPauseState();
                    break;
            }
            m_StateChanging = false;
        }
    }

    /**
     * Clears keys so the key press that triggered this does not also act on the name screen.
     */
    public void enterName() {
        clearKeys();
        m_Menu.goName();
        changeState(GAME_STATE_MENU);
    }

    /**
     * Pauses the race logic before the message screen takes over; currentGame must already exist.
     */
    public void showMessage(String msg) {
        clearKeys();
        currentGame.pauseGame();
        m_Menu.goMessage(msg);
        changeState(GAME_STATE_MENU);
    }

    /**
     * Hands msg2 to the menu before msg, so the argument order here is swapped relative to
     * goDoubleMessage.
     */
    public void showMessage(String msg, String msg2) {
        clearKeys();
        currentGame.pauseGame();
        m_Menu.goDoubleMessage(msg2, msg);
        changeState(GAME_STATE_MENU);
    }

    /**
     * Sound is stopped before the game logic pauses and the menu shows the pause screen;
     * resumeGame undoes the music and logic parts.
     */
    public void pauseGame() {
        clearKeys();

        SoundManager.pauseMusic();
        SoundManager.stopAllSfx();

        currentGame.pauseGame();

        m_Menu.goPause();
        changeState(GAME_STATE_MENU);

    }

    /**
     * Resumes the logic first and then the music before switching back to the race state; keys are
     * cleared by initGameState.
     */
    public void resumeGame() {
        currentGame.resumeGame();

        SoundManager.resumeMusic();
        changeState(GAME_STATE_GAME);

    }

    /**
     * Resetting m_StateChanged first allows exactly one state switch during this tick's handler.
     */
    public boolean tick(Graphics g) {
        m_Graphics = g;
        // Not changing state - this is used to prevent a second changeState() being called in the same frame.
        m_StateChanged = false;
        // Tick the game, depending on the state it is in.
        switch (m_State) {
            case GAME_STATE_INTRO:
                doIntroState();
                break;
            case GAME_STATE_MENU:
                doMenuState();
                break;
            case GAME_STATE_GAME:
                // The race advances by currentFrame, the frame-time scale last computed by
                // updateFrame.
                doGameState(currentFrame);
                break;
            case GAME_STATE_OPTIONS:
                doOptionsState();
                break;
            case GAME_STATE_EXIT:
                doExitState();
                break;
            case GAME_STATE_PAUSE:
                doPauseState();
                break;
        }
        // Anything that needs to happen after the tick is done in here.
        doInputHandling();
        return m_KeepRunning;
    }

    // ***********************************
    // ** Intro state ********************
    // ***********************************
    private void initIntroState() {
        // If any intro image fails to load, the MIDlet is destroyed, because every intro step
        // below draws with these images.
        try {
            namcoImage = Image.createImage("/Sprites/Intro/namco.png");
            fadeImage = Image.createImage("/Sprites/Intro/fade.png");
            transImage = Image.createImage("/Sprites/Intro/trans.png");
            anniversaryImage = Image.createImage("/Sprites/Intro/30th.png");

        } catch (Exception e) {

            System.out.println("Error: Unable to load Intro images.");

            m_Midlet.destroyApp(false);
        }

        clearKeys();
    }

    /**
     * Steps through a timed splash sequence indexed by m_IntroState, which is reset only in init;
     * re-entering the intro, for example after the language menu, resumes at the stored step.
     */
    private void doIntroState() {

        // While loading, m_LastStepTime keeps moving, so the first 200 ms white screen is timed
        // from the end of loading.
        if (m_Menu.isLoading) {
            m_Menu.drawLoading(m_Graphics);
            m_LastStepTime = System.currentTimeMillis();
            return;
        }

        switch (m_IntroState) {
            // One-time setup: the fade tiles are square, with sides equal to the fade image's
            // height.
            case -1:

                m_IntroState++;

                // SETUP
                introIy = 255;

                fadeSize = fadeImage.getHeight();
                break;

            // Blank white screens of 200 ms before the logo (step 0), before the second image (12)
            // and after it (14); the transition offsets are reset here.
            case 0:
            case 12:
            case 14:

                m_Graphics.setColor(0xffffff);
                m_Graphics.setClip(0, 0, 240, 320);
                m_Graphics.fillRect(0, 0, 240, 320);
                if (MainCanvas.m_CurrTime - m_LastStepTime > 200) {

                    // Update the last step time.
                    m_IntroState++;
                    introFadeX = 0;
                    introTransX = 0;
                    m_LastStepTime = System.currentTimeMillis();
                    introTransX = 0;
                }
                break;

            // Jumps from 1 straight to 6, so steps 2 to 5 are not reached from here.
            case 1:

                m_IntroState += 5;
                break;

            case 2:
            case 3:
            case 4:
            case 5:

                // Centres the logo on the 240x320 screen: for a 100-pixel-wide image, x is (240 -
                // 100) / 2 = 70.
                introTileX = (240 - namcoImage.getWidth()) >> 1;
                introTileY = (320 - namcoImage.getHeight()) >> 1;
                m_Graphics.setColor(0xffffff);
                m_Graphics.fillRect(0, 0, 240, 320);

                m_Graphics.drawImage(namcoImage, introTileX, introTileY, 0);

                // draw fade images over namco

                introTileY = (320 - namcoImage.getHeight()) >> 1;

                // Tiles fade-strip squares across the logo's area; introFadeX picks which frame of
                // the strip is used and moves one tile along every 100 ms.
                while (introTileY < ((320 + namcoImage.getHeight()) >> 1)) {
                    introTileX = (240 - namcoImage.getWidth()) >> 1;

                    while (introTileX < ((240 + namcoImage.getWidth()) >> 1)) {
                        m_Graphics.drawRegion(fadeImage, introFadeX, 0, fadeSize, fadeSize, Sprite.TRANS_NONE, introTileX, introTileY, 0);
                        introTileX += fadeSize;
                    }
                    introTileY += fadeSize;
                }

                if (MainCanvas.m_CurrTime - m_LastStepTime > 100) {

                    // Update the last step time.
                    m_IntroState++;
                    m_LastStepTime = System.currentTimeMillis();
                    introFadeX += fadeSize;
                }
                break;

            // Shows the logo alone for 4 seconds, then sets the fade strip offset to 128 for the
            // fade-out that steps backwards.
            case 6:

                // display namco

                m_Graphics.setColor(0xffffff);
                m_Graphics.fillRect(0, 0, 240, 320);

                m_Graphics.drawImage(namcoImage, (240 - namcoImage.getWidth()) >> 1, (320 - namcoImage.getHeight()) >> 1, 0);

                if (MainCanvas.m_CurrTime - m_LastStepTime > 4000) { // 4 sec

                    // Update the last step time.
                    m_IntroState++;
                    m_LastStepTime = System.currentTimeMillis();
                    introFadeX = 128;
                }
                break;

            // Jumps from 7 to 12, so steps 8 to 11 are not reached from here.
            case 7:

                m_IntroState += 5;
                break;

            // Step 8 falls through into the shared fade-out drawing of steps 9 to 11.
            case 8:

                System.out.println("8");
            case 9:
            case 10:
            case 11:

                System.out.println("11");

                introTileX = (240 - namcoImage.getWidth()) >> 1;
                introTileY = (320 - namcoImage.getHeight()) >> 1;
                m_Graphics.setColor(0xffffff);

                // draw namco

                m_Graphics.fillRect(0, 0, 240, 320);

                m_Graphics.drawImage(namcoImage, introTileX, introTileY, 0);

                fadeSize = fadeImage.getHeight();

                introTileY = (320 - namcoImage.getHeight()) >> 1;
                while (introTileY < ((320 + namcoImage.getHeight()) >> 1)) {
                    introTileX = (240 - namcoImage.getWidth()) >> 1;
                    while (introTileX < ((240 + namcoImage.getWidth()) >> 1)) {
                        m_Graphics.drawRegion(fadeImage, introFadeX, 0, fadeSize, fadeSize, Sprite.TRANS_NONE, introTileX, introTileY, 0);
                        introTileX += fadeSize;
                    }

                    introTileY += fadeSize;
                }

                // Each 100 ms the fade offset moves back one tile width, the reverse of steps 2 to
                // 5.
                if (MainCanvas.m_CurrTime - m_LastStepTime > 100) {

                    // Update the last step time.
                    m_IntroState++;
                    m_LastStepTime = System.currentTimeMillis();
                    introFadeX -= fadeSize;
                }
                break;

            // Shows the second centred image for 3 seconds, then resets both strip offsets.
            case 13:

                // display 30

                m_Graphics.setColor(0xffffff);
                m_Graphics.fillRect(0, 0, 240, 320);

                m_Graphics.drawImage(anniversaryImage, (240 - anniversaryImage.getWidth()) >> 1, (320 - anniversaryImage.getHeight()) >> 1, 0);

                if (MainCanvas.m_CurrTime - m_LastStepTime > 3000) { // 3 sec

                    // Update the last step time.
                    m_IntroState++;
                    introFadeX = 0;
                    introTransX = 0;
                    m_LastStepTime = System.currentTimeMillis();
                }
                break;

            // Covers the whole screen with transition tiles; introTransX moves one tile width
            // every 100 ms, so steps 15 to 19 use offsets 0 through 4 tiles.
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:

                // draw the transition tiles over the whole screen

                introTileY = 0;
                // The transition strip is cut with fadeSize, so its frames are taken to be the
                // same size as the fade image's.
                while (introTileY < 320) {
                    introTileX = 0;

                    while (introTileX < 240) {
                        m_Graphics.drawRegion(transImage, introTransX, 0, fadeSize, fadeSize, Sprite.TRANS_NONE, introTileX, introTileY, 0);
                        introTileX += fadeSize;

                    }

                    introTileY += fadeSize;
                }

                if (MainCanvas.m_CurrTime - m_LastStepTime > 100) {

                    // Update the last step time.
                    m_IntroState++;
                    m_LastStepTime = System.currentTimeMillis();
                    introTransX += fadeSize;
                }
                break;

            // With no language chosen yet, the language menu is shown first; the step still
            // advances, so on return to the intro the sequence continues at 21.
            case 20:

                if (Menu.currentLang == -1) {
                    m_Menu.goLangSel();
                    changeState(GAME_STATE_MENU);
                } else {
                    m_Menu.dontGoLangSel();
                }

                m_IntroState++;
                break;

            // Asks for sound quality every time, switching to the menu, which later returns to the
            // intro at step 22.
            case 21: // sound quality

                m_Graphics.setColor(0x0);
                m_Graphics.fillRect(0, 0, 240, 320);
                m_Menu.goSoundQ();
                m_IntroState++;
                changeState(GAME_STATE_MENU);
                break;

            case 22: // fade out

                m_Graphics.setColor(0x0);
                m_Graphics.fillRect(0, 0, 240, 320);

                m_IntroState++;
                m_LastStepTime = System.currentTimeMillis();
                // Starts the reverse transition at the fifth frame (4 tile widths), so steps 23 to
                // 27 play offsets 4 down to 0.
                introTransX = fadeSize << 2;
                break;

            // Same full-screen tiling as steps 15 to 19, but the offset moves back each 100 ms.
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:

                introTileY = 0;
                while (introTileY < 320) {
                    introTileX = 0;

                    while (introTileX < 240) {
                        m_Graphics.drawRegion(transImage, introTransX, 0, fadeSize, fadeSize, Sprite.TRANS_NONE, introTileX, introTileY, 0);
                        introTileX += fadeSize;

                    }

                    introTileY += fadeSize;
                }

                if (MainCanvas.m_CurrTime - m_LastStepTime > 100) {

                    // Update the last step time.
                    m_IntroState++;
                    m_LastStepTime = System.currentTimeMillis();
                    introTransX -= fadeSize;
                }
                break;

            // Starts the title music and the menu intro once, then waits on the press-any screen.
            case 28:

                SoundManager.playMusic(1);

                m_Graphics.setColor(0xffffff);
                m_Graphics.fillRect(0, 0, 240, 320);
                m_Menu.startIntro();
                m_IntroState++;
                m_LastStepTime = System.currentTimeMillis();
                break;

            // The logo, fade and second images are dropped here so they can be collected before
            // the menu runs; transImage is kept.
            case 29:

                namcoImage = null;
                fadeImage = null;
                anniversaryImage = null;

                System.gc();
                m_Menu.drawMenuBackground(m_Graphics);
                m_Menu.drawPressAny(m_Graphics);

                // Leave the "press any key" screen after 5 seconds.
                if (MainCanvas.m_CurrTime - m_LastStepTime > 5000) {
                    // After 5 seconds with no input, the main menu is entered the same way as
                    // after a key press.
                    leavePressAny();
                    // Update the last step time.
                    m_LastStepTime = System.currentTimeMillis();

                }
                break;

            default:
                break;
        }
    }

    /**
     * Goes to the main menu, clearing keys so the key that left the press-any screen does not also
     * select a menu item.
     */
    public void leavePressAny() {
        // Goto main menu

        clearKeys();
        m_Menu.goMenu(0, true);
        changeState(GAME_STATE_MENU);
    }

    private void finishIntroState() {
    }

    /**
     * Menu position and timer restart on each entry into the menu state.
     */
    private void initMenuState() {
        clearKeys();
        m_MenuState = 0;
        m_MenuInd = 0;
        m_LastStepTime = System.currentTimeMillis();
    }

    private void doMenuState() {

        // A short sleep each tick slows the menu loop.
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }

        // Draw menu.
        if (!m_Canvas.isFlipped) {

            // The menu is not drawn while the canvas reports itself flipped.
            m_Menu.paint(m_Graphics);
        }

        // Scrolling screens react to held keys, the others to released keys.
        if (m_Menu.currentT != Menu.T_HELP && m_Menu.currentT != Menu.T_SCORES && m_Menu.currentT != Menu.T_ABOUT) {

            // Item moves react to a release and clear keys at once, so one press moves exactly one
            // item.
            if (isKeyUp(Canvas.DOWN)) {
                clearKeys();
                m_Menu.incItem(false);

            } else if (isKeyUp(Canvas.UP)) {
                clearKeys();
                m_Menu.decItem();
            }
        } else
        {
            // The scrolling screens test the pressed state, so holding a key keeps scrolling on
            // every tick.
            if (isKeyDown(Canvas.DOWN)) {
                m_Menu.scrollDown();

            } else if (isKeyDown(Canvas.UP)) {
                m_Menu.scrollUp();

            }
        }

        // FIRE and key code -6 both confirm on release; the checks are an else-if chain, so at
        // most one action runs per tick.
        if (isKeyUp(Canvas.FIRE) || isKeyUp(-6)) {

            clearKeys();
            m_Menu.goNext();

        } else if (isKeyDown(-7)) {
            // Key code -7 acts on press, and goes back only when currentSfk exists and its first
            // flag is set.
            clearKeys();
            if (m_Menu.currentSfk != null && m_Menu.currentSfk[0])
            {
                m_Menu.goPrev();
            }
        } else if (isKeyUp(Canvas.RIGHT)) {

            // Left and right change the value of the current item on release.
            clearKeys();
            m_Menu.nextItem();

        } else if (isKeyUp(Canvas.LEFT)) {
            clearKeys();
            m_Menu.prevItem();
        }

    }

    private void finishMenuState() {
    }

    /**
     * Pause, options and exit have only setup; their tick and finish methods do nothing.
     */
    private void initPauseState() {
        clearKeys();
    }

    private void doPauseState() {
    }

    private void finishPauseState() {
    }

    private void initOptionsState() {
        clearKeys();
        m_LastStepTime = System.currentTimeMillis();
    }

    private void doOptionsState() {
    }

    private void finishOptionsState() {
    }

    /**
     * Must be called before switching to GAME_STATE_GAME, because initGameState and doGameState
     * call currentGame directly.
     */
    public void initGameLogic() {
        if (GameLogic.gameMode == GameLogic.MISSION_MODE) {
            currentGame = new MissionManager();
        } else {
            currentGame = new GameManager();
        }

        currentGame.init();
    }

    /**
     * Releases the race, marks the logic idle, then clears the static kart, object and sprite
     * caches after a garbage-collection request.
     */
    public void releaseGameLogic() {
        if (currentGame != null) {
            currentGame.release();
        }
        GameLogic.idle = true;
        currentGame = null;

        System.gc();

        Kart.clearData();
        SimpleObject.clear();
        SpriteLoader.free();

    }

    /**
     * One update with a scale of 1 gives the first draw of the race a valid state.
     */
    private void initGameState() {
        clearKeys();
        m_LastStepTime = System.currentTimeMillis();

        // Update game logic once for the first picture
        currentGame.update(1f);
    }

    /**
     * Each tick updates the race by the given frame scale, paints it into the off-screen buffer
     * and then copies that buffer to the screen.
     */
    private void doGameState(float frame) {
        // Tick the game - a true result means the game is over.
        boolean finish = currentGame.update(frame);

        currentGame.paint(g);

        m_Graphics.drawImage(img, 0, 0, 0);

        // A finished race goes to the after-race menu; the state switch takes effect at once, but
        // this method still runs its pause check below.
        if (finish) {
            m_Menu.goAfter();
            changeState(GAME_STATE_MENU);
        }

        // Key code -6 or a set loadingInterrupted flag pauses the race, but only while racing or
        // during the pre-race camera or countdown.
        if ((isKeyDown(-6) || loadingInterrupted) && (GameLogic.gameState == GameLogic.DURING_RACE || GameLogic.gameState == GameLogic.BEFORE_RACE_CAM_ANIM || GameLogic.gameState == GameLogic.BEFORE_RACE_COUNT)) {
            loadingInterrupted = false;
            pauseGame();
        }

    }

    private void finishGameState() {
    }

    private void initExitState() {

        clearKeys();
        m_LastStepTime = System.currentTimeMillis();
    }

    private void doExitState() {
    }

    private void finishExitState() {
    }
    /**
     * Frame-time scale passed to the race each tick; 1 means the last frame took exactly one
     * target frame.
     */
    public float currentFrame = 0;

    /**
     * Measures the time since MainCanvas.m_CurrTime and turns it into a scale against
     * Stats.targetFps, then stores the current time for the next call.
     */
    public void updateFrame() {

        float tempFPS = 0;
        long duration = System.currentTimeMillis() - MainCanvas.m_CurrTime;

        // For 100 ms since the last call this gives 1000 / 100 = 10 frames per second; with 0 ms
        // the float division yields infinity.
        tempFPS = (float) 1000 / duration;

        // Works out to targetFps times the elapsed seconds: at a target of 20 and 10 measured fps
        // the scale is 2; an infinite rate gives 0.
        currentFrame = Stats.targetFps / tempFPS;
        MainCanvas.m_CurrTime = System.currentTimeMillis();
    }

    /**
     * Formats milliseconds as minutes:seconds:milliseconds, dropping the minutes when zero: 65432
     * gives "1:05:432" and 7 gives "0:007".
     */
    public static String timeToStr(long longTime) {
        String stringTime = "";

        // Minutes and seconds come from whole seconds, so the remaining milliseconds are taken
        // separately below.
        int min = (int) (longTime / 1000) / 60;
        int sec = (int) (longTime / 1000) % 60;
        int ms = (int) longTime % 1000;

        if (min > 0) {
            stringTime = min + ":";
            if (sec < 10) {
                stringTime = stringTime + "0";
            }
        }

        stringTime = stringTime + sec + ":";
        // Milliseconds are padded to three digits: 45 becomes "045" and 7 becomes "007".
        if (ms < 100) {
            stringTime = stringTime + "0";
            if (ms < 10) {
                stringTime = stringTime + "0";
            }
        }

        stringTime = stringTime + ms;

        return stringTime;
    }
}
