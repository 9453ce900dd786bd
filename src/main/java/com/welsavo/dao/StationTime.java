/*
 * Holds three timestamp strings for a station: a server timestamp, a current server timestamp and
 * a local timestamp. They are plain getter and setter values; nothing here parses or compares
 * them.
 */
package com.welsavo.dao;

public class StationTime {
	private String serverTimeStamp;
	private String currentServerTimeStamp;
	private String localTimeStamp;
	
	public String getServerTimeStamp() {
		return serverTimeStamp;
	}

	public void setServerTimeStamp(String serverTimeStamp) {
		this.serverTimeStamp = serverTimeStamp;
	}

	public String getCurrentServerTimeStamp() {
		return currentServerTimeStamp;
	}

	public void setCurrentServerTimeStamp(String currentServerTimeStamp) {
		this.currentServerTimeStamp = currentServerTimeStamp;
	}

	public String getLocalTimeStamp() {
		return localTimeStamp;
	}

	public void setLocalTimeStamp(String localTimeStamp) {
		this.localTimeStamp = localTimeStamp;
	}
}
