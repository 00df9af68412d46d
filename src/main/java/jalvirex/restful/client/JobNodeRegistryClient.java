/*
 * Talks to a remote job-node registry over HTTP, turning each registry operation into one
 * ClientHelper request against a base URL fixed at construction. register POSTs the node as JSON
 * and returns the id read from the reply. deregister and get address a single node by appending
 * its id as a path segment to the base URL, while getAll reads a JSON array from the base URL
 * itself. All four methods share one error path: a non-200 reply has its body read as ErrorInfo
 * and is rethrown as a JalvirexException whose code follows the HTTP status.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.JobNodeRegistry;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobNodeInfo;
import jalvirex.restful.model.InstanceIdInfo;

/**
 * Registry client over REST. Only 200 OK counts as success. Any other status, including other 2xx
 * codes, becomes a JalvirexException.
 */
public class JobNodeRegistryClient implements JobNodeRegistry {

	/**
	 * Base URL of the registry collection, assigned only in the constructor. register and getAll
	 * use it as is, and it is the parent path for per-node requests.
	 */
	private String resourceUrlString;

	public JobNodeRegistryClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public String register(JobNodeInfo jobNode) throws JalvirexException {
		// Transport failures already come back from ClientHelper as JalvirexException, so the
		// status check below only sees replies that actually arrived.
		Response response = ClientHelper.post(resourceUrlString, jobNode);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			// When the error body reads as null, a default ErrorInfo with status "error" and error
			// "unknown" is built, so the cause passed to JalvirexException always comes from an
			// ErrorInfo.
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// The status picks the exception code: 404 gives RESOURCE_NOT_FOUND, 400 gives
			// REQUEST_PARAMS_INVALID and 500 gives INTERNAL_SERVER_ERROR. Any other non-200
			// status, for example 201 or 503, falls through to UNKNOWN_ERROR.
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
		// Reached only on 200. The body is read as InstanceIdInfo, and its instance_id is the id
		// the server gave the newly registered node.
		InstanceIdInfo info = response.readEntity(InstanceIdInfo.class);
		return info.instance_id;
	}

	@Override
	public void deregister(String jobNodeId) throws JalvirexException {
		// Targets base/{jobNodeId}, so with jobNodeId "n1" the DELETE goes to the base URL
		// followed by the segment "n1". Success returns nothing, so a 200 status is the only
		// confirmation.
		Response response = ClientHelper
				.delete(UriBuilder.fromUri(resourceUrlString).path(jobNodeId).toString());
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
	public JobNodeInfo get(String jobNodeId) throws JalvirexException {
		// Uses the same per-node path as deregister, fetched with GET and, on 200, read back into
		// a JobNodeInfo.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path(jobNodeId).toString());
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
		JobNodeInfo jobNodeInfo = response.readEntity(JobNodeInfo.class);
		return jobNodeInfo;
	}

	@Override
	public List<JobNodeInfo> getAll() throws JalvirexException {
		Response response = ClientHelper.get(resourceUrlString);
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
		// The anonymous GenericType subclass keeps the ArrayList<JobNodeInfo> element type at
		// runtime, so each JSON array element is read into a JobNodeInfo.
		List<JobNodeInfo> jobNodeList = response.readEntity(new GenericType<ArrayList<JobNodeInfo>>() {
		});
		return jobNodeList;
	}
}
