/*
 * Persists schedule planning records as rows of a MySQL SCHEDULE_PLANNING table through plain
 * JDBC, one row per SchedulePlanningInfo keyed by its id. The constructor keeps the URL and
 * credentials, and the data methods bind or read the nineteen columns by position using the SQL
 * constants. The column lists in those constants, the setters in add and update, and the getters
 * in get and getAll must therefore stay in the same order. The map and list fields params, jobEnvs
 * and jobResource travel as JSON text through a shared Jackson ObjectMapper, and missing start or
 * end times are replaced with fixed bounds when written. Nothing is cached, so each read reflects
 * the table at that moment.
 */
package jalvirex.provider.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.provider.SchedulePlanningProvider;

/**
 * MySQL-backed SchedulePlanningProvider. Every method opens its own connection and closes it
 * before returning, and any failure surfaces as JalvirexException code 310.
 */
public class SchedulePlanningProviderMySqlImpl implements SchedulePlanningProvider
{
    /**
     * Driver class loaded by the constructor so that DriverManager can resolve the MySQL URL on
     * later calls.
     */
    private static final String DRIVER = "com.mysql.jdbc.Driver";
    /**
     * URL, user and password are handed to DriverManager.getConnection on every call; no
     * connection or pool is held between calls.
     */
    private String dbUrl;
    private String user;
    private String pass;
    
    /**
     * Placeholders are bound by position in add, so parameter n must match the n-th listed column;
     * desc is back-quoted because DESC is a reserved word in MySQL.
     */
    private static final String SQL_INSERT = "insert into SCHEDULE_PLANNING"
        + "(id,name,`desc`,cluster,cron,status,job_name,job_type,params,job_resource,job_class,job_opts,job_envs,start_time,end_time,time_key,wait_time_key,time_step,defer_time_step)"
        + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    
    /**
     * Leaves out id, which the caller already has, so every read index in get is one less than the
     * same column's index in SQL_SELECT_ALL; exist reuses this query only to test whether a row
     * comes back.
     */
    private static final String SQL_SELECT_ONE = "select name,`desc`,cluster,cron,status,job_name,job_type,params,job_resource,job_class,job_opts,job_envs,start_time,end_time,time_key,wait_time_key,time_step,defer_time_step"
        + " from SCHEDULE_PLANNING where id=?";
    
    /**
     * Same column list as SQL_SELECT_ONE with id in front, so getAll reads id at index 1 and every
     * other column one place later than get does.
     */
    private static final String SQL_SELECT_ALL = "select id,name,`desc`,cluster,cron,status,job_name,job_type,params,job_resource,job_class,job_opts,job_envs,start_time,end_time,time_key,wait_time_key,time_step,defer_time_step"
        + " from SCHEDULE_PLANNING";
    
    /**
     * id comes last here, as parameter 19 for the where clause, so update binds the eighteen data
     * columns as parameters 1 to 18 in exactly this order.
     */
    private static final String SQL_UPDATE = "update SCHEDULE_PLANNING set"
        + " name=?,`desc`=?,cluster=?,cron=?,status=?,job_name=?,job_type=?,params=?,job_resource=?,job_class=?,job_opts=?,job_envs=?,start_time=?,end_time=?,time_key=?,wait_time_key=?,time_step=?,defer_time_step=?"
        + " where id=?";
    
    private static final String SQL_DELETE = "delete from SCHEDULE_PLANNING where id=?";

    /**
     * Turns params, jobResource and jobEnvs into JSON text on write and back into a HashMap or
     * ArrayList on read; one instance is created per provider and shared by all of its calls.
     */
    private ObjectMapper serializer;
    
