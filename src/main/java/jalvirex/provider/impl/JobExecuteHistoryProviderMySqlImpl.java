/*
 * Persists job session history as rows of JOB_EXECUTE_HISTORY, opening a fresh connection through
 * DriverManager in each method and closing it in a finally block. add flattens a session into one
 * row, writing map and list fields as JSON text and replacing missing times with fixed early and
 * late timestamps, and get, getTop and getAll reverse that mapping. Every tenth add, starting with
 * the first, also deletes rows whose end time lies more than keepDays days in the past. Any
 * failure, whether from the driver or from JSON handling, surfaces as a JalvirexException with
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobExecuteHistoryProvider;

/**
 * 该类为作业历史状态MySQL实现
 */
public class JobExecuteHistoryProviderMySqlImpl implements
		JobExecuteHistoryProvider {
	// 保留期限 单位天
	private int keepDays;
	/**
	 * Loaded in the constructor; if it is missing, construction fails with JalvirexException code
	 * 310.
	 */
	private static final String DRIVER = "com.mysql.jdbc.Driver";
	/**
	 * Connection settings passed unchanged to DriverManager.getConnection on every call; no
	 * connection is kept between calls.
	 */
	private String dbUrl;
	private String user;
	private String pass;
	/**
	 * Writes params, jobResource and jobEnvs as JSON strings in add and reads them back in the
	 * getters; this one instance is shared by all methods.
	 */
	private ObjectMapper serializer;
	// 每添加10次删除一次过期数据。
	private int addTimes;
	/**
	 * Seventeen placeholders, in the order add binds them; position 12 is progress and positions
	 * 13 to 15 are the submit, start and end times.
	 */
	private final static String SQL_INSERT = "insert into JOB_EXECUTE_HISTORY("
			+ "id,name,`desc`,cluster,status,type,params,job_resource,job_class,job_opts,"
			+ "job_envs,progress,submit_time,start_time,end_time,job_node_id,schedule_planning_id)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Selects every column except id, so its result indices are one lower than in the other two
	 * queries; get depends on that offset.
	 */
	private final static String SQL_SELECT = "select name,`desc`,cluster,status,type,params,job_resource,job_class,job_opts,"
			+ "job_envs,progress,submit_time,start_time,end_time,job_node_id,schedule_planning_id from JOB_EXECUTE_HISTORY where id = ?";
	private final static String SQL_SELECT_ALL = "select id,name,`desc`,cluster,status,type,params,job_resource,job_class,job_opts,"
			+ "job_envs,progress,submit_time,start_time,end_time,job_node_id,schedule_planning_id from JOB_EXECUTE_HISTORY order by submit_time desc";
	/**
	 * Newest submissions first, cut off after the bound count; rows carrying the early placeholder
	 * submit time sort last.
	 */
	private final static String SQL_SELECT_TOP = "select id,name,`desc`,cluster,status,type,params,job_resource,job_class,job_opts,"
			+ "job_envs,progress,submit_time,start_time,end_time,job_node_id,schedule_planning_id from JOB_EXECUTE_HISTORY order by submit_time desc limit ?";
	/**
	 * Strict less-than, so a row ending exactly at the cutoff is kept; rows stored with the
	 * far-future end time never match.
	 */
	private final static String SQL_DELETE = "delete from JOB_EXECUTE_HISTORY where end_time<?";

	/**
	 * Only the driver load can throw here; the settings are not checked and no connection is
	 * opened until a method runs.
	 */
	public JobExecuteHistoryProviderMySqlImpl(int keepDays, String dbUrl,
			String user, String pass) throws JalvirexException {
		try {
			Class.forName(DRIVER);
			this.keepDays = keepDays;
			this.dbUrl = dbUrl;
			this.user = user;
			this.pass = pass;
			this.serializer = new ObjectMapper();
		} catch (ClassNotFoundException e) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, e);
		}
	}

	/**
	 * Inserts one history row and then gives the purge a chance to run; the passed session is only
	 * read, never changed.
	 */
	@Override
	public void add(JobSessionInfo jobSessionInfo) throws JalvirexException {
		// 处理空日期，使用特定日期替代。
		Calendar time = Calendar.getInstance();
		// Calendar months count from zero, so this is 1 February 1972; it is written in place of a
		// missing submit or start time.
		time.set(1972, 1, 1, 0, 0);
		Timestamp MIN_TIME = new Timestamp(time.getTimeInMillis());

		// Placeholder end time for sessions without an end, so the expiry delete skips them: the
		// last year a datetime column holds, which no cutoff reaches.
		time.set(9999, 1, 1, 0, 0, 0);
		Timestamp MAX_TIME = new Timestamp(time.getTimeInMillis());

		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			// A new connection per call; the finally block closes it whether the insert succeeds
			// or throws.
			conn = DriverManager.getConnection(dbUrl, user, pass);
			stmt = conn.prepareStatement(SQL_INSERT);
			stmt.setObject(1, jobSessionInfo.id, java.sql.Types.VARCHAR);
			stmt.setObject(2, jobSessionInfo.name, java.sql.Types.VARCHAR);
			stmt.setObject(3, jobSessionInfo.desc, java.sql.Types.VARCHAR);
			stmt.setObject(4, jobSessionInfo.cluster, java.sql.Types.VARCHAR);
			stmt.setObject(5, jobSessionInfo.status, java.sql.Types.VARCHAR);
			stmt.setObject(6, jobSessionInfo.type, java.sql.Types.VARCHAR);
			// A null collection is written as an empty string, which the getters turn back into an
			// empty map or list rather than null.
			stmt.setObject(7, jobSessionInfo.params != null ? serializer
					.writeValueAsString(jobSessionInfo.params) : "",
					java.sql.Types.VARCHAR);
			stmt.setObject(8,
					jobSessionInfo.jobResource != null ? serializer
							.writeValueAsString(jobSessionInfo.jobResource)
							: "", java.sql.Types.VARCHAR);
			stmt.setObject(9, jobSessionInfo.jobClass, java.sql.Types.VARCHAR);
			stmt.setObject(10, jobSessionInfo.jobOpts, java.sql.Types.VARCHAR);
			stmt.setObject(11,
					jobSessionInfo.jobEnvs != null ? serializer
							.writeValueAsString(jobSessionInfo.jobEnvs) : "",
					java.sql.Types.VARCHAR);
			stmt.setObject(12, jobSessionInfo.progress, java.sql.Types.FLOAT);
			stmt.setTimestamp(
					13,
					jobSessionInfo.submitTime != null ? new Timestamp(
							jobSessionInfo.submitTime.getTimeInMillis())
							: MIN_TIME);
			stmt.setTimestamp(
					14,
					jobSessionInfo.startTime != null ? new Timestamp(
							jobSessionInfo.startTime.getTimeInMillis())
							: MIN_TIME);
			// A session with no end time is stored with the far-future value, so reading it back
			// yields a year-9999 endTime instead of null.
			stmt.setTimestamp(
					15,
					jobSessionInfo.endTime != null ? new Timestamp(
							jobSessionInfo.endTime.getTimeInMillis()) : MAX_TIME);
			stmt.setObject(16, jobSessionInfo.jobNodeId, java.sql.Types.VARCHAR);
			stmt.setObject(17, jobSessionInfo.schedulePlanningId,
					java.sql.Types.VARCHAR);
			// The insert has already executed before the purge runs, so if the purge then fails
			// the row is written yet add still throws.
			stmt.executeUpdate();

			// 触发删除过期数据
			removeExpiredHistory();
		} catch (Exception ex) {
			// Wraps SQL and JSON errors alike, including any thrown by removeExpiredHistory.
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up one row by id and returns null when none matches.
	 */
	@Override
	public JobSessionInfo get(String jobSessionId) throws JalvirexException {
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet result = null;
		try {
			conn = DriverManager.getConnection(dbUrl, user, pass);
			stmt = conn.prepareStatement(SQL_SELECT);
			stmt.setObject(1, jobSessionId, java.sql.Types.VARCHAR);
			result = stmt.executeQuery();
			if (result.next()) {
				JobSessionInfo jobSessionInfo = new JobSessionInfo();
				// The query does not return id, so the argument is copied in and every following
				// index is shifted by one compared with getTop and getAll.
				jobSessionInfo.id = jobSessionId;
				jobSessionInfo.name = result.getString(1);
				jobSessionInfo.desc = result.getString(2);
				jobSessionInfo.cluster = result.getString(3);
				jobSessionInfo.status = result.getString(4);
				jobSessionInfo.type = result.getString(5);
				Map<String, String> map = new HashMap<String, String>();
				// The JSON is parsed into a plain HashMap; null or empty text yields the fresh
				// empty map, matching how add writes a null map.
				jobSessionInfo.params = result.getString(6) != null
						&& !result.getString(6).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(6), map.getClass()) : map;
				List<String> list = new ArrayList<String>();
				// Same rule for the resource list: null or empty text gives an empty ArrayList.
				jobSessionInfo.jobResource = result.getString(7) != null
						&& !result.getString(7).equals("") ? (List<String>) serializer
						.readValue(result.getString(7), list.getClass()) : list;
				jobSessionInfo.jobClass = result.getString(8);
				jobSessionInfo.jobOpts = result.getString(9);
				map = new HashMap<String, String>();
				jobSessionInfo.jobEnvs = result.getString(10) != null
						&& !result.getString(10).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(10), map.getClass())
						: map;

				// getFloat returns 0 when the column is SQL NULL.
				jobSessionInfo.progress = result.getFloat(11);
				// Each time is copied into a new Calendar; since add never stores null times,
				// placeholder dates come back as real values and only rows written by other means
				// leave these fields null.
				Timestamp time = result.getTimestamp(12);
				if (time != null) {
					jobSessionInfo.submitTime = Calendar.getInstance();
					jobSessionInfo.submitTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(13);
				if (time != null) {
					jobSessionInfo.startTime = Calendar.getInstance();
					jobSessionInfo.startTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(14);
				if (time != null) {
					jobSessionInfo.endTime = Calendar.getInstance();
					jobSessionInfo.endTime.setTimeInMillis(time.getTime());
				}
				jobSessionInfo.jobNodeId = result.getString(15);
				jobSessionInfo.schedulePlanningId = result.getString(16);
				return jobSessionInfo;
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns at most topNums sessions, newest submit time first, each rebuilt exactly as getAll
	 * does; an empty table gives an empty list.
	 */
	@Override
	public List<JobSessionInfo> getTop(int topNums) throws JalvirexException {
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet result = null;
		List<JobSessionInfo> jobSessionInfoList = new ArrayList<JobSessionInfo>();
		try {
			conn = DriverManager.getConnection(dbUrl, user, pass);
			stmt = conn.prepareStatement(SQL_SELECT_TOP);
			// The limit is bound as a parameter, so a topNums of 0 returns an empty list.
			stmt.setObject(1, topNums, java.sql.Types.INTEGER);
			result = stmt.executeQuery();
			while (result.next()) {
				JobSessionInfo jobSessionInfo = new JobSessionInfo();
				jobSessionInfo.id = result.getString(1);
				jobSessionInfo.name = result.getString(2);
				jobSessionInfo.desc = result.getString(3);
				jobSessionInfo.cluster = result.getString(4);
				jobSessionInfo.status = result.getString(5);
				jobSessionInfo.type = result.getString(6);

				Map<String, String> map = new HashMap<String, String>();
				jobSessionInfo.params = result.getString(7) != null
						&& !result.getString(7).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(7), map.getClass()) : map;
				List<String> list = new ArrayList<String>();
				jobSessionInfo.jobResource = result.getString(8) != null
						&& !result.getString(8).equals("") ? (List<String>) serializer
						.readValue(result.getString(8), list.getClass())
						: list;
				jobSessionInfo.jobClass = result.getString(9);
				jobSessionInfo.jobOpts = result.getString(10);
				map = new HashMap<String, String>();
				jobSessionInfo.jobEnvs = result.getString(11) != null
						&& !result.getString(11).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(11), map.getClass())
						: map;
				jobSessionInfo.progress = result.getFloat(12);
				Timestamp time = result.getTimestamp(13);
				if (time != null) {
					jobSessionInfo.submitTime = Calendar.getInstance();
					jobSessionInfo.submitTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(14);
				if (time != null) {
					jobSessionInfo.startTime = Calendar.getInstance();
					jobSessionInfo.startTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(15);
				if (time != null) {
					jobSessionInfo.endTime = Calendar.getInstance();
					jobSessionInfo.endTime.setTimeInMillis(time.getTime());
				}
				jobSessionInfo.jobNodeId = result.getString(16);
				jobSessionInfo.schedulePlanningId = result.getString(17);

				jobSessionInfoList.add(jobSessionInfo);
			}
			return jobSessionInfoList;
		} catch (Exception ex) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads every stored session ordered by submit time descending; the row mapping is the same as
	 * getTop's and uses indices 1 to 17.
	 */
	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException {
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet result = null;
		List<JobSessionInfo> jobSessionInfoList = new ArrayList<JobSessionInfo>();
		try {
			conn = DriverManager.getConnection(dbUrl, user, pass);
			stmt = conn.prepareStatement(SQL_SELECT_ALL);
			result = stmt.executeQuery();
			while (result.next()) {
				JobSessionInfo jobSessionInfo = new JobSessionInfo();
				jobSessionInfo.id = result.getString(1);
				jobSessionInfo.name = result.getString(2);
				jobSessionInfo.desc = result.getString(3);
				jobSessionInfo.cluster = result.getString(4);
				jobSessionInfo.status = result.getString(5);
				jobSessionInfo.type = result.getString(6);

				Map<String, String> map = new HashMap<String, String>();
				jobSessionInfo.params = result.getString(7) != null
						&& !result.getString(7).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(7), map.getClass()) : map;
				List<String> list = new ArrayList<String>();
				jobSessionInfo.jobResource = result.getString(8) != null
						&& !result.getString(8).equals("") ? (List<String>) serializer
						.readValue(result.getString(8), list.getClass())
						: list;
				jobSessionInfo.jobClass = result.getString(9);
				jobSessionInfo.jobOpts = result.getString(10);
				map = new HashMap<String, String>();
				jobSessionInfo.jobEnvs = result.getString(11) != null
						&& !result.getString(11).equals("") ? (Map<String, String>) serializer
						.readValue(result.getString(11), map.getClass())
						: map;
				jobSessionInfo.progress = result.getFloat(12);
				Timestamp time = result.getTimestamp(13);
				if (time != null) {
					jobSessionInfo.submitTime = Calendar.getInstance();
					jobSessionInfo.submitTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(14);
				if (time != null) {
					jobSessionInfo.startTime = Calendar.getInstance();
					jobSessionInfo.startTime.setTimeInMillis(time.getTime());
				}
				time = result.getTimestamp(15);
				if (time != null) {
					jobSessionInfo.endTime = Calendar.getInstance();
					jobSessionInfo.endTime.setTimeInMillis(time.getTime());
				}
				jobSessionInfo.jobNodeId = result.getString(16);
				jobSessionInfo.schedulePlanningId = result.getString(17);

				jobSessionInfoList.add(jobSessionInfo);
			}
			return jobSessionInfoList;
		} catch (Exception ex) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes rows that ended more than keepDays days before now, but only on every tenth call.
	 */
	private void removeExpiredHistory() throws JalvirexException {
		// addTimes starts at 0 and grows by one per call, so the delete runs on calls 1, 11, 21
		// and so on; after 10 adds, the 11th add purges again.
		if (addTimes++ % 10 != 0)
			return;
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(dbUrl, user, pass);
			stmt = conn.prepareStatement(SQL_DELETE);
			Calendar endTime = Calendar.getInstance();
			// The cutoff is now minus keepDays days: with keepDays 30, a row that ended 31 days
			// ago is deleted and one that ended 29 days ago stays; keepDays 0 puts the cutoff at
			// now.
			endTime.add(Calendar.DATE, -keepDays);
			stmt.setTimestamp(1, new Timestamp(endTime.getTimeInMillis()));
			// Uses its own connection, separate from the one add still holds open.
			stmt.executeUpdate();
		} catch (Exception ex) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
