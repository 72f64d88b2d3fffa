/*
 * Holds the state and drawing of every screen outside a race. setList resets the shared screen
 * fields (title, items, locks, selection, scroll, text lines, soft keys), and each go method fills
 * them for one screen. GameFrame forwards keys to incItem, decItem, nextItem, prevItem, the scroll
 * methods, goNext and goPrev, which switch on currentT to move the selection or change screens;
 * GameFrame also calls paint each frame. Choosing a kart enters loading mode 1, where drawLoading
 * runs one race set-up step per frame before switching GameFrame to the race state. The options,
 * time-trial tables, unlocks and missions are read and written in a fixed field order by the init
 * and update pairs, which must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every screen between the races, the loading (start-up and race) and the saved data.
 * GameFrame draws it with paint() in GAME_STATE_MENU and sends it the keys.
 */
public class Menu {

    // Screens (currentT). GameFrame scrolls 2, 10 and 16 with held keys.
    static final int T_MAIN = 0;
    static final int T_MODE = 1;
    static final int T_HELP = 2;
    static final int T_CUP = 3;
    static final int T_TRACK = 4;
    static final int T_CHAR = 5;
    static final int T_KART = 6;
    static final int T_MISSION = 7;
    static final int T_OPTIONS = 8;
    static final int T_PAUSE = 9;
    static final int T_ABOUT = 10;
    static final int T_LANG = 11;
    static final int T_SOUNDQ = 12;
    static final int T_MESSAGE = 13;
    static final int T_NAME = 14;
    static final int T_AFTER = 15;
    static final int T_SCORES = 16;
    static final int T_TITLE = 17;
    static final int T_LOADING = 18;

    // Menu texts (Text ids)
    private static final int TX_PLAY = 400, TX_OPTIONS = 401, TX_SCORES = 402, TX_HELP = 403, TX_ABOUT = 404,
            TX_EXIT = 405, TX_SELECT = 406, TX_BACK = 407, TX_LOCKED = 408, TX_CH_MODE = 409, TX_CH_CUP = 410,
            TX_CH_CHAR = 411, TX_CH_KART = 412, TX_CH_MISSION = 413, TX_TRACK = 414, TX_SOUND = 415,
            TX_MUSIC = 416, TX_LAPS = 417, TX_ITEMS = 418, TX_VIBRATION = 419, TX_LANGUAGE = 420, TX_ON = 421,
            TX_OFF = 422, TX_SOUNDQ = 423, TX_YES = 424, TX_NO = 425, TX_PAUSE = 426, TX_RESUME = 427,
            TX_RESTART = 428, TX_QUIT = 429, TX_NEXT_RACE = 430, TX_NEXT_MISSION = 431, TX_RETRY = 432,
            TX_NAME = 433, TX_LOADING = 434, TX_HELP_TEXT = 435, TX_ABOUT_TEXT = 436, TX_GAME_TITLE = 437;
    private static final int TX_PRESS_ANY = 12;
    private static final int TX_MISSION = 282;
    private static final int TX_CHAR_NAMES = 36;    // 36 + character id
    private static final int[] TX_MODES = {26, 27, 28, 30, 31, 32};    // cup, missions, trial, ghost, lms, mirror

    // Soft keys {back, select}
    private static final boolean[] SFK_BOTH = {true, true};
    /**
     * paint draws Select at the bottom left for index 1 and Back at the bottom right for index 0.
     * These arrays are handed out by reference, so nothing may write into them.
     */
    private static final boolean[] SFK_SELECT = {false, true};
    private static final boolean[] SFK_NONE = {false, false};

    /**
     * Each of the NR_TRACKS tracks keeps NR_SCORES times. Tracks are numbered world * 3 + track,
     * so 12 covers four worlds of three.
     */
    private static final int NR_SCORES = 5;
    private static final int NR_TRACKS = 12;
    private static final int NR_MISSIONS = 12;
    /**
     * The number of progress steps that fills the loading bar in each mode.
     */
    private static final int START_STEPS = 4;
    private static final int RACE_STEPS = 8;
    /**
     * Indexed by world in drawLoading; the last two cups share difficulty 2.
     */
    private static final int[] CUP_DIFFICULTY = {0, 1, 2, 2};

    /**
     * Static so other classes can draw with the menu fonts. Each Menu constructor creates them
     * again.
     */
    public static GameFont digtFont, bigFont, smallFont;
    private static GameFont greyFont;

    /** Chosen language, -1 until the player chose one */
    public static int currentLang = -1;
    /** Options {selection, number of choices}: sound, music, laps (+2), items, vibration, language; 0 is on */
    public static int[][] menuSettings_sel = {{0, 2}, {0, 2}, {1, 4}, {0, 2}, {0, 2}, {0, 1}};

    // Unlocks and after-race choices
    public boolean[] menuMode_s;
    public boolean[][] menuRace_s;
    public boolean[] menuChars_s;
    /** [character, ghosts share 6][kart]: won everything with this kart, so the next one is free */
    public boolean[][] menuKarts_hs;
    public boolean[] menuMiss_s;
    /** After race: next (set when passed), retry, quit */
    public boolean[] menuAfter_s = {false, true, true};

    /**
     * Screen id (a T_ constant) that navigation and paint switch on.
     */
    public int currentT;
    public boolean[] currentSfk;
    /**
     * While true, paint draws only the loading bar, and goNext, goPrev and list movement are
     * ignored.
     */
    public boolean isLoading;

