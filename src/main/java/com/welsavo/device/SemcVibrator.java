/*
 * Vibrates via Display.vibrate; DeviceAdapter also picks it for unmatched handsets.
 */
package com.welsavo.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SemcVibrator implements VibratorAdapter {
	public void vibrate(MIDlet midlet, int duration) {
		Display.getDisplay(midlet).vibrate(duration);
	}
}
