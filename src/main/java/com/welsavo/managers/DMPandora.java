/*
 * Contract for a quotation session: start it for a shop number and media id, then stop it or get,
 * accept or reject a quotation, each returning an int, plus listener attachment.
 */
package com.welsavo.managers;

import com.welsavo.dao.Quotation;
import com.welsavo.events.DMInternalMessageEventListener;

public interface DMPandora {

	int startQuotation(final String shopNumber, final String mediaId);

	int stopQuotation();

	void quotationInformationAvailable(Quotation quotation );
	
	int getQuotationInfo(Quotation quotation);
	
	int acceptQuotation(Quotation quotation );
	
	int rejectQuotation();

	void attach(DMInternalMessageEventListener listener);

	void detach(DMInternalMessageEventListener listener);

}
