package com.welsavo.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Used for SONYERICSSON platforms and for any unmatched platform.
 */
public class SemcMinimizeApp implements MinimizeAdapter {
	/**
	 * Attempts to minimize the application by setting the current Displayable
	 * to null.
	 */
	public void minimize(MIDlet midlet, int duration) {
		Display.getDisplay(midlet).setCurrent(null);
	}
}
