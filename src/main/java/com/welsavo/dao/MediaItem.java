/*
 * Holds one media entry's state, product key, titles, start timestamp and duration as strings.
 * getProductKey returns either a static id from settings or the stored key without its first
 * character. equals and hashCode compare the stored key itself, so two items with different stored
 * keys are unequal even when getProductKey returns the same value for both.
 */
package com.welsavo.dao;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

public final class MediaItem {

    private String state;
    private String productKey;
    private String mediaTitle;
    private String mediaSubTitle;
    private String localStartTimeStamp;
    private String mediaItemDuration;
    private String staticId;
    /**
     * Overwritten with false in the constructor, so none of this class's log calls run, whatever
     * the debug setting says.
     */
    private boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
    /**
     * Read once per instance; when it is on, the constructor copies the staticId setting and
     * getProductKey returns that copy for the item.
     */
    private final boolean useStaticId = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("useStaticId"));

    public MediaItem() {
        debug = false;
        if (useStaticId) {
            // Every item built while the setting is on gets the same id, read at construction;
            // items built earlier keep the id they copied.
            staticId = ResourceManager.getInstance().getSetting("staticId");
        }
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting state (" + state + ")", DropMeLogger.INFO);
        }
        this.state = state;
    }

    /**
     * Returns the configured static id if enabled, otherwise the product key
     * without its first character.
     */
    public String getProductKey() {
        if (useStaticId) {
            return staticId;
        } else {
            // Example: K12345 yields 12345. An unset key throws NullPointerException, and an empty
            // key throws StringIndexOutOfBoundsException because the start index 1 is past the
            // end.
            return productKey.substring(1, productKey.length());
        }
    }

    public void setProductKey(String productKey) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting product key (" + productKey + ")", DropMeLogger.INFO);
        }
        this.productKey = productKey;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting media title (" + mediaTitle + ")", DropMeLogger.INFO);
        }
        this.mediaTitle = mediaTitle;
    }

    public String getMediaSubTitle() {
        return mediaSubTitle;
    }

    public void setMediaSubTitle(String mediaSubTitle) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting media subtitle (" + mediaSubTitle + ")", DropMeLogger.INFO);
        }
        this.mediaSubTitle = mediaSubTitle;
    }

    public String getLocalStartTimeStamp() {
        return localStartTimeStamp;
    }

    public void setLocalStartTimeStamp(String localStartTimeStamp) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting local start timestamp (" + localStartTimeStamp + ")", DropMeLogger.INFO);
        }
        this.localStartTimeStamp = localStartTimeStamp;
    }

    public String getMediaItemDuration() {
        return mediaItemDuration;
    }

    public void setMediaItemDuration(String mediaItemDuration) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting media item duration (" + mediaItemDuration + ")", DropMeLogger.INFO);
        }
        this.mediaItemDuration = mediaItemDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaItem mediaItem = (MediaItem) o;

        // Two items whose keys are both null are equal; state, titles and the other fields play no
        // part.
        return (productKey != null ? productKey.equals(mediaItem.productKey) : mediaItem.productKey == null);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal items give the same hash, and a null key hashes
        // to 0.
        return (productKey != null ? productKey.hashCode() : 0);
    }

    public String toString() {
        StringBuffer bfr = new StringBuffer();
        bfr.append("\t\tState: ").append(this.state).append("\n");
        // Prints the stored key, not the value getProductKey returns.
        bfr.append("\t\tProduct Key: ").append(this.productKey).append("\n");
        bfr.append("\t\tMedia Title: ").append(this.mediaTitle).append("\n");
        bfr.append("\t\tMedia Subtitle: ").append(this.mediaSubTitle).append("\n");
        bfr.append("\t\tLocal Start Timestamp: ").append(this.localStartTimeStamp).append("\n");
        bfr.append("\t\tMedia Item Duration: ").append(this.mediaItemDuration).append("\n");

        return bfr.toString();
    }

}
