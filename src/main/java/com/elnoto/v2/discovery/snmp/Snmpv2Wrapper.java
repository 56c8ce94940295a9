/*
 * Turns switch connection details into Snmpv2Request objects and forwards them to SnmpService for
 * single-value gets, subtree reads and walks, or hands a SwitchSNMPItem to SwitchDetailsService
 * for VLAN numbers. Every call builds a fresh request, so calls share no request state; the only
 * shared state is the two services resolved once in the constructor. Most methods turn any
 * exception into a null result, so callers must treat null as failure.
 */
package com.elnoto.v2.discovery.snmp;

import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.SwitchSNMPItem;

import java.net.InetAddress;
import java.util.List;

import org.snmp4j.smi.Variable;

@Deprecated
public class Snmpv2Wrapper {

    private SnmpService snmpService;
    private SwitchDetailsService switchDetailsService;

    /**
     * Both services are fetched from BeanHolder here, so the bean container must be ready before
     * this wrapper is constructed; the fields are never reassigned afterwards.
     */
    public Snmpv2Wrapper () {
        snmpService = BeanHolder.getBean(SnmpService.class);
        switchDetailsService = BeanHolder.getBean(SwitchDetailsService.class);
    }

    /**
     * Copies IP, port and community string from the DTO plus the caller's OID into the request; a
     * null DTO or any service failure lands in the catch and yields null rather than an exception.
     */
    @Deprecated
    public Variable getSnmpDetails(SwitchConfigDto switchConfigDto, String OID) {
        try {
            Snmpv2Request snmpv2Request = new Snmpv2Request();
            snmpv2Request.ipAddress = switchConfigDto.getIp();
            snmpv2Request.port = switchConfigDto.getPort();
            snmpv2Request.community = switchConfigDto.getCommString();
            snmpv2Request.OID = OID;
            return snmpService.getSnmpDetails(snmpv2Request);
        }
        catch(Exception e) {

        }
        return null;
    }
    /**
     * Same request mapping as getSnmpDetails, returning the service's subtree list, or null on any
     * exception.
     */
    @Deprecated
    public List<String> getSubTree(SwitchConfigDto switchConfigDto, String OID) {
        try {
            Snmpv2Request snmpv2Request = new Snmpv2Request();
            snmpv2Request.ipAddress = switchConfigDto.getIp();
            snmpv2Request.port = switchConfigDto.getPort();
            snmpv2Request.community = switchConfigDto.getCommString();
            snmpv2Request.OID = OID;
            return snmpService.getSubTree(snmpv2Request);

        }
        catch(Exception e) {
        }

        return null;
    }

    @Deprecated
    public List<String> getSnmpWalk(SwitchConfigDto switchConfigDto, String OID) {
        try {
            Snmpv2Request snmpv2Request = new Snmpv2Request();
            snmpv2Request.ipAddress = switchConfigDto.getIp();
            snmpv2Request.port = switchConfigDto.getPort();
            snmpv2Request.community = switchConfigDto.getCommString();
            snmpv2Request.OID = OID;

            return snmpService.getSnmpWalk(snmpv2Request);
        }
        catch(Exception e) {
            return null;
        }

    }

    /**
     * The lookup is handed to SwitchDetailsService with the SNMP item itself; any exception from
     * it reaches the caller as null.
     */
    @Deprecated
    public List<String> getVLANNumbers(SwitchSNMPItem switchSNMPItem){
        try {
            Snmpv2Request snmpv2Request = new Snmpv2Request();
            snmpv2Request.ipAddress = switchSNMPItem.getIpAddress();
            snmpv2Request.port = switchSNMPItem.getSnmpPort();
            snmpv2Request.community = switchSNMPItem.getSnmpReadCommunity();
            return switchDetailsService.getVLANNumbers(switchSNMPItem);
        }
        catch(Exception e) {
            return null;
        }
    }


    @Deprecated
    public List<String> getSnmpWalk(InetAddress ip, Integer port, String oid, String communityString){

        try {
            Snmpv2Request snmpv2Request = new Snmpv2Request();
            snmpv2Request.ipAddress = ip;
            snmpv2Request.port = port;
            snmpv2Request.community = communityString;
            snmpv2Request.OID = oid;

            return snmpService.getSnmpWalk(snmpv2Request);
        }
        catch(Exception e) {
            return null;
        }

    }

    /**
     * Gives exactly the result of getSnmpWalk with the same arguments, including null on failure.
     */
    @Deprecated
    public List<String> getSNMPWalk(InetAddress ip, Integer port, String oid, String communityString){
        return getSnmpWalk(ip, port, oid, communityString);
    }

    /**
     * Unlike the DTO-based getSubTree, this overload has no try block, so any exception from
     * SnmpService reaches the caller instead of becoming null.
     */
    @Deprecated
    public List<String> getSubTree (InetAddress ipAddress, Integer port, String oid, String commString) {
        Snmpv2Request snmpv2Request = new Snmpv2Request();
        snmpv2Request.ipAddress = ipAddress;
        snmpv2Request.port = port;
        snmpv2Request.community = commString;
        snmpv2Request.OID = oid;

        return snmpService.getSubTree(snmpv2Request);
    }

}
