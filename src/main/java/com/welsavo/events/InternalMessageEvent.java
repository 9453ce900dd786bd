/*
 * Message paired with one of four int severity constants, both fixed at construction.
 */
package com.welsavo.events;

public class InternalMessageEvent {
	private String message;
	private int type;

	public final static int ERROR = 0;
	public final static int WARNING = 1;
	public final static int INFORMATION = 2;
	public final static int NETWORK_ERROR = 3;

	public InternalMessageEvent(String message, int type) {
		// Only values above 3 throw; negative types are accepted.
		if (type > NETWORK_ERROR) {
			throw new RuntimeException("Illegal message type");
		}

		this.message = message;
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public String getMessage() {
		return this.message;
	}
}
