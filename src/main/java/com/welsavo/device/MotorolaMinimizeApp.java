/*
 * Minimizes by clearing the MIDlet's current Displayable; the duration argument is ignored.
 */
package com.welsavo.device;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MotorolaMinimizeApp implements MinimizeAdapter {
	public void minimize(MIDlet midlet, int duration) {
		Display.getDisplay(midlet).setCurrent(null);
	}
}
