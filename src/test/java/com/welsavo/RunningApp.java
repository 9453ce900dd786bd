package com.welsavo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import standin.BackendStandIn;

/**
 * A test of the running MIDlet against the back-end stand-in. Only here can billing be made to
 * succeed, and the stand-in's clock be set.
 */
public abstract class RunningApp {
    protected Properties data;
    protected BackendStandIn server;
    protected Phone phone;
    protected volatile boolean paid;
    protected volatile long clock;

    @Before
    public void loadData() throws IOException {
        data = BackendStandIn.load("stubs/backend.properties");
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer() throws IOException {
        server = new BackendStandIn(data, BackendStandIn.PORT) {
            protected boolean paid() {
                return paid;
            }

            protected long now() {
                return clock == 0 ? super.now() : clock;
            }
        };
        server.start(BackendStandIn.PORT);
    }

    protected Phone startPhone() throws IOException {
        return startPhone("target/classes");
    }

    /** Starts the MIDlet with its classes and resources from the given folder. */
    protected Phone startPhone(String appClasspath) throws IOException {
        File fileSystem = Files.createTempDirectory("filesystem").toFile();
        // Where queue downloads land: the phone's file:///c:/sounds/
        new File(fileSystem, "c:/sounds").mkdirs();
        phone = new Phone(fileSystem, appClasspath).start();
        return phone;
    }

    /** Starts the stand-in and the MIDlet, and waits for the shop list. */
    protected Phone startApp() throws IOException {
        startServer();
        startPhone().waitForScreen("StationCanvas");
        return phone;
    }

    protected Object dropMe() {
        return phone.midlet();
    }

    protected Object canvas(String field) {
        return Phone.field(dropMe(), field);
    }

    /** The stand-in's clock at the given seconds into Radio Rock's 540 s playlist cycle. */
    protected static long rockTime(long seconds) {
        return (540L * 3000000 + seconds) * 1000;
    }

    /** The selected row of the list shown. */
    protected int selectedRow() {
        return (Integer) Phone.call(phone.shown("scrollableList"), "getSelectedIndex");
    }

    /** The title of the current track on the player screen. */
    protected String nowPlaying() {
        Object[] items = (Object[]) Phone.field(canvas("playerCanvas"), "items");
        return items == null ? null : (String) Phone.call(items[1], "getMediaTitle");
    }

    /** Chooses the shop at the given place of the list, from the top. */
    protected void choose(int place) {
        for (int i = 0; i < place; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.LEFT_SOFT);
    }

    protected void waitForPlayer() {
        phone.waitFor("the player to start",
                () -> "started".equals(Phone.call(canvas("playerManager"), "getPlayerStatus")));
    }
}
