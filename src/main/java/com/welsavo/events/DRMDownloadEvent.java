/*
 * Download event that also carries a Purchase: the message goes to DownloadEvent, and getPurchase
 * returns the purchase as given.
 */
package com.welsavo.events;

import com.welsavo.dao.Purchase;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

public final class DRMDownloadEvent extends DownloadEvent {

	private final Purchase purchase;

	public DRMDownloadEvent(String message, Purchase purchase) {
		super(message);
		this.purchase = purchase;

		final boolean debug = "true".equalsIgnoreCase(ResourceManager
				.getInstance().getSetting("debug"));

		// With debug on, each construction writes two "Constructor invoked" entries under this
		// class, one from DownloadEvent and one here.
		if (debug) {
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
		}
	}

	public Purchase getPurchase() {
		return purchase;
	}
}
