/*
 * Stores job resources as files under a configured root, laid out as root/jobName/resourceName.
 * Each public method checks its names, builds the path from the root read from Config on every
 * call, and passes it through toResourceFile, which rejects a path that normalizes to the root
 * itself or to anywhere outside it. Upload writes a stream to that path, replacing any existing
 * file; download opens the file and hands the stream to the caller; getMD5 and isResourceExist
 * inspect it; delete removes a file or a job directory recursively. Exceptions raised while doing
 * the work, including a rejected path, reach the caller wrapped in a JalvirexException with code
 * OTHER_ERROR.
 */
package jalvirex.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.ResourceService;
import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.util.Config;
import jalvirex.util.MD5Helper;

public class ResourceServiceImpl implements ResourceService
{
	/**
	 * LOG
	 */
	private static final Logger	LOGGER	= LoggerFactory.getLogger(ResourceServiceImpl.class);
	
	@Override
	public boolean isResourceExist(String jobName, String resourceName) throws JalvirexException
	{
		// Empty names are refused along with null: an empty resourceName would make the path point
		// at the job directory instead of a file.
		if (jobName == null || jobName.equals(""))
		{
			throw new IllegalArgumentException("jobName can not be null.");
		}
		
		if (resourceName == null || resourceName.equals(""))
		{
			throw new IllegalArgumentException("resourceName can not be null.");
		}
		
		boolean ret = true;
		try
		{
			String resourceRootPath = Config.getInstance().getResourceRootPath();
			
			String sourceFile = resourceRootPath + File.separator + jobName + File.separator + resourceName;
			
			// A path outside the root throws here, and that exception is wrapped below, so a bad
			// name reports an error rather than returning false.
			File file = toResourceFile(resourceRootPath, sourceFile);
			if (!file.exists())
			{
				ret = false;
			}
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
		}
		
		return ret;
		
	}
	
	@Override
	public String getMD5(String jobName, String resourceName) throws JalvirexException
	{
		if (jobName == null || jobName.equals(""))
		{
			throw new IllegalArgumentException("jobName can not be null.");
		}
		
		if (resourceName == null || resourceName.equals(""))
		{
			throw new IllegalArgumentException("resourceName can not be null.");
		}
		
		String md5 = "";
		try
		{
			String resourceRootPath = Config.getInstance().getResourceRootPath();
			
			String sourceFile = resourceRootPath + File.separator + jobName + File.separator + resourceName;
			
			File file = toResourceFile(resourceRootPath, sourceFile);
			md5 = MD5Helper.getMD5(file);
			
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
		}
		
		return md5;
		
	}
	
	@Override
	public void upload(String jobName, String resourceName, InputStream resourceStream) throws JalvirexException
	{
		if (jobName == null || jobName.equals(""))
		{
			throw new IllegalArgumentException("jobName can not be null.");
		}
		
		if (resourceName == null || resourceName.equals(""))
		{
			throw new IllegalArgumentException("resourceName can not be null.");
		}
		
		if (resourceStream == null)
		{
			throw new IllegalArgumentException("resourceStream can not be null.");
		}
		
		try
		{
			String resourceRootPath = Config.getInstance().getResourceRootPath();
			
			String destLocation = resourceRootPath + File.separator + jobName + File.separator + resourceName;
			
			// Called only for its check, so the path is validated before writeToFile touches the
			// disk; the returned File is not needed.
			toResourceFile(resourceRootPath, destLocation);
			
			writeToFile(resourceStream, destLocation);
			
			LOGGER.info("uploaded a resource for job: " + jobName + ", resource: " + resourceName + ", dest location: " + destLocation);
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
		}
	}
	
