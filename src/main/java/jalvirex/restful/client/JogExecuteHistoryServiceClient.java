/*
 * Reads job session history from a remote endpoint rooted at one base URL. It can fetch a single
 * session by id, the most recent N sessions, or every session. Each method sends a GET through
 * ClientHelper, checks the status, and then either reads the body as the result or builds an
 * exception from the error body. The only state the methods share is the base URL, so they can be
 * called in any order.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.JogExecuteHistoryService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobSessionInfo;

/**
 * Client for job session history over HTTP. Every method treats any status other than 200 as a
 * failure and throws a JalvirexException with a fixed code.
 */
public class JogExecuteHistoryServiceClient implements JogExecuteHistoryService {

	/**
	 * Base URL given to the constructor. Each call builds its request address from it with a fresh
	 * UriBuilder, so nothing in this class changes the field after construction.
	 */
	private String resourceUrlString;
	
	public JogExecuteHistoryServiceClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public JobSessionInfo get(String jobSessionId) throws JalvirexException {
		// The id is appended as one path segment, so id 42 under base B is requested as B/42.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path(jobSessionId).toString());
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			// An error body is read as ErrorInfo. If there is none, a placeholder with status
			// "error" and error "unknown" is made, so toException has something to wrap.
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// Only 404, 400 and 500 get their own codes. Any other status, such as 503 or even a
			// 204, falls through to UNKNOWN_ERROR.
			if  (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			else if  (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			else if  (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			else { 
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		} else {
			JobSessionInfo jobSession = response.readEntity(JobSessionInfo.class);
			return jobSession;
		}
	}

	@Override
	public List<JobSessionInfo> getTop(int topNums) throws JalvirexException {
		// The count is sent as the topNums query parameter, so 5 under base B becomes B?topNums=5.
		// The value is not checked here, so what a zero or negative count does is up to the
		// server.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString)
				.queryParam("topNums", topNums).build().toString());
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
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
		} else {
			// The anonymous GenericType subclass keeps the ArrayList element type at runtime, so
			// the body is read as JobSessionInfo elements rather than untyped objects.
			return response.readEntity(new GenericType<ArrayList<JobSessionInfo>>(){});
			
		}
	}

	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException {
		// Sends the base URL unchanged, with no path segment or query.
		Response response = ClientHelper.get(resourceUrlString);
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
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
		} else {
			return response.readEntity(new GenericType<ArrayList<JobSessionInfo>>(){});
			
		}
	}

}
