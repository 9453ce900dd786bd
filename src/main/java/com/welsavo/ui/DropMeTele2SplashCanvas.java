/*
 * Draws a loading screen with the drop arrow near the top, a custom logo on a white rounded panel,
 * and a shadowed "powered by" caption placed above the logo. It also shows the client version in
 * the bottom-right corner and a progress bar fed by dropMe.getProgress(). The constructor loads
 * both images and computes every position once from the screen size, so paint only draws. Each
 * paint goes through doubleBuffer and ends by copying buffer onto the screen in one call.
 */
package com.welsavo.ui;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DropMeTele2SplashCanvas is the starting/loading screen of DropMe with the Tele2 logo
 * 
 */
public class DropMeTele2SplashCanvas extends DropMeBaseCanvas {
  private Image  dropArrow,
                 customLogo;
  private String poweredBy,
                 versionInfo; 

  private Font   uiFont;

  private int dropMeRelativeX,
              dropMeRelativeY,
              customRelativeX,
              customRelativeY,
              customWidth,
              customHeight,
              poweredByX,
              poweredByY;


  public DropMeTele2SplashCanvas(DropMe dropMe) throws IOException {
    super(dropMe, "Splash");
    super.headerDisabled = true;
    if (super.debug) {     
      DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
    
    this.dropArrow =  ResourceManager.getInstance().getImage("/resources/images/drop.png");    
    this.customLogo = ResourceManager.getInstance().getImage("/resources/images/tele2_logo.png");    

    // The font is fetched once because its stringWidth is needed here to center the caption, and
    // paint sets the same font again.
    uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    this.poweredBy = " powered by";


    this.versionInfo = "Vers. " + ResourceManager.getInstance().getSetting("clientVersion");
    
    final int dropMeWidth = this.dropArrow.getWidth();
    this.customWidth = this.customLogo.getWidth();
    this.customHeight = this.customLogo.getHeight();
    
    // Vertical positions are fractions of the screen height. On a 208-pixel tall screen the arrow
    // sits at 10, the caption at 109 and the logo at 130, so the caption lands above the logo.
    this.dropMeRelativeY = (int) (super.screenHeight / 20.0);
    // Horizontal centering subtracts half the item width from the screen middle. A 176-pixel wide
    // screen and a 60-pixel logo give x 58.
    this.dropMeRelativeX = (int) ((super.screenWidth / 2.0) - (dropMeWidth / 2.0));
    this.customRelativeY = (int) (super.screenHeight / 1.6);
    this.customRelativeX = (int) ((super.screenWidth / 2.0) - (this.customWidth / 2.0));
    // Unlike the other x values, this one truncates the half-screen first and then subtracts an
    // integer half-width. An odd text width therefore loses half a pixel.
    this.poweredByX = (int) (super.screenWidth / 2.0) - (uiFont.stringWidth(this.poweredBy) / 2);
    this.poweredByY = (int) (super.screenHeight / 1.9);
    
  }
  

  public void paint(Graphics g) {
    super.paint(g);
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
    }

    super.doubleBuffer.drawImage(this.dropArrow, this.dropMeRelativeX, this.dropMeRelativeY, super.anchor);
    // fill a white rounded rectangle behind the custom logo
    super.doubleBuffer.setColor(0xFFFFFF);
    // The white panel extends 3 pixels past the logo on each side, hence the -3 offsets and +6
    // sizes, with corners of arc 6.
    super.doubleBuffer.fillRoundRect(this.customRelativeX - 3, this.customRelativeY - 3, this.customWidth + 6, this.customHeight + 6, 6, 6);
    // draw the logo of the customer
    super.doubleBuffer.drawImage(this.customLogo, this.customRelativeX, this.customRelativeY, super.anchor);
    
    super.doubleBuffer.setFont(uiFont);        
    // Shadow copies of both strings are drawn first in shadeColor, offset by shadeOffset. The
    // foreground copies drawn next then cover all but the offset edge.
    super.doubleBuffer.setColor(super.shadeColor);    
    super.doubleBuffer.drawString(this.poweredBy, this.poweredByX + super.shadeOffset, this.poweredByY + super.shadeOffset, super.anchor);    
    // The version text is anchored by its bottom-right corner at the canvas size, so it stays in
    // the lower right corner whatever its width.
    super.doubleBuffer.drawString(this.versionInfo, this.getWidth() + super.shadeOffset, this.getHeight() + super.shadeOffset, Graphics.BOTTOM | Graphics.RIGHT);
    
    // foregroundColor stays set after the text, so the progress bar below is drawn in the same
    // color.
    super.doubleBuffer.setColor(super.foregroundColor);        
    super.doubleBuffer.drawString(this.poweredBy, this.poweredByX, this.poweredByY, super.anchor);
    super.doubleBuffer.drawString(this.versionInfo, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    
    
    // Fill width is a percentage of the 10-pixel-narrower inner span. A 176-pixel wide screen at
    // progress 50 gives (166 × 50) / 100 = 83. Progress 0 draws no fill and 100 fills all 166.
    int progressW = (int) ((super.screenWidth - 10) * super.dropMe.getProgress()) / 100;
      
    // Outline and fill share x 5 and a 4-pixel height, 25 pixels above the bottom plus
    // canvasHeightExtension, leaving a 5-pixel margin on each side.
    super.doubleBuffer.drawRect(5, super.screenHeight - 25 + super.canvasHeightExtension, super.screenWidth - 10, 4);
    super.doubleBuffer.fillRect(5, super.screenHeight - 25 + super.canvasHeightExtension, progressW, 4);
    
    // Only this call reaches the screen: everything above went through doubleBuffer, and buffer is
    // copied whole at the origin.
    g.drawImage(super.buffer, 0, 0, super.anchor);
  }
}
