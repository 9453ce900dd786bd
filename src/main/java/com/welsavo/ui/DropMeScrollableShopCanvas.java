/*
 * Shows a scrollable list of shops, one name per row, with a proportional scrollbar when there are
 * more shops than rows on screen and an ellipsis on names that are too wide. ScrollableListHandler
 * holds the window start, stop and selected index. The up and down keys move that window, and
 * paint draws rows from it and copies the selected row into currentBrowsingShop. The left soft key
 * and FIRE act on that shop through DropMe, either switching to it or first resolving its details.
 * Back and the right soft key return to the player canvas, and setCurrentBrowsingShop rebuilds the
 * list handler so the list is placed on the given shop.
 */
package com.welsavo.ui;

import com.welsavo.dao.Shop;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DropMeScrollableShopCanvas extends DropMeBaseCanvas {

	private Image  left;
	private Image  right;
	private int    logoBaseY;

	/**
	 * Vector of Shop objects; every index used by the list handler and by paint refers to this
	 * vector.
	 */
	private Vector shops;
	/**
	 * The shop the list was last pointed at by setCurrentBrowsingShop, or null after a call with
	 * -1.
	 */
	private Shop   listeningShop;
	/**
	 * Shop under the highlight; paint reassigns it from the list's selected index, so key handlers
	 * act on the row last drawn.
	 */
	private Shop   currentBrowsingShop;
	/**
	 * Rows that fit between the header and the commands, capped at the number of shops; paint
	 * compares it with shops.size() to decide whether to draw the scrollbar.
	 */
	private int    displayableListSize;
	/**
	 * Height in pixels of the scrollbar track, computed from the row count before it is capped.
	 */
	private int    displayableListPixels;

	private ScrollableListHandler scrollableList;

	public DropMeScrollableShopCanvas ( DropMe dropMe, String canvasName, Vector shops ) throws IOException {

		super ( dropMe, canvasName );

		this.shops = shops;
		this.initScrollableList ();

		super.header = super.resourceManager.getLabel ( "setStation" );

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Constructor invoked", DropMeLogger.INFO );
		}

		// Screens shorter than 221 pixels get the smaller base value of 40; all others get 50.
		if ( super.screenHeight < 221 ) {
			this.logoBaseY = 40;
		} else {
			this.logoBaseY = 50;
		}

		// An empty vector leaves both shop fields null; the FIRE and left soft key branches check
		// for null before acting.
		if ( shops.size () > 0 ) {
			this.currentBrowsingShop = (Shop) shops.elementAt ( 0 );
			this.listeningShop = (Shop) shops.elementAt ( 0 );
		}

	}

	/**
	 * Initializes the scrollable list utility
	 */
	private void initScrollableList () {

		int textHeight = super.bold.getHeight ();
		// Rows that fit after the header bar, the command area and two spare text lines, truncated
		// toward zero. For example, screen 220, commandOffsetY 20, headerBarY 30 and text height
		// 15 give (220-20-30-30)/15 = 9.33, so 9 rows.
		this.displayableListSize = (int) ((float) (super.screenHeight - super.commandOffsetY
				- super.headerBarY - (2 * textHeight)) / textHeight);
		// Used for the scrollbar
		this.displayableListPixels = this.displayableListSize * (textHeight + 2);
		// The cap is applied after the pixel height is taken, so the track keeps the full 9 x 17 =
		// 153 pixels even for a 5-shop list, which then shows 5 rows.
		if ( this.displayableListSize > this.shops.size () ) {
			this.displayableListSize = this.shops.size ();
		}
		// The handler receives the total count, the visible count and the index of
		// currentBrowsingShop as the starting selection.
		this.scrollableList = new ScrollableListHandler ( this.shops.size (),
				this.displayableListSize, this.shops.indexOf ( this.currentBrowsingShop ) );

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welsavo.ui.DropMeBaseCanvas#setTheme(com.welsavo.ui.DropMeTheme)
	 */
	public void setTheme ( DropMeTheme theme ) {

		super.setTheme ( theme );

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Setting theme",
					DropMeLogger.INFO );
		}

		super.setTheme ( theme );

	}

	/**
	 * Points the list at the shop at the given index, or at the first shop with no listening shop
	 * when the index is -1. Vector.elementAt throws ArrayIndexOutOfBoundsException for an index
	 * outside the vector, which includes any index on an empty one.
	 */
	public void setCurrentBrowsingShop ( int shop ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (),
					"Setting current browsing shop", DropMeLogger.INFO );
		}

		if ( shop == -1 ) {
			this.currentBrowsingShop = (Shop) this.shops.elementAt ( 0 );
			this.listeningShop = null;
		} else {
			this.listeningShop = (Shop) this.shops.elementAt ( shop );
			this.currentBrowsingShop = this.listeningShop;
		}
		// paint follows the list's selection, so the list is placed on the browsing shop
		this.initScrollableList ();

	}

	/**
	 * Holding up or down keeps scrolling, one row per repeat event.
	 */
	public void keyRepeated ( int type ) {

		int gameAction = getGameAction ( type );

		switch ( gameAction ) {

		case Canvas.UP:
			this.scrollableList.scroll ( ScrollableListHandler.BACK );
			this.repaint ();
			break;

		case Canvas.DOWN:
			this.scrollableList.scroll ( ScrollableListHandler.FORWARD );
			this.repaint ();
			break;

		}

		this.repaint ();

	}

	protected void keyPressed ( int keyCode ) {

		int padKey = getGameAction ( keyCode );

		if ( super.debug )
			DropMeLogger.getInstance ().write ( this.getClass (),
					"Key pressed (" + padKey + ")", DropMeLogger.INFO );

		// The back key counts only when its code maps to no game action, so on a device where that
		// code is also a direction it still scrolls.
		if ( padKey == 0 && keyCode == DeviceAdapter.BACK ) {

			super.dropMe.showPlayerCanvas ();
			return;

		} else
		if ( keyCode == DeviceAdapter.LEFT_BAR ) {

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Left bar pressed",
						DropMeLogger.INFO );

			// A shop with a URL but no stream URL is resolved first. A shop with a stream URL, or
			// one with no URL at all, is switched to at once.
			if ( this.currentBrowsingShop != null
					&& this.currentBrowsingShop.getUrl () != null ) {
				if ( this.currentBrowsingShop.getStreamUrl () != null ) {
					super.dropMe.changeShop ( this.currentBrowsingShop );
				} else {
					super.dropMe.resolveShopDetails ( this.currentBrowsingShop );
				}

			} else if ( this.currentBrowsingShop != null ) {
				super.dropMe.changeShop ( this.currentBrowsingShop );
			}
			return;

		} else if ( keyCode == DeviceAdapter.RIGHT_BAR ) {

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Right bar pressed",
						DropMeLogger.INFO );

			super.dropMe.showPlayerCanvas ();
			return;

		} else {

			switch ( padKey ) {

			case Canvas.UP:

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (), "Up pressed",
							DropMeLogger.INFO );

				this.scrollableList.scroll ( ScrollableListHandler.BACK );
				// Repaint the canvas

				this.repaint ();
				break;

			case Canvas.DOWN:

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (), "Down pressed",
							DropMeLogger.INFO );

				this.scrollableList.scroll ( ScrollableListHandler.FORWARD );
				// Repaint the canvas

				this.repaint ();
				break;

			case Canvas.LEFT:

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (), "Left pressed",
							DropMeLogger.INFO );

				// Shop details open only for a shop that has an unsubscribe URL; for other shops
				// the left key does nothing.
				if ( this.currentBrowsingShop.getUnSubscribeUrl () != null ) {
					super.dropMe.showShopDetailsCanvas ( this.currentBrowsingShop );
				}

				break;

			case Canvas.RIGHT:

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (), "Right pressed",
							DropMeLogger.INFO );

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (),
							"Right pressed, doing nothing", DropMeLogger.INFO );

				break;

			case Canvas.FIRE:

				if ( super.debug )
					DropMeLogger.getInstance ().write ( this.getClass (), "Fire pressed",
							DropMeLogger.INFO );

				// Same selection rule as the left soft key.
				if ( this.currentBrowsingShop != null
						&& this.currentBrowsingShop.getUrl () != null ) {
					if ( this.currentBrowsingShop.getStreamUrl () != null ) {
						super.dropMe.changeShop ( this.currentBrowsingShop );
					} else {
						super.dropMe.resolveShopDetails ( this.currentBrowsingShop );
					}

				} else if ( this.currentBrowsingShop != null ) {
					super.dropMe.changeShop ( this.currentBrowsingShop );
				}

				break;

			default:
				break;
			}

		}

	}

	/*
	 * Function that draw the complete screen
	 */
	public void paint ( Graphics g ) {

		// The base canvas paints first. Everything below draws into doubleBuffer, which is copied
		// to the screen at the end.
		super.paint ( g );

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (),
					"Repaint for " + this.getCanvasName (), DropMeLogger.INFO );
		}

		super.doubleBuffer.setFont ( super.bold );

		int i = 0;

		// offsetY is advanced before each row is drawn, so the first name sits at headerY + 5 +
		// height + 2.
		int offsetY = super.headerY + 5;
		int offsetX = super.headerX + 5; // Same of headerX cause we draw
		// rect 5 pixel after shop name text

		int scrollbarReduction = 0;
		// The scrollbar appears only when some shops fall outside the window.
		if ( this.shops.size () > this.displayableListSize ) {

			// Thumb position and length are proportional. With a 153-pixel track, 30 shops, window
			// start 10 and 9 visible rows, fillOffset is 1 + 153 x 10/30 = 52 and fillHeight is
			// 153 x 9/30 = 45.9, truncated to 45.
			int fillOffset = 1 + (int) (this.displayableListPixels * ((float) this.scrollableList
					.getStart () / this.shops.size ()));
			int fillHeight = (int) (this.displayableListPixels * ((float) this.displayableListSize / this.shops
					.size ()));
			// Narrows the highlight box by 11 pixels so it stops short of the scrollbar drawn 10
			// pixels from the right edge.
			scrollbarReduction = 11;

			super.doubleBuffer.setColor ( super.foregroundColor );
			// Start 4 pixel under the header bar y
			super.doubleBuffer.fillRect ( super.screenWidth - 10, fillOffset
					+ super.headerBarY + 4, 4, fillHeight );
			super.doubleBuffer.drawRect ( super.screenWidth - 10, super.headerBarY + 4,
					4, this.displayableListPixels );

		}

		// Draws only the rows from the handler's start up to, but not including, its stop.
		for ( i = this.scrollableList.getStart (); i < this.scrollableList.getStop (); i++ ) {

			String currentShopName = ((Shop) this.shops.elementAt ( i )).getName ();

			// Names wider than screenWidth - 30 are shortened; truncate aims for screenWidth - 40
			// to leave room for the ellipsis.
			if ( super.bold.stringWidth ( currentShopName ) > super.screenWidth - 30 ) {
				currentShopName = this.truncate ( currentShopName );
			}

			int height = super.bold.getHeight ();

			offsetY += height + 2; // 2 pixels of offset

			// Each text is drawn twice, first shifted by shadeOffset in the shade colour, then in
			// place in the foreground colour, which gives a drop shadow.
			super.doubleBuffer.setColor ( super.shadeColor );
			super.doubleBuffer.drawString ( currentShopName, offsetX
					+ super.shadeOffset, offsetY + super.shadeOffset, super.anchor );
			super.doubleBuffer.setColor ( super.foregroundColor );
			super.doubleBuffer.drawString ( currentShopName, offsetX, offsetY,
					super.anchor );

			if ( i == this.scrollableList.getSelectedIndex () ) {

				// The selection is synced here, while painting, not in the key handlers.
				this.currentBrowsingShop = (Shop) this.shops.elementAt ( i );

				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawRoundRect ( offsetX - 4 + super.shadeOffset,
						offsetY - 4 + super.shadeOffset, super.screenWidth - offsetX - 4
						- scrollbarReduction, height + 4, 6, 6 );
				super.doubleBuffer.setColor ( super.foregroundColor );
				super.doubleBuffer.drawRoundRect ( offsetX - 4, offsetY - 4,
						super.screenWidth - offsetX - 4 - scrollbarReduction,
						height + 4, 6, 6 );

			}

			// The whole list shows, with no scrollbar
			if ( i == this.shops.size () - 1 && this.displayableListSize >= this.shops.size () ) {

				// A 90-pixel line centred on the screen, 5 pixels below the last row's box, marks
				// the end of the list.
				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawLine ( 
						(super.screenWidth / 2 - 45) + super.shadeOffset, 
						(offsetY + height + 5) + super.shadeOffset, 
						45 + super.screenWidth / 2 + super.shadeOffset,
						(offsetY + height + 5) + super.shadeOffset );
				super.doubleBuffer.setColor ( super.foregroundColor );
				super.doubleBuffer.drawLine ( super.screenWidth / 2 - 45,
						offsetY + height + 5, 45 + super.screenWidth / 2,
						offsetY + height + 5 );

			}

		}

		// Width of the back label, used to right-align it 5 pixels from the screen edge.
		int labelOffset = super.bold.stringWidth ( super.resourceManager
				.getLabel ( "back" ) );

		super.doubleBuffer.setFont ( super.bold );

		super.doubleBuffer.setColor ( super.shadeColor );
		super.doubleBuffer.drawString ( ResourceManager.getInstance ().getLabel (
				"set" ), super.leftCommandX + super.shadeOffset, super.leftCommandY
						+ super.shadeOffset, super.anchor );
		super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "back" ),
				super.screenWidth - labelOffset + super.shadeOffset - 5,
				super.rightCommandY + super.shadeOffset, super.anchor );

		super.doubleBuffer.setColor ( super.foregroundColor );
		super.doubleBuffer.drawString ( ResourceManager.getInstance ().getLabel (
				"set" ), super.leftCommandX, super.leftCommandY, super.anchor );
		super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "back" ),
				super.screenWidth - labelOffset - 5, super.rightCommandY, super.anchor );

		// Copies the finished off-screen image to the display in one step.
		g.drawImage ( super.buffer, 0, 0, super.anchor );

	}

	/**
	 * Cuts the row to fit the screen and appends an ellipsis.
	 */
	private String truncate ( String item ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Truncating row",
					DropMeLogger.INFO );
		}

		String truncated = "";

		// Tries prefixes from length - 1 characters downward and keeps the longest one narrower
		// than screenWidth - 40. At i = 0 the empty prefix fits on any screen wider than 40
		// pixels, which leaves just the ellipsis.
		for ( int i = item.length () - 1; i >= 0; i-- ) {
			if ( super.bold.stringWidth ( item.substring ( 0, i ) ) < super.screenWidth - 40 ) {

				truncated = item.substring ( 0, i );
				truncated += "...";
				return truncated;

			}
		}

		// Reached only when no prefix fits, in which case an empty string is returned.
		return truncated;

	}

}
