/*
 * Fetches a price quotation for one media item from a server and reports the result to registered
 * listeners. performRequest stores the item and shop number and starts a new Thread wrapping this
 * object, unless a request is already running. run builds the URL, reads the XML response through
 * parseQuotationXML, which delegates to parseQuotationTag and parseBundleTag, and then either
 * delivers the quotation to quotation listeners (status 200 with a bundle) or fires an error
 * internal message for every other outcome. quotationManagerStatus moves from notInitiated to
 * pending when the thread starts and to done or error when its pass ends, and all events fire on
 * the request thread.
 */
package com.welsavo.managers;

import com.welsavo.dao.Bundle;
import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Quotation;
import com.welsavo.dao.Shop;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMQuotationEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.events.QuotationEvent;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves a quotation for a media item. Fires quotation event and internal
 * message event.
 */
public final class QuotationManager extends Thread implements DMQuotation {

    private final J2MEHttpHelper httpHelper;
    /**
     * Result of the latest parse in run; the catch block in run reads its status code when
     * building the error message.
     */
    private Quotation quotation;
    private MediaItem mediaItem;
    /**
     * True from performRequest until run ends its pass or stopProcess clears it; performRequest
     * refuses to start a second thread while it is set.
     */
    private boolean running;
    /**
     * Read once from the debug setting; a missing setting or any text but true, in any letter
     * case, leaves logging off.
     */
    private final boolean debug;
    /**
     * Both listener vectors keep attach order and notify in that order; attach skips a listener
     * already present, so each hears an event once.
     */
    private final Vector messageListeners;
    private final Vector quotationListeners;
    private Thread quotationRunner;
    /**
     * Set by performRequest from shop.getNumber(); run sends it without its first character and
     * stores the full value in the quotation.
     */
    private String shopNumber;
    /**
     * Takes the values "notInitiated", "pending", "done" and "error".
     */
    private String quotationManagerStatus;

    public String getQuotationManagerStatus() {
        return quotationManagerStatus;
    }

    public QuotationManager(J2MEHttpHelper httpHelper) {
        this.httpHelper = httpHelper;
        this.messageListeners = new Vector();
        this.quotationListeners = new Vector();
        this.running = false;
        this.quotationManagerStatus = "notInitiated";
        this.debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    /**
     * Only clears the flag and drops the thread reference without interrupting it: a request
     * already sent still completes, and run still fires its quotation or error event, since those
     * steps do not check running.
     */
    public void stopProcess() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Stopping thread", DropMeLogger.INFO);
        }
        this.running = false;
        this.quotationRunner = null;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void attach(DMInternalMessageEventListener listener) {
        if (!this.messageListeners.contains(listener)) {
            this.messageListeners.addElement(listener);
        }
    }

