/*
 * Plain value holder for a purchasable bundle: its id, caption, price and currency are kept as
 * strings, and each setter logs the new value when the debug setting is on.
 */
package com.welsavo.dao;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

public final class Bundle {

    private String bundleId;
    private String caption;
    private String price;
    private String currency;
    private String staticId;
    /**
     * Both flags are read once per instance from settings; only the text true, in any case, turns
     * one on, and a missing setting leaves it off.
     */
    private final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
    private final boolean useStaticId = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("useStaticId"));

    public Bundle() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting bundle id (" + bundleId + ")", DropMeLogger.INFO);
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting caption (" + caption + ")", DropMeLogger.INFO);
        }
        this.caption = caption;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceWithCurrency() {
        // Joins the two fields with one space and no formatting: price 4.99 and currency EUR give
        // 4.99 EUR, and an unset field appears as null.
        return price + " " + currency;
    }

    /**
     * The price is kept as the given text; nothing here parses or checks it.
     */
    public void setPrice(String price) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting price (" + price + ")", DropMeLogger.INFO);
        }
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Setting currency (" + currency + ")", DropMeLogger.INFO);
        }
        this.currency = currency;
    }

    public String toString() {
        StringBuffer bfr = new StringBuffer();
        // Each line is indented with two tabs like Asset's listing, and null fields print as null.
        bfr.append("\t\tBundle ID: ").append(this.bundleId).append("\n");
        bfr.append("\t\tCaption: ").append(this.caption).append("\n");
        bfr.append("\t\tPrice: ").append(this.price).append("\n");
        bfr.append("\t\tCurrency: ").append(this.currency).append("\n");

        return bfr.toString();
    }

}
