package com.welsavo.events;

import com.welsavo.dao.MediaItem;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

/**
 * Event class containing information about media item
 */
public final class MediaInfoEvent {
	private final MediaItem[] items;

	public MediaInfoEvent(final MediaItem[] items) {
		// The array is kept by reference, so later changes by the sender show through
		// getMediaItems.
		this.items = items;
		
		final boolean debug = "true".equalsIgnoreCase(ResourceManager
				.getInstance().getSetting("debug"));

		if (debug) {
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
		}
	}

	/**
	 * Returns the current media items
	 * 
	 * @return the current media items
	 */
	public MediaItem[] getMediaItems() {
		return items;
	}
}
