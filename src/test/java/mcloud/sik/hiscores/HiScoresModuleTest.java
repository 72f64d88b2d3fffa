/*
 * Runs HiScoresModule scenarios inside a Host MIDlet that MicroEmulator launches with in-memory
 * record stores, against a SikServer on a free port. Each test resets the player with newPlayer
 * and then calls one scenario method by reflection. Host receives the module's callbacks as
 * IHSUser and records each status and table as a string, and the scenario returns these joined by
 * " | " for comparison. The server is stopped once after all tests.
 */
package mcloud.sik.hiscores;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import mcloud.sik.common.Hardware;
import mcloud.sik.common.SIK;
import servers.SikServer;

// The hiscores module against the stand-in server on a free loopback port, inside MicroEmulator.
public class HiScoresModuleTest {

    private static SikServer server;
    private static Object host;

    @BeforeClass
    public static void start() throws Exception {
        server = new SikServer(0);
        Thread t = new Thread() {
            public void run() {
                // "--rms memory" keeps record stores in memory, and the last argument is the
                // MIDlet class to launch.
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", Host.class.getName() });
            }
        };
        t.setDaemon(true);
        t.start();
        // Waits in 50 ms steps, up to about five seconds, for Host to be the current MIDlet.
        for (int i = 0; i < 100 && host == null; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Matched by name and kept as Object, since the emulator loads Host through its own
            // class loader and the test reaches it only by reflection.
            if (m != null && m.getClass().getName().equals(Host.class.getName())) {
                host = m;
            }
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void scoreOfUnregisteredUserIsQueuedAndSentAfterRegistration() throws Exception {
        // The score sent before registering gives status 2, registering gives status 0, and
        // sending the pending data yields table a and another status.
        assertEquals("status 2 | status 0 | a 1: 1 Pac 500 | status 0", run("queuedThenSent"));
    }

    @Test
    public void tableRequestReturnsTheSentScores() throws Exception {
        assertEquals("status 0 | b 1: 1 Ann 700 | status 0 | b 1: 1 Ann 700, 2 Ann 300 | status 0"
                + " | b 1: 1 Ann 700, 2 Ann 300 | status 0", run("sentThenTable"));
    }

    // runs a scenario of the Host MIDlet (loaded by MicroEmulator) for a new player
    private static String run(String scenario) throws Exception {
        try {
            // newPlayer runs before every scenario, so each test starts from empty record stores
            // whatever the test order.
            host.getClass().getMethod("newPlayer", int.class).invoke(host, server.getPort());
            return (String) host.getClass().getMethod(scenario).invoke(host);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so that an assertion error or exception from the
            // scenario reaches JUnit as thrown.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    // The host MIDlet: the SIK in a MIDlet, as MicroEmulator loads it, finds /hgs_resources.bin
    public static class Host extends MIDlet implements IHSUser {
        private final Hashtable jad = new Hashtable();
        private final Vector events = new Vector();
        private HiScoresModule module;

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        // no gid, uid nor pending scores
        public void newPlayer(int port) throws Exception {
            // Guarded for null, as listRecordStores gives null when no record store exists.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            events.removeAllElements();
            jad.put("High-Scores-Server", "http://127.0.0.1:" + port + "/");
            jad.put("High-Scores-Table", "Test");
            jad.put("SIK-Auth-SMSPhone", "+15550100");
            // Set on SIK.instance before the module is created.
            SIK.instance.setSikUser(this);
            SIK.instance.setHardware(new Hardware());
            module = new HiScoresModule();
        }

        public String queuedThenSent() throws Exception {
            module.sendHS(500, "a");
            // Counts are cumulative because events is not cleared between steps: 1 after sendHS, 2
            // after register, and 4 after the pending data's table and status.
            await(1);
            module.register("Pac");
            await(2);
            module.sendPendingData("Pac");
            return await(4);
        }

        public String sentThenTable() throws Exception {
            // Expected totals: 1 after registering, 3 after each score adds a table and status, 5
            // after the second, 7 after requestNearest.
            module.register("Ann");
            await(1);
            module.sendHS(700, "b");
            await(3);
            module.sendHS(300, "b");
            await(5);
            module.requestNearest("b", 2, 5);
            return await(7);
        }

        // waits for n statuses and tables in all; returns them
        private synchronized String await(int n) throws InterruptedException {
            for (int i = 0; i < 50 && events.size() < n; i++) {
                wait(100);
            }
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < events.size(); i++) {
                s.append(i > 0 ? " | " : "").append(events.elementAt(i));
            }
            return s.toString();
        }

        private synchronized void event(String e) {
            events.addElement(e);
            notifyAll();
        }

        /**
         * Only the result is kept; moduleId and extra are ignored.
         */
        public void notifyNetworkOperation(int moduleId, int result, String extra) {
            event("status " + result);
        }

        public void returnResultTable(String category, int view, HighscoreResult[] results, int position) {
            // Gives e.g. "b 1: 1 Ann 700, 2 Ann 300": category, position, then each entry's
            // position, name and score.
            StringBuffer s = new StringBuffer(category + " " + position + ":");
            for (int i = 0; i < results.length; i++) {
                s.append(i > 0 ? ", " : " ").append(results[i].getPosition()).append(' ')
                        .append(results[i].getName()).append(' ').append(results[i].getScore());
            }
            event(s.toString());
        }

        /**
         * Null for any attribute newPlayer did not put.
         */
        public String getJadAttribute(String name) {
            return (String) jad.get(name);
        }

        public Display getDisplay() {
            return Display.getDisplay(this);
        }

        public String getLanguage() {
            return "en";
        }

        public void connectBuyURI(String uri) {
        }

        public void terminateApp() {
        }
    }
}
