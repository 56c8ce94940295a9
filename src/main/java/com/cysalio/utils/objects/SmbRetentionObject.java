/*
 * Builds a retention record from either Long or string fields. The Long constructor attaches the
 * logger last, since its setters never log. The string constructor attaches it first, because
 * string time parse failures log through it.
 */
package com.cysalio.utils.objects;

import org.apache.log4j.Logger;

public class SmbRetentionObject extends RetentionObject {
	private static Logger log = Logger.getLogger(SmbRetentionObject.class.getName());

	public SmbRetentionObject(Long creationTime, Long modTime, Long fileSize, String fileName, String filePath) {
		super();
		setCreationTime(creationTime);
		setModTime(modTime);
		setFileName(fileName);
		setFileSize(fileSize);
		setFilePath(filePath);
		setLog(log);
	}
	
	public SmbRetentionObject(String creationTime, String modTime, String fileSize, String fileName, String filePath) {
		super();
		setLog(log);
		setCreationTime(creationTime);
		setModTime(modTime);
		setFileName(fileName);
		setFileSize(fileSize);
		setFilePath(filePath);
	}
}
