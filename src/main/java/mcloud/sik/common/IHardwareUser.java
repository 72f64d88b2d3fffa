package mcloud.sik.common;

import mcloud.sik.common.NetProtocol.NetPacket;

/**
 * Receives the answers of IHardware.
 */
public interface IHardwareUser
{
    /**
     * result: 200 with a packet, the HTTP code without one, or 1 if the request threw
     */
    void receiveNetworkPacket( int result, NetPacket packet );

    void notifySMSOperation( int status );
}
