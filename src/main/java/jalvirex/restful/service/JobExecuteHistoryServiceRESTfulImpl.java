/*
 * Read-only REST endpoints for job execution history under /job_execute_history, delegating to the
 * history provider fetched from the factory once at construction. Each handler turns the
 * provider's result into a JSON response. A missing session maps to 404, and any exception maps to
 * 500 with the exception text in an ErrorInfo body.
 */
package jalvirex.restful.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobExecuteHistoryProvider;

@Path("/job_execute_history")
public class JobExecuteHistoryServiceRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobExecuteHistoryServiceRESTfulImpl.class);

    private JobExecuteHistoryProvider jobExecuteHistoryProvider;

    /**
     * The provider is fetched once here and reused by every request to this instance.
     */
    public JobExecuteHistoryServiceRESTfulImpl(Factory factory) throws JalvirexException {
        this.jobExecuteHistoryProvider = factory.getJobExecuteHistoryProvider();
    }

    @GET
    @Path("{jobSessionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("jobSessionId") String jobSessionId){
        try{
            JobSessionInfo jobSessionInfo = jobExecuteHistoryProvider.get(jobSessionId);
            // A null result is treated as an unknown id and becomes a 404 whose message names the
            // id that was sent.
            if (jobSessionInfo != null){
                return Response.status(Response.Status.OK).entity(jobSessionInfo).build();
            } else {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "the job session id '" + jobSessionId + "' not exist.";
                return Response.status(Response.Status.NOT_FOUND).entity(errorInfo).build();
            }
        }catch (Exception e){
            LOGGER.error("job execute history service get error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            // toString gives the exception class and message, and that text is what the client
            // sees.
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAll(@QueryParam("topNums")int topNums){
        try{
            List<JobSessionInfo> jobSessionList;
            // Only a positive count limits the result: topNums=5 calls getTop(5), while 0, a
            // negative value or no parameter returns the full history.
            if (topNums > 0){
                jobSessionList = jobExecuteHistoryProvider.getTop(topNums);
            }else{
                jobSessionList = jobExecuteHistoryProvider.getAll();
            }
            return Response.status(Response.Status.OK).entity(jobSessionList).build();
        }catch (Exception e){
            LOGGER.error("job execute history service get top error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }
}
