/*
 * Keeps JobTimeInfo records in an in-memory HashMap keyed by getKey, without any database. add and
 * update both stamp lastChanged with the current time on the caller's own object and store that
 * same reference, replacing any entry with the same key.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirex.model.JobTimeInfo;
import jalvirex.provider.JobTimeProvider;

public class JobTimeProviderTestImpl implements JobTimeProvider {
    
    private Map<String, JobTimeInfo> jobTimeMap = new HashMap<>();
    
    @Override
    public void add(JobTimeInfo instance) {
        instance.setLastChanged(Calendar.getInstance());
        jobTimeMap.put(instance.getKey(), instance);
    }

    @Override
    public JobTimeInfo get(String key) {
        return jobTimeMap.get(key);
    }

    @Override
    public void update(JobTimeInfo instance) {
        instance.setLastChanged(Calendar.getInstance());
        jobTimeMap.put(instance.getKey(), instance);
    }

    @Override
    public boolean exist(String key) {
        return jobTimeMap.containsKey(key);
    }

    @Override
    public void remove(String key) {
        jobTimeMap.remove(key);
    }

    @Override
    public List<JobTimeInfo> getAll() {
        // Copies the values into a new list, so changing the list leaves the map alone. The order
        // follows the HashMap and is unspecified.
        List<JobTimeInfo> jobTimeList = new ArrayList<>();
        for (Map.Entry<String, JobTimeInfo> entry : jobTimeMap.entrySet()) {
            jobTimeList.add(entry.getValue());
        }
        return jobTimeList;
    }

}
