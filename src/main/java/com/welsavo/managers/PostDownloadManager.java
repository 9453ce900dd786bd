package com.welsavo.managers;

import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

/**
 * Implementation for the post-download manager.
 * 
 */
public final class PostDownloadManager implements DMPostDownload {

    private final Vector messageListeners;
    private final boolean debug;

    /**
     * Constructor.
     */
    public PostDownloadManager() {
        // The debug setting is read once, so later changes to it take no effect on this instance.
        messageListeners = new Vector();
        debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    /**
     * Adds InternalMessageEventListener if the list does not contain
     * it already.
     *
     * @param listener listener to be added.
     */
    public void attach(DMInternalMessageEventListener listener) {
        // Registering the same listener twice is ignored, so it receives each message only once.
        if (!messageListeners.contains(listener)) {
            messageListeners.addElement(listener);
        }
    }

    /**
     * Removes InternalMessageEventListener.
     *
     * @param listener listener to be removed.
     */
    public void detach(DMInternalMessageEventListener listener) {
        messageListeners.removeElement(listener);
    }

    /*
     * Fires message event to registered listeners.
     */
    private void fireInternalMessage(String text, int type) {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Fire internal message event", DropMeLogger.INFO);
        }
        // A new event is built for each listener. An exception thrown by one listener propagates,
        // so the listeners after it are not notified.
        for (int i = 0; i < messageListeners.size(); i++) {
            DMInternalMessageEventListener listener = (DMInternalMessageEventListener)messageListeners.elementAt(i);
            listener.internalMessageEventOccurred(new InternalMessageEvent(text, type));
        }
    }
}
