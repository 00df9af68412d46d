/*
 * Holds the process-wide settings, read once from jalvirex.properties when the class is first
 * loaded and exposed through getters. The file supplies the service URLs, ZooKeeper and database
 * connection settings, job-node identity and paths, timing and retry limits, the node role and the
 * test-mode flag. A missing or unreadable file only logs a warning, and each setting then falls
 * back to its default. The values never change after loading, so changes to the file require a
 * restart.
 */
package jalvirex.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.model.Roles;

public class Config {
    private final static Logger LOGGER = LoggerFactory.getLogger(Config.class);

    /**
     * This is a relative path, so it is resolved against the process's working directory, not the
     * classpath.
     */
    private final static String CONFIG_FILE = "jalvirex.properties";

    // ==============
    // RESTful Server
    // ==============
    /**
     * SchedulerManager服务地址
     */
    private String schedulerRESTfulUrl;
    /**
     * 任务调度服务地址
     */
    private String jobRESTfulUrl;
    /**
     * 日志服务地址
     */
    private String logRESTfulUrl;
    /**
     * 资源服务地址
     */
    private String resouceRESTfulUrl;

    // ==============
    // 资源服务
    // ==============
    /**
     * zk地址
     */
    private String zkConnectionString;
    /**
     * 默认zk目录
     */
    private String zkBasePath;
    /**
     * 默认mysql地址
     */
    private String dbUrl;
    /**
     * 默认mysql用户
     */
    private String dbUser;
    /**
     * 默认mysql密码
     */
    private String dbPassword;

    /**
     * 默认oracle地址
     */
    private String oracleDBUrl;
    /**
     * 默认oracle用户
     */
    private String oracleDBUser;
    /**
     * 默认oracle密码
     */
    private String oracleDBPassword;

    // =============================
    // Job节点相关配置(主机)
    // =============================
    /**
     * 任务节点名称
     */
    private String jobNodeName;
    /**
     * 任务节点描述
     */
    private String jobNodeDesc;
    /**
     * 任务集群
     */
    private String jobNodeCluster;
    /**
     * 任务调度目录名称
     */
    private String jobWorkRootPath;
    /**
     * 资源根目录
     */
    private String resourceRootPath;
    /**
     * job心跳时间, 单位：毫秒
     */
    private int jobSessionUpdateInterval;
    /**
     * 任务执行失败后重试时间间隔, 单位：毫秒
     */
    private int jobRetryInterval;
    /**
     * 任务执行失败后最大重试次数
     */
    private int maxJobRetryTimes;

    /**
     * 任务执行日志保留天数
     */
    private int jobExecuteLogKeepDays;

    /**
     * 节点角色，默认为standard
     */
    private String role;

    /**
     * 是否是测试模式
     */
    private boolean isTestMode;

    /**
     * 单例，创建时加载配置文件
     */
    private static volatile Config instance = new Config();

    /**
     * Returns the instance created during class initialization, so the file is read at most once
     * per class loader.
     */
    public static Config getInstance() {
        return instance;
    }

    private Config() {
        loadingConfig();
    }

