/*
 * Sends queued log text over a TCP socket from a thread of its own. A caller sets host and port,
 * starts a thread on the instance, adds messages from any thread and later calls stop. run
 * connects, then sends and removes the oldest queued message while the run flag holds. Once the
 * flag clears, it sends the leftovers and closes the socket after a farewell line. A failed
 * connect calls stop itself.
 */
package com.welsavo.util.logging;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class DropMeTCPLogger implements Runnable {

    private final Vector messages = new Vector();
    /**
     * Volatile so that a stop from another thread is seen by the sending loop.
     */
    private volatile boolean run;
    private boolean connected;
    private SocketConnection client;
    private OutputStream os;

    private String host;
    private int port;

    public DropMeTCPLogger() {
        super();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void addMessage(String message) {
        messages.addElement(message);
    }

    public OutputStream getOutputStream() {
        return os;
    }

    public void stop() {
        run = false;
    }

    private void connect() {
        try {
            // client stays null after a failed open, so each later send tries to connect again.
            if (client == null) {
                client = (SocketConnection) Connector.open("socket://" + host + ":" + port);
                os = client.openOutputStream();
                connected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    private void close() {
        try {
            send("Client is leaving...bye");
            if (os != null) os.close();
            client.close();
            connected = false;
        } catch (Exception e) {
        }
    }

    private void send(String message) {
        try {
            if (client == null && !connected) {
                connect();
            }
            if (connected) {
                // No separator is added; DropMeLogger lines already end with a newline.
                byte[] payload = message.getBytes();
                os.write(payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        run = true;
        connect();
        while (run) {
            if (messages.size() > 0) {
                send((String) messages.elementAt(0));
                messages.removeElementAt(0);
            }
        }

        // Flush whatever is still queued before closing
        for (int i = 0; i < messages.size(); i++) {
            send((String) messages.elementAt(i));
        }

        close();
    }
}
