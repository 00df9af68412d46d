/*
 * Exposes job time entries, each a key paired with a parsed time, under /job_time. POST and PUT
 * take key and time as query parameters and add or update an entry, GET /{key} and GET / read one
 * or all entries, and DELETE /{key} removes one. Every call goes straight to the JobTimeProvider
 * taken from the Factory at construction. Input problems answer 400, a missing key on read answers
 * 404, and provider failures answer 500 with the exception text in an ErrorInfo body.
 */
package jalvirex.restful.service;

import java.text.ParseException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.exception.JalvirexException;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobTimeInfo;
import jalvirex.provider.JobTimeProvider;
import jalvirex.util.DateTimeUtil;

@Path("/job_time")
public class JobTimeServiceRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobTimeServiceRESTfulImpl.class);

    /**
     * Obtained once from the factory and used by every request.
     */
    private JobTimeProvider jobTimeProvider;

    public JobTimeServiceRESTfulImpl(Factory factory) throws JalvirexException {
        jobTimeProvider = factory.getJobTimeProvider();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response add(@QueryParam("key") String key, @QueryParam("time") String timeString) {
        try {
            // Only a null time is rejected here. An empty time string passes and is left to
            // DateTimeUtil.parse, and a ParseException from it becomes a 400 below.
            if (key == null || key.isEmpty() || timeString == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "the params 'key' and 'time' is required.";
                return Response.status(400).entity(errorInfo).build();
            }

            // Parsing happens before the provider call, so an unparseable time never reaches add.
            jobTimeProvider.add(new JobTimeInfo(key, DateTimeUtil.parse(timeString)));
            return Response.status(200).build();
        } catch (JalvirexException e) {
            LOGGER.error("job time provider add error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        } catch (ParseException e) {
            LOGGER.error("job time provider add error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(400).entity(errorInfo).build();
        }
    }

    @GET
    @Path("{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("key") String key) {
        try {
            // The key comes from the path, but this check still guards it; an empty key yields
            // 400.
            if (key == null || key.isEmpty()) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "the params 'key' is required.";
                return Response.status(400).entity(errorInfo).build();
            }

            JobTimeInfo jobTimeInfo = jobTimeProvider.get(key);
            // A null from the provider is the only signal of an absent key and becomes a 404.
            if (jobTimeInfo == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job time not exist.";
                return Response.status(404).entity(errorInfo).build();
            }

            return Response.status(200).entity(jobTimeInfo).build();
        } catch (Exception e) {
            LOGGER.error("job time provider get error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAll() {
        try {
            List<JobTimeInfo> jobTimeList = jobTimeProvider.getAll();
            return Response.status(200).entity(jobTimeList).build();
        } catch (Exception e) {
            LOGGER.error("job time provider get all error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(@QueryParam("key") String key, @QueryParam("time") String timeString) {
        try {
            // Same checks and error mapping as add: a missing key or null time gives 400, an
            // unparseable time 400, and a provider error 500.
            if (key == null || key.isEmpty() || timeString == null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "the params 'key' and 'time' is required.";
                return Response.status(400).entity(errorInfo).build();
            }

            // No existence check is made first, so the provider decides what updating an unknown
            // key does.
            jobTimeProvider.update(new JobTimeInfo(key, DateTimeUtil.parse(timeString)));
            return Response.status(200).build();
        } catch (JalvirexException e) {
            LOGGER.error("job time provider update error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        } catch (ParseException e) {
            LOGGER.error("job time provider update error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(400).entity(errorInfo).build();
        }
    }

    @DELETE
    @Path("{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response remove(@PathParam("key") String key) {
        try {
            if (key == null || key.isEmpty()) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "the params 'key' is required.";
                return Response.status(400).entity(errorInfo).build();
            }

            // No lookup precedes removal, so the response for an unknown key depends on the
            // provider alone.
            jobTimeProvider.remove(key);
            return Response.status(200).build();
        } catch (Exception e) {
            LOGGER.error("job time provider remove error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(500).entity(errorInfo).build();
        }
    }

}
