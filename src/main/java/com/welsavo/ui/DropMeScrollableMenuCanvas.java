/*
 * Shows a scrollable menu of label keys and runs the action bound to the chosen key. The
 * constructor stores the Vector of keys and sizes a ScrollableListHandler from the screen and font
 * height. keyPressed moves the selection with up and down, and calls handleCommand on fire or the
 * left soft key. paint draws the visible window of rows into the off-screen buffer, adds a
 * scrollbar when the rows overflow, draws the soft-key labels and then copies the buffer to the
 * screen. Each key is shown through resourceManager.getLabel, so the Vector holds keys rather than
 * display text.
 */
package com.welsavo.ui;

import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DropMeScrollableMenuCanvas extends DropMeBaseCanvas {
	/**
	 * Label keys in display order; handleCommand compares the selected one against fixed keys such
	 * as "quit" and "volume".
	 */
	private Vector menuItems;
	private int logoBaseY;
	/**
	 * Number of rows visible at once, clamped to the item count; paint compares it with
	 * menuItems.size() to decide whether a scrollbar is needed.
	 */
	private int displayableListSize;
	/**
	 * Scrollbar track height in pixels, derived from the unclamped row count.
	 */
	private int displayableListPixels;
	private ScrollableListHandler scrollableList;
	private String currentMenuItem;
	private String currentBrowsingMenuItem;
	
	public DropMeScrollableMenuCanvas(DropMe dropMe, String canvasName, Vector menuItems) throws IOException {
		super(dropMe, canvasName);
		this.menuItems = menuItems;
		initScrollableList();
		header = resourceManager.getLabel("menu");
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
		if (screenHeight < 221)
			logoBaseY = 40;
		else
			logoBaseY = 50;
		// Requires at least one item; an empty Vector makes elementAt(0) throw.
		currentMenuItem = (String)menuItems.elementAt(0);
	}

	/**
	 * Reads the key at the list's selected index and dispatches it to DropMe; a key that matches
	 * none of the branches does nothing.
	 */
	private void handleCommand() {
		currentMenuItem = (String)menuItems.elementAt(scrollableList.getSelectedIndex());
		if ("quit".equals(currentMenuItem))
			dropMe.quit();
		else if ("minimize".equals(currentMenuItem)) {
			// The previous screen is shown first, then the app is minimized.
			dropMe.showPrevious();
			dropMe.minimizeApp();
		} else if ("setStation".equals(currentMenuItem)) { 
			dropMe.showShopCanvas(dropMe.getCurrentShop());
		} else if ("supportweb".equals(currentMenuItem)) {
			dropMe.showMobileHomeSite();
		} else if ("volume".equals(currentMenuItem)) {
			dropMe.showVolumeCanvas();
		} else if ("downloadRecord".equals(currentMenuItem)) {
			dropMe.showDownloadRecordCanvas();
		}
	}

	private void initScrollableList() {
		int textHeight = bold.getHeight();
		// Rows that fit between the header bar and the command area, less two text rows, truncated
		// toward zero: with screenHeight 220, commandOffsetY 20, headerBarY 30 and a 15 px font,
		// (220 - 20 - 30 - 30) / 15 = 9.33, so 9.
		displayableListSize = (int)((float)(screenHeight - commandOffsetY - headerBarY - 2*textHeight)/textHeight);
		// Computed before the clamp below, so the track keeps the full height the screen allows
		// even when there are fewer items; each row is the font height plus 2, giving 9 * 17 = 153
		// px in the example.
		displayableListPixels = displayableListSize * (textHeight + 2);
		if (displayableListSize > menuItems.size()) {
			displayableListSize = menuItems.size();
		}
		scrollableList = new ScrollableListHandler(menuItems.size(), displayableListSize, menuItems.indexOf(currentMenuItem));
	}

	public void setTheme(DropMeTheme theme) {
		super.setTheme(theme);
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Setting theme", DropMeLogger.INFO);
		super.setTheme(theme);
	}

	public void setCurrentBrowsingShop(int index) {
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Setting current browsing shop", DropMeLogger.INFO);
	}
	
	protected void keyPressed(int keyCode) {
		int padKey = getGameAction(keyCode);
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Key pressed (" + padKey + ")", DropMeLogger.INFO);
		
		// BACK counts only when the key maps to no game action, so a code that is also a direction
		// or fire key is handled by the switch instead.
		if (padKey == 0 && keyCode == DeviceAdapter.BACK) {
			dropMe.showPlayerCanvas();
			return;
		} else if (keyCode == DeviceAdapter.LEFT_BAR) {
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Left bar pressed", DropMeLogger.INFO);
			handleCommand();
			return;
		}
		else if (keyCode == DeviceAdapter.RIGHT_BAR) {
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Right bar pressed", DropMeLogger.INFO);
			dropMe.showPlayerCanvas();
			return;
		}
		
		switch (padKey) {
		case Canvas.UP:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Up pressed", DropMeLogger.INFO);
			// Scrolling changes only the handler's state; repaint is needed for the new window and
			// highlight to appear.
			scrollableList.scroll(ScrollableListHandler.BACK);
			repaint();
			break;
		case Canvas.DOWN:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Down pressed", DropMeLogger.INFO);
			scrollableList.scroll(ScrollableListHandler.FORWARD);
			repaint();
			break;
		case Canvas.LEFT:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Left pressed", DropMeLogger.INFO);
			break;
		case Canvas.RIGHT:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Right pressed, doing nothing", DropMeLogger.INFO);
			break;
		case Canvas.FIRE:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Fire pressed", DropMeLogger.INFO);
			handleCommand();
			break;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		doubleBuffer.setFont(bold);
		int y = headerY + 5;
		int x = headerX + 5;
		int correction = 0;
		// Scrollbar is only drawn when not all items fit on screen
		if (menuItems.size() > displayableListSize){
			// The thumb is placed at start/size of the track and sized visible/size: with 12
			// items, 9 visible, a 153 px track and start 3, the offset is 1 + 38 = 39 and the
			// height is 114.
			int fillOffset = 1 + (int)((float)displayableListPixels * ((float)scrollableList.getStart()/menuItems.size()));
			// Narrows the selection box by 11 px so it stops short of the scrollbar drawn at
			// screenWidth - 10.
			correction = 11;
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.fillRect(screenWidth - 10, fillOffset + headerBarY + 4, 4, (int)((float)displayableListPixels * ((float)displayableListSize/menuItems.size())));
			doubleBuffer.drawRect(screenWidth - 10, headerBarY + 4, 4, displayableListPixels);
		}
		// Only the visible window is drawn; y advances by one row before each item, so the first
		// row sits at headerY + 5 + rowHeight.
		for (int i = scrollableList.getStart(); i < scrollableList.getStop(); i++) {
			String menuItem = resourceManager.getLabel((String)menuItems.elementAt(i));
			// Labels wider than the screen minus 30 px are cut down and end in an ellipsis.
			if (bold.stringWidth(menuItem) > screenWidth-30)
				menuItem = truncate(menuItem);
			int rowHeight = bold.getHeight() + 2;
			y += rowHeight;
			doubleBuffer.setColor(shadeColor);
			// Shade goes first, offset by shadeOffset, and the foreground text is drawn over it.
			doubleBuffer.drawString(menuItem, x + shadeOffset, y + shadeOffset, anchor);
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.drawString(menuItem, x, y, anchor);
			if (i == scrollableList.getSelectedIndex()) {
				// Painting records the selected key, so currentMenuItem follows the highlight
				// after each repaint.
				currentMenuItem = (String)menuItems.elementAt(i);
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawRoundRect(x-4 + shadeOffset, y-4 + shadeOffset, (screenWidth - x - 4) - correction, rowHeight + 2, 6, 6);
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawRoundRect(x-4, y-4, (screenWidth - x - 4) - correction, rowHeight + 2, 6, 6);
			}
			// The whole list shows, with no scrollbar
			if (i == menuItems.size() - 1 && displayableListSize >= menuItems.size()) {
				// A 90 px rule centred on the screen marks the end of the list, drawn rowHeight +
				// 3 px below the last row.
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawLine((int)(screenWidth / 2f) - 45 + shadeOffset, y + rowHeight + 3 + shadeOffset, (int)(screenWidth / 2f) + 45 + shadeOffset, y + rowHeight + 3 + shadeOffset);
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawLine((int)(screenWidth / 2f) - 45, y + rowHeight + 3, (int)(screenWidth / 2f) + 45, y + rowHeight + 3);
			}
		}	
		
		// Width is measured in the bold font so that the back label ends 5 px from the right edge.
		int width = bold.stringWidth(resourceManager.getLabel("back"));
		doubleBuffer.setFont(bold);
		doubleBuffer.setColor(shadeColor);
		doubleBuffer.drawString(ResourceManager.getInstance().getLabel("set"), leftCommandX + shadeOffset, leftCommandY + shadeOffset, anchor);
		doubleBuffer.drawString(resourceManager.getLabel("back"), screenWidth - width + shadeOffset - 5, rightCommandY + shadeOffset, anchor);
		doubleBuffer.setColor(foregroundColor);
		doubleBuffer.drawString(ResourceManager.getInstance().getLabel("set"), leftCommandX, leftCommandY, anchor);
		doubleBuffer.drawString(resourceManager.getLabel("back"), screenWidth - width - 5, rightCommandY, anchor);
		// Everything above went into the off-screen buffer; this copy is what reaches the screen.
		g.drawImage(buffer, 0, 0,anchor);
	}

	/**
	 * Tries prefixes from one character shorter than the row downward and returns the first one
	 * narrower than screenWidth - 40 with "..." appended, a margin 10 px tighter than the callers'
	 * check. With screenWidth 176 the prefix must be under 136 px. The empty string is returned
	 * only when even the empty prefix is too wide.
	 */
	private String truncate(String row) {
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Truncating row", DropMeLogger.INFO);
		String truncated = "";
		for (int i = row.length()-1; i >= 0; i--) {
			if (bold.stringWidth(row.substring(0, i)) < screenWidth - 40) {
				truncated = row.substring(0, i);
				truncated += "...";
				return truncated;
			}
		}
		return truncated;
	}
}
