/*
 * Runs the program with role all and testMode off in a child JVM, pointing it at a TestingServer
 * on a free port, with the other data in MariaDB. After the schema is created, the test uses REST
 * clients to run the sample job, create a plan and add a job time. It then reads each back with
 * the MySQL providers directly to show that it reached the database.
 */
package jalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.UUID;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import jalvirex.provider.impl.JobExecuteHistoryProviderMySqlImpl;
import jalvirex.provider.impl.JobTimeProviderMySqlImpl;
import jalvirex.provider.impl.MySqlProvidersTest;
import jalvirex.provider.impl.SchedulePlanningProviderMySqlImpl;
import jalvirex.restful.client.JobSchedulerServiceClient;
import jalvirex.restful.client.JobTimeServiceClient;
import jalvirex.restful.client.SchedulePlanningServiceClient;
import jalvirex.scheduler.SchedulerTest;
import jalvirex.util.Config;

/**
 * Role all in normal mode, in a child JVM: ZooKeeper from a server of its own, the rest in MariaDB.
 */
public class NormalModeTest {

	@Test
	public void jobsPlansAndTimesGoThroughZooKeeperAndMariaDb() throws Exception {
		// Normal mode keeps its data in the database, so the tables must exist before the child
		// starts.
		MySqlProvidersTest.createSchema();
		Config config = Config.getInstance();
		File dir = Files.createTempDirectory("normal").toFile();
		// The child runs in dir, so its work and resource folders are made there first.
		new File(dir, "work").mkdir();
		new File(dir, "resource").mkdir();
		// No port is given, so the server takes a free one, and the copied properties must point
		// at it.
		try (TestingServer zooKeeper = new TestingServer()) {
			// Copies the test's own properties and changes every occurrence of testMode=true and
			// of localhost:2181.
			String properties = new String(Files.readAllBytes(new File("jalvirex.properties").toPath()))
					.replace("testMode=true", "testMode=false")
					.replace("localhost:2181", zooKeeper.getConnectString());
			Files.write(new File(dir, "jalvirex.properties").toPath(), properties.getBytes());
			Process child = TestSupport.startChild(dir, JalvirexDriver.class.getName(), "all");
			try {
				JobSchedulerServiceClient scheduler = new JobSchedulerServiceClient(TestSupport.schedulerUrl("job_scheduler"));
				// waitFor swallows the connection errors thrown while the child is still starting.
				TestSupport.waitFor("the scheduler to serve", () -> scheduler.getAll() != null);
				TestSupport.uploadSampleJob();

				String id = scheduler.run(TestSupport.sampleJob(null));
				// The run must be completed both as the scheduler reports it and in the history
				// table.
				assertEquals("completed", SchedulerTest.finished(id).status);
				assertEquals("completed", new JobExecuteHistoryProviderMySqlImpl(31, config.getDbUrl(), config.getDbUser(), config.getDbPassword()).get(id).status);

				SchedulePlanningServiceClient plans = new SchedulePlanningServiceClient(TestSupport.schedulerUrl("schedule_planning"));
				String planId = plans.create(SchedulerTest.plan("normal", "0 0 0 1 1 ?"));
				assertNotNull(new SchedulePlanningProviderMySqlImpl(config.getDbUrl(), config.getDbUser(), config.getDbPassword()).get(planId));
				// Removing the plan keeps repeated runs from piling plans up in the database.
				plans.remove(planId);

				// A random key cannot collide with rows that earlier runs left in JOB_TIME.
				String key = "normal-" + UUID.randomUUID();
				Calendar time = SchedulerTest.minutesAgo(60);
				new JobTimeServiceClient(TestSupport.schedulerUrl("job_time")).add(key, time);
				JobTimeProviderMySqlImpl jobTimes = new JobTimeProviderMySqlImpl(config.getDbUrl(), config.getDbUser(), config.getDbPassword());
				// The time sent over REST must come back from the table as the same instant in
				// milliseconds.
				assertEquals(time.getTimeInMillis(), jobTimes.get(key).getTime().getTimeInMillis());
				jobTimes.remove(key);
			} finally {
				// Waiting for the child to exit frees its ports before the ZooKeeper server
				// closes.
				child.destroy();
				child.waitFor();
			}
		}
	}
}
