/*
 * Shows a header, a word-wrapped message and one or two soft-key labels. The soft keys and fire
 * then quit, open a URL and quit, or return to the previous screen. Callers configure it through
 * setHeader, setMessage, setCommandType and setAction. commandType decides which labels paint
 * draws, and together with action it decides which branch keyPressed takes. setCommandType accepts
 * 0 to 8 and setAction accepts 3 to 7 and 9; other values are ignored silently. paint re-wraps the
 * message on every call: wrapMessage breaks at spaces via findSplitPoint and splits an over-wide
 * last row via truncate.
 */
package com.welsavo.ui;

import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <code>DropMeMessageCanvas</code> shows a message
 * 
 * Use setHeader(), setMessage(), setCommandType(), and setAction() to customize the message canvas
 */
public class DropMeMessageCanvas extends DropMeBaseCanvas
{

	/**
	 * Replaced through setMessage and wrapped anew by each paint.
	 */
	private String message;

	private String leftCommandLabel;

	/**
	 * Null for single-command types; paint then draws no right label.
	 */
	private String rightCommandLabel;

	/**
	 * Left margin of the message. textIncrementY is the row spacing and textY the first row's y;
	 * the constructor narrows both increments on short screens.
	 */
	private int textIncrementX;
	private int textIncrementY;
	private int textY;

	/** Command type (default = YES_NO) */
	private int commandType;

	/** Command action */
	private int action;

	/** Yes/No commands */
	public final static int YES_NO = 0;

	/** OK/Cancel commands */
	public final static int OK_CANCEL = 1;

	/**
	 * Shows a single ok label, or support and ok when set up with QUIT_AND_VISIT_SUPPORT_ACTION.
	 */
	public static final int OK_ONLY = 2;

	public static final int QUIT_ONLY = 3;

	public static final int QUIT_ACTION = 4;

	public static final int QUIT_AND_VISIT_ACTION = 5;

	public static final int CLOSE_CANVAS_ACTION = 6;

	public static final int OK_CANCEL_ACTION = 7;

	/**
	 * Shows a quit label; the left soft key quits whatever the action is.
	 */
	public static final int QUIT_FOR_UPGRADE = 8;
	
	public static final int QUIT_AND_VISIT_SUPPORT_ACTION = 9;

	/**
	 * Constructor
	 * 
	 * @param dropMe
	 *            the <code>DropMe</code> midlet instance
	 * @param canvasName
	 *            the name of the canvas
	 * @throws IOException
	 *             if an I/O error occurred
	 */
	public DropMeMessageCanvas(DropMe dropMe, String canvasName) throws IOException
	{
		super(dropMe, canvasName);
		
		// Placeholder texts remain until the setters are called.
		super.header = "No header";

		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
		}

		// With these defaults, YES_NO plus the OK_ONLY action, the left key and fire match no
		// branch, while back and the right key return to the previous screen.
		commandType = YES_NO;
		message = "No message";
		leftCommandLabel = "Yes";
		rightCommandLabel = "No";

		textY = 30;
		textIncrementY = 20;
		textIncrementX = 10;
		// This canvas uses its own header bar position of 23.
		super.headerBarY = 23;

		// Screens under 221 pixels tall get 15-pixel row spacing and a 5-pixel margin instead of
		// 20 and 10.
		if (super.screenHeight < 221)
		{
			textIncrementY = 15;
			textIncrementX = 5;
		}

