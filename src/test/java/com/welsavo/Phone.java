/*
 * Runs the MIDlet in MicroEmulator, without a display, inside the test JVM and lets tests drive
 * and inspect it. The constructor configures MicroEmulator's Common with this object as the
 * emulator context, an in-memory record store and a file system rooted in a folder; start then
 * launches the MIDlet. Tests press keys through the current display and poll with waitFor. They
 * read or call private members of the app through field and call. Platform requests from the
 * MIDlet are recorded and not opened.
 */
package com.welsavo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The MIDlet in MicroEmulator without a screen, in this JVM: started as the host starts it, its
 * current canvas driven with the phone's keys. Platform requests are recorded.
 */
public final class Phone implements EmulatorContext {

    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static {
        // quit() ends with System.exit: the test JVM stays.
        System.setSecurityManager(new SecurityManager() {
            // Every permission is granted; only exit is checked.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // An exit is refused when any frame on the current stack belongs to a class in
                // com.welsavo.ui, so the MIDlet's quit cannot end the JVM, while exits from other
                // code go ahead.
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.welsavo.ui.")) {
                        throw new SecurityException("exit");
                    }
                }
            }
        });
    }

    /**
     * Synchronized because the MIDlet adds to it from its own threads while tests read it.
     */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());
    public final File fileSystem;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common common;

    /** A phone whose MIDlet classes and resources are loaded from the given folder. */
    public Phone(File fileSystem, String appClasspath) {
        this.fileSystem = fileSystem;
        common = new Common(this);
        // --rms memory keeps record stores in memory for the life of this Common, so a second
        // start sees what the first one stored; the last argument names the MIDlet class.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", appClasspath,
                "com.welsavo.ui.DropMe")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", fileSystem.getAbsolutePath());
        // Registers the file connection implementation with fsRoot pointing at the folder.
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
    }

    /** Starts the MIDlet, a new instance of its classes each time, over the same record store. */
    public Phone start() {
        common.initMIDlet(true);
        return this;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public Displayable current() {
        // Null before any MIDlet runs as well as when nothing is shown, so pollers get null
        // instead of an exception.
        DisplayAccess display = MIDletBridge.getCurrentMIDlet() == null ? null : display();
        return display == null ? null : display.getCurrent();
    }

    /** The name the app gave the current canvas, e.g. "StationCanvas". */
    public String screen() {
        return (String) shown("canvasName");
    }

    /** A field of the current canvas, or null while no canvas with that field is shown. */
    public Object shown(String name) {
        Displayable d = current();
        try {
            // field also searches superclasses and throws IllegalArgumentException when no class
            // declares the name, which becomes null here; an access failure still propagates as
            // IllegalStateException.
            return d == null ? null : field(d, name);
        } catch (IllegalArgumentException noSuchField) {
            return null;
        }
    }

    /** Presses and releases a key, as a person would, and lets the app handle it. */
    public void press(int keyCode) {
        DisplayAccess display = display();
        // Both events go to the display the MIDlet is using; the 300 ms pause lets the app handle
        // the key, which tests rely on when they assert right after a press.
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(300);
    }

    public void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 s; the error names the current screen and any shown
        // message, to show where the app stopped.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + screen() + " " + shown("message"));
            }
            pause(50);
        }
    }

    public void waitForScreen(String name) {
        waitFor("screen " + name, () -> name.equals(screen()));
    }

    /** The MIDlet object itself. */
    public Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A text of the app's resource files, e.g. text("messages_en", "update"). */
    public static String text(String file, String key) {
        try {
            // The XML is read from the source tree relative to the working directory, so tests
            // must run from the project root.
            String xml = new String(Files.readAllBytes(Paths.get("src/main/resources/resources/" + file + ".xml")),
                    StandardCharsets.UTF_8);
            // The name and value elements must be adjacent with no whitespace between them; the
            // value ends at the first '<' and only &amp; is unescaped.
            Matcher m = Pattern.compile("<name>" + key + "</name><value>([^<]*)</value>").matcher(xml);
            if (!m.find()) {
                throw new IllegalArgumentException("no text " + key);
            }
            return m.group(1).replace("&amp;", "&");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object field(Object target, String name) {
        // Walks from the runtime class up through its superclasses, so the most specific
        // declaration of the name wins and private fields of parent classes are found.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            // Matches by name and argument count only, taking the first match in
            // getDeclaredMethods order of the most specific class; an exception thrown by the
            // method arrives wrapped in IllegalStateException.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so callers keep running.
            Thread.currentThread().interrupt();
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public java.io.InputStream getResourceAsStream(String name) {
        // Resources are loaded through the MIDlet's class, so they come from the app class path
        // given to the constructor.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequests.add(url);
        // Returning false tells the MIDlet it need not exit before the request is served, so the
        // app keeps running after a platform request.
        return false;
    }
}
