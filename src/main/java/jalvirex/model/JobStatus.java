/*
 * Defines the status strings stored in a job session. The test service sets COMPLETED on run and
 * CANCELED on cancel. These are plain strings, so they must be compared with equals.
 */
package jalvirex.model;

public interface JobStatus {

  public static final String PENDING = "pending";

  public static final String WAITING_OTHER_JOBS = "waiting_other_jobs";

  public static final String WAITING_RESOURCE = "waiting_resource";

  public static final String FAILED_RETRYING = "failed_retrying";

  public static final String SUBMITTED = "submitted";

  public static final String RUNNING = "running";

  public static final String FAILED = "failed";

  public static final String CANCELED = "canceled";

  public static final String COMPLETED = "completed";

}
