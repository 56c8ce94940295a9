package com.elnoto.v2.discovery.managment;

import com.cysalio.quartz.NtfsHistogramJob;
import com.cysalio.utils.MftRetentionGrabberUtil;
import com.cysalio.utils.NasRetentionGrabberUtil;
import com.cysalio.utils.RetentionGrabberUtil;
import com.cysalio.utils.objects.RetentionObject;
import com.elnoto.libraries.types.FilePath;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.vms.retention.VmsRetentionUtils;
import com.elnoto.v2.discovery.windows.NtfsRetention;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Vms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.HasHistogram;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.naming.AuthenticationException;

/**
 * Base for VMS integrations that work on cameras. Subclasses supply device data and the retention
 * histograms, usually through runVmsRegexHistogram.
 */
public abstract class VmsClass extends DmsClass<Camera> {
	public static final Long NO_RETENTION = -1L; 
	
	@Override
	public Vms getNewDms() { return new Vms(); }

	/** This is an optionally implemented interface to support Vmses which keep their passwords in a database */
	public List<CredentialDto> getPasswordFromVms() throws AuthenticationException, IOException {
		// Null by default, meaning this VMS supplies no credentials. Subclasses that return a list
		// should also override supportsCredentials.
		return null;
	}
	public boolean supportsCredentials() { return false; } //most VMSes will not need to supply credentials 

	public void preUpgrade(String cameraIpAddress) {} //most VMSes will not need pre-upgrade steps. If any do we'll need to implement this in their versions.
	public void postUpgrade(String cameraIpAddress) {} //most VMSes will not need post-upgrade steps. If any do we'll need to implement this in their versions.

