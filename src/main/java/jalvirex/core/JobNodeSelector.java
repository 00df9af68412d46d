/*
 * Picks one JobNodeInfo for a given JobInfo, reporting failure as JalvirexException.
 */
package jalvirex.core;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;

/**
 * 选择作业节点
 */
public interface JobNodeSelector {
	
	JobNodeInfo select(JobInfo job) throws JalvirexException;

}
