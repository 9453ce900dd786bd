/*
 * Holds per-handset settings in public static fields. The first getInstance call runs the private
 * constructor, which reads the platform property and matches its upper-cased prefix against Sony
 * Ericsson, Nokia and RAZR V3/K3 names. It then fills key codes, layout offsets, font size, header
 * alignment and the vibrator and minimize helpers. Static vibrate forwards to the chosen vibrator,
 * so getInstance must run before vibrate is called or any field is read.
 */
package com.welsavo.device;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import javax.microedition.midlet.MIDlet;

public class DeviceAdapter {
	/**
	 * These fields are static but not final: they stay 0 (false for MUST_PAUSE) until the
	 * constructor runs, and every branch below sets all of them.
	 */
	public static int FIRE;
	public static int LEFT;
	public static int RIGHT;
	public static int UP;
	public static int DOWN;
	public static int LEFT_BAR;
	public static int RIGHT_BAR;
	public static int BACK;
	public static int CANVAS_HEIGHT_EXTENSION;
	public static int FONT_SIZE;
	public static int TEXT_OFFSET_Y;
	public static int SHOP_LOGO_OFFSET_Y;
	public static boolean MUST_PAUSE;
	public static int HEADER_ADJUSTMENT;
	public static final int HEADER_LEFT = 0;
	public static final int HEADER_RIGHT = 1;
	public static final int HEADER_CENTER = 2;
	public static int CONNECTIVITYSYMBOL_X;
	public static int CONNECTIVITYSYMBOL_Y;

	// INTERNAL
	private static DeviceAdapter ref;
	private static VibratorAdapter vibrator;
	private static MinimizeAdapter minimize = null;

