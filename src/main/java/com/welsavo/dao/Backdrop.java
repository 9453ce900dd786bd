/*
 * Loads one shop logo image, either from a local resource path or over HTTP, on a background
 * thread that loadLogo or getLogo starts. run picks the source from the logo type given at
 * construction and stores the image in a field, which getLogo returns. Callers get null until the
 * thread finishes, and again after a failed load, which the next getLogo retries. A static flag
 * shared by every instance allows only one load thread at a time.
 */
package com.welsavo.dao;

import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Encapsulates the logo of a shop and loads its image in a background thread.
 */
public final class Backdrop implements Runnable {

    public static final int SMALL_LOGO = 0;
    public static final int MEDIUM_LOGO = 1;
    public static final int LARGE_LOGO = 2;
    public static final int MEDIA_INFO_ENABLED = 0;
    public static final int MEDIA_INFO_DISABLED = 1;
    private String backdropName;
    private Image backdropImage = null;
    private J2MEHttpHelper httpHelper;
    private final boolean localBackdropImage;
    /**
     * Static, so it is shared across all instances: while one logo is loading, loadLogo on any
     * other instance starts nothing, and that instance's getLogo keeps returning null.
     */
    static boolean running = false;
    /**
     * Set only through setLoaded; run does not change it.
     */
    private boolean done;
    private boolean debug =
            "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

    public Backdrop(String logoType, String theBackdropImageName) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
        // Exact, case-sensitive match; any other type, including null, selects the remote source.
        localBackdropImage = "local".equals(logoType);

        backdropName = theBackdropImageName;
    }

    public void setHttpHelper(J2MEHttpHelper httpHelper) {
        this.httpHelper = httpHelper;
    }

    public boolean isLoaded() {
        return done;
    }

    public void setLoaded(boolean loaded) {
        this.done = loaded;
    }

    public void loadLogo() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Loading shop logo", DropMeLogger.INFO);
        }
        // No new thread starts once an image is present or while any load is in flight.
        if (backdropImage == null && !running) {
            running = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public Image getLogo() {
        if (backdropImage == null) {
            loadLogo();
        }
        return backdropImage;
    }

    public String getBackdropName() {
        return backdropName;
    }

    public void setBackdropName(String backdropName) {
        this.backdropName = backdropName;
    }

    /**
     * Threaded implementation of the loading of an image
     */
    public void run() {
        InputStream is = null;
        try {
            // only handle logo if we have a logo name
            if (backdropName != null && backdropName.length() != 0) {
                if (!localBackdropImage) {
                    if (debug) {
                        DropMeLogger.getInstance().write(this.getClass(), "Logo is remote...fetching it", DropMeLogger.INFO);
                    }
                    J2MEHttpHelper httpHelper = J2MEHttpHelper.getInstance();
                    // The file name is appended directly to the logoUrl server setting, so that
                    // setting must end where the name should begin.
                    String logoURL = ServerResourceManager.getInstance().getSetting("logoUrl") + backdropName;
                    is = httpHelper.getInputStream(logoURL, true, ResourceManager.getCredentials());
                    backdropImage = Image.createImage(is);
                } else {
                    if (debug) {
                        DropMeLogger.getInstance().write(this.getClass(), "Logo was local...loading image file", DropMeLogger.INFO);
                    }
                    // Local logos are looked up through ResourceManager under /resources/images/
                    // with the same name.
                    backdropImage = ResourceManager.getInstance().getImage("/resources/images/" + backdropName);
                }
            } else {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "No logo for shop", DropMeLogger.INFO);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and only in debug mode; the image stays null, so a later
            // getLogo starts a new attempt.
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Exception caught: " + e.getMessage(), DropMeLogger.ERROR);
                e.printStackTrace();
            }
        } finally {
            try {
                // Cleared first so that the next load can start even if closing the stream throws.
                running = false;
                if (is != null) {
                    is.close();
                }
            } catch (Exception ioe) {
            }
        }
    }

}
