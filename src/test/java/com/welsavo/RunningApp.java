package com.welsavo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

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

    /** The MIDlet's classes with debug on and remote debugging as given, sent to the port. */
    protected static String appWithLogging(boolean remoteDebug, int port) throws Exception {
        Path app = Files.createTempDirectory("app");
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = app.resolve(classes.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
        Path settings = app.resolve("resources/settings.xml");
        String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
                .replace("<name>debug</name><value>false", "<name>debug</name><value>true")
                .replace("<name>remoteDebug</name><value>false", "<name>remoteDebug</name><value>" + remoteDebug)
                .replace("<value>4445</value>", "<value>" + port + "</value>");
        Files.write(settings, xml.getBytes(StandardCharsets.UTF_8));
        return app.toString();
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

    /**
     * The messages of the events that a listener of the given type, attached to the manager by the
     * given method, receives, as the MIDlet's own listeners receive them.
     */
    protected static List<String> listenTo(Object manager, String listenerType, String attach) throws Exception {
        ClassLoader loader = manager.getClass().getClassLoader();
        Class<?> type = loader.loadClass("com.welsavo.events." + listenerType);
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        Object listener = Proxy.newProxyInstance(loader, new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (method.getName().endsWith("Occurred")) {
                messages.add((String) Phone.call(args[0], "getMessage"));
            }
            return null;
        });
        manager.getClass().getMethod(attach, type).invoke(manager, listener);
        return messages;
    }

    protected void waitForPlayer() {
        phone.waitFor("the player to start",
                () -> "started".equals(Phone.call(canvas("playerManager"), "getPlayerStatus")));
    }
}
