/*
 * Client-facing session operations: run takes a JobInfo and returns a String, while get and cancel
 * take a session id and getAll returns JobSessionInfo.
 */
package jalvirex.core;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;

/**
 * 作业调度服务（客户端对外服务）
 */
public interface JobSchedulerService {
	
	String run(JobInfo job) throws JalvirexException;
	
	JobSessionInfo get(String sessionId) throws JalvirexException;
	
	List<JobSessionInfo> getAll() throws JalvirexException;
	
	void cancel(String sessionId) throws JalvirexException;
	
}
