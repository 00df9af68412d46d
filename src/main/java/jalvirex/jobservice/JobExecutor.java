/*
 * Runs one job as a separate JVM and tracks its state. The constructor lays out the job's
 * directories and opens the CONTROLLER.out log. It then syncs resource files from the resource
 * service into a per-name cache and copies them into the per-run work directory. execute() writes
 * the JobInfo into the work directory as a serialized object and launches JobExecutorDriver with
 * the work directory's jars on the classpath. getJobSessionInfo() polls the child process to set
 * the status, while cancel() and clean() destroy it.
 */
package jalvirex.jobservice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.JobExecutorDriver;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;
import jalvirex.restful.client.ResourceClientProxy;
import jalvirex.util.Config;
import jalvirex.util.MD5Helper;

public class JobExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(JobExecutor.class);
	private JobInfo jobInfo;
	/**
	 * Volatile because the session update thread reads it while other calls change its status.
	 */
	private volatile JobSessionInfo jobSessionInfo;
	/**
	 * Set once getJobSessionInfo has seen the process exit; after that the status is no longer
	 * recomputed and cancel() returns early.
	 */
	private volatile boolean finish = false;
	/**
	 * Null until execute() starts the child, and reset to null by cancel() and clean() after
	 * destroying it.
	 */
	private Process jobProcess;
	private File jobCacheDir;
	private File jobDir;
	private File jobWorkDir;
	/**
	 * Per-run log file; logger() writes every message here as well as to SLF4J, so it must be open
	 * before logger() is called.
	 */
	private PrintStream controller;

	enum LogLevel {
		INFO, WARN, ERROR
	}

	/**
	 * A failure in init() is rethrown as JalvirexException; it is written to the controller log,
	 * which is then closed, only if init got far enough to open that log.
	 */
	public JobExecutor(JobInfo jobInfo) throws JalvirexException {
		this.jobInfo = jobInfo;
		try {
			init();
		} catch (Exception e) {
			String message = "init job failed, job:" + jobInfo;
			if (controller != null) {
				logger(message, e, LogLevel.ERROR);
				controller.close();
			}
			throw new JalvirexException(message, e);
		}
	}

	/**
	 * Builds <root>/<name>/cache, shared by every run of the same job name, and
	 * <root>/<name>/job_<id>/work for this run, e.g. root /data, name etl, id 7 give
	 * /data/etl/cache and /data/etl/job_7/work. Each level is created if absent and rejected if a
	 * regular file has that name.
	 */
	private void prepareJobDirAndControllerLog() throws JalvirexException {
		String jobWorkRootPath = Config.getInstance().getJobWorkRootPath();
		File jobBaseDir;
		try {
			jobBaseDir = resolveInside(new File(jobWorkRootPath + File.separator), jobInfo.name);
		} catch (IOException e) {
			throw new JalvirexException("invalid job name: " + jobInfo.name, e);
		}
		if (jobBaseDir.isFile()) {
			throw new JalvirexException(jobBaseDir + " should be a directory not file.");
		} else {
			if (!jobBaseDir.exists()) {
				jobBaseDir.mkdir();
			}
		}
		jobCacheDir = new File(jobBaseDir, "cache");
		if (jobCacheDir.isFile()) {
			throw new JalvirexException(jobCacheDir + " should be a directory not file.");
		} else {
			if (!jobCacheDir.exists()) {
				jobCacheDir.mkdir();
			}
		}
		try {
			jobDir = resolveInside(jobBaseDir, "job_" + jobInfo.id);
		} catch (IOException e) {
			throw new JalvirexException("invalid job id: " + jobInfo.id, e);
		}
		if (jobDir.isFile()) {
			throw new JalvirexException(jobDir + " should be a directory not file.");
		} else {
			if (!jobDir.exists()) {
				jobDir.mkdir();
			}
		}
		jobWorkDir = new File(jobDir, "work");
		if (jobWorkDir.isFile()) {
			throw new JalvirexException(jobWorkDir + " should be a directory and not be a file.");
		} else {
			if (!jobWorkDir.exists()) {
				jobWorkDir.mkdir();
			}
		}
		// Opened last, so failures before this point are thrown without being written to any
		// controller file.
		File controllerFile = new File(jobDir, "CONTROLLER.out");
		try {
			controller = new PrintStream(controllerFile);
			logger(jobInfo.name + ", controller file:" + controllerFile, null, LogLevel.INFO);
		} catch (IOException e) {
			throw new JalvirexException("init controller writer error, filePath:" + controllerFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Start and end time both begin as now and status as PENDING; the directories must exist
	 * before prepareJobResource, which uses jobCacheDir and jobWorkDir.
	 */
	private void init() throws JalvirexException {
		jobSessionInfo = new JobSessionInfo();
		jobSessionInfo.id = jobInfo.id;
		jobSessionInfo.name = jobInfo.name;
		jobSessionInfo.desc = jobInfo.desc;
		jobSessionInfo.cluster = jobInfo.cluster;
		jobSessionInfo.params = jobInfo.params;
		jobSessionInfo.startTime = Calendar.getInstance();
		jobSessionInfo.endTime = Calendar.getInstance();
		jobSessionInfo.status = JobStatus.PENDING;
		jobSessionInfo.type = jobInfo.type;
		jobSessionInfo.progress = 0;

		prepareJobDirAndControllerLog();

		prepareJobResource();
	}

	/**
	 * Accepts name only if its canonical path lies strictly below baseDir's canonical path plus a
	 * separator: for base /data/jobs, 'etl' passes, while '../etc' (/data/etc) and '.' (/data/jobs
	 * itself) throw IOException.
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException(name + " is outside of " + baseDir.getPath());
		}
		return file;
	}

	/**
	 * Joins this class's code location and every jar under the work directory with the platform
	 * path separator, then cuts the trailing separator, e.g. /app/x.jar:/w/a.jar:/w/b.jar on Unix.
	 * Having no jars is an error, which also keeps the string non-empty before the trim.
	 */
	private String getJobClassPath() throws JalvirexException {
		String ret;
		StringBuilder retClassPathBuilder = new StringBuilder();
		try {
			String currentClassPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			List<String> jobJars = getJobJars(jobWorkDir);
			if (jobJars.size() == 0) {
				throw new Exception(jobInfo.name + " has no job jars.");
			}
			retClassPathBuilder.append(currentClassPath + File.pathSeparator);
			for (String jarPath : jobJars) {
				retClassPathBuilder.append(jarPath + File.pathSeparator);
			}
		} catch (Exception e) {
			throw new JalvirexException("get job classpath failed.", e);
		}
		ret = retClassPathBuilder.toString();
		return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Recurses through subdirectories and collects absolute paths of files whose name ends in
	 * .jar.
	 */
	private List<String> getJobJars(File dir) {
		List<String> retJars = new ArrayList<String>();
		for (File resourceFile : dir.listFiles()) {
			if (resourceFile.isDirectory()) {
				retJars.addAll(getJobJars(resourceFile));
			} else {
				if (resourceFile.getName().endsWith(".jar")) {
					retJars.add(resourceFile.getAbsolutePath());
				}
			}
		}
		return retJars;
	}

	private void prepareJobResource() throws JalvirexException {
		try {
			syncJobResource();

			copyResourceToJobWorkPath();
		} catch (Exception e) {
			throw new JalvirexException("prepare job resource failed.", e);
		}
	}

	/**
	 * Each listed resource is downloaded into the cache unless a cached copy's MD5 matches the
	 * remote one; if the checksum check itself fails, the cached copy is kept with a warning. A
	 * failed download propagates and aborts construction.
	 */
	private void syncJobResource() throws Exception {
		if (null == jobInfo.jobResource) {
			throw new IllegalArgumentException("job resource can not be null.");
		}
		ResourceClientProxy resourceProxy = new ResourceClientProxy(
				UriBuilder.fromUri(Config.getInstance().getResourceRESTfulUrl()).path("resource_service").toString());
		
		for(String resourceName : jobInfo.jobResource) {
			File jobResourceFile = resolveInside(jobCacheDir, resourceName);
			boolean downloadResource = true;
		
			if (jobResourceFile.exists()) {
				try {
					String currentMd5 = MD5Helper.getMD5(jobResourceFile);
					String remoteMd5 = resourceProxy.getMd5(jobInfo.name, resourceName);
					if (currentMd5.equals(remoteMd5)) {
						downloadResource = false;
					} else {
						String message = "md5 changed, download resource: " + jobResourceFile.getAbsolutePath() + " md5: " + currentMd5
								+ ", remote resource md5:" + remoteMd5;
						logger(message, null, LogLevel.INFO);
					}
				} catch (Exception e) {
					logger("request file failed, filePath:" + jobResourceFile.getAbsolutePath(), e, LogLevel.WARN);
					downloadResource = false;
				}
			}
	
			if (downloadResource) {
				logger("download resource: " + jobResourceFile.getAbsolutePath(), null, LogLevel.INFO);
				resourceProxy.download(jobInfo.name, resourceName, jobResourceFile.getPath());
			}
		}
		
	}

	private void copyResourceToJobWorkPath() throws IOException {
		copyDirectiory(jobCacheDir, jobWorkDir);
	}

	/**
	 * Overwrites files of the same name; files already in the target but absent from the source
	 * are left in place.
	 */
	private void copyDirectiory(File sourceDir, File targetDir) throws IOException {
		if (!targetDir.exists()) {
			targetDir.mkdir();
		}
		File[] file = sourceDir.listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				File sourceFile = file[i];
				File targetFile = new File(targetDir.getAbsolutePath() + File.separator + file[i].getName());
				copyFile(sourceFile, targetFile);
			}
			if (file[i].isDirectory()) {
				// 准备复制的源文件夹
				File source = new File(sourceDir + File.separator + file[i].getName());
				// 准备复制的目标文件夹
				File dest = new File(targetDir + File.separator + file[i].getName());
				copyDirectiory(source, dest);
			}
		}
	}

	/**
	 * Copies through a 64 KiB buffer, closing both streams in finally even if the copy fails.
	 */
	private void copyFile(File sourceFile, File targetFile) throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			// 缓冲数组
			byte[] b = new byte[1024 * 64];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();
		} finally {
			// 关闭流
			if (inBuff != null) {
				inBuff.close();
			}
			if (outBuff != null) {
				outBuff.close();
			}
		}
	}

	/**
	 * Deletes only the entries named in jobResource; other files the job wrote in the work
	 * directory stay. Regular files go quietly, anything else through deleteDirectory.
	 */
	private void deleteJobFiles(File targetDir) throws IOException {
		for(String fileName : jobInfo.jobResource){
			File jobFile = resolveInside(targetDir, fileName);
			if(jobFile.isFile()){
				FileUtils.deleteQuietly(jobFile);
			} else {
				FileUtils.deleteDirectory(jobFile);
			}
		}
	}

	/**
	 * Sends the message to SLF4J and appends it, plus the stack trace when cause is non-null, to
	 * the controller log.
	 */
	private void logger(String message, Throwable cause, LogLevel level) {
		switch (level) {
		case INFO:
			LOGGER.info(message, cause);
			break;
		case WARN:
			LOGGER.warn(message, cause);
			break;
		case ERROR:
			LOGGER.error(message, cause);
			break;
		default:
			break;
		}
		if (null != cause) {
			this.controller.println(message);
			cause.printStackTrace(this.controller);
		} else {
			this.controller.println(message);
		}
	}

	/**
	 * Builds e.g. java -Xmx1g -classpath <cp> jalvirex.JobExecutorDriver 7_jobinfo_serialize, with
	 * jobOpts split on single spaces. Failures are logged and leave status FAILED rather than
	 * throwing.
	 */
	public void execute() {
		try {
			logger("run job: " + jobInfo, null, LogLevel.INFO);
			List<String> command = new ArrayList<String>();
			command.add("java");
			if (jobInfo.jobOpts != null && !jobInfo.jobOpts.equals("")) {
				for (String opt : jobInfo.jobOpts.split(" ")) {
					command.add(opt);
				}
			}
			command.add("-classpath");
			command.add(getJobClassPath());
			command.add(JobExecutorDriver.class.getName());
			String jobSerializeFileName = jobInfo.id + "_jobinfo_serialize";
			command.add(jobSerializeFileName);

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// The child inherits this process's environment, with jobEnvs entries added or
			// overriding.
			Map<String, String> environment = processBuilder.environment();
			if (null != jobInfo.jobEnvs) {
				for (Map.Entry<String, String> entry : jobInfo.jobEnvs.entrySet()) {
					environment.put(entry.getKey(), entry.getValue());
				}
			}
			// The driver argument is a bare file name, so it resolves against this directory,
			// where the file is written below.
			processBuilder.directory(jobWorkDir);
			logger(jobInfo.name + ", work dir:" + jobWorkDir.getPath(), null, LogLevel.INFO);

			File outputFile = new File(jobDir + File.separator + "OUTPUT.out");
			processBuilder.redirectOutput(outputFile);
			logger(jobInfo.name + ", output file: " + outputFile.getPath(), null, LogLevel.INFO);

			File errFile = new File(jobDir + File.separator + "ERROR.out");
			processBuilder.redirectError(errFile);
			logger(jobInfo.name + ", error file: " + errFile.getPath(), null, LogLevel.INFO);

			FileOutputStream outputStream = new FileOutputStream(resolveInside(jobWorkDir, jobSerializeFileName));
			try {
				ObjectOutputStream out = new ObjectOutputStream(outputStream);
				out.writeObject(jobInfo);
				out.flush();
			} finally {
				outputStream.close();
			}

			jobProcess = processBuilder.start();
			// Status moves to RUNNING only after start() returns; until then it stays PENDING.
			jobSessionInfo.status = JobStatus.RUNNING;
		} catch (Exception e) {
			logger("execute job error.", e, LogLevel.ERROR);
			jobSessionInfo.status = JobStatus.FAILED;
		}
	}

	/**
	 * exitValue() throws IllegalThreadStateException while the child runs, which maps to RUNNING;
	 * exit code 0 gives COMPLETED and any other code FAILED. With no tracked process, or once
	 * finished, the stored status is returned unchanged.
	 */
	public JobSessionInfo getJobSessionInfo() {
		try {
			if (!finish && null != jobProcess) {
				int exitVal = jobProcess.exitValue();
				if (exitVal == 0) {
					jobSessionInfo.status = JobStatus.COMPLETED;
				} else {
					jobSessionInfo.status = JobStatus.FAILED;
				}
				finish = true;
			}
		} catch (IllegalThreadStateException e) {
			jobSessionInfo.status = JobStatus.RUNNING;
		} catch (Exception e) {
			LOGGER.error("get process status error.", e);
			jobSessionInfo.status = JobStatus.FAILED;
		}
		return jobSessionInfo;
	}

	/**
	 * finish is set only after a poll has seen the exit, so a child that ended but was not yet
	 * polled is still marked CANCELED. Clearing jobProcess stops later polls from overwriting that
	 * status.
	 */
	public void cancel() throws JalvirexException {
		try {
			if (finish) {
				return;
			}
			if (null != jobProcess) {
				jobProcess.destroy();
				jobProcess = null;
			}
			jobSessionInfo.status = JobStatus.CANCELED;
		} catch (Exception e) {
			jobSessionInfo.status = JobStatus.FAILED;
			logger("cancel job error.", e, LogLevel.ERROR);
			throw new JalvirexException("cancel job " + jobInfo + " failed.", e);
		}
	}

	/**
	 * Destroys a still-tracked process, removes the resource copies from the work directory and
	 * closes the controller log; the cache and the output files in the job directory remain.
	 */
	public void clean() throws JalvirexException {
		try {
			if (!finish && null != jobProcess) {
				jobProcess.destroy();
				jobProcess = null;
			}
			deleteJobFiles(jobWorkDir);
			IOUtils.closeQuietly(controller);
		} catch (Exception e) {
			jobSessionInfo.status = JobStatus.FAILED;
			logger("clean job error.", e, LogLevel.ERROR);
			throw new JalvirexException("cancel job " + jobInfo + " failed.", e);
		}
	}

}
