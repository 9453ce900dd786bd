/*
 * Draws a loading screen with the drop arrow near the top, a custom logo on a white rounded panel,
 * a shadowed "powered by" caption above it and a progress bar from dropMe.getProgress(). It shows
 * no version text. The constructor loads the images and fixes every position from the screen size
 * once. Paint draws through doubleBuffer and finishes by copying buffer onto the screen.
 */
package com.welsavo.ui;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DropMeTeliaSplashCanvas is the starting/loading screen of DropMe with the Telia logo
 * 
 */
public class DropMeTeliaSplashCanvas extends DropMeBaseCanvas {
  private Image  dropArrow,
                 customLogo;
  private String poweredBy;

  private Font   uiFont;

  private int dropMeRelativeX,
              dropMeRelativeY,
              customRelativeX,
              customRelativeY,
              customWidth,
              customHeight,
              poweredByX,
              poweredByY;


  public DropMeTeliaSplashCanvas(DropMe dropMe) throws IOException {
    super(dropMe, "Splash");
    super.headerDisabled = true;
    if (super.debug) {     
      DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
    
    this.dropArrow =  ResourceManager.getInstance().getImage("/resources/images/drop.png");
    this.customLogo = ResourceManager.getInstance().getImage("/resources/images/telia_logo.gif");

    uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    this.poweredBy = "powered by";
    // The caption width is measured with the same bold small font that paint sets, so the
    // centering matches what is drawn.
    final int poweredByWidth = uiFont.stringWidth(this.poweredBy);
    
    final int dropMeWidth = this.dropArrow.getWidth();
    this.customWidth = this.customLogo.getWidth();
    this.customHeight = this.customLogo.getHeight();
    
    this.dropMeRelativeY = (int) (super.screenHeight / 20.0);
    this.dropMeRelativeX = (int) ((super.screenWidth / 2.0) - (dropMeWidth / 2.0));
    // On a 208-pixel tall screen the logo top is at 130 and the caption at 109, about 21 pixels
    // above it, with the arrow at 10.
    this.customRelativeY = (int) (super.screenHeight / 1.6);
    this.customRelativeX = (int) ((super.screenWidth / 2.0) - (customWidth / 2.0));
    this.poweredByY = (int) (super.screenHeight / 1.9);
    // Centering uses double division and then truncates. A 176-pixel screen and a 57-pixel caption
    // give (int)(88 - 28.5) = 59.
    this.poweredByX = (int) ((super.screenWidth / 2.0) - (poweredByWidth / 2.0));
  }
  

  public void paint(Graphics g) {
    super.paint(g);
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
    }   

    super.doubleBuffer.drawImage(this.dropArrow, this.dropMeRelativeX, this.dropMeRelativeY, super.anchor);
    // fill a white rounded rectangle behind the custom logo
    super.doubleBuffer.setColor(0xFFFFFF);
    // The panel leaves a 3-pixel white margin around the logo on every side, with corners of arc
    // 6.
    super.doubleBuffer.fillRoundRect(this.customRelativeX - 3, this.customRelativeY - 3, this.customWidth + 6, this.customHeight + 6, 6, 6);
    // draw the logo of the customer
    super.doubleBuffer.drawImage(this.customLogo, this.customRelativeX, this.customRelativeY, super.anchor);
    
    super.doubleBuffer.setFont(uiFont);        
    // The shadow copy goes first, shifted by shadeOffset, so the foreground copy drawn next covers
    // it at the base position.
    super.doubleBuffer.setColor(super.shadeColor);    
    super.doubleBuffer.drawString(this.poweredBy, this.poweredByX + super.shadeOffset, this.poweredByY + super.shadeOffset, super.anchor);    
    
    super.doubleBuffer.setColor(super.foregroundColor);        
    super.doubleBuffer.drawString(this.poweredBy, this.poweredByX, this.poweredByY, super.anchor);
    // On a 176-pixel screen, progress 25 gives 166 × 25 / 100 = 41 pixels of fill after integer
    // truncation.
    int progressW = (int) ((super.screenWidth - 10) * super.dropMe.getProgress()) / 100;
      
    // The bar is drawn in foregroundColor, still set from the caption. It sits 5 pixels in from
    // each side and 25 above the bottom plus canvasHeightExtension.
    super.doubleBuffer.drawRect(5, super.screenHeight - 25 + super.canvasHeightExtension, super.screenWidth - 10, 4);
    super.doubleBuffer.fillRect(5, super.screenHeight - 25 + super.canvasHeightExtension, progressW, 4);
    
    // The finished frame reaches the screen only here, as buffer copied at the origin.
    g.drawImage(super.buffer, 0, 0, super.anchor);    
    
  }
}
