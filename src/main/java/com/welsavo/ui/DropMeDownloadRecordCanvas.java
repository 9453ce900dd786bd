/*
 * Shows the user's earlier downloads as a scrolling list and lets them re-open one. initCanvas
 * sizes the list from the screen height and starts the DownloadRecordManager on its own thread.
 * paint polls the manager's status string on every call: it blinks a loading label while
 * "pending", shows a missing-info message on "error", and once "done" draws the records through a
 * ScrollableListHandler window. keyPressed scrolls that handler. paint stores the highlighted row
 * in currentMenuItem, and the left soft key and fire use it to pick the URL handed to the midlet.
 */
package com.welsavo.ui;

import com.welsavo.dao.DownloadRecord;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.DownloadRecordManager;
import com.welsavo.util.resources.ResourceManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>DropMeDownloadRecordCanvas</code> display a list of previous downloads
 */
public class DropMeDownloadRecordCanvas extends DropMeBaseCanvas
{
	/**
	 * Built lazily on the first "done" paint, from the record count, the visible row count and a
	 * start of 0; initCanvas nulls it so the next load rebuilds it.
	 */
	private ScrollableListHandler scrollableList;

	/** Valid download records */
	private Vector downloadRecords;

	/**
	 * Rows that fit between the header bar and the command area; paint lowers it to the record
	 * count when there are fewer records.
	 */
	private int displayableListSize;

	/**
	 * Pixel height of the visible rows, each being the bold font height plus 2; it is the
	 * scrollbar track length.
	 */
	private int displayableListPixels;

	/** Menu item offset */
	private int currentMenuItem;

	/** Download record manager */
	private DownloadRecordManager drManager;

	/** Download record manager fetches data in a separate thread */
	Thread drThread;

	/** Animated loading label */
	private boolean loadingLabelToggle;
	
	/**
	 * paint compares this string against "done", "pending" and "error" to choose what to draw.
	 */
	public String getConnectivityStatus()
	{
		return drManager.getConnectivityStatus();
	}
	
	/** Constructor
	 * 
	 * @param dropMe
	 *            the <code>DropMe</code> midlet instance
	 * @param canvasName
	 *            the name of the canvas
	 */
	public DropMeDownloadRecordCanvas(DropMe dropMe, String canvasName)
	{
		super(dropMe, canvasName);
		super.header = super.resourceManager.getLabel("downloadRecord");
		// One manager per canvas; each initCanvas runs it again on a new thread.
		drManager = new DownloadRecordManager();
	}

	public void initCanvas()
	{
		loadingLabelToggle = false;

		int textHeight = super.bold.getHeight();
		// Subtracts the command area, header bar and two text rows, then divides by the row
		// height. With screenHeight 320, commandOffsetY 30, headerBarY 23 and textHeight 16: (320
		// - 30 - 23 - 32) / 16 = 14.68, giving 14 rows and 14 * 18 = 252 pixels.
		displayableListSize = (int) ((float) (super.screenHeight - super.commandOffsetY - super.headerBarY - 2 * textHeight) / (textHeight));
		displayableListPixels = displayableListSize * (textHeight + 2);

		 // Clearing the handler makes the next "done" paint build one sized for the freshly loaded
		 // records.
		 scrollableList = null;
		
		drThread = new Thread(drManager);
		// Loading runs off the UI thread; paint sees its progress only through
		// getConnectivityStatus.
		drThread.start();
	}

	/**
	 * Set theme for canvas
	 * 
	 * @param theme
	 *            the <code>DropMeTheme</code> to use
	 */
	public void setTheme(DropMeTheme theme)
	{
		super.setTheme(theme);
	}

	/**
	 * Paints the canvas
	 * 
	 * @param g
	 *            the <code>Graphics</code> object
	 */
	public void paint(Graphics g)
	{
		// The base paint runs first, then everything below draws into super.doubleBuffer, which is
		// copied to g at the end.
		super.paint(g);

		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Painting canvas", DropMeLogger.INFO);
		}

		Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		super.doubleBuffer.setFont(super.bold);
		int offsetY = super.headerY + 5;
		int offsetX = super.headerX + 5;

		// Stays 0 unless a scrollbar is drawn; 11 then keeps the selection box clear of the bar.
		int scrollbarReduction = 0;

