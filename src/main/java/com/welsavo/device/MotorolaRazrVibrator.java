/*
 * Vibrates through the MIDlet's Display for the given duration in milliseconds.
 */
package com.welsavo.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MotorolaRazrVibrator implements VibratorAdapter {
	public void vibrate(MIDlet midlet, int duration) {
		Display.getDisplay(midlet).vibrate(duration);
	}
}
