/*
 * Runs the resource service alone or inside the combined driver. It starts one RESTful service at
 * the configured resource URL and stops it on shutdown. main keeps the service up until JVM
 * shutdown, using two latches with a hook so that the JVM does not exit before the service has
 * stopped.
 */
package jalvirex;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.exception.JalvirexException;
import jalvirex.restful.host.ResourceRESTfulService;
import jalvirex.util.Config;

public class ResourceServiceDriver {
	private final static Logger LOGGER = LoggerFactory.getLogger(ResourceServiceDriver.class);
	private ResourceRESTfulService restfulService;
	private static CountDownLatch globalCountDown1;
	private static CountDownLatch globalCountDown2;
	
	public static void main( String[] args ) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
		
		globalCountDown1 = new CountDownLatch(1);
		globalCountDown2 = new CountDownLatch(1);
		setupShutdownHook();
		
		ResourceServiceDriver driver = new ResourceServiceDriver();
		driver.startup(args);
		
		// Wakes when the hook fires. Releasing the second latch after shutdown lets the hook, and
		// the JVM, finish.
		globalCountDown1.await();
		driver.shutdown();
		globalCountDown2.countDown();
	}
	
	private static void setupShutdownHook() {
	    Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
	        public void run() {
				try {
					// Wake main, then wait for it to finish stopping the service.
					globalCountDown1.countDown();
					globalCountDown2.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    });
	}

	public void startup(String[] args) throws Exception, JalvirexException {
		LOGGER.info("starting Jalvirex resource service...");
		String url = Config.getInstance().getResourceRESTfulUrl();

		startService(url);
		LOGGER.info("Jalvirex resource service started.");
	}
	
	public void shutdown() {
		LOGGER.info("begin shutdown Jalvirex resource service...");
		
		try {
			// A stop failure is only logged, so shutdown still completes.
			stopService();
		} catch (JalvirexException e) {
			LOGGER.error("shutdown error.", e);
		}
		
		LOGGER.info("Jalvirex resource service shutdown completed.");		
	}
	
	private void startService(String url) throws Exception {
		restfulService = new ResourceRESTfulService();
		restfulService.startService(url);
		LOGGER.info("RESTful service listen at " + url + "...");
	}
	
	private void stopService() throws JalvirexException {
		restfulService.stopService();
		LOGGER.info("RESTful service stopped.");
	}
}
