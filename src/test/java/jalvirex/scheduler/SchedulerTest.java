/*
 * Tests the scheduler service end to end, with the resource and job services in the same JVM. All
 * three are started once before the tests, and the sample job is uploaded. Tests drive REST
 * clients for the node registry, scheduler, plans, job times and execute history. Runs are
 * asynchronous, so their end is detected by polling the history, and because every test shares
 * that history, runs are picked out by session or plan id. The tests expect error code 210 for
 * unknown ids, 211 for a refused node type, cron text or state change, and 212 for a cron that
 * never fires.
 */
package jalvirex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import jalvirex.JobServiceDriver;
import jalvirex.ResourceServiceDriver;
import jalvirex.SchedulerServiceDriver;
import jalvirex.TestSupport;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.restful.client.JobNodeRegistryClient;
import jalvirex.restful.client.JobSchedulerServiceClient;
import jalvirex.restful.client.JobTimeServiceClient;
import jalvirex.restful.client.JogExecuteHistoryServiceClient;
import jalvirex.restful.client.SchedulePlanningServiceClient;
import jalvirex.util.DateTimeUtil;

/**
 * The scheduler service in test mode, with a job node and the resource service in the same JVM.
 */
public class SchedulerTest {
	private static JobSchedulerServiceClient scheduler;
	private static SchedulePlanningServiceClient plans;
	private static JobTimeServiceClient times;
	/**
	 * Needs only the scheduler URL, so it is built when the class loads, before startServices
	 * runs.
	 */
	private static final JogExecuteHistoryServiceClient history = new JogExecuteHistoryServiceClient(TestSupport.schedulerUrl("job_execute_history"));

	@BeforeClass
	public static void startServices() throws Exception {
		TestSupport.cleanFolders();
		new ResourceServiceDriver().startup(new String[0]);
		new JobServiceDriver().startup(new String[0]);
		new SchedulerServiceDriver().startup(new String[0]);
		TestSupport.uploadSampleJob();
		scheduler = new JobSchedulerServiceClient(TestSupport.schedulerUrl("job_scheduler"));
		plans = new SchedulePlanningServiceClient(TestSupport.schedulerUrl("schedule_planning"));
		times = new JobTimeServiceClient(TestSupport.schedulerUrl("job_time"));
		// The scheduler may not answer right after startup, so tests begin only once a listing
		// comes back.
		TestSupport.waitFor("the scheduler to serve", () -> scheduler.getAll() != null);
	}

