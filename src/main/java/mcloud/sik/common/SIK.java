/*
 * Runs a full-screen canvas that hosts pluggable modules, draws text with bitmap fonts, reads
 * packed resources and stores strings in the record store. A background loop started by the
 * constructor calls the current module's cycle, hands it the key and pointer events buffered by
 * the input callbacks, then repaints about every 100 ms. Modules are created on demand, cached in
 * one table keyed by id string or class name, and made current by setCurrentModule, which also
 * chooses whether this canvas or the earlier screen is shown. Font tables filled by loadFont are
 * read by drawString, getStringWidth and divideBreaker through a shared lookup.
 */
package mcloud.sik.common;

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
import javax.microedition.rms.RecordStore;

import mcloud.sik.hiscores.HiScoresModule;
import mcloud.sik.smssender.SMSSenderModule;

public class SIK extends Canvas implements Runnable, Resources, Params, CommandListener {
	private IHardware hardware = null;

	public IHardware getHardware() {
		return hardware;
	}

	public void setHardware(IHardware hardware) {
		this.hardware = hardware;
	}
	
	public void setSikUser(ISIKUser sikUser) {
		this.sikUser = sikUser;
	}

	/**
	 * Record store names are built from this prefix, RANDOM_NUMBER and the caller's name suffix,
	 * so "a.b.Scores" opens "SIKRS34249Scores".
	 */
	private static final String SIK_RECORD_STORE = "SIKRS";
	private final int RANDOM_NUMBER = 34249;
	/**
	 * Each store holds its one string in this record; the first addRecord in an empty store is
	 * given id 1 by the record store API.
	 */
	private final byte RECORD_ID = 1;
	
	/**
	 * Language code used for localized resource files; when null, getResource(id, false) falls
	 * back to "en".
	 */
	public static  String lang;
	/**
	 * Set by the constructor to the resource path without its extension, "/hgs_resources", with
	 * resourcesFileExt "bin".
	 */
	public static  String resourcesFileName;
    public static String resourcesFileExt;
	public static final String common = "common";
	
