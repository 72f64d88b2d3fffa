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
     * Result of an asynchronous operation of module moduleId (see Params NET_*)
     */
    void notifyNetworkOperation( int moduleId, int result, String extra );
}
