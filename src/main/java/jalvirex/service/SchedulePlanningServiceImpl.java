/*
 * Manages schedule plans kept in a SchedulePlanningProvider and mirrors each one as a Quartz job
 * through QuartzSchedulerImpl, addressed by the plan's job key. start starts the scheduler and
 * then registers every stored plan. create and update store the plan and register it; pause and
 * resume change the stored status and the Quartz state together, so the stored status decides how
 * a plan comes back after a restart. remove deletes a plan from both places, and trigger fires its
 * job on demand.
 */
package jalvirex.service;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.core.SchedulePlanningService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.model.SchedulePlanningStatus;
import jalvirex.provider.SchedulePlanningProvider;
import jalvirex.service.quartz.QuartzSchedulerImpl;

public class SchedulePlanningServiceImpl implements SchedulePlanningService
{
	/**
	 * 调度计划信息提供者
	 */
	private SchedulePlanningProvider	schedulePlanningProvider;
	
	/**
	 * quartz 接口
	 */
	private QuartzSchedulerImpl				quartzSchedulerImpl;
	
	/**
	 * schedule状态集合
	 */
	public static final Set<String> schedulerStatusSet = new ConcurrentSkipListSet<String>();
	

	/**
	 * LOG
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulePlanningServiceImpl.class);
	
	/**
	 * Constructor
	 * @param factory
	 * @throws JalvirexException
	 */
	public SchedulePlanningServiceImpl(Factory factory) throws JalvirexException
	{
		this.schedulePlanningProvider = factory.getSchedulePlanningProvider();
		// The Quartz wrapper is created here rather than taken from the factory, so each service
		// instance holds its own.
		this.quartzSchedulerImpl = new QuartzSchedulerImpl();
	}
	
