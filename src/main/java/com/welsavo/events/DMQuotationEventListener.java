/*
 * Callback for receivers of QuotationEvent objects wrapping a single Quotation.
 */
package com.welsavo.events;

public interface DMQuotationEventListener {
	public void quotationEventOccurred(QuotationEvent e);
}