	private File toResourceFile(String resourceRootPath, String path)
	{
		// Both sides are made absolute and normalized before comparing, so a relative root and any
		// '.' or '..' segments in the names are compared on the same footing.
		Path base = new File(resourceRootPath + File.separator).getAbsoluteFile().toPath().normalize();
		File file = new File(path);
		Path target = file.getAbsoluteFile().toPath().normalize();
		// Example: root "/data/res" and path "/data/res/job/../../etc/x" normalize to
		// "/data/etc/x", which does not start with "/data/res" and is rejected. Path.startsWith
		// compares whole name elements, so "/data/res2" is not counted as inside "/data/res". A
		// path equal to the root, as an empty job name gives in delete, is rejected as well.
		if (!target.startsWith(base) || target.equals(base))
		{
			throw new IllegalArgumentException("resource path is outside the resource root: " + path);
		}
		// The File keeps the path as passed in; only the check uses the normalized form.
		return file;
	}
	
	private void writeToFile(InputStream resourceStream, String destFilePath) throws Exception
	{
		if (resourceStream == null)
		{
			throw new IllegalArgumentException("resourceStream can not be null.");
		}
		
		if (destFilePath == null || destFilePath.equals(""))
		{
			throw new IllegalArgumentException("destFilePath can not be null.");
		}
		
		File file = new File(destFilePath);
		// An existing file is deleted and created again, so an upload replaces a resource instead
		// of adding to it.
		if (file.exists())
		{
			file.delete();
		}
		// Missing parent directories, such as the job's directory on its first upload, are created
		// first.
		if (!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}
		file.createNewFile();
		
		OutputStream outputStream = new FileOutputStream(file);
		
		// Copies in 1024-byte chunks until read returns -1; the input stream is not closed here
		// and stays with the caller.
		byte[] buffer = new byte[1024];
		int count = 0;
		try
		{
			while ((count = resourceStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}
			outputStream.flush();
		}
		finally
		{
			// Closing in finally releases the file even when reading or writing fails part way.
			outputStream.close();
		}
	}
	
	@Override
	public InputStream download(String jobName, String resourceName) throws JalvirexException
	{
		if (jobName == null || jobName.equals(""))
		{
			throw new IllegalArgumentException("jobName can not be null.");
		}
		
		if (resourceName == null || resourceName.equals(""))
		{
			throw new IllegalArgumentException("resourceName can not be null.");
		}
		
		try
		{
			String resourceRootPath = Config.getInstance().getResourceRootPath();
			String sourceFile = resourceRootPath + File.separator + jobName + File.separator + resourceName;
			
			File file = toResourceFile(resourceRootPath, sourceFile);
			
			// The open stream is returned without being closed; the caller owns it and must close
			// it.
			FileInputStream fileInputStream = new FileInputStream(file);
			
			LOGGER.info("download a resource for job: " + jobName + ", resource: " + resourceName + ", src location: "
					+ sourceFile);
			
			return fileInputStream;
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
		}
	}
	
	@Override
	public void delete(String jobName, String resourceName) throws JalvirexException
	{
		// Unlike the other methods, an empty jobName raises JalvirexException, not
		// IllegalArgumentException. An empty resourceName deletes the whole job directory.
		if (StringUtils.isEmpty(jobName))
		{
			throw new JalvirexException("jobName can not null or empty.");
		}
		
		String resourceRootPath = Config.getInstance().getResourceRootPath();
		String jobDir = resourceRootPath + File.separator + jobName;
		
		try
		{
			File file;
			
			// Both branches go through toResourceFile, so a job name that normalizes outside the
			// root is refused before anything is deleted.
			if (StringUtils.isEmpty(resourceName))
			{
				file = toResourceFile(resourceRootPath, jobDir);
			}
			else
			{
				file = toResourceFile(resourceRootPath, jobDir + File.separator + resourceName);
			}
			
			cascadeDelete(file);
		}
		catch (Exception e)
		{
			throw new JalvirexException(JalvirexExceptionCode.OTHER_ERROR, e);
		}
		
	}
	
	private void cascadeDelete(File file)
	{
		// Children are removed before their directory, because File.delete removes a directory
		// only when it is empty.
		if (file.isDirectory())
		{
			for (File f : file.listFiles())
			{
				cascadeDelete(f);
			}
		}
		file.delete();
		
		LOGGER.info("delete file or directory, path:" + file.getAbsolutePath());
	}
	
}
