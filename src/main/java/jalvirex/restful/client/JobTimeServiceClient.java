/*
 * Keeps named times on a remote service: add and update send a key and a Calendar, get and getAll
 * read JobTimeInfo records, and remove deletes by key. For add and update, the key and time travel
 * as query parameters, with the time turned into a string by DateTimeUtil.toTimeString. get and
 * remove instead put the key into the path. Each call is one ClientHelper request against the base
 * URL given to the constructor. Any status other than 200 becomes a JalvirexException whose code
 * follows the status and whose cause comes from the ErrorInfo body.
 */
package jalvirex.restful.client;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import jalvirex.core.JobTimeService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.ErrorInfo;
import jalvirex.model.JobTimeInfo;
import jalvirex.util.DateTimeUtil;

public class JobTimeServiceClient implements JobTimeService {

	/**
	 * Base URL of the time collection, assigned only in the constructor. Query parameters or a key
	 * segment are added to it per call.
	 */
	private String resourceUrlString;

	public JobTimeServiceClient(String resourceUrlString) {
		this.resourceUrlString = resourceUrlString;
	}

	@Override
	public void add(String key, Calendar time) throws JalvirexException {

		// The request body is null, so the key and time travel only in the query string, as
		// base?key=k1&time= followed by the string from toTimeString.
		Response response = ClientHelper
				.post(UriBuilder.fromUri(resourceUrlString).queryParam("key", key)
						.queryParam("time", DateTimeUtil.toTimeString(time)).build().toString(), null);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			ErrorInfo error = response.readEntity(ErrorInfo.class);
			// When the error body reads as null, a default ErrorInfo with status "error" and error
			// "unknown" is built, so a cause is always available.
			if (error == null) {
				error = new ErrorInfo();
				error.status = "error";
				error.error = "unknown";
			}
			// The status selects the code: 404 gives RESOURCE_NOT_FOUND, 400 gives
			// REQUEST_PARAMS_INVALID and 500 gives INTERNAL_SERVER_ERROR. Anything else that is
			// not 200 gives UNKNOWN_ERROR.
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
	public JobTimeInfo get(String key) throws JalvirexException {
		// Unlike add, the key goes into the path here, so get("k1") requests base/k1. On 200 the
		// body is read as that key's JobTimeInfo.
		Response response = ClientHelper.get(UriBuilder.fromUri(resourceUrlString).path(key).toString());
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
		JobTimeInfo jobTimeInfo = response.readEntity(JobTimeInfo.class);
		return jobTimeInfo;
	}

	@Override
	public List<JobTimeInfo> getAll() throws JalvirexException {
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
		// The type token keeps the element type, so the JSON array is read as a list of
		// JobTimeInfo.
		List<JobTimeInfo> jobTimeList = response.readEntity(new GenericType<ArrayList<JobTimeInfo>>() {
		});
		return jobTimeList;
	}

	@Override
	public void update(String key, Calendar time) throws JalvirexException {
		// Uses the same key and time query string as add, but with PUT. The Calendar is also sent
		// as the JSON body, so the time reaches the server both as a formatted string and as a
		// serialized object.
		Response response = ClientHelper
				.put(UriBuilder.fromUri(resourceUrlString).queryParam("key", key)
						.queryParam("time", DateTimeUtil.toTimeString(time)).build().toString(), time);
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
	public void remove(String key) throws JalvirexException {
		// DELETEs base/{key}, the same path that get reads from.
		Response response = ClientHelper.delete(UriBuilder.fromUri(resourceUrlString).path(key).toString());

		// On 200 the method returns without reading a body. Every other status throws with the
		// code chosen as in the other methods.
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
}
