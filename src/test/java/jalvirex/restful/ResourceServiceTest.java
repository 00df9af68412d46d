/*
 * Exercises the resource service over HTTP. The service is started once through its driver on
 * cleaned folders, and then job files are uploaded, checked, downloaded and deleted through a
 * client proxy and a plain client. Another test starts a second service instance on its own port
 * and checks that its pool threads end once it stops. The remaining tests check that a name
 * climbing out of the resource root is refused with code 212, and that building a JobExecutor
 * pulls a job's listed resources into its work folder. Local files are written in the working
 * directory.
 */
package jalvirex.restful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import jalvirex.ResourceServiceDriver;
import jalvirex.TestSupport;
import jalvirex.exception.JalvirexException;
import jalvirex.jobservice.JobExecutor;
import jalvirex.model.JobInfo;
import jalvirex.restful.client.ResourceClientProxy;
import jalvirex.restful.client.ResourceServiceClient;
import jalvirex.restful.host.ResourceRESTfulService;
import jalvirex.util.MD5Helper;

public class ResourceServiceTest {
	/**
	 * Points at the service started in startService and is shared by all tests.
	 */
	private static ResourceClientProxy proxy;

	@BeforeClass
	public static void startService() throws Exception {
		TestSupport.cleanFolders();
		new ResourceServiceDriver().startup(new String[0]);
		proxy = new ResourceClientProxy(TestSupport.resourceServiceUrl());
	}

	/**
	 * Writes the text to a file of that name in the working directory, replacing any earlier
	 * content, and returns it for upload.
	 */
	private static File localFile(String name, String text) throws Exception {
		File file = new File(name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void uploadCheckDownloadDelete() throws Exception {
		File a = localFile("a.txt", "first file");
		File b = localFile("b.txt", "second file");
		proxy.upload("job1", "a.txt", a.getPath());
		// A name with a folder part is stored under the job and is later checked and downloaded by
		// that same name.
		proxy.upload("job1", "lib/b.txt", b.getPath());
		ResourceServiceClient client = new ResourceServiceClient(TestSupport.resourceServiceUrl());
		assertTrue(client.isResourceExist("job1", "lib/b.txt"));
		// The MD5 the service reports for the stored file must equal the one computed locally from
		// the uploaded file.
		assertEquals(MD5Helper.getMD5(a), proxy.getMd5("job1", "a.txt"));

		proxy.download("job1", "lib/b.txt", "b.copy");
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File("b.copy").toPath()));

		client.delete("job1", "a.txt");
		assertFalse(client.isResourceExist("job1", "a.txt"));
		// Deleting one file leaves the other file of the same job in place.
		assertTrue(client.isResourceExist("job1", "lib/b.txt"));
	}

	@Test
	public void stoppedServiceEndsItsWorkerThreads() throws Exception {
		// Snapshot of pool threads alive before the extra service starts; after it stops, every
		// pool thread still alive must be one of these.
		Set<Thread> before = TestSupport.poolThreads();
		ResourceRESTfulService service = new ResourceRESTfulService();
		// A separate instance on its own port, so stopping it leaves the shared service running
		// for the other tests.
		service.startService("http://localhost:19898/");
		ResourceServiceClient client = new ResourceServiceClient("http://localhost:19898/resource_service");
		// One request makes the instance do some work before it is stopped.
		assertFalse(client.isResourceExist("job1", "none.txt"));
		service.stopService();
		TestSupport.waitFor("the worker threads to end", () -> before.containsAll(TestSupport.poolThreads()));
	}

	@Test
	public void nameOutsideTheRootIsRefusedWithItsReason() throws Exception {
		File a = localFile("c.txt", "x");
		try {
			// The name climbs two folders above the job's folder, so the upload is expected to
			// throw rather than write anything.
			proxy.upload("job1", "../../c.txt", a.getPath());
			fail();
		} catch (JalvirexException e) {
			assertEquals(212, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("outside the resource root"));
		}
		// Nothing may have been written one folder above the working directory.
		assertFalse(new File("../c.txt").exists());
	}

	@Test
	public void jobExecutorFetchesTheJobResourcesIntoItsWorkFolder() throws Exception {
		proxy.upload("job2", "r.jar", localFile("r.jar", "resource").getPath());
		JobInfo jobInfo = new JobInfo();
		jobInfo.id = "j1";
		jobInfo.name = "job2";
		jobInfo.jobResource = Arrays.asList("r.jar");

		// Only the constructor runs here; the next line expects r.jar already copied into the work
		// folder for job name job2 and id j1.
		new JobExecutor(jobInfo);
		assertEquals("resource", new String(Files.readAllBytes(new File(TestSupport.workDir("job2", "j1"), "r.jar").toPath())));
	}
}