	/**
	 * Passes only if the call throws JalvirexException with exactly this code. A normal return
	 * fails with the expected code in the message, and any other exception leaves the test.
	 */
	public static void assertCode(int code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("expected code " + code);
		} catch (JalvirexException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	/**
	 * Polls until the session shows up in the history, then reads it again; it is public and
	 * static so NodeLossTest can reuse it.
	 */
	public static JobSessionInfo finished(String sessionId) throws Exception {
		TestSupport.waitFor("session " + sessionId + " in the history", () -> history.get(sessionId) != null);
		return history.get(sessionId);
	}

	static List<JobSessionInfo> historyOf(String planId) throws Exception {
		return history.getAll().stream().filter(s -> planId.equals(s.schedulePlanningId)).collect(Collectors.toList());
	}

	/**
	 * Copies cluster, name, type, class and resources from the sample job built with no mode, so
	 * plans run the job's plain path.
	 */
	public static SchedulePlanningInfo plan(String name, String cron) {
		JobInfo job = TestSupport.sampleJob(null);
		SchedulePlanningInfo plan = new SchedulePlanningInfo();
		plan.name = name;
		plan.cluster = job.cluster;
		plan.cron = cron;
		plan.jobName = job.name;
		plan.jobType = job.type;
		plan.jobClass = job.jobClass;
		plan.jobResource = job.jobResource;
		return plan;
	}

	/**
	 * Milliseconds are cleared so a stored time compares exactly; e.g. 10:30:15.250 with 90 gives
	 * 09:00:15.000.
	 */
	public static Calendar minutesAgo(int minutes) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.MILLISECOND, 0);
		time.add(Calendar.MINUTE, -minutes);
		return time;
	}

	@Test
	public void nodeRegistry() throws Exception {
		JobNodeRegistryClient registry = new JobNodeRegistryClient(TestSupport.schedulerUrl("job_node_registry"));
		JobNodeInfo node = new JobNodeInfo();
		node.name = "n2";
		node.cluster = "other";
		node.type = "self-managed-not";
		node.address = "http://otherhost:1234/";
		// The same node is refused while its type is "self-managed-not" and is accepted once the
		// type is standard, returning the key otherhost_1234.
		assertCode(211, () -> registry.register(node));

		node.type = "standard";
		assertEquals("otherhost_1234", registry.register(node));
		// Two nodes: the job node started in startServices plus this one.
		TestSupport.waitFor("both nodes listed", () -> registry.getAll().size() == 2);
		assertEquals("other", registry.get("otherhost_1234").cluster);
		registry.deregister("otherhost_1234");
		assertCode(210, () -> registry.get("otherhost_1234"));
	}

	@Test
	public void adHocJobRunsOnTheClusterNodeAndLandsInTheHistory() throws Exception {
		String id = scheduler.run(TestSupport.sampleJob(null));
		JobSessionInfo session = finished(id);
		assertEquals("completed", session.status);
		assertEquals("localhost_19999", session.jobNodeId);
		assertTrue(new File(TestSupport.workDir(TestSupport.JOB_NAME, id), "runs.txt").exists());
		assertEquals(1, history.getTop(1).size());
	}

	@Test
	public void cancelEndsARunningJobCanceled() throws Exception {
		String id = scheduler.run(TestSupport.sampleJob("sleep"));
		TestSupport.waitFor("running", () -> "running".equals(scheduler.get(id).status));
		scheduler.cancel(id);
		assertEquals("canceled", finished(id).status);
	}

	@Test
	public void failingJobIsRetriedThenFailed() throws Exception {
		String id = scheduler.run(TestSupport.sampleJob("fail"));
		assertEquals("failed", finished(id).status);
		// the first run and job.maxRetryTimes retries
		File runs = new File(TestSupport.workDir(TestSupport.JOB_NAME, id), "runs.txt");
		// Two lines mean one run plus one retry, so the test expects job.maxRetryTimes to be 1.
		assertEquals(2, Files.readAllLines(runs.toPath()).size());
	}

	@Test
	public void planLifecycle() throws Exception {
		assertCode(211, () -> plans.create(plan("bad", "every minute")));
		// Quartz-style fields: second 0, minute 0, hour 0, day 1, month 1, so the plan cannot fire
		// on its own during the test.
		SchedulePlanningInfo plan = plan("lifecycle", "0 0 0 1 1 ?");
		String id = plans.create(plan);
		assertEquals("normal", plans.get(id).status);
		assertTrue(plans.getAll().stream().anyMatch(p -> p.id.equals(id)));

		plan.id = id;
		plan.desc = "changed";
		plan.status = "normal";
		plans.update(plan);
		assertEquals("changed", plans.get(id).desc);

		plans.pause(id);
		assertEquals("paused", plans.get(id).status);
		// Pausing a plan that is already paused is refused with 211.
		assertCode(211, () -> {
			plans.pause(id);
			return null;
		});
		plans.resume(id);
		assertEquals("normal", plans.get(id).status);
		assertCode(210, () -> {
			plans.resume("unknown");
			return null;
		});

		// a cron that never fires: the update is refused and the plan keeps its job
		plan.cron = "0 0 0 30 2 ?";
		assertCode(212, () -> {
			plans.update(plan);
			return null;
		});
		// A manual trigger runs the plan once; the wait expects exactly one run for it in the
		// history.
		plans.trigger(id);
		TestSupport.waitFor("the triggered run", () -> historyOf(id).size() == 1);
		plans.remove(id);
		assertCode(210, () -> plans.get(id));
	}

	@Test
	public void cronFiringRunsThePlan() throws Exception {
		// Fires every second, so at least one run should reach the history quickly.
		String id = plans.create(plan("cron", "0/1 * * * * ?"));
		TestSupport.waitFor("a run fired by the cron", () -> historyOf(id).size() >= 1);
		plans.remove(id);
		assertEquals("completed", historyOf(id).get(0).status);
	}

	@Test
	public void jobTimes() throws Exception {
		Calendar time = minutesAgo(90);
		times.add("jobTimes", time);
		assertEquals(time.getTimeInMillis(), times.get("jobTimes").getTime().getTimeInMillis());
		times.update("jobTimes", minutesAgo(0));
		// The update and this compare each call minutesAgo at their own moment, so up to 2000 ms
		// apart is allowed.
		assertEquals(minutesAgo(0).getTimeInMillis(), times.get("jobTimes").getTime().getTimeInMillis(), 2000);
		assertTrue(times.getAll().stream().anyMatch(t -> t.getKey().equals("jobTimes")));
		times.remove("jobTimes");
		assertCode(210, () -> times.get("jobTimes"));
	}

	@Test
	public void timeKeyedPlanRunsOncePerStepUntilUpToDate() throws Exception {
		// The key starts 150 minutes back with 1h steps: runs cover start to start+1h and start+1h
		// to start+2h, and the test expects stepping to stop there, because a third step would end
		// 30 minutes in the future.
		Calendar start = minutesAgo(150);
		times.add("steps", start);
		SchedulePlanningInfo plan = plan("steps", "0/1 * * * * ?");
		plan.timeKey = "steps";
		plan.timeStep = "1h";
		String id = plans.create(plan);

		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR, 2);
		TestSupport.waitFor("the key to advance two steps", () -> times.get("steps").getTime().getTimeInMillis() == end.getTimeInMillis());
		TestSupport.waitFor("two runs", () -> historyOf(id).size() == 2);
		// Waits two more seconds so any extra run fired by the every-second cron would reach the
		// history before the runs are counted.
		Thread.sleep(2000);
		plans.remove(id);
		List<String> starts = new ArrayList<>();
		for (JobSessionInfo session : historyOf(id))
			starts.add(session.params.get("$startTime") + " - " + session.params.get("$endTime"));
		starts.sort(null);
		assertEquals(2, starts.size());
		Calendar middle = (Calendar) start.clone();
		middle.add(Calendar.HOUR, 1);
		assertEquals(DateTimeUtil.toTimeString(start) + " - " + DateTimeUtil.toTimeString(middle), starts.get(0));
		assertEquals(DateTimeUtil.toTimeString(middle) + " - " + DateTimeUtil.toTimeString(end), starts.get(1));
		assertEquals(end.getTimeInMillis(), times.get("steps").getTime().getTimeInMillis());
	}

	@Test
	public void planWaitsForAKeyThatIsBehind() throws Exception {
		// Both keys start at the same time, two hours back.
		times.add("waiting", minutesAgo(120));
		times.add("waitedFor", minutesAgo(120));
		SchedulePlanningInfo plan = plan("waits", "0/1 * * * * ?");
		plan.timeKey = "waiting";
		plan.waitTimeKey = "waitedFor";
		plan.timeStep = "1h";
		String id = plans.create(plan);
		// While waitedFor has not moved, the test expects the plan's session to sit in
		// waiting_other_jobs and nothing to reach the history.
		TestSupport.waitFor("the plan to wait", () -> scheduler.getAll().stream()
				.anyMatch(s -> id.equals(s.schedulePlanningId) && "waiting_other_jobs".equals(s.status)));
		assertEquals(0, historyOf(id).size());

		// Moving waitedFor to now is expected to release the waiting plan, so a run should reach
		// the history.
		times.update("waitedFor", minutesAgo(0));
		TestSupport.waitFor("the run once the other key moved", () -> historyOf(id).size() >= 1);
		plans.remove(id);
	}
}
