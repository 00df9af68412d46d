/*
 * REST endpoints under /job_scheduler submit, cancel and query jobs by delegating to a
 * JobSchedulerServiceImpl built over the factory. run validates the JobInfo and returns the new
 * job id, while cancel and get reject null or empty ids with 400. Any exception in a handler
 * becomes 500 with the exception text in an ErrorInfo body. Unlike the node registry, no handler
 * here checks existence, so an unknown id is handled however the scheduler service handles it.
 */
package jalvirex.restful.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.core.JobSchedulerService;
import jalvirex.exception.JalvirexException;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.restful.model.CheckInfo;
import jalvirex.restful.model.JobIdInfo;
import jalvirex.service.JobSchedulerServiceImpl;

@Path("/job_scheduler")
public class JobSchedulerServiceRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobSchedulerServiceRESTfulImpl.class);

    private JobSchedulerService jobSchedulerService;

    public JobSchedulerServiceRESTfulImpl(Factory factory) throws JalvirexException {
        // The REST layer keeps only the JobSchedulerService interface, and all scheduling goes
        // through the implementation created here.
        this.jobSchedulerService = new JobSchedulerServiceImpl(factory);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response run(JobInfo jobInfo){
        // Created before the try but filled and returned only on success; the error paths return
        // an ErrorInfo instead.
        JobIdInfo jobIdInfo = new JobIdInfo();
        try{
            // Parameter checks run before any scheduling, and the failing CheckInfo message is
            // sent back with 400.
            CheckInfo checkinfo = JobInfo.isParamsOverAll(jobInfo);
            if (!checkinfo.ok){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = checkinfo.msg;
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            // The id from the scheduler is wrapped so the body is a JSON object with a job_id
            // field.
            jobIdInfo.job_id = jobSchedulerService.run(jobInfo);
            return Response.status(Response.Status.OK).entity(jobIdInfo).build();
        }catch (Exception e){
            LOGGER.error("job scheduler service run error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    /**
     * Cancel is a PUT on /cancel/{jobId}, which keeps it apart from GET /{jobId} on the same
     * resource.
     */
    @PUT
    @Path("/cancel/{jobId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response cancel(@PathParam("jobId")String jobId){
        try{
            if (JobInfo.isNullOrEmpty(jobId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id is required";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            // There is no existence check, so whatever cancel throws for an id it cannot cancel is
            // reported as 500.
            jobSchedulerService.cancel(jobId);
            // Success is a bare 200 with no body.
            return Response.status(Response.Status.OK).build();
        }catch (Exception e){
            LOGGER.error("job scheduler service cancel error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    @GET
    @Path("{jobId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("jobId")String jobId){
        try{
            if (JobInfo.isNullOrEmpty(jobId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id is required";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            // There is no 404 branch here; the result is sent with 200 exactly as returned.
            JobSessionInfo jobInfo = jobSchedulerService.get(jobId);
            return Response.status(Response.Status.OK).entity(jobInfo).build();
        }catch (Exception e){
            LOGGER.error("job scheduler service get error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAll(){
        try{
            // Every session the scheduler service reports is returned, with no limit parameter,
            // unlike the history endpoint.
            List<JobSessionInfo> jobSessionList = jobSchedulerService.getAll();
            return Response.status(Response.Status.OK).entity(jobSessionList).build();
        }catch (Exception e){
            LOGGER.error("job scheduler service get all error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }
}