	/**
	 * 启动调度服务
	 */
	public void start() throws JalvirexException
	{
		try
		{
			// The scheduler is started before plans are recovered; a failure in starting it or in
			// loading the plans surfaces as SCHEDULER_SERVICE_START_ERROR.
			quartzSchedulerImpl.start();
			recoverSchedulerPlans();
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.SCHEDULER_SERVICE_START_ERROR, e);
		}
	}
	
	/**
	 * 重新获取调度计划并启动
	 * @throws JalvirexException
	 */
	private void recoverSchedulerPlans() throws JalvirexException {
		List<SchedulePlanningInfo> schedulePlanningInfos = schedulePlanningProvider.getAll();
		for (SchedulePlanningInfo schedulePlanningInfo:schedulePlanningInfos){
			// Every plan is registered with Quartz on startup, a paused one paused, so resume and
			// trigger find its job. A plan that cannot be scheduled is logged and skipped, so the
			// others are still registered.
			try {
				schedule(schedulePlanningInfo);
			} catch (JalvirexException e) {
				LOGGER.error("recover schedule planning failed: " + schedulePlanningInfo, e);
			}
		}
		
	}

	/**
	 * 停止调度服务
	 */
	public void stop() throws JalvirexException
	{
		// Only the Quartz side is stopped; the stored plans remain in the provider and are
		// registered again by the next start.
		quartzSchedulerImpl.stop();
	}
	
	@Override
	public String create(SchedulePlanningInfo schedulePlanningInfo) throws JalvirexException
	{
		if (schedulePlanningInfo == null)
		{
			throw new IllegalArgumentException("schedule planning can not be null.");
		}
		
		LOGGER.info("create schedule planning: " +schedulePlanningInfo );
		// Any id the caller set is overwritten with a fresh random UUID, which is also the value
		// returned.
		schedulePlanningInfo.id = UUID.randomUUID().toString();
		
		// A missing or empty status defaults to normal; otherwise only normal or paused, compared
		// ignoring case, is accepted, so "PAUSED" passes and is stored with its case as given.
		if (schedulePlanningInfo.status == null || schedulePlanningInfo.status.equals("")){
			schedulePlanningInfo.status = SchedulePlanningStatus.NORMAL;
		} else if (!SchedulePlanningStatus.NORMAL.equalsIgnoreCase(schedulePlanningInfo.status) && !SchedulePlanningStatus.PAUSED.equalsIgnoreCase(schedulePlanningInfo.status)){
			throw new JalvirexException("invalid schedule planning status: " + schedulePlanningInfo.status);
		}
		
		//对job进行检查
		if (schedulePlanningInfo.haveTimeKey() && schedulePlanningInfo.params != null){
			// When haveTimeKey is true, a params map holding any of these four '$' names is
			// rejected; a null params map skips the check.
			if (schedulePlanningInfo.params.containsKey("$startTime")){
				throw new IllegalArgumentException("with time key job can not contain '$startTime' param.");
			}
			if (schedulePlanningInfo.params.containsKey("$endTime")){
				throw new IllegalArgumentException("with time key job can not contain '$endTime' param.");
			}
			if (schedulePlanningInfo.params.containsKey("$settledTime")){
				throw new IllegalArgumentException("with time key job can not contain '$settledTime' param.");
			}
			if (schedulePlanningInfo.params.containsKey("$schedulePlanningId")){
				throw new IllegalArgumentException("with time key job can not contain '$schedulePlanningId' param.");
			}
			
		}
		
		// The plan is stored before Quartz sees it, so if scheduling then throws, the stored plan
		// remains and recoverSchedulerPlans tries it again at the next start.
		schedulePlanningProvider.add(schedulePlanningInfo);
		schedule(schedulePlanningInfo);
		
		return schedulePlanningInfo.id;
		
	}
	
	/**
	 * Hands the plan to Quartz, paused when its status is paused.
	 */
	private void schedule(SchedulePlanningInfo schedulePlanningInfo) throws JalvirexException
	{
		quartzSchedulerImpl.schedule(schedulePlanningInfo);
		// The status is compared ignoring case, matching the check in create.
		if (SchedulePlanningStatus.PAUSED.equalsIgnoreCase(schedulePlanningInfo.status)){
			quartzSchedulerImpl.pause(schedulePlanningInfo.getJobKey());
		}
	}
	
	@Override
	public SchedulePlanningInfo get(String schedulePlanningId) throws JalvirexException
	{
		if (schedulePlanningId == null)
		{
			throw new IllegalArgumentException("schedule planning id can not be null.");
		}
		// The provider's result is returned unchanged; an unknown id is not turned into an
		// exception here, unlike in pause, resume, remove and trigger.
		return schedulePlanningProvider.get(schedulePlanningId);
	}
	
	@Override
	public List<SchedulePlanningInfo> getAll() throws JalvirexException
	{
		return schedulePlanningProvider.getAll();
	}
	
	@Override
	public void update(SchedulePlanningInfo schedulePlanningInfo) throws JalvirexException
	{
		if (schedulePlanningInfo == null)
		{
			throw new IllegalArgumentException("schedule planning can not be null.");
		}
		// The stored plan is looked up by the incoming plan's id, so the caller must send the id
		// that create returned.
		SchedulePlanningInfo oldPlanningInfo = schedulePlanningProvider.get(schedulePlanningInfo.id);
		if (oldPlanningInfo == null){
			throw new JalvirexException("schedule planning '" + schedulePlanningInfo.id+ "' not exist.");
		}
		
		LOGGER.info("update schedule planning: " +schedulePlanningInfo );
		
		// The job is removed under the old plan's key before the new plan is scheduled, in case
		// the key changes. The status is not validated here, unlike in create. If the new plan
		// cannot be scheduled, the old one, which stays stored, is scheduled again.
		quartzSchedulerImpl.remove(oldPlanningInfo.getJobKey());
		try {
			schedule(schedulePlanningInfo);
		} catch (JalvirexException e) {
			schedule(oldPlanningInfo);
			throw e;
		}
		schedulePlanningProvider.update(schedulePlanningInfo);
	}
	
	@Override
	public void pause(String schedulePlanningId) throws JalvirexException
	{
		if (schedulePlanningId == null)
		{
			throw new IllegalArgumentException("schedule planning id can not be null.");
		}
		
		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider.get(schedulePlanningId);
		if (schedulePlanningInfo == null){
			throw new JalvirexException("schedule planning '" + schedulePlanningId+ "' not exist.");
		}
		
		LOGGER.info("pause schedule planning: " +schedulePlanningInfo );
		
		// The paused status is stored as well as applied in Quartz, so recoverSchedulerPlans
		// registers this plan paused after a restart.
		schedulePlanningInfo.status = SchedulePlanningStatus.PAUSED;
		// The fetched object is changed and written back, so every field other than status keeps
		// its stored value.
		schedulePlanningProvider.update(schedulePlanningInfo);
		quartzSchedulerImpl.pause(schedulePlanningInfo.getJobKey());
	}
	
	@Override
	public void resume(String schedulePlanningId) throws JalvirexException
	{
		if (schedulePlanningId == null)
		{
			throw new IllegalArgumentException("schedule planning id can not be null.");
		}
		
		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider.get(schedulePlanningId);
		if (schedulePlanningInfo == null){
			throw new JalvirexException("schedule planning '" + schedulePlanningId+ "' not exist.");
		}
		
		LOGGER.info("resume schedule planning: " +schedulePlanningInfo );
		
		// Storing "normal" makes recoverSchedulerPlans register this plan active on restart.
		schedulePlanningInfo.status = SchedulePlanningStatus.NORMAL;
		schedulePlanningProvider.update(schedulePlanningInfo);
		quartzSchedulerImpl.resume(schedulePlanningInfo.getJobKey());
	}
	
	@Override
	public void remove(String schedulePlanningId) throws JalvirexException
	{
		if (schedulePlanningId == null)
		{
			throw new IllegalArgumentException("schedule planning id can not be null.");
		}
		
		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider.get(schedulePlanningId);
		if (schedulePlanningInfo == null){
			throw new JalvirexException("schedule planning '" + schedulePlanningId+ "' not exist.");
		}
		
		LOGGER.info("remove schedule planning: " +schedulePlanningInfo );
		
		// The job key comes from the plan fetched above, because the plan is no longer in the
		// store once this line runs.
		schedulePlanningProvider.remove(schedulePlanningId);
		quartzSchedulerImpl.remove(schedulePlanningInfo.getJobKey());
	
	}
	
	@Override
	public void trigger(String schedulePlanningId) throws JalvirexException
	{
		if (schedulePlanningId == null)
		{
			throw new IllegalArgumentException("schedule planning id can not be null.");
		}
		
		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider.get(schedulePlanningId);
		if (schedulePlanningInfo == null){
			throw new JalvirexException("schedule planning '" + schedulePlanningId+ "' not exist.");
		}
		
		LOGGER.info("trigger schedule planning: " +schedulePlanningInfo );
		
		// The stored status is not consulted here; only the job key is passed to Quartz.
		quartzSchedulerImpl.trigger(schedulePlanningInfo.getJobKey());
		
	}
	
}
