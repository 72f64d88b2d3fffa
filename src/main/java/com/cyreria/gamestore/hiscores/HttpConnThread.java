/*
 * Performs one HTTP GET for HiScoresModule and publishes either the decoded reply or a failure
 * status through fields that the module's run loop polls. The reply body is one skipped byte, a
 * four-byte big-endian length read with HiScoresModule.readInt, and that many bytes decoded as
 * UTF-8. closeOldConnectionAndInputStream must run before each reuse, since it clears the failure
 * flag the poller waits on.
 */
package com.cyreria.gamestore.hiscores;

import com.cyreria.gamestore.common.IGamesStore;
import com.cyreria.gamestore.common.Params;
import com.cyreria.gamestore.common.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnThread implements Runnable, Resources, Params
{

    String targetURL;
    /**
     * Written last, after the whole body is read, so a non-null value tells the poller the reply
     * is complete.
     */
    volatile String result = null;
    InputStream openedStream = null;
    HttpConnection conn = null;
    /**
     * Set after uploadStatus is assigned, so a thread that reads this volatile flag as true also
     * sees the matching status.
     */
    volatile boolean thrownDuringConnect = false;
    public int uploadStatus;

    public void setTargetURL(String targetURL)
    {
        this.targetURL = targetURL;
    }

    public void run()
    {
        DataInputStream dis = null;
        try
        {
            conn = (HttpConnection) Connector.open(targetURL, Connector.READ, true);

            HiScoresModule.connectionOpened = true;
            conn.setRequestMethod(HttpConnection.GET);
            openedStream = conn.openInputStream();

            // The input stream is opened before the status code is checked; a non-200 reply counts
            // as a connection error, and the finally block closes both.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
            {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_CONNECTION;
                thrownDuringConnect = true;
                return;
            }
            dis = new DataInputStream(openedStream);
            byte[] buffer = new byte[1];
            dis.read(buffer, 0, 1);
            int length = HiScoresModule.readInt(dis);
            if (length < 0)
            {
                throw new IOException();
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Stops early at end of stream, so a body shorter than the declared length yields a
            // truncated string rather than an error.
            for (int i = 0; i < length; i++)
            {
                int b = dis.read();
                if (b == -1)
                {
                    break;
                }
                data.write(b);
            }

            result = new String(data.toByteArray(), STRING_ENCODING);
        }
        catch (Exception ex)
        {
            if (ex instanceof SecurityException)
            {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_SETTINGS;
            }
            else
            {
                uploadStatus = IGamesStore.HISCORES_UPLOAD_ERROR_CONNECTION;
            }
            thrownDuringConnect = true;
            return;

        }
        finally
        {
            HiScoresModule.connectionOpened = true;
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException ex)
            {
            }
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException ex)
            {
            }
            conn = null;
        }
    }

    public void closeOldConnectionAndInputStream() throws IOException
    {
        if (openedStream != null)
        {
            openedStream.close();
            openedStream = null;
        }
        if (conn != null)
        {
            conn.close();
            conn = null;
        }
        thrownDuringConnect = false;
    }
}