	/**
	 * Constructor
	 */
	private DeviceAdapter() {
		String userAgent = System.getProperty("microedition.platform");

		// A platform value of "j2me" in any case is replaced by the device.model property, which
		// may also be null.
		if ("j2me".equalsIgnoreCase(userAgent)) {
			userAgent = System.getProperty("device.model");
		}
		// A handset that names no model gets the generic setup below
		if (userAgent == null) {
			userAgent = "";
		}

		ResourceManager resourceManager = ResourceManager.getInstance();
		// Debug logging is on only for a setting equal to "true" in any case; a missing setting
		// compares unequal.
		final boolean debug = "true".equalsIgnoreCase(resourceManager
				.getSetting("debug"));

		if (debug) {
			DropMeLogger.getInstance().write(this.getClass(),
					"Constructor invoked", DropMeLogger.INFO);
			DropMeLogger.getInstance().write(this.getClass(),
					("User-agent is: " + userAgent), DropMeLogger.INFO);
		}

		// Prefix tests use the upper-cased string, so case in the property value does not matter.
		if (userAgent.toUpperCase().startsWith("SONYERICSSON")) {

			if (debug) {
				DropMeLogger.getInstance().write(this.getClass(),
						"Sony Ericsson setup", DropMeLogger.INFO);
			}

			HEADER_ADJUSTMENT = HEADER_LEFT;
			MUST_PAUSE = false;

			FIRE = -5;
			LEFT = 2;
			RIGHT = 5;
			UP = 1;
			DOWN = 6;
			LEFT_BAR = -6;
			RIGHT_BAR = -7;
			BACK = -11;

			TEXT_OFFSET_Y = 0;
			SHOP_LOGO_OFFSET_Y = 0;
			CANVAS_HEIGHT_EXTENSION = 0;

			CONNECTIVITYSYMBOL_X = -40;
			CONNECTIVITYSYMBOL_Y = 1;

			// Character 14 of the platform string selects the smaller font
			if (userAgent.length() > 14 && userAgent.charAt(14) == '6') {
				// A string whose fifteenth character is '6' gets 8; a string of 14 characters or
				// fewer, including "", skips charAt and gets 0.
				FONT_SIZE = 8;
			} else {
				FONT_SIZE = 0;
			}

			vibrator = new SemcVibrator();
			minimize = new SemcMinimizeApp();

		} else if (userAgent.toUpperCase().startsWith("NOKIA")) {

			if (debug) {
				DropMeLogger.getInstance().write(this.getClass(),
						"Nokia setup", DropMeLogger.INFO);
			}

			HEADER_ADJUSTMENT = HEADER_RIGHT;
			MUST_PAUSE = false;
			vibrator = new NokiaVibrator();
			minimize = new NokiaMinimizeApp();

			FIRE = -5;
			LEFT = 2;
			RIGHT = 5;
			UP = 1;
			DOWN = 6;

			LEFT_BAR = -6;
			RIGHT_BAR = -7;
			BACK = 0;

			CANVAS_HEIGHT_EXTENSION = 0;
			SHOP_LOGO_OFFSET_Y = 0;
			TEXT_OFFSET_Y = 2;
			FONT_SIZE = 0;

			CONNECTIVITYSYMBOL_X = 20;
			CONNECTIVITYSYMBOL_Y = 1;
		} else if (userAgent.toUpperCase().startsWith("RAZRV3")
				|| userAgent.toUpperCase().startsWith("K3")
				|| userAgent.toUpperCase().startsWith("MOT-RAZRV3")) {

			if (debug) {
				DropMeLogger.getInstance().write(this.getClass(),
						"Motorola Razr V3 setup/K3", DropMeLogger.INFO);
			}

			// Motorola RAZR V3 / Motorola K3
			HEADER_ADJUSTMENT = HEADER_LEFT;
			// Only this branch sets MUST_PAUSE true; it also zeroes the four direction codes and
			// sets the canvas height extension to 40.
			MUST_PAUSE = true;
			vibrator = new MotorolaRazrVibrator();
			minimize = new MotorolaMinimizeApp();

			FIRE = -5;

			LEFT = 0;
			RIGHT = 0;
			UP = 0;
			DOWN = 0;

			LEFT_BAR = -21;
			RIGHT_BAR = -22;

			BACK = 0;

			TEXT_OFFSET_Y = -7;
			CANVAS_HEIGHT_EXTENSION = 40;

			FONT_SIZE = 0;

			SHOP_LOGO_OFFSET_Y = 4;

			CONNECTIVITYSYMBOL_X = -40;
			CONNECTIVITYSYMBOL_Y = 1;
		} else {
			HEADER_ADJUSTMENT = HEADER_LEFT;
			MUST_PAUSE = false;
			FIRE = -5;
			LEFT = 2;
			RIGHT = 5;
			UP = 1;
			DOWN = 6;
			LEFT_BAR = -6;
			RIGHT_BAR = -7;
			BACK = -11;

			TEXT_OFFSET_Y = 0;
			SHOP_LOGO_OFFSET_Y = 0;
			CANVAS_HEIGHT_EXTENSION = 0;

			CONNECTIVITYSYMBOL_X = -40;
			CONNECTIVITYSYMBOL_Y = 1;

			// Character 14 of the platform string selects the smaller font
			if (userAgent.length() > 14 && userAgent.charAt(14) == '6') {
				FONT_SIZE = 8;
			} else {
				FONT_SIZE = 0;
			}

			vibrator = new SemcVibrator();
			minimize = new SemcMinimizeApp();

		}
	}

	/**
	 * Returns a reference to the DeviceAdapter.
	 * 
	 * @return the shared DeviceAdapter instance
	 */
	public static DeviceAdapter getInstance() {
		// Only the first call detects the device; later calls return the same instance.
		if (ref == null) {
			ref = new DeviceAdapter();
		}

		return ref;
	}

	public static void vibrate(MIDlet midlet, int duration) {
		// vibrator stays null until getInstance has run once.
		vibrator.vibrate(midlet, duration);
	}

	public static void minimizeApp() {
	}
}
