/*
 * Creates, reads, lists, updates and controls schedule plans on a remote service rooted at one
 * base URL. create POSTs the plan and returns the id the server assigns, while update PUTs the
 * whole plan to the base URL. pause, resume and trigger each PUT to a fixed action segment
 * followed by the plan id, and get and remove address the plan as a single path segment. Every
 * call checks for status 200, reads the result on success, and otherwise turns the ErrorInfo body
 * into a JalvirexException. The base URL is the only state, so the methods can be called in any
 * order.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.SchedulePlanningService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.restful.model.SchedulerIdInfo;

/**
 * Client for schedule plans. Each call accepts only 200 and otherwise throws a JalvirexException
 * whose code depends on the HTTP status.
 */
public class SchedulePlanningServiceClient implements SchedulePlanningService {
	
	/**
	 * Base URL that every plan request builds on. Only the constructor assigns it; each call
	 * builds its address from it without changing it.
	 */
	private String resourceUrlString;
	
	/**
	 * The URL is not checked here. A malformed value shows up only on a later call, when
	 * UriBuilder or ClientHelper is given it.
	 */
	public SchedulePlanningServiceClient(String resourceUrlString) { 
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public String create(SchedulePlanningInfo schedulePlanningInfo)
			throws JalvirexException {
		// The plan object goes to ClientHelper.post as the request body for the base URL. Its
		// fields are neither checked nor changed here.
		Response response = ClientHelper.post(resourceUrlString, schedulePlanningInfo);
		// An error body is read as ErrorInfo. When none is present, a placeholder with status
		// "error" and error "unknown" stands in, so toException has something to wrap.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// The error is mapped by status. For example, a 404 becomes RESOURCE_NOT_FOUND and a
			// 500 becomes INTERNAL_SERVER_ERROR; a 201 or 409 matches none of the checks and
			// becomes UNKNOWN_ERROR.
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
			// A successful create answers with a SchedulerIdInfo wrapper. Only its scheduler_id
			// field is returned, so the caller gets the new plan id as a plain string.
			SchedulerIdInfo id = response.readEntity(SchedulerIdInfo.class);
			return id.scheduler_id;
		}
	}

	@Override
	public SchedulePlanningInfo get(String schedulePlanningId)
			throws JalvirexException {
		// The id becomes one path segment, so plan p1 under base B is read from B/p1, the same
		// address remove sends DELETE to.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path(schedulePlanningId).toString());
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
			// The body is read straight into a SchedulePlanningInfo and returned without further
			// checks.
			SchedulePlanningInfo schedulerPlanningInfo = response.readEntity(SchedulePlanningInfo.class);
			return schedulerPlanningInfo;
		}	
	}

	@Override
	public List<SchedulePlanningInfo> getAll() throws JalvirexException {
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
			// The anonymous GenericType subclass keeps the ArrayList element type at runtime, so
			// each array element is read as a SchedulePlanningInfo.
			return response.readEntity(new GenericType<ArrayList<SchedulePlanningInfo>>(){});
		}
	}

	@Override
	public void update(SchedulePlanningInfo schedulePlanningInfo)
			throws JalvirexException {
		// Sends the whole plan to the base URL itself with no id in the path. Whatever identifies
		// the plan travels inside the body.
		Response response = ClientHelper.put(resourceUrlString, schedulePlanningInfo);
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// Uses the same status mapping as create: 404, 400 and 500 each get their own code,
			// and everything else becomes UNKNOWN_ERROR.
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
	public void pause(String schedulePlanningId) throws JalvirexException {
		// The action segment comes before the id, so pausing p1 under base B sends a PUT to
		// B/pause/p1. The id is also sent again as the request body.
		Response response = ClientHelper.put(UriBuilder.fromUri(resourceUrlString)
				.path("pause").path(schedulePlanningId).toString(), schedulePlanningId);
		// A 200 returns with no result and the body is not read. Any other status throws.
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
		}
	}

	@Override
	public void resume(String schedulePlanningId) throws JalvirexException {
		// Mirrors pause with the resume segment, so resuming p1 sends a PUT to B/resume/p1, again
		// with the id repeated as the body.
		Response response = ClientHelper.put(UriBuilder.fromUri(resourceUrlString)
				.path("resume").path(schedulePlanningId).toString(), schedulePlanningId);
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
		}
	}

	@Override
	public void remove(String schedulePlanningId) throws JalvirexException {
		// Sends a DELETE to B/p1. A 200 returns normally and the body is ignored.
		Response response = ClientHelper.delete(UriBuilder.fromUri(resourceUrlString).path(schedulePlanningId).toString());
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";	
			}
			// If the server answers 404 for a plan that no longer exists, a second remove of the
			// same id throws RESOURCE_NOT_FOUND instead of returning quietly.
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
	public void trigger(String schedulePlanningId) throws JalvirexException {
		// Same shape as pause and resume under the trigger segment, giving B/trigger/p1 with the
		// id as the body. The call returns as soon as the server answers 200.
		Response response = ClientHelper.put(UriBuilder.fromUri(resourceUrlString)
				.path("trigger").path(schedulePlanningId).toString(), schedulePlanningId);
		// Only 200 is accepted, so a server that answers 202 or 204 to this action still ends in
		// UNKNOWN_ERROR.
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
		}
	}
}
