/*
 * Abstract base for platform-specific services that report per-connection TCP/UDP traffic rows and
 * attach them to known devices. Subclasses supply configuration, start, a row reader and close,
 * and grabTrafficStats calls them in that order. It configures IPPORT mode for 20 seconds, starts,
 * reads rows until getNextLine returns null, and closes in a finally block. Each row becomes a
 * TcpAndUdpStreamData stamped with msToRun and is added to the device found by its remote address,
 * or else by its local address.
 */
package com.cysalio.utils;

import com.cysalio.utils.objects.UdpNetMonObject;
import com.elnoto.libraries.jsonobjects.TcpAndUdpStreamData;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class UdpCameraService {

    private static Logger log = Logger.getLogger(UdpCameraService.class);

    // run mode
    public enum RunMode {
        NONE,
        /**
         * JUSTIP - returns the IPAddress per returned row from the service.
         */
        JUSTIP,
        /**
         * IPPORT - Returns the unique IPAddrress and LocalPort.
         */
        IPPORT
    }

    /**
     * grabTrafficStats stamps every stream record it builds with this value.
     */
    public long getMsToRun() {
        return msToRun;
    }
    // ms to run, default
    protected long msToRun;
    protected long DEFAULT_MS_TO_RUN = 10000;

    public abstract void configureRunMode(RunMode runMode);

    public abstract void configureRunModeAndTime(RunMode runMode, long msToRun, TimeUnit msToRunUnit);

    public abstract void start() throws Exception;

    public abstract UdpNetMonObject getNextLine();

    public abstract void close();

    public <T extends IPDevice> int grabTrafficStats(Map<InetAddress, T> ipToDeviceMap) {

        int count = 0;

        try {
            // Forces IPPORT mode and a 20 second window before starting, replacing any earlier
            // configuration, so configuration always comes before start.
            this.configureRunModeAndTime(RunMode.IPPORT, 20, TimeUnit.SECONDS);
            this.start();

            UdpNetMonObject obj;
            while ((obj = getNextLine()) != null) {
                count++;

                // Both start null, so if resolving an IP throws, the unresolved addresses stay
                // null and the row is still counted; a remote failure also skips the local lookup.
                InetAddress remoteAddress = null;
                InetAddress localAddress = null;

                try {
                    String remoteIp = obj.getRemoteIP();
                    String localIp = obj.getLocalIP();
                    remoteAddress = InetAddressUtils.getByName(remoteIp);
                    localAddress = InetAddressUtils.getByName(localIp);
                } catch (UnknownHostException ex) {
                    log.error("Could not get the IPAddress", ex);
                }

                // The remote address wins: a row whose remote and local addresses both map to
                // devices is added only to the remote device.
                if (ipToDeviceMap.containsKey(remoteAddress)) {
                    T device = ipToDeviceMap.get(remoteAddress);

                    TcpAndUdpStreamData data = new TcpAndUdpStreamData(obj.getTcpOrUdp(),
                            obj.getSentBytes(),
                            obj.getRecievedBytes(),
                            obj.getPid(), obj.getLocalPort(),
                            obj.getRemotePort(),
                            this.getMsToRun());

                    device.addTcpUdpStreamData(data);

                } else if (ipToDeviceMap.containsKey(localAddress)) {
                    T device = ipToDeviceMap.get(localAddress);

                    TcpAndUdpStreamData data = new TcpAndUdpStreamData(obj.getTcpOrUdp(),
                            obj.getSentBytes(),
                            obj.getRecievedBytes(),
                            obj.getPid(), obj.getLocalPort(),
                            obj.getRemotePort(),
                            this.getMsToRun());

                    device.addTcpUdpStreamData(data);
                }
            }


        } catch (Exception e) {
            log.error("Exception parsing TcpUdp", e);
        } finally {
            this.close();
        }

        // Counts every row read, matched or not. An exception from configuration or start leaves
        // 0, and an exception mid-loop returns the rows counted so far.
        return count;

    }
}
