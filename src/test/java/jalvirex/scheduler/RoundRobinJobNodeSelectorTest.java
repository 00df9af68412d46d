package jalvirex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
			public JobNodeProvider getJobNodeProvider() { return nodes; }
			public JobSessionProvider getJobSessionProvider() { return null; }
			public JobTimeProvider getJobTimeProvider() { return null; }
			public SchedulePlanningProvider getSchedulePlanningProvider() { return null; }
			public JobExecuteHistoryProvider getJobExecuteHistoryProvider() { return null; }
			public JobScheduler getJobScheduler() { return null; }
		});
		nodes.add(node("a", "Spider"));
		nodes.add(node("b", "spider"));
		nodes.add(node("c", "other"));

		String first = selector.select(job("SPIDER")).id;
		String second = selector.select(job("spider")).id;
		assertEquals(first, selector.select(job("spider")).id);
		assertEquals("ab", first.compareTo(second) < 0 ? first + second : second + first);
		assertEquals("c", selector.select(job("other")).id);

		nodes.remove("c");
		try {
			selector.select(job("other"));
			fail();
		} catch (JalvirexException e) {
			assertEquals(410, e.getErrorCode());
		}
	}
}
