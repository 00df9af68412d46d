/*
 * Picks a job node for a job by cycling through the nodes registered for the job's cluster. Nodes
 * are grouped in a map keyed by lower-cased cluster name, built at construction and rebuilt from
 * the provider on every node change event, which also resets each cluster's position. select is
 * synchronized, so concurrent callers advance a cluster's counter one at a time.
 */
package jalvirex.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import jalvirex.core.Factory;
import jalvirex.core.JobNodeSelector;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.event.ChangeEventListener;
import jalvirex.provider.event.ChangeTypes;

public class RoundRobinJobNodeSelector implements JobNodeSelector {
	/**
	 * Per-cluster rotation state: the cluster's nodes in provider order and the index last handed
	 * out.
	 */
	class JobNodeAllocInfo {
		public List<JobNodeInfo> jobNodes = new ArrayList<JobNodeInfo>();
		public int nextIndex = 0;
	}

	private JobNodeProvider jobNodeProvider;
	private Map<String, JobNodeAllocInfo> jobNodeAllocMap;

	private Logger LOGGER = Logger.getLogger(RoundRobinJobNodeSelector.class);

	public RoundRobinJobNodeSelector(Factory factory) throws JalvirexException {
		this.jobNodeProvider = factory.getJobNodeProvider();
		this.jobNodeAllocMap = rebuildJobNodeAllocMap();
		this.jobNodeProvider.addOnChangedEventListener(new ChangeEventListener<JobNodeInfo>() {
			@Override
			public void onChanged(ChangeTypes type, JobNodeInfo jobNode) {
				LOGGER.info("job node provider changed: " + type + ", job node: " + jobNode
						+ ", now rebuild job node allocation maps.");
				try {
					// The whole map is replaced rather than edited; a failed rebuild keeps the
					// previous map.
					jobNodeAllocMap = rebuildJobNodeAllocMap();
				} catch (JalvirexException e) {
					LOGGER.error("rebuild job node allocation map failed.", e);
				}
			}
		});
	}

	private Map<String, JobNodeAllocInfo> rebuildJobNodeAllocMap() throws JalvirexException {
		Map<String, JobNodeAllocInfo> newJobNodeAllocMap = new HashMap<String, JobNodeAllocInfo>();
		List<JobNodeInfo> allJobNodes = this.jobNodeProvider.getAll();
		for (JobNodeInfo jobNode : allJobNodes) {
			// Cluster names are lower-cased here and in select, so lookup ignores case; a node
			// with a null cluster makes toLowerCase throw a NullPointerException, which escapes
			// the rebuild.
			if (!newJobNodeAllocMap.containsKey(jobNode.cluster.toLowerCase())) {
				newJobNodeAllocMap.put(jobNode.cluster.toLowerCase(), new JobNodeAllocInfo());
			}
			newJobNodeAllocMap.get(jobNode.cluster.toLowerCase()).jobNodes.add(jobNode);
		}
		return newJobNodeAllocMap;
	}

	@Override
	public synchronized JobNodeInfo select(JobInfo jobInfo) throws JalvirexException {
		if (jobInfo.cluster == null || jobInfo.cluster.isEmpty()) {
			throw new IllegalArgumentException("cluster is null or empty.");
		}
		JobNodeAllocInfo jobNodeAlloc = this.jobNodeAllocMap.get(jobInfo.cluster.toLowerCase());
		// A cluster with no registered node has no map entry and yields a JalvirexException with
		// code 410.
		if (jobNodeAlloc == null) {
			throw new JalvirexException(JalvirexExceptionCode.NOT_AVAILABLE_JOB_NODE, new Exception("not available job node for cluster: " + jobInfo.cluster));
		}

		// The index is incremented before use, so the first pick after a rebuild is index 1: with
		// three nodes the picks run 1, 2, 0, 1 and so on, and with one node the index wraps to 0
		// every time.
		if (++jobNodeAlloc.nextIndex >= jobNodeAlloc.jobNodes.size()) {
			jobNodeAlloc.nextIndex = 0;
		}
		JobNodeInfo selectedJobNode = jobNodeAlloc.jobNodes.get(jobNodeAlloc.nextIndex);
		return selectedJobNode;
	}
}
