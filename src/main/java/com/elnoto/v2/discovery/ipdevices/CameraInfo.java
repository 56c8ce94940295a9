/*
 * Builds the camera inventory for a discovery pass. Cameras come from the inherited device
 * collection using the VMS factory, and those with streams are tagged as found via VMS. Retention
 * and HTTP vulnerability data are then merged from the database, and every camera is probed over
 * SNMP in parallel for uptime, description, MAC, link speed and bitrate. The SNMP workers mutate
 * the same Camera objects the returned map holds, so no merge step is needed, and a ThriveInfo
 * bean, when resolvable, gets a final pass over the map.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.snmp.SwitchDetailsService;
import com.elnoto.v2.discovery.vms.ThriveInfo;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.RuntimeService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Dependent scope gives each injection point its own instance, but secProcNameList is static and
 * therefore shared by all of them.
 */
@Default
@Dependent
public class CameraInfo extends DeviceInfo<Camera> {
    private static Logger log = Logger.getLogger(CameraInfo.class.getName());

    @Inject private RAConfigService configService;
    @Inject private SwitchDetailsService switchDetailsService;
    @Inject private VmsFactory vmsFactory;

    private static List<String> secProcNameList;
    @Inject private Instance<ThriveInfo> thriveVms;
    @Inject private ManufacturerDao manufacturerDao;

    //SNMP OID's
    private static final String MAC_OID = "1.3.6.1.2.1.2.2.1.6.";
    /**
     * MAC_OID carries a trailing dot so the interface index is appended directly, while the other
     * per-interface OIDs get the dot added where they are used.
     */
    private static final String IF_ENTRY_OID = "1.3.6.1.2.1.2.2.1";
    private static final String IF_IN_OCTETS_OID = "1.3.6.1.2.1.2.2.1.10";
    private static final String IF_OUT_OCTETS_OID = "1.3.6.1.2.1.2.2.1.16";
    private static final String IF_SPEED_OID = "1.3.6.1.2.1.2.2.1.5";
    private static final String UPTIME_OID = "1.3.6.1.2.1.1.3.0";
    private static final String SNMP_DESCRIPTION_OID = "1.3.6.1.2.1.1.1.0";

    @Override
    protected boolean isDetectedViaMAC(MacAddress mac) {
        return manufacturerDao.isCamera(mac);
    }

    @Override
    protected IPDevice createNewDevice(InetAddress ip) {
        return new Camera(ip);
    }

    @Override
    public Map<InetAddress, Camera> getDeviceInfoChild(List<? extends DmsClass> detectedVmsList) {
        RuntimeService runtimeService = new RuntimeService(true, true);
        Map<InetAddress, Camera> ipToCameraMap = getDevices(detectedVmsList);
        runtimeService.checkpoint(getClass().getSimpleName()+" get devices");

        for (Camera camera : ipToCameraMap.values()) {
            // A non-empty stream list is taken as the sign that the camera came from a VMS.
            if(camera.getStreams() != null && !camera.getStreams().isEmpty())
                camera.addDetectMethods("VMS");
        }

        // The map is replaced by what the config service returns, so every later step works on
        // that map rather than the one from getDevices.
        ipToCameraMap = configService.getCameraRetentionDataFromDB(ipToCameraMap);
        configService.getCameraHttpVulnCheckDataFromDB(ipToCameraMap.values());

        runtimeService.checkpoint(getClass().getSimpleName()+" get from DB", false, true);

        // The return value is ignored because grabSnmpData returns its argument after updating the
        // cameras in place.
        grabSnmpData(ipToCameraMap); 
        runtimeService.checkpoint(getClass().getSimpleName()+" snmp runtime"); 

        // Checking isUnsatisfied skips the post-discovery pass when no ThriveInfo bean can be
        // resolved, instead of letting get() fail.
        if(!thriveVms.isUnsatisfied())
            ipToCameraMap = thriveVms.get().postDiscoveryVmsMods(ipToCameraMap);
        runtimeService.checkpoint("Post Discovery Vms Mods", false, true);
        return ipToCameraMap;
    }

    @Override
    protected DmsFactory getDmsFactory() {
        return vmsFactory;
    }

    @Override
    public List<String> getStaticUndetectedProcList() {
        return secProcNameList;
    }

    @Override
    protected void setStaticUndetectedProcList(List<String> secProcNameList) {
        CameraInfo.secProcNameList = secProcNameList;
    }

