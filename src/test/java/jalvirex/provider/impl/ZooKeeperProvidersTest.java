/*
 * Runs the ZooKeeper-backed node and session providers against an in-process Curator
 * TestingServer. Each test checks that a record written through a provider can be read back,
 * counted and removed, and that listeners hear the changes. One server serves both tests; it
 * starts before the first and closes after the last. Each test uses its own root path so their
 * records stay apart. Reads go through the provider's cache, so the tests poll before asserting
 * anything that needs a write to have arrived there.
 */
package jalvirex.provider.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jalvirex.TestSupport;
import jalvirex.model.JobNodeInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.event.ChangeTypes;

public class ZooKeeperProvidersTest {
	/**
	 * Shared by every test in the class; set in startServer and closed in stopServer.
	 */
	private static TestingServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void jobNodeRoundTripsAndFiresAddAndRemove() throws Exception {
		JobNodeProviderZKImpl provider = new JobNodeProviderZKImpl(server.getConnectString(), "/nodes_test");
		List<String> events = new ArrayList<>();
		// Each event is recorded as the change type, a space, then the node id, so the asserts
		// below can compare plain strings.
		provider.addOnChangedEventListener((type, node) -> events.add(type + " " + node.id));
		JobNodeInfo node = new JobNodeInfo();
		node.name = "n1";
		node.cluster = "c1";
		node.type = "standard";
		node.address = "http://host1:1234/";
		node.id = node.getKey();

		provider.add(node, false);
		// the cache may briefly miss a node while its own refresh catches up
		TestSupport.waitFor("the node in the cache", () -> provider.exist("host1_1234"));
		assertEquals("http://host1:1234/", provider.get("host1_1234").address);
		assertEquals(1, provider.getAll().size());

		// Unlike the add, the removal is checked at once, without polling.
		provider.remove(node.id);
		assertFalse(provider.exist(node.id));
		assertNull(provider.get(node.id));
		// ADD must be the very first event, while REMOVE only has to appear somewhere, so extra
		// events in between do not fail the test.
		assertEquals(ChangeTypes.ADD + " host1_1234", events.get(0));
		assertTrue(events.contains(ChangeTypes.REMOVE + " host1_1234"));
		provider.close();
	}

	@Test
	public void jobSessionRoundTripsAndUpdates() throws Exception {
		JobSessionProviderZKImpl provider = new JobSessionProviderZKImpl(server.getConnectString(), "/sessions_test");
		JobSessionInfo session = new JobSessionInfo();
		session.id = "s1";
		session.name = "job";
		session.status = "pending";
		session.params.put("a", "b");

		provider.add(session);
		session.status = "running";
		// The status changes on the same object before update, so the update carries "running"
		// while the params stay as added.
		provider.update(session);
		// The update reaches reads only once the cache has caught up, so the status is polled
		// before the field checks.
		TestSupport.waitFor("the update in the cache", () -> "running".equals(provider.get("s1").status));
		JobSessionInfo read = provider.get("s1");
		assertEquals("running", read.status);
		assertEquals("b", read.params.get("a"));
		assertEquals(1, provider.getAll().size());

		provider.remove("s1");
		assertFalse(provider.exist("s1"));
		provider.close();
	}
}
