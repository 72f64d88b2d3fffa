package com.cyreria.gamestore.common;

import com.cyreria.gamestore.hiscores.HiScoresModule;
import com.cyreria.gamestore.moregames.MoreGamesModule;
import com.cyreria.gamestore.smssender.SMSSenderModule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>GS only entry point of game store, creates/destroys necessary modules and shows them on Canvas</p>
 */
public class GameStore extends Canvas implements Runnable, Resources, Params, CommandListener {

	public static final String common = "common";
	public static String lang;						// Appended to resources' filenames
	public static String resourcesFileName;			// Initialized in GameStore()
	public static String resourcesFileExt;			// Initialized in GameStore()


	private boolean destroingModule = false;	// == true while a painted module is being destroyed
	private Displayable gameCanvas;
	private Displayable currentDisplayable;		// Current displayable to display GS UI
	
	private volatile boolean keyPressedFlag = false; // == true if pressed
	private volatile boolean keyRepeatedFlag = false; // == true if repeated 
	private boolean keyReleasedFlag = false; // == true if released
	
	private volatile boolean pointerPressedFlag;		// == true if pointer pressed
	private volatile boolean pointerDraggedFlag;		// == true if pointer dragged

	private int keyPressed; 		//	key code
	private int pointerX, pointerY;	//  coordinates

	private long keyPressedTime = 0;

	// Softkeys and direction keys
	// WARNING! - don't change KEY_... and SK_... values
	public static final int SK_OK		= 1;
	public static final int SK_CANCEL	= 2;
	public static final int KEY_RIGHT	= 3;
	public static final int KEY_LEFT	= 4;
	public static final int KEY_UP		= 5;
	public static final int KEY_DOWN	= 6;
	public static final int KEY_SELECT	= 7;
	public static final int KEY_BACK	= 8;
	
	public IGamesStore parent;									// Que nos trajo
	public static final GameStore instance = new GameStore();	// Only instance
	
	private Image backBufferImg;
	
	// Modules stuff
	private final Hashtable modules = new Hashtable();			// All modules, key is static module types
	private Module currentModule;								// Module to render
	public int currentModuleIndex = -1;							// Module type of currentModule
	
	public int realScreenW, realScreenH;						// Device screen state holders

	// Fonts stuff
	public static final byte SYSTEM_FONT = 0;

	private Font systemFontFont;
	public int[] fontsHeights;
	public int[] fontsBaselines;
	private Image[][] fontsImages;
	private Image[][] fontsImagesLocale;
	private long[][] fontsLetters;
	private long[][] fontsLettersLocale;
	private long[][] fontsLettersCurrent;

	private byte lastFontIndex = 1;

	private final int ADDITIONAL_LETTER_SPACING = 0;
	private final int MAX_FONTS = 10;

	public static String debugOut = null;
	
	// Code flow flags
	public boolean isRunning = true;
	public boolean dontRepaint = false;
	
	public Command[] commands;
	public final int MAX_COMMANDS = 10;
	
	/*
	 * Constructor
	 */

	private GameStore() {
		// STRING_RESOURCES_FILE must contain a dot; the name and extension are later joined with a
		// language suffix in between.
		int ext_pos = STRING_RESOURCES_FILE.lastIndexOf('.');
		resourcesFileName = STRING_RESOURCES_FILE.substring(0, ext_pos);
		resourcesFileExt = STRING_RESOURCES_FILE.substring(ext_pos + 1, STRING_RESOURCES_FILE.length());
		setFullScreenMode(true);
		

		fontsImages = new Image[MAX_FONTS][];
		fontsImagesLocale = new Image[MAX_FONTS][];
		fontsLetters = new long[MAX_FONTS][];
		fontsLettersLocale = new long[MAX_FONTS][];

		// System font
		systemFontFont = Font.getDefaultFont();

		//Init fonts attributes
		fontsHeights = new int[MAX_FONTS];
		fontsHeights[SYSTEM_FONT] = systemFontFont.getHeight();

		fontsBaselines = new int[MAX_FONTS];
		fontsBaselines[SYSTEM_FONT] = systemFontFont.getBaselinePosition();

		setCommandListener(this);

		// Start thread
		new Thread(this).start();
	}
	
	/*
	 * Methods
	 */
	
