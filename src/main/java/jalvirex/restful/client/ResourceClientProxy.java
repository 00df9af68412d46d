/*
 * Wraps ResourceServiceClient with local file handling. upload streams a local file to the
 * service, download writes the service's stream to a file, and getMd5 passes straight through. A
 * JalvirexException from the client is rethrown unchanged so its code survives, while any other
 * failure is wrapped with a message naming the file or resource.
 */
package jalvirex.restful.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import jalvirex.exception.JalvirexException;

/**
 * Moves resource files between local paths and the resource service, through ResourceServiceClient.
 */
public class ResourceClientProxy {

	/**
	 * Created once in the constructor and shared by every call on this proxy.
	 */
	private ResourceServiceClient client;

	public ResourceClientProxy(String resourceUrl) {
		this.client = new ResourceServiceClient(resourceUrl);
	}

	public void upload(String jobName, String fileName, String localFilePath) throws JalvirexException {
		// The file stream is closed after client.upload returns or throws; a missing local file
		// ends up in the generic catch.
		try (InputStream inputStream = new FileInputStream(localFilePath)) {
			client.upload(jobName, fileName, inputStream);
		} catch (JalvirexException e) {
			throw e;
		} catch (Exception e) {
			throw new JalvirexException("upload '" + localFilePath + "' failed.", e);
		}
	}

	public String getMd5(String jobName, String resourceName) throws JalvirexException {
		return client.getMD5(jobName, resourceName);
	}

	/**
	 * Writes the resource to localFilePath, replacing any file there.
	 */
	public void download(String jobName, String resourceName, String localFilePath) throws JalvirexException {
		try (InputStream inputStream = client.download(jobName, resourceName)) {
			// copyInputStreamToFile creates missing parent folders of the target before writing.
			FileUtils.copyInputStreamToFile(inputStream, new File(localFilePath));
		} catch (JalvirexException e) {
			throw e;
		} catch (Exception e) {
			throw new JalvirexException("download '" + resourceName + "' failed.", e);
		}
	}
}
