/*
 * Walks the player's six-item menu on the running MIDlet. Each test plays a shop, opens the menu
 * at an item and checks where its keys lead. The items covered are the shop list, the volume
 * screen, the platform requests for the support site and the download records, minimize and quit.
 */
package com.welsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class MenuTest extends RunningApp {

    /** Plays the shop at the given place of the list, then opens the menu at the given item. */
    private void openMenuItem(int shop, int item) {
        // choose presses DOWN place times and then the left soft key; the menu is opened only
        // after the player reports started.
        choose(shop);
        waitForPlayer();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen("MenuCanvas");
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
    }

    @Test
    public void theMenuScrollsThroughItsSixItemsAndBackReturnsToThePlayer() throws Exception {
        startApp();
        openMenuItem(0, 0);
        // From the first item, UP wraps to the last at index 5 and DOWN wraps back to 0, so the
        // menu has six items.
        phone.press(Phone.UP);
        assertEquals(5, selectedRow());
        phone.press(Phone.DOWN);
        assertEquals(0, selectedRow());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void setStationShowsTheShopListOnTheCurrentShop() throws Exception {
        startApp();
        // Shop 3 is played first, so the shop list, when it returns at the end, must show that
        // shop selected at row 3.
        openMenuItem(3, 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.waitForScreen("StationCanvas");
        phone.press(Phone.DOWN);
        assertEquals(0, selectedRow());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        assertEquals("StationCanvas", phone.screen());
        assertEquals(3, selectedRow());
    }

    @Test
    public void volumeStepsByFiveThroughThePlayersVolumeControl() throws Exception {
        startApp();
        openMenuItem(0, 3);
        List<Integer> levels = new ArrayList<>();
        int[] level = {50};
        // A proxy VolumeControl records each setLevel argument and returns the stored level,
        // starting at 50, for every method whose name ends in Level; other methods return null.
        VolumeControl control = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VolumeControl.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setLevel")) {
                        levels.add((Integer) args[0]);
                        level[0] = (Integer) args[0];
                    }
                    return method.getName().endsWith("Level") ? level[0] : null;
                });
        // A proxy Player whose getControl returns that control is written into the player
        // manager's private player field, so the volume screen works on the proxy instead of a
        // real player.
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getControl") ? control : null);
        Object playerManager = canvas("playerManager");
        java.lang.reflect.Field field = playerManager.getClass().getDeclaredField("player");
        field.setAccessible(true);
        field.set(playerManager, player);

        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("VolumeCanvas");
        // Each key steps by 5: UP, UP, DOWN gives 55, 60, 55.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.DOWN);
        assertEquals(List.of(55, 60, 55), levels);
        phone.waitFor("the level in the header", () -> "Volume: 55%".equals(phone.shown("header")));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void supportWebHandsTheMobileSiteWithLanguageAndThemeColours() throws Exception {
        startApp();
        openMenuItem(0, 2);
        phone.press(Phone.FIRE);
        // language=en follows from the English default locale set in RunningApp.loadData.
        assertEquals(List.of("http://localhost:8642/mobile?language=en&textColor=ffffff&bgColor=0098d5"),
                phone.platformRequests);
    }

    @Test
    public void downloadRecordsListTheStandInsRecordsAndHandTheSelectedOneToThePlatform() throws Exception {
        startApp();
        openMenuItem(0, 5);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("DownloadRecordCanvas");
        phone.waitFor("the records", () -> phone.shown("downloadRecords") != null);
        Vector<?> records = (Vector<?>) phone.shown("downloadRecords");
        // Records keep the server's order; DOWN selects the second one, and its K2001 URL goes to
        // the platform.
        assertEquals("Thunder Night - Storm Riders", Phone.call(records.get(0), "getTitle"));
        assertEquals("Blue Evening - Miles Quartet", Phone.call(records.get(1), "getTitle"));
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(List.of("http://localhost:8642/file/K2001.mp3"), phone.platformRequests);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void downloadRecordsShowTheMissingInfoLabelWhenTheFetchFails() throws Exception {
        startApp();
        openMenuItem(0, 5);
        // The server is stopped after the menu opens, so only the record fetch fails; it is nulled
        // so that @After skips it.
        server.stop();
        server = null;
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("DownloadRecordCanvas");
        phone.waitFor("the failure", () -> "error".equals(Phone.call(phone.current(), "getConnectivityStatus")));
        assertNull(phone.shown("downloadRecords"));
    }

    @Test
    public void minimizeReturnsToThePreviousScreen() throws Exception {
        startApp();
        openMenuItem(0, 4);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void quitStopsTheManagersAndTheNextStartSelectsTheLastShop() throws Exception {
        startApp();
        openMenuItem(3, 1);
        // The app and dmManager are read before quitting because quit clears the MIDlet's
        // dmManager field; Phone's security manager refuses the System.exit that ends quit.
        Object app = dropMe();
        Object dmManager = canvas("dmManager");
        phone.press(Phone.LEFT_SOFT);
        assertNull(Phone.field(app, "dmManager"));
        assertNull(Phone.call(dmManager, "getMediaManager"));
        // The restarted MIDlet reads the same in-memory record store, so it selects the last shop,
        // Talk Radio, at row 3.
        phone.start().waitForScreen("StationCanvas");
        assertEquals(3, selectedRow());
        assertEquals("Talk Radio", Phone.call(Phone.call(dropMe(), "getCurrentShop"), "getName"));
    }
}
