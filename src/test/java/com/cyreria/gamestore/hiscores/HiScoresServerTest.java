package com.cyreria.gamestore.hiscores;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.cyreria.gamestore.ExampleHost;

import servers.GameStoreServer;

public class HiScoresServerTest {

    // send scores, then the nearest ones and a portion, from the stand-in hiscores server
    @Test
    public void sendsScoresAndReadsTheTables() throws Throwable {
        ExampleHost host = new ExampleHost();
        assertEquals("1. Ann 2500\n", request(host, 0, "Ann", 2500, 5, 1));
        assertEquals("1. Ann 2500\n2. Bob Lee 700\n", request(host, 0, "Bob Lee", 700, 5, 1));
        // The expected table does not hold Cid's 3000, so this type-1 request leaves the table as
        // it was.
        assertEquals("1. Ann 2500\n", request(host, 1, "Cid", 3000, 1, 1));
        // Starting from position 2 with room for ten returns only the entries from the second one
        // on.
        assertEquals("2. Bob Lee 700\n", request(host, 2, "", 0, 10, 2));
    }

    // the server doesn't answer within the 45 s time-out; once it is back, the next request goes through
    @Test
    public void aTimedOutRequestDoesNotStopTheNextOne() throws Throwable {
        ExampleHost host = new ExampleHost();
        int port = host.server.getPort();
        host.server.stop();
        // Bound on the old port with a backlog of 5 but never accepting, so a connection can be
        // made yet no reply comes back.
        ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        host.call("startModule", 1, new Object[] { Integer.valueOf(0), "Ann", Integer.valueOf(2500), Integer.valueOf(5), Integer.valueOf(1) });
        int result = 0;
        // Each result call gives up with 0 after about 10 s, so up to six calls wait about a
        // minute, longer than the 45 s time-out.
        for (int i = 0; i < 6 && result == 0; i++) {
            result = host.result(1);
        }
        assertEquals(4, result);
        silent.close();
        // Needs silent closed first, since the new server binds the same port.
        new GameStoreServer(port);
        assertEquals("1. Ann 2500\n", request(host, 0, "Ann", 2500, 5, 1));
    }

    private static String request(ExampleHost host, int type, String name, int score, int count, int from) throws Throwable {
        host.call("startModule", 1, new Object[] { Integer.valueOf(type), name, Integer.valueOf(score), Integer.valueOf(count), Integer.valueOf(from) });
        assertEquals(1, host.result(1));
        return (String) host.call("getString", 1, 1);
    }
}
