/*
 * Defines the two status strings a schedule plan can hold.
 */
package jalvirex.model;

public interface SchedulePlanningStatus {

  public static final String NORMAL = "normal";

  public static final String PAUSED = "paused";

}
