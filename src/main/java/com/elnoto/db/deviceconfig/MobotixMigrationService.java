package com.elnoto.db.deviceconfig;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Migration service that imports Mobotix Cameras from the csv file stored in the
 * work directory into the database, along with their credentials.
 * 
 * <p>
 * Whether the migration has completed is stored as a config value so that the
 * import only runs once.
 */
@Default
@ApplicationScoped
public class MobotixMigrationService {

	private static final String HAS_MIGRATED = "SUCCESSFULLY_MIGRATED_MOBOTIX";
	
	@Inject
	Logger log;
	
	@Inject
	ConfigDao configDao;
	
	@Inject
	DeviceConfigDao deviceDao;
	
	@Inject
	CredentialService credService;
	
	/**
	 * False when the flag is absent, not "true", or unreadable. An unreadable flag therefore lets
	 * the import run again.
	 */
	private boolean hasMigrated() {
		try {
			ConfigDto dto = configDao.queryForId(HAS_MIGRATED);
			return (dto == null) ? false : Boolean.parseBoolean(dto.getValue());
		} catch(SQLException sqle) {
			log.warn("SQL exception checking if Mobotix already migrated", sqle);
		}
		
		return false;
	}
	
	/**
	 * Imports the Mobotix cameras from the csv file in the work directory if not already migrated,
	 * deleting the file after a successful import
	 */
	public void migrateFromCSV() {
		if(!hasMigrated()) {
			File file = new File(BasicConfig.getWorkDir() + "mobotix-config.csv");
			if(!file.exists()) {
				// With no CSV file there is nothing to import, so the flag is set and later runs
				// stop here.
				setMigrated(true);
			} else {
				migrateFromCSV(file);
				// Reads the flag again because the import sets it false on an IOException. In that
				// case the file is kept for a later retry.
				if(hasMigrated()) {
					log.info("Deleted csv file after import, worked=" + file.delete());	
				}
			}
		} else { 
			log.info("Already migrated Mobotix cameras from CSV");
		}
		
	}
	
	private void setMigrated(boolean value) {
		try {
			configDao.createOrUpdate(new ConfigDto(HAS_MIGRATED, Boolean.toString(value)));
		} catch(SQLException sqle) {
			log.error("Unable to set Mobotix Migrated config", sqle);
		}
	}
	
	/**
	 * Returns the value of an optional column, or null when the header lacks it or the record is
	 * too short to hold it.
	 */
	private static String optionalValue(CSVRecord entry, String column) {
		return entry.isSet(column) ? entry.get(column) : null;
	}
	
	/**
	 * Does the import of the specified file into the database
	 * @param file to use to enter the Mobotix cameras in to the database
	 */
	private void migrateFromCSV(File file) {
		try {
			// The first row must be a header. Columns are matched by name ignoring case, and
			// values are trimmed.
			CSVParser parser = CSVParser.parse(file, Charset.defaultCharset(), CSVFormat.RFC4180.withHeader().withIgnoreHeaderCase().withIgnoreSurroundingSpaces());
			for(CSVRecord entry : parser) {
				
				// isSet is false when the header lacks the column or the record is too short to
				// hold it.
				if(!entry.isSet("IP Address")) {
					log.error("Cannot parse Mobotix camera without IP Address, record=" + entry.getRecordNumber());
					continue;
				}
				
				try {
					DeviceConfigDto dto = null;
					try {
						dto = new DeviceConfigDto(entry.get("IP Address"));
					} catch(URISyntaxException badAddress) {
						log.debug("Could not parse ip address for Mobotix Camera, will attempt to coerce it to a url", badAddress);
						dto = new DeviceConfigDto("http://" + entry.get("IP Address"));
					}
					dto.setType(MobotixCamera.class);
					
					String temp = optionalValue(entry, "SNMP Port");
					if(temp != null && temp.trim().length() != 0) {
						try {
							// An unparsable port is logged, and the camera is still stored without
							// it.
							dto.setSnmpPort(Integer.parseInt(entry.get("SNMP Port")));
						}catch(Exception e) {
							log.warn("Exception parsing Mobotix SNMP Port", e);
						}
					}
					
					temp = optionalValue(entry, "SNMP Read Community");
					if(temp != null && temp.trim().length() != 0) {
						dto.setCommString(temp);		
					}
					
					temp = optionalValue(entry, "Name");
					if(temp != null && temp.trim().length() != 0) {
						dto.setDeviceName(temp);
					}

					
					DeviceCredentialDto creds = new DeviceCredentialDto(new MobotixCamera(dto));
					creds.setUsername(optionalValue(entry, "Username"));
					creds.setPassword(optionalValue(entry, "Password"));
					
					// The device row is written before its credentials. If the credentials call
					// throws, the row stays stored.
					deviceDao.createOrUpdate(dto);	
					credService.setCredentials(creds);
					
					log.debug("Finished storing Mobotix Camera from csv, ip=" + dto.getIp());
				}catch(UnknownHostException | URISyntaxException ue) {
					log.error("Could not parse Mobotix camera due to UnknownHostException", ue);
				} catch (SQLException sqle) {
					log.error("Could not save Mobotix camera to the database", sqle);
				}
				
			}
			parser.close();
			// Reached even when single rows failed, so only an unreadable file leaves the flag
			// false.
			setMigrated(true);
		} catch (IOException ioe) {
			log.error("Exception parsing CSV file", ioe);
			setMigrated(false);
		}
		
	}
}
