/*
 * Gives the test setup one process-wide factory that builds each provider and the job scheduler on
 * first request and hands back the same object afterwards. Every lazy getter uses double-checked
 * locking on the one static syncObj, and the volatile fields let a thread that skips the lock
 * still see a fully built object. The node and session providers are ZK implementations built from
 * Config's ZK connection string and base path. The history provider takes Config's log keep days.
 * The time and planning providers are created when the factory itself is constructed.
 */
package jalvirex;

import jalvirex.core.Factory;
import jalvirex.core.JobScheduler;
import jalvirex.exception.JalvirexException;
import jalvirex.provider.JobExecuteHistoryProvider;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.JobTimeProvider;
import jalvirex.provider.SchedulePlanningProvider;
import jalvirex.provider.impl.JobExecuteHistoryProviderTestImpl;
import jalvirex.provider.impl.JobNodeProviderZKImpl;
import jalvirex.provider.impl.JobSessionProviderZKImpl;
import jalvirex.provider.impl.JobTimeProviderTestImpl;
import jalvirex.provider.impl.SchedulePlanningProviderTestImpl;
import jalvirex.scheduler.JobSchedulerImpl;
import jalvirex.util.Config;

/**
 * 功能测试
 */
public class TestFactory implements Factory{
	
	private volatile JobNodeProvider jobNodeProvider;
	private volatile JobSessionProvider jobSessionProvider;
	private volatile JobTimeProvider jobTimeProvider = new JobTimeProviderTestImpl();
	private volatile SchedulePlanningProvider schedulePlanningProvider = new SchedulePlanningProviderTestImpl();
	private volatile JobExecuteHistoryProvider jobExecuteHistoryProvider;
	private volatile JobScheduler jobScheduler;
	
	/**
	 * A single static lock serves the singleton and all six lazy fields, so a slow provider
	 * construction holds up first calls to every other getter.
	 */
	private static volatile Object syncObj = new Object();
	private static volatile TestFactory instance = null;
	private TestFactory(){}
	
	/**
	 * The outer check skips locking once the instance is set, and the inner check stops two
	 * threads that both saw null from creating two factories.
	 */
	public static TestFactory getInstance(){
		if( instance == null ){
			synchronized(syncObj){
				if( instance == null ){
					instance = new TestFactory();
				}
			}
		}
		
		return instance;
	}
	
	public JobNodeProvider getJobNodeProvider() throws JalvirexException{
		if( jobNodeProvider == null ){
			synchronized(syncObj){
				if( jobNodeProvider == null ){
					// If Config or the constructor throws, the field stays null and the next call
					// tries again.
					jobNodeProvider = new JobNodeProviderZKImpl(Config.getInstance().getZKConnectionString(), Config.getInstance().getZKBasePath());
				}
			}
		}
		return jobNodeProvider;
	}

	public JobSessionProvider getJobSessionProvider() throws JalvirexException{
		if( jobSessionProvider == null ){
			synchronized(syncObj){
				if( jobSessionProvider == null ){
					jobSessionProvider = new JobSessionProviderZKImpl(Config.getInstance().getZKConnectionString(), Config.getInstance().getZKBasePath());
				}
			}
		}
		return jobSessionProvider;
	}
	
	public JobTimeProvider getJobTimeProvider(){
		if( jobTimeProvider == null ){
			synchronized(syncObj){
				if( jobTimeProvider == null ){
					jobTimeProvider = new JobTimeProviderTestImpl();
				}
			}
		}
		return jobTimeProvider;
	}

	public SchedulePlanningProvider getSchedulePlanningProvider() {
		if( schedulePlanningProvider == null ){
			synchronized(syncObj){
				if( schedulePlanningProvider == null ){
					schedulePlanningProvider = new SchedulePlanningProviderTestImpl();
				}
			}
		}
		return schedulePlanningProvider;
	}

	@Override
	public JobExecuteHistoryProvider getJobExecuteHistoryProvider() {
		if( jobExecuteHistoryProvider == null ){
			synchronized(syncObj){
				if( jobExecuteHistoryProvider == null ){
					jobExecuteHistoryProvider = new JobExecuteHistoryProviderTestImpl(Config.getInstance().getJobExecuteLogKeepDays());
				}
			}
		}
		return jobExecuteHistoryProvider;
	}
	
	public JobScheduler getJobScheduler() throws JalvirexException{
		if( jobScheduler == null ){
			synchronized(syncObj){
				if( jobScheduler == null ){
					jobScheduler = new JobSchedulerImpl();
				}
			}
		}
		return jobScheduler;
	}
}
