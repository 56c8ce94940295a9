/*
 * Builds a retention record from string fields. The logger is attached first because the string
 * time setters log parse failures through it.
 */
package com.cysalio.utils.objects;

import org.apache.log4j.Logger;

public class MftRetentionObject extends RetentionObject {
	private static Logger log = Logger.getLogger(MftRetentionObject.class.getName());
	
	public MftRetentionObject(String creationTime, String modTime, String fileSize, String fileName, String filePath) {
		super();
		setLog(log);
		setCreationTime(creationTime);
		setModTime(modTime);
		setFileName(fileName);
		setFileSize(fileSize);
		setFilePath(filePath);
	}

}
