/*
 * Drives a remote job scheduler over HTTP: run submits a job and returns the id the server
 * assigns, cancel asks the server to stop a job, and get and getAll read job sessions. Each call
 * is one ClientHelper request against a base URL set once at construction, and nothing is kept
 * between calls. Every response other than 200 becomes a JalvirexException coded by its status.
 * Its cause is the server's ErrorInfo body, or a default ErrorInfo when that body reads as null.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.JobSchedulerService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobInfo;
import jalvirex.model.JobSessionInfo;
import jalvirex.restful.model.JobIdInfo;

public class JobSchedulerServiceClient implements JobSchedulerService {

	/**
	 * Base URL of the scheduler's job collection, assigned only in the constructor. run and getAll
	 * use it directly, and the other methods append path segments to it.
	 */
	private String resourceUrlString;

	public JobSchedulerServiceClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public String run(JobInfo jobInfo) throws JalvirexException {
		// Submits the JobInfo as the JSON POST body to the base URL.
		Response response = ClientHelper.post(resourceUrlString, jobInfo);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			// A null error body is replaced by an ErrorInfo with status "error" and error
			// "unknown", so a cause can still be built.
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// Only 404, 400 and 500 get their own codes. A 2xx other than 200, such as 204, still
			// ends up as UNKNOWN_ERROR here.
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

		// On 200 the reply is read as JobIdInfo, and only its job_id is returned to the caller.
		JobIdInfo jobIdInfo = response.readEntity(JobIdInfo.class);
		return jobIdInfo.job_id;
	}

	@Override
	public void cancel(String jobId) throws JalvirexException {
		// Builds base/cancel/{jobId} and sends a PUT whose JSON body is the job id itself. With
		// jobId "j7", the path ends in "cancel/j7".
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
		// GETs base/{jobId}. On 200 the body is read as the JobSessionInfo for that job.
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

		// Same status-to-code mapping as the other methods. An error here means the whole list
		// failed, not a single session.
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

		// The type token keeps the element type, so the JSON array is read as a list of
		// JobSessionInfo.
		List<JobSessionInfo> jobSessionList = response.readEntity(new GenericType<ArrayList<JobSessionInfo>>() {
		});
		return jobSessionList;
	}
}
