/*
 * Persists job sessions and drives them through three background threads that the constructor
 * starts once stored state has been recovered. Callers queue work through queueJob, which stores a
 * PENDING session and appends it to jobQueue. The submit thread sends each queued session to a
 * node picked by the round-robin selector. Sessions that cannot run yet are parked in
 * retryJobQueue, and the retry thread moves them back to jobQueue once per retry interval. The
 * status check thread periodically scans every stored session and settles the ones that are
 * failed, completed or canceled. queuedSchedulePlanning and retryCounters are in-memory state
 * shared by all of these paths.
 */
package jalvirex.scheduler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.DefaultFactory;
import jalvirex.TestFactory;
import jalvirex.core.Factory;
import jalvirex.core.JobNodeSelector;
import jalvirex.core.JobScheduler;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;
import jalvirex.model.JobTimeInfo;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.model.SchedulePlanningStatus;
import jalvirex.model.TimeStepInfo;
import jalvirex.provider.JobExecuteHistoryProvider;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.JobTimeProvider;
import jalvirex.provider.SchedulePlanningProvider;
import jalvirex.restful.client.JobServiceClient;
import jalvirex.util.Config;
import jalvirex.util.DateTimeUtil;
import jalvirex.util.ScheduleTimeHelper;

/**
 * the job scheduler, to submit job to client, or check if the job is undone, and
 * retry to submit.
 * @see jalvirex.core.JobScheduler
 *
 */
