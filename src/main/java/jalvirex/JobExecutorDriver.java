/*
 * Runs a single job in its own process. The job's details come from a file holding one serialized
 * JobInfo, and the class it names is instantiated reflectively. The job then runs through setup,
 * execute and cleanup with the same params. The exit code tells the outcome: 0 success, 1 a job
 * step threw, 2 no file argument, 3 the file could not be read, 4 any other failure such as
 * loading the class. A shutdown hook asks the job to interrupt if the process is stopped while the
 * job runs.
 */
package jalvirex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Job;
import jalvirex.model.JobInfo;

public class JobExecutorDriver {
	private final static Logger LOGGER = LoggerFactory.getLogger(JobExecutorDriver.class);
	/**
	 * Read by the shutdown hook to decide whether to call interrupt. It is true only between setup
	 * and the end of the job run.
	 */
	private static boolean isJobInRunning = false;
	private static JobInfo jobInfo;
	private static Job jobImpl;
	
	public static void main( String[] args ) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
		try {
			//检查参数
			if(args.length == 0) {
				LOGGER.error("miss job info config file path.");
				System.exit(2);
			}
			
			//关闭处理线程
			setupShutdownHook();
			
			//读取任务信息
			jobInfo = loadJobInfo(args[0]);

			//构造执行类
			jobImpl = buildJob(jobInfo);
			
			//执行
			LOGGER.info("begin execute job, executor pid = {}", getPid());
			exeuteJob(jobInfo);

			LOGGER.info("job execute completed.");
			System.exit(0);
		} catch (Exception e) {
			LOGGER.error("execute job error.", e);
			System.exit(4);
		}
	}
	
	//根据配置构造执行类
	private static Job buildJob(JobInfo jobInfo) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The named class needs an accessible no-argument constructor and must implement Job, or
		// the cast fails. Either failure ends in exit code 4 from main.
		Job ret = (Job) Class.forName(jobInfo.jobClass).newInstance();
		return ret;
	}
	
	//执行
	private static void exeuteJob(JobInfo jobInfo) {
		try {
			// Set before setup, so a stop during setup also triggers interrupt.
			isJobInRunning = true;
			jobImpl.setup(jobInfo.params);

			jobImpl.execute(jobInfo.params);

			jobImpl.cleanup(jobInfo.params);
		} catch (Exception e) {
			LOGGER.error("execute job error.", e);
			// System.exit does not return, so the finally below has not run and the flag is still
			// true when hooks run. The hook therefore also calls interrupt after a failed step.
			System.exit(1);
		} finally {
			isJobInRunning = false;			
		}
	}
	
	private static void setupShutdownHook() {
	    Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
	        public void run() {
				// Registered before jobInfo is loaded. The flag is checked first, so jobInfo and
				// jobImpl are only touched once the job has started.
				if(isJobInRunning) {
					LOGGER.info("the job '{}' interruptted.", jobInfo.name);
					jobImpl.interrupt(jobInfo.params);
				}
			}
	    });
	}
	
	private static JobInfo loadJobInfo(String fileName) {
		JobInfo ret = null;
		FileInputStream inputStream = null;
		
		try {
			//检查文件存在
			File jobInfoFile = new File(fileName);
			if(!jobInfoFile.exists())
				throw new Exception("the job info file '" + fileName + "' not exist.");
			
			//读取文件
			inputStream = new FileInputStream(jobInfoFile);
			ObjectInputStream in = new ObjectInputStream(inputStream);
			// Expects exactly one JobInfo object. Any read or cast failure exits with code 3, so a
			// null return never reaches the caller.
			ret = (JobInfo) in.readObject();
			in.close();
		} catch (Exception e) {
			LOGGER.error("read job info file '" + fileName + "' error.", e);
			System.exit(3); //中断执行
		} finally {
			if(inputStream != null) {
				try {
				inputStream.close();
				} catch(IOException e) {
					LOGGER.error("close file error.", e);
				}
			}
		}
		
		return ret;
	}
	
	private static int getPid() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String name = runtime.getName();
		
		try {
			// Takes the text before the first '@' in the runtime name. Example: "12345@host" gives
			// 12345. With no '@', substring(0, -1) throws and the result is -1, as it is for
			// non-numeric text.
			return Integer.parseInt(name.substring(0, name.indexOf('@')));
		} catch (Exception e) {
			return -1;
		}
	}
}
