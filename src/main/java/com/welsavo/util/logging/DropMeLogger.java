/*
 * Formats each log line as a timestamp, level name, origin class name and message, and writes it
 * to standard output. When remote debugging is on, it also queues the line on a DropMeTCPLogger
 * that runs on its own thread. The shared instance is built on the first getInstance call from the
 * remoteDebug, fileDebug, remoteDebugAddress and remoteDebugPort settings, and closeLogger stops
 * the remote sender.
 */
package com.welsavo.util.logging;

import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Simple logging class
 * 
 */
public final class DropMeLogger {

	private static DropMeLogger ref;
	public static final int INFO = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	public static final int FATAL = 3;

	private static String[] levels;
	private static boolean remoteDebug;
	private static boolean fileDebug;

	private static DropMeTCPLogger remoteLogger;

	private Writer writer;

	/**
	 * Constructor.
	 */
	private DropMeLogger() {
		writer = new OutputStreamWriter(System.out);
		levels = new String[4];
		levels[INFO] = "INFO";
		levels[WARNING] = "WARNING";
		levels[ERROR] = "ERROR";
		levels[FATAL] = "FATAL";

		ResourceManager resourceManager = ResourceManager.getInstance();

		remoteDebug = "true".equalsIgnoreCase(resourceManager.getSetting("remoteDebug"));
		fileDebug = "true".equalsIgnoreCase(resourceManager.getSetting("fileDebug"));

		// The TCP sender starts only when remoteDebug is "true" and fileDebug is not; otherwise
		// lines go to standard output alone.
		if (!fileDebug && remoteDebug) {
			remoteLogger = new DropMeTCPLogger();
			remoteLogger.setHost(resourceManager.getSetting("remoteDebugAddress"));
			// This default is kept when remoteDebugPort is missing or not a whole number, since
			// parseInt then throws and the empty catch ignores it.
			int port = 4445;
			try {
				port = Integer.parseInt(resourceManager.getSetting("remoteDebugPort"));
			} catch (Exception e) {
			}
			remoteLogger.setPort(port);
			Thread t = new Thread(remoteLogger);
			t.start();
		}
	}

	/**
	 * Close the logger (if set to something other than stdout).
	 */
	public static void closeLogger() {
		// The TCP logger exists only when remoteDebug is on and fileDebug is off
		if (remoteLogger != null) {
			remoteLogger.stop();
		} else if (fileDebug) {

		}
	}

	/**
	 * Synchronized, so threads racing on the first call still build a single instance.
	 */
	public static synchronized DropMeLogger getInstance() {
		if (ref == null) {
			ref = new DropMeLogger();
		}

		return ref;
	}

	/**
	 * This method writes a message to the log.
	 */
	public synchronized void write(Class origin, String message, int level) {
		StringBuffer bfr = new StringBuffer();

		bfr.append("").append(new Date()).append(": ");
		// level must be INFO to FATAL, that is 0 to 3; any other value throws
		// ArrayIndexOutOfBoundsException before anything is written.
		bfr.append("[").append(levels[level]).append("] ");
		bfr.append("[").append(origin.getName()).append("] ");
		bfr.append("[").append(message).append("]\n");

		try {
			writer.write(bfr.toString());
			writer.flush();
			// The TCP logger exists only while remote debugging runs
			if (remoteLogger != null) {
				remoteLogger.addMessage(bfr.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
