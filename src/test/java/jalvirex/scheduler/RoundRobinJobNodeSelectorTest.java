/*
 * Checks RoundRobinJobNodeSelector against an in-memory node provider. Nodes are picked only from
 * the job's cluster, and cluster names match regardless of case. Matching nodes take turns, and a
 * cluster with no nodes left is refused with code 410. The selector gets its nodes through a
 * Factory in which every other provider is null. A four-thread run checks that the turns stay
 * exact when calls come from several threads at once.
 */
package jalvirex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import jalvirex.core.Factory;
import jalvirex.core.JobScheduler;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.provider.JobExecuteHistoryProvider;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.JobTimeProvider;
import jalvirex.provider.SchedulePlanningProvider;
import jalvirex.provider.impl.JobNodeProviderTestImpl;

public class RoundRobinJobNodeSelectorTest {

	private static JobNodeInfo node(String id, String cluster) {
		JobNodeInfo node = new JobNodeInfo();
		node.id = id;
		node.cluster = cluster;
		return node;
	}

	private static JobInfo job(String cluster) {
		JobInfo job = new JobInfo();
		job.cluster = cluster;
		return job;
	}

	@Test
	public void nodesOfTheJobsClusterTakeTurnsAndAClusterWithoutNodesIsRefused() throws Exception {
		JobNodeProviderTestImpl nodes = new JobNodeProviderTestImpl();
		RoundRobinJobNodeSelector selector = new RoundRobinJobNodeSelector(new Factory() {
			// Only the node provider is real here; every other getter returns null.
			public JobNodeProvider getJobNodeProvider() { return nodes; }
			public JobSessionProvider getJobSessionProvider() { return null; }
			public JobTimeProvider getJobTimeProvider() { return null; }
			public SchedulePlanningProvider getSchedulePlanningProvider() { return null; }
			public JobExecuteHistoryProvider getJobExecuteHistoryProvider() { return null; }
			public JobScheduler getJobScheduler() { return null; }
		});
		// Nodes a and b are in "Spider" and "spider", and the jobs below ask for "SPIDER" and
		// "spider", so all spellings are expected to reach the same two nodes.
		nodes.add(node("a", "Spider"));
		nodes.add(node("b", "spider"));
		nodes.add(node("c", "other"));

		// With two nodes, the first two calls must get different nodes and the third returns to
		// the first; which node comes first is not fixed, so the pair is sorted before comparing.
		String first = selector.select(job("SPIDER")).id;
		String second = selector.select(job("spider")).id;
		assertEquals(first, selector.select(job("spider")).id);
		assertEquals("ab", first.compareTo(second) < 0 ? first + second : second + first);
		// Node c is the only node in cluster "other", so it is picked even though the spider nodes
		// are taking turns.
		assertEquals("c", selector.select(job("other")).id);

		// calls from several threads still take turns exactly
		Map<String, Integer> counts = new ConcurrentHashMap<>();
		List<Thread> threads = new ArrayList<>();
		// 4 threads × 50000 calls = 200000 selections; exact turns give a and b 100000 each and no
		// "error" entry, and the TreeMap prints the keys in order for the string compare.
		for (int i = 0; i < 4; i++)
			threads.add(new Thread(() -> {
				for (int j = 0; j < 50000; j++) {
					try {
						counts.merge(selector.select(job("spider")).id, 1, Integer::sum);
					} catch (Exception e) {
						counts.merge("error", 1, Integer::sum);
					}
				}
			}));
		threads.forEach(Thread::start);
		for (Thread thread : threads)
			thread.join();
		assertEquals("{a=100000, b=100000}", new TreeMap<>(counts).toString());

		// Removing c leaves cluster "other" with no nodes.
		nodes.remove("c");
		try {
			selector.select(job("other"));
			fail();
		} catch (JalvirexException e) {
			assertEquals(410, e.getErrorCode());
		}
	}
}
