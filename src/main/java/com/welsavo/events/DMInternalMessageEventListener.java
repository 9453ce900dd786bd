/*
 * Callback for receivers of InternalMessageEvent errors, warnings and information.
 */
package com.welsavo.events;

public interface DMInternalMessageEventListener {
	public void internalMessageEventOccurred(InternalMessageEvent e);
}
