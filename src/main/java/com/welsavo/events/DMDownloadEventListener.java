/*
 * Callback for receivers of DownloadEvent, including its DRM and queue subclasses.
 */
package com.welsavo.events;

public interface DMDownloadEventListener {
	public void downloadEventOccurred(DownloadEvent e);
}