    /**
     * If the file can't be opened, props stays empty and every getProperty call below returns its
     * default.
     */
    private void loadingConfig() {
        Properties props = new Properties();
        try {
            File file = new File(CONFIG_FILE);
            FileInputStream fis = new FileInputStream(file);
            try {
                props.load(fis);
            } finally {
                // Closing in finally releases the stream even when parsing throws.
                fis.close();
            }
        } catch (Exception e) {
            LOGGER.warn("not not found " + CONFIG_FILE + " config file.");
        }

        // Each service URL falls back to a local address when its key is absent.
        logRESTfulUrl = props.getProperty("restful.log.url", "http://localhost:9996/");
        schedulerRESTfulUrl = props.getProperty("restful.scheduler.url", "http://localhost:9997/");
        resouceRESTfulUrl = props.getProperty("restful.resource.url", "http://localhost:9998/");
        jobRESTfulUrl = props.getProperty("restful.job.url", "http://localhost:9999/");

        zkConnectionString = props.getProperty("provider.zkConnectionString", "localhost");
        zkBasePath = props.getProperty("provider.zkBasePath", "/jalvirex");
        // The database settings default to empty strings, so their getters return "" rather than
        // null when the keys are missing.
        dbUrl = props.getProperty("provider.dbUrl", "");
        dbUser = props.getProperty("provider.dbUser", "");
        dbPassword = props.getProperty("provider.dbPassword", "");
        oracleDBUrl =  props.getProperty("provider.oracle.dbUrl", "");
        oracleDBUser = props.getProperty("provider.oracle.dbUser", "");
        oracleDBPassword =  props.getProperty("provider.oracle.dbPassword", "");
        
        try {
            // The host name is looked up only when jobNode.name is not set; a failed lookup
            // yields "unknown".
            jobNodeName = props.getProperty("jobNode.name");
            if (jobNodeName == null)
                jobNodeName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            jobNodeName = "unknown";
        }
        jobNodeDesc = props.getProperty("jobNode.desc", "");
        jobNodeCluster = props.getProperty("jobNode.cluster", "default");
        jobWorkRootPath = props.getProperty("jobNode.workRootPath", "default");
        // This key has no default, so getResourceRootPath returns null when resource.rootPath is
        // absent.
        resourceRootPath = props.getProperty("resource.rootPath");
        // Integer.valueOf sits outside any try, so a non-numeric value such as "5s" throws
        // NumberFormatException. That exception escapes the constructor during class
        // initialization, so Config cannot be used at all.
        jobSessionUpdateInterval = Integer.valueOf(props.getProperty(
                "session.updateInterval", "5000"));
        jobRetryInterval = Integer.valueOf(props.getProperty("job.retryInterval",
                "5000"));
        maxJobRetryTimes = Integer.valueOf(props.getProperty("job.maxRetryTimes",
                "2"));
        // Without the keys, the values are a 5000 ms heartbeat, a 5000 ms retry interval, 2
        // retries and 31 days of logs.
        jobExecuteLogKeepDays = Integer.valueOf(props.getProperty("job.executeLogKeepDays", "31"));

        // Lowercased so that the stored role is case-normalized: a configured "Standard" is kept
        // as "standard".
        role = props.getProperty("role", Roles.STANDARD).toLowerCase();

        // 默认请设置为false。
        isTestMode = Boolean.valueOf(props.getProperty("testMode", "false"));
    }

    public String getSchedulerRESTfulUrl() {
        return schedulerRESTfulUrl;
    }

    public String getJobRESTfulUrl() {
        return jobRESTfulUrl;
    }

    public String getLogRESTfulUrl() {
        return logRESTfulUrl;
    }

    public String getResourceRESTfulUrl() {
        return resouceRESTfulUrl;
    }

    public String getZKConnectionString() {
        return zkConnectionString;
    }

    public String getZKBasePath() {
        return zkBasePath;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public String getOracleDBUrl() {
        return oracleDBUrl;
    }

    public String getOracleDBUser() {
        return oracleDBUser;
    }

    public String getOracleDBPassword() {
        return oracleDBPassword;
    }

    public String getJobNodeName() {
        return jobNodeName;
    }

    public String getJobNodeDesc() {
        return jobNodeDesc;
    }

    public String getJobNodeCluster() {
        return jobNodeCluster;
    }

    public String getJobWorkRootPath() {
        return jobWorkRootPath;
    }

    public String getResourceRootPath() {
        return resourceRootPath;
    }

    public int getJobSessionUpdateInterval() {
        return jobSessionUpdateInterval;
    }

    public int getJobRetryInterval() {
        return jobRetryInterval;
    }

    public int getMaxJobRetryTimes() {
        return maxJobRetryTimes;
    }

    public String getRole() {
        return role;
    }

    /**
     * QuartzJobImpl's constructor reads this to pick TestFactory over DefaultFactory.
     */
    public boolean isTestMode() {
        return isTestMode;
    }

    public int getJobExecuteLogKeepDays() {
        return jobExecuteLogKeepDays;
    }
}
