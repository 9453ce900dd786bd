/*
 * Contract for a runnable download worker: it accepts download jobs, exposes a status string and a
 * running flag, can be stopped, and notifies attached download and internal message listeners.
 * DRMDownloadManager implements it.
 */
package com.welsavo.managers;

import com.welsavo.dao.DownloadJob;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;

public interface DMDownload extends Runnable{

	public abstract String getDownloadManagerStatus();

	public abstract void addDownloadJob(DownloadJob downloadJob);

	public abstract void stop();

	public abstract boolean isRunning();

	public abstract void reportMessage(String message, int messageType);

	public abstract void attach(DMDownloadEventListener listener);

	public abstract void detach(DMDownloadEventListener listener);

	public abstract void attach(DMInternalMessageEventListener listener);

	public abstract void detach(DMInternalMessageEventListener listener);

}
