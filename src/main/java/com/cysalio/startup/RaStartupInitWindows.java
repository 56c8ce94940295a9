/*
 * Prepares a Windows host at start-up in a fixed order. The order is SSL properties, then
 * rewriting the service's Java launch options and heap sizes in the registry, then lowering
 * process priority through a batch script, then copying native DLLs into the JRE and working
 * directories, then clearing deprecated config. Registry access tries the Wow6432Node key first
 * and falls back to the plain key. Copies are skipped when an up-to-date file is found, and
 * failures are logged or ignored rather than stopping start-up.
 */
package com.cysalio.startup;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.AxisInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class RaStartupInitWindows extends RaStartupInit {
	/**
	 * The Wow6432Node form is the registry view that holds 32-bit entries on 64-bit Windows; the
	 * plain form is used as the fallback.
	 */
	private static final String RA_REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";
	private static final String RA_REG_KEY_32 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";
	private static final String OPTIONS_VAL_NAME = "Options";
	private static final String JVM_MIN_MEM_VAL_NAME = "JvmMs";
	private static final String JVM_MAX_MEM_VAL_NAME = "JvmMx";
	private static final int JVM_MIN_MEM_DEFAULT = 10;

	/**
	 * Removed from the Options list by exact match after the entries have been trimmed.
	 */
	private static final String[] flagBlacklist = {
			"-Djavax.net.ssl.trustStoreType=WINDOWS-ROOT",
			"-Dcom.sun.security.enableAIAcaIssuers=true", };

	/**
	 * Appended in this order when an identical entry is not already present.
	 */
	private static final String[] flagWhiteList = { "-XX:+UseG1GC",
			"-XX:MinHeapFreeRatio=10", "-XX:MaxHeapFreeRatio=10",
			"-XX:GCTimeRatio=1", "-Dcom.jacob.autogc=true",
			"-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true",
			"-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2", };

	/**
	 * The surrounding quotes are part of the string, so an existing entry matches only if it is
	 * quoted the same way.
	 */
	private static final String[] raOnlyFlagWhitelist = { "\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\RAOOM.bat\"" };

	/**
	 * Used only to test whether an AxisInfo bean can be resolved, which gates the conditional file
	 * copies.
	 */
	@Inject
	private Instance<AxisInfo> axisInfo;

	@Inject
	private RAConfigService configService;

	@Inject
	private Logger log;

	@Inject
	private SharedUpdateUtils sharedUpdateUtils;

	/**
	 * Works from paths relative to the working directory. A 64-bit JVM ("64" in
	 * sun.arch.data.model) copies ntlmauth64.dll from the resource path to
	 * ..\..\jre7\bin\ntlmauth.dll; any other value selects the "86" variants.
	 */
	protected void loadReqFiles()
	{
		String jrePath = "..\\..\\jre7\\bin";
		String jrePathNtlmauth = jrePath + "\\ntlmauth.dll";
		String jreJacobFilename = null;
		String resJacobFilename = null;
		String bitNum = System.getProperty("sun.arch.data.model");

		if(bitNum.contains("64")) {
			bitNum="64";
		} else {
			bitNum="86";
		}

		String path = BasicConfig.getResourcePath();

		try {
			if(!FileSystemUtils.FileExists(jrePathNtlmauth)) {
				FileUtils.copyFile(new File(path+"\\ntlmauth"+bitNum+".dll"),new File(jrePathNtlmauth));
			}
		} catch (IOException e)  {
			if(!BasicConfig.isTestSystem()) {
				log.error("ntlmauth.dll failed to copy.");
			}
		}

		// Matches names such as jacob…64.dll; each lookup returns the first match, or null.
		jreJacobFilename = RaStartupInitWindows.findFullFilename(jrePath,"jacob",bitNum+".dll");
		resJacobFilename = RaStartupInitWindows.findFullFilename(path,"jacob",bitNum+".dll");

		try {
			// Copies when the JRE has no jacob DLL, or when the resource file's name differs. The
			// file keeps its resource name, so an older differently named copy stays beside it. If
			// both lookups return null, the source name becomes "null", the copy throws, and the
			// failure is logged only outside test systems.
			if( jreJacobFilename == null || (resJacobFilename != null && !resJacobFilename.equals(jreJacobFilename)) ) {
				FileUtils.copyFile(new File(path+"\\"+resJacobFilename),new File(jrePath+"\\"+resJacobFilename));
			}
		} catch (IOException e)  {
			if(!BasicConfig.isTestSystem()) {
				log.error("jacob dll failed to copy.");
			}
		}
	}

	/**
	 * Returns the first file name, in listFiles order, that has both the prefix and the suffix.
	 * Returns null when the directory cannot be listed or nothing matches; subdirectories are
	 * ignored.
	 */
	protected static String findFullFilename(String directory, String startswith, String endswith)
	{
		File pathFile = new File( directory );
		if(pathFile.listFiles()!=null) {
			for ( File file : pathFile.listFiles() ) {
				if ( file.isFile() && file.getName().startsWith(startswith) && file.getName().endsWith(endswith) ) {
					return file.getName();
				}
			}
		}

		return null;
	}

	protected void setProcessPriorityLow()
	{
		String path = BasicConfig.getResourcePath();
		// Trimmed so the quotes wrap the exact directory.
		path = path.trim();

		// The script gets the resource directory, with a trailing backslash, as its quoted
		// argument.
		String cmd = "\"" + path + "\\lowerProcessPriority.bat\" \"" + path + "\\\"";
		String copyCmd = "copy \"" + path + "\\Process.exe\" .";

		// Process.exe is copied into the working directory before the script runs.
		Executor.Exec(copyCmd);
		Executor.Exec(cmd);
	}

	@Override
	protected void raInitStartup()
	{
		// Registry edits change only the options used at the next service launch, since this JVM's
		// flags are already fixed.
		RaStartupInitWindows.setStorstacProperties();

		changeRegistryParameters();

		setProcessPriorityLow();

		loadReqFiles();

		loadConditionalFiles();

		clearRaDeprecatedConfigValues();
	}

	private void loadConditionalFiles()
	{
		String binPath = ".";
		String resourcePath = BasicConfig.getResourcePath();
		boolean jaybirdNeeded = false;

		boolean firebirdEmbeddedNeeded = false;

		// Both copy blocks are enabled together, and only when an AxisInfo bean is resolvable.
		if (!axisInfo.isUnsatisfied()) {
			// only run it if there's an Axis
			jaybirdNeeded = true;
			firebirdEmbeddedNeeded = true;
        }

		if(jaybirdNeeded) {
			String bitNum = System.getProperty("sun.arch.data.model");
			String resJaybirdFilename = null;
			String binJaybirdFilename = null;

			// Gives jaybird22_x64.dll on 64-bit and jaybird22.dll otherwise. The 32-bit pattern
			// "jaybird22"…".dll" can also match the _x64 file.
			if(bitNum.contains("64")) {
				bitNum = "_x64";
			} else {
				bitNum = "";
			}

			resJaybirdFilename = findFullFilename(resourcePath,"jaybird22",bitNum + ".dll");
			binJaybirdFilename = findFullFilename(binPath,"jaybird22",bitNum + ".dll");

			try {
				// Same rule as for jacob: copy into the working directory when it has no match or
				// the names differ.
				if( binJaybirdFilename == null || (resJaybirdFilename != null && !resJaybirdFilename.equals(binJaybirdFilename)) ) {
					FileUtils.copyFile(new File(resourcePath+"\\"+resJaybirdFilename),new File(binPath+"\\"+resJaybirdFilename));
				}
			} catch (IOException e)  {
				if(!BasicConfig.isTestSystem()) {
					log.debug("jaybird dll failed to copy.");
				}
			}
		}

		if(firebirdEmbeddedNeeded) {
			// copy the embedded files from the installed area into our run area (no sub-dirs of course)
			// only a specific list of files is supported
			boolean firebirdEmbeddedFail = false;
			// With this empty, every path becomes a backslash followed by the file name.
			String installLocation = "";
			String[] requiredFiles = {
					"fbembed.dll" ,
					"firebird.conf",
					"firebird.msg" ,
					"ib_util.dll" ,
					"icudt30.dll" ,
					"icuin30.dll" ,
					"icuuc30.dll" ,
					"Microsoft.VC80.CRT.manifest" ,
					"msvcp80.dll" ,
					"msvcr80.dll",
			};
			
			// All-or-nothing pre-check. One missing file returns before anything is copied; this
			// block is the method's last step, so the return skips nothing else.
			for (String filename : requiredFiles) {
				String fullFilePath = installLocation+"\\"+filename;
				if (!FileSystemUtils.FileExists(fullFilePath)) {
					firebirdEmbeddedFail = true;
					break;
				}
			}
			
			if (firebirdEmbeddedFail) {
				return;
			}
			
			// An IOException stops the loop silently, leaving the files already copied in place.
			try {
				
				for (String filename : requiredFiles) {
					FileUtils.copyFile(new File(installLocation+"\\"+filename),new File(binPath+"\\"+filename));
				}

			} catch (IOException e)  {
			}
		}
	}

	//TODO: Lets just change debug mode at install/update/configure
	private void changeRegistryParameters()
	{
		// Reads the service's Options list, filters and extends it, and writes it back. It then
		// sets JvmMs and, if configured, JvmMx, each time trying the 64-bit key first and the
		// 32-bit key on any exception.
		log.debug("In changeRegistryParameters");

		// Entries are compared with equals, so only a String "true" enables preferIPv6.
		Map config = configService.getCustomAgentParamsAsMap();

		String jvmMaxMemDefault = null;
		String[] optionsRegValues = null;
		String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";
        String REG_KEY_32 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";

        try{
            //Try 64bit
            optionsRegValues = Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, OPTIONS_VAL_NAME);
		}catch(Exception e){
			try{
                //Try 32bit
                optionsRegValues = Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, OPTIONS_VAL_NAME);
			}catch(Exception ex){
				log.error("", ex);
			}
		}

		// If both reads fail, nothing in the registry is changed, including the heap values.
		if (optionsRegValues == null) {
			log.debug("optionsRegValues is null");
			return;
		}

		List<String> optionsRegList = new ArrayList<String> ();

		// Null and empty entries are dropped and the rest trimmed; duplicates are kept.
		for (String optionRegVal : optionsRegValues) {
			if (optionRegVal != null && !optionRegVal.isEmpty()) {
				optionsRegList.add(optionRegVal.trim());
			}
		}

		// black
		for (String black : flagBlacklist) {
			// List.remove drops only the first equal entry, so a duplicated blacklisted flag
			// leaves one copy.
			optionsRegList.remove(black);
		}

		// white
		for (String white : flagWhiteList) {
			if (!optionsRegList.contains(white)) {
				optionsRegList.add(white);
			}
		}

		for (String white : raOnlyFlagWhitelist) {
			if (!optionsRegList.contains(white)) {
				optionsRegList.add(white);
			}
		}

		// config
		if ((config != null) && config.containsKey("preferIPv6")
                && "true".equals(config.get("preferIPv6")) ) {
			// Flags are only added; when preferIPv6 is absent or not "true", existing ones are
			// left alone.
			if (!optionsRegList.contains("-Djava.net.preferIPv6Addresses=true")) {
				optionsRegList.add("-Djava.net.preferIPv6Addresses=true");
			}
			if (!optionsRegList.contains("-Djava.net.preferIPv4Stack=false")) {
				optionsRegList.add("-Djava.net.preferIPv4Stack=false");
			}
		}

		if ((config != null) && config.containsKey("netDebugRa")
                && !optionsRegList.contains("-Djavax.net.debug=" + config.get("netDebugRa"))) {
			// A value of "ssl" adds -Djavax.net.debug=ssl. An existing debug flag with a different
			// value is kept alongside it.
			optionsRegList.add("-Djavax.net.debug=" + config.get("netDebugRa"));
		}

		// When the key is absent, every debug flag is removed; when config itself is null, none
		// are.
		if ((config != null) && !config.containsKey("netDebugRa")) {
			for(Iterator<String> it = optionsRegList.iterator(); it.hasNext();) {
				if (it.next().startsWith("-Djavax.net.debug=")) {// drop any leftover debug flag
					it.remove();
				}
			}
		}

		String[] resultRegValues = new String[optionsRegList.size()];

		for (int k = 0; k < optionsRegList.size(); k++) {
			resultRegValues[k] = optionsRegList.get(k);
		}

		try{
            //64bit
            Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, OPTIONS_VAL_NAME, resultRegValues);
		}catch(Exception e){
			try{
                //32bit
                Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, OPTIONS_VAL_NAME, resultRegValues);
			}catch(Exception ex){
				log.error("", ex);
			}
		}

		//set minimum heap size
		try{
            //64bit
            Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, JVM_MIN_MEM_VAL_NAME);
            // The read just before this throws when the value is missing, which moves on to the
            // 32-bit key. So JvmMs is set to 10 only on a key where it already exists.
            Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
		}catch(Exception e){
			try{
                //32bit
                Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, JVM_MIN_MEM_VAL_NAME);
                Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
			}catch(Exception ex){
				log.error("", ex);
			}
		}

		if ((config != null) && config.containsKey("maxMemoryValue")) {
			// For example "2048" is parsed and written as 2048. A non-numeric value throws, which
			// also triggers the 32-bit attempt, and that attempt fails the same way.
			jvmMaxMemDefault = config.get("maxMemoryValue").toString();
		}

		if (jvmMaxMemDefault != null) {
			log.info("jvmMaxMemDefault: " + jvmMaxMemDefault);
		    //set maximum heap size
			try{
                //64bit
                Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, JVM_MAX_MEM_VAL_NAME);
                Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));
			}catch(Exception e){
				try{
                    //32 bit
                    Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, JVM_MAX_MEM_VAL_NAME);
                    Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));
				}catch(Exception ex){
					// Unlike the other failures, this one goes to standard error, not the logger.
					ex.printStackTrace();
				}
			}
		}
	}
}
