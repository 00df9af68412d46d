package jalvirex.provider;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobSessionInfo;

/**
 * 作业执行历史数据持久化接口
 */
public interface JobExecuteHistoryProvider {
	/**
	 * 添加历史信息
	 */
	void add(JobSessionInfo jobSessionInfo) throws JalvirexException;

	/**
	 * 获得指定ID的历史信息
	 */
	JobSessionInfo get(String jobSessionId) throws JalvirexException;

	/**
	 * 获得最多指定条数的历史信息
	 */
	List<JobSessionInfo> getTop(int topNums) throws JalvirexException;

	/**
	 * 获得所有历史信息
	 */
	List<JobSessionInfo> getAll() throws JalvirexException;
}
