package com.welsavo.dao;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

public final class Asset {

    private String downloadUrl;
    private String notifyUrl;
    /**
     * True only when the debug setting equals true ignoring case; a missing setting gives false.
     */
    private final boolean debug =
            "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

    public Asset() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    /**
     * Returns the download URL, prefixed with "http://" when it has no such prefix.
     */
    public String getDownloadUrl() {
        if (!downloadUrl.startsWith("http://")) {
            return "http://" + downloadUrl;
        } else {
            return downloadUrl;
        }
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting download URL (" + downloadUrl + ")", DropMeLogger.INFO);
        }
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting notify URL (" + notifyUrl + ")", DropMeLogger.INFO);
        }
        this.notifyUrl = notifyUrl;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\t\tDownload URL: ").append(this.downloadUrl).append("\n");
        buffer.append("\t\tNotify URL: ").append(this.notifyUrl).append("\n");

        return buffer.toString();
    }

}
