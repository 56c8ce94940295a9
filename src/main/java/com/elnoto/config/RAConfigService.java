/*
 * Reads and writes agent state in a key/value config store through the injected ConfigDao:
 * histogram run times, counters and results, per-camera retention and HTTP check results stored as
 * JSON, cached device, VMS and agent snapshots, event-log positions, site settings and VMS
 * credentials looked up through CredentialService. Most methods catch failures, log them and
 * return null, -1, a default or an empty map rather than throwing, so callers must check for those
 * values. Histogram timing expects updateLastHistogramTimeStarted before
 * updateLastHistogramTimeCompleted; getTimeTakenByLastHistogram subtracts the two stored
 * timestamps. Subclasses supply platform-specific directories and drive information through the
 * abstract getters.
 */
package com.elnoto.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.communicaton.SiteConfigOptions;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.security.EncryptionService;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.libraries.vnnjsonobjects.HttpVulnCheckResult;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsDbCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.security.auth.DestroyFailedException;

import org.apache.log4j.Logger;

/**
 * Configuration Service
 *
 * <p>Config database CRUD operations base class</p>
 *
 */
public abstract class RAConfigService extends ConfigService
{
    /**
     * Returned by getDatabaseName; it has the same text as RA_CONFIG_TABLE.
     */
    public static final String DATABASE_NAME="raconfig";
    public static final String COLLECTOR_AGENT_TABLE_NAME="collectordata";
    
    public static final String RECORDING_BYTES_TABLE="recordingBytes";
    public static final String RA_CONFIG_TABLE="raconfig";
    public static final String OID_TABLE="oid";
    public static final String SWITCH_CONFIG_TABLE="switches";
    public static final String DEVICE_CONFIG_TABLE="devices";

    /**
     * File names and an ini section name exposed for other code; nothing in this class reads them.
     */
    public static final String DetectedStorstacFilename="DetectedStorStacMachines.txt";
    public static final String StorstacFilename="storstac.txt";

    public static final String StorstacLoginFile = "loginFile.txt";
    public static final String vmsLoginFile = "vmsLoginFile.ini";
    public static final String loginSection = "AUTH";
    
    public static final String OPEN_HARDWARE_MONITOR_LOCATION = "../../OpenHardwareMonitor";  
    public static final String OPEN_HARDWARE_MONITOR_WAR_LOCATION = "classes/OpenHardwareMonitor";  
    public static final String OPEN_HARDWARE_MONITOR_EXE_NAME = "OpenHardwareMonitor.exe";
    
    /**
     * Sixty seconds expressed in milliseconds, so the value is 60000.
     */
    public static final int SOCKET_MS_WAIT_TIME = (int)TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    /**
     * Stored as a key name, not as a file path.
     */
    public static final String MILESTONE_XML_CHECKSUM_LOCATION = "MILESTONE_CONFIG_LOCATION";

    public static final String RA_HISTOGRAM_EXCEPTION_BACKUP_FILENAME = "SuperHistExceptionFile.txt";
    public static final String MAX_MEM_VAL = "maxMemoryValue";
    public static final String NET_DEBUG = "netDebugRa";

    /**
     * Key names in the key/value store for the histogram start and end times (epoch milliseconds
     * as decimal text), the last histogram JSON and the run counter.
     */
    private static final String LAST_NTFS_HISTOGRAM_TIME_STARTED = "LAST_NTFS_HISTOGRAM_TIME_STARTED";
    private static final String LAST_NTFS_HISTOGRAM_TIME_COMPLETED = "LAST_NTFS_HISTOGRAM_TIME_COMPLETED";
    private static final String LAST_NTFS_HISTOGRAM_JSON = "LAST_NTFS_HISTOGRAM_JSON";
    private static final String NTFS_HISTOGRAM_TIMES_RUN = "NTFS_HISTOGRAM_TIMES_RUN";

    private static final String RETENTION_EXCEPTION_STORAGE = "RETENTION_EXCEPTION_STORAGE";


    /**
     * Event-log position keys are this prefix plus the upper-cased log file name, an underscore
     * and the session; for log "System" and session 1 the key is LAST_EVENT_LOG_ID_SYSTEM_1.
     */
    private static final String EVENT_LAST_ID_PREFIX = "LAST_EVENT_LOG_ID_";
    public static final int LAST_SEEN_EVENT_SESSION_V2 = 1;

    
    /**
     * Used only by checkIfWeCanTryOHM to read uptime in seconds.
     */
    @Inject
    private SystemInfo systemInfo;

    /**
     * Used by the deprecated setters and the legacy password getter to encrypt or decrypt stored
     * bytes.
     */
    @Inject
    private EncryptionService encryptionService;
    
    /**
     * Backing key/value store for every read and write in this class; values are stored as strings
     * unless the AsBytes variants are used.
     */
    @Inject
    private ConfigDao dao;

    /**
     * Resolves VMS and VMS DB credentials from a DTO carrying the host serial number.
     */
    @Inject
    private CredentialService credentialService;
    
    @Inject
    private Logger log;
    
    public String getDatabaseName() { return DATABASE_NAME; }

    /**
     * The database lives in the shared work directory from BasicConfig.
     */
    public String getDatabasePath() { return BasicConfig.getWorkDir(); }

    /**
     * Platform-specific locations that each subclass must supply.
     */
    public abstract String getRaidUtilsDirectory();

