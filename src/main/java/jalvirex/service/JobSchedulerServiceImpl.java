/*
 * Exposes job scheduling as a service: run hands a job to the scheduler's queue and returns the id
 * of the session it creates, while cancel, get and getAll work from stored job sessions. The node
 * provider, session provider and scheduler are taken from the Factory once in the constructor and
 * shared by every call. Cancel resolves the session to the node recorded for it and sends the
 * cancel request to that node's address through a JobServiceClient, so both the session and its
 * node record must be found.
 */
package jalvirex.service;

import java.util.List;

import jalvirex.core.Factory;
import jalvirex.core.JobScheduler;
import jalvirex.core.JobSchedulerService;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.restful.client.JobServiceClient;

public class JobSchedulerServiceImpl implements JobSchedulerService
{
	/**
	 * {@link JobNodeInfo}提供者
	 */
	private JobNodeProvider	jobNodeProvider;
	
	/**
	 * {@link JobSessionInfo}提供者
	 */
	private JobSessionProvider	jobSessionProvider;
	
	/**
	 * 任务调度器
	 */
	private JobScheduler		jobScheduler;
	
	/**
	 * Constructor
	 * @param factory
	 * @throws JalvirexException
	 */
	public JobSchedulerServiceImpl(Factory factory) throws JalvirexException
	{
		this.jobNodeProvider = factory.getJobNodeProvider();
		this.jobSessionProvider = factory.getJobSessionProvider();
		this.jobScheduler = factory.getJobScheduler();
	}
	
	@Override
	public String run(JobInfo jobInfo) throws JalvirexException
	{
		if (jobInfo == null)
		{
			throw new IllegalArgumentException("the job info can not be null.");
		}
		// The id of the returned session is what callers later pass as jobId to cancel and get.
		JobSessionInfo jobSessionInfo = jobScheduler.queueJob(jobInfo);
		return jobSessionInfo.id;
	}
	
	@Override
	public void cancel(String jobId) throws JalvirexException
	{
		if (jobId == null)
		{
			throw new IllegalArgumentException("the job id can not be null.");
		}
		
		// An unknown id is reported as IllegalArgumentException, not JalvirexException.
		JobSessionInfo jobSessionInfo = jobSessionProvider.get(jobId);
		if (jobSessionInfo == null)
		{
			throw new IllegalArgumentException("the job id " + jobId + " not exist.");
		}
		
		// The session names the node that holds the job, so the cancel request goes to that node
		// instead of being handled locally.
		JobNodeInfo jobNodeInfo = jobNodeProvider.get(jobSessionInfo.jobNodeId);
		JobServiceClient client = new JobServiceClient(jobNodeInfo.address);
		
		client.cancel(jobId);
	}
	
	@Override
	public JobSessionInfo get(String jobId) throws JalvirexException
	{
		if (jobId == null)
		{
			throw new IllegalArgumentException("the job id can not be null.");
		}
		// The provider's result is returned unchanged; unlike cancel, an unknown id is not turned
		// into an exception here.
		return jobSessionProvider.get(jobId);
	}
	
	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException
	{
		return jobSessionProvider.getAll();
	}
	
}
