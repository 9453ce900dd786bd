/*
 * Runs one download on its own thread. After start, run opens an HTTP connection to the
 * downloadUrl setting, checks the response code, creates a new .mp3 file under the storage
 * location and copies the body into it in 256-byte reads. While copying it updates a percentage
 * and a speed estimate that other threads read through getStatus and getDownloadSpeed, and stopJob
 * ends the copy early, leaving the job incomplete. An exception during the download is passed as a
 * message to the owning DMDownload's reportMessage, and the finally block closes the streams and
 * connections it opened.
 */
package com.welsavo.dao;

import com.welsavo.events.InternalMessageEvent;
import com.welsavo.managers.DMDownload;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Threaded implementation of a download job operation, performing the downloading
 * process on behalf of the {@link DMDownload} class.
 */
public final class DownloadJob extends Thread {

    private final Quotation quotation;
    private String storageLocation;
    /**
     * Percent of the announced length copied so far; getStatus clamps it at 100.
     */
    private int status;
    private int size;
    /**
     * Estimated speed in thousands of bytes per second, updated at most once every five seconds.
     */
    private int downloadSpeed;
    private volatile boolean running;
    /**
     * Set true when the stream reaches its end, when getStatus sees 100 or more, or when setStatus
     * receives exactly 100; nothing after the constructor sets it back to false.
     */
    private boolean complete;
    private final boolean debug;
    private final DMDownload downloadManager;

    /**
     * Prepares a download job for a quotation which has been selected for download.
     */
    public DownloadJob(DMDownload downloadManager, Quotation quotation, String storageLocation) {
        this.downloadManager = downloadManager;
        this.quotation = quotation;
        this.debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        // The text -1 stands for the device's music directory, taken from the fileconn.dir.music
        // system property, with a fixed drive path used when that property is absent or empty.
        if ("-1".equalsIgnoreCase(storageLocation)) {
            // system's default location
            String loc = System.getProperty("fileconn.dir.music");
            if (loc == null || loc.length() == 0) {
                loc = "file:///c:/sounds/";
            }
            this.storageLocation = loc;
        } else {
            this.storageLocation = storageLocation;
        }
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
        this.status = 0;
        this.running = false;
        this.complete = false;
        this.downloadSpeed = 0;
    }

    /**
     * Fetch the quotation to be downloaded.
     * @return quotation
     */
    public Quotation getQuotation() {
        return quotation;
    }

    /**
     * Indicates to the requester if the download has completed
     * @return true if completed
     */
    public boolean isComplete() {
        return complete;
    }

    public String getTitle() {
        return quotation.getTitle();
    }

    /**
     * This only clears the flag. The copy loop checks it between 256-byte reads, so a read that is
     * blocked is not interrupted. Named apart from Thread.stop(), which is final.
     */
    public void stopJob() {
        running = false;
    }