    /**
     * Static so incProgress needs no Menu reference; enterLoading resets it.
     */
    private static int progress;
    private int m_LoadMode;
    private int m_LoadStep;

    private GameFrame m_Frame;

    // Current screen
    private String m_Title;
    private String[] m_Items;
    private boolean[] m_Locked;
    private int m_Sel;
    private int m_Top;
    /**
     * Wrapped text lines for help, about, scores and messages; every setList empties it.
     */
    private Vector m_Lines = new Vector();
    /**
     * Pixels scrolled on the text screens, kept at 0 or more and clamped above by scrollDown.
     */
    private int m_Scroll;
    /**
     * The second message goDoubleMessage shows after the first; null means the next confirm
     * resumes the race.
     */
    private String m_NextMsg;

    // Race selection
    private int m_Mode, m_World, m_Track, m_Char, m_Kart;

    // Time-trial table per track
    private String[][] m_ScoreNames;
    /**
     * A time of GameLogic.TIME_LIMIT marks an empty slot, which is shown as dashes.
     */
    private long[][] m_ScoreTimes;
    /**
     * Set by checkHighScore and used later by goName and enterScore.
     */
    private int m_NewTrack, m_NewRank;
    private long m_NewTime;
    /**
     * Three letters from A to Z, edited in place on the name screen.
     */
    private char[] m_Name = new char[3];
    private int m_Cursor;

