/*
 * Builds hi-score requests to a server whose address and table name come from JAD attributes,
 * sends them on a background thread and reports the outcome through polling. initActive unpacks
 * the caller's parameters and, through setState and initState, picks one of three query shapes.
 * connectToServer stores the URL and starts run, which drives the shared HttpConnThread and waits
 * on it with a 45-second timeout. Callers read uploadStatus through getOperationResult while the
 * request runs, and once it leaves the in-progress value they fetch the server reply or an error
 * text through getString.
 */
package com.cyreria.gamestore.hiscores;

import com.cyreria.gamestore.common.GameStore;
import com.cyreria.gamestore.common.IGamesStore;
import com.cyreria.gamestore.common.Module;
import com.cyreria.gamestore.common.Params;
import com.cyreria.gamestore.common.Resources;

import java.io.DataInputStream;
import java.io.IOException;

public class HiScoresModule extends Module implements Runnable, Resources, Params {

    private String serverLink;
    private String currentLink;
    private String userName;
    private int scores;
    private int recordsCount;
    private int from;
    private boolean enabled;
    // Base of the positional system used to encode scores
    private static int base = 51;
    /**
     * Volatile because run clears it on the worker thread while connectToServer and outside
     * callers read it; while it is true, new requests only overwrite currentLink.
     */
    public volatile boolean connectionInProgress = false;
    private String appName = null;
    /**
     * Holds one of the IGamesStore HISCORES upload statuses; it stays HISCORES_NO_UPLOAD until
     * initState runs with a configured server, and each request sets it to in-progress before the
     * worker replaces it with the outcome.
     */
    public volatile int uploadStatus = IGamesStore.HISCORES_NO_UPLOAD;
    /**
     * Timestamps for the timeout loop in run: lastTime marks the previous poll and elapsedTime
     * sums the forward clock steps since the request started.
     */
    public long lastTime;
    public long elapsedTime = 0;
    /**
     * Upper bound on elapsedTime; with the two-second poll in run, the timeout is noticed at the
     * poll where the sum first passes it, roughly 46 seconds after the start.
     */
    static final int TIME_OUT_MS = 45000;
    /**
     * One connection worker reused for every request; run resets its fields before each use.
     */
    public HttpConnThread httpThread;
    /**
     * Set to true by HttpConnThread once Connector.open returns and again in its finally block,
     * and reset to false by connectToServer for each new request.
     */
    public static boolean connectionOpened;

    /**
     * The request states equal the IGamesStore request codes, so initActive can match the caller's
     * code against them directly.
     */
    public static final byte STATE_SEND_SCORES = IGamesStore.HISCORES_SEND_SCORES;
    public static final byte STATE_REQUEST_NEAREST = IGamesStore.HISCORES_REQUEST_NEAREST;
    public static final byte STATE_REQUEST_PORTION = IGamesStore.HISCORES_REQUEST_PORTION;

    /**
     * The server link is read through a JAD attribute whose name is itself a resource string; a
     * blank value counts as absent.
     */
    public HiScoresModule() {
        String serverLinkJadKey = (String) GameStore.getResource(HISCORES_STRING_JAD_SERVER_KEY, true);
        if (serverLinkJadKey != null) {
            serverLink = GameStore.instance.parent.getJadAttribute(serverLinkJadKey);
        }

        if (serverLink != null && serverLink.trim().length() == 0) {
            serverLink = null;
        }

        if (serverLink != null) {
            if (serverLink.indexOf("http://") == -1) {
                serverLink = "http://" + serverLink;
            }

            String host = serverLink.substring("http://".length(), serverLink.length());
            if (host.indexOf("/") == -1) {
                serverLink = serverLink + "/";
            } else if (host.indexOf("/") != host.length() - 1) {
                if (host.charAt(host.length() - 1) == '/') {
                    serverLink = serverLink.substring(0, serverLink.length() - 1);
                }
            }
        }

        String appNameJadKey = (String) GameStore.getResource(HISCORES_STRING_JAD_TABLE_KEY, true);
        if (appNameJadKey != null) {
            appName = GameStore.instance.parent.getJadAttribute(appNameJadKey);
        }

        if ("".equals(appName)) {
            appName = null;
        }

        // Enabled only when both the server link and the table name resolved; initState separately
        // does nothing without a server link.
        enabled = appName != null && serverLink != null;

        httpThread = new HttpConnThread();
    }

