/*
 * Exposes job resource files under /resource_service. A multipart POST uploads a file for a job,
 * GET downloads it, GET md5 returns its checksum string, GET is_exist reports whether it is
 * present, and DELETE removes it. Each endpoint passes its parameters unchecked to its own
 * ResourceServiceImpl. Any thrown Exception becomes a 500 whose error field holds the exception
 * message.
 */
package jalvirex.restful.service;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.exception.JalvirexException;
import jalvirex.model.ErrorInfo;
import jalvirex.service.ResourceServiceImpl;

@Path("/resource_service")
public class ResourceServiceRESTfulImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceServiceRESTfulImpl.class);

    /**
     * Created along with each instance of this resource class, without a Factory.
     */
    private ResourceServiceImpl resourceService = new ResourceServiceImpl();

    public ResourceServiceRESTfulImpl() throws JalvirexException {
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response add(@FormDataParam("jobName") String jobName, @FormDataParam("file") InputStream fileInputStream,
            @FormDataParam("fileName") String fileName) {
        try {
            resourceService.upload(jobName, fileName, fileInputStream);
            // The body is the literal string "success" rather than empty, the same as in delete.
            return Response.status(200).entity("success").build();
        } catch (Exception e) {
            LOGGER.error("add file resource to server error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            // getMessage omits the exception class name, and the field is null for an exception
            // created without a message.
            errorInfo.error = e.getMessage();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response get(@QueryParam("jobName") String jobName, @QueryParam("resourceName") String resourceName) {
        try {
            InputStream inputStream = resourceService.download(jobName, resourceName);
            // The stream returned by download becomes the entity directly; an absent resource
            // produces an error only if download throws.
            return Response.ok(inputStream).build();
        } catch (Exception e) {
            LOGGER.error("get file resource from server error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.getMessage();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @Path("md5")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response getMD5(@QueryParam("jobName") String jobName, @QueryParam("resourceName") String resourceName) {
        try {
            String md5 = resourceService.getMD5(jobName, resourceName);
            // The checksum is returned as the raw string body.
            return Response.status(200).entity(md5).build();
        } catch (Exception e) {
            LOGGER.error("get md5 from server error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.getMessage();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @Path("is_exist")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response isExist(@QueryParam("jobName") String jobName, @QueryParam("resourceName") String resourceName) {
        try {
            boolean isexist = resourceService.isResourceExist(jobName, resourceName);
            // The entity is a boolean, so a missing resource gives 200 with false, not 404.
            return Response.status(200).entity(isexist).build();
        } catch (Exception e) {
            LOGGER.error("check resource exist on server error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.getMessage();
            return Response.status(500).entity(errorInfo).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response delete(@QueryParam("jobName") String jobName, @QueryParam("resourceName") String resourceName) {
        try {
            // No existence check is made here, so the service decides whether deleting an unknown
            // resource succeeds or fails.
            resourceService.delete(jobName, resourceName);
            return Response.status(200).entity("success").build();
        } catch (Exception e) {
            LOGGER.error("delete resource on server error.", e);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.error = e.getMessage();
            return Response.status(500).entity(errorInfo).build();
        }
    }

}