	// Set parent for this GS
	public void setParent(IGamesStore parent0) {
		parent = parent0;
	}
					
	public void run() {
		while (isRunning) {
			try {
				long start = System.currentTimeMillis();
				
				// Read each frame because the canvas size can change, for example when full-screen
				// mode takes effect.
				realScreenW = getWidth();
				realScreenH = getHeight();

				if (currentModule != null) {
					currentModule.cycle();
				}
	
				// Input arrives on the event thread as volatile flags and is handled here once per
				// frame; keyPressed and keyRepeated share one code field, so only the latest key
				// survives.
				if (keyPressedFlag) {
					keyPressedFlag = false;
					if (currentModule != null) {
						currentModule.keyPressed(keyPressed);
					}
				}
	
				if (keyRepeatedFlag) {
					keyRepeatedFlag = false;
					if (currentModule != null) {
						currentModule.keyRepeated(keyPressed);
					}
				}
	
				if (pointerPressedFlag) {
					pointerPressedFlag = false;
					if (currentModule != null) {
						currentModule.pointerPressed(pointerX, pointerY);
					}
				}
	
				if (pointerDraggedFlag) {
					pointerDraggedFlag = false;
					if (currentModule != null) {
						currentModule.pointerDragged(pointerX, pointerY);
					}
				}
	
				if (isRunning) {
					if (isShown()) {
						repaint();
					}
					long end = System.currentTimeMillis();
		
					try {
						// Keeps a steady frame period: with a timeout of 50 ms and a 15 ms frame,
						// it sleeps 35 ms.
						if (end - start < PARAM_SLEEP_TIMEOUT) {
							Thread.sleep(PARAM_SLEEP_TIMEOUT - (end - start));
						} else {
							Thread.yield();
						}
					} catch (InterruptedException e) {
						// Just keep going
					}
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(PARAM_SLEEP_TIMEOUT);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/*
	 * Input methods
	 */
	
	// Splits using "," as delimiter (like string.split()), returns true if contains given key
	public static boolean isKey(String keyCodes, String key) {
		if (keyCodes == null || keyCodes.trim().equals("")) {
			return false;
		}

		// Matches key as the whole list, the first item, a middle item or the last item; with
		// "-6,-21" and "-21", ",-21" sits at 2 = 6 - 3 - 1.
		return
		keyCodes.equals(key)
		|| keyCodes.indexOf(key + ",") == 0
		|| keyCodes.indexOf("," + key + ",") != -1
			|| keyCodes.length() > key.length() && keyCodes.indexOf("," + key) == keyCodes.length() - key.length() - 1
			;
	}

	// Handles key repeats
	public void keyRepeated(int key) {
		// Repeats are ignored until the repeat timeout has passed since the last press.
		if (System.currentTimeMillis() - keyPressedTime > PARAM_KEY_REPEATED_TIMEOUT) {
			keyPressed = defineKey(key);
			keyRepeatedFlag = true;
		}
	}

	public int defineKey(int key) {
		String strKey = "" + key;

		if (isKey(
				STRING_RIGHT_SK
				, strKey)) {
			key = SK_CANCEL;

		} else if (isKey(
				STRING_LEFT_SK
				, strKey)) {
			key = SK_OK;
		} else if (isKey(
				STRING_KEY_RIGHT
				, strKey)) {
			key = KEY_RIGHT;
		} else if (isKey(
				STRING_KEY_LEFT
				, strKey)) {
			key = KEY_LEFT;
		} else if (isKey(
				STRING_KEY_UP
				, strKey)) {
			key = KEY_UP;
		} else if (isKey(
				STRING_KEY_DOWN
				, strKey)) {
			key = KEY_DOWN;
		}
		else if (isKey(
				STRING_KEY_SELECT
				, strKey)) {
			key = SK_OK;
		} else if (isKey(
				STRING_KEY_BACK
				, strKey)) {
			key = SK_CANCEL;

		} else if (isKey(STRING_KEY_0, strKey)) { // just leave numeric
			key = 48;
		}
		
		// Normalization
		switch ( key ) {
		case 50:
			key = KEY_UP;
			break;
		case 52:
			key = KEY_LEFT;
			break;
		case 53:
			key = SK_OK;
			break;
		case 54:
			key = KEY_RIGHT;
			break;
		case 56:
			key = KEY_DOWN;
			break;
		}

		return key;
	}

	/*
	 * UI methods
	 */

	// Handles key press
	public void keyPressed( int key ) {
		keyPressedTime = System.currentTimeMillis();		
		
		// Normalize
		keyPressed = defineKey(key);
		
		// Flag
		keyPressedFlag = true;
		keyReleasedFlag = false;
	}


	// Handles key release
	public void keyReleased( int key ) {
		if( ! keyReleasedFlag ) {
			return;
		}
		
		keyPressed = defineKey(key);
		keyPressedFlag = true;
		keyReleasedFlag = true;
	}
	
	/*
	 * Sets currentModule, adds to modules hashtable if it's not there
	 * @returns true if module successfully initiated and activated
	 */
	public boolean setCurrentModule(int newModuleIndex, Object[] params, boolean removeOldModule) {
		// Create and store new module
		Module newModule = getModule(newModuleIndex);
		if (newModule == null) {
			return false;
		}
		
		// Destroy old module
		if (currentModule != null && removeOldModule) {
			modules.remove("" + currentModuleIndex);
			currentModule.destroy();
		}
		
		// Set module
		if (removeOldModule) {
			currentModule = newModule;
			currentModuleIndex = newModuleIndex;
		}
		modules.put("" + newModuleIndex, newModule);

		// Try initialize and activate
		boolean success = newModule.initActive(params);
		if (success) {
			if (newModule.needPaint()) {
				currentDisplayable = this;
				// Remembers the game's screen only when switching away from it, so a second module
				// started from this canvas does not overwrite it.
				if (parent.getDisplay().getCurrent() != this) {
					gameCanvas = parent.getDisplay().getCurrent();
				}
				
				parent.getDisplay().setCurrent(this);
			} else {
				// A module that does not paint leaves the game screen as the target displayable.
				currentDisplayable = gameCanvas;
			}
		}
		return success;
	}

	public boolean startModule(int moduleType, Object params[]) {
		return setCurrentModule(moduleType, params, true);
	}
	
	/* 
	 * Returns module by it's name in this Hashtable
	 */
	public Module getModuleForName(String moduleName) {
		try{
			Object moduleObject = modules.get(moduleName);
			if (moduleObject != null) {
				return (Module)moduleObject;
			}
			
			// Modules here are keyed by class name, while getModule uses the numeric type as a
			// string; both share one table.
			Class moduleClass = Class.forName(moduleName);
			moduleObject = moduleClass.newInstance();
					
			if (!(moduleObject instanceof Module)) {
				return null;
			}
			Module module = (Module)moduleObject;
			modules.put(moduleName, module);
			return module;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	// Renders
	public void paint( Graphics g ) {
		try {
			if (dontRepaint) {
				return;
			}
			paint1(g);
		} catch (Exception e) {
			// Just keep going
		}
	}
	
	public void paint1( Graphics g ) {
		realScreenW = getWidth();
		realScreenH = getHeight();		
		try {
			// Delegate rendering to currentModule
			if (currentModule != null) {
				currentModule.paint(g);
			
			} else if (destroingModule) {
				// Clear the screen while a module is being destroyed
				g.setColor(BACK_COLOR_WHEN_CANVAS_SWITCHES); // BLACK
				g.setClip(0, 0, realScreenW, realScreenH);
				g.fillRect(0, 0, realScreenW, realScreenH);
			}
        } catch (Exception e) {
        	// Just keep going
        }
	}
	
	
	/*
	 * Fonts methods
	 */

	/**
	 * Method getting the images for certain font
	 */
	public void loadFont(Image[] images, byte[] data, byte fontIndex, boolean common) {
		DataInputStream descdis = null;
		try {
			descdis = new DataInputStream(new ByteArrayInputStream(data));

//			Fill in the Images array
			if (common) {
				fontsImages[fontIndex] = images;
				fontsHeights[fontIndex] = descdis.readByte();
				fontsBaselines[fontIndex] = descdis.readByte();
				// Descriptor layout: signed height byte, signed baseline byte, unsigned letter
				// count (at most 255), then one long per letter.
				int quantity = descdis.readUnsignedByte();
//				 fill in the special characters array
				fontsLetters[fontIndex] = new long[quantity];
				for (int i = 0; i < quantity; i++) {
					fontsLetters[fontIndex][i] = descdis.readLong();
				}
			} else {
				fontsImagesLocale[fontIndex] = images;
				// Locale fonts keep the common font's height and baseline, so they must be loaded
				// into an index the common loader already filled.
				descdis.readByte();
				descdis.readByte();
				int quantity = descdis.readUnsignedByte();
//				 fill in the special characters array
				fontsLettersLocale[fontIndex] = new long[quantity];
				for (int i = 0; i < quantity; i++) {
					fontsLettersLocale[fontIndex][i] = descdis.readLong();
				}
			}
		} catch (java.io.IOException ex) {
			// Just keep going
		}
		finally {
			try {
				if (descdis != null) {
					descdis.close();
				}
			}
			catch (java.io.IOException e) {
			}
		}

	}

	/**
	 * Method for getting font images and metaData
	 * @param imagesIndexes - their indexes in GF
	 * @param rawIndex - data raw index in GF
	 * @param font - index of the font to fill
	 */
	public void loadFont(int[] imagesIndexes, int rawIndex, byte font) {
		// Load font images
		Image[] images = new Image[imagesIndexes.length];
		for (int i = 0; i < imagesIndexes.length; i++) {
			images[i] = (Image)getResource(imagesIndexes[i], false);
		}

		// Load metaData for font
		byte[] fontDescriptor = (byte[]) getResource(rawIndex, false);
		if (fontDescriptor == null) {
			return;
		}
		loadFont(images, fontDescriptor, font, false);
	}


	public byte loadFont(int[] imagesIndexes, int rawIndex) {
		// Indexes start at 1 because 0 is SYSTEM_FONT; cleanFonts resets the counter.
		byte resultIndex = lastFontIndex;

		// Load font images
		Image[] images = new Image[imagesIndexes.length];
		for (int i = 0; i < imagesIndexes.length; i++) {
			images[i] = (Image) getResource(imagesIndexes[i], true);
		}

		// Load metaData for font
		byte[] fontDescriptor = (byte[])getResource(rawIndex, true);
		loadFont(images, fontDescriptor, resultIndex, true);

		lastFontIndex++;
		return resultIndex;
	}

	/**
	 * Binary search over the top 16 bits; the letters must be sorted ascending by char code with
	 * no duplicates.
	 */
	private int getIndex(char c, byte fontIndex, long[][] letters) {
		if (letters[fontIndex] == null) {
			return -1;
		}

		// binary search by char code
		int low = 0;
		int hi = letters[fontIndex].length - 1;

		char lowChar = (char)(letters[fontIndex][low] >> 48);
		char hiChar = (char)(letters[fontIndex][hi] >> 48);
		if (c < lowChar || c > hiChar) {
			return -1;			// char can't be found
		}

		// The loop's midpoint never reaches hi, so the last letter is checked here.
		if (hiChar == c) {
			return hi;			// c is last char
		}

		int current = hi / 2;
		while ((char)(letters[fontIndex][current] >> 48) != c) {
			if ((char)(letters[fontIndex][current] >> 48) > c) {
				hi = current;
			}
			else {
				low = current;
			}
			current = (low + hi) / 2;

			if (hi - low <= 1
					&& (char)(letters[fontIndex][hi] >> 48) != c
					&& (char)(letters[fontIndex][low] >> 48) != c) {
				return -1;
			}
		}
		return current;
	}

	/**
	 * Method rendering string using Image font
	 * @param g - graphics
	 * @param fontIndex - font to render with
	 * @param imageId - imageId to render with
	 * @param strInp - string to draw
	 * @param iX - x coordinate
	 * @param iY - y coordinate
	 * @param pos Position of coordinates relatively string
	 * @param clipX - x coordinate of clip region to render
	 * @param clipY - y coordinate of clip region to render
	 * @param clipW - width of clip region to render
	 * @param clipH - height of clip region to render
	 */
	public void drawString(Graphics g, byte fontIndex, byte imageId,
			String strInp, int iX, int iY, int pos,
			int clipX, int clipY, int clipW, int clipH) {
		// BOTTOM shifts by the full height, BASELINE by the baseline, VCENTER by half the height,
		// e.g. 6 for height 13.
		if ((pos & Graphics.BOTTOM) != 0) {
			iY -= fontsHeights[fontIndex];
		} else if ((pos & Graphics.BASELINE) != 0) {
			iY -= fontsBaselines[fontIndex];
		} else if ((pos & Graphics.VCENTER) != 0) {
			iY -= fontsHeights[fontIndex] / 2;
		}
		if ((pos & Graphics.RIGHT) != 0) {
			iX -= getStringWidth(strInp, fontIndex);
		} else if ((pos & Graphics.HCENTER) != 0) {
			iX -= getStringWidth(strInp, fontIndex) / 2;
		}

		if (fontIndex == SYSTEM_FONT) {
			g.setClip(clipX, clipY, clipW, clipH);
			g.drawString(strInp, iX, iY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		int iStrLngth = strInp.length();
		int x, y;
		long letter;
		int charW, charH, charDy;
		char c;
		int iCharSpace = 0;
		int index;
		for (int i=0; i<iStrLngth; i++) {
			x = iX + iCharSpace;
			c = strInp.charAt(i);

			// Must run right before fontsLettersCurrent is read, because getIndexOfChar sets which
			// table the index belongs to.
			index = getIndexOfChar(c, fontIndex);
			if (index != -1) {
				// Each letter is a packed long: bits 48-63 char code, 40-47 x and 32-39 y of the
				// glyph in the image, 24-31 width, 16-23 height, 8-15 signed extra spacing, 0-7
				// signed vertical shift.
				letter = fontsLettersCurrent[fontIndex][index];
				charW = (int)((letter >> 24) & 0xFF);
				charH = (int)((letter >> 16) & 0xFF);
				charDy = (byte)((letter) & 0xFF);
				// With height 12, baseline 10, charH 9 and charDy 0, y = iY - 9 + 0 + 10 - 2 = iY
				// - 1.
				y = iY - charH + charDy + fontsBaselines[fontIndex] - (fontsHeights[fontIndex] - fontsBaselines[fontIndex]);

				// The clip is cut to the glyph cell and the whole image is drawn offset, so only
				// this letter shows.
				g.setClip(x, y, charW, charH);
				if (fontsLettersCurrent == fontsLetters) {
					g.drawImage(fontsImages[fontIndex][imageId],
								x - (int)((letter >> 40) & 0xFF),
								y - (int)((letter >> 32) & 0xFF),
								Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(fontsImagesLocale[fontIndex][imageId],
								x - (int)((letter >> 40) & 0xFF),
								y - (int)((letter >> 32) & 0xFF),
								Graphics.TOP | Graphics.LEFT);
				}
				// Letters with no glyph are skipped without advancing x, matching the zero width
				// charWidth gives them.
				iCharSpace += charW + (byte)((letter >> 8) & 0xFF) + ADDITIONAL_LETTER_SPACING;
			}
		}
		// Restores the caller's clip after per-letter clipping.
		g.setClip(clipX, clipY, clipW, clipH);
	}


	/**
	 * Return the width which the string will take in rendering
	 */
	public int getStringWidth(String strInp, byte fontIndex) {
		if (fontIndex == SYSTEM_FONT) {
			return systemFontFont.stringWidth(strInp);
		}
		int iStrLngth = strInp.length();
		int strWidth = 0;
		for (int i=0; i<iStrLngth; i++) {
			strWidth += charWidth(strInp.charAt(i), fontIndex);
		}
		return strWidth;
	}

	/**
	 * The locale table is searched before the common one, so locale glyphs win; if both miss, c -
	 * 32 is tried, e.g. 'a' (97) falls back to 'A' (65).
	 */
	private int getIndexOfChar(char c, byte fontIndex) {
		fontsLettersCurrent = fontsLetters;
		int index = getIndex(c, fontIndex, fontsLettersLocale);
		if (index == -1) {
			index = getIndex(c, fontIndex, fontsLetters);
			if (index == -1) {
				c -= 32;
				index = getIndex(c, fontIndex, fontsLettersLocale);
				if (index == -1) {
					index = getIndex(c, fontIndex, fontsLetters);
				} else {
					fontsLettersCurrent = fontsLettersLocale;
				}
			}
		} else {
			fontsLettersCurrent = fontsLettersLocale;
		}
		return index;
	}

	private int charWidth(char c, byte fontIndex) {
		if (fontIndex == SYSTEM_FONT) {
			return systemFontFont.charWidth(c);
		}
		int index = getIndexOfChar(c, fontIndex);

		if (index == -1) {
			return 0;
		}

		long letter = fontsLettersCurrent[fontIndex][index];
		// Advance = glyph width plus the signed spacing byte, e.g. width 7 and spacing -1 give 6.
		return (int)((letter >> 24) & 0xFF) + (byte)((letter >> 8) & 0xFF) + ADDITIONAL_LETTER_SPACING;
	}

	
	public String[] divideBreaker(String readedString, int viewportWidth, byte fontIndex) {
		Vector strings = splitByString(readedString, '\n');

		final char WHITESPACE = ' ';
		final int whitespaceWidth = charWidth(WHITESPACE, fontIndex);

		int stringIndex = 0;
		while (stringIndex < strings.size()) {
			String s = (String)strings.elementAt(stringIndex);
			if (getStringWidth(s, fontIndex) <= viewportWidth) {
				stringIndex++;
				continue;
			}
			// The too-wide line is replaced in place by its pieces, and stringIndex moves past
			// them so they are not checked again.
			strings.removeElementAt(stringIndex);

			// what is expecting between 2 breaks
			int substringStart = 0;
			int substringEnd = 0;
			int substringWidth = 0;
			int stringLength = s.length();
			int currentEnd;
			// Greedy word wrap: each placed word adds its width plus one space, and a full line is
			// inserted before the word that overflows it.
			for (int currentStart = 0; currentStart < stringLength; currentStart = currentEnd + 1) {
				currentEnd = s.indexOf(WHITESPACE, currentStart);
				if (currentEnd == -1) {
					currentEnd = s.length();
				}
				int currentWidth = getStringWidth(s.substring(currentStart, currentEnd), fontIndex);

				if (substringWidth + whitespaceWidth + currentWidth > viewportWidth) {
					if (substringEnd > substringStart) {
						strings.insertElementAt(s.substring(substringStart, substringEnd), stringIndex);
						stringIndex++;
					}
					
					substringWidth = currentWidth;
					substringStart = substringEnd + 1;
					substringEnd = currentEnd;
					// A single word wider than the viewport is cut at the last character that
					// still fits.
					if (currentWidth > viewportWidth) {
						currentEnd = currentStart + 1;
						while (currentEnd < substringEnd - 1) {
							int tempWidth = getStringWidth(s.substring(currentStart, currentEnd), fontIndex);
							if (tempWidth > viewportWidth) {
								break;
							}
							currentEnd++;
						}
						currentEnd--;

						strings.insertElementAt(s.substring(currentStart, currentEnd), stringIndex);
						stringIndex++;
						substringStart = currentEnd;
						substringWidth = getStringWidth(s.substring(substringStart, substringEnd), fontIndex);
					}
				} else {
					substringEnd = currentEnd;
					substringWidth += currentWidth + whitespaceWidth;
				}
			}
			if (substringStart < stringLength) {
				strings.insertElementAt(s.substring(substringStart, substringEnd), stringIndex);
				stringIndex++;
			}
		}
	
		return vectorToArray(strings);
	}

	/**
	 * Redirects to web page
	 * @param url - url of web page to redirect
	 * @throws Throwable if opening the URL fails
     */
	public void goToUrl(String url) throws Throwable {		
		// Frees memory and pauses one second before handing off to the platform.
		System.gc();
		
		// Short pause before opening the URL
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		
		// terminateApp runs whether or not opening the URL throws; the error is still passed to
		// the caller.
		try {
			parent.connectBuyURI(url);
		} catch (Throwable t1) {
			throw t1;
		} finally {
			parent.terminateApp();
		}
	}
	
	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerPressedFlag = true;
	}

	protected void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDraggedFlag = true;
	}

	/*
	 * Commands methods
	 */
	public void addCommand(Command cmd) {
		super.addCommand(cmd);
	}

	public void removeCommand(Command cmd) {
		// Commands are removed only after some module has chosen a displayable.
		if (currentDisplayable != null) {
			super.removeCommand(cmd);
		}
	}

	/*
	 * Destroys a module, then returns to the game canvas or terminates the app
	 */
	public void destroyModule(int moduleIndex, boolean removeModule) {
		Module module;
		if (removeModule) {
			module = (Module) modules.remove("" + moduleIndex);
		} else {
			module = (Module) modules.get("" + moduleIndex);
		}

		if (module != null) {
			// Cleared before destroy() so paint1 cannot call into a module being torn down.
			if (currentModule == module) {
				currentModule = null;
			}

			module.destroy();

			if (module.needPaint()) {
				
				// Clear the screen once while destroying
				destroingModule = true;
				repaint();
				serviceRepaints();
				destroingModule = false;
			}
		}
		// Without a remembered game screen there is nothing to return to, so the app ends.
		if (gameCanvas != null) {			
			parent.getDisplay().setCurrent(gameCanvas);
		} else {			
			parent.terminateApp();
		}
	}

	// Switches the current displayable
	public void setCurrentDisplayable(Displayable d) {
		// Full-screen mode is applied again each time this canvas is shown.
		if (d == GameStore.this) {
			setFullScreenMode(true);
		}
		parent.getDisplay().setCurrent(d);
	}

	// Handle command check on MIDP
	public void commandAction(Command cmd, Displayable d) {
		if (currentModule != null) {
			currentModule.commandAction(cmd);
		}
	}
	
	/**
	 * Gets a service object to call service methods from not active module.
	 * Restores module state from hashtable
	 * Does not initiate the module
	 */
	public Module getModule(int moduleType) {
		Module module = (Module)modules.get("" + moduleType);
		if (module != null) {			
			return module;
		}

		Object o = null;

		// Create module itself using its' type
		switch (moduleType) {			
			case IGamesStore.MOREGAMES_MODULE:
				o = new MoreGamesModule();
				break;
			
			case IGamesStore.HISCORES_MODULE:
				o = new HiScoresModule();
				break;
			case IGamesStore.SMSSENDER_MODULE:
				o = new SMSSenderModule();
				break;
			default:
				o = null;
		}
		
		// Initiate module
		if (o != null && o instanceof Module) {
			modules.put("" + moduleType, o);
			return (Module)o;
		}
		return null;
	}
	
	public boolean isModuleEnabled(int moduleType) {
		Module module = getModule(moduleType);
		if (module == null) {
			return false;
		}
		return module.isEnabled();
	}
	
	public int getOperationResult(int moduleType) {
		Module module = getModule(moduleType);
		if (module == null) {
			// -100 signals that the module type is unknown.
			return -100;
		}

		return module.getOperationResult();
	}
	
	public String getString(int moduleType, int index) {
		Module module = getModule(moduleType);
		if (module == null) {
			return null;
		}

		return module.getString(index);
	}

	/*
	 * Static stuff
	 */
	
	 // Get the specified object from resources
	 public static Object getResource(int resID, String resourceFileName, String lang) {
		 InputStream is = (new String()).getClass().getResourceAsStream(resourceFileName);
		 if (is == null) {
			 return null;
		 }
		 DataInputStream dis = new DataInputStream(is);
		 try {
			 String language = (String) readObject(dis);
			 // Language blocks are skipped whole by their int length; a missing language ends the
			 // same way, in null.
			 while (!language.equals(lang)) {
				 int length = dis.readInt();
				 dis.skipBytes(length);
				 language = (String) readObject(dis);
			 }
			 int length = dis.readInt();

			 int key = dis.readInt();
			 
			 // Each entry is int key, type byte, int length, payload; a missing resID reads to end
			 // of stream, which throws and yields null.
			 while (key != resID) {
				 dis.skipBytes(1);
				 length = dis.readInt();
				 dis.skipBytes(length);
				 key = dis.readInt();
			 }
			 return readObject(dis);
		 } catch(IOException e) {
			 return null;
		 } finally {
			 try {
				 if (is != null) {
					 is.close();
				 }
				 is = null;
			 } catch (IOException e) {}
		 }
	 }
	

	 // Get the specified object from resources
	 public static Object getResource(int resID, boolean common) {
		// A common resource lives in name.ext, a localized one in name_lang.ext, with "en" when
		// lang is unset.
		String resourceFileName = common ? (resourcesFileName + "." + resourcesFileExt) : (resourcesFileName + "_" + (lang != null ? lang : "en") + "." + resourcesFileExt);
		InputStream is = (new String()).getClass().getResourceAsStream(resourceFileName);
		if (is == null) {
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		try {
			int key = dis.readInt();
			int length = 0;
			while (key != resID) {
				dis.skipBytes(1);
				length = dis.readInt();
				dis.skipBytes(length);
				key = dis.readInt();
			}
			return readObject(dis);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			} catch (IOException e) {
			}
		}
	}


	/*
	 * Reads a typed object: 0 - string, 1 - image, 2 - raw bytes, 3 - array of objects
	 */
	private static Object readObject(DataInputStream dis) throws IOException {
		try {
			byte type = dis.readByte();
			if (type == TYPE_STRING) {
				// skip the extra length field before the UTF string
				dis.readUnsignedShort();
				return dis.readUTF();
			}

			int length = dis.readInt();
			if (type == TYPE_STRING || type == TYPE_IMAGE || type == TYPE_RAW) {
				byte[] data = new byte[length];
				dis.readFully(data);
				if (type == TYPE_STRING) {
					return new String(data, 0, length, STRING_ENCODING);
				} else if (type == TYPE_IMAGE) {
					Image image = null;
					try {
						image = Image.createImage(data, 0, length);
					} catch (Exception e) {
						// A failed decode yields null; the trace is printed only for payloads
						// longer than one byte.
						if (data.length > 1) {
							e.printStackTrace();
						}
					}
					return image;
				} else if (type == TYPE_RAW) {
					return data;
				}
			} else if (type == TYPE_ARRAY) {
				int arraySize = dis.readInt();
				Object[] array = new Object[arraySize];
				for (int i = 0; i < arraySize; i++) {
					array[i] = readObject(dis);
				}
				return array;
			}
		} catch(Error e) {
			e.printStackTrace();
		}
		System.out.println("readObject(), return null");
		return null;
	}

	
	/*
	 * Splits given string using delimeter, returns result as vector 
	 */
	public static Vector splitByString(String s, char splitParam) {
		Vector vector = new Vector();
		if (s == null) {
			return vector;
		}

		int p = 0;
		while (true) {
			int newP = s.indexOf(splitParam, p);
			if (newP < 0) {
				break;
			}

			// Empty parts between adjacent delimiters are kept, a trailing delimiter adds no empty
			// part and only the last part is trimmed: "a\n\nb " gives "a", "", "b".
			String splitPart = s.substring(p, newP);
			vector.addElement(splitPart);
			p = newP + 1;
		}
		if (p < s.length()) {
			vector.addElement(s.substring(p).trim());
		}
		return vector;
	}
    
	public static String[] vectorToArray(Vector vector) {
		String[] resultArray = new String[vector.size()];
		vector.copyInto(resultArray);
		// clear vector
		vector.removeAllElements();
		vector = null;
		return resultArray;
	}

	/*
	 * Returns true, if given moduleIndex module is running
	 */
	public boolean isModuleRunning(int moduleIndex) {
		if (currentModule == null || currentModuleIndex != moduleIndex) {
			return false;
		}

		return true;
	}

	public void cleanFonts() {
		if (fontsImages != null) {
			for (int i = 0; i < fontsImages.length; i++) {
				fontsImages[i] = null;
			}
		}
		if (fontsImagesLocale != null) {
			for (int i = 0; i < fontsImagesLocale.length; i++) {
				fontsImagesLocale[i] = null;
			}
		}
		if (fontsLetters != null) {
			for (int i = 0; i < fontsLetters.length; i++) {
				fontsLetters[i] = null;
			}
		}
		if (fontsLettersLocale != null) {
			for (int i = 0; i < fontsLettersLocale.length; i++) {
				fontsLettersLocale[i] = null;
			}
		}
		lastFontIndex = 1;
	}

	public boolean isPainted() {
		if (currentModule != null && currentModule.needPaint()) {
			return true;
		}

		return dontRepaint;
	}

	public String getFromJad(Object jadKey) {
		String key = (String)jadKey;
		if (key != null && key.length() > 0) {
			String result = parent.getJadAttribute(key);
			if (result != null && result.length() > 0) {
				return result;
			}
			// An empty attribute value is reported the same as a missing one.
			return null;
		} else {
			return null;
		}
	}
}
