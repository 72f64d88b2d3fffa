/*
 * Fetches targetURL with an HTTP GET and decodes a length-prefixed UTF-8 string into result. On
 * HTTP 200 it discards one byte, reads a 4-byte big-endian length with HiScoresModule.readInt,
 * then reads that many bytes. Failures set uploadStatus (3 for SecurityException, 2 otherwise) and
 * thrownDuringConnect. setTargetURL must be called before run, and
 * closeOldConnectionAndInputStream resets the object for another run.
 */
package mcloud.sik.hiscores;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mcloud.sik.common.Params;
import mcloud.sik.common.Resources;

public class HttpConnThread implements Runnable, Resources, Params {

	String targetURL;
	String result = null;
        InputStream openedStream = null;
        HttpConnection conn = null;
	boolean thrownDuringConnect=false;
        public int uploadStatus;
	
	public HttpConnThread() { }

	public void setTargetURL(String sendURL) {
		this.targetURL = sendURL;
	}

	public void run() {
            DataInputStream dis = null;
            try {
                // The true argument asks the connector to use timeouts.
                conn = (HttpConnection)Connector.open(targetURL, Connector.READ, true);
                HiScoresModule.connectionOpened = true;
                conn.setRequestMethod(HttpConnection.GET);
                openedStream = conn.openInputStream();
                int responseCode = conn.getResponseCode();
                // A non-OK code sets status 2 and leaves result unchanged.
                if(responseCode != HttpConnection.HTTP_OK) {
                    uploadStatus = 2;
                    thrownDuringConnect = true;
                } else {
                    dis = new DataInputStream(openedStream);
                    byte[] buffer = new byte[1];
                    // The first byte is read and discarded before the length field.
                    dis.read(buffer, 0, 1);
                    int length = HiScoresModule.readInt(dis);
                    byte[] data = new byte[length];
                    for (int i = 0; i < data.length; i++) {
                        if (dis.read(buffer, 0, 1) < 1)
                            throw new EOFException();
                        data[i] = buffer[0];
                    }
                    result = new String(data, 0, length, "UTF-8");
                }
                
            } catch(Throwable ioe) {
                if(ioe instanceof SecurityException) {
                    uploadStatus = 3;
                } else {
                    uploadStatus = 2;
                }
                thrownDuringConnect = true;
                return;
            } finally {
                // Closes the data stream and connection and clears conn, but openedStream keeps
                // its reference, so closeOldConnectionAndInputStream can still close it.
                HiScoresModule.connectionOpened = true;
                try {
                    if(dis != null)
                        dis.close();
                } catch (IOException ioe2) { }
                try {
                    if(conn != null)
                        conn.close();
                } catch (IOException ioe1) { }
                conn = null;
            }
        }
	
	/**
	 * An IOException from closing the stream propagates before the connection is closed and before
	 * the flag is reset.
	 */
	public void closeOldConnectionAndInputStream() throws IOException {
            if(openedStream != null) {
                openedStream.close();
                openedStream = null;
            }
            if(conn != null) {
                conn.close();
                conn = null;
            }
            thrownDuringConnect=false;
	}

}