		if ("done".equals(drManager.getConnectivityStatus()))
		{
			downloadRecords = drManager.getDownloadRecords();

			if (downloadRecords != null)
			{
	
				// Shrinking to the record count keeps the visible window no larger than the list
				// and makes the end-of-list marker test below true.
				if (displayableListSize > downloadRecords.size())
				{
					displayableListSize = downloadRecords.size();
				}
				
				if(scrollableList == null)
				{
					this.scrollableList = new ScrollableListHandler(downloadRecords.size(), displayableListSize, 0);
				}

				// An empty list gets a centred-height message, drawn shaded first and then in the
				// foreground colour offset by shadeOffset.
				if (downloadRecords.size() == 0)
				{
					String missingInfo = ResourceManager.getInstance().getLabel("mediaInfoMissing");
					super.doubleBuffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
					super.doubleBuffer.setColor(super.shadeColor);
					super.doubleBuffer.drawString(missingInfo, 3 + super.shadeOffset, super.screenHeight/2 + super.shadeOffset, super.anchor);
					super.doubleBuffer.setColor(super.foregroundColor);
					super.doubleBuffer.drawString(missingInfo, 3, super.screenHeight/2, super.anchor);
				}
				else if (downloadRecords.size() > displayableListSize)
				{
					// The thumb's top and height are proportional to the window's start and size.
					// With 252 pixels, start 10 and 40 records: 1 + 252 * 10 / 40 = 64, and the
					// height is 252 * 14 / 40 = 88.
					int fillOffset = 1 + (int) ((float) displayableListPixels * ((float) scrollableList.getStart() / downloadRecords.size()));

					scrollbarReduction = 11;

					super.doubleBuffer.setColor(super.foregroundColor);
					super.doubleBuffer.fillRect(super.screenWidth - 10, fillOffset + super.headerBarY + 4, 4, (int) ((float) (displayableListPixels) * ((float) displayableListSize / downloadRecords.size())));
					super.doubleBuffer.drawRect(super.screenWidth - 10, super.headerBarY + 4, 4, displayableListPixels);
				}

				super.doubleBuffer.setFont(smallFont);

				// Only rows from getStart to getStop are drawn. offsetY grows by the font height
				// plus 2 before each row, so the first row sits one row below headerY + 5.
				for (int i = scrollableList.getStart(); i < scrollableList.getStop(); i++)
				{
					String menuItemName = ((DownloadRecord) downloadRecords.elementAt(i)).getTitle();
					// Titles wider than screenWidth - 30 are cut by truncate.
					if (super.bold.stringWidth(menuItemName) > super.screenWidth - 30)
					{
						menuItemName = truncate(menuItemName);
					}

					int height = super.bold.getHeight();
					offsetY += height + 2;

					super.doubleBuffer.setColor(super.shadeColor);
					super.doubleBuffer.drawString(menuItemName, offsetX + super.shadeOffset, offsetY + super.shadeOffset, super.anchor);
					super.doubleBuffer.setColor(super.foregroundColor);
					super.doubleBuffer.drawString(menuItemName, offsetX, offsetY, super.anchor);

					// currentMenuItem changes only here, so key actions use the selection from the
					// last paint.
					if (i == scrollableList.getSelectedIndex())
					{
						currentMenuItem = i;
						super.doubleBuffer.setColor(super.shadeColor);
						super.doubleBuffer.drawRoundRect(offsetX - 4 + super.shadeOffset, offsetY - 4 + super.shadeOffset, super.screenWidth - offsetX - 4 - scrollbarReduction, height + 4, 6, 6);
						super.doubleBuffer.setColor(super.foregroundColor);
						super.doubleBuffer.drawRoundRect(offsetX - 4, offsetY - 4, super.screenWidth - offsetX - 4 - scrollbarReduction, height + 4, 6, 6);
					}

					// A 90-pixel line centred five pixels under the last row marks the end, only
					// when the whole list fits.
					if ((i == downloadRecords.size() - 1))
					{
						// The whole list shows, with no scrollbar
						if (displayableListSize >= downloadRecords.size())
						{
							super.doubleBuffer.setColor(super.shadeColor);
							super.doubleBuffer.drawLine(super.screenWidth / 2 - 45 + super.shadeOffset, offsetY + height + 5 + super.shadeOffset, 45 + super.screenWidth / 2 + super.shadeOffset, offsetY + height + 5 + super.shadeOffset);
							super.doubleBuffer.setColor(super.foregroundColor);
							super.doubleBuffer.drawLine(super.screenWidth / 2 - 45, offsetY + height + 5, 45 + super.screenWidth / 2, offsetY + height + 5);
						}
					}
				}
			}
		}
		else if ("pending".equals(drManager.getConnectivityStatus()))
		{
			// Flips on every paint, so the label shows on alternate paints and blinks while
			// repaints continue.
			loadingLabelToggle = (!loadingLabelToggle);
			if (loadingLabelToggle)
			{
				String loading = ResourceManager.getInstance().getLabel("loading");
				int x = super.screenWidth / 2;
				int y = super.screenHeight / 2;
				super.doubleBuffer.setFont(super.bold);
				super.doubleBuffer.setColor(super.shadeColor);
				super.doubleBuffer.drawString(loading, x+super.shadeOffset, y+super.shadeOffset, super.anchor);
				super.doubleBuffer.setColor(super.foregroundColor);
				super.doubleBuffer.drawString(loading, x, y, super.anchor);
			}
		}
		else if ("error".equals(drManager.getConnectivityStatus()))
		{
			String missingInfo = ResourceManager.getInstance().getLabel("mediaInfoMissing");
			super.doubleBuffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			super.doubleBuffer.setColor(super.shadeColor);
			super.doubleBuffer.drawString(missingInfo, 3 + super.shadeOffset, super.screenHeight/2 + super.shadeOffset, super.anchor);
			super.doubleBuffer.setColor(super.foregroundColor);
			super.doubleBuffer.drawString(missingInfo, 3, super.screenHeight/2, super.anchor);
		}
			

