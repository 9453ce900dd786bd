/*
 * Drives the drop and purchase flow of the running MIDlet against the local back-end server. A
 * drop on the player fetches a quotation. Buying a bundle then either queues a download into the
 * phone's file system or, with downloadType drm, makes a purchase that is committed or rolled back
 * and hands content to the platform. A custom server holds the first track download halfway on a
 * latch, so the tests can queue a second purchase behind it and then release, cut or stop the
 * first. The shared clock picks the track now playing, and paid decides whether billing succeeds.
 */
package com.welsavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.BackendStandIn;

public class DropTest extends RunningApp {

    /**
     * Clock values in milliseconds that put Radio Rock at 10 s and 190 s into its cycle, where
     * Highway Song and Thunder Night play; e.g. rockTime(10) is (540 × 3000000 + 10) × 1000.
     */
    private static final long HIGHWAY_SONG = rockTime(10);
    private static final long THUNDER_NIGHT = rockTime(190);

    /**
     * Handshake with the server's handler: it counts firstDownloadHeld down once half the first
     * track is written, then waits on releaseFirstDownload before finishing or breaking off.
     */
    private final CountDownLatch firstDownloadHeld = new CountDownLatch(1);
    private final CountDownLatch releaseFirstDownload = new CountDownLatch(1);
    /** Whether the held download breaks off, once released, instead of going on. */
    private volatile boolean cutFirstDownload;

