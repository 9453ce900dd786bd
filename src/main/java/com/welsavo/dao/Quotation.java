/*
 * Holds one quotation's display data (title, subtitle, source, status code and text, image URL,
 * shop number) along with an ordered list of Bundle objects and one bundle marked as selected. The
 * first addBundle call creates the list, so getBundles returns null until then, while getBundle
 * and hasBundle treat a missing list as empty. When the "debug" setting is true, the constructor,
 * addBundle and six of the setters log the values they store.
 */
package com.welsavo.dao;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

public final class Quotation {
    private String source;
    private String title;
    private String subtitle;
    private String statusCode;
    private String statusText;
    private String imageUrl;
    /**
     * Holds Bundle instances in insertion order; stays null until addBundle is first called.
     */
    private Vector bundles;
    private String shopNumber;
    
    /**
     * Read once per instance. Any case of "true", such as "TRUE", turns logging on, and every
     * other value, including null, leaves it off.
     */
    private final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
    
    /**
     * Kept apart from the bundles list; setSelectedBundle does not check that the bundle was ever
     * added.
     */
    private Bundle selectedBundle;
    
    public Quotation() {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
    
    public void setSelectedBundle(Bundle selectedBundle) {
        this.selectedBundle = selectedBundle;
    }
    
    public Bundle getSelectedBundle() {
        return selectedBundle;
    }
    
    public Vector getBundles() {
        return bundles;
    }
    
    public void addBundle(Bundle bundle) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Adding bundle", DropMeLogger.INFO);
        // Because the list is created here, callers of getBundles must handle null when no bundle
        // has been added.
        if (bundles == null) bundles = new Vector();
        
        bundles.addElement(bundle);
    }
    
    /**
     * Returns null instead of throwing when no bundles exist or the index is past the end, e.g.
     * index 2 with two bundles. A negative index still reaches elementAt, which throws
     * ArrayIndexOutOfBoundsException.
     */
    public Bundle getBundle(int index) {
        if (bundles == null) {
            return null;
        }
        else if (index >= bundles.size()) {
            return null;
        }
        else {
            return (Bundle)bundles.elementAt(index);
        }
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting title (" + title + ")", DropMeLogger.INFO);
        this.title = title;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting source (" + source + ")", DropMeLogger.INFO);
        this.source = source;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    public void setSubtitle(String subtitle) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting subtitle (" + subtitle + ")", DropMeLogger.INFO);
        this.subtitle = subtitle;
    }
    
    public String getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(String statusCode) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting status code (" + statusCode + ")", DropMeLogger.INFO);
        this.statusCode = statusCode;
    }
    
    public String getStatusText() {
        return statusText;
    }
    
    public void setStatusText(String statusText) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting status text (" + statusText + ")", DropMeLogger.INFO);
        this.statusText = statusText;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public void setImageUrl(String imageUrl) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Setting image URL (" + imageUrl + ")", DropMeLogger.INFO);
        this.imageUrl = imageUrl;
    }
    
    /**
     * True only once at least one bundle has been added, which covers both the null list and an
     * empty one.
     */
    public boolean hasBundle() {
        return bundles != null && bundles.size() > 0;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("--- Quotation ---\n");
        buffer.append("Title: ").append(title).append("\n");
        buffer.append("Subtitle: ").append(subtitle).append("\n");
        buffer.append("Source: ").append(source).append("\n");
        buffer.append("Status code: ").append(statusCode).append("\n");
        buffer.append("Status text: ").append(statusText).append("\n");
        buffer.append("Image URL: ").append(imageUrl).append("\n");
        // The bundle section is printed only once the list exists. Unset fields above appear as
        // the text "null", because StringBuffer appends a null String that way.
        if (bundles != null) {
            buffer.append("\tBundles\n");
            for (int i = 0; i < bundles.size(); i++) {
                buffer.append(((Bundle)bundles.elementAt(i)).toString());                
            }    
        }
        
        return buffer.toString();
    }

    public String getShopNumber() {
        return shopNumber;
    }

    /**
     * Unlike the other data setters, this one does not log.
     */
    public void setShopNumber(String shopNumber) {
        this.shopNumber = shopNumber;
    }
}
