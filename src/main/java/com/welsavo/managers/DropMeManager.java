package com.welsavo.managers;

import com.welsavo.dao.DownloadJob;
import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Quotation;
import com.welsavo.dao.Shop;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMMediaInfoEventListener;
import com.welsavo.events.DMQuotationEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * This class represents the root class for the controller classes within the dropme library.
 * The class provides a means to perform media information requests, quotation requests,
 * purchase requests and download management.
 * <br/><br/>
 * Using the class is
 * relatively simple, you request information regarding media, register listeners for the
 * information and back comes the information, conversely you can register listeners for all
 * the other processes: quotations, downloads and miscellaneous events such as messages.
 *
 * @param pandoraManager The control class for pandora
 * @param infoManager The control class for media information
 * @param quotationManager The control class for quotations
 * @param downloadManager The control class for downloads
 * @param resolvingShop The shop which is currently being resolved to a true deep link url
 */
public class DropMeManager implements DMManager {
  
  /**
   * None of these managers is assigned in this class; a subclass constructor must set them before
   * the methods that use them are called.
   */
  protected DMPandora pandoraManager;
  protected DMMediaInfo infoManager;
  protected DMDownload downloadManager;
  protected DMPostDownload postDownloadManager;
  protected DMQuotation quotationManager;
  
  protected Thread infoRunner;
  protected final int environment;
  private final Vector messageListeners;
  private Shop resolvingShop;
  
  private final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
  
  /**
   * Takes the values "notInitiated", "pending", "done" or "error" as resolution moves on.
   */
  private String resolvingShopStatus;
  
  /**
   *
   * @param env Literal constant which represents the execution environment
   * @throws Exception
   */
  public DropMeManager(final int env) throws Exception {
    super();
    
    if (debug) DropMeLogger.getInstance().write(getClass(), "Constructor invoked" , DropMeLogger.INFO);
    environment = env;
    
    /* Set up the message event listeners */
    messageListeners = new Vector();
    
    resolvingShopStatus = "notInitiated";
    
  }
  
  /**
   * Private, so it can only be reached through addDMInternalMessageEventListener.
   */
  private void attach(DMInternalMessageEventListener listener) {
    if (!messageListeners.contains(listener)) messageListeners.addElement(listener);
  }
  
  private void detach(DMInternalMessageEventListener listener) {
    messageListeners.removeElement(listener);
  }
  
  private void fireInternalMessageEvent(InternalMessageEvent message) {
    if (debug) DropMeLogger.getInstance().write(getClass(), "Fire internal message event" , DropMeLogger.INFO);
    DMInternalMessageEventListener listener;
    for (int i = 0; i < messageListeners.size(); i++) {
      listener = (DMInternalMessageEventListener)messageListeners.elementAt(i);
      listener.internalMessageEventOccurred(message);
    }
  }
  
