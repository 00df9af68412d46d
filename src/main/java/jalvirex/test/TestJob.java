/*
 * A sample jalvirex Job that ignores its parameters, logs a line, blocks its thread for sixty
 * seconds and logs again. CreatePlan uses it as its job.
 */
package jalvirex.test;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Job;

/**
 * 只是简单地sleep然后返回
 *
 */
public class TestJob extends Job {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestJob.class);

    @Override
    public void execute(Map<String, String> params) throws Exception {
        LOGGER.info("TestJob is running and will sleep 60 seconds");
        Thread.sleep(60 * 1000);
        LOGGER.info("TestJob finished.");
    }
}
