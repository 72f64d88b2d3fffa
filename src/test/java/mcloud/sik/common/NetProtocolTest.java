package mcloud.sik.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import mcloud.sik.common.NetProtocol.NetPacket;

public class NetProtocolTest {

    // A packet is: protocol type 2, packet type, data length (4 bytes, little-endian), data;
    // each object: object type, then an int or length + bytes. HiScoresModule reads the
    // game id answer (gid, pin) and the score list answer ([position, count, (pos, name, score)...]).
    @Test
    public void packetsWrittenAreReadBack() throws Exception {
        NetPacket gid = new NetPacket(NetPacket.PTYPE_GAME_ID_RESPONSE,
                new Object[] { new Integer(300), "pin" });
        Object[] table = { new Integer(7), new Integer(1), new Integer(7), "Pac", new Integer(1000) };
        NetPacket scores = new NetPacket(NetPacket.PTYPE_SCORES_LIST_RESPONSE, new Object[] { table });

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NetProtocol.writePacket(bos, gid, "UTF-8");
        NetProtocol.writePacket(bos, scores, "UTF-8");
        byte[] bytes = bos.toByteArray();

        // int 300 = 5 bytes, "pin" = 1 + 4 + 3 bytes
        assertArrayEquals(new byte[] { 2, 0, 13, 0, 0, 0, 4, 44, 1, 0, 0 },
                copy(bytes, 11));

        NetPacket[] read = NetProtocol.readPackets(new ByteArrayInputStream(bytes), 2, "UTF-8");
        assertEquals(2, read.length);
        // This compares whole packets, so it passes only if NetPacket equality compares type and
        // data.
        assertEquals(gid, read[0]);
        assertEquals(NetPacket.PTYPE_SCORES_LIST_RESPONSE, read[1].type);
        // The score table comes back as a single array object inside the packet's data.
        assertArrayEquals(table, (Object[]) read[1].data[0]);
    }

    // A custom response (type 4) holds as many objects as its length says, and no more
    @Test
    public void customResponseLeavesTheNextPacket() throws Exception {
        // The two packets are written back to back. If reading the custom packet went past its
        // length, it would swallow the notification.
        NetPacket custom = new NetPacket(NetPacket.PTYPE_CUSTOM_RESPONSE, new Object[] { new Integer(7), "ok" });
        NetPacket note = new NetPacket(NetPacket.PTYPE_NOTIFICATION_RESPONSE, new Object[] { new Integer(1) });
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NetProtocol.writePacket(bos, custom, "UTF-8");
        NetProtocol.writePacket(bos, note, "UTF-8");

        NetPacket[] read = NetProtocol.readPackets(new ByteArrayInputStream(bos.toByteArray()), 2, "UTF-8");
        assertEquals(2, read.length);
        assertEquals(custom, read[0]);
        assertEquals(note, read[1]);
    }

    private static byte[] copy(byte[] b, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }
}
