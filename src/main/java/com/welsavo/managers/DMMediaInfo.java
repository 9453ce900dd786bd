/*
 * Contract for a runnable media information worker that holds a shop and media items, can be
 * stopped, and takes media info and internal message listeners.
 */
package com.welsavo.managers;

import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Shop;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMMediaInfoEventListener;

public interface DMMediaInfo extends Runnable{

	void setShop(Shop shop);
	
	MediaItem[] getMediaItems();
	
	Shop getShop();
	
	void stop();
	
	void attach(DMMediaInfoEventListener listener);

	void detach(DMMediaInfoEventListener listener);

	void attach(DMInternalMessageEventListener listener);

	void detach(DMInternalMessageEventListener listener);
}
