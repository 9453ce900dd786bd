/*
 * Contract whose only members attach and detach internal message listeners.
 */
package com.welsavo.managers;

import com.welsavo.events.DMInternalMessageEventListener;

public interface DMPostDownload {
	
	
	void attach(DMInternalMessageEventListener listener);

	void detach(DMInternalMessageEventListener listener);

}
