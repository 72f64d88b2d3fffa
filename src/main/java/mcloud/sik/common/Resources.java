package mcloud.sik.common;

/**
 * Interface containing the resource data used by the SIK modules:
 * indexes of items of the own resource file and JAD attribute names.
 * The callers still use the plain literals; these names document them.
 */
public interface Resources {
    /**
     * Filename of the main resource file. Localized strings are read from
     * "/hgs_resources_<lang>.bin". Each record: int id, byte type, int length, data.
     */
    String STRING_RESOURCES_FILE = "/hgs_resources.bin";

    // HiScores error strings (HiScoresModule.getString(4), (3), (2))
    int HISCORES_STRING_ERROR_TIMEOUT = 2;
    int HISCORES_STRING_ERROR_SETTINGS = 3;
    int HISCORES_STRING_ERROR_CONNECTION = 4;
    /**
     * Jad attribute name key for the HiScores server link.
     */
    int HISCORES_STRING_JAD_SERVER_KEY = 5;
    /**
     * Jad attribute name key for the application (table) name.
     */
    int HISCORES_STRING_JAD_TABLE_KEY = 8;

    // Jad attribute names read directly
    String JAD_AUTH_SMS_PHONE = "SIK-Auth-SMSPhone";
    String JAD_HISCORES_PARAM = "High-Scores-Param";

    // Resource types
    byte TYPE_STRING = 0;
    byte TYPE_IMAGE = 1;
    byte TYPE_RAW = 2;
    byte TYPE_ARRAY = 3;
}
