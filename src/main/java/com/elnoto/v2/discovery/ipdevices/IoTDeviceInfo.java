/*
 * Handles IoT devices, which come from stored device configuration rather than from MAC or
 * management-system detection, so the detection hooks here return false or null. getDevices loads
 * the configured devices, runs IoTDeviceRunner over them, then adds latency and joins ARP data
 * through inherited methods. The checkIfReachable overloads mark a device reachable and tag it
 * SNMPREPLY, either from a live SNMP walk of the system group or from a result the caller already
 * has.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.deviceconfig.DeviceConfigDao;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.discovery.snmp.Snmpv2Wrapper;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class IoTDeviceInfo extends DeviceInfo<IoTDevice> {
    private static Logger log = Logger.getLogger(IoTDeviceInfo.class.getName());

    private static final String SYSTEM_OID = "1.3.6.1.2.1.1";

    @Inject
    private DeviceConfigDao deviceDao;

    /**
     * Returns the DAO's map with the devices inside it updated in place; an empty map skips every
     * enrichment step.
     */
    public  Map<InetAddress, IoTDevice> getDevices() {
        log.debug("Called getDevices()");
        Map<InetAddress, IoTDevice> ipToDevice = deviceDao.getDevices(IoTDevice.class);
        if(!ipToDevice.isEmpty()) {
            log.debug("executing IoTDeviceRunner, deviceCount="+ipToDevice.size());
            new IoTDeviceRunner().execute(ipToDevice.values());
            log.debug("adding latency");
            addLatency(ipToDevice);
            log.debug("adding arp data");
            try {
                // When the ARP join throws OperationNotSupportedException, the failure is logged
                // at debug and the devices are still returned without ARP data.
                joinArpData(ipToDevice, false);
            } catch (OperationNotSupportedException e) {
                log.debug("Exception joining ARP data",e);
            }
        }else{
            log.info("no iot devices detected");
        }
        return ipToDevice;
    }

    @Override
    protected boolean isDetectedViaMAC(MacAddress mac) {
        // Always false: IoT devices are never recognised from their MAC here.
        return false;
    }

    @Override
    protected IPDevice createNewDevice(InetAddress ip) {
        return new IoTDevice(ip);
    }

    @Override
    protected DmsFactory getDmsFactory() {
        return null;
    }

    @Override
    public List<String> getStaticUndetectedProcList() {
        return null;
    }

    @Override
    protected void setStaticUndetectedProcList(List<String> secProcNameList) {
        //there is no static list of processes in this class as there is in other classes
    }

    /**
     * Returns null, because IoT devices are gathered through the no-argument getDevices instead of
     * this path.
     */
    @Override
    protected Map<InetAddress, IoTDevice> getDeviceInfoChild(List<? extends DmsClass> detectedVmsList) {
        return null;
    }

    public void checkIfReachable(IoTDevice device){
        Snmpv2Wrapper snmpWrapper = new Snmpv2Wrapper();
        // Uses the device's own SNMP port and read community. Any returned row counts as
        // reachable, while null or an empty list marks the device unreachable.
        List walkRes = snmpWrapper.getSubTree(device.getIpAddr(),device.getSnmpPort(), SYSTEM_OID, device.getSnmpReadCommunity());
        log.info("debug walkRes size: "+(walkRes == null ? 0 : walkRes.size()));
        if (walkRes == null || walkRes.isEmpty()) {
            device.setIsReachable(false);
        }else{
            device.addDetectMethods("SNMPREPLY");
            device.setIsReachable(true);
        }
    }

    public void checkIfReachable(IoTDevice device, Boolean flag){
        // No network probe is made here, and flag must be non-null because it is unboxed for the
        // comparison.
        if(flag == true){
            log.info(device.getIpAddr().getHostAddress()+ "is reachable");
            device.addDetectMethods("SNMPREPLY");
            device.setIsReachable(true);
        }else{
            device.setIsReachable(false);
        }
    }
}
