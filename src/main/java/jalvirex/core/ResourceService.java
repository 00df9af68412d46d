/*
 * Every operation addresses a file by job id plus file path: an existence check, an MD5 string,
 * upload from a caller-supplied InputStream, download returning a stream, and delete.
 */
package jalvirex.core;

import java.io.InputStream;

import jalvirex.exception.JalvirexException;

/**
 * 文件管理服务
 */
public interface ResourceService {
	
	boolean isResourceExist(String jobId, String filePath) throws JalvirexException;
	
	String getMD5(String jobId, String filePath) throws JalvirexException;
	
	void upload(String jobId, String filePath, InputStream stream) throws JalvirexException;
	
	InputStream download(String jobId, String filePath) throws JalvirexException;
	
	void delete(String jobId, String filePath) throws JalvirexException;
	
}
