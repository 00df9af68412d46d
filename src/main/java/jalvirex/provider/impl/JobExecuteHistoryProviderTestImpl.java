/*
 * Keeps job session history in a HashMap keyed by session id, for use without a database. add
 * stores a copy and then drops every entry whose end time is older than keepDays days, while the
 * reads return entries in the map's iteration order.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobExecuteHistoryProvider;

/**
 * 该类为工作历史状态内存实现
 */
public class JobExecuteHistoryProviderTestImpl implements
		JobExecuteHistoryProvider {
	// 保留期限 单位天
	private int keepDays;
	private Map<String, JobSessionInfo> jobExecuteHistoryDict;

	public JobExecuteHistoryProviderTestImpl(int keepDays) {
		this.keepDays = keepDays;
		this.jobExecuteHistoryDict = new HashMap<String, JobSessionInfo>();
	}

	@Override
	public void add(JobSessionInfo jobSessionInfo) throws JalvirexException {
		// A copy is kept, as a database row would be, so the scheduler's later changes to the
		// session it re-queues do not rewrite this entry.
		try {
			jobSessionInfo = (JobSessionInfo) SerializeHelper.deserialize(SerializeHelper.serialize(jobSessionInfo));
		} catch (Exception e) {
			throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, e);
		}
		// A repeated id replaces the earlier entry.
		jobExecuteHistoryDict.put(jobSessionInfo.id, jobSessionInfo);
		Calendar endTime = Calendar.getInstance();
		endTime.add(Calendar.DATE, -keepDays);
		// The purge runs on every add and builds a new map of survivors: with keepDays 7, an entry
		// that ended 8 days ago is dropped, while one with a null end time is kept indefinitely.
		Map<String, JobSessionInfo> newJobExecuteHistoryDict = new HashMap<String, JobSessionInfo>();
		for (Map.Entry<String, JobSessionInfo> entry : jobExecuteHistoryDict
				.entrySet()) {
			if (entry.getValue().endTime == null
					|| !entry.getValue().endTime.before(endTime))
				newJobExecuteHistoryDict.put(entry.getKey(), entry.getValue());
		}
		jobExecuteHistoryDict = newJobExecuteHistoryDict;
	}

	@Override
	public JobSessionInfo get(String jobSessionId) throws JalvirexException {
		return jobExecuteHistoryDict.get(jobSessionId);
	}

	@Override
	public List<JobSessionInfo> getTop(int topNums) throws JalvirexException {
		// Results are not sorted by time; the first topNums entries in HashMap order are returned,
		// and a count above the size is clamped to the size.
		if (jobExecuteHistoryDict.size() < topNums)
			topNums = jobExecuteHistoryDict.size();
		return new ArrayList<JobSessionInfo>(jobExecuteHistoryDict.values())
				.subList(0, topNums);
	}

	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException {
		return new ArrayList<JobSessionInfo>(jobExecuteHistoryDict.values());
	}
}
