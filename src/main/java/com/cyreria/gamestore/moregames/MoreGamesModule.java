/*
 * Runs the "more games" catalogue screen as a module driven by a byte state machine. The
 * constructor reads JAD attributes to choose the mode (wap, static or off), decide whether the
 * online catalogue and tell-a-friend SMS are on, and build the shared `games` table and
 * `navigationMatrix`. `initActive` starts a `HelperThread`, whose INIT_MODULE task leads to
 * `loadResources`. That method loads images and fonts, picks a language and opens the first entry.
 * From then on `keyPressed` and `cycle` move between states through `initState`, which precomputes
 * the layout that `paint` draws. Catalogue, game-data and screenshot requests go to the helper
 * thread. Their results come back through `lastHelperOperation`/`lastHelperResult`,
 * `helperTaskStarted`/`helperTaskCompleted` and `mergeData`, and `cycle` reads them on each tick;
 * `destroy` stops the thread and drops every cached reference.
 */
package com.cyreria.gamestore.moregames;

import com.cyreria.gamestore.common.GameStore;
import com.cyreria.gamestore.common.IGamesStore;
import com.cyreria.gamestore.common.Module;
import com.cyreria.gamestore.common.Params;
import com.cyreria.gamestore.common.Resources;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MoreGamesModule extends Module implements Resources, Params
{
	/**
	 * Status of the tell-a-friend SMS as reported by `smsSenderCallback`; -1 means nothing to
	 * report, and `cycle` switches to STATE_SMS_SENT as soon as it becomes positive, then puts it
	 * back to -1 so the result is handled once.
	 */
	private int smsSentStatus = -1;

	/**
	 * Fixed in the constructor: true only when the mode is not "off" and the navigation matrix has
	 * at least one entry; `initActive` refuses to start otherwise.
	 */
	private boolean	enabled;
	/**
	 * Padding around menu buttons, derived in `loadResources` from the big font height: a quarter
	 * of it above 10 px, otherwise a half, e.g. 16 gives 4 and 8 gives 4.
	 */
	private int		buttonGap;

	public String	errorMessage;

	/**
	 * Colour variant indexes passed to `drawString`; they follow the order of the two glyph images
	 * given to `loadFont`, black first and white second.
	 */
	public static final byte	INDEX_BLACK	= 0;
	public static final byte	INDEX_WHITE	= 1;

	/**
	 * Font handles returned by `GameStore.loadFont`; 0 means not loaded, so `loadResources` loads
	 * each font only once and `destroy` sets them back to 0 after `cleanFonts`.
	 */
	private byte	fontBig		= 0;
	private byte	fontSmall	= 0;

	/**
	 * Milliseconds accumulated while sending an SMS; the dot animation advances each time the
	 * total reaches a multiple of 500.
	 */
	private int		smsTimer;

	/**
	 * Monitor that `destroy` holds while it clears the helper's queue and running flag, then
	 * notifies so any thread waiting on it wakes and sees the stop.
	 */
	private final Object	lock	= new Object();

	/**
	 * Index of the current row of `navigationMatrix`; -1 before the first `navigateNext`, which
	 * therefore lands on row 0, and `mergeData` keeps no current category code while it is -1.
	 */
	private int			navigationIndexX	= -1;
	/**
	 * Position inside the current row: 0 for a standalone game entry, 1 and above for the games of
	 * a category, because slot 0 of a category row holds the category code itself.
	 */
	private int			navigationIndexY	= 0;
	/**
	 * Direction of the last horizontal move between top-level entries; while either flag is set,
	 * Back on a game screen leaves the module and an entry with nothing to show is skipped in the
	 * same direction instead of returning to a category.
	 */
	private boolean		navigateNext		= true;
	private boolean		navigatePrev		= false;

	/**
	 * Maps a code to its Object[] record read through the INDEX_* constants; games and categories
	 * share this one table, which `mergeData` and `loadLocaleData` update in place.
	 */
	public Hashtable	games;
	/**
	 * URL opened by OK in STATE_CONFIRM_EXIT, taken from the selected game or category record just
	 * before that state is entered.
	 */
	private String		currentLink;

	/**
	 * Commands of the phone number TextBox, created once in `loadResources`; `commandAction` tells
	 * them apart by identity.
	 */
	private Command		commandOk;
	private Command		commandBack;

	/**
	 * True only when the JAD gives a non-blank server link that is not the "off" value together
	 * with a non-empty catalogue version; otherwise `serverLink` is forced to null.
	 */
	public boolean		networkEnabled		= false;
	private String		serverLink			= null;

	private String			catalogueVersion	= null;

	// thread performing localization and http helperTasks (connections)
	private HelperThread	helperThread;

	// flag indicating screenshot is loaded now, after synchronization with
	// helperThread
	private boolean			screenshotLoaded;

	// for splash screen loading animation
	private int				loadingSteps;
	/**
	 * Progress of `loadResources`, which increments it 13 times to match `loadingSteps`, so the
	 * init progress bar ends full.
	 */
	private int				currentStep;

	// navigationMatrix[i][0] - category or game code, navigationMatrix[i][1+] -
	// games in that category
	private String				navigationMatrix[][];

	/**
	 * Typed phone numbers are cut to this many characters on OK; the TextBox accepts one more so
	 * that overlong input can be noticed and truncated.
	 */
	private final byte			MAX_NUMBER_LENGTH	= 12;
	/**
	 * Created on the first STATE_ENTER_PHONENUMBER and then reused, so a previously typed number
	 * is still there the next time.
	 */
	public TextBox				editBox;
	// true if sending a game link by SMS is allowed
	private boolean				tafEnabled			= true;

	// progress animation step for send dialog
	private int					smsStep;
	// modifier for sms text animation
	private int					pointWidth;
	// for "send" title during SMS sending
	private int					strSendingOffset;
	/**
	 * Clip width for the sliding "sending" text; set together with `strSending` the first time the
	 * sending state is entered.
	 */
	private int					strSendingWidth;
	private String				strSending;

	// message information for sms confirmation dialog
	private int					tafY;
	/**
	 * Width of the tell-a-friend hint box; never narrower than the description text width, so the
	 * hint button lines up with the text box below it.
	 */
	private int					tafW;
	private int					tafH;
	private int					tafX[];
	/**
	 * Tell-a-friend hint wrapped into lines once and cached; `destroy` clears it.
	 */
	private String				tafMessage[];
	/**
	 * Set once the user accepts the network confirmation; later catalogue and game-data requests
	 * go straight to the request states until `destroy` resets it.
	 */
	private boolean				dialogIsShown		= false;

	/**
	 * Category code from the JAD, read only when the network is enabled; a category matching it
	 * gets the extra "more games" menu item and is kept even when it lists no known games.
	 */
	private String				mainCategory;
	/**
	 * Extra menu items appended after the games of the current category, the catalogue item first
	 * and the category link last; `keyPressed` relies on this order to map the last one or two
	 * indexes.
	 */
	private boolean				drawGmgMenuItem;
	private boolean				drawLinkMenuItem;

	// "press 5" message information
	private String				press5Message[];
	/**
	 * Top of the "press 5" box, placed in the lower part of the screenshot frame by `initState`.
	 */
	private int					press5Y;
	private int					press5W;
	private int					press5H;
	private int					press5X[];
	/**
	 * True when the current game has a link that can be acted on; OK on the game screen only
	 * responds while it is set.
	 */
	private boolean				drawPress5Message;
	/**
	 * Toggled every ninth `cycle` to make the "press 5" box blink; reset to visible whenever a
	 * menu or game screen is built.
	 */
	private boolean				rectangleFlag		= false;
	private int					rectangleCycleCount	= 0;

	// menu information
	private String				menuItems[][];
	/**
	 * Parallel to `menuItems`; null slots mean no icon for that row.
	 */
	private Image				menuIcons[];
	private int					menuItemsX[];
	private int					menuItemsH[];
	/**
	 * Selected menu row; on the language menu it also indexes the STRING_LOCALES list.
	 */
	private int					currentItem;
	/**
	 * First menu row drawn; `scrollDown` and KEY_UP move it to keep `currentItem` inside the
	 * visible band between `menuYBegin` and `menuYEnd`.
	 */
	private int					firstVisibleItemIndex;
	private int					menuYEnd;
	private int					menuYBegin;
	private int					menuY;
	/**
	 * X position of each line in `text`; for menus and messages every line is centred, on the game
	 * screen only the leading title lines have entries here.
	 */
	private int					titleTextX[];
	/**
	 * Wrapped lines of whatever the current screen shows: the menu title, the game title with its
	 * description, or a message.
	 */
	private String				text[];
	// to rewrap text after scrollbar added
	private int					textWidth;

	// width for wrapped game description block
	private int					boxWidth;

	// positioning arrows for scrolling text
	private int					textArrowsX;

	// top of box and first line of text
	private int					textYBegin;
	// bottom of box and last line of text
	private int					textYEnd;
	// left of box and leftmost column of text
	private int					textXBegin;

	// top line of visible text
	private int					currentLine;
	/**
	 * Number of lines of `text` that fit between `textYBegin` and `textYEnd`; with `currentLine`
	 * it bounds scrolling.
	 */
	private int					visibleLines;
	/**
	 * Y of the first drawn line, centred in its box when everything fits.
	 */
	private int					textY;
	private int					itemGap;
	private int					lineGap;
	private int					menuTitleY;
	private int					menuTitleH;
	private int					lineHeightBig;
	private int					lineHeightSmall;
	private int					menuX;
	// left edge of menu icons
	private int					iconsX;
	/**
	 * Largest width and height over the icons of the current menu; every row reserves this space.
	 */
	private int					iconsW, iconsH;
	private boolean				drawScrollUp;
	private boolean				drawScrollDown;
	/**
	 * True when the menu rows are taller in total than the menu band, which turns on the vertical
	 * arrows and the scrolling in `scrollDown` and KEY_UP.
	 */
	private boolean				menuScrollingActive;

	/**
	 * State to come back to on Back, after a request finishes or when the screen turns upright
	 * again; `mergeData` may overwrite it so the return goes to a valid screen.
	 */
	public byte					prevState;
	/**
	 * State entered after the user confirms a dialog, such as the network confirmation or the SMS
	 * cost message.
	 */
	public byte					nextState				= -1;
	/**
	 * Written from outside this class when helper work ends; `cycle` handles a matching pair once
	 * and then puts both back to -1.
	 */
	public byte					lastHelperOperation		= -1;
	public byte					lastHelperResult		= -1;

	// images for arrows and softkeys
	private Image	imgArrowsH;
	private Image	imgSoftkeyOk;
	private Image	imgSoftkeyBack;
	private Image	imgArrowsV;
	/**
	 * Toggled every fifth `cycle` so the arrows bounce by a small offset.
	 */
	private boolean	arrowsFlag				= false;
	private int		arrowsCycleCount		= 0;

	/**
	 * The horizontal arrow image holds two frames side by side and the vertical one two frames
	 * stacked, so each frame is half the image width or height.
	 */
	private int		H_ARROW_WIDTH;
	private int		H_ARROW_HEIGHT;
	/**
	 * Height of the triangles drawn next to scrolling description text; half the small line height
	 * minus one, e.g. 12 gives 5.
	 */
	private int		TEXT_ARROW_HEIGHT;
	private int V_ARROW_WIDTH;
	private int V_ARROW_HEIGHT;

	// corner and progress bar images
	public Image	imgTextCorners;
	public Image	imgProgressBar;
	public Image	imgBroken;
	public Image imgLightCorners;
	public Image	imgDarkCorners;
	private int		textCornerSize;
	private int		buttonCornerSize;

	// progress bar image holds 7 segments of equal width
	private int progressBarTileW;
	private int PROGRESSBAR_H;

	/**
	 * Screenshot shown on the game screen; may be `imgBroken` when the game has none.
	 */
	private Image	currentScreenshot;

	// coordinates of screenshot image
	private int				imageX;
	private int				imageY;

	/**
	 * Frame reserved for the screenshot; W and H come from a "WxH" resource and stay 0 if it
	 * cannot be parsed.
	 */
	private int SCREENSHOT_X, SCREENSHOT_Y, SCREENSHOT_W, SCREENSHOT_H;
	/**
	 * Whether the helper's active game-data or screenshot task is for the game on screen; only
	 * then does the screenshot placeholder show download progress.
	 */
	private boolean			currentScreenshotIsLoading;
	/**
	 * Set when a screenshot download has been queued for the current game, so `paint` draws a
	 * progress bar instead of the broken image.
	 */
	private boolean			addedToQueue;

	// softkeys coordinates
	private int		softkeyOkX;
	private int		softkeyBackX;
	private int		softkeysY;
	private int		softkeysWidth;
	private int		hArrowsY;

	// more games mode: "wap", "static" or "off"
	private String	mgImplementation;

	private static final char	CHAR_DELIMITER	= ',';

	// this module states
	public static final byte	STATE_INIT_MODULE				= 0x00;
	public static final byte	STATE_SELECT_LANGUAGE			= 0x01;
	public static final byte	STATE_CATEGORY_SCREEN			= 0x02;
	public static final byte	STATE_GAME_SCREEN				= 0x03;
	public static final byte	STATE_CONFIRM_EXIT				= 0x04;
	public static final byte	STATE_SHOW_GOTO_MESSAGE			= 0x05;
	public static final byte	STATE_SHOW_FLIP_MESSAGE			= 0x06;
	public static final byte	STATE_REQUEST_ALL_DATA			= 0x07;
	public static final byte	STATE_REQUEST_GAME_DATA			= 0x08;
	public static final byte	STATE_CONFIRM_NETWORK			= 0x09;
	public static final byte	STATE_ENTER_PHONENUMBER			= 0x0A;
	public static final byte	STATE_SENDING_SMS				= 0x0B;
	public static final byte	STATE_SMS_SENT					= 0x0C;
	public static final byte	STATE_SHOW_SMS_MESSAGE			= 0x0D;
	public static final byte	STATE_SHOW_SETTINGS_MESSAGE		= 0x0E;
	public static final byte	STATE_EXIT						= 0x0F;

	// games data array indexes
	public static final byte	INDEX_CODE			= 0x00;
	// for categories this index stores category title
	public static final byte	INDEX_TITLE			= 0x01;
	public static final byte	INDEX_DESCRIPTION	= 0x02;
	public static final byte	INDEX_LINK			= 0x03;
	public static final byte	INDEX_ICON			= 0x04;
	public static final byte	INDEX_SCREENSHOT	= 0x05;
	public static final byte	INDEX_GAME			= 0x06;
	/**
	 * For both INDEX_GAME and INDEX_PRELOADED the value "1" means true: a top-level entry that is
	 * a single game, or a record that ships in the application and is never replaced by server
	 * data.
	 */
	public static final byte	INDEX_PRELOADED		= 0x07;

	// button drawing colors
	private static final int	shadowColor1		= 0xADADAD;
	private static final int	shadowColor2		= 0xC2C2C2;
	private static final int	shadowColor3		= 0xE0E0E0;
	private static final int	shadowColor4		= 0xE2E2E2;

	private static final int	butLightColor1		= 0xAA2411;
	private static final int	butLightColor2		= 0xFB6200;
	private static final int	butLightColor3		= 0xCF3D00;
	private static final int	butLightColor4		= 0xDC3A00;
	private static final int	butLightColor5		= 0xBF2600;
	private static final int	butLightColor6		= 0x560606;
	private static final int	butDarkColor1		= 0x7A0A08;
	private static final int	butDarkColor2		= 0xAE1308;
	private static final int	butDarkColor3		= 0xB64F42;
	private static final int	butDarkColor4		= 0xA7341A;
	private static final int	butDarkColor5		= 0xBF2600;
	private static final int	butDarkColor6		= 0x6C0D0D;

	private int	pointerDownY;
	private int	lineWhenPressed;
	private String	gotoLink;

	public MoreGamesModule()
	{
		// The resource holds the name of the JAD attribute; the value is compared
		// case-insensitively and mapped to the canonical constant, and an unknown value switches
		// the module off.
		String mgImplKey = (String) GameStore.getResource(MOREGAMES_STRING_JAD_IMPLEMENTATION_KEY, true);
		mgImplementation = GameStore.instance.parent.getJadAttribute(mgImplKey);
		if(mgImplementation == null || mgImplementation.length() == 0)
			mgImplementation = MOREGAMES_STRING_MOREGAMES_OFF;
		else
		{
			if(MOREGAMES_STRING_REQUEST_TYPE_WAP.toLowerCase().equals(mgImplementation.toLowerCase()))
				mgImplementation = MOREGAMES_STRING_REQUEST_TYPE_WAP;
			else if(MOREGAMES_STRING_REQUEST_TYPE_STATIC.toLowerCase().equals(mgImplementation.toLowerCase()))
				mgImplementation = MOREGAMES_STRING_REQUEST_TYPE_STATIC;
			else
				mgImplementation = MOREGAMES_STRING_MOREGAMES_OFF;
		}

		String serverLinkJadKey = (String) GameStore.getResource(MOREGAMES_STRING_JAD_SERVER_RES_KEY, true);
		if(serverLinkJadKey != null)
			serverLink = GameStore.instance.parent.getJadAttribute(serverLinkJadKey);

		catalogueVersion = GameStore.instance.parent.getJadAttribute((String) GameStore.getResource(MOREGAMES_STRING_JAD_CATELOGUE_VERSION_KEY, true));
		// All four conditions must hold for the online catalogue; failing any of them clears
		// `serverLink` so that no server address reaches the helper thread.
		if(serverLink != null && serverLink.trim().length() != 0 && !serverLink.toLowerCase().equals(MOREGAMES_STRING_ONLINE_CATALOGUE_OFF.toLowerCase()) && catalogueVersion != null && catalogueVersion.length() != 0)
		{
			networkEnabled = true;
		}
		else
		{
			serverLink = null;
			networkEnabled = false;
		}

		// Runs after `networkEnabled` is known because `loadCommonData` keeps non-preloaded games
		// only when the network is on; `enabled` in turn depends on the navigation matrix that
		// call builds.
		loadCommonData();
		enabled = !MOREGAMES_STRING_MOREGAMES_OFF.equals(mgImplementation) && navigationMatrix != null && navigationMatrix.length > 0;

		String taf = (String) GameStore.getResource(MOREGAMES_STRING_JAD_TELLAFRIEND_KEY, true);
		String tafEn = GameStore.instance.parent.getJadAttribute(taf);
		// Tell-a-friend is on only when the attribute is "y" in either case; a missing attribute
		// turns it off.
		if(tafEn != null && "Y".toLowerCase().equals(tafEn.toLowerCase()))
			tafEnabled = true;
		else
			tafEnabled = false;

		gotoLink = GameStore.instance.getFromJad(GameStore.getResource(MOREGAMES_STRING_JAD_GOTO_KEY, true));
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Loads images, fonts and layout sizes, raising `currentStep` after each so the init progress
	 * bar advances, then chooses a language and opens the first entry. The whole body sits in a
	 * catch-all: any exception silently skips the remaining steps and leaves the module in
	 * STATE_INIT_MODULE.
	 */
	public void loadResources()
	{
		loadCommonData();
		currentStep++; // 1
		try
		{
			String screenshotSize = (String) GameStore.getResource(MOREGAMES_STRING_SCREENSHOT_SIZE, true);
			try
			{
				// Splits the size string at 'x', e.g. "176x144" gives width 176 and height 144; on
				// a malformed string both keep their previous values.
				SCREENSHOT_W = Integer.parseInt(screenshotSize.substring(0, screenshotSize.indexOf('x')));
				SCREENSHOT_H = Integer.parseInt(screenshotSize.substring(screenshotSize.indexOf('x') + 1, screenshotSize.length()));
			}
			catch(Exception e)
			{
			}
			currentStep++; // 2

			// Each image is loaded only when missing, so calling this method again after a
			// language change does not reload anything `destroy` has not cleared.
			if(imgArrowsH == null) imgArrowsH = (Image) GameStore.getResource(MOREGAMES_IMAGE_ARROWS_H, true);
			H_ARROW_WIDTH = imgArrowsH.getWidth() / 2;
			H_ARROW_HEIGHT = imgArrowsH.getHeight();
			currentStep++; // 3

			if(imgArrowsV == null) imgArrowsV = (Image) GameStore.getResource(MOREGAMES_IMAGE_ARROWS_V, true);
			V_ARROW_WIDTH = imgArrowsV.getWidth();
			V_ARROW_HEIGHT = imgArrowsV.getHeight() / 2;
			currentStep++; // 4

			if(imgSoftkeyOk == null) imgSoftkeyOk = (Image) GameStore.getResource(MOREGAMES_IMAGE_SOFTKEY_OK, true);
			currentStep++; // 5

			if(imgSoftkeyBack == null) imgSoftkeyBack = (Image) GameStore.getResource(MOREGAMES_IMAGE_SOFTKEY_BACK, true);
			currentStep++; // 6

			if(imgLightCorners == null)
			{
				imgLightCorners = (Image) GameStore.getResource(MOREGAMES_IMAGE_BUTTON_CORNERS_LIGHT, true);
				// Only the light image sets the corner size; the dark corner image is assumed to
				// share it.
				buttonCornerSize = imgLightCorners.getWidth() / 2;
			}
			currentStep++; // 7

			if(imgDarkCorners == null)
			{
				imgDarkCorners = (Image) GameStore.getResource(MOREGAMES_IMAGE_BUTTON_CORNERS_DARK, true);
			}
			currentStep++; // 8

			if(imgTextCorners == null)
			{
				imgTextCorners = (Image) GameStore.getResource(MOREGAMES_IMAGE_TEXT_CORNERS, true);
				textCornerSize = imgTextCorners.getWidth() / 2;
			}
			currentStep++; // 9

			// The softkey row is as tall as the taller of the two softkey images and sits at the
			// bottom; `softkeysY` is the limit for most layouts below.
			int softkeysH = imgSoftkeyOk.getHeight() > imgSoftkeyBack.getHeight() ? imgSoftkeyOk.getHeight() : imgSoftkeyBack.getHeight();
			softkeysWidth = imgSoftkeyOk.getWidth() > imgSoftkeyBack.getWidth() ? imgSoftkeyOk.getWidth() : imgSoftkeyBack.getWidth();
			softkeysY = PARAM_SCREEN_H - softkeysH;
			softkeyOkX = 0;
			softkeyBackX = PARAM_SCREEN_W - imgSoftkeyBack.getWidth();

			currentStep++; // 10

			if(fontSmall == 0) fontSmall = GameStore.instance.loadFont(new int[] { MOREGAMES_IMAGE_SMALL_BLACK, MOREGAMES_IMAGE_SMALL_WHITE }, MOREGAMES_RAW_SMALL);

			currentStep++; // 11

			if(fontBig == 0) fontBig = GameStore.instance.loadFont(new int[] { MOREGAMES_IMAGE_BIG_BLACK, MOREGAMES_IMAGE_BIG_WHITE }, MOREGAMES_RAW_BIG);

			currentStep++; // 12
			lineHeightSmall = GameStore.instance.fontsHeights[fontSmall];
			lineHeightBig = GameStore.instance.fontsHeights[fontBig];

			buttonGap = (lineHeightBig > 10) ? (lineHeightBig / 4) : (lineHeightBig / 2);
			TEXT_ARROW_HEIGHT = lineHeightSmall / 2 - 1;
			pointWidth = GameStore.instance.getStringWidth(".", fontBig);

			// `helperThread` must already exist, which holds because `initActive` creates it
			// before queuing the INIT_MODULE task.
			if(networkEnabled) helperThread.setCatalogueVersion(catalogueVersion);
			String contentSize = (String) GameStore.getResource(MOREGAMES_STRING_CONTENT_SIZE, true);
			helperThread.setServerLink(serverLink);
			helperThread.setContentSize(contentSize);

			if(commandOk == null) commandOk = new Command("Ok", Command.OK, 1);
			if(commandBack == null) commandBack = new Command("Back", Command.BACK, 1);

			currentStep++; // 13
         String currentLanguage = GameStore.lang;
         String gameLanguage = GameStore.instance.parent.getLanguage();
         
         // language selection is shown only when neither the application
         // nor the store provides a usable language
         if(gameLanguage == null)
         {
            if(currentLanguage != null)
            {
               loadLocaleData();
               // Starting from `navigationIndexX` -1, `navigateNext` opens row 0 even when there
               // is only one entry, because the state is still STATE_INIT_MODULE.
               navigateNext();
            }
            else 
            {
               prevState = STATE_SELECT_LANGUAGE;
               initState(STATE_SELECT_LANGUAGE);
            }
         }
         else
         {
            if(!gameLanguage.equals(currentLanguage))
            {
               // A language that differs from the store's is adopted only if it appears in
               // STRING_LOCALES; setting `i` to the length ends the search at the first match.
               Object allLangs[] = GameStore.vectorToArray(GameStore.splitByString(STRING_LOCALES, CHAR_DELIMITER));
               int langIndex = -1;
               for(int i = 0; i < allLangs.length; i++)
               {
                  if(allLangs[i].equals(gameLanguage))
                  {
                     langIndex = i;
                     i = allLangs.length;
                  }
               }
               if(langIndex == -1)
               {
                  prevState = STATE_SELECT_LANGUAGE;
                  initState(STATE_SELECT_LANGUAGE);
               }
               else
               {
						GameStore.lang = (String)allLangs[langIndex];
						loadLocaleData();
						navigateNext();
               }
            }
            else
            {
               loadLocaleData();
               navigateNext();
            }
         }
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Returns false without side effects when the module is disabled; otherwise starts a new
	 * helper thread and queues the INIT_MODULE task.
	 */
	public boolean initActive(Object params[])
	{
		if(!isEnabled()) return false;
		System.gc();

		// The progress bar image is needed first because STATE_INIT_MODULE draws it while the
		// other resources are still loading.
		if(imgProgressBar == null) 
		{
			imgProgressBar = (Image) GameStore.getResource(MOREGAMES_IMAGE_PROGRESS_BAR, true);
			progressBarTileW = imgProgressBar.getWidth() / 7;
			PROGRESSBAR_H = imgProgressBar.getHeight();
		}
		helperThread = new HelperThread(this);
		helperThread.start();

		// Must match the number of `currentStep++` calls in `loadResources`; there are 13.
		loadingSteps = 13;
		currentStep = 0;
		helperThread.addNewTask(HelperThread.INIT_MODULE, null);

		state = STATE_INIT_MODULE;
		return true;
	}

	/**
	 * Stops the helper thread first so no task touches the tables while they are cleared, then
	 * nulls every cached array and image and resets the fonts, the navigation index and the
	 * confirmation flag so the next activation starts fresh.
	 */
	public void destroy()
	{
		synchronized(lock)
		{
			helperThread.tasksQueue = null;
			helperThread.isRunning = false;
			lock.notify();
		}
		dialogIsShown = false;
		helperThread.abortAllTasks();
		helperThread = null;

		if(games != null)
		{
			games.clear();
			games = null;
		}

		// With `games` and `navigationMatrix` set to null, the next `loadCommonData` rebuilds both
		// from resources and the JAD.
		if(navigationMatrix != null)
		{
			for(int i = 0; i < navigationMatrix.length; i++)
			{
				for(int j = 0; j < navigationMatrix[i].length; j++)
				{
					navigationMatrix[i][j] = null;
				}
			}
			navigationMatrix = null;
		}
		
		if(menuIcons != null)
		{
			for(int i = 0; i < menuIcons.length; i++)
				menuIcons[i] = null;
			menuIcons = null;
		}

		menuItemsH = null;

		if(text != null)
		{
			for(int i = 0; i < text.length; i++)
				text[i] = null;
			text = null;
		}

		imgArrowsV = null;
		imgArrowsH = null;
		imgDarkCorners = null;
		imgLightCorners = null;
		imgTextCorners = null;
		imgSoftkeyBack = null;
		imgSoftkeyOk = null;
		imgProgressBar = null;
		imgBroken = null;
		currentScreenshot = null;
		if(tafMessage != null)
		{
			for(int i = 0; i < tafMessage.length; i++)
				tafMessage[i] = null;
			tafMessage = null;
		}

		if(press5Message != null)
		{
			for(int i = 0; i < press5Message.length; i++)
				press5Message[i] = null;
			press5Message = null;
		}
		press5X = null;

		GameStore.instance.cleanFonts();
		fontSmall = 0;
		fontBig = 0;
		navigationIndexX = -1;
		System.gc();

		// STATE_EXIT makes `paint` draw only the background.
		state = STATE_EXIT;
	}

	// cycled actions
	public void cycle()
	{
		// True exactly when the real screen is wider than it is tall, since the positive factor
		// keeps the sign; the state is saved and the flip message shown until the device turns
		// back upright.
		if(80 * (GameStore.instance.realScreenH - GameStore.instance.realScreenW) < 0)
		{
			if(state != STATE_SHOW_FLIP_MESSAGE)
			{
				prevState = state;
				initState(STATE_SHOW_FLIP_MESSAGE);
			}
		}
		else
		{
			if(state == STATE_SHOW_FLIP_MESSAGE) initState(prevState);
		}
		// The helper's timer counts down by one tick per cycle while it reports an operation; once
		// below zero the operation is marked aborted.
		if(helperThread.currentOperation >= 0)
		{
			helperThread.timer -= PARAM_SLEEP_TIMEOUT;
			if(helperThread.timer < 0) helperThread.currentOperationAborted = true;
		}
		// A timed-out request also leaves the request screen right away, going back to the state
		// saved in `prevState`.
		if(helperThread.currentOperation >= 0 && helperThread.timer < 0 && (state == STATE_REQUEST_ALL_DATA || state == STATE_REQUEST_GAME_DATA)) initState(prevState);

		// A finished catalogue request returns to `prevState`, which `mergeData` may have
		// rewritten, unless the server reported bad settings.
		if(state == STATE_REQUEST_ALL_DATA && lastHelperOperation == HelperThread.REQUEST_ALL_DATA && lastHelperResult >= 0)
		{
			if(lastHelperResult == HelperThread.RESULT_INCORRECT_SETTINGS)
				initState(STATE_SHOW_SETTINGS_MESSAGE);
			else
				initState(prevState);
			lastHelperResult = -1;
			lastHelperOperation = -1;
		}
		else if(state == STATE_REQUEST_GAME_DATA && lastHelperOperation == HelperThread.REQUEST_GAME_DATA && lastHelperResult >= 0)
		{
			if(lastHelperResult == HelperThread.RESULT_INCORRECT_SETTINGS)
				initState(STATE_SHOW_SETTINGS_MESSAGE);
			else if(lastHelperResult == HelperThread.RESULT_LOW_MEMORY)
				initState(prevState);
			else
				initState(STATE_GAME_SCREEN);
			lastHelperResult = -1;
			lastHelperOperation = -1;
		}
		else if(state == STATE_GAME_SCREEN && lastHelperOperation == HelperThread.REQUEST_SCREENSHOT && lastHelperResult >= 0)
		{
			if(currentScreenshotIsLoading)
			{
				if(lastHelperResult == HelperThread.RESULT_INCORRECT_SETTINGS)
				{
					Object currentGame[] = null;
					try
					{
						currentGame = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
					}
					catch(Exception e)
					{
					}
					if(currentGame != null) currentGame[INDEX_SCREENSHOT] = null;
				}
				initState(STATE_GAME_SCREEN); // repaint purposes
			}
			lastHelperResult = -1;
			lastHelperOperation = -1;
		}

		// Set by `helperTaskCompleted`; rebuilding the game screen picks up the freshly stored
		// screenshot.
		if(screenshotLoaded)
		{
			screenshotLoaded = false;
			if(state == STATE_GAME_SCREEN && currentScreenshotIsLoading) initState(STATE_GAME_SCREEN); // repaint purposes
		}

		if(tafEnabled && state == STATE_SENDING_SMS)
		{
			if(smsSentStatus > 0)
			{
				setState(STATE_SMS_SENT);
				smsSentStatus = -1;
			}
			// Advances the dot animation through steps 0 to 3, e.g. with a 100 ms tick every fifth
			// cycle; the offset shifts the "sending" text by whole dot widths.
			smsTimer += PARAM_SLEEP_TIMEOUT;
			if(smsTimer % 500 == 0)
			{
				smsStep++;
				if(smsStep == 4) smsStep = 0;
				smsTimer = 0;
			}
			strSendingOffset = smsStep * pointWidth;
		}

		// Arrows bounce every fifth cycle and the "press 5" box blinks every ninth.
		arrowsCycleCount++;
		if(arrowsCycleCount > 4)
		{
			arrowsFlag = !arrowsFlag;
			arrowsCycleCount = 0;
		}
		rectangleCycleCount++;
		if(rectangleCycleCount > 8)
		{
			rectangleFlag = !rectangleFlag;
			rectangleCycleCount = 0;
		}

	}

	public void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
			case GameStore.SK_OK:
				switch(state)
				{
					// The menu was built from STRING_LOCALES in list order, so the selected row
					// indexes that list directly.
					case STATE_SELECT_LANGUAGE:
					{
						Object allLangs[] = GameStore.vectorToArray(GameStore.splitByString(STRING_LOCALES, CHAR_DELIMITER));
						GameStore.lang = (String) allLangs[currentItem];
						loadLocaleData();
						navigateNext();
						break;
					}
					case STATE_CATEGORY_SCREEN:
						// Clearing both direction flags marks the coming game screen as entered
						// from this category, so Back returns here.
						prevState = state;
						navigatePrev = false;
						navigateNext = false;

						// 'more games' item requests the catalogue
						if((drawGmgMenuItem && drawLinkMenuItem && currentItem == menuItems.length - 2) || (drawGmgMenuItem && !drawLinkMenuItem && currentItem == menuItems.length - 1))
						{
							if(!dialogIsShown)
							{
								nextState = STATE_REQUEST_ALL_DATA;
								initState(STATE_CONFIRM_NETWORK);
							}
							else
								initState(STATE_REQUEST_ALL_DATA);
						}
						// category link item
						else if(drawLinkMenuItem && currentItem == menuItems.length - 1)
						{
							Object currentCategory[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
							currentLink = (String) currentCategory[INDEX_LINK];
							// In static mode no URL is opened; the user is shown the JAD goto
							// address instead.
							if(mgImplementation != null && MOREGAMES_STRING_REQUEST_TYPE_STATIC.toLowerCase().equals(mgImplementation.toLowerCase()))
							{
								initState(STATE_SHOW_GOTO_MESSAGE);
							}
							else
								initState(STATE_CONFIRM_EXIT);
						}
						// just into a game screen
						else
						{
							// Row k of the menu is game k+1 in the matrix row, because slot 0
							// holds the category code.
							navigationIndexY = currentItem + 1;
							navigatePrev = false;
							navigateNext = false;
							initState(STATE_GAME_SCREEN);
						}
						break;
					case STATE_GAME_SCREEN:
						if(drawPress5Message)
						{
							prevState = state;
							Object currentGame[] = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
							currentLink = (String) currentGame[INDEX_LINK];
							if(mgImplementation != null && MOREGAMES_STRING_REQUEST_TYPE_STATIC.toLowerCase().equals(mgImplementation.toLowerCase()))
							{
								initState(STATE_SHOW_GOTO_MESSAGE);
							}
							else
								initState(STATE_CONFIRM_EXIT);
						}
						break;
					case STATE_CONFIRM_EXIT:
						try
						{
							// Any Throwable from opening the URL, not only exceptions, falls back
							// to showing the goto message.
							GameStore.instance.goToUrl(currentLink);
						}
						catch(Throwable e)
						{
							initState(STATE_SHOW_GOTO_MESSAGE);
						}
						break;
					case STATE_CONFIRM_NETWORK:
						dialogIsShown = true;
						initState(nextState);

						break;
					case STATE_ENTER_PHONENUMBER:
						String number = editBox.getString();
						// Cuts the number to 12 characters and writes it back so the sending state
						// reads the same value; an empty number keeps the TextBox on screen.
						if(editBox.getString().length() > MAX_NUMBER_LENGTH) number = number.substring(0, MAX_NUMBER_LENGTH);
						editBox.setString(number);
						if(editBox.getString().length() > 0)
						{
							setState(STATE_SENDING_SMS);
							GameStore.instance.setCurrentDisplayable(GameStore.instance);
						}
						break;
					case STATE_SHOW_SMS_MESSAGE:
						initState(nextState);
						break;
				}
				break;
			case GameStore.SK_CANCEL:
				// From the top-level screens, or a standalone game reached horizontally, Back
				// leaves the module; a game opened from a category returns to it with that game
				// selected.
				if(state == STATE_SELECT_LANGUAGE || state == STATE_CATEGORY_SCREEN || (state == STATE_GAME_SCREEN && (navigateNext || navigatePrev)))
				{
					GameStore.instance.destroyModule(IGamesStore.MOREGAMES_MODULE, false);
				}
				else if(state == STATE_GAME_SCREEN)
				{
					currentItem = navigationIndexY - 1;
					initState(STATE_CATEGORY_SCREEN);
				}
				else if(state == STATE_CONFIRM_NETWORK)
				{
					// Declining the network resumes the horizontal move that led here, skipping
					// the entry that needed data; otherwise it goes back to the previous screen.
					if(navigateNext)
					{
						navigateNext();
					}
					else if(navigatePrev)
					{
						navigatePrev();
					}
					else
						initState(prevState);
				}
				else if(state == STATE_REQUEST_ALL_DATA || state == STATE_REQUEST_GAME_DATA)
				{
					// aborting the running request
					if(state == STATE_REQUEST_ALL_DATA && helperThread.currentOperation == HelperThread.REQUEST_ALL_DATA)
					{
						helperThread.currentOperationAborted = true;
						navigationIndexY = currentItem + 1;
						initState(STATE_CATEGORY_SCREEN);
					}
					else if(state == STATE_REQUEST_GAME_DATA && helperThread.currentOperation == HelperThread.REQUEST_GAME_DATA)
					{
						helperThread.currentOperationAborted = true;
						// Index 0 means the aborted request was for a standalone entry, which has
						// no category to fall back to, so navigation moves on to the next entry.
						if(navigationIndexY == 0)
						{
							navigateNext();
						}
						else
						{
							navigationIndexY = currentItem + 1;
							initState(STATE_CATEGORY_SCREEN);
						}
					}
				}
				else if(state == STATE_SHOW_SETTINGS_MESSAGE)
				{
					if(navigateNext)
					{
						navigateNext();
					}
					else if(navigatePrev)
					{
						navigatePrev();
					}
					else
						initState(prevState);
				}
				else if(state == STATE_ENTER_PHONENUMBER)
				{
					// Returns at once because the TextBox has just been swapped back for the
					// canvas.
					initState(prevState);
					GameStore.instance.setCurrentDisplayable(GameStore.instance);
					return;
				}
				else if(state != STATE_SHOW_FLIP_MESSAGE) initState(prevState);
				break;
			case GameStore.KEY_RIGHT:
				// Right moves between top-level entries on a category or standalone game; inside a
				// category it steps through its games and wraps, e.g. with 3 games it goes from
				// index 3 back to 1.
				if(state == STATE_CATEGORY_SCREEN || (state == STATE_GAME_SCREEN && (navigateNext || navigatePrev)))
				{
					navigateNext();
				}
				else if(state == STATE_GAME_SCREEN)
				{
					if(navigationIndexY < navigationMatrix[navigationIndexX].length - 1)
						navigationIndexY++;
					else
						navigationIndexY = 1;
					currentItem = navigationIndexY - 1;
					initState(STATE_GAME_SCREEN);
					break;
				}
				break;
			case GameStore.KEY_LEFT:
				if(state == STATE_CATEGORY_SCREEN || (state == STATE_GAME_SCREEN && (navigateNext || navigatePrev)))
				{
					navigatePrev();
				}
				else if(state == STATE_GAME_SCREEN)
				{
					// Left wraps from the first game to the last one, the row length minus one.
					if(navigationIndexY > 1)
						navigationIndexY--;
					else
						navigationIndexY = navigationMatrix[navigationIndexX].length - 1;
					currentItem = navigationIndexY - 1;
					initState(STATE_GAME_SCREEN);
					break;
				}
				break;
			case GameStore.KEY_UP:
				if(state == STATE_SELECT_LANGUAGE || state == STATE_CATEGORY_SCREEN)
				{
					// Moving above the first visible row scrolls the window up by one row.
					if(currentItem > 0)
					{
						if(currentItem == firstVisibleItemIndex) firstVisibleItemIndex--;
						currentItem--;
						drawScrollUp = menuScrollingActive && currentItem > 0;
						drawScrollDown = menuScrollingActive && currentItem < menuItemsH.length;
					}
				}
				else
				{
					// On text screens the arrow flags double as limits: a line is scrolled only
					// while more text lies in that direction.
					if(drawScrollUp)
					{
						currentLine--;
						drawScrollUp = currentLine > 0;
						drawScrollDown = currentLine < text.length - visibleLines;
					}
				}
				break;
			case GameStore.KEY_DOWN:
				if(state == STATE_SELECT_LANGUAGE || state == STATE_CATEGORY_SCREEN)
				{
					scrollDown();
				}
				else
				{
					if(drawScrollDown)
					{
						currentLine++;
						drawScrollDown = currentLine < text.length - visibleLines;
						drawScrollUp = currentLine > 0;
					}
				}
				break;
			// 48 is the MIDP key code for '0'; on a game screen it starts tell-a-friend with the
			// SMS cost message, whose OK then opens number entry.
			case 48:
				if(tafEnabled && state == STATE_GAME_SCREEN)
				{
					prevState = state;
					nextState = STATE_ENTER_PHONENUMBER;
					initState(STATE_SHOW_SMS_MESSAGE);
				}
				break;
		}
	}

	// draws phones-like buttons
	private void drawButton(Graphics g, int buttonX, int buttonY, int buttonW, int buttonH, int c1, int c2, int c3, int c4, int c5, int c6, Image image)
	{
		// Paints a rounded, shaded button from the 2x2 corner image and the six colours: c1 top
		// edge, c2 upper fill, c3 a 2 px middle band, c4 lower fill, c5 and c6 the bottom edge,
		// followed by three fixed shadow lines. The clip is left at full screen on return.
		buttonY++;
		g.setClip(buttonX, buttonY, buttonCornerSize, buttonCornerSize);
		g.drawImage(image, buttonX, buttonY, 0);
		g.setClip(buttonX, buttonY + buttonH - buttonCornerSize, buttonCornerSize, buttonCornerSize);
		g.drawImage(image, buttonX, buttonY + buttonH - 2 * buttonCornerSize, 0);
		g.setClip(buttonX + buttonW - buttonCornerSize, buttonY, buttonCornerSize, buttonCornerSize);
		g.drawImage(image, buttonX + buttonW - 2 * buttonCornerSize, buttonY, 0);
		g.setClip(buttonX + buttonW - buttonCornerSize, buttonY + buttonH - buttonCornerSize, buttonCornerSize, buttonCornerSize);
		g.drawImage(image, buttonX + buttonW - 2 * buttonCornerSize, buttonY + buttonH - 2 * buttonCornerSize, 0);
		g.setClip(buttonX, buttonY, buttonW, buttonH);

		// Нарисуем левый и правый бортики
		final int yStart = buttonY + buttonCornerSize;
		final int yEnd = buttonY + buttonH - buttonCornerSize;
		final int yMiddle = buttonY + buttonH / 2;

		// The side strips are skipped when the button is no taller than its two corners, and the
		// centre block below is skipped when it is no wider.
		if(yStart < yEnd)
		{
			g.setColor(shadowColor4);
			g.drawLine(buttonX, yStart, buttonX, yEnd);

			g.setColor(c1); // верхняя часть внешней рамки
			g.drawLine(buttonX + 1, yStart, buttonX + 1, yMiddle);
			g.drawLine(buttonX + buttonW - 1, yStart, buttonX + buttonW - 1, yMiddle);
			g.setColor(c6); // нижняя часть внешней рамки
			g.drawLine(buttonX + 1, yEnd, buttonX + 1, yMiddle);
			g.drawLine(buttonX + buttonW - 1, yEnd, buttonX + buttonW - 1, yMiddle);
			g.setColor(c2);
			g.fillRect(buttonX + 2, yStart, buttonW - 3, yMiddle - yStart);
			g.setColor(c3);
			g.fillRect(buttonX + 2, yMiddle, buttonW - 3, 2);
			g.setColor(c4);
			g.fillRect(buttonX + 2, yMiddle + 2, buttonW - 3, yEnd - yMiddle - 2);
		}

		// Нарисуем основной цвет кнопки
		final int xBegin = buttonX + buttonCornerSize;
		final int xEnd = buttonX + buttonW - buttonCornerSize;
		if(xEnd > xBegin)
		{
			g.setColor(c1);
			g.drawLine(xBegin, buttonY, xEnd, buttonY);

			g.setColor(c2);
			g.fillRect(xBegin, buttonY + 1, xEnd - xBegin, yMiddle - buttonY - 1);

			g.setColor(c3);
			g.fillRect(xBegin, yMiddle, xEnd - xBegin, 2);

			g.setColor(c4);
			g.fillRect(xBegin, yMiddle + 2, xEnd - xBegin, buttonY + buttonH - yMiddle - 6);

			// shadow under the button
			g.setColor(c5);
			g.drawLine(xBegin, buttonY + buttonH - 5, xEnd, buttonY + buttonH - 5);
			g.setColor(c6);
			g.drawLine(xBegin, buttonY + buttonH - 4, xEnd, buttonY + buttonH - 4);
			g.setColor(shadowColor1);
			g.drawLine(xBegin, buttonY + buttonH - 3, xEnd, buttonY + buttonH - 3);
			
			g.setColor(shadowColor2);
			g.drawLine(xBegin, buttonY + buttonH - 2, xEnd, buttonY + buttonH - 2);
			g.setColor(shadowColor3);
			g.drawLine(xBegin, buttonY + buttonH - 1, xEnd, buttonY + buttonH - 1);
		}
		g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
	}

	// draw menu
	private void drawMenu(Graphics g)
	{
		g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
		// The vertical arrows bounce by an eighth of their height; x 120 is used as the horizontal
		// centre throughout this class.
		int arrowVOffset = V_ARROW_HEIGHT / 8;
		if(!arrowsFlag) arrowVOffset = 0;
		if(menuScrollingActive)
		{
			if(currentItem < menuItems.length - 1)
			{
				// The down arrow is the lower frame of the stacked image, so the image is drawn
				// one frame height above the clip.
				g.setClip(120 - V_ARROW_WIDTH / 2 , PARAM_SCREEN_H - 9 * V_ARROW_HEIGHT / 8 - arrowVOffset, V_ARROW_WIDTH, V_ARROW_HEIGHT);
				g.drawImage(imgArrowsV, 120 - V_ARROW_WIDTH / 2 , 
						PARAM_SCREEN_H - 9 * V_ARROW_HEIGHT / 8 - arrowVOffset - V_ARROW_HEIGHT, 0);
			}
			if(currentItem > 0)
			{
				g.setClip(120 - V_ARROW_WIDTH / 2 , menuYBegin - 9 * V_ARROW_HEIGHT / 8 - lineHeightBig / 2 + arrowVOffset, V_ARROW_WIDTH, V_ARROW_HEIGHT);
				g.drawImage(imgArrowsV, 120 - V_ARROW_WIDTH / 2 , 
						menuYBegin - 9 * V_ARROW_HEIGHT / 8 - lineHeightBig / 2 + arrowVOffset, 0);
			}
		}
		g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);

		drawButton(g, menuX - 2 * buttonGap, menuTitleY - buttonGap, PARAM_SCREEN_W - 2 * menuX + 2 * buttonGap, menuTitleH + 2 * buttonGap, butLightColor1, butLightColor2, butLightColor3, butLightColor4, butLightColor5,
				butLightColor6, imgLightCorners);

		g.setColor(MOREGAMES_PARAM_COLOR_WHITE_FONT);
		int iY = menuTitleY;
		for(int i = 0; i < text.length; i++)
		{
			GameStore.instance.drawString(g, fontBig, INDEX_WHITE, text[i], titleTextX[i], iY, Graphics.TOP, 0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			iY += lineHeightBig + lineGap;
		}

		byte stringId;
		iY = menuYBegin;
		// Rows are drawn from the first visible one while they fit above `menuYEnd`; y advances by
		// each row height plus `itemGap`.
		for(int i = firstVisibleItemIndex; i < menuItemsH.length && iY + menuItemsH[i] <= menuYEnd; iY += menuItemsH[i] + itemGap, i++)
		{
			// Centres the text block inside the row, e.g. a 40 px row with 2 lines of 16 px and a
			// 4 px gap (36 px of text) starts 2 px below the row top.
			menuY = iY + menuItemsH[i] / 2 - (menuItems[i].length * (lineHeightBig + lineGap) - lineGap) / 2;

			// draws button
			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			if(i == currentItem)
			{
				drawButton(g, menuX - 2 * buttonGap, iY - buttonGap, PARAM_SCREEN_W - 2 * menuX + 4 * buttonGap, menuItemsH[i] + 2 * buttonGap, butDarkColor1, butDarkColor2, butDarkColor3, butDarkColor4,
						butDarkColor5, butDarkColor6, imgDarkCorners);

				g.setColor(MOREGAMES_PARAM_COLOR_WHITE_FONT);
				stringId = INDEX_WHITE;
			}
			else
			{
				g.setColor(MOREGAMES_PARAM_COLOR_BLACK_FONT);
				stringId = INDEX_BLACK;
			}

			for(int j = 0; j < menuItems[i].length; j++)
			{
				// Text is clipped to the menu band so partly scrolled rows do not draw over the
				// title.
				GameStore.instance.drawString(g, fontBig, stringId, menuItems[i][j], menuItemsX[i], menuY, 0, 0, menuYBegin, PARAM_SCREEN_W, menuYEnd - menuYBegin);
				menuY += lineHeightBig + lineGap;
			}

			if(menuIcons != null && menuIcons[i] != null)
			{
				g.setClip(iconsX, iY, iconsW, menuItemsH[i]);
				g.drawImage(menuIcons[i], iconsX + iconsW / 2, iY + menuItemsH[i] / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Tiles the empty bar across width w from the first three tiles, then overlays the filled part
	 * from the other four tiles in proportion to the two byte counts.
	 */
	private void drawProgressBar(Graphics g, int x, int y, int w, boolean calcFill, int bytesNeedToDownload, int bytesDownloaded)
	{
		g.setClip(x, y, progressBarTileW, PROGRESSBAR_H);
		g.drawImage(imgProgressBar, x, y, 0);
		int iX = x + progressBarTileW;
		// drawing empty segments
		while(iX < x + w - 2 * progressBarTileW)
		{
			g.setClip(iX, y, progressBarTileW, PROGRESSBAR_H);
			g.drawImage(imgProgressBar, iX - progressBarTileW, y, 0);
			iX += progressBarTileW;
		}
		iX = x + w - 2 * progressBarTileW;
		g.setClip(iX, y, progressBarTileW, PROGRESSBAR_H);
		g.drawImage(imgProgressBar, iX - progressBarTileW, y, 0);
		iX += progressBarTileW;
		g.setClip(iX, y, progressBarTileW, PROGRESSBAR_H);
		g.drawImage(imgProgressBar, iX - 2 * progressBarTileW, y, 0);

		// drawing filled part
		if(calcFill && bytesNeedToDownload > 0 && bytesDownloaded > 0)
		{
			// Example: w 180, 30 of 60 bytes gives 90 px filled; less than one tile left unfilled
			// rounds up to full, and under two tiles nothing is overlaid, since the ends need one
			// tile each.
			int w1 = w * bytesDownloaded / bytesNeedToDownload;
			if(w - w1 < progressBarTileW)
				w1 = w;
			else if(w1 < 2 * progressBarTileW) return;

			// drawing first part
			g.setClip(x, y, progressBarTileW, PROGRESSBAR_H);
			g.drawImage(imgProgressBar, x - 3 * progressBarTileW, y, 0);
			// drawing middle part
			iX = x + progressBarTileW;
			while(iX < x + w1 - progressBarTileW)
			{
				g.setClip(iX, y, progressBarTileW, PROGRESSBAR_H);
				g.drawImage(imgProgressBar, iX - 4 * progressBarTileW, y, 0);
				iX += progressBarTileW;
			}
			// drawing right-end part
			iX = x + w1 - progressBarTileW;
			g.setClip(iX, y, progressBarTileW, PROGRESSBAR_H);
			// Tile 6 closes a completely full bar, tile 5 ends a partial fill.
			if(w == w1)
				g.drawImage(imgProgressBar, iX - 6 * progressBarTileW, y, 0);
			else
				g.drawImage(imgProgressBar, iX - 5 * progressBarTileW, y, 0);
		}
	}

	// paints the module
	public void paint(Graphics g)
	{
		// Number entry is shown in a TextBox, so the canvas draws nothing meanwhile.
		if(tafEnabled && state == STATE_ENTER_PHONENUMBER) return;
		g.setColor(MOREGAMES_PARAM_COLOR_BACKGROUND);
		if(state == STATE_SHOW_FLIP_MESSAGE)
		{
			// The flip message uses the real screen size because the device is in landscape.
			g.setClip(0, 0, GameStore.instance.realScreenW, GameStore.instance.realScreenH);
			g.fillRect(0, 0, GameStore.instance.realScreenW, GameStore.instance.realScreenH);
		}
		else
		{
			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			g.fillRect(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
		}

		if(state == STATE_EXIT) return;

		if(state == STATE_SELECT_LANGUAGE || state == STATE_CATEGORY_SCREEN)
		{
			drawMenu(g);
		}
		else if(state == STATE_GAME_SCREEN)
		{
			int borderSize = lineHeightSmall / 2;
			// With no screenshot yet, a white placeholder frame is drawn where it will appear.
			if(currentScreenshot == null)
			{
				g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
				g.setColor(MOREGAMES_PARAM_COLOR_WHITE);
				g.fillRect(SCREENSHOT_X + 2, SCREENSHOT_Y + 2, SCREENSHOT_W - 4, SCREENSHOT_H - 4);
				g.setColor(0xEDEDED);
				g.drawRect(SCREENSHOT_X + 1, SCREENSHOT_Y + 1, SCREENSHOT_W - 1, SCREENSHOT_H - 1);
				g.setColor(0xDDDDDD);
				g.drawLine(SCREENSHOT_X, SCREENSHOT_Y, SCREENSHOT_X, SCREENSHOT_Y + SCREENSHOT_H); // left
				g.drawLine(SCREENSHOT_X, SCREENSHOT_Y, SCREENSHOT_X + SCREENSHOT_W, SCREENSHOT_Y); // top
			}
			if(currentScreenshot != null)
				g.drawImage(currentScreenshot, imageX, imageY, 0);
			else if(addedToQueue)
			{
				// The placeholder bar spans four fifths of the frame width and fills only when the
				// running download is for this game.
				int PROGRESSBAR_LENGTH = 4 * SCREENSHOT_W / 5;
				drawProgressBar(g, 120 - PROGRESSBAR_LENGTH / 2, SCREENSHOT_Y + SCREENSHOT_H / 2 - PROGRESSBAR_H, PROGRESSBAR_LENGTH, currentScreenshotIsLoading,
						helperThread.bytesNeedToDownload, helperThread.bytesLoaded);
			}
			else
				g.drawImage(imgBroken, imageX, imageY, 0);

			// draw "Press 5" message
			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			// `rectangleFlag` makes the box blink.
			if(drawPress5Message && rectangleFlag) // rectangleFlag - for imitating blink
			{
				g.setColor(MOREGAMES_PARAM_COLOR_PRESS_5_BACKGROUND);
				g.fillRect(120 - press5W / 2 - borderSize / 2, press5Y - borderSize / 2, press5W + borderSize, press5H + borderSize);
				int iY = press5Y;
				g.setColor(MOREGAMES_PARAM_COLOR_WHITE_FONT);
				for(int i = 0; i < press5Message.length; i++)
				{
					GameStore.instance.drawString(g, fontSmall, INDEX_WHITE, press5Message[i], press5X[i], iY, 0, 0, press5Y, PARAM_SCREEN_W, press5H);
					iY += lineHeightSmall + lineGap;
				}
			}
			// draw SMS hint message
			if(tafEnabled)
			{
				g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
				drawButton(g, 120 - tafW / 2 - lineHeightSmall / 2, tafY - lineHeightSmall / 2, tafW + lineHeightSmall, tafH + lineHeightSmall, butLightColor1, butLightColor2, butLightColor3, butLightColor4, butLightColor5, butLightColor6, 
						imgLightCorners);
				g.setColor(MOREGAMES_PARAM_COLOR_WHITE_FONT);
				int iY = tafY;
				for(int i = 0; i < tafMessage.length; i++)
				{
					GameStore.instance.drawString(g, fontSmall, INDEX_WHITE, tafMessage[i], tafX[i], iY, 0, 0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
					iY += lineHeightSmall + lineGap;
				}
			}

			// drawing box for game description
			// top-left
			g.setClip(textXBegin - borderSize, textYBegin - borderSize, textCornerSize, textCornerSize);
			g.drawImage(imgTextCorners, textXBegin - borderSize, textYBegin - borderSize, 0);
			// bottom-left
			g.setClip(textXBegin - borderSize, textYEnd + borderSize - textCornerSize, textCornerSize, textCornerSize);
			g.drawImage(imgTextCorners, textXBegin - borderSize, textYEnd + borderSize - 2 * textCornerSize, 0);
			// top-right
			g.setClip(textXBegin - borderSize + boxWidth - textCornerSize, textYBegin - borderSize, textCornerSize, textCornerSize);
			g.drawImage(imgTextCorners, textXBegin - borderSize + boxWidth - 2 * textCornerSize, textYBegin - borderSize, 0);
			// bottom-right
			g.setClip(textXBegin - borderSize + boxWidth - textCornerSize, textYEnd + borderSize - textCornerSize, textCornerSize, textCornerSize);
			g.drawImage(imgTextCorners, textXBegin - borderSize + boxWidth - 2 * textCornerSize, textYEnd + borderSize - 2 * textCornerSize, 0);

			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			g.setColor(MOREGAMES_PARAM_COLOR_FILL_TEXT);
			// center
			g.fillRect(textXBegin - borderSize + textCornerSize, textYBegin - borderSize, boxWidth - 2 * textCornerSize, textYEnd - textYBegin + 2 * borderSize);
			// left-right
			g.fillRect(textXBegin - borderSize, textYBegin - borderSize + textCornerSize, boxWidth, textYEnd - textYBegin + 2 * borderSize - 2 * textCornerSize);

			// actual text
			g.setColor(MOREGAMES_PARAM_COLOR_BLACK_FONT);
			int iY = textY;
			int endLine = currentLine + visibleLines - 1;
			for(int i = currentLine; i < text.length && i <= endLine; i++)
			{
				// The first `titleTextX.length` lines are the wrapped title, drawn centred; the
				// remaining description lines start at the left edge of the text.
				if(i < titleTextX.length)
					GameStore.instance.drawString(g, fontSmall, INDEX_BLACK, text[i], titleTextX[i], iY, Graphics.TOP, textXBegin, textYBegin, textWidth, textYEnd - textYBegin);
				else
					GameStore.instance.drawString(g, fontSmall, INDEX_BLACK, text[i], textXBegin, iY, 0, 0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
				iY += lineHeightSmall + lineGap;
			}

			// drawing arrows
			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			g.setColor(0);
			int arrowVOffset = TEXT_ARROW_HEIGHT / 3;
			if(!arrowsFlag) arrowVOffset = 0;
			// The scroll marks are filled triangles built from horizontal lines of growing width;
			// in a box no taller than three marks the down mark moves half a mark lower.
			if(drawScrollDown)
			{
				int y = textYEnd - TEXT_ARROW_HEIGHT - arrowVOffset;
				if(textYEnd - textYBegin <= 3 * TEXT_ARROW_HEIGHT)
					y += TEXT_ARROW_HEIGHT / 2;
				for(int i = 0; i <= TEXT_ARROW_HEIGHT; i++)
					g.drawLine(textArrowsX - i, y - i - arrowVOffset, textArrowsX + i, y - i - arrowVOffset);
				g.drawLine(textArrowsX, y - arrowVOffset, textArrowsX - TEXT_ARROW_HEIGHT / 2 - 1, y - TEXT_ARROW_HEIGHT - arrowVOffset);
				g.drawLine(textArrowsX, y - arrowVOffset, textArrowsX + TEXT_ARROW_HEIGHT / 2 + 1, y - TEXT_ARROW_HEIGHT - arrowVOffset);
			}
			if(drawScrollUp)
			{
				int y = textYBegin + TEXT_ARROW_HEIGHT / 2 + arrowVOffset;
				for(int i = 0; i <= TEXT_ARROW_HEIGHT; i++)
					g.drawLine(textArrowsX - i, y + i + arrowVOffset, textArrowsX + i, y + i + arrowVOffset);
				g.drawLine(textArrowsX, y + arrowVOffset, textArrowsX - TEXT_ARROW_HEIGHT / 2 - 1, y + TEXT_ARROW_HEIGHT + arrowVOffset);
				g.drawLine(textArrowsX, y + arrowVOffset, textArrowsX + TEXT_ARROW_HEIGHT / 2 + 1, y + TEXT_ARROW_HEIGHT + arrowVOffset);
			}
		}
		else if(state == STATE_REQUEST_ALL_DATA || state == STATE_REQUEST_GAME_DATA)
			drawProgressBar(g, 30, softkeysY / 2 - PROGRESSBAR_H / 2, 180, true, helperThread.bytesNeedToDownload, helperThread.bytesLoaded);
		else if(state == STATE_INIT_MODULE)
			drawProgressBar(g, 30, 160 - PROGRESSBAR_H / 2, 180, true, loadingSteps, currentStep);
		else if(state == STATE_SHOW_GOTO_MESSAGE || state == STATE_SHOW_FLIP_MESSAGE || state == STATE_CONFIRM_NETWORK || state == STATE_SHOW_SETTINGS_MESSAGE || (tafEnabled && state == STATE_SMS_SENT)
				|| (tafEnabled && state == STATE_SHOW_SMS_MESSAGE) || (tafEnabled && state == STATE_SENDING_SMS) || (tafEnabled == true && state == STATE_ENTER_PHONENUMBER) || state == STATE_CONFIRM_EXIT)
		{
			g.setClip(0, 0, GameStore.instance.realScreenW, GameStore.instance.realScreenH);
			g.setColor(MOREGAMES_PARAM_COLOR_TEXT_BACKGROUND);
			int iY = textY;
			for(int i = currentLine; i < text.length && i < currentLine + visibleLines; i++)
			{
				// While sending, the last line slides by the animation offset, making the trailing
				// dots appear to grow.
				if(state == STATE_SENDING_SMS && i == text.length - 1)
					GameStore.instance.drawString(g, fontBig, INDEX_BLACK, text[i], titleTextX[i] + 2 * pointWidth - strSendingOffset, iY, Graphics.TOP, 0, textYBegin, PARAM_SCREEN_W,
							textYEnd - textYBegin);
				else
					GameStore.instance.drawString(g, fontBig, INDEX_BLACK, text[i], titleTextX[i], iY, Graphics.TOP, 0, textYBegin, PARAM_SCREEN_W, textYEnd - textYBegin);
				iY += lineHeightBig + lineGap;
			}
			g.setClip(0, 0, GameStore.instance.realScreenW, GameStore.instance.realScreenH);
			int arrowVOffset = V_ARROW_HEIGHT / 8;
			if(!arrowsFlag) arrowVOffset = 0;
			if(drawScrollUp)
			{
				g.setClip(120 - V_ARROW_WIDTH / 2 , textYBegin - 5 * V_ARROW_HEIGHT / 4 - lineHeightBig / 2 + arrowVOffset, V_ARROW_WIDTH, V_ARROW_HEIGHT);
				g.drawImage(imgArrowsV, 120 - V_ARROW_WIDTH / 2 , textYBegin - 5 * V_ARROW_HEIGHT / 4 - lineHeightBig / 2 + arrowVOffset, 0);
			}
			if(drawScrollDown)
			{
				g.setClip(120 - V_ARROW_WIDTH / 2 , PARAM_SCREEN_H - 5 * V_ARROW_HEIGHT / 4 - arrowVOffset, V_ARROW_WIDTH, V_ARROW_HEIGHT);
				g.drawImage(imgArrowsV, 120 - V_ARROW_WIDTH / 2 , 
						PARAM_SCREEN_H - 5 * V_ARROW_HEIGHT / 4 - arrowVOffset - V_ARROW_HEIGHT, 0);
			}
		}
		else if(tafEnabled && state == STATE_SENDING_SMS)
		{
			g.setColor(MOREGAMES_PARAM_COLOR_TEXT_BACKGROUND);
			GameStore.instance.drawString(g, fontBig, INDEX_BLACK, strSending, 120 + 3 * pointWidth - strSendingOffset, softkeysY / 2 - lineHeightBig / 2, Graphics.TOP | Graphics.HCENTER, 120 - strSendingWidth / 2, softkeysY / 2 - lineHeightBig / 2,
					strSendingWidth, lineHeightBig);
		}

		if(state != STATE_SHOW_FLIP_MESSAGE)
		{
			g.setClip(0, 0, PARAM_SCREEN_W, PARAM_SCREEN_H);
			// The OK softkey is hidden in states where OK does nothing; Back shows everywhere
			// except during init.
			if(state != STATE_REQUEST_ALL_DATA && state != STATE_REQUEST_GAME_DATA && state != STATE_SHOW_GOTO_MESSAGE && state != STATE_SENDING_SMS && state != STATE_SMS_SENT && state != STATE_SHOW_SETTINGS_MESSAGE 
					&& state != STATE_INIT_MODULE)
				g.drawImage(imgSoftkeyOk, softkeyOkX, PARAM_SCREEN_H, Graphics.LEFT | Graphics.BOTTOM);
			if(state != STATE_INIT_MODULE)
				g.drawImage(imgSoftkeyBack, softkeyBackX, PARAM_SCREEN_H, Graphics.LEFT | Graphics.BOTTOM);
		}

		// Отрисовка стрелок (левой и правой)
		if((state == STATE_CATEGORY_SCREEN && navigationMatrix.length > 1) || (state == STATE_GAME_SCREEN && navigationIndexY == 0 && navigationMatrix.length > 1) || (state == STATE_GAME_SCREEN && navigationIndexY > 0 && navigationMatrix[navigationIndexX].length > 2))
		{
			int leftArrowXPos = H_ARROW_WIDTH / 8;
			int rightArrowXPos = PARAM_SCREEN_W - 9 * H_ARROW_WIDTH / 8;
			int arrowHOffset = H_ARROW_WIDTH / 8;
			if(!arrowsFlag) arrowHOffset = 0;
			g.setClip(leftArrowXPos + arrowHOffset, hArrowsY, H_ARROW_WIDTH, H_ARROW_HEIGHT);
			g.drawImage(imgArrowsH, leftArrowXPos + arrowHOffset, hArrowsY, 0);
			g.setClip(rightArrowXPos - arrowHOffset, hArrowsY, H_ARROW_WIDTH, H_ARROW_HEIGHT);
			// The right arrow is the second frame of the image, so it is drawn one frame width
			// left of its clip.
			g.drawImage(imgArrowsH, rightArrowXPos - arrowHOffset - H_ARROW_WIDTH, hArrowsY, 0);

		}

	}

	public void keyRepeated(int keyCode)
	{
		// Only navigation keys repeat when held, so OK and Back never fire twice from one press.
		if(keyCode != GameStore.SK_OK && keyCode != GameStore.SK_CANCEL) keyPressed(keyCode);
	}

	/**
	 * Moves the selection down one row and, when the new row would end below `menuYEnd`, drops
	 * rows from the top until at least its height is freed, e.g. one 30 px row for a 30 px row.
	 * `initState` also replays it to restore a previous selection.
	 */
	private void scrollDown()
	{
		if(currentItem == menuItemsH.length - 1)
			return;
		currentItem++;
		int currentItemY = menuYBegin;
		for(int i = firstVisibleItemIndex; i < currentItem; i++)
			currentItemY += menuItemsH[i] + itemGap;
		if(currentItemY + menuItemsH[currentItem] > menuYEnd && firstVisibleItemIndex >= 0)
			for(int h = 0; h < menuItemsH[currentItem]; firstVisibleItemIndex++)
			{
				h += menuItemsH[firstVisibleItemIndex];
			}
		drawScrollUp = menuScrollingActive && currentItem > 0;
		drawScrollDown = menuScrollingActive && currentItem < menuItemsH.length - 1;
	}

	/**
	 * Pointer input is ignored on this screen.
	 */
	protected void pointerDragged(int x, int y)
	{
	}

	protected void pointerPressed(int x, int y)
	{
	}

	public boolean needPaint()
	{
		// Always true because arrows, the blinking box and the progress bars change every cycle.
		return true;
	}

	/**
	 * Moves to the next top-level entry, wrapping to the first, and opens it as a standalone game
	 * (index 0) or as a category with its first game selected. With a single entry it only records
	 * the direction, unless no screen has been opened yet.
	 */
	void navigateNext()
	{
		navigateNext = true;
		navigatePrev = false;
		if(navigationMatrix.length == 1 && (state == STATE_CATEGORY_SCREEN || state == STATE_GAME_SCREEN)) return;
		currentItem = 0;
		if(navigationIndexX < navigationMatrix.length - 1)
			navigationIndexX++;
		else
			navigationIndexX = 0;
		Object data[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
		boolean isGame = "1".equals(data[INDEX_GAME]);
		if(isGame)
		{
			navigationIndexY = 0;
			initState(STATE_GAME_SCREEN);
		}
		else
		{
			navigationIndexY = 1;
			initState(STATE_CATEGORY_SCREEN);
		}
	}

	/**
	 * Mirror of `navigateNext`, wrapping from the first entry to the last.
	 */
	void navigatePrev()
	{
		navigatePrev = true;
		navigateNext = false;
		if(navigationMatrix.length == 1 && (state == STATE_CATEGORY_SCREEN || state == STATE_GAME_SCREEN)) return;
		currentItem = 0;
		if(navigationIndexX > 0)
			navigationIndexX--;
		else
			navigationIndexX = navigationMatrix.length - 1;
		Object data[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
		boolean isGame = "1".equals(data[INDEX_GAME]);
		if(isGame)
		{
			navigationIndexY = 0;
			initState(STATE_GAME_SCREEN);
		}
		else
		{
			navigationIndexY = 1;
			initState(STATE_CATEGORY_SCREEN);
		}
	}

	// loads common games and categories data and builds the navigation matrix
	public void loadCommonData()
	{
		if(networkEnabled && mainCategory == null)
		{
			mainCategory = GameStore.instance.getFromJad(GameStore.getResource(MOREGAMES_STRING_JAD_MAIN_CATEGORY_KEY, true));
			if(mainCategory != null) mainCategory = mainCategory.trim();
		}

		if(games == null)
		{
			games = new Hashtable();
			Object gamesArr[] = (Object[]) GameStore.getResource(MOREGAMES_ARRAY_GAMES, MOREGAMES_STRING_RES_FILE, GameStore.common);
			for(int i = 0; i < gamesArr.length; i++)
			{
				Object game[] = (Object[]) gamesArr[i];
				if("".equals(game[INDEX_DESCRIPTION])) game[INDEX_DESCRIPTION] = null;
				game[INDEX_LINK] = GameStore.instance.getFromJad(game[INDEX_LINK]);
				// Offline, only records marked preloaded enter the table, so categories and
				// navigation below see nothing else.
				if(networkEnabled || "1".equals(game[INDEX_PRELOADED])) games.put(game[INDEX_CODE], game);

			}

			Object categoriesArr[] = (Object[]) GameStore.getResource(MOREGAMES_ARRAY_CATEGORIES, MOREGAMES_STRING_RES_FILE, GameStore.common);
			for(int i = 0; i < categoriesArr.length; i++)
			{
				Object category[] = (Object[]) categoriesArr[i];
				if("".equals(category[INDEX_DESCRIPTION])) category[INDEX_DESCRIPTION] = null;
				category[INDEX_LINK] = GameStore.instance.getFromJad(category[INDEX_LINK]);
				String categoryJadKey = (String) GameStore.getResource(MOREGAMES_STRING_JAD_CATEGORY_KEY, true);
				// games list of particular category (comma-separated, without
				// spaces)
				String categoryContent = GameStore.instance.getFromJad(categoryJadKey + category[INDEX_CODE]);
				Vector categoryGames = new Vector();
				if(categoryContent != null)
				{
					Vector codes = GameStore.splitByString(categoryContent, CHAR_DELIMITER);
					for(int j = 0; j < codes.size(); j++)
					{
						if(games.containsKey(codes.elementAt(j))) categoryGames.addElement(codes.elementAt(j));
					}
				}
				// put category to list if it is the main category or contains games
				if(GameStore.isKey(mainCategory, (String) category[INDEX_CODE]) || categoryGames.size() > 0)
					games.put(category[INDEX_CODE], category);
			}

		}
		if(navigationMatrix == null)
		{
			// forming the navigation chunk
			String navigation = GameStore.instance.getFromJad(GameStore.getResource(MOREGAMES_STRING_JAD_NAVIGATION_KEY, true));
			if(navigation != null)
			{
				// The navigation attribute lists the top-level codes in display order; codes
				// missing from `games` are removed before the matrix is sized.
				Vector navigationChunk = GameStore.splitByString(navigation, CHAR_DELIMITER);
				// trimming the navigation chunk itself
				for(int i = 0; i < navigationChunk.size();)
				{
					if(!games.containsKey(navigationChunk.elementAt(i)))
					{
						navigationChunk.removeElementAt(i);
					}
					else i++;
				}
				// second trimming pass
				for(int i = 0; i < navigationChunk.size(); i++)
					if(!games.containsKey(navigationChunk.elementAt(i))) navigationChunk.removeElementAt(i);
				// adding to navigation matrix
				navigationMatrix = new String[navigationChunk.size()][];
				for(int i = 0; i < navigationChunk.size(); i++)
				{
					String code = (String) navigationChunk.elementAt(i);
					Object cat[] = (Object[]) games.get(code);
					// A game becomes a one-slot row; a category becomes its code followed by its
					// known games, e.g. "c1" with "g1,g2" gives ["c1","g1","g2"].
					if("1".equals(cat[INDEX_GAME]))
					{
						navigationMatrix[i] = new String[1];
						navigationMatrix[i][0] = code;
					}
					else
					{
						String categoryJadKey = (String) GameStore.getResource(MOREGAMES_STRING_JAD_CATEGORY_KEY, true);
						// games list of particular category (comma-separated
						// string, without spaces)
						String categoryContent = GameStore.instance.getFromJad(categoryJadKey + code);
						Vector categoryGames = new Vector();
						if(categoryContent != null)
						{
							Vector codes = GameStore.splitByString(categoryContent, CHAR_DELIMITER);
							for(int j = 0; j < codes.size(); j++)
							{
								if(games.containsKey(codes.elementAt(j))) categoryGames.addElement(codes.elementAt(j));
							}
						}
						navigationMatrix[i] = new String[categoryGames.size() + 1];
						navigationMatrix[i][0] = code;
						for(int j = 0; j < categoryGames.size(); j++)
							navigationMatrix[i][j + 1] = (String) categoryGames.elementAt(j);
					}
				}
			}
		}
	}

	// this method loads/reloads game text locale translations
	private void loadLocaleData()
	{
		GameStore.instance.loadFont(new int[] { MOREGAMES_IMAGE_SMALL_BLACK, MOREGAMES_IMAGE_SMALL_WHITE }, MOREGAMES_RAW_SMALL, fontSmall);
		GameStore.instance.loadFont(new int[] { MOREGAMES_IMAGE_BIG_BLACK, MOREGAMES_IMAGE_BIG_WHITE }, MOREGAMES_RAW_BIG, fontBig);

		// all the games must be translated to local language
		Object gamesLocal[] = (Object[]) GameStore.getResource(MOREGAMES_ARRAY_GAMES, MOREGAMES_STRING_RES_FILE, GameStore.lang);
		for(int i = 0; i < gamesLocal.length; i++)
		{
			Object gameLocalData[] = (Object[]) gamesLocal[i];
			Object game[] = (Object[]) games.get(gameLocalData[INDEX_CODE]);
			if(game != null)
			{
				game[INDEX_TITLE] = gameLocalData[INDEX_TITLE];
				game[INDEX_DESCRIPTION] = gameLocalData[INDEX_DESCRIPTION];
			}
		}

		Object categoriesArr[] = (Object[]) GameStore.getResource(MOREGAMES_ARRAY_CATEGORIES, MOREGAMES_STRING_RES_FILE, GameStore.lang);

		for(int i = 0; i < categoriesArr.length; i++)
		{
			Object category[] = (Object[]) categoriesArr[i];
			Object commonCategory[] = (Object[]) games.get(category[INDEX_CODE]);
			if(commonCategory != null)
			{
				// In the localised category data, the link slot holds a JAD attribute name and the
				// description holds the link title; a link is kept only when both exist and the
				// attribute is non-empty, and a null link hides the link menu item.
				String categoryLinkJadKey = (String) category[INDEX_LINK];
				String categoryLinkTitle = (String) category[INDEX_DESCRIPTION];

				// these categories links must be retreated from local JAD
				// parameter if link title exists and link is set in JAD
				if(categoryLinkJadKey == null || categoryLinkJadKey.length() <= 0 || categoryLinkTitle == null || categoryLinkTitle.length() <= 0)
					// there's no local link-parameter for category
					category[INDEX_LINK] = null;
				else
				{
					category[INDEX_LINK] = GameStore.instance.parent.getJadAttribute(categoryLinkJadKey);
					if("".equals(category[INDEX_LINK])) category[INDEX_LINK] = null;
				}

				commonCategory[INDEX_TITLE] = category[INDEX_TITLE];
				commonCategory[INDEX_DESCRIPTION] = category[INDEX_DESCRIPTION];
				commonCategory[INDEX_LINK] = category[INDEX_LINK];
			}
		}
	}

	// merges received data with current data
	public void mergeData(Object newGames[], Object newCategories[], String navigation, Object categoriesContent[])
	{
		// save current category code
		String currentCategoryCode = null;
		if(navigationIndexX >= 0)
			try
			{
				currentCategoryCode = navigationMatrix[navigationIndexX][0];
			}
			catch(Exception e)
			{
			}

		if(newGames != null)
		{
			for(int i = 0; i < newGames.length; i++)
			{
				Object gameData[] = (Object[]) newGames[i];
				Object oldGame[] = (Object[]) games.get(gameData[INDEX_CODE]);
				// skips preloaded games
				if("1".equals(gameData[INDEX_PRELOADED]) || oldGame != null && "1".equals(oldGame[INDEX_PRELOADED])) {}
				else
				{
					// keep old link and downloaded screenshot
					if(oldGame != null && ((String) gameData[INDEX_LINK]).length() == 0) gameData[INDEX_LINK] = oldGame[INDEX_LINK];
					if(oldGame != null && oldGame[INDEX_SCREENSHOT] instanceof byte[] && "".equals(gameData[INDEX_SCREENSHOT])) gameData[INDEX_SCREENSHOT] = oldGame[INDEX_SCREENSHOT];
					if("".equals(gameData[INDEX_LINK])) gameData[INDEX_LINK] = null;
					games.put(gameData[INDEX_CODE], gameData);
				}
			}
		}

		if(newCategories != null)
		{
			for(int i = 0; i < newCategories.length; i++)
			{
				Object gameData[] = (Object[]) newCategories[i];
				Object oldGame[] = (Object[]) games.get(gameData[INDEX_CODE]);
				if(oldGame != null && "1".equals(oldGame[INDEX_PRELOADED])) { }
				else
				{
					// keep old link
					if(oldGame != null && ((String) gameData[INDEX_LINK]).length() == 0) gameData[INDEX_LINK] = oldGame[INDEX_LINK];
					games.put(gameData[INDEX_CODE], gameData);
				}
			}
		}

		// The server navigation string replaces the JAD one; codes without a record are removed.
		Vector navigationChunk = GameStore.splitByString(navigation, CHAR_DELIMITER);
		for(int i = 0; i < navigationChunk.size();)
		{
			if(!games.containsKey(navigationChunk.elementAt(i)))
			{
				navigationChunk.removeElementAt(i);
			}
			else i++;
		}

		String navigationMatrixNew[][] = new String[navigationChunk.size()][];
		for(int i = 0; i < navigationChunk.size(); i++)
		{
			String code = (String) navigationChunk.elementAt(i);
			Object cat[] = (Object[]) games.get(code);
			if("1".equals(cat[INDEX_GAME]))
			{
				navigationMatrixNew[i] = new String[1];
				navigationMatrixNew[i][0] = code;
			}
			else
			{
				Vector categoryGames = new Vector();
				for(int j = 0; j < categoriesContent.length; j++)
				{
					// Each entry of `categoriesContent` is the category code followed by its game
					// codes, e.g. "c1,g1,g2"; all entries for a code add their known games.
					String catContent = (String) categoriesContent[j];
					if(code.equals(catContent.substring(0, catContent.indexOf(CHAR_DELIMITER))))
					{
						String categoryContent = catContent.substring(catContent.indexOf(CHAR_DELIMITER) + 1, catContent.length());
						Vector codes = GameStore.splitByString(categoryContent, CHAR_DELIMITER);
						for(int l = 0; l < codes.size(); l++)
							if(games.containsKey(codes.elementAt(l))) categoryGames.addElement(codes.elementAt(l));
					}
				}

				// Preloaded games of the old row that the server did not list are appended, so
				// packaged games stay in their category.
				for(int k = 0; k < navigationMatrix.length; k++)
					if(code.equals(navigationMatrix[k][0]))
						for(int j = 1; j < navigationMatrix[k].length; j++)
						{
							if(!categoryGames.contains(navigationMatrix[k][j]))
							{
								Object game[] = (Object[]) games.get(navigationMatrix[k][j]);
								if(game != null && "1".equals(game[INDEX_PRELOADED])) categoryGames.addElement(navigationMatrix[k][j]);
							}
						}

				navigationMatrixNew[i] = new String[categoryGames.size() + 1];
				navigationMatrixNew[i][0] = code;
				for(int j = 0; j < categoryGames.size(); j++)
					navigationMatrixNew[i][j + 1] = (String) categoryGames.elementAt(j);
			}
		}

		navigationMatrix = navigationMatrixNew;
		int index = 0;
		// When the old category code survives, its new index is used and the return goes to the
		// category screen; otherwise row 0 is chosen and the return state follows its type.
		if(currentCategoryCode != null)
		{
			for(; index < navigationMatrixNew.length; index++)
				if(currentCategoryCode.equals(navigationMatrixNew[index][0]))
				{
					navigationIndexX = index;

					prevState = STATE_CATEGORY_SCREEN;
					return;
				}

			navigationIndexX = 0;
			Object data[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
			boolean isGame = "1".equals(data[INDEX_GAME]);
			if(isGame)
				prevState = STATE_GAME_SCREEN;
			else
				prevState = STATE_CATEGORY_SCREEN;
		}
	}

	public void smsSenderCallback(int sentStatus)
	{
		// Only stores the status; `cycle` acts on it.
		smsSentStatus = sentStatus;
	}

	public void helperTaskStarted(byte taskId, Object obj[])
	{
		if(taskId == HelperThread.REQUEST_GAME_DATA || taskId == HelperThread.REQUEST_SCREENSHOT)
		{
			// Arrays compare by identity here, so the flag is true only when the task carries the
			// exact record of the game on screen.
			currentScreenshotIsLoading = obj.equals(games.get(navigationMatrix[navigationIndexX][navigationIndexY]));
		}
	}

	public void helperTaskCompleted(byte taskId, byte taskResult)
	{
		if(taskId == HelperThread.REQUEST_SCREENSHOT)
		{
			screenshotLoaded = true;
		}
	}

	/**
	 * Drops downloaded screenshots from all records except the game on screen; string paths are
	 * kept since they can be reloaded from the jar. It then requests garbage collection and blocks
	 * the caller for half a second.
	 */
	public void freeOldImages()
	{
		Object currentGame = games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
		for(Enumeration e = games.elements(); e.hasMoreElements();)
		{
			Object game[] = (Object[]) e.nextElement();
			if(game.equals(currentGame) || game[INDEX_SCREENSHOT] instanceof String) continue;
			game[INDEX_SCREENSHOT] = null;
		}
		System.gc();
		try
		{
			Thread.sleep(500);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Prepares and enters a state; each branch precomputes the layout `paint` needs. Everything
	 * runs inside a catch-all, so an exception leaves the fields half updated and `state`
	 * unchanged, and branches may call `initState` again to redirect.
	 */
	public void initState(byte newState)
	{
		try
		{	
			drawScrollDown = false;
			drawScrollUp = false;
			if(newState == STATE_SELECT_LANGUAGE || newState == STATE_CATEGORY_SCREEN)
			{
				hArrowsY = softkeysY - H_ARROW_HEIGHT;
				rectangleFlag = true;
				rectangleCycleCount = 0;
				// All spacing scales with the big font height, e.g. 16 px gives the title at y 18,
				// line gap 4 and item gap 12.
				menuTitleY = 10 + lineHeightBig / 2;
				lineGap = lineHeightBig / 4;
				itemGap = 3 * lineHeightBig / 4;
				int gap = lineHeightBig;

				String title;
				if(newState == STATE_SELECT_LANGUAGE)
				{
					menuX = 3 * H_ARROW_WIDTH / 4 + itemGap;
					title = (String) GameStore.getResource(STRING_LANGUAGES_TITLE, true);
				}
				else
				{
					menuX = H_ARROW_WIDTH;
					Object game[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
					title = (String) game[INDEX_TITLE];
				}
				if(text != null)
				{
					for(int i = 0; i < text.length; i++)
						text[i] = null;
					text = null;
				}
				text = GameStore.instance.divideBreaker(title, PARAM_SCREEN_W - 2 * menuX, fontBig);
				titleTextX = new int[text.length];
				for(int i = 0; i < text.length; i++)
					titleTextX[i] = 120 - GameStore.instance.getStringWidth(text[i], fontBig) / 2;
				// Title height counts the gaps between lines only, e.g. 2 lines of 16 with gap 4
				// give 36.
				menuTitleH = text.length * (lineHeightBig + lineGap) - lineGap;

				if(menuItems != null)
				{
					for(int i = 0; i < menuItems.length; i++)
					{
						menuItems[i] = null;
					}
					menuItems = null;
				}
				menuItemsX = null;
				menuItemsH = null;
				menuIcons = null;
				int lineWidth = 0;
				int menuItemsCount;
				String menuTexts[];
				if(newState == STATE_SELECT_LANGUAGE)
				{
					Object langInfo[] = (Object[]) GameStore.getResource(ARRAY_LANGUAGES, true);
					Object allLangs[] = GameStore.vectorToArray(GameStore.splitByString(STRING_LOCALES, CHAR_DELIMITER));
					menuItemsCount = allLangs.length;
					menuTexts = new String[menuItemsCount];
					for(int i = 0; i < menuItemsCount; i++)
					{
						int ind = -1;
						for(int j = 0; j < langInfo.length; j++)
						{
							// ARRAY_LANGUAGES is read as code and name in turn, e.g.
							// ["en","English","de","Deutsch"] shows "Deutsch" for "de"; an
							// unmatched code, or one in the last slot, is shown as is.
							if(((String) langInfo[j]).trim().equals(((String) allLangs[i]).trim()))
							{
								ind = j;
								j = langInfo.length;
							}
						}
						if(ind == -1 || ind == langInfo.length - 1)
							menuTexts[i] = (String) allLangs[i];
						else
							menuTexts[i] = (String) langInfo[ind + 1];
					}
					langInfo = null;
				}
				else
				{
					// Rows are the category's games plus the optional catalogue and link items, in
					// that order.
					menuItemsCount = navigationMatrix[navigationIndexX].length - 1;
					Object currentCategory[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
					if(GameStore.isKey(mainCategory, (String) currentCategory[INDEX_CODE]))
					{
						drawGmgMenuItem = true;
						menuItemsCount++;
					}
					else
					{
						drawGmgMenuItem = false;
					}
					if(currentCategory[INDEX_LINK] != null)
					{
						menuItemsCount++;
						drawLinkMenuItem = true;
					}
					else
						drawLinkMenuItem = false;

					menuTexts = new String[menuItemsCount];
					int menuItemIndex = 0;
					for(int i = 0; i < navigationMatrix[navigationIndexX].length - 1; i++)
					{
						Object game[] = (Object[]) games.get(navigationMatrix[navigationIndexX][i + 1]);
						menuTexts[i] = (String) game[INDEX_TITLE];
						menuItemIndex++;
					}

					if(drawGmgMenuItem)
					{
						menuTexts[menuItemIndex] = (String) GameStore.getResource(MOREGAMES_STRING_GMG_TITLE, false);
						menuItemIndex++;
					}

					if(drawLinkMenuItem)
						menuTexts[menuItemIndex] = (String) currentCategory[INDEX_DESCRIPTION];

				}
				menuItemsH = new int[menuItemsCount];
				menuItemsX = new int[menuItemsCount];
				menuItems = new String[menuItemsCount][];
				menuIcons = new Image[menuItemsCount];
				iconsH = 0;
				iconsW = 0;
				boolean iconsPresent = false;

				int menuTextWidth = PARAM_SCREEN_W - 2 * menuX;
				if(newState == STATE_CATEGORY_SCREEN)
				{
					int menuItemIndex = 0;
					for(int i = 0; i < navigationMatrix[navigationIndexX].length - 1; i++)
					{
						Object game[] = (Object[]) games.get(navigationMatrix[navigationIndexX][i + 1]);
						// Icons are stored as jar paths until first use, then replaced in the
						// record by the loaded Image; a load failure stores null so it is not
						// retried.
						if(game[INDEX_ICON] instanceof String)
						{
							try
							{
								game[INDEX_ICON] = Image.createImage("/" + game[INDEX_ICON]);
							}
							catch(Exception e)
							{
								game[INDEX_ICON] = null;
							}
						}
						if(game[INDEX_ICON] != null)
						{
							menuIcons[i] = (Image) game[INDEX_ICON];
							iconsW = menuIcons[i].getWidth() > iconsW ? menuIcons[i].getWidth() : iconsW;
							iconsH = menuIcons[i].getHeight() > iconsH ? menuIcons[i].getHeight() : iconsH;
							iconsPresent = true;
						}
						else
							menuIcons[i] = null;
						menuItemIndex++;

					}

					if(drawGmgMenuItem)
					{
						menuIcons[menuItemIndex] = null;
						menuItemIndex++;
					}

					Object currentCategory[] = (Object[]) games.get(navigationMatrix[navigationIndexX][0]);
					if(drawLinkMenuItem && currentCategory[INDEX_ICON] != null && currentCategory[INDEX_ICON] instanceof String)
					{
						try
						{
							currentCategory[INDEX_ICON] = Image.createImage("/" + currentCategory[INDEX_ICON]);
						}
						catch(Exception e)
						{
							currentCategory[INDEX_ICON] = null;
						}
					}
					if(drawLinkMenuItem && currentCategory[INDEX_ICON] != null)
					{
						menuIcons[menuItemIndex] = (Image) currentCategory[INDEX_ICON];
						iconsW = menuIcons[menuItemIndex].getWidth() > iconsW ? menuIcons[menuItemIndex].getWidth() : iconsW;
						iconsH = menuIcons[menuItemIndex].getHeight() > iconsH ? menuIcons[menuItemIndex].getHeight() : iconsH;
						iconsPresent = true;
					}
				} // category screen
				if(iconsPresent)
				{
					// When any row has an icon, every row narrows its text by the icon column plus
					// a gap so the text lines up.
					menuTextWidth -= gap + iconsW;
				}
				int menuHeight = 0;
				for(int i = 0; i < menuTexts.length; i++)
				{
					menuItems[i] = GameStore.instance.divideBreaker(menuTexts[i], menuTextWidth, fontBig);
					int textH = menuItems[i].length * (lineHeightBig + lineGap) - lineGap;
					// A row is as tall as its text or the tallest icon, whichever is larger.
					menuItemsH[i] = textH > iconsH ? textH : iconsH;
					menuHeight += menuItemsH[i] + itemGap;
					if(newState == STATE_SELECT_LANGUAGE)
					{
						for(int j = 0; j < menuItems[i].length; j++)
						{
							int strLength = GameStore.instance.getStringWidth(menuItems[i][j], fontBig);
							// On the language menu all rows start at the same x, centring the
							// widest line.
							lineWidth = strLength > lineWidth ? strLength : lineWidth;
						}
					}
				}
				menuHeight -= itemGap;
				iconsX = menuX;
				int x = iconsX;
				if(iconsPresent) x += iconsW + gap;
				for(int i = 0; i < menuItemsX.length; i++)
				{
					if(newState == STATE_SELECT_LANGUAGE)
						menuItemsX[i] = 120 - lineWidth / 2;
					else
						menuItemsX[i] = x;
				}

				menuYBegin = menuTitleY + menuTitleH + lineHeightBig;
				// With more than one top-level entry, the menu ends above the side arrows instead
				// of the softkeys.
				if(newState == STATE_CATEGORY_SCREEN && navigationMatrix.length > 1)
					menuYEnd = hArrowsY - lineHeightBig / 2;
				else
					menuYEnd = softkeysY - lineHeightBig / 2;

				drawScrollUp = false;
				// Scrolling is needed when the rows are taller than the band; it then shifts the
				// band down and caps its end to leave room for the vertical arrows.
				drawScrollDown = menuScrollingActive = menuHeight > menuYEnd - menuYBegin;
				if(menuScrollingActive) // if menu doesn't fit screen
				{
					menuYBegin += 3 * V_ARROW_HEIGHT / 2 - lineHeightBig / 2;
					if(newState == STATE_CATEGORY_SCREEN && navigationMatrix.length > 1)
						menuYEnd = hArrowsY < PARAM_SCREEN_H - 3 * V_ARROW_HEIGHT / 2 ? hArrowsY - lineHeightBig / 2 : PARAM_SCREEN_H - 3 * V_ARROW_HEIGHT / 2 - lineHeightBig / 2;
					else
						menuYEnd = PARAM_SCREEN_H - softkeysY > 3 * V_ARROW_HEIGHT / 2 ? softkeysY - lineHeightBig / 2 : PARAM_SCREEN_H - 3 * V_ARROW_HEIGHT / 2 - lineHeightBig;
				}
				else
				{
					// if menu is smaller than screen then it is centered
					menuYBegin += (menuYEnd - menuYBegin - menuHeight) / 2;
					menuYEnd = menuYBegin + menuHeight;
				}

				// Coming back from game n of a category, `scrollDown` is replayed n-1 times so row
				// n-1 is selected with a consistent scroll window; e.g. index 4 selects row 3.
				if(navigationIndexY > 1)
				{
					int num = navigationIndexY - 1;
					currentItem = 0;
					firstVisibleItemIndex = 0;
					navigationIndexY = 1;
					for(int i = 0; i < num; i++)
					{
						scrollDown();
					}
				}
				else
				{
					currentItem = 0;
					firstVisibleItemIndex = 0;
					navigationIndexY = 0;
				}
			}
			else if(newState == STATE_REQUEST_ALL_DATA)
			{
				// The state is set and painted before the task is queued, so the progress bar is
				// visible before any network work begins.
				state = newState;
				GameStore.instance.repaint();
				GameStore.instance.serviceRepaints();
				helperThread.addNewTask(HelperThread.REQUEST_ALL_DATA, null);
			}
			else if(newState == STATE_REQUEST_GAME_DATA)
			{
				Object currentGame[] = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
				state = newState;
				GameStore.instance.repaint();
				GameStore.instance.serviceRepaints();
				helperThread.addNewTask(HelperThread.REQUEST_GAME_DATA, currentGame);
			}
			else if(newState == STATE_GAME_SCREEN)
			{
				lineGap = 2;
				addedToQueue = false;
				currentScreenshotIsLoading = false;
				currentScreenshot = null;
				System.gc();
				imageY = 10;
				SCREENSHOT_Y = 10;
				SCREENSHOT_X = imageX = 120 - SCREENSHOT_W / 2;
				Object currentGame[] = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
				boolean preloaded = "1".equals(currentGame[INDEX_PRELOADED]);
				// "Press 5" is offered when the game has a link and the mode is not static, or
				// when a goto link exists for static mode.
				if(currentGame[INDEX_LINK] != null && (!mgImplementation.toLowerCase().equals(MOREGAMES_STRING_REQUEST_TYPE_STATIC) || (gotoLink != null && gotoLink.length() != 0)))
				{
					drawPress5Message = true;
				}
				else
				{
					drawPress5Message = false;
				}
				currentScreenshot = null;
				if(currentGame[INDEX_SCREENSHOT] != null)
					if(currentGame[INDEX_SCREENSHOT] instanceof String)
					{
						String screenshotPath = (String) currentGame[INDEX_SCREENSHOT];
						if(screenshotPath.length() > 0)
						{
							try
							{
								// A jar path that fails to load becomes null when nothing can be
								// downloaded (preloaded or offline) and "" otherwise, which marks
								// it for download further down.
								currentScreenshot = Image.createImage("/" + currentGame[INDEX_SCREENSHOT]);
							}
							catch(Exception e)
							{
								if(preloaded || !networkEnabled)
									currentGame[INDEX_SCREENSHOT] = null;
								else
									currentGame[INDEX_SCREENSHOT] = "";
							}
						}
						else
						if(preloaded || !networkEnabled)
							currentGame[INDEX_SCREENSHOT] = null;
					}
					else if(currentGame[INDEX_SCREENSHOT] instanceof byte[])
					{
						byte[] data = ((byte[]) currentGame[INDEX_SCREENSHOT]);
						try
						{
							currentScreenshot = Image.createImage(data, 0, data.length);
						}
						catch(Exception e)
						{
							currentGame[INDEX_SCREENSHOT] = null;
						}
					}

				// verify for full game data
				if("".equals(currentGame[INDEX_DESCRIPTION]) && (preloaded || !networkEnabled))
					currentGame[INDEX_DESCRIPTION] = null;
				boolean ok = false;
				// With neither description nor image the entry is only a link: arriving sideways
				// shows it with "press 5", opening it from a category asks to open the link at
				// once, and without a link it is skipped.
				if(currentGame[INDEX_DESCRIPTION] == null && currentScreenshot == null)
				{ // hyperlink
					if(currentGame[INDEX_LINK] != null)
					{
						if(navigateNext || navigatePrev)
							ok = true;
						else
							initState(STATE_CONFIRM_EXIT);
					}
					else if(navigateNext)
						navigateNext();
					else if(navigatePrev)
						navigatePrev();
					else
						initState(STATE_CATEGORY_SCREEN);
				}
				// no description for current game
				else if(!preloaded && "".equals(currentGame[INDEX_DESCRIPTION]))
				{
					if(!dialogIsShown)
					{
						nextState = STATE_REQUEST_GAME_DATA;
						initState(STATE_CONFIRM_NETWORK);
					}
					else
						initState(STATE_REQUEST_GAME_DATA);
				}
				else
				{ // normal game
					ok = true;
				}
				// When another state was chosen above, the rest of the layout is skipped; `state`
				// is not overwritten afterwards because this branch sets it only at its end.
				if(!ok) return;

				if(imgBroken == null) imgBroken = (Image) GameStore.getResource(MOREGAMES_IMAGE_BROKEN, true);
				// A null screenshot shows the broken image, "" queues a download for this record,
				// and anything else is used as an already loaded Image.
				if(currentScreenshot == null)
				{
					if(currentGame[INDEX_SCREENSHOT] == null)
						currentScreenshot = imgBroken;
					else if("".equals(currentGame[INDEX_SCREENSHOT]))
					{
						helperThread.addNewTask(HelperThread.REQUEST_SCREENSHOT, currentGame);
						addedToQueue = true;
					}
					else
						currentScreenshot = (Image) currentGame[INDEX_SCREENSHOT];
				}
				if(currentScreenshot != null)
				{
					imageX = 120 - currentScreenshot.getWidth() / 2;
					imageY = SCREENSHOT_Y + SCREENSHOT_H / 2 - currentScreenshot.getHeight() / 2;
				}
				else
				{ // picture loading or broken
					imageX = 120 - imgBroken.getWidth() / 2;
					imageY = SCREENSHOT_Y + SCREENSHOT_H / 2 - imgBroken.getHeight() / 2;
				}

				// The text box is inset by one and a half arrow widths on each side to leave room
				// for the side arrows.
				int wOffset = 3 * H_ARROW_WIDTH / 2;
				int borderSize = lineHeightSmall / 2;
				textWidth = PARAM_SCREEN_W - 2 * wOffset - 2 * borderSize;
				boxWidth = textWidth + 2 * borderSize;

				if(drawPress5Message && press5Message == null)
				{
					press5Message = GameStore.instance.divideBreaker((String) GameStore.getResource(MOREGAMES_STRING_DOWNLOAD_GAME, false), textWidth, fontSmall);
					press5X = new int[press5Message.length];
					int w = 0;
					for(int i = 0; i < press5Message.length; i++)
					{
						int l = GameStore.instance.getStringWidth(press5Message[i], fontSmall);
						press5X[i] = 120 - l / 2;
						w = w > l ? w : l;
					}
					press5W = w;
				}
				if(drawPress5Message)
				{
					press5H = press5Message.length * (lineHeightSmall + lineGap) - lineGap;
				}
				else
					press5H = 0;
				if(tafEnabled)
				{
					if(tafMessage == null)
					{
						tafMessage = GameStore.instance.divideBreaker((String) GameStore.getResource(MOREGAMES_STRING_TELL_A_FRIEND, false), PARAM_SCREEN_W - 2 * lineHeightSmall, fontSmall);
						tafX = new int[tafMessage.length];
						int w = 0;
						for(int i = 0; i < tafMessage.length; i++)
						{
							int l = GameStore.instance.getStringWidth(tafMessage[i], fontSmall);
							tafX[i] = 120 - l / 2;
							w = w > l ? w : l;
						}
						tafW = w < textWidth ? textWidth : w;
					}
					// Hint height is computed on every entry because `lineGap` may have changed
					// since the lines were cached.
					tafH = tafMessage.length * (lineHeightSmall + lineGap) - lineGap;
				}
				// The "press 5" box sits over the lower part of the screenshot, e.g. a frame at y
				// 10 with height 100 and a 20 px box gives y 80, and never above the frame.
				press5Y = SCREENSHOT_Y + SCREENSHOT_H - 3 * press5H / 2;
				if(press5Y < SCREENSHOT_Y) press5Y = SCREENSHOT_Y;
				
				textYBegin = SCREENSHOT_Y + SCREENSHOT_H + 3 * borderSize;
				hArrowsY = softkeysY - H_ARROW_HEIGHT;
				if(tafEnabled)
				{
					tafY = SCREENSHOT_Y + SCREENSHOT_H + 2 * borderSize;
					textYBegin += tafH + 2 * borderSize;
					// If the side arrows would overlap the hint and the hint leaves less than two
					// and a half arrow widths of free width, the arrows move above the hint.
					if(hArrowsY <= tafY + tafH + lineHeightSmall / 2)
					{ 
						if(PARAM_SCREEN_W - (tafW + lineHeightSmall) < 5 * H_ARROW_WIDTH / 2)
							hArrowsY = tafY - H_ARROW_HEIGHT - lineHeightSmall / 2;
					}
				}

				if(10 < borderSize)
					textYEnd = PARAM_SCREEN_H - borderSize;
				else
					textYEnd = 310;

				String fullText = (String) currentGame[INDEX_TITLE];
				if(currentGame[INDEX_DESCRIPTION] != null)
				{
					fullText += "\n" + currentGame[INDEX_DESCRIPTION];
				}
				textXBegin = wOffset + borderSize;
				text = GameStore.instance.divideBreaker(fullText, textWidth, fontSmall);
				// Whole lines that fit, e.g. a 100 px box with 12 px lines and a 2 px gap holds
				// (100+2)/14 = 7.
				visibleLines = (textYEnd - textYBegin + lineGap) / (lineHeightSmall + lineGap);

				drawScrollUp = false;

				// If the text does not fit, the width shrinks by the scroll mark column and the
				// text is wrapped again, placing the marks just right of it.
				if(visibleLines < text.length)
				{
					drawScrollDown = true;
					textWidth -= 2 * TEXT_ARROW_HEIGHT + 1;
					text = GameStore.instance.divideBreaker(fullText, textWidth, fontSmall);
					textArrowsX = textXBegin + textWidth + TEXT_ARROW_HEIGHT + 1;
				}
				else
					drawScrollDown = false;

				// centering title lines
				String titleText[] = GameStore.instance.divideBreaker((String) currentGame[INDEX_TITLE], textWidth, fontSmall);
				titleTextX = new int[titleText.length];
				for(int i = 0; i < titleText.length; i++)
					titleTextX[i] = textXBegin + textWidth / 2 - GameStore.instance.getStringWidth(titleText[i], fontSmall) / 2;

				textY = textYBegin + (textYEnd - textYBegin - lineHeightSmall * visibleLines - lineGap * (visibleLines - 1)) / 2;
				currentLine = 0;
				drawScrollUp = false;
				rectangleCycleCount = 0;
				rectangleFlag = true;

				state = STATE_GAME_SCREEN;
			}
			else if(newState == STATE_SHOW_GOTO_MESSAGE)
			{
				// removing protocol
				int index = gotoLink.indexOf("http://");
				if(index != -1)
					gotoLink = gotoLink.substring(index + 7, gotoLink.length());
				String gMessage = GameStore.getResource(MOREGAMES_STRING_MESSAGE_GO_TO_BEGIN, false) + gotoLink + GameStore.getResource(MOREGAMES_STRING_MESSAGE_GO_TO_END, false);
				initMessage(gMessage, lineHeightBig / 3, 220);
			}
			else if(newState == STATE_SHOW_FLIP_MESSAGE)
			{
				initMessage((String) GameStore.getResource(MOREGAMES_STRING_FLIP, false), lineHeightBig / 3, GameStore.instance.realScreenW - 20);
			}
			else if(newState == STATE_CONFIRM_EXIT)
			{
				initMessage((String) GameStore.getResource(MOREGAMES_STRING_CONFIRM_EXIT, false), lineHeightBig / 3, 220);
			}
			else if(newState == STATE_SHOW_SMS_MESSAGE)
			{
				Object currentGame[] = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
				String messageTitle = (String) GameStore.getResource(MOREGAMES_STRING_SMS_MESSAGE_TITLE, false);
				String messageCost = (String) GameStore.getResource(MOREGAMES_STRING_SMS_MESSAGE_COST, false);
				String smsMessage = (String) GameStore.getResource(MOREGAMES_STRING_SMS_MESSAGE_TEXT, false);
				String link = (String) currentGame[INDEX_LINK];
				// The SMS cost message quotes the game link that will be sent.
				initMessage(messageTitle + smsMessage + link +  messageCost, lineHeightBig / 3, 220);

			}
			else if(newState == STATE_SHOW_SETTINGS_MESSAGE)
			{
				initMessage((String) GameStore.getResource(MOREGAMES_STRING_INCORRECT_SETTINGS, false), lineHeightBig / 3, 220);
			}
			else if(newState == STATE_CONFIRM_NETWORK)
			{
				initMessage((String) GameStore.getResource(MOREGAMES_STRING_CONFIRM_NETWORK, false), lineHeightBig / 3, 220);
			}
			else if(tafEnabled && newState == STATE_ENTER_PHONENUMBER)
			{
				if(editBox == null)
				{
					editBox = new TextBox("Enter number", "", MAX_NUMBER_LENGTH + 1, TextField.PHONENUMBER);
					editBox.addCommand(commandOk);
					editBox.addCommand(commandBack);
					editBox.setCommandListener(GameStore.instance);
				}
				GameStore.instance.setCurrentDisplayable(editBox);
			}
			else if(tafEnabled && newState == STATE_SENDING_SMS)
			{
				// The SMS text is the message resource, a space and the game link; an SMS port
				// resource is added to the number as "number:port", and the SMS sender module
				// receives this module's index to return to.
				if(strSending == null)
				{
					strSending = (String) GameStore.getResource(MOREGAMES_STRING_SMS_SENDING, false);
					strSendingWidth = GameStore.instance.getStringWidth(strSending, fontBig);
				}
				initMessage(strSending, lineHeightBig / 3, 220);
				Object currentGame[] = (Object[]) games.get(navigationMatrix[navigationIndexX][navigationIndexY]);
				String link = (String) currentGame[INDEX_LINK];
				String smsMessage = (String) GameStore.getResource(MOREGAMES_STRING_SMS_MESSAGE_TEXT, false);
				smsMessage += " " + link;

				String number = editBox.getString();
				String smsPort = (String) GameStore.getResource(STRING_SMS_PORT, true);
				if(smsPort != null && !"".equals(smsPort)) number += ":" + smsPort;

				smsSentStatus = IGamesStore.SMS_SEND_IN_PROGRESS;

				boolean success = GameStore.instance.setCurrentModule(IGamesStore.SMSSENDER_MODULE, new Object[] { new Integer(GameStore.instance.currentModuleIndex), number, smsMessage }, false);
				// If the sender module cannot start, the previous screen is restored at once.
				if(!success)
				{
					initState(prevState);
				}
			}
			else if(tafEnabled && newState == STATE_SMS_SENT)
			{
				String result = null;
				// Only OK and exception statuses have a message; any other status returns straight
				// to the previous screen.
				switch(smsSentStatus)
				{
					case IGamesStore.SMS_SEND_OK:
						result = (String) GameStore.getResource(MOREGAMES_STRING_SMS_SENT, false);
						break;
					case IGamesStore.SMS_SEND_EXCEPTION:
						result = (String) GameStore.getResource(MOREGAMES_STRING_SMS_EXCEPTION, false);
						break;
				}
				if(result != null)
					initMessage(result, lineHeightBig / 3, 220);
				else
					setState(prevState);
			}
			// The game screen branch sets `state` itself at its end, so states chosen by its
			// nested calls are not overwritten here.
			if (newState != STATE_GAME_SCREEN)
				state = newState;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Wraps a message in the big font to the given width minus 20 and centres each line at half
	 * that width, then fits it between y 10 and the softkeys. Text that does not fit leaves room
	 * for the vertical arrows and starts at the top; otherwise it is centred vertically.
	 */
	private void initMessage(String string, int lineGap, int currentScreenW)
	{
		textYBegin = 10;
		textYEnd = softkeysY;
		this.lineGap = lineGap;

		if(text != null)
		{
			for(int i = 0; i < text.length; i++)
				text[i] = null;
			text = null;
		}

		text = GameStore.instance.divideBreaker(string, currentScreenW - 20, fontBig);
		titleTextX = new int[text.length];
		textWidth = 0;
		for(int i = 0; i < titleTextX.length; i++)
			titleTextX[i] = currentScreenW / 2 - GameStore.instance.getStringWidth(text[i], fontBig) / 2;

		drawScrollUp = false;
		// For example a 200 px band with 16 px lines and a 5 px gap holds (200+5)/21 = 9 lines,
		// capped at the number of lines in the message.
		visibleLines = (textYEnd - textYBegin + lineGap) / (lineHeightBig + lineGap);
		if(visibleLines > text.length)
		{
			visibleLines = text.length;
		}
		drawScrollDown = visibleLines < text.length;
		if(drawScrollDown)
		{
			textYBegin += 3 * V_ARROW_HEIGHT / 2;
			textYEnd = PARAM_SCREEN_H - softkeysY > 3 * V_ARROW_HEIGHT / 2 ? softkeysY : PARAM_SCREEN_H - 3 * V_ARROW_HEIGHT / 2;
			visibleLines = (textYEnd - textYBegin + lineGap) / (lineHeightBig + lineGap);
			if(visibleLines > text.length)
			{
				visibleLines = text.length;
			}
			textY = textYBegin;
		}
		else
		{
			textY = textYBegin + (textYEnd - textYBegin - lineHeightBig * visibleLines - lineGap * (visibleLines - 1)) / 2;
		}

		currentLine = 0;
		drawScrollUp = false;
	}

	// commands of the phone number text box
	public void commandAction(Command command)
	{
		// The phone number TextBox is the only source of these commands; they are mapped to the
		// softkey handlers so both paths behave the same.
		if(!tafEnabled) return;
		if(command == commandOk)
		{
			keyPressed(GameStore.SK_OK);
		}
		else if(command == commandBack)
		{
			keyPressed(GameStore.SK_CANCEL);
		}
	}
}
