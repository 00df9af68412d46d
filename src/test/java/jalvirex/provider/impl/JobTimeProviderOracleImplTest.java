/*
 * Runs JobTimeProviderOracleImpl against an in-memory H2 database in Oracle mode, built from the
 * shipped Oracle schema, through add, update, get, getAll, exist and remove on a single key.
 */
package jalvirex.provider.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import jalvirex.model.JobTimeInfo;

/**
 * The Oracle provider against H2 in Oracle mode, the stand-in for an Oracle server.
 */
public class JobTimeProviderOracleImplTest {

	@Test
	public void jobTimeRoundTripsAndUpdates() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the schema connection closes,
		// so the provider's own connections see the table.
		String url = "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1";
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			String schema = new String(Files.readAllBytes(new File(System.getProperty("basedir"), "sql/schema-oracle.sql").toPath()));
			// Strips each comment up to the end of its line and removes every semicolon before
			// running the script in one execute call.
			conn.createStatement().execute(schema.replaceAll("--.*", "").replace(";", ""));
		}
		JobTimeProviderOracleImpl provider = new JobTimeProviderOracleImpl(url, "sa", "");
		provider.add(new JobTimeInfo("k1", MySqlProvidersTest.time(-3600)));
		provider.update(new JobTimeInfo("k1", MySqlProvidersTest.time(0)));

		// time(0) is computed again here, so a 2000 ms tolerance covers the gap from the earlier
		// update.
		assertEquals(MySqlProvidersTest.time(0).getTimeInMillis(), provider.get("k1").getTime().getTimeInMillis(), 2000);
		// get(0) is safe here because k1 is the only row in this fresh database.
		assertEquals("k1", provider.getAll().get(0).getKey());
		assertTrue(provider.exist("k1"));
		provider.remove("k1");
		assertFalse(provider.exist("k1"));
		assertNull(provider.get("k1"));
	}
}
