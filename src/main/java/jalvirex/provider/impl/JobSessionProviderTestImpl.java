/*
 * Keeps job sessions in an in-memory HashMap keyed by id, so they last only as long as the
 * instance. add and update both store with put, which replaces any session with the same id.
 * getAll returns a new list holding the stored objects themselves.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobSessionProvider;

public class JobSessionProviderTestImpl implements JobSessionProvider {
    
    private HashMap<String, JobSessionInfo> jobSessionMap = new HashMap<String, JobSessionInfo>();

    @Override
    public void add(JobSessionInfo jobSession) {
        jobSessionMap.put(jobSession.id, jobSession);
    }

    @Override
    public void update(JobSessionInfo jobSession) {
        jobSessionMap.put(jobSession.id, jobSession);
    }

    @Override
    public void remove(String jobSessionId) {
        jobSessionMap.remove(jobSessionId);
    }

    @Override
    public boolean exist(String jobSessionId) {
        return jobSessionMap.containsKey(jobSessionId);
    }

    @Override
    public JobSessionInfo get(String jobSessionId) {
        return jobSessionMap.get(jobSessionId);
    }

    @Override
    public List<JobSessionInfo> getAll() {
        return new ArrayList<JobSessionInfo>(jobSessionMap.values());
    }
    
}
