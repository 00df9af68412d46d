/*
 * Implements JobService on a concurrent map from job id to JobExecutor, which the session update
 * thread started in the constructor also reads. run() registers an executor only after it is built
 * and launched. cancel() and get() delegate to the executor, and clean() tears it down and drops
 * it from the map. An unknown id makes cancel, get and clean throw JalvirexException.
 */
package jalvirex.jobservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.core.JobService;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;

public class JobServiceImpl implements JobService {
	private static final Logger LOGGER = LoggerFactory.getLogger(JobServiceImpl.class);
	/**
	 * Concurrent because the update thread iterates it while requests add and remove entries.
	 */
	private Map<String, JobExecutor> jobManager = new ConcurrentHashMap<String, JobExecutor>();
	private JobNodeSessionUpdateThread jobSessionUpdateThread;

	public JobServiceImpl(Factory factory) throws JalvirexException {
		jobSessionUpdateThread = new JobNodeSessionUpdateThread(jobManager, factory);
		jobSessionUpdateThread.start();
	}

	@Override
	public void run(JobInfo jobInfo) throws JalvirexException {
		LOGGER.info("run job: " + jobInfo);
		// If construction throws, the job is never registered; if execute() fails it is still
		// registered with status FAILED. A repeated id replaces the earlier executor.
		JobExecutor jobExecutor = new JobExecutor(jobInfo);
		jobExecutor.execute();
		jobManager.put(jobInfo.id, jobExecutor);
	}

	@Override
	public void cancel(String jobId) throws JalvirexException {
		JobExecutor jobExecutor = jobManager.get(jobId);
		if (null != jobExecutor) {
			jobExecutor.cancel();
			JobSessionInfo jobSessionInfo = jobExecutor.getJobSessionInfo();
			LOGGER.info("canceled job: " + jobSessionInfo);
		} else {
			LOGGER.warn("cancel job id " + jobId + " not exist.");
			throw new JalvirexException("cancel job id " + jobId + " not exist");
		}
	}

	@Override
	public JobSessionInfo get(String jobId) throws JalvirexException {
		JobExecutor jobExecutor = jobManager.get(jobId);
		if (null != jobExecutor) {
			return jobExecutor.getJobSessionInfo();
		} else {
			LOGGER.warn("get job id " + jobId + " not exist");
			throw new JalvirexException("get job id " + jobId + " not exist");
		}
	}

	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException {
		List<JobSessionInfo> jobSessionInfos = new ArrayList<JobSessionInfo>();
		for (Map.Entry<String, JobExecutor> jobExecutor : jobManager.entrySet()) {
			jobSessionInfos.add(jobExecutor.getValue().getJobSessionInfo());
		}
		return jobSessionInfos;
	}

	@Override
	public void clean(String jobId) throws JalvirexException {
		JobExecutor jobExecutor = jobManager.get(jobId);
		if (jobExecutor != null) {
			jobExecutor.clean();
			// Removed only after clean() succeeds, so a failed clean leaves the executor in the
			// map for another attempt.
			jobManager.remove(jobId);
			LOGGER.info("cleaned job: " + jobExecutor.getJobSessionInfo());
		} else {
			LOGGER.warn("clean job id " + jobId + " not exist.");
			throw new JalvirexException("clean job id " + jobId + " not exist");
		}
	}
}