    /**
     * Expects params as request code, user name, score and record count (Integer, String, Integer,
     * Integer) with an optional Integer start position; fewer than four elements or other types
     * make the indexing or casts throw. Without the fifth element, from keeps its previous value.
     * Always returns true, even for an unknown request code, which does nothing.
     */
    public boolean initActive(Object[] params) {
        GameStore.lang = GameStore.instance.parent.getLanguage();
        int requestType = ((Integer) params[0]).intValue();
        userName = (String) params[1];
        scores = ((Integer) params[2]).intValue();
        recordsCount = ((Integer) params[3]).intValue();
        if (params.length > 4) {
            from = ((Integer) params[4]).intValue();
        }

        switch (requestType) {
            case STATE_SEND_SCORES:
                setState(STATE_SEND_SCORES);
                break;
            case STATE_REQUEST_NEAREST:
                setState(STATE_REQUEST_NEAREST);
                break;
            case STATE_REQUEST_PORTION:
                setState(STATE_REQUEST_PORTION);
                break;
            // The WAP case only opens the configured link and leaves uploadStatus untouched; any
            // failure of goToUrl is swallowed.
            case IGamesStore.HISCORES_GOTO_WAP:
                String link = GameStore.instance.getFromJad(GameStore.getResource(HISCORES_STRING_JAD_WAP_LINK_KEY, true));
                try {
                    if (link != null) {
                        GameStore.instance.goToUrl(link);
                    }
                } catch (Throwable ex) {
                }
                break;
        }
        return true;
    }

    /**
     * The parameter shadows the inherited state field, which this method leaves unchanged. Without
     * a server link it returns before touching uploadStatus, so getOperationResult keeps reporting
     * the previous status.
     */
    public void initState(byte state) {
        if (serverLink == null) {
            return;
        }
        uploadStatus = IGamesStore.HISCORES_UPLOAD_IN_PROGRESS;

        // Turns each space of the trimmed name into %20 for the query string, so Ann Lee becomes
        // Ann%20Lee; the field itself is rewritten, so later requests reuse the encoded name.
        if (userName != null) {
            userName = userName.trim();
            int index = userName.indexOf(' ');
            while (index != -1) {
                String first = userName.substring(0, index) + "%20";
                String second = "";
                if (index < userName.length() - 1) {
                    second = userName.substring(index + 1, userName.length());
                }
                userName = first + second;
                index = userName.indexOf(' ');
            }
        }

        // Spaces in the table name become underscores; replace already swaps all of them, so the
        // loop ends after one pass.
        if (appName != null) {
            while (appName.indexOf(' ') != -1) {
                appName = appName.replace(' ', '_');
            }
        }

        switch (state) {
            case STATE_SEND_SCORES:
                sendScores(serverLink, appName, userName, scores, recordsCount);
                break;
            case STATE_REQUEST_NEAREST:
                requestNearest(serverLink, appName, userName, scores, recordsCount);
                break;
            case STATE_REQUEST_PORTION:
                requestPortion(serverLink, appName, userName, scores, recordsCount, from);
                break;
        }
    }

    /**
     * Records the link first, then starts run on a new thread only if no request is running; while
     * one is, the call just overwrites currentLink and starts nothing.
     */
    private void connectToServer(String link) {
        currentLink = link;
        if (connectionInProgress) {
            return;
        }
        uploadStatus = IGamesStore.HISCORES_UPLOAD_IN_PROGRESS;
        connectionInProgress = true;
        connectionOpened = false;

        new Thread(this).start();

    }

    /**
     * Builds a read-only query (add=false) with table, user, encoded score and record count;
     * sendScores below differs only in add=true. Values other than the user name are appended
     * without URL encoding.
     */
    public void requestNearest(String serverLink, String appName, String username,
            int scores, int recordsCount) {
        String encodedScores = encodeScores(scores, base);
        String serverLinkRead = serverLink + "?";
        serverLinkRead += "add=false";
        serverLinkRead += "&ap=" + appName;
        serverLinkRead += "&n=" + username;
        serverLinkRead += "&s=" + encodedScores;
        serverLinkRead += "&fl=" + recordsCount;

        connectToServer(serverLinkRead);
    }

    public void sendScores(String serverLink, String appName, String username,
            int scores, int recordsCount) {
        String encodedScores = encodeScores(scores, base);
        String serverLinkRead = serverLink + "?";
        serverLinkRead += "add=true";
        serverLinkRead += "&ap=" + appName;
        serverLinkRead += "&n=" + username;
        serverLinkRead += "&s=" + encodedScores;
        serverLinkRead += "&fl=" + recordsCount;

        connectToServer(serverLinkRead);
    }

    /**
     * Asks for a slice of the table starting at position from; no user name or score is sent.
     */
    public void requestPortion(String serverLink, String appName, String username,
            int scores, int recordsCount, int from) {

        String serverLinkRead = serverLink + "?";
        serverLinkRead += "ap=" + appName;
        serverLinkRead += "&fl=" + recordsCount;
        serverLinkRead += "&ff=" + from;

        connectToServer(serverLinkRead);
    }

