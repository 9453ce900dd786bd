package com.welsavo.managers;

import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Shop;
import com.welsavo.dao.StationTime;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMMediaInfoEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.events.MediaInfoEvent;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages information about the media, currently being played in the shop. In particular,
 * fetches information about the previous, current and next media from the DropMe server.
 * This information is fetched periodically.
 *
 * @pattern Observer
 */
public class MediaInfoManager implements DMMediaInfo {
    private Shop shop;
    private String infoUrl;
    private J2MEHttpHelper httpHelper;
    private Vector mediaInfoListeners;
    private Vector messageListeners;
    private volatile boolean run;
    private boolean debug;
    private int restartCtr;
    private String currentStatus;

    /**
     * Constructor.
     * @param infoUrl
     * @param httpHelper
     */
    public MediaInfoManager(String infoUrl, J2MEHttpHelper httpHelper) {
        try {
            this.infoUrl = infoUrl;
            this.httpHelper = httpHelper;
            this.mediaInfoListeners = new Vector();
            this.messageListeners = new Vector();
            // Placeholder shop, so getShop() does not return null before setShop() is called.
            this.shop = new Shop("", "", "", "", "", "");
            this.run = true;
            this.restartCtr = 0;
            this.currentStatus = "Initiated";

            // debug is read once here. If an exception occurs before this line, debug stays false
            // and the catch below writes only to stderr.
            debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
            }
        } catch (Exception e) {
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
            }
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Allows registration of DMMediaInfoEventListener.
     *
     * @param listener Listener to be informed when media updates.
     */
    public void attach(DMMediaInfoEventListener listener) {
        // Duplicate registration is ignored, so each listener is notified once per fetch.
        if (!mediaInfoListeners.contains(listener)) {
            mediaInfoListeners.addElement(listener);
        }
    }

    /**
     * Allows deregistration of DMMediaInfoEventListener.
     *
     * @param listener Listener to be removed from list of listeners
     */
    public void detach(DMMediaInfoEventListener listener) {
        // Removing an unregistered listener does nothing.
        mediaInfoListeners.removeElement(listener);
    }

