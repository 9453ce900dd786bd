/*
 * Tracks a selected index and a visible window over a list of listSize entries, running from start
 * up to but not including stop. Every assignment sets stop to start + viewportSize. The
 * constructor treats -1 as 0 and places the window at the selection. scroll then moves one entry
 * at a time, wrapping at both ends.
 */
package com.welsavo.ui;

public class ScrollableListHandler {

  private int listSize,
              selectedIndex,
              start,
              stop,              
              viewportSize;  
    
  public static final int FORWARD = 1;
  public static final int BACK = -1;
  public static final int CENTER = 0;
  
  public ScrollableListHandler(int listSize, int viewportSize, int selectedIndex) {
    this.listSize = listSize;
    this.viewportSize = viewportSize;
    this.selectedIndex = selectedIndex;
    
    // -1 is taken as index 0, so a list with no prior selection starts at the top.
    if (this.selectedIndex == -1) {
      this.selectedIndex = 0;
    }
    
    center();
  }
  
  public int getSelectedIndex() {
    return this.selectedIndex;
  }
  
  public int getStart() {
    return this.start;
  }
  
  public int getStop() {
    return this.stop;
  }
  
  private void center() {
    this.start = this.selectedIndex;    
    this.stop = this.start + this.viewportSize;        
    
    // A selection past the end resets to the top. A window running past the end is pulled back to
    // end at listSize, keeping the selection. For example, listSize 10, viewport 4 and selected 8
    // give start 6, stop 10 and selected 8.
    if (this.selectedIndex > this.listSize) {
      
      this.start = 0;      
      this.selectedIndex = 0;
      this.stop = this.start + this.viewportSize;        
    }
    else if (this.stop > this.listSize) {
      this.start = this.listSize - this.viewportSize;
      this.stop = this.start + this.viewportSize;      
    }
  }
  
  /**
   * Any direction other than BACK or FORWARD, CENTER included, leaves the state unchanged.
   */
  public void scroll(int direction) {
    
    // scroll back
    if (direction == BACK) {
      this.selectedIndex--;
      
      // Stepping back from 0 wraps to the last entry with the window at the end. listSize 10 and
      // viewport 4 give start 6, stop 10 and selected 9.
      if (this.selectedIndex < 0) {
        this.start = this.listSize - this.viewportSize;
        this.stop = this.start + this.viewportSize;        
        this.selectedIndex = this.listSize - 1;
      }
      else if (this.selectedIndex < this.start) {
        // Moving above the window slides it up by one, so the selection becomes its first row.
        this.start--;
        this.stop = this.start + this.viewportSize;
      }
    }
    
    if (direction == FORWARD) {
      this.selectedIndex++;
      
            
      // Stepping onto stop, which is exclusive, slides the window down by one, so the selection
      // becomes its last row.
      if (this.selectedIndex == this.stop) {        
        this.start++;
        this.stop = this.start + this.viewportSize;
      }
      
      // Passing the last entry wraps to the top with selected 0, start 0 and stop viewportSize,
      // replacing any slide just made.
      if (this.selectedIndex == this.listSize) {        
        this.start = 0;
        this.stop = this.start + this.viewportSize;        
        this.selectedIndex = 0;
      }
    }    
  }
}
