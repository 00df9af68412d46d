/*
 * Builds the scheduling system's shared providers and the job scheduler on first request and hands
 * back the same object on every later call, reached through one eagerly created instance. Each
 * getter reads its settings from Config when it first builds its object, so a config change made
 * after that first call has no effect on the cached object. Node and session providers use the
 * ZooKeeper connection settings. The job-time provider picks Oracle or MySQL settings by which URL
 * is set. Planning and execute-history providers always use the generic database settings.
 */
package jalvirex;

import org.apache.commons.lang3.StringUtils;

import jalvirex.core.Factory;
import jalvirex.core.JobScheduler;
import jalvirex.exception.JalvirexException;
import jalvirex.provider.JobExecuteHistoryProvider;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.JobTimeProvider;
import jalvirex.provider.SchedulePlanningProvider;
import jalvirex.provider.impl.JobExecuteHistoryProviderMySqlImpl;
import jalvirex.provider.impl.JobNodeProviderZKImpl;
import jalvirex.provider.impl.JobSessionProviderZKImpl;
import jalvirex.provider.impl.JobTimeProviderMySqlImpl;
import jalvirex.provider.impl.JobTimeProviderOracleImpl;
import jalvirex.provider.impl.SchedulePlanningProviderMySqlImpl;
import jalvirex.scheduler.JobSchedulerImpl;
import jalvirex.util.Config;

public class DefaultFactory implements Factory {
	/**
	 * Volatile so a thread that skips the lock in a getter still sees a fully built object once
	 * the field is non-null.
	 */
	private volatile JobNodeProvider jobNodeProvider;
	private volatile JobSessionProvider jobSessionProvider;
	private volatile JobTimeProvider jobTimeProvider;
	private volatile SchedulePlanningProvider schedulePlanningProvider;
	private volatile JobExecuteHistoryProvider jobExecuteHistoryProvider;
	private volatile JobScheduler jobScheduler;
	/**
	 * One lock guards all six fields, so two threads building different providers at once wait on
	 * each other.
	 */
	private Object syncObj = new Object();
	/**
	 * Created when the class loads, so getInstance needs no locking and never returns null.
	 */
	private static volatile DefaultFactory instance = new DefaultFactory();
	
	private DefaultFactory(){}
	
	public static DefaultFactory getInstance() {
		return instance;
	}
	
	@Override
	public JobNodeProvider getJobNodeProvider() throws JalvirexException {
		// Double-checked: the outer test avoids the lock once built, and the inner test stops a
		// second thread that was waiting on the lock from building another instance. If the
		// constructor throws, the field stays null and the next call tries again.
		if(jobNodeProvider == null) {
			synchronized(syncObj) {
				if(jobNodeProvider == null) {
					jobNodeProvider = new JobNodeProviderZKImpl(
							Config.getInstance().getZKConnectionString(), 
							Config.getInstance().getZKBasePath());
				}
			}
		}
		return jobNodeProvider;
	}

	@Override
	public JobSessionProvider getJobSessionProvider() throws JalvirexException {
		if(jobSessionProvider == null) {
			synchronized(syncObj) {
				if(jobSessionProvider == null) {
					jobSessionProvider = new JobSessionProviderZKImpl(
							Config.getInstance().getZKConnectionString(), 
							Config.getInstance().getZKBasePath());
				}
			}
		}
		return jobSessionProvider;
	}

	@Override
	public JobTimeProvider getJobTimeProvider() throws JalvirexException {
		if(jobTimeProvider == null) {
			synchronized(syncObj) {
				if(jobTimeProvider == null) {
					Config config = Config.getInstance();
					// The Oracle URL wins when set. Example: Oracle URL empty and db URL set gives
					// the MySQL provider built from the db URL, user and password.
					boolean isOracleProvider = true;
					String url = config.getOracleDBUrl();
					if(StringUtils.isEmpty(url)) {
						url = config.getDbUrl();
						isOracleProvider = false;
					}
					
					// Reached only when both URLs are empty. This throws an unchecked exception
					// rather than JalvirexException, and the field stays null.
					if(StringUtils.isEmpty(url))
						throw new RuntimeException("dburl is null or empty.");
					
					if(isOracleProvider) {
						jobTimeProvider = new JobTimeProviderOracleImpl(
								config.getOracleDBUrl(),
								config.getOracleDBUser(),
								config.getOracleDBPassword());
					} else {
						jobTimeProvider = new JobTimeProviderMySqlImpl(
								config.getDbUrl(),
								config.getDbUser(),
								config.getDbPassword());
					}
				}
			}
		}
		return jobTimeProvider;
	}

	@Override
	public SchedulePlanningProvider getSchedulePlanningProvider() throws JalvirexException {
		if(schedulePlanningProvider == null) {
			synchronized(syncObj) {
				if(schedulePlanningProvider == null) {
					// Uses the generic db settings even when the job-time provider went to Oracle.
					schedulePlanningProvider = new SchedulePlanningProviderMySqlImpl(
							Config.getInstance().getDbUrl(), 
							Config.getInstance().getDbUser(), 
							Config.getInstance().getDbPassword());
				}
			}
		}
		return schedulePlanningProvider;
	}
	
	@Override
	public JobExecuteHistoryProvider getJobExecuteHistoryProvider() throws JalvirexException {
		if(jobExecuteHistoryProvider == null) {
			synchronized(syncObj) {
				if(jobExecuteHistoryProvider == null) {
					jobExecuteHistoryProvider = new JobExecuteHistoryProviderMySqlImpl(
							Config.getInstance().getJobExecuteLogKeepDays(),
							Config.getInstance().getDbUrl(), 
							Config.getInstance().getDbUser(), 
							Config.getInstance().getDbPassword());
				}
			}
		}
		return jobExecuteHistoryProvider;
	}

	@Override
	public JobScheduler getJobScheduler() throws JalvirexException {
		if(jobScheduler == null) {
			synchronized(syncObj) {
				if(jobScheduler == null) {
					// Needs no configuration, unlike the providers.
					jobScheduler = new JobSchedulerImpl();
				}
			}
		}
		
		return jobScheduler;
	}
}
