package com.welsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import com.welsavo.managers.DMManagerFactory;

public class StartTest extends RunningApp {

    @Test
    public void startShowsTheStandInsShopsInTheirOrder() throws Exception {
        startApp();
        List<String> names = new ArrayList<>();
        for (Object shop : (Vector<?>) canvas("shops")) {
            names.add((String) Phone.call(shop, "getName"));
        }
        assertEquals(List.of("Radio Rock", "Jazz Cafe", "Pop Hits", "Talk Radio"), names);
        // the fields after each shop's <description> are read too
        assertEquals("http://localhost:8642/shop?shop=S104", Phone.call(((Vector<?>) canvas("shops")).get(3), "getUrl"));
        assertEquals("/settings", server.requests().get(0));
        assertEquals(Phone.text("labels_en", "setStation"), phone.shown("header"));
    }

    @Test
    public void startWithTheBackEndDownShowsUnableToStart() throws Exception {
        startPhone().waitForScreen("MessageCanvas");
        assertEquals(Phone.text("messages_en", "unableToInitMIDlet"), phone.shown("message"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(List.of("http://localhost:8642/support"), phone.platformRequests);
    }

    @Test
    public void aNewerServerVersionGivesTheUpdateNoticeWhoseOkFetchesTheClient() throws Exception {
        data.setProperty("currentVersion", "1.5");
        startServer();
        startPhone().waitFor("update notice",
                () -> Phone.text("messages_en", "update").equals(phone.shown("message")));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(List.of("http://localhost:8642/client"), phone.platformRequests);
    }

    @Test
    public void aHandsetThatNamesNeitherPlatformNorModelStarts() throws Exception {
        MIDletSystemProperties.setProperty("microedition.platform", "j2me");
        try {
            startApp();
        } finally {
            MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
        }
    }

    @Test
    public void aHandsetThatMustPauseCanPauseTwiceAndResumesWithNewManagersOnly() throws Exception {
        MIDletSystemProperties.setProperty("microedition.platform", "RAZRV3");
        try {
            startApp();
            Object first = canvas("dmManager");
            Phone.call(dropMe(), "pauseApp");
            Phone.call(dropMe(), "pauseApp");
            Phone.call(dropMe(), "startApp");
            phone.waitFor("the new managers", () -> canvas("dmManager") != first);
            assertNull(Phone.call(first, "getMediaManager"));
            phone.waitForScreen("StationCanvas");
        } finally {
            MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
        }
    }

    @Test
    public void aSwedishPhoneGetsSwedishTexts() throws Exception {
        Locale.setDefault(new Locale("sv", "SE"));
        startApp();
        assertEquals("Stationer", phone.shown("header"));
    }

    @Test
    public void everySplashPaints() throws Exception {
        startApp();
        Class<?> factory = dropMe().getClass().getClassLoader().loadClass("com.welsavo.ui.DropMeSplashCanvasFactory");
        String[] expected = {"Standard", "Tele2", "Telia", "A1Mobilkom", "Standard"};
        for (int version = 0; version < expected.length; version++) {
            Canvas splash = (Canvas) factory.getMethod("getSplash", dropMe().getClass(), int.class)
                    .invoke(null, dropMe(), version);
            assertEquals("DropMe" + expected[version] + "SplashCanvas", splash.getClass().getSimpleName());
            Phone.call(splash, "setTheme", ((Vector<?>) canvas("themes")).get(0));
            Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
            Phone.call(splash, "paint", screen.getGraphics());
            assertTrue(Phone.field(splash, "buffer") != null);
            // the version, where a splash has one, in the theme's white at the lower right
            int[] corner = new int[60 * 12];
            screen.getRGB(corner, 0, 60, splash.getWidth() - 60, splash.getHeight() - 12, 60, 12);
            boolean showsVersion = Arrays.stream(splash.getClass().getDeclaredFields()).anyMatch(f -> f.getName().equals("versionInfo"));
            assertEquals(expected[version], showsVersion, Arrays.stream(corner).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));
        }
    }

    @Test
    public void theManagerFactoryRefusesUnknownEnvironmentsAndTypes() throws Exception {
        int[][] refused = {{5, DMManagerFactory.STANDARD_DOWNLOAD}, {DMManagerFactory.J2ME_ENVIRONMENT, 7}};
        for (int[] args : refused) {
            try {
                DMManagerFactory.getDMManager(args[0], args[1]);
                fail("accepted " + args[0] + ", " + args[1]);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("Non valid"));
            }
        }
    }
}
