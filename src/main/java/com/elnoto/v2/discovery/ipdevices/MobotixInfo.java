/*
 * Collects status data from Mobotix cameras using a thread pool. getMobotixCameraInfo loads the
 * cameras, keyed by IP address, from DeviceConfigDao, passes them to execute and returns that same
 * map, whose camera objects the workers fill in place. Each worker first reads an SNMP walk for
 * uptime, description, the eth0 MAC address and TCP/UDP counters. It then fetches the camera's
 * HTTP key/value data and maps known keys onto properties, states and a single stream, removing
 * each key as it is used. Keys left over become plain properties. Finally the streams are attached
 * as components and the class type is overridden to Camera.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.deviceconfig.DeviceConfigDao;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.ThreadRunner;
import com.elnoto.v2.discovery.http.MobotixService;
import com.elnoto.v2.discovery.snmp.SwitchDetailsService;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class MobotixInfo extends ThreadRunner<MobotixCamera> {

    /**
     * This one static instance is shared by all worker threads and SimpleDateFormat keeps internal
     * state, so every parse is done inside a synchronized block on it.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String MANUFACTURER_NAME = "MOBOTIX";

    /**
     * These are the labels used as keys in the map returned by MobotixService; a lookup finds a
     * value only when the label matches exactly.
     */
    private static final String NAME_KEY = "Camera Name";
    private static final String FIRMWARE_VERSION_KEY = "Software";
    private static final String MODEL_KEY = "Model";
    private static final String IP_ADDR_KEY = "IP Address";
    private static final String STATUS = "Status";
    private static final String DATE_TIME_KEY = "Date and Time";
    private static final String UPTIME_KEY = "Current Uptime";
    private static final String STATISTICS_KEY = "Statistics";
    private static final String TEMP_BUFFER_USAGE_KEY = "Temporary Buffer Usage";
    private static final String LOST_EVENT_IMAGE_KEY = "Lost Event Images";
    private static final String SEQUENCES_KEY = "Sequences";
    private static final String NEW_SEQUENCE_KEY = "Newest Sequence";
    private static final String OLD_SEQUENCE_KEY = "Oldest Sequence";
    private static final String CURRENT_USAGE_KEY = "Current Usage";
    private static final String ARM_RECORDING = "Arm Recording";
    private static final String PIR_LEVEL_KEY = "PIR Level";
    private static final String INTERNAL_PIR_KEY = "Internal PIR level";
    private static final String ILLUMINATION_KEY = "Illumination";
    private static final String CAMERA_TEMP_KEY = "Camera Temperature";
    private static final String AMBIENT_TEMP_KEY = "Ambient Temperature";
    private static final String INTERNAL_TEMP_KEY = "Internal Temperatue";
    private static final String EXPOSURE_TIME_KEY = "Current Exposure Time [ms]";
    private static final String FRAMERATE_KEY = "Current Frame Rate";
    private static final String CODEC_KEY = "Video Codec";
    private static final String RECORD_PATH_KEY = "Path";
    private static final String IMAGE_PROPERTIES_KEY = "Image Properties";
    private static final String ACTIVE_CLIENT_KEY = "Active Clients";
    /**
     * Version number and identifier of the one stream each camera gets through getOrAddStream.
     */
    private static final Integer STREAM_VERSION_NUM = 1;
    private static final String STREAM_IDENTIFIER = "customIDstring";

    /**
     * These constants are compared with the keys of a walk rooted at BASE_OID. BASE_MAC_OID ends
     * in a dot so that an interface index can be appended; index 2, for example, gives BASE_OID +
     * ".2.2.1.6.2".
     */
    private static final String BASE_OID = "1.3.6.1.2.1";
    private static final String BASE_MAC_OID = BASE_OID + ".2.2.1.6.";
    private static final String TCP_INSEG_OID = BASE_OID + ".6.10.0";
    private static final String TCP_OUTSEG_OID = BASE_OID + ".6.11.0";
    private static final String UDP_INDIAG_OID = BASE_OID + ".7.1.0";
    private static final String UDP_OUTDIAG_OID = BASE_OID + ".7.4.0";
    private static final String UPTIME_OID = BASE_OID + ".1.3.0";
    private static final String SNMP_DESC_OID = BASE_OID + ".1.1.0";

    /**
     * SNMP read community used when the camera has none configured.
     */
    private static final String PUBLIC_SCOPE = "public";

    @Inject
    private DeviceConfigDao deviceDao;

    public MobotixInfo() {
        setPoolSize(10);
        setThreadTimeout(5, TimeUnit.MINUTES);
        setPoolTimeout(20, TimeUnit.MINUTES);
    }

    @Override
    protected WorkerThread<MobotixCamera> getWorkerThread() {
        return new MobotixCameraThread();
    }

    public Map<InetAddress, MobotixCamera> getMobotixCameraInfo() {
        // The same map is returned after execute, so callers see the camera objects that the
        // workers modify.
        Map<InetAddress, MobotixCamera> ipToMobotixCameraMap = deviceDao.getDevices(MobotixCamera.class);
        
        this.execute(ipToMobotixCameraMap.values());
        
        return ipToMobotixCameraMap;
    }

    public static class MobotixCameraThread extends WorkerThread<MobotixCamera> {

        /**
         * Holds one HTTP fetch: each key maps to its list of values. It is an instance field of
         * the worker, so removing keys here doesn't affect other cameras.
         */
        private Map<String, List<String>> htmlValues = new HashMap<String, List<String>>();

        private Logger log = Logger.getLogger(MobotixCameraThread.class);

        private MobotixService mobotixService = BeanHolder.getBean(MobotixService.class);

        private SwitchDetailsService switchDetailsService = BeanHolder.getBean(SwitchDetailsService.class);

        @Override
        public MobotixCamera call() {
            log.debug("Starting collection for: " + workObj);

            // SNMP runs before HTTP. A failed HTTP fetch marks the camera offline but keeps the
            // SNMP data, and a successful one overwrites the SNMP uptime.
            this.addSnmpDataToCamera();

            this.addHttpDataToCamera();

            // Must come after the HTTP step, because that step creates the stream that gets
            // attached here.
            workObj.addStreamsAsComponents();

            workObj.setClassTypeOverride(Camera.class.getSimpleName());

            log.debug("Finished collecting data for Mobotix Camera: " + workObj);

            return workObj;
        }

        /**
         * Returns the first value for the key and removes the key, so the value is not stored
         * again by the leftover-property loop. A missing key yields "", which callers test with
         * isEmpty.
         */
        private String testKeyAndGetAndRemove(String key) {
            String out = "";
            if (htmlValues.containsKey(key)) {
                out = htmlValues.get(key).get(0);
                htmlValues.remove(key);
            }

            return out;
        }

        private void addHttpDataToCamera() {
            log.debug("Adding HTTP data");

            workObj.setManufacturer(MANUFACTURER_NAME);

            try {
                // Replaces the whole map with the camera's response.
                htmlValues = mobotixService.getAndReturnKeyValMap(workObj);
            } catch (IOException | IllegalStateException | URISyntaxException e) {
                // On failure the method returns before any HTTP-derived field, stream or leftover
                // property is set, and only the offline flag is recorded.
                workObj.getStatsObj().setOnline(false);
                log.error("Could not connect to the Mobotix Camera: ", e);
                return;
            }

            workObj.addDetectMethods("HTTPREPLY");

            workObj.setName(testKeyAndGetAndRemove(NAME_KEY));
            workObj.getName();
            workObj.setCameraFirmwareVersion(testKeyAndGetAndRemove(FIRMWARE_VERSION_KEY));

            workObj.setModel(testKeyAndGetAndRemove(MODEL_KEY));

            workObj.addProperty("Local IP Address", testKeyAndGetAndRemove(IP_ADDR_KEY));

            // Overwrites the uptime set from SNMP, when there was one.
            workObj.setDeviceUptime(mobotixService.stringToUptime(testKeyAndGetAndRemove(UPTIME_KEY)));

            try {
                // Stored as epoch seconds: getTime gives milliseconds and is divided by 1000, so
                // 1,700 ms becomes 1. If the value is missing or can't be parsed, the error is
                // logged and no state is added.
                workObj
                    .addState(new ValueDescState(DATE_TIME_KEY, "CAMERA",
                            Long.toString(DateUtils.toNewDate(testKeyAndGetAndRemove(DATE_TIME_KEY)).getTime() / 1000L),
                            "Seconds"));
            } catch (ParseException | NullPointerException e) {
                log.error("", e);
            }

            // Read with get rather than the helper, because both entries are needed: the first
            // value gives the dropped rate and the second gives the collision rate.
            List<String> statistics = htmlValues.get(STATISTICS_KEY);
            if (statistics != null) {
                htmlValues.remove(STATISTICS_KEY);
                workObj
                    .addState(new ValueDescState(STATISTICS_KEY + ": Dropped", "CAMERA",
                            mobotixService.extractDoubleString(statistics.get(0)), "Percent"));
                workObj
                    .addState(new ValueDescState(STATISTICS_KEY + ": Collisions", "CAMERA",
                            mobotixService.extractDoubleString(statistics.get(1)), "Percent"));
                htmlValues.remove(STATISTICS_KEY);
            }

            // The extracted list is used by position: index 0 becomes the current usage state and
            // index 2 becomes the maximum property. The size checks skip whichever entries are
            // missing, and index 1 is not used.
            List<Double> percentages = mobotixService.extractRates(testKeyAndGetAndRemove(TEMP_BUFFER_USAGE_KEY));
            if (percentages.size() >= 1) {
                workObj
                    .addState(new ValueDescState(TEMP_BUFFER_USAGE_KEY, "CAMERA", percentages.get(0).toString(),
                            "Percent"));
            }

            if (percentages.size() >= 3)
                workObj.addProperty("Max Temporary Buffer Usage", percentages.get(2).toString());

            workObj
                .tryStateInsertion(LOST_EVENT_IMAGE_KEY,
                        mobotixService.extractIntegerString(testKeyAndGetAndRemove(LOST_EVENT_IMAGE_KEY)), "Count");
            workObj.tryStateInsertion(SEQUENCES_KEY, mobotixService.extractIntegerString(testKeyAndGetAndRemove(SEQUENCES_KEY)), "Count");

            // The same raw text is stored twice, once as an integer value and once as a decimal
            // value under a "Percentage" name.
            String data = testKeyAndGetAndRemove(CURRENT_USAGE_KEY);
            if (!data.isEmpty()) {
                workObj
                    .addState(new ValueDescState(CURRENT_USAGE_KEY, "CAMERA", mobotixService.extractIntegerString(data), "Percent"));
                workObj
                    .addState(new ValueDescState(CURRENT_USAGE_KEY + "Percentage", "CAMERA",
                            mobotixService.extractDoubleString(data), "Percent"));
            }

            workObj.tryStateInsertion(PIR_LEVEL_KEY, mobotixService.extractIntegerString(testKeyAndGetAndRemove(PIR_LEVEL_KEY)),
                    "Percent");
            workObj
                .tryStateInsertion(INTERNAL_PIR_KEY, mobotixService.extractIntegerString(testKeyAndGetAndRemove(INTERNAL_PIR_KEY)),
                        "Percent");
            workObj.tryStateInsertion(ILLUMINATION_KEY,
                    mobotixService.extractDoubleString(testKeyAndGetAndRemove(ILLUMINATION_KEY)), "lux");
            // Camera and internal temperatures are passed as raw text, without the number
            // extraction used for the ambient temperature.
            workObj.tryStateInsertion(CAMERA_TEMP_KEY, testKeyAndGetAndRemove(CAMERA_TEMP_KEY), "Celsius");
            workObj
                .tryStateInsertion(AMBIENT_TEMP_KEY, mobotixService.extractIntegerString(testKeyAndGetAndRemove(AMBIENT_TEMP_KEY)),
                        "Celsius");
            workObj.tryStateInsertion(INTERNAL_TEMP_KEY, testKeyAndGetAndRemove(INTERNAL_TEMP_KEY), "Celsius");

            workObj
                .tryStateInsertion(EXPOSURE_TIME_KEY,
                        mobotixService.extractIntegerString(testKeyAndGetAndRemove(EXPOSURE_TIME_KEY)), "milliseconds");

            data = testKeyAndGetAndRemove(ACTIVE_CLIENT_KEY);
            if (!data.isEmpty()) {
                // The text is split on "and" into live and playback counts. For "3 live and 1
                // playback", counts[0] is "3 live " and counts[1] is " 1 playback", which extract
                // to 3 and 1.
                String[] counts = data.split("and");
                workObj
                    .addState(
                            new ValueDescState(ACTIVE_CLIENT_KEY + ": live", "CAMERA", mobotixService.extractIntegerString(counts[0]), "Count"));
                workObj
                    .addState(new ValueDescState(ACTIVE_CLIENT_KEY + ": playback", "CAMERA",
                            mobotixService.extractIntegerString(counts[1]), "Count"));
            }

            // The frame rate is extracted as a decimal string and parsed into the stream's fps.
            Stream newStream = workObj.getOrAddStream(new Stream(STREAM_VERSION_NUM, STREAM_IDENTIFIER));
            newStream
                .setFps(Double.parseDouble(mobotixService.extractDoubleString(testKeyAndGetAndRemove(FRAMERATE_KEY))));
            newStream.setFromVms(false);
            newStream.setManufacturer(MANUFACTURER_NAME);
            newStream.setCodec(testKeyAndGetAndRemove(CODEC_KEY));

            workObj.addProperty("RecordingPath", testKeyAndGetAndRemove(RECORD_PATH_KEY));
            // Image Properties is read with get and not removed, so it is also stored as a
            // leftover property at the end.
            newStream
                .setResolution(
                        mobotixService.extractResolution(htmlValues.get(IMAGE_PROPERTIES_KEY)));

            // All three keys are removed before the date check, so none of them reach the leftover
            // properties even when retention is skipped.
            data = testKeyAndGetAndRemove(NEW_SEQUENCE_KEY);
            String data2 = testKeyAndGetAndRemove(OLD_SEQUENCE_KEY);
            String status = testKeyAndGetAndRemove(STATUS);
            if (!data.isEmpty() && !data2.isEmpty()) {
                try {
                    Date oldest;
                    synchronized (formatter) {
                        oldest = formatter.parse(data2);
                    }
                    // Retention is the number of days from the oldest sequence to now, formatted
                    // to at most two decimals; 3.456 days becomes "3.46".
                    double days = mobotixService.daysBetween(oldest, new Date());
                    newStream
                        .addState(new ValueDescState("Data retention", "RETENTION", new DecimalFormat("##.##").format(days), "DAYS"));
                    log.debug("RETENTION DAYS: " + days);

                    // The newest sequence's age is the current time minus its parsed time, in
                    // milliseconds, divided by 1000; a gap of 90,000 ms gives 90 seconds.
                    long timeDelta = (System.currentTimeMillis() - DateUtils.toNewDate(data).getTime()) / 1000;

                    workObj.tryStateInsertion("Newest sequence age", timeDelta + "", "Seconds");
                } catch (ParseException e) {
                    log.error("", e);
                }

            }

            // The file-server status is set on the stream only when it contains "failed"; a
            // missing status is "" and sets nothing.
            if (status.contains("failed")) {
                log.error("File Server for Mobotix Camera Failed");
                newStream.setFileServerStatus(status);
            }

            // Recording counts as enabled only for "enabled" or "enable" in any letter case; any
            // other value, including a missing key, disables the stream.
            String arm_recoding = testKeyAndGetAndRemove(ARM_RECORDING).toLowerCase();
            if (arm_recoding.equals("enabled") || arm_recoding.equals("enable"))
                newStream.setEnabled(true);
            else
                newStream.setEnabled(false);

            // Whatever keys are left over are stored as plain properties
            for (String k : htmlValues.keySet()) {
                // A key with several values is stored as one property with the values joined by ",
                // ".
                workObj.addProperty(k, StringUtils.join(htmlValues.get(k), ", "));
            }

            // Reached only when the HTTP fetch succeeded, so online means the camera answered over
            // HTTP.
            newStream.setOnline(true);
            workObj.getStatsObj().setOnline(true);
        }

        private void addSnmpDataToCamera() {
            log.debug("Adding SNMP data");

            String readCommunity = workObj.getSnmpReadCommunity() != null
                    ? workObj.getSnmpReadCommunity()
                    : PUBLIC_SCOPE;

            Map<String, String> oidWalk = switchDetailsService
                .runWalkAndReturnOidMap(workObj.getIpAddr(), workObj.getSnmpPort(), BASE_OID, readCommunity);

            // An empty walk means no SNMP data: the camera is not tagged SNMPREPLY, and HTTP
            // collection still follows.
            if (oidWalk.isEmpty())
                return;

            workObj.addDetectMethods("SNMPREPLY");

            String uptimeStr = oidWalk.get(UPTIME_OID);
            log.debug("Got uptime=" + uptimeStr);
            // Uptime is converted to seconds here and may be replaced by the HTTP uptime later.
            workObj.setDeviceUptime(SwitchDetailsService.parseSnmpDateToSeconds(uptimeStr));

            String snmpDescr = oidWalk.get(SNMP_DESC_OID);
            workObj.setSnmpDescription(snmpDescr);

            // Interface index used for the MAC lookup when no walk value equals "eth0". If several
            // values match, the last one visited wins.
            Integer indexOfEthPort = 2;

            // The interface index of eth0 is the last component of the OID whose value is "eth0"
            for (String key : oidWalk.keySet()) {
                if (oidWalk.get(key).equals("eth0")) {
                    String[] splitOid = key.split("\\.");
                    try {
                        // The index is the last dot-separated part of the matching key, so a key
                        // ending in ".5" gives 5 and the MAC is read from BASE_MAC_OID + "5".
                        indexOfEthPort = Integer.parseInt(splitOid[splitOid.length - 1]);
                    } catch (NumberFormatException ex) {
                        log.error("Could not parse eth0 port", ex);
                    }
                }
            }
            String macAddress = oidWalk.get(BASE_MAC_OID + indexOfEthPort);
            log.debug("Got macAddress=" + macAddress);
            workObj.setMacAddr(macAddress);

            // The walk values for these counters are parsed as longs and passed to the camera as
            // in/out pairs.
            workObj.setTcpData(Long.parseLong(oidWalk.get(TCP_INSEG_OID)), Long.parseLong(oidWalk.get(TCP_OUTSEG_OID)));
            workObj.setUdpData(Long.parseLong(oidWalk.get(UDP_INDIAG_OID)), Long.parseLong(oidWalk.get(UDP_OUTDIAG_OID)));
        }

    }

}
