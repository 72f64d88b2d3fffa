package com.cyreria.gamestore.common;

/**
 * Interface containing all resource and text data used by all modules.
 * Also contains indexes of items of own resource data file
 */
public interface Resources {
    // ======= String keys =========
    /**
     * String constants listing available locales.
     */
    String STRING_LOCALES = "en,de,fr,es,it,pt,ru";
    int PARAM_SLEEP_TIMEOUT = 100;
    /**
     * Jad attribute name key for the HiScores server link.
     */
    int HISCORES_STRING_JAD_SERVER_KEY = 51;
    /**
     * Key code used for navigation. The same as "-4" key code.
     */
    String STRING_KEY_RIGHT = "-4,54";
    int MOREGAMES_PARAM_RECTANGLE_TIMEOUT = 800;
    /**
     * Filename of main resource file.
     */
    String STRING_RESOURCES_FILE = "/gs_resources.bin";
    /**
     * Integer keys named STRING, IMAGE, RAW or ARRAY are item indexes passed to
     * GameStore.getResource. Changing a value makes a different stored item load. Values repeat
     * across the interface, such as 1 and 2, so an index is not unique here.
     */
    int STRING_DEFAULT_FLIP = 27;

    int MOREGAMES_IMAGE_BUTTON_CORNERS_DARK = 42; // set of corners
    /**
     * PARAM_COLOR constants are 0xRRGGBB values.
     */
    int MOREGAMES_PARAM_COLOR_TEXT_BORDER = 0xffffff;

