/*
 * Background loop that reconciles the shared job session store with the executors on this node. It
 * receives the live executor map and takes the session provider from the factory. It identifies
 * the node by the key of a JobNodeInfo built from configuration. On every pass it pushes local
 * status changes to the store. It also marks as FAILED any session the store lists as RUNNING on
 * this node that no local executor reports.
 */
package jalvirex.jobservice;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobNodeTypes;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;
import jalvirex.provider.JobSessionProvider;
import jalvirex.util.Config;

public class JobNodeSessionUpdateThread extends Thread {
	private static final Logger LOGGER = LoggerFactory.getLogger(JobNodeSessionUpdateThread.class);
	/**
	 * Interval between passes, read once from configuration when the thread is constructed.
	 */
	private final long UPDATE_PERIOD_IN_MILLISECONDS = Config.getInstance().getJobSessionUpdateInterval();
	private JobSessionProvider jobSessionProvider;
	private Map<String, JobExecutor> jobManager;
	private JobNodeInfo jobNodeInfo;

	public JobNodeSessionUpdateThread(Map<String, JobExecutor> jobManager, Factory factory) throws JalvirexException {
		this.jobManager = jobManager;
		this.jobSessionProvider = factory.getJobSessionProvider();
		jobNodeInfo = new JobNodeInfo();
		jobNodeInfo.type = JobNodeTypes.STANDARD;
		jobNodeInfo.name = Config.getInstance().getJobNodeName();
		jobNodeInfo.desc = Config.getInstance().getJobNodeDesc();
		jobNodeInfo.cluster = Config.getInstance().getJobNodeCluster();
		jobNodeInfo.address = Config.getInstance().getJobRESTfulUrl();
		try {
			// The node id matched against stored sessions comes from getKey(), whose
			// URISyntaxException becomes an IllegalArgumentException.
			jobNodeInfo.id = jobNodeInfo.getKey();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("job node address invalid: " + jobNodeInfo.address, e);
		}
	}

	@Override
	public void run() {
		// Sleeps before each pass, so the first refresh comes one interval after start; exceptions
		// are logged and the loop continues without ever exiting.
		while (true) {
			try {
				Thread.sleep(UPDATE_PERIOD_IN_MILLISECONDS);
				refreshJobNodeSessionStatus();
			} catch (Exception e) {
				LOGGER.error("refresh job node session status error.", e);
			}
		}
	}

	/**
	 * For example, if the store lists sessions A and B as RUNNING on this node and only A's
	 * executor is in the map, A's local status is written to the store when it differs ignoring
	 * case, and B is set to FAILED. Local sessions absent from the store are skipped.
	 */
	private void refreshJobNodeSessionStatus() throws JalvirexException {
		Set<String> exceptJobSessionIds = getJobSessionIdsByJobNode(jobNodeInfo.id);
		List<JobSessionInfo> jobSessionInfos = new ArrayList<JobSessionInfo>();
		for (Map.Entry<String, JobExecutor> jobExecutor : jobManager.entrySet()) {
			jobSessionInfos.add(jobExecutor.getValue().getJobSessionInfo());
		}
		for (JobSessionInfo sessionInfo : jobSessionInfos) {
			exceptJobSessionIds.remove(sessionInfo.id);
			JobSessionInfo cachedSessionInfo = jobSessionProvider.get(sessionInfo.id);
			if (cachedSessionInfo != null) {
				if (sessionInfo.status != null && !sessionInfo.status.equalsIgnoreCase(cachedSessionInfo.status)) {
					cachedSessionInfo.status = sessionInfo.status;
					jobSessionProvider.update(cachedSessionInfo);
				}
			}
		}
		if (exceptJobSessionIds.size() > 0) {
			for (String jobSessionId : exceptJobSessionIds) {
				JobSessionInfo jobSessionInfo = jobSessionProvider.get(jobSessionId);
				if (null != jobSessionInfo && JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status)) {
					LOGGER.error("detected a disappear job session from job node: " + jobNodeInfo + ", job session: " + jobSessionInfo
							+ ", set to failed status.");
					jobSessionInfo.status = JobStatus.FAILED;
					jobSessionProvider.update(jobSessionInfo);
				}
			}
		}
	}

	/**
	 * Keeps ids of stored sessions whose node id and RUNNING status both match, compared ignoring
	 * case.
	 */
	private Set<String> getJobSessionIdsByJobNode(String jobNodeId) throws JalvirexException {
		Set<String> sessionIds = new HashSet<String>();
		List<JobSessionInfo> allJobSessionInfos = jobSessionProvider.getAll();
		for (JobSessionInfo jobSessionInfo : allJobSessionInfos) {
			if (jobNodeId.equalsIgnoreCase(jobSessionInfo.jobNodeId)
					&& JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status)) {
				sessionIds.add(jobSessionInfo.id);
			}
		}
		return sessionIds;
	}
}
