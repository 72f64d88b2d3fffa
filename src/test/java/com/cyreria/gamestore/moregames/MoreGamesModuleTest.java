package com.cyreria.gamestore.moregames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.gamestore.ExampleHost;

public class MoreGamesModuleTest {

    // The shipped catalogue: category "act" (g1 shipped in full, g3 online only), "puz" (g2).
    // "More games online" asks the server for its catalogue, which has g4's description.
    @Test
    public void showsTheShippedCatalogueAndRefreshesItFromTheServer() throws Throwable {
        ExampleHost host = new ExampleHost();
        // Module 0 is started with a null argument and has to report TRUE before anything else is
        // checked.
        assertEquals(Boolean.TRUE, host.call("startModule", 0, null));
        Object module = host.call("getModule", 0);
        // The catalogue is not in place the moment startModule returns, so the checks wait for
        // state 2 first.
        waitForState(module, 2);
        Hashtable games = (Hashtable) ExampleHost.field(module, "games");
        assertEquals("Action", ((Object[]) games.get("act"))[1]);
        assertEquals("Three laps on a city track against three rivals.", ((Object[]) games.get("g1"))[2]);
        // The expected buy link is built from host.server's port.
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/buy/g1", ((Object[]) games.get("g1"))[3]);
        // g4's description starts empty and is filled only once the server's catalogue has been
        // merged in below.
        assertEquals("", ((Object[]) games.get("g4"))[2]);

        // down, down: "More games online"; select; confirm
        for (int key : new int[] { -2, -2, -5, -5 }) {
            host.call("keyPressed", key);
            Thread.sleep(300);
        }
        // The refresh from the server leaves state 2 and then returns to it, so this waits again
        // before g4 is read.
        waitForState(module, 2);
        assertEquals("Swap tiles to make rows of three before time runs out.", ((Object[]) games.get("g4"))[2]);

        // a catalogue whose navigation no longer holds the current category "act" replaces the old one
        ExampleHost.call(module, "mergeData", null, null, "puz", new Object[] { "puz,g2,g4" });
        // navigationMatrix is private, so it is read by reflection.
        Field nav = module.getClass().getDeclaredField("navigationMatrix");
        nav.setAccessible(true);
        assertArrayEquals(new String[][] { { "puz", "g2", "g4" } }, (String[][]) nav.get(module));

        // started again while it is shown, then closed: back to the host's menu, not to an empty store
        assertEquals(Boolean.TRUE, host.call("startModule", 0, null));
        waitForState(module, 2);
        // The module is destroyed while it is on screen, so the display has to fall back to the
        // host's List.
        host.call("destroyModule", 0, false);
        Thread.sleep(300);
        assertEquals("javax.microedition.lcdui.List", MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
    }

    // resource files: one read may hand out fewer bytes than asked for; an absent file gives null
    @Test
    public void readsResources() throws Throwable {
        ExampleHost host = new ExampleHost();
        byte[] record = { 2, 0, 0, 0, 6, 1, 2, 3, 4, 5, 6 };
        InputStream trickle = new ByteArrayInputStream(record) {
            // Every read hands out at most two bytes, so readObject has to keep reading until all
            // six data bytes have arrived.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        Method readObject = host.store.getClass().getDeclaredMethod("readObject", DataInputStream.class);
        readObject.setAccessible(true);
        // A method handle throws readObject's own exception, where Method.invoke would wrap it in
        // an InvocationTargetException.
        Object data = MethodHandles.lookup().unreflect(readObject).invokeWithArguments(new DataInputStream(trickle));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, (byte[]) data);
        // A resource that does not exist gives null rather than an exception.
        assertNull(host.call("getResource", 1, "/gs_moregames_absent.bin", "en"));
    }

    /**
     * Polls for at most 50 × 100 ms = 5 s. The final assert turns a timeout into a test failure.
     */
    private static void waitForState(Object module, int state) throws Throwable {
        for (int i = 0; i < 50 && ((Byte) ExampleHost.field(module, "state")).intValue() != state; i++) {
            Thread.sleep(100);
        }
        assertTrue(((Byte) ExampleHost.field(module, "state")).intValue() == state);
    }
}