public class JobSchedulerImpl implements JobScheduler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JobSchedulerImpl.class);

	/**
	 * Picks the node for every submission in submitJobToClient; built on the same factory as the
	 * providers.
	 */
	private JobNodeSelector jobNodeSelector;

	private JobSessionProvider jobSessionProvider;
	private JobNodeProvider jobNodeProvider;
	private JobTimeProvider jobTimeProvider;
	private SchedulePlanningProvider schedulePlanningProvider;
	/**
	 * Receives one record per session when it completes, is canceled or is abandoned after its
	 * last retry, always through submitJobExecuteLog.
	 */
	private JobExecuteHistoryProvider jobExecuteLogProvider;

	/**
	 * Holds the ids of schedule plannings that have a session in flight. A false result from add
	 * is how queueJob(String) skips duplicates. An id leaves the set only through
	 * removeJobSessionAndSchedulePlanning, and recoverStatus refills the set after a restart.
	 */
	private ConcurrentSkipListSet<String> queuedSchedulePlanning;
	/**
	 * Sessions waiting to be submitted; addToQueue is the only producer and the submit thread the
	 * only consumer.
	 */
	private ConcurrentLinkedQueue<JobSessionInfo> jobQueue;
	/**
	 * Sessions parked until the next retry round. Only the retry thread polls this queue, and
	 * ROUND_START_MARK is in it at every poll.
	 */
	private ConcurrentLinkedQueue<JobSessionInfo> retryJobQueue;
	/**
	 * Number of retries already granted per session id. It lives only in memory, so after a
	 * restart every session starts again from zero.
	 */
	private ConcurrentHashMap<String, Integer> retryCounters;
	/**
	 * A blank session that is compared only by identity, to mark where a retry round ends; it is
	 * never stored or submitted.
	 */
	private final JobSessionInfo ROUND_START_MARK;

	private Thread jobSubmitThread;
	private Thread jobRetryThread;
	private Thread jobStatusCheckThread;

	/**
	 * Loop condition read by all three worker threads; each thread ends its loop once this is
	 * true.
	 */
	private boolean disposed;

	/**
	 * init scheduler
	 * @throws JalvirexException
	 */
	public JobSchedulerImpl() throws JalvirexException {

		// Test mode swaps every provider and the node selector to the test factory in one place.
		Factory factory = null;
		if (Config.getInstance().isTestMode()) {
			factory = TestFactory.getInstance();
		} else {
			factory = DefaultFactory.getInstance();
		}

		jobSessionProvider = factory.getJobSessionProvider();
		jobNodeProvider = factory.getJobNodeProvider();
		schedulePlanningProvider = factory.getSchedulePlanningProvider();
		jobTimeProvider = factory.getJobTimeProvider();
		jobExecuteLogProvider = factory.getJobExecuteHistoryProvider();
		jobNodeSelector = new RoundRobinJobNodeSelector(factory);

		queuedSchedulePlanning = new ConcurrentSkipListSet<String>();
		jobQueue = new ConcurrentLinkedQueue<JobSessionInfo>();
		retryJobQueue = new ConcurrentLinkedQueue<JobSessionInfo>();
		retryCounters = new ConcurrentHashMap<String, Integer>();
		ROUND_START_MARK = new JobSessionInfo();

		// Queued before the threads start, so the retry thread's first poll finds the mark and
		// starts with a timed round.
		retryJobQueue.add(ROUND_START_MARK);

		// Recovery runs before the threads start, so recovered sessions are at the head of
		// jobQueue and the planning ids are marked before any new queueJob call can race them.
		recoverStatus();
		startJobSumbitThread();
		startJobRetryThread();
		startJobStatusCheckThread();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * jalvirex.core.JobScheduler#queueJob(jalvirex.model.JobInfo)
	 */
	@Override
	public JobSessionInfo queueJob(JobInfo jobInfo) throws JalvirexException {
		// Each call makes a new session with a random id, copies the job description field by
		// field and stamps the submit time.
		JobSessionInfo jobSessionInfo = new JobSessionInfo();
		jobSessionInfo.id = UUID.randomUUID().toString();
		jobSessionInfo.name = jobInfo.name;
		jobSessionInfo.desc = jobInfo.desc;
		jobSessionInfo.params = jobInfo.params;
		jobSessionInfo.jobResource = jobInfo.jobResource;
		jobSessionInfo.jobClass = jobInfo.jobClass;
		jobSessionInfo.jobOpts = jobInfo.jobOpts;
		jobSessionInfo.jobEnvs = jobInfo.jobEnvs;
		jobSessionInfo.submitTime = Calendar.getInstance();
		jobSessionInfo.type = jobInfo.type;
		jobSessionInfo.cluster = jobInfo.cluster;
		jobSessionInfo.status = JobStatus.PENDING;

		// The session is stored before it is queued, so it already exists in the store when the
		// submit thread reaches it.
		addToQueue(jobSessionInfo);
		LOGGER.info("queued a job: " + jobSessionInfo);

		return jobSessionInfo;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * jalvirex.core.JobScheduler#queueJob(java.lang
	 * .String)
	 */
	@Override
	public void queueJob(String schedulePlanningId) throws JalvirexException {
		if (schedulePlanningId == null || schedulePlanningId.equals("")) {
			throw new JalvirexException("schedule planning id is null or empty.");
		}

		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider
				.get(schedulePlanningId);
		if (schedulePlanningInfo == null) {
			throw new JalvirexException("schedule planning '"
					+ schedulePlanningId + "' not exist.");
		}

		// At most one session per planning is in flight. For example, if the same planning is
		// triggered twice before its first session finishes, the second call only logs and returns
		// without creating a session.
		if (!queuedSchedulePlanning.add(schedulePlanningInfo.id)) {
			LOGGER.info("the schedule planning '" + schedulePlanningId
					+ "' already queued, skip this round.");
			return;
		}

		JobSessionInfo jobSessionInfo = new JobSessionInfo();
		jobSessionInfo.id = UUID.randomUUID().toString();
		jobSessionInfo.name = schedulePlanningInfo.jobName;
		jobSessionInfo.desc = schedulePlanningInfo.desc;
		jobSessionInfo.params = schedulePlanningInfo.params;
		jobSessionInfo.jobResource = schedulePlanningInfo.jobResource;
		jobSessionInfo.jobClass = schedulePlanningInfo.jobClass;
		jobSessionInfo.jobOpts = schedulePlanningInfo.jobOpts;
		jobSessionInfo.jobEnvs = schedulePlanningInfo.jobEnvs;
		jobSessionInfo.submitTime = Calendar.getInstance();
		jobSessionInfo.type = schedulePlanningInfo.jobType;
		jobSessionInfo.cluster = schedulePlanningInfo.cluster;
		// Carrying the planning id makes the submit thread route this session through
		// submitSchedulePlanningJob, which reads the planning again at submit time.
		jobSessionInfo.schedulePlanningId = schedulePlanningId;
		jobSessionInfo.status = JobStatus.PENDING;

		addToQueue(jobSessionInfo);
		LOGGER.info("queued a schedule planning job: " + schedulePlanningInfo
				+ ", " + jobSessionInfo);
	}

	/**
	 * Store first, then queue; every path that puts a session back into jobQueue goes through
	 * here, so the stored record is refreshed each time.
	 */
	private void addToQueue(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		addOrUpdateJobSession(jobSessionInfo);
		jobQueue.add(jobSessionInfo);
	}

	private void startJobSumbitThread() {
		jobSubmitThread = new Thread() {
			@Override
			public void run() {
				// Polls without blocking and sleeps 100 ms when the queue is empty, so an idle
				// scheduler wakes ten times a second.
				while (!disposed) {
					JobSessionInfo jobSessionInfo = null;
					try {
						jobSessionInfo = jobQueue.poll();
						if (jobSessionInfo != null) {
							// haveEnoughResource returns true for every session, so each polled
							// session goes to one of the two submit paths.
							if (haveEnoughResource(jobSessionInfo)) {
								if (!jobSessionInfo.isSchedulePlanningJob()) {
									submitJob(jobSessionInfo);
								} else {
									submitSchedulePlanningJob(jobSessionInfo);
								}
							} else {
								// The status is stored before parking, so a restart finds
								// WAITING_RESOURCE and recoverStatus queues the session again.
								jobSessionInfo.status = JobStatus.WAITING_RESOURCE;
								addOrUpdateJobSession(jobSessionInfo);

								retryJobQueue.add(jobSessionInfo);
							}
						} else {
							Thread.sleep(100);
						}
					} catch (JalvirexException e) {
						LOGGER.error(
								"on job submit thread catch a jalvirex exception.",
								e);
					} catch (InterruptedException e) {
						// An interrupt stops this thread; other exceptions are logged and the loop
						// goes on to the next session.
						LOGGER.error("catch a interrupted exception.", e);
						break;
					} catch (Exception e) {
						LOGGER.error(
								"on job submit thread catch a exception.", e);
					}
				}
			}
		};

		jobSubmitThread.start();
	}

	private void startJobRetryThread() {
		jobRetryThread = new Thread() {
			public void run() {
				try {
					while (!disposed) {
						JobSessionInfo jobSessionInfo = retryJobQueue.poll();
						// Items before the mark are moved to jobQueue at once; reaching the mark
						// ends the round, the thread sleeps for the retry interval and then puts
						// the mark back at the tail. A session parked after the mark has been
						// polled therefore waits behind the sleep. For example, with a 30 s
						// interval, a session parked during the sleep returns to jobQueue as soon
						// as the sleep ends.
						if (ROUND_START_MARK == jobSessionInfo) {
							Thread.sleep(Config.getInstance()
									.getJobRetryInterval());
							retryJobQueue.add(ROUND_START_MARK);
							continue;
						}
						try {
							// The session is stored again with its current status, such as
							// WAITING_OTHER_JOBS or FAILED_RETRYING, and keeps it until the submit
							// path changes it.
							addToQueue(jobSessionInfo);
						} catch (JalvirexException e) {
							LOGGER.error("add job to queue catch a exception.",
									e);
						} catch (Exception e) {
							LOGGER.error(
									"on job submit thread catch a exception.",
									e);
						}
					}
				} catch (InterruptedException e) {
					LOGGER.error("catch a interrupted exception.", e);
				}
			}
		};

		jobRetryThread.start();
	}

	private void startJobStatusCheckThread() {
		jobStatusCheckThread = new Thread() {
			public void run() {
				try {
					while (!disposed) {
						try {
							// Every pass reads all stored sessions. Only FAILED, COMPLETED and
							// CANCELED ones are acted on; pending, submitted and waiting ones are
							// left alone.
							List<JobSessionInfo> allJobSessionInfos = jobSessionProvider
									.getAll();
							for (JobSessionInfo jobSessionInfo : allJobSessionInfos) {
								if (JobStatus.FAILED
										.equalsIgnoreCase(jobSessionInfo.status)) {
									processFailedJobSession(jobSessionInfo);
								} else if (JobStatus.COMPLETED
										.equalsIgnoreCase(jobSessionInfo.status)) {
									processCompletedJobSession(jobSessionInfo);
								} else if (JobStatus.CANCELED
										.equalsIgnoreCase(jobSessionInfo.status)) {
									processCanceledJobSession(jobSessionInfo);
								}
							}

						} catch (JalvirexException e) {
							LOGGER.error("catch a jalvirex exception.", e);
						} catch (Exception e) {
							LOGGER.error("catch a exception.", e);
						}

						// The pause comes after every pass, including one that threw, so a failing
						// store is retried at the session update interval rather than in a tight
						// loop.
						Thread.sleep(Config.getInstance()
								.getJobSessionUpdateInterval());
					}
				} catch (InterruptedException e) {
					LOGGER.error("catch a interrupted exception.", e);
				}
			}
		};

		jobStatusCheckThread.start();
	}

	private boolean haveEnoughResource(JobSessionInfo jobSessionInfo) {
		return true;
	}

	private void submitJob(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		try {
			// The start time is set before the node call, and submitJobToClient stores it together
			// with the node id.
			jobSessionInfo.startTime = Calendar.getInstance();
			submitJobToClient(jobSessionInfo);
			jobSessionInfo.status = JobStatus.SUBMITTED;
		} catch (Exception e) {
			LOGGER.error("submit job error.", e);
			jobSessionInfo.status = JobStatus.FAILED;
		}

		addOrUpdateJobSession(jobSessionInfo);
	}

	private void submitSchedulePlanningJob(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		// The planning is read again here, so a pause or deletion made after queueing takes effect
		// before the job runs.
		SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider
				.get(jobSessionInfo.schedulePlanningId);
		if (schedulePlanningInfo == null) {
			// The session is stored as FAILED before the throw; the submit thread only logs the
			// exception, and the status check thread then retries or abandons the session.
			jobSessionInfo.status = JobStatus.FAILED;
			addOrUpdateJobSession(jobSessionInfo);

			throw new JalvirexException("schedule planning '"
					+ jobSessionInfo.schedulePlanningId + "' not exist.");
		}

		if (SchedulePlanningStatus.PAUSED
				.equalsIgnoreCase(schedulePlanningInfo.status)) {
			LOGGER.info("the schedule planning is paused, submit aborted, schedule planning: "
					+ schedulePlanningInfo);
			// Removing the session also frees the planning id, so a later queueJob(String) for
			// this planning can queue a new session.
			removeJobSessionAndSchedulePlanning(jobSessionInfo);
			return;
		}

		// A planning without a time key runs once per trigger with no time range; only
		// $schedulePlanningId is added to its params.
		if (!schedulePlanningInfo.haveTimeKey()) {
			if (jobSessionInfo.params == null) {
				jobSessionInfo.params = new HashMap<>();
			}
			jobSessionInfo.params.put("$schedulePlanningId",
					jobSessionInfo.schedulePlanningId);

			submitJob(jobSessionInfo);
		} else {
			// Nothing is due for the current time, so the session is dropped and the planning
			// freed for its next trigger.
			if (isUpToDate(schedulePlanningInfo)) {
				removeJobSessionAndSchedulePlanning(jobSessionInfo);

				LOGGER.info("the schedule planning is up to date, schedule planning: "
						+ schedulePlanningInfo);
				return;
			}

			if (canRun(schedulePlanningInfo)) {
				// isUpToDate has already looked up this time key and throws when it is missing.
				JobTimeInfo jobTimeInfo = jobTimeProvider
						.get(schedulePlanningInfo.timeKey);
				// The run covers one step from the stored time. For example, a stored time of
				// 10:00 with a one-hour step gives $startTime 10:00 and $endTime 11:00, and
				// $settledTime equals the start.
				Calendar endTime = TimeStepInfo.add(jobTimeInfo.getTime(),
						TimeStepInfo.parse(schedulePlanningInfo.timeStep));

				if (jobSessionInfo.params == null) {
					jobSessionInfo.params = new HashMap<>();
				}
				jobSessionInfo.params.put("$settledTime",
						DateTimeUtil.toTimeString(jobTimeInfo.getTime()));
				jobSessionInfo.params.put("$startTime",
						DateTimeUtil.toTimeString(jobTimeInfo.getTime()));
				jobSessionInfo.params.put("$endTime",
						DateTimeUtil.toTimeString(endTime));
				jobSessionInfo.params.put("$schedulePlanningId",
						jobSessionInfo.schedulePlanningId);

				LOGGER.info("submit a schedule planning job: "
						+ schedulePlanningInfo
						+ ", "
						+ jobSessionInfo
						+ ", with time range: ["
						+ jobSessionInfo.params.get("$startTime") + ", "
						+ jobSessionInfo.params.get("$endTime") + "]");

				submitJob(jobSessionInfo);
			} else {
				// A dependency has not caught up, so the session is parked and checked again in
				// each retry round until canRun passes.
				jobSessionInfo.status = JobStatus.WAITING_OTHER_JOBS;
				addOrUpdateJobSession(jobSessionInfo);

				retryJobQueue.add(jobSessionInfo);
			}
		}
	}

	private void addOrUpdateJobSession(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		// Upsert keyed by session id; callers do not need to know whether the session was stored
		// before.
		if (jobSessionProvider.exist(jobSessionInfo.id)) {
			jobSessionProvider.update(jobSessionInfo);
		} else {
			jobSessionProvider.add(jobSessionInfo);
		}
	}

	/**
	 * remove a job session and the schedule planning from queuedSchedulePlanning
	 */
	private void removeJobSessionAndSchedulePlanning(
			JobSessionInfo jobSessionInfo) throws JalvirexException {
		// Freeing the planning id is what lets the next trigger of the same planning create a
		// session.
		if (jobSessionInfo.schedulePlanningId != null) {
			queuedSchedulePlanning.remove(jobSessionInfo.schedulePlanningId);
		}

		removeJobSession(jobSessionInfo);
	}

	private void removeJobSession(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		// Drops the retry count and the stored record but leaves queuedSchedulePlanning untouched,
		// which the catch-up path in processCompletedJobSession relies on to keep its planning
		// marked as in flight.
		if (jobSessionInfo.id != null) {
			retryCounters.remove(jobSessionInfo.id);

			if (jobSessionProvider.exist(jobSessionInfo.id)) {
				jobSessionProvider.remove(jobSessionInfo.id);
			}
		}
	}

	private void recoverStatus() throws JalvirexException {
		List<JobSessionInfo> allJobSessionInfos = jobSessionProvider.getAll();
		// Every stored planning session marks its planning again, whatever its status, so
		// submitted runs still block duplicates. Sessions in the four waiting statuses are queued
		// again; submitted ones are left to their node and the status check thread.
		for (JobSessionInfo jobSessionInfo : allJobSessionInfos) {
			// restore schedule planing states
			if (jobSessionInfo.isSchedulePlanningJob()) {
				queuedSchedulePlanning.add(jobSessionInfo.schedulePlanningId);
			}

			if (JobStatus.PENDING
					.equalsIgnoreCase(jobSessionInfo.status)
					|| JobStatus.WAITING_OTHER_JOBS
							.equalsIgnoreCase(jobSessionInfo.status)
					|| JobStatus.WAITING_RESOURCE
							.equalsIgnoreCase(jobSessionInfo.status)
					|| JobStatus.FAILED_RETRYING
							.equalsIgnoreCase(jobSessionInfo.status)) {
				addToQueue(jobSessionInfo);
			}
		}
	}

	private void submitJobToClient(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		// The chosen node's id is kept on the session, and cleanJob and the status handlers later
		// use it to reach or name that node.
		JobNodeInfo jobNodeInfo = jobNodeSelector.select(jobSessionInfo);

		JobServiceClient client = new JobServiceClient(jobNodeInfo.address);

		jobSessionInfo.jobNodeId = jobNodeInfo.id;
		// Stored before the node starts the job: the node writes its status back onto the stored
		// session, which must by then hold the node id, start time and params of this run.
		addOrUpdateJobSession(jobSessionInfo);
		LOGGER.info("begin submit job: " + jobSessionInfo + ", job node: "
				+ jobNodeInfo);

		// A clone is sent, so the call receives its own copy of the job data. Any exception here
		// reaches submitJob, which marks the session FAILED.
		client.run(jobSessionInfo.cloneJobInfo());

		LOGGER.info("submit job: " + jobSessionInfo.id + " succeed.");
	}

	private void processFailedJobSession(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		JobNodeInfo jobNodeInfo = jobNodeProvider
				.get(jobSessionInfo.jobNodeId);

		// A session with no entry has never been retried, which is also the state of every session
		// after a restart.
		int retryCount = 0;
		if (retryCounters.containsKey(jobSessionInfo.id)) {
			retryCount = retryCounters.get(jobSessionInfo.id);
		}

		// The count is compared before it is raised, so a session is retried at most the
		// configured number of times. With a maximum of 3, failures one to three are retried and
		// the fourth is abandoned.
		if (retryCount >= Config.getInstance().getMaxJobRetryTimes()) {
			LOGGER.error("find a failed job session: "
					+ jobSessionInfo
					+ (jobNodeInfo == null ? "" : jobNodeInfo.toString())
					+ ", reach the max retry times, abandon it.");

			// An abandoned session is recorded, cleaned on its node and removed, and its planning
			// is freed.
			submitJobExecuteLog(jobSessionInfo);

			cleanJob(jobSessionInfo);
			removeJobSessionAndSchedulePlanning(jobSessionInfo);
		} else {
			// The pre-increment stores the new count, which the warning then reports; for example,
			// the first failure stores 1.
			retryCounters.put(jobSessionInfo.id, ++retryCount);
			LOGGER.warn("find a failed job session: "
					+ jobSessionInfo
					+ (jobNodeInfo == null ? "" : jobNodeInfo.toString())
					+ ", submit to retry queue " + retryCount + " times.");

			cleanJob(jobSessionInfo);

			// FAILED_RETRYING takes the session out of the status scan, which acts only on FAILED,
			// so the same failure is not counted twice while it waits in the retry queue.
			jobSessionInfo.status = JobStatus.FAILED_RETRYING;
			addOrUpdateJobSession(jobSessionInfo);

			retryJobQueue.add(jobSessionInfo);
		}
	}

	private void processCompletedJobSession(JobSessionInfo jobSessionInfo)
			throws JalvirexException {
		JobNodeInfo jobNodeInfo = jobNodeProvider
				.get(jobSessionInfo.jobNodeId);

		LOGGER.info("find a completed job session: "
				+ jobSessionInfo
				+ (jobNodeInfo == null ? "" : jobNodeInfo.toString()));
		submitJobExecuteLog(jobSessionInfo);
		// Cleanup happens before the time key moves; cleanJob never throws, so an unreachable node
		// does not stop the advance.
		cleanJob(jobSessionInfo);

		// if sche planing job run, update the time key to next time
		if (jobSessionInfo.isSchedulePlanningJob()) {
			SchedulePlanningInfo schedulePlanningInfo = schedulePlanningProvider
					.get(jobSessionInfo.schedulePlanningId);
			if (schedulePlanningInfo != null) {
				if (schedulePlanningInfo.haveTimeKey()) {
					JobTimeInfo jobTimeInfo = jobTimeProvider
							.get(schedulePlanningInfo.timeKey);
					if (jobTimeInfo == null) {
						throw new JalvirexException("the job time key "
								+ schedulePlanningInfo.timeKey + " not exist.");
					}

					// Moves the planning's time key forward by exactly one step, so the next run
					// covers the window that follows this one.
					Calendar jobTime = TimeStepInfo.add(jobTimeInfo.getTime(),
							TimeStepInfo.parse(schedulePlanningInfo.timeStep));
					jobTimeInfo.setTime(jobTime);
					jobTimeProvider.update(jobTimeInfo);

					LOGGER.info("update job '" + schedulePlanningInfo.timeKey
							+ "' time to newly value "
							+ DateTimeUtil.toTimeString(jobTime));

					// If the planning is still behind after the advance, the same session object
					// is reused under a new id and queued at once, and it keeps the planning
					// marked as in flight. This lets a planning that fell several steps behind
					// catch up one step per completed run.
					if (!isUpToDate(schedulePlanningInfo)) {
						// The old id is removed first, taking its stored record and retry count
						// with it, before the object is stored again under a fresh id.
						removeJobSession(jobSessionInfo);

						jobSessionInfo.id = UUID.randomUUID().toString();
						jobSessionInfo.status = JobStatus.PENDING;
						addOrUpdateJobSession(jobSessionInfo);
						addToQueue(jobSessionInfo);
						return;
					}

					LOGGER.info("the schedule planning is up to date, schedule planning: "
							+ schedulePlanningInfo);
				}
			} else {
				LOGGER.warn("on process completed job session route find a not exist schedule planning '"
						+ jobSessionInfo.schedulePlanningId + "'");
			}
		}

		// Reached for plain jobs, plannings without a time key, missing plannings and plannings
		// that are up to date; in each case the session is dropped and the planning freed.
		removeJobSessionAndSchedulePlanning(jobSessionInfo);
	}

	private void processCanceledJobSession(JobSessionInfo jobSessionInfo) {
		// Errors are caught and logged here, so a failing cancel does not end the status scan for
		// the remaining sessions.
		try {
			JobNodeInfo jobNodeInfo = jobNodeProvider
					.get(jobSessionInfo.jobNodeId);
			LOGGER.info("find a canceled job session: "
					+ jobSessionInfo
					+ (jobNodeInfo == null ? "" : jobNodeInfo.toString()));
			submitJobExecuteLog(jobSessionInfo);
			cleanJob(jobSessionInfo);
			removeJobSessionAndSchedulePlanning(jobSessionInfo);
		} catch (JalvirexException e) {
			LOGGER.error("process completed job session error.", e);
		}
	}

	private void cleanJob(JobSessionInfo jobSessionInfo) {
		try {
			// With no node id the session never reached a node, so there is nothing to clean and
			// only a warning is logged.
			if (jobSessionInfo.jobNodeId != null
					&& !jobSessionInfo.jobNodeId.equals("")) {
				JobNodeInfo jobNodeInfo = jobNodeProvider
						.get(jobSessionInfo.jobNodeId);
				if (jobNodeInfo != null) {

					LOGGER.info("jobNodeInfo.address:" + jobNodeInfo.address);

					JobServiceClient client = new JobServiceClient(
							jobNodeInfo.address);
					client.clean(jobSessionInfo.id);
				}
			} else {
				LOGGER.warn("the job session " + jobSessionInfo
						+ " job node " + jobSessionInfo.jobNodeId
						+ " not exist.");
			}
		} catch (Exception e) {
			LOGGER.error("clean job failed.", e);
		}
	}

	// check by schedule planning info, check the job time key time with the
	// current time.
	private boolean isUpToDate(SchedulePlanningInfo schedulePlanningInfo)
			throws JalvirexException {
		// Both checks throw IllegalArgumentException, which the JalvirexException handlers do not
		// catch; the submit thread's generic handler logs it instead.
		if (!schedulePlanningInfo.haveTimeKey()) {
			throw new IllegalArgumentException("the job time key not set.");
		}

		JobTimeInfo jobTimeInfo = jobTimeProvider.get(schedulePlanningInfo.timeKey);
		if (jobTimeInfo == null) {
			throw new IllegalArgumentException("the job time key "
					+ schedulePlanningInfo.timeKey + " not exist.");
		}

		Calendar jobTime = jobTimeInfo.getTime();
		Calendar currentTime = Calendar.getInstance();
		LOGGER.info("the job '" + schedulePlanningInfo.timeKey + "' time is '"
				+ DateTimeUtil.toTimeString(jobTime)
				+ "', current time is '"
				+ DateTimeUtil.toTimeString(currentTime) + "', time step is '"
				+ schedulePlanningInfo.timeStep + "', defer time is '"
				+ schedulePlanningInfo.deferTimeStep + "'");

		TimeStepInfo nextTimeStep = TimeStepInfo
				.parse(schedulePlanningInfo.timeStep);
		if (schedulePlanningInfo.deferTimeStep != null
				&& !schedulePlanningInfo.deferTimeStep.equals("")) {
			// A defer step shifts the job time later before the comparison; for example, a stored
			// time of 10:00 with a 30-minute defer is compared as 10:30.
			jobTime = TimeStepInfo.add(jobTime,
					TimeStepInfo.parse(schedulePlanningInfo.deferTimeStep));
		}

		// The result is the negation of ScheduleTimeHelper.canRun on the (deferred) job time, the
		// current time and one step.
		return !ScheduleTimeHelper.canRun(jobTime, currentTime, nextTimeStep);
	}

	// check by schedule planning info,
	// pass the checked, checked by this current time waits all jobs's of jobTimeKey which defines in waitTimeKeys which splited by comma.
	private boolean canRun(SchedulePlanningInfo schedulePlanningInfo)
			throws JalvirexException {
		// Each comma-separated wait key is trimmed and looked up, and every key must pass
		// ScheduleTimeHelper.canRun against this planning's time; the first key that fails returns
		// false. For example, "a, b" checks key "a" and then key "b".
		if (!schedulePlanningInfo.haveTimeKey()) {
			return true;
		}

		JobTimeInfo jobTimeInfo = jobTimeProvider.get(schedulePlanningInfo.timeKey);
		if (jobTimeInfo == null) {
			throw new IllegalArgumentException("the job time key "
					+ schedulePlanningInfo.timeKey + " not exist.");
		}

		TimeStepInfo timeStepInfo = TimeStepInfo
				.parse(schedulePlanningInfo.timeStep);
		Calendar jobTime = jobTimeInfo.getTime();
		// An empty wait list means no dependencies, so the planning can always run.
		if (schedulePlanningInfo.waitTimeKey == null
				|| schedulePlanningInfo.waitTimeKey.equals("")) {
			return true;
		}

		for (String waitTimeKey : schedulePlanningInfo.waitTimeKey.trim()
				.split(",")) {
			JobTimeInfo waitTimeInfo = jobTimeProvider.get(waitTimeKey.trim());
			// An unknown wait key throws rather than being skipped, so a typo blocks submission
			// instead of silently ignoring a dependency.
			if (waitTimeInfo == null) {
				throw new IllegalArgumentException("the wait job time key "
						+ waitTimeKey.trim() + " not exist.");
			}
			Calendar waitTime = waitTimeInfo.getTime();

			LOGGER.info("the job '" + schedulePlanningInfo.timeKey
					+ "' time is '" + DateTimeUtil.toTimeString(jobTime)
					+ "', wait job '" + waitTimeKey.trim() + "' time is '"
					+ DateTimeUtil.toTimeString(waitTime) + "', time step is '"
					+ schedulePlanningInfo.timeStep + "'");

			if (ScheduleTimeHelper.canRun(jobTime, waitTime, timeStepInfo)) {
				continue;
			}

			// if any job not in time, stop and return false
			LOGGER.info("the schedule planning job '"
					+ schedulePlanningInfo.timeKey + "' dependence job '"
					+ waitTimeKey
					+ "' not complete.");
			return false;
		}

		return true;
	}

	private void submitJobExecuteLog(JobSessionInfo jobSessionInfo) {
		try {
			// The end time is set here, at settle time. A failure to store the record is only
			// logged, so cleanup and removal still go ahead.
			jobSessionInfo.endTime = Calendar.getInstance();
			jobExecuteLogProvider.add(jobSessionInfo);
		} catch (JalvirexException e) {
			LOGGER.warn("submit job execute log error.", e);
		}
	}

}
