/*
 * Sends protocol packets to a server over HTTP POST and hands each decoded reply to an
 * IHardwareUser. sendNetworkPacket does this on the calling thread, and sendAsyncNetworkPacket
 * does it on a new thread. The field resp carries the last HTTP status, or 1 on failure, from
 * sendNetworkPacket to the asynchronous caller, so both use it under the object's lock. SMS
 * sending goes to the module returned by SIK.instance.getModule(2). sendSMS must run before
 * notifySMSState, which reports to the user that sendSMS saved and then clears it.
 */
package mcloud.sik.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mcloud.sik.common.NetProtocol.NetPacket;
import mcloud.sik.smssender.SMSSenderModule;

public class Hardware implements IHardware
{
    /**
     * Status of the most recent request: the HTTP response code, or 1 when an exception was caught
     * inside sendNetworkPacket.
     */
    int resp;
    
    private SMSSenderModule module;
    private IHardwareUser user;
    
    public void sendAsyncNetworkPacket( final String URL,
                                        final IHardwareUser user, 
                                        final NetPacket packet )
    {
        new Thread(){
            public void run()
            {
                try
                {     
                NetPacket[] packs;
                int status;
                // Holding the lock across the call and the read of resp keeps another thread's
                // request from overwriting resp in between.
                synchronized (Hardware.this)
                {
                    packs = sendNetworkPacket( URL, packet );
                    status = resp;
                }
                // A null result means a non-200 reply or a failure, and status is then the
                // server's code or 1.
                if (packs == null)
                {
                    user.receiveNetworkPacket( status, null );
                    return;
                }
                for (int i = 0; i < packs.length; i++)
                {
                    NetPacket pack = packs[i];
                    // Each packet is delivered separately with HTTP_OK, including null entries
                    // that readPackets leaves for packets it could not parse.
                    user.receiveNetworkPacket( HttpConnection.HTTP_OK, pack );
                }
                }
                catch (Exception e)
                {
                    // Failures that escape sendNetworkPacket, such as an IOException from closing
                    // the streams, are reported with the same status 1.
                    user.receiveNetworkPacket( 1, null );
                }
            }
        }.start();
        
    }

    final NetPacket[] sendNetworkPacket( String URL, NetPacket packet )
        throws IOException
    {
        OutputStream os = null;
        HttpConnection conn = null;
        InputStream is = null;
        
        try
        {
            System.out.println("URL: " + URL);
            conn = (HttpConnection) Connector.open( URL,
                    Connector.READ_WRITE, true );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "X-count", "1" );
            os = conn.openOutputStream();
            NetProtocol.writePacket(os, packet, "UTF-8");
            resp = conn.getResponseCode();
            if (resp != HttpConnection.HTTP_OK)
                return null;
            
            is = conn.openInputStream();
            // A missing X-count header makes parseInt throw, which the catch turns into resp = 1
            // and a null result. A count of zero or less yields a single PTYPE_NULL_RESPONSE
            // packet.
            int count = Integer.parseInt( conn.getHeaderField( "X-count" ) );
            if (count > 0)
                return NetProtocol.readPackets( is, count, "UTF-8" );
            else
                return new NetPacket[] { new NetPacket( NetPacket.PTYPE_NULL_RESPONSE, null ) };
        }
        catch( Exception e )
        {
            e.printStackTrace();
            resp = 1;
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
            if (conn != null)
                conn.close();
        }
        return null;
    }

    public void sendSMS( String phone, String body, IHardwareUser user )
    {
        this.user = user;
        module = (SMSSenderModule) SIK.instance.getModule( 2 );
        // Old-style callbacks stay off for this send and are switched back on by notifySMSState.
        module.setCallbackOldStyle( false );
        module.sendSMS( phone, body );
    }
    
    public void notifySMSState( int status )
    {
        module.setCallbackOldStyle( true );
        user.notifySMSOperation( status );
        this.user = null;
    }
    

}