    /**
     * Offsets the score as (scores + 1) * 7 + 61 in long arithmetic, so even Integer.MAX_VALUE
     * cannot overflow, then writes it in the given base with the least significant digit first.
     * Digits 0 to 25 map to A to Z, and higher digits skip six code points to start at a, so base
     * 51 ends at y. Example: score 0 gives 68 = 1 * 51 + 17, stored as result[0] = 17 and
     * result[1] = 1, which yields RB.
     */
    public String encodeScores(int scores, int base) {
        long coded = (scores + 1L) * 7 + 61;
        long copy = coded;
        int degree = 0;
        // Counts the digits; a non-positive coded value, which any score of -10 or less produces,
        // leaves degree at -1 and the method returns an empty string.
        while (copy > 0) {
            copy = copy / base;
            degree++;
        }
        degree--;
        int[] result = new int[degree + 1];
        int j = 0;
        // Extracts digits from the highest power down but stores each at its exponent's index, so
        // result[0] ends up holding the lowest digit.
        while (degree >= 0) {
            long c = 1;
            for (int i = 0; i < degree; i++) {
                c *= base;
            }
            int i = (int) (coded / c);
            result[degree] = i;
            coded = coded - c * i;
            degree--;
        }
        String strResult = "";
        for (int i = 0; i < result.length; i++) {
            if (result[i] > 25) {
                result[i] = result[i] + 6;
            }
            strResult += (char) (result[i] + 65);
        }
        return strResult;
    }

    /**
     * Reads four bytes as a big-endian signed int: 00 00 01 02 gives 258 and FF FF FF FF gives -1.
     * readFully throws EOFException if the stream ends first.
     */
    public static int readInt(DataInputStream dis) throws IOException {
        byte[] buffer = new byte[1];
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++) {
            dis.readFully(buffer, 0, 1);
            data[i] = buffer[0];
        }
        int result;
        result = (data[0] & 0xFF) << 24;
        result = result + ((data[1] & 0xFF) << 16);
        result = result + ((data[2] & 0xFF) << 8);
        result = result + (data[3] & 0xFF);
        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void destroy() {
    }

    /**
     * Polled by callers while run works; returns the status set by the latest request.
     */
    public int getOperationResult() {
        return uploadStatus;
    }

    /**
     * Resets the shared worker, starts it on its own thread and polls it every two seconds until
     * it stores a result, flags a failure or runs past the timeout.
     */
    public void run() {
        try {
            // Clearing thrownDuringConnect and result here matters, since stale values from the
            // previous request would end the wait loop at once.
            httpThread.closeOldConnectionAndInputStream();
            httpThread.setTargetURL(currentLink);
            httpThread.result = null;

            lastTime = System.currentTimeMillis();
            elapsedTime = 0;
            new Thread(httpThread).start();
            while (true) {
                if (httpThread.result != null || httpThread.thrownDuringConnect) {
                    break;
                }

                // Only forward clock steps are added, so a clock moved backwards does not shrink
                // the elapsed time.
                if (System.currentTimeMillis() > lastTime) {
                    elapsedTime += System.currentTimeMillis() - lastTime;
                }
                // On timeout the worker thread is not stopped, but its connection is closed from
                // here; if that close throws, the catch below replaces the timeout status with a
                // connection error.
                if (elapsedTime > TIME_OUT_MS) {
                    uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_TIMEOUT;
                    connectionInProgress = false;
                    httpThread.closeOldConnectionAndInputStream();
                    return;
                }

                lastTime = System.currentTimeMillis();
                Thread.sleep(2000);
            }

            // A flagged failure carries the worker's own status, either settings or connection
            // error; otherwise getString later reads the reply from httpThread.result.
            if (httpThread.thrownDuringConnect) {
                uploadStatus = httpThread.uploadStatus;
            } else {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_OK;
            }

            connectionInProgress = false;
        } catch (Exception ex) {
            // SecurityException maps to the settings error; anything else, including an
            // interrupted sleep, maps to a connection error.
            if (ex instanceof SecurityException) {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_SETTINGS;
            } else {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_CONNECTION;
            }
            connectionInProgress = false;
        }
        // close the connection once the request has finished
        if (!connectionInProgress) {
            // The flag check skips the close if another request has set connectionInProgress since
            // this one ended, leaving the shared worker to that request.
            try {
                httpThread.closeOldConnectionAndInputStream();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Maps an upload status to text: the raw server reply for success, and for each error status a
     * resource string looked up with false first and then with true if that gave null.
     * In-progress, no-upload and any other tag give null.
     */
    public String getString(int tag) {
        String message = null;
        switch (tag) {
            case IGamesStore.HISCORES_UPLOAD_OK:
                message = httpThread.result;
                break;
            case IGamesStore.HISCORES_UPLOAD_ERROR_CONNECTION:
                message = (String) GameStore.getResource(HISCORES_STRING_ERROR_CONNECTION, false);
                if (message == null) {
                    message = (String) GameStore.getResource(HISCORES_STRING_ERROR_CONNECTION, true);
                }
                break;
            case IGamesStore.HISCORES_UPLOAD_ERROR_SETTINGS:
                message = (String) GameStore.getResource(HISCORES_STRING_ERROR_SETTINGS, false);
                if (message == null) {
                    message = (String) GameStore.getResource(HISCORES_STRING_ERROR_SETTINGS, true);
                }
                break;
            case IGamesStore.HISCORES_UPLOAD_ERROR_TIMEOUT:
                message = (String) GameStore.getResource(HISCORES_STRING_ERROR_TIMEOUT, false);
                if (message == null) {
                    message = (String) GameStore.getResource(HISCORES_STRING_ERROR_TIMEOUT, true);
                }
                break;

        }
        return message;
    }
}
