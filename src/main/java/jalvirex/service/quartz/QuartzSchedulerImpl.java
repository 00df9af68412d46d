/*
 * Wraps Quartz's default scheduler so that schedule plans can be registered and controlled.
 * schedule builds a QuartzJobImpl job and a cron trigger from a SchedulePlanningInfo, and the job
 * carries the plan id. pause, resume, remove and trigger look up the same job by the plan's job
 * key within one fixed group. Triggers fire only after start has been called. Except for stop,
 * every method turns a failure into a JalvirexException with its own code.
 */
package jalvirex.service.quartz;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.SchedulePlanningInfo;

/**
 * 任务调度类
 *
 */
public class QuartzSchedulerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzSchedulerImpl.class);

    private Scheduler scheduler;

    /**
     * Every job and trigger this class creates or addresses lives in this group. So the string
     * passed to pause, resume, remove or trigger must equal SchedulePlanningInfo.getJobKey() as it
     * was at schedule time.
     */
    private final String SCHEDULER_GROUP = "default";

    /**
     * Any failure to obtain Quartz's default scheduler reaches callers only as a JalvirexException.
     */
    public QuartzSchedulerImpl() throws JalvirexException {
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
        } catch (SchedulerException e) {
            LOGGER.error("build quartz instance failed.", e);
            throw new JalvirexException("build quartz instance failed.", e);
        }
    }

    /**
     * 开始调度器
     *
     * @throws JalvirexException
     */
    public void start() throws JalvirexException {
        try {
            // Jobs may be scheduled before this call, but none fires until the scheduler is
            // started.
            scheduler.start();
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.SCHEDULER_SERVICE_START_ERROR, e);
        }
    }

    /**
     * 停止调度器
     *
     * @throws JalvirexException
     */
    public void stop() throws JalvirexException {
        try {
            // Passing false does not wait for running jobs to finish, and any failure is only
            // logged, so stop never actually throws.
            scheduler.shutdown(false);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }

    /**
     * 调度计划
     *
     * @param schedulerInfo 任务信息
     * @throws JalvirexException
     */
    public void schedule(SchedulePlanningInfo schedulerInfo) throws JalvirexException {
        try {
            JobKey jobKey = new JobKey(schedulerInfo.getJobKey(), SCHEDULER_GROUP);
            // Because this throw is inside the try, the catch below rewraps it: callers get
            // SCHEDULER_JOB_ERROR with the EXIST_SCHEDULER_PLAN exception as its cause.
            if (scheduler.checkExists(jobKey)) {
                throw new JalvirexException(JalvirexExceptionCode.EXIST_SCHEDULER_PLAN);
            }

            // Quartz Job
            JobDataMap jobDataMap = new JobDataMap();
            // QuartzJobImpl.execute reads the id back under this exact key, so the two strings
            // must stay identical.
            jobDataMap.put("schedulePlanningId", schedulerInfo.id);
            // The job and its trigger get the same name and group, so each plan maps to one job
            // with one trigger.
            JobDetail jobDetail = JobBuilder.newJob(QuartzJobImpl.class).setJobData(jobDataMap)
                    .withIdentity(jobKey.getName(), SCHEDULER_GROUP).build();

            // Quartz Trigger
            TriggerBuilder<CronTrigger> builder = TriggerBuilder.newTrigger()
                    .withIdentity(jobKey.getName(), SCHEDULER_GROUP)
                    .withSchedule(CronScheduleBuilder.cronSchedule(schedulerInfo.cron))
                    ;
            // With no start time the trigger starts immediately; with an end time no firing
            // happens after it.
            if (schedulerInfo.startTime != null) {
                builder.startAt(schedulerInfo.startTime.getTime());
            }
            if (schedulerInfo.endTime != null) {
                builder.endAt(schedulerInfo.endTime.getTime());
            }
            CronTrigger cronTrigger = builder.build();


            // Quartz returns the first fire time and throws if the trigger could never fire, for
            // example when the end time comes before every cron match.
            Date fireTime = scheduler.scheduleJob(jobDetail, cronTrigger);
            LOGGER.info(schedulerInfo.getJobKey() + " first fire time:" + fireTime.toString());
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.SCHEDULER_JOB_ERROR, e);
        }
    }

    /**
     * 暂停调度
     * @param jobKey
     * @throws JalvirexException
     */
    public void pause(String jobKey) throws JalvirexException {
        try {
            scheduler.pauseJob(new JobKey(jobKey, SCHEDULER_GROUP));
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.PAUSE_JOB_ERROR, e);
        }
    }

    /**
     * 恢复调度
     * @param jobKey
     * @throws JalvirexException
     */
    public void resume(String jobKey) throws JalvirexException {
        try {
            scheduler.resumeJob(new JobKey(jobKey, SCHEDULER_GROUP));
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.RESUME_JOB_ERROR, e);
        }

    }

    /**
     * 移除调度
     * @param jobKey
     * @throws JalvirexException
     */
    public void remove(String jobKey) throws JalvirexException {
        try {
            // Deleting the job also removes its trigger. A key that matches no job is not reported
            // as an error here.
            scheduler.deleteJob(new JobKey(jobKey, SCHEDULER_GROUP));
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.REMOVE_JOB_ERROR, e);
        }
    }

    /**
     * 立即触发一次任务
     * @param jobKey
     * @throws JalvirexException
     */
    public void trigger(String jobKey) throws JalvirexException {
        try {
            // Fires the job once right away, apart from its cron schedule, with the same data map
            // and so the same plan id.
            scheduler.triggerJob(new JobKey(jobKey, SCHEDULER_GROUP));
        } catch (Exception e) {
            throw new JalvirexException(JalvirexExceptionCode.TRIGGER_JOB_ERROR, e);
        }
    }

}
