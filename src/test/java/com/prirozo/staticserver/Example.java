/*
 * Runs the static server as a long-lived test under Robolectric; the domain property has no
 * default, so WebServer may receive null.
 */
package com.prirozo.staticserver;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's part, hosted by Robolectric: creates the server from system properties, starts it
// and serves until the process is stopped.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void serve() throws Exception {
        WebServer server = new WebServer(System.getProperty("hostname", "localhost"), Integer.getInteger("port", 8080),
                System.getProperty("wwwroot", "www"), System.getProperty("domain"));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        // Joining the current thread never returns, so this keeps the test, and the server,
        // running until killed.
        Thread.currentThread().join();
    }
}
