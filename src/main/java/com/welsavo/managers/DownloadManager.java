package com.welsavo.managers;

import com.welsavo.dao.DownloadJob;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.events.QueueDownloadEvent;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

/**
 * Runs queued download jobs one at a time on its own thread; the job being downloaded stays at the
 * head of jobQueue until getNextJob removes it.
 */
public final class DownloadManager implements DMDownload {
  
  /**
   * Holds pending jobs plus the current one at index 0; every download event carries this vector.
   */
  private final Vector jobQueue;
  private final Vector downloadListeners;
  private final Vector messageListeners;
  
  /** The download job currently being processed. */
  private DownloadJob currentJob;
  
  /**
   * Set true only when run() starts; cleared by stop(), by an empty queue, or by a job that died
   * before completing.
   */
  private boolean run;
  
  /**
   * Read once per instance, so changing the setting later has no effect here.
   */
  private final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
  
  public DownloadManager() {
    
    if (debug) DropMeLogger.getInstance().write(getClass(), "Constructor invoked" , DropMeLogger.INFO);
    jobQueue = new Vector();
    downloadListeners = new Vector();
    messageListeners = new Vector();
    
    run = false;
  
  }
  
  public String getDownloadManagerStatus() {
    return "done";
  }
  
  public void stop() {
  
    try {
      
      // The run loop exits after its current pass; the job itself stays in the queue.
      run = false;
     
      if (debug) DropMeLogger.getInstance().write(getClass(), "Stopping thread" , DropMeLogger.INFO);
      
      // Indicate that the current DownloadJob is to finish.
      if (currentJob != null) currentJob.stopJob();
    
    } catch (Exception e) {
      
      if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
      System.err.println(e);
      e.printStackTrace();
    
    }
  
  }
  
  public boolean isRunning() {
    return run;
  }
  
  public void run() {
   
    /* Start running */
    run = true;
    
    // Makes sure listeners get one update as soon as a job is seen, before any progress has been
    // made.
    boolean first = true;
    int lastProgress = 0;
    
    if (debug) DropMeLogger.getInstance().write(getClass(), "Starting thread" , DropMeLogger.INFO);
    
    while (run) {
      
      if (debug) DropMeLogger.getInstance().write(getClass(), "Running thread" , DropMeLogger.INFO);
      
      try {
        
        if (currentJob != null)  {
          
          if (first) {
            fireDMDownloadEvent("DL update");
            first = false;
          }
          
          // Progress updates fire only when status has risen by more than 10 since the last one
          // reported; from 0, a status of 11 fires, then 22 is needed.
          if ((currentJob.getStatus() - lastProgress) > 10) {
            fireDMDownloadEvent("DL update");
            lastProgress = currentJob.getStatus();
          }
          
          // Download has finished
          if (currentJob.isComplete()) {
            // Notify any listeners
            fireDMDownloadEvent("DL complete");
            // Removes the finished job from the queue and makes the new head current, or null if
            // the queue is now empty.
            currentJob = getNextJob();
            lastProgress = 0;
            if (currentJob != null) currentJob.start();
          }
        } else {
          // Nothing to do, so the thread ends; addDownloadJob starts a new one when work arrives.
          run = false;
          if (debug) DropMeLogger.getInstance().write(getClass(), "No more download jobs" , DropMeLogger.INFO);
        }
        
       if (currentJob == null) run = false;
        
       // The thread was stopped whilst in a download so move on to the next job
       // and report the interruption
       if (currentJob != null && !currentJob.isComplete() && !currentJob.isAlive()) {
          // The job stopped without completing, so listeners get the interruption message and the
          // next queued job becomes current and starts; with none left the thread ends.
          if (debug) DropMeLogger.getInstance().write(getClass(), "Download job was NOT null, NOT complete and NOT alive." , DropMeLogger.WARNING);
          currentJob = getNextJob();
          if (currentJob != null) currentJob.start();
          lastProgress = 0;
          final String message = ResourceManager.getInstance().getMessage("downloadThreadInterupted");
          fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
        }
      
      } catch (Exception e) {
        // Exceptions are reported to listeners and the loop keeps going while run is still true.
        if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
        final String message = ResourceManager.getInstance().getMessage("downloadThreadInterupted") + e.toString();
        System.err.println(message + e.toString());
        fireInternalMessageEvent(new InternalMessageEvent(message + "\n" + e.getMessage(), InternalMessageEvent.ERROR));
      }
    }
  
  }
  
  /** Registers DMDownloadEventListener to receive events.
   * @param listener The listener to register.
   */
  public void attach(DMDownloadEventListener listener) {
    // Registering the same listener twice has no effect.
    if (!downloadListeners.contains(listener)) downloadListeners.addElement(listener);
  }
  
