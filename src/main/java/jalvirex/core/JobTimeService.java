/*
 * All operations are keyed by job id: add and update take a Calendar next time, get and getAll
 * return JobTimeInfo, and remove needs only the id.
 */
package jalvirex.core;

import java.util.Calendar;
import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobTimeInfo;

/**
 * 提供作业执行计划服务，时间管理中心
 */
public interface JobTimeService {
	
	void add(String jobId, Calendar nextTime) throws JalvirexException;

	JobTimeInfo get(String jobId) throws JalvirexException;
	
	List<JobTimeInfo> getAll() throws JalvirexException;
	
	void update(String jobId, Calendar nextTime) throws JalvirexException;
	
	void remove(String jobId) throws JalvirexException;

}