	/** Reads the device details this vms knows about into the given camera objects.
	 * @param ipToCameraMap the cameras to run this process on
	 * @return map of the cameras that had their data updated
	 * */
	@Override
	public abstract Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap);
	
	/******************** Retention Histogram Support ****************************/
	/** Implement this to build the retention histograms for the cameras of your Vms, usually by calling
	 * runVmsRegexHistogram with a regular expression whose first group () yields the histogram key.
	 */
	public abstract void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException;
	
	protected enum RetentionRunType {
		ENTIRE_PATH_PLUS_DRIVE_LETTER, FILENAME_ONLY, FILENAME_AND_PATH, FILEPATH_ONLY, NOT_SET, DRIVE_LETTER_AND_PATH_NO_FILENAME
	}
	
	private CustomLoggerAwareLogger VmsClassLogger;
	
	/**
	 * The logger is fetched again at the start of every run so that output goes to the current
	 * daily log and not to one cached from an earlier run.
	 */
	private void refreshDailyLog() { VmsClassLogger = NtfsHistogramJob.getVmsHistLogger();	}
	
	@Inject
	private VolumeInfo volume;
	
	private static final String LOG_PREFIX = "VMS Hist ";
	/** This method runs the retention with either Ntfs or Nas with a regex pattern to match against the file, using the first
	 * group of the match as the key of the camera or stream histogram.
	 * 
	 *  A null vmsName indicates that no histograms will be created. 
	 */
	protected void runVmsRegexHistogram(Map<InetAddress, Camera> ipToCameraMap, String vmsName, String videoFileType, 
			String histogramRegex, RetentionRunType retRunTpe) { 
		refreshDailyLog();
		VmsClassLogger.info("Running VMS Retention " + vmsName + ": " + new Date());
		VmsClassLogger.info("Number of cameras to run VMS retention on for " + vmsName + ": " + ipToCameraMap.size());
		RuntimeService runtimeService = new RuntimeService(); runtimeService.startTimer(LOG_PREFIX + vmsName);
		String vmsDriveLetterString = null;
		// NOT_SET is rejected before any drive is scanned. No other run type can reach the
		// switches below without a value.
		if (retRunTpe == RetentionRunType.NOT_SET) throw new UnsupportedOperationException("You didn't set the retention run type, so you probably shouldn't be calling this yet");
		Set<FileRootPath> driveLetters = VmsRetentionUtils.getDriveLetters(ipToCameraMap);
		String driveLetterString = null;
		if (driveLetters.isEmpty()) {
			VmsClassLogger.info("ALL STREAMS MISSING RECORDING DRIVES");
			int camIndex = 0;
			for (Camera cam : ipToCameraMap.values()) {
				VmsClassLogger.info("Cam " + camIndex + ": " + GsonUtils.getPrettyBasicGson().toJson(cam));
				// Logs at most the first two cameras so the log stays small.
				if (++camIndex == 2) break; //dont need to see too much
			}
		}
		RetentionGrabberUtil retentionGrabberUtil = null;
		List<Camera> cameraList = new ArrayList<>(ipToCameraMap.values());
		
		// all the streams in a camera are potential hash matches as well as the camera itself
		HashMap<String, HasHistogram> hashableLookupOfHistogramObj = new HashMap<String, HasHistogram>(); 
		int countOfCamHash = 0; int countOfStreamHash = 0;
		VmsClassLogger.info("Before building hashableLookupOfHistogramObj");
		//the value is either a Camera or a Stream
		for (Camera camera : cameraList) { 
			if (camera.getRetentionMatchFields(getClassName()) != null) {
				Set<String> retentionMatchFields = camera.getRetentionMatchFields(getClassName());
				if (retentionMatchFields != null) {
					VmsClassLogger.info("Adding " + retentionMatchFields.size() + " camera hashables for " + camera.getIdentifier());
					for (String retMatch : retentionMatchFields) { 
						hashableLookupOfHistogramObj.put(retMatch.toLowerCase(), camera); 
						// Logs only the first nine keys.
						if (++countOfCamHash < 10) VmsClassLogger.info("Adding Camera retMatch to hash: " + retMatch.toLowerCase() + " for " + camera.getIpAddr().getHostAddress());
					}
				}
			}
			if (camera != null && camera.getStreams() != null) {
				for (Stream stream : camera.getStreams()) { 
					//only use streams that belong to this vms
					if (stream.getVmsName() != null && vmsName != null && stream.getVmsName().equals(vmsName) && stream.getRetentionMatchFields() != null) {
						VmsClassLogger.info("Adding " + stream.getRetentionMatchFields().size() + " stream hashables for " + stream.getIdentifier());
						for (String retMatch : stream.getRetentionMatchFields()) { 
							if (retMatch != null) {
								hashableLookupOfHistogramObj.put(retMatch.toLowerCase(), stream);
								if (++countOfStreamHash < 10) VmsClassLogger.info("Adding Stream retMatch to hash: " + retMatch.toLowerCase() + " for " + camera.getIpAddr().getHostAddress());
							} else VmsClassLogger.info("Got null retMatch for " + camera.getIpAddr().getHostAddress());
						} 
					} 
				}
			}
		}
		 
		for (FileRootPath driveLetter : driveLetters) {
			driveLetterString = driveLetter.getAsStringWithNoSlash();
			try {
				if (!FileSystemUtils.FileExists(driveLetter.getAsStringWithSlash())) {
					VmsClassLogger.error("VMSCLASS skipping " + driveLetter.getAsStringWithSlash() + " because it doesnt exist");
					continue;
				}
				// A missing drive, a non-NTFS store or any exception here skips only this drive.
				// The other drives still run.
				FileStore fileStore = Files.getFileStore(driveLetter.getAsPath());
				if (!fileStore.type().toUpperCase().contains("NTFS")) { 
					VmsClassLogger.info(driveLetter.getAsStringWithSlash() + " - was not NTFS, Skipping");
					continue;
				}

				// A root starting with a slash or backslash is treated as a network share and read
				// with the NAS grabber. Any other root is read through the MFT.
				if (driveLetter.getAsStringWithSlash().startsWith("\\") || driveLetter.getAsStringWithSlash().startsWith("/")) {
					retentionGrabberUtil = NasRetentionGrabberUtil.getInstance(driveLetterString);
					
					// network shares are matched using the full share path
					driveLetterString = driveLetter.getAsStringWithSlash();
					
					VmsClassLogger.info("Now not Skipping " + driveLetterString + " because its a network share");
					// if the share is mounted locally, use the partition's drive letter instead
					Collection<Partition> partitions = volume.getPartitions();
					for (Partition partition : partitions) {
						VmsClassLogger.info("Partition mount name is " + partition.getMountName() + " for drive letter " + partition.getDriveLetter() + " and drive letter string from Vms is " + driveLetterString);
						// If more than one partition's mount name is in the share path, the last
						// one wins. vmsDriveLetterString keeps the share path so that file paths
						// under the share can be recognised below.
						if (partition.getMountName() != null && driveLetterString.contains(partition.getMountName().toLowerCase())) {  
							vmsDriveLetterString = driveLetterString;
							driveLetterString = partition.getDriveLetter();
						}
					}
				} else {
					retentionGrabberUtil = MftRetentionGrabberUtil.getInstance(driveLetterString);
				}
			} catch (Exception e) {
				VmsClassLogger.error("Skipping drive letter because we had issues with it get its type", e);
				continue;
			}
			driveLetterString = FormatUtils.validateDriveLetter(driveLetterString);
			VmsClassLogger.info("VMS V2 Histogram running for drive: " + driveLetterString);
			// The path-based types walk full paths. FILENAME_ONLY needs only names and sizes. With
			// videoFileType null, no file type is passed to the grabber.
			switch (retRunTpe){
			case ENTIRE_PATH_PLUS_DRIVE_LETTER:
			case DRIVE_LETTER_AND_PATH_NO_FILENAME:
			case FILEPATH_ONLY:
			case FILENAME_AND_PATH:
				if (videoFileType != null) retentionGrabberUtil.configureRunAllSearch(driveLetter.getAsStringWithSlash(), true, false, videoFileType); 
				else retentionGrabberUtil.configureRunAll(driveLetter.getAsStringWithSlash()); 
				break;
			case FILENAME_ONLY:
				if (videoFileType != null) retentionGrabberUtil.configureRunFilesizeFilename(driveLetter.getAsStringWithSlash(), videoFileType);
				else retentionGrabberUtil.configureRunFilesizeFilename(driveLetter.getAsStringWithSlash());
				break;
			}
			retentionGrabberUtil.setHandleMftZeroSize(true);
			retentionGrabberUtil.useDailyLog();
			
			long numFiles=0; long numFilesRegexMatched=0; long numFilesFailedMatch=0; long numFilesMatchedToStreams = 0;
			try {
				retentionGrabberUtil.start();
				//add a histogram for this drive to each camera/stream
				for (Camera camera : cameraList) {
					if (camera == null) continue;
					Set<String> matchFields = camera.getRetentionMatchFields(getClassName()); 
					if (matchFields != null && matchFields.size() > 0 && vmsName != null) {
						Histogram hist = new Histogram(vmsName + " Hist", driveLetterString, "Date", "Bytes");
						hist.setRetentionDayGoal(null);
						camera.addHistogram(this.getClassName(), hist, driveLetterString);
					}
					 
					if (camera.getStreams() != null) {
						for (Stream stream : camera.getStreams()) { //now do this for streams
							//only for streams that belong to this vms
							if (stream.getVmsName() != null && vmsName != null && stream.getVmsName().equals(vmsName) && 
									stream.getRetentionMatchFields() != null && stream.getRetentionMatchFields().size() > 0) {
								Histogram hist = new Histogram(stream.getVmsName() + " Hist", driveLetterString, "Date", "Bytes");
								hist.setRetentionDayGoal(null);
								stream.addHistogram(hist, driveLetterString);
							}
						}
					} else VmsClassLogger.error("Cam: " + camera.getIpAddr() + " had no streams");
				} //end making histograms
				
				//now we have a histogram per stream with the recording drive as these keys
				Pattern camPattern = Pattern.compile(histogramRegex, Pattern.CASE_INSENSITIVE); //OK to do out here
				RetentionObject retentionObject = null;
				while( (retentionObject = retentionGrabberUtil.getNextLine()) != null) {
					++numFiles; //just for pretty logging at the end and to show progress.
					String matchToCam = null;
					switch(retRunTpe) {
					case FILENAME_ONLY: matchToCam = retentionObject.getFileName();
						break;
					case FILENAME_AND_PATH: matchToCam = retentionObject.getFilePath() + retentionObject.getFileName();
						VmsClassLogger.info("nas matchToCam: " + matchToCam);
						break;
					case FILEPATH_ONLY: matchToCam = retentionObject.getFilePath();
						break;
					case ENTIRE_PATH_PLUS_DRIVE_LETTER:
						// The matched text has the form drive, separator, path, file name, for
						// example d: then \video\cam1\ then a.mkv.
						matchToCam = Paths.get(driveLetterString + File.separator + retentionObject.getFilePath() + retentionObject.getFileName()).toString();
						// If the file path already contains the share, the drive prefix is dropped
						// so the text lines up with share-based keys.
						if (vmsDriveLetterString != null && retentionObject.getFilePath().toLowerCase().contains(FilePath.getShareWithoutSlash(vmsDriveLetterString))) {
							matchToCam = Paths.get(retentionObject.getFilePath() + retentionObject.getFileName()).toString();
							VmsClassLogger.info("nas matchToCam: " + matchToCam);
						}
						break;
					case DRIVE_LETTER_AND_PATH_NO_FILENAME:
						matchToCam = Paths.get(driveLetterString + File.separator + retentionObject.getFilePath()).toString();
						if (vmsDriveLetterString != null && retentionObject.getFilePath().toLowerCase().contains(FilePath.getShareWithoutSlash(vmsDriveLetterString))) {
							matchToCam = Paths.get(retentionObject.getFilePath()).toString();
							VmsClassLogger.info("nas matchToCam: " + matchToCam);
						}
						break;
					}
						
					// Null only when the switch set nothing or the grabber returned a null field.
					// Such a file is logged and skipped.
					if (matchToCam == null) {
						VmsClassLogger.info("matchToCam was null - mftItem was: " + GsonUtils.getPrettyBasicGson().toJson(retentionObject), false); 
						continue;
					} else { matchToCam = matchToCam.toLowerCase(); }
					
					
					if (numFiles < 10) VmsClassLogger.info(driveLetterString + " - looking at filename/path: " + matchToCam);
					//ok matching. now match filenames to camera ip keys
					String regexResult = null;
					if (matchToCam != null) {
						Matcher matchHelper = camPattern.matcher(matchToCam);
						if (!matchHelper.find()) continue;
						++numFilesRegexMatched;
						if (numFilesRegexMatched < 10) VmsClassLogger.info(driveLetterString + " - regex matched '" + matchToCam + "' - Group: '" + matchHelper.group(1) + "'");
						regexResult = matchHelper.group(1).toLowerCase();
					}
					if (hashableLookupOfHistogramObj.containsKey(regexResult)) {
						++numFilesMatchedToStreams;
						//Camera/Stream of the key -> its histogram for this drive letter
						Histogram hist = hashableLookupOfHistogramObj.get(regexResult).getHistogramByDriveLetter(getClassName(), driveLetterString);
						
						// Files modified before the cutoff are summed into one "older" bucket
						// instead of per-date buckets.
						Date cutoffDate = NtfsRetention.DEFAULT_CUTOFF_DATE;
						if (retentionObject.getModTime().after(cutoffDate)) {
							hist.addToHistogram(retentionObject.getModTimeAsString(), retentionObject.getFileSizeDbl());
						} else { hist.addToHistogram("older", retentionObject.getFileSizeDbl()); }
					} else {
						// Keeps logging misses while either counter is still under ten.
						if (numFilesRegexMatched < 10 || numFilesFailedMatch < 10) VmsClassLogger.info(driveLetterString + " - DIDNT MATCH HIST '" + matchToCam + "'");
						++numFilesFailedMatch;
					}
					retentionObject = null;
				}
			} catch (Exception e) {
				VmsClassLogger.error("Exception with " + driveLetter.getAsStringWithSlash() + " for " + vmsName, e); 
			} finally { 
				// Close failures are ignored so the summary logs and the next drive still run.
				try{retentionGrabberUtil.close();} catch (Exception e) {} 
			}
			// The percentage is matched divided by total, times 100. For example, 250 of 1000
			// files gives 25.00%.
			VmsClassLogger.info(String.format("Regex Matched %d files of %d files (%.2f%%) for %s of %s", numFilesRegexMatched, numFiles, (double)numFilesRegexMatched / (double)numFiles*100,
					driveLetter.getAsStringWithSlash(), vmsName));
			VmsClassLogger.info(String.format("Camera Matched %d files of %d files (%.2f%%) for %s of %s", numFilesMatchedToStreams, numFiles, (double)numFilesMatchedToStreams / (double)numFiles*100,
					driveLetter.getAsStringWithSlash(), vmsName));
		} //end for
		
		long timeTaken = runtimeService.printTime(LOG_PREFIX + vmsName, "Histogram Done");
		runtimeService.closeTimer(LOG_PREFIX + vmsName);
		
		VmsClassLogger.info(vmsName + " hist finished in " + 
				TimeUnit.SECONDS.convert(timeTaken, TimeUnit.MILLISECONDS) + " seconds"); 
		VmsClassLogger.info(vmsName + " hist finished at " + new Date()); 
	}
}
