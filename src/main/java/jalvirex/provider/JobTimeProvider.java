package jalvirex.provider;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobTimeInfo;

/**
 * 作业过期时间数据持久化接口
 */
public interface JobTimeProvider {
	/**
	 * 添加过期时间
	 */
	void add(JobTimeInfo jobTime) throws JalvirexException;

	/**
	 * 获得指定ID过期时间
	 */
	JobTimeInfo get(String jobTimeId) throws JalvirexException;

	/**
	 * 获得所有的过期时间
	 */
	List<JobTimeInfo> getAll() throws JalvirexException;

	/**
	 * 更新过期时间
	 */
	void update(JobTimeInfo jobTime)throws JalvirexException;
	
	/**
	 * 是否存在指定过期时间记录
	 */
	boolean exist(String jobTimeId) throws JalvirexException;
	
	/**
	 * 删除指定过期时间记录
	 */
	void remove(String jobTimeId) throws JalvirexException;
}
