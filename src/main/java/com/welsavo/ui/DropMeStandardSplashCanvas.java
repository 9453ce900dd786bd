package com.welsavo.ui;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DropMeStandardSplashCanvas is the starting/loading screen of DropMe
 * 
 */
public class DropMeStandardSplashCanvas extends DropMeBaseCanvas {
  private Image  dropArrow;
  private String testVersion;
  private String versionInfo;
  private int dropMeRelativeX;
  private int dropMeRelativeY;
  private int testVersionX;
  private int testVersionY;

  
  /**
   * Constructor.
   *
   * @param dropMe DropMe object reference
   * 
   * @throws IOException if some of the resources are unavailable.
   */
  public DropMeStandardSplashCanvas(DropMe dropMe) throws IOException {
    super(dropMe, "Splash");    

    if (this.debug) {     
      DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
    
    // The arrow image has to be loaded here because its width is read below for centring.
    this.dropArrow =  ResourceManager.getInstance().getImage("/resources/images/drop.png");
        
    this.versionInfo = "Vers. " + ResourceManager.getInstance().getSetting("clientVersion");
    
    final int dropMeWidth = this.dropArrow.getWidth();
    
    // The arrow sits one twentieth down the screen and is centred horizontally. On a 176x208
    // screen with a 40 px wide image, Y = 10 and X = 88 - 20 = 68.
    this.dropMeRelativeY = (int) (this.screenHeight / 20.0);
    this.dropMeRelativeX = (int) ((this.screenWidth / 2.0) - (dropMeWidth / 2.0));
    this.testVersionY = (int) (this.screenHeight / 1.9);
  }
  

  /**
   * This method is repeatedly called to paint the canvas as a response to various events.
   *
   * @param g Graphics context in which to paint
   */
  public void paint(Graphics g) {
    super.paint(g);
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
    }   
    
    // The whole screen is cleared first so nothing from an earlier frame shows around the arrow.
    g.setColor(this.backgroundColor);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    g.drawImage(this.dropArrow, this.dropMeRelativeX, this.dropMeRelativeY, this.anchor);
    
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));                
    
        
    g.setColor(this.shadeColor);    
    // The shadow copy is drawn first, shifted by shadeOffset, so the foreground copy drawn next
    // covers it. The bottom-right anchor keeps the text flush with the lower right corner whatever
    // its width. Like the arrow, it is drawn straight on the screen.
    g.drawString(this.versionInfo, this.getWidth() + this.shadeOffset, this.getHeight() + this.shadeOffset, Graphics.BOTTOM | Graphics.RIGHT);
    
    g.setColor(this.foregroundColor);    
    g.drawString(this.versionInfo, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);    
  }

}
