/*
 * Gathers the result of a purchase: status code and text, commit and rollback URLs, a download
 * mode, and an ordered list of Asset objects. Assets are appended with addAsset and read back
 * either by index or as the whole Vector. toString prints the purchase fields followed by each
 * asset's own listing.
 */
package com.welsavo.dao;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

/**
 * DAO representation of the purchase operation, holding the asset objects to be
 * downloaded and the commit and rollback URLs.
 */
public final class Purchase {

    private String statusCode;
    private String statusText;
    private String commitUrl;
    private String rollbackUrl;
    private String downloadMode;
    /**
     * Starts as an empty Vector, and no method here sets it to null.
     */
    private Vector assets = new Vector();
    private final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

    public Purchase() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    public void setDownloadMode(String downloadMode) {
        this.downloadMode = downloadMode;
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting download mode (" + downloadMode + ")", DropMeLogger.INFO);
        }
    }

    /**
     * Case-insensitive match on direct; an unset mode gives false.
     */
    public boolean directDownload() {
        return "direct".equalsIgnoreCase(downloadMode);
    }

    public String getDownloadMode() {
        return downloadMode;
    }

    public Asset getAsset(int index) {
        // An index past the end gives null rather than an exception, but a negative index still
        // reaches elementAt, which throws ArrayIndexOutOfBoundsException.
        if (assets == null || index >= assets.size()) {
            return null;
        } else {
            return (Asset) assets.elementAt(index);
        }
    }

    /**
     * Returns the live Vector, so callers that add or remove elements change this purchase.
     */
    public Vector getAssets() {
        return assets;
    }

    public void addAsset(Asset asset) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Adding asset", DropMeLogger.INFO);
        }
        // Since the field is never null here, the else branch runs and appends the asset at the
        // end, which keeps assets in the order they were added.
        if (assets == null) {
            assets = new Vector();
        } else {
            assets.addElement(asset);
        }
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting status code (" + statusCode + ")", DropMeLogger.INFO);
        }
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting status text (" + statusText + ")", DropMeLogger.INFO);
        }
        this.statusText = statusText;
    }

    public String getCommitUrl() {
        return commitUrl;
    }

    /**
     * Indicates if this purchase has any assets
     * @return true if assets were set for this purchase
     */
    public boolean hasAssets() {
        // True exactly when the Vector holds at least one element, whether it was added through
        // addAsset or through the Vector that getAssets returns.
        if (assets == null || assets.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public void setCommitUrl(String commitUrl) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting commit URL (" + commitUrl + ")", DropMeLogger.INFO);
        }
        this.commitUrl = commitUrl;
    }

    public String getRollbackUrl() {
        return rollbackUrl;
    }

    public void setRollbackUrl(String rollbackUrl) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting rollback URL (" + rollbackUrl + ")", DropMeLogger.INFO);
        }
        this.rollbackUrl = rollbackUrl;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("--- Purchase ---\n");
        buffer.append("Status text: ").append(this.statusText).append("\n");
        buffer.append("Status code: ").append(this.statusCode).append("\n");
        buffer.append("Commit URL: ").append(this.commitUrl).append("\n");
        buffer.append("Rollback URL: ").append(this.rollbackUrl).append("\n");
        buffer.append("Download mode: ").append(this.downloadMode).append("\n");

        // Each Asset's listing brings its own two-tab indent and trailing newline, so the assets
        // print one block after another under the Assets heading; an empty list still prints the
        // heading.
        if (assets != null) {
            buffer.append("\tAssets\n");
            for (int i = 0; i < assets.size(); i++) {
                buffer.append(assets.elementAt(i).toString());
            }
        }

        return buffer.toString();
    }

}
