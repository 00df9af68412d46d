/*
 * Manages named resource files that belong to a job on a remote service. It can upload a stream,
 * download one, fetch its MD5 text, check whether it exists, and delete it. Every call except
 * upload carries the job and resource names as the jobName and resourceName query parameters.
 * Upload instead hands both names and the stream to ClientHelper.postFile. Only status 200 counts
 * as success; any other status reads an ErrorInfo body and becomes a JalvirexException whose code
 * is picked from the status. The class holds no state apart from the base URL.
 */
package jalvirex.restful.client;

import java.io.InputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.ResourceService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;

public class ResourceServiceClient implements ResourceService {

	/**
	 * Base URL for every resource request. Only the constructor assigns it; each call builds its
	 * address from it without changing it.
	 */
	private String resourceUrlString;
	
	/**
	 * The URL is not checked here. A malformed value shows up only when a later call passes it to
	 * UriBuilder or ClientHelper.
	 */
	public ResourceServiceClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public void upload(String jobName, String fileName, InputStream inputStream) throws JalvirexException {
		// Both names and the stream go to ClientHelper.postFile as given. This method neither
		// reads nor closes the stream itself.
		Response response = ClientHelper.postFile(resourceUrlString, jobName, fileName, inputStream);
		// A 200 ends the call with no result, and the body is not read.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// The error is mapped by status. For example, a 400 becomes REQUEST_PARAMS_INVALID,
			// while a 409 or 503 matches none of the three checks and becomes UNKNOWN_ERROR.
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}
	}

	@Override
	public InputStream download(String jobName, String resourceName)
			throws JalvirexException {
		// Job a and resource b under base B become B?jobName=a&resourceName=b. delete uses this
		// same address with a different HTTP method.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString)
				.queryParam("jobName", jobName).queryParam("resourceName", resourceName).toString());
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				// The stream is returned still open. The caller owns it and should close it once
				// it has been read.
				InputStream inputStream = response.readEntity(InputStream.class);
				return inputStream;	
			} catch (Exception e) { 
				// A failure while getting the stream is wrapped as OTHER_ERROR, a code the status
				// mapping below never produces.
				throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
			}				
		} else {
			// Here the success branch comes first, unlike in upload, but statuses other than 200
			// map to codes in the same way.
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}			
		}
	}

	@Override
	public String getMD5(String jobName, String resourceName) throws JalvirexException {
		// A fixed md5 segment comes before the query, giving B/md5?jobName=a&resourceName=b. The
		// checksum is returned as the raw body text, with no parsing or trimming.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path("md5")
				.queryParam("jobName", jobName).queryParam("resourceName", resourceName).toString());
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			String md5 = response.readEntity(String.class);
			return md5;	
		} else {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}			
		}
	}

	@Override
	public boolean isResourceExist(String jobName, String resourceName) throws JalvirexException  {
		// Same address shape as getMD5 but under the is_exist segment, so the call goes to
		// B/is_exist?jobName=a&resourceName=b.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path("is_exist")
				.queryParam("jobName", jobName).queryParam("resourceName", resourceName).toString());
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			// The Boolean entity is unboxed into a primitive. A body read as null would therefore
			// raise a NullPointerException rather than a JalvirexException.
			boolean isexist = response.readEntity(Boolean.class);
			return isexist;	
		} else {
			// A 404 here throws RESOURCE_NOT_FOUND instead of returning false. False is returned
			// only when the server answers 200 with that value.
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}			
		}
	}

	@Override
	public void delete(String jobName, String resourceName) throws JalvirexException {
		Response response = ClientHelper.delete(UriBuilder.fromUri(resourceUrlString)
				.queryParam("jobName", jobName).queryParam("resourceName", resourceName).toString());
		// The empty branch is the success path: a 200 returns without reading the body.
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
		} else {			
			// Any status other than 200, including 204, reaches this mapping, so a delete the
			// server reports that way still throws.
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}			
		}
	}
	
}