	/**
	 * Frame loop on its own thread; the event callbacks only set flags and values, and each pass
	 * hands the latest ones to the module, so several presses within one frame reach it as one.
	 */
	public void run() {
		while (isRunning) {
			try {
				long start = System.currentTimeMillis();

                // Size is refreshed every frame so modules see the current canvas size even after
                // a rotation or mode change.
                realScreenW = getWidth();
				realScreenH = getHeight();

				if (currentModule != null) {
					currentModule.cycle();
				}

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

				// isRunning is checked again because cycle or an event handler may have cleared it
				// during this pass.
				if (isRunning) {
					if (isShown()) {
						repaint(); // Вся работа с визуальными компонентами
					}
					long end = System.currentTimeMillis();
					try {
						// Keeps a 100 ms frame: a pass that took 30 ms sleeps 70 ms; one that took
						// 100 ms or more only yields.
						if (end - start < 100) {
							Thread.sleep(100 - (end - start));
						} else {
							Thread.yield();
						}
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Tells whether key appears as a whole entry in a comma-separated list. For keyCodes "-4,54":
	 * key "-4" matches the prefix "-4,", and key "54" matches because ",54" starts at 5-2-1 = 2,
	 * the list's tail; "5" matches none of the four tests.
	 */
	public static boolean isKey(String keyCodes, String key) {
		// A null or blank list never matches.
		if (keyCodes==null || keyCodes.trim().equals("")) {
			return false;
		}

		return (keyCodes.equals(key))
			   ||
			   (keyCodes.indexOf(key + ",") == 0)
			   ||
			   (keyCodes.indexOf("," + key + ",") != -1)
			   ||
			   ((keyCodes.length() > key.length()) && (keyCodes.indexOf("," + key) == keyCodes.length() - key.length() - 1));
	}

	private boolean destroingModule = false;

	// служебные переменные, необходимые для работы с экранным интерфейсом
	private Displayable gameCanvas;

	/**
	 * Set by setCurrentModule to this canvas or to the previous screen; removeCommand acts only
	 * once it is set.
	 */
	private Displayable currentDisplayable; // Пока активен другой Displayable он будет в центре внимания

	// служебные переменные, необходимые при обработке внешних воздействий (нажатия кнопок, перья в телефоне)
	private boolean keyPressedFlag = false;
	private boolean keyRepeatedFlag = false;
	private boolean keyReleasedFlag = false;
	private boolean pointerPressedFlag = false;
	private boolean pointerDraggedFlag = false;
	private int keyPressed;
	private int pointerX;
	private int pointerY;

	/**
	 * Time of the last keyPressed, used by keyRepeated to ignore repeats in the first 200 ms.
	 */
	private long keyPressedTime = 0;

	/**
	 * Repeats are mapped like presses but raise their own flag, so the loop calls the module's
	 * keyRepeated rather than keyPressed.
	 */
	public void keyRepeated(int key) {
		if (System.currentTimeMillis() - keyPressedTime > 200) {
			keyPressed = defineKey(key);
		    keyRepeatedFlag = true;
		}
	}

	// коды нажатых клавиш
	public static final int SK_OK = 1;
	public static final int SK_CANCEL = 2;
	public static final int KEY_RIGHT = 3;
	public static final int KEY_LEFT = 4;
	public static final int KEY_UP = 5;
	public static final int KEY_DOWN = 6;
	public static final int KEY_SELECT = 7;
	public static final int KEY_BACK = 8;

	/**
	 * Turns a device key code into a logical one by matching its decimal text against lists: -6
	 * and -5 or 53 give SK_OK, -7 gives SK_CANCEL, and -1/50, -2/56, -3/52, -4/54 give up, down,
	 * left and right. Codes in none of the lists pass through unchanged.
	 */
	public int defineKey(int key) {
		String strKey = key+"";
		if (isKey("-7", strKey)) {
			key = SK_CANCEL;
		} else if (isKey("-6", strKey)) {
			key = SK_OK;
		} else if (isKey("-4,54", strKey)) {
			key = KEY_RIGHT;
		} else if (isKey("-3,52", strKey)) {
			key = KEY_LEFT;
		} else if (isKey("-1,50", strKey)) {
			key = KEY_UP;
		} else if (isKey("-2,56", strKey)) {
			key = KEY_DOWN;
		} else if (isKey("-5,53", strKey)) {
			key = SK_OK;
		} else if (isKey("", strKey)) {
			key = SK_CANCEL;
		} else if (isKey("48", strKey)) {
			key = 48;
		}
		switch (key){
		case '2': key = KEY_UP; break;
		case '4': key = KEY_LEFT; break;
		case '5': key = SK_OK; break;
		case '6': key = KEY_RIGHT; break;
		case '8': key = KEY_DOWN; break;
		}
		return key;
	}
						   
	/**
	 * Called on the UI thread; the loop thread reads keyPressed and the flag on its next pass.
	 */
	public void keyPressed(int key) {
		keyPressedTime = System.currentTimeMillis();
	    keyPressed = defineKey(key);
		keyPressedFlag = true;
		keyReleasedFlag = false;
	}
	
	public void keyReleased(int key) {
		if (keyReleasedFlag) {
			keyPressed = defineKey(key);
			keyPressedFlag = true;
			keyReleasedFlag = true;
		}
	}

	public ISIKUser sikUser;

	/**
	 * The single instance is built when the class loads, so its constructor and the frame thread
	 * it starts run then.
	 */
	public static final SIK instance = new SIK();
	private Image backBufferImg;

	/**
	 * Holds modules made by getModule under their id string ("1") and those made by
	 * getModuleForName under their class name.
	 */
	private final Hashtable modules = new Hashtable(); // ключ - индекс модуля строкой или имя класса
	private Module currentModule;
	/**
	 * -1 while no module has been made current; isModuleRunning compares against it.
	 */
	public int currentModuleIndex = -1;

	public boolean isRunning = true;

	/**
	 * When true, paint draws nothing and isPainted reports true.
	 */
	public boolean dontRepaint = false;

	public int realScreenW;
	public int realScreenH;

	public final static byte SYSTEM_FONT = 0;
	private Font systemFontFont;

	/**
	 * Indexed by font index; slot 0 holds the system font's metrics, set in the constructor.
	 */
	public int[] fontsHeights;
	public int[] fontsBaselines;
	
	private Image[][] fontsImages;
	private Image[][] fontsImagesLocale;
	
	/**
	 * Each long packs one glyph: the char in bits 48-63, source x and y in 40-47 and 32-39, width
	 * and height in 24-31 and 16-23, and signed x and y offsets in 8-15 and 0-7. Entries must be
	 * sorted by char for getIndex.
	 */
	private long[][] fontsLetters; // <-----Array[index of font][Array[index of letter] = long(char, src_x, src_y, width, height, x_distance, y_distance)>
	private long[][] fontsLettersLocale; // <-----Array[index of font][Array[index of letter] = long(char, src_x, src_y, width, height, x_distance, y_distance)>

	/**
	 * Points at fontsLetters or fontsLettersLocale, whichever the latest getIndexOfChar lookup
	 * found the glyph in; callers read it right after that call.
	 */
	private long[][] fontsLettersCurrent; // <-----Array[index of font][Array[index of letter] = long(char, src_x, src_y, width, height, x_distance, y_distance)>

	/**
	 * Next free font slot handed out by loadFont; clearLastFont and cleanFonts move it back.
	 */
	private byte lastFontIndex = 1; // 0 - SYSTEM_FONT

	private final int ADDITIONAL_LETTER_SPACING = 0;

	private final int MAX_FONTS = 10;

	public static String debugOut = null;

	/**
	 * Any exception from a module's drawing is swallowed so a frame is simply skipped.
	 */
	public void paint(Graphics g) {
		try {
			if (dontRepaint){
				return;
			}
		    paint1(g);
		} catch (Exception ignored) {}
	}

	private void paint1(Graphics g) {
		realScreenW = getWidth();
		realScreenH = getHeight();
		try {
			if (currentModule != null) {
				currentModule.paint(g);
			}
		} catch (Exception e) {}
	}

	public Command[] commands;
	public final int MAX_COMMANDS = 10;
	
	/**
	 * Fills one font slot from a description: a height byte, a baseline byte, an unsigned glyph
	 * count, then one packed long per glyph. A locale font reads past height and baseline without
	 * storing them, so the slot keeps the default font's metrics. A truncated description stops
	 * quietly with the glyphs read so far.
	 */
	public void loadFont(Image[] images, byte[] description, byte index, boolean isDefault) {
		DataInputStream descdis = null;
		try {
		    descdis = new DataInputStream(new ByteArrayInputStream(description));

		    if (isDefault) {
				fontsImages[index] = images;
				fontsHeights[index] = descdis.readByte();
				fontsBaselines[index] = descdis.readByte();

				int quantity = descdis.readUnsignedByte();
				fontsLetters[index] = new long[quantity];
	
				for (int i = 0; i < quantity; i++) {
					fontsLetters[index][i] = descdis.readLong(); // long(char, src_x, src_y, width, height, x_distance, y_distance)
				}
		    } else {
				fontsImagesLocale[index] = images;
				descdis.readByte();
				descdis.readByte();

				int quantity = descdis.readUnsignedByte();
				fontsLettersLocale[index] = new long[quantity];
	
				for (int i = 0; i < quantity; i++) {
					fontsLettersLocale[index][i] = descdis.readLong(); // long(char, src_x, src_y, width, height, x_distance, y_distance)
				}
		    }
	    } catch(IOException ex) {}
		finally {
			try {
				if (descdis != null) {
					descdis.close();
				}
			} catch (IOException ignored) {
			}
		}		
	}
	
	/**
	 * Loads a localized glyph set from the language file into an existing slot; if the description
	 * resource is missing the slot is left as it was.
	 */
	public void loadFont(int[] imagesResources, int fontDescription, byte index) {
		Image[] images = new Image[imagesResources.length];
		for (int i = 0; i < imagesResources.length; i++) {
			images[i] = (Image) getResource(imagesResources[i], false);
		}
		byte[] fontDescriptor = (byte[]) getResource(fontDescription, false);
		if (fontDescriptor == null) {
			return;
		}
		
		loadFont(images, fontDescriptor, index, false);
	}
	
	/**
	 * Loads a default font from the global resource file into the next free slot and returns that
	 * slot. Slot 0 is the system font, so the first call after startup or cleanFonts returns 1.
	 */
	public byte loadFont(int[] imagesResources, int fontDescription) {
		byte resultIndex = lastFontIndex;
		Image[] images = new Image[imagesResources.length];
		for (int i = 0; i < imagesResources.length; i++) {
			images[i] = (Image) getResource(imagesResources[i], true);
		}		
		byte[] fontDescriptor = (byte[]) getResource(fontDescription, true);
		
		loadFont(images, fontDescriptor, resultIndex, true);	
	    
	    lastFontIndex++;
	    return resultIndex;
	}
	
	/**
	 * Binary search for c in one font's sorted glyph table, giving its position or -1. It rejects
	 * chars outside the first and last entry and checks the last entry first, since the bisection
	 * below never reaches hi itself.
	 */
	private int getIndex(char c, byte fontIndex, long[][] fontLetters) {
		if (fontLetters[fontIndex] == null) {
			return -1;
		}
		int low = 0;
		int hi = fontLetters[fontIndex].length-1;
		
		int lowChar = (char)(fontLetters[fontIndex][low] >> 48);
		int hiChar = (char)(fontLetters[fontIndex][hi] >> 48);
		if (c < lowChar || c > hiChar) {
			return -1;
		}
		
		if (hiChar == c) {
			return hi;
		}

		int current = hi / 2;
		
		while((char)(fontLetters[fontIndex][current] >> 48) != c) {
			if ((char)(fontLetters[fontIndex][current] >> 48) > c) {
				hi = current;
			} else {
				low = current;
			}
			
			current = (low + hi) / 2;
			
		    // Stops once low and hi are neighbours and neither holds c, meaning c lies in a gap of
		    // the table.
		    if (((hi - low) <= 1) 
		    		&& 
		    	(((char)(fontLetters[fontIndex][hi] >> 48) != c) 
		    		&& 
		    	((char)(fontLetters[fontIndex][low] >> 48) != c))) {
		    	  return -1;
		    }
		}
				
		return current;
	}
	/**
	 * Draws text with the font at fontIndex and its image sheet fontImageIndex, anchored by pos
	 * like Graphics.drawString, then restores the caller's clip. Custom fonts are drawn glyph by
	 * glyph through a clip window over the sheet; chars with no glyph are skipped and take no
	 * width.
	 */
	public void drawString(Graphics g, byte fontIndex, byte fontImageIndex, String strInp, int iX, int iY, int pos, int cliX, int cliY, int cliW, int cliH) {
		// Anchors are turned into a top-left position: BASELINE lifts y by the baseline, BOTTOM by
		// the height, VCENTER by half; RIGHT and HCENTER move x by the full or half string width.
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
			g.setClip(cliX, cliY, cliW, cliH);
			g.drawString(strInp, iX, iY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		int iStrLngth = strInp.length();
		int iCharSpace = 0;

		for (int i = 0; i < iStrLngth; i++) {
			int x = iX + iCharSpace;
			
		    char c = strInp.charAt(i);
		    // This call also sets fontsLettersCurrent, which the next line and the sheet choice
		    // below depend on.
		    int index = getIndexOfChar(c, fontIndex);
		    
		    if (index == -1) {
		    	continue;
		    }
		    
		    long letter = fontsLettersCurrent[fontIndex][index];

			// преобразовать данные
			int charW = (int) ((letter >> 24) & 0xff);
			int charH = (int) ((letter >> 16) & 0xff);
			int charDy = ((byte) (letter & 0xff));

		    // Places the glyph's bottom relative to the baseline, shifted by its signed y offset.
		    // With height 12, baseline 10, a glyph 8 high and offset 0 at iY 0: 0 - 8 + 0 + 10 - 2
		    // = 0.
		    int charY = iY - charH + charDy + fontsBaselines[fontIndex] - (fontsHeights[fontIndex] - fontsBaselines[fontIndex]);
		    
			g.setClip(x, charY, charW, charH);
			// Draws the whole sheet shifted by the glyph's source position so only the glyph shows
			// through the clip.
			g.drawImage(fontsLettersCurrent == fontsLetters ? fontsImages[fontIndex][fontImageIndex] : fontsImagesLocale[fontIndex][fontImageIndex], x - ((int) ((letter >> 40) & 0xff)), charY - ((int) ((letter >> 32) & 0xff)), Graphics.TOP | Graphics.LEFT);
	
			// Advance is the glyph width plus its signed x offset, matching charWidth so measured
			// and drawn widths agree.
			iCharSpace += charW + ((byte)((letter    >>  8) & 0xff)) + ADDITIONAL_LETTER_SPACING;
		}

		g.setClip(cliX, cliY, cliW, cliH);
	}
	
	/**
	 * Sums per-char widths from charWidth; chars with no glyph add 0.
	 */
	public int getStringWidth(String str, byte type) {
		if (type == SYSTEM_FONT) {
			return systemFontFont.stringWidth(str);
		}
		
		int iStrLngth = str.length();
		int strWidth = 0;

		for (int i = 0; i < iStrLngth; i++) {
			strWidth += charWidth(str.charAt(i), type);
		}
		return strWidth;
	}
	
	/**
	 * Looks c up in the locale glyphs, then the default ones, then both again with the case
	 * flipped, and leaves fontsLettersCurrent on the table that held the match. The flip adds
	 * 'a'-'A' to an uppercase char and subtracts it from any other, so 'a' becomes 'A'.
	 */
	private int getIndexOfChar(char c, byte type) {
		fontsLettersCurrent = fontsLetters;
		int index = getIndex(c, type, fontsLettersLocale);
		
		if (index == -1) { // Символ не найден в локальных, попытаемся найти его хотя бы в общих
		    index = getIndex(c, type, fontsLetters);
			if (index == -1) { // Символ не найден даже в общих, возможно попоробовать найти такой же символ, но с измененным регистром
			    c += Character.isUpperCase(c) ? ('a' - 'A') : -('a' - 'A');
			    index = getIndex(c, type, fontsLettersLocale);
		    	if (index == -1) {
				    index = getIndex(c, type, fontsLetters);
		    	} else {
			    	fontsLettersCurrent = fontsLettersLocale;		    		
		    	}
			}
		} else {
	    	fontsLettersCurrent = fontsLettersLocale;
		}
		
		return index;
	}
	

	/**
	 * Width of one char including its signed x offset; 0 when no glyph is found.
	 */
	private int charWidth(char c, byte type) {
		if (type == SYSTEM_FONT) {
			return systemFontFont.charWidth(c);
		}
		int index = getIndexOfChar(c, type);
		if (index == -1) {
			return 0;
		}
		long letter = fontsLettersCurrent[type][index];

		int charDx = ((byte) ((letter >>  8) & 0xff));
		return (int) ((letter >> 24) & 0xff) + charDx + ADDITIONAL_LETTER_SPACING;
	}

	/**
	 * Word-wraps text into lines no wider than width. It first splits at newlines and keeps lines
	 * that fit; each too-long line is replaced in place by pieces. Every word check adds one space
	 * width, the first word included: with 5 px chars and spaces and width 50, "aaaa bbbb cccc"
	 * gives 25, then 50 for "aaaa bbbb", and "cccc" would reach 75, so it yields "aaaa bbbb" and
	 * "cccc".
	 */
	public String[] divideBreaker(String text, int width, byte type) {
		int WHITESPACE = ' ';
		int wsWidth = charWidth((char) WHITESPACE, type);
		
		Vector tmpVec = splitByString(text, '\n');
		
		// i only advances past lines that fit or pieces just inserted, so inserted pieces are
		// never split again.
		for (int i = 0; i < tmpVec.size(); ) {
			String tmpStr = (String) tmpVec.elementAt(i);

			if (getStringWidth(tmpStr, type) <= width) {
				i++;
				continue;
			}

			// The long line is removed so its pieces can be inserted at the same position.
			tmpVec.removeElementAt(i);

			int tmpWidth = 0;
			int nextSpPos;
			int lastCut = 0;
			int cutEnd = 0;
			int nextWidth;

			int tmpStrLen = tmpStr.length();
			for (int spPos = 0; spPos < tmpStrLen; spPos = nextSpPos + 1) {
				nextSpPos = tmpStr.indexOf(WHITESPACE, spPos);

				if (nextSpPos == -1) {
					nextSpPos = tmpStr.length();
				}

				nextWidth = getStringWidth(tmpStr.substring(spPos, nextSpPos), type);

				if (tmpWidth + wsWidth + nextWidth > width) {
					if (cutEnd > lastCut) {
						tmpVec.insertElementAt(tmpStr.substring(lastCut, cutEnd), i);
						i++;
					}
					
					tmpWidth = nextWidth;
					// The next line starts after the space that ended the last piece.
					lastCut = cutEnd + 1;
					cutEnd = nextSpPos;
					
					// A word wider than a whole line is cut letter by letter into a piece of its
					// own, and scanning resumes where the cut ended.
					if (nextWidth > width) { // Слово не влезает в текущую строку
						int letterPos = spPos + 1;
						// прорубаемся к следующей букве, пока буквы вмещаются
						while (letterPos < cutEnd - 1 && getStringWidth(tmpStr.substring(spPos, letterPos), type) <= width) {
							letterPos++;
						}
						letterPos--;
						
						// Добавляем все влезшие буквы в отдельный элемент
						tmpVec.insertElementAt(tmpStr.substring(spPos, letterPos), i);
						i++;
						lastCut = letterPos;
						nextSpPos = letterPos;
						
						tmpWidth = getStringWidth(tmpStr.substring(lastCut, cutEnd), type);
					}
				} else {
					cutEnd = nextSpPos;
					tmpWidth += nextWidth + wsWidth;
				}
			}

			// Adds whatever is left after the last break as the final piece.
			if (lastCut < tmpStrLen) {
				tmpVec.insertElementAt(tmpStr.substring(lastCut, cutEnd), i);
				i++;
			}
		}

		return vectorToArray(tmpVec);
	}

	/**
	 * Opens a purchase address through the host and then always ends the app, even when opening
	 * fails; a failure is rethrown only after termination was asked for.
	 */
	public void goToUrl(String url) throws Throwable {
		final String prUrl = url;
		Throwable mayBeException = null;

	    // Frees memory and waits one second before handing control to the host.
	    System.gc();
	    try {
	        Thread.sleep(1000);
	    } catch (InterruptedException ignored) {
	    }

	    try {
			sikUser.connectBuyURI( prUrl );
	    } catch (Throwable t) {
	    	mayBeException = t;
	    } finally {
		    sikUser.terminateApp();
	    }
	    if (mayBeException != null) {
	    	throw mayBeException;
	    }
	}

	/**
	 * Splits the resource path once at its last dot so getResource can build both the global name
	 * and the per-language name "/hgs_resources_xx.bin".
	 */
	private SIK() {
		int dotIndex = "/hgs_resources.bin".lastIndexOf('.');
		resourcesFileName =  "/hgs_resources.bin".substring(0, dotIndex); 
		resourcesFileExt = "/hgs_resources.bin".substring(dotIndex + 1, "/hgs_resources.bin".length()); 
		
		this.setFullScreenMode(true);
		
		fontsImages = new Image[MAX_FONTS][];
		fontsImagesLocale = new Image[MAX_FONTS][];
		
		fontsLetters = new long[MAX_FONTS][];
		fontsLettersLocale = new long[MAX_FONTS][];

		systemFontFont = Font.getDefaultFont();

		fontsHeights = new int[MAX_FONTS];
		fontsHeights[SYSTEM_FONT] = systemFontFont.getHeight();
		fontsBaselines = new int[MAX_FONTS];
		fontsBaselines[SYSTEM_FONT] = systemFontFont.getBaselinePosition();

		setCommandListener(this);
		// Starts the frame loop; it runs until isRunning turns false.
		new Thread(this).start();
	}

	/**
	 * Touch events are buffered like keys: only the latest position per frame reaches the module.
	 */
	protected void pointerPressed(int x, int y){
		this.pointerX = x;
		this.pointerY = y;
		pointerPressedFlag = true;
	}
	
	protected void pointerDragged(int x, int y){
		this.pointerX = x;
		this.pointerY = y;
		pointerDraggedFlag = true;
	}

	public void addCommand(Command cmd) {
		super.addCommand(cmd);
	}
	
	public void removeCommand(Command cmd) {
		if (currentDisplayable != null) {
			super.removeCommand(cmd);
		}
	}

	/**
	 * Destroys a module and leaves the module screen: the screen saved by the last
	 * setCurrentModule is shown again, or the app is ended if none was saved.
	 */
	public void destroyModule( int moduleId, boolean removeFromHashtable ) {
		Module module;
		if ( removeFromHashtable ) {
			module = (Module)modules.remove( "" + moduleId );
		} else {
			module = (Module)modules.get( "" + moduleId );
		}
		
		if (module != null) {
			// Clearing currentModule first stops the loop and paint from calling into a destroyed
			// module.
			if (currentModule == module) {
				currentModule = null;
			}
			module.destroy();
		}
		
	    if (gameCanvas != null) {
	    	sikUser.getDisplay().setCurrent( gameCanvas );
		} else {
	    	sikUser.terminateApp();
		}
	}

	public void setCurrentDisplayable(Displayable d) {
		if (d == this) {
			setFullScreenMode(true);
		}
		sikUser.getDisplay().setCurrent(d);
	}

	/**
	 * Every command on this canvas is passed to the current module, whichever displayable raised
	 * it.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if (currentModule != null) {
			currentModule.commandAction(cmd);
		}
	}

	/**
	 * Makes a module active. The screen shown before the call is saved so the app can go back to
	 * it. The module is initialized with params even when it is not made current: with
	 * needDestoyOldModule false the old module stays current and is not destroyed. On success the
	 * module's needPaint decides whether this canvas is brought to the front.
	 */
	public boolean setCurrentModule( int newModuleId, Object[] params, boolean needDestoyOldModule ) {
	    gameCanvas = sikUser.getDisplay().getCurrent();

		Module newModule = getModule(newModuleId);

		if ( newModule == null ) {
			return false;
		}
		// Asking for the module already current changes nothing and counts as success.
		if ( newModule == currentModule ) {
			return true;
		}
		
		if ( currentModule != null ) {
			if ( needDestoyOldModule ) {
				modules.remove( "" + currentModuleIndex );
				currentModule.destroy();
			}
		}

		modules.put( "" + newModuleId, newModule );

		boolean success = newModule.initActive( params );

		if ( needDestoyOldModule ) {
			currentModule = newModule;
			currentModuleIndex = newModuleId;	
		}
		
		if ( success ) {
			if ( newModule.needPaint() ) { // Если новый модуль захотел, чтобы SIK отрисовывался
				currentDisplayable = SIK.this;	
				// Saved again right before the switch so destroyModule returns to the screen the
				// user was on, not to this canvas.
				gameCanvas = sikUser.getDisplay().getCurrent();
		    	sikUser.getDisplay().setCurrent( SIK.this );
			} else {
				currentDisplayable = gameCanvas;	
			}
		}

		return success;
	}

	/**
	 * Finds or creates a module by class name through its no-argument constructor. A class that is
	 * not a Module, cannot be found or fails to build gives null and is not cached.
	 */
	public Module getModuleForName(String clsName) {
		try {
			Object module = modules.get( clsName );

			if ( module != null ) {
				return (Module)module;
			}

			module = Class.forName(clsName).newInstance();

			if ( !(module instanceof Module) ) {
				return null;
			}

			Module newModule = (Module)module;
			modules.put( clsName, newModule );

			return newModule;
		} catch ( ClassNotFoundException ignored ) {
		} catch ( Exception ignored ) {
		}

		return null;
	}

	public boolean startModule( int id, Object[] params ) {
		return setCurrentModule( id, params, true );
	}

	public boolean startModule( int id, int singleParam ) {
		return setCurrentModule( id, new Object[]{new Integer(singleParam)}, true );
	}

	/**
	 * Finds or creates a module by id; ids 1 and 2 make the hiscores and SMS modules, any other
	 * unknown id gives null. New modules are cached, so later calls return the same object.
	 */
	public Module getModule( int id ) {
		Module module = (Module)modules.get("" + id);

		if ( module != null ) {
			return module;
		}
		
		Object moduleObj = null;

		switch ( id ) {
			case 1: moduleObj = new HiScoresModule(); 	break;
			case 2: moduleObj = new SMSSenderModule(); 		break;
		}
		
		if ( moduleObj == null || !(moduleObj instanceof Module) ) {
			return null;
		}
		
		modules.put( "" + id, moduleObj );

		return (Module) moduleObj;
	}

	/**
	 * Creating the module just to ask it is enough; it is cached for later.
	 */
	public boolean isModuleEnabled( int moduleId ) {
		Module module = getModule( moduleId );

		if ( module == null ) {
			return false;
		}

		return module.isEnabled();
	}

	public String getString( int moduleId, int stringId ) {
		Module module = getModule( moduleId );

		if ( module == null ) {
			return null;
		}

		return module.getString( stringId );
	}

	public void informModule( int moduleId, int valueId, Object[] params ) {
		Module module = getModule( moduleId );

		if ( module != null ) {
			module.inform( valueId, params );
		}
	}

	/**
	 * Reads one object from a multi-language resource file. The file is a series of blocks, each a
	 * language name object, an int content length and the content; blocks for other languages are
	 * skipped. Inside the matching block an int count is read and ignored, then entries of int id,
	 * type byte, int length and payload are scanned until id matches. A missing file or null lang
	 * gives null.
	 */
	public static Object getResource( int id, String fileName, String lang ){
	    if (lang == null) {
	        return null;
        }


		InputStream is = "".getClass().getResourceAsStream(fileName);
		if (is == null) {
			return null;
		}

		DataInputStream dis = new DataInputStream(is);
		try {
		    String l = (String)readObject(dis);

		    // If lang is not in the file, the reads run past its end and the IOException below
		    // makes the result null.
		    while(!l.equals(lang)) {
			    // язык не совпал.
			    int length = dis.readInt();
                dis.skipBytes(length); // пропускаем содержимое
		        l = (String)readObject(dis);
		    }

		    // счетчик кол-ва ресурсов
		    dis.readInt();

		    int x = dis.readInt();
		    while (x!=id) {
		        dis.skipBytes(1); //пропускаем тип чтобы найти обьект
		        int length = dis.readInt();
                dis.skipBytes(length);
                x = dis.readInt();
		    }

		    return readObject(dis);
		} catch (IOException e) {
			return null;
		} finally{
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			} catch (IOException ignored) {

			}
		}

	}
    /**
     * Same entry scan as above over a single-language file: the global file when isGlobal,
     * otherwise the one for lang, or "en" when lang is null. An id not in the file runs off its
     * end and gives null.
     */
    public static Object getResource(int id, boolean isGlobal) {
        String str = isGlobal ?
            resourcesFileName + "." + resourcesFileExt :
            resourcesFileName + "_" + (lang==null ? "en" : lang) + "." + resourcesFileExt;

		InputStream is = "".getClass().getResourceAsStream(str);
		if (is==null) return null;

		DataInputStream dis = new DataInputStream(is);
		try {
		    int x = dis.readInt();
		    while (x!=id) {
		        dis.skipBytes(1); //пропускаем тип чтобы найти обьект
		        int length = dis.readInt();
                dis.skipBytes(length);
                x = dis.readInt();
		    }

		    return readObject(dis);
		} catch (IOException e) {
			return null;
		} finally{
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			} catch (IOException ignored) {

			}
		}
	}

	/**
	 * Reads one typed entry: 0 a string, 1 an image, 2 raw bytes, 3 an int count followed by that
	 * many nested entries; other types give null. Every type except 3 is followed by an int byte
	 * length.
	 */
	private static Object readObject(DataInputStream dis) throws IOException {
	    try {
			byte type = dis.readByte();
			
			if (type == 0) {
		        // For strings the int length is read as two big-endian shorts: the high one is
		        // dropped and the low one is the length prefix readUTF expects, so this holds only
		        // for strings under 65536 bytes.
		        dis.readUnsignedShort();
	            return dis.readUTF();
			}

		    int length = dis.readInt();

			if (type == 0 || type == 1 || type == 2) {
				byte[] data = new byte[length];
		        dis.readFully(data);
	
				if (type == 0) {
	                return new String(data, 0, length, "UTF-8");
				} else if (type == 1) {
					Image image = null;
					try {
				    	// A bad image gives null; the trace is printed only for data longer than
				    	// one byte.
				    	image = Image.createImage(data, 0, length);				
					} catch (Exception e) {
						if (data.length > 1) {
							e.printStackTrace();						
						}
					}
					return image;
				} else if (type == 2) {
			        return data;
				}
	        } else if (type == 3)
	          
	        {
	            int size = dis.readInt();
	            Object[] o = new Object[size];
	            for (int i = 0; i<size; i++)
	            {
	                o[i] = readObject(dis);
	            }
	            return o;
	        }
		} catch (Error e) {
			e.printStackTrace();
		}    
	    return null;
	}



    /**
     * Splits at each ch without a limit. Only the final piece is trimmed, and a trailing ch adds
     * no empty piece: "a\n\nb" gives "a", "", "b", while "a\n" gives just "a". Null input gives an
     * empty vector.
     */
    public static Vector splitByString ( String string, char ch ) {
		Vector v = new Vector();

		if ( string == null ) {
			return v;
		}

		int p1 = 0, p2;
		while ( ( p2 = string.indexOf( ch, p1 ) ) >= 0 ) {
			v.addElement( string.substring( p1, p2 ) );
			p1 = p2 + 1;
		}
		if ( p1 < string.length() ) {
			v.addElement( string.substring( p1 ).trim() );
		}

		return v;
	}

	/**
	 * Copies the vector's strings into an array and empties the vector passed in.
	 */
	public static String[] vectorToArray( Vector vector ) {
		String[] result = new String[ vector.size() ];

		vector.copyInto( result );
		vector.removeAllElements();
		vector = null;

		return result;
	}

	/**
	 * True only when the module is current, not merely created or cached.
	 */
	public boolean isModuleRunning( int moduleId ) {
		return currentModule != null && currentModuleIndex == moduleId;
	}
	
	/**
	 * Undoes the latest loadFont by moving the slot counter back and clearing that slot in all
	 * four tables.
	 */
	public void clearLastFont() {
		lastFontIndex--;
		if (fontsImages != null) {
			fontsImages[lastFontIndex] = null;			
		}
		if (fontsImagesLocale != null) {
			fontsImagesLocale[lastFontIndex] = null;			
		}
		if (fontsLetters != null) {
			fontsLetters[lastFontIndex] = null;			
		}
		if (fontsLettersLocale != null) {
			fontsLettersLocale[lastFontIndex] = null;			
		}
	}
	
	/**
	 * Clears every font slot, slot 0 included, and resets the next free slot to 1; the system font
	 * metrics in fontsHeights and fontsBaselines are left as set.
	 */
	public void cleanFonts() {
		if (fontsImages != null) {
			for(int i = 0; i<fontsImages.length;i++){
				fontsImages[i] = null;	
		    }
		}
		if (fontsImagesLocale != null) {
			for(int i = 0; i<fontsImagesLocale.length;i++){
				fontsImagesLocale[i] = null;	
		    }
		}
		if (fontsLetters != null) {
			for(int i = 0; i<fontsLetters.length;i++){
				fontsLetters[i] = null;	
		    }
		}
		if (fontsLettersLocale != null) {
			for(int i = 0; i<fontsLettersLocale.length;i++){
				fontsLettersLocale[i] = null;	
		    }
		}		
		
		lastFontIndex = 1;
	}

    public boolean isPainted() {
    	// Reads as (module present and wants painting) or dontRepaint.
    	return currentModule != null && currentModule.needPaint() || dontRepaint;
    }

	/**
	 * Returns the host's JAD attribute for key, with empty keys and empty values both reported as
	 * null.
	 */
	public String getFromJad(Object jadKey) {
		String key = (String)jadKey; 
		if (key != null && key.length() > 0) {
			String valueFromJad = sikUser.getJadAttribute(key);
			if (valueFromJad != null && valueFromJad.length() > 0) {
				return valueFromJad;		
			}
		}
		return null;
	}
	
	/**
	 * Returns the string stored under a name, trimmed, or null when the store cannot be opened or
	 * is empty. Only the text after the last dot of the name is used, so full class names can be
	 * passed.
	 */
	public String readDataFromRMS( String recordStoreName ) {
		String data = null;
		boolean rmsIsOpen = false;
		RecordStore recordstore = null;
		
	    int lastPointPos = recordStoreName.lastIndexOf( '.' );
	    if ( lastPointPos != -1 )
	    {
	        recordStoreName = recordStoreName.substring( lastPointPos + 1, recordStoreName.length() );
	    }
	    
		try {
			// Opening with create true makes an empty store when none exists yet.
			recordstore = RecordStore.openRecordStore(SIK_RECORD_STORE + RANDOM_NUMBER + recordStoreName, true);
			rmsIsOpen = true;
		} catch (Throwable e) {
		}

		try {
			if (rmsIsOpen && (recordstore != null) && (recordstore.getNumRecords() > 0)) {
				byte[] byteInputData = recordstore.getRecord(RECORD_ID);
				if (byteInputData != null) {
					data = new String(byteInputData).trim();
				}
			}
		} catch (Throwable e) {
		}

		// Closed in all cases, also after a failed read, so the store is not left open.
		try {
			if (recordstore != null) {
				recordstore.closeRecordStore();
			}
		} catch (Exception ignored) {
		}  
		
		return data;
	}

	/**
	 * Stores one string under a name, using the same store naming as readDataFromRMS. Every error
	 * is swallowed, so a failed write leaves no trace for the caller.
	 */
	public void writeDataToRMS( String recordStoreName, String data  ) {
		boolean rmsIsOpen = false;
		
	    int lastPointPos = recordStoreName.lastIndexOf( '.' );
	    if ( lastPointPos != -1 )
	    {
	    	recordStoreName = recordStoreName.substring( lastPointPos + 1, recordStoreName.length() );
	    }
	    
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(SIK_RECORD_STORE + RANDOM_NUMBER + recordStoreName, true);
			rmsIsOpen = true;
		} catch (Throwable e) {
		}

		if (rmsIsOpen && (recordstore != null)) {

			try {
				// Uses the platform default encoding, matching the new String(bytes) in
				// readDataFromRMS.
				byte[] byteOutputData = data.getBytes();

				// проверка есть ли запись с нужным id если да - обновляем иначе создаем новую
				boolean recordExists = true;
				// getRecord throws when record 1 does not exist yet, which chooses add over
				// overwrite.
				try {
					recordstore.getRecord(RECORD_ID);
				} catch (Throwable e) {
					recordExists = false;
				}

				if (recordExists) {
					recordstore.setRecord(RECORD_ID, byteOutputData, 0, byteOutputData.length);
				} else {
					recordstore.addRecord(byteOutputData, 0, byteOutputData.length); // {0 - смешение по byteOutputData, byteOutputData.length - кол-во байт}
				}
			} catch (Throwable e) {
			}
		}

		try {
			if (recordstore != null) {
				recordstore.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
	}

}
