package jalvirex.provider;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobNodeInfo;
import jalvirex.provider.event.ChangeEventObserver;

/**
 * 作业节点数据持久化接口
 */
public interface JobNodeProvider extends ChangeEventObserver<JobNodeInfo> {
	/**
	 * 添加作业节点
	 */
	void add(JobNodeInfo jobNode) throws JalvirexException;
	
	/**
	 * 添加作业节点
	 */
	void add(JobNodeInfo jobNode,boolean isPersistent) throws JalvirexException;

	/**
	 * 删除作业节点
	 */
	void remove(String jobNodeId) throws JalvirexException;

	/**
	 * 获得指定ID的作业节点
	 */
	JobNodeInfo get(String jobNodeId) throws JalvirexException;
	
	/**
	 * 是否存在
	 */
	boolean exist(String jobNodeId) throws JalvirexException;

	/**
	 * 获得所有的作业节点
	 */
	List<JobNodeInfo> getAll() throws JalvirexException;
}
