/*
 * Starts the job and scheduler drivers in this JVM in test mode. It checks that the scheduler
 * lists exactly one job node, at the job service's URL, that plans and jobs start empty, and that
 * the log URL answers 200. Shutting both drivers down must then leave no thread whose name starts
 * with pool-. A second test starts JalvirexDriver with an unknown role in a child JVM and expects
 * exit code 1.
 */
package jalvirex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import jalvirex.model.JobNodeInfo;
import jalvirex.restful.client.JobNodeRegistryClient;
import jalvirex.restful.client.JobServiceClient;
import jalvirex.restful.client.SchedulePlanningServiceClient;
import jalvirex.util.Config;

/**
 * Role standard in test mode: the job and scheduler services in one JVM, as JalvirexDriver starts them.
 */
public class StandardRoleTest {

	@Test
	public void jobAndSchedulerServicesShareOneTestZooKeeper() throws Exception {
		// Fresh folders keep jobs and resources from earlier runs out of the empty-list checks.
		TestSupport.cleanFolders();
		JobServiceDriver jobDriver = new JobServiceDriver();
		jobDriver.startup(new String[0]);
		SchedulerServiceDriver schedulerDriver = new SchedulerServiceDriver();
		schedulerDriver.startup(new String[0]);

		JobNodeRegistryClient registry = new JobNodeRegistryClient(TestSupport.schedulerUrl("job_node_registry"));
		// Polls until the registry call stops throwing, which means the scheduler's REST host is
		// up.
		TestSupport.waitFor("the scheduler to serve", () -> registry.getAll() != null);
		List<JobNodeInfo> nodes = registry.getAll();
		// Only this JVM's job service is running, so exactly one node should be registered.
		assertEquals(1, nodes.size());
		assertEquals(Config.getInstance().getJobRESTfulUrl(), nodes.get(0).address);
		assertEquals(0, new SchedulePlanningServiceClient(TestSupport.schedulerUrl("schedule_planning")).getAll().size());
		assertEquals(0, new JobServiceClient(Config.getInstance().getJobRESTfulUrl()).getAll().size());
		assertEquals(200, ((HttpURLConnection) new URL(Config.getInstance().getLogRESTfulUrl()).openConnection()).getResponseCode());

		// once stopped, the services leave no worker thread behind
		schedulerDriver.shutdown();
		// Both drivers are down before the thread check, since either could still own pool
		// threads.
		jobDriver.shutdown();
		// poolThreads matches threads whose names start with pool-.
		TestSupport.waitFor("the worker threads to end", () -> TestSupport.poolThreads().isEmpty());
	}

	@Test
	public void unknownRoleExitsWithOne() throws Exception {
		File dir = Files.createTempDirectory("role").toFile();
		// The child's working directory holds only this property, and the role argument is nobody
		// too.
		Files.write(new File(dir, "jalvirex.properties").toPath(), "role=nobody\n".getBytes());
		assertEquals(1, TestSupport.runChild(dir, JalvirexDriver.class.getName(), "nobody"));
	}
}
