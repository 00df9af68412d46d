/*
 * Runs the scheduler service under leader election, so that among all instances only the current
 * leader serves the scheduler RESTful service. A Curator client joins election at the configured
 * base path plus "leader". While this instance holds leadership, the listener starts the service,
 * writes its URL into that node and waits on a latch. When leadership ends, it stops the service.
 * setupZookeeper must run before setupLeaderSelector, which needs the started client; shutdown
 * closes the selector and client, then releases the latch.
 */
package jalvirex;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.restful.host.SchedulerRESTfulService;
import jalvirex.util.Config;

public class SchedulerServiceDriver {
	private final static Logger LOGGER = LoggerFactory.getLogger(SchedulerServiceDriver.class);
	private String leaderPath;
	/**
	 * Guards against starting the service a second time while this instance already counts as
	 * leader.
	 */
	private boolean iamLeader;
	private LeaderSelector selector;
	private CuratorFramework client;
	/**
	 * Held by the leader callback while it keeps leadership; shutdown releases it.
	 */
	private CountDownLatch countDown;
	private SchedulerRESTfulService restfulService;
	private TestingServer zkServer;
	private static CountDownLatch globalCountDown1;
	private static CountDownLatch globalCountDown2;
	
	public static void main( String[] args ) throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
		
		globalCountDown1 = new CountDownLatch(1);
		globalCountDown2 = new CountDownLatch(1);
		setupShutdownHook();
		
		SchedulerServiceDriver driver = new SchedulerServiceDriver();
		driver.startup(args);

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
	
	public void startup(String[] args) throws Exception {
		LOGGER.info("starting Jalvirex scheduler service...");
		
		// A fresh latch on each startup, since a released latch stays open and would end
		// leadership at once.
		countDown = new CountDownLatch(1);
		setupZookeeper();
		setupLeaderSelector();
		
		LOGGER.info("Jalvirex scheduler service started.");
	}
	
	public void shutdown() {
		LOGGER.info("begin shutdown Jalvirex scheduler service...");
		cleanupZookeeper();
		countDown.countDown();
		LOGGER.info("Jalvirex scheduler service shutdown completed.");
	}
	
	private void setupLeaderSelector() {
		//创建并启动LeaderSelector
		LeaderSelectorListener listener = new LeaderSelectorListenerAdapter() {
			@Override
            public void takeLeadership(CuratorFramework client) throws Exception {
				// Returning at once gives the leadership straight back.
				if(iamLeader == true)
					return;
				
				LOGGER.info("enter JALVIREX leader mode.");
				// If this throws, iamLeader stays false and leadership is given up as the callback
				// exits.
				startService();
				
				iamLeader = true;
				// Leadership lasts while takeLeadership runs; it ends once this method returns. Closing
				// the selector or losing the connection interrupts the wait, and the service stops then
				// too.
				try {
					countDown.await();
				} finally {
					LOGGER.info("exit JALVIREX leader mode.");
					stopService();
					iamLeader= false;
				}
            }
        };
        // e.g. base path "/jalvirex" gives "/jalvirex/leader".
        leaderPath = ZKPaths.makePath(Config.getInstance().getZKBasePath(), "leader");
        selector = new LeaderSelector(client, leaderPath, listener);
        // Rejoins the election after each loss of leadership, so this instance can become leader
        // again later.
        selector.autoRequeue();
        selector.start(); //参与leader选举，成为leader后运行listener
        LOGGER.info("leader selector started.");
	}
	
	private void setupZookeeper() throws Exception {
		if(Config.getInstance().isTestMode()) {
			try {
				// Throws when the port is already taken, before a second server can exit the JVM.
				new ServerSocket(2181).close();
				zkServer = new TestingServer(2181);
				zkServer.start();
				LOGGER.info("zookeeper test server started.");
			} catch(Exception e) {}
		}
		
		String zkConnectionString = Config.getInstance().getZKConnectionString();
		// Retries failed operations up to 3 times, starting from a 1000 ms sleep that grows
		// between tries.
		RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
		client = CuratorFrameworkFactory.newClient(zkConnectionString, 
				retryPolicy);
		client.start();
	}
	
	private void cleanupZookeeper() {
		// Closed before the client, since the selector works through it. Closing it ends the
		// leader wait, and the callback then stops the service.
		CloseableUtils.closeQuietly(selector);
		CloseableUtils.closeQuietly(client);
		
		if(Config.getInstance().isTestMode()) {
			try {
				if(zkServer != null)
					zkServer.close();
			} catch (IOException e) {
				LOGGER.error("close zookepper test server error.", e);
			}
		}
	}
	
	private void startService() throws Exception {
		String url = Config.getInstance().getSchedulerRESTfulUrl();
		restfulService = new SchedulerRESTfulService();
		LOGGER.info("starting listen at " + url + "...");
		restfulService.startService(url);
		
		// Stores the leader's service URL in the election node, encoded with the platform default
		// charset, so a reader of that node gets the current leader's address.
		client.setData().forPath(leaderPath, url.getBytes()); //save（注册）leader service url
		LOGGER.info("scheduler RESTful service started.");
	}
	
	private void stopService() {
		restfulService.stopService();
		LOGGER.info("RESTful service stopped.");
	}
}