    public Menu(GameFrame frame) {
        m_Frame = frame;

        digtFont = new GameFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffffff);
        bigFont = new GameFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffff00);
        smallFont = new GameFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff);
        greyFont = new GameFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x808080);

        // Each init with load false sets defaults, so a Menu is usable before any saved data is
        // read.
        initSettings(false, null);
        initHighScore(false, null);
        initLocks(false, null);
        initMissionBase(false, null);
    }

    // ***********************************
    // ** Loading ************************
    // ***********************************

    /** Mode 0: start-up loading, 1: race loading (one step a frame in drawLoading) */
    public void enterLoading(int mode) {
        m_LoadMode = mode;
        m_LoadStep = 0;
        progress = 0;
        isLoading = true;
        currentT = T_LOADING;
        currentSfk = SFK_NONE;
    }

    public static void incProgress() {
        progress++;
    }

    public void drawLoading(Graphics g) {
        int steps = m_LoadMode == 0 ? START_STEPS : RACE_STEPS;

        // All drawing here assumes a 240x320 screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        bigFont.drawString(g, Text.getText(TX_LOADING), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xffff00);
        g.drawRect(20, 170, 200, 10);
        // The bar grows by 196 / steps pixels per step and is capped at the full 196. For example,
        // race loading at progress 3 fills 3 * 196 / 8 = 73 pixels.
        g.fillRect(22, 172, Math.min(progress, steps) * 196 / steps, 7);

        // Start-up loading does no set-up of its own: each frame only collects garbage and
        // advances, ending after START_STEPS frames.
        if (m_LoadMode == 0) {
            System.gc();
            incProgress();
            if (progress >= steps) {
                isLoading = false;
            }
            return;
        }

        try {
            // One step per frame, so the bar is redrawn between heavy set-up calls. Step 0 copies
            // the selection into GameLogic and calls initGameLogic before steps 1 to 6 use
            // currentGame, so the order must stay.
            switch (m_LoadStep) {
                case 0:
                    GameLogic.gameMode = m_Mode;
                    GameLogic.gameWorld = m_World;
                    GameLogic.gameTrack = m_Track;
                    GameLogic.gameChar = m_Char;
                    GameLogic.gameKart = m_Kart;
                    // The difficulty follows the cup, not a menu option.
                    GameLogic.gameDifficulty = CUP_DIFFICULTY[m_World];
                    // Laps setting 0 to 3 means 2 to 5 laps.
                    GameLogic.gameLapsSet = menuSettings_sel[2][0] + 2;
                    GameLogic.gameItemsSet = menuSettings_sel[3][0] == 0;
                    GameLogic.idle = false;
                    if (m_Mode == GameLogic.CUP_MODE) {
                        // passes so far in this cup: the last track's pass ends the cup
                        GameManager.cupCounter = m_Track;
                    }
                    m_Frame.initGameLogic();
                    break;
                case 1:
                    m_Frame.currentGame.init_00();
                    break;
                case 2:
                    m_Frame.currentGame.init_01();
                    break;
                case 3:
                    m_Frame.currentGame.init_02();
                    break;
                case 4:
                    m_Frame.currentGame.init_03();
                    break;
                case 5:
                    m_Frame.currentGame.init_04();
                    break;
                case 6:
                    m_Frame.currentGame.init_05();
                    break;
                // Step 7 finishes: it starts the race theme, drops keys held during loading and
                // enters the race. It returns before incProgress.
                default:
                    isLoading = false;
                    playMusic(1);
                    m_Frame.clearKeys();
                    m_Frame.changeState(GameFrame.GAME_STATE_GAME);
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isLoading = false;
            m_Frame.releaseGameLogic();
            goMenu(0, true);
            return;
        }
        m_LoadStep++;
        incProgress();
    }

    // ***********************************
    // ** Start-up screens ***************
    // ***********************************

    public void initTexts() {
        // Before a language is chosen (-1), the texts of language 0 are loaded.
        Text.load(currentLang < 0 ? 0 : currentLang);
    }

    public void goLangSel() {
        m_Sel = currentLang < 0 ? 0 : currentLang;
        setList(T_LANG, Text.getText(TX_LANGUAGE), Text.LANG_NAMES, null, m_Sel, SFK_SELECT);
    }

    /** The language is known: the texts loaded by initTexts stay. */
    public void dontGoLangSel() {
    }

    public void goSoundQ() {
        // Yes is index 0, so the preselected answer follows whether sound is currently on.
        setList(T_SOUNDQ, Text.getText(TX_SOUNDQ), texts(new int[] {TX_YES, TX_NO}), null,
                menuSettings_sel[0][0], SFK_SELECT);
    }

    /** The title screen ("press any key"), drawn by GameFrame's intro. */
    public void startIntro() {
        currentT = T_TITLE;
        currentSfk = SFK_NONE;
    }

    public void drawMenuBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000033);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x2233ff);
        g.drawRect(3, 3, 233, 313);
        g.drawRect(6, 6, 227, 307);
        g.setColor(0xffcc99);
        for (int x = 12; x < 232; x += 12) {
            g.fillRect(x, 10, 2, 2);
            g.fillRect(x, 308, 2, 2);
        }
        if (currentT == T_TITLE) {
            bigFont.drawString(g, Text.getText(TX_GAME_TITLE), 120, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Blinking "press any key"; a key leaves the title as the 5 s timeout does. */
    public void drawPressAny(Graphics g) {
        // The prompt is visible for 500 ms, then hidden for the next 500 ms.
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            smallFont.drawString(g, Text.getText(TX_PRESS_ANY), 120, 240, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Reads GameFrame's key state directly, so a key counts only while the title is being
        // drawn.
        if (m_Frame.isKeyDown(GameFrame.KEY_ANY) || m_Frame.isKeyUp(GameFrame.KEY_ANY)) {
            m_Frame.leavePressAny();
        }
    }

    // ***********************************
    // ** Main menu and its screens ******
    // ***********************************

    /** Main menu with item selected; music restarts the menu theme. */
    public void goMenu(int item, boolean music) {
        if (music) {
            playMusic(0);
        }
        setList(T_MAIN, Text.getText(TX_GAME_TITLE),
                texts(new int[] {TX_PLAY, TX_OPTIONS, TX_SCORES, TX_HELP, TX_ABOUT, TX_EXIT}), null, item, SFK_SELECT);
    }

    private void goModes() {
        // Locks are the inverse of the unlock flags.
        setList(T_MODE, Text.getText(TX_CH_MODE), texts(TX_MODES), not(menuMode_s), m_Mode, SFK_BOTH);
    }

    private void goCups() {
        String[] items = new String[GameLogic.NUMBER_OF_WORLDS];
        boolean[] locked = new boolean[items.length];
        for (int w = 0; w < items.length; w++) {
            items[w] = Text.getText(Text.CUPS[w]);
            // A cup counts as unlocked once its first track is.
            locked[w] = !menuRace_s[w][0];
        }
        setList(T_CUP, Text.getText(TX_CH_CUP), items, locked, m_World, SFK_BOTH);
    }

    private void goTracks() {
        String[] items = new String[3];
        for (int t = 0; t < 3; t++) {
            items[t] = Text.getText(TX_TRACK) + " " + (t + 1);
        }
        setList(T_TRACK, Text.getText(Text.CUPS[m_World]), items, not(menuRace_s[m_World]), m_Track, SFK_BOTH);
    }

    private void goMissions() {
        String[] items = new String[NR_MISSIONS];
        boolean[] locked = new boolean[NR_MISSIONS];
        for (int i = 0; i < NR_MISSIONS; i++) {
            items[i] = Text.getText(TX_MISSION) + " " + (i + 1);
            locked[i] = !menuMiss_s[i];
        }
        // The list starts on the mission matching the current world and track, id = world * 3 +
        // track.
        setList(T_MISSION, Text.getText(TX_CH_MISSION), items, locked, m_World * 3 + m_Track, SFK_BOTH);
    }

    private void goChars() {
        String[] items = new String[menuChars_s.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = Text.getText(TX_CHAR_NAMES + i);
        }
        setList(T_CHAR, Text.getText(TX_CH_CHAR), items, not(menuChars_s), m_Char, SFK_BOTH);
    }

    private void goKarts() {
        String[] items = new String[3];
        boolean[] locked = new boolean[3];
        for (int k = 0; k < 3; k++) {
            items[k] = Text.getText(Text.kartNames[m_Char][k]);
            // Kart 0 is always open; kart k opens from flag k - 1 of the character's row.
            // Characters from 6 up share row 6, so character 8, kart 2 reads menuKarts_hs[6][1].
            locked[k] = k > 0 && !menuKarts_hs[Math.min(m_Char, 6)][k - 1];
        }
        // If the kart kept from an earlier choice is locked for this character, the list starts on
        // kart 0.
        setList(T_KART, Text.getText(TX_CH_KART), items, locked, locked[m_Kart] ? 0 : m_Kart, SFK_BOTH);
    }

    private void goOptions(int item) {
        // The labels start empty and optionLabels fills them immediately.
        setList(T_OPTIONS, Text.getText(TX_OPTIONS), new String[menuSettings_sel.length], null, item, SFK_BOTH);
        optionLabels();
    }

    private void optionLabels() {
        int[] names = {TX_SOUND, TX_MUSIC, TX_LAPS, TX_ITEMS, TX_VIBRATION, TX_LANGUAGE};
        for (int i = 0; i < names.length; i++) {
            String v;
            if (i == 2) {
                // Laps are shown as the setting plus 2.
                v = "" + (menuSettings_sel[2][0] + 2);
            } else if (i == 5) {
                v = Text.LANG_NAMES[menuSettings_sel[5][0]];
            } else {
                v = Text.getText(menuSettings_sel[i][0] == 0 ? TX_ON : TX_OFF);
            }
            m_Items[i] = Text.getText(names[i]) + ": " + v;
        }
    }

    /** Changes option row by d, applies and saves it. */
    private void changeOption(int row, int d) {
        int n = menuSettings_sel[row][1];
        // Adding n before % keeps the result non-negative when d is -1. For example, laps at 0
        // with n = 4 gives (0 - 1 + 4) % 4 = 3.
        menuSettings_sel[row][0] = (menuSettings_sel[row][0] + d + n) % n;
        // Turning sound off also stops effects already playing.
        if (row == 0 && menuSettings_sel[0][0] != 0) {
            SoundManager.stopAllSfx();
        }
        applySettings();
        if (row == 1) {
            // Turning music on restarts the menu theme (0); turning it off passes -1.
            SoundManager.playMusic(menuSettings_sel[1][0] == 0 ? 0 : -1);
        }
        // A language change reloads the texts and the title, and optionLabels below rebuilds the
        // labels in the new language.
        if (row == 5 && currentLang != menuSettings_sel[5][0]) {
            currentLang = menuSettings_sel[5][0];
            initTexts();
            m_Title = Text.getText(TX_OPTIONS);
        }
        optionLabels();
        // Every option change is saved at once.
        m_Frame.saveSettings();
    }

    private void applySettings() {
        SoundManager.setPlaySound(menuSettings_sel[0][0] == 0);
        SoundManager.setPlayMusic(menuSettings_sel[1][0] == 0);
        SoundManager.setVibrate(menuSettings_sel[4][0] == 0);
        GameLogic.gameLapsSet = menuSettings_sel[2][0] + 2;
        GameLogic.gameItemsSet = menuSettings_sel[3][0] == 0;
    }

    private void goText(int t, int titleId, String text) {
        setList(t, Text.getText(titleId), null, null, 0, SFK_BOTH);
        // Text screens wrap to 220 pixels of the small font.
        wrap(text, 220);
    }

    /** The time-trial table of every track, one scrolling list. */
    private void goScores() {
        setList(T_SCORES, Text.getText(TX_SCORES), null, null, 0, SFK_BOTH);
        for (int r = 0; r < NR_TRACKS; r++) {
            // Heading lines start with '*' so drawLines draws them large. Table r is cup r / 3,
            // track r % 3 + 1, so r = 7 is the third cup's second track.
            m_Lines.addElement("*" + Text.getText(Text.CUPS[r / 3]) + " " + Text.getText(TX_TRACK) + " " + (r % 3 + 1));
            for (int i = 0; i < NR_SCORES; i++) {
                m_Lines.addElement((i + 1) + ". " + m_ScoreNames[r][i] + "  " + timeStr(m_ScoreTimes[r][i]));
            }
        }
    }

    private void exit() {
        // The frame's loop flag is cleared before destroyApp runs.
        m_Frame.m_KeepRunning = false;
        m_Frame.m_Midlet.destroyApp(false);
    }

    // ***********************************
    // ** In-race screens ****************
    // ***********************************

    public void goPause() {
        setList(T_PAUSE, Text.getText(TX_PAUSE), texts(new int[] {TX_RESUME, TX_RESTART, TX_QUIT}), null, 0, SFK_BOTH);
    }

    public void goMessage(String msg) {
        goDoubleMessage(null, msg);
    }

    /** Shows first, then next (if any), then resumes the race. */
    public void goDoubleMessage(String next, String first) {
        // A message has no items, so the up and down keys do nothing here.
        setList(T_MESSAGE, null, null, null, 0, SFK_SELECT);
        m_NextMsg = next;
        // The first message wraps to 200 pixels, narrower than text screens, to fit inside the
        // box.
        wrap(first, 200);
    }

    /** The after-race menu: next race/mission (when passed and unlocked), retry, quit. */
    public void goAfter() {
        // Next needs both the pass flag and an open next entry; retry and quit follow only their
        // own flags.
        boolean[] locked = {!(menuAfter_s[0] && hasNext()), !menuAfter_s[1], !menuAfter_s[2]};
        int sel = 0;
        // Starts on the first open entry, falling back to quit (index 2) even if that entry is
        // locked.
        while (sel < 2 && locked[sel]) {
            sel++;
        }
        setList(T_AFTER, null, texts(new int[] {m_Mode == GameLogic.MISSION_MODE ? TX_NEXT_MISSION : TX_NEXT_RACE,
                TX_RETRY, TX_QUIT}), locked, sel, SFK_SELECT);
    }

    private boolean hasNext() {
        if (m_Mode == GameLogic.MISSION_MODE) {
            int id = m_World * 3 + m_Track;
            // The last mission has no next one.
            return id + 1 < NR_MISSIONS && menuMiss_s[id + 1];
        }
        if (m_Track < 2) {
            return menuRace_s[m_World][m_Track + 1];
        }
        // After a cup's third track, the next entry is the next cup's first track, if that cup
        // exists and is open.
        return m_World + 1 < GameLogic.NUMBER_OF_WORLDS && menuRace_s[m_World + 1][0];
    }

    private void leaveRace(boolean again) {
        // The race is released on both paths, so a retry or next race loads from scratch through
        // loading mode 1.
        m_Frame.releaseGameLogic();
        if (again) {
            enterLoading(1);
        } else {
            goMenu(0, true);
        }
    }

    /** True if the time enters this track's table; remembered for goName. */
    public boolean checkHighScore(long time) {
        // Table index world * 3 + track, the same numbering the tables use.
        m_NewTrack = GameLogic.gameWorld * 3 + GameLogic.gameTrack;
        m_NewTime = time;
        m_NewRank = 0;
        // Uses <=, so a time equal to a stored one ranks below it. With stored times {50, 60, 70,
        // ...}, a time of 60 gets rank 2.
        while (m_NewRank < NR_SCORES && m_ScoreTimes[m_NewTrack][m_NewRank] <= time) {
            m_NewRank++;
        }
        // A rank of NR_SCORES means slower than every stored time.
        return m_NewRank < NR_SCORES;
    }

    /** Name entry for the time checked by checkHighScore. */
    public void goName() {
        // Passing no items makes up and down fall through to the letter changes in incItem and
        // decItem.
        setList(T_NAME, Text.getText(TX_NAME), null, null, 0, SFK_SELECT);
        m_Name[0] = m_Name[1] = m_Name[2] = 'A';
        m_Cursor = 0;
    }

    private void enterScore() {
        int t = m_NewTrack;
        // Moves the slower entries down one place, starting from the bottom so nothing is
        // overwritten before it is copied. The last entry drops out, and the new entry is then
        // written at its rank.
        for (int i = NR_SCORES - 1; i > m_NewRank; i--) {
            m_ScoreNames[t][i] = m_ScoreNames[t][i - 1];
            m_ScoreTimes[t][i] = m_ScoreTimes[t][i - 1];
        }
        // new String copies the letters, so later edits of m_Name leave the stored name unchanged.
        m_ScoreNames[t][m_NewRank] = new String(m_Name);
        m_ScoreTimes[t][m_NewRank] = m_NewTime;
        m_Frame.saveSettings();
        goAfter();
    }

    // ***********************************
    // ** Navigation *********************
    // ***********************************

    /** Down: next list item (wrap: past the last to the first), previous letter in the name. */
    public void incItem(boolean wrap) {
        if (isLoading || m_Items == null) {
            if (currentT == T_NAME) {
                // Down steps the letter back, wrapping from A to Z.
                m_Name[m_Cursor] = m_Name[m_Cursor] == 'A' ? 'Z' : (char) (m_Name[m_Cursor] - 1);
            }
            return;
        }
        // Without wrap the selection stops at the last item.
        if (m_Sel < m_Items.length - 1) {
            m_Sel++;
        } else if (wrap) {
            m_Sel = 0;
        }
    }

    /** Up: previous list item, next letter in the name. */
    public void decItem() {
        if (isLoading || m_Items == null) {
            if (currentT == T_NAME) {
                m_Name[m_Cursor] = m_Name[m_Cursor] == 'Z' ? 'A' : (char) (m_Name[m_Cursor] + 1);
            }
            return;
        }
        if (m_Sel > 0) {
            m_Sel--;
        }
    }

    /** Right: next option value, next letter of the name, else as down. */
    public void nextItem() {
        if (currentT == T_OPTIONS) {
            changeOption(m_Sel, 1);
        } else if (currentT == T_NAME) {
            // The cursor wraps from the third letter to the first.
            m_Cursor = (m_Cursor + 1) % m_Name.length;
        } else {
            incItem(false);
        }
    }

    public void prevItem() {
        if (currentT == T_OPTIONS) {
            changeOption(m_Sel, -1);
        } else if (currentT == T_NAME) {
            // Adding the length keeps the index non-negative, so from 0 the cursor goes to 2.
            m_Cursor = (m_Cursor + m_Name.length - 1) % m_Name.length;
        } else {
            decItem();
        }
    }

    public void scrollDown() {
        // The text area is 240 pixels high (y 50 to 290), so scrolling stops when the last line
        // reaches its bottom. max is negative when the text fits, and the outer Math.max then
        // keeps 0.
        int max = m_Lines.size() * lineHeight() - (290 - 50);
        // Three pixels per call, clamped between 0 and max.
        m_Scroll = Math.max(0, Math.min(m_Scroll + 3, max));
    }

    public void scrollUp() {
        m_Scroll = Math.max(0, m_Scroll - 3);
    }

    public void goNext() {
        if (isLoading) {
            return;
        }
        // A locked entry cannot be chosen, and the selection stays where it is.
        if (m_Locked != null && m_Locked[m_Sel]) {
            return;
        }
        switch (currentT) {
            case T_MAIN:
                switch (m_Sel) {
                    case 0: goModes(); break;
                    case 1: goOptions(0); break;
                    case 2: goScores(); break;
                    case 3: goText(T_HELP, TX_HELP, Text.getText(TX_HELP_TEXT)); break;
                    case 4: goText(T_ABOUT, TX_ABOUT, Text.getText(TX_ABOUT_TEXT)); break;
                    // Index 5 (exit) ends the MIDlet.
                    default: exit(); break;
                }
                break;
            case T_MODE:
                // The mode is the selected index in TX_MODES order, compared with the GameLogic
                // mode numbers.
                m_Mode = m_Sel;
                if (m_Mode == GameLogic.MISSION_MODE) {
                    goMissions();
                } else {
                    goCups();
                }
                break;
            case T_CUP:
                // Changing cup resets the track to the first, which is open whenever the cup is.
                if (m_World != m_Sel) {
                    m_Track = 0;
                }
                m_World = m_Sel;
                goTracks();
                break;
            case T_TRACK:
                m_Track = m_Sel;
                goChars();
                break;
            case T_MISSION:
                // Mission id is world * 3 + track, so id 7 is world 2, track 1.
                MissionManager.resetPrev();
                m_World = m_Sel / 3;
                m_Track = m_Sel % 3;
                goChars();
                break;
            case T_CHAR:
                m_Char = m_Sel;
                goKarts();
                break;
            case T_KART:
                m_Kart = m_Sel;
                // The selection reaches GameLogic only in the first loading step.
                enterLoading(1);
                break;
            case T_OPTIONS:
                changeOption(m_Sel, 1);
                break;
            case T_HELP:
            case T_ABOUT:
            case T_SCORES:
                goPrev();
                break;
            case T_LANG:
                currentLang = m_Sel;
                menuSettings_sel[5][0] = m_Sel;
                initTexts();
                m_Frame.saveSettings();
                // The chosen language is loaded and saved before the intro goes on.
                m_Frame.changeState(GameFrame.GAME_STATE_INTRO);
                break;
            case T_SOUNDQ:
                // Yes (0) turns both sound and music on; no (1) turns both off.
                menuSettings_sel[0][0] = m_Sel;
                menuSettings_sel[1][0] = m_Sel;
                applySettings();
                m_Frame.saveSettings();
                m_Frame.changeState(GameFrame.GAME_STATE_INTRO);
                break;
            case T_PAUSE:
                if (m_Sel == 0) {
                    m_Frame.resumeGame();
                } else {
                    // Restart (1) reloads the race; quit (2) goes to the main menu.
                    leaveRace(m_Sel == 1);
                }
                break;
            case T_MESSAGE:
                if (m_NextMsg != null) {
                    goMessage(m_NextMsg);
                } else {
                    m_Frame.resumeGame();
                }
                break;
            case T_NAME:
                enterScore();
                break;
            case T_AFTER:
                if (m_Sel == 0) {
                    // next track (or mission); after a cup's last track the next cup
                    m_World += (m_Track + 1) / 3;
                    m_Track = (m_Track + 1) % 3;
                }
                // Next and retry (0 and 1) load a race; quit (2) goes to the menu.
                leaveRace(m_Sel < 2);
                break;
        }
    }

    public void goPrev() {
        if (isLoading) {
            return;
        }
        switch (currentT) {
            // Going back to the main menu keeps the music playing and selects the item that led
            // here.
            case T_MODE: goMenu(0, false); break;
            case T_CUP: goModes(); break;
            case T_TRACK: goCups(); break;
            case T_MISSION: goModes(); break;
            case T_CHAR:
                if (m_Mode == GameLogic.MISSION_MODE) {
                    goMissions();
                } else {
                    goTracks();
                }
                break;
            case T_KART: goChars(); break;
            case T_OPTIONS: goMenu(1, false); break;
            case T_SCORES: goMenu(2, false); break;
            case T_HELP: goMenu(3, false); break;
            case T_ABOUT: goMenu(4, false); break;
            case T_PAUSE: m_Frame.resumeGame(); break;
        }
    }

    // ***********************************
    // ** Drawing ************************
    // ***********************************

    public void paint(Graphics g) {
        if (isLoading) {
            drawLoading(g);
            return;
        }
        g.setClip(0, 0, 240, 320);
        // These screens appear during a race, so they are drawn over the last race frame instead
        // of the menu background.
        boolean inRace = currentT == T_PAUSE || currentT == T_MESSAGE || currentT == T_NAME || currentT == T_AFTER;
        if (inRace) {
            // over the last frame of the race
            g.drawImage(GameFrame.img, 0, 0, Graphics.LEFT | Graphics.TOP);
            // A message box is as tall as its lines plus 20 pixels; the other in-race boxes are
            // 150 high. All are centred at y 160.
            int h = currentT == T_MESSAGE ? m_Lines.size() * lineHeight() + 20 : 150;
            drawBox(g, 10, 160 - h / 2, 220, h);
        } else {
            drawMenuBackground(g);
        }
        if (m_Title != null) {
            bigFont.drawString(g, m_Title, 120, inRace ? 105 : 30, Graphics.HCENTER | Graphics.VCENTER);
        }

        switch (currentT) {
            case T_HELP:
            case T_ABOUT:
            case T_SCORES:
                // Clips to the text area so scrolled lines do not draw over the title or the soft
                // keys.
                g.setClip(0, 50, 240, 240);
                drawLines(g, 50 - m_Scroll);
                g.setClip(0, 0, 240, 320);
                break;
            case T_MESSAGE:
                // Centres the message lines vertically at y 160.
                drawLines(g, 160 - m_Lines.size() * lineHeight() / 2);
                break;
            case T_NAME:
                digtFont.drawString(g, timeStr(m_NewTime), 120, 135, Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < m_Name.length; i++) {
                    int x = 90 + i * 30;
                    bigFont.drawString(g, "" + m_Name[i], x, 175, Graphics.HCENTER | Graphics.VCENTER);
                    if (i == m_Cursor) {
                        g.setColor(0xffff00);
                        g.fillRect(x - 8, 175 + bigFont.getHeight() / 2, 16, 2);
                    }
                }
                break;
            default:
                // During a race the list fits inside the box; otherwise it runs from y 60 to 285.
                drawList(g, inRace ? 125 : 60, inRace ? 230 : 285);
                break;
        }

        if (currentSfk[1]) {
            smallFont.drawString(g, Text.getText(TX_SELECT), 10, 312, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (currentSfk[0]) {
            smallFont.drawString(g, Text.getText(TX_BACK), 230, 312, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private void drawList(Graphics g, int y0, int bottom) {
        int h = bigFont.getHeight() + 6;
        // Counts the rows that fit between y0 and bottom and moves m_Top so the selection stays
        // visible. With 7 rows and selection 9 from top 0, top becomes 3.
        int rows = (bottom - y0) / h;
        if (m_Sel < m_Top) {
            m_Top = m_Sel;
        } else if (m_Sel >= m_Top + rows) {
            m_Top = m_Sel - rows + 1;
        }
        for (int i = m_Top; i < m_Items.length && i < m_Top + rows; i++) {
            int y = y0 + (i - m_Top) * h;
            if (i == m_Sel) {
                g.setColor(0x992200);
                g.fillRect(20, y, 200, h - 2);
            }
            GameFont f = (m_Locked != null && m_Locked[i]) ? greyFont : bigFont;
            f.drawString(g, m_Items[i], 120, y + (h - 2) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // A locked selection gets a hint line just below the list.
        if (m_Locked != null && m_Locked[m_Sel]) {
            smallFont.drawString(g, Text.getText(TX_LOCKED), 120, bottom + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Lines from y; a line starting with '*' is a heading. */
    private void drawLines(Graphics g, int y) {
        int h = lineHeight();
        for (int i = 0; i < m_Lines.size(); i++, y += h) {
            String s = (String) m_Lines.elementAt(i);
            if (s.startsWith("*")) {
                bigFont.drawString(g, s.substring(1), 120, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                smallFont.drawString(g, s, 120, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000033);
        g.fillRect(x, y, w, h);
        g.setColor(0xffff00);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ***********************************
    // ** Helpers ************************
    // ***********************************

    private void setList(int t, String title, String[] items, boolean[] locked, int sel, boolean[] sfk) {
        currentT = t;
        m_Title = title;
        m_Items = items;
        m_Locked = locked;
        m_Sel = sel;
        m_Top = 0;
        m_Scroll = 0;
        // Clears the text lines of the previous screen, so callers that show text must fill them
        // after this call.
        m_Lines.removeAllElements();
        currentSfk = sfk;
    }

    private int lineHeight() {
        // Every line gets the taller font's height, so headings and body lines share one spacing.
        return Math.max(bigFont.getHeight(), smallFont.getHeight()) + 2;
    }

    /** Word-wraps s into m_Lines; '%' breaks a line. */
    private void wrap(String s, int w) {
        int start = 0;
        // The loop also runs for the text after the last '%', then stops when start passes
        // s.length(). Each segment is trimmed, and a trailing '%' adds an empty line.
        while (start <= s.length()) {
            int end = s.indexOf('%', start);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            String para = s.substring(start, end).trim();
            int p = 0;
            while (p < para.length()) {
                int q = para.indexOf(' ', p);
                if (q < 0) {
                    q = para.length();
                }
                String word = para.substring(p, q);
                String t = line.length() == 0 ? word : line + " " + word;
                // A break is made only when the line already holds a word, so a word wider than w
                // on its own still gets a line.
                if (line.length() > 0 && smallFont.stringWidth(t) > w) {
                    m_Lines.addElement(line);
                    line = word;
                } else {
                    line = t;
                }
                // Skips the space after the word; two spaces in a row give an empty word.
                p = q + 1;
            }
            m_Lines.addElement(line);
            start = end + 1;
        }
    }

    /** Starts a theme (0 menu, 1 the world's) and clears a pause left by the race. */
    private static void playMusic(int n) {
        SoundManager.playMusic(n);
        SoundManager.resumeMusic();
    }

    private static String[] texts(int[] ids) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            s[i] = Text.getText(ids[i]);
        }
        return s;
    }

    private static boolean[] not(boolean[] a) {
        boolean[] b = new boolean[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = !a[i];
        }
        return b;
    }

    private static String timeStr(long t) {
        // The empty-slot time shows as dashes instead of a time.
        return t >= GameLogic.TIME_LIMIT ? "-:--:---" : GameFrame.timeToStr(t);
    }

    private static void readBools(DataInputStream is, boolean[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = is.readBoolean();
        }
    }

    private static void writeBools(DataOutputStream os, boolean[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            os.writeBoolean(a[i]);
        }
    }

    // ***********************************
    // ** Saved data ("PMK3DSettings") ***
    // ***********************************

    /** Reads the options (load) or sets the defaults. */
    public void initSettings(boolean load, DataInputStream is) {
        // Defaults for sound, music, laps (1, that is 3 laps), items and vibration, where 0 means
        // on.
        int[] def = {0, 0, 1, 0, 0};
        for (int i = 0; i < def.length; i++) {
            menuSettings_sel[i][0] = def[i];
        }
        // The language row cycles through every language name, so its choice count is set here.
        menuSettings_sel[5][1] = Text.LANG_NAMES.length;
        if (load) {
            try {
                // Read order: the language byte, then the five setting bytes, as updateSettings
                // writes them.
                currentLang = is.readByte();
                for (int i = 0; i < def.length; i++) {
                    int v = is.readByte();
                    // An out-of-range saved value keeps its default.
                    if (v >= 0 && v < menuSettings_sel[i][1]) {
                        menuSettings_sel[i][0] = v;
                    }
                }
            } catch (IOException e) {
                // A failed read leaves the language unchosen (-1); settings read before the
                // failure stay.
                currentLang = -1;
            }
        }
        // A saved language beyond the list falls back to language 0.
        if (currentLang >= Text.LANG_NAMES.length) {
            currentLang = 0;
        }
        // The language option shows language 0 while none has been chosen.
        menuSettings_sel[5][0] = currentLang < 0 ? 0 : currentLang;
        applySettings();
    }

    public void updateSettings(DataOutputStream os) throws IOException {
        os.writeByte(currentLang);
        for (int i = 0; i < 5; i++) {
            os.writeByte(menuSettings_sel[i][0]);
        }
    }

    /** Reads the time-trial tables (load) or sets empty ones. */
    public void initHighScore(boolean load, DataInputStream is) {
        // Each slot starts as "---" with TIME_LIMIT, the empty-slot time.
        m_ScoreNames = new String[NR_TRACKS][NR_SCORES];
        m_ScoreTimes = new long[NR_TRACKS][NR_SCORES];
        for (int r = 0; r < NR_TRACKS; r++) {
            for (int i = 0; i < NR_SCORES; i++) {
                m_ScoreNames[r][i] = "---";
                m_ScoreTimes[r][i] = GameLogic.TIME_LIMIT;
            }
        }
        if (load) {
            try {
                for (int r = 0; r < NR_TRACKS; r++) {
                    for (int i = 0; i < NR_SCORES; i++) {
                        m_ScoreNames[r][i] = is.readUTF();
                        m_ScoreTimes[r][i] = is.readLong();
                    }
                }
            } catch (IOException e) {
                // A failed read resets every table to empty, dropping what was read so far.
                initHighScore(false, null);
            }
        }
    }

    public void updateHighScore(DataOutputStream os) throws IOException {
        for (int r = 0; r < NR_TRACKS; r++) {
            for (int i = 0; i < NR_SCORES; i++) {
                os.writeUTF(m_ScoreNames[r][i]);
                os.writeLong(m_ScoreTimes[r][i]);
            }
        }
    }

    /** Reads the unlocks (load) or sets those of a fresh game. */
    public void initLocks(boolean load, DataInputStream is) {
        // At the start: cup and missions, the first track, Pac-Man, Dig Dug, the Prince and Blinky, the first kart
        menuMode_s = new boolean[] {true, true, false, false, false, false};
        // Only the first cup's first track is open at the start.
        menuRace_s = new boolean[GameLogic.NUMBER_OF_WORLDS][3];
        menuRace_s[0][0] = true;
        menuChars_s = new boolean[] {true, true, true, false, false, false, true, false, false, false};
        // Seven rows of three flags, matching the Math.min(m_Char, 6) in goKarts.
        menuKarts_hs = new boolean[7][3];
        // The GameLogic unlock arrays are replaced here too, since they are saved with the locks.
        for (int i = 0; i < GameLogic.CharUnlocks.length; i++) {
            GameLogic.CharUnlocks[i] = new boolean[3];
        }
        for (int i = 0; i < GameLogic.KartUnlocks.length; i++) {
            GameLogic.KartUnlocks[i] = new boolean[NR_TRACKS];
        }
        // The read order must match updateLocks exactly: modes, the races of each world,
        // characters, kart rows, then the GameLogic arrays. Array lengths decide how many booleans
        // each part takes.
        if (load) {
            try {
                readBools(is, menuMode_s);
                for (int i = 0; i < menuRace_s.length; i++) {
                    readBools(is, menuRace_s[i]);
                }
                readBools(is, menuChars_s);
                for (int i = 0; i < menuKarts_hs.length; i++) {
                    readBools(is, menuKarts_hs[i]);
                }
                for (int i = 0; i < GameLogic.CharUnlocks.length; i++) {
                    readBools(is, GameLogic.CharUnlocks[i]);
                }
                for (int i = 0; i < GameLogic.KartUnlocks.length; i++) {
                    readBools(is, GameLogic.KartUnlocks[i]);
                }
            } catch (IOException e) {
                // A failed read restores the fresh-game unlocks, dropping what was read so far.
                initLocks(false, null);
            }
        }
    }

    public void updateLocks(DataOutputStream os) throws IOException {
        writeBools(os, menuMode_s);
        for (int i = 0; i < menuRace_s.length; i++) {
            writeBools(os, menuRace_s[i]);
        }
        writeBools(os, menuChars_s);
        for (int i = 0; i < menuKarts_hs.length; i++) {
            writeBools(os, menuKarts_hs[i]);
        }
        for (int i = 0; i < GameLogic.CharUnlocks.length; i++) {
            writeBools(os, GameLogic.CharUnlocks[i]);
        }
        for (int i = 0; i < GameLogic.KartUnlocks.length; i++) {
            writeBools(os, GameLogic.KartUnlocks[i]);
        }
    }

    /** Reads the missions passed (load) or opens only the first one. */
    public void initMissionBase(boolean load, DataInputStream is) {
        // Holds NR_MISSIONS + 1 flags; all of them are saved and read.
        menuMiss_s = new boolean[NR_MISSIONS + 1];
        menuMiss_s[0] = true;
        MissionManager.firstMissionPassed = false;
        if (load) {
            try {
                readBools(is, menuMiss_s);
                MissionManager.firstMissionPassed = is.readBoolean();
            } catch (IOException e) {
                // A failed read reopens only the first mission.
                initMissionBase(false, null);
            }
        }
    }

    public void updateMissionBase(DataOutputStream os) throws IOException {
        writeBools(os, menuMiss_s);
        // Written after the mission flags, the same order initMissionBase reads them in.
        os.writeBoolean(MissionManager.firstMissionPassed);
    }
}
