/*
 * Draws a splash screen: an arrow image centred near the top, the operator logo on a white rounded
 * frame further down, a shadowed " powered by" caption, a version label in the lower-right corner
 * and a progress bar. The constructor loads the images and works out every position from the
 * screen size once. paint lets the base class build the buffer, clear the background and start the
 * repaint thread, then draws into the shared doubleBuffer and copies the buffer to the screen. The
 * "Splash" name makes the base constructor skip creating the backdrop.
 */
package com.welsavo.ui;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen showing the operator's custom logo.
 */
public class DropMeA1MobilkomSplashCanvas extends DropMeBaseCanvas {
	private Image dropArrow;
	private Image customLogo;

	private String poweredBy;
	private String versionInfo;
	private Font uiFont;

	private int customWidth;
	private int customHeight;
	private int dropMeRelativeX;
	private int dropMeRelativeY;
	private int customRelativeX;
	private int customRelativeY;
	private int poweredByX;
	private int poweredByY;
	
	public DropMeA1MobilkomSplashCanvas(DropMe dropMe) throws IOException {
		super(dropMe, "Splash");
		// Set after super() because the base constructor resets it to false; true makes the base
		// paint skip the header, the rule under it and the connectivity icon.
		headerDisabled = true;

		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
		
		dropArrow = ResourceManager.getInstance().getImage("/resources/images/drop.png");
		customLogo = ResourceManager.getInstance().getImage("/resources/images/A1_logo.png");
		uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		poweredBy = " powered by";
		versionInfo = "Vers. " + ResourceManager.getInstance().getSetting("clientVersion");
		
		int dropMeWidth = dropArrow.getWidth();		
		customWidth = customLogo.getWidth();
		customHeight = customLogo.getHeight();

		// Positions are fractions of the screen height: on a 240x320 screen the arrow top is at
		// 16, the caption at 168 (320/1.9) and the logo at 200 (320/1.6), so the caption sits
		// between them.
		dropMeRelativeY = (int) (screenHeight / 20.0);
		// Centring: half the screen width minus half the image width, e.g. 240 wide and a
		// 100-pixel image gives x = 70.
		dropMeRelativeX = (int) (screenWidth / 2.0 - dropMeWidth / 2.0);

		customRelativeY = (int) (screenHeight / 1.6);
		customRelativeX = (int) (screenWidth / 2.0 - customWidth / 2.0);

		poweredByX = (int) (screenWidth / 2.0) - uiFont.stringWidth(poweredBy) / 2;
		poweredByY = (int) (screenHeight / 1.9);
	}
	
	/*
	 * Overrides the paint method from the base DropMeBaseCanvas
	 */
	public void paint(Graphics g) {
		//If started, this thread will repaint the screen every 700 millis.
		super.paint(g);
		
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
		
		//DropMe logo
		doubleBuffer.drawImage(dropArrow, dropMeRelativeX, dropMeRelativeY, anchor);
		doubleBuffer.setColor(0xffffff);
		// The frame extends 3 px beyond the logo on every side, hence the -3 offsets and the +6 on
		// width and height.
		doubleBuffer.fillRoundRect(customRelativeX - 3, customRelativeY - 3, 
				customWidth + 6, customHeight + 6, 6, 6);
		doubleBuffer.drawImage(customLogo, customRelativeX, customRelativeY, anchor);

		//Powered by message
		doubleBuffer.setFont(uiFont);
		// The shadow copies are drawn first, shifted by shadeOffset, so the foreground text drawn
		// next covers all but a one-pixel edge.
		doubleBuffer.setColor(shadeColor);
		doubleBuffer.drawString(poweredBy, poweredByX + shadeOffset, poweredByY + shadeOffset, anchor);
		doubleBuffer.drawString(versionInfo, getWidth() + shadeOffset, 
				getHeight() + shadeOffset, Graphics.BOTTOM | Graphics.RIGHT);
		
		doubleBuffer.setColor(foregroundColor);
		doubleBuffer.drawString(poweredBy, poweredByX, poweredByY, anchor);
		doubleBuffer.drawString(versionInfo, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

		//Progress bar
		int progressWidth = (int)((screenWidth - 10) * dropMe.getProgress()) / 100;
		// Outline and fill use foregroundColor, which is still set from the text above; the bar
		// sits 25 px above the nominal bottom, moved down by canvasHeightExtension.
		doubleBuffer.drawRect(5, screenHeight - 25 + canvasHeightExtension, screenWidth - 10, 4);
		doubleBuffer.fillRect(5, screenHeight - 25 + canvasHeightExtension, progressWidth, 4);

		// The finished frame is copied to the screen in one call.
		g.drawImage(buffer, 0, 0, anchor);	
	}
}
