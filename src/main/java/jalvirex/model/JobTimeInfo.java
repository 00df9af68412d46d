/*
 * Holds a time under a key, plus the moment the pair was created.
 */
package jalvirex.model;

import java.util.Calendar;

public class JobTimeInfo {

  private String key;

  private Calendar time;
  
  private Calendar lastChanged;
  
  /**
   * Leaves key, time and lastChanged all null.
   */
  public JobTimeInfo() {
    
  }

  /**
   * lastChanged is set only here. setTime does not update it, so callers that change the time must
   * call setLastChanged themselves.
   */
  public JobTimeInfo(String key, Calendar time) {
    this.key = key;
    this.time = time;
    this.lastChanged = Calendar.getInstance();
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Calendar getTime() {
    return time;
  }

  public void setTime(Calendar time) {
    this.time = time;
  }

  public Calendar getLastChanged() {
    return lastChanged;
  }

  public void setLastChanged(Calendar lastChanged) {
    this.lastChanged = lastChanged;
  }

}
