package com.welsavo.device;

import javax.microedition.midlet.MIDlet;

/**
 * Chosen for NOKIA platforms, so vibrate calls have no effect there.
 */
public class NokiaVibrator implements VibratorAdapter {
	/**
	 * Does not vibrate; this method does nothing.
	 */
	public void vibrate(MIDlet midlet, int duration) {
	}
}