    /**
     * Loads the driver before storing the settings, so a missing driver class fails here instead
     * of at the first query; no connection is opened yet, so a bad URL or bad credentials only
     * show up on the first data call.
     */
    public SchedulePlanningProviderMySqlImpl(String dbUrl, String user, String pass) throws JalvirexException
    {
        try
        {
            Class.forName(DRIVER);
            this.dbUrl = dbUrl;
            this.user = user;
            this.pass = pass;
            serializer = new ObjectMapper();
        }
        catch (Exception ex)
        {
            // Any setup failure, such as ClassNotFoundException when the driver is absent from the
            // classpath, leaves no usable provider.
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }
    
    /**
     * Inserts one new row built from every field of the argument; any SQL or JSON serialization
     * failure is wrapped and rethrown.
     */
    @Override
    public void add(SchedulePlanningInfo schedulePlanning) throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        
        // Bounds stored in place of a missing start or end time. Calendar months are zero-based,
        // so month 1 is February: these fall on February 1 of 1972 and of 9999, the last year a
        // datetime column holds, in the default time zone.
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.set(1972, 1, 1, 0, 0);
        Timestamp MIN_TIME = new Timestamp(tmpCalendar.getTimeInMillis());
        tmpCalendar.set(9999, 1, 1, 0, 0 ,0);
        Timestamp MAX_TIME = new Timestamp(tmpCalendar.getTimeInMillis());
        
        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_INSERT);
            // id is bound first to match the insert's column list; plain string fields such as
            // this one go in as SQL NULL when null, through the VARCHAR type hint.
            stmt.setObject(1, schedulePlanning.id, Types.VARCHAR);
            stmt.setObject(2, schedulePlanning.name, Types.VARCHAR);
            stmt.setObject(3, schedulePlanning.desc, Types.VARCHAR);
            stmt.setObject(4, schedulePlanning.cluster, Types.VARCHAR);
            stmt.setObject(5, schedulePlanning.cron, Types.VARCHAR);
            stmt.setObject(6, schedulePlanning.status, Types.VARCHAR);
            stmt.setObject(7, schedulePlanning.jobName, Types.VARCHAR);
            stmt.setObject(8, schedulePlanning.jobType, Types.VARCHAR);
            // Null maps and lists are stored as an empty string rather than SQL NULL, and get
            // turns that empty string back into an empty collection, so a null params reads back
            // as an empty HashMap; params {"k":"v"} is written as the text {"k":"v"}.
            stmt.setObject(9, schedulePlanning.params != null ? serializer.writeValueAsString(schedulePlanning.params) : "", Types.VARCHAR);
            stmt.setObject(10, schedulePlanning.jobResource != null ? serializer.writeValueAsString(schedulePlanning.jobResource) : "", Types.VARCHAR);
            // jobClass and jobOpts are plain strings, so unlike the JSON fields a null here is
            // stored as SQL NULL.
            stmt.setObject(11, schedulePlanning.jobClass, Types.VARCHAR);
            stmt.setObject(12, schedulePlanning.jobOpts, Types.VARCHAR);
            stmt.setObject(13, schedulePlanning.jobEnvs != null ? serializer.writeValueAsString(schedulePlanning.jobEnvs) : "", Types.VARCHAR);
            // start_time
            stmt.setTimestamp(14, schedulePlanning.startTime != null ? new Timestamp(schedulePlanning.startTime.getTimeInMillis()):MIN_TIME);
            // end_time
            stmt.setTimestamp(15, schedulePlanning.endTime != null ? new Timestamp(schedulePlanning.endTime.getTimeInMillis()):MAX_TIME);
            // time_key
            stmt.setObject(16, schedulePlanning.timeKey, Types.VARCHAR);
            // wait_time_key
            stmt.setObject(17, schedulePlanning.waitTimeKey, Types.VARCHAR);
            // time_step
            stmt.setObject(18, schedulePlanning.timeStep, Types.VARCHAR);
            // defer_time_step
            stmt.setObject(19, schedulePlanning.deferTimeStep, Types.VARCHAR);

