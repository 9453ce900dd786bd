package com.welsavo.events;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

/**
 * Event class containing information about a download
 */
public class DownloadEvent {
	private final String message;

	public DownloadEvent(final String message) {
		this.message = message;

		final boolean debug = "true".equalsIgnoreCase(ResourceManager
				.getInstance().getSetting("debug"));

		if (debug) {
			// getClass gives the runtime class, so subclass events log under their own name here.
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
		}
	}

	/**
	 * Returns the current download status
	 * 
	 * @return the current download status
	 */
	public String getMessage() {
		return message;
	}
}
