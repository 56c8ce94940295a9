/*
 * Holds string constants naming RA-specific configuration keys, added to those inherited from
 * ConfigKeys. DEPRECATED_RA_CONFIG lists old key strings, and several live constants now hold
 * renamed values. For example, STORSTAC_SUCCESS_DEBUG holds "STORSTAC_SUCCESS_DEBUG2" and
 * GENETEC_CAM_QUERY holds "GENETEC_CAM_QUERY4", while the array still lists the unsuffixed
 * strings. Code must use the constants, not their names, as the stored key.
 */
package com.elnoto.config;

import com.elnoto.libraries.config.ConfigKeys;

public class RaConfigKeys extends ConfigKeys {
	
	//The list of deprecated RA specific config keys
	public final static String[] DEPRECATED_RA_CONFIG = {
		"STORSTAC_SUCCESS_DEBUG",
		"GENETEC_CAM_QUERY", 
		"GENETEC_CAM_QUERY2", 
		"GENETEC_CAM_QUERY3", 
		"RETENTION_EXCEPTION_STORAGE"
	};
	
	/**
	 * The value carries a "2" suffix, so it differs from the deprecated "STORSTAC_SUCCESS_DEBUG"
	 * entry in the array above.
	 */
	public final static String STORSTAC_SUCCESS_DEBUG = "STORSTAC_SUCCESS_DEBUG2";
	public final static String HISTOGRAM_DEBUG_LOGGER = "HISTOGRAM_DEBUG_LOGGER";
	public final static String HMFT_DEBUG_LOGGER = "HMFT_DEBUG_LOGGER";
	public final static String VMS_HIST_DEBUG_LOGGER = "VMS_HIST_DEBUG_LOGGER";
	public final static String DMSCONFIG_FILE_LOC = "DMSCONFIG_FILE_LOC";
	
	public final static String VMS_DB_LOGIN = "VMS_DB_LOGIN";
	/**
	 * The constant's name and its stored value differ: the key string is "VMS_DB_PASS".
	 */
	public final static String VMS_DB_ENCR_PASS = "VMS_DB_PASS";
	public final static String VMS_DB_IPADDRESS = "VMS_DB_IPADDRESS";
	public final static String VMS_DB_PORT = "VMS_DB_PORT";
	public final static String GENETEC_ARCHIVER_DB_NAME = "GENETEC_ARCHIVER_DB_NAME";
	/**
	 * The value is the fourth variant; the earlier three appear in the deprecated list.
	 */
	public final static String GENETEC_CAM_QUERY = "GENETEC_CAM_QUERY4";
	public final static String AMAG_CAM_QUERY = "AMAG_CAM_QUERY";
	public final static String AMAG_ARCHIVE_SERVER_RESULT = "AMAG_ARCHIVE_SERVER_RESULT";
	public final static String NICEVISION_CAM_QUERY = "NICEVISION_CAM_QUERY";
	public final static String RA_STACKTRACE_DURING_HANG = "RA_STACKTRACE_DURING_HANG";
	/**
	 * This key and the next back the SNMP checkbox and port items built in RAUserConfigInfo.
	 */
	public final static String CONFIG_ENABLE_SNMP_TRAP = "CONFIG_ENABLE_SNMP_TRAP";
	public final static String CONFIG_SNMP_TRAP_PORT = "CONFIG_SNMP_TRAP_PORT";
	public final static String STORSTAC_SNMP_COMMUNITY = "STORSTAC_SNMP_COMMUNITY";
	
	public final static String CACHE_RA_FULL_SEND = "CACHE_RA_FULL_SEND"; 
	
	public final static String CACHE_RA_SHELL = "CACHE_RA_SHELL"; 
	
	public final static String CACHE_CAM_FASTPOLL_LIST = "CACHE_CAM_FASTPOLL_LIST"; 
	
	public static final String CACHE_VMS_LIST = "CACHE_VMS_LIST";
	
	public final static String FAST_START_DATE_CAMERA_POLL = "FAST_START_DATE_CAMERA_POLL";
	public final static String FAST_START_DATE_SNMP_TRAP_REFRESH = "FAST_START_DATE_SNMP_TRAP_REFRESH";
	public final static String FAST_START_DATE_RECORDING_AGENT_POLL = "FAST_START_DATE_RECORDING_AGENT_POLL";
	public final static String TRIGGER_JOB_START_DATE_POLL = "TRIGGER_JOB_START_DATE_POLL";
	
	public final static String VULN_CAMERA_START_DATE = "VULN_CAMERA_START_DATE";
	public final static String CAMERA_FAST_POLL_INTERVAL_KEY = "CAMERA_FAST_POLL_INTERVAL_KEY";
	
	public final static String OPEN_HARDWARE_MONITOR_ATTEMPT_COUNT = "OPEN_HARDWARE_MONITOR_ATTEMPT_COUNT";
	public final static String OPEN_HARDWARE_MONITOR_LAST_REBOOT_DATE = "OPEN_HARDWARE_MONITOR_LAST_REBOOT_DATE";
	
	public final static String ASYNC_VULN_PASSWORD_CHECK_LOGGER = "ASYNC_VULN_PASSWORD_CHECK_LOGGER";
	
}
