/*
 * Runs one race for the current world on a 240x320 screen: it holds the game-wide selection (mode,
 * world, kart, character, laps), the race state and unlock tables, and it routes player keys and
 * AI decisions into a RaceManager. Subclasses supply init, update, checkEndCondition and paintHUD.
 * The paintHUD implementations build their screens from the paintHUD* helpers here. initHUD must
 * run after gameChar, gameLaps, nrActiveKarts and the Menu fonts are set, because the HUD layout
 * is derived from them. pauseGame and resumeGame work as a pair: they shift the race clocks so
 * that paused time is not counted.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class GameLogic {

	//	possible SATES of a race
	protected static final int NO_RACE 					= 0;	// game initialization, none of below (temporary state)
	/**
	 * State codes are ordered. paintHUDplayerPosition tests gameState > DURING_RACE and resumeGame
	 * tests >= DURING_RACE, so post-race states must stay above 6 and pre-race states below it.
	 */
	protected static final int RACE_IDLE     				= 1;    // background of main menu
	protected static final int BEFORE_RACE_CAM_ANIM         = 2;    // camera fly through the level
	protected static final int BEFORE_MISSION_INTRO         = 3;    // intro of mission task, 'press key?'
	protected static final int BEFORE_MISSION_DESCRIPTION   = 4;    // description of mission task, free text describing task
	protected static final int BEFORE_RACE_COUNT            = 5;    // start conditions - collors, track, position
	/**
	 *  Code of game state during the race
	 */
	public static final int DURING_RACE                  	= 6;

	protected static final int AFTER_RACE_INFO               = 7;    // info on finished mission / race
	protected static final int AFTER_RACE_SUMMARY            = 8;    // summary of race statistics / mission failed message
	protected static final int AFTER_RACE_UNLOCK             = 9;    // listing unlocked items
	protected static final int AFTER_RACE_NAME               = 10;    // screen for text entry - highscore
	protected static final int AFTER_RACE_CUP                = 11;    // you won the cup/you finished as n-th
	protected static final int AFTER_RACE_CONGRATS           = 12;    // add mission/cup: you didnt finished first, race info - overtakes, items collected, ...

	//	possible MODES of a race
	/**
	 *  Code of race mode 'Cup'
	 */
	public static final int CUP_MODE    					= 0;
	/**
	 *  Code of race mode 'Mission'
	 */
	public static final int MISSION_MODE   					= 1;
	/**
	 * These codes are stored in gameMode. paintHUDkartsFinished draws a finish list only for
	 * CUP_MODE, MIRROR_MODE and LMS_MODE, and paintHUDafterRaceInfo picks mission texts only for
	 * MISSION_MODE.
	 */
	public static final int TRIAL_MODE      				= 2;
	public static final int GHOST_MODE    					= 3;
	public static final int LMS_MODE     					= 4;
	public static final int MIRROR_MODE						= 5;

	/**
	 * Countdown length in milliseconds. paintHUDstartLights turns what remains of it after timer
	 * into the number shown.
	 */
	protected static final long BEFORE_RACE_TIME = 3000;
	protected static final long AFTER_RACE_TIME = 2000;
	/**
	 * 60000*10-1 = 599999 ms, which is one millisecond under ten minutes.
	 */
	protected static final long TIME_LIMIT = 60000*10-1;

	//	possible WORLD CODES
	/**
	 *  Code of world pacman
	 */
	public static final int PACMAN_WORLD          = 0;
	public static final int GHOST_WORLD           = 1;
	public static final int KATAMARI_WORLD        = 2;
	public static final int DIGDUG_WORLD          = 3;
	/**
	 * Counts the world codes 0..3 above; CharUnlocks has one row per world.
	 */
	public static final int NUMBER_OF_WORLDS	  = 4; // put any new world before NUMBER_OF_WORLDS

	// information about current game state
	public static int gameState				= NO_RACE;
	/**
	 * Holds one of the *_MODE codes.
	 */
	public static int gameMode;
	/**
	 *  Id of current race kart
	 */
	public static int gameKart              = 0;
	/**
	 *  Id of current race character
	 */
	public static int gameChar              = 0;
	public static int gameRace				= 0;
	public static int gameWorld			= 0;
	public static int gameTrack;
	public static int gameDifficulty;

	/**
	 *  Desired number of Laps for Cup mode
	 */
	public static int gameLapsSet 			= 3;
	/**
	 *  Number of Laps of current race
	 */
	public static int gameLaps;

	public static boolean gameItemsSet = true;
	public static boolean gameItems;

	/**
	 * Owns the karts, AI list, track and minimap that every update and paint method here reads.
	 * release() sets it to null, so painting, input and resume must not run after that.
	 */
	protected RaceManager m_RaceManager;
	/**
	 * race[0][i] gives the character index of kart slot i. It is used for Stats.char_color on the
	 * minimap and for the small avatar tile in the finish list.
	 */
	protected int[][] race;

	/**
	 * Start of the current phase, in MainCanvas.m_CurrTime milliseconds. The countdown measures
	 * from it, and resumeGame moves it forward by the length of the pause.
	 */
	protected long timer;
	/**
	 * Time at which pauseGame was called; resumeGame subtracts it from the current time to get the
	 * pause length.
	 */
	protected long pauseTimer;
	/**
	 * Race start moment; resumeGame recomputes raceTime as now minus this value.
	 */
	protected long raceTimer;
	/**
	 * Milliseconds since the race began. The start lights animate during its first 1000 ms, and
	 * the lap banner compares it with playerActLapTime.
	 */
	protected long raceTime;
	/**
	 * timeStr is rebuilt by resumeGame through GameFrame.timeToStr; paintHUDraceTime draws
	 * timeDisp.
	 */
	protected String timeStr;
	protected String timeDisp;

	// flags for race status
	protected boolean win;
	/**
	 * True if the player passed mission conditions in mission mode
	 */
	protected boolean pass;
	/**
	 * True if time is out in mission mode
	 */
	protected boolean timeout;
	/**
	 * Total number of active karts
	 */
	protected int nrActiveKarts;
	protected boolean[] kartsFinished;
	/**
	 * Number of karts that already finished the race
	 */
	protected int nrFinishedKarts;
	/**
	 * kartsOrder[i] is the kart slot that finished i-th, and kartsTimes[i] is that kart's time
	 * text. Only the first nrFinishedKarts entries are drawn.
	 */
	protected int[] kartsOrder;
	protected String[] kartsTimes;

	/**
	 * Shown as "playerLaps/gameLaps" below the minimap. The lap banner appears only when it is
	 * between 2 and gameLaps.
	 */
	protected int playerLaps;
	protected long playerTime;
	protected int playerFinalPos;
	/**
	 * raceTime at which the current lap began; the lap banner shows for 3000 ms after it.
	 */
	protected long playerActLapTime;
	/**
	 * One summary row per entry. playerBestLap is 1-based, because the star is drawn on row
	 * playerBestLap - 1.
	 */
	protected long[] playerLapTimes;
	protected long playerBestLapTime;
	protected int playerBestLap;

	/**
	 * When true, the summary screen flashes text 246 above the lap rows.
	 */
	protected boolean highscore;
	protected boolean firstFinish;

	protected boolean save;
	/**
	 * Index of the last unlockStr line to draw. unlockStr has four entries, so unlock must stay
	 * within 0..3.
	 */
	protected int unlock;
	protected String[] unlockStr = {"", "", "", ""};
	/**
	 * Idle mode flag - set true if player doesn't do anything for the certain time
	 */
	public static boolean idle = true;

	protected int fpsTestDuration = 0;
	/**
	 * Time (in ms) when last demo was finished
	 */
	protected long idleTimeout 			= 0;


	/**
	 * Table of characters unlock flags [world][item]
	 */
	public static boolean[][] CharUnlocks = { 	{	false, false, false	},	// row marks world, not character!
											  	{	false, false, false	},
											  	{	false, false, false	},
											  	{	false, false, false	}
											};
	/**
	 * Table of karts unlock flags
	 */
	public static boolean[][] KartUnlocks = { 	{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false },
												{	false, false, false, false, false, false, false, false, false, false, false, false }
											};

	/**
	 * Loaded by initHUD; hudCharacter depends on gameChar at that moment.
	 */
	protected Image hudFrame;
	protected Image hudGums;
	protected Image hudCharacter;
	protected Image hudArrow;
	protected Image hudStar;
	protected Image hudShade;
	protected Image steeringWheel;


	/**
	 * Shared source of randomness for the boost streaks and for the item roulette shown while an
	 * item is being drawn.
	 */
	protected Random mRandom = new Random();
	/**
	 * Several painters draw only while this is true, which makes their text or effects flash.
	 */
	public boolean blink;

	/**
	 * Reused by paintHUDwrongWay on every frame, so no vectors are allocated there.
	 */
	protected Vector3D wayDir = new Vector3D();
	protected Vector3D kartDir = new Vector3D();
	protected Vector3D dir = new Vector3D();


	/**
	 * Size in pixels of upper and lower stripes on screen
	 */
	public static final int HUD_STRIPES_H = 40;
	/**
	 * Size in pixels of minimap boundaries
	 */
	public static int HUD_MINIMAP_W, HUD_MINIMAP_H;
	/**
	 * HUD layout values, all computed by initHUD; they hold nothing useful before it runs.
	 */
	private static int HUD_GAP;
	private static int HUD_ITEM_Y;
	private static int HUD_AVATAR_Y;
	private static int HUD_GUM_X;
	private static int HUD_POSITION_X;
	private static int HUD_POSITION_Y;
	private static int HUD_FINISHED_Y;
	private static int HUD_FINISHED_H;
	private static int HUD_FINISHED_X;
	private static int HUD_FINISHED_AVATAR_X;
	private static int HUD_FINISHED_TIME_X;
	private static int HUD_SUMMARY_X;
	private static int HUD_SUMMARY_Y;
	private static int HUD_SUMMARY_H;


	/**
	 * Reference to main game engine class
	 */
	public static GameFrame m_GameFrame;

	/**
	 *	Interface for world specific initialization
	 */
	public abstract void init();


	/**
	 * Loads the HUD images and tile sheets, then places every HUD element for a 240x320 screen
	 * with 40-pixel stripes. A load failure is only logged, but the layout below reads the sizes
	 * of hudFrame, hudCharacter and hudGums, so those images must load.
	 */
	protected void initHUD() {
		try {
			hudFrame = Image.createImage("/Sprites/Hud/frame.png");
			hudGums = Image.createImage("/Sprites/Hud/gums.png");
			hudArrow = Image.createImage("/Sprites/Hud/arrow.png");
			hudStar = Image.createImage("/Sprites/Hud/star.png");
			hudShade = Image.createImage("/Sprites/Hud/shade.png");
			steeringWheel = Image.createImage("/Sprites/Hud/wheel.png");
			// The avatar file name comes from Stats.char_name[gameChar], so gameChar must be a
			// valid index before this call.
			hudCharacter = Image.createImage("/Sprites/Hud/icon_" + Stats.char_name[gameChar] + ".png");

		} catch (Exception e) {
			System.out.println("Error: Unable to load InGame images.");
			System.out.println("gameChar: " + gameChar);
		}
		initTiles();

		HUD_MINIMAP_W = 60;
		HUD_MINIMAP_H = 80;
		HUD_GAP = 5;

		// top hud
		if (hudFrame.getHeight() + HUD_GAP * 2 >= HUD_STRIPES_H) {
			HUD_ITEM_Y = HUD_GAP;
		} else {
			HUD_ITEM_Y = HUD_STRIPES_H - hudFrame.getHeight() >> 1;
		}

		// bottom hud
		if (Menu.digtFont.getHeight() >= 14) {
			HUD_FINISHED_H = Menu.digtFont.getHeight();
		} else {
			HUD_FINISHED_H = 14;
		}

		// Each summary row mixes a bigFont label with a digtFont time, so the row takes the taller
		// font.
		if (Menu.digtFont.getHeight() >= Menu.bigFont.getHeight()) {
			HUD_SUMMARY_H = Menu.digtFont.getHeight();
		} else {
			HUD_SUMMARY_H = Menu.bigFont.getHeight();
		}

		// Centres gameLaps+1 rows (the laps plus the race time) on the 320-pixel screen. For
		// example, 3 laps at a row height of 16 give (320-64)>>1 = 128.
		HUD_SUMMARY_Y = (320 - ((gameLaps + 1) * HUD_SUMMARY_H)) >> 1;

		// compute position depending on remaining space
		int xspace = 240/2 - (  HUD_GAP + (HUD_GAP >> 1) + (hudFrame.getWidth() >> 1) +
								hudCharacter.getWidth() + Menu.digtFont.stringWidth("4/4x10") + hudGums.getWidth()
							 );

		if (xspace >= HUD_GAP * 2) {
			// HUD_GUM_X is the right edge of the gum icon and the left edge of its count text.
			// Half the spare width is added so the cluster sits between the avatar and the item
			// frame.
			HUD_GUM_X = 	HUD_GAP + (HUD_GAP >> 1) +
							hudCharacter.getWidth() +
							Menu.digtFont.stringWidth("4/4") +
							hudGums.getWidth() + (xspace >> 1);
			
			if (hudCharacter.getHeight() + HUD_GAP * 2 >= HUD_STRIPES_H) {
				HUD_AVATAR_Y =  HUD_GAP;
			} else {
				HUD_AVATAR_Y = HUD_STRIPES_H - hudCharacter.getHeight() >> 1;
			}

			// The position text is centred on the "4/4" slot just right of the avatar, halfway
			// down the top stripe.
			HUD_POSITION_Y = HUD_STRIPES_H >> 1;
			HUD_POSITION_X = HUD_GAP + (HUD_GAP >> 1) + hudCharacter.getWidth() + (Menu.digtFont.stringWidth("4/4") >> 1);
			// The finish list starts below the avatar when the avatar overflows the stripe, and
			// otherwise just below the stripe.
			if (hudCharacter.getHeight() + HUD_GAP >= HUD_STRIPES_H) {
				HUD_FINISHED_Y = HUD_ITEM_Y + hudCharacter.getHeight() + HUD_GAP + (HUD_FINISHED_H >> 1);
			} else {
				HUD_FINISHED_Y =  HUD_STRIPES_H + HUD_GAP + (HUD_FINISHED_H >> 1);
			}
			HUD_FINISHED_X = HUD_GAP;
		} else {
			// Narrow layout: the gums go to the left edge of the top stripe, and the avatar and
			// position text are stacked below the stripe.
			HUD_GUM_X = 	HUD_GAP + hudGums.getWidth();
			HUD_AVATAR_Y = 	HUD_STRIPES_H + HUD_GAP;
			HUD_POSITION_Y = HUD_AVATAR_Y + hudCharacter.getHeight() + HUD_GAP + (Menu.digtFont.getHeight() >> 1);
			HUD_POSITION_X = HUD_GAP + (hudCharacter.getWidth() >> 1);

			if (hudFrame.getHeight() + HUD_GAP >= HUD_STRIPES_H) {
				HUD_FINISHED_Y = HUD_ITEM_Y + hudFrame.getHeight() + HUD_GAP + (HUD_FINISHED_H >> 1);
			} else {
				HUD_FINISHED_Y = HUD_STRIPES_H + HUD_GAP + (HUD_FINISHED_H >> 1);
			}

			// Moves the summary down when its highscore line, one row above HUD_SUMMARY_Y, would
			// overlap a finish list of nrActiveKarts rows.
			if(HUD_SUMMARY_Y-HUD_SUMMARY_H<HUD_FINISHED_Y+HUD_FINISHED_H*nrActiveKarts) HUD_SUMMARY_Y = HUD_FINISHED_Y+HUD_FINISHED_H*nrActiveKarts + HUD_SUMMARY_H;
			// Centres the widest finish row: the text "4:0:00:000" plus the 13-pixel avatar.
			HUD_FINISHED_X = (240 - Menu.digtFont.stringWidth("4:0:00:000") - 13) >> 1;
		}

		// The avatar column starts after the "4:" rank label, and the time column starts 13 px
		// (one avatar tile) later.
		HUD_FINISHED_AVATAR_X = HUD_FINISHED_X + Menu.digtFont.stringWidth("4:");
		HUD_FINISHED_TIME_X = HUD_FINISHED_AVATAR_X + 13;

		// summary_w is the wider of the "RACE TIME: " and "LAP 0 " labels. HUD_SUMMARY_X then
		// centres that label together with a "0:00:000" time.
		int summary_w = Menu.bigFont.stringWidth(Text.getText(236) + " ");	// RACE TIME:
		if (Menu.bigFont.stringWidth(Text.getText(234) + " " + 0 + " ") > summary_w) {
			summary_w = Menu.bigFont.stringWidth(Text.getText(234) + " " + 0 + " ");	// LAP:
		}
		
		HUD_SUMMARY_X = (240 - summary_w - Menu.digtFont.stringWidth("0:00:000")) >> 1;
	}

	/*###########################################################################
	 *	UPDATE
	 ###########################################################################*/
	/**
	 *	Reads player input and send it to RaceManager, obtain input from AI
	 *	and send to RaceManager
	 */
	protected void updateControll() {
		// Set when an UP or DOWN press or release was handled. m_GameFrame.clearKeys() is called
		// only in that case.
		boolean captured = false;
		// read player input

        if (m_RaceManager.m_AI[0].sleeping) {
            // Player keys reach kart 0 only while m_AI[0] is sleeping. UP pushes acceleration and
            // handbrake together.
            if (m_GameFrame.isKeyDown(Canvas.UP)) {
                m_RaceManager.m_Karts[0].acceleratePush();
                m_RaceManager.m_Karts[0].handbrakePush();
                captured = true;
            }
            if (m_GameFrame.isKeyDown(Canvas.DOWN)) {
                m_RaceManager.m_Karts[0].accelerateRelease();
                m_RaceManager.m_Karts[0].brakePush();
                captured = true;
            }
            if (m_GameFrame.isKeyDown(Canvas.LEFT)) {
                // LEFT passes +1 and RIGHT passes -1; releasing either key calls turnRelease.
                m_RaceManager.m_Karts[0].turnPush((byte) 1);
            }
            if (m_GameFrame.isKeyDown(Canvas.RIGHT)) {
                m_RaceManager.m_Karts[0].turnPush((byte) -1);
            }

            // The item is used when FIRE is released, not when it is pressed.
            if (m_GameFrame.isKeyUp(Canvas.FIRE)) {
                m_RaceManager.m_Karts[0].useItem();
            }

            // Releasing UP drops only the handbrake, so acceleration stays on.
            if (m_GameFrame.isKeyUp(Canvas.UP)) {
                m_RaceManager.m_Karts[0].handbrakeRelease();
                captured = true;
            }
            // Releasing DOWN pushes acceleration again, so the kart accelerates whenever DOWN is
            // not held.
            if (m_GameFrame.isKeyUp(Canvas.DOWN)) {
                m_RaceManager.m_Karts[0].brakeRelease();
                m_RaceManager.m_Karts[0].acceleratePush();
                captured = true;
            }
            if (m_GameFrame.isKeyUp(Canvas.LEFT)) {
                m_RaceManager.m_Karts[0].turnRelease();
            }
            if (m_GameFrame.isKeyUp(Canvas.RIGHT)) {
                m_RaceManager.m_Karts[0].turnRelease();
            }
        }


		// read input from AI
		for (int i = 0; i < m_RaceManager.m_AI.length; i++) {
			// Each AI entry thinks on every frame, index 0 included, whether or not the player has
			// control.
			m_RaceManager.m_AI[i].think();
		}

		if (captured) {
					m_GameFrame.clearKeys();
				}
	}


	/**
	 * Update method interface
	 * @param frameSpeed : delta time delivered by main loop
	 * @return : true if race was finished
	 */
	public abstract boolean update(float frameSpeed);


	/*###########################################################################
	 *	PAINT
	 ###########################################################################*/

	/**
	 * Master paint method - it calls render methods in proper scope
	 * @param g graphics
	 */
	public void paint(Graphics g) {
		// The race view is clipped to the band between the stripes (y 40 to 280). The clip is then
		// reset to the full screen so the HUD can draw over the stripes.
		g.setClip(0, HUD_STRIPES_H, 240, 320 - HUD_STRIPES_H * 2);
		m_RaceManager.paint(g);

		g.setClip(0, 0, 240, 320);

		this.paintHUD(g);
	}

	protected abstract boolean checkEndCondition();

	// helpers
	/**
	 * Check position of the player's kart, compared to other karts
	 * @return current player's position
	 */
	protected int checkPosition() {
		// The count starts at 1 and grows for each kart with a greater actPos. On a tie, both
		// karts are measured along the player's current track segment as |segment · (nextPoint -
		// kartPos)|. The kart with the larger value is further from the next point, so a player at
		// 8 against a rival at 3 drops one place.
		int position = 1;
		for (int i = 1; i < m_RaceManager.m_Karts.length; i++) {
			if (m_RaceManager.m_Karts[i].actPos > m_RaceManager.m_Karts[0].actPos) {
				position++;
			} else if (m_RaceManager.m_Karts[i].actPos == m_RaceManager.m_Karts[0].actPos) {
				int ap = m_RaceManager.m_Karts[0].nearestPoint[0];
				// Past the last track point, the next point wraps to index 0.
				int np = ap+1; if(np==m_RaceManager.m_Track.iPoints.length) np = 0;
				Vector3D trV = new Vector3D(m_RaceManager.m_Track.iPoints[np]);
				trV.sub(m_RaceManager.m_Track.iPoints[ap]);

				Vector3D posV = new Vector3D(m_RaceManager.m_Track.iPoints[np]);
				posV.sub(m_RaceManager.m_Karts[0].getPosition());

				float d0 = Math.abs(trV.dotProduct(posV));

				posV.set(m_RaceManager.m_Track.iPoints[np]);
				posV.sub(m_RaceManager.m_Karts[i].getPosition());

				float di = Math.abs(trV.dotProduct(posV));

				if (d0 > di) {
					position++;
				}
			}
		}
		return position;
	}

	protected void paintHUDboost(Graphics g) {
		// Drawn while kart 0 is boosted or invincible. Once both frame counters are 10 or less,
		// the streaks show only while blink is true.
		if ((m_RaceManager.m_Karts[0].isBoosted || m_RaceManager.m_Karts[0].isInvincible)	&&
			(m_RaceManager.m_Karts[0].boostFrame > 10 || m_RaceManager.m_Karts[0].invincibilityFrame > 10 || blink)) {
			g.setColor(0xffffff);
			// Each streak runs from an inner radius of 30–59 px to an outer radius of 160–199 px
			// around the screen centre (120,160).
			float radius1 = mRandom.nextInt(30) + 30;
			float radius2 = mRandom.nextInt(40) + 160;

			// The streak count is speed / (3 * Track.mScale) - 3, so slow karts get none.
			for (int i = 0; i < (int) (m_RaceManager.m_Karts[0].vVelocity.length() / (3 * Track.mScale)) - 3; i++) {
				// A random whole degree converted to radians.
				float degInRad = mRandom.nextInt(360) * 3.14159f / 180;

				float x1 = (float) (mMath.cos(degInRad) * radius1) + 120f;
				float y1 = (float) (mMath.sin(degInRad) * radius1) + 160f;
				float x2 = (float) (mMath.cos(degInRad) * radius2) + 120f;
				float y2 = (float) (mMath.sin(degInRad) * radius2) + 160f;
				g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
			}
		}
	}

	protected void paintHUDautopilot(Graphics g) {
		if ((m_RaceManager.m_Karts[0].isAutopilot) && (m_RaceManager.m_Karts[0].autopilotFrame > 10 || blink)) {
			// rotateLeft selects the plain or the mirrored wheel frame. The frame is a
			// frameBase-sized square cut at frameX and centred at (120,120).
			if (m_RaceManager.rotateLeft) {
				g.drawRegion(steeringWheel, 	m_RaceManager.frameX, 0,
												RaceManager.frameBase,RaceManager.frameBase,
												Sprite.TRANS_NONE,
												120,
												120,
												Graphics.VCENTER | Graphics.HCENTER
									);
			} else {
				g.drawRegion(steeringWheel, 	m_RaceManager.frameX, 0,
												RaceManager.frameBase,RaceManager.frameBase,
												Sprite.TRANS_MIRROR,
												120,
												120,
												Graphics.VCENTER | Graphics.HCENTER
									);
			}
		}
	}

	protected void paintHUDstripes(Graphics g) {
		// Fills the 40-pixel bars at the top and bottom that paint left outside the race clip.
		g.setColor(0x000000);

		g.fillRect(0, 								0,
					240, 			HUD_STRIPES_H);

		g.fillRect(0, 								320 - HUD_STRIPES_H,
					240, 			HUD_STRIPES_H);

	}

	protected void paintHUDminimap(Graphics g) {
		// The dot size scales with the minimap scale (15 * scale) but is never below 5.
		int size = (int) (15 * m_RaceManager.scale);
		if (size < 5) {
			size = 5;
		}

		// The minimap image is anchored at the top-right, just under the top stripe.
		g.drawImage(m_RaceManager.img_MiniMap, 240 - HUD_GAP, HUD_STRIPES_H + HUD_GAP, Graphics.RIGHT | Graphics.TOP);

		// Drawn in reverse so that kart 0 comes last and ends up on top. Sleeping karts are
		// skipped.
		for (int i = m_RaceManager.m_Karts.length - 1; i >= 0; i--) {
			if (m_RaceManager.m_Karts[i].isSleeping()) {
				continue;
			}
			Vector3D pos = m_RaceManager.m_Karts[i].getPosition();
			// Converts the world x and z coordinates into minimap pixels using the RaceManager
			// scale and offsets.
			int px = (int) (pos.getx() * m_RaceManager.scale) + m_RaceManager.mmapTx;
			int py = (int) (pos.getz() * m_RaceManager.scale) + m_RaceManager.mmapTy;

			// Each dot gets an outline one pixel larger on every side: black for the player, white
			// for the others. The fill inside uses the character's colour.
			if (i != 0) {
				g.setColor(0x00ffffff);
			} else {
				g.setColor(0x00000000);
			}


			g.fillArc(	240  - HUD_MINIMAP_W + px - ((size >> 1) + 1) - HUD_GAP,
						py - ((size >> 1) + 1) + HUD_STRIPES_H + HUD_GAP,
						(size + 2),
						(size + 2),
						0,
						360
					);
			g.setColor(Stats.char_color[race[0][i]]);

			g.fillArc(	240 - HUD_MINIMAP_W + px - (size >> 1) - HUD_GAP,
						py - (size >> 1) + HUD_STRIPES_H + HUD_GAP,
						size,
						size,
						0,
						360
					);
		}
	}

	protected void paintHUDlap(Graphics g) {
		// Centred under the minimap.
		Menu.digtFont.drawString(	g,
									("" + playerLaps + "/" + gameLaps),
									240 - HUD_GAP - (HUD_MINIMAP_W >> 1),
									HUD_STRIPES_H + HUD_GAP + HUD_MINIMAP_H,
									Graphics.HCENTER | Graphics.TOP
								);
	}

	protected void paintHUDavatar(Graphics g) {
		g.drawImage(hudCharacter,
					HUD_GAP, 			HUD_AVATAR_Y,
					Graphics.LEFT | Graphics.TOP
					);
	}

	protected void paintHUDplayerPosition(Graphics g) {
		String pos;
		// After the race, the final position is shown. During the race, a live position is shown
		// only on the main track (nearestPoint[1] == 0); on a shortcut it shows "?".
		if (gameState > DURING_RACE) {
			pos = "" + playerFinalPos;
		} else {
			if (m_RaceManager.m_Karts[0].nearestPoint[1] == 0 && (gameState >= DURING_RACE)) {
				pos = "" + checkPosition();
			} else {
				pos = "?";
			}
		}
		pos = pos + "/" + nrActiveKarts;

		Menu.digtFont.drawString(	g,
									pos,
									HUD_POSITION_X,
									HUD_POSITION_Y,
									Graphics.HCENTER | Graphics.VCENTER
								);
	}
	/**
	 * The gum icon is right-aligned and the count left-aligned at HUD_GUM_X, both centred at y 20,
	 * the middle of the top stripe.
	 */
	protected void paintHUDgumNumber(Graphics g) {
		//gum icon
		g.drawImage(hudGums, HUD_GUM_X, 20, Graphics.RIGHT | Graphics.VCENTER);



		//number of gums
		Menu.digtFont.drawString(	g,
									"x" + m_RaceManager.m_Karts[0].getCollectibleCount(),
									HUD_GUM_X,
									20,
									Graphics.VCENTER | Graphics.LEFT
								);
	}
	protected void paintHUDcollectedItem(Graphics g) {
		int item;

		// background image - item frame
		g.drawImage(hudFrame,
					240 / 2,
					HUD_ITEM_Y,
					Graphics.HCENTER | Graphics.TOP
					);


		// -2 means the item is still being drawn, so show a random one
		if ((item = m_RaceManager.m_Karts[0].getItem()) == -2) {
			// nextInt() may be negative, so % 6 gives -5..5. abs turns that into 0..5, and +1
			// gives a random item 1..6.
			item = Math.abs(mRandom.nextInt() % 6) + 1;
		}

		// item image
		if (item >= 0 && item <= 6) {
			// double and triple counts of items 1 and 2 have their own tiles
			if (item == 1 && m_RaceManager.m_Karts[0].getItemCount() == 2) {
				// Items 1 and 2 held two or three at a time map to their own tiles 7–10.
				item = 7;
			} else if (item == 1 && m_RaceManager.m_Karts[0].getItemCount() == 3) {
				item = 8;
			} else if (item == 2 && m_RaceManager.m_Karts[0].getItemCount() == 2) {
				item = 9;
			} else if (item == 2 && m_RaceManager.m_Karts[0].getItemCount() == 3) {
				item = 10;
			}
			// Item n uses tile n-1. The 32-pixel tile is centred horizontally at 120-16.
			tileDrawImage(g, TILESET_ITEMS, item - 1,
						240 / 2 - 16,
						HUD_ITEM_Y + ((hudFrame.getWidth() - 32) >> 1)
						);
		}
	}

	protected void paintHUDraceTime(Graphics g) {
		// Right-aligned and centred at y 20, in the top stripe.
		Menu.digtFont.drawString(	g,
									timeDisp,
									240 - HUD_GAP,
									20,
									Graphics.VCENTER | Graphics.RIGHT
								);
	}

	/**
	 * Centred in the bottom stripe at y 300, at the left edge.
	 */
	protected void paintHUDpauseArrow(Graphics g) {
		g.drawImage(hudArrow,
					HUD_GAP,
					320 - (HUD_STRIPES_H >> 1),
					Graphics.LEFT | Graphics.VCENTER
					);
	}

	protected void paintHUDkartSpeed(Graphics g) {
		// Keeps one decimal: a velocity length of 1.234 gives (int)61.7 = 61, which becomes 6.1.
		int ispeed = (int) (m_RaceManager.m_Karts[0].getVelocity().length() * 50);
		float speed = (float) ispeed / 10;
		String speedstring = "" + speed;
		Menu.digtFont.drawString(	g,
									speedstring,
									240 - HUD_GAP,
									320 - (HUD_STRIPES_H >> 1),
									Graphics.VCENTER | Graphics.RIGHT
								);
	}

	protected void paintHUDkartsFinished(Graphics g) {
		// In Cup and Mirror, each row shows the rank, the avatar and the time. In LMS, the ranks
		// count down from the number of karts, so with 8 karts the first kart listed is "8:", and
		// no times are shown.
		for (int i = 0; i < nrFinishedKarts; i++) {
			if (gameMode == CUP_MODE || gameMode == MIRROR_MODE) {
				Menu.digtFont.drawString(	g,
											(i + 1) + ":",
											HUD_FINISHED_X,
											HUD_FINISHED_Y + HUD_FINISHED_H * i,
											Graphics.LEFT | Graphics.VCENTER
										);
				// The -6 offset centres the 13-pixel avatar on the row's text line.
				tileDrawImage(g, TILESET_SMALL, race[0][kartsOrder[i]],
							HUD_FINISHED_AVATAR_X,
							HUD_FINISHED_Y - 6 + HUD_FINISHED_H * i
							);
				Menu.digtFont.drawString(	g,
											"" + kartsTimes[i],
											HUD_FINISHED_TIME_X,
											HUD_FINISHED_Y + HUD_FINISHED_H * i,
											Graphics.LEFT | Graphics.VCENTER
										);
			}
			if (gameMode == LMS_MODE) {
				Menu.digtFont.drawString(	g,
											(m_RaceManager.m_Karts.length - i) + ":",
											HUD_FINISHED_X,
											HUD_FINISHED_Y + HUD_FINISHED_H * i,
											Graphics.LEFT | Graphics.VCENTER
										);
				tileDrawImage(g, TILESET_SMALL,
							race[0][kartsOrder[i]],
							HUD_FINISHED_AVATAR_X,
							HUD_FINISHED_Y - 6 + HUD_FINISHED_H * i
							);
			}
		}
	}

	/**
	 * Set to true when the go sound plays.
	 */
	private boolean playEngineSfx=false;
    protected void paintHUDstartLights(Graphics g) {
		// st is the number of whole seconds left, rounded up: with 1 ms elapsed, 2999/1000+1 = 3;
		// with 2500 ms elapsed, 500/1000+1 = 1. During the first second, h slides tile 3 from 0
		// down to 160, and later numbers stay at 160.
		if (gameState == BEFORE_RACE_COUNT) {
			SoundManager.playSfx(4);
			int st = (int) ((timer + BEFORE_RACE_TIME - MainCanvas.m_CurrTime) / 1000) + 1;
			if (st <= 3) {
				int h =  160;
				if (st == 3) {
					h = (int)((MainCanvas.m_CurrTime-timer)*160/1000);
				}
				
				// The RaceManager flags make each count act only once. Count 3 is only marked as
				// shown, while counts 2 and 1 beep.
				if (st == 3 && !m_RaceManager.count3Shown) {
					m_RaceManager.count3Shown=true;
				} else if (st == 2 && !m_RaceManager.count2Beeped) {
					m_RaceManager.count2Beeped=true;
					SoundManager.playSfx(21);
				} else if (st == 1 && ! m_RaceManager.count1Beeped) {
					m_RaceManager.count1Beeped=true;
					SoundManager.playSfx(21);
				}

                // Tiles 1..3 hold the numbers and tile 0 the start signal. Each 36-pixel-high tile
                // is drawn centred on h.
                tileDrawImage(g, TILESET_COUNT,
                        st,
                        240 / 2 - 41,
                        h - 18);
            }
		} else if (raceTime < 1000) {
			if(!m_RaceManager.goPlayed) {
				m_RaceManager.goPlayed=true;
				SoundManager.playSfx(22);

                // Stores the moment the go sound started.
                departureSfxTime = MainCanvas.m_CurrTime;
				playEngineSfx=true;
            }
			
			//tile 0 is shown once the race has started
           
            tileDrawImage(g, TILESET_COUNT,
                    0,
                    240 / 2 - 41,
                    (int) ((1000 - raceTime) * 142 / 1000));
			SoundManager.playSfx(7);
		}
	}

	protected boolean paintHUDwrongWay(Graphics g) {
		// The track direction runs from the nearest point to the next one, on the main track or on
		// shortcut nearestPoint[1]-1, and wraps at the end.
		int ap = m_RaceManager.m_Karts[0].nearestPoint[0];
		int np = ap + 1;

		if (m_RaceManager.m_Karts[0].nearestPoint[1] == 0) {
			if (np == m_RaceManager.m_Track.iPoints.length) {
				np = 0;
			}
			wayDir.set(m_RaceManager.m_Track.iPoints[np]);
			wayDir.sub(m_RaceManager.m_Track.iPoints[ap]);
		} else {
			TrackShortcut sc = (TrackShortcut) m_RaceManager.m_Track.mShortcutsArray.elementAt(m_RaceManager.m_Karts[0].nearestPoint[1] - 1);
			if (np == sc.iPoints.length) {
				np = 0;
			}
			wayDir.set(sc.iPoints[np]);
			wayDir.sub(sc.iPoints[ap]);
		}
		// The kart's heading is taken from bounding-box corner 5 to corner 6.
		kartDir.set(m_RaceManager.m_Karts[0].getBoundingBox()[6]);
		kartDir.sub(m_RaceManager.m_Karts[0].getBoundingBox()[5]);

		// An FBdir value below -0.5 counts as driving the wrong way; the text is drawn and true is
		// returned.
		if (kartDir.FBdir(wayDir) < -0.5f) {
			Menu.bigFont.drawString(	g,
										Text.getText(247),
										240 / 2,
										320 / 2,
										Graphics.HCENTER | Graphics.VCENTER
									);
			return true;
		}
		return false;
	}

	protected void paintHUDlapFinished(Graphics g) {
		// From lap 2 through gameLaps, the banner flashes for 3000 ms after the lap starts.
		if (playerLaps > 1 && playerLaps <= gameLaps && raceTime - playerActLapTime < 3000 &&
			blink) {
			Menu.bigFont.drawString(	g,
										(Text.getText(234)) + " " + playerLaps + "/" + gameLaps,
										240 / 2,
										320 / 2,
										Graphics.HCENTER | Graphics.VCENTER
									);
		}
	}

	protected void paintHUDafterRaceInfo(Graphics g) {
		String infoStr = "";
		// Mission mode uses the mission texts; every other mode uses the win or lose texts, chosen
		// by pass.
		if (gameMode == MISSION_MODE) {
			if (pass) {
				infoStr = Text.getText(244);    // MISSION SUCCEEDED
			} else {
				infoStr = Text.getText(245);    // MISSION FAILED
			}
		} else {
			if (pass) {
				infoStr = Text.getText(242);    // YOU WON
			} else {
				infoStr = Text.getText(243);    // YOU LOST
			}
		}
		Menu.bigFont.drawString(	g,
									infoStr,
									240 / 2,
									320 / 2,
									Graphics.HCENTER | Graphics.VCENTER
								);
	}

	protected void paintHUDafterRaceSummary(Graphics g) {
	

		// The highscore line sits one row above the first lap row and flashes with blink.
		if (highscore && blink) {
			Menu.bigFont.drawString(	g,
										Text.getText(246),
										240 / 2,
										HUD_SUMMARY_Y - HUD_SUMMARY_H,
										Graphics.HCENTER | Graphics.VCENTER
									);
		}

		// One row per lap time: the label on the left and the time right-aligned at 240 -
		// HUD_SUMMARY_X.
		for (int i = 0; i < playerLapTimes.length; i++) {
			Menu.bigFont.drawString(	g,
										(Text.getText(234)) + " " + (i + 1),
										HUD_SUMMARY_X,
										HUD_SUMMARY_Y + HUD_SUMMARY_H * i,
										Graphics.LEFT | Graphics.VCENTER
									);
			Menu.digtFont.drawString(	g,
										GameFrame.timeToStr(playerLapTimes[i]),
										240 - HUD_SUMMARY_X,
										HUD_SUMMARY_Y + HUD_SUMMARY_H * i,
										Graphics.VCENTER|Graphics.RIGHT
									);

			// The star is drawn just right of the best lap's time.
			if (i == playerBestLap - 1) {
				g.drawImage(	hudStar,
								240 - HUD_SUMMARY_X,
								HUD_SUMMARY_Y + HUD_SUMMARY_H * i,
								Graphics.LEFT | Graphics.VCENTER
							);
			}
		}

		// The race-time row is placed at row index gameLaps, so playerLapTimes is expected to hold
		// gameLaps entries for it to follow directly after the laps.
		Menu.bigFont.drawString(	g,
									Text.getText(236),    // RACE TIME:
									HUD_SUMMARY_X,
									HUD_SUMMARY_Y + HUD_SUMMARY_H * (gameLaps),
									Graphics.LEFT | Graphics.VCENTER
								);
		
		Menu.digtFont.drawString(	g,
									GameFrame.timeToStr(playerTime),
									240 - HUD_SUMMARY_X,
									HUD_SUMMARY_Y + HUD_SUMMARY_H * (gameLaps),
									Graphics.VCENTER|Graphics.RIGHT
									);
	}

	protected void paintHUDafterRaceUnlock(Graphics g) {
		// Draws unlock+1 lines centred vertically around the middle. With unlock = 2, the offsets
		// are -1, 0 and +1 font heights.
		for (int i = 0; i <= unlock; i++) {
			Menu.bigFont.drawString(	g,
										unlockStr[i],
										240 / 2,
										320 / 2  + (i - (unlock >> 1)) * (Menu.bigFont.getHeight()),
										Graphics.HCENTER | Graphics.VCENTER
									);
		}
	}

	protected void paintHUDshade(Graphics g) {
		// Tiles hudShade across the whole 240x320 screen, starting at the top-left.
		for (int i = 0; i < 240; i += hudShade.getWidth()) {
			for (int j = 0; j < 320; j += hudShade.getHeight()) {
				g.drawImage(	hudShade,
								i,
								j,
								Graphics.LEFT | Graphics.TOP
							);
			}
		}
	}

	/**
	 * Flashes just above the bottom stripe.
	 */
	protected void paintHUDpressInfo(Graphics g) {
		if (blink) {
			Menu.bigFont.drawString(	g,
										Text.getText(12),
										240 / 2,
										320 - HUD_STRIPES_H - Menu.bigFont.getHeight(),
										Graphics.HCENTER | Graphics.VCENTER
									);
		}
	}

	protected void paintHUDPerformedDrifts(Graphics g) {
		// The drift count is drawn bottom-left, just above the bottom stripe.
		String msg = Text.getText(69) + ": " + m_RaceManager.m_Karts[0].getDriftBoostCounter();
		Menu.smallFont.drawString(	g,
									msg,
									HUD_GAP,
									320 - HUD_STRIPES_H,
									Graphics.BOTTOM | Graphics.LEFT
								);
	}

	protected void paintHUDcollectedDoors(Graphics g) {
		// The current door is shown 1-based next to the total number of doors.
		String msg = Text.getText(68) + ": " + (m_RaceManager.m_Karts[0].getCurrentDoor() + 1) +
					 " " + Text.getText(70) + " " + m_RaceManager.getDoorNumber();
		Menu.smallFont.drawString(	g,
									msg,
									HUD_GAP,
									320 - HUD_STRIPES_H,
									Graphics.BOTTOM | Graphics.LEFT
								);
	}

	/**
	 * HUD paint interface, implemented for each world separately
	 * @param graphics : graphics context
	 */
	protected abstract void paintHUD(Graphics graphics);

	/**
	 * Nullifying pointers and other references used by GameLogic
	 */
	public void release() {
		// Only the RaceManager reference is dropped; the HUD images and tiles stay loaded.
		m_RaceManager = null;
	}

	public void pauseGame() {
        // Records the pause start so that resumeGame can subtract the paused time.
        pauseTimer = MainCanvas.m_CurrTime;
	}

	public void resumeGame() {
		// Moving both timer and raceTimer forward by the pause length keeps elapsed times
		// unchanged: after a 5000 ms pause, raceTime reads the same as before the pause.
		long pauseTime = MainCanvas.m_CurrTime - pauseTimer;
		timer += pauseTime;
		raceTimer += pauseTime;

		// Calls release() on kart 0 before the race clock is updated.
		m_RaceManager.m_Karts[0].release();

		// If the race is running, the time text is refreshed and acceleration is pushed again,
		// matching the default-on throttle in updateControll.
		if (gameState >= DURING_RACE) {
			raceTime = MainCanvas.m_CurrTime - raceTimer;
			timeStr = GameFrame.timeToStr(raceTime);
			m_RaceManager.m_Karts[0].acceleratePush();
		}
	}

    /**
     * init_00 to init_05 pass each loading stage to the RaceManager, which must already be set.
     */
    public void init_00() {
		m_RaceManager.init_00();
    }

    public void init_01() {
		m_RaceManager.init_01();
    }

    public void init_02() {
		m_RaceManager.init_02();
    }

    public void init_03() {
		m_RaceManager.init_03();
    }

    public void init_04() {
		m_RaceManager.init_04();
    }

    public void init_05() {
		m_RaceManager.init_05();
    }

	////////////////////////////////////////////////////////////////////////////
	// HUD tilesets
	private final static int[][][] tiles_desc = {
		// TILESET_SMALL : small character avatars
		{	{0, 0, 13, 13},		// {x, y, w, h},
			{13, 0, 13, 13},
			{26, 0, 13, 13},
			{39, 0, 13, 13},
			{52, 0, 13, 13},
			{65, 0, 13, 13},
			{78, 0, 13, 13},
			{91, 0, 13, 13},
			{104, 0, 13, 13},
			{117, 0, 13, 13},
		},
		// TILESET_COUNT
		{	{0, 0, 82, 36},		// {x, y, w, h},
			{82, 0, 82, 36},
			{164, 0, 82, 36},
			{246, 0, 82, 36},
		},		
		// TILESET_ITEMS
		{	{96, 0, 32, 32},
			{0, 0, 32, 32},
			{288, 0, 32, 32},
			{224, 0, 32, 32},
			{192, 0, 32, 32},
			{256, 0, 32, 32},
			{128, 0, 32, 32},
			{160, 0, 32, 32},
			{32, 0, 32, 32},
			{64, 0, 32, 32},
		}
	};
	
	
	/**
	 * Static, so all instances share it, and each initTiles call replaces it. It is indexed by the
	 * TILESET_* codes, and each tile's rectangle {x, y, w, h} comes from tiles_desc.
	 */
	private static Image[] tiles;
	private static final int TILESET_SMALL = 0;
    private static final int TILESET_COUNT = 1;
    private static final int TILESET_ITEMS = 2;
    private static final int TILESET_NUMBER_OF = 3;

	/**
     * departure Sfx track
     */
    private long departureSfxTime;

	/**
	 *	Loads "small", countdown, and items tilesets
	 */
	private void initTiles() {
		// A failed load is only logged; any sheet not yet loaded stays null.
		tiles = new Image [ TILESET_NUMBER_OF ]; // max

		try {
			tiles[TILESET_SMALL] = Image.createImage( "/Sprites/Hud/small.png" );
			tiles[TILESET_COUNT] = Image.createImage( "/Sprites/Hud/count.png" );
			tiles[TILESET_ITEMS] = Image.createImage( "/Sprites/Hud/items.png" );
		} catch( IOException e ) {
			System.out.println("HUD tiles init FAILED." );
		}

	}

	/**
	 * Sets each sheet and the array to null, then asks for garbage collection.
	 */
	private void freeTiles() {
		if (tiles != null) {
			for( tileIndex = 0; tileIndex < TILESET_NUMBER_OF; ++tileIndex ) {
				tiles[ tileIndex ] = null;
			}
			tiles = null;
			System.gc();
		}
	}

	/**
	 * Used as the loop counter in freeTiles.
	 */
	private int tileIndex;

	/**
	 *	Draw a tile on Graphics g
	 */
	private void tileDrawImage(
						  Graphics g,
						  int tileset,
						  int tile,
						  int x, int y
						  ) {

		// Anchor 0 is treated as TOP|LEFT, so x and y give the tile's top-left corner.
		g.drawRegion(tiles[ tileset ],
			tiles_desc[ tileset ][ tile ][ 0 ], tiles_desc[ tileset ][ tile ][ 1 ],
			tiles_desc[ tileset ][ tile ][ 2 ], tiles_desc[ tileset ][ tile ][ 3 ],
			Sprite.TRANS_NONE, x, y, 0 );
	}
	////////////////////////////////////////////////////////////////////////////



}
