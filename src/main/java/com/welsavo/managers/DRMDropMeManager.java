package com.welsavo.managers;

import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

/**
 * This subclass of DropMeManager represents a configuration of the application which
 * includes some functionality for downloading/playing items which are enabled by DRM.
 * DRM is Digital Rights Management and is basically a model to protect owners
 * (publishers) of media from people copying/misusing it.
 */
public class DRMDropMeManager extends DropMeManager {

  /**
   * The constructor for a DRMDropMeManager object,
   * part of the setup is invoked in the super class
   * in DropMeManager(final int env);
   * the constructor basically instantiates a series of objects the front end
   * needs to access (these are declared in the super).
  * @param env the environment we are running under
  */
  public DRMDropMeManager(final int env) throws Exception {
  
    // The superclass constructor only sets the environment and message listeners; every manager
    // field stays null until the assignments below.
    super(env);
    
    // Read once here; the superclass keeps its own copy of the same setting.
    final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
    if (debug) DropMeLogger.getInstance().write(getClass(), "Constructor invoked" , DropMeLogger.INFO);
  
    downloadManager = new DRMDownloadManager(J2MEHttpHelper.getInstance());
    postDownloadManager = new PostDownloadManager();
    pandoraManager = new PandoraManager();
    quotationManager = new QuotationManager(J2MEHttpHelper.getInstance());

    // The media information manager fetches its data from the configured info url
    infoManager = new MediaInfoManager(ServerResourceManager.getInstance().getSetting("infoUrl") , J2MEHttpHelper.getInstance());
    // Run the media information manager in its own thread
    infoRunner = new Thread(infoManager);
    // The info manager runs from construction on; DropMeManager.stop() interrupts this thread, so
    // infoRunner must be set before stop() can be called.
    infoRunner.start();
  
  }
  
  /**
   * Helper to get the media information manager, DropMeLib front end applications
   * know nothing about the MediaInfoManager class.
   * @return The DMMediaInfo typed reference to the MediaInfoManager object
   */
  public DMMediaInfo getInfoManager() {
     // Returns null once stop() has run, since stop() clears infoManager.
     return infoManager;
  }

}
