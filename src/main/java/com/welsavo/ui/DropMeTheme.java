/*
 * Holds one named color scheme: an id, a display name, and foreground, background and shade colors
 * as int values. All of these are fixed at construction and read back through getters.
 */
package com.welsavo.ui;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

/**
 * DropMeTheme represents a color scheme
 *
 */

public class DropMeTheme {
  private String id;
  private String name;
  private int foregroundColor;
  private int backgroundColor;
  private int shadeColor;
  
  public DropMeTheme(String id, String name, int foregroundColor, int backgroundColor, int shadeColor) {
    // The debug setting is read fresh on each construction and compared ignoring case, so "TRUE"
    // also enables logging. A missing setting leaves logging off.
    final boolean debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
    if (debug) {
      DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
    }
    
    this.name = name;
    this.id = id;
    this.backgroundColor = backgroundColor;
    this.shadeColor = shadeColor;
    this.foregroundColor = foregroundColor;    
  }
  
  public String getId() {
    return this.id;
  }
  
  public String getName() {
    return this.name;
  }
  
  public int getForegroundColor() {
    return this.foregroundColor;
  }
  
  public int getBackgroundColor() {
    return this.backgroundColor;
  }
  
  public int getShadeColor() {
    return this.shadeColor;
  }
}