		action = OK_ONLY;
	}

	/** Set action */
	public void setAction(int action)
	{
		// Accepts QUIT_ONLY through OK_CANCEL_ACTION (3 to 7) plus 9. The initial OK_ONLY (2) is a
		// value this setter would reject.
		if ((action >= QUIT_ONLY && action <= OK_CANCEL_ACTION) || action == QUIT_AND_VISIT_SUPPORT_ACTION)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Setting action (action=" + action + ")", DropMeLogger.INFO);
			}
			this.action = action;
		}
	}

	protected void keyPressed(int keyCode)
	{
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
				if (super.debug)
				{
					DropMeLogger.getInstance().write(getClass(), "Back pressed", DropMeLogger.INFO);
				}
				// Every branch calls showPrevious, so back returns to the previous screen whatever
				// the command type.
				if (commandType == YES_NO)
				{
					super.dropMe.showPrevious();
				}
				else if (commandType == OK_CANCEL)
				{
					super.dropMe.showPrevious();
				}
				else
				{
					super.dropMe.showPrevious();
				}
			}
		}

		if (keyCode == DeviceAdapter.LEFT_BAR)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Left bar pressed", DropMeLogger.INFO);
			}

			// The left soft key's effect depends first on commandType, then on action.
			if (commandType == YES_NO)
			{
				if (action == QUIT_ACTION)
				{
					super.dropMe.quit();
				}
			}
			else if (commandType == OK_CANCEL)
			{
				if (action == QUIT_AND_VISIT_SUPPORT_ACTION)
				{
					// The support URL comes from local settings, while the download URL below
					// comes from ServerResourceManager.
					super.dropMe.invokeAndQuit(ResourceManager.getInstance().getSetting("clientSupportUrl"));
				}
				else
				{
					super.dropMe.showPrevious();
				}
			}
			else if (commandType == OK_ONLY)
			{
				if (action == QUIT_ACTION)
				{
					super.dropMe.quit();
				}
				else if (action == QUIT_AND_VISIT_ACTION)
				{
					super.dropMe.invokeAndQuit(ServerResourceManager.getInstance().getSetting("clientDownloadUrl"));
				}
				else if (action == QUIT_AND_VISIT_SUPPORT_ACTION)
				{
					super.dropMe.invokeAndQuit(ResourceManager.getInstance().getSetting("clientSupportUrl"));
				}
			}
			else if (commandType == QUIT_ONLY)
			{
				System.out.println("Here");
				if (action == QUIT_ACTION)
				{
					System.out.println("Here");
					super.dropMe.quit();
				}
			}
			else if (commandType == QUIT_FOR_UPGRADE)
			{
				// The left label reads quit
				super.dropMe.quit();
			}
			else
			{
				// Types accepted by setCommandType but not handled above (4 to 7) return to the
				// previous screen.
				super.dropMe.showPrevious();
			}
		}
		else if (keyCode == DeviceAdapter.RIGHT_BAR)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Right bar pressed", DropMeLogger.INFO);
			}

			// Only YES_NO and OK_CANCEL go back; OK_ONLY quits with the support action, where its
			// right label reads ok. Other types have no right label and do nothing.
			if (commandType == YES_NO)
			{
				super.dropMe.showPrevious();
			}
			else if (commandType == OK_CANCEL)
			{
				super.dropMe.showPrevious();
			}
			else if (commandType == OK_ONLY)
			{
				if(action == QUIT_AND_VISIT_SUPPORT_ACTION)
				{
					super.dropMe.quit();
				}
			}
		}
		else
		{
			switch (padKey)
			{
				case Canvas.UP:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Up pressed, doing nothing", DropMeLogger.INFO);
					}
					break;
				case Canvas.DOWN:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Down pressed, doing nothing", DropMeLogger.INFO);
					}
					break;
				case Canvas.FIRE:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Fire pressed", DropMeLogger.INFO);
					}

					// Under YES_NO, fire acts like the left key but also handles
					// QUIT_AND_VISIT_ACTION; all other types return to the previous screen.
					if (commandType == YES_NO)
					{
						if (action == QUIT_ACTION)
						{
							super.dropMe.quit();
						}
						else if (action == QUIT_AND_VISIT_ACTION)
						{
							super.dropMe.invokeAndQuit(ServerResourceManager.getInstance().getSetting("clientDownloadUrl"));
						}
					}
					else if (commandType == OK_CANCEL)
					{
						super.dropMe.showPrevious();
					}
					else
					{
						super.dropMe.showPrevious();
					}

					break;
				case Canvas.LEFT:
					if (super.debug)
					{
						DropMeLogger.getInstance().write(getClass(), "Left pressed, doing nothing", DropMeLogger.INFO);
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

	/**
	 * Set the header
	 * 
	 * @param header
	 *            the new message canvas header
	 */
	public void setHeader(String header)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Setting header (" + header + ")", DropMeLogger.INFO);
		}
		super.header = header;
	}

	/**
	 * Set the message text
	 * 
	 * @param message
	 *            the new message text
	 */
	public void setMessage(String message)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Setting message (" + message + ")", DropMeLogger.INFO);
		}
		this.message = message;
	}

	/**
	 * Set the command type
	 * 
	 * @param actionType
	 *            the action the commands are used for
	 * @param commandType
	 *            the new command type
	 */
	public void setCommandType(int actionType, int commandType)
	{
		// Out-of-range values leave both the type and the labels unchanged.
		if (commandType >= YES_NO && commandType <= QUIT_FOR_UPGRADE)
		{
			if (super.debug)
			{
				DropMeLogger.getInstance().write(getClass(), "Setting command type (" + commandType + ")", DropMeLogger.INFO);
			}
			this.commandType = commandType;

			if (commandType == YES_NO)
			{
				leftCommandLabel = super.resourceManager.getLabel("yes");
				rightCommandLabel = super.resourceManager.getLabel("no");
			}
			else if (commandType == OK_CANCEL && actionType == QUIT_AND_VISIT_SUPPORT_ACTION)
			{
				leftCommandLabel = super.resourceManager.getLabel("supportweb");
				rightCommandLabel = super.resourceManager.getLabel("ok");
			}
			else if (commandType == OK_CANCEL)
			{
				leftCommandLabel = super.resourceManager.getLabel("ok");
				rightCommandLabel = super.resourceManager.getLabel("cancel");
			}
			else if(commandType == QUIT_ONLY || commandType == QUIT_FOR_UPGRADE)
			{
				leftCommandLabel = super.resourceManager.getLabel("quit");
				// A null right label makes paint skip it.
				rightCommandLabel = null;
			}
			else if(commandType == OK_ONLY && actionType == QUIT_AND_VISIT_SUPPORT_ACTION)
			{
				leftCommandLabel = super.resourceManager.getLabel("supportweb");
				rightCommandLabel = super.resourceManager.getLabel("ok");
			}
			else
			{
				// Reached by OK_ONLY without the support action and by types 4 to 7.
				leftCommandLabel = super.resourceManager.getLabel("ok");
				rightCommandLabel = null;
			}
		}
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Painting canvas", DropMeLogger.INFO);
		}

		super.doubleBuffer.setFont(super.bold);

		// Wrapping is repeated on every paint, measuring widths one character at a time for long
		// messages.
		Vector lines = wrapMessage(message);

		for (int i = 0; i < lines.size(); i++)
		{
			super.doubleBuffer.setColor(super.shadeColor);
			// Row i sits at textY + deviceOffsetY + textIncrementY * i; with default spacing, row
			// 2 is 40 pixels below row 0.
			super.doubleBuffer.drawString((String) lines.elementAt(i), textIncrementX + super.shadeOffset, textY + super.shadeOffset + super.deviceOffsetY + (textIncrementY * i), super.anchor);
			super.doubleBuffer.setColor(super.foregroundColor);
			super.doubleBuffer.drawString((String) lines.elementAt(i), textIncrementX, textY + super.deviceOffsetY + (textIncrementY * i), super.anchor);
		}

		super.doubleBuffer.setColor(super.shadeColor);
		super.doubleBuffer.drawString(leftCommandLabel, super.leftCommandX + super.shadeOffset, super.leftCommandY + super.shadeOffset, super.anchor);
		if (rightCommandLabel != null)
		{
			// Right-aligned 5 pixels from the screen edge using the label's measured width.
			super.doubleBuffer.drawString(rightCommandLabel, (super.screenWidth - super.bold.stringWidth(rightCommandLabel)) + super.shadeOffset - 5, super.rightCommandY + super.shadeOffset, super.anchor);
		}
		super.doubleBuffer.setColor(super.foregroundColor);
		super.doubleBuffer.drawString(leftCommandLabel, super.leftCommandX, super.leftCommandY, super.anchor);
		if (rightCommandLabel != null)
		{
			super.doubleBuffer.drawString(rightCommandLabel, (super.screenWidth - super.bold.stringWidth(rightCommandLabel)) - 5, super.rightCommandY, super.anchor);
		}

		// Draw the buffer
		g.drawImage(super.buffer, 0, 0, super.anchor);
	}

	/**
	 * Returns the rows to draw. Text narrower than screenWidth - 20 comes back as one row without
	 * any wrapping.
	 */
	private Vector wrapMessage(String item)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Wrapping message", DropMeLogger.INFO);
		}

		Vector rows = new Vector();

		if (super.bold.stringWidth(item) < super.screenWidth - 20)
		{
			rows.addElement(item);
			return rows;
		}

		int start = 0;
		int stop = 0;
		int i = 0;
		// i grows one character at a time until the span from start to i is wider than screenWidth
		// - 10. The row then breaks after the last space in that span. For a span "hello world",
		// stop is 5, the row is "hello " and the next row starts at "world". With no space, the row
		// breaks before the span's last character.
		while (stop != -1 && start < item.length() && stop < item.length())
		{
			if (i >= item.length())
			{
				break;
			}
			if (super.bold.stringWidth(item.substring(start, i)) > super.screenWidth - 10)
			{
				stop = findSplitPoint(item.substring(start, i));
				if (stop == -1)
				{
					stop = 1;
				}
				if (stop != -1)
				{
					// The row excludes the stop characters after the break. i is left unchanged,
					// so the next pass measures from the new start.
					rows.addElement(item.substring(start, i - stop));
					start = i - stop;
				}
			}
			else
			{
				i += 1;
			}
		}

		// After i reaches the end, the remaining text becomes the last row, or two rows when it is
		// still wider than screenWidth - 10.
		String remainder = item.substring(start, item.length());
		if (super.bold.stringWidth(remainder) > super.screenWidth - 10)
		{
			String[] parts = truncate(remainder);
			rows.addElement(parts[0]);
			rows.addElement(parts[1]);
		}
		else
		{
			rows.addElement(remainder);
		}

		return rows;
	}

	/**
	 * Splits at the longest prefix narrower than screenWidth - 10; the rest is the second part.
	 * Returns null if no prefix fits.
	 */
	private String[] truncate(String item)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Truncating row", DropMeLogger.INFO);
		}

		String[] truncated = new String[2];
		for (int i = item.length() - 1; i >= 0; i--)
		{
			if (super.bold.stringWidth(item.substring(0, i)) < super.screenWidth - 10)
			{
				truncated[0] = item.substring(0, i);
				truncated[1] = item.substring(i, item.length());
				return truncated;
			}
		}
		return null;
	}

	/**
	 * Counts the characters after the last space, for subtraction from the caller's index. For "ab
	 * cd e", the last space is at index 5, so 7 - 5 - 1 = 1. Returns -1 when there is no space.
	 */
	private int findSplitPoint(String item)
	{
		if (super.debug)
		{
			DropMeLogger.getInstance().write(getClass(), "Locating split point for row", DropMeLogger.INFO);
		}

		for (int i = item.length() - 1; i >= 0; i--)
		{
			if (item.charAt(i) == ' ')
			{
				return item.length() - i - 1;
			}
		}
		return -1;
	}
}
