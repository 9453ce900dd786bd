/*
 * Shows one shop's offer text and offer list, and lets the user subscribe to the chosen offer or
 * end a subscription, with a confirmation step in between. setShop must run before the canvas is
 * painted or receives keys, because paint and the up and down keys read the shop and its offer
 * list. The confirm flag switches paint between the details view and a question view. It also
 * decides whether the left soft key or FIRE asks or acts. Acting calls DropMe to start or end the
 * subscription, while back, the right soft key and right return to the shop list canvas.
 */
package com.welsavo.ui;

import com.welsavo.dao.Shop;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DropMeShopDetailsCanvas extends DropMeBaseCanvas {

	/**
	 * Set by setShop; the key actions and most of paint dereference it.
	 */
	private Shop    shop;
	/**
	 * Left margin for all text.
	 */
	private int     textIncrementX;
	/**
	 * Row pitch: 20 pixels, or 15 on screens shorter than 221 pixels.
	 */
	private int     textIncrementY;
	/**
	 * Y position of the first text row, fixed at 30.
	 */
	private int     textY;
	/**
	 * Index into the shop's offers; setShop resets it to 0 and the up and down keys toggle it
	 * between 0 and 1.
	 */
	private int     offerIndex = 0;
	/**
	 * True while the confirmation question is shown. It is cleared once the confirmed action runs,
	 * and when leaving through back or the right soft key.
	 */
	private boolean confirm;
	/**
	 * The shop's offer list, drawn one offer per row with an arrow on the selected one.
	 */
	private Vector  offerList;

	public DropMeShopDetailsCanvas ( DropMe dropMe, String canvasName ) {

		super ( dropMe, canvasName );

		super.header = super.resourceManager.getLabel ( "subscription" );

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Constructor invoked",
					DropMeLogger.INFO );
		}

		this.textY = 30;
		this.textIncrementY = 20;
		this.textIncrementX = 10;
		this.confirm = false;

		// Shorter screens get 15-pixel rows so the text block fits.
		if ( super.screenHeight < 221 ) {
			this.textIncrementY = 15;
			this.textIncrementX = 10;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welsavo.ui.DropMeBaseCanvas#setTheme(com.welsavo.ui.DropMeTheme)
	 */
	public void setTheme ( DropMeTheme theme ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Setting theme",
					DropMeLogger.INFO );
		}

		super.setTheme ( theme );

	}

	protected void keyPressed ( int keyCode ) {

		int padKey = getGameAction ( keyCode );

		if ( super.debug )
			DropMeLogger.getInstance ().write ( this.getClass (),
					"Key pressed (" + padKey + ")", DropMeLogger.INFO );

		// Back counts only when the key code maps to no game action. The method does not return
		// here, so the key code is still tested against the soft keys below.
		if ( padKey == 0 && keyCode == DeviceAdapter.BACK ) {

			if ( super.debug ) {
				DropMeLogger.getInstance ().write ( this.getClass (), "Back pressed",
						DropMeLogger.INFO );
			}

			this.confirm = false;
			super.dropMe.showShopCanvas ( this.shop );

		}

		if ( keyCode == DeviceAdapter.LEFT_BAR ) {

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Left bar pressed",
						DropMeLogger.INFO );

			// The first press shows the confirmation; the second acts.
			if ( this.confirm == false ) {
				this.confirm = true;
				this.repaint ();
				return;
			}

			// Subscribing needs a URL for the selected offer and no stream URL yet. Otherwise an
			// unsubscribe URL ends the subscription, and with neither URL the second press only
			// clears the confirmation.
			if ( this.shop.getOfferUrl ( this.offerIndex ) != null
					&& this.shop.getStreamUrl () == null ) {

				// After starting a subscription, the shop canvas is shown again for the same shop;
				// ending one does not change screens here.
				super.dropMe.startShopSubscription ( this.shop, this.offerIndex );
				super.dropMe.showShopCanvas ( this.shop );

			} else if ( this.shop.getUnSubscribeUrl () != null ) {

				super.dropMe.endShopSubscription ( this.shop );

			}

			this.confirm = false;
			return;

		} else if ( keyCode == DeviceAdapter.RIGHT_BAR ) {

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Right bar pressed",
						DropMeLogger.INFO );

			this.confirm = false;
			super.dropMe.showShopCanvas ( this.shop );

			return;
		}

		switch ( padKey ) {
		case Canvas.UP:

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Up pressed",
						DropMeLogger.INFO );

			// The selection moves only when there are exactly two offers. The index flips from 0
			// to 1 and back, so up and down do the same thing; with one offer, or more than two,
			// the keys do nothing.
			if ( this.offerList.size () == 2 ) {
				this.offerIndex = this.offerIndex == 0 ? 1 : 0;
				this.repaint ();
			}
			break;

		case Canvas.DOWN:

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Up pressed",
						DropMeLogger.INFO );

			if ( this.offerList.size () == 2 ) {
				this.offerIndex = this.offerIndex == 0 ? 1 : 0;
				this.repaint ();
			}
			break;

		case Canvas.LEFT:

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (),
						"Left pressed, doing nothing", DropMeLogger.INFO );

			break;

		case Canvas.RIGHT:

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Right pressed",
						DropMeLogger.INFO );

			// While the confirmation is showing, right does nothing; otherwise it leaves for the
			// shop canvas, as back does.
			if ( !this.confirm ) {
				this.confirm = false;
				super.dropMe.showShopCanvas ( this.shop );

			}

			break;

		case Canvas.FIRE:

			if ( super.debug )
				DropMeLogger.getInstance ().write ( this.getClass (), "Fire pressed",
						DropMeLogger.INFO );

			// FIRE follows the same two-press rule, and the same choice between subscribing and
			// unsubscribing, as the left soft key.
			if ( this.confirm == false ) {
				this.confirm = true;
				this.repaint ();
				break;

			} else {

				if ( this.shop.getOfferUrl ( this.offerIndex ) != null
						&& this.shop.getStreamUrl () == null ) {

					super.dropMe.startShopSubscription ( this.shop, this.offerIndex );
					super.dropMe.showShopCanvas ( this.shop );

				} else if ( this.shop.getUnSubscribeUrl () != null ) {

					super.dropMe.endShopSubscription ( this.shop );

				}

				this.confirm = false;
				break;
			}

		default:
			break;
		}

	}

	public void setShop ( Shop shop ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Setting shop",
					DropMeLogger.INFO );
		}

		// The offer list is fetched once here, and paint and the key handlers use this reference.
		// confirm is not reset, so a question left open stays open for the new shop.
		this.shop = shop;
		this.offerList = shop.getOfferList ();

		// Default is always 0 (the first one)
		this.offerIndex = 0;

	}

	public void paint ( Graphics g ) {

		super.paint ( g );

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Painting canvas",
					DropMeLogger.INFO );
		}

		super.doubleBuffer.setFont ( super.bold );

		// Details view: shop name, wrapped offer text and the offer list. The else branch draws
		// the confirmation question instead.
		if ( !this.confirm ) {

			String deal = null;
			if ( this.shop != null ) {
				deal = this.shop.getOffer ( this.offerIndex );
			}

			if ( deal == null ) {
				deal = "";
			}

			// The name of the shop
			super.doubleBuffer.setColor ( super.shadeColor );
			super.doubleBuffer.drawString ( this.shop.getName (), this.textIncrementX
					+ super.shadeOffset, this.textY + super.shadeOffset, super.anchor );
			super.doubleBuffer.setColor ( super.foregroundColor );
			super.doubleBuffer.drawString ( this.shop.getName (), this.textIncrementX,
					this.textY, super.anchor );

			// The subscribe hint is added in front only for shops whose subscribe URL is not
			// one-shot.
			String mess = "";

			if ( !this.shop.isSubscribeUrlIsOneShot () ) {
				mess = super.resourceManager.getMessage ( "infoSubscribe" ) + " - ";
			}

			Vector rows = this.wrapMessage ( mess + deal );

			// Display all the information
			int offset = this.textIncrementY;

			// Message rows start one row below the name: with textY 30 and 20-pixel rows, they
			// land at 50, 70 and so on.
			for ( int i = 0; i < rows.size (); i++ ) {
				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawString ( (String) rows.elementAt ( i ),
						this.textIncrementX + super.shadeOffset, this.textY
						+ super.shadeOffset + offset + (i * this.textIncrementY),
						super.anchor );
				super.doubleBuffer.setColor ( super.foregroundColor );

				super.doubleBuffer.drawString ( (String) rows.elementAt ( i ),
						this.textIncrementX, this.textY + offset + (i
								* this.textIncrementY), super.anchor );

			}

			// Offers start two rows after the message. With two message rows, offer 0 is at 30 +
			// (0 + 2 + 2) x 20 = 110, which leaves the row at 90 blank.
			int offerCount = this.offerList.size ();
			for ( int i = 0; i < offerCount; i++ ) {

				boolean isSelected = false;
				String offerIndicator;
				if ( i == this.offerIndex ) {
					offerIndicator = "-> ";
					isSelected = true;
				} else
					offerIndicator = "   ";

				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawString ( offerIndicator + this.offerList.elementAt ( i ),
					 this.textIncrementX + super.shadeOffset,
					 this.textY + super.shadeOffset
					 + (i + rows.size () + 2) * this.textIncrementY, super.anchor );
				super.doubleBuffer.setColor ( super.foregroundColor );
				super.doubleBuffer.drawString ( offerIndicator + this.offerList.elementAt ( i ),
					 this.textIncrementX, this.textY + (i + rows.size () + 2) * this.textIncrementY,
					 super.anchor );
				
				// Only the selected offer gets a box, drawn in the foreground colour from the left
				// margin to 5 pixels before the right edge, one row high.
				if ( isSelected ) {
					super.doubleBuffer.drawRect ( this.textIncrementX, this.textY
							+ (i + rows.size () + 2) * this.textIncrementY,
							super.screenWidth - this.textIncrementX - 5,
							this.textIncrementY );
				}

			}

		} else {

			// The question asks to start a subscription when a subscribe URL exists and no stream
			// URL does, and to quit otherwise; the shop name and a question mark are appended.
			String mess = super.resourceManager.getMessage ( "quitSubscribe" );

			if ( this.shop != null && this.shop.getSubscribeUrl () != null
					&& this.shop.getStreamUrl () == null ) {
				mess = super.resourceManager.getMessage ( "startSubscribe" );
			}

			if ( this.shop != null ) {
				mess += " " + this.shop.getName () + "?";
			}

			Vector rows = this.wrapMessage ( mess );

			// Here the rows start at textY itself, because no shop name line is drawn above them.
			for ( int i = 0; i < rows.size (); i++ ) {
				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawString ( (String) rows.elementAt ( i ),
						this.textIncrementX + super.shadeOffset, this.textY
						+ super.shadeOffset + (i * this.textIncrementY),
						super.anchor );
				super.doubleBuffer.setColor ( super.foregroundColor );
				super.doubleBuffer.drawString ( (String) rows.elementAt ( i ),
						this.textIncrementX, this.textY + (i * this.textIncrementY),
						super.anchor );
			}

			// Offers are listed with the arrow but no box, using the same row formula as the
			// details view.
			for ( int i = 0; i < this.offerList.size (); i++ ) {

				String offerIndicator;
				if ( i == this.offerIndex ) {
					offerIndicator = "-> ";
				} else
					offerIndicator = "   ";

				super.doubleBuffer.setColor ( super.shadeColor );
				super.doubleBuffer.drawString ( offerIndicator + this.offerList.elementAt ( i ),
					 this.textIncrementX + super.shadeOffset,
					 this.textY + super.shadeOffset
					 + (i + rows.size () + 2) * this.textIncrementY, super.anchor );
				super.doubleBuffer.setColor ( super.foregroundColor );
				super.doubleBuffer.drawString ( offerIndicator + this.offerList.elementAt ( i ),
					 this.textIncrementX, this.textY + (i + rows.size () + 2) * this.textIncrementY,
					 super.anchor );
				
			}

		}

		super.doubleBuffer.setFont ( super.bold );

		// The soft key labels follow the mode: subscribe or unsubscribe with back while browsing,
		// ok and cancel while confirming.
		if ( !this.confirm ) {

			String leftCommand = super.resourceManager.getLabel ( "unsubscribe" );

			if ( this.shop != null ) {
				// Same test as the confirmation question, so the label and the question agree.
				if ( this.shop.getSubscribeUrl () != null
						&& this.shop.getStreamUrl () == null ) {
					leftCommand = super.resourceManager.getLabel ( "subscribe" );
				}
			}
			int labelOffset = super.bold
					.stringWidth ( super.resourceManager.getLabel ( "back" ) );

			super.doubleBuffer.setColor ( super.shadeColor );
			super.doubleBuffer.drawString ( leftCommand, super.leftCommandX
					+ super.shadeOffset, super.leftCommandY + super.shadeOffset,
					super.anchor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "back" ),
					super.screenWidth - labelOffset + super.shadeOffset - 5,
					super.rightCommandY + super.shadeOffset, super.anchor );

			super.doubleBuffer.setColor ( super.foregroundColor );
			super.doubleBuffer.drawString ( leftCommand, super.leftCommandX,
					super.leftCommandY, super.anchor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "back" ),
					super.screenWidth - labelOffset - 5, super.rightCommandY, super.anchor );

		} else {

			int labelOffset = super.bold.stringWidth ( super.resourceManager
					.getLabel ( "cancel" ) );

			super.doubleBuffer.setColor ( super.shadeColor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "ok" ),
					super.leftCommandX + super.shadeOffset, super.leftCommandY
							+ super.shadeOffset, super.anchor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "cancel" ),
					super.screenWidth - labelOffset + super.shadeOffset - 5,
					super.rightCommandY + super.shadeOffset, super.anchor );

			super.doubleBuffer.setColor ( super.foregroundColor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "ok" ),
					super.leftCommandX, super.leftCommandY, super.anchor );
			super.doubleBuffer.drawString ( super.resourceManager.getLabel ( "cancel" ),
					super.screenWidth - labelOffset - 5, super.rightCommandY, super.anchor );

		}

		g.drawImage ( super.buffer, 0, 0, super.anchor );

	}

	/**
	 * Splits the message into rows that fit the screen width, breaking at white-spaces.
	 */
	private Vector wrapMessage ( String message ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Wrapping message",
					DropMeLogger.INFO );
		}

		Vector rows = new Vector ();

		// Messages narrower than screenWidth - 20 stay on one row, but the loop measures rows
		// against screenWidth - 10. So a message whose width falls between the two limits goes
		// through the loop and still ends as a single remainder row.
		if ( super.bold.stringWidth ( message ) < super.screenWidth - 20 ) {
			rows.addElement ( message );
			return rows;
		}

		int start = 0;
		int i = 0;
		int stop = 0;

		// i grows one character at a time while start..i fits. Once it overflows, the row is cut
		// after the last space, and the loop continues without advancing i, so the new row
		// start..i is measured again.
		while ( stop != -1 && start < message.length () && stop < message.length ()
				&& i < message.length () ) {
			if ( super.bold.stringWidth ( message.substring ( start, i ) ) > super.screenWidth - 10 ) {
				// For example, with "aaa bbb c", start 0 and i 9, the last space is at index 7 and
				// findSplitPoint returns 1. The row "aaa bbb " is stored and start becomes 8.
				stop = this.findSplitPoint ( message.substring ( start, i ) );

				// When the overflowing part has no space, stop is -1 and the loop ends, which
				// leaves the rest to the remainder handling below.
				if ( stop != -1 ) {
					// Move the last word to the next row
					rows.addElement ( message.substring ( start, i - stop ) );
					start = i - stop;

				}

				continue;
			}

			i++;

		}

		// The loop never includes the character at i, so the remainder from start to the end holds
		// whatever is left, including the last character.
		String remainder = message.substring ( start, message.length () );

		// A remainder that is still too wide is split once by width into two rows; the second part
		// is added as it is, with no further wrapping.
		if ( super.bold.stringWidth ( remainder ) > super.screenWidth - 10 ) {
			String[] parts = this.truncate ( remainder );
			rows.addElement ( parts[0] );
			rows.addElement ( parts[1] );
		} else {
			rows.addElement ( remainder );
		}

		return rows;

	}

	/**
	 * Splits the row in two parts, the first one fitting the screen.
	 */
	private String[] truncate ( String item ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (), "Truncating row",
					DropMeLogger.INFO );
		}

		String[] rows = new String[2];

		// Looks for the longest prefix narrower than screenWidth - 10, trying length - 1
		// characters first, and the second row gets everything from that point on. The empty
		// prefix at i = 0 fits on any screen wider than 10 pixels.
		for ( int i = item.length () - 1; i >= 0; i-- ) {
			if ( super.bold.stringWidth ( item.substring ( 0, i ) ) < super.screenWidth - 10 ) {

				rows[0] = item.substring ( 0, i );
				rows[1] = item.substring ( i, item.length () );
				return rows;

			}
		}

		// Reached only when not even the empty prefix fits.
		return null;

	}

	/**
	 * Returns the number of characters after the last white-space, or -1 if there is none.
	 */
	private int findSplitPoint ( String message ) {

		if ( super.debug ) {
			DropMeLogger.getInstance ().write ( this.getClass (),
					"Locating split point for row", DropMeLogger.INFO );
		}

		// Scans backward to find the last space. For example, "aaa bbb c" has its last space at
		// index 7, which gives 9 - 7 - 1 = 1 character after it; a trailing space gives 0.
		for ( int i = message.length () - 1; i >= 0; i-- ) {
			if ( message.charAt ( i ) == ' ' ) {
				return message.length () - i - 1;

			}
		}

		return -1;

	}

}
