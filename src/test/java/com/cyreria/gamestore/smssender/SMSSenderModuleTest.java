package com.cyreria.gamestore.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.cyreria.gamestore.ExampleHost;

public class SMSSenderModuleTest {

    // one text message through sms://, which the SMS stand-in prints
    @Test
    public void sendsOneMessage() throws Throwable {
        ExampleHost host = new ExampleHost();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so the printed line is in the buffer before it is checked.
        System.setOut(new PrintStream(printed, true));
        try {
            host.call("startModule", 2, new Object[] { Integer.valueOf(2), "5550100", "Try this game" });
            assertEquals(1, host.result(2));
        } finally {
            // Restored in finally, so a failed wait still leaves later output on the console.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to sms://5550100: Try this game"));
    }
}
