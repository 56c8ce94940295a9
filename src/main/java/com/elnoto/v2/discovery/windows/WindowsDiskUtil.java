/*
 * Gathers Windows disk layout from two sources: diskpart text output, run from script files
 * written to the working directory, and WMI queries whose association objects are joined in memory
 * by matching the quoted IDs in their reference strings. diskInfoToDriveLetter links network
 * drives and physical disks to drive letters, going from disk to partition to logical disk, and
 * caches its result in a static field. getControllersToDisks links SCSI controllers to disks, and
 * getDisksWMI and getFilteredDisksWMI both re-run that join on each call. IDs are compared only
 * after every backslash is stripped, so escaped and plain spellings of the same ID line up.
 */
package com.elnoto.v2.discovery.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.StringUtil;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class WindowsDiskUtil {
	
	private static Logger log = CustomLoggerAwareLogger.getLogger(WindowsDiskUtil.class);
	
	/**
	 * Returns the lines of diskpart "list volume" output, or null when no cache file is found
	 * after the wait or the wait is interrupted. The shell redirect sends output to a file that is
	 * read back and then deleted, so each successful call removes its output before the next run.
	 */
	public static String[] getDiskpartListVolumeLines()
	{
		String diskpartScriptFilename = "listVolume.txt";
		String diskpartCacheFileName = "listVolumeCache.txt";
		String output = null;
		
		//if script file does not exist, write out a static script
		if(!new File(diskpartScriptFilename).exists())
			FileSystemUtils.WriteTextFile(diskpartScriptFilename, "list volume\r\n" + "exit");
		
		//setup command to execute diskpart script
		Runnable runnable = new Runnable() {
		    public void run() {
		    	Executor.Exec("diskpart /s " + diskpartScriptFilename + " > " + diskpartCacheFileName);
		    }
		};
		// Execute in a separate thread so the wait for diskpart is bounded
		Thread t = new Thread(runnable);
		t.start();
		
		try {
			// join waits at most 10 seconds (10 000 ms) and then goes on whether or not diskpart
			// has finished; the thread itself is not stopped.
			t.join(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
			//read diskpart output from cache file
			if (!new File(diskpartCacheFileName).exists())
				return null;
			output = FileSystemUtils.ReadTextFile(diskpartCacheFileName);
			FileSystemUtils.DeleteFile(diskpartCacheFileName);
			log.debug("Got diskpart output: " + output);
		} catch (InterruptedException e) {
			log.error("Diskpart thread terminated incorrectly.", e);
			return null;
		}
		// CRLF is folded to LF first, so splitting on "\n" leaves no stray carriage returns at
		// line ends.
		String[] lines = output.replace("\r\n", "\n").split("\n");
		return lines;
	}
	
	/**
	 * Same script approach as the volume listing, but diskpart runs on the calling thread with no
	 * timeout, and its standard output is used directly instead of a cache file.
	 */
	public static String[] getDiskpartListDiskLines()
	{
		String diskpartScriptFilename = "listDisk.txt";
		
		//If script file does not exist, write out a static script
		if(!new File(diskpartScriptFilename).exists())
			FileSystemUtils.WriteTextFile(diskpartScriptFilename, "list disk\r\n" + "exit");
		
		//Execute diskpart script
		String output = Executor.Exec("diskpart /s " + diskpartScriptFilename);
		//Parse disk info from output by splitting line by line
		String[] lines = output.replace("\r\n", "\n").split("\n");
		
		return lines;
	}
	
	/**
	 * Maps each diskpart disk number to whether its "Dyn" column is non-blank; for example, a row
	 * with "###" = "1" and "Dyn" = "*" yields 1 -> true, and a blank Dyn yields false. Off Windows
	 * the map is returned empty.
	 */
	public static HashMap<Integer, Boolean> getIsWindowsDiskDynamic(){
		HashMap<Integer, Boolean> results = new HashMap<Integer, Boolean>();
		if (SystemUtils.IS_OS_WINDOWS){
			String[] lines = getDiskpartListDiskLines();	
			//TODO: May want to check for output success
			log.debug("Before new parse");
	        List<Map<String, String>> parseResults = WindowsUtils.parseDiskpart(lines);
	        //check results (which will be Dyn column)
	        //spin through parse results
	        for (Map<String, String> result : parseResults){
	        	log.debug(result);
	        	// Only rows that have a "###" value are used, which passes over any parsed row
	        	// with no disk-number cell.
	        	if (result.get("###") != null){
	        		//Read the disk index, then whether the "Dyn" column is set
	        		Integer indexValue = null;
	        		try{
	        			indexValue = Integer.valueOf(result.get("###"));
	        		} catch (NumberFormatException e){
	        			//incorrect disk id; index stays null
	        		}
		        	// If the number did not parse, the entry goes under the null key, and a later
		        	// non-numeric row overwrites it.
		        	results.put(indexValue, !result.get("Dyn").trim().isEmpty());
	        	}
	        	
	        }
		}
		return results;
	}
	
	/**
	 * Cache for diskInfoToDriveLetter; once set, it is returned by every later call and is never
	 * cleared, even if the first build caught a NotWindowsException and came back empty.
	 */
	private static Multimap<WmiObject,FileRootPath>	wmiDiskInfoToLetters	= null;
	
	/**
	 * Builds a multimap from WMI objects to drive roots: each mapped network drive maps to its own
	 * DeviceID, and each physical disk maps to every logical disk found on its partitions.
	 */
	public static Multimap<WmiObject,FileRootPath> diskInfoToDriveLetter() {

		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.diskInfoToDriveLetter");
		
		if (wmiDiskInfoToLetters != null)
			return wmiDiskInfoToLetters;
		
		Multimap<WmiObject,FileRootPath> diskInfoToLetters = HashMultimap.create();
		try {
			Collection<WmiObject> logicalDisks = WmiUtils.getQueryResults("select * from Win32_LogicalDisk");
			Collection<WmiObject> diskDrives = WmiUtils.getQueryResults("select * from Win32_DiskDrive");
			Collection<WmiObject> diskDriveToDiskPartition = WmiUtils.getQueryResults("select * from Win32_DiskDriveToDiskPartition");
			Collection<WmiObject> logicalDiskToPartition = WmiUtils.getQueryResults("select * from Win32_LogicalDiskToPartition");
			
			// partitionIdMap goes from a partition ID to its logical disk IDs, since one partition
			// can carry several; diskDriveDeviceIdMap goes from a backslash-stripped disk DeviceID
			// to the disk object.
			Multimap<String, String> partitionIdMap = HashMultimap.create();
			HashMap<String, WmiObject> diskDriveDeviceIdMap = new HashMap<String, WmiObject>();
			
			for (WmiObject logicalDisk : logicalDisks){
				// Only network shares are taken here: a logical disk needs both DeviceID and
				// ProviderName, plus a Description of exactly "Network Connection".
				if (logicalDisk.get("DeviceID") != null && logicalDisk.get("ProviderName") != null){
					String desc = (String) logicalDisk.get("Description");
					if (desc != null && desc.equals("Network Connection"))
						diskInfoToLetters.put(logicalDisk, new FileRootPath((String) logicalDisk.get("DeviceID"),false));
				}
			}
			for (WmiObject diskDrive : diskDrives){
				if (diskDrive.get("DeviceID") != null)
					diskDriveDeviceIdMap.put(((String) diskDrive.get("DeviceID")).replaceAll("\\\\", "").trim(), diskDrive);
			}
			// NOTE: Partition map will include some entities like systemReserved which have no WMI DiskPartition object
			for (WmiObject partition : logicalDiskToPartition){
				if (partition.get("Antecedent") != null && partition.get("Dependent") != null){
					// The non-greedy pattern captures the first double-quoted value, so the
					// Antecedent gives the partition ID and the Dependent gives the logical disk
					// ID.
					Pattern p = Pattern.compile("\"(.+?)\"");
					Matcher m1 = p.matcher((String) partition.get("Antecedent"));
					Matcher m2 = p.matcher((String) partition.get("Dependent"));
					if (m1.find() && m2.find())
						partitionIdMap.put(m1.group(1).trim(), m2.group(1).trim());	
				}
			}
			for (WmiObject diskPartition : diskDriveToDiskPartition){
				if (diskPartition.get("Antecedent") != null){
					String diskId = (String) diskPartition.get("Antecedent");
					Pattern p = Pattern.compile("\"(.+?)\""); // Pattern captures from start to end quote
					Matcher m = p.matcher(diskId);
					if (m.find()) {
						// Stripping backslashes turns both the escaped reference form
						// \\\\.\\PHYSICALDRIVE0 and the DeviceID form \\.\PHYSICALDRIVE0 into
						// .PHYSICALDRIVE0, so it matches the diskDriveDeviceIdMap key.
						diskId = m.group(1).replaceAll("\\\\", "").trim();
						if (diskDriveDeviceIdMap.get(diskId)!= null && diskPartition.get("Dependent") != null){
							String partitionId = (String) diskPartition.get("Dependent");
							m = p.matcher(partitionId);
							if(m.find()){
								partitionId = m.group(1).replaceAll("\\\\", "").trim();
								// A partition with no logical disk yields an empty collection, so
								// it adds nothing for this disk.
								for (String id : partitionIdMap.get(partitionId))
									diskInfoToLetters.put(diskDriveDeviceIdMap.get(diskId), new FileRootPath(id,false));
							}
						}
					}
				}
			}
		} catch (WmiUtils.NotWindowsException ex) {
			// Off Windows the exception is logged, and whatever was gathered before it, possibly
			// nothing, is still cached and returned.
			logger.error(null, ex);
		}
		
		logger.info("Keys to values: " + diskInfoToLetters.keySet().size() + ":" + diskInfoToLetters.values().size());
		for (WmiObject key : diskInfoToLetters.keySet())
			logger.info("For key: " + key + " ::: " + diskInfoToLetters.get(key));
		
		wmiDiskInfoToLetters = diskInfoToLetters;
		return diskInfoToLetters;
	}
	
	/**
	 * Calls getControllersWMI first, which throws UnsupportedOperationException off Windows before
	 * the OS check below is reached. A pair is added only when both the controller and the disk
	 * are found in their ID maps.
	 */
	public static HashMultimap<WmiObject, WmiObject> getControllersToDisks() {
		HashMultimap<WmiObject, WmiObject> resultItems = HashMultimap.create();
		Collection<WmiObject> controllers = getControllersWMI();
		HashMap<String, WmiObject> controllerDeviceIdMap = new HashMap<String, WmiObject>();
		
		//Windows disk symbolic names will look like: \\.\PHYSICALDRIVE0
		//To map controllers to disks, we need to perform the following joins on controller->disk results. The win32_ objects are WMI objects:
		//FROM win32_controller JOIN win32_ScsiControllerDevice X ON [Controller].DeviceID = X.Antecedent
		//X JOIN win32_diskDrive Y ON X.Dependent = Y.PnPDeviceID
		//Backslashes are stripped from all IDs before comparing
		
		//build map of controller object info to controller device IDs
		for (WmiObject controller : controllers){
			if (controller.get("DeviceID") != null)
				controllerDeviceIdMap.put(((String) controller.get("DeviceID")).replaceAll("\\\\", ""), controller);
		}
		
		if(SystemUtils.IS_OS_WINDOWS)
		{
			try {
				Collection<WmiObject> controllerToDevice = WmiUtils.getQueryResults("select * from Win32_SCSIControllerDevice");
				Collection<WmiObject> disks = WmiUtils.getQueryResults("select * from Win32_DiskDrive");
				HashMap<String, WmiObject> diskIdMap = new HashMap<String, WmiObject>();
				
				//build hashmap of disks to disk ID strings
				for (WmiObject disk : disks){
					if (disk.get("PNPDeviceID")!= null)
						diskIdMap.put(((String) disk.get("PNPDeviceID")).replaceAll("\\\\", ""), disk);
				}
				
				for (WmiObject controllerDevice : controllerToDevice)
				{
					if (controllerDevice.get("Antecedent") != null)
					{
						String controllerId =(String) controllerDevice.get("Antecedent");
						Pattern p = Pattern.compile("\"(.+?)\""); // Pattern captures from start to end quote
						Matcher m = p.matcher(controllerId);
						if (m.find()){
							controllerId = m.group(1).replaceAll("\\\\", "");
						if (controllerDeviceIdMap.get(controllerId) != null && controllerDevice.get("Dependent") != null)
						{
								String deviceId = (String) controllerDevice.get("Dependent");
								m = p.matcher(deviceId);
								if (m.find()){
									deviceId = m.group(1).replaceAll("\\\\", "");
									if (diskIdMap.get(deviceId) != null)
										resultItems.put(controllerDeviceIdMap.get(controllerId), diskIdMap.get(deviceId));
								}
						}
					}
				}
				}
			} catch (WmiUtils.NotWindowsException e) {}
		}
		
		return resultItems;
	}
	/**
	 * Returns the Win32_SCSIController objects; off Windows it throws
	 * UnsupportedOperationException, and a NotWindowsException from WMI is logged and gives an
	 * empty list.
	 */
	public static Collection<WmiObject> getControllersWMI()
	{
		
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("getControllers");
		
		Collection<WmiObject> resultItems = new ArrayList<WmiObject>();
		
		if(SystemUtils.IS_OS_WINDOWS)
		{
			try {
				resultItems = WmiUtils.getQueryResults("select * from Win32_SCSIController");
			} catch (WmiUtils.NotWindowsException ex) {
				logger.error("Got NotWindowsException", ex);
			}
		} else {
			throw new UnsupportedOperationException("Non-Windows is not supported yet.");
		}
		return resultItems;
	}
	
	/**
	 * Same pattern as getControllersWMI, applied to Win32_Volume.
	 */
	public static Collection<WmiObject> getVolumesWmi() {
		
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.getVolumesWmi");
		
		Collection<WmiObject> resultItems = new ArrayList<WmiObject>();
		if(SystemUtils.IS_OS_WINDOWS)
		{
			try {
				resultItems = WmiUtils.getQueryResults("select * from Win32_Volume");
			} catch (WmiUtils.NotWindowsException ex) {
				logger.error("Got NotWindowsException", ex);
			}
		} else {
			throw new UnsupportedOperationException("Non-Windows is not supported yet.");
		}
		
		return resultItems;
	}
	
	/**
	 * Collects the disk side of each controller-disk pair, so a disk linked to two controllers
	 * appears twice, and a disk with no SCSI controller link is absent.
	 */
	public static Collection<WmiObject> getDisksWMI()
	{
		Collection<WmiObject> resultItems = new ArrayList<WmiObject>();
		HashMultimap<WmiObject, WmiObject> controllersToDisks = getControllersToDisks();
		Set<Map.Entry<WmiObject, WmiObject>> entries = controllersToDisks.entries();
		for(Map.Entry<WmiObject, WmiObject> entry:entries)
		{
			resultItems.add(entry.getValue());
		}
		return resultItems;
	}
	
	/**
	 * Returns the disks whose controller caption shares enough words with any of the given
	 * controller names; the HashSet keeps a disk that several names match only once.
	 */
	public static Collection<WmiObject> getFilteredDisksWMI(Collection<String> controllerNames)
	{
		Collection<WmiObject> resultItems = new HashSet<WmiObject>();
		
		HashMultimap<WmiObject, WmiObject> controllersToDisks = getControllersToDisks();
		Set<Map.Entry<WmiObject, WmiObject>> entries = controllersToDisks.entries();
		for(Map.Entry<WmiObject, WmiObject> entry:entries)
		{
			if (entry.getKey().get("Caption") != null){
				//caption of the controller; sanitize it before token matching
				String diskCaption = entry.getKey().get("Caption").toString().toLowerCase();
				// replaceAll removes these words wherever they occur, even inside longer words,
				// and leaves the spaces around them, so "LSI SAS Controller" becomes "lsi
				// controller" and splits into "lsi", "" and "controller".
				diskCaption = diskCaption.replaceAll("disk|device|scsi|sas", ""); //removes the words "disk", "device", "scsi" and "sas"
				String[] captionTokens = diskCaption.split(" ");
				Collection<String> captionTokenList = Arrays.asList(captionTokens);
				// Each requested name is lowercased and cleaned the same way as the caption, so
				// the comparison ignores case and the removed words.
				for (String controller : controllerNames){
					controller = controller.toLowerCase();
					controller = controller.replaceAll("disk|device|scsi|sas", ""); //removes the words "disk", "device", "scsi" and "sas"
					String[] controllerTokens = controller.split(" ");
					Collection<String> controllerTokenList = Arrays.asList(controllerTokens);
					if (StringUtil.countTokenContainMatches(captionTokenList, controllerTokenList) > 1){ //require more than one matching token
						resultItems.add(entry.getValue());
					}
				}
			}
		}
		return resultItems;
	}
}
