package jalvirex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import jalvirex.model.JobInfo;
import jalvirex.restful.client.ResourceClientProxy;
import jalvirex.sample.SampleJob;
import jalvirex.util.Config;

/**
 * Starts the program's own drivers in the test JVM and runs children, the way a user would.
 */
public class TestSupport {
	public static final String JOB_NAME = "sampleJob";
	public static final String JOB_JAR = "sampleJob.jar";
	public static final String SLF4J_JAR = "slf4j-api.jar";

	public static String schedulerUrl(String path) {
		return Config.getInstance().getSchedulerRESTfulUrl() + path;
	}

	public static String resourceServiceUrl() {
		return Config.getInstance().getResourceRESTfulUrl() + "resource_service";
	}

	/** Fresh resource and work folders, as jalvirex.properties names them. */
	public static void cleanFolders() throws Exception {
		for (String path : new String[] { Config.getInstance().getResourceRootPath(), Config.getInstance().getJobWorkRootPath() }) {
			FileUtils.deleteDirectory(new File(path));
			new File(path).mkdirs();
		}
	}

	/** Packs SampleJob into a jar and uploads it with the slf4j jar that JobExecutorDriver needs. */
	public static void uploadSampleJob() throws Exception {
		File jar = new File(JOB_JAR);
		String entry = SampleJob.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(entry));
			out.write(Files.readAllBytes(new File(SampleJob.class.getResource("/" + entry).toURI()).toPath()));
		}
		ResourceClientProxy proxy = new ResourceClientProxy(resourceServiceUrl());
		proxy.upload(JOB_NAME, JOB_JAR, jar.getPath());
		proxy.upload(JOB_NAME, SLF4J_JAR, new File(org.slf4j.Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
	}

	public static JobInfo sampleJob(String mode) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.name = JOB_NAME;
		jobInfo.cluster = Config.getInstance().getJobNodeCluster();
		jobInfo.type = "standard";
		jobInfo.jobClass = SampleJob.class.getName();
		jobInfo.jobResource = new ArrayList<>(Arrays.asList(JOB_JAR, SLF4J_JAR));
		if (mode != null)
			jobInfo.params.put("mode", mode);
		return jobInfo;
	}

	/** The work folder of a job session on this node. */
	public static File workDir(String jobName, String sessionId) {
		return new File(Config.getInstance().getJobWorkRootPath(), jobName + "/job_" + sessionId + "/work");
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(200);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Starts a child JVM on the test classpath in dir; its output goes to dir/out.txt. */
	public static Process startChild(File dir, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(mainAndArgs));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
	}

	/** The worker threads of the REST hosts' executors, which Executors' default factory names. */
	public static Set<Thread> poolThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toSet());
	}

	public static int runChild(File dir, String... mainAndArgs) throws Exception {
		Process process = startChild(dir, mainAndArgs);
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("child did not end");
		}
		return process.exitValue();
	}
}
