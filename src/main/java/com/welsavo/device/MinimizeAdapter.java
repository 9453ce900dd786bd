/*
 * Contract for hiding the running MIDlet, chosen per handset by DeviceAdapter.
 */
package com.welsavo.device;

import javax.microedition.midlet.MIDlet;

public interface MinimizeAdapter {
	void minimize(MIDlet midlet, int duration);
}
