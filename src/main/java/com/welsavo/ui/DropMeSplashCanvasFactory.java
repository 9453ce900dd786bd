package com.welsavo.ui;

import java.io.IOException;

/**
 * DropMeSplashCanvasFactory creates the splash canvas
 * matching the requested version.
 * 
 */
public class DropMeSplashCanvasFactory {
  /**
   * Standard splash, used for any unknown version.
   */
  public static final int STANDARD = 0;
  
  /**
   * Tele2 splash.
   */
  public static final int TELE2 = 1;
  
  /**
   * Telia splash.
   */
  public static final int TELIA = 2;
  

  /**
   * A1 Mobilkom splash.
   */
  public static final int A1MOBILKOM = 3;
  
  
  /**
   * Create splash canvas depending on the given version.
   *
   * @param dropMe DropMe object reference
   * @param version one of the splash version constants
   * 
   * @return Base class of canvas.
   * 
   * @throws IOException if some of the resources are unavailable.
   */
  public static DropMeBaseCanvas getSplash(DropMe dropMe, int version) throws IOException {    
    // Each known version maps to its own canvas. The constants are distinct, so the order of these
    // checks does not matter.
    if (version == TELE2) {
      return new DropMeTele2SplashCanvas(dropMe);
    }
    else if (version == A1MOBILKOM) {
      return new DropMeA1MobilkomSplashCanvas(dropMe);
    }
    else if (version == TELIA) {
      return new DropMeTeliaSplashCanvas(dropMe);
    }
    
    // STANDARD and every unmatched value, such as negative or new numbers, get the standard
    // splash.
    return new DropMeStandardSplashCanvas(dropMe);       
  }
}
