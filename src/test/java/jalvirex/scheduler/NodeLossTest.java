/*
 * Starts the resource, job and scheduler services in one JVM and runs the sample job in sleep
 * mode. Once the run is reported as running, the test deregisters the job node localhost_19999,
 * which the run is expected to be on. It then expects the session to end failed in the history.
 * The job sleeps for ten minutes, so only the node's loss can end it within the wait.
 */
package jalvirex.scheduler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jalvirex.JobServiceDriver;
import jalvirex.ResourceServiceDriver;
import jalvirex.SchedulerServiceDriver;
import jalvirex.TestSupport;
import jalvirex.restful.client.JobNodeRegistryClient;
import jalvirex.restful.client.JobSchedulerServiceClient;
import jalvirex.restful.client.JobServiceClient;
import jalvirex.util.Config;

public class NodeLossTest {

	@Test
	public void deregisteringANodeFailsItsRunningSessions() throws Exception {
		TestSupport.cleanFolders();
		new ResourceServiceDriver().startup(new String[0]);
		new JobServiceDriver().startup(new String[0]);
		new SchedulerServiceDriver().startup(new String[0]);
		TestSupport.uploadSampleJob();
		JobSchedulerServiceClient scheduler = new JobSchedulerServiceClient(TestSupport.schedulerUrl("job_scheduler"));
		// Polls until the scheduler answers a listing, so the run is not sent before it serves.
		TestSupport.waitFor("the scheduler to serve", () -> scheduler.getAll() != null);

		String id = scheduler.run(TestSupport.sampleJob("sleep"));
		TestSupport.waitFor("running", () -> "running".equals(scheduler.get(id).status));
		new JobNodeRegistryClient(TestSupport.schedulerUrl("job_node_registry")).deregister("localhost_19999");

		// a sleeping job ends failed only because its node is gone
		assertEquals("failed", SchedulerTest.finished(id).status);
		// The job is still sleeping on the node, so the job service is asked directly to cancel
		// it.
		new JobServiceClient(Config.getInstance().getJobRESTfulUrl()).cancel(id);
	}
}
