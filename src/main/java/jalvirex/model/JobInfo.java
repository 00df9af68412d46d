/*
 * Describes a job as a serializable set of fields: identity, cluster, type, parameters, resource
 * list, class, options and environment. The constructor starts the three collections empty so
 * callers can add to them at once. cloneJobInfo makes a shallow copy, and isParamsOverAll reports
 * the first missing required field through a CheckInfo.
 */
package jalvirex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirex.restful.model.CheckInfo;

public class JobInfo implements Serializable {

  private static final long serialVersionUID = -7166685591441915563L;

  public String id;

  public String name;

  public String desc;

  public String cluster;

  public String type;

  public Map<String, String> params;

  public List<String> jobResource;

  public String jobClass;

  public String jobOpts;

  public Map<String, String> jobEnvs;

  public JobInfo() {
    this.params = new HashMap<String, String>();
    this.jobResource = new ArrayList<String>();
    this.jobEnvs = new HashMap<String, String>();
  }

  /**
   * Only identity, cluster and type are printed, not params, resources, class, options or
   * environment.
   */
  @Override
  public String toString() {
    return "[JOB] id: " + this.id + ", name: " + this.name + ", desc: " + this.desc + ", cluster: " + this.cluster
        + ", type: " + this.type;
  }

  /**
   * The copy shares params, jobResource and jobEnvs with this instance, so adding to a map in one
   * also changes the other.
   */
  public JobInfo cloneJobInfo() {
    JobInfo jobInfo = new JobInfo();
    jobInfo.id = this.id;
    jobInfo.name = this.name;
    jobInfo.desc = this.desc;
    jobInfo.cluster = this.cluster;
    jobInfo.type = this.type;
    jobInfo.params = this.params;
    jobInfo.jobResource = this.jobResource;
    jobInfo.jobClass = this.jobClass;
    jobInfo.jobOpts = this.jobOpts;
    jobInfo.jobEnvs = this.jobEnvs;
    return jobInfo;
  }

  /**
   * Only name and cluster are required. When both are empty only the name message is set, because
   * name is tested first.
   */
  public static CheckInfo isParamsOverAll(JobInfo jobInfo) {
    CheckInfo resulTipInfo = new CheckInfo();
    if (!isNullOrEmpty(jobInfo.name) 
        && !isNullOrEmpty(jobInfo.cluster)) {
      resulTipInfo.ok = true;
    } else {
      resulTipInfo.ok = false;
      if (isNullOrEmpty(jobInfo.name)) {
        resulTipInfo.msg = "name is required.";
      } else if (isNullOrEmpty(jobInfo.cluster)) {
        resulTipInfo.msg = "cluster is required.";
      } 
    }
    return resulTipInfo;
  }

  public static boolean isNullOrEmpty(String input) {
    if (input == null || input.length() == 0) {
      return true;
    } else {
      return false;
    }
  }
}
