/*
 * Quartz runs this job each time a trigger scheduled by QuartzSchedulerImpl fires, and it needs
 * the public no-argument constructor for that. The constructor takes the JobScheduler from
 * TestFactory when Config is in test mode, and otherwise from DefaultFactory. execute reads the
 * plan id that QuartzSchedulerImpl.schedule put in the job's data map under "schedulePlanningId"
 * and hands it to that scheduler's queue.
 */
package jalvirex.service.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.DefaultFactory;
import jalvirex.TestFactory;
import jalvirex.core.Factory;
import jalvirex.core.JobScheduler;
import jalvirex.exception.JalvirexException;
import jalvirex.util.Config;

/**
 * Quartz 任务接口实现类
 * @see org.quartz.Job
 *
 */
public class QuartzJobImpl implements Job {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzJobImpl.class);

    private JobScheduler jobScheduler;

    public QuartzJobImpl() throws JalvirexException {
        Factory factory;
        if (Config.getInstance().isTestMode()) {
            factory = TestFactory.getInstance();
        } else {
            factory = DefaultFactory.getInstance();
        }
        this.jobScheduler = factory.getJobScheduler();
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // 从quartz上下文中获取调度计划的id
            String schedulePlanningId = context.getJobDetail().getJobDataMap().getString("schedulePlanningId");
            LOGGER.info("new task schedulePlanningId:" + schedulePlanningId);

            // 通过jobScheduler将任务放入队列中
            jobScheduler.queueJob(schedulePlanningId);
        } catch (Exception e) {
            // Every failure is logged and swallowed, so Quartz never receives a
            // JobExecutionException and this firing is not retried.
            LOGGER.error("execute job error.", e);
        }
    }
}
