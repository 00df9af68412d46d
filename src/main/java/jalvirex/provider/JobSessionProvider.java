package jalvirex.provider;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobSessionInfo;

/**
 * 作业即时状态数据持久化接口
 */
public interface JobSessionProvider {
	/**
	 * 添加作业即时状态
	 */
	void add(JobSessionInfo jobSessionInfo) throws JalvirexException;
	
	/**
	 * 修改作业即时状态
	 */
	void update(JobSessionInfo jobSessionInfo) throws JalvirexException;
	
	/**
	 *	删除作业即时状态
	 */
	void remove(String jobSessionId)  throws JalvirexException;

	/**
	 * 是否存在指定id的即时会话信息
	 */
	boolean exist(String jobSessionId) throws JalvirexException;
	
	/**
	 * 获得指定ID的作业即时状态
	 */
	JobSessionInfo get(String jobSessionId) throws JalvirexException;
	
	/**
	 * 获得所有的即时作业状态
	 */
	List<JobSessionInfo> getAll() throws JalvirexException;
}
