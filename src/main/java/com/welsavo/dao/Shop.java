/*
 * Represents one shop. Identity and logo details come from the constructor, and run fills in the
 * subscription details: the stream, subscribe, unsubscribe and bundle URLs, two deal texts and a
 * "more" text. To do this, run fetches the shop URL through the J2MEHttpHelper given to
 * setHttpHelper and parses the XML reply. Because the class is a Runnable, run can execute on its
 * own thread. isLoaded reports when a fetch attempt has finished, and getResultCode reports its
 * HTTP status. Deal texts longer than 130 characters are shortened while parsing. The logo image
 * is loaded on first use, either from application resources or from a server URL. resetShop clears
 * the fetched details so that a later run can fill them again.
 */
package com.welsavo.dao;

import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Shop implements Runnable {
    private String number;
    private String name;
    private String url;
    /**
     * Null means there is no channel offer; getOfferList and getOffer depend on this.
     */
    private String deal = null;
    private String bundleDeal = null;
    private String more;
    private boolean subscribeUrlIsOneShot;
    private String subscribeUrl = null;
    private String bundleSubscribeUrl = null;
    private String unSubscribeUrl;
    private String streamUrl;
    private StationTime time;
    /**
     * File name of the logo. loadLogo adds a "small_" prefix for SMALL_LOGO and uses the name bare
     * for the other sizes.
     */
    private final String logoName;
    private Image logo = null;
    /**
     * One of the *_LOGO constants. It defaults to 0, which is SMALL_LOGO, until setSize is called.
     */
    private int size;
    private int state;
    private J2MEHttpHelper httpHelper;
    private final boolean localLogo;
    private boolean running;    
    private final boolean debug;
    /**
     * Cleared at the start of run and set when a fetch attempt ends. resetShop also clears it, and
     * setLoaded sets it directly.
     */
    private boolean done;
    
    public final static int SMALL_LOGO = 0;
    public final static int MEDIUM_LOGO = 1;
    public final static int LARGE_LOGO = 2;
    
    public final static int MEDIA_INFO_ENABLED = 0;
    public final static int MEDIA_INFO_DISABLED = 1;
    
    /**
     * Starts as HTTP_OK, so getResultCode reports 200 before run has ever executed.
     */
    private int latestResultCode = HttpConnection.HTTP_OK;
    
    /**
     * A state of "disabled" maps to MEDIA_INFO_DISABLED, and any other value, including null, maps
     * to MEDIA_INFO_ENABLED. Only a logoType of "local" marks the logo as an application resource.
     */
    public Shop(String number, String name, String url, String logoName, String state, String logoType) {
        debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        if (debug) DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
        this.number = number;
        this.name = name;
        this.url = url;
        this.logoName = logoName;
        done = false;
        localLogo = "local".equals(logoType);
        this.state = "disabled".equals(state) ? MEDIA_INFO_DISABLED : MEDIA_INFO_ENABLED;
        running = false;
    }
    
    public void setHttpHelper(J2MEHttpHelper httpHelper) {
        this.httpHelper = httpHelper;
    }
    
    /**
     * Performs one fetch of url and fills in the subscription fields. Without an httpHelper it
     * fetches nothing, and done stays false, so isLoaded does not turn true for that call.
     */
    public void run() {
        running = false;
        done = false;
        
        InputStream is = null;
        
        // Preset to 404, so a null stream or an exception before the response code is read leaves
        // getResultCode reporting HTTP_NOT_FOUND.
        latestResultCode = HttpConnection.HTTP_NOT_FOUND;
        
        if (debug) DropMeLogger.getInstance().write(getClass(), "Starting resolving thread", DropMeLogger.INFO);
        
        try {
            if (!running) {
                if (httpHelper != null) {
                    httpHelper.sendHttpGet(url, false, null);

                    is = httpHelper.getInputStream(url, false, null);
                    
                    // A missing stream ends the attempt as done, with the 404 preset still in
                    // place.
                    if (is == null) {
                        running = false;
                        done = true;
                        if (debug) DropMeLogger.getInstance().write(getClass(), "InputStream from stream provider was null", DropMeLogger.ERROR);
                        return;
                    }
                        
                    // The response code is read only after a non-null stream has been obtained.
                    latestResultCode = httpHelper.getResponseCode();
                    
                    // Only a 200 reply is parsed. Any other code marks the shop as done and leaves
                    // its subscription fields as they were.
                    if (latestResultCode == HttpConnection.HTTP_OK) {
                        parseSubscriptionXML(is);
                        running = false;
                        done = true;
                        if (debug) DropMeLogger.getInstance().write(getClass(), "Shop contents after verification\n" + toString(), DropMeLogger.INFO);
                    }
                    else {
                        running = false;
                        done = true;
                        if (debug) DropMeLogger.getInstance().write(getClass(), "Shop contents not found\n" + toString(), DropMeLogger.ERROR);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception thrown during the request ends the attempt as done. latestResultCode
            // keeps whatever value it had reached.
            if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught: " + e.getMessage(), DropMeLogger.ERROR);
            running = false;
            done = true;
        }
        finally {
            if (debug) DropMeLogger.getInstance().write(getClass(), "Shop thread @ finally", DropMeLogger.ERROR);
            
            try {
                // Closes the stream on every exit path, even though parseSubscriptionXML may
                // already have closed it. A failure while closing is only logged.
                if (is != null) is.close();    
            }
            catch (Exception ex) {
                if (debug) DropMeLogger.getInstance().write(getClass(), "is.close exception caught: " + ex.getMessage(), DropMeLogger.ERROR);
            }
        }                
    }
    
    public boolean isLoaded() {
        return done;
    }
    
    public void setLoaded(boolean loaded) {
        this.done = loaded;        
    }
    
    /**
     * Returns the index of the earliest comma, period, exclamation mark or question mark in s, or
     * -1 when none occurs. Because 500 is the starting value, only delimiters before index 500
     * count. For "Hi! Call, now.", the comma at 8, the period at 13, the '!' at 2 and the missing
     * '?' give 2.
     */
    private int getFirstDelimiter(String s) {
        int pos = 500;
        
        int posVector[] = new int[4];
        
        posVector[0] = s.indexOf(",");
        posVector[1] = s.indexOf(".");
        posVector[2] = s.indexOf("!");
        posVector[3] = s.indexOf("?");
        
        for (int i = 0; i < posVector.length; i++) {
            if (posVector[i] < pos && posVector[i] > -1) {
                pos = posVector[i];
            }
        }
        
        if (pos == 500) {
            pos = -1;
        }
        
        return pos;
    }    
    
    /**
     * Leaves texts of up to 130 characters unchanged. A longer text is cut at every delimiter into
     * pieces, and the last piece is the text after the final delimiter. The result keeps the first
     * (125 minus that piece's length) characters of the original, then " ... ", then the piece.
     */
    private String trimDealText(String deal) {
        Vector strings = new Vector();
        String tmpString = deal;
        
        if (tmpString.length() > 130) {
            while (getFirstDelimiter(tmpString) > -1) {
                strings.addElement(tmpString.substring(0, getFirstDelimiter(tmpString)));
                try {
                    tmpString = tmpString.substring(getFirstDelimiter(tmpString) + 1);        
                }
                catch (Exception e) {}
            }
            
            // An empty remainder means the text ended with a delimiter, so the segment before that
            // delimiter stays the last piece.
            if (tmpString.length() > 0) {
                strings.addElement(tmpString);    
            }
            
            // Construct new deal text string; a tail of over 125 chars follows " ... " whole
            tmpString = deal.substring(0, Math.max(0, 125 - ((String)strings.lastElement()).length()));
            // For a 200-character deal ending in ". Order now", the last piece is " Order now" (10
            // characters). The first 115 characters are kept, and the result is 115 + 5 + 10 = 130
            // characters. With no delimiter at all, the prefix length is 0, and the result is "
            // ... " followed by the full text.
            deal = tmpString + " ... " + ((String)strings.lastElement());
        }
        
        return deal;
    }
    
    /**
     * Parses the XML from the server and fills this object with
     * information.
     * @param is InputStream containing the XML
     */
    private void parseSubscriptionXML(InputStream is) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Parsing subscription XML", DropMeLogger.INFO);
        KXmlParser parser = null;
        
        try {
            parser = new KXmlParser();
            // The body is always decoded as UTF-8.
            parser.setInput(new InputStreamReader(is, "UTF-8"));
      
            // Every start tag is checked by name and unknown tags are skipped. A repeated tag
            // overwrites the earlier value, so the last occurrence wins.
            while(parser.next() != KXmlParser.END_DOCUMENT) {
                if(parser.getEventType() != KXmlParser.START_TAG)
                    continue;
                
                String id = parser.getName();

                // nextText reads the element's text content. Each value is trimmed, and the two
                // deal texts are also shortened by trimDealText.
                if("stream".equals(id))
                    streamUrl = parser.nextText().trim();          
                else if("unsubscribe".equals(id))
                    unSubscribeUrl = parser.nextText().trim();
                else if("subscribe".equals(id))
                    subscribeUrl = parser.nextText().trim();
                else if("deal".equals(id))
                    deal = trimDealText(parser.nextText().trim());
                else if("more".equals(id))
                    more = parser.nextText().trim();
                else if("bundle_subscribe".equals(id))
                    bundleSubscribeUrl = parser.nextText().trim();
                else if("bundle_deal".equals(id))
                    bundleDeal = trimDealText(parser.nextText().trim());
            }
      
        } catch(IOException ioe) {
            // Parse errors are swallowed. Fields set before the error keep their values, and run
            // still marks the shop as done.
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
                ioe.printStackTrace();
            }
        } catch(XmlPullParserException e) {
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
                e.printStackTrace();
            }
        } finally {      
            // The stream is closed here as well as in the finally block of run.
            try {
                if(is != null) is.close();
            } catch(IOException ioe) {
                is = null;
            }
        }
    }
    
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public void setSize(int size) {
        this.size = size;
    }
    
    /**
     * An empty number is replaced by null in the field itself. Once this has run, toString also
     * shows null.
     */
    public String getNumber() {
        if (number != null) {
            if (number.length() == 0) {
                number = null;
            }
        }
        
        return number;
    }
    
    /**
     * Does nothing once a logo exists. Remote logos come from the server "logoUrl" setting plus
     * the file name, fetched with ResourceManager credentials; local ones come from
     * /resources/images/. For SMALL_LOGO the name gets a "small_" prefix, so "abc.png" becomes
     * small_abc.png, while MEDIUM_LOGO and LARGE_LOGO share the unprefixed file. Any exception
     * leaves logo null.
     */
    public void loadLogo() {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Loading shop logo", DropMeLogger.INFO);
        
        if (logo != null) {
            return;
        }
        
        InputStream is = null;
        
        try {
            // Without a logo name, nothing is loaded and logo stays null, so every later getLogo
            // call comes back through this check.
            if (logoName == null || logoName.length() == 0) {
                if (debug) DropMeLogger.getInstance().write(getClass(), "No logo for shop", DropMeLogger.INFO);
            }
            else if (!localLogo) {
                if (debug) DropMeLogger.getInstance().write(getClass(), "Logo is remote...fetching it", DropMeLogger.INFO);
                // Uses the shared helper instance, not the one passed to setHttpHelper.
                J2MEHttpHelper httpHelper = J2MEHttpHelper.getInstance();
                
                String logoURL;            
                
                if (size == SMALL_LOGO) {
                    logoURL = ServerResourceManager.getInstance().getSetting("logoUrl") + "small_" + logoName;
                }
                else {
                    logoURL = ServerResourceManager.getInstance().getSetting("logoUrl") + logoName;
                }
                
                is = httpHelper.getInputStream(logoURL, true, ResourceManager.getCredentials());
                logo = Image.createImage(is);            
            }
            else {
                if (debug) DropMeLogger.getInstance().write(getClass(), "Logo was local...loading image file", DropMeLogger.INFO);
                if (size == SMALL_LOGO) {
                    logo = ResourceManager.getInstance().getImage("/resources/images/small_" + logoName);    
                }
                else {
                    logo = ResourceManager.getInstance().getImage("/resources/images/" + logoName);    
                }
            }
        }
        catch (Exception ex) {
            if (debug) {
                DropMeLogger.getInstance().write(getClass(), "Exception caught: " + ex.getMessage(), DropMeLogger.ERROR);
                ex.printStackTrace();
            }
        }
        finally {
            try {if (is != null) is.close();} catch (Exception e) {}
        }
    }
    
    public String getName() {
        return name;
    }
    
    public String getUrl() {
        return url;
    }
    
    public String toString() {
        StringBuffer bfr = new StringBuffer();
        
        bfr.append("\tNumber: ").append(number).append("\n");
        bfr.append("\tName: ").append(name).append("\n");
        bfr.append("\tInitial URL: ").append(url).append("\n");
        bfr.append("\tStream URL: ").append(streamUrl).append("\n");
        bfr.append("\tUnsubscribe URL: ").append(unSubscribeUrl).append("\n");        
        bfr.append("\tSubscribe URL: ").append(subscribeUrl).append("\n");
        bfr.append("\tSubscribe URL is one shot: ").append(subscribeUrlIsOneShot).append("\n");        
        bfr.append("\tDeal: ").append(deal).append("\n");
        bfr.append("\tBundle subscribe URL: ").append(getBundleSubscribeUrl()).append("\n");
        bfr.append("\tBundle deal: ").append(bundleDeal).append("\n");
        bfr.append("\tMore: ").append(more).append("\n");
        bfr.append("\tLogo: ").append(logoName).append("\n");
        bfr.append("\tLocal logo: ").append(localLogo).append("\n");
        
        return bfr.toString();
    }
    
    public void setNumber(String number) {
        this.number = number;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public StationTime getTime() {
        return time;
    }
    
    public void setTime(StationTime time) {
        this.time = time;
    }
    
    /**
     * Loads the logo on first use. It can still return null when loading failed or no logo name is
     * set.
     */
    public Image getLogo() {
        if (logo == null) {
            loadLogo();    
        }
        
        return logo;
    }
    
    public void setLogo(Image logo) {
        this.logo = logo;
    }
    
    public String getDeal() {
        return deal;
    }
    
    public void setDeal(String deal) {
        this.deal = deal;
    }
    
    public String getMore() {
        return more;
    }
    
    public void setMore(String more) {
        this.more = more;
    }
    
    /**
     * An empty string is reported as null here, but the field keeps the empty value; getOfferUrl
     * returns the field as it is.
     */
    public String getSubscribeUrl() {
        if (subscribeUrl != null) {
            if (subscribeUrl.length() == 0) {
                return null;
            }
        }
        
        return subscribeUrl;
    }
    
    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }
    
    public String getUnSubscribeUrl() {
        if (unSubscribeUrl != null) {
            if (unSubscribeUrl.length() == 0) {
                return null;
            }
        }
        
        return unSubscribeUrl;
    }
    
    public void setUnSubscribeUrl(String unSubscribeUrl) {
        this.unSubscribeUrl = unSubscribeUrl;
    }
    
    public String getStreamUrl() {
        if (streamUrl != null) {
            if (streamUrl.length() == 0) {
                return null;
            }
        }
        
        return streamUrl;
    }
    
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
    
    public boolean isSubscribeUrlIsOneShot() {
        return subscribeUrlIsOneShot;
    }
    
    public void setSubscribeUrlIsOneShot(boolean subscribeUrlIsOneShot) {
        this.subscribeUrlIsOneShot = subscribeUrlIsOneShot;
    }
    
    public String getBundleSubscribeUrl() {
        if (bundleSubscribeUrl != null) {
            if (bundleSubscribeUrl.length() == 0) {
                return null;
            }
        }
        
        return bundleSubscribeUrl;
    }
    
    public void setBundleSubscribeUrl(String bundleSubscribeUrl) {
        this.bundleSubscribeUrl = bundleSubscribeUrl;
    }
    
    /**
     * Adds the labels in the order channel, then package, each only when its deal text is
     * non-null, so the list holds zero, one or two entries.
     */
    public Vector getOfferList() {
        Vector offerList = new Vector();
        
        if (deal != null) {
            offerList.addElement(ResourceManager.getInstance().getLabel("channel"));
        }
        
        if (bundleDeal != null) {
            offerList.addElement(ResourceManager.getInstance().getLabel("package"));
        }
        
        return offerList;
    }
    
    /**
     * Index 0 selects the channel deal, and any other index selects the bundle deal; getOfferUrl
     * uses the same mapping.
     */
    public String getOffer(int i) {
        return i == 0 ? deal : bundleDeal;
    }
    
    public String getOfferUrl(int i) {
        return i == 0 ? subscribeUrl : bundleSubscribeUrl;
    }
    
    /**
     * Clears everything that run and the parser fill in, plus the loaded flag, so a later run
     * starts from empty values. It keeps number, name, url, logo, time, state, the one-shot flag
     * and the last result code.
     */
    public void resetShop() {
        subscribeUrl = null;
        bundleSubscribeUrl = null;
        
        deal = null;
        bundleDeal = null;
        
        unSubscribeUrl = null;
        
        more = null;
        
        streamUrl = null;
        
        done = false;
    }

    public int getResultCode() {
        return latestResultCode;
    }
}
