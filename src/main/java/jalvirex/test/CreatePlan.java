/*
 * Command-line program that builds a sample schedule plan and submits it through
 * SchedulePlanningServiceClient. It prints the id the service returns, or the stack trace if
 * creation fails. The plan runs TestJob every minute in cluster "spider". Its resources are file
 * names that must already exist on the resource service.
 */
package jalvirex.test;

import java.util.ArrayList;

import jalvirex.exception.JalvirexException;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.restful.client.SchedulePlanningServiceClient;

public class CreatePlan {
    public static void main(String[] args) {
        String resourceUrlString = "http://203.0.113.10/schedule_planning";
        // The first argument, when given, is the schedule planning service URL to use instead.
        if (args.length > 0)
            resourceUrlString = args[0];
        SchedulePlanningServiceClient client = new SchedulePlanningServiceClient(resourceUrlString);
        
        SchedulePlanningInfo schedulePlan = new SchedulePlanningInfo();
        schedulePlan.name = "test_schedule";
        schedulePlan.cluster = "spider";
        // Quartz format with seconds first and year last: this fires at second 0 of every minute,
        // in every year.
        schedulePlan.cron = "0 0/1 * * * ? *";
        schedulePlan.jobType = "standard";
        schedulePlan.jobName = "testJob";
        // Named by its fully qualified class name, which is a string rather than a class
        // reference.
        schedulePlan.jobClass = "jalvirex.test.TestJob";
        
        // 任务所需的资源文件，需事先上传
        schedulePlan.jobResource = new ArrayList<>();      
        schedulePlan.jobResource.add("log4j-1.2.17.jar");  // job依赖包1
        schedulePlan.jobResource.add("slf4j-api-1.7.5.jar"); // job依赖包2
        schedulePlan.jobResource.add("slf4j-log4j12-1.7.5.jar"); // job依赖包3
        // These four names match the file names that TestUpload uploads.
        schedulePlan.jobResource.add("testJob.jar"); // job主jar文件

        try {
            // 返回的ID是schedule记录的id
            String planId = client.create(schedulePlan);
            System.out.println(planId);
        } catch (JalvirexException e) {
            e.printStackTrace();
        }
    }
}