    /**
     * shop and item must be non-null, since shop.getNumber() is called here and run calls
     * item.getProductKey(). A call made while a request is running is ignored, so its item and
     * shop are dropped and its caller receives no event for them.
     */
    public void performRequest(Shop shop, MediaItem item) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Performing quotation request", DropMeLogger.INFO);
        }
        if (!this.isRunning()) {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "This manager wasn't running so starting thread", DropMeLogger.INFO);
            }
            // Start thread
            quotationRunner = new Thread(this);
            // Set before start() so the new thread reads this item and shop number, and a second
            // call finds this manager running.
            this.mediaItem = item;
            this.shopNumber = shop.getNumber();
            this.running = true;
            quotationRunner.start();
        } else {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "This manager was already running so will not start thread", DropMeLogger.INFO);
            }
        }
    }

    public void detach(DMInternalMessageEventListener listener) {
        this.messageListeners.removeElement(listener);
    }

    public void attach(DMQuotationEventListener listener) {
        if (!this.quotationListeners.contains(listener)) {
            this.quotationListeners.addElement(listener);
        }
    }

    public void detach(DMQuotationEventListener listener) {
        this.quotationListeners.removeElement(listener);
    }

    /**
     * A new QuotationEvent wrapping the same quotation is built for each listener. An exception
     * thrown by a listener stops the loop and reaches the catch in run, so the status becomes
     * error instead of done.
     */
    private void fireQuotationEvent(Quotation quotation) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Fire quotation event", DropMeLogger.INFO);
        }
        for (int i = 0; i < this.quotationListeners.size(); i++) {
            DMQuotationEventListener listener = (DMQuotationEventListener) quotationListeners.elementAt(i);
            listener.quotationEventOccurred(new QuotationEvent(quotation));
        }
    }

    private void fireInternalMessage(InternalMessageEvent event) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Fire internal message event", DropMeLogger.INFO);
        }
        for (int i = 0; i < this.messageListeners.size(); i++) {
            DMInternalMessageEventListener listener = (DMInternalMessageEventListener) messageListeners.elementAt(i);
            listener.internalMessageEventOccurred(event);
        }
    }

    /**
     * running is cleared as soon as a response has been parsed or the request has failed, so a
     * request ends the loop after one pass.
     */
    public void run() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Starting thread", DropMeLogger.INFO);
        }
        this.running = true;
        InputStream is = null;
        // Becomes pending only once the new thread runs, so just after performRequest returns the
        // status may still read notInitiated or the previous result.
        quotationManagerStatus = "pending";
        while (this.running) {
            try {
                // The quotationUrl setting must end where the product key goes, since "&sid="
                // follows it directly. The first character of the shop number is dropped, so
                // "S1234" is sent as sid=1234.
                String url = new StringBuffer().append(ServerResourceManager.getInstance().getSetting("quotationUrl")).append(mediaItem.getProductKey()).append("&sid=").append(shopNumber.substring(1)).toString();
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Quotation URL (").append(url).append(")").toString(), DropMeLogger.INFO);
                }
                is = httpHelper.getInputStream(url, true, ResourceManager.getCredentials());
                // parseQuotationXML swallows read and parse errors and closes the stream itself,
                // returning null when no quotation element was finished.
                this.quotation = parseQuotationXML(is);
                // Cleared before the result is handled, so the while loop ends after this pass
                // whichever branch follows.
                this.running = false;
                if (quotation != null) {
                    // The status code is the raw text of the statusCode element, empty when it was
                    // missing; empty or non-numeric text throws NumberFormatException here, and
                    // the catch reports quotationError followed by that text, e.g. abc.
                    int statusCode = Integer.parseInt(quotation.getStatusCode());
                    // Three outcomes: 200 with a bundle succeeds; no bundle is an error whatever
                    // the code, so 200 without a bundle takes the second branch; a bundle with
                    // another code, such as 404, takes the last branch.
                    if (statusCode == 200 && quotation.hasBundle()) {
                        // Stores the full shop number, not the shortened sid sent in the URL.
                        quotation.setShopNumber(shopNumber);
                        fireQuotationEvent(quotation);
                        if (debug) {
                            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Quotation had bundle\n").append(quotation.toString()).toString(), DropMeLogger.INFO);
                        }
                        // Set only after the listeners return, so a listener that reads the status
                        // during the event still sees "pending".
                        quotationManagerStatus = "done";
                    } else if (!quotation.hasBundle()) {
                        if (debug) {
                            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Quotation lacked bundle\n").append(quotation.toString()).toString(), DropMeLogger.INFO);
                        }
                        quotationManagerStatus = "error";
                        // The message is the quotationNoBundle resource followed directly by the
                        // status code, with no separator added here.
                        fireInternalMessage(new InternalMessageEvent(new StringBuffer().append(ResourceManager.getInstance().getMessage("quotationNoBundle")).append(quotation.getStatusCode()).toString(), InternalMessageEvent.ERROR));
                    } else {
                        quotationManagerStatus = "error";
                        fireInternalMessage(new InternalMessageEvent(new StringBuffer().append(ResourceManager.getInstance().getMessage("quotationError")).append(quotation.getStatusCode()).toString(), InternalMessageEvent.ERROR));
                    }
                } else {
                    quotationManagerStatus = "error";
                    // Reached when the response held no quotation element or the parser failed
                    // before finishing one.
                    fireInternalMessage(new InternalMessageEvent(ResourceManager.getInstance().getMessage("quotationEmpty"), InternalMessageEvent.ERROR));
                }
            } catch (Exception e) {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Exception caught", DropMeLogger.ERROR);
                }
                quotationManagerStatus = "error";
                // A failed request ends the loop too; no code is added before a first quotation.
                this.running = false;
                fireInternalMessage(new InternalMessageEvent(new StringBuffer().append(ResourceManager.getInstance().getMessage("quotationError")).append(quotation == null ? "" : quotation.getStatusCode()).toString(), InternalMessageEvent.ERROR));
                System.err.println(e);
                e.printStackTrace();
            } finally {
                // parseQuotationXML has already tried to close is, so this is a second close; any
                // error from it is ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads events to the end of the document and hands each quotation start tag to
     * parseQuotationTag; if several appear, the last one parsed wins. Because return sits inside
     * finally, the stream is always closed and any exception, checked or not, is discarded: the
     * caller gets whatever quotation was finished before the error, or null.
     */
    private Quotation parseQuotationXML(InputStream is) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Parsing quotation XML", DropMeLogger.INFO);
        }
        KXmlParser parser = null;
        Quotation quotation = null;
        try {
            parser = new KXmlParser();
            // The stream is decoded as UTF-8 regardless of any encoding declared in the XML, since
            // the parser is given a Reader.
            parser.setInput(new InputStreamReader(is, "UTF-8"));
            while (true) {
                if (parser.next() == parser.END_DOCUMENT) {
                    break;
                }
                if (parser.getEventType() == parser.START_TAG) {
                    String name = parser.getName();
                    if ("quotation".equals(name)) {
                        quotation = parseQuotationTag(parser);
                    }
                }
            }
        } catch (IOException ioe) {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Exception caught", DropMeLogger.ERROR);
                ioe.printStackTrace();
            }
        } catch (XmlPullParserException e) {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Exception caught", DropMeLogger.ERROR);
                e.printStackTrace();
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return quotation;
        }
    }

    /**
     * Entered on a quotation start tag; each recognised child is read with nextText, which leaves
     * the parser on that child's end tag so the next call to next moves past it. Children that
     * never appear stay empty strings. Only title matches in any letter case; the other names must
     * match exactly, and other start tags are not read.
     */
    private Quotation parseQuotationTag(KXmlParser parser) throws IOException, XmlPullParserException {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Parsing quotation XML - QUOTATION TAG", DropMeLogger.INFO);
        }
        String title = "";
        String subtitle = "";
        String source = "";
        String statusCode = "";
        String statusText = "";
        String imageUrl = "";
        // Init
        Quotation quotation = new Quotation();
        // Stops at the first END_TAG that next returns; parseBundleTag leaves the parser on the
        // bundle's end tag, so after a bundle the loop carries on with the following element.
        while (parser.next() != parser.END_TAG) {
            // NOTE: this method is only called when a "quotation" start tag
            // was found, so only exit when we find the corresponding entity 
            // end tag 
            if ("quotation".equals(parser.getName())) {
                break;
            }
            String name = parser.getName();
            int type = parser.getEventType();
            if (type == parser.START_TAG) {
                if ("title".equalsIgnoreCase(name)) {
                    title = parser.nextText();
                } else if ("subtitle".equals(name)) {
                    subtitle = parser.nextText();
                } else if ("source".equals(name)) {
                    source = parser.nextText();
                } else if ("imageUrl".equals(name)) {
                    imageUrl = parser.nextText();
                } else if ("statusCode".equals(name)) {
                    statusCode = parser.nextText();
                } else if ("statusText".equals(name)) {
                    statusText = parser.nextText();
                } else if ("imageUrl".equals(name)) {
                    imageUrl = parser.nextText();
                } else if ("bundle".equals(name)) {
                    if (quotation != null) {
                        // Each bundle element adds one Bundle in document order; one with no
                        // recognised children still adds a Bundle with empty fields.
                        Bundle bundle = parseBundleTag(parser);
                        if (bundle != null) {
                            quotation.addBundle(bundle);
                        }
                    }
                }
            }
        }
        // Sync
        quotation.setTitle(title);
        quotation.setSubtitle(subtitle);
        quotation.setSource(source);
        quotation.setStatusCode(statusCode);
        quotation.setStatusText(statusText);
        quotation.setImageUrl(imageUrl);
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Quotation parsed:\n").append(quotation.toString()).toString(), DropMeLogger.INFO);
        }
        return quotation;
    }

    /**
     * Works like parseQuotationTag for one bundle element, entered on its start tag and left on
     * its end tag; every value is kept as raw text, so price is not parsed as a number here and a
     * missing child leaves an empty string.
     */
    private Bundle parseBundleTag(KXmlParser parser) throws IOException, XmlPullParserException {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Parsing quotation XML - BUNDLE TAG", DropMeLogger.INFO);
        }
        String bundleId = "";
        String caption = "";
        String price = "";
        String currency = "";
        // Init
        Bundle bundle = new Bundle();
        while (parser.next() != parser.END_TAG) {
            // NOTE: this method is only called when a "bundle" start tag
            // was found, so only exit when we find the corresponding entity 
            // end tag 
            if ("bundle".equals(parser.getName())) {
                break;
            }
            String name = parser.getName();
            int type = parser.getEventType();
            if (type == parser.START_TAG) {
                if ("bundleId".equals(name)) {
                    bundleId = parser.nextText();
                } else if ("caption".equals(name)) {
                    caption = parser.nextText();
                } else if ("price".equals(name)) {
                    price = parser.nextText();
                } else if ("currency".equals(name)) {
                    currency = parser.nextText();
                }
            }
        }
        // Sync
        bundle.setBundleId(bundleId);
        bundle.setCaption(caption);
        bundle.setPrice(price);
        bundle.setCurrency(currency);
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Bundle parsed:\n").append(bundle.toString()).toString(), DropMeLogger.INFO);
        }
        return bundle;
    }
}