            // Because a null startTime or endTime was swapped for MIN_TIME or MAX_TIME above, rows
            // written here always carry both times, and a record with no end reads back with an
            // end in year 9999.
            stmt.executeUpdate();
        }
        catch (Exception ex)
        {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            // conn is still null when getConnection itself failed, so there is nothing to close.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    // A failure while closing is only printed, so it never replaces the value
                    // being returned or the exception already on its way out.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads one row by id and returns null when none matches; the id on the result is copied from
     * the argument, not read from the row.
     */
    @Override
    public SchedulePlanningInfo get(String schedulePlanningId) throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;

        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_SELECT_ONE);
            // The id is bound as a parameter, so its text is never spliced into the SQL.
            stmt.setObject(1, schedulePlanningId, Types.VARCHAR);
            result = stmt.executeQuery();
            // Only the first row returned is mapped; any further rows are ignored.
            if (result.next())
            {
                SchedulePlanningInfo schedulePlanning = new SchedulePlanningInfo();
                schedulePlanning.id = schedulePlanningId;
                schedulePlanning.name = result.getString(1);
                schedulePlanning.desc = result.getString(2);
                schedulePlanning.cluster = result.getString(3);
                schedulePlanning.cron = result.getString(4);
                schedulePlanning.status = result.getString(5);
                schedulePlanning.jobName = result.getString(6);
                schedulePlanning.jobType = result.getString(7);
                
                Map<String, String> map = new HashMap<String, String>();
                // A NULL or empty column gives a new empty HashMap; otherwise Jackson parses the
                // JSON text into a HashMap, the class taken from map.getClass().
                schedulePlanning.params = result.getString(8) != null && !result.getString(8).equals("") ? serializer.readValue(result.getString(8),map.getClass()):map;
                List<String> list = new ArrayList<String>();
                // Same rule for job_resource, parsed as an ArrayList: the text ["a.jar","b.jar"]
                // becomes a two-element list, and "" becomes an empty one.
                schedulePlanning.jobResource = result.getString(9) != null && !result.getString(9).equals("") ? serializer.readValue(result.getString(9),list.getClass()):list;
                
                schedulePlanning.jobClass = result.getString(10);
                schedulePlanning.jobOpts = result.getString(11);
                
                // A fresh map is needed because the first one may have become params itself when
                // column 8 was empty; reusing it would make params and jobEnvs the same object.
                map = new HashMap<String, String>();
                schedulePlanning.jobEnvs = result.getString(12) != null && !result.getString(12).equals("") ? serializer.readValue(result.getString(12),map.getClass()):map;
                
                // start_time
                java.sql.Timestamp tmpTime = result.getTimestamp(13);
                // A NULL timestamp leaves startTime null; rows written by add or update hold
                // MIN_TIME instead, so they come back as a Calendar set to that bound.
                if (tmpTime != null)
                {
                   // The new Calendar uses the default time zone and locale; only the millisecond
                   // instant is copied from the Timestamp.
                   schedulePlanning.startTime = Calendar.getInstance();
                   schedulePlanning.startTime.setTimeInMillis(tmpTime.getTime());
                }
                // end_time 
                tmpTime = result.getTimestamp(14);
                if (tmpTime != null)
                {
                   schedulePlanning.endTime = Calendar.getInstance();
                   schedulePlanning.endTime.setTimeInMillis(tmpTime.getTime());
                }
                // time_key
                schedulePlanning.timeKey = result.getString(15);
                // wait_time_key
                schedulePlanning.waitTimeKey = result.getString(16);
                // time_step
                schedulePlanning.timeStep = result.getString(17);
                // defer_time_step
                schedulePlanning.deferTimeStep = result.getString(18);

                return schedulePlanning;
            }
            // A missing id is reported as null, not as an exception; only a failing query or parse
            // throws.
            return null;
        }
        catch (Exception ex)
        {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps every row of the table in the order the database returns them, with the same
     * conversions as get but every index one higher for the leading id.
     */
    @Override
    public List<SchedulePlanningInfo> getAll() throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;
        // Created before the query, so an empty table yields an empty list, never null.
        List<SchedulePlanningInfo> schedulePlanList = new ArrayList<SchedulePlanningInfo>();
        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_SELECT_ALL);
            result = stmt.executeQuery();
            while (result.next())
            {
                SchedulePlanningInfo schedulePlanning = new SchedulePlanningInfo();
                schedulePlanning.id = result.getString(1);
                schedulePlanning.name = result.getString(2);
                schedulePlanning.desc = result.getString(3);
                schedulePlanning.cluster = result.getString(4);
                schedulePlanning.cron = result.getString(5);
                schedulePlanning.status = result.getString(6);
                schedulePlanning.jobName = result.getString(7);
                schedulePlanning.jobType = result.getString(8);
                
                Map<String, String> map = new HashMap<String, String>();
                // Same empty-or-JSON rule as in get: NULL or "" gives an empty HashMap, anything
                // else is parsed.
                schedulePlanning.params = result.getString(9) != null && !result.getString(9).equals("") ? serializer.readValue(result.getString(9),map.getClass()):map;
                List<String> list = new ArrayList<String>();
                schedulePlanning.jobResource = result.getString(10) != null && !result.getString(10).equals("") ? serializer.readValue(result.getString(10),list.getClass()):list;
                
                schedulePlanning.jobClass = result.getString(11);
                schedulePlanning.jobOpts = result.getString(12);
                // Fresh map so that jobEnvs never shares the instance params may already hold.
                map = new HashMap<String, String>();
                schedulePlanning.jobEnvs = result.getString(13) != null && !result.getString(13).equals("") ? serializer.readValue(result.getString(13),map.getClass()):map;
                
                // start_time
                java.sql.Timestamp tmpTime = result.getTimestamp(14);
                // NULL leaves startTime null; rows written through add or update carry MIN_TIME
                // here instead.
                if (tmpTime != null)
                {
                   schedulePlanning.startTime = Calendar.getInstance();
                   schedulePlanning.startTime.setTimeInMillis(tmpTime.getTime());
                }
                // end_time 
                tmpTime = result.getTimestamp(15);
                if (tmpTime != null)
                {
                   schedulePlanning.endTime = Calendar.getInstance();
                   schedulePlanning.endTime.setTimeInMillis(tmpTime.getTime());
                }
                // time_key
                schedulePlanning.timeKey = result.getString(16);
                // wait_time_key
                schedulePlanning.waitTimeKey = result.getString(17);
                // time_step
                schedulePlanning.timeStep = result.getString(18);
                // defer_time_step
                schedulePlanning.deferTimeStep = result.getString(19);
                    
                schedulePlanList.add(schedulePlanning);
            }
            return schedulePlanList;
        }
        catch (Exception ex)
        {
            // A failure on any row abandons the whole call; the partly filled list is not
            // returned.
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites every data column of the row whose id matches, so fields left null in the
     * argument replace stored values (null maps and lists as "", null times as MIN_TIME or
     * MAX_TIME). An id with no row changes nothing and returns without error, since the affected
     * count from executeUpdate is not read.
     */
    @Override
    public void update(SchedulePlanningInfo schedulePlanning) throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        
        // Same bounds as in add, so a time cleared by update stores the value that add would have
        // stored.
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.set(1972, 1, 1, 0, 0);
        Timestamp MIN_TIME = new Timestamp(tmpCalendar.getTimeInMillis());
        tmpCalendar.set(9999, 1, 1, 0, 0 ,0);
        Timestamp MAX_TIME = new Timestamp(tmpCalendar.getTimeInMillis());
        
        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_UPDATE);
            stmt.setObject(1, schedulePlanning.name, Types.VARCHAR);
            stmt.setObject(2, schedulePlanning.desc, Types.VARCHAR);
            stmt.setObject(3, schedulePlanning.cluster, Types.VARCHAR);
            stmt.setObject(4, schedulePlanning.cron, Types.VARCHAR);
            stmt.setObject(5, schedulePlanning.status, Types.VARCHAR);
            stmt.setObject(6, schedulePlanning.jobName, Types.VARCHAR);
            stmt.setObject(7, schedulePlanning.jobType, Types.VARCHAR);
            stmt.setObject(8, schedulePlanning.params != null ? serializer.writeValueAsString(schedulePlanning.params) : "", Types.VARCHAR);
            stmt.setObject(9, schedulePlanning.jobResource != null ? serializer.writeValueAsString(schedulePlanning.jobResource) : "", Types.VARCHAR);
            stmt.setObject(10, schedulePlanning.jobClass, Types.VARCHAR);
            stmt.setObject(11, schedulePlanning.jobOpts, Types.VARCHAR);
            stmt.setObject(12, schedulePlanning.jobEnvs != null ? serializer.writeValueAsString(schedulePlanning.jobEnvs) : "", Types.VARCHAR);
            // start_time
            stmt.setTimestamp(13, schedulePlanning.startTime != null ? new Timestamp(schedulePlanning.startTime.getTimeInMillis()):MIN_TIME);
            // end_time
            stmt.setTimestamp(14, schedulePlanning.endTime != null ? new Timestamp(schedulePlanning.endTime.getTimeInMillis()):MAX_TIME);
            // time_key
            stmt.setObject(15, schedulePlanning.timeKey, Types.VARCHAR);
            // wait_time_key
            stmt.setObject(16, schedulePlanning.waitTimeKey, Types.VARCHAR);
            // time_step
            stmt.setObject(17, schedulePlanning.timeStep, Types.VARCHAR);
            // defer_time_step
            stmt.setObject(18, schedulePlanning.deferTimeStep, Types.VARCHAR);
            // where
            stmt.setObject(19, schedulePlanning.id, Types.VARCHAR);
            // Parameter 19 binds the id for the where clause after the eighteen set values;
            // swapping it with parameter 1 would update the row whose id equals the name.
            stmt.executeUpdate();
        }
        catch (Exception ex)
        {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * True when at least one row has the id; it runs the full single-row select but looks only at
     * whether a first row exists.
     */
    @Override
    public boolean exist(String schedulePlanningId) throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;

        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_SELECT_ONE);
            stmt.setObject(1, schedulePlanningId, Types.VARCHAR);
            result = stmt.executeQuery();
            // next() is evaluated before finally closes the connection, so the answer is read
            // while the result set is still open.
            return result.next();
        }
        catch (Exception ex)
        {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the rows with the given id; a missing id deletes nothing and is not reported, so
     * removing the same id twice does not throw.
     */
    @Override
    public void remove(String schedulePlanningId) throws JalvirexException
    {
        PreparedStatement stmt = null;
        Connection conn = null;
        try
        {
            conn = DriverManager.getConnection(dbUrl, user, pass);
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setObject(1, schedulePlanningId, Types.VARCHAR);
            stmt.executeUpdate();
        }
        catch (Exception ex)
        {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
