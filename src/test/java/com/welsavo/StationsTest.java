package com.welsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class StationsTest extends RunningApp {

    /** Chooses a shop that isn't subscribed and waits for its details. */
    private void openDetails(int place) {
        choose(place);
        phone.waitForScreen("ShopCanvas");
    }

    @Test
    public void theShopListWrapsAtBothEndsAndGoesBackToThePlayer() throws Exception {
        startApp();
        phone.press(Phone.UP);
        assertEquals(3, selectedRow());
        phone.press(Phone.DOWN);
        assertEquals(0, selectedRow());
        phone.press(Phone.DOWN);
        assertEquals(1, selectedRow());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void theSubscribedShopPlaysWithItsLogoAndNowPlayingFollowsTheStation() throws Exception {
        clock = rockTime(10);
        startApp();
        choose(0);
        waitForPlayer();
        assertEquals("PlayerCanvas", phone.screen());
        assertNotNull(Phone.field(canvas("playerCanvas"), "logo"));
        assertTrue(server.requests().contains("/logo/small_rock.png"));
        phone.waitFor("the current track", () -> "Highway Song".equals(nowPlaying()));
        clock = rockTime(190);
        phone.waitFor("the next track", () -> "Thunder Night".equals(nowPlaying()));
    }

    @Test
    public void aFailedMediaInfoFetchShowsThePlaceholder() throws Exception {
        startApp();
        choose(0);
        phone.waitFor("now playing", () -> nowPlaying() != null && !"---".equals(nowPlaying()));
        server.stop();
        server = null;
        phone.waitFor("the placeholder", () -> "---".equals(nowPlaying()));
    }

    @Test
    public void aShopNotSubscribedShowsItsOfferAndTwoOffersToggle() throws Exception {
        startApp();
        openDetails(1);
        Object shop = phone.shown("shop");
        assertEquals("Jazz Cafe", Phone.call(shop, "getName"));
        assertEquals(data.getProperty("shop.S102.deal"), Phone.call(shop, "getOffer", 0));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen("StationCanvas");
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("ShopCanvas");
        assertEquals(2, ((List<?>) phone.shown("offerList")).size());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.shown("offerIndex"));
        phone.press(Phone.UP);
        assertEquals(0, phone.shown("offerIndex"));
    }

    @Test
    public void aLongDealWithoutPunctuationIsShownWholeWithTheFieldsAfterIt() throws Exception {
        String deal = "Jazz Cafe " + "all night long ".repeat(9) + "for fifteen crowns a month";
        data.setProperty("shop.S102.deal", deal);
        startApp();
        openDetails(1);
        Object shop = phone.shown("shop");
        assertTrue(((String) Phone.call(shop, "getOffer", 0)).endsWith(deal));
        assertEquals("http://localhost:8642/more?shop=S102", Phone.call(shop, "getMore"));
    }

    @Test
    public void subscribingAsksFirstAndStaysUnsubscribedWhenUnpaid() throws Exception {
        startApp();
        openDetails(1);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(true, phone.shown("confirm"));
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/subscribe")));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("StationCanvas");
        assertTrue(server.requests().contains("/subscribe?shop=S102&offer=deal"));
        assertFalse(server.isSubscribed("S102"));
    }

    @Test
    public void aPaidSubscriptionMakesTheShopPlay() throws Exception {
        paid = true;
        startApp();
        openDetails(1);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("StationCanvas");
        assertTrue(server.isSubscribed("S102"));
        phone.press(Phone.LEFT_SOFT);
        waitForPlayer();
        assertEquals("rtsp://localhost/stream/S102", Phone.call(Phone.call(dropMe(), "getCurrentShop"), "getStreamUrl"));
    }

    @Test
    public void cancellingTheConfirmationReturnsToTheShopList() throws Exception {
        startApp();
        openDetails(1);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("StationCanvas", phone.screen());
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/subscribe")));
    }

    @Test
    public void unsubscribingTheOneShotShopEndsTheSubscription() throws Exception {
        startApp();
        choose(0);
        waitForPlayer();
        phone.press(Phone.UP);
        phone.waitForScreen("StationCanvas");
        phone.press(Phone.LEFT);
        phone.waitForScreen("ShopCanvas");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitForScreen("StationCanvas");
        assertTrue(server.requests().contains("/unsubscribe?shop=S101"));
        assertFalse(server.isSubscribed("S101"));
    }

    @Test
    public void subscribingToABrowserShopHandsTheOfferToThePlatform() throws Exception {
        startApp();
        openDetails(2);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("StationCanvas");
        assertEquals(List.of("http://localhost:8642/browser?shop=S103&offer=bundle"), phone.platformRequests);
    }

    @Test
    public void twoShopsChosenAtOnceAreBothResolvedAndTheLaterShows() throws Exception {
        startApp();
        List<String> messages = listenTo(canvas("dmManager"), "DMInternalMessageEventListener",
                "addDMInternalMessageEventListener");
        List<?> shops = (List<?>) canvas("shops");
        Phone.call(dropMe(), "resolveShopDetails", shops.get(1));
        Phone.call(dropMe(), "resolveShopDetails", shops.get(2));
        phone.waitFor("both shops", () -> messages.stream().filter("Shop details resolved"::equals).count() == 2);
        phone.waitForScreen("ShopCanvas");
        assertEquals("Pop Hits", Phone.call(phone.shown("shop"), "getName"));
    }

    @Test
    public void aShopThatCannotBeResolvedGivesTheInfoFailureNotice() throws Exception {
        startApp();
        server.stop();
        server = null;
        choose(1);
        phone.waitForScreen("MessageCanvas");
        assertEquals(Phone.text("messages_en", "infoFailure"), phone.shown("message"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void theConnectivitySymbolIsGreenWhenAllIsDoneAndRedAfterAnError() throws Exception {
        startApp();
        Object shopList = phone.current();
        assertNotNull(symbol(shopList, 0));
        assertSame(Phone.field(shopList, "connectionGreen"), symbol(shopList, 0));
        assertSame(Phone.field(shopList, "connectionGreen"), symbol(shopList, 1));
        server.stop();
        server = null;
        choose(1);
        phone.waitForScreen("MessageCanvas");
        assertNotNull(symbol(shopList, 1));
        assertSame(Phone.field(shopList, "connectionRed"), symbol(shopList, 1));
    }

    @Test
    public void theConnectivitySymbolIsYellowWhileAQuotationRequestWaitsForItsAnswer() throws Exception {
        // The quotation goes to a socket that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            clock = rockTime(10);
            startApp();
            choose(0);
            phone.waitFor("the current track", () -> "Highway Song".equals(nowPlaying()));
            Object player = canvas("playerCanvas");
            Class<?> settings = player.getClass().getClassLoader().loadClass("com.welsavo.util.resources.ServerResourceManager");
            ((Hashtable) settings.getMethod("getServerSettings").invoke(null)).put("quotationurl", "http://localhost:" + silent.getLocalPort() + "/quotation?pk=");
            // A playing player is yellow on its own
            Phone.call(canvas("playerManager"), "stop");
            phone.press(Phone.LEFT_SOFT);
            silent.setSoTimeout(15000);
            try (Socket request = silent.accept()) {
                assertSame(Phone.field(player, "connectionYellow"), symbol(player, 1));
            }
        }
    }

    /** The header symbol: even repaints show the best state, odd ones the worst. */
    private static Object symbol(Object canvas, long paintCounter) throws Exception {
        java.lang.reflect.Field counter = canvas.getClass().getSuperclass().getDeclaredField("paintCounter");
        counter.setAccessible(true);
        counter.setLong(canvas, paintCounter);
        return Phone.call(canvas, "getConnectivitySymbol");
    }
}
