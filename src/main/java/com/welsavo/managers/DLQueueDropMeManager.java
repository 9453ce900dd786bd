package com.welsavo.managers;

import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

/**
 * Manager for the standard download type, where assets are downloaded from a queue.
 */
public class DLQueueDropMeManager extends DropMeManager {

  /**
   * Creates the manager and its sub-managers for the given environment.
   */
  public DLQueueDropMeManager(int environment) throws Exception {
    super(environment);
    
    ResourceManager resourceManager = ResourceManager.getInstance();
    // Debug logging here is on only when the "debug" setting equals "true" in any case, so a
    // missing setting leaves it off.
    boolean debug = "true".equalsIgnoreCase(resourceManager.getSetting("debug"));
    
    downloadManager = new DownloadManager();
    postDownloadManager = new PostDownloadManager();
    pandoraManager = new PandoraManager();
    
    // The quotation and info managers both use the shared J2MEHttpHelper instance.
    quotationManager = new QuotationManager(J2MEHttpHelper.getInstance());
    
    // get Info manager for media information
    infoManager = new MediaInfoManager(ServerResourceManager.getInstance().getSetting("infoUrl"),
                                              J2MEHttpHelper.getInstance());
    // Run the media information manager in its own thread; DropMeManager.stop() interrupts it
    infoRunner = new Thread(infoManager);
    infoRunner.start();

    if (debug) {
      DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
  }
}
