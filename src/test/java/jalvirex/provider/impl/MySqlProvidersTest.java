/*
 * Exercises the MySQL job-time, schedule-planning and execute-history providers against the
 * database named in Config. createSchema first runs the shipped schema script, and NormalModeTest
 * calls it as well. Each test uses random UUID keys and deletes what it adds, so it can share a
 * database with earlier runs. time gives second-aligned Calendars, and comparisons allow 2000 ms
 * because each call to it reads the clock again.
 */
package jalvirex.provider.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobTimeInfo;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.util.Config;

/**
 * The three MySQL providers against MariaDB, with the schema the program ships.
 */
public class MySqlProvidersTest {
	/**
	 * Shared by all tests; the database URL, user and password all come from it.
	 */
	private static final Config CONFIG = Config.getInstance();

	@BeforeClass
	public static void createSchema() throws Exception {
		// basedir names the project folder, where the schema script lives under sql/.
		String schema = new String(Files.readAllBytes(new File(System.getProperty("basedir"), "sql/schema-mysql.sql").toPath()));
		try (Connection conn = DriverManager.getConnection(CONFIG.getDbUrl(), CONFIG.getDbUser(), CONFIG.getDbPassword());
				Statement stmt = conn.createStatement()) {
			// Comments are stripped, the script is split on semicolons, and blank pieces such as
			// the text after the last semicolon are skipped.
			for (String sql : schema.replaceAll("--.*", "").split(";"))
				if (!sql.trim().isEmpty())
					stmt.execute(sql);
		}
	}

	/**
	 * An offset of -3600 gives the current time one hour earlier, with milliseconds cleared.
	 */
	static Calendar time(int secondsFromNow) {
		Calendar time = Calendar.getInstance();
		// Milliseconds are cleared before the offset is added, so the result falls on a whole
		// second.
		time.set(Calendar.MILLISECOND, 0);
		time.add(Calendar.SECOND, secondsFromNow);
		return time;
	}

	@Test
	public void jobTimeRoundTripsAndUpdates() throws Exception {
		JobTimeProviderMySqlImpl provider = new JobTimeProviderMySqlImpl(CONFIG.getDbUrl(), CONFIG.getDbUser(), CONFIG.getDbPassword());
		String key = "key-" + UUID.randomUUID();
		provider.add(new JobTimeInfo(key, time(-3600)));
		// The 2000 ms tolerance covers the time that passes between the two calls to time(-3600).
		assertEquals(time(-3600).getTimeInMillis(), provider.get(key).getTime().getTimeInMillis(), 2000);

		provider.update(new JobTimeInfo(key, time(0)));
		assertEquals(time(0).getTimeInMillis(), provider.get(key).getTime().getTimeInMillis(), 2000);
		assertTrue(provider.exist(key));
		assertTrue(provider.getAll().stream().anyMatch(t -> t.getKey().equals(key)));

		provider.remove(key);
		assertFalse(provider.exist(key));
		assertNull(provider.get(key));
	}

	@Test
	public void schedulePlanningRoundTripsAndUpdates() throws Exception {
		SchedulePlanningProviderMySqlImpl provider = new SchedulePlanningProviderMySqlImpl(CONFIG.getDbUrl(), CONFIG.getDbUser(), CONFIG.getDbPassword());
		SchedulePlanningInfo plan = new SchedulePlanningInfo();
		plan.id = UUID.randomUUID().toString();
		plan.name = "plan";
		plan.desc = "d";
		plan.cluster = "spider";
		plan.cron = "0/5 * * * * ?";
		plan.status = "normal";
		plan.jobName = "job";
		plan.jobResource = Arrays.asList("a.jar", "b.jar");
		plan.timeKey = "k";
		plan.timeStep = "1h";
		provider.add(plan);

		// The status is changed only in memory, so reading paused back proves that update wrote
		// it.
		plan.status = "paused";
		provider.update(plan);
		SchedulePlanningInfo read = provider.get(plan.id);
		assertEquals("paused", read.status);
		// The resource list must come back with the same entries in the same order.
		assertEquals(Arrays.asList("a.jar", "b.jar"), read.jobResource);
		assertEquals("1h", read.timeStep);
		// params is never set, so it must read back empty rather than null.
		assertTrue(read.params.isEmpty());
		assertTrue(provider.getAll().stream().anyMatch(p -> p.id.equals(plan.id) && p.cron.equals(plan.cron)));

		provider.remove(plan.id);
		assertFalse(provider.exist(plan.id));
	}

	/**
	 * Takes the submit offset in seconds and the end offset in days; session(0, 40) is submitted
	 * now and ended 40 days ago.
	 */
	private static JobSessionInfo session(int submittedSecondsAgo, int endedDaysAgo) {
		JobSessionInfo session = new JobSessionInfo();
		session.id = UUID.randomUUID().toString();
		session.name = "job";
		session.status = "completed";
		session.params.put("$startTime", "2026-01-01 00:00:00");
		session.submitTime = time(-submittedSecondsAgo);
		session.endTime = time(-endedDaysAgo * 24 * 3600);
		return session;
	}

	@Test
	public void historyKeepsNewestFirstAndPrunesOldRows() throws Exception {
		// a new provider prunes on its first add
		JobExecuteHistoryProviderMySqlImpl provider = new JobExecuteHistoryProviderMySqlImpl(31, CONFIG.getDbUrl(), CONFIG.getDbUser(), CONFIG.getDbPassword());
		// Ended 40 days ago, so the test expects the provider built with 31 to prune this row on
		// the same add.
		JobSessionInfo expired = session(0, 40);
		provider.add(expired);
		assertNull(provider.get(expired.id));

		// submitted a year ahead, so that they head the history whatever other runs left there
		JobSessionInfo older = session(-366 * 24 * 3600, 0);
		// A negative offset puts the submit time in the future; newer is one day ahead of older.
		JobSessionInfo newer = session(-367 * 24 * 3600, 0);
		provider.add(older);
		provider.add(newer);
		JobSessionInfo read = provider.get(newer.id);
		assertNotNull(read);
		assertEquals("2026-01-01 00:00:00", read.params.get("$startTime"));

		try {
			List<JobSessionInfo> top = provider.getTop(2);
			// getTop must order by submit time, newest first, so newer comes before older.
			assertEquals(Arrays.asList(newer.id, older.id), Arrays.asList(top.get(0).id, top.get(1).id));
			assertTrue(provider.getAll().size() >= 2);
		} finally {
			// In finally, so the two future rows are removed even when an assertion fails and
			// cannot head the history in later runs.
			try (Connection conn = DriverManager.getConnection(CONFIG.getDbUrl(), CONFIG.getDbUser(), CONFIG.getDbPassword());
					PreparedStatement stmt = conn.prepareStatement("delete from JOB_EXECUTE_HISTORY where id in (?, ?)")) {
				stmt.setString(1, older.id);
				stmt.setString(2, newer.id);
				stmt.executeUpdate();
			}
		}
	}
}
