package com.welsavo.managers;

import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Shop;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMQuotationEventListener;

/**
 * Runnable quotation worker. performRequest gives it a shop and a media item, stopProcess ends it
 * and isRunning reports whether it is active. Listeners attach separately for quotation events and
 * internal message events.
 */
public interface DMQuotation extends Runnable {

	public abstract String getQuotationManagerStatus();
	
	public abstract void performRequest(Shop requestedShop, MediaItem requestedItem);
	
	public abstract void stopProcess();
	
	public abstract boolean isRunning();
	
	/**
	 * Attaches an InternalMessageEventListener to listen to the thread.
	 * 
	 * @param listener 
	 *           The listener that wishes to listen for events being fired 
	 *           from the thread.
	 */
	public abstract void attach(DMInternalMessageEventListener listener);
	
	/**
	 * Detaches an InternalMessageEventListener from listening to the thread.
	 * 
	 * @param listener 
	 *           The listener that wishes to stop listening for events being  
	 *           fired from the thread.
	 */
	public abstract void detach(DMInternalMessageEventListener listener);
	
	/**
	 * Attaches an DMQuotationEventListener to listen to the thread.
	 * 
	 * @param listener 
	 *           The listener that wishes to listen for events being fired 
	 *           from the thread.
	 */
	public abstract void attach(DMQuotationEventListener listener);
	
	/**
	 * Detaches an DMQuotationEventListener from listening to the thread.
	 * 
	 * @param listener 
	 *           The listener that wishes to stop listening for events being  
	 *           fired from the thread.
	 */
	public abstract void detach(DMQuotationEventListener listener);
	
	
}
