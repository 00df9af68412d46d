/*
 * Queues work either from a JobInfo, returning its JobSessionInfo, or from a session id alone.
 */
package jalvirex.core;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;

/**
 * 作业调度计划接口
 */
public interface JobScheduler {
	
	JobSessionInfo queueJob(JobInfo job) throws JalvirexException;
	
	void queueJob(String sessionId) throws JalvirexException;

}
