/*
 * Extends a JobInfo with the life cycle of one run. It adds a status string from JobStatus,
 * progress, submit, start and end times, the node that ran it, and the schedule plan that made it,
 * if any.
 */
package jalvirex.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;

import jalvirex.util.DateTimeUtil;

public class JobSessionInfo extends JobInfo {

  private static final long serialVersionUID = 4644155986913510952L;

  // life cycle related
  public String status;

  public float progress;

  public Calendar submitTime;

  public Calendar startTime;

  public Calendar endTime;

  public String jobNodeId;

  public String schedulePlanningId;

  /**
   * Times that are still unset print as "null" instead of failing, and the JobInfo fields follow
   * at the end.
   */
  @Override
  public String toString() {
    return "[JOB_SESSION] status: " + this.status + ", submitTime: "
        + (this.submitTime != null ? DateTimeUtil.toTimeString(this.submitTime) : "null") + ", startTime: "
        + (this.startTime != null ? DateTimeUtil.toTimeString(this.startTime) : "null") + ", endTime: "
        + (this.endTime != null ? DateTimeUtil.toTimeString(this.endTime) : "null") + ", jobNodeId: " + this.jobNodeId
        + ", schedulePlanningId: "+this.schedulePlanningId+", " + super.toString();
  }

  /**
   * Kept out of JSON output. A null or empty plan id means the session was not started by a
   * schedule plan.
   */
  @JsonIgnore
  public boolean isSchedulePlanningJob() {
    if (this.schedulePlanningId == null || this.schedulePlanningId.equals("")) {
      return false;
    } else {
      return true;
    }
  }
}
