/*
 * Starts one or more of the resource, job and scheduler services in a single JVM, chosen by role,
 * then blocks until the JVM begins shutting down and stops what it started. Two latches join main
 * to the shutdown hook. The hook releases the first latch to wake main, then waits on the second
 * until main has stopped every driver, so the JVM does not exit mid-shutdown.
 */
package jalvirex;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.model.Roles;
import jalvirex.util.Config;

public class JalvirexDriver {
	private final static Logger LOGGER = LoggerFactory.getLogger(JalvirexDriver.class);
	private static CountDownLatch globalCountDown1;
	private static CountDownLatch globalCountDown2;
	
	public static void main(String[] args) throws Exception {
		// Set before any service starts, so all default-zone date handling in this JVM uses this
		// fixed offset.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));

		globalCountDown1 = new CountDownLatch(1);
		globalCountDown2 = new CountDownLatch(1);
		setupShutdownHook();
		
		String role;
		ResourceServiceDriver resourceDriver = null;
		SchedulerServiceDriver schedulerDriver = null;
		JobServiceDriver jobDriver = null;
		
		//默认使用配置文件中的角色；命令行第一个参数为有效角色时以命令行为准
		role = Config.getInstance().getRole();
		// The command line overrides only when it names one of the five roles, case ignored.
		// Example: "standard" replaces the configured role, while "foo" is ignored and the
		// configured role is kept.
		if(args.length > 0 && 
		   (Roles.ALL.equalsIgnoreCase(args[0]) || Roles.JOB_ONLY.equalsIgnoreCase(args[0]) || Roles.RESOURCE_ONLY.equalsIgnoreCase(args[0]) || Roles.SCHEDULER_ONLY.equalsIgnoreCase(args[0]) || Roles.STANDARD.equalsIgnoreCase(args[0])))
			role = args[0];
		LOGGER.info("start role = " + role);
		
		//启动服务
		if(Roles.ALL.equalsIgnoreCase(role)) {
			resourceDriver = new ResourceServiceDriver();
			resourceDriver.startup(args);
			
			jobDriver = new JobServiceDriver();
			jobDriver.startup(args);
			
			schedulerDriver = new SchedulerServiceDriver();
			schedulerDriver.startup(args);
		} else if(Roles.STANDARD.equalsIgnoreCase(role)) {
			jobDriver = new JobServiceDriver();
			jobDriver.startup(args);
			
			schedulerDriver = new SchedulerServiceDriver();
			schedulerDriver.startup(args);
		} else if(Roles.RESOURCE_ONLY.equalsIgnoreCase(role)) {
			resourceDriver = new ResourceServiceDriver();
			resourceDriver.startup(args);
		} else if(Roles.SCHEDULER_ONLY.equalsIgnoreCase(role)) {
			schedulerDriver = new SchedulerServiceDriver();
			schedulerDriver.startup(args);
		} else if(Roles.JOB_ONLY.equalsIgnoreCase(role)) {
			jobDriver = new JobServiceDriver();
			jobDriver.startup(args);
		} else {
			LOGGER.warn("role invalid: " + role);
			// Nothing was started, so the shutdown hook must not wait for a shutdown.
			globalCountDown2.countDown();
			System.exit(1);
		}
		
		// Blocks until the shutdown hook runs. Stopping then goes job, scheduler, resource,
		// skipping any driver this role never started.
		globalCountDown1.await();
		
		//停止服务
		if(jobDriver != null)
			jobDriver.shutdown();
		if(schedulerDriver != null)
			schedulerDriver.shutdown();
		if(resourceDriver != null)
			resourceDriver.shutdown();
		
		// Lets the waiting hook return, so the JVM may finish exiting.
		globalCountDown2.countDown();
	}
	
	private static void setupShutdownHook() {
	    Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
	        public void run() {
				try {
					// Wakes main first, then holds this hook thread until main has finished
					// stopping the services.
					globalCountDown1.countDown();
					globalCountDown2.await();
				} catch (InterruptedException e) {
					LOGGER.warn("shutdown hook thread error.", e);
				}
			}
	    });
	}
}
