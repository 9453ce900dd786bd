/*
 * Supplies the common frame for the app's canvases: an off-screen buffer cleared to the theme
 * background, a centred backdrop image, a shadowed header with a rule beneath it and a
 * connectivity icon. A background thread repaints every 700 ms while this canvas is the current
 * displayable. Subclasses call super.paint(g) first, then draw into doubleBuffer and copy buffer
 * to g themselves. Colours are zero until setTheme supplies them. The icon comes from seven status
 * probes, each mapped to 0 (nothing), 1 (green), 2 (yellow) or 3 (red). It alternates between the
 * best and the worst non-zero result, following the parity of paintCounter, which run() advances.
 */
package com.welsavo.ui;

import com.welsavo.dao.Backdrop;
import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base class for all DropMe Canvas'. 
 */
public class DropMeBaseCanvas extends Canvas implements Runnable {
	//Fonts
	protected Font bold;
	protected Font italic;
	protected Font plain;

	//Colors
	protected int foregroundColor;
	protected int shadeColor;
	protected int backgroundColor;

	//Attributes
	protected String canvasName;
	protected String header;
	protected boolean first;
	protected boolean debug;
	protected boolean headerDisabled; //If this is set to true, the header wont be printed
	
	//Buffers
	protected Graphics doubleBuffer;
	protected Image buffer;
	
	//measures
	protected int screenWidth;
	protected int screenHeight;
	protected int screenMiddle;
	protected int shadeOffset;
	/**
	 * anchor is LEFT|TOP, so every x/y passed with it is a top-left corner.
	 */
	protected int anchor, commandOffsetY, headerY, headerX, headerBarY, deviceOffsetY;
	protected int leftCommandX, leftCommandY, rightCommandX, rightCommandY;
	/**
	 * Extra pixels from DeviceAdapter, added to the buffer height and to bottom-aligned positions.
	 */
	protected int canvasHeightExtension;
	
	//Utilities
	protected DropMe dropMe;
	protected DropMeTheme theme;
	protected ResourceManager resourceManager;
	
    protected Image backdropImageBuffer      = null;
	/**
	 * Static, so all canvases share it; the first canvas not named "MessageCanvas" or "Splash"
	 * creates it.
	 */
	private static Backdrop backDrop = null; 
	
	private Image connectionRed    = null;
	private Image connectionYellow = null;
	private Image connectionGreen  = null;
	
	/**
	 * Cleared by stop(), by run() when another displayable is current, and on interrupt; paint
	 * restarts the thread while it is false.
	 */
	private boolean running;
	private Thread repaintThread = null;
	private int connectivitySymX;
	private int connectivitySymY;
	/**
	 * Advanced by run() before each repaint; its parity selects the best or the worst status icon.
	 */
	private long paintCounter;
	
	private int stateTrackerServerSettingsConnectivity;
	private int stateTrackerResolvingShopConnectivity;
	private int stateTrackerQuotationRequestConnectivity;
	private int stateTrackerPurchaseRequestConnectivity;
	private int stateTrackerDownloadRecordsConnectivity;
	private int stateTrackerPlayerManagerConnectivity;
	/**
	 * Latest result of each probe, in the order player, media info, quotation, purchase, resolving
	 * shop, server settings, download records.
	 */
	private int statusVector[];
	
