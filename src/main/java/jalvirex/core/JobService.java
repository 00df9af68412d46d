/*
 * Unlike JobSchedulerService.run, run here returns no id; cancel, get and clean each address a
 * session by its id, and getAll returns JobSessionInfo.
 */
package jalvirex.core;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;

/**
 * 作业服务（节点内部）
 */
public interface JobService {
	
	void run(JobInfo job) throws JalvirexException;
	
	void cancel(String sessionId) throws JalvirexException;
	
	JobSessionInfo get(String sessionId) throws JalvirexException;
	
	List<JobSessionInfo> getAll() throws JalvirexException;
	
	void clean(String sessionId) throws JalvirexException;
	
}
