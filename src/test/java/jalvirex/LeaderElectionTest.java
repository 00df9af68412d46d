/*
 * Checks leader election among scheduler drivers sharing one ZooKeeper on port 2181. The status
 * helper turns a refused connection into -1, so waitFor can poll until a REST host comes up or
 * goes away. The first test starts this JVM's driver, lets it lead, and adds a second driver in a
 * child JVM. It then checks that only the leader serves, that the leader node holds the leader's
 * URL, and that the child takes over once the first shuts down. The second test stops and restarts
 * ZooKeeper and checks that the same driver serves again and can still trigger plans made before.
 */
package jalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import jalvirex.restful.client.SchedulePlanningServiceClient;
import jalvirex.scheduler.SchedulerTest;
import jalvirex.util.Config;

/**
 * Two scheduler drivers on one ZooKeeper: this JVM's, then a second one in a child JVM.
 */
public class LeaderElectionTest {
	/**
	 * The child's REST URL, written into its properties; it differs from this JVM's URL so each
	 * host can be probed on its own.
	 */
	private static final String OTHER_URL = "http://localhost:19897/";

	private static int status(String url) throws Exception {
		try {
			// Any HTTP answer counts as serving; only a refused connection returns -1.
			return ((HttpURLConnection) new URL(url + "job_node_registry").openConnection()).getResponseCode();
		} catch (ConnectException e) {
			return -1;
		}
	}

	@Test
	public void onlyTheLeaderServesAndTheOtherTakesOver() throws Exception {
		String url = Config.getInstance().getSchedulerRESTfulUrl();
		// The fixed port 2181 matches the connection string written into the child's properties.
		try (TestingServer zooKeeper = new TestingServer(2181);
				CuratorFramework client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(), new RetryOneTime(100))) {
			client.start();
			SchedulerServiceDriver first = new SchedulerServiceDriver();
			first.startup(new String[0]);
			// Waiting until the first driver leads, before the child starts, decides which of the
			// two wins the election.
			TestSupport.waitFor("the first to lead", () -> status(url) == 200);

			File dir = Files.createTempDirectory("scheduler").toFile();
			// The child reads jalvirex.properties from its working directory, which gets test
			// mode, its own REST URL and this ZooKeeper.
			Files.write(new File(dir, "jalvirex.properties").toPath(),
					("testMode=true\nrestful.scheduler.url=" + OTHER_URL + "\nprovider.zkConnectionString=localhost:2181\n").getBytes());
			Process other = TestSupport.startChild(dir, SchedulerServiceDriver.class.getName());
			try {
				// Two children under /jalvirex/leader mean both drivers have entered the election.
				TestSupport.waitFor("the second to join", () -> client.getChildren().forPath("/jalvirex/leader").size() == 2);
				// The follower has not opened its REST host, so the probe is refused.
				assertEquals(-1, status(OTHER_URL));
				assertEquals(url, new String(client.getData().forPath("/jalvirex/leader")));

				// Shutting down the leader gives up its place, which lets the child take over.
				first.shutdown();
				TestSupport.waitFor("the second to lead", () -> status(OTHER_URL) == 200);
				assertEquals(OTHER_URL, new String(client.getData().forPath("/jalvirex/leader")));
				assertEquals(-1, status(url));
			} finally {
				// Waiting up to 30 seconds for the child to exit keeps its port and ZooKeeper
				// entry from leaking into later tests.
				other.destroy();
				if (!other.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
					fail("the second scheduler did not stop");
			}
		}
	}

	@Test
	public void leaderServesAgainAfterZooKeeperRestarts() throws Exception {
		String url = Config.getInstance().getSchedulerRESTfulUrl();
		try (TestingServer zooKeeper = new TestingServer(2181)) {
			SchedulerServiceDriver driver = new SchedulerServiceDriver();
			driver.startup(new String[0]);
			try {
				TestSupport.waitFor("the driver to lead", () -> status(url) == 200);
				SchedulePlanningServiceClient plans = new SchedulePlanningServiceClient(TestSupport.schedulerUrl("schedule_planning"));
				// A yearly cron, so neither plan fires by itself during the test.
				String id = plans.create(SchedulerTest.plan("restart", "0 0 0 1 1 ?"));
				String paused = plans.create(SchedulerTest.plan("restartPaused", "0 0 0 1 1 ?"));
				plans.pause(paused);
				// kept in the store although Quartz refuses it, as its cron never fires
				SchedulerTest.assertCode(212, () -> plans.create(SchedulerTest.plan("never", "0 0 0 30 2 ?")));

				// Without ZooKeeper the leader must stop serving, which the next wait checks as a
				// refused connection.
				zooKeeper.stop();
				TestSupport.waitFor("the leader to step down", () -> status(url) == -1);
				zooKeeper.restart();
				TestSupport.waitFor("the leader to serve again", () -> status(url) == 200);
				// Both triggers, including the one for the paused plan, have to succeed after
				// leadership comes back.
				plans.trigger(id);
				plans.trigger(paused);
			} finally {
				// In finally, so the REST host is shut down even when an assertion fails.
				driver.shutdown();
			}
		}
	}
}
