/*
 * Holds job nodes in a HashMap keyed by node id and, through the inherited observer, notifies
 * registered listeners after each add or remove.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirex.model.JobNodeInfo;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.event.ChangeEventObserverImpl;
import jalvirex.provider.event.ChangeTypes;

/**
 * 该类为调度节点内存实现
 */
public class JobNodeProviderTestImpl extends
		ChangeEventObserverImpl<JobNodeInfo> implements JobNodeProvider {
	private Map<String, JobNodeInfo> jobNodeMap;

	public JobNodeProviderTestImpl() {
		this.jobNodeMap = new HashMap<String, JobNodeInfo>();
	}

	@Override
	public void add(JobNodeInfo jobNode) {
		// A node with an existing id is replaced, and the event is still ADD, never UPDATE.
		jobNodeMap.put(jobNode.id, jobNode);
		this.fireChangedEvent(ChangeTypes.ADD, jobNode);
	}
	
	/**
	 * Behaves exactly like the one-argument add; isPersistent is not used.
	 */
	@Override
	public void add(JobNodeInfo jobNode, boolean isPersistent) {
		jobNodeMap.put(jobNode.id, jobNode);
		this.fireChangedEvent(ChangeTypes.ADD, jobNode);
	}

	@Override
	public void remove(String jobNodeId) {
		// Removing an absent id still fires REMOVE, with a null value.
		JobNodeInfo jobNode = jobNodeMap.get(jobNodeId);
		jobNodeMap.remove(jobNodeId);
		this.fireChangedEvent(ChangeTypes.REMOVE, jobNode);
	}

	@Override
	public JobNodeInfo get(String jobNodeId) {
		return jobNodeMap.get(jobNodeId);
	}

	@Override
	public boolean exist(String jobNodeId) {
		return jobNodeMap.containsKey(jobNodeId);
	}


	@Override
	public List<JobNodeInfo> getAll() {
		return new ArrayList<JobNodeInfo>(jobNodeMap.values());
	}
}
