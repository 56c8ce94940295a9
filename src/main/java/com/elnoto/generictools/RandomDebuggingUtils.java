/*
 * Diagnostic helpers that gather host information. They search drive MFTs for files, list folders,
 * and capture shell and registry output. They also fetch Windows event logs, run MSSQL metadata
 * queries and take filtered thread dumps, attaching most results to a RecordingAgentV2's debug
 * data or logging them. Most methods are static and independent. Only findFileOnAllDrivesByName
 * and addInformationAboutProcessesByName use the injected SystemInfo, ProcessInfo and DiskInfo, so
 * they need a container-managed instance. canRunSet is process-wide state guarded by canRun's
 * class lock. Nearly every method swallows or logs exceptions and returns whatever it had
 * collected.
 */
package com.elnoto.generictools;

import com.google.common.collect.Sets;
import com.cysalio.utils.MftRetentionGrabberUtil;
import com.cysalio.utils.SharedMemSql;
import com.cysalio.utils.objects.RetentionObject;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.generic.DiskInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.Disk;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SystemUtils;

@Default
@ApplicationScoped
public class RandomDebuggingUtils {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(RandomDebuggingUtils.class.getName());

	/**
	 * Names already passed to canRun. The set is never cleared, so each name gets true at most
	 * once while the class is loaded.
	 */
	private static final Set<String> canRunSet = new HashSet<String>();

	// Returns true only the first time a given name is checked.
	public synchronized static boolean canRun(String name) {
		log.debug("Checking if " + name + " can run: " + !canRunSet.contains(name));
		// Set.add returns true only when the name was absent, so checking and marking happen in
		// one step under the lock.
		return canRunSet.add(name);
	}

