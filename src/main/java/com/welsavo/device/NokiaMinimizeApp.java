package com.welsavo.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Chosen by DeviceAdapter for platform strings starting with NOKIA.
 */
public class NokiaMinimizeApp implements MinimizeAdapter {
	/**
	 * Attempts to minimize the application by setting the current Displayable
	 * to null.
	 */
	public void minimize(MIDlet midlet, int duration) {
		Display.getDisplay(midlet).setCurrent(null);
	}
}