    /** A stand-in whose first track download stops halfway until the test releases or cuts it. */
    private void startSlowServer() throws IOException {
        // Unlike the server of startServer, now() here returns the clock even when it is 0. The
        // first flag is cleared on the first sendTrack call, so every later track streams
        // normally.
        server = new BackendStandIn(data, BackendStandIn.PORT) {
            private boolean first = true;

            protected boolean paid() {
                return paid;
            }

            protected long now() {
                return clock;
            }

            protected void sendTrack(HttpExchange ex, byte[] bytes) throws IOException {
                if (!first) {
                    // In quarters with pauses, so the download manager sees the job's progress
                    ex.sendResponseHeaders(200, bytes.length);
                    OutputStream out = ex.getResponseBody();
                    for (int i = 0; i < 4; i++) {
                        // Integer division makes the four slices cover the array exactly: for 10
                        // bytes the slices start at 0, 2, 5 and 7, with lengths 2, 3, 2 and 3.
                        out.write(bytes, i * bytes.length / 4, (i + 1) * bytes.length / 4 - i * bytes.length / 4);
                        out.flush();
                        // Four 300 ms pauses stretch each later download over at least 1.2 s, long
                        // enough for update events to be sent before completion.
                        Phone.pause(300);
                    }
                    out.close();
                    return;
                }
                first = false;
                // Chunked when it breaks off: the phone sees a fixed length cut short as a whole body
                ex.sendResponseHeaders(200, cutFirstDownload ? 0 : bytes.length);
                OutputStream out = ex.getResponseBody();
                // Only the first half goes out and is flushed before the latch, so the phone has
                // received part of the body while the download is held.
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                firstDownloadHeld.countDown();
                try {
                    // The wait is bounded: if no test releases it within 20 s, the handler goes on
                    // as if released. An interrupt becomes an IOException, which ends the handler.
                    releaseFirstDownload.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (cutFirstDownload) {
                    // The stand-in closes the connection, with no last chunk
                    throw new IOException("the connection broke off");
                }
                // The rest starts at bytes.length / 2, matching the first write, so odd lengths
                // lose no byte.
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                out.close();
            }
        };
        // Both server variants listen on the same fixed port, so the phone's requests reach this
        // one; RunningApp's @After stops it.
        server.start(BackendStandIn.PORT);
    }

    private Object player() {
        // The player canvas, read from the MIDlet's playerCanvas field; tests read its
        // downloadJobs and dropDisabled fields.
        return canvas("playerCanvas");
    }

    /** Starts the app and plays Radio Rock at its first track. */
    private void listenToHighwaySong() throws IOException {
        // The clock is set before the server starts, so the first track the player shows is
        // Highway Song.
        clock = HIGHWAY_SONG;
        startApp();
        listen("Highway Song");
    }

    /** Plays Radio Rock and waits until its current track shows. */
    private void listen(String track) {
        // The left soft key on the shop list plays the selected shop, the first one after start;
        // waitFor polls for up to 15 s until the title appears.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(track, () -> track.equals(nowPlaying()));
    }

    private void drop() {
        // On the player the left soft key is the drop; the call returns once the purchase screen
        // shows.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("PurchaseCanvas");
    }

    private String price() {
        // Reads the bundle at the highlighted row of the purchase screen's list, so pressing DOWN
        // changes the result; e.g. row 0 gives "9.00 SEK".
        Object quotation = phone.shown("quotation");
        Object bundle = Phone.call(quotation, "getBundle", selectedRow());
        return Phone.call(bundle, "getPrice") + " " + Phone.call(bundle, "getCurrency");
    }

    /** The messages of the events of the given listener type that the download manager sends. */
    private List<String> listenToDownloads(String listenerType) throws Exception {
        // The listener is attached through the download manager's attach method, so only events
        // sent after this call are collected.
        return listenTo(Phone.call(canvas("dmManager"), "getDownloadManager"), listenerType, "attach");
    }

    private long count(String request) {
        // Counts by prefix, so "/download" matches that request with any query string.
        return server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    /** Buys Highway Song, paid, from the slow stand-in, and waits until half of it has come. */
    private void buyHighwaySongWhoseDownloadIsHeld() throws Exception {
        // paid is set before the server starts, so the purchase is billed. The second LEFT_SOFT
        // buys the first bundle, and the assertion fails if the held half has not gone out within
        // 15 s.
        paid = true;
        clock = HIGHWAY_SONG;
        startSlowServer();
        startPhone().waitForScreen("StationCanvas");
        listen("Highway Song");
        drop();
        phone.press(Phone.LEFT_SOFT);
        assertTrue(firstDownloadHeld.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void dropShowsTheQuotationWhoseBundlesScrollAndDeclineReturnsToThePlayer() throws Exception {
        listenToHighwaySong();
        drop();
        assertTrue(server.requests().contains("/quotation?pk=1001&sid=101"));
        Object quotation = phone.shown("quotation");
        assertEquals("The Roadrunners", Phone.call(quotation, "getTitle"));
        assertEquals("Highway Song", Phone.call(quotation, "getSubtitle"));
        // Two bundles are offered with the first row highlighted; DOWN moves to the second one and
        // its higher price, and the right soft key declines back to the player.
        assertEquals(2, ((Vector<?>) phone.shown("bundles")).size());
        assertEquals("9.00 SEK", price());
        phone.press(Phone.DOWN);
        assertEquals("49.00 SEK", price());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("PlayerCanvas", phone.screen());
    }

    @Test
    public void aTrackWithoutBundlesGivesTheNoBundleNotice() throws Exception {
        listenToHighwaySong();
        // The track's entry is removed only after playback started, so the drop that follows finds
        // no bundles; the notice appends the status 404 to the quotationNoBundle text.
        data.remove("track.K1001");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("MessageCanvas");
        assertEquals(Phone.text("messages_en", "quotationNoBundle") + "404", phone.shown("message"));
    }

    @Test
    public void anUnpaidQueueDownloadFails() throws Exception {
        listenToHighwaySong();
        drop();
        // Listening starts before the buy, so the failure message cannot be missed.
        List<String> messages = listenToDownloads("DMInternalMessageEventListener");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("MessageCanvas");
        phone.waitFor("the failure", () -> messages.contains("Failed to download."));
        // The failed download is not retried: there is exactly one download request and no file is
        // left under c:/sounds.
        assertEquals(1, count("/download"));
        assertEquals(0, new File(phone.fileSystem, "c:/sounds").list().length);
    }

    @Test
    public void paidQueueDownloadsLandInTheFileSystemOneAfterTheOther() throws Exception {
        buyHighwaySongWhoseDownloadIsHeld();
        // Attached after the first download began, so this list holds only the events sent from
        // here on; the check at the end looks only at the second job's part.
        List<String> events = listenToDownloads("DMDownloadEventListener");
        // The player's downloadJobs stays null until a download event reaches it. The held job is
        // then listed, not complete, and dropDisabled is true.
        phone.waitFor("the download event", () -> Phone.field(player(), "downloadJobs") != null);
        Vector<?> jobs = (Vector<?>) Phone.field(player(), "downloadJobs");
        assertEquals(1, jobs.size());
        assertFalse((Boolean) Phone.call(jobs.get(0), "isComplete"));
        assertEquals(true, Phone.field(player(), "dropDisabled"));

        // Moving the clock to 190 s makes the player move on to Thunder Night, which is bought
        // while the first job is still held.
        clock = THUNDER_NIGHT;
        phone.waitFor("the next track", () -> "Thunder Night".equals(nowPlaying()));
        drop();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the second job", () -> jobs.size() == 2);
        // A second after the second job is queued there is still one download request: the queue
        // starts the next job only after the current one ends.
        Phone.pause(1000);
        assertEquals(1, count("/download"));

        releaseFirstDownload.countDown();
        // jobs is the player's live Vector, so it empties as both jobs finish once the first is
        // released.
        phone.waitFor("both downloads", () -> jobs.isEmpty());
        File[] files = new File(phone.fileSystem, "c:/sounds").listFiles();
        assertEquals(2, files.length);
        // Sorting by name puts "_Highway Song_" before "_Thunder Night_", since H sorts before T;
        // each file must hold the exact bytes the server sent for K1001 and K1002.
        java.util.Arrays.sort(files);
        assertTrue(files[0].getName().startsWith("_Highway Song_"));
        assertArrayEquals(server.trackBytes("K1001"), Files.readAllBytes(files[0].toPath()));
        assertTrue(files[1].getName().startsWith("_Thunder Night_"));
        assertArrayEquals(server.trackBytes("K1002"), Files.readAllBytes(files[1].toPath()));
        // the second job's progress is reported too, before it completes
        List<String> second = events.subList(events.indexOf("DL complete") + 1, events.size());
        assertTrue(events.toString(), second.indexOf("DL update") > -1
                && second.indexOf("DL update") < second.indexOf("DL complete"));
    }

    @Test
    public void aDownloadThatBreaksOffLetsTheNextQueuedOneRun() throws Exception {
        // Set before the server starts, so the first download is sent chunked and is broken off
        // after its first half.
        cutFirstDownload = true;
        buyHighwaySongWhoseDownloadIsHeld();
        clock = THUNDER_NIGHT;
        phone.waitFor("the next track", () -> "Thunder Night".equals(nowPlaying()));
        drop();
        phone.press(Phone.LEFT_SOFT);
        Object manager = Phone.call(canvas("dmManager"), "getDownloadManager");
        // Both jobs are in the download manager's jobQueue before the first one is released and
        // cut.
        phone.waitFor("the second job", () -> ((Vector<?>) Phone.field(manager, "jobQueue")).size() == 2);
        releaseFirstDownload.countDown();
        File sounds = new File(phone.fileSystem, "c:/sounds");
        // The queue empties only after the second job has run behind the broken first one; only
        // Thunder Night's file is checked, and it must hold the full K1002 bytes.
        phone.waitFor("the second download", () -> ((Vector<?>) Phone.field(manager, "jobQueue")).isEmpty());
        File[] files = sounds.listFiles((dir, name) -> name.startsWith("_Thunder Night_"));
        assertEquals(1, files.length);
        assertArrayEquals(server.trackBytes("K1002"), Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void aDownloadStoppedHalfwayIsNotComplete() throws Exception {
        buyHighwaySongWhoseDownloadIsHeld();
        Object manager = Phone.call(canvas("dmManager"), "getDownloadManager");
        // The job thread is captured before stop so it can still be joined afterwards. Releasing
        // the server then lets the stream end, so the thread can finish within the 15 s join.
        Thread job = (Thread) Phone.field(manager, "currentJob");
        Phone.call(manager, "stop");
        releaseFirstDownload.countDown();
        job.join(15000);
        // Even though the server then sends the rest of the body, the stopped job reports itself
        // not complete.
        assertFalse((Boolean) Phone.call(job, "isComplete"));
    }

    @Test
    public void aQuotationThatCannotBeFetchedGivesTheErrorNoticeAndTheNextDropAsksAgain() throws Exception {
        listenToHighwaySong();
        Object quotations = Phone.call(canvas("dmManager"), "getQuotationManager");
        // With the server stopped the quotation request cannot connect, so the drop ends on the
        // error notice.
        server.stop();
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("MessageCanvas");
        assertEquals(Phone.text("messages_en", "quotationError"), phone.shown("message"));

        // A new server on the same data and clock. The wait confirms the player is back on Highway
        // Song before the drop is tried again, and this time it is declined.
        startServer();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("Highway Song", () -> "Highway Song".equals(nowPlaying()));
        drop();
        phone.press(Phone.RIGHT_SOFT);

        // a failure after a quotation was fetched ends the request as well
        server.stop();
        // Nulled so that the @After stopServer does not stop it a second time.
        server = null;
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("MessageCanvas");
        // quotations is the quotation manager read at the start; the wait passes once isRunning
        // returns false after this failed drop.
        phone.waitFor("the request to end", () -> !(Boolean) Phone.call(quotations, "isRunning"));
    }

    @Test
    public void anUnpaidDrmPurchaseFailsAndRollsBack() throws Exception {
        data.setProperty("downloadType", "drm");
        listenToHighwaySong();
        drop();
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen("MessageCanvas");
        assertEquals(Phone.text("messages_en", "purchaseFailed"), phone.shown("message"));
        // The unpaid purchase of the first bundle, B1, is followed by a rollback with pid=1, and
        // no URL reaches the platform.
        assertTrue(server.requests().contains("/purchase?bid=B1&sid=101"));
        assertTrue(server.requests().contains("/rollback?pid=1&sid=101&bid=B1"));
        assertEquals(List.of(), phone.platformRequests);
    }

    @Test
    public void aPaidDrmPurchaseHandsTheLinkedContentToThePlatformAndCommits() throws Exception {
        paid = true;
        data.setProperty("downloadType", "drm");
        listenToHighwaySong();
        drop();
        // DOWN selects the second bundle, so the purchase and the commit carry bid=B2.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        // The commit is the step waited for; by then the content for pid=1 has been fetched and
        // the file URL handed to the platform.
        phone.waitFor("the commit", () -> count("/commit") == 1);
        assertTrue(server.requests().contains("/content?pid=1"));
        assertEquals(List.of("http://localhost:8642/file/K1001.mp3?pid=1"), phone.platformRequests);
        assertTrue(server.requests().contains("/commit?pid=1&sid=101&bid=B2"));
    }

    @Test
    public void withDebugOnADrmPurchaseIsRequestedOnce() throws Exception {
        paid = true;
        data.setProperty("downloadType", "drm");
        clock = HIGHWAY_SONG;
        startServer();
        // appWithLogging(false, 4445) copies the app with debug on and remote debugging off, and
        // port 4445 replaces itself; with debug on, the purchase must still be requested exactly
        // once.
        startPhone(appWithLogging(false, 4445)).waitForScreen("StationCanvas");
        listen("Highway Song");
        drop();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the commit", () -> count("/commit") == 1);
        assertEquals(1, count("/purchase"));
    }

    @Test
    public void aDirectDrmPurchaseHandsTheAssetUrlAsItIs() throws Exception {
        paid = true;
        data.setProperty("downloadType", "drm");
        // In direct mode no /content request is made, and the asset URL goes to the platform
        // unchanged.
        data.setProperty("downloadMode", "direct");
        listenToHighwaySong();
        drop();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the commit", () -> count("/commit") == 1);
        assertEquals(0, count("/content"));
        assertEquals(List.of("http://localhost:8642/file/K1001.mp3?pid=1"), phone.platformRequests);
    }
}
