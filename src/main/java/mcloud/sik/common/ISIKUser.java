package mcloud.sik.common;

import javax.microedition.lcdui.Display;

/**
 * What the SIK needs from the host application (the MIDlet side).
 */
public interface ISIKUser
{
    Display getDisplay();

    String getJadAttribute( String name );

    String getLanguage();

    void connectBuyURI( String uri );

    void terminateApp();

    /**
     * Result of an asynchronous operation of module moduleId (0 ok, 1 connection error, 2 needs registration, 3 error)
     */
    void notifyNetworkOperation( int moduleId, int result, String extra );
}
