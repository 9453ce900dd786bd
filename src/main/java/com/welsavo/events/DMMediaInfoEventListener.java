/*
 * Callback for receivers of MediaInfoEvent objects carrying media item arrays.
 */
package com.welsavo.events;

public interface DMMediaInfoEventListener {
	public void mediaInfoEventOccurred(MediaInfoEvent e);
}
