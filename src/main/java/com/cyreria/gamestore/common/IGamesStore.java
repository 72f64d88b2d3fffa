package com.cyreria.gamestore.common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * This interface contains methods and public fields necessary for
 * interacting with the GamesStore from the outside of package.
 */
public interface IGamesStore
{
    Display getDisplay();
    /**
     * Module identifiers. The three values must stay distinct from one another.
     */
    public static final int MOREGAMES_MODULE = 0;
    public static final int HISCORES_MODULE = 1;
    public static final int SMSSENDER_MODULE = 2;
    // Request types of HiScores module
    public static final int HISCORES_SEND_SCORES = 0;
    /**
     * HiScoresModule copies SEND_SCORES, REQUEST_NEAREST and REQUEST_PORTION into byte state
     * constants and switches on them, so they must fit in a byte and differ from
     * HISCORES_GOTO_WAP.
     */
    public static final int HISCORES_REQUEST_NEAREST = 1;
    public static final int HISCORES_REQUEST_PORTION = 2;
    public static final int HISCORES_GOTO_WAP = 3;
    // HiScores upload statuses
    public static final int HISCORES_UPLOAD_IN_PROGRESS = 0;
    /**
     * Values of HiScoresModule.getOperationResult. NO_UPLOAD holds until the first request starts.
     */
    public static final int HISCORES_UPLOAD_OK = 1;
    public static final int HISCORES_UPLOAD_ERROR_CONNECTION = 2;
    public static final int HISCORES_UPLOAD_ERROR_SETTINGS = 3;
    public static final int HISCORES_UPLOAD_ERROR_TIMEOUT = 4;
    public static final int HISCORES_NO_UPLOAD = 5;
    // SMS sending statuses
    public static final int SMS_SEND_IN_PROGRESS = 0;
    public static final int SMS_SEND_OK = 1;
    public static final int SMS_SEND_EXCEPTION = 2;
    public static final int SMS_NO_SENDING = 3;
    public String getJadAttribute(String atr);
    public void connectBuyURI(String uri);
    public String getLanguage();
    public void terminateApp();
    public void drawMessage(Graphics g, String msg, boolean isMessageBox, boolean logEvent);
}
