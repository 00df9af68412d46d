package jalvirex.jobservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.JobService;
import jalvirex.exception.JalvirexException;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;

public class JobServiceTestImpl implements JobService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobServiceTestImpl.class);

    /**
     * Sessions are keyed by job id, so a second run with the same id replaces the earlier session.
     */
    private Map<String, JobSessionInfo> jobSessionMap = new HashMap<String, JobSessionInfo>();

    @Override
    public void run(JobInfo jobInfo) throws JalvirexException {
        JobSessionInfo jobSessionInfo = new JobSessionInfo();
        jobSessionInfo.id = jobInfo.id;
        jobSessionInfo.name = jobInfo.name;
        jobSessionInfo.desc = jobInfo.desc;
        jobSessionInfo.cluster = jobInfo.cluster;
        // The session holds the same params map object as the JobInfo, so later changes to one
        // show in the other.
        jobSessionInfo.params = jobInfo.params;
        jobSessionInfo.startTime = Calendar.getInstance();
        // Start and end times are taken one after the other, so the recorded session spans almost
        // no time.
        jobSessionInfo.endTime = Calendar.getInstance();
        jobSessionInfo.status = JobStatus.COMPLETED;
        jobSessionInfo.type = jobInfo.type;
        jobSessionInfo.progress = 1;
        LOGGER.info("run job: " + jobSessionInfo);
        jobSessionMap.put(jobInfo.id, jobSessionInfo);
    }

    @Override
    public void cancel(String jobId) throws JalvirexException {
        // An id that has never been run, or has been cleaned, is ignored without error.
        JobSessionInfo jobSessionInfo = jobSessionMap.get(jobId);
        if (jobSessionInfo != null) {
            jobSessionInfo.status = JobStatus.CANCELED;
            LOGGER.info("cancel job: " + jobSessionInfo);
        }
    }

    @Override
    public JobSessionInfo get(String jobId) throws JalvirexException {
        LOGGER.info("get job: " + jobId);
        // Returns null for an unknown id, otherwise the stored object itself, so a caller's edits
        // change the stored session.
        return jobSessionMap.get(jobId);
    }

    @Override
    public List<JobSessionInfo> getAll() throws JalvirexException {
        LOGGER.info("get all job sessions");
        // A fresh list is built so callers can change it without touching the map, but its
        // elements are the stored sessions.
        return new ArrayList<JobSessionInfo>(jobSessionMap.values());
    }

    @Override
    public void clean(String jobId) throws JalvirexException {
        LOGGER.info("clean job: " + jobId);
        // Removing an unknown id does nothing.
        jobSessionMap.remove(jobId);
    }

}
