/*
 * Persists JobTimeInfo records in a MySQL JOB_TIME table with the columns key, time and
 * last_changed, using plain JDBC. Each method opens its own connection through DriverManager with
 * the stored URL and credentials, runs one prepared statement and closes the connection in
 * finally, so no connection is shared between calls. Rows are turned back into objects by convert,
 * which reads the three columns in the order the select statements list them. On insert and
 * update, last_changed is set to the current time by this class. Every failure is rethrown as a
 * PROVIDER_ERROR JalvirexException.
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
import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobTimeInfo;
import jalvirex.provider.JobTimeProvider;

/**
 * This class is an implementation class of JobTimeProvider.
 * The JobTimeProvider provides the state instances of (delay) job to MySQL.
 * @see JobTimeInfo
 * @see JobTimeProvider
 */
public class JobTimeProviderMySqlImpl implements JobTimeProvider {
    private static final String DRIVER = "com.mysql.jdbc.Driver";
    /**
     * Backticks quote the column names, which MySQL requires for key because it is a reserved
     * word.
     */
    private static final String SQL_INSERT = 
            "insert into JOB_TIME(`key`, `time`, `last_changed`) values(?, ?, ?)";
    
    /**
     * Both select statements list key, time and last_changed in that order, and convert depends on
     * it.
     */
    private static final String SQL_SELECT_ONE = 
            "select `key`, `time`, `last_changed` from JOB_TIME where `key`=?";
    
    private static final String SQL_SELECT_ALL =
            "select `key`, `time`, `last_changed` from JOB_TIME";
    
    private static final String SQL_UPDATE = 
            "update JOB_TIME set `time`=?, `last_changed`=? where `key`=?";
    
    private static final String SQL_DELETE =
            "delete from JOB_TIME where `key`=?";
    
    /**
     * Used only to open a fresh connection in each method. The constructor does not connect, so a
     * bad URL or password shows up on the first call.
     */
    private String dbUrl;
    private String user;
    private String pass;
    
    /**
     * The constructor of the class.
     */
    public JobTimeProviderMySqlImpl(String dbUrl, String user, String pass) throws JalvirexException {
        try{
            // Loading the class registers the MySQL driver with DriverManager; if it is not on the
            // classpath, construction fails with PROVIDER_ERROR.
            Class.forName(DRIVER);
            this.dbUrl = dbUrl;
            this.user = user;
            this.pass = pass;
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }
    
    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#add(jalvirex.model.JobTimeInfo)
     */
    @Override
    public void add(JobTimeInfo instance) throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);
            stmt = conn.prepareStatement(SQL_INSERT);
            // The key is bound as VARCHAR and the stored time comes from the instance, while
            // last_changed is the time of this call rather than the instance's own value. A null
            // time throws before any SQL runs and is rethrown as PROVIDER_ERROR.
            stmt.setObject(1, instance.getKey(), Types.VARCHAR);
            stmt.setTimestamp(2, new Timestamp(instance.getTime().getTimeInMillis()));
            stmt.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));
            
            stmt.executeUpdate();
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{   
            // The connection is closed on every path. A failing close is only printed, so it hides
            // neither the result nor the original error.
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#get(java.lang.String)
     */
    @Override
    public JobTimeInfo get(String key) throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);

            stmt = conn.prepareStatement(SQL_SELECT_ONE);
            stmt.setObject(1, key, Types.VARCHAR);
            result = stmt.executeQuery();
            // A key with no row gives null; otherwise only the first row is converted.
            if (!result.next())
                return null;
            
            return convert(result);
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads columns 1, 2 and 3 by position as key, time and last_changed. index advances after
     * each read, so the three setters must stay in this order to match the select list.
     */
    private JobTimeInfo convert(ResultSet result) throws SQLException{
        JobTimeInfo instance = new JobTimeInfo();
        int index = 1;
        instance.setKey(result.getString(index++));
        instance.setTime(convertTime(result.getTimestamp(index++)));
        instance.setLastChanged(convertTime(result.getTimestamp(index++)));
        
        return instance;
    }

    /**
     * Copies the millisecond instant into a Calendar in the default time zone. A NULL column
     * arrives as a null Timestamp and throws here, which the calling method rethrows as
     * PROVIDER_ERROR.
     */
    private Calendar convertTime(Timestamp timestamp) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timestamp.getTime());
        return time;
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#getAll()
     */
    @Override
    public List<JobTimeInfo> getAll() throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;
        List<JobTimeInfo> jobTimeList = new ArrayList<>();
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);

            stmt = conn.prepareStatement(SQL_SELECT_ALL);
            result = stmt.executeQuery();
            // Converts every row in query order; an empty table gives an empty list.
            while (result.next()){
                jobTimeList.add(convert(result));
            }
            
            return jobTimeList;
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#update(jalvirex.model.JobTimeInfo)
     */
    @Override
    public void update(JobTimeInfo instance) throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);
            stmt = conn.prepareStatement(SQL_UPDATE);
            // Parameters follow the statement's placeholders: the new time, then last_changed set
            // to now, then the key. A key with no row updates nothing and raises no error.
            stmt.setTimestamp(1, new Timestamp(instance.getTime().getTimeInMillis()));
            stmt.setTimestamp(2, new Timestamp(Calendar.getInstance().getTimeInMillis()));
            stmt.setObject(3, instance.getKey(), Types.VARCHAR);
            
            stmt.executeUpdate();
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{   
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#exist(java.lang.String)
     */
    @Override
    public boolean exist(String key) throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet result = null;
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);

            stmt = conn.prepareStatement(SQL_SELECT_ONE);
            stmt.setObject(1, key, Types.VARCHAR);
            result = stmt.executeQuery();
            // true when at least one row has the key; none of the row's columns are read.
            return result.next();
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobTimeProvider#remove(java.lang.String)
     */
    @Override
    public void remove(String key) throws JalvirexException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try{
            conn = DriverManager.getConnection(this.dbUrl, this.user, this.pass);
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setObject(1, key, Types.VARCHAR);
            
            // Deleting a key that has no row affects nothing and is not an error.
            stmt.executeUpdate();
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        } finally{   
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
