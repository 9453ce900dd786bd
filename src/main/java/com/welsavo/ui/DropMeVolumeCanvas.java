/*
 * Shows a volume screen with a centered volume image, a header carrying the current percentage and
 * a "back" label on the right. Up and down, pressed or held, step the volume by 5 through dropMe,
 * and the right bar key returns to the player canvas. Each paint rebuilds the header from
 * dropMe.getVolume() and draws through doubleBuffer before copying buffer to the screen.
 */
package com.welsavo.ui;

import com.welsavo.device.DeviceAdapter;
import com.welsavo.util.logging.DropMeLogger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DropMeVolumeCanvas shows the current volume and lets the user
 * change it with the up and down keys.
 * 
 */
public class DropMeVolumeCanvas extends DropMeBaseCanvas {
  private boolean transactionTiming = false;
  private Image volumeLogo;
  private int logoY,
              logoHeight,
              logoMiddleOffset,
              headerBarY;
  
  public DropMeVolumeCanvas(DropMe dropMe, String canvasName) throws IOException {
    super(dropMe, canvasName); 

    if (this.debug) {     
      DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
            
    // The header starts empty; paint replaces it on each pass with the labelled volume.
    this.header =  "";
    double logoImageFactor = 11.0;
    
    // Screens shorter than 221 pixels use a divisor of 8 instead of 11. For example, 208 / 8 gives
    // a logoY of 26, while 320 / 11 gives 29.
    if (super.screenHeight < 221) {
      logoImageFactor = 8.0;
      this.volumeLogo =  resourceManager.getImage("/resources/images/volumeLogo.png");
    }
    else {
      this.volumeLogo =  resourceManager.getImage("/resources/images/volumeLogo.png");
    }
    
    this.logoY = (int) (super.screenHeight / logoImageFactor);
    
    this.headerBarY = 23;    
    
  }  
  
  public void setHeader(String header) {
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Setting header ("+header+")", DropMeLogger.INFO);
    }
    
    // The stored header gets dropMe.getTimes() appended, while the base class receives the text
    // without it; the repaint then asks for a new paint.
    this.header = header + dropMe.getTimes();
    super.setHeader(header);
    this.repaint();
  }

  public void setTheme(DropMeTheme theme) {
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Setting theme", DropMeLogger.INFO);
    }
    
    super.setTheme(theme);
  }
  
  private void handleVolume(int delta) {
    // The signed step goes to dropMe.setVolume as given, and the screen later shows whatever
    // dropMe.getVolume() returns.
    dropMe.setVolume(delta);
    int volume = dropMe.getVolume();
    if (volume < 0) {
      volume = 0;
    }
    else if (volume > 100) {
      volume = 100;
    }
  }
  
  public void keyRepeated(int key) {    
    // This runs while a key is held, so holding up or down keeps stepping the volume by 5 on each
    // repeat event.
    final int action = this.getGameAction(key);     
   
    switch (action) { 
      case Canvas.UP: // volume up
        this.handleVolume(5);
        this.repaint();
        break;
      case Canvas.DOWN: // volume down
        this.handleVolume(-5);
        this.repaint();
        break;              
    } 
    this.repaint();
  }
    
  protected void keyPressed(int keyCode) {     
    int padKey = this.getGameAction(keyCode);
    
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Key pressed ("+padKey+")", DropMeLogger.INFO);
    }
    
    // getGameAction yields 0 for keys with no game action; a back key of that kind keeps its raw
    // code in padKey.
    if (padKey == 0 && keyCode == DeviceAdapter.BACK) padKey = keyCode;
    
    // The right bar is checked on the raw key code before the game-action switch. It returns at
    // once to the player canvas, so that key never changes the volume.
    if (keyCode == DeviceAdapter.RIGHT_BAR) {
      if (this.debug) {
        DropMeLogger.getInstance().write(this.getClass(), "Right bar pressed", DropMeLogger.INFO);
      }
        
      dropMe.showPlayerCanvas();
      return;
    } 
    
    // Only UP and DOWN act here; any other key passes through without effect.
    switch (padKey) {      
      case Canvas.UP: 
        if (this.debug) {
          DropMeLogger.getInstance().write(this.getClass(), "Up pressed", DropMeLogger.INFO);
        }
        
        this.handleVolume(5);       
        this.repaint();
        break;
        
      case Canvas.DOWN:     
        if (this.debug) {
          DropMeLogger.getInstance().write(this.getClass(), "Down pressed", DropMeLogger.INFO);
        }
        
        this.handleVolume(-5);             
        this.repaint();
        break;      
    }
  }
  
  public void paint(Graphics g) {   
    super.paint(g);
    if (this.debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Painting canvas", DropMeLogger.INFO);
    }
        
    // Rebuilding the header on every paint keeps the shown percentage in step with dropMe after
    // each key press.
    this.setHeader(resourceManager.getLabel("volume") + ": " + dropMe.getVolume() + "%");
    
    this.doubleBuffer.drawImage(volumeLogo, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        
    this.doubleBuffer.setColor(this.shadeColor);
    // The back label is right-aligned with a 5-pixel margin by subtracting its bold width. On a
    // 176-pixel screen, a 30-pixel label starts at 141.
    final int labelOffset = this.bold.stringWidth(this.resourceManager.getLabel("back"));
    this.doubleBuffer.drawString(this.resourceManager.getLabel("back"), this.screenWidth - labelOffset + this.shadeOffset - 5, this.rightCommandY + this.shadeOffset, this.anchor);    
        
    this.doubleBuffer.setColor(this.foregroundColor);
    this.doubleBuffer.drawString(this.resourceManager.getLabel("back"), this.screenWidth - labelOffset-5, this.rightCommandY, this.anchor); 
        
    g.drawImage(this.buffer, 0, 0, this.anchor);
  }   
}