  /* Waits till the shop info is complete and reports the outcome */
  public void run() {
  
    if (debug) DropMeLogger.getInstance().write(getClass(), "Starting thread" , DropMeLogger.INFO);
    
    // Each resolution polls its own shop; a later resolveShop call replaces only the field
    Shop shop = resolvingShop;
    try {
      
     /* Create a thread for the shop so its http connection
      * does not block the caller
     */
      Thread runner = new Thread(shop);
      // The shop resolves on its own thread; this thread polls it every 500 ms until it reports
      // loaded.
      runner.start();
      resolvingShopStatus = "pending";
      if (debug) DropMeLogger.getInstance().write(getClass(), "Waiting for Shop to be resolved" , DropMeLogger.INFO);
      while (shop != null && !shop.isLoaded()) Thread.sleep(500);
      if (debug) DropMeLogger.getInstance().write(getClass(), "Shop is resolved" , DropMeLogger.INFO);
      
      if (shop != null) {
        
        // Success needs a 200 result and a stream or subscribe url longer than 5 characters;
        // anything else ends as "error".
        if (shop.getResultCode() == HttpConnection.HTTP_OK) {
          
            /* Shop url has successfully found the remote resource, it was
             * 200 ok, check the url points to a stream for an embedded player
             * or multimedia types
             */
            if ( (shop.getStreamUrl() != null && shop.getStreamUrl().length() > 5) || (shop.getSubscribeUrl() != null && shop.getSubscribeUrl().length() > 5)) {
              resolvingShopStatus = "done";
              // Hands the resolved shop to the info manager, which must be non-null here.
              updateMediaInfo(shop);
              fireInternalMessageEvent(new InternalMessageEvent("Shop details resolved", InternalMessageEvent.INFORMATION));
            } else {
              resolvingShopStatus = "error";
              fireInternalMessageEvent(new InternalMessageEvent("Shop details not found", InternalMessageEvent.INFORMATION));
            }
          } else {
            resolvingShopStatus = "error";
            fireInternalMessageEvent(new InternalMessageEvent("Shop details not found", InternalMessageEvent.INFORMATION));
          }
        }
        
        // Cleared on every path so the next resolveShop call starts fresh.
        resolvingShop = null;
        
      } catch (Exception e) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "DropMeManager thread exception caught" , DropMeLogger.ERROR);
        fireInternalMessageEvent(new InternalMessageEvent("Shop details not found", InternalMessageEvent.INFORMATION));
        resolvingShopStatus = "error";
        resolvingShop = null;
      }
      
    }
    
    
    public String getResolvingShopStatus() {
      return this.resolvingShopStatus;
    }
    
    /* Start up a separate thread to monitor the state of the resolving Shop object
     * until its resolution has finished, which resolves the shop url to the deep link
     * to enable streaming and other advanced functions to the media.
     * @param shop the shop to resolve
     */
    public void resolveShop(Shop shop) {
      
      // shop is used before the try block, so a null shop throws from here.
      if (debug) DropMeLogger.getInstance().write(getClass(), "Resolving shop (" + shop.getName() + ")" , DropMeLogger.INFO);
      
      try {
        
        // resolvingShop hands the shop to the new thread, which keeps its own reference, so a call
        // during a running resolution leaves the earlier thread's shop alone.
        resolvingShop = shop;
        Thread t = new Thread(this);
        t.start();
            
      } catch (Exception e) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
      }
      
    }
    
    /**
     * Registers DMMediaInfoEventListener to receive events.
     * @param listener The listener to register.
     */
    public void addDMInfoEventListener(DMMediaInfoEventListener listener) {
      infoManager.attach(listener);
    }
    
    /**
     * Registers DMDownloadEventListener to receive events.
     * @param listener The listener to register.
     */
    public void addDMDownloadEventListener(DMDownloadEventListener listener) {
      downloadManager.attach(listener);
    }
    
    /**
     * Registers DMInternalMessageEventListener to receive events.
     * @param listener The listener to register.
     */
    public void addDMInternalMessageEventListener(DMInternalMessageEventListener listener) {
      // The same listener is registered with all five managers and this one; a null manager, such
      // as after stop(), throws here.
      downloadManager.attach(listener);
      infoManager.attach(listener);
      pandoraManager.attach(listener);
      postDownloadManager.attach(listener);
      quotationManager.attach(listener);
      
      this.attach(listener);
    }
    
    /**
     * Registers DMQuotationEventListener to receive events.
     * @param listener The listener to register.
     */
    public void addDMQuotationEventListener(DMQuotationEventListener listener) {
      quotationManager.attach(listener);
    }
    
    /**
     * Invoke the update process for the media information
     * @param shop The shop that the process should pass to the media info manager
     */
    public void updateMediaInfo(Shop shop) {
      if (debug) DropMeLogger.getInstance().write(getClass(), "Requesting media info to be updated" , DropMeLogger.INFO);
      infoManager.setShop(shop);
    }
    
    /**
     * Invoke the process for requesting a quotation from the remote service
     * over the internet.
     * @param shop The shop that the request will be attributed to
     * @param mediaItem The item that is attracting the request
     */
    public void requestQuotation(final Shop shop, final MediaItem mediaItem) {
      if (debug) DropMeLogger.getInstance().write(getClass(), "Requesting quotation" , DropMeLogger.INFO);
      quotationManager.performRequest(shop, mediaItem);
    }
    
    private void performPostDownload() {
    }
    
    /**
     * Invoke the process for requesting a purchase
     * @param offeredQuotation The quotation for the requested purchase
     * @param storageLocation The location to store the media
     */
    public void performPurchase(final Quotation offeredQuotation, final String storageLocation) {
      if (debug) DropMeLogger.getInstance().write(getClass(), "Performing purchase" , DropMeLogger.INFO);
      // No purchase step runs here; the call goes straight to a download.
      performDownload(offeredQuotation, storageLocation);
    }
    
    /**
     * Invoke the process for downloading a purchase
     * @param offeredQuotation The quotation for the requested purchase
     * @param storageLocation The location to store the media
     */
    protected void performDownload(final Quotation offeredQuotation, final String storageLocation) {
      
      if (debug) DropMeLogger.getInstance().write(getClass(), "Performing download" , DropMeLogger.INFO);
      
      try {
        
        // The job receives the download manager so it can report back to it.
        downloadManager.addDownloadJob(new DownloadJob(downloadManager, offeredQuotation, storageLocation));
        
      } catch (Exception e) {
        // Failures are logged when debug is on and reported to the listeners.
        if (debug) {
          DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
          e.printStackTrace();
        }
        fireInternalMessageEvent(new InternalMessageEvent(ResourceManager.getInstance().getMessage("downloadThreadInterupted"), InternalMessageEvent.ERROR));
      }
    }
    
    /**
     * Stops all of the running threads of the DropMeManager class usage, invoked not only internally in the lib but also by other objects
     * when they are shutting down
     */
    public void stop() {
    
      if (debug) DropMeLogger.getInstance().write(getClass(), "Stopping threads" , DropMeLogger.INFO);
      
      try {
        
        // Steps run in order; an exception in one skips all the later ones.
        infoManager.stop();
        // Interrupts the thread started in the subclass constructor; infoRunner must be set.
        infoRunner.interrupt();
        infoManager = null;
        
        downloadManager.stop();
        downloadManager = null;
        
        quotationManager.stopProcess();
        quotationManager = null;
        
      } catch (Exception e) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
        System.err.println(e);
        e.printStackTrace();
        
      }
    }
    
    /**
     * Convenience helper method to get the Media info manager
     * so non-DropMelib requiring objects can access it
     * @return The media information manager
     */
    public MediaInfoManager getMediaManager() {
      // Throws ClassCastException if the info manager is another DMMediaInfo type; returns null
      // after stop().
      return (MediaInfoManager) infoManager;
    }
    
    /**
     * Convenience helper method to get the quotation manager.
     *
     * @return QuotationManager The manager responsible for quotation requests
     */
    public QuotationManager getQuotationManager() {
      return (QuotationManager) quotationManager;
    }
    
    /**
     * Convenience helper method to get the download manager
     * so non-DropMelib requiring objects can access it
     * @return The download manager
     */
    public DMDownload getDownloadManager() {
      return downloadManager;
    }
  
  }
