/*
 * Wraps one Quotation for DMQuotationEventListener receivers and returns it unchanged;
 * construction is logged when the debug setting is "true".
 */
package com.welsavo.events;

import com.welsavo.dao.Quotation;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

public final class QuotationEvent {
	private final Quotation quotation;

	public QuotationEvent(final Quotation quotation) {
		final boolean debug = "true".equalsIgnoreCase(ResourceManager
				.getInstance().getSetting("debug"));

		if (debug) {
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
		}

		this.quotation = quotation;
	}

	public Quotation getQuotation() {
		return quotation;
	}
}
