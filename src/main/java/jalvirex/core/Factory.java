/*
 * Abstracts where the job scheduler and its five providers come from, so code that needs them can
 * be handed any implementation, such as the test factory, instead of constructing node, session,
 * time, planning and history providers itself.
 */
package jalvirex.core;

import jalvirex.exception.JalvirexException;
import jalvirex.provider.JobExecuteHistoryProvider;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.JobSessionProvider;
import jalvirex.provider.JobTimeProvider;
import jalvirex.provider.SchedulePlanningProvider;

/**
 * Every getter may throw JalvirexException, so implementations can fail while building a provider
 * or scheduler.
 */
public interface Factory {

	JobNodeProvider getJobNodeProvider() throws JalvirexException;

	JobSessionProvider getJobSessionProvider() throws JalvirexException;

	JobTimeProvider getJobTimeProvider() throws JalvirexException;

	SchedulePlanningProvider getSchedulePlanningProvider() throws JalvirexException;

	JobExecuteHistoryProvider getJobExecuteHistoryProvider() throws JalvirexException;

	JobScheduler getJobScheduler() throws JalvirexException;

}
