/*
 * Discovers a video management system's recorder on a Windows host and reports its cameras,
 * services, version and retention data. At startup it finds dm.conf.xml, which fixes the install
 * root used by every later call. getDeviceDataFromDms runs the system's configuration export tool
 * against the server host and port read from that file, or falls back to a manually exported
 * workbook. It reads the workbook's Camera sheet and turns each row owned by this machine's device
 * manager into a Camera with one Stream in the caller's map. calculateRetentionHistogramsPerCamera
 * links those streams to recording folders through info.bin alias tags, then hands a .bix file
 * regex to the shared VmsClass histogram routine. The nested ExcelReader is a streaming xlsx
 * reader that these steps use to read rows one at a time.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.security.auth.DestroyFailedException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Installation is checked by ServiceInstallStrategy with the two services named here. As an
 * application-scoped bean, one instance keeps localPathBase and confFilePath for every later call,
 * and injection supplies configService and randomDebuggingUtils before init runs.
 */
@IsInstalled(strategyClass=ServiceInstallStrategy.class, services={
		@Service(name="VMS_DM"),
		@Service(name="VMS_MDS")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class OnssiSeetecV5Info extends VmsClass {
	
	private static Logger log = Logger.getLogger(OnssiSeetecV5Info.class.getName());
	// Process names reported as holding camera connections; getConnectionProcessNames returns this
	// array itself rather than a copy.
	private final String [] cameraProcessNames = new String[] {
			"VMS_DM.exe"
	};
	// Name of the optional hostname file; its last line replaces the configured hostname when
	// DeviceManager cells are matched.
	private final String hostNameFilename = "OnssiHostName.txt";
	// Set by getDeviceDataFromDms to the hostname file it found; init declares a local of the same
	// name and leaves this field alone.
	String filePath = null;
	// Identifier version passed with the agent DMS name whenever a camera's Stream is created or
	// fetched.
	private static final Integer IDEN_VER = 1;
	
	@Inject
	private RandomDebuggingUtils randomDebuggingUtils;
	@Inject
	private RAConfigService configService;
		
	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	// Every service reported by getDmsServices.
	private final String [] serviceNames = new String[] {
			"VMS_DM",
			"VMS_MDS"
	};
	// The subset of serviceNames passed as critical, here the same two names.
	private final String [] critServiceNames = new String[] {
			"VMS_DM",
			"VMS_MDS"
	};

	public final static String  agentVmsName = "OnssiV5";
	// Install root derived from the first dm.conf.xml found. mds.conf.xml, the export tool,
	// VMS_VA.exe and the service manager are all resolved under it, and it stays null when init
	// finds no config file.
	private String localPathBase;
	
	private String confFilePath;
	private final String confXmlFilename = "dm.conf.xml";

	private static final String videoFileType = ".bix";
	// Matches a .bix file under a folder ending in 16 hex digits followed by two numeric levels.
	// Group 1 is the path up to the hex folder, e.g. D:\rec\0123456789ABCDEF\3\17.bix gives
	// D:\rec\0123456789ABCDEF.
	private static final String onssiSeetecRegex = "(.+[0-9A-Fa-f]{16})\\\\\\d+\\\\\\d+\\.bix"; 

	// Searches every drive under the listed install prefixes and takes the first file the returned
	// set yields. The root is that path passed through removeNumberOfFilepathEnd with 2. Both
	// fields are nulled together when nothing is found.
	@PostConstruct
	private void init() {
		String [] prefixes = new String[] {
				"Program Files\\SeeTec\\conf",
				"Program Files (x86)\\SeeTec\\conf",
				"Program Files\\ONSSI\\Ocularis Recorder\\conf",
				"Program Files (x86)\\ONSSI\\Ocularis Recorder\\conf",
				"Programs\\OnSSI\\Ocularis Recorder\\conf"
		};

		String [] filenames = new String[] {
				confXmlFilename
		};
		
		Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
		log.info("Config files found at: " + GsonUtils.getPrettyBasicGson().toJson(files));
		
		if(files.isEmpty()) {
			log.error("Unable to find config files");
			this.localPathBase = null;
			this.confFilePath = null;
		} else {
			String filePath = files.iterator().next().getAbsolutePath();
			this.localPathBase = FileSystemUtils.removeNumberOfFilepathEnd(filePath, 2);
			this.confFilePath =  filePath;
		}
		
		log.info("localPathBase: " + this.localPathBase);
		log.info("confFilePath: " + this.confFilePath);
	}
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	// Reads dm.conf.xml on each call and prefers CoreServiceMasterPort over EntMgrPort, passing
	// over either when it holds -1. For example, master -1 with EntMgrPort 8080 gives 8080, and no
	// usable match gives null.
	private Integer getLocalPortNumber() {
		
		Integer portNumber = null;
		String fileContents = FileSystemUtils.ReadTextFile(this.confFilePath);
		Pattern p = Pattern.compile("<EntMgrPort>(\\d+)<\\/EntMgrPort>");
		Pattern master_host_p = Pattern.compile("<CoreServiceMasterPort>(\\d+)<\\/CoreServiceMasterPort>");
		Matcher master_matcher = master_host_p.matcher(fileContents);
		Matcher m = p.matcher(fileContents);
		if (master_matcher.find() && !master_matcher.group(1).equals("-1") ) {
			return Integer.parseInt(master_matcher.group(1));
		} else if (m.find() && !m.group(1).equals("-1")) {
			return Integer.parseInt(m.group(1));
		}

		log.info("No match in dm.conf.xml file for valid port");
		return portNumber;
	}
	
	// Returns at most one host: CoreServiceMasterHost unless it is -1, otherwise EntMgrHost, which
	// unlike the port is taken whatever its value. An empty list means the export loop in
	// getDeviceDataFromDms runs zero times.
	private List<String> getServerIP() {
		List <String> serverIPs = new ArrayList<String>();
		String fileContents = FileSystemUtils.ReadTextFile(this.confFilePath);
		Pattern p = Pattern.compile("<EntMgrHost>(\\S+)<\\/EntMgrHost>");
		Pattern master_host_p = Pattern.compile("<CoreServiceMasterHost>(\\S+)<\\/CoreServiceMasterHost>");
		Matcher master_matcher = master_host_p.matcher(fileContents);
		Matcher m = p.matcher(fileContents);
		if (master_matcher.find() && !master_matcher.group(1).equals("-1") ) {
			log.info("Master Server IP is: " + master_matcher.group(1));
			serverIPs.add(master_matcher.group(1));
		} else if (m.find()) {
			log.info("Server IP is: " + m.group(1));
			serverIPs.add(m.group(1));
		} else {
			log.info("No match in dm.conf.xml file for Master ServerIP");
		}
		return serverIPs;
	}
	
	// Fills and returns the caller's map in four steps: settle the hostname, collect recording
	// paths, export or pick the camera workbook, then read the Camera sheet row by row. Any
	// exception after the recording-path step is logged, and the map is returned holding the rows
	// added before it.
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		String hostname = BasicConfig.getHostName();
		
		/**
		 * Need the windows machine hostname for determining whether
		 * the camera should be observed or ignored.
		 */
		try {
			String[] prefixes = new String[] {
					"Program Files\\Elnoto\\Video Network Navigator RA\\apache-tomcat-7.0.65\\bin"};
			String[] filenames = new String[] {
					hostNameFilename};
			Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
			if (files.isEmpty()) {
				log.debug("Unable to find hostname file");
			} else {
				filePath = files.iterator().next().getAbsolutePath();
				log.debug("Host File found: " + filePath);
				try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
					String sCurrentLine;
					while ((sCurrentLine = br.readLine()) != null) {
						// Each line overwrites hostname, so the trimmed last line of the file is
						// the one that counts.
						hostname = sCurrentLine.trim();
					}
				} catch (IOException e) {
					log.error("error in reading the host file" + e);
				}
			}
		} catch (Exception e) {
			log.error("error in finding the hostfile: " + e);
		}
		log.info("This machines' hostname is :" + hostname);
		
		File tempOutputFileLocation = null;
		ExcelReader reader = null;
		Set<String> recorderPaths = new HashSet<String>();
		try{
			// Every <Path> in mds.conf.xml becomes a recorder path, and the same set is given to
			// every stream added below. A read or match failure leaves the set empty without
			// stopping discovery.
			String recordingPathConfLoc = localPathBase + "\\conf\\mds.conf.xml";
			String recordingPathRegex = ".*<Path>([^<]+)<\\/Path>.*";
			Pattern p = Pattern.compile(recordingPathRegex);
			Matcher m = p.matcher(FileSystemUtils.ReadTextFile(recordingPathConfLoc));
			while (m.find()) {
				String recorderPath = m.group(1);
				recorderPaths.add(recorderPath);
				log.info("Found recording path: " + recorderPath);
			}
		} catch(Exception e) {
			log.error("Error grabbing recording paths", e);
		}
		
		try {
			// Relative fallback workbook, chosen only when the product's major version is below
			// the required major.
			File manuallyExportedXlsx = new File("../../../OnSSI/configExp.xlsx");
			File chosenExcelFile = null;
			String productVersionFile = localPathBase + "\\VersatileApplications\\VMS_VA.exe";
		    log.info("Product version file: " + productVersionFile);
		    String productVersion = FileSystemUtils.getFileProperty(localPathBase + "\\VersatileApplications\\VMS_VA.exe", "Version");
		    log.info("Product version: " + productVersion);
		    String [] prodVersionParts = productVersion.split("\\.");
		    String [] ProductReqVersion = (Double.toString(6.8)).split("\\.");
		    // The required version splits into major 6 and minor 8. So 7.1 passes on the major,
		    // 6.9 passes because minor 9 >= 8, and 5.4 takes the manual workbook.
		    if (Double.parseDouble(prodVersionParts[0]) >= Double.parseDouble(ProductReqVersion[0])) {
		    	if (Double.parseDouble(prodVersionParts[0]) > Double.parseDouble(ProductReqVersion[0])
		    			|| Double.parseDouble(prodVersionParts[1]) >= Double.parseDouble(ProductReqVersion[1])) {
		    		for (String serverIp: getServerIP()) {
		    			KeyStore.PasswordProtection password = null;
		    			Credential vmsCred = configService.getVmsCredentials();
		    			if(vmsCred == null) {
		    				log.error("Vms Credentials not found");
		    			}
		    			password = vmsCred.getProtectedPassword();
						String exeLoc = localPathBase + "\\tools\\ConfigurationExport\\VMS_ConfigurationExport.exe";
						// Each server gets a fresh temp name. The tool writes into that file's
						// folder, and the expected workbook is that name plus .xlsx.
						tempOutputFileLocation = File.createTempFile("configExp", "");
						// Host, port, login and password go as name:value arguments; the tool path
						// and the path argument are quoted so spaces in folders survive.
						String cmd = "\"" + exeLoc +"\""	+ " host:" + serverIp + " port:" + getLocalPortNumber() 
								+ " user:" + configService.getVmsLogin() + 
								" pass:" + String.valueOf(password.getPassword()) + " \"path:" + tempOutputFileLocation.getParent() 
								+ "\" file:" + tempOutputFileLocation.getName();
						// The logged copy swaps the password for a placeholder, so the real value
						// never reaches the log.
						log.info("cmdString: " + cmd.replace("pass:" + String.valueOf(password.getPassword()), "pass:PASSWORD_FROM_DB"));
						String execReply = Executor.Exec(cmd);
						log.info("StringFromRunningExec: " + execReply);
						try {
							// A reply containing "Export failed" raises a critical login event;
							// errors while raising it are swallowed so the loop goes on to the
							// next server.
							if(execReply.contains("Export failed")) {
								RockonTracker.addEvent(new Events("VMS Login Error", "0", "critical", ""+execReply));
							}
						} catch (Exception e) {}
						
						try {
							password.destroy(); //erase the password chars
						} catch(DestroyFailedException e) {
							log.warn("Failed to destroy password for VMS DB Credential", e);
						}
					}
					// Names the workbook of the last server exported, because
					// tempOutputFileLocation is replaced on each pass.
					chosenExcelFile = new File(tempOutputFileLocation.getParent() + "\\"+ tempOutputFileLocation.getName() + ".xlsx");
		    	}
		    } else {
		    	chosenExcelFile = manuallyExportedXlsx;
		    }
			
			log.info("using xlsx file: " + chosenExcelFile.getAbsolutePath());
			if (!chosenExcelFile.exists()) {
				log.info("Excel file doesn't exist");
				try {
					log.info("Excel file doesn't exist at: " + chosenExcelFile.getCanonicalPath());
				} catch(IOException ioe) {}
				return ipToCameraMap;
			} else {
				try {
					log.info("Excel file location: " + chosenExcelFile.getCanonicalPath());
				} catch(IOException ioe) {}
			}
			
			// Maps each header text to its position among the valued cells of row 2. Data rows
			// look up that position as a zero-based column index.
			Map<String,Integer> columnNameToIdxMap = new HashMap<String,Integer>();
			reader = new ExcelReader();
			reader.openWorkbook(chosenExcelFile.getAbsolutePath());
			reader.openSheet("Camera");
			
			int rowCounter = 0;
			Map<String,String> row;
			// getRow gives one sheet row per call, keyed by column letters, without cells that
			// hold no value, and returns null after the last row.
			while( (row = reader.getRow()) != null ) {
				rowCounter++;
				
				// `cellCounter` just enumerates how many cells were found
				Iterator<Entry<String, String>> iterator = row.entrySet().iterator();
				int cellCounter = 0;
				Map<Integer, String> colNumToContents = new HashMap<>();
				while(iterator.hasNext()) {
					cellCounter++;
					Entry<String, String> cell = iterator.next();
				
					String cellVal = cell.getValue();
					log.debug("CellVal: " + cellVal);
					
					// The first two rows are metadata. 
					if (rowCounter == 2) { // column names row
						columnNameToIdxMap.put(cellVal, cellCounter-1);
					} 
					else if (rowCounter > 2) { //data rows
						// Column letters to zero-based index, e.g. A gives 0 and AA gives 26
						int cellIndex = 0;
						for (char ch : cell.getKey().toCharArray()) {
							// Letters are read as base-26 digits with A as 1, e.g. AB gives 1*26+2
							// = 28, then 27 after the minus one.
							cellIndex = cellIndex * 26 + (ch - 64);
						}
						cellIndex -= 1;
						colNumToContents.put(cellIndex, cellVal);
					}
				}
				
				// The first two rows hold no camera data, skip them
				if (rowCounter < 3) continue;
				
				// "No." indicates which camera this is
				String numberString = null;
				Integer cameraNum; 
				try {
					// A missing No. header or cell makes the lookup or trim throw, which skips the
					// row. A non-numeric value leaves cameraNum null, and the device manager check
					// below drops that row.
					numberString = colNumToContents.get(columnNameToIdxMap.get("No.")).trim();
					cameraNum = null;
				} catch (NullPointerException ex) {
					log.info("OK - Skipping row " + rowCounter + " due to no number");
					continue; // Skip processing
				}
				
				try {
					cameraNum = Integer.parseInt(numberString);
				} catch (NumberFormatException e) {}

				String deviceManager = null;
				//we only care whether depending on DeviceManager_<this machine> 
				// or just DeviceManager
				Integer deviceManagerIdx = columnNameToIdxMap.get("DeviceManager");
				// A row without a DeviceManager cell is treated as empty.
				if (deviceManagerIdx == null || !colNumToContents.containsKey(deviceManagerIdx)) {
					log.info("Skipping empty row");
					continue; // Ignore this empty line
				}

				String deviceManagerCell = colNumToContents.get(deviceManagerIdx);
				deviceManager = deviceManagerCell == null ? null : deviceManagerCell.trim();

				// Means the camera is irrelevant to this DM
				if (cameraNum == null 
					|| deviceManager == null 
					|| !(deviceManager.equalsIgnoreCase("DeviceManager_" + hostname) 
							|| deviceManager.equalsIgnoreCase("DeviceManager") 
							|| deviceManager.equalsIgnoreCase(hostname))) {
					log.info(String.format("Skipping row with cameraNum: %s, deviceManager: %s. This machine's hostname is: %s", 
							cameraNum, deviceManager, hostname));
					continue; // pertains to other DM, ignore
				}

				// Name becomes the stream name, which calculateRetentionHistogramsPerCamera later
				// matches against info.bin aliases.
				String streamName = colNumToContents.get(columnNameToIdxMap.get("Name"));
				String ringBufferSize = colNumToContents.get(columnNameToIdxMap.get("Ring buffer size"));
				
				// Ring buffer size is expected as "<n> Days"
				Long retentionDays = null;
				try {
					// "30 Days" gives 30. A missing cell or any other text leaves the retention
					// goal null, but the row is still added.
					retentionDays = Long.parseLong(ringBufferSize.replace("Days", "").trim());
				} catch (NumberFormatException | NullPointerException numberFormatException) {
					log.error("ROW: " + rowCounter + " - Error, retention wasnt in the days format that was expected: " + ringBufferSize);
				}

				// Get the actual data
				String ipAddr =   colNumToContents.get(columnNameToIdxMap.get("IP address"));
				String resolution = colNumToContents.get(columnNameToIdxMap.get("Resolution"));
				String codec = colNumToContents.get(columnNameToIdxMap.get("Streaming mode"));
				log.info("Adding camera: " + ipAddr + " - " + resolution + " - " + codec + " - " + streamName);
				
				Camera camera = null;
				InetAddress ipAddress;
				try {
					// An unparseable address skips the row before any camera exists, so the map
					// gains no entry for it.
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.error("Could not get address for " + ipAddr);
					continue;
				}
				
				// Create or fetch the camera, add the stream to it.
				if(ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				} else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
				}
				camera.setNumber(cameraNum);
				// The stream is tied to this agent's DMS name and IDEN_VER; a null result from
				// getOrAddStream leaves the row unfilled.
				Stream stream = camera.getOrAddStream(new Stream(getDmsNameFromAgent(), IDEN_VER));
				if(stream == null) continue;
				stream.setRecorderPaths(recorderPaths);
				stream.setStreamNumber(cameraNum);
				stream.setResolution(resolution);
				stream.setCodec(codec);
				stream.setRetentionDayGoal(retentionDays);
				stream.setName(streamName);
				stream.setFromVms(true);
				stream.addRefIdentifier(getDmsRef());
			}
		} catch (Exception e) {
			log.error("exception on ONSSI Seetec", e);
		} finally {
			// The workbook is closed, and the temp file and the exported workbook are deleted
			// here. This runs on every exit path, including
			// the early return when the workbook is missing.
			try{if(reader != null) reader.closeWorkbook();}catch(Exception e){}
			try{tempOutputFileLocation.delete();}catch(Exception e){}
			try{new File(tempOutputFileLocation.getParent() + "\\"+ tempOutputFileLocation.getName() + ".xlsx").delete();}catch(Exception e){}
		}
		return ipToCameraMap;
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		
		// The version is read from the service manager executable's file properties and stays
		// empty when that file is missing.
		String path = localPathBase + "\\Tools\\ServiceManager\\VMS_ServiceManager.exe";
		String productVersion = "";
		if (FileSystemUtils.FileExists(path)) {
			productVersion = FileSystemUtils.getFileProperty(path, "version") ;
			log.info("VMS VERSION: " + productVersion);
		}

		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("Onssi V5");
		config.setProductVersion(productVersion);
		return config;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
	
	// Links each stream to its recording folder, then runs the shared .bix histogram for this
	// agent. Stream names are indexed first so each info.bin costs one map lookup; when two
	// streams share a name, the last one met wins.
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		
		// 1. First create the map to be used to find which Stream to put the matchField (folder path) in,
		// rather than iterating over every camera's streams for each info.bin file.
		Map<String, Stream> streamNameToStream = new HashMap<>();
		for(Camera c : ipToCameraMap.values()) {
			for(Stream s: c.getStreams()) {
				String streamName = s.getName();
				streamNameToStream.put(streamName, s);
				log.info("Stream names in map creation: " + streamName);
			}
		}
		
		// Onssi-Seetec: info.bin files contain the link between stream and path.
		// 2. Find the info.bin files
		Set<String> files = randomDebuggingUtils.findFileOnAllDrivesByName("info.bin");
		// The lazy group takes the text of the first alias element found. Because . does not match
		// line breaks, the element and its text must lie on one line.
		Pattern p = Pattern.compile(".*<element name=\"alias\" type=\"string\">(.+?)<\\/element>.*");

		// 3. Check every info.bin file we got
		for (String infoBinFilename : files) {
			log.info("Info bin file investigating: " + infoBinFilename);
			
			// Reads the whole file into memory to get the metadata
			String fileContents = FileSystemUtils.ReadTextFile(infoBinFilename); 
			
			// 4. If the current info.bin has the stream name tag, we look for matches, and then save them in the stream
			if (!fileContents.contains("element name=\"alias\"")) continue;
			
			Matcher m = p.matcher(fileContents);
			if(m.find()) {
				String streamName = m.group(1);
				log.info("stream name: " + streamName);
				
				// The folder containing info.bin is the match field
				String matchField = FileSystemUtils.removeNumberOfFilepathEnd(infoBinFilename, 1);
				log.info("matchField: " + matchField);
				// Aliases store spaces as '+', so Front+Door is looked up as Front Door. An alias
				// with no stream of that name is ignored.
				streamName = streamName.replace("+", " ");
				Stream stream = streamNameToStream.get(streamName);
				if(stream != null) {
					stream.addRetentionMatchField(getDmsNameFromAgent(), matchField);
					log.info(String.format("Adding %s to %s stream", matchField, streamName));
				}
			}
		}
		
		// Use the AgentDmsName to avoid conflict when there's multiple DM of Onssi
		super.runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, onssiSeetecRegex, RetentionRunType.ENTIRE_PATH_PLUS_DRIVE_LETTER);
	}
	
	// Reads an xlsx workbook as a zip of XML parts through a StAX reader. Calls must come in this
	// order: openWorkbook, openSheet, then getRow or getSheet, then closeWorkbook. The fields hold
	// the zip, the parsed lookups and the single open sheet reader between those calls.
	public static class ExcelReader {
		
		XMLInputFactory factory;
		ZipFile zipFile = null;
		Map<String, InputStream> zipMap;
		/**
		 * Sheet display name to zip entry path, built by openWorkbook.
		 */
		Map<String, String> sheetMap;
		/**
		 * Position of each cellXfs xf entry, as a decimal string, mapped to its numFmtId.
		 */
		Map<String, String> styleMap;
		/**
		 * Shared string table in file order, indexed by the value of cells typed s.
		 */
		String[] sharedStrings;
		/**
		 * Reader on the sheet chosen by openSheet; null when no sheet is open.
		 */
		XMLStreamReader sheetReader = null;
		
		public void closeSheet() throws Exception {

			 // Returns at once when no sheet is open, so a second close does nothing.
			 if(sheetReader == null) return;
			 
			 sheetReader.close();
			 sheetReader = null;
		}
		
		public void closeWorkbook() throws Exception {
			
			// The sheet reader is closed before the zip it streams from.
			closeSheet();
			 
			if(zipFile != null) {
				zipFile.close();
				zipFile = null;
			}
		}


		/**
		 * Turns raw <v> text into display text. Cells typed s get a shared-string lookup; untyped
		 * cells whose style maps to a listed numFmtId become date-time text; everything else keeps
		 * the raw text.
		 */
		private String formatCell(String value, String type, String style) throws Exception {
			
			String s = null;
			if(type == null) { 
				if(style == null) {
					s = value;
				} else {
					String st = styleMap.get(style);
					// Only styles whose numFmtId is in this list are formatted as date-times;
					// other styled numbers stay raw.
					List<String> dateTimeFormats = Arrays.asList(new String[] {"14", "22", "164", "165", "166", "167", "168", "169", "170", "171", "172", "173", "174", "175"}); 
					if(dateTimeFormats.contains(st)) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date date;
						date = sdf.parse("1900-01-01");
						//the following code calculates a delta for the number of of days past 01/01/1900
						// and then calculates the partial day fraction to get the time
						Double dbl = new Double(value);				
						// The whole part is the day count and the fraction is the time of day. For
						// example, 2.5 gives 2 days and 43200 seconds, so 1900-01-01 plus 0 days
						// and 12 hours prints 1900-01-01 12:00:00.
						int days = (int) Math.floor(dbl);
						Double secs = dbl - days;
						Integer seconds = (int) Math.round(86400.0 * secs);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						//Excel serial days count from 1 and treat 1900 as a leap year, hence the offset of two
						cal.add(Calendar.DAY_OF_MONTH, days - 2);
						cal.add(Calendar.SECOND, seconds);

						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						s = sdf.format(cal.getTime());
					} else {
						s = value;
					}
				}
			} else if(type.equals("s")) { //string
				// Value 3 returns sharedStrings[3], the fourth string read by openWorkbook.
				s = sharedStrings[Integer.parseInt(value)];
			} else {
				s = value;
			}
			return s;
		}
		
		/**
		 * Attributes are keyed by local name only, so namespace prefixes are dropped; e.g. a
		 * cell's r, t and s.
		 */
		private Map<String,String> getAttributes(XMLStreamReader stream) {
			 
			 Map<String,String> attributes = new HashMap<String,String>();
			 Integer count = stream.getAttributeCount();
			 for(Integer i = 0; i < count; ++i) {
				 
				 String name = stream.getAttributeLocalName(i);
				 String value = stream.getAttributeValue(i);
				 attributes.put(name, value);
			 }
			 return attributes;
		}
		
		/**
		 * Keeps the letters before the first digit, e.g. AB12 gives AB. Null or empty input gives
		 * null, and a reference with no digits comes back whole.
		 */
		public String getColumnRef(String cellRef) {
			 
			if(cellRef == null || cellRef.equals("")) return null;
			
			String ref = "";
			char [] chars = cellRef.toCharArray();
			for(char ch : chars) {
				
				if(!Character.isDigit(ch)) {
					ref+=ch;
				} else {
					return ref;
				}
			}
			
			return ref;
		}
		
		/**
		 * Names of all sheets found by openWorkbook, sorted alphabetically.
		 */
		public List<String> getSheetNames() {
			
			List<String> sheetNames = new ArrayList<String>();
			for(String key : sheetMap.keySet()) {
				sheetNames.add(key);
			}
			Collections.sort(sheetNames);
			return sheetNames;
		}
		
		//this function gets the Entry and returns a stream opened to the entry
		private XMLStreamReader getStreamReader(String sheet) throws Exception {

			// The path must name an entry in the open zip; the returned reader streams that
			// entry's XML from its start.
			ZipEntry entry = zipFile.getEntry(sheet);
			InputStream is = zipFile.getInputStream(entry);
			XMLStreamReader streamReader = factory.createXMLStreamReader(is);
			return streamReader;
		}
		
		//Open the just the Sheet we will need leaving the workbook open
		public void openSheet(String sheetName) throws Exception {
			
			// The name must match a sheet element's name attribute exactly, e.g. Camera, because
			// it is looked up in sheetMap.
			String sheetPath = sheetMap.get(sheetName);
			sheetReader =  getStreamReader(sheetPath);
		}
		
		//This method Opens the Zip archive file
		//Maps the styles to memory
		//Maps the sheets to memory
		//Maps the shared strings into memory
		//***** leaves the workbook Open *****
		public void openWorkbook(String workbookFileName) throws Exception {
			
			// Parts are read in a fixed order: workbook.xml for sheet names, styles.xml for number
			// formats, then sharedStrings.xml for the string table. Each part's reader is closed
			// before the next opens, while the zip stays open for openSheet.
			zipFile = new ZipFile(workbookFileName);
			factory = XMLInputFactory.newInstance();
			// Workbook parts need neither DTDs nor external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			sheetMap = new HashMap<String,String>();
			
			//Get Sheet Names and sheet index
			XMLStreamReader sr = getStreamReader("xl/workbook.xml");
			while ( sr.hasNext() ) {
				sr.next();
				if ( sr.getEventType() == XMLStreamConstants.START_ELEMENT ) {
					String tag = sr.getLocalName();
					if ( tag.equals("sheet")) {
						Map<String,String> attributes = getAttributes(sr);
						String sheetName = attributes.get("name");
						// The path is built from sheetId, so sheetId 2 maps to
						// xl/worksheets/sheet2.xml.
						String sheetPath = "xl/worksheets/sheet" + attributes.get("sheetId") + ".xml";
						sheetMap.put(sheetName, sheetPath);
					}
				}
			}
			sr.close();
			
			//Get Styles for dates
			styleMap = new HashMap<String,String>();
			sr = getStreamReader("xl/styles.xml");
			// xfs records which list the parser is inside. xf entries under cellStyleXfs are
			// therefore skipped, and only cellXfs entries are numbered, starting from 0.
			String xfs = "";
			Integer xfCount = 0;
			while ( sr.hasNext() ) {
				sr.next();
				if ( sr.getEventType() == XMLStreamConstants.START_ELEMENT ) {
					String tag = sr.getLocalName();
					if ( tag.equals("cellStyleXfs") ) {
						xfs = "cellStyle";
						continue;
					}
					if ( tag.equals("cellXfs") ) {
						xfs = "cell";
						continue;
					}
					if ( tag.equals("xf") && xfs.equals("cell") ) {
						Map<String,String> attributes = getAttributes(sr);
						styleMap.put(xfCount.toString(), attributes.get("numFmtId"));
						xfCount++;
					}
				}
			}
			sr.close();
			
			//Get StringTable Item count
			sr = getStreamReader("xl/sharedStrings.xml");
			Integer i = 0;
			while ( sr.hasNext() ) {
				sr.next();
				Integer eventType = sr.getEventType();
				if ( eventType == XMLStreamConstants.START_ELEMENT ) {
					String tag = sr.getLocalName();
					if ( tag.equals("sst") ) {
						Map<String,String> attributes = getAttributes(sr);
						// uniqueCount sizes the array before any <t> is read, which works because
						// sst is the part's root element.
						Integer uniqueCount = Integer.parseInt(attributes.get("uniqueCount"));
						sharedStrings = new String[uniqueCount];
						continue;
					}
					if ( tag.equals("t") ) {
						// Steps onto the text inside <t>. An empty element yields no text event,
						// so getText throws and the string stays empty after the warning.
						sr.next();
						String s = "";
						try {
							s = sr.getText();
						} catch(IllegalStateException e) {
							//possibly could see this when the strings contains spaces
							log.warn("Encountered a space or something non text", e);
							//for example: <t xml:space="preserve"> </t>
						}
						sharedStrings[i++] = s;
					}
				}
			}
			sr.close();
		}
		
		/**
		 * Advances the open sheet to the end of the next row element and returns its valued cells
		 * keyed by column letters, in document order. A row without valued cells gives an empty
		 * map, and null means the sheet is exhausted.
		 */
		public Map<String, String> getRow() throws Exception {
			 
			String ref = "";
			String type = "";
			String style = "";
			String s = "";
			Map<String,String>result = new LinkedHashMap<String,String>();
			 
			while ( sheetReader.hasNext() ) {
                sheetReader.next();
                Integer eventType = sheetReader.getEventType();

                if ( eventType == XMLStreamConstants.START_ELEMENT ) {
                	String tag = sheetReader.getLocalName();
                	if (tag.equals("c")) {
                		Map<String,String> attributes = getAttributes(sheetReader);
                		ref = getColumnRef(attributes.get("r"));
                		type = attributes.get("t");
                		style = attributes.get("s");
						// Walks forward to this cell's <v>, stopping at </c> for cells that have
						// none. Text events are skipped first because getLocalName fails on them.
						while( !tag.equals("v") ) {
                			sheetReader.next();
                			eventType = sheetReader.getEventType();
                			if(eventType == XMLStreamConstants.CHARACTERS) continue;
                			tag = sheetReader.getLocalName();
                			if(eventType == XMLStreamConstants.END_ELEMENT && tag.equals("c")) break;
                		}
                		// A cell with no <v> is left out of the row map.
                		if(!tag.equals("v")) continue;
                		while( eventType != XMLStreamConstants.CHARACTERS ) {
                			sheetReader.next();
                			eventType = sheetReader.getEventType();
                		}
                		s = sheetReader.getText();
                		s = formatCell(s, type, style);
                		result.put(ref, s);
                	}
                } else if ( eventType == XMLStreamConstants.END_ELEMENT ) {
                	String tag = sheetReader.getLocalName();
                	if (tag.equals("row")) return result;
                }
			 }
			 return null;
		}
		
		/**
		 * Reads every remaining valued cell of the open sheet into one map keyed by full
		 * reference, e.g. B7, with no row boundaries. It shares sheetReader with getRow, so
		 * whichever runs second picks up where the other stopped.
		 */
		public Map<String,String> getSheet() throws Exception {
			 
			String ref = "";
			String type = "";
			String style = "";
			String s = "";
			Map<String,String>result = new HashMap<String,String>();
			 
			while ( sheetReader.hasNext() ) {
                sheetReader.next();
                Integer eventType = sheetReader.getEventType();

                if ( eventType == XMLStreamConstants.START_ELEMENT ) {
                	String tag = sheetReader.getLocalName();
                	if (tag.equals("c")) {
                		Map<String,String> attributes = getAttributes(sheetReader);
                		ref = attributes.get("r");
                		type = attributes.get("t");
                		style = attributes.get("s");
						while( !tag.equals("v") ) {
                			sheetReader.next();
                			eventType = sheetReader.getEventType();
                			if(eventType == XMLStreamConstants.CHARACTERS) continue;
                			tag = sheetReader.getLocalName();
                			if(eventType == XMLStreamConstants.END_ELEMENT && tag.equals("c")) break;
                		}
                		if(!tag.equals("v")) continue;
                		while( eventType != XMLStreamConstants.CHARACTERS ) {
                			sheetReader.next();
                			eventType = sheetReader.getEventType();
                		}
                		s = sheetReader.getText();
                		s = formatCell(s, type, style);
                		result.put(ref, s);
                	}
                }
			}
			return result;
		}
	
	}


}
