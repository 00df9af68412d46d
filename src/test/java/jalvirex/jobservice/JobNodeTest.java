/*
 * Starts the resource and job services once for the class, uploads the sample job, and drives jobs
 * through JobServiceClient. One job runs to completion and leaves runs.txt in its work folder.
 * Another is canceled while sleeping, sees the interrupt, and is cleaned away. The log viewer must
 * list and serve a job's files but answer 404 to a path that climbs out with "..".
 * JobExecutorDriver is also run in child JVMs to pin its exit codes for no argument, a missing
 * file, a finished job and a failing one.
 */
package jalvirex.jobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import jalvirex.JobExecutorDriver;
import jalvirex.JobServiceDriver;
import jalvirex.ResourceServiceDriver;
import jalvirex.TestSupport;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.restful.client.JobServiceClient;
import jalvirex.util.Config;

/**
 * A job node in test mode: jobs from the resource service run in child JVMs.
 */
public class JobNodeTest {
	/**
	 * Set in startServices and shared by every test, each of which uses its own random job id.
	 */
	private static JobServiceClient client;

	@BeforeClass
	public static void startServices() throws Exception {
		// Folders are emptied before the services start, so the upload goes into a fresh resource
		// folder.
		TestSupport.cleanFolders();
		new ResourceServiceDriver().startup(new String[0]);
		new JobServiceDriver().startup(new String[0]);
		TestSupport.uploadSampleJob();
		client = new JobServiceClient(Config.getInstance().getJobRESTfulUrl());
	}

	private static String run(String mode) throws Exception {
		JobInfo jobInfo = TestSupport.sampleJob(mode);
		// The caller picks the id, which also names the job's work folder, job_<id>.
		jobInfo.id = UUID.randomUUID().toString();
		client.run(jobInfo);
		return jobInfo.id;
	}

	@Test
	public void jobRunsToCompletion() throws Exception {
		String id = run(null);
		// Polls the job's status until it reads completed.
		TestSupport.waitFor("completed", () -> "completed".equals(client.get(id).status));
		assertTrue(new File(TestSupport.workDir(TestSupport.JOB_NAME, id), "runs.txt").exists());
	}

	@Test
	public void cancelStopsTheJobAndCleanRemovesIt() throws Exception {
		String id = run("sleep");
		File workDir = TestSupport.workDir(TestSupport.JOB_NAME, id);
		// runs.txt appears once the job has started, so in sleep mode the job is then still
		// running.
		TestSupport.waitFor("running", () -> new File(workDir, "runs.txt").exists());
		assertEquals("running", client.get(id).status);

		client.cancel(id);
		// The status reads canceled as soon as cancel returns, before the job has stopped.
		assertEquals("canceled", client.get(id).status);
		// The job writes interrupted.txt when it sees the interrupt, which shows that cancel
		// reached the running code.
		TestSupport.waitFor("the job's interrupt", () -> new File(workDir, "interrupted.txt").exists());

		client.clean(id);
		try {
			client.get(id);
			fail();
		} catch (JalvirexException e) {
			// After clean the session is unknown, so get must throw, with code 212.
			assertEquals(212, e.getErrorCode());
		}
	}

	/**
	 * null starts the driver with no argument, "missing" passes a file that does not exist, and
	 * any other mode writes a serialized JobInfo to dir/job and passes that name.
	 */
	private static int runDriver(String mode) throws Exception {
		File dir = Files.createTempDirectory("executor").toFile();
		if (mode == null)
			return TestSupport.runChild(dir, JobExecutorDriver.class.getName());
		if (mode.equals("missing"))
			return TestSupport.runChild(dir, JobExecutorDriver.class.getName(), "missing_file");
		JobInfo jobInfo = TestSupport.sampleJob(mode);
		// The JobInfo is written with Java serialization; the child is started only after the
		// stream is closed.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "job")))) {
			out.writeObject(jobInfo);
		}
		return TestSupport.runChild(dir, JobExecutorDriver.class.getName(), "job");
	}

	@Test
	public void executorDriverExitCodes() throws Exception {
		// Expected exit codes: 2 with no argument, 3 for a missing file, 0 when the job is done, 1
		// when it fails.
		assertEquals(2, runDriver(null));
		assertEquals(3, runDriver("missing"));
		assertEquals(0, runDriver("done"));
		assertEquals(1, runDriver("fail"));
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(Config.getInstance().getLogRESTfulUrl() + path).openConnection();
	}

	@Test
	public void logViewerListsAndServesJobFilesOnlyBelowTheWorkRoot() throws Exception {
		String id = run(null);
		TestSupport.waitFor("completed", () -> "completed".equals(client.get(id).status));

		String listing = IOUtils.toString(get(TestSupport.JOB_NAME + "/").getInputStream(), "UTF-8");
		assertTrue(listing, listing.contains("job_" + id + "/"));
		// The controller's output file must be served as plain text and contain the run's log
		// line.
		HttpURLConnection controller = get(TestSupport.JOB_NAME + "/job_" + id + "/CONTROLLER.out");
		assertEquals("text/plain", controller.getContentType());
		assertTrue(IOUtils.toString(controller.getInputStream(), "UTF-8").contains("run job"));
		// Two ".." steps would reach the properties file above the work root, so the viewer has to
		// answer 404.
		assertEquals(404, get(TestSupport.JOB_NAME + "/../../jalvirex.properties").getResponseCode());
	}
}
