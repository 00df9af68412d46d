/*
 * Command-line program that uses ResourceClientProxy to upload the four files the sample plan in
 * CreatePlan needs. Each upload is made under "testJob" with a file name and a path under
 * test_job.
 */
package jalvirex.test;

import jalvirex.exception.JalvirexException;
import jalvirex.restful.client.ResourceClientProxy;

public class TestUpload {
    public static void main(String[] args) {
        String resourceUrlString = "http://203.0.113.10/resource_service";
        // The first argument, when given, is the resource service URL to use instead.
        if (args.length > 0)
            resourceUrlString = args[0];
        ResourceClientProxy resourceClientProxy = new ResourceClientProxy(resourceUrlString);
        // All four uploads share one try, so the first failure skips the remaining uploads and
        // only prints its stack trace.
        try {
            resourceClientProxy.upload("testJob", "testJob.jar", "test_job/testJob.jar");
            resourceClientProxy.upload("testJob", "log4j-1.2.17.jar", "test_job/log4j-1.2.17.jar");
            resourceClientProxy.upload("testJob", "slf4j-api-1.7.5.jar", "test_job/slf4j-api-1.7.5.jar");
            resourceClientProxy.upload("testJob", "slf4j-log4j12-1.7.5.jar", "test_job/slf4j-log4j12-1.7.5.jar");
        } catch (JalvirexException e) {
            e.printStackTrace();
        }
    }
}