    public abstract String getWindowsApplicationOrProgramDataFolder();

    public abstract String getAllUsersProfileDirectory();

    public abstract String getSystemDriveLetter();

    public abstract String getSystemRoot();

    /**
     * Fixed values; because these methods are not final, subclasses can return other ports.
     */
    public int getSecurePort() { return 10146; }

    public int getUnsecurePort() { return 10106; }


    /**
     * Stores the current epoch milliseconds as text; getTimeTakenByLastHistogram and the
     * time-since getters parse it back with Long.parseLong. Failures are only logged.
     */
    public void updateLastHistogramTimeStarted() {
        try {
            dao.addOrUpdateKeyValue(LAST_NTFS_HISTOGRAM_TIME_STARTED, "" + new Date().getTime());
        } catch ( Exception e) {
            log.error("",e);
        }
    }
    /**
     * Returns completed minus started in milliseconds, for example 4000 - 1000 = 3000. A negative
     * result means a start was recorded after the last completion, so a run is still going and
     * IllegalStateException is thrown. A missing key or SQL failure returns null, while unparsable
     * text lets NumberFormatException reach the caller.
     */
    public Long getTimeTakenByLastHistogram() throws IllegalStateException {
        try {
            String endTime = dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_COMPLETED);
            String startTime = dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_STARTED);
            Long timeTaken = Long.parseLong(endTime) - Long.parseLong(startTime);
            if (timeTaken < 0L) {
                throw new IllegalStateException("Cannot calculate Histogram Runtime while thread is in progress");
            } else {
                return timeTaken;
            }
        } catch (ConfigDao.ValueNotInDBException | SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
    
    public void updateLastHistogramTimeCompleted() {
        try {
            dao.addOrUpdateKeyValue(LAST_NTFS_HISTOGRAM_TIME_COMPLETED, "" + new Date().getTime());
        } catch ( Exception e) {
            log.error("",e);
        }
    }

    /** Return the number of milliseconds since the last Ntfs Histogram run started */  
    public Long getTimeSinceLastHistogramStarted() {
        // Any failure, including a missing key or text that is not a number, yields null rather
        // than an exception, so callers must check for null.
        try {
            final String value = dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_STARTED);
            final Date lastDate = new Date(Long.parseLong(value));
            final Date now = new Date();
            return now.getTime() - lastDate.getTime();
        } catch ( Exception e) {
            return null;
            }
    }
    
    /**
     * Returns null when the start time was never stored or cannot be parsed.
     */
    public Date getTimeHistogramStarted(){
        try{
           return new Date(Long.parseLong(dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_STARTED)));
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Returns null when the completion time was never stored or cannot be parsed.
     */
    public Date getTimeHistogramFinished() {
        try {
          return new Date(Long.parseLong(dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_COMPLETED)));
        } catch (Exception e) {
            return null;
        }
    }
    /** Return the number of milliseconds since the last Ntfs Histogram run completed */  
    public Long getTimeSinceLastHistogramCompleted() {
            // Same calculation as the start-based variant, but measured from the completion
            // timestamp.
            try {
                final String value = dao.getValueByKey(LAST_NTFS_HISTOGRAM_TIME_COMPLETED);
                final Date lastDate = new Date(Long.parseLong(value));
                final Date now = new Date();
                return now.getTime() - lastDate.getTime();
           } catch ( Exception e) {
                return null;
           }
    }
    
 
    /**
     * HTML escaping is disabled so characters such as < and & in histogram data are stored
     * literally. Storing the JSON also resets the run counter to "0", which
     * incrementHistogramNumTimesRun then counts up from.
     */
    public void updateHistogramDataInDB(List<Histogram> histograms) {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String lastHistJson = gson.toJson(histograms);
        try {
            dao.addOrUpdateKeyValue(LAST_NTFS_HISTOGRAM_JSON, lastHistJson);
            // Correct the value since we just ran the histogram
            dao.addOrUpdateKeyValue(NTFS_HISTOGRAM_TIMES_RUN, "0");
        } catch ( Exception e) {
            log.error("",e);
        }
    }

    /**
     * Builds the same key as getLastSeenEventId; upper-casing makes log names that differ only in
     * case share one entry. A null logFile throws inside the try and is only logged.
     */
    public void updateLastSeenEventId(long eventId, String logFile, int session) {
        final String eventIdVal = "" + eventId;
        try {
            dao.addOrUpdateKeyValue(EVENT_LAST_ID_PREFIX + logFile.toUpperCase() + "_" + session, eventIdVal);
        } catch ( Exception e) {
            log.error("",e);
        }
    }

    /**
     * Returns null both when nothing has been stored (logged at debug level) and on a read or
     * parse failure (logged as an error).
     */
    public List<Histogram> getHistogramDataFromDB() {
        try {
            String histJson = dao.getValueByKey(LAST_NTFS_HISTOGRAM_JSON);
            // The anonymous TypeToken keeps the List<Histogram> element type, so Gson builds
            // Histogram objects instead of generic maps.
            final Type listType = new TypeToken<List<Histogram>>() {}.getType();
            List<Histogram> histList = new Gson().fromJson(histJson, listType);
            return histList;
        } catch( ConfigDao.ValueNotInDBException e) {
            log.debug(e.getMessage());
        } catch ( Exception e) {
            log.error("",e);
        }
        return null;
    }
    
    /**
     * Key is the camera identifier, an underscore and the stream identifier; the retention setter
     * and getter must build it identically to find each other's entries.
     */
    private String generateStreamRetentionKey(Camera cam, Stream stream) {
        return cam.getIdentifier() + "_" + stream.getIdentifier();    
    }
    
    /**
     * Writes each stream's histograms of each non-null camera under its own key. A single try
     * wraps the whole loop, so the first failing write stops the cameras and streams that remain.
     */
    public void setCameraRetentionDataInDB(Map<InetAddress, Camera> ipToCameraMap) {
        List<Camera> cameras = new ArrayList<>(ipToCameraMap.values());
        final Gson gson = new Gson();
        try {
            for (Camera cam: cameras) {
                if (cam != null && cam.getStreams() != null) {
                    for (Stream stream : cam.getStreams()) {
                        // A stream with no histograms is stored as the JSON text "null", which the
                        // getter below skips.
                        dao.addOrUpdateKeyValue(generateStreamRetentionKey(cam, stream), gson.toJson(stream.getHistograms()));
                        NtfsHistogramJob.getVmsHistLogger().info("Storing retention for camera (" + cam.getIpAddr().getHostAddress() + ") at " + generateStreamRetentionKey(cam, stream));
                    }
                }
            }
        } catch ( Exception e) {
            log.error("",e);
        }
    }
    
    /**
     * Fills each stream's histograms in place on the cameras of the given map and returns that
     * same map. Unlike the setter it does not skip null cameras.
     */
    public Map<InetAddress, Camera> getCameraRetentionDataFromDB(Map<InetAddress, Camera> ipToCameraMap) {
        Gson gson = new Gson();
        List<Histogram> streamHistsFromDb;
        try {
            for(Camera cam:ipToCameraMap.values()) {
                if(cam.getStreams() != null){
                    for(Stream stream:cam.getStreams()) {
                        try {
                            String jsonText = dao.getValueByKey(generateStreamRetentionKey(cam, stream));
                            stream.addStreamSecretDebug("Stream Lookup: " + generateStreamRetentionKey(cam, stream));
                            // Empty text and the literal "null" (what the setter writes for a null
                            // list) are ignored, so such streams keep their current histograms.
                            if((jsonText != null) && (jsonText.isEmpty() == false) && (!jsonText.equals("null"))) {
                                streamHistsFromDb = gson.fromJson(jsonText, new TypeToken<List<Histogram>>(){}.getType());
                                stream.setCamHists(streamHistsFromDb);
                            } 
                        }catch (ConfigDao.ValueNotInDBException notFound) {
                            cam.addDebugString("Retention not found in DB for this cam at: " + generateStreamRetentionKey(cam, stream)); 
                        }
                    }
                }
            }
        } catch (SQLException | JsonSyntaxException e ){
            log.error("",e);
        }
        return ipToCameraMap;
    }
    
    /**
     * One entry per camera, keyed by the camera identifier plus "_httpVuln".
     */
    private String generateCameraHttpVulnCheckKey(Camera cam) {
        return cam.getIdentifier() + "_httpVuln";
    }
    
    /**
     * A camera with no result is stored as the text "null", which the getter treats as absent. A
     * failing write stops the remaining cameras.
     */
    public void setCameraHttpVulnCheckDataInDB(Collection<Camera> cameras) {
        final Gson gson = new Gson();
        try {
            for (Camera cam : cameras) {
                if (cam != null) {
                    String dbKey = generateCameraHttpVulnCheckKey(cam);
                    dao.addOrUpdateKeyValue(dbKey, gson.toJson(cam.getHttpVulnCheckResult()));
                }
            }
        } catch ( Exception e) {
            log.error("",e);
        }
        
    }
    /**
     * Sets each camera's HTTP check result in place. Malformed JSON for one camera is ignored and
     * that camera keeps its current result; a missing key adds a debug string; an SQL failure ends
     * the pass.
     */
    public void getCameraHttpVulnCheckDataFromDB(Collection<Camera> cameras) {
        Gson gson = new Gson();
        HttpVulnCheckResult streamHttpVulnCheckFromDB;
        try {
            for(Camera cam:cameras) {
                String dbKey = generateCameraHttpVulnCheckKey(cam);
                try {
                    String jsonText = dao.getValueByKey(dbKey);
                    if ((jsonText != null) && (jsonText.isEmpty() == false) && (!jsonText.equals("null"))) {
                        try {
                            streamHttpVulnCheckFromDB = gson.fromJson(jsonText, HttpVulnCheckResult.class);
                            cam.setHttpVulnCheckResult(streamHttpVulnCheckFromDB);
                        } catch (JsonSyntaxException gsonSyntax) {
                            // Don't set the empty object
                        }
                    }
                } catch (ConfigDao.ValueNotInDBException notFound) {
                    cam.addDebugString("HttpVulnCheck not found in DB for this cam at: " + dbKey); 
                }
            }
        } catch (SQLException e) {
            log.error("",e);
        }        
    }
   
    /**
     * 
     * @return The number of times the last histogram has run for reference, or -1 if error
     */
    public int getHistogramNumTimesRun() {
        // A missing key or non-numeric text causes "0" to be written and 0 returned; -1 is
        // returned only when that write fails as well.
        try {
            String value = dao.getValueByKey(NTFS_HISTOGRAM_TIMES_RUN);
            return Integer.parseInt(value);
        } catch (Exception e1 ) {
            // Perhaps the value has not been set yet. Initialize with a 0 if the key doesn't exist
            try {
                dao.addOrUpdateKeyValue(NTFS_HISTOGRAM_TIMES_RUN, "0");
                return 0; 
            } catch( Exception e ) {
                return -1;
            }

        }
    }

    /**
     *
     * @return The ID of the last seen event within the given event log
     */
    public long getLastSeenEventId(String logFile, int session) {
        // Looks first under the session-specific key, then under the legacy key without the
        // session. A value found under the legacy key is copied to the session key, so later calls
        // find it directly. For "System" and session 1 it tries LAST_EVENT_LOG_ID_SYSTEM_1 and
        // then LAST_EVENT_LOG_ID_SYSTEM, returning -1 when neither gives a number.
        long id = -1;
        try {
            final String value = dao.getValueByKey(EVENT_LAST_ID_PREFIX + logFile.toUpperCase() + "_" + session);
            return Long.parseLong(value);
        }
        catch (Exception ex) {
            // Backwards compatibility, if we don't have the session, it will have to be obtained from the old key
            boolean success = false;

            if (!success) {
                try {
                    final String memory = dao.getValueByKey(EVENT_LAST_ID_PREFIX + logFile.toUpperCase());
                    id = Long.parseLong(memory);
                    success = true;
                }
                catch (SQLException | ConfigDao.ValueNotInDBException | NumberFormatException ex1) {
                }
            }

            // Rewrites the legacy value under the session-specific key.
            if (success) {
                // Upgrade memory to reflect new model (if possible)
                updateLastSeenEventId(id, logFile, session);
            }
        }
        return id;
    }


    /**
     * Reads and then writes the counter, for example 3 becomes 4. When the read returns -1 the
     * stored value becomes 0.
     */
    public void incrementHistogramNumTimesRun() {
        final int timeRunNew = getHistogramNumTimesRun() + 1;
        try {
            dao.addOrUpdateKeyValue(NTFS_HISTOGRAM_TIMES_RUN, "" + timeRunNew);
        } catch ( Exception e) {
            log.error("",e);
        }
    }

    /**
     * Returns null on any failure, including a missing key.
     */
    public String getRetentionException() {
        String errorText = null;
        try {
            errorText = dao.getValueByKey(RETENTION_EXCEPTION_STORAGE);
        } catch ( Exception e){}
        return errorText;
    }

    /** Store recent device grab in database */
    public void storeRecentDeviceGrab(Collection<IPDevice> devices) {
        // Stores the collection under the fixed key that getRecentDeviceGrab reads, using the same
        // Gson configuration for both.
        try {dao.addOrUpdateKeyValue("CACHE_CAM_FASTPOLL_LIST", GsonUtils.getVnnformatGson().toJson(devices));}
        catch(Exception ex) {
            log.error("", ex);
        }
    }
    
    /** Return the recent device grab, or null on error */
    public Collection<IPDevice> getRecentDeviceGrab() {
        try {
            // Only the value half of the value/timestamp pair is used. The JSON is read back as a
            // Set, so entries that IPDevice equality treats as duplicates collapse into one.
            String json = dao.getValueAndTimestampByKey("CACHE_CAM_FASTPOLL_LIST").getLeft();
            Set<IPDevice> devices = GsonUtils.getVnnformatGson().<Set<IPDevice>>fromJson(json, new TypeToken<Set<IPDevice>>() {}.getType());
            return devices;
        }catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }
    
        /**
         * Store recent RA Grab in database
         */
    public void storeRecentRASend(RecordingAgentV2 raV2) {
        // Two entries are written: the full object and an identifier-only deep copy.
        // getRecentRAShell reads the copy and getRecentRASend reads the full object.
        try {
            Gson gson = GsonUtils.getVnnformatGson();
            dao.addOrUpdateKeyValue("CACHE_RA_FULL_SEND", gson.toJson(raV2));
            dao.addOrUpdateKeyValue("CACHE_RA_SHELL", gson.toJson(RecordingAgentV2.getDeepCopyWithOnlyIdentifier(raV2)).toString());
        } catch (SQLException ex) {
            log.error("Exception saving full RA grab", ex);
        }
    }
    
        /**
         * Return the recent recording agent send. Does not reset the
         * full raV2 object in the database
         *
         * @throws java.lang.ClassNotFoundException
         * @throws java.sql.SQLException
         * @throws com.elnoto.db.config.ConfigDao.ValueNotInDBException
         */
    public RecordingAgentV2 getRecentRASend() throws ClassNotFoundException, SQLException, ConfigDao.ValueNotInDBException {
        // Leaves the stored full object in place.
        return getRecentRASend(false);
    }

        /**
         * Return the recent recording agent send
         *
         * @param reset whether to delete the stored full raV2 object afterwards
         * @throws java.lang.ClassNotFoundException
         * @throws java.sql.SQLException
         * @throws com.elnoto.db.config.ConfigDao.ValueNotInDBException
         */
    public RecordingAgentV2 getRecentRASend(boolean reset) throws ClassNotFoundException, SQLException, ConfigDao.ValueNotInDBException {
        Gson gson = GsonUtils.getVnnformatGson();
        // A missing key throws ValueNotInDBException to the caller. With reset the full object is
        // deleted after it is read, but the shell entry is kept.
        RecordingAgentV2 raV2Full = gson.fromJson(dao.getValueByKey("CACHE_RA_FULL_SEND"), RecordingAgentV2.class);
        if(reset) {
            dao.deleteKeyAndValue("CACHE_RA_FULL_SEND");
        }
        return raV2Full;
    }
    
    @Override
    public RecordingAgentV2 getRecentRAShell() {
        // When the shell is missing or the read fails, the superclass shell is returned. JSON
        // parse errors are not caught here.
        try {
            return GsonUtils.getVnnformatGson().fromJson(dao.getValueByKey("CACHE_RA_SHELL"), RecordingAgentV2.class);
        } catch (SQLException | ConfigDao.ValueNotInDBException ex) {
            log.error("RAConfig#getRecentRAShell", ex);
            return super.getRecentRAShell();// return  RA shell
        }
    }
    
    /** Store recent dms grab in database */
    public void storeRecentDmsGrab(Collection<Dms> minDmsList) {
        try {
            // Same storage pattern as the device cache, under its own key.
            dao.addOrUpdateKeyValue("CACHE_VMS_LIST", GsonUtils.getVnnformatGson().toJson(minDmsList));
        }catch(Exception ex) {
            log.error("", ex);
        }
    }
    
    /** Return the recent dms grab, or null on error */
    public Collection<Dms> getRecentDmsGrab() {
        try {
            // Returns null on any failure; deserialized as a Set like the device cache.
            String json = dao.getValueAndTimestampByKey("CACHE_VMS_LIST").getLeft();
            Set<Dms> dmsList = GsonUtils.getVnnformatGson().<Set<Dms>>fromJson(json, new TypeToken<Set<Dms>>() {}.getType());
            return dmsList; 
        }catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }

    /** @return the time between fast poll alerts, Long.valueof(-1) if not set */
    public Long getCameraFastAlertIntervalInSeconds() {
        // A missing key stores -1 and returns -1, while other failures return null.
        // writeSiteConfig relies on that difference: it compares against -1 but skips the update
        // when the result is null.
        try {
            String cameraFastPollInterval = dao.getValueByKey("CAMERA_FAST_POLL_INTERVAL_KEY");
            return Long.parseLong(cameraFastPollInterval);
        } catch (ConfigDao.ValueNotInDBException v) {
            setCameraFastAlertIntervalInSeconds(-1L);
            return -1L;
        }catch(Exception e) {
            log.error("", e);
            return null;
        }
    }

    /** Set the time interval between fast poll grabs
    @param interval in seconds */
    public void setCameraFastAlertIntervalInSeconds(long interval) {
        try {
            // The interval is stored as decimal text and read back with Long.parseLong.
            dao.addOrUpdateKeyValue("CAMERA_FAST_POLL_INTERVAL_KEY", interval + "");
        } catch (Exception e) {
            log.error("", e);
        }
    }
    
    /**
     * Replaces the whole stored map rather than merging it.
     */
    public void setTriggeredEventsCompleted(Map<String, String> triggeredEvents) {
        try {
            dao.addOrUpdateKeyValue("TRIGGERED_EVENTS_COMPLETED", GsonUtils.getBasicGson().toJson(triggeredEvents));
        } catch (Exception e) {
            log.error("", e);
        }
    }
    
    /** 
     * @return the events that have been reported to the server successfully 
     * Map is of TriggeredEventId, timeTriggered
     * */
    public Map<String, String> getTriggeredEventsCompleted() {
        // A missing key, null text or a parse failure all return a new empty HashMap; an SQL
        // failure is logged first. A stored literal "null" parses to null, and that null is
        // returned.
        try {
            String mapString = dao.getValueByKey("TRIGGERED_EVENTS_COMPLETED");
            if(mapString == null) {
                return new HashMap<>();
            } else {
                try {
                    Type type = new TypeToken<Map<String, String>>(){}.getType();
                    Map<String, String> map = GsonUtils.getBasicGson().<Map<String, String>>fromJson(mapString, type);
                    return map;
                } catch(Exception e) {
                    log.error("Exception parsing triggered events completed", e);
                }
            } 
        } catch (SQLException e) {
            log.error("", e);
        } catch (ConfigDao.ValueNotInDBException v) {
            // nothing stored yet
        }
        return new HashMap<>();
    }

    
    /**
     * The poll interval is written only when the incoming value is non-null and differs from a
     * readable stored value. On first use the getter stores -1, so an incoming 30 differs and is
     * written. Custom agent parameters and triggered events are always passed on to the inherited
     * setters.
     */
    public void writeSiteConfig(SiteConfigOptions config) {
        Long cameraPollInterval = config.getCameraFastPollSecondsInterval();
        if(cameraPollInterval != null) {
            Long dbCameraFastPollInterval = getCameraFastAlertIntervalInSeconds();
            if( (dbCameraFastPollInterval != null)&& !cameraPollInterval.equals(dbCameraFastPollInterval)) {
                log.debug("Camera Poll Timing changed from " + dbCameraFastPollInterval + " to " + cameraPollInterval );
                setCameraFastAlertIntervalInSeconds(cameraPollInterval);
            }
        }
        setCustomAgentParams(config.getCustomAgentParams());
        setTriggeredEvents(config.getTriggeredEvents());
    }
    
    /**
     * Limits attempts per boot. A boot time that differs from the stored one by more than 60
     * seconds, or no stored boot time, resets the counter to 0 and returns true. After that each
     * call raises the counter and returns true while it is below 5: counts 0 to 4 give true and
     * count 5 gives false, so six attempts in total per boot.
     */
    public boolean checkIfWeCanTryOHM() {
        try {
            double currentUptimeSeconds = systemInfo.getUptime();
            // Boot time is now minus uptime; an uptime of 3600.5 seconds puts it 3,600,500 ms
            // before now.
            long nowMinusUptime = (long)((System.currentTimeMillis() - (currentUptimeSeconds*1000)));
            Date currentLastBoot = new Date(nowMinusUptime);
            boolean updateBootTime = false;
            boolean countToZero = false;
            Date databaseLastBoot = null;
            try {
                String dateLong = dao.getValueByKey("OPEN_HARDWARE_MONITOR_LAST_REBOOT_DATE");
                databaseLastBoot = new Date(Long.parseLong(dateLong));
            }catch(ConfigDao.ValueNotInDBException ex) {
                // A missing key counts as epoch 0, which always forces a reset.
                databaseLastBoot = new Date(0);
                updateBootTime = true;
                countToZero = true;
            } catch(SQLException | NumberFormatException e) { 
            }
            // A boot time differing by more than a minute counts as a new boot
            if(Math.abs(currentLastBoot.getTime() - databaseLastBoot.getTime()) > 60000) {
                updateBootTime = true;
                countToZero = true;
            }
            if (updateBootTime) {
                try{dao.addOrUpdateKeyValue("OPEN_HARDWARE_MONITOR_LAST_REBOOT_DATE", currentLastBoot.getTime() + "");} catch(SQLException ex) {log.error("",ex);}
            }
            if(countToZero) {
                setOhmCountValue(0);
                return true;
            }
        } catch(Exception e) {
            log.error("",e);
        }
        
        // The counter check also runs when the boot check above fails.
        try {
            int countVal = getOhmCountValue();
            if(countVal >= 5) {
                return false;
            } else {
                setOhmCountValue(countVal + 1);
                return true;               
           }           
        }catch( Exception e){
            log.error("",e);
            return false;
        }
    }

    /**
     * Any read or parse failure gives 0, so an unreadable counter starts the attempts again.
     */
    private int getOhmCountValue() {
        try {
            return Integer.parseInt(dao.getValueByKey("OPEN_HARDWARE_MONITOR_ATTEMPT_COUNT"));
        }catch(SQLException | ConfigDao.ValueNotInDBException | NumberFormatException e) {
            return 0;
        }
    }

    private void setOhmCountValue(int value) throws ClassNotFoundException, SQLException {
        try {
            // The count is stored as text and parsed back by getOhmCountValue.
            dao.addOrUpdateKeyValue("OPEN_HARDWARE_MONITOR_ATTEMPT_COUNT", value + "");
        } catch (SQLException | NumberFormatException e) {
            throw e;
        }
    }

    /**
     * Sets the VMS login username and password
     * @param login
     * @param base64Pass the password that is encoded in base64
     */
    @Deprecated
    public void setVmsCredentials(String login, byte[] base64Pass) {
        try {
            // An empty array or a first byte of '*' is treated as a masked placeholder and nothing
            // is stored. Otherwise the bytes are encrypted as given, without base64 decoding.
            if (base64Pass.length > 0 && base64Pass[0] != '*') {
                dao.addOrUpdateKeyValue("VMS_LOGIN", login);
                dao.addOrUpdateKeyValueAsBytes("VMS_PASS", encryptionService.encrypt(base64Pass));
            } else {
                log.warn("Minor error, user tried to set a password that was all asterisks, probably fine");
            }
        } catch (GeneralSecurityException | IOException | SQLException ex) {
            log.error("Error setting vms login", ex);
        }
    }
    /**
     * Sets the VMS login username and password and port and ip address
     * @param login
     * @param base64Pass the password that is encoded in base64
     */
    @Deprecated
    public void setVmsDbCredentials(String login, String base64Pass, InetAddress ipAddress, String port) {
        try {
            // The decoded password, with every '*' removed and surrounding whitespace trimmed,
            // must not be empty. "***" becomes "" and is skipped, leaving all four keys unchanged.
            if (!Communication.decodeBase64(base64Pass).replace("*", "").trim().isEmpty()) {
                dao.addOrUpdateKeyValue("VMS_DB_LOGIN", login);
                dao.addOrUpdateKeyValueAsBytes("VMS_DB_PASS", encryptionService.encrypt(Communication.decodeBase64(base64Pass)));
                dao.addOrUpdateKeyValue("VMS_DB_IPADDRESS", ipAddress.getHostAddress());
                dao.addOrUpdateKeyValue("VMS_DB_PORT", port);
            } else {
                log.warn("Minor error, user tried to set a password that was all asterisks, probably fine");
            }
        } catch (GeneralSecurityException | IOException | SQLException ex) {
            log.error("Error setting vms login", ex);
        }
    }
    
    /**
     * Writes the address and port as given, without the credential check that setVmsDbCredentials
     * applies.
     */
    public void setVmsDbData(String ipAddress, String port) {
        try {
            dao.addOrUpdateKeyValue("VMS_DB_IPADDRESS", ipAddress);
            dao.addOrUpdateKeyValue("VMS_DB_PORT", port);
        } catch (SQLException e) {
            log.error("Error setting db data", e);
        }
    }
    
    /**
     * The DTO type selects which credential is fetched, and the host serial number identifies the
     * host. The VMS DB getter uses the same scheme.
     */
    public Credential getVmsCredentials() {
        VmsCredentialDto dto = new VmsCredentialDto();
        dto.setSerialNumber(BasicConfig.getHostV2SerialNumber());
        return credentialService.getCredentials(dto);
    }
    
    public String getVmsLogin() {
        Credential credential = getVmsCredentials();
        // Returns null when no credential is found.
        return credential != null ? credential.getUsername() : null;
    }
    @Deprecated
    public String getVmsUnencryptedPass() {
        // Copies the password characters into a String, then destroys the protected password when
        // the password is not empty. The copy stays valid after the destroy. A missing credential
        // or a failed destroy returns null.
        Credential credential = getVmsCredentials();
        String password = "";
        try {
            password = String.valueOf(credential.getProtectedPassword().getPassword());
            if (!password.isEmpty()) {
                credential.getProtectedPassword().destroy();
            }
        } catch (NullPointerException | DestroyFailedException e) {
            log.error("Password destroy failed", e);
            return null;
        }
        return credential != null ? password : null;
    }
    
    // Legacy key/value storage of the vms login
    @Deprecated
    public String getVmsLoginOLD() {
        // Reads the username from the legacy plain key/value entry instead of the credential
        // service.
        try {
            return dao.getValueByKey("VMS_LOGIN");
        } catch (SQLException | ConfigDao.ValueNotInDBException | NumberFormatException ex) {
            log.error(ex);
            return null;
        }
    }
    
    // Legacy decryption of the stored vms password
    @Deprecated
    public String getVmsUnencryptedPassOLD() {
        try {
            // Decrypts the legacy VMS_PASS bytes with the legacy key; any failure prints the stack
            // trace and returns null.
            return encryptionService.decryptOLD(dao.getValueByKeyAsBytes("VMS_PASS"), encryptionService.getRealKeyOLD());
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public Credential getVmsDbCredentials() {
        VmsDbCredentialDto dto = new VmsDbCredentialDto();
        dto.setSerialNumber(BasicConfig.getHostV2SerialNumber());
        return credentialService.getCredentials(dto);
    }
    
    public String getVmsDbLoginInfoForCA() {
        // Builds a JSON object with login, IP address and port. The password field holds only the
        // masked form from getVmsDBLoggablePassword, never the real password.
        JsonObject response = new JsonObject();
        response.addProperty("dbLogin", getVmsDbLogin());
        response.addProperty("dbPass", getVmsDBLoggablePassword());
        response.addProperty("dbIp", getVmsDbIpAddress());
        response.addProperty("dbPort", getVmsDbPort());
        return response.toString();
    }
    
    public String getVmsDbLogin() {
        Credential credential = getVmsDbCredentials();
        return credential != null ? credential.getUsername() : null;
    }
    
    @Deprecated
    public String getVmsDbUnencryptedPass() {
        // Unlike getVmsUnencryptedPass, a failed destroy is only logged and the password is still
        // returned.
        Credential credential = getVmsDbCredentials();
        if (credential == null) {
            return null;
        }
        String password = String.valueOf(credential.getProtectedPassword().getPassword());
        try {
            if (!password.isEmpty()) {
                credential.getProtectedPassword().destroy();
            }
        } catch (DestroyFailedException e) {
            log.error("Db password destroy failed", e);
        }
        return credential != null ? password : null;
    }
    
    /**
     * A missing key logs a warning and an SQL failure logs an error; both return null.
     */
    public String getVmsDbIpAddress() {
        try {
            return dao.getValueByKey("VMS_DB_IPADDRESS");
        } catch( ConfigDao.ValueNotInDBException e) {
            log.warn("vms db ipaddress not in db");
        } catch(SQLException | NumberFormatException ex) {
            log.error("Exception in getting the vms db ipaddress", ex);
        }
        return null;
    }
    
    /**
     * Same lookup pattern as getVmsDbIpAddress, for the port.
     */
    public String getVmsDbPort() {
        try {
            return dao.getValueByKey("VMS_DB_PORT");
        } catch( ConfigDao.ValueNotInDBException e) {
            log.warn("vms db port not in db");
        } catch(SQLException | NumberFormatException ex) {
            log.error("Exception in getting the vms db port", ex);
        }
        return null;
    }
    
    public String getVmsLoggablePassword() {
        try {
            // Fills the password array with '*', so only the length shows: a six-character
            // password gives "******". Any failure, including no credential, returns "NOT_SET".
            Credential credential = getVmsCredentials();
            char[] loggable = credential.getProtectedPassword().getPassword();
            Arrays.fill(loggable, '*' );
            return new String(loggable);
        } catch (Exception e) {
            log.warn("Could not get VmsPassword: " +  e );
            return "NOT_SET";
        } 
    }
    
    public String getVmsDBLoggablePassword() {
        try {
            // Same masking as getVmsLoggablePassword, applied to the VMS DB credential.
            Credential credential = getVmsDbCredentials();
            char[] loggable = credential.getProtectedPassword().getPassword();
            Arrays.fill(loggable, '*' );
            return new String(loggable);
        } catch (Exception e) {
            log.warn("", e );
            return "NOT_SET";
        } 
    }



    /**
     * @return If customAgentParams contains a key value pair for
     * forceHistAfterRestart=true
     */
    public boolean shouldHistogramRunAfterRestart() {
        // Returns true only when the forceHistAfterRestart entry matches "true". "false", any
        // other value and a missing entry all give false.
        if (GeneralUtils.nullSafeEquals(getCustomAgentParamsAsMap().get("forceHistAfterRestart"), "true")) {
            return true;
        } else if (GeneralUtils.nullSafeEquals(getCustomAgentParamsAsMap().get("forceHistAfterRestart"), "false")) {
            return false;
        } else {
            // The key's values in the database are not true/false
            return false;
        }
    }
    
    public void storeRecentGrabOfAllStacktraces(List<String> stacktraces) {
        // The write runs on its own single-thread executor so that a stalled store cannot block
        // the caller for more than the timeout.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The local class uses the injected dao and log through the enclosing instance.
        class EnsureNoHang implements Runnable {
            List<String> stacktraces;
            EnsureNoHang(List<String> stacktraces) {
                this.stacktraces = stacktraces;
            }
            @Override
            public void run() {
                try {
                    dao.addOrUpdateKeyValue("RA_STACKTRACE_DURING_HANG", GsonUtils.getBasicGson().toJson(stacktraces));
                } catch (SQLException ex) {
                    log.error("Error setting RA stacktrace from hang", ex);
                }
            }
        }
        Future future = executor.submit(new EnsureNoHang(stacktraces));
        try {
            // Waits at most 3 seconds. On timeout, interruption or a failed task, the task is
            // cancelled with interruption, and shutdownNow then stops the executor thread.
            future.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException ex) {
            future.cancel(true);
        }
        executor.shutdownNow();
    }
    
    public List<String> getRecentGrabOfAllStacktraces() {
        try {
            String valAndTimestamp = dao.getValueByKey("RA_STACKTRACE_DURING_HANG");
            // Reads with the vnnformat Gson although the writer uses the basic Gson; a plain
            // string list parses either way. A missing key or SQL failure returns null.
            List<String> stacktraces = GsonUtils.getVnnformatGson().<List<String>>fromJson(valAndTimestamp, new TypeToken<List<String>>() {}.getType());
            return stacktraces;
        } catch (SQLException ex) {
            log.error("Error getting RA stacktrace from hang", ex);
        } catch (ConfigDao.ValueNotInDBException ex) {
            // ignore not in DB
        }
        return null;
    }
    
    public void setDmsConfigFileLocation(String dmsName, String filename, Set<String> fileLocation) {
        // Key is "<dmsName>_<filename>_DMSCONFIG_FILE_LOC", upper-cased; "dms1" and "cfg.xml" give
        // "DMS1_CFG.XML_DMSCONFIG_FILE_LOC". The getter below builds the same key and must stay
        // identical.
        String key = new StringBuilder()
                .append(dmsName).append('_')
                .append(filename).append('_')
                .append("DMSCONFIG_FILE_LOC")
                .toString();
        key = key.toUpperCase();
        try {            
            // The set of locations is stored as a JSON array.
            dao.addOrUpdateKeyValue(key, GsonUtils.getVnnformatGson().toJson(fileLocation));
        } catch (SQLException ex) {
            log.error("Error setting dms config file location " + key, ex);
        }
    }
        
    public Set<String> getDmsConfigFileLocation(String dmsName, String filename) {
        // Must match the key built by setDmsConfigFileLocation. A missing key or SQL failure
        // returns null.
        String key = new StringBuilder()
                .append(dmsName).append('_')
                .append(filename).append('_')
                .append("DMSCONFIG_FILE_LOC")
                .toString();
        key = key.toUpperCase();
        try {
            String value = dao.getValueByKey(key);
            Set<String> locations = GsonUtils.getVnnformatGson().<Set<String>>fromJson(value, new TypeToken<Set<String>>() {}.getType());
            return locations;
        } catch (SQLException ex) {
            log.error("Error getting dms config file location " + key, ex);
        } catch (ConfigDao.ValueNotInDBException ex) {
            // ignore not in DB
        }
        return null;
    }
    
    public String getClientAuth() {
        // Fixed client-auth mode string.
        return "want";
    }
    
    /**
     * Remote access is always reported as off, and the setter below always throws.
     */
    public boolean isRemoteAccess(){
        return false;
    }

    public void setRemoteAccess(boolean remoteAccess) {
        throw new UnsupportedOperationException("RemoteAccess always disabled for RA");
    }
    
    @Override
    public InetAddress getHostInetAddress() {
        // Falls back in order: the stored HOSTADDR, the first address from
        // InetAddressUtils.getAddresses, then InetAddress.getLocalHost, and null when all of them
        // fail.
        try {
            return InetAddressUtils.forString(dao.getValueByKey("HOSTADDR"));
        } catch (SQLException | ConfigDao.ValueNotInDBException | UnknownHostException e) {
            log.warn("Error getting stored host address");
            List<InetAddress> addresses = InetAddressUtils.getAddresses();
            if (!addresses.isEmpty()) {
                return addresses.get(0);
            }
            try {
                return InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                log.error("Error getting host address from localhost");
                return null;
            }
        }
    }
}
