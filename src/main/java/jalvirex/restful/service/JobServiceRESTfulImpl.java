/*
 * Exposes the job service over JAX-RS at the root path: POST starts a job, PUT /cancel/{jobId}
 * cancels one, GET /{jobId} and GET / read one or all sessions, and DELETE /{jobId} cleans one.
 * Every endpoint forwards to one JobServiceImpl built from the Factory and turns the outcome into
 * a status code: 400 for bad input, 404 for an unknown id, 500 with the exception text for any
 * thrown Exception, and 200 otherwise. dispose cancels running jobs and drops that service. After
 * dispose, requests hit a null field, and each ends in the 500 branch.
 */
package jalvirex.restful.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import jalvirex.core.JobService;
import jalvirex.exception.JalvirexException;
import jalvirex.jobservice.JobServiceImpl;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.model.JobStatus;
import jalvirex.restful.model.CheckInfo;

@Path("/")
public class JobServiceRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobServiceRESTfulImpl.class);
    /**
     * Shared by every request handler; set once in the constructor and nulled only by dispose.
     */
    private JobService jobService;

    public JobServiceRESTfulImpl(Factory factory) throws JalvirexException {
        jobService = new JobServiceImpl(factory);
    }

    /**
     * Calling it twice does nothing the second time, because the null check skips the whole block.
     */
    public void dispose() {
        if (jobService != null) {
            try {
                LOGGER.info("doing dispose, now cancel all running jobs...");

                // If listing the sessions throws, no job is cancelled, but the field is still
                // cleared below.
                List<JobSessionInfo> jobSessionList = jobService.getAll();
                for (JobSessionInfo jobSessionInfo : jobSessionList) {
                    // Status is compared case-insensitively, so "running" and "RUNNING" both
                    // match; sessions in any other status are left alone.
                    if (JobStatus.RUNNING.equalsIgnoreCase(jobSessionInfo.status)) {
                        try {
                            jobService.cancel(jobSessionInfo.id);
                        } catch (Exception e) {
                            LOGGER.warn("cancel job failed.", e);
                        }
                    }
                }
            } catch (JalvirexException e) {
                LOGGER.warn("dispose job service failed.", e);
            }

            jobService = null;
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response run(JobInfo jobInfo) {
        try {
            // Whole-object validation runs before the service is touched, so a rejected job never
            // reaches jobService.run; the check's message becomes the 400 body.
            CheckInfo checkinfo = JobInfo.isParamsOverAll(jobInfo);
            if (!checkinfo.ok) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = checkinfo.msg;
                return Response.status(400).entity(errorInfo).build();
            }

            jobService.run(jobInfo);
            // Success carries no entity; the client gets only the status.
            return Response.status(200).build();
        } catch (Exception e) {
            LOGGER.error("job service run error", e);
            ErrorInfo errorInfo = new ErrorInfo();
            // toString gives the exception class name plus its message, which is what the client
            // sees in the error field.
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @PUT
    @Path("/cancel/{jobId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response cancel(@PathParam("jobId") String jobId) {
        try {
            if (JobInfo.isNullOrEmpty(jobId)) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id is required";
                return Response.status(400).entity(errorInfo).build();
            }

            // Looking the session up first turns an unknown id into a 404 before cancel is called.
            // The lookup and the cancel are separate calls, so any exception from either one
            // becomes a 500.
            JobSessionInfo jobSessionInfo = jobService.get(jobId);
            if (jobSessionInfo == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id not exist";
                return Response.status(404).entity(errorInfo).build();
            }

            jobService.cancel(jobId);
            return Response.status(200).build();
        } catch (Exception e) {
            LOGGER.error("job service cancel error", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @GET
    @Path("{jobId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("jobId") String jobId) {
        try {
            if (JobInfo.isNullOrEmpty(jobId)) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id is required";
                return Response.status(400).entity(errorInfo).build();
            }

            JobSessionInfo jobSessionInfo = jobService.get(jobId);
            if (jobSessionInfo == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id not exist";
                return Response.status(404).entity(errorInfo).build();
            }

            // The session object itself is serialized as the JSON body.
            return Response.status(200).entity(jobSessionInfo).build();
        } catch (Exception e) {
            LOGGER.error("job service get error", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        try {
            List<JobSessionInfo> jobInfoList = jobService.getAll();
            return Response.status(200).entity(jobInfoList).build();
        } catch (Exception e) {
            LOGGER.error("job service get all error", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @DELETE
    @Path("{jobId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response clean(@PathParam("jobId") String jobId) {
        try {
            if (JobInfo.isNullOrEmpty(jobId)) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job id is required";
                return Response.status(400).entity(errorInfo).build();
            }

            // Unlike cancel and get, this path makes no existence lookup, so the service alone
            // decides what happens for an unknown id.
            jobService.clean(jobId);
            return Response.status(200).build();
        } catch (Exception e) {
            LOGGER.error("job service clean error", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

}