    int MOREGAMES_STRING_SMS_SENDING = 18;
    int MOREGAMES_RAW_BIG = 11;
    int MOREGAMES_PARAM_COLOR_WHITE_FONT = 0xFCFCFC;
    /**
     * Jad attribute name key for link leading to the navigational image for the scroll indicator.
     */
    int MOREGAMES_STRING_JAD_NAVIGATION_KEY = 47;
    int MOREGAMES_PARAM_ARROWS_TIMEOUT = 400;
    int ARRAY_LANGUAGES = 44;
    int MOREGAMES_STRING_DOWNLOAD_GAME = 19;
    int STRING_LANGUAGES_TITLE = 30;
    int MOREGAMES_STRING_JAD_IMPLEMENTATION_KEY = 34;
    /**
     * Painting color for screen background
     */
    int MOREGAMES_PARAM_COLOR_BACKGROUND = 0xFFFFFF;
    int MOREGAMES_STRING_TELL_A_FRIEND = 9;
    int MOREGAMES_IMAGE_BUTTON_CORNERS_LIGHT = 33; // set of corners
    int MOREGAMES_ARRAY_CATEGORIES = 2;
    int MOREGAMES_STRING_SMS_SENT = 22;
    int MOREGAMES_STRING_CONFIRM_EXIT = 4;
    int MOREGAMES_IMAGE_BIG_BLACK = 23;
    int MOREGAMES_STRING_SCREENSHOT_SIZE = 35;
    int MOREGAMES_STRING_SMS_EXCEPTION = 24;
    int MOREGAMES_STRING_MESSAGE_GO_TO_BEGIN = 3;
    // HiScores strings
    int HISCORES_STRING_ERROR_TIMEOUT = 10;
    /**
     * Painting color for string displayed on background
     */
    int MOREGAMES_PARAM_COLOR_TEXT_BACKGROUND = 0x000000;
    // Key codes
    /**
     * Key code used for common button back (where present). This allows to set back key
     * with single code for both SonyEricsson devices and others.
     */
    String STRING_KEY_BACK = "";
    // Keypad
    int PARAM_KEY_REPEATED_TIMEOUT = 200;
    /**
     * Shares the value 1 with HISCORES_STRING_ERROR_CONN_IN_PROGRESS.
     */
    int MOREGAMES_ARRAY_GAMES = 1;
    /**
     * Key code used for navigation. The same as "-3" key code.
     */
    String STRING_KEY_LEFT = "-3,52";
    int MOREGAMES_IMAGE_SMALL_BLACK = 13;
    int MOREGAMES_STRING_INCORRECT_SETTINGS = 12;
    /**
     * Painting color for white things
     */
    int MOREGAMES_PARAM_COLOR_WHITE = 0xFFFFFF;
    /**
     * Painting color for fill text
     */
    int MOREGAMES_PARAM_COLOR_FILL_TEXT = 0xE4E4E4;
    int MOREGAMES_IMAGE_SOFTKEY_OK = 36;
    /**
     * Key code for right softkey. Use in separate cases where "-7" code is not enough
     */
    String STRING_RIGHT_SK = "-7";
    /**
     * Index of the string that names the JAD attribute holding the table name. HiScoresModule
     * sends that attribute's value as the "ap" query parameter, with spaces replaced by
     * underscores.
     */
    int HISCORES_STRING_JAD_TABLE_KEY = 40;
    /**
     * HiScoresModule.getString looks up each HiScores error string first with false and, if that
     * gives null, with true.
     */
    int HISCORES_STRING_ERROR_CONNECTION = 14;
    /**
     * Jad attribute name key for the HiScores WAP link.
     */
    int HISCORES_STRING_JAD_WAP_LINK_KEY = 50;
    /**
     * Key code used for navigation. The same as "-1" key code.
     */
    String STRING_KEY_UP = "-1,50";
    int MOREGAMES_STRING_MESSAGE_GO_TO_END = 15;
    int MOREGAMES_STRING_FLIP = 21;
    // HiScores errors
    int HISCORES_STRING_ERROR_CONN_IN_PROGRESS = 1;
    int MOREGAMES_IMAGE_SMALL_WHITE = 5; // image of white small arrows
    int MOREGAMES_STRING_SMS_MESSAGE_COST = 2;
    int MOREGAMES_PARAM_COLOR_PRESS_5_BACKGROUND = 0xff0000;
    int MOREGAMES_PARAM_MARGIN_GAP = 10;
    /**
     * Constant used in catalogue URL formation that specifies static catalogue request.
     */
    String MOREGAMES_STRING_REQUEST_TYPE_STATIC = "static";
    int MOREGAMES_PARAM_COLOR_SOFTKEYS = 0xFFFFFF;
    /**
     * Constant used in catalogue URL formation that specifies WAP catalogue request.
     */
    String MOREGAMES_STRING_REQUEST_TYPE_WAP = "wap";
    int MOREGAMES_STRING_SMS_MESSAGE_TEXT = 20;
    int MOREGAMES_IMAGE_PROGRESS_BAR = 46;
    int HISCORES_STRING_ERROR_SETTINGS = 17;
    int MOREGAMES_IMAGE_TEXT_CORNERS = 26; // set of corners
    /**
     * Key of the SMS port string
     */
    int STRING_SMS_PORT = 43;
    /**
     * Jad attribute name key for go to link.
     */
    int MOREGAMES_STRING_JAD_GOTO_KEY = 49;
    int MOREGAMES_IMAGE_BROKEN = 32;
    int MOREGAMES_IMAGE_SOFTKEY_BACK = 41;
    /**
     * Key code used for navigation. The same as "-2" key code.
     */
    String STRING_KEY_DOWN = "-2,56";
    /**
     * Jad attribute name key for category link.
     */
    int MOREGAMES_STRING_JAD_CATEGORY_KEY = 31;
    /**
     * Key code used for navigation. The same as "-5" key code.
     */
    String STRING_KEY_SELECT = "-5,53";
    int MOREGAMES_STRING_JAD_CATELOGUE_VERSION_KEY = 37;
    int MOREGAMES_RAW_SMALL = 7;
    /**
     * Jad attribute name key for link leading to tellafriend resource file.
     */
    int MOREGAMES_STRING_JAD_TELLAFRIEND_KEY = 29;
    /**
     * Font color for black items
     */
    int MOREGAMES_PARAM_COLOR_BLACK_FONT = 0;
    int MOREGAMES_STRING_GMG_TITLE = 6;
    int MOREGAMES_PARAM_COLOR_PRESS_5_BORDER = 0x00000000;
    /**
     * Charset used to decode the text body of the HiScores server reply.
     */
    String STRING_ENCODING = "UTF-8";
    /**
     * Filename of MoreGames resources at external server.
     */
    String MOREGAMES_STRING_RES_FILE = "/gs_moregames.bin";
    /**
     * String constant used for off catalogue.
     */
    String MOREGAMES_STRING_ONLINE_CATALOGUE_OFF = "off";
    int MOREGAMES_STRING_CONFIRM_NETWORK = 25;
    int MOREGAMES_IMAGE_ARROWS_H = 39;
    int MOREGAMES_STRING_CONTENT_SIZE = 45;
    int MOREGAMES_PARAM_USE_ONE_FONT = 0;
    /**
     * Jad attribute name key for main category link.
     */
    int MOREGAMES_STRING_JAD_MAIN_CATEGORY_KEY = 48;
    /**
     * Key code for left softkey. Use in separate cases where "-6" code is not enough
     */
    String STRING_LEFT_SK = "-6";
    /**
     * Key code for 0.
     */
    String STRING_KEY_0 = "48";
    int MOREGAMES_IMAGE_BIG_WHITE = 16;
    int BACK_COLOR_WHEN_CANVAS_SWITCHES = 0;
    int MOREGAMES_STRING_SMS_MESSAGE_TITLE = 8;
    /**
     * String constant used for off static catalogue.
     */
    String MOREGAMES_STRING_MOREGAMES_OFF = "off";
    /**
     * Jad attribute name key for the server resources link.
     */
    int MOREGAMES_STRING_JAD_SERVER_RES_KEY = 28;
    int MOREGAMES_IMAGE_ARROWS_V = 38; // images of arrows directed vertically
    /**
     * Constant specifying suggested screen width in pixels.
     */
    int PARAM_SCREEN_W = 240;
    /**
     * Constant specifying suggested screen height in pixels.
     */
    int PARAM_SCREEN_H = 320;

    // Resource types
    byte TYPE_STRING = 0;
    /**
     * Resource type tags. Each value must stay distinct.
     */
    byte TYPE_IMAGE = 1;
    byte TYPE_RAW = 2;
    byte TYPE_ARRAY = 3;
    byte TYPE_FONT = 4;
}
