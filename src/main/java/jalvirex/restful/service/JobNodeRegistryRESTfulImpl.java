/*
 * REST endpoints under /job_node_registry let job nodes register, deregister and be looked up, all
 * backed by the JobNodeProvider taken from the factory. Registration validates the node's type and
 * fields, derives its id from the node's own key, and stores the node only if that id is new,
 * returning the id either way. Deregister and get answer 400 for a null or empty id and 404 for an
 * unknown one. Every handler maps exceptions to 500 with the exception text.
 */
package jalvirex.restful.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.exception.JalvirexException;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.provider.JobNodeProvider;
import jalvirex.restful.model.CheckInfo;
import jalvirex.restful.model.InstanceIdInfo;

@Path("/job_node_registry")
public class JobNodeRegistryRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobNodeRegistryRESTfulImpl.class);

    private JobNodeProvider jobNodeProvider;

    /**
     * One provider is fetched here and shared by all requests on this instance.
     */
    public JobNodeRegistryRESTfulImpl(Factory factory) throws JalvirexException {
        this.jobNodeProvider = factory.getJobNodeProvider();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response register(JobNodeInfo jobNodeInfo){
        try{
            // The type is checked first, so a bad type reports "job type invalid" even when other
            // fields are also wrong. A body read as null fails here with a NullPointerException,
            // which the catch answers as 500.
            if (!JobNodeInfo.isValidType(jobNodeInfo.type)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job type invalid";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            // The field check returns a CheckInfo, and on failure its msg is passed straight to
            // the client with 400.
            CheckInfo checkinfo = JobNodeInfo.isParamsOverAll(jobNodeInfo);
            if (!checkinfo.ok){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = checkinfo.msg;
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            LOGGER.info("register a job node: " + jobNodeInfo);
            // Any id the client sent is overwritten by the key computed from the node, so the
            // client does not choose the id.
            jobNodeInfo.id = jobNodeInfo.getKey();
            // An existing id is left as stored: a repeat registration still returns 200 with the
            // id but does not replace the earlier node info.
            if (!jobNodeProvider.exist(jobNodeInfo.id)) {
                jobNodeProvider.add(jobNodeInfo);
            }

            InstanceIdInfo instanceIdInfo = new InstanceIdInfo();
            instanceIdInfo.instance_id = jobNodeInfo.id;
            return Response.status(Response.Status.OK).entity(instanceIdInfo).build();
        }catch (Exception e){
            LOGGER.error("job node register error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    @DELETE
    @Path("{jobNodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deregister(@PathParam("jobNodeId")String jobNodeId){
        try{
            // Null or empty ids are rejected before any provider call.
            if (JobNodeInfo.isNullOrEmpty(jobNodeId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job node id is required.";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            // Existence is checked first, so an unknown id gets 404 instead of reaching get and
            // remove.
            if (!jobNodeProvider.exist(jobNodeId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job node not exist";
                return Response.status(Response.Status.NOT_FOUND).entity(errorInfo).build();
            }

            // The node is fetched only so the log shows what is being removed.
            JobNodeInfo jobNodeInfo = jobNodeProvider.get(jobNodeId);
            LOGGER.info("deregister job node: " + jobNodeInfo);

            jobNodeProvider.remove(jobNodeId);
            // Success carries no body, just status 200.
            return Response.status(Response.Status.OK).build();
        }catch (Exception e){
            LOGGER.error("job node deregister error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }

    @GET
    @Path("{jobNodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("jobNodeId")String jobNodeId){
        try{
            if (JobNodeInfo.isNullOrEmpty(jobNodeId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job node id is required.";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorInfo).build();
            }

            if (!jobNodeProvider.exist(jobNodeId)){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.error = "job node not exist";
                return Response.status(Response.Status.NOT_FOUND).entity(errorInfo).build();
            }

            // The node is written as JSON by the Jackson provider that the host registers.
            JobNodeInfo jobNodeInfo = jobNodeProvider.get(jobNodeId);
            return Response.status(Response.Status.OK).entity(jobNodeInfo).build();
        }catch (Exception e){
            LOGGER.error("job node get error", e);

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
            // The provider's list is returned whole, with no paging or limit.
            List<JobNodeInfo> jobNodeInfoList = jobNodeProvider.getAll();
            return Response.status(Response.Status.OK).entity(jobNodeInfoList).build();
        }catch (Exception e){
            LOGGER.error("job node get all error", e);

            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build();
        }
    }
}
