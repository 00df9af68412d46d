/*
 * Describes a plan that starts a job on a Quartz cron schedule. It holds the plan's own identity,
 * cluster, status and time window, an optional time key with its step sizes, and the job settings
 * that mirror JobInfo. Validation is split in two: isParamsOverAll checks required fields only,
 * while isCronStringValid checks cron syntax separately.
 */
package jalvirex.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import jalvirex.restful.model.CheckInfo;
import jalvirex.util.DateTimeUtil;

public class SchedulePlanningInfo {

	public String id;

	public String name;

	public String desc;
	
	public String cluster;

	// the String formatted with Quartz notations
	public String cron;

	public String status;

	public Calendar startTime;

	public Calendar endTime;

	/**
	 * Counts as present only when non-null and non-empty, and then isParamsOverAll also requires
	 * timeStep.
	 */
	public String timeKey;

	public String waitTimeKey;

	// the increment or decrement value and time unit, consists of two parts,
	// value and unit. This field only
	// make sense when the timeKey is not null
	public String timeStep;

	public String deferTimeStep;

	// job configuration fields
	public String jobName;

	public String jobType;

	public Map<String, String> params;

	public List<String> jobResource;

	public String jobClass;

	public String jobOpts;

	public Map<String, String> jobEnvs;
	
	@Override
	public String toString() {
      return "[SCHEDULE_PLANNING] id: " + this.id + ", name: " + this.name + ", desc: " + this.desc + ", cluster: "
          + this.cluster + ", cron: " + this.cron + ", status: " + this.status + ", jobName: " + this.jobName
          + ", jobType: " + this.jobType + ", startTime: "
          + (this.startTime != null ? DateTimeUtil.toTimeString(this.startTime) : "null") + ", endTime: "
          + (this.endTime != null ? DateTimeUtil.toTimeString(this.endTime) : "null") + ", timeKey: " + this.timeKey
          + ", waitTimeKey: " + this.waitTimeKey + ", timeStep: " + this.timeStep + ", deferTimeStep: " + this.deferTimeStep;
    }

	/**
	 * Kept out of JSON output. Joins the plan and job names, so "daily" and "report" give
	 * "daily_report", and a null name becomes "null".
	 */
	@JsonIgnore
	public String getJobKey() {
		return this.name + "_" + this.jobName;
	}

	@JsonIgnore
	public boolean haveTimeKey() {
		if (this.timeKey != null && !this.timeKey.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A bad expression makes the CronExpression constructor throw ParseException, which gives
	 * false. The final fire time is computed and then ignored. Exceptions other than
	 * ParseException are not caught and pass to the caller.
	 */
	public static boolean isCronStringValid(String cron) {
		boolean ret = false;
		try {
			CronExpression cExpression = new CronExpression(cron);
			cExpression.getFinalFireTime();
			ret = true;
		} catch (ParseException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Required fields are tested in the order name, cluster, cron, jobName, then timeStep when a
	 * time key is set, and the message names the first failing one. The cron string and the
	 * timeStep format are only checked for being non-empty here.
	 */
	public static CheckInfo isParamsOverAll(SchedulePlanningInfo spinfo) {
	  CheckInfo resulTipInfo = new CheckInfo();
      if (!isNullOrEmpty(spinfo.name) 
          && !isNullOrEmpty(spinfo.cluster)
          && !isNullOrEmpty(spinfo.cron)
          && !isNullOrEmpty(spinfo.jobName)
          && !(spinfo.haveTimeKey() && isNullOrEmpty(spinfo.timeStep))) {
        resulTipInfo.ok = true;
      } else {
        resulTipInfo.ok = false;
        if (isNullOrEmpty(spinfo.name)) {
          resulTipInfo.msg = "name is required.";
        } else if (isNullOrEmpty(spinfo.cluster)) {
          resulTipInfo.msg = "cluster is required.";
        } else if(isNullOrEmpty(spinfo.cron)) {
          resulTipInfo.msg = "cron string is required.";
        } else if(isNullOrEmpty(spinfo.jobName)) {
          resulTipInfo.msg = "jobName is required.";
        } else if(spinfo.haveTimeKey() && isNullOrEmpty(spinfo.timeStep)) {
          resulTipInfo.msg = "with time key job timeStep is required.";
        }
      }
      return resulTipInfo;
	}
	
	/**
	 * A length of at most zero can only be zero, so this means null or empty.
	 */
	public static boolean isNullOrEmpty(String input) {
      if(input == null || input.length() <= 0) {
        return true;
      } else {
        return false;
      }
    }

}
