/*
 * Stores job times in the JOB_TIME table over plain JDBC. Each public operation hands one of the
 * SQL constants to execute or query. Those open a new connection from the stored URL and
 * credentials, bind the arguments in order through prepare, and close everything before returning.
 * Writes stamp LAST_CHANGED with the current clock, and reads turn each row back into a
 * JobTimeInfo whose Calendar fields come from convertTime. SQL failures in execute and query, and
 * any failure to load the driver in the constructor, are rethrown as JalvirexException with
 * PROVIDER_ERROR.
 */
package jalvirex.provider.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobTimeInfo;
import jalvirex.provider.JobTimeProvider;

/**
 * Oracle implementation of JobTimeProvider, on the same JOB_TIME table as JobTimeProviderMySqlImpl.
 * KEY and TIME are quoted in upper case, as Oracle stores unquoted names.
 * @see JobTimeProviderMySqlImpl
 */
public class JobTimeProviderOracleImpl implements JobTimeProvider {
    /**
     * Loaded by name in the constructor, so the driver class only has to be on the runtime
     * classpath.
     */
    private static final String DRIVER = "oracle.jdbc.OracleDriver";
    /**
     * The placeholders take key, time and last-changed in that order, which is the order add
     * passes its arguments.
     */
    private static final String SQL_INSERT = "insert into JOB_TIME(\"KEY\", \"TIME\", LAST_CHANGED) values(?, ?, ?)";
    private static final String SQL_SELECT_ALL = "select \"KEY\", \"TIME\", LAST_CHANGED from JOB_TIME";
    /**
     * Built from SQL_SELECT_ALL so both selects return the same three columns, which query reads
     * by position 1, 2 and 3.
     */
    private static final String SQL_SELECT_ONE = SQL_SELECT_ALL + " where \"KEY\"=?";
    /**
     * Here the key comes last, so update passes time, last-changed and then key.
     */
    private static final String SQL_UPDATE = "update JOB_TIME set \"TIME\"=?, LAST_CHANGED=? where \"KEY\"=?";
    private static final String SQL_DELETE = "delete from JOB_TIME where \"KEY\"=?";

    /**
     * Only the connection settings are kept; no connection is held between calls.
     */
    private String dbUrl;
    private String user;
    private String pass;

    public JobTimeProviderOracleImpl(String dbUrl, String user, String pass) throws JalvirexException {
        try {
            // Loading the class runs its static setup so DriverManager can find it; a missing
            // class is wrapped as PROVIDER_ERROR and no instance is returned.
            Class.forName(DRIVER);
            this.dbUrl = dbUrl;
            this.user = user;
            this.pass = pass;
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /**
     * The caller's Calendar becomes a Timestamp of the same instant; LAST_CHANGED is set from the
     * clock, not from the instance.
     */
    @Override
    public void add(JobTimeInfo instance) throws JalvirexException {
        execute(SQL_INSERT, instance.getKey(), new Timestamp(instance.getTime().getTimeInMillis()),
                new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public JobTimeInfo get(String key) throws JalvirexException {
        // No matching row gives null; if several rows shared a key only the first one read would
        // be returned.
        List<JobTimeInfo> jobTimeList = query(SQL_SELECT_ONE, key);
        return jobTimeList.isEmpty() ? null : jobTimeList.get(0);
    }

    @Override
    public List<JobTimeInfo> getAll() throws JalvirexException {
        // An empty table yields an empty list, not null.
        return query(SQL_SELECT_ALL);
    }

    /**
     * executeUpdate's row count is discarded, so updating a key that has no row completes
     * silently.
     */
    @Override
    public void update(JobTimeInfo instance) throws JalvirexException {
        execute(SQL_UPDATE, new Timestamp(instance.getTime().getTimeInMillis()),
                new Timestamp(System.currentTimeMillis()), instance.getKey());
    }

    @Override
    public boolean exist(String key) throws JalvirexException {
        // Reads the matching rows in full and only checks whether any came back.
        return !query(SQL_SELECT_ONE, key).isEmpty();
    }

    @Override
    public void remove(String key) throws JalvirexException {
        // Removing a key that is not present affects no row and raises nothing.
        execute(SQL_DELETE, key);
    }

    /**
     * Try-with-resources closes the statement and then the connection, also when executeUpdate
     * throws.
     */
    private void execute(String sql, Object... params) throws JalvirexException {
        try (Connection conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);
                PreparedStatement stmt = prepare(conn, sql, params)) {
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /**
     * The list is filled completely before the connection closes, so the returned objects do not
     * depend on the ResultSet.
     */
    private List<JobTimeInfo> query(String sql, Object... params) throws JalvirexException {
        List<JobTimeInfo> jobTimeList = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);
                PreparedStatement stmt = prepare(conn, sql, params);
                ResultSet result = stmt.executeQuery()) {
            // Columns are read by index, so both selects must keep the order KEY, TIME,
            // LAST_CHANGED.
            while (result.next()) {
                JobTimeInfo instance = new JobTimeInfo();
                instance.setKey(result.getString(1));
                instance.setTime(convertTime(result.getTimestamp(2)));
                instance.setLastChanged(convertTime(result.getTimestamp(3)));
                jobTimeList.add(instance);
            }
            return jobTimeList;
        } catch (SQLException ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /**
     * JDBC parameter indexes start at 1, so params[i] goes to placeholder i + 1; for update, the
     * time goes to 1, last-changed to 2 and the key to 3.
     */
    private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // setObject lets the driver choose the SQL type from the Java type, here String or
            // Timestamp.
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    /**
     * Returns a Calendar in the default time zone and locale that holds the same instant as the
     * Timestamp.
     */
    private Calendar convertTime(Timestamp timestamp) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timestamp.getTime());
        return time;
    }
}