  /** Removes DMDownloadEventListener from the list of listeners.
   * @param listener The listener to remove.
   */
  public void detach(DMDownloadEventListener listener) {
    downloadListeners.removeElement(listener);
  }
  
  /** Registers MessageEventListener to receive events.
   * @param listener The listener to register.
   */
  public void attach(DMInternalMessageEventListener listener) {
    if (!messageListeners.contains(listener)) messageListeners.addElement(listener);
  }
  
  /** Removes MessageEventListener from the list of listeners.
   * @param listener The listener to remove.
   */
  public void detach(DMInternalMessageEventListener listener) {
    messageListeners.removeElement(listener);
  }
  
  /**
   * Used to notify any listeners of an important message.
   */
  private void fireInternalMessageEvent(InternalMessageEvent message) {
  
    if (debug) DropMeLogger.getInstance().write(getClass(), "Fire internal message event" , DropMeLogger.INFO);
    DMInternalMessageEventListener listener;
    for (int i = 0; i < messageListeners.size(); i++) {
      listener = (DMInternalMessageEventListener)messageListeners.elementAt(i);
      listener.internalMessageEventOccurred(message);
    }
  }
  
  private void fireDMDownloadEvent(final String message) {
  
    if (debug) DropMeLogger.getInstance().write(getClass(), "Fire download event" , DropMeLogger.INFO);
    DMDownloadEventListener listener;
    for (int i = 0; i < downloadListeners.size(); i++) {
      listener = (DMDownloadEventListener)downloadListeners.elementAt(i);
      // Each listener gets its own event object, all carrying the same jobQueue reference.
      listener.downloadEventOccurred(new QueueDownloadEvent(message, jobQueue));
    }
  }
  
  public void reportMessage(final String message, final int messageCode) {
    
    if (debug) DropMeLogger.getInstance().write(getClass(), "Reporting message" , DropMeLogger.INFO);
    fireInternalMessageEvent(new InternalMessageEvent(message, messageCode));
  }
  
  // Add the job to the queue and start downloading if only thing in queue, if there is
  // already something in queue, thread will happily pick up next one...
  public synchronized void addDownloadJob(final DownloadJob downloadJob) {
  
    if (debug) DropMeLogger.getInstance().write(getClass(), "Adding download job" , DropMeLogger.INFO);
    try {
      
      jobQueue.addElement(downloadJob);
      
      // If this is the only download job in the queue start downloading
      if (jobQueue.size() == 1) {
        
        currentJob = downloadJob;
        currentJob.start();
        
      }
     
      // If this download manager isn't already running get it going now
      if (!isRunning()) {

        if (debug) DropMeLogger.getInstance().write(getClass(), "This manager wasn't running so starting thread" , DropMeLogger.INFO);
        // Set here, so a job added before the new thread runs finds this manager running
        run = true;
        final Thread dlRunner = new Thread(this);
        dlRunner.start();
     
      } else {
        if (debug) DropMeLogger.getInstance().write(getClass(), "This manager was already running so will not start thread" , DropMeLogger.INFO);
      }
    }
    catch (Exception e) {
      if (debug) DropMeLogger.getInstance().write(getClass(), "Exception caught" , DropMeLogger.ERROR);
      e.printStackTrace();
      final String message = ResourceManager.getInstance().getMessage("downloadThreadInterupted") + e.toString();
      System.err.println(message + e.toString());
      fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
    }
  }
  
  // Removes the current job from the queue and returns the next one, or null if none is left
  private DownloadJob getNextJob() {
  
    if (debug) DropMeLogger.getInstance().write(getClass(), "Fetching next download job" , DropMeLogger.INFO);
    
    // No more download jobs
    if (jobQueue.size() == 0) {
      if (debug) DropMeLogger.getInstance().write(getClass(), "No more download jobs, returning null" , DropMeLogger.INFO);
      return null;
    } else {
      
      // Take the previous job from the queue, then get the next one
      if (debug) DropMeLogger.getInstance().write(getClass(), "Removing download job" , DropMeLogger.INFO);
      // Removal matches the current job by equals, so the head is dropped before the next job is
      // read from index 0.
      jobQueue.removeElement(currentJob);
      if (debug) DropMeLogger.getInstance().write(getClass(), "Download job removed" , DropMeLogger.INFO);
      if (jobQueue.size() == 0) {
        if (debug) DropMeLogger.getInstance().write(getClass(), "Previous job was last and no more download jobs, returning null" , DropMeLogger.INFO);
        return null;
      } else {
        final DownloadJob job = (DownloadJob) jobQueue.elementAt(0);
        if (debug) DropMeLogger.getInstance().write(getClass(), "Download job retrieved" , DropMeLogger.INFO);
        return job;
      }
    }
  }
}
