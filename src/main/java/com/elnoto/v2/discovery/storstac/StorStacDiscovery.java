/*
 * Discovers each StorStac machine listed in the login file, gathering its data over a CLI session
 * and SNMP, and adds recording agents to the caller's result. For each machine, processStorStac
 * pings it, connects, runs the injected info readers and disconnects. convertStorStac then maps
 * the gathered data to an online agent through ConvertStorStac. A machine that yields no data is
 * reported as an offline agent that carries its SSH reachability and ping state.
 * getStorStacSystemInfo adds the device uptime, read over SNMP.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.config.RaConfigKeys;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.dataObject.StorStacClass;
import com.elnoto.v2.dataObject.StorStacMachine;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.discovery.snmp.SwitchDetailsService;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.SystemData;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import cysalio.jcli.CLI;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StorStacDiscovery {
    private static Logger log = Logger.getLogger(StorStacDiscovery.class.getName());

    @Inject private SharedUpdateUtils sharedUpdateUtils;
    @Inject private StorStacDiskInfo storStacDiskInfo;
    @Inject private SystemInfo systemInfo;
    @Inject private StorStacDiskGroupInfo storStacDiskGroupInfo;
    @Inject private StorStacInitiatorInfo storStacInitiatorInfo;
    @Inject private StorStacAlertInfo storStacAlertInfo;
    @Inject private StorStacRealmInfo storStacRealmInfo;
    @Inject private StorStacSoftwareInfo storStacSoftwareInfo;
    @Inject private StorStacNicInfo storStacNicInfo;   
    @Inject private SwitchDetailsService switchDetailsService;
    @Inject private ConfigDao configDao;


    // Adds one agent per machine when conversion succeeds or when no data was gathered. When data
    // was gathered but conversion returns null, nothing is added for that machine. The try
    // encloses the whole loop, so an exception ends the run for all later machines.
    public void discoverAllStorStac(RecordingAgentV2 remoteInformation) {
        String storStacText = FileSystemUtils.ReadTextFile("loginFile.txt");
        List<StorStacMachine> storStacMachines = StorStacMachine.populateMachines(storStacText);
        
        try
        {
        for (StorStacMachine mach : storStacMachines)
        {
            StorStacClass ss =  processStorStac(mach);
            
            if (ss != null)
            {
                // The caller's timestamp is passed through to the network card conversion.
                RecordingAgentV2 ra = convertStorStac(ss, remoteInformation.getTimeStamp());
                if (ra != null)
                {
                    systemInfo.prepareForJson(ra);
                    ra.setServerType("STORSTAC");
                    remoteInformation.addRecordingAgent(ra);
                }
            }
            else
            {
                log.debug("SS WAS NULL");
                RecordingAgentV2 downStorstac = new RecordingAgentV2();
                downStorstac.setOnline(false);
                
                // Reachability is an open SSH port 22, tested separately from ping, so an offline
                // agent still shows which of the two checks answered.
                downStorstac.setReachable(NetworkUtils.isPortOpen(mach.ip, 22));
                downStorstac.setPingable(NetworkUtils.isPingable(mach.ip));
                downStorstac.setServerType("STORSTAC");
                downStorstac.setSerialNumber(mach.serial);
                downStorstac.generateStorstacIdentifier();
                
                remoteInformation.addRecordingAgent(downStorstac);
            }
        }
        }
        catch (Exception e)
        {
            log.error("Storstac Exceptioned", e);
        }
        
    }
    
    // Returns null when the machine is not pingable or no connected session is obtained. Otherwise
    // it returns the gathered data even if a reader threw partway, in which case every later field
    // stays unset.
    private StorStacClass processStorStac(StorStacMachine mach)
    {
        CLI cliTest = null;
        boolean pingable = NetworkUtils.isPingable(mach.ip);
        log.info("Pinging " + mach.ip + " " + pingable);

        // Makes up to five connection attempts, only when the ping succeeded, and stops as soon as
        // a session reports connected. If the ping failed the loop never runs, cliTest stays null
        // and the method returns null.
        for(int k = 0; k < 5 && pingable == true && (cliTest == null || !cliTest.session.isConnected()); k++)
        {
            cliTest = new CLI(mach.ip.getHostAddress(), mach.login, mach.password, "");
            log.info("Try # connecting to storstac: " + k);
            log.info("login is " + mach.ip + " " + mach.login);
        }

        if(cliTest != null)
        {
            log.info("cli is connected: " + cliTest.session.isConnected());


            CLI cli = cliTest;



            StorStacClass storStacInfo = new StorStacClass();
            storStacInfo.setPingable(pingable);

            if(cli.session.isConnected())
            {
                try
                {
                    // The readers share one session and run in this order. The serial number, IP
                    // and SNMP data are set only after all the CLI reads, so a failure in any read
                    // leaves them unset as well.
                    storStacInfo.setStorStacDisks(storStacDiskInfo.getStorStacDisks(cli));
                    storStacInfo.setStorStacDiskGroups(storStacDiskGroupInfo.getStorStacDiskGroups(cli));
                    storStacInfo.setStorStacInitiators(storStacInitiatorInfo.getStorStacInitiators(cli));
                    storStacInfo.setStorStacAlerts(storStacAlertInfo.getStorStacAlerts(cli));
                    storStacInfo.setStorStacVolumes(StorStacVolumeInfo.getStorStacVolumes(cli));
                    storStacInfo.setStorStacRealms(storStacRealmInfo.getStorStacRealms(cli));
                    storStacInfo.setStorStacSoftware(storStacSoftwareInfo.getStorStacRealms(cli));
                    storStacInfo.setNetworkUtilizationDevices(storStacNicInfo.getStorStacNics(cli));
                    storStacInfo.setSerialNumber(mach.serial);
                    storStacInfo.setIdIp(mach.ip);
                    storStacInfo.setSystemData(getStorStacSystemInfo(mach.ip));
                }catch (Exception e) {
                    log.error("", e);
                }
                List<StorStacClass> storStacList = new ArrayList<StorStacClass>();
                storStacList.add(storStacInfo);

                // The session is closed whether or not a reader threw, because that exception is
                // caught above.
                cli.session.disconnect();

                return storStacInfo;
            }
            else
            {
                //If running on actual linux, log this
                if (SystemUtils.IS_OS_LINUX)
                {
                    log.info("Unable to grab Storstac data");
                }
            }
        }

        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private RecordingAgentV2 convertStorStac(StorStacClass storStacInfo, String timestamp)
    {
        if (storStacInfo != null)
        {
            try
            {
            RecordingAgentV2 storStacRA = new RecordingAgentV2();
            storStacRA.setOnline(true);
            storStacRA.setReachable(true);
            storStacRA.addVolumes(ConvertStorStac.getVolumes(storStacInfo.getStorStacVolumes()));
            // Disk groups come from the DiskGroups list inside the parsed group data, paired with
            // the flat disk list, and are matched by name in ConvertStorStac.
            storStacRA.setDiskGroups(ConvertStorStac.getDiskGroupsAndDisks(storStacInfo.getStorStacDiskGroups().DiskGroups, storStacInfo.getStorStacDisks()));
            storStacRA.setTargets(ConvertStorStac.getTargets(storStacInfo.getStorStacVolumes()));
            storStacRA.addNetworkCards(ConvertStorStac.getNICs(storStacInfo.getNetworkUtilizationDevices(), timestamp));
            storStacRA.setSerialNumber(storStacInfo.getSerialNumber());
            storStacRA.generateStorstacIdentifier();
            storStacRA.setName("StorStac " + storStacInfo.getIdIp());
            storStacRA.setTimeStamp(DateUtils.getDate(ConvertStorStac.parseStorStacTime(storStacInfo.getStorStacRealms().get(0).SystemTime)));
            log.info("Storstac Time for: " + storStacInfo.getSerialNumber() + "  is: " + storStacInfo.getStorStacRealms().get(0).SystemTime);
            storStacRA.setOsName("StorStac " + storStacInfo.getStorStacSoftware().CurrentSW );
            storStacRA.setRaDescription(storStacInfo.getStorStacRealms().get(0).Model);
            storStacRA.addAllEvents(ConvertStorStac.ConvertEvents(storStacInfo.getStorStacAlerts()));
            storStacRA.setRaVersion(SharedUpdateUtils.readRAVersionNumber() + "");
            storStacRA.setSystemInfo(storStacInfo.getSystemData());
            storStacRA.setPingable(storStacInfo.getPingable());
            return storStacRA;
            }
            catch (Exception e)
            {
                log.error("Storstac messed up when trying to convert",e);
                return null;
            }
        }
        else
        {
            log.info("Storstac failed to grab");
            return null;
        }
    }


    // Reads sysUpTime (1.3.6.1.2.1.1.3) over SNMP on port 161, up to four times, with the community
    // of the setting STORSTAC_SNMP_COMMUNITY, by default "cysalio". Each failure records an event,
    // and Uptime stays null if all attempts fail.
    private SystemData getStorStacSystemInfo(InetAddress ipAddr)
    {
        SystemData systemDataInfo = new SystemData();
        // Kept only when the configuration lookup throws; whatever the lookup returns replaces it.
        String community = "cysalio";
        try {
            community = configDao.getValueByKey(RaConfigKeys.STORSTAC_SNMP_COMMUNITY);
        } catch (Exception e) {
            // not set: the default
        }
        int numTries = 0;
        // Uptime also serves as the success flag: the loop stops at the first successful read.
        while(systemDataInfo.Uptime == null && numTries < 4){
            numTries++;
            try{
                // The walk's first pair holds the uptime text in its right element, which is
                // converted to seconds and stored as a double.
                systemDataInfo.Uptime = (double)(SwitchDetailsService.parseSnmpDateToSeconds((String) ((Pair) switchDetailsService.runWalkAndReturnValuePair(ipAddr, 161, "1.3.6.1.2.1.1.3", community).get(0)).getRight()));
            }catch(Exception e){
                RockonTracker.addEvent(new Events("Storstac uptime grab failed", "2319810932091", "error", "Storstac uptime grab failed reaching: '" + ipAddr + "'"));
            }
        }
        return systemDataInfo;
    }
}
