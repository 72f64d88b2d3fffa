package com.cyreria.gamestore.hiscores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.gamestore.ExampleHost;

public class HiScoresServerTest {

    // send scores, then the nearest ones and a portion, from the stand-in hiscores server
    @Test
    public void sendsScoresAndReadsTheTables() throws Throwable {
        ExampleHost host = new ExampleHost();
        assertEquals("1. Ann 2500\n", request(host, 0, "Ann", 2500, 5, 1));
        assertEquals("1. Ann 2500\n2. Bob Lee 700\n", request(host, 0, "Bob Lee", 700, 5, 1));
        assertEquals("1. Ann 2500\n", request(host, 1, "Cid", 3000, 1, 1));
        assertEquals("2. Bob Lee 700\n", request(host, 2, "", 0, 10, 2));
    }

    private static String request(ExampleHost host, int type, String name, int score, int count, int from) throws Throwable {
        host.call("startModule", 1, new Object[] { Integer.valueOf(type), name, Integer.valueOf(score), Integer.valueOf(count), Integer.valueOf(from) });
        assertEquals(1, host.result(1));
        return (String) host.call("getString", 1, 1);
    }
}