	public DropMeBaseCanvas(DropMe dropMe, String canvasName) {
		try {
			DeviceAdapter.getInstance();
			statusVector = new int[7];
			// A missing setting gives false, since equalsIgnoreCase returns false for null.
			debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

			if(!"MessageCanvas".equals(canvasName) && 
					!"Splash".equals(canvasName)) {

				String localBackdropImage = 
					ServerResourceManager.getInstance().getSetting("localBackdropImage");
				String backdropImageName = 
					ServerResourceManager.getInstance().getSetting("backdropImageName");

				// Only the first qualifying canvas builds the backdrop; later ones reuse it.
				if (backDrop == null)
					backDrop = new Backdrop(localBackdropImage, backdropImageName);
			}

			paintCounter = 0;
			
			headerDisabled = false;

			if(debug)
				DropMeLogger.getInstance().write(this.getClass(), "DropMeBaseCanvas Constructor invoked", DropMeLogger.INFO);

			first = true;
			this.canvasName = canvasName;
			anchor = Graphics.LEFT | Graphics.TOP;
			// Set before getWidth/getHeight so the sizes read below cover the full screen.
			setFullScreenMode(true);
			resourceManager = ResourceManager.getInstance();
			this.dropMe = dropMe;
			
			screenWidth = getWidth();
			screenHeight = getHeight();
			screenMiddle = (int)(screenWidth / 2.0);

			shadeOffset = 1;
			int fontSize = DeviceAdapter.FONT_SIZE;

			deviceOffsetY = DeviceAdapter.TEXT_OFFSET_Y;
			canvasHeightExtension = DeviceAdapter.CANVAS_HEIGHT_EXTENSION;
			// HEADER_LEFT keeps the header left-aligned at x = 5. For HEADER_RIGHT and HEADER_CENTER,
			// setHeader computes headerX from the header text.
			if(DeviceAdapter.HEADER_ADJUSTMENT == DeviceAdapter.HEADER_LEFT) {
				headerX = 5;
			}
			else if(DeviceAdapter.HEADER_ADJUSTMENT == DeviceAdapter.HEADER_RIGHT) {
				// The initial header coordinates will be updated when the 
				// header is set so nothing to do here
			}
			commandOffsetY = 25;
			// Screens shorter than 221 px place commands 20 px above the bottom instead of 25: for
			// 320 tall with an extension of 15, the command y is 320-25+10 = 305.
			if(screenHeight < 221) {
				commandOffsetY = 20;
			}
			leftCommandX = 5;
			leftCommandY = screenHeight - commandOffsetY + (int)(canvasHeightExtension / 1.5);
			rightCommandX = 0;
			rightCommandY = screenHeight - commandOffsetY + (int)(canvasHeightExtension / 1.5);

			//These are system fonts and should show up on all devices.
			bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
			italic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
			plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

			headerY = 2 + deviceOffsetY;
			// The rule goes 2 px below the bold font height, just under the header text.
			headerBarY = bold.getHeight() + 2;

			header = "";

			connectionYellow =  resourceManager.getImage("/resources/images/connectionYellow.png");
			connectionGreen =  resourceManager.getImage("/resources/images/connectionGreen.png");
			connectionRed =  resourceManager.getImage("/resources/images/connectionRed.png");
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// Measured from the right edge: an offset of -20 on a 240-wide screen puts the icon at x =
		// 220.
		connectivitySymX = screenWidth + DeviceAdapter.CONNECTIVITYSYMBOL_X;
		connectivitySymY = DeviceAdapter.CONNECTIVITYSYMBOL_Y;
		
		stateTrackerPlayerManagerConnectivity = 0;
		
		// No thread is started here; the first paint starts it.
		running = false;
	}
	
	/**
	 * This is where all canvases must set the header.
	 * @param header the header string.
	 */
	public void setHeader(String header) {
		// Needs bold and screenWidth, so it only works after the constructor has completed. For
		// HEADER_LEFT, x stays at 5.
		this.header = header;
		
		// The header needs to be adjusted if we center it or justify it to the 
		// right side of the screen.
		DeviceAdapter.getInstance();
		
		if(DeviceAdapter.HEADER_ADJUSTMENT == DeviceAdapter.HEADER_RIGHT) {
			// Right-aligned with a 5 px margin: 240 wide and a 60-px text gives 175.
			headerX = screenWidth - bold.stringWidth(header) - 5;
		}
		else if(DeviceAdapter.HEADER_ADJUSTMENT == DeviceAdapter.HEADER_CENTER) {
			int strWidth = bold.stringWidth(header);
			// Centred: (240/2) - (60/2) = 90.
			headerX = (screenWidth / 2) - (strWidth / 2);
		}		
	}
	
	/**
	 * Set the desired theme for this canvas.
	 */
	public void setTheme(DropMeTheme theme) {
		if(debug)
			DropMeLogger.getInstance().write(this.getClass(), "Setting DropMeBase theme", DropMeLogger.INFO);
		this.theme = theme;
		
		// Makes the next paint recreate the buffer and its Graphics before drawing with the new
		// colours.
		first = true;
		
		backgroundColor = theme.getBackgroundColor();
		shadeColor = theme.getShadeColor();
		foregroundColor = theme.getForegroundColor();
		
		repaint();
	}
	
	public String getCanvasName() {
		return canvasName;
	}
	
	/**
	 * Stop the thread.
	 */
	public void stop() {
		// Only clears the flag; the loop in run() sees it on its next check, after up to one 700
		// ms sleep.
		running = false;
		
		if(debug)
			DropMeLogger.getInstance().write(this.getClass(), 
					"Stopping repaint thread for " + getCanvasName(), DropMeLogger.INFO);
	}
	
	/**
	 * Start the thread.
	 */
	public void startThread() {
		try {
			// The guard stops repeated paint calls from starting more threads. A replaced thread
			// also exits, because run() checks that it is still repaintThread.
			if(!running) {
				if(debug)
					DropMeLogger.getInstance().write(this.getClass(), 
							"Starting repaint thread for " + getCanvasName(), DropMeLogger.INFO);
				running = true;
				repaintThread = new Thread(this);
				repaintThread.start();
			}	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Paints the initial backgound and header.
	 */
	public void paint(Graphics g) {
		//If started, this thread will repaint the screen every 700 millis.
		if(!running)
			startThread();
		
		try {
			if(debug)
				DropMeLogger.getInstance().write(this.getClass(), 
						"Repaint with base class for " + getCanvasName(), DropMeLogger.INFO);
			//First time the screen is painted, initialize the double buffer.
			if(first) {
				first = false;		
				buffer = Image.createImage(screenWidth, screenHeight + DeviceAdapter.CANVAS_HEIGHT_EXTENSION);
				doubleBuffer = buffer.getGraphics();
			}
	
			//Background color
			doubleBuffer.setColor(backgroundColor);
			doubleBuffer.fillRect(0, 0, screenWidth, screenHeight + DeviceAdapter.CANVAS_HEIGHT_EXTENSION);
	
			// The logo is fetched again on every paint, so a logo that becomes available later
			// still gets drawn.
			if(backDrop != null)
				backdropImageBuffer = backDrop.getLogo();
	
	   		// Centred on the nominal screen, e.g. a 200-px image on a 240-px screen gets x = 20.
	   		if (backdropImageBuffer != null)
	        	doubleBuffer.drawImage(backdropImageBuffer, (screenWidth - backdropImageBuffer.getWidth()) / 2,
	        			(screenHeight - backdropImageBuffer.getHeight()) / 2, anchor);
			
			if(!headerDisabled) {
				//Header
				doubleBuffer.setFont(bold);
				doubleBuffer.setColor(shadeColor);
				doubleBuffer.drawString(header, headerX + shadeOffset, headerY + shadeOffset, anchor);
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawString(header, headerX, headerY, anchor);
		
				//Header bar
				doubleBuffer.setColor(foregroundColor);
				doubleBuffer.drawLine(0, headerBarY, screenWidth, headerBarY);
				
				//Connectivity symbols
				Image symbol = getConnectivitySymbol();
				// A null symbol means no probe reported a state in the phase being shown.
				if(symbol != null)
					doubleBuffer.drawImage(symbol, connectivitySymX, connectivitySymY, anchor);
			}
		}
		catch (Exception e) {
			// Any failure while painting is logged and swallowed, so the subclass paint still runs
			// with whatever the buffer already holds.
			if(debug)
				DropMeLogger.getInstance().write(this.getClass(), 
					"Exception caught for " + getCanvasName(), DropMeLogger.INFO);
			e.printStackTrace();
		}
	}
	
	/**
	 * "error" gives 3, "bufferingStarted" and "started" give 2, "bufferingStopped" gives 1;
	 * anything else, including null, gives 0. The tracker is reset on the buffering states and
	 * advanced on "started".
	 */
	private int getPlayerManagerConnectivityStatus() {
		String status = dropMe.getPlayerManagerConnectivityStatus();
		if("error".equals(status)) 									//RED
			return 3;
		else if("bufferingStarted".equals(status)) {				//YELLOW
			stateTrackerPlayerManagerConnectivity = 0;
			return 2;
		}
		else if("started".equals(status)) {
			stateTrackerPlayerManagerConnectivity++;				//YELLOW
			return 2;
		}
		else if("bufferingStopped".equals(status)) {				//GREEN
			stateTrackerPlayerManagerConnectivity = 0;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Same mapping as the others, with "pending" as yellow and "done" as green, but with no
	 * tracker.
	 */
	private int getMediaInfoConnectivityStatus() {
		String status = dropMe.getMediaInfoManagerConnectivityStatus();
		if("error".equals(status)) 			//RED
			return 3;
		else if("pending".equals(status)) 	//YELLOW
			return 2;
		else if("done".equals(status)) 		//GREEN
			return 1;
		return 0;
	}
	
	/**
	 * This is the only probe that catches exceptions; a failing status call is reported as 0,
	 * which drops it from the icon choice.
	 */
	private int getPurchaseRequestConnectivityStatus() {
		try {
			String status = dropMe.getPurchaseManagerConnectivityStatus();
			if("error".equals(status)) { 								//RED
				stateTrackerPurchaseRequestConnectivity++;
				return 3;
			}
			else if("pending".equals(status)) {							//YELLOW
				stateTrackerPurchaseRequestConnectivity = 0;
				return 2;
			}
			else if("done".equals(status)) {							//GREEN
				stateTrackerPurchaseRequestConnectivity++;
				return 1;
			}
			return 0;
		}
		catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	private int getQuotationRequestConnectivityStatus() {
		String status = dropMe.getQuotationManagerConnectivityStatus();
		if("error".equals(status)) {			//RED
			stateTrackerQuotationRequestConnectivity++;
			return 3;
		}
		else if("pending".equals(status)) {		//YELLOW
			stateTrackerQuotationRequestConnectivity = 0;
			return 2;
		}
		else if("done".equals(status)) {			//GREEN
			stateTrackerQuotationRequestConnectivity++;
			return 1;
		}

		return 0;
	}
	
	private int getResolvingShopConnectivityStatus() {
		String status = dropMe.getResolvingShopConnectivityStatus();
		if("error".equals(status)) {			//RED
			stateTrackerResolvingShopConnectivity++;
			return 3;
		}
		else if("pending".equals(status)) {		//YELLOW
			stateTrackerResolvingShopConnectivity = 0;
			return 2;
		}
		else if("done".equals(status)) {			//GREEN
			stateTrackerResolvingShopConnectivity++;
			return 1;
		}
		return 0;
	}
	
	private int getServerSettingsConnectivityStatus() {
		// Read from a static ServerResourceManager method rather than from dropMe.
		String status = ServerResourceManager.getServerSettingsConnectivityStatus();
		if("error".equals(status)) { 
			stateTrackerServerSettingsConnectivity++;
			return 3;
		}
		else if("pending".equals(status)) { 
			stateTrackerServerSettingsConnectivity = 0;
			return 2;
		}
		else if("done".equals(status)) { 
			stateTrackerServerSettingsConnectivity++;
			return 1;
		}
		return 0;
	}
	
	private int getDownloadRecordsConnectivityStatus() {
		String status = dropMe.getDownloadRecordsConnectivityStatus();
		if("error".equals(status)) {			//RED
			stateTrackerDownloadRecordsConnectivity++;
			return 3;
		}
		else if("pending".equals(status)) {		//YELLOW
			stateTrackerDownloadRecordsConnectivity = 0;
			return 2;
		}
		else if("done".equals(status)) {			//GREEN
			stateTrackerDownloadRecordsConnectivity++;
			return 1;
		}
		return 0;
	}
	
	private Image getConnectivitySymbol() {
		// 4 is one above the highest real status, so any non-zero result replaces it; zeros are
		// ignored for both best and worst. Example: results 1, 0 and 3 give best 1 (green) and
		// worst 3 (red).
		int bestStatus = 4;
		int worstStatus = 0;
		
		int tmpStatus = getPlayerManagerConnectivityStatus();
		statusVector[0] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getMediaInfoConnectivityStatus();
		statusVector[1] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getQuotationRequestConnectivityStatus();
		statusVector[2] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getPurchaseRequestConnectivityStatus();
		statusVector[3] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getResolvingShopConnectivityStatus();
		statusVector[4] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getServerSettingsConnectivityStatus();
		statusVector[5] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		tmpStatus = getDownloadRecordsConnectivityStatus();
		statusVector[6] = tmpStatus;
		bestStatus = tmpStatus < bestStatus && tmpStatus > 0 ? tmpStatus : bestStatus;
		worstStatus = tmpStatus > worstStatus && tmpStatus > 0 ? tmpStatus : worstStatus;
		
		// Alternate between the best and the worst status on every repaint
		if((paintCounter % 2) == 0) { 
			switch(bestStatus) {
			case 0: return null;
			case 1: return connectionGreen;
			case 2: return connectionYellow; 
			case 3: return connectionRed; 
			}	
		}
		else if((paintCounter % 2) == 1) { 
			switch(worstStatus) {
			case 0: return null;
			case 1: return connectionGreen;
			case 2: return connectionYellow; 
			case 3: return connectionRed; 
			}	
		}
		// Reached when bestStatus is still 4 or a status outside 0..3 appears.
		return null;		
	}
	
	public void run() {
		// Set again in case the thread starts without going through startThread.
		running = true;
		
		// A thread that stop() or another screen ended, and that a new one replaced, ends as well
		while(running && repaintThread == Thread.currentThread()) {			
			try {
				// The current displayable and this canvas are compared by their toString text;
				// once another screen is shown, the loop stops so hidden canvases no longer
				// repaint.
				String currCanvas = Display.getDisplay(dropMe).getCurrent().toString();
				String thisCanvas = this.toString();
	
				if(debug)
					DropMeLogger.getInstance().write(this.getClass(),
							"Running repaint thread for " + getCanvasName() + "." +
							"\n\t --> Current displayable: [" + currCanvas + "]" +
							"\n\t --> this displayable:    [" + thisCanvas, DropMeLogger.INFO);
				
				if (currCanvas.equals(thisCanvas)) {
					
					paintCounter++;
					repaint();
					// The sleep after each repaint sets the 700 ms period; the parity change made
					// by the increment flips the connectivity icon on every tick.
					Thread.sleep(700);
				} 
				else
					running = false;
			}
			catch(InterruptedException ex) {
				// An interrupt ends the thread; the next paint starts a new one through
				// startThread.
				running = false;
				if(debug)
					DropMeLogger.getInstance().write(this.getClass(),
						"Repaint thread for " + getCanvasName() + " was interrupted", DropMeLogger.INFO);
				ex.printStackTrace();
			}
		}
		
		if(debug)
			DropMeLogger.getInstance().write(this.getClass(),
				"Repaint thread for " + getCanvasName() + " is stopped", DropMeLogger.INFO);
	}

}
