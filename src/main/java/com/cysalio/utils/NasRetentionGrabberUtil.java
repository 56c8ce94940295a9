package com.cysalio.utils;

import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * NAS Retention Grabber to retrieve the storage data of a NAS share.
 * 
 * One instance is kept per drive letter.
 * 
 * @see RetentionGrabberUtil
 */
public class NasRetentionGrabberUtil extends RetentionGrabberUtil {
	/**
	 * One instance per driveLetter string, cached in a static unsynchronised map; later calls with
	 * the same key return the cached instance.
	 */
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NasRetentionGrabberUtil.class.getName());
	/** Last created instance */
	private static NasRetentionGrabberUtil instance = null;
	/** Type and Drive Letter */
	private String hmftpipename = "elnoto_nas";
	/** Instance Map */
	public static Map<String, NasRetentionGrabberUtil> instanceMap = new HashMap<String, NasRetentionGrabberUtil>();
	
	/**
	 * Basic Constructor
	 * 
	 * @param driveLetter The case of the execution, currently only one execution per drive letter
	 */
	private NasRetentionGrabberUtil(final String driveLetter) {
		super();
		try {
			setHmftPath("hnas");
			// Backslashes are stripped, so "\\server\share" becomes "elnoto_nas_servershare.txt",
			// relative to the working directory.
			hmftpipename = hmftpipename + "_" + driveLetter.replace("\\", "") +".txt";
			// A leftover file is deleted so that only this run's output is read.
			if(new File(hmftpipename).exists()){
				log.warn("File Exists! Lets delete it first to get new data!");
					new File(hmftpipename).delete();
			}
			setHmftpipe(hmftpipename);
		} catch (final FileNotFoundException e) {
			log.error("Exception in NasRetentionGrabberUtil", e);
		}
	}

	public static NasRetentionGrabberUtil getInstance(final String driveLetter){
		log.info("drive letter string for NasRetentionGrabberUtil contructor: "+ driveLetter);
		// The key is the raw string, so two spellings of one share create separate instances that
		// share one pipe file name.
		if(instanceMap.containsKey(driveLetter)) return instanceMap.get(driveLetter);
		else {
			instance = new NasRetentionGrabberUtil(driveLetter);
			instanceMap.put(driveLetter, instance);
			return instance;
		}

	}
}
