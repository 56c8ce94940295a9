package com.cysalio.utils;

import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * MFT Retention Grabber to retrieve the storage data of the MFT.
 * 
 * One instance is kept per drive letter.
 * 
 * @see RetentionGrabberUtil
 */
public class MftRetentionGrabberUtil extends RetentionGrabberUtil {
	/**
	 * One instance per driveLetter string, cached in a static unsynchronised map; later calls with
	 * the same key return the cached instance.
	 */
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(MftRetentionGrabberUtil.class.getName());
	/** Last created instance */
	private static MftRetentionGrabberUtil instance = null;
	/** Type and Drive Letter */
	private String hmftpipename = "elnoto_hmft";
	/** Instance Map */
	public static Map<String, MftRetentionGrabberUtil> instanceMap = new HashMap<String, MftRetentionGrabberUtil>();
	
	/**
	 * Basic Constructor
	 * 
	 * @param driveLetter The case of the execution, currently only one execution per drive letter
	 */
	private MftRetentionGrabberUtil(final String driveLetter) {
		super();
		try {
			setHmftPath("hmft");
			// The colon is stripped, so "C:" becomes "elnoto_hmft_C.txt", relative to the working
			// directory.
			hmftpipename = hmftpipename + "_" + driveLetter.replace(":", "") +".txt";
			// A leftover file is deleted so that only this run's output is read.
			if(new File(hmftpipename).exists()){
				log.warn("File Exists! Lets delete it first to get new data!");
					new File(hmftpipename).delete();
			}
			setHmftpipe(hmftpipename);
		} catch (final FileNotFoundException e) {
			log.error("Exception in MftRetentionGrabberUtilInstance", e);
		}
	}

	public static MftRetentionGrabberUtil getInstance(final String driveLetter){
		log.info("drive letter string for MftRetentionGrabberUtil contructor: "+ driveLetter);
		// The key is the raw string. "C:" and "C" create separate instances that share one pipe
		// file name.
		if(instanceMap.containsKey(driveLetter)) return instanceMap.get(driveLetter);
		else {
			instance = new MftRetentionGrabberUtil(driveLetter);
			instanceMap.put(driveLetter, instance);
			return instance;
		}

	}
}
