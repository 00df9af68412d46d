/*
 * Defines role names as plain string constants.
 */
package jalvirex.model;

public interface Roles {

  public static final String ALL = "all";

  public static final String STANDARD = "standard";

  public static final String RESOURCE_ONLY = "resource";

  public static final String SCHEDULER_ONLY = "scheduler";

  public static final String JOB_ONLY = "job";

}
