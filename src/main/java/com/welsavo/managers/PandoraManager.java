/*
 * Keeps a list of internal-message listeners and delivers a message text and type to each of them
 * in the order they registered. The debug setting is read once, at construction, and decides
 * whether actions are logged.
 */
package com.welsavo.managers;

import com.welsavo.dao.Quotation;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

public final class PandoraManager implements DMPandora {
    private final Vector messageListeners;
    /**
     * Fixed at construction from the "debug" setting; only the text "true", in any letter case,
     * turns logging on.
     */
    private final boolean debug;

    public PandoraManager() {
        messageListeners = new Vector();
        debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    public int startQuotation(String shopNumber, String mediaId) {
        return 0;
    }

    public int stopQuotation() {
        return 0;
    }

    public void quotationInformationAvailable(Quotation quotation) {
    }

    public int getQuotationInfo(Quotation quotation) {
        return 0;
    }

    public int acceptQuotation(Quotation quotation) {
        return 0;
    }

    public int rejectQuotation() {
        return 0;
    }

    /**
     * A listener already in the list, compared by equals, is not added again, so each one gets at
     * most one event per fire.
     */
    public void attach(DMInternalMessageEventListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.addElement(listener);
        }
    }

    public void detach(DMInternalMessageEventListener listener) {
        messageListeners.removeElement(listener);
    }

    private void fireInternalMessage(String text, int type) {
        if (debug) {
            DropMeLogger.getInstance().write(getClass(), "Fire internal message event", DropMeLogger.INFO);
        }
        // A fresh event is built for every listener, so no two listeners share one event object;
        // the list size is read again on each pass.
        for (int i = 0; i < messageListeners.size(); i++) {
            DMInternalMessageEventListener listener = (DMInternalMessageEventListener) messageListeners.elementAt(i);
            listener.internalMessageEventOccurred(new InternalMessageEvent(text, type));
        }
    }
}
