/*
 * Exposes only reads of execution history as JobSessionInfo: one entry by session id, getTop with
 * an int count, or all.
 */
package jalvirex.core;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobSessionInfo;

/**
 * 作业执行日志服务
 */
public interface JogExecuteHistoryService {
	
	JobSessionInfo get(String sessionId) throws JalvirexException;
	
	List<JobSessionInfo> getTop(int count) throws JalvirexException;

	List<JobSessionInfo> getAll() throws JalvirexException;
	
}
