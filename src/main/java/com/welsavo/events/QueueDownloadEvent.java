/*
 * Download event carrying the job Vector; it keeps the reference it receives, so later changes to
 * that Vector show through getJobQueue.
 */
package com.welsavo.events;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

public final class QueueDownloadEvent extends DownloadEvent {

	private final Vector jobQueue;

	public QueueDownloadEvent(final String message, final Vector jobQueue) {
		super(message);
		// With debug on, each construction logs twice under this class, once from DownloadEvent
		// and once here.
		final boolean debug = "true".equalsIgnoreCase(ResourceManager
				.getInstance().getSetting("debug"));

		if (debug) {
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
		}

		this.jobQueue = jobQueue;
	}

	public Vector getJobQueue() {
		return jobQueue;
	}
}
