/*
 * Shows a quotation as a title, a subtitle and a scrollable list of bundles, and lets the user
 * accept the highlighted bundle or decline. setQuotation stores the quotation and builds a
 * ScrollableListHandler over its bundles. Up and down move the selection. paint draws the visible
 * bundles, records the highlighted one in currentBrowsingBundle and shows its price beside the
 * soft keys. The left soft key writes that recorded bundle into the quotation and hands it to
 * acceptPressed, so the accepted bundle is the one last painted as selected; BACK and the right
 * soft key call declinePressed.
 */
package com.welsavo.ui;

import com.welsavo.dao.Bundle;
import com.welsavo.dao.Quotation;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DropMeScrollablePurchaseCanvas extends DropMeBaseCanvas {
	/**
	 * Null until setQuotation receives a value; while it is null, paint draws only the background.
	 */
	private Quotation quotation;
	private String priceLabel;
	private ScrollableListHandler scrollableList;
	/**
	 * Bundle at the selection as of the last paint; the left soft key commits it to the quotation.
	 */
	private Bundle currentBrowsingBundle;
	private int displayableListSize;
	private int displayableListPixels;
	private Vector bundles;
	/**
	 * Text positions: x is 10 px (5 px on short screens), rows start at 30 px, and each row lies
	 * textIncrementY below the previous one.
	 */
	private int artistX, artistY, titleX, titleY, priceX, priceY, textIncrementY;
	
	public DropMeScrollablePurchaseCanvas(DropMe dropMe, String canvasName) throws IOException {
		super(dropMe, canvasName);
		header = resourceManager.getLabel("quotation");
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
		
		priceLabel = resourceManager.getLabel("price");
		int textIncrementX = 10;
		textIncrementY = 20;
		
		// Screens under 221 px tall get tighter spacing, which puts the title rows at 30 and 45
		// instead of 30 and 50.
		if (screenHeight < 221) {
			textIncrementX = 5;
			textIncrementY = 15;
		}
		
		artistX = textIncrementX;
		titleX = textIncrementX;
		priceX = textIncrementX;
		
		artistY = 30;
		titleY = artistY + textIncrementY;
		priceY = titleY + textIncrementY;
	}

	protected void keyPressed(int keyCode) {
		int padKey = getGameAction(keyCode);
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Key pressed (" + padKey + ")", DropMeLogger.INFO);
		
		// BACK counts only when the key has no game action. This branch does not return: control
		// goes on to the soft-key checks, and since padKey is 0, no case of the switch matches.
		if (padKey == 0 && keyCode == DeviceAdapter.BACK) {
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Back pressed", DropMeLogger.INFO);
			dropMe.declinePressed();
		}
		
		if (keyCode == DeviceAdapter.LEFT_BAR) {
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Left bar pressed", DropMeLogger.INFO);
			// Needs a quotation to be set; the bundle written is the one that paint last
			// highlighted.
			quotation.setSelectedBundle(currentBrowsingBundle);
			dropMe.acceptPressed(quotation);
			return;
		}
		else if (keyCode == DeviceAdapter.RIGHT_BAR) {
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Right bar pressed", DropMeLogger.INFO);
			dropMe.declinePressed();
			return;
		}

		switch (padKey) {
		case Canvas.UP:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Up pressed", DropMeLogger.INFO);
			// Scrolling changes only the handler; repaint moves the highlight and updates
			// currentBrowsingBundle.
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
				DropMeLogger.getInstance().write(this.getClass(), "Left pressed, doing nothing", DropMeLogger.INFO);
			break;
		case Canvas.RIGHT:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Right pressed, doing nothing", DropMeLogger.INFO);
			break;
		case Canvas.FIRE:
			if (debug)
				DropMeLogger.getInstance().write(this.getClass(), "Fire pressed, doing nothing", DropMeLogger.INFO);			
			break;
		}
	}

	/**
	 * Needs a non-null quotation with at least one bundle, because the first bundle becomes the
	 * browsing bundle at selection 0.
	 */
	private void initScrollableList() {
		bundles = quotation.getBundles();
		int textHeight = bold.getHeight();
		// Rows that fit between the subtitle area and the soft keys, less two text rows: with
		// leftCommandY 200, titleY 50, textIncrementY 20, deviceOffsetY 0 and a 15 px font, (200 -
		// 100) / 15 = 6.67, so 6.
		displayableListSize = (int)((float)(leftCommandY - (titleY + textIncrementY + deviceOffsetY + 2*textHeight))/textHeight);
		// Uses the unclamped count with rows of font height plus 2, so 6 rows give a 102 px track.
		displayableListPixels = displayableListSize * (textHeight + 2);
		if (displayableListSize > bundles.size()) {
			displayableListSize = bundles.size();
		}
		scrollableList = new ScrollableListHandler(bundles.size(), displayableListSize, 0);
		currentBrowsingBundle = (Bundle)bundles.elementAt(0);
	}

	public void setQuotation(Quotation quotation) {
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Setting quotation", DropMeLogger.INFO);
		this.quotation = quotation;
		// A null quotation keeps any earlier list handler; paint then shows only the background
		// until a new quotation arrives.
		if (quotation != null) {
			initScrollableList();
		}
		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
		doubleBuffer.setFont(bold);
		
		
		if (quotation != null) {
			if (scrollableList == null) {
				initScrollableList();
			}
			String title = quotation.getTitle();
			// The title limit is screenWidth - 20, while truncate itself cuts the text to under
			// screenWidth - 40.
			if (bold.stringWidth(title) > screenWidth-20)
				title = truncate(title);
			// Subtitles too wide for one line are wrapped onto a second line
			if (bold.stringWidth(quotation.getSubtitle()) > screenWidth-20) {
				// The second line may be empty; only a non-empty second line is drawn,
				// textIncrementY below the first.
				String[] lines = split(quotation.getSubtitle());
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawString(title, artistX + shadeOffset, artistY + shadeOffset + deviceOffsetY, anchor);
				doubleBuffer.drawString(lines[0], titleX + shadeOffset, titleY + shadeOffset + deviceOffsetY, anchor);
				if (lines[1].length() > 0) {
					doubleBuffer.drawString(lines[1], titleX + shadeOffset, titleY + deviceOffsetY + shadeOffset + textIncrementY, anchor);
					doubleBuffer.setColor(foregroundColor);
					doubleBuffer.drawString(lines[1], titleX, titleY + textIncrementY + deviceOffsetY, anchor);
				}
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawString(title, artistX, artistY + deviceOffsetY, anchor);
				doubleBuffer.drawString(lines[0], titleX, titleY + deviceOffsetY, anchor);
			} else {
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawString(title, artistX + shadeOffset, artistY + shadeOffset + deviceOffsetY, anchor);
				doubleBuffer.drawString(quotation.getSubtitle(), titleX + shadeOffset, titleY + shadeOffset + deviceOffsetY, anchor);
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawString(title, artistX, artistY + deviceOffsetY, anchor);
				doubleBuffer.drawString(quotation.getSubtitle(), titleX, titleY + deviceOffsetY, anchor);
			}
		}
		// The bundles and the price belong to a quotation; without one only the background shows
		if (quotation == null) {
			g.drawImage(buffer, 0, 0, anchor);
			return;
		}
		
		int rowHeight = bold.getHeight();
		// The list starts one text row plus 3 px below titleY, without deviceOffsetY, and each row
		// below it adds the font height plus 2.
		int y = titleY + rowHeight + 3;
		int x = leftCommandX + 5;
		int correction = 0;
		// Scrollbar is only drawn when not all bundles fit on screen
		if (bundles.size() > displayableListSize){
			// The thumb is placed at start/size of the track: with 10 bundles, 6 visible, a 102 px
			// track and start 4, the offset is 1 + 40 = 41 and the height is 102 * 6 / 10 = 61.
			int fillOffset = 1 + (int)((float)displayableListPixels * ((float)scrollableList.getStart()/bundles.size()));
			// An 11 px narrower highlight stays clear of the scrollbar at screenWidth - 10.
			correction = 11;
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.fillRect(screenWidth - 10, fillOffset + y + rowHeight, 4, (int)((float)displayableListPixels * ((float)displayableListSize/bundles.size())));
			doubleBuffer.drawRect(screenWidth - 10, y + rowHeight, 4, displayableListPixels);
		}
		for (int i = scrollableList.getStart(); i < scrollableList.getStop(); i++) {
			String bundle = ((Bundle)bundles.elementAt(i)).getCaption();
			if (bold.stringWidth(bundle) > screenWidth-30)
				bundle = truncate(bundle);
			y += rowHeight + 2;
			doubleBuffer.setColor(shadeColor);
			doubleBuffer.drawString(bundle, x + shadeOffset, y + shadeOffset, anchor);
			doubleBuffer.setColor(foregroundColor);
			doubleBuffer.drawString(bundle, x, y, anchor);
			if (i == scrollableList.getSelectedIndex()) {
				// Recording the highlighted bundle here is what the left soft key later commits.
				currentBrowsingBundle = (Bundle)bundles.elementAt(i);
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawRoundRect(x-4 + shadeOffset, y-4 + shadeOffset, (screenWidth - x - 4) - correction, rowHeight + 4, 6, 6);
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawRoundRect(x-4, y-4, (screenWidth - x - 4) - correction, rowHeight + 4, 6, 6);
			}
		}	
		
		// Soft-key labels use a large bold font and the price uses a small plain one; stdFont is
		// left set when paint ends.
		Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font stdFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		doubleBuffer.setFont(stdFont);
		int width = stdFont.stringWidth(resourceManager.getLabel("declinePurchase"));
		int index = scrollableList.getSelectedIndex();
		// Price and currency come from the bundle at the selected index, read through
		// quotation.getBundle rather than the bundles Vector.
		String priceInfo = quotation.getBundle(index).getPrice() + " " + quotation.getBundle(index).getCurrency();
		int priceInfoLen = smallFont.stringWidth(priceInfo);
		doubleBuffer.setColor(shadeColor);
		doubleBuffer.drawString(resourceManager.getLabel("acceptPurchase"), leftCommandX + shadeOffset, leftCommandY + shadeOffset, anchor);
		doubleBuffer.drawString(resourceManager.getLabel("declinePurchase"), screenWidth - width + shadeOffset - 5, rightCommandY + shadeOffset, anchor);
		doubleBuffer.setFont(smallFont);
		// The price is right-aligned to the screen edge and sits its own font height plus 3 px
		// above the soft-key row.
		doubleBuffer.drawString(priceInfo, screenWidth - priceInfoLen + shadeOffset, leftCommandY - doubleBuffer.getFont().getHeight() - 3 + shadeOffset, anchor);
		doubleBuffer.setFont(stdFont);
		doubleBuffer.setColor(foregroundColor);
		doubleBuffer.drawString(resourceManager.getLabel("acceptPurchase"), leftCommandX, leftCommandY, anchor);
		doubleBuffer.drawString(resourceManager.getLabel("declinePurchase"), screenWidth - width - 5, rightCommandY, anchor);
		doubleBuffer.setFont(smallFont);
		doubleBuffer.drawString(priceInfo, screenWidth - priceInfoLen, leftCommandY - doubleBuffer.getFont().getHeight() - 3, anchor);
		doubleBuffer.setFont(stdFont);

		g.drawImage(buffer, 0, 0,anchor);
	}

	/**
	 * Shortens the row one character at a time from the end until the prefix is under screenWidth
	 * - 40 px, then appends "...". The empty string is returned only when even the empty prefix is
	 * too wide.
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

	/**
	 * Looks from the end for the last space whose preceding text is narrower than screenWidth -
	 * 30. The text before that space becomes line one, and the text after it becomes line two,
	 * truncated if it is still too wide. For example, "a b c" where only "a b" fits gives "a b"
	 * and "c". With no usable space, the whole row is line one and line two is empty, which paint
	 * skips.
	 */
	private String[] split(String row) {
		if (debug)
			DropMeLogger.getInstance().write(this.getClass(), "Splitting row", DropMeLogger.INFO);
		String[] lines = new String[2];
		for (int i = row.length()-1; i >= 0; i--) {
			if (row.charAt(i) == ' ' && bold.stringWidth(row.substring(0, i)) < screenWidth - 30) {
				lines[0] = row.substring(0, i);
				String remainder = row.substring(i+1, row.length());
				if (bold.stringWidth(remainder) > screenWidth-30)
					lines[1] = truncate(remainder);
				else
					lines[1] = remainder;
				return lines;
			}
		}
		lines[0] = row;
		lines[1] = "";
		return lines;
	}

}