    /**
     * Allows registration of DMInternalMessageEventListener.
     *
     * @param listener Listener to be informed when new messages arrive.
     */
    public void attach(DMInternalMessageEventListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.addElement(listener);
        }
    }

    /**
     * Allows deregistration of DMInternalMessageEventListener
     *
     * @param listener Listener to be removed from list of listeners
     */
    public void detach(DMInternalMessageEventListener listener) {
        messageListeners.removeElement(listener);
    }

    /**
     * Fires DMMediaInfoEvents to all registered DMMediaInfoEventListeners.
     *
     * @param mediaItems Array containing the media information.
     */
    private void fireDMInfo(MediaItem[] mediaItems) {

        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Fire DropMe info event", DropMeLogger.INFO);
        }
        try {

            // A new event is created per listener, but every event wraps the same array. Changes
            // one listener makes to the items are seen by the others.
            for (int i = 0; i < mediaInfoListeners.size(); i++) {
                DMMediaInfoEventListener listener = (DMMediaInfoEventListener) mediaInfoListeners.elementAt(i);
                listener.mediaInfoEventOccurred(new MediaInfoEvent(mediaItems));
            }
        } catch (Exception e) {
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
            }
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Fires DMInternalmessageEvents to all registered DMInternalMessageEventListeners.
     *
     * @param message Message to be send.
     */
    private void fireInternalMessageEvent(InternalMessageEvent message) {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Fire internal message event", DropMeLogger.INFO);
        }
        // All listeners share one event object. A listener exception is not caught and reaches the
        // caller, skipping later listeners.
        for (int i = 0; i < messageListeners.size(); i++) {
            DMInternalMessageEventListener listener = (DMInternalMessageEventListener) messageListeners.elementAt(i);
            listener.internalMessageEventOccurred(message);
        }
    }

    /**
     * Sets the shop.
     *
     * @param shop The shop by which the media information is fetched.
     */
    public void setShop(Shop shop) {
        // A null shop is accepted and makes getMediaItems() return null on every cycle.
        if (debug && shop != null) {
            DropMeLogger.getInstance().write(getClass(), "Setting shop (" + shop.getName() + ")", DropMeLogger.INFO);
        }
        this.shop = shop;
    }

    /**
     * Getter method for the shop attribute.
     * @return The currently set shop
     */
    public Shop getShop() {
        return shop;
    }

    /**
     * The main method to fetch media information from the DropMe server.
     * <br /><br />
     * Gets the media items for the set shop as an XML file from the DropMe server. Then
     * creates an array of MediaItem objects with the details of the previous, current and
     * next media item. These details are gathered from the XML file.
     * Also registers the correct server time for the current shop.
     *
     * @return The MediaItem array with the media information.
     */
    public MediaItem[] getMediaItems() {
        InputStream is = null;
        MediaItem[] mediaItems = null;
        try {
            // Returning null makes run() skip firing for this cycle. Placeholders are not sent
            // here, unlike the failure path below.
            if (shop == null || shop.getState() == Shop.MEDIA_INFO_DISABLED || shop.getNumber() == null) {

                if (debug) {
                    DropMeLogger.getInstance().write(getClass(), "Media Info disabled for Shop shop = null", DropMeLogger.INFO);
                }
                return null;
            }
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Fetching media items via HTTP", DropMeLogger.INFO);
            }
            currentStatus = "pending";
            is = httpHelper.getInputStream(infoUrl + shop.getNumber(), true, ResourceManager.getCredentials());
            if (is == null) {
                currentStatus = "error";
                // The empty-message exception routes to the catch below, which falls through to
                // the placeholder array.
                throw new Exception("");
            }
            mediaItems = parseMediaXML(is);
            if (mediaItems == null) {
                // The document broke off or did not parse: the catch gives the placeholders
                throw new Exception("");
            }
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Media info XML parsed successfully.", DropMeLogger.INFO);
            }
            // Slot 1 holds the second parsed mediaItem, treated as the current one. restartCtr is
            // reset only when that slot is filled.
            if ((mediaItems != null) && (mediaItems[1] != null)) {
                restartCtr = 0;
            }
            currentStatus = "done";
            return mediaItems;
        } catch (Exception e) {
            currentStatus = "error";
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "(getMediaItems) Exception caught: " + e.getMessage(),
                        DropMeLogger.ERROR);
            }
        } finally {
            // The stream was already closed by parseMediaXML, so this is a second close. A failing
            // close sets the status to "error" even after a successful fetch has returned "done".
            try {
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                currentStatus = "error";
            }
        }
        // Reached only when an exception hit, the fetch or the parse failing. Listeners then get
        // three "---" placeholders with product key "S0" and no state, rather than nothing.
        if (mediaItems == null) {
            int i;
            mediaItems = new MediaItem[3];

            for (i = 0; i < 3; ++i) {
                mediaItems[i] = new MediaItem();

                mediaItems[i].setMediaTitle("---");
                mediaItems[i].setMediaSubTitle("");
                mediaItems[i].setProductKey("S0");
            }
        }
        return mediaItems;
    }

    /**
     * Stops the media information thread.
     */
    public void stop() {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Stopping media information thread", DropMeLogger.INFO);
        }
        currentStatus = "stopped";
        run = false;
    }

    /**
     * Run method of the thread to fetch the media information. Fetches the media
     * information every six seconds until stop() is invoked.
     */
    public void run() {

        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Starting media information thread", DropMeLogger.INFO);
        }
        currentStatus = "started";
        // This array is replaced on the first pass and is never fired as is.
        MediaItem[] mediaItems = new MediaItem[3];
        restartCtr = 0;
        while (run) {
            try {

                mediaItems = getMediaItems();

                if (mediaItems != null) {

                    // fireDMInfo catches listener exceptions itself. One failing listener skips
                    // the rest for this round but does not stop the loop.
                    fireDMInfo(mediaItems);
                }
                // The sleep follows the fetch, so one cycle lasts the fetch time plus 6 s.
                Thread.sleep(6000L);
            } catch (InterruptedException ie) {
                currentStatus = "error";
                if (debug) {
                    DropMeLogger.getInstance().write(getClass(),
                                                     "InterruptedException caught: " + ie.getMessage(),
                                                     DropMeLogger.ERROR);
                }
                run = false;
            } catch (Exception e) {
                currentStatus = "error";
                if (debug) {
                    DropMeLogger.getInstance().write(getClass(), "(run) Exception caught: " + e.getMessage(),
                            DropMeLogger.ERROR);
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Slot order is previous, current, next. Only the current item gets the "---" title, and all
     * timestamps and durations are "0".
     */
    private MediaItem[] createEmptyMedia() {
        MediaItem mediaItem;
        MediaItem[] mediaItems = new MediaItem[3];

        mediaItem = new MediaItem();
        mediaItem.setState("previous");
        mediaItem.setProductKey("S0");
        mediaItem.setMediaTitle("");
        mediaItem.setMediaSubTitle("");
        mediaItem.setLocalStartTimeStamp("0");
        mediaItem.setMediaItemDuration("0");

        mediaItems[0] = mediaItem;

        mediaItem = new MediaItem();
        mediaItem.setState("current");
        mediaItem.setProductKey("S0");
        mediaItem.setMediaTitle("---");
        mediaItem.setMediaSubTitle("");
        mediaItem.setLocalStartTimeStamp("0");
        mediaItem.setMediaItemDuration("0");

        mediaItems[1] = mediaItem;

        mediaItem = new MediaItem();
        mediaItem.setState("next");
        mediaItem.setProductKey("S0");
        mediaItem.setMediaTitle("");
        mediaItem.setMediaSubTitle("");
        mediaItem.setLocalStartTimeStamp("0");
        mediaItem.setMediaItemDuration("0");

        mediaItems[2] = mediaItem;
        return mediaItems;
    }

    /**
     * Parses the XML with the media information to retrieve the previous, current and next
     * media information for the selected shop.
     *
     * @param is An InputStream with the media information XML data in it.
     * @return The array with the MediaItems, or null when the document broke off or did not parse.
     */
    private MediaItem[] parseMediaXML(InputStream is) {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Parsing media information XML",
                    DropMeLogger.INFO);
        }
        KXmlParser parser = null;
        // Three fixed slots filled in document order, not by mediaState. A fourth mediaItem
        // overflows the array; the Throwable handler catches it and the first three are returned.
        // Fewer items leave the trailing slots null.
        MediaItem[] mediaItems = new MediaItem[3];
        int itemCtr = 0;
        try {
            try {
                parser = new KXmlParser();

                parser.setInput(new InputStreamReader(is, "UTF-8"));
                String name;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {

                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if ("mediaItem".equals(name)) {
                            MediaItem mediaItem = parseMediaItemTag(parser);
                            mediaItems[itemCtr++] = mediaItem;
                        } else if ("station".equals(name)) {
                            StationTime stationTime = parseStationTimeItemTag(parser);
                            // Each station tag overwrites the shop's time, so the last one in the
                            // document wins.
                            shop.setTime(stationTime);
                        }
                        name = null;
                    }
                }
            } catch (IOException ioe) {
                if (debug) {
                    DropMeLogger.getInstance().write(getClass(),
                            "Exception caught: " + ioe.getMessage(),
                            DropMeLogger.ERROR);
                    ioe.printStackTrace();
                }
                mediaItems = null;
            } catch (XmlPullParserException e) {
                if (debug) {
                    DropMeLogger.getInstance().write(getClass(),
                            "Exception caught: " + e.getMessage(),
                            DropMeLogger.ERROR);
                    e.printStackTrace();
                }
                mediaItems = null;
            }
        } catch (Throwable t) {
            // any other failure is ignored; the items parsed so far are returned
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
            }
        }
        return mediaItems;
    }

    /**
     * For a string xml parser, move forward at or before the <code>&lt;mediaItem&gt;</code>
     * tag and this method will parse the mediaItem tag in the xml into a MediaItem object.
     *
     *
     *
     * @param parser
     * @return MediaItem
     * @throws IOException
     * @throws XmlPullParserException
     */
    private MediaItem parseMediaItemTag(KXmlParser parser) throws IOException, XmlPullParserException {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Parsing media information XML - " +
                    "MEDIA ITEM TAG", DropMeLogger.INFO);
        }
        // Empty strings are kept for any child element missing from the XML.
        String state = "";
        String productKey = "";
        String mediaTitle = "";
        String mediaSubTitle = "";
        String localStartTimeStamp = "";
        String mediaItemDuration = "";

        MediaItem mediaItem = null;

        // nextText() consumes each known child's end tag, so the first END_TAG seen is normally
        // the closing mediaItem. The children must therefore be the six known text-only elements.
        // Any other child ends the loop at its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("mediaItem".equals(parser.getName())) {
                break;
            }
            String name = parser.getName();

            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                if ("mediaState".equals(name)) {
                    state = parser.nextText();
                } else if ("productKey".equals(name)) {
                    productKey = parser.nextText();
                } else if ("mediaTitle".equals(name)) {
                    mediaTitle = parser.nextText();
                } else if ("mediaSubtitle".equals(name)) {
                    mediaSubTitle = parser.nextText();
                } else if ("localStartTimeStamp".equals(name)) {
                    localStartTimeStamp = parser.nextText();
                } else if ("mediaItemDuration".equals(name)) {
                    mediaItemDuration = parser.nextText();
                }
            }
        }

        mediaItem = new MediaItem();
        mediaItem.setState(state);
        mediaItem.setProductKey(productKey);
        mediaItem.setMediaTitle(mediaTitle);
        mediaItem.setMediaSubTitle(mediaSubTitle);
        mediaItem.setLocalStartTimeStamp(localStartTimeStamp);
        mediaItem.setMediaItemDuration(mediaItemDuration);
        return mediaItem;
    }

    /**
     * For a string xml parser, move forward at or before the <code>&lt;station&gt;</code>
     * tag and this method will parse the station tag in the xml into a StationTime object.
     *
     *
     *
     * @param parser
     * @return StationTime
     * @throws IOException
     * @throws XmlPullParserException
     */
    private StationTime parseStationTimeItemTag(KXmlParser parser) throws IOException, XmlPullParserException {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Parsing media information XML - " +
                    "STATION TIME TAG", DropMeLogger.INFO);
        }
        String local = "";
        String server = "";
        String current = "";

        StationTime stationTime = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if ("station".equals(parser.getName())) {
                break;
            }
            String name = parser.getName();
            String text;

            int type = parser.getEventType();
            if ( type == XmlPullParser.START_TAG) {
                // nextText() is called for every child, so unknown text-only children are skipped
                // cleanly. A child holding nested elements makes nextText() throw, which aborts
                // the whole parse.
                text = parser.nextText();
                if ("currentServerTimeStamp".equals(name)) {
                    current = text;
                } else if ("localTimeStamp".equals(name)) {
                    local = text;
                } else if ("serverTimeStamp".equals(name)) {
                    server = text;
                }
            }
        }
        stationTime = new StationTime();
        stationTime.setCurrentServerTimeStamp(current);
        stationTime.setLocalTimeStamp(local);
        stationTime.setServerTimeStamp(server);
        return stationTime;
    }

    /**
     * Getter method for the MediaInfoManagerStatus
     * @return The status of the MediaInfoManager
     */
    public String getMediaInfoManagerStatus() {
        // Values set in this class: "Initiated", "started", "pending", "done", "error", "stopped".
        // They are written by the fetching thread.
        return currentStatus;
    }
}
