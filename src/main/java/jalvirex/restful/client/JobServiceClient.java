/*
 * Client for a remote job service: run submits a job without getting an id back, cancel stops one,
 * get and getAll read job sessions, and clean removes a job by id. Each method makes one
 * ClientHelper request relative to a base URL fixed at construction, then checks for a 200 status
 * before reading any result. Any other status becomes a JalvirexException. The body is read as
 * ErrorInfo, a default one with status "error" and error "unknown" is used when it reads as null,
 * and the status selects the exception code.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.JobService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;

public class JobServiceClient implements JobService {

	/**
	 * Base URL of the job collection, assigned only in the constructor. run and getAll use it
	 * directly, while cancel, get and clean build per-job paths under it.
	 */
	private String resourceUrlString;

	public JobServiceClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public void run(JobInfo jobInfo) throws JalvirexException {
		// POSTs the JobInfo as JSON. Unlike the scheduler's run, no success body is read, so a 200
		// status is the only sign that the job was accepted.
		Response response = ClientHelper.post(resourceUrlString, jobInfo);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// 404, 400 and 500 map to RESOURCE_NOT_FOUND, REQUEST_PARAMS_INVALID and
			// INTERNAL_SERVER_ERROR. Every other non-200 status, for example 409, maps to
			// UNKNOWN_ERROR.
			if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			} else if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			} else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			} else {
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}
	}

	@Override
	public void cancel(String jobId) throws JalvirexException {
		// Sends a PUT to base/cancel/{jobId} with the job id repeated as the JSON body, so the id
		// reaches the server in both the path and the body.
		Response response = ClientHelper
				.put(UriBuilder.fromUri(resourceUrlString).path("cancel").path(jobId).build().toString(), jobId);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			} else if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			} else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			} else {
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}
	}

	@Override
	public JobSessionInfo get(String jobId) throws JalvirexException {
		// GETs base/{jobId}, the same path that clean sends DELETE to. On 200 the body is read as
		// that job's JobSessionInfo.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path(jobId).toString());
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			} else if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			} else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			} else {
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}
		JobSessionInfo jobSession = response.readEntity(JobSessionInfo.class);
		return jobSession;
	}

	@Override
	public List<JobSessionInfo> getAll() throws JalvirexException {
		Response response = ClientHelper.get(resourceUrlString);

		// A failed listing throws before any body is read as a list, so callers never receive a
		// partial or empty list for an error status.
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			} else if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			} else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			} else {
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}

		// The anonymous GenericType subclass keeps ArrayList<JobSessionInfo> at runtime, so the
		// JSON array elements are read as JobSessionInfo.
		List<JobSessionInfo> jobSessionList = response.readEntity(new GenericType<ArrayList<JobSessionInfo>>() {
		});
		return jobSessionList;
	}

	@Override
	public void clean(String jobId) throws JalvirexException {

		// clean sends DELETE to base/{jobId}, while cancel uses PUT on base/cancel/{jobId}. The
		// two methods therefore reach different server paths for the same id.
		Response response = ClientHelper.delete(UriBuilder.fromUri(resourceUrlString).path(jobId).toString());
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// Like run and cancel, clean returns nothing, so this status check is its only
			// outcome: it either returns normally or throws.
			if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.RESOURCE_NOT_FOUND, error.toException());
			} else if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.REQUEST_PARAMS_INVALID, error.toException());
			} else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				throw new JalvirexException(JalvirexExceptionCode.INTERNAL_SERVER_ERROR, error.toException());
			} else {
				throw new JalvirexException(JalvirexExceptionCode.UNKNOWN_ERROR, error.toException());
			}
		}
	}
}
