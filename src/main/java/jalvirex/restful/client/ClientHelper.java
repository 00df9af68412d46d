package jalvirex.restful.client;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.InputStream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;

import jalvirex.exception.JalvirexException;

/**
 * Thin wrappers over the JAX-RS client. Every call goes through one shared Client with Jackson
 * registered for JSON bodies. It returns the Response without checking its status, so the caller
 * handles status and reads the entity.
 */
public class ClientHelper {

	// MultiPartFeature must be registered, or there is no body writer for FormDataMultiPart.
	private static final Client CLIENT = ClientBuilder.newClient().register(JacksonJsonProvider.class).register(MultiPartFeature.class);

	public static Response post(String resourceUrlString, Object obj) throws JalvirexException {
		// Any failure while building or sending the request, such as a connection error, is
		// rethrown as JalvirexException with the cause kept. HTTP error statuses do not throw here.
		try {
			WebTarget target = CLIENT.target(resourceUrlString);
			Response response = target.request().buildPost(Entity.entity(obj, MediaType.APPLICATION_JSON)).invoke();
			return response;
		} catch (Exception e) {
			throw new JalvirexException("post error.", e);
		}
	}

	public static Response delete(String resourceUrlString) throws JalvirexException {
		try {
			WebTarget target = CLIENT.target(resourceUrlString);

			Response response = target.request().delete();
			return response;
		} catch (Exception e) {
			throw new JalvirexException("post error.", e);
		}
	}

	public static Response put(String resourceUrlString, Object obj) throws JalvirexException {
		try {
			WebTarget target = CLIENT.target(resourceUrlString);

			Response response = target.request().buildPut(Entity.entity(obj, MediaType.APPLICATION_JSON)).invoke();
			return response;
		} catch (Exception e) {
			throw new JalvirexException("post error.", e);
		}
	}

	public static Response get(String resourceUrlString) throws JalvirexException {
		try {
			WebTarget target = CLIENT.target(resourceUrlString);
			Response response = target.request().get();
			return response;
		} catch (Exception e) {
			throw new JalvirexException("post error.", e);
		}
	}

	/**
	 * Sends a multipart form POST with text fields jobName and fileName and the stream as a part
	 * named "file".
	 */
	public static Response postFile(String resourceUrlString, String jobName, String fileName, InputStream inputstream)
			throws JalvirexException {
		// The multipart is closed once the request has been sent.
		try (final FormDataMultiPart multipart = new FormDataMultiPart()) {
			WebTarget target = CLIENT.target(resourceUrlString);
			multipart.field("jobName", jobName);
			multipart.field("fileName", fileName);
			final StreamDataBodyPart streamDataBodyPart = new StreamDataBodyPart("file", inputstream);
			multipart.bodyPart(streamDataBodyPart);
			// The content type is taken from the multipart object so the header matches the
			// form-data encoding.
			Response response = target.request().buildPost(Entity.entity(multipart, multipart.getMediaType())).invoke();
			return response;
		} catch (Exception e) {
			throw new JalvirexException("post error.", e);
		}
	}

}
