/*
 * Encodes and decodes the binary packets exchanged with the server. A packet is a protocol byte, a
 * type byte, a four-byte body length and a body of tagged objects. writePacket buffers the body
 * first so its length can precede it, while parsePacket reads the header and then decides from the
 * type alone how many objects to read. writeInt and readInt carry every int on the wire low byte
 * first. Objects are strings, raw byte arrays, integers and nested arrays, each introduced by a
 * TYPE_ tag byte, and readObject recurses for arrays.
 */
package mcloud.sik.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class NetProtocol
{
    /**
     * Written as the first byte of every outgoing packet.
     */
    public static final byte PROTOCOL_TYPE = 2;
    
    public static final byte TYPE_STRING = 0;
    public static final byte TYPE_RAW = 2;
    public static final byte TYPE_ARRAY = 3;
    public static final byte TYPE_INT = 4;
    
    /**
     * Request and response type codes reuse the same byte values, so a type only has meaning
     * together with the direction the packet travels.
     */
    static public class NetPacket
    {
        public byte type;
        /**
         * Holds the objects that writeObject writes or readObject returns: String, byte[],
         * Integer, Object[] or null.
         */
        public Object[] data;
        
        public static final byte PTYPE_GAME_ID_REQUEST = 0;
        //paket ten nie zawiera zadnych danych
        
        public static final byte PTYPE_SEND_SCORES_REQUEST = 1;
        //data[0] - hash odpowiedzi, network order byte array
        //data[1] - token logowania, UTF-8 encoded byte array
        //data[2] - lista modułów w postaci:
        //          (<typ modułu>(2 bajty),rozmiar danych(4 bajty),dane,hash danych - SHA-1...)
        //          data[2] - lista całością, w network order!
        
        public static final byte PTYPE_REQUEST_SCORES_REQUEST = 2;
        //data[0] - hash odpowiedzi, network order byte array
        //data[1] - token logowania, UTF-8 encoded byte array
        //data[2] - ranking - 4 bajty w network order
        //data[3] - offset - 4 bajty w network order

        public static final byte PTYPE_USER_POSITION_REQUEST = 3;
        //data[0] - hash odpowiedzi, network order byte array
        //data[1] - token logowania, UTF-8 encoded byte array
        //data[2] - ranking - 4 bajty w network order
        
        public static final byte PTYPE_PING_REQUEST = 4;
        //puste
        
        public static final byte PTYPE_REQUEST_FACEBOOK_REQUEST = 5;
        //data[0] - login facebook UTF-8 byte array
        
        public static final byte PTYPE_CUSTOM_REQUEST = 6;
        //data[0] - hash odpowiedzi, network order byte array
        //data[1] - token logowania, UTF-8 encoded byte array
        //data[2] - request custom ID - 4 bajty w network order
        //data[3] - dane zapytania

        
        //odpowiedzi serwera
        
        public static final byte PTYPE_GAME_ID_RESPONSE = 0;
        
        public static final byte PTYPE_SCORES_LIST_RESPONSE = 1;
        
        public static final byte PTYPE_UID_RESPONSE = 2;
        //data[0] - uid (UTF-8 byte array)
        
        public static final byte PTYPE_NOTIFICATION_RESPONSE = 3;
        //data[0] - status (1 bajt, wartość logiczna)
        
        public static final byte PTYPE_CUSTOM_RESPONSE = 4;
        //data[0] - custom ID zapytania
        //data[1] - dane odpowiedzi
        
        public static final byte PTYPE_INCORRECT_USERNAME_RESPONSE = 5;
        
        /**
         * Never read from the wire here; Hardware builds it when the server reports zero packets.
         */
        public static final byte PTYPE_NULL_RESPONSE = (byte) - 1;
        //puste
        
        
        public static final byte VIEW_SCORES_DESC = 0;
        public static final byte VIEW_SCORES_ASC = 1;
        public static final byte VIEW_NEIGHBOURS = 2;
        public static final byte VIEW_WEEKLY_DESC = 3;
        public static final byte VIEW_WEEKLY_ASC = 4;
        public static final byte VIEW_MONTHLY_DESC = 5;
        public static final byte VIEW_MONTHLY_ASC = 6;
        public static final byte VIEW_FB_DESC = 7;
        public static final byte VIEW_FB_ASC = 8;
        
        
        public NetPacket()
        {
            
        }
        
        public NetPacket( byte type, Object[] data )
        {
            this.type = type;
            this.data = data;
        }
        
        /**
         * Packets are equal when their types match and either both data arrays are null or both
         * have the same length with pairwise equal elements. byte[] and Object[] elements compare
         * by identity, since arrays inherit Object.equals.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof NetPacket))
                return false;
            
            NetPacket p = (NetPacket) o;
            if (type != p.type)
                return false;
            
            if (data == null && p.data == null)
                return true;
            if (data != null && p.data != null)
            {
                if (data.length != p.data.length)
                    return false;
                
                for (int i = 0; i < data.length; i++)
                {
                    Object o1 = data[i];
                    Object o2 = p.data[i];
                    if (o1 == null ? o2 != null : !o1.equals( o2 ))
                        return false;
                }
                
                return true;
            }
            else
                return false;
        }
    }
    
    /**
     * Reads up to count packets. An EOFException ends the loop early, so the result can be shorter
     * than count. Any other failure stores null in that slot and continues, so count 3 with a bad
     * second packet gives {p1, null, p3}.
     */
    public static NetPacket[] readPackets(InputStream is, int count, String encoding)
    {
        Vector packets = new Vector();
        for (int i = 0; i < count; i++)
        {
            try
            {
                packets.addElement( parsePacket( is, encoding ) );
            }
            catch (EOFException e)
            {
                e.printStackTrace();
                break;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                packets.addElement( null );
            }
        }
        NetPacket[] packetsList = new NetPacket[packets.size()];
        packets.copyInto( packetsList );
        return packetsList;
    }
    
    /**
     * Single-packet form that returns null instead of throwing.
     */
    public static NetPacket readPacket(InputStream is, String encoding)
    {
        try
        {
            return parsePacket( is, encoding );
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    private static NetPacket parsePacket(InputStream is, String encoding) throws IOException
    {
        NetPacket packet = new NetPacket();
        byte buffer[] = new byte[1];
        {
            // The header layout mirrors writePacket: protocol byte, type byte, then the body
            // length.
            is.read( buffer, 0, 1 );
            byte protocolType = buffer[0];
            is.read( buffer, 0, 1 );
            packet.type = buffer[0];
            int length = readInt(is);
                       
            
            // Custom responses carry a variable number of objects. The body is therefore read in
            // full by its length, and objects are parsed from that copy until it runs out, so
            // nothing past this packet is consumed.
            if (packet.type == NetPacket.PTYPE_CUSTOM_RESPONSE)
            {
                // the objects of this packet only: its length bytes
                byte[] body = new byte[length];
                new DataInputStream( is ).readFully( body );
                is = new ByteArrayInputStream( body );
                Vector v = new Vector();
                // Each pass reads one tag byte and passes it to the three-argument readObject.
                while (is.read( buffer, 0, 1 ) > 0)
                {
                    Object o = readObject(is, encoding, buffer[0]);
                    v.addElement( o );
                }
                
                packet.data = new Object[v.size()];
                v.copyInto( packet.data );
                return packet;
            }
            else
            {
                int num = 0;
                // Every other type has a fixed object count. Types not listed here keep data null,
                // and nothing beyond their header is read.
                switch (packet.type)
                {
                case NetPacket.PTYPE_GAME_ID_RESPONSE: num = 2; break;
                case NetPacket.PTYPE_SCORES_LIST_RESPONSE: num = 1; break;
                case NetPacket.PTYPE_UID_RESPONSE: num = 1; break;
                case NetPacket.PTYPE_NOTIFICATION_RESPONSE: num = 1; break;
                }
                if (num > 0)
                {
                    packet.data = new Object[num];
                    for (int i = 0; i < num; i++)
                        packet.data[i] = readObject(is, encoding);
                }   
                return packet;
            }
        }
    }
    
    /**
     * Writes one tagged object. Strings and byte[] get a tag, a length and their bytes. An
     * Object[] is first encoded into a buffer as a count followed by its elements, and that buffer
     * is then written after the tag and its length. An Integer gets only its tag and value. Any
     * other object, including null, writes nothing.
     */
    private static void writeObject(OutputStream os, String encoding, Object object) throws java.io.IOException
    {
        if (object instanceof String)
        {
            byte[] data = ((String) object).getBytes( encoding );
            os.write( TYPE_STRING );
            writeInt( os, data.length );
            os.write( data );
        }
        else if (object instanceof byte[])
        {
            byte[] data = (byte[]) object;
            os.write( TYPE_RAW );
            writeInt( os, data.length );
            os.write( data );
        }
        else if (object instanceof Object[])
        {
            Object[] list = (Object[]) object;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeInt( bos, list.length);
            for (int i = 0; i < list.length; i++)
                writeObject( bos, encoding, list[i] );
            byte[] data = bos.toByteArray();
            os.write( TYPE_ARRAY );
            writeInt( os, data.length );
            os.write( data );
        }
        else if (object instanceof Integer)
        {
            os.write( TYPE_INT );
            writeInt( os, ((Integer) object).intValue() );
        }
    }
    
    /**
     * packet.data must be non-null, because the loop reads data.length.
     */
    public static void writePacket(OutputStream os, NetPacket packet, String encoding) 
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();   
        
        for (int i = 0; i < packet.data.length ; i++)
            writeObject( bos, encoding, packet.data[i] );
                
        byte[] data = bos.toByteArray();
        os.write( PROTOCOL_TYPE );
        os.write( packet.type );
        writeInt( os, data.length );
        os.write( data );   
    }
    
    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01.
     */
    static void writeInt( OutputStream os, int i ) throws java.io.IOException
    {
        os.write( (byte) (i & 0xFF) );
        os.write( (byte) ((i >> 8) & 0xFF) );
        os.write( (byte) ((i >> 16) & 0xFF) );
        os.write( (byte) ((i >> 24) & 0xFF) );
    }
    
    static int readInt( InputStream dis ) throws java.io.IOException
    {
        byte[] buffer = new byte[1];
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            // A short read throws EOFException so callers can tell the end of the stream apart
            // from bad data.
            if (dis.read( buffer, 0, 1 ) < 1)
                throw new EOFException();
            data[i] = buffer[0];
        }            
            
        int result = 0;
        // Rebuilds the int low byte first. Masking with 0xFF stops sign extension, so bytes FF 00
        // 00 00 give 255 rather than -1.
        result |= (data[3] & 0xFF) << 24;
        result |= (data[2] & 0xFF) << 16;
        result |= (data[1] & 0xFF) << 8;
        result |= (data[0] & 0xFF);
        
        return result;
    }
    
    private static Object readObject( InputStream dis, String encoding, byte type ) throws java.io.IOException
    {
        int length = 0;
        byte[] buffer = new byte[1];
        
        // Integers have no length prefix, while every other tag, known or not, is followed by a
        // four-byte length.
        if (type != TYPE_INT)
            length = readInt( dis );
        if (type == TYPE_STRING || type == TYPE_RAW)
        {
            // Only a negative length is rejected; any other length is read byte by byte.
            if (length < 0)
                throw new IOException( "Invalid length: " + length );
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int i = 0; i < length; i++)
            {
                if (dis.read( buffer, 0, 1 ) < 1)
                    throw new EOFException();
                bos.write( buffer[0] );
            }
            byte[] data = bos.toByteArray();
            if (type == TYPE_STRING)
                return new String( data, 0, data.length, encoding );
            else
                return data;
        }
        else if (type == TYPE_ARRAY)
        {
            // The length read above covers the whole encoded array. Elements are instead read by
            // this count, each with its own tag.
            int arraySize = readInt( dis );
            if (arraySize < 0)
                throw new IOException( "Invalid array size: " + arraySize );
            Vector items = new Vector();
            for (int i = 0; i < arraySize; i++)
                items.addElement( readObject( dis, encoding ) );
            Object[] array = new Object[items.size()];
            items.copyInto( array );
            return array;
        }
        else if (type == TYPE_INT)
        {
            return new Integer( readInt( dis ) );
        }
        else
            return null;
    }
    
    /**
     * Reads a tag byte and then the object it introduces. EOFException is passed on so readPackets
     * can stop, while any other failure, such as an unsupported encoding, yields null.
     */
    private static Object readObject( InputStream dis, String encoding ) throws java.io.IOException
    {
        byte[] buffer = new byte[1];
        try
        {
            if (dis.read( buffer, 0, 1 ) < 1)
                throw new EOFException();
            byte type = buffer[0];
            
            return readObject( dis, encoding, type );
        }
        catch( EOFException e )
        {
            throw e;
        }
        catch( Throwable e )
        {
            return null;
        }
    }
}