    /**
     * Performs the actual download operation.
     */
    public void run() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Starting thread", DropMeLogger.INFO);
        }

        // The flag becomes true only when run starts, so calling stopJob before the thread starts has
        // no effect.
        running = true;

        FileConnection fconn = null;
        InputStream is = null;
        HttpConnection conn = null;
        OutputStream os = null;

        // The source URL comes from settings, not from the quotation, which supplies only the
        // subtitle for the file name.
        String downloadUrl = ResourceManager.getInstance().getSetting("downloadUrl");

        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Download URL (" + downloadUrl + ")", DropMeLogger.INFO);
        }

        // With no quotation the thread returns at once: nothing is opened or reported, and status
        // stays 0.
        if (quotation != null) {

            String nextUrl = "";

            try {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Trying to open connection", DropMeLogger.INFO);
                }

                conn = (HttpConnection) Connector.open(downloadUrl + nextUrl);

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Connection open, response code=" + conn.getResponseCode(), DropMeLogger.INFO);
                }

                // A code of 500 or above becomes Failed to connect., and any other code except 200
                // becomes Failed to download.; the catch below forwards that message to the
                // download manager.
                if (conn.getResponseCode() >= 500) {
                    throw new Exception("Failed to connect.");
                } else if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("Failed to download.");
                }

                // Progress is measured against the length the response announces.
                int length = (int) conn.getLength();

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Trying to open file connection (" + storageLocation + ")", DropMeLogger.INFO);
                }

                // This read-only connection to the storage location is closed again below before
                // any file is written; only the second connection receives data.
                fconn = (FileConnection) Connector.open(storageLocation, Connector.READ);

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "File connection opened", DropMeLogger.INFO);
                    DropMeLogger.getInstance().write(this.getClass(), "Trying to open file stream", DropMeLogger.INFO);
                }

                is = conn.openInputStream();

                String filePrefix = ResourceManager.getInstance().getSetting("storagePath");
                if ("true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("test"))) {
                    filePrefix = ResourceManager.getInstance().getSetting("storagePathTest");
                }

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "File stream opened", DropMeLogger.INFO);
                    DropMeLogger.getInstance().write(this.getClass(), "File prefix (" + filePrefix + ")", DropMeLogger.INFO);
                    DropMeLogger.getInstance().write(this.getClass(), "Opening file connection for file (" + storageLocation + "_" + quotation.getSubtitle() + "_" + System.currentTimeMillis() + ".mp3)", DropMeLogger.INFO);
                }

                fconn.close();
                fconn = (FileConnection) Connector.open(storageLocation + "_" + quotation.getSubtitle() + "_" + System.currentTimeMillis() + ".mp3");

                // An existing file with that name is opened as it is rather than created.
                if (!fconn.exists()) {
                    fconn.create();
                }

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Trying to open output stream", DropMeLogger.INFO);
                }

                os = fconn.openOutputStream();

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Output stream opened", DropMeLogger.INFO);
                    DropMeLogger.getInstance().write(this.getClass(), "Starting file operations", DropMeLogger.INFO);
                }

                int consumedLength = 0;
                int totalLength = 0;
                int periodSize = 0;
                long start = System.currentTimeMillis();

                byte[] buffer = new byte[256];

                while ((consumedLength > -1) && running) {
                    consumedLength = is.read(buffer);

                    periodSize += consumedLength;
                    if (consumedLength > -1) {
                        totalLength += consumedLength;
                        os.write(buffer, 0, consumedLength);
                        // Example: 512 of 2048 bytes gives 25, and truncation means 2047 of 2048
                        // still gives 99; the end-of-stream branch below sets 100.
                        status = (int) (((double) totalLength / (double) length) * 100.0);
                        long current = System.currentTimeMillis();
                        if (current - start > 5000) {
                            // periodSize bytes times 0.001 gives thousands of bytes, and dividing
                            // by 5 spreads that over the window: 600000 bytes in one window gives
                            // 600, then 120. The window has run just over 5000 ms when this
                            // happens, but the divisor stays 5.
                            downloadSpeed = (int) (periodSize * 0.001);
                            downloadSpeed /= 5;
                            periodSize = 0;
                            start = current;
                        }
                    }
                }

                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "File operations completed.", DropMeLogger.INFO);
                }

                // Leaving the loop because stop was called leaves the job incomplete.
                if (consumedLength == -1) {
                    status = 100;
                    complete = true;
                }

            } catch (Exception e) {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Exception caught", DropMeLogger.ERROR);
                }
                System.err.println(e);
                e.printStackTrace();
                // Marks the job as no longer running; complete keeps whatever value it had, so the
                // failure is reported through the message alone.
                stopJob();
                downloadManager.reportMessage(e.getMessage(), InternalMessageEvent.ERROR);
            } finally {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Closing all streams and connections", DropMeLogger.INFO);
                }

                try {
                    // The HTTP connection is opened before any other resource, so a null conn
                    // means nothing else was opened.
                    if (conn != null) {
                        if (fconn != null) fconn.close();
                        if (is != null) is.close();
                        if (os != null) os.close();
                        conn.close();
                        os = null;
                        fconn = null;
                        is = null;
                    }
                } catch (Exception ioe) {
                }
            }
        }
    }

    /**
     * Fetch the downloading speed achieved during a period
     */
    public int getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * Returns the current status of the download, in range [0-100]
     */
    public int getStatus() {
        // Reading the status also clamps it to 100 and marks the job complete, so a value set
        // above 100 is reported as 100.
        if (status >= 100) {
            status = 100;
            complete = true;
        }
        return status;
    }

    public void setStatus(int status) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting download status (" + status + ")", DropMeLogger.INFO);
        }
        // Only exactly 100 marks completion here; a larger value is stored as given and is clamped
        // on the next getStatus.
        if (status == 100) {
            complete = true;
        }
        this.status = status;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting storage location (" + storageLocation + ")", DropMeLogger.INFO);
        }
        this.storageLocation = storageLocation;
    }

}