	/**
	 * Searches one drive's MFT for filename and drains the results into a set of full paths. Any
	 * exception is logged and the paths found so far are returned. close() runs in finally, so the
	 * util is released on both paths.
	 */
	public static Set<String> findFileOnDrivebyFileName(String driveLetter, String filename) {
		Set<String> filePaths = new HashSet<String>();
		MftRetentionGrabberUtil mftUtil = MftRetentionGrabberUtil.getInstance(driveLetter);
		
		try {
			mftUtil.configureRunAllSearch(driveLetter, true, false, filename);
			mftUtil.start();
			
			RetentionObject mftObj = null;
			while ((mftObj = mftUtil.getNextLine()) != null) {
				// A null path puts the file at the drive root: drive "C:" and name "a.txt" give
				// "C:\a.txt". Otherwise the path and name are joined with no separator added
				// between them.
				if (mftObj.getFilePath() == null) {
					filePaths.add(driveLetter + '\\' + mftObj.getFileName());
				} else {
					filePaths.add(driveLetter + '\\' + mftObj.getFilePath() + mftObj.getFileName());
				}
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			mftUtil.close();
		}
		return filePaths;
	}
	
	@Inject private SystemInfo systemInfo;
    @Inject private ProcessInfo processInfo;
    @Inject private DiskInfo diskInfo;
	
	/**
	 * Each disk's directory name is reduced to a drive letter and searched in turn. Results merge
	 * into one set, so a path found twice appears once.
	 */
	public Set<String> findFileOnAllDrivesByName(String filename) {
		Set<String> filePaths = new HashSet<String>();
		
		List<Disk> disks = diskInfo.getDiskList();
		for (Disk d : disks) {
			filePaths.addAll(findFileOnDrivebyFileName(FormatUtils.formatPathToDriveLetter(d.getDirectoryName()), filename));
		}
		
		return filePaths;
	}
	
	/**
	 * Runs a bare recursive dir listing of the drive and keeps its first numFiles lines. A
	 * numFiles of zero or less gives an empty list, and shorter output simply ends the loop early.
	 */
	public static List<String> getNTopRecursiveFilesFromDrive(String driveLetter, int numFiles) {
		List<String> fileList = new ArrayList<String>();
		FileRootPath drivePath = new FileRootPath(driveLetter, true);
		
		String cmdReply = Executor.Exec("dir " + drivePath.getAsStringWithSlash() + " /b /s");
		try (Scanner scan = new Scanner(cmdReply);) {
			for (int k = 0; k < numFiles; k++) {
				if (scan.hasNextLine()) {
					fileList.add(scan.nextLine());
				} else {
					break;
				}
			}
		} catch (Exception e) {
		
		}
		
		return fileList;
	}
	
	/**
	 * A missing or unreadable file makes the Scanner constructor throw, which is swallowed, so the
	 * caller gets an empty list rather than an error.
	 */
	public static List<String> getTopNLinesFromFile(File file, int numLines) {
		List<String> lineList = new ArrayList<String>();
		try (Scanner scan = new Scanner(file);) {
			for (int k = 0; k < numLines; k++) {
				if (scan.hasNextLine()) {
					lineList.add(scan.nextLine());
				} else {
					break;
				}
			}
		} catch (Exception e) {
		
		}
		
		return lineList;
	}
	
	
	/**
	 * Runs hmft.exe from the resource folder, which writes foo.txt in the working directory. It
	 * reads the first 1000 lines of that file, then deletes it. If an IOException occurs, the
	 * result stays null. InvalidPathException is passed on to the caller.
	 */
	public static List<String> getTopNLinesFromHmftRun(String driveLetter, int numLines) {
		List<String> topNLines = null;
		try {
			String hmftPath = BasicConfig.getResourcePath() + "//hmft.exe";
			FileRootPath drivePath = new FileRootPath(driveLetter, false);
			String execLine = "\"" +new File(hmftPath).getCanonicalPath() + "\" -3 " + 
					drivePath.getAsStringWithSlash().replace("\\", "") +" foo.txt";
			Executor.Exec(execLine);
			topNLines = getTopNLinesFromFile(new File("foo.txt"), 1000);
			FileSystemUtils.DeleteFile("foo.txt");
		} catch (IOException e) {
			log.error("", e);
		} catch (InvalidPathException e) {
			throw e;
		}
		return topNLines;
	}
	
	/**
	 * For every filesystem root, collects folders exactly layers levels below Program Files and
	 * Program Files (x86).
	 */
	public static List<String> getNLayersOfProgramFilesFolders(int layers) {
		List<String> files = new ArrayList<String>();
		for (File root : File.listRoots()) {
			files.addAll(getFoldersNLayersDeep(new File(root.getPath() + "\\Program Files\\"), layers));
			files.addAll(getFoldersNLayersDeep(new File(root.getPath() + "\\Program Files (x86)\\"), layers));
		}
		return files;
	}
	
	public static List<String> getNLayersOfFolders(int layers) {
		List<String> files = new ArrayList<String>();
		for (File root : File.listRoots()) {
			files.addAll(getFoldersNLayersDeep(root, layers));
		}
		return files;
	}
	
	/**
	 * Only directories at exactly the requested depth are returned. Files and branches that end
	 * sooner add nothing. For example, layers 1 on C:\ returns each direct subfolder of C:\. A
	 * negative layers never reaches zero, so the walk runs down to the leaves and returns nothing.
	 */
	public static List<String> getFoldersNLayersDeep(File file, int layers) {
		List<String> files = new ArrayList<String>();
		
		if (layers == 0) {
			if (file.isDirectory()) {
				try {
					files.add(file.getCanonicalPath());
				} catch (IOException e) {
				
				}
			}
			return files;
		}
		
		try {
			for (File subFile : file.listFiles()) {
				if (subFile != null) {
					files.addAll(getFoldersNLayersDeep(subFile, layers - 1));
				}
			}
		} catch (SecurityException | NullPointerException e) {
			
		}
		
		return files;
	}
	
	/**
	 * Unlike getFoldersNLayersDeep, a file is returned at whatever depth it is found. At depth
	 * zero the entry is returned whether it is a file or a folder. The result is every file within
	 * the depth, plus the folders found exactly at that depth.
	 */
	public static List<String> getFilesNLayersDeep(File file, int layers) {
		List<String> files = new ArrayList<String>();
		
		if (layers == 0 || !file.isDirectory()) {
			try {
				files.add(file.getCanonicalPath());
			} catch (IOException e) {
			
			}
			return files;
		}
		
		try {
			for (File subFile : file.listFiles()) {
				if (subFile != null) {
					files.addAll(getFilesNLayersDeep(subFile, layers - 1));
				}
			}
		} catch (SecurityException | NullPointerException e) {
			
		}
		
		return files;
	}
	
	/**
	 * Each command sits in its own try block, so one failure does not stop the others. On systems
	 * that are neither Windows nor Linux nothing is added.
	 */
	public static void addCommonVmsDebugToJson(RecordingAgentV2 v2) {
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				String command = "sc queryex type= service state= all";
				// Splitting on single spaces gives sc the separate tokens "type=" "service"
				// "state=" "all", which is the form sc expects.
				String[] lines = Executor.execAndGetLines(command.split(" "));
				v2.addObjectToDebug("All Services", lines);
			} catch (Exception e) {
			}
			 
			try {
				String command = "tasklist /svc";
				String[] lines = Executor.execAndGetLines(command.split(" "));
				v2.addObjectToDebug("Tasklist of Services", lines);
			} catch (Exception e) {
			}
			
			try {
				String command = "tasklist";
				String[] lines = Executor.execAndGetLines(command.split(" "));
				v2.addObjectToDebug("Tasklist", lines);
			} catch (Exception e) {
			}
			
			try {
				Map<String, String> programsInRegistry = RegistryUtils.getInstalledProgramNames();
				v2.addObjectToDebug("Installed programs in registry", programsInRegistry);
			} catch (Exception e) {
			
			}
			
			try {
				Map<String, Object> programsInRegistry = RegistryUtils.getAllRegistryDataForAllInstalledPrograms();
				v2.addObjectToDebug("Full registry dump of installed", programsInRegistry);
			} catch (Exception e) {
			
			}
			
			try {
				String[] netstatCmd = {"netstat", "-bon"};
				String[] routingTable = Executor.execAndGetLines(netstatCmd);
				v2.addObjectToDebug("Netstat", routingTable);
			} catch (Exception e) {
			
			}
		} else if (SystemUtils.IS_OS_LINUX) {
			try {
				String command = "ps axl";
				String[] lines = Executor.execAndGetLines(command.split(" "));
				v2.addObjectToDebug("Tasklist", lines);
			} catch (Exception e) {
			}
			
			try {
				String[] netstatCmd = {"netstat", "-antp"};
				String[] routingTable = Executor.execAndGetLines(netstatCmd);
				v2.addObjectToDebug("Netstat", routingTable);
			} catch (Exception e) {
			
			}
		}
	}
	
	public static TreeMap<String, Object> getLocalMachineRegistryFolderContents(String folder) {
		return Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, folder);		
	}
	
	/**
	 * Both dates are formatted as zero-padded month/day/year. The tool path is wrapped in quotes
	 * inside the first element so a path with spaces stays one token.
	 */
	public static String getWindowsLogsBetweenDates(Date after, Date before) {
		File util = new File(BasicConfig.getResourcePath() + "//psloglist.exe");
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		String beforeDate = sdf.format(before);
		String afterDate = sdf.format(after);
		
		log.debug("logs from " + afterDate + " to " + beforeDate);
		
		String[] command = {'\"' + util.getAbsolutePath() + '\"', "/accepteula", "-a", afterDate, "-b", beforeDate, "-s"};
		log.info("LogCommand: " + GsonUtils.getPrettyBasicGson().toJson(command));
		log.debug(GsonUtils.getPrettyBasicGson().toJson(command));
		String lines = Executor.Exec(command);
		return lines;
	}
	
	/**
	 * The debug map is changed only when the file exists; otherwise raV2 comes back unchanged. The
	 * whole file is held in memory as one Base64 string under debugMapLocation. The same object is
	 * returned so calls can be chained.
	 */
	public static RecordingAgentV2 addRandomFileAsBase64ToJson(RecordingAgentV2 raV2, String debugMapLocation, String filePath) {
		try {
			if (FileSystemUtils.FileExists(filePath)) {
				String base64FileData = Communication.encodeFileToBase64Binary(filePath);
				HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put(debugMapLocation, base64FileData);
				raV2.addMapToDebug(map);
			}
		} catch (Exception e) {
			log.error("Exception grabbing random file: " + filePath, e);
		}
		return raV2;
	}

	/**
	 * Reverses addRandomFileAsBase64ToJson: the Base64 text is decoded and written to outputPath,
	 * replacing any existing file. Write errors are ignored.
	 */
	public static void convertBase64FileToFile(String filePath, String outputPath) {
		String base64 = FileSystemUtils.ReadTextFile(filePath);
		byte[] data = Base64.decodeBase64(base64);
		try (OutputStream stream = new FileOutputStream(outputPath)) {
			stream.write(data);
		} catch (IOException e) {
			
		}
	}
	
	/**
	 * Matches processes by exact name and copies their arguments from the systemInfo entry with
	 * the same PID. Every matching PID must exist in that map, because the entry is used directly.
	 * Each match stores two JSON strings, so PID 1234 gives the keys "1234" and "1234-sigar". The
	 * map is added even when nothing matched.
	 */
	public RecordingAgentV2 addInformationAboutProcessesByName(RecordingAgentV2 raV2, String processName) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Collection<ProcessItem> processes = processInfo.getProcesses();
        Map<Long, ProcessItem> pidToSigarProc = systemInfo.getProcessListAsMapOfPidToProcessItem();
        int k = 0;
        for (ProcessItem proc : processes) {
            if (processName.equals(proc.getName())) {
            	proc.setExecutableProcessArguments(pidToSigarProc.get(proc.getProcessId()).getExecutableProcessArguments());
                map.put(proc.getProcessId() + "", GsonUtils.getBasicGson().toJson(proc));
                map.put(proc.getProcessId() + "-sigar", GsonUtils.getBasicGson().toJson(pidToSigarProc.get(proc.getProcessId())));
            }
        }
        raV2.addMapToDebug(map);
        return raV2;
	}
	
	public static void addExecCommandOutputToJson(RecordingAgentV2 raV2, String mapName, String cmd) {
		try {
			HashMap<String, Object> mapOfCmd = new HashMap<String, Object>();
			// The command is split on single spaces, so no argument can itself contain a space.
			String[] routingTable = Executor.execAndGetLines(cmd.split(" "));
			mapOfCmd.put(mapName, routingTable);
			raV2.addMapToDebug(mapOfCmd);
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	/**
	 * Results are only logged and never returned. SharedMemSql connects to the local host name.
	 */
	public static void tryToFindMssqlPort() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindMSSQLsPort");
		String query = "SELECT DISTINCT local_tcp_port FROM sys.dm_exec_connections WHERE local_tcp_port IS NOT NULL";
		try {
			SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
			List<HashMap<String, String>> res = sql.runQuery(query, "nuttin");
			logger.info("Results of trying to get MSSQL Port: " +  GsonUtils.getPrettyBasicGson().toJson(res));
		} catch (Exception ex) {
			logger.error("Error",ex);
		}
	}
	
	public static void tryToFindTableNamesFromDB(String dbName) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindMSSQLsDBNames");
		// The name is bracket-quoted, and any "]" is doubled so it stays one identifier: "a]b"
		// becomes "[a]]b]".
		String query = "SELECT TABLE_NAME FROM [" + dbName.replace("]", "]]") + "].INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'";
		try {
			SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
			List<HashMap<String, String>> res = sql.runQuery(query, dbName);
			logger.info(String.format("All tables from (%s) db: %s", dbName, GsonUtils.getPrettyBasicGson().toJson(res)));
		} catch (Exception ex) {
			logger.error("Error",ex);
		}
	}
	
	public static void tryToFindMssqlDatabaseNames() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindDBTables");
		String query = "SELECT name, database_id, create_date FROM sys.databases";
		try {
			SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
			List<HashMap<String, String>> res = sql.runQuery(query, "nuttin");
			logger.info("Results of trying to get Database names: " +  GsonUtils.getPrettyBasicGson().toJson(res));
		} catch (Exception ex) {
			logger.error("Error", ex);
		}
	}
	
	// Stack traces of idle or housekeeping threads, left out of getAllRunningThreadsStackTraces
	private static final Set<String> IGNORED_PREFIXES = Sets.newHashSet(
			"java.net.DualStackPlainDatagramSocketImpl.socketReceiveOrPeekData(Native Method)\n"
			+"\tjava.net.DualStackPlainDatagramSocketImpl",
			"sun.misc.Unsafe.park(Native Method)\n"
			+ "\tjava.util.concurrent.locks.LockSupport.park",
			"java.net.DualStackPlainSocketImpl.accept0(Native Method)\n"
			+"\tjava.net.DualStackPlainSocketImpl.socketAccept",
			"org.quartz.simpl.SimpleThreadPool$WorkerThread.run",
			"java.net.SocketInputStream.socketRead0(Native Method)\n"
			+"\tjava.net.SocketInputStream.read");

	/**
	 * Any trace containing one of these is dropped. This includes the method's own name, so the
	 * thread taking the dump never lists itself.
	 */
	private static final Set<String> IGNORED_INFIXES = Sets.newHashSet("java.lang.ref.Finalizer$FinalizerThread.run",			
				"getAllRunningThreadsStackTraces");

	/**
	 * Matched only against the whole trace, so any extra or different frame keeps the trace.
	 */
	private static final Set<String> IGNORED_MATCH_ALL = Sets.newHashSet(
			"java.lang.Object.wait(Native Method)\n"
			+ "\tjava.lang.Object.wait(Object.java:503)\n"
			+ "\tjava.util.TimerThread.mainLoop(Timer.java:526)\n"
			+ "\tjava.util.TimerThread.run(Timer.java:505)");
	
	/**
	 * Empty, so the suffix check never drops anything until entries are added.
	 */
	private static final Set<String> IGNORED_POSTFIXES = Sets.newHashSet();

	/**
	 * Frames are joined with a newline and tab, the same layout the ignore strings use, so the
	 * prefix and exact matches line up. Threads with three or fewer frames are skipped before any
	 * filtering.
	 */
	public static List<String> getAllRunningThreadsStackTraces() {
		Collection<StackTraceElement[]> threadSet = Thread.getAllStackTraces().values();
		List<String> stackTraces = new ArrayList<String>();
		for (StackTraceElement[] elem : threadSet) {
			if (elem.length > 3) {
				StringBuilder bld = new StringBuilder();
				for (int k = 0; k < elem.length; k++) {
					if (k != 0) {
						bld.append('\n').append('\t');
					}
					bld.append(elem[k]);
				}
				stackTraces.add(bld.toString());
			}
		}

		List<String> cleanedList = new ArrayList<String>();
		for (String st : stackTraces) {
			boolean doAdd = true;
			for (String blockedStr : IGNORED_PREFIXES) {
				if (st.startsWith(blockedStr)) {
					doAdd = false;
					break;
				}
			}
			for (String blockedStr : IGNORED_INFIXES) {
				if (st.contains(blockedStr)) {
					doAdd = false;
					break;
				}
			}
			for (String blockedStr : IGNORED_POSTFIXES) {
				if (st.endsWith(blockedStr)) {
					doAdd = false;
					break;
				}
			}
			for (String blockedStr : IGNORED_MATCH_ALL) {
				if (st.equals(blockedStr)) {
					doAdd = false;
					break;
				}
			}
			if (doAdd) {
				cleanedList.add(st);
			}
		}

		// The current time is put first, so the result always has at least that one element.
		cleanedList.add(0, new Date().toString());
		
		return cleanedList;
	}

	/**
	 * Returns s1, s2, a row of '=' as long as the longer input, and then two marker rows. Equal
	 * positions show '-' in the marker rows, and the shorter input is padded with '-'. For "cat"
	 * vs "cart" the rows are "--t-" and "--rt". A real '-' in one input that lines up with padding
	 * cannot be told apart from a match.
	 */
	public static String compareTwoStrings(String s1, String s2) {
		String output = s1;
		output += '\n' + s2;

		String s1Out = "";
		String s2Out = "";

		int longestLen = Math.max(s1.length(), s2.length());

		for (int k = 0; k < longestLen; k++) {
			char c1 = '-';
			char c2 = '-';

			if (k < s1.length()) {
				c1 = s1.charAt(k);
			}

			if (k < s2.length()) {
				c2 = s2.charAt(k);
			}

			if (c1 == c2) {
				s1Out += '-';
				s2Out += '-';
			} else {
				s1Out += c1;
				s2Out += c2;
			}
		}

		String middleLine = "";

		for (int k = 0; k < longestLen; k++) {
			middleLine += '=';
		}

		output += '\n' + middleLine;
		output += '\n' + s1Out;
		output += '\n' + s2Out;

		return output;
	}
}
