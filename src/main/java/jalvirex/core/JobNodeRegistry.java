/*
 * Contract for job nodes: register returns a String that deregister and get accept as nodeId, and
 * getAll returns a list of JobNodeInfo.
 */
package jalvirex.core;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobNodeInfo;

/**
 * 作业节点注册服务
 */
public interface JobNodeRegistry {
	
	String register(JobNodeInfo node) throws JalvirexException;
	
	void deregister(String nodeId) throws JalvirexException;
	
	JobNodeInfo get(String nodeId) throws JalvirexException;
	
	List<JobNodeInfo> getAll() throws JalvirexException;

}
