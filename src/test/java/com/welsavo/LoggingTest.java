/*
 * Checks the MIDlet's remote debug logging by listening on a loopback socket. With remote
 * debugging on, the app connects on start and streams its log until it quits; with it off, nothing
 * connects within three seconds.
 */
package com.welsavo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class LoggingTest extends RunningApp {

    @Test
    public void remoteDebugSendsTheLogLinesInOrderAndTheFarewellAfterQuit() throws Exception {
        // Port 0 picks a free port and a backlog of 1 admits the single connection; appWithLogging
        // writes that port into the copied settings.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(20000);
            startServer();
            startPhone(appWithLogging(true, listener.getLocalPort())).waitForScreen("StationCanvas");
            try (Socket client = listener.accept()) {
                // These four keys lead from the shop list to quitting, which logs [Quit MIDlet]
                // and then the farewell.
                phone.press(Phone.RIGHT_SOFT);
                phone.press(Phone.RIGHT_SOFT);
                phone.press(Phone.DOWN);
                phone.press(Phone.LEFT_SOFT);
                client.setSoTimeout(20000);
                // read returns only at end of stream, so this waits for the MIDlet to close the
                // connection; the 20 s socket timeout bounds each wait.
                String log = read(client.getInputStream());
                int start = log.indexOf("=============== APPLICATION START ==============");
                int shops = log.indexOf("Initiating Shops");
                int quit = log.indexOf("[Quit MIDlet]");
                int farewell = log.indexOf("Client is leaving...bye");
                // indexOf gives -1 for a missing line, which fails the order check; the farewell
                // must also be the very last text.
                assertTrue(log, start >= 0 && start < shops && shops < quit && quit < farewell);
                assertTrue(log.endsWith("Client is leaving...bye"));
            }
        }
    }

    @Test
    public void withoutRemoteDebugNothingConnects() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(3000);
            startServer();
            startPhone(appWithLogging(false, listener.getLocalPort())).waitForScreen("StationCanvas");
            // accept throws SocketTimeoutException after 3 s without a connection, which is the
            // passing case; the AssertionError from fail is not caught by that handler.
            try (Socket client = listener.accept()) {
                fail("the MIDlet connected");
            } catch (SocketTimeoutException expected) {
                // nothing connected
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