		// Set color and font
		int labelOffset = super.bold.stringWidth(super.resourceManager.getLabel("back"));

		super.doubleBuffer.setFont(super.bold);

		super.doubleBuffer.setColor(super.shadeColor);
		// The Download label appears only when there are records, the same condition under which
		// the left soft key and fire act.
		if (downloadRecords != null && downloadRecords.size() > 0)
		{
			super.doubleBuffer.drawString(ResourceManager.getInstance().getLabel("download"), super.leftCommandX + super.shadeOffset, super.leftCommandY + super.shadeOffset, super.anchor);
		}
		// Back is right-aligned 5 pixels from the edge using its measured width.
		super.doubleBuffer.drawString(super.resourceManager.getLabel("back"), (super.screenWidth - labelOffset) + super.shadeOffset - 5, super.rightCommandY + super.shadeOffset, super.anchor);
		super.doubleBuffer.setColor(super.foregroundColor);
		if (downloadRecords != null && downloadRecords.size() > 0)
		{
			super.doubleBuffer.drawString(ResourceManager.getInstance().getLabel("download"), super.leftCommandX, super.leftCommandY, super.anchor);
		}
		super.doubleBuffer.drawString(super.resourceManager.getLabel("back"), (super.screenWidth - labelOffset) - 5, super.rightCommandY, super.anchor);

		// Draw the buffer
		g.drawImage(super.buffer, 0, 0, super.anchor);
	}

	/**
	 * Tries prefixes from length - 1 downward and returns the first one narrower than screenWidth
	 * - 40, with "..." appended. The 10 extra pixels over paint's threshold leave room for the
	 * dots. When screenWidth exceeds 40 the empty prefix always fits, so the worst case is "..."
	 * alone.
	 */
	private String truncate(String item)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Truncating row", DropMeLogger.INFO);
		}

		String truncated = "";
		for (int i = item.length() - 1; i >= 0; i--)
		{
			if (super.bold.stringWidth(item.substring(0, i)) < super.screenWidth - 40)
			{
				truncated = item.substring(0, i);
				truncated = truncated + "...";
				return truncated;
			}
		}

		return truncated;
	}

	protected void keyPressed(int keyCode)
	{
		// getGameAction yields 0 for keys with no game action, and only those are checked for the
		// device back code.
		int padKey = getGameAction(keyCode);

		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Key pressed (" + padKey + ")", DropMeLogger.INFO);
		}

		if (padKey == 0)
		{
			// Back key pressed
			if (keyCode == DeviceAdapter.BACK)
			{
				// Returning keeps the back key out of the soft-key and game-action handling below.
				super.dropMe.showPrevious();
				return;
			}
		}

		// Soft keys are matched on the raw key code before game actions are considered.
		if (keyCode == DeviceAdapter.LEFT_BAR)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Left bar pressed", DropMeLogger.INFO);
			}

			if (downloadRecords != null && downloadRecords.size() > 0)
			{
				// Hands the selected record's URL to the platform, then switches to the player
				// canvas; fire does the same.
				super.dropMe.showPlatformRequest(((DownloadRecord) downloadRecords.elementAt(currentMenuItem)).getUrl());
				super.dropMe.showPlayerCanvas();
			}
		}
		else if (keyCode == DeviceAdapter.RIGHT_BAR)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Right bar pressed", DropMeLogger.INFO);
			}
			// The right soft key, drawn with the back label, switches to the player canvas.
			super.dropMe.showPlayerCanvas();
		}
		else
		{
			switch (padKey)
			{
				case Canvas.UP:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Up pressed", DropMeLogger.INFO);
					}
					// The list only exists once the records have been loaded
					if (scrollableList != null)
					{
						// Before the first "done" paint there is no handler, so up and down only
						// repaint.
						scrollableList.scroll(ScrollableListHandler.BACK);
					}
					// Repainting redraws the new window and updates currentMenuItem to the new
					// selection.
					repaint();

					break;
				case Canvas.DOWN:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Down pressed", DropMeLogger.INFO);
					}
					if (scrollableList != null)
					{
						scrollableList.scroll(ScrollableListHandler.FORWARD);
					}
					repaint();

					break;
				case Canvas.FIRE:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Fire pressed", DropMeLogger.INFO);
					}
					if (downloadRecords != null && downloadRecords.size() > 0)
					{
						super.dropMe.showPlatformRequest(((DownloadRecord) downloadRecords.elementAt(currentMenuItem)).getUrl());
						super.dropMe.showPlayerCanvas();
					}

					break;
				// Left and right only log.
				case Canvas.LEFT:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Left pressed", DropMeLogger.INFO);
					}
					break;
				case Canvas.RIGHT:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Right pressed, doing nothing", DropMeLogger.INFO);
					}
					break;
			}
		}
	}
}
