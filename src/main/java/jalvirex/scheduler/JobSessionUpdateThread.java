/*
 * Runs a background loop that keeps cached job session states in line with the job nodes that run
 * them, and marks sessions FAILED when their node is gone. Each pass first polls every
 * self-managed node for its sessions and copies changed statuses into the session cache, then
 * fails submitted or running sessions whose node id is no longer registered. A listener on the
 * node provider treats a node removal the same way as a failed poll: that node's unfinished
 * sessions are failed and the node is deregistered. Providers come from the test or the default
 * factory, chosen by Config.
 */
package jalvirex.scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.DefaultFactory;
import jalvirex.TestFactory;
import jalvirex.core.Factory;
import jalvirex.core.SchedulePlanningService;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobNodeTypes;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.event.ChangeEventListener;
import jalvirex.provider.event.ChangeTypes;
import jalvirex.restful.client.JobServiceClient;
import jalvirex.util.Config;

public class JobSessionUpdateThread extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobSessionUpdateThread.class);

	/**
	 * Pause between passes in milliseconds, read from Config when the thread object is created.
	 */
	private final long UPDATE_PERIOD_IN_MILLISECONDS = Config.getInstance().getJobSessionUpdateInterval();

	private JobSessionProvider jobSessionProvider;
	private JobNodeProvider jobNodeProvider;

	public JobSessionUpdateThread(SchedulePlanningService schedulerService) throws JalvirexException {
		Factory factory;
		if (Config.getInstance().isTestMode()) {
			factory = TestFactory.getInstance();
		} else {
			factory = DefaultFactory.getInstance();
		}

		this.jobSessionProvider = factory.getJobSessionProvider();
		this.jobNodeProvider = factory.getJobNodeProvider();
		this.jobNodeProvider.addOnChangedEventListener(new ChangeEventListener<JobNodeInfo>() {
			@Override
			public void onChanged(ChangeTypes type, JobNodeInfo jobNodeInfo) {
				// Any change type other than REMOVE is ignored.
				if (type == ChangeTypes.REMOVE) {
					try {
						LOGGER.error(
								"detect the job node " + jobNodeInfo + " lost, now deregister this node and reset running job.");
						processFailedJobNodeSessions(jobNodeInfo.id);
					} catch (JalvirexException e) {
						LOGGER.error("process failed job node session error.", e);
					}
				}
			}
		});
	}

	@Override
	public void run() {
		// The outer loop keeps the thread alive after any other exception. An exception skips the
		// sleep, so the next pass starts at once. An interrupt ends the thread.
		while (true) {
			try {
				while (true) {
					// Running the self-managed refresh first means a node deregistered after a
					// failed poll is already absent from the id set the standard refresh builds in
					// the same pass.
					this.refreshSelfManagedJobSessionStatus();
					this.refreshStandardJobSessionStatus();
					Thread.sleep(UPDATE_PERIOD_IN_MILLISECONDS);
				}
			} catch (InterruptedException e) {
				LOGGER.info("job session update thread stopped.");
				return;
			} catch (Exception e) {
				LOGGER.error("refresh self managerd job session thread error.", e);
			}
		}
	}

	private void refreshSelfManagedJobSessionStatus() throws JalvirexException {
		List<JobNodeInfo> allJobNodes = jobNodeProvider.getAll();
		for (JobNodeInfo jobNodeInfo : allJobNodes) {
			if (jobNodeInfo.type.equalsIgnoreCase(JobNodeTypes.SELF_MANAGED)) {
				try {
					// Starts as the node's cached RUNNING session ids; each id the node reports is
					// removed, so what remains are sessions the node no longer knows. For example,
					// with A and B cached as running and the node reporting only A, B is left over
					// and set FAILED below.
					Set<String> exceptJobSessionIds = getJobSessionIdsByJobNode(jobNodeInfo.id);
					List<JobSessionInfo> jobSessions = getJobSessionsByJobNode(jobNodeInfo);
					// A null reply removes nothing, so every cached running session of this node
					// ends up failed.
					if (jobSessions != null) {
						for (JobSessionInfo sessionInfo : jobSessions) {
							exceptJobSessionIds.remove(sessionInfo.id);
							JobSessionInfo cachedSessionInfo = jobSessionProvider.get(sessionInfo.id);
							// A session the node reports but the cache lacks is only logged, not
							// added.
							if (cachedSessionInfo == null) {
								LOGGER.warn("got a not exist job session " + sessionInfo.id + " from job node " + jobNodeInfo.id
										+ " " + jobNodeInfo.name + " " + jobNodeInfo.address);
							} else if (!sessionInfo.status.equalsIgnoreCase(cachedSessionInfo.status)) {
								// refresh status of job session cache
								cachedSessionInfo.status = sessionInfo.status;
								jobSessionProvider.update(cachedSessionInfo);
							}
						}
					}
					if (exceptJobSessionIds.size() > 0) {
						for (String jobSessionId : exceptJobSessionIds) {
							JobSessionInfo jobSessionInfo = jobSessionProvider.get(jobSessionId);
							// Only left-over sessions still present in the cache and still RUNNING
							// are failed.
							if (jobSessionInfo != null && JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status)) {
								LOGGER.error(
										"detected a disappear job session from job node: " + jobNodeInfo + ", job session: " + jobSessionInfo
												+ ", set to failed status.");
								jobSessionInfo.status = JobStatus.FAILED;
								jobSessionProvider.update(jobSessionInfo);
							}
						}
					}
				} catch (Exception e) {
					// Any error for this node, an unreachable node included, counts as node loss;
					// the other nodes are still checked in this pass unless
					// processFailedJobNodeSessions itself throws.
					LOGGER.error("detect the job node " + jobNodeInfo + " lost, now deregister this node and reset running job.", e);
					processFailedJobNodeSessions(jobNodeInfo.id);
				}
			}
		}
	}

	private void refreshStandardJobSessionStatus() throws JalvirexException {
		Set<String> jobNodeIdSet = new HashSet<>();
		List<JobNodeInfo> allJobNodes = jobNodeProvider.getAll();
		for (JobNodeInfo jobNodeInfo : allJobNodes) {
			jobNodeIdSet.add(jobNodeInfo.id);
		}
		List<JobSessionInfo> allJobSessionInfos = jobSessionProvider.getAll();
		for (JobSessionInfo jobSessionInfo : allJobSessionInfos) {
			// Applies to sessions of every node type: a non-blank node id missing from the current
			// node list, with status SUBMITTED or RUNNING, turns the session FAILED. Sessions
			// without a node id are left alone.
			if (jobSessionInfo.jobNodeId != null && !jobSessionInfo.jobNodeId.equals("") && !jobNodeIdSet.contains(jobSessionInfo.jobNodeId)
					&& (JobStatus.SUBMITTED.equalsIgnoreCase(jobSessionInfo.status) || JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status))) {
				jobSessionInfo.status = JobStatus.FAILED;
				jobSessionProvider.update(jobSessionInfo);
			}
		}

	}

	private void processFailedJobNodeSessions(String jobNodeId) throws JalvirexException {
		List<JobSessionInfo> allJobSessions = jobSessionProvider.getAll();

		// set failed status to all failed job node's session which is not
		// completed or canceled.
		for (JobSessionInfo jobSessionInfo : allJobSessions) {
			// Node ids compare ignoring case, and a session with a null node id never matches.
			// Every status except COMPLETED and CANCELED, FAILED included, is written back as
			// FAILED.
			if (jobNodeId.equalsIgnoreCase(jobSessionInfo.jobNodeId) && !JobStatus.COMPLETED.equalsIgnoreCase(jobSessionInfo.status)
					&& !JobStatus.CANCELED.equalsIgnoreCase(jobSessionInfo.status)) {
				jobSessionInfo.status = JobStatus.FAILED;
				jobSessionProvider.update(jobSessionInfo);
			}
		}

		// deregister failed job node from cache.
		if (jobNodeProvider.exist(jobNodeId)) {
			jobNodeProvider.remove(jobNodeId);
		}

	}

	private List<JobSessionInfo> getJobSessionsByJobNode(JobNodeInfo jobNodeInfo) throws JalvirexException {
		JobServiceClient client;
		try {
			client = new JobServiceClient(jobNodeInfo.address);
			// Errors are logged here and rethrown, so the caller's catch treats the node as lost.
			return client.getAll();
		} catch (JalvirexException se) {
			LOGGER.error("get job status error.", se);
			throw se;
		}
	}

	/**
	 * Returns a new mutable set that the caller shrinks; only RUNNING sessions are included, so
	 * submitted sessions are never failed by the self-managed check.
	 */
	private Set<String> getJobSessionIdsByJobNode(String jobNodeId) throws JalvirexException {
		Set<String> sessionIds = new HashSet<String>();
		List<JobSessionInfo> allJobSessionInfos = jobSessionProvider.getAll();
		for (JobSessionInfo jobSessionInfo : allJobSessionInfos) {
			if (jobNodeId.equalsIgnoreCase(jobSessionInfo.jobNodeId) && JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status)) {
				sessionIds.add(jobSessionInfo.id);
			}
		}
		return sessionIds;
	}
}
