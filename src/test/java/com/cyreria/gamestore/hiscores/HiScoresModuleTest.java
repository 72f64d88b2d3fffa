/*
 * Checks HiScoresModule's score encoding after a headless MicroEmulator is started on a daemon
 * thread, so that a device exists before the module is created.
 */
package com.cyreria.gamestore.hiscores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class HiScoresModuleTest {

    // The server decodes "s=": (score + 1) * 7 + 61 in base 51, least significant digit first,
    // digits 0..25 as 'A'..'Z' and 26..50 as 'a'..'y'.
    @Test
    public void scoresAreEncodedInBase51LeastSignificantFirst() throws Exception {
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[0]);
            }
        };
        t.setDaemon(true);
        t.start();
        // Polls every 50 ms, giving up after about five seconds.
        for (int i = 0; i < 100 && DeviceFactory.getDevice() == null; i++) {
            Thread.sleep(50);
        }
        HiScoresModule module = new HiScoresModule();
        // For 0: (0 + 1) * 7 + 61 = 68 = 17 + 1 * 51, so the digits are 17 then 1, written as 'R'
        // then 'B'.
        assertEquals("RB", module.encodeScores(0, 51));
        assertEquals("ekC", module.encodeScores(1000, 51));
        assertEquals("GDBtFI", module.encodeScores(400000000, 51));
    }
}