    /**
     * Queries each camera over SNMP in parallel and adds the results to the cameras
     * @param ipToCameraMap a map of ip addresses and cameras to put snmp data onto
     * @return the same map but with data from the snmp
     */
    private Map<InetAddress, Camera> grabSnmpData(Map<InetAddress, Camera> ipToCameraMap){
        if(ipToCameraMap.isEmpty()){
            return ipToCameraMap;
        }
        HashMap<Future, ExtraInfoRunnable> futureRunnableMap = new HashMap<>();
        Vector<String> errorLog = new Vector<>();
        int numThreads = 30;
        int maxSecondsPerDevice = 20;
        
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(numThreads);
        // The budget assumes each thread handles its share of cameras one after another at 20 s
        // each: 45 cameras need ceil(45/30) = 2 rounds, giving 40000 ms. The same figure serves as
        // the per-runnable timeout and as the overall wait.
        int defaultTimeoutMillis = (int) (Math.ceil((double)ipToCameraMap.size()/ (double)numThreads) * maxSecondsPerDevice * 1000);

        
        // Workers read cameras from this concurrent copy, which holds the same Camera objects as
        // the input map.
        final ConcurrentHashMap<InetAddress,Camera> threadHashMap = new ConcurrentHashMap<>();
        List<ExtraInfoRunnable> runnableList = new ArrayList<>();
        
        threadHashMap.putAll(ipToCameraMap);
        for (Camera device : ipToCameraMap.values()) {
            try {
            	final InetAddress ipAddr = device.getIpAddr();
            	// Cameras without an IP address are skipped and receive no SNMP data.
            	if(ipAddr != null){
            		runnableList.add(new ExtraInfoRunnable("About to check Cam SNMP("+ipAddr+")", defaultTimeoutMillis){
            			public void job(){
            			    RuntimeService runtimeService = new RuntimeService();
            			    runtimeService.startTimer(ipAddr.toString());
            			    addSnmpDataToCamera(threadHashMap.get(ipAddr));
            			    runtimeService.printTime(ipAddr.toString(), "SNMP Time");
            			    runtimeService.closeTimer(ipAddr.toString());
            			}
            		});
            	}
            }catch (Exception e){
                log.error("",e);
            }
        }
        
        for( ExtraInfoRunnable runnable : runnableList) {
            Future future = executor.submit(runnable);
            futureRunnableMap.put(future, runnable);
        }
        
        try{
            // A cancellation is ignored so that cameras which answered in time keep their data and
            // discovery continues.
            ThreadingHelpers.finishThreads(futureRunnableMap, errorLog, executor, defaultTimeoutMillis);
        }catch(ThreadingHelpers.ThreadCancellationException e){
        }
        
        
        // Worker errors are collected in a Vector, whose methods are synchronized, and are only
        // logged at debug level.
        for(String error :errorLog){
            log.debug("CameraInfo.grabSnmpData Error: "+error);
        }
        
        return ipToCameraMap;
    }

    private void addSnmpDataToCamera(Camera cam) {
        new RuntimeService();
        // Walks the MIB-2 subtree on port 161 with community "public". A null or empty reply
        // leaves the camera unchanged and without the SNMPREPLY tag.
        Map<String, String> walkRes = switchDetailsService.runWalkAndReturnOidMap(cam.getIpAddr(),161,"1.3.6.1.2.1","public");
        if (walkRes == null || walkRes.isEmpty()) {
            return;
        }
        cam.addDetectMethods("SNMPREPLY");

        String uptimeStr = walkRes.get(UPTIME_OID);
        Long uptimeSeconds = SwitchDetailsService.parseSnmpDateToSeconds(uptimeStr); 
        cam.setDeviceUptime(uptimeSeconds);
        
        String snmpDescr = walkRes.get(SNMP_DESCRIPTION_OID);
        cam.setSnmpDescription(snmpDescr);
        
        Integer indexOfEthPort = null;
        // The interface index is the last OID component of any entry whose value is exactly
        // "eth0", so key "1.3.6.1.2.1.2.2.1.2.3" gives 3. When several entries match, the one
        // visited last wins.
        for(String key : walkRes.keySet()) {
            if(walkRes.get(key).equals("eth0")) {
                String[] splitOid = key.split("\\.");
                try {
                    indexOfEthPort = Integer.parseInt(splitOid[splitOid.length - 1]);
                }
                catch (NumberFormatException ex) {
                    log.error("",ex);
                }
            }
        }
        if (indexOfEthPort != null) {
            // With index 3 this reads MAC_OID+"3"; if that entry is missing, null is passed to
            // setMacAddr.
            String mac = walkRes.get(MAC_OID+indexOfEthPort);
            cam.setMacAddr(mac);

            try {
                // A missing or non-numeric speed is ignored, leaving the camera's existing ifSpeed
                // untouched.
                Long ifSpeed = Long.parseLong(walkRes.get(IF_SPEED_OID+"."+indexOfEthPort));
                cam.setIfSpeed(ifSpeed);
            }
            catch(Exception ex) {}
        }
        
        // Bitrate is computed only when eth0 was found and the camera has a link speed. It is
        // stored both as the device bitrate and as a stat, and only an IllegalStateException from
        // the computation is caught here.
        if (indexOfEthPort != null && cam.getIfSpeed() != null) {
            //now try and grab current bitrate
            try {               
                double bitrate = switchDetailsService.computeSNMPBitrate(cam.getIpAddr(), IF_ENTRY_OID, IF_IN_OCTETS_OID+"."+indexOfEthPort,
                        IF_OUT_OCTETS_OID+"."+indexOfEthPort, IF_SPEED_OID+"."+indexOfEthPort);
                log.debug("Calculated bitrate="+bitrate+" for camera - "+cam);
                cam.setDeviceBitrate(bitrate);

                //add a stats for the bitrate
                cam.getStatsObj().addState(new ValueDescState(null, "10 Second Avg Bitrate", "CAMERA", Double.toString(bitrate), "Bytes per Second", "10 Second Avg Bitrate"));
            }
            catch(IllegalStateException ex) {
                log.warn("Exception calculating bitrate for camera "+cam,ex);
            }
        }
    }
}
