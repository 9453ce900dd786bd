package com.welsavo.ui;

import com.welsavo.dao.DownloadJob;
import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Quotation;
import com.welsavo.dao.Shop;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMMediaInfoEventListener;
import com.welsavo.events.DMQuotationEventListener;
import com.welsavo.events.DRMDownloadEvent;
import com.welsavo.events.DownloadEvent;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.events.MediaInfoEvent;
import com.welsavo.events.QueueDownloadEvent;
import com.welsavo.events.QuotationEvent;
import com.welsavo.managers.DMManager;
import com.welsavo.managers.DMManagerFactory;
import com.welsavo.player.PlayerManager;
import com.welsavo.user.UserSettingsManager;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Description: The main MIDlet of the application.
 * It controls logics and displaying within the application and the invocation of
 * other entities.</p>
 */
public class DropMe extends MIDlet implements
  DMMediaInfoEventListener,
  DMDownloadEventListener,
  DMInternalMessageEventListener,
  DMQuotationEventListener,
  CommandListener,
  Runnable {

  public double getClientVersion(){
	  return clientVersion;
  } 
  public boolean pauseApp = false;
  
  
  /** Class that encapsulates player related logic */
  private PlayerManager playerManager;
  
  /** Class that controlls the media manager & session manager logic */
  private DMManager dmManager;
  
  /** Class that represents the HTTP helper */
  private J2MEHttpHelper httpHelper;
  
  /** Holds the current media */
  private MediaItem currentMedia;
  
  /** Holds the Quotation that was last returned by the Quotation manager */
  private Quotation offeredQuotation;
  
  /** Canvas that displays the player window and all it's recent session purchases */
  private DropMePlayerCanvas playerCanvas;
  
  /** Canvas that displays the quotation and payment view */
  private DropMeScrollablePurchaseCanvas purchaseCanvas;
  
  /** Canvas that displays the shops within a domain */
  private DropMeScrollableShopCanvas shopCanvas;
  
  /** Canvas that display a details view of the specified shop */
  private DropMeShopDetailsCanvas shopDetailsCanvas;
 
  /** Canvas that displays messages to the user */
  private DropMeMessageCanvas messageCanvas;
  
  private DropMeScrollableMenuCanvas menuCanvas;
  
  private DropMeVolumeCanvas volumeCanvas;
  
  private DropMeDownloadRecordCanvas downloadRecordCanvas;
  
  /** Vector of shop's */
  private Vector shops;
  
  /** Vector of themes */
  private Vector themes;
  
  /** Int that represents current the current shop */
  private int currentShop;
  
  /** Int that represents current the current theme */
  private int currentTheme;

  /** Int that represents the resolving shop */
  private int resolvingShop;

  /** Int that represents the times this midlet has been initiated */
  private int times;

  /** Resource manager for loading recurring resources */
  private ResourceManager resourceManager;
  /** Command QUIT for when quitting this MIDlet */
  private Command quit;
  /** Command DISMISS for when dismissing message canvas */
  private Command dismiss;
  /** Pointer to the previous canvas that was set to be current */
  private Displayable previous;
  /** true if the screen is less than 221 pixels high; shops then use the small size */
  private boolean smallScreen;
  /**QUEUE DL SYSTEM*/
  private boolean queueDlSystem;
  private boolean debug;
  
  private boolean limited;
  
  private boolean transactionTiming;
  
  /**
   * Time in milliseconds at which the last quotation was accepted.
   */
  private long start;
  
  /** The numeric version of this client */
  private double clientVersion;
  
  /**
   * Startup progress, 0 to 100, written by init() and run().
   */
  private double progress;
  
  private Vector menuItems;
  
  
  /**
   * Returns the startup progress shown by the splash canvas
   * @return double
   */
  public double getProgress(){
    return progress;
  }

  /**
   * This method sets the details canvas of the specified shop to be current
   */
  public void showShopDetailsCanvas(Shop shop){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting shop details canvas to be current",DropMeLogger.INFO);
    // previous is captured before switching, so showPrevious and the dismiss command can return
    // here.
    previous = Display.getDisplay(this).getCurrent();
    shopDetailsCanvas.setShop(shop);
    Display.getDisplay(this).setCurrent(shopDetailsCanvas);
  }

  /**
   * This method opens the DROPme mobile site.
   * Send variables are the color and language.
   */
  public void showMobileHomeSite(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Opening DROPme site",DropMeLogger.INFO);
    
    try{
      DropMeTheme theme = (DropMeTheme)themes.elementAt(currentTheme);
      // Theme colours are zero-padded to six hex digits for the URL. For example, 0x0098D5 gives
      // "98d5", which is padded to "00000098d5", and its last six characters give "0098d5".
      String bgColor = "000000"+Integer.toHexString(theme.getBackgroundColor());
      String fgColor = "000000"+Integer.toHexString(theme.getForegroundColor());
      // Integer.toHexString gives one to eight digits and the padding adds six, so the last six
      // characters are always exactly six hex digits.
      bgColor = bgColor.substring(bgColor.length()-6, bgColor.length());
      fgColor = fgColor.substring(fgColor.length()-6, fgColor.length());
      String language = System.getProperty("microedition.locale");
      String url = ServerResourceManager.getInstance().getSetting("dropMeMobileUrl")+"?language="+language+"&textColor="+fgColor+"&bgColor="+bgColor;
      // Under MUST_PAUSE, the player and the manager are stopped before the browser takes over.
      if(DeviceAdapter.MUST_PAUSE){
        playerManager.stop();
        dmManager.stop();
      }
      showPlatformRequest(url);
    }
    catch(Exception e){
      if(debug){
        DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR); e.printStackTrace();
      }
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("browserInvocationError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }

  }

  /**
   * This method only logs the request; no validation state is kept
   * @param validated boolean that if true the application is validated; false otherwise
   */
  public void setValidated(boolean validated) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting this MIDlet as validated",DropMeLogger.INFO);
  }

  /**
   * This method is called on the commands issued by the user
   * @param command Command that was issued by the user
   * @param disp Displayable, the canvas the was current when the user issued the command
   */
  public void commandAction(Command command, Displayable disp) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Command action invoked",DropMeLogger.INFO);
    if (command == quit) {
      quit();
    }else if(command == dismiss){
    	// Dismiss returns to the remembered canvas, or to the player canvas when none was
    	// recorded.
    	if(previous != null){
    		Display.getDisplay(this).setCurrent(previous);
    	}else{
    		Display.getDisplay(this).setCurrent(playerCanvas);
    	}   
     }
  }

  /**
   * This method returns the currentlt selected shop
   * @return Shop, the selected shop
   */
  public Shop getCurrentShop() {
    // currentShop must be a valid index; -1 throws ArrayIndexOutOfBoundsException.
    return (Shop)shops.elementAt(currentShop);
  }

  /**
   * This method returns the index of the currently selected shop
   * @return int, the index of the selected shop
   */
  public int getCurrentShopIndex() {
    return currentShop;
  }

  /**
   * This method is responsible for initiating the DROPme manager
   */
  private void initDMManager() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Initiating DROPme manager",DropMeLogger.INFO);
    try {
      // A start after a pause builds new managers, so the earlier ones stop first
      if(dmManager != null){
        dmManager.stop();
      }
    	String downloadType = ServerResourceManager.getInstance().getSetting("downloadType");
        // Only the exact value "drm" selects the non-queue manager. A missing setting selects the
        // queue system.
        queueDlSystem = !"drm".equals(downloadType);
    	if(queueDlSystem){
        dmManager = DMManagerFactory.getDMManager(DMManagerFactory.J2ME_ENVIRONMENT,DMManagerFactory.STANDARD_DOWNLOAD);
        }
        else{
          dmManager = DMManagerFactory.getDMManager(DMManagerFactory.J2ME_ENVIRONMENT,DMManagerFactory.DRM_DOWNLOAD);
        }
      dmManager.addDMInfoEventListener(this);
      dmManager.addDMDownloadEventListener(this);
      dmManager.addDMInternalMessageEventListener(this);
      dmManager.addDMQuotationEventListener(this);
      Shop shop = (Shop)shops.elementAt(currentShop);
      if(shop != null && shop.getStreamUrl() != null){
          dmManager.updateMediaInfo(shop);
      }
    }
    catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("unableToInitMIDlet"), DropMeMessageCanvas.QUIT_AND_VISIT_SUPPORT_ACTION, DropMeMessageCanvas.OK_ONLY);
    }
  }

  /**
   * This method invokes the ServerResourceManager to get the shops to be used
   * and selects the last used shop.
   * @throws Exception If the shops cannot be retrieved
   */
  private void initShops() throws Exception {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Initiating Shops",DropMeLogger.INFO);
    UserSettingsManager userSettings = UserSettingsManager.getInstance();
    String lastStation = userSettings.getLastShop();
    shops = new Vector();
    Vector items = ServerResourceManager.getInstance().getShops();
    // currentShop is reset to 0 here, replacing the -1 set in run(). With an empty shop list, 0 is
    // not a valid index, so later elementAt calls on it throw.
    this.currentShop = 0;
    httpHelper = J2MEHttpHelper.getInstance();
    for (int i = 0; i < items.size(); i++) {
      Shop initiatingShop = ((Shop)items.elementAt(i));
      initiatingShop.setHttpHelper(httpHelper);
        if(smallScreen){
          initiatingShop.setSize(Shop.SMALL_LOGO);
        }else{
          initiatingShop.setSize(Shop.LARGE_LOGO);
        }
      // Shops are matched by number, ignoring case. If several match, the last one wins, and with
      // no match shop 0 stays current.
      if (initiatingShop.getNumber().equalsIgnoreCase(lastStation)) {
         currentShop = i;
      }
      shops.addElement(initiatingShop);
    }
  }

  /**
   * This method invokes the platformRequest method in the MIDlet class
   * @param url The URL to requets the platform to fetch
   */
  public void showPlatformRequest(String url) {
    if (url != null && !url.startsWith("http://")) {
      url = "http://" + url;
    }
    if(debug)DropMeLogger.getInstance().write(getClass(),"Invoking platform request on ("+url+")",DropMeLogger.INFO);
    try {
      platformRequest(url);
    }catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("browserInvocationError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  public void showMenuCanvas(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting "+menuCanvas.getCanvasName()+" canvas to be current",DropMeLogger.INFO);
    previous = Display.getDisplay(this).getCurrent();
    Display.getDisplay(this).setCurrent(menuCanvas);
  }
  
  /**
   * This method starts the process of subscribing to the specified shop
   * @param shop Shop object defining the shop to subscribe to
   */
  public void startShopSubscription(Shop shop, int offerIndex) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Starting shop subscription",DropMeLogger.INFO);
    try {
      InputStream is = null;
      String offerUrl = shop.getOfferUrl(offerIndex);

      // One-shot shops are answered over HTTP and the result XML is parsed; other shops are handed
      // to the device browser.
      if(shop.isSubscribeUrlIsOneShot()){
        is = httpHelper.getInputStream(offerUrl, false, null);
        if(is == null){
          if(debug)DropMeLogger.getInstance().write(getClass(),"InputStream from stream provider was null",DropMeLogger.ERROR);
        }else{
          parseSubscriptionResultXML(is);
          if(debug)DropMeLogger.getInstance().write(getClass(),"Shop contents after verification\n"+toString(),DropMeLogger.INFO);
        }
      }else{
        platformRequest(offerUrl);
      }
      // reset that shop
      shop.resetShop();
      showShopCanvas(shop);

    }catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("browserInvocationError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method parses the subscribe result from the requested URI
   * @param is InputStream from the requested URI
   * @return int, the value of the last result element; 0 if none was found
   */
  int parseSubscriptionResultXML(InputStream is) {
    int resultCode = 0;
    KXmlParser parser = null;
    try {
      parser = new KXmlParser();
      parser.setInput(new InputStreamReader(is));

      // Every result element is parsed, so the last one wins. A non-numeric value throws
      // NumberFormatException, which is not caught here and reaches the caller.
      while(parser.next() != KXmlParser.END_DOCUMENT){
        if (parser.getEventType() == KXmlParser.START_TAG) {
          String name = parser.getName();
          if("result".equals(name)){
            String resultString = parser.nextText().trim();
            resultCode = Integer.parseInt(resultString);
          }
        }  
      }
    }
    catch (IOException ioe) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);ioe.printStackTrace();}
    }
    catch (XmlPullParserException e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
    }finally{
      try{
        if(is != null) is.close();
      }catch (IOException e) {
        is = null;
      }
    }
    return resultCode;
  }

  /**
   * This method ends the subscription connection to the shop's stream provider
   * @param shop Shop object representing the shop that should be unsubscribed
   */
  public void endShopSubscription(Shop shop) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Ending shop subscription",DropMeLogger.INFO);
    try {
      if(shop.isSubscribeUrlIsOneShot()){
        httpHelper.sendSingleHttpGet(shop.getUnSubscribeUrl());
      }else{
        platformRequest(shop.getUnSubscribeUrl());
      }
      // Playback stops after the unsubscribe request, whichever way it was sent.
      playerManager.stop();
      shop.resetShop();
      showShopCanvas(shop);
    }catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught: "+e.getMessage(),DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("browserInvocationError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method sets shop canvas to be current
   */
  public void showShopCanvas(Shop shop) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting shop canvas to be current",DropMeLogger.INFO);
    previous = Display.getDisplay(this).getCurrent();
    // A shop whose number matches none in the list leaves the browsing index unchanged. A null
    // shop selects the current shop.
    if(shop != null){
      for(int i = 0; i < shops.size(); i++){
        Shop listedShop = (Shop)shops.elementAt(i);
        if(shop.getNumber().equalsIgnoreCase(listedShop.getNumber())){
          shopCanvas.setCurrentBrowsingShop(i);
          break;
        }
      }
    }else{
      shopCanvas.setCurrentBrowsingShop(currentShop);
    }
    Display.getDisplay(this).setCurrent(shopCanvas);
  }

  public String getTimes(){
    String s = "";
    // When limited is true, a times value of 2 gives "(2)"; otherwise the result is empty.
    if(limited){
      s = "("+times+")";
    }
    return s;
  }
  
  /**
   * This method sets the player canvas to be current
   */
  public void showPlayerCanvas() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting canvas "+playerCanvas.getCanvasName()+" to be current",DropMeLogger.INFO);
    playerCanvas.shopChanged();
    previous = Display.getDisplay(this).getCurrent();
    Display.getDisplay(this).setCurrent(playerCanvas);
  }
  public void showVolumeCanvas() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting volume canvas to be current",DropMeLogger.INFO);
    previous = Display.getDisplay(this).getCurrent();
    Display.getDisplay(this).setCurrent(volumeCanvas);
  }

  public void showDownloadRecordCanvas() {
	previous = Display.getDisplay(this).getCurrent();
	// initCanvas is called on every show, before the canvas becomes current.
	downloadRecordCanvas.initCanvas();
	Display.getDisplay(this).setCurrent(downloadRecordCanvas);  
  }
  
  /**
   * This method only logs the request; there is no file browser canvas
   */
  public void showFileBrowserCanvas() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting file browser canvas to be current",DropMeLogger.INFO);
  }

  /**
   * This method sets the previous canvas that was the current to be current
   */
  public void showPrevious() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting previous canvas to be current",DropMeLogger.INFO);
    // The splash canvas is never returned to. A null or splash previous falls back to the player
    // canvas.
    String canvasName = previous != null ? ((DropMeBaseCanvas)previous).getCanvasName() : null;
    if (previous == null || "Splash".equalsIgnoreCase(canvasName)) {
      previous = playerCanvas;
    }
    Display.getDisplay(this).setCurrent(previous);
  }

  /**
   * This method sets the message canvas to be current *
   * @param message String, the message that the message canvas should display
   * @param action int, a canvas internal constant that defines the action the pressing of any key should do
   * @param command int, a canvas internal constant that defines the command to be rendered at the canvas interface
   */
  public void showMessage(String header, String message, int action, int command) {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Setting message canvas to be current",DropMeLogger.INFO);
    String canvasName = null;
    Display disp = Display.getDisplay(this);
    if (disp != null) {
      Displayable dispable = disp.getCurrent();
      if (dispable != null) {
        // Every displayable this MIDlet shows is expected to be a DropMeBaseCanvas, and this cast
        // depends on that.
        canvasName = ((DropMeBaseCanvas)dispable).getCanvasName();
      }
    }
    // When the message canvas is already showing, or nothing is current yet, previous is kept.
    // Dismissing then returns to the screen shown before the first message, not to an earlier
    // message.
    if (!"MessageCanvas".equalsIgnoreCase(canvasName) && canvasName != null) {
      previous = Display.getDisplay(this).getCurrent();
    }
    messageCanvas.setHeader(header);
    messageCanvas.setMessage(message);
    messageCanvas.setAction(action);
    messageCanvas.setCommandType(action, command);
    Display.getDisplay(this).setCurrent(messageCanvas);
  }

  /**
   * This method stops the streaming of the current mediatimeline
   */
  public void stopStreaming(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Stopping the streaming",DropMeLogger.INFO);
    try{
      dmManager.updateMediaInfo(null);
      playerCanvas.setMediaItems(null);
      playerCanvas.setHeader(resourceManager.getLabel("noMedia"));
      playerManager.stop();
    }catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("streamStopError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method resolves the necessary information about the specified shop
   * @param shop Shop, the shop to resolve information from
   */
  public void resolveShopDetails(Shop shop){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Requesting shop details to be resolved ("+shop.getName()+")",DropMeLogger.INFO);
    playerCanvas.setHeader(resourceManager.getLabel("verfyingSubscription"));
    playerCanvas.setMediaItems(null);
    showPlayerCanvas();
    // resolvingShop records which shop changeShop switches to when "Shop details resolved"
    // arrives. indexOf gives -1 for a shop not in the list.
    resolvingShop = shops.indexOf(shop);
    currentShop = shops.indexOf(shop);
    dmManager.resolveShop(shop);
  }

  /**
   * This method changes the current shop that the player should listen to and resolves all necessary information for that shop
   * @param newShop Shop, the shop to change to and resolve information for
   */
  public void changeShop(Shop newShop) {
    try{
      if (debug)DropMeLogger.getInstance().write(getClass(),"Changing shop, new shop ("+newShop.getName()+")",DropMeLogger.INFO);
      // A non-empty stream URL means the client subscribes to this shop; otherwise the shop's
      // details are shown instead.
      if (newShop.getStreamUrl() != null && newShop.getStreamUrl().length() > 0) {
        if (debug) DropMeLogger.getInstance().write(getClass(),"Client was subscriber on new shop...",DropMeLogger.INFO);
        currentShop = shops.indexOf(newShop);
        currentMedia = null;
        playerCanvas.setWaiting(false);
        playerCanvas.setCurrentShop(newShop);
        playerCanvas.setMediaItems(null);
        dmManager.updateMediaInfo(newShop);
        // playerManager is null after pauseApp() under MUST_PAUSE, so it is rebuilt here before
        // use.
        if (playerManager == null) {
          playerManager = new PlayerManager(this,null);
        }
        // A running player is stopped before its locator is changed.
        if (playerManager.isRunning()) {
          playerManager.stop();
        }
        playerManager.setLocator(newShop.getStreamUrl());
        playMedia();
        playerCanvas.shopChanged();
        Display.getDisplay(this).setCurrent(playerCanvas);
      }
      else {
        if(debug) DropMeLogger.getInstance().write(getClass(),"Client was not subscriber on new shop...",DropMeLogger.INFO);
        shopDetailsCanvas.setShop(newShop);
        Display.getDisplay(this).setCurrent(shopDetailsCanvas);
      }
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("changeShopError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method updates the current media metadata
   * @param mediaItem MediaItem, the current media metadata
   */
  public void setCurrentMedia(MediaItem mediaItem) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Updating the current media",DropMeLogger.INFO);
    currentMedia = mediaItem;
  }

/**
 * This method receives and proccesses a quotation event
 * @param event The recieved QuotationEvent object
 */
  public void quotationEventOccurred(QuotationEvent event) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Quotation event recieved, quotation = null? ("+(event.getQuotation() == null),DropMeLogger.INFO);
    try{
      offeredQuotation = event.getQuotation();
      playerCanvas.setWaiting(false);
      if(offeredQuotation != null){
        purchaseCanvas.setQuotation(offeredQuotation);
        // The device vibrates for 300 ms before the quotation is shown.
        DeviceAdapter.vibrate(this,300);
        Display.getDisplay(this).setCurrent(purchaseCanvas);
      }
      else{
        showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getLabel("quotationEventError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
      }
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("quotationEventError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method receives and proccesses a internal message information to
   * the client
   * @param event The recieved InternalMessageEvent from the server
   */
  public void internalMessageEventOccurred(InternalMessageEvent event) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Internal message event recieved ("+event.getMessage()+")",DropMeLogger.INFO);
    try{
      // An ERROR carries a message that is shown as an error, after which the waiting state is
      // cleared. A WARNING has no effect.
      if(event.getType() == InternalMessageEvent.ERROR){
        showMessage(resourceManager.getLabel("errorMessageTitle"), event.getMessage(), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
        playerCanvas.setHeader(resourceManager.getLabel("streaming"));
        playerCanvas.setWaiting(false);
      }
      else if(event.getType() == InternalMessageEvent.WARNING){
      }
      else if(event.getType() == InternalMessageEvent.INFORMATION){
        // INFORMATION messages are told apart only by their exact text, ignoring case. Text matching
        // none of these has no effect.
        if("Shop details resolved".equalsIgnoreCase(event.getMessage())){
          changeShop((Shop)shops.elementAt(resolvingShop));
        }
        else if("Shop details not found".equalsIgnoreCase(event.getMessage())){
          if(playerManager.getPlayerStatus().equals("stopped"))
            playerCanvas.setHeader(resourceManager.getLabel("noMedia"));
          else
            playerCanvas.setHeader(resourceManager.getLabel("streaming"));
          showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("infoFailure"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
        }
        else if("Player error".equalsIgnoreCase(event.getMessage())){
          stopStreaming();
          showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("infoFailure"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
        }        
      }
    }
    catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("messageEventError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method receives and proccesses a media information
   * @param event The recieved MediaInfoEvent object
   */
  public void mediaInfoEventOccurred(MediaInfoEvent event) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Media information event recieved, media items = null? ("+(event.getMediaItems() == null)+")",DropMeLogger.INFO);
    try{
      if(playerCanvas != null){
        MediaItem[] mediaItems = event.getMediaItems();
        // Index 1 of the media items is taken as the current item, so the array needs at least two
        // elements. A change of current item enables the drop action again.
        if(mediaItems != null && !mediaItems[1].equals(currentMedia))
          playerCanvas.setDropDisabled(false);
        if (mediaItems != null){
          currentMedia=mediaItems[1];
          playerCanvas.setMediaItems(mediaItems);
        }
      }
    }
    catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("infoEventError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method receives and proccesses download progress from DM server
   * @param event The recieved DownloadEvent object
   */
  public void downloadEventOccurred(DownloadEvent event) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Download event recieved ("+event.getMessage()+")",DropMeLogger.INFO);
    try {
      if(event instanceof QueueDownloadEvent){
        QueueDownloadEvent queueEvent = (QueueDownloadEvent) event;
        Vector downloadJobs = queueEvent.getJobQueue();
        //Vibrates when the first job in the queue is complete
        DownloadJob  job = downloadJobs.isEmpty() ? null : (DownloadJob)downloadJobs.firstElement();
        if(job != null && job.isComplete()){
          Display.getDisplay(this).vibrate(800);
        }
        if(job != null && currentMedia != null && job.getTitle().equals(currentMedia.getMediaSubTitle())){
          playerCanvas.setDropDisabled(true);
        }
        else if(job == null){
          playerCanvas.setDropDisabled(false);
        }
        playerCanvas.setDownloadJobs(downloadJobs);
      }
      else if(event instanceof DRMDownloadEvent){
        playerCanvas.setHeader(resourceManager.getLabel("downloading"));
        playerCanvas.repaint();
        DRMDownloadEvent drmDownloadEvent = (DRMDownloadEvent)event;
        // Only the first asset's download URL is opened.
        String dlUrl = drmDownloadEvent.getPurchase().getAsset(0).getDownloadUrl();
        long stop = System.currentTimeMillis();
        // The elapsed time uses start from acceptPressed. Integer division truncates, so 2500 ms
        // is logged as 2s.
        if (debug)DropMeLogger.getInstance().write(getClass(),"Time in seconds from user accept to platform request ("+((stop-start)/1000)+"s)",DropMeLogger.INFO);
        // Under MUST_PAUSE, playback stops before the browser takes over.
        if(DeviceAdapter.MUST_PAUSE){
          playerManager.stop();
        }
        showPlatformRequest(dlUrl);
        playerCanvas.setHeader(resourceManager.getLabel("streaming"));
      }
    }
    catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("downloadEventError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * Initiates the application and continues the start in a background thread
   */
  public void startApp(){
    // The thread is created first but started only if init() succeeds. This lets startApp return
    // without waiting for the splash sequence, the server settings and the canvas creation in
    // run(). Each further startApp call repeats init() and run().
    Thread startThread = new Thread(this);
    if(init()){
      startThread.start();
    }
  }

  /**
   * Pauses the application & ends the playing
   */
  public void pauseApp(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Pausing MIDlet",DropMeLogger.INFO);
    // Under MUST_PAUSE the player is stopped and dropped. changeShop rebuilds it, and getVolume,
    // setVolume and getPlayerManagerConnectivityStatus skip it while it is null, as does a second
    // pause.
    if(DeviceAdapter.MUST_PAUSE && playerManager != null){
      playerManager.stop();
      playerManager = null;
    }
  }

  public void minimizeApp(){
    DeviceAdapter.minimizeApp();
    // Setting a null current displayable asks the device to move the application to the
    // background.
    Display.getDisplay(this).setCurrent(null);
  }

  /**
   * Closes the logger when debugging
   * @param unconditional boolean
   */
  public void destroyApp(boolean unconditional){
    if(debug){
      DropMeLogger.getInstance().write(getClass(),"Destroying MIDlet",DropMeLogger.INFO);
      DropMeLogger.getInstance().write(getClass(),"=============== APPLICATION END ==============",DropMeLogger.INFO);
      DropMeLogger.closeLogger();
    }
  }

  /**
   * This method requests the specified url to be handled by the device's native browser
   * and then quits the MIDlet
   * @param url String, the url that the device's native browser should open
   */
  public void invokeAndQuit(String url) {
    if (debug) DropMeLogger.getInstance().write(getClass(),"Invoke & quit requested",DropMeLogger.INFO);
      try {
        platformRequest(url);
        quit();
    } catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("applicationQuitError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method sends the quit command to this MIDlet & starts the closing procedure
   */
  public synchronized void quit() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Quit MIDlet",DropMeLogger.INFO);
    try {
      UserSettingsManager userSettings = UserSettingsManager.getInstance();
      // Saving is skipped when no shop is selected or the list is empty. It is the shop's number
      // that gets stored, which initShops matches on the next start.
      if(currentShop != -1 && shops != null && shops.size() > 0){
        String lastStation = ((Shop)shops.elementAt(currentShop)).getNumber();
        userSettings.setLastShop(lastStation);
      }
      if(playerManager != null){
        playerManager.stop();
      }
      if(dmManager != null){
        dmManager.stop();
      }
      dmManager = null;
      playerManager = null;
      if(debug) System.out.println("All closed");
      if(debug){
        DropMeLogger.closeLogger();
      }      

      // notifyDestroyed does not call destroyApp, so it is called here first.
      destroyApp(true);
      notifyDestroyed();
      System.exit(0);
    }
    catch (Exception e) { if(debug){ System.out.println("Exception"); DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}}
  }

  /**
   * This method requests the player to play the currently selected media
   */
  private void playMedia() {
    if(debug)DropMeLogger.getInstance().write(getClass(),"Requesting to play media",DropMeLogger.INFO);
    try {
     Shop shop = (Shop)shops.elementAt(currentShop);
      playerCanvas.setCurrentShop(shop);
      playerCanvas.setHeader(resourceManager.getLabel("loading"));
      playerCanvas.repaint();
      Thread playerRunner = new Thread(playerManager);
      playerRunner.start();
    }
    catch (Exception e) {
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("playerError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  private boolean checkVersion(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Checking client version",DropMeLogger.INFO);
    try{
      ServerResourceManager resource = ServerResourceManager.getInstance();
      String currentVersionString = resource.getSetting("currentVersion");
        double currentVersion = 0;
        try{
          // An unparseable server version leaves currentVersion at 0, so startup continues as long
          // as clientVersion is at least 0.
          currentVersion = Double.parseDouble(currentVersionString);
        }catch(NumberFormatException nfe){
          if(debug)DropMeLogger.getInstance().write(getClass(),"Error converting String to number:"+currentVersionString,DropMeLogger.ERROR);
        }
      if (currentVersion > clientVersion) {
        Display.getDisplay(this).vibrate(200);
        showMessage(resourceManager.getLabel("updateHeader"),resourceManager.getMessage("update"),DropMeMessageCanvas.QUIT_AND_VISIT_ACTION,DropMeMessageCanvas.OK_ONLY);
        return false;
      }else
        return true;
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("checkVersionError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
      // A failed check returns true, so the error message is shown but startup is not treated as
      // outdated.
      return true;
    }
  }

  public void playerStarted(){
    if (debug)DropMeLogger.getInstance().write(getClass(),"Player started",DropMeLogger.INFO);
    try{
      playerCanvas.setHeader(resourceManager.getLabel("streaming"));
      Display.getDisplay(this).setCurrent(playerCanvas);
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("playerError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }

  }

  /**
   * This method sets the player canvas to waiting and requests a quotation
   * for the current media from the server
   */
  public void dropPressed(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Drop was pressed",DropMeLogger.INFO);
    if(transactionTiming)System.out.println((new Date(System.currentTimeMillis())).toString()+" DROP pressed");
    try{
      // -1 means no shop is selected, and then nothing is requested.
      if(currentShop >= 0){
        playerCanvas.setWaiting(true);
        playerCanvas.repaint();
        // The purchase canvas is cleared before the quotation is requested, so a fast answer,
        // shown through quotationEventOccurred, is not cleared after it.
        purchaseCanvas.setQuotation(null);
        dmManager.requestQuotation(((Shop)shops.elementAt(currentShop)),currentMedia);
      }
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
    showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("dropPressedError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }
  
  /**
   * -1 tells callers that no player exists, for example after pauseApp() under MUST_PAUSE.
   */
  public int getVolume(){
	  if(playerManager != null)
		  return playerManager.getVolume();
	  else
		  return -1;
  }

  /**
   * Sets the volumeLevel for the Midlet
   * @param delta
   */
  public void setVolume(int delta){
	  if(playerManager != null){
		  playerManager.setVolume(delta);
	  }
  }
  
  /**
   * This method sets the player canvas to be current when a quotation
   * has been declined
   */
  public void declinePressed(){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Decline was pressed",DropMeLogger.INFO);
    try{
      playerCanvas.setWaiting(false);
      Display.getDisplay(this).setCurrent(playerCanvas);
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("declinePressedError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  /**
   * This method sets the player canvas to be current and then calls
   * the dm manager to perform a purchase
   */
  public void acceptPressed(Quotation quotation){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Accept was pressed",DropMeLogger.INFO);
    if(transactionTiming)System.out.println((new Date(System.currentTimeMillis())).toString()+" ACCEPT pressed");
    try{
      playerCanvas.setHeader(resourceManager.getLabel("preparingDrop"));
      Display.getDisplay(this).setCurrent(playerCanvas);
      // start is read by downloadEventOccurred to log the time from accept to the download
      // request.
      start = System.currentTimeMillis();
      dmManager.performPurchase(quotation,UserSettingsManager.getInstance().getStorageLocation());
      playerCanvas.setDropDisabled(true);
    }catch(Exception e){
      if(debug){DropMeLogger.getInstance().write(getClass(),"Exception caught",DropMeLogger.ERROR);e.printStackTrace();}
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("acceptPressedError"), DropMeMessageCanvas.OK_CANCEL_ACTION, DropMeMessageCanvas.OK_CANCEL);
    }
  }

  String getDownloadRecordsConnectivityStatus(){
	  if(downloadRecordCanvas != null){
		  return downloadRecordCanvas.getConnectivityStatus();
	  }
	  else{
		  return "";
	  }
	  
  }
  String getPlayerManagerConnectivityStatus(){
    if(playerManager != null){
      return playerManager.getPlayerStatus();
    }
    else{
      return "";
    }
  }

  String getMediaInfoManagerConnectivityStatus(){
    // dmManager itself must exist; only its media manager may be absent.
    if(dmManager.getMediaManager() != null){
      return dmManager.getMediaManager().getMediaInfoManagerStatus();
    }
    else{
      return "";
    }

  }

  String getPurchaseManagerConnectivityStatus(){
    return dmManager.getDownloadManager().getDownloadManagerStatus();
  }

  String getResolvingShopConnectivityStatus(){
    return dmManager.getResolvingShopStatus();
  }

  String getQuotationManagerConnectivityStatus(){
    return dmManager.getQuotationManager().getQuotationManagerStatus();
  }

  /**
   * Compares by identity with the displayable that is current now.
   */
  boolean isCurrentDisplayablethisCanvas(Canvas c){
    if(Display.getDisplay(this).getCurrent() == c){
      return true;
    }
    else
      return false;
  }

  /**
   * The menu keys are handed to the menu canvas in this order.
   */
  private void initMenu(){
    menuItems = new Vector();
    menuItems.addElement("setStation");
    menuItems.addElement("quit");
    menuItems.addElement("supportweb");
    menuItems.addElement("volume");
    menuItems.addElement("minimize");
    menuItems.addElement("downloadRecord");
  }  
  
  private void initThemes(String lastTheme){
    if(debug)DropMeLogger.getInstance().write(getClass(),"Initiating themes",DropMeLogger.INFO);
    themes = new Vector();
    // The ids "1" to "9" are the values compared with lastTheme below.
    themes.addElement(new DropMeTheme("1", resourceManager.getLabel("blue"),    0x00FFFFFF, 0x000098D5, 0x00000000));
    themes.addElement(new DropMeTheme("2", resourceManager.getLabel("orange"),  0x00FFFFFF, 0x00FF7300, 0x00000000));
    themes.addElement(new DropMeTheme("3", resourceManager.getLabel("green"),   0x00BFFFBF, 0x0000CC00, 0x00007A00));
    themes.addElement(new DropMeTheme("4", resourceManager.getLabel("red"),     0x00FFBFBF, 0x00FF0000, 0x00B30000));
    themes.addElement(new DropMeTheme("5", resourceManager.getLabel("magenta"), 0x00FFBFFF, 0x00990099, 0x006B006B));
    themes.addElement(new DropMeTheme("6", resourceManager.getLabel("yellow"),  0x00FFFFFF, 0x00FFCC00, 0x00B38F00));
    themes.addElement(new DropMeTheme("7", resourceManager.getLabel("pink"),    0x00FFF2FC, 0x00CF1567, 0x00000000));
    themes.addElement(new DropMeTheme("8", resourceManager.getLabel("black"),   0x00FF7300, 0x00000000, 0x00910B00));
    themes.addElement(new DropMeTheme("9", resourceManager.getLabel("grey"),    0x00FFCC00, 0x00999999, 0x00000000));
    // The first theme whose id equals lastTheme, ignoring case, becomes current. With no match
    // currentTheme keeps its previous value.
    for(int i = 0;i < themes.size(); i++){
      if(((DropMeTheme)themes.elementAt(i)).getId().equalsIgnoreCase(lastTheme)){
        currentTheme = i;
        if(debug)DropMeLogger.getInstance().write(getClass(),"Found last used theme",DropMeLogger.INFO);
        return;
      }
    }
    if(debug)DropMeLogger.getInstance().write(getClass(),"Didn't find last used theme",DropMeLogger.INFO);
  }

  /**
   * Creates the shops, managers and canvases while the splash canvas shows the progress
   */
  public void run(){
       try{
        // This is called with the same argument as in init(), so the same theme is chosen.
        initThemes("");
        DropMeTheme theme = (DropMeTheme)themes.elementAt(currentTheme);
        DropMeBaseCanvas splashCanvas = DropMeSplashCanvasFactory.getSplash(this,DropMeSplashCanvasFactory.TELE2);
        splashCanvas.setTheme(theme);
        splashCanvas.repaint();


        // Screens up to 220 pixels high count as small. This must be decided before initShops(),
        // which sizes each shop from it.
        smallScreen = splashCanvas.getHeight() < 221;
        // progress runs from 0 to 100 and is read by the splash canvas through getProgress(). Each
        // change is followed by a repaint so the display advances.
        progress = 5;
        Display.getDisplay(this).setCurrent(splashCanvas);
        
        splashCanvas.repaint();
        Thread.sleep(200);
        progress = 10;
       splashCanvas.repaint();
       ServerResourceManager resource = ServerResourceManager.getInstance();
        // The returned setting is not used here.
        resource.getSetting("localBackdropImage");
          // Both are reset here, before initShops and initDMManager set them again.
          queueDlSystem = false;
          currentShop = -1;
          initShops();
          // initDMManager reads the shop at currentShop, so shops must be loaded first. Its own
          // failures are reported inside it and do not stop the rest of startup.
          initDMManager();
          progress = 30;
          splashCanvas.repaint();
          shopDetailsCanvas = new DropMeShopDetailsCanvas(this, "ShopCanvas");
          shopDetailsCanvas.setTheme(theme);
          progress = 40;
          splashCanvas.repaint();
          Thread.sleep(200);
          volumeCanvas = new DropMeVolumeCanvas(this, "VolumeCanvas");
          volumeCanvas.setTheme(theme);
          progress = 45;
          splashCanvas.repaint();
          progress = 50;
          splashCanvas.repaint();
          Thread.sleep(100);
          progress = 60;
          splashCanvas.repaint();
          // The manager listeners were registered in initDMManager before playerCanvas exists,
          // which is why mediaInfoEventOccurred checks playerCanvas for null.
          playerCanvas = new DropMePlayerCanvas(this, "PlayerCanvas");
          playerCanvas.setTheme(theme);
          playerCanvas.setHeader(resourceManager.getLabel("noMedia"));
          progress = 70;
          splashCanvas.repaint();
          purchaseCanvas = new DropMeScrollablePurchaseCanvas(this, "PurchaseCanvas");
          purchaseCanvas.setTheme(theme);
          progress = 80;
          splashCanvas.repaint();
          shopCanvas = new DropMeScrollableShopCanvas(this, "StationCanvas", shops);
          shopCanvas.setTheme(theme);
          progress = 90;
          splashCanvas.repaint();
          progress = 95;
          splashCanvas.repaint();
          // The player of an earlier start, when resuming from a pause, stops before a new one is made
          if(playerManager != null){
            playerManager.stop();
          }
          // -1 is the no-shop value; the player manager is then created without a stream URL.
          if(currentShop == -1){
            playerManager = new PlayerManager(this,null);
          }
          else{
            String streamUrl = ((Shop)shops.elementAt(currentShop)).getStreamUrl();
            if (debug)DropMeLogger.getInstance().write(getClass(),"Current shop ("+((Shop)shops.elementAt(currentShop)).getName()+")",DropMeLogger.INFO);

            // The stream URL may be null for a shop the client does not subscribe to.
            playerManager = new PlayerManager(this, streamUrl);
          }
          initMenu();
          menuCanvas = new DropMeScrollableMenuCanvas(this, "MenuCanvas",menuItems);
          menuCanvas.setTheme(theme);
          
          downloadRecordCanvas = new DropMeDownloadRecordCanvas(this, "DownloadRecordCanvas");
          downloadRecordCanvas.setTheme(theme);
          progress = 100;
          splashCanvas.repaint();
          Thread.sleep(500);
          // The shop canvas opens on the shop selected during startup.
          shopCanvas.setCurrentBrowsingShop(currentShop);
          Display.getDisplay(this).setCurrent(shopCanvas);
          // When a newer version exists, the update message replaces the shop canvas set just
          // before. pauseApp() then stops the player under MUST_PAUSE.
          if(!checkVersion()){
            pauseApp();
          }
        }
        catch (Exception e) {
          if(debug){
            DropMeLogger.getInstance().write(getClass(),resourceManager.getMessage("unableToInitMIDlet")+": "+e.getMessage(),DropMeLogger.ERROR);
            e.printStackTrace();
          }
          showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("unableToInitMIDlet"), DropMeMessageCanvas.QUIT_AND_VISIT_SUPPORT_ACTION, DropMeMessageCanvas.OK_ONLY);
        }


    
  }

  /**
   * This method initiates the variables of this MIDlet and perform the necessary actions
   * @return boolean, true if the MIDlet can start; false otherwise
   */
  public boolean init(){
    try{
      transactionTiming=false;
      resourceManager = ResourceManager.getInstance();
      // Only the setting value "true", in any case, turns logging on.
      debug = "true".equalsIgnoreCase(resourceManager.getSetting("debug"));
      if(debug){
        DropMeLogger.getInstance().write(getClass(),"=============== APPLICATION START ==============",DropMeLogger.INFO);
        DropMeLogger.getInstance().write(getClass(),"Constructor invoked",DropMeLogger.INFO);
      }
      // Counts calls to init(), one per startApp().
      times++;
      progress = 0;

      // A missing or non-numeric clientVersion fails init(), so the startup thread is never
      // started.
      clientVersion = Double.parseDouble(resourceManager.getSetting("clientVersion"));
      initThemes("");
      DropMeTheme theme = (DropMeTheme)themes.elementAt(currentTheme);
      // The message canvas is created here, before run(), so errors during the rest of startup can
      // be shown.
      messageCanvas = new DropMeMessageCanvas(this,"MessageCanvas");
      messageCanvas.setTheme(theme);
      return true;
    }
    catch (Exception e) {
      if(debug){
        DropMeLogger.getInstance().write(getClass(),resourceManager.getMessage("unableToInitMIDlet")+": "+e.getMessage(),DropMeLogger.ERROR);
        e.printStackTrace();
      }
      showMessage(resourceManager.getLabel("errorMessageTitle"), resourceManager.getMessage("unableToInitMIDlet"), DropMeMessageCanvas.QUIT_AND_VISIT_SUPPORT_ACTION, DropMeMessageCanvas.OK_ONLY);
      return false;
    }
  }

}
