/*
 * Runs the job service. It starts the job and log-viewer RESTful services and registers this node
 * with the node provider under its job URL. In test mode it can also run an embedded ZooKeeper
 * server. startup goes ZooKeeper, services, registration; shutdown deregisters first and then
 * stops the services and the embedded server. When run alone, main uses the same two-latch
 * handshake with a shutdown hook as the other drivers.
 */
package jalvirex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.apache.curator.test.TestingServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.exception.JalvirexException;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobNodeTypes;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.impl.JobNodeProviderZKImpl;
import jalvirex.restful.host.JobRESTfulService;
import jalvirex.restful.host.LogViewerRESTfulService;
import jalvirex.util.Config;

public class JobServiceDriver {
	private final static Logger LOGGER = LoggerFactory.getLogger(JobServiceDriver.class);
	private JobRESTfulService restfulJobService;
	private LogViewerRESTfulService restfulLogViewerService;
	private JobNodeProvider provider;
	private JobNodeInfo jobNodeInfo;
	/**
	 * Set only when test mode started the embedded server here, so cleanup closes only a server
	 * this driver owns.
	 */
	private TestingServer zkServer;
	private static CountDownLatch globalCountDown1;
	private static CountDownLatch globalCountDown2;
	
	public static void main( String[] args ) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
		
		globalCountDown1 = new CountDownLatch(1);
		globalCountDown2 = new CountDownLatch(1);
		setupShutdownHook();
		
		JobServiceDriver driver = new JobServiceDriver();
		driver.startup(args);
		
		// Blocks until the shutdown hook releases it. The second latch then keeps the hook, and so
		// the JVM, waiting until shutdown has finished.
		globalCountDown1.await();
		driver.shutdown();
		globalCountDown2.countDown();
	}
	
	private static void setupShutdownHook() {
	    Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
	        public void run() {
				try {
					globalCountDown1.countDown();
					globalCountDown2.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    });
	}

	public void startup(String[] args) throws Exception, JalvirexException {
		LOGGER.info("starting Jalvirex job service...");
		String jobUrl = Config.getInstance().getJobRESTfulUrl();
		String logUrl = Config.getInstance().getLogRESTfulUrl();
		// Registration comes last, so the node is advertised only once both services are listening
		// on the URLs it names.
		setupZookeeper();
		startService(jobUrl, logUrl);
		registerJobNode(jobUrl);		
		LOGGER.info("Jalvirex job service started.");
	}
	
	public void shutdown() {
		LOGGER.info("begin shutdown Jalvirex job service...");
		
		try {
			// Deregistered before the services stop, so the node is no longer advertised while it
			// stops listening. They stop even when deregistering fails.
			try {
				deregisterJobNode(jobNodeInfo);
			} finally {
				stopService();
				cleanupZookeeper();
			}
		} catch (JalvirexException e) {
			LOGGER.error("shutdown error.", e);
		}
		
		LOGGER.info("Jalvirex job service shutdown completed.");		
	}
	
	private void setupZookeeper() throws Exception {
		if(Config.getInstance().isTestMode()) {
			try {
				// Test mode only, on port 2181. A failure to start is ignored, so a second driver
				// in the same JVM keeps going when the port is already taken.
				// Throws when the port is already taken, before a second server can exit the JVM.
				new ServerSocket(2181).close();
				zkServer = new TestingServer(2181);
				zkServer.start();
				LOGGER.info("zookeeper test server started.");
			} catch(Exception e) {}
		}
	}
	
	private void cleanupZookeeper() {
		// zkServer is null when the embedded server failed to start or test mode was off, and then
		// nothing is closed.
		if(Config.getInstance().isTestMode()) {
			try {
				if(zkServer != null)
					zkServer.close();
			} catch (IOException e) {
				LOGGER.error("close zookepper test server error.", e);
			}
		}
	}
	
	private void startService(String jobUrl, String logUrl) throws Exception {
		restfulJobService = new JobRESTfulService();
		// If this throws, startup stops here, and the log viewer and registration are never
		// reached.
		restfulJobService.startService(jobUrl);
		LOGGER.info("RESTful job service listen at " + jobUrl + "...");
		restfulLogViewerService = new LogViewerRESTfulService();
		restfulLogViewerService.startService(logUrl);
		LOGGER.info("RESTful log viewer service listen at " + logUrl + "...");
	}
	
	private void stopService() throws JalvirexException {
		// Both services are stopped in the reverse of their start order.
		restfulJobService.stopService();
		restfulLogViewerService.stopService();
		LOGGER.info("RESTful service stopped.");
	}
	
	private void registerJobNode(String url) throws JalvirexException, URISyntaxException {
		//设置JobNode
		LOGGER.info("begin register job node to " + Config.getInstance().getZKConnectionString());
		jobNodeInfo = new JobNodeInfo();
		provider = DefaultFactory.getInstance().getJobNodeProvider();
		jobNodeInfo.type = JobNodeTypes.STANDARD;
		jobNodeInfo.name = Config.getInstance().getJobNodeName();
		jobNodeInfo.desc = Config.getInstance().getJobNodeDesc();
		jobNodeInfo.cluster = Config.getInstance().getJobNodeCluster();
		jobNodeInfo.address = url;
		// The id comes from the node's own key, so a restart with the same settings maps to the
		// same id.
		jobNodeInfo.id = jobNodeInfo.getKey();
		// Removes any entry already under this id before adding, so a repeated registration
		// replaces the entry instead of colliding with it.
		if(provider.exist(jobNodeInfo.id))
			provider.remove(jobNodeInfo.id);
		provider.add(jobNodeInfo, false);
		LOGGER.info("register job node completed.");
	}
	
	private void deregisterJobNode(JobNodeInfo jobNodeInfo) throws JalvirexException {
		// Uses the provider and id stored by registerJobNode, so it depends on startup having
		// reached registration.
		provider.remove(jobNodeInfo.id);
		
		//如果是zookeeper的provider，主动关闭
		if(provider instanceof JobNodeProviderZKImpl)
			((JobNodeProviderZKImpl)provider).close();
	}
}
