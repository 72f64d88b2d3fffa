package com.cyreria.gamestore.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import com.cyreria.gamestore.ExampleHost;

public class MoreGamesModuleTest {

    // The shipped catalogue: category "act" (g1 shipped in full, g3 online only), "puz" (g2).
    // "More games online" asks the server for its catalogue, which has g4's description.
    @Test
    public void showsTheShippedCatalogueAndRefreshesItFromTheServer() throws Throwable {
        ExampleHost host = new ExampleHost();
        assertEquals(Boolean.TRUE, host.call("startModule", 0, null));
        Object module = host.call("getModule", 0);
        waitForState(module, 2);
        Hashtable games = (Hashtable) ExampleHost.field(module, "games");
        assertEquals("Action", ((Object[]) games.get("act"))[1]);
        assertEquals("Three laps on a city track against three rivals.", ((Object[]) games.get("g1"))[2]);
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/buy/g1", ((Object[]) games.get("g1"))[3]);
        assertEquals("", ((Object[]) games.get("g4"))[2]);

        // down, down: "More games online"; select; confirm
        for (int key : new int[] { -2, -2, -5, -5 }) {
            host.call("keyPressed", key);
            Thread.sleep(300);
        }
        waitForState(module, 2);
        assertEquals("Swap tiles to make rows of three before time runs out.", ((Object[]) games.get("g4"))[2]);
        host.call("destroyModule", 0, false);
    }

    private static void waitForState(Object module, int state) throws Throwable {
        for (int i = 0; i < 50 && ((Byte) ExampleHost.field(module, "state")).intValue() != state; i++) {
            Thread.sleep(100);
        }
        assertTrue(((Byte) ExampleHost.field(module, "state")).intValue() == state);
    }
}
