/*
 * Supplies a fixed set of synthetic cameras and streams to the VMS discovery framework, and is
 * treated as installed under the test-system install strategy. getDeviceDataFromDms adds three
 * bare cameras and five named cameras to the caller's map, each named camera carrying one more
 * stream than the one before. getDmsConfig, getConnectionProcessNames and getDmsServices return
 * fixed product details, and retention histogram calculation does nothing. No state is kept
 * between calls.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.TestSystemInstallStrategy;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass = TestSystemInstallStrategy.class)
@Default
@VMS
@ApplicationScoped
public class FakeTestVmsInfo extends VmsClass {

    private static Logger log = Logger.getLogger(FakeTestVmsInfo.class.getName());

    private static final String fakeVmsName = "FakeVmsName";

    @Override
    protected String getAgentDmsName() {
        return fakeVmsName;
    }

    /**
     * The body is empty, so retention runs complete with no effect instead of throwing as
     * GVDInfo's version does.
     */
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
            throws UnsupportedOperationException {
    }

    /**
     * Writes into the caller's map and returns that same map, replacing entries at the same
     * addresses. If an address lookup throws UnknownHostException, cameras added before it stay in
     * the map and the rest are skipped.
     */
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
        try {
            Camera c1 = new Camera(InetAddressUtils.forString("172.30.1.172"));
            Camera c2 = new Camera(InetAddressUtils.forString("172.30.1.173"));
            Camera c3 = new Camera(InetAddressUtils.forString("172.30.1.174"));
            ipToCameraMap.put(c1.getIpAddr(), c1);
            ipToCameraMap.put(c2.getIpAddr(), c2);
            ipToCameraMap.put(c3.getIpAddr(), c3);
            // Five cameras for k = 0..4. Even k (0, 2, 4) are pingable and online and odd k (1, 3)
            // are not, so the set has three online and two offline.
            for (int k = 0; k < 5; k++) {
                Camera cam = new Camera(InetAddressUtils.forString("2.2.2." + k));
                cam.setMacAddr("FF:AA:BB:AA:AA:A" + k);
                cam.setName("FakeCam" + k);
                if (k % 2 == 0) {
                    cam.setIsPingable(true);
                    cam.setOnline(true);
                }
                else {
                    cam.setIsPingable(false);
                    cam.setOnline(false);

                }
                // Latency is set only when this optional file exists, and its whole text must
                // parse as a double. A read or parse failure is logged and the camera is still
                // added without latency.
                String tempFilePath = "C:\\RACATESTSYSTEM\\FakeLatency.txt";
                if (FileSystemUtils.FileExists(tempFilePath)) {
                    try {
                        cam.setLatency(Double.parseDouble(FileSystemUtils.ReadTextFile(tempFilePath)), BasicConfig.getHostName(), BasicConfig.getHostV2SerialNumber());
                    }
                    catch (Exception e) {
                        log.error("", e);
                    }
                }
                ipToCameraMap.put(cam.getIpAddr(), cam);
                // Camera k gets k + 1 streams, numbered 0 to k, so the five cameras carry
                // 1+2+3+4+5 = 15 streams in all.
                for (int j = 0; j < k + 1; j++) {
                    Stream stream = new Stream(0, "FakeStream" + j);
                    cam.getOrAddStream(stream);
                    stream.setName("FakeStream" + j);
                    Set<String> recorderPaths = new HashSet<>();
                    recorderPaths.add("C:");
                    stream.setStreamNumber(j);
                    stream.setRecorderPaths(recorderPaths);
                    stream.setRetentionDayGoal(5L);
                    stream.setFps((double) 35);
                    stream.setEnabledInVms(true);
                    stream.setFromVms(true);
                    // Each stream carries this VMS's reference identifier, which ties it to this
                    // source.
                    stream.addRefIdentifier(getDmsRef());
                }
            }

        }
        catch (UnknownHostException e) {
            log.warn("Could not get address", e);
        }
        return ipToCameraMap;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem item = new DmsConfigItem();
        item.setProductName("Fake Test VMS");
        item.setProductVersion("0.222");
        item.setServerName("This server");



        return item;
    }

    @Override
    public String[] getConnectionProcessNames() {
        String[] procNames = {"superfake.exe"};
        return procNames;
    }

    /**
     * Looks up the dhcp Windows service as both the ordinary and the critical service. It then
     * renames the first result so it reports as the fake VMS service. A null or empty lookup
     * result is returned unchanged.
     */
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        String[] serviceNames = {"dhcp"};

        List<WindowsServiceItem> services = getDmsServicesByName(serviceNames, serviceNames);
        if (services != null && !services.isEmpty()) {
            services.get(0).setServiceName("Fake VMS Service");
            services.get(0).setDisplayName("Fake VMS Service");
        }

        return services;
    }
}
