package com.elnoto.config;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class RAConfigServiceWindows extends RAConfigService {
	
	private static Logger log = CustomLoggerAwareLogger.getLogger(RAConfigServiceWindows.class);
	public static final String MAX_MEM_VAL = "maxMemoryValue";
	/**
	 * 60 seconds expressed in milliseconds, i.e. 60000, narrowed to int.
	 */
	public static final int SOCKET_MS_WAIT_TIME = (int) TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
	
	private static String ELNOTO_UTILS_FOLDER_NAME = "ElnotoUtils";
	
	@Override
	public String getElnotoStoragePath() {
		// The relative path resolves against the process working directory, so the result depends
		// on where the process was started.
		try {
			// the ElnotoUtils folder three levels above the working directory
			return new File("../../../" + ELNOTO_UTILS_FOLDER_NAME).getCanonicalPath();
		
		} catch (IOException ex) {
			log.error("", ex);
			// On an IOException the error is logged and null is returned instead of an exception.
			return null;
		}
	}
	
	/**
	 * @return Path to the wmiDataEmailer folder inside the application or program data folder
	 */
	@Override
	public String getRaidUtilsDirectory() {
		// Delegates to a method that throws off Windows, so this throws there too.
		return getWindowsApplicationOrProgramDataFolder() + "\\wmiDataEmailer";
	}
	
	/**
	 * @return The all users profile folder, with \Application Data appended when it lies under Documents and Settings
	 */
	@Override
	public String getWindowsApplicationOrProgramDataFolder() {
		String usersDirectory;
		if(SystemUtils.IS_OS_WINDOWS) {
			//Windows will return via 'echo %allusersprofile%' and so forth to resolve these in a Windows default manner
			usersDirectory = getAllUsersProfileDirectory();//e.g. C:\ProgramData
			// The contains check is case-sensitive and matches anywhere in the path.
			if(usersDirectory.contains("Documents")){//e.g. C:\Documents and Settings\All Users
				usersDirectory += "\\Application Data";
			}
		}	else {
			// Checks the running OS at runtime, independent of the @Windows qualifier on this
			// class.
			throw new UnsupportedOperationException("getWindowsApplicationOrProgramDataFolder is windows only");	
		}
		return usersDirectory;
	}

	/**
	 * @return The value of %allusersprofile%, trimmed
	 */
	@Override
	public String getAllUsersProfileDirectory() { 
		// trim drops surrounding whitespace, such as the line break echo prints.
		return Executor.Exec("echo %allusersprofile%").trim();
	}

	/**
	 * @return The value of %systemdrive%, trimmed, e.g. C:
	 */
	@Override
	public String getSystemDriveLetter() {
		return Executor.Exec("echo %systemdrive%").trim();
	}

	@Override
	public String getSystemRoot() {
		return Executor.Exec("echo %systemroot%").trim();
	}

}
