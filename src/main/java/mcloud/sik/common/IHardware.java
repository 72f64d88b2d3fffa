package mcloud.sik.common;

import mcloud.sik.common.NetProtocol.NetPacket;

/**
 * Network and SMS access of the SIK (implemented by Hardware).
 */
public interface IHardware
{
    /**
     * Posts the packet to URL in a new thread; answers go to user.receiveNetworkPacket
     */
    void sendAsyncNetworkPacket( String URL, IHardwareUser user, NetPacket packet );

    /**
     * Sends an SMS; the status goes to user.notifySMSOperation
     */
    void sendSMS( String phone, String body, IHardwareUser user );

    /**
     * Called by the SMS sender when the SMS is sent (or not)
     */
    void notifySMSState( int status );
}
