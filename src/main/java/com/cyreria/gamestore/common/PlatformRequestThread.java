/*
 * Calls the parent's connectBuyURI for one URL on whichever thread runs it, turning any Throwable
 * into the thrownDuringConnect flag instead of letting it escape.
 */
package com.cyreria.gamestore.common;

public class PlatformRequestThread implements Runnable, Params {

    String targetURL;
    boolean thrownDuringConnect;

    public PlatformRequestThread(String targetURL) {
        this.targetURL = targetURL;
        thrownDuringConnect = false;
    }

    public void run() {
        try {
            GameStore.instance.parent.connectBuyURI(targetURL);
        } catch (Throwable ex) {
            thrownDuringConnect = true;
        }
    }
}
