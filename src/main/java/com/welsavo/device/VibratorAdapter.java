/*
 * Contract DeviceAdapter uses to vibrate the handset for a duration.
 */
package com.welsavo.device;

import javax.microedition.midlet.MIDlet;

public interface VibratorAdapter {
	void vibrate(MIDlet midlet, int duration);
}
