/*
 * Draws the player screen of a J2ME app onto the base canvas's off-screen buffer and then copies
 * it to the display. The screen shows the current shop's logo or name, the title and subtitle of
 * the selected media item, a drop arrow and the drop and menu soft-key labels. Other code feeds it
 * state through setters, and several of them trigger a repaint. Key presses become calls on the
 * DropMe controller: the left soft key drops, the right one opens the menu, and up opens the shop
 * canvas. Text wider than the screen is cut by truncate or broken over two rows by split before it
 * is drawn.
 */
package com.welsavo.ui;

import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Shop;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DropMePlayerCanvas extends DropMeBaseCanvas {
	
	// DropMe arrows and shop logo (elements of the UI)
	private Image dropArrow, noDropArrow, logo;
	
	// items in the playlist
	private MediaItem[] items;
	
	// download jobs
	private Vector downloadJobs;
	
	// variable state
	private String notAvailable, mediaInfoMissing;
	/**
	 * changing makes paint show the changing-station label instead of media text, and shopChanged
	 * clears it. waiting switches the media text to italic. dropDisabled hides the drop label and
	 * blocks the drop key. running is only cleared and read.
	 */
	private boolean changing, dropDisabled, waiting, running;
	
	// current station 
	private int mediaIndex;
	private Shop currentShop;

	// layout positions
	private int logoHeight, logoMiddleOffset, logoY, mediaTitleX, mediaTitleY, mediaSubtitleX, mediaSubtitleY, changingX, changingY, dropMeRelativeY, dropMeRelativeX;
	/**
	 * Kept as a field because paint uses it to place the second subtitle row below the first.
	 */
	private int textIncrementY;

	private boolean transactionTiming = false;
	
	/**
	 * Loads arrow images sized for the screen and the labels, then derives every layout position
	 * from the screen size. Screens shorter than 221 px get the small images, tighter spacing and
	 * a logo factor of 8 instead of 11.
	 */
	public DropMePlayerCanvas(DropMe dropMe, String canvasName) throws IOException {
		super(dropMe, canvasName);
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
		
		// initialise
		changing = false;
		dropDisabled = false;
		waiting = false;
		// Index 1 of items is the entry shown and checked for drops, so any array given to
		// setMediaItems needs at least two slots.
		mediaIndex = 1;
		header = "";
		
		// resolution specific
		double logoImageFactor = 11;
		double dropImageFactor = 1.6;
		int textIncrementX = 10;
		textIncrementY = 20;
		
		if (screenHeight < 221) {// small screens
			textIncrementY = 15;
			textIncrementX = 5;
			dropImageFactor = 1.6;
			logoImageFactor = 8;
			dropArrow = resourceManager.getImage("/resources/images/drop_small.png");
			noDropArrow = resourceManager.getImage("/resources/images/drop_25_small.png");
		} else {
			dropArrow = resourceManager.getImage("/resources/images/drop.png");
			noDropArrow = resourceManager.getImage("/resources/images/drop_25.png");
		}
		
		// get labels
		notAvailable = resourceManager.getLabel("notAvailable");
		
		// get labels
		mediaInfoMissing = resourceManager.getLabel("mediaInfoMissing");
			
		// positioning
		int dropMeWidth = dropArrow.getWidth();
		// For a 320 px tall screen the arrow's top is at 320 / 1.6 = 200 and logoY is 320 / 11 =
		// 29.
		dropMeRelativeY = (int) (screenHeight / dropImageFactor);
		// Centres the arrow horizontally: a 240 px wide screen and a 40 px arrow give x = 120 - 20
		// = 100.
		dropMeRelativeX = (int) (screenWidth / 2.0 - dropMeWidth / 2.0);
		logoY = (int) (screenHeight / logoImageFactor);

		headerBarY = 23;
		changingX = textIncrementX;
		changingY = 30;
		mediaTitleX = textIncrementX;
		mediaTitleY = 35;
		mediaSubtitleX = textIncrementX;
		// The subtitle sits 20 px below the title, or 15 px on small screens.
		mediaSubtitleY = mediaTitleY + textIncrementY;
		
	}

	public void setHeader(String header) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting header (" + header + ")", DropMeLogger.INFO);		
		// The field gets the text with dropMe.getTimes() appended, while the base class receives
		// the plain text.
		this.header = header + dropMe.getTimes();
		super.setHeader(header);
		repaint();
	}
	
	public void setTheme(DropMeTheme theme) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting theme", DropMeLogger.INFO);
		super.setTheme(theme);
	}
	
	/**
	 * Passes the change on, reads back the resulting volume and clamps it to 0..100 for display
	 * only, so a reported 105 is shown as "100%".
	 */
	private void handleVolume(int difference) {
		dropMe.setVolume(difference);
		int volume = dropMe.getVolume();
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
		setHeader(resourceManager.getLabel("volume") + ": " + volume + "%");
	}
	
	protected void keyPressed(int keyCode) {
		int padKey = getGameAction(keyCode);
		
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Key pressed (" + padKey + ")", DropMeLogger.INFO);
		// When the back key maps to no game action, the raw code is used as padKey.
		if (padKey == 0 && keyCode == DeviceAdapter.BACK) {
			padKey = keyCode; 
		}
		// Soft keys are tested on the raw keyCode before the game-action switch. Each branch
		// returns, so a soft key never reaches the switch.
		if (keyCode == DeviceAdapter.LEFT_BAR) {
			if (debug) DropMeLogger.getInstance().write(this.getClass(), "Left bar pressed", DropMeLogger.INFO);
			// A drop is sent only if the item at mediaIndex exists, its product key is not "0",
			// and drop is enabled.
			if (items != null && items[mediaIndex] != null && !"0".equalsIgnoreCase(items[mediaIndex].getProductKey())) {
				if (!dropDisabled) {
					dropMe.dropPressed();
				}
			}
			return;
		}
		if (keyCode == DeviceAdapter.RIGHT_BAR) {
			if (debug) DropMeLogger.getInstance().write(this.getClass(), "Right bar pressed", DropMeLogger.INFO);
			dropMe.showMenuCanvas();
			return;
		}
		switch(padKey) {
			case UP:
				if (debug) DropMeLogger.getInstance().write(this.getClass(), "Up pressed", DropMeLogger.INFO);
				repaint();
				dropMe.showShopCanvas(null);
				break;
		}
	}

	public void setDropDisabled(boolean dropDisabled) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting dropDisabled state (" + dropDisabled + ")", DropMeLogger.INFO);
		this.dropDisabled = dropDisabled;	
	}
	
	public void shopChanged() {
		if (debug) DropMeLogger.getInstance().write(this.getClass(),  "Shop changed invoked", DropMeLogger.INFO);
		changing = false;
		repaint();
	}
	
	public void setWaiting(boolean waiting) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting waiting state (" + waiting + ")", DropMeLogger.INFO);
		this.waiting = waiting;
	}
	
	public void setMediaItems(MediaItem[] items) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting media items", DropMeLogger.INFO);
		this.items = items;
		repaint();
	}
	
	public void setDownloadJobs(Vector downloadJobs) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting download jobs)", DropMeLogger.INFO);
		this.downloadJobs = downloadJobs;
		repaint();
	}
	
	public void setCurrentShop(Shop shop) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Setting current shop (" + shop.getName() + ")", DropMeLogger.INFO);
		this.currentShop = shop;
		try {
			// Any exception from getLogo leaves no logo, so paint falls back to drawing the shop
			// name.
			logo = currentShop.getLogo();
		} catch (Exception e) {
			logo = null;
		}
		// Text rows below the logo are shifted down by logoHeight, none without a logo.
		if (logo != null) {
			int logoWidth = logo.getWidth();
			logoHeight = logo.getHeight();
			// Half the logo width, used to centre the logo on screenMiddle.
			logoMiddleOffset = logoWidth / 2;
		} else {
			logoHeight = 0;
		}
	}
	
	public void paint(Graphics g) {
		
		super.paint(g);

		if (items != null && logo != null) {
			try {
				// The absolute value of deviceOffsetY can only push the logo down.
				doubleBuffer.drawImage(logo, screenMiddle - logoMiddleOffset, logoY + Math.abs(deviceOffsetY), anchor);
			} catch (Exception e) {
				// drop the logo if it cannot be drawn
				logo = null;
				// After a failed draw, both this canvas and the shop lose the logo, so later
				// paints draw the shop name instead.
				currentShop.setLogo(null);
			}
		} else if (logo == null && currentShop != null && !changing) {
			String stationName = currentShop.getName();
			doubleBuffer.setColor(shadeColor);
			// Every label is drawn twice: a shade copy shifted by shadeOffset, then the foreground
			// copy on top, which gives a drop shadow.
			doubleBuffer.drawString(stationName, screenMiddle - bold.stringWidth(stationName) / 2 + shadeOffset, headerBarY + 10 + shadeOffset, anchor);
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.drawString(stationName, screenMiddle - bold.stringWidth(stationName) / 2, headerBarY + 10, anchor);
		}
	
		if (items != null && !changing) {
			
			if (waiting) {
				doubleBuffer.setFont(italic);
			} else {
				doubleBuffer.setFont(bold);
			}
			
			// This reads items[1] directly rather than mediaIndex. A title of "---" shows
			// mediaInfoMissing, and an empty title shows notAvailable, both 35 px below the logo
			// with a fixed 1 px shadow.
			if (items[1] != null && (items[1].getMediaTitle().length() == 0 || "---".equals(items[1].getMediaTitle()))) {
				
				if ("---".equals(items[1].getMediaTitle())) {
					
					doubleBuffer.setColor(shadeColor);
					doubleBuffer.drawString(mediaInfoMissing, 11, logoHeight + 36, anchor);
					doubleBuffer.setColor(foregroundColor);
					doubleBuffer.drawString(mediaInfoMissing, 10, logoHeight + 35, anchor);
					
				} else {
					
					// draw not available
					doubleBuffer.setColor(shadeColor);
					doubleBuffer.drawString(notAvailable, 11, logoHeight + 36, anchor);
					doubleBuffer.setColor(foregroundColor);
					doubleBuffer.drawString(notAvailable, 10, logoHeight + 35, anchor);

				}
				
			} else if (items[mediaIndex] != null) {
				
				String mediaTitle = items[mediaIndex].getMediaTitle();
				String mediaSubTitle = items[mediaIndex].getMediaSubTitle();
				doubleBuffer.setColor(shadeColor);
				// A title wider than the screen less 20 px is cut with an ellipsis. An over-wide
				// subtitle is instead split over two rows.
				if (bold.stringWidth(mediaTitle) > screenWidth - 20) {
					mediaTitle = truncate(mediaTitle);
				}
				if (bold.stringWidth(mediaSubTitle) > screenWidth - 20) {
					String[] splitted = split(mediaSubTitle);
					doubleBuffer.drawString(mediaTitle, mediaTitleX + shadeOffset, logoHeight + mediaTitleY + shadeOffset, anchor);
					doubleBuffer.drawString(splitted[0], mediaSubtitleX + shadeOffset, logoHeight + mediaSubtitleY + shadeOffset, anchor);
					// The second row is empty when split found no usable space, and then it is
					// skipped.
					if (splitted[1].length() > 0) {
						doubleBuffer.drawString(splitted[1], mediaSubtitleX + shadeOffset, logoHeight + mediaSubtitleY + shadeOffset + textIncrementY, anchor);
					}
					doubleBuffer.setColor(foregroundColor);
					doubleBuffer.drawString(mediaTitle, mediaTitleX, mediaTitleY + logoHeight, anchor);
					doubleBuffer.drawString(splitted[0], mediaSubtitleX, mediaSubtitleY + logoHeight, anchor);
					if (splitted[1].length() > 0) {
						doubleBuffer.drawString(splitted[1], mediaSubtitleX, mediaSubtitleY + logoHeight + textIncrementY, anchor);
					}
				} else {
					doubleBuffer.drawString(mediaTitle, mediaTitleX + shadeOffset, logoHeight + mediaTitleY + shadeOffset, anchor);
					doubleBuffer.drawString(mediaSubTitle, mediaSubtitleX + shadeOffset, logoHeight + mediaSubtitleY + shadeOffset, anchor);
					doubleBuffer.setColor(foregroundColor);
					doubleBuffer.drawString(mediaTitle, mediaTitleX, logoHeight + mediaTitleY, anchor);
					doubleBuffer.drawString(mediaSubTitle, mediaSubtitleX, logoHeight + mediaSubtitleY, anchor);
				}
				
			}

		} else if (changing) {
		
			doubleBuffer.setColor(shadeColor);
			doubleBuffer.setFont(bold);
			doubleBuffer.drawString(ResourceManager.getInstance().getLabel("changingStation"), changingX + shadeOffset, logoHeight + changingY + shadeOffset, anchor);
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.drawString(ResourceManager.getInstance().getLabel("changingStation"), changingX, logoHeight + changingY, anchor);
			
		}
		// The drop label and the full arrow appear when there is no item at mediaIndex or its
		// product key is not "0", and drop is enabled. Otherwise only the faded arrow is drawn.
		if (items != null && (items[mediaIndex] == null || !"0".equalsIgnoreCase(items[mediaIndex].getProductKey())) && !dropDisabled) {
			doubleBuffer.setColor(shadeColor);
			doubleBuffer.drawString(resourceManager.getLabel("drop"), leftCommandX + shadeOffset, leftCommandY + shadeOffset, anchor);
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.drawString(resourceManager.getLabel("drop"), leftCommandX, leftCommandY, anchor);
			// The arrow moves down by half of canvasHeightExtension.
			doubleBuffer.drawImage(dropArrow, dropMeRelativeX, dropMeRelativeY + (canvasHeightExtension / 2), anchor);
		} else {
			doubleBuffer.drawImage(noDropArrow, dropMeRelativeX, dropMeRelativeY + (canvasHeightExtension / 2), anchor);
		}
		doubleBuffer.setColor(shadeColor);
		// Right-aligns the menu label 5 px from the screen edge using its bold width.
		int labelOffset = bold.stringWidth(resourceManager.getLabel("menu"));
		doubleBuffer.drawString(resourceManager.getLabel("menu"), screenWidth - labelOffset + shadeOffset - 5, rightCommandY + shadeOffset, anchor);
		doubleBuffer.setColor(foregroundColor);
		doubleBuffer.drawString(resourceManager.getLabel("menu"), screenWidth - labelOffset - 5, rightCommandY, anchor);
		
		// The finished buffer reaches the screen in one drawImage call, after all drawing is done.
		g.drawImage(buffer, 0, 0, anchor);
		
	}
	
	/**
	 * Tries prefixes from the longest shorter than the full text downwards and returns the first
	 * one narrower than the screen less 30 px, with "..." added. The 30 px margin, against the 20
	 * px trigger, leaves room for the ellipsis. At worst the prefix is empty and "..." is
	 * returned; an empty input returns "".
	 */
	private String truncate(String item) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Truncating row", DropMeLogger.INFO);
		String truncated = "";
		for (int i = item.length() - 1; i >= 0; i--) {
			if (bold.stringWidth(item.substring(0, i)) < screenWidth - 30) {
				truncated = item.substring(0, i);
				truncated = truncated + "...";
				return truncated;
			}
		}
		return truncated;
	}
	
	/**
	 * Searches from the end for the last space whose preceding text fits within the screen less 20
	 * px. The text before that space becomes row one, and the rest becomes row two, truncated if
	 * wider than the screen less 30 px.
	 */
	private String[] split(String item) {
		if (debug) DropMeLogger.getInstance().write(this.getClass(), "Splitting row", DropMeLogger.INFO);
		String[] lines = new String[2];
		for (int i = item.length() - 1; i >= 0; i--) {
			if (item.charAt(i) == ' ' && bold.stringWidth(item.substring(0, i)) < screenWidth - 20) {
				lines[0] = item.substring(0, i);
				String remainder = item.substring(i + 1, item.length());
				if (bold.stringWidth(remainder) > (screenWidth - 30)) {
					lines[1] = truncate(remainder);
				} else {
					lines[1] = remainder;
				}
				return lines;
			}
		}
		// With no such space, the whole text goes on row one uncut and row two is empty.
		lines[0] = item;
		lines[1] = "";
		return lines;
	}
	
	public void stop() {
		// running starts as the field default false, and this is the only assignment to it.
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
}
