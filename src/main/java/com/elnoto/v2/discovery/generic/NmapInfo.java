/*
 * Gathers SNMP details in parallel for every switch stored in the switch config table, then writes
 * learned MACs and serial numbers back to it. grabSwitches loads every SwitchConfigDto and wraps
 * each one in an ExtraInfoRunnable. That runnable asks SwitchDetailsService for a SwitchSNMPItem,
 * reconciles MAC, manufacturer and serial number between the item and the DTO, and pings the
 * switch to record latency. The runnables run on an 8-thread pool, and
 * ThreadingHelpers.finishThreads waits for them. Collected errors are then logged and reported as
 * events, and every DTO is persisted. prepareForJson runs later on an assembled recording agent
 * and attaches each MAC learned on a switch port as a child port reference.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.db.switchconfig.SwitchConfigDao;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.discovery.snmp.SwitchDetailsService;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.SwitchSNMPItem;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class NmapInfo {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NmapInfo.class.getName());

    @Inject SwitchDetailsService switchDetailsService;
    @Inject private SwitchConfigDao dao;

    @Inject private ManufacturerDao manufacturerDao;

    public Collection<SwitchSNMPItem> grabSwitches() {

        log.debug("Starting switches");
        // Vector's synchronized methods let jobs on several pool threads add results at once.
        Vector<SwitchSNMPItem> switchList = new Vector<>();
        // Pairs each Future with its runnable so finishThreads can relate results, timeouts and
        // errors back to the job that produced them.
        HashMap<Future, ExtraInfoRunnable> futureRunnableMap = new HashMap<>();
        Vector<String> errorLog = new Vector<>();
        // A new pool is created on every call.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
        // 240000 ms, or four minutes, is used both as each job's timeout and as the overall wait
        // passed to finishThreads.
        final int defaultTimeoutMillis = 240000;
        List<ExtraInfoRunnable> runnableList = new ArrayList<>();


        try {

            // An SQLException here or from updateSwitch jumps to the outer catch and skips the
            // remaining steps, but switchList is still returned.
            List<SwitchConfigDto> switchDtos = dao.getAllSwitches();

            log.info("Before SNMP: " + GsonUtils.getPrettyBasicGson().toJson(switchDtos));

            for (final SwitchConfigDto switchDto : switchDtos) {
                runnableList.add(new ExtraInfoRunnable("Switch Snmp Grab(" + switchDto.getIp() + ")", defaultTimeoutMillis) {

                    @Override
                    public void job() {
                        SwitchSNMPItem newSwitch = switchDetailsService.fillSNMPSwitch(switchDto);
                        newSwitch = switchDetailsService.fillOidSNMPSwitch(newSwitch, switchDto);
                        // A null result leaves the DTO unchanged and adds nothing to switchList.
                        if (newSwitch != null) {
                            switchList.add(newSwitch);
                            // Add manufacturer and mac to normal config info
                            if (newSwitch.getMacAddress() != null) {
                                MacAddress macAddress = newSwitch.getMacAddress();
                                if (macAddress != null) {
                                    // A MAC that the manufacturer table recognizes as a switch
                                    // gets its manufacturer name. Any other MAC is reported as a
                                    // new-switch event, and in both cases the learned MAC is then
                                    // written to the DTO.
                                    if (manufacturerDao.isSwitch(newSwitch.getMacAddress())) {
                                        final Manufacturer manufacturer = manufacturerDao.getManufacturer(newSwitch.getMacAddress());

                                        if (manufacturer != null) {
                                            newSwitch.setManufacturer(manufacturer.name);
                                        }
                                    } else {
                                        RockonTracker.addEvent(
                                                new Events("New Switch Mac Detected", "2398444293", "info", "Mac: " + macAddress)
                                        );
                                    }

                                    switchDto.setMacAddr(macAddress);

                                } else {
                                    RockonTracker.addEvent(new Events("Switch MAC null or empty", "23984442923", "info", "Empty MAC for switch: " + switchDto.getIp()));
                                }
                            } else if (switchDto.getMacAddr() != null) {
                                // If SNMP gave no MAC, the item falls back to the MAC already
                                // stored for this switch.
                                newSwitch.setMacAddress(switchDto.getMacAddr());
                            }


                            // Each side fills the other's blank serial number; for example, a DTO
                            // serial "" and an item serial "ABC" both end up "ABC". Two blank
                            // serials stay blank.
                            if (switchDto.getSerialNum() == null || switchDto.getSerialNum().isEmpty()) {
                                switchDto.setSerialNum(newSwitch.getSerialNumber());
                            }
                            if (newSwitch.getSerialNumber() == null || newSwitch.getSerialNumber().isEmpty()) {
                                newSwitch.setSerialNumber(switchDto.getSerialNum());
                            }

                            //Do ping (as other things may not always work), if we don't get a ping, then /something/ is off with the switch
                            Integer msLatency = NetworkUtils.ping(switchDto.getIp(), 2);
                            Double secLatency = null;
                            // -1 marks a switch that gave no ping reply; otherwise milliseconds
                            // become seconds, so 25 ms is stored as 0.025.
                            if (msLatency == null) {
                                secLatency = -1d;
                            } else {
                                secLatency = (double) msLatency / 1000d;
                            }
                            newSwitch.setLatency(secLatency);
                        }
                    }
                });
            }

            // All runnables are built before any is submitted, and each Future becomes the key for
            // its runnable.
            for (ExtraInfoRunnable runnable: runnableList) {
                Future future = executor.submit(runnable);
                futureRunnableMap.put(future, runnable);
            }

            try {
                // A cancellation is only logged, so error reporting and persistence below still
                // run.
                ThreadingHelpers.finishThreads(futureRunnableMap, errorLog, executor, defaultTimeoutMillis);
            } catch (ThreadingHelpers.ThreadCancellationException ex) {
                log.error("Exception finishing switch threads", ex);
            }

            for (String error: errorLog) {
                log.info("Switch Grab Error: " + error);
                RockonTracker.addEvent(new Events("Switch Grab Error", "45645612317869", "critical", error));
            }

            log.info("After SNMP: " + GsonUtils.getPrettyBasicGson().toJson(switchDtos));
            //Persist the updated switch data
            for (SwitchConfigDto switchDto : switchDtos) {
                dao.updateSwitch(switchDto);
            }
        } catch (SQLException e) {
            log.error("Exception in switch handling", e);
        }
        // Holds only the items from jobs that produced a non-null result before finishThreads
        // returned.
        return switchList;
    }

    /**
     * To be called before we send infoobject, this connects the learned MAC addresses to the ports
     * @param ri recording agent
     */
    public void prepareForJson(RecordingAgentV2 ri) {
        // Each level is null-checked, so a missing agent, switch list, component list or MAC list
        // is skipped.
        if (ri != null) {
            Collection<SwitchSNMPItem> switches = ri.getSwitches();
            if ( switches != null) {
                for (SwitchSNMPItem sw : switches) {
                    if (sw.getComponents() != null) {
                        for (Port p: sw.getComponentsSubtype(Port.class)) {
                            if (p.getMacList() != null) {
                                for (MacAddress mac: p.getMacList()) {
                                    // Each learned MAC becomes a new Port identified by the MAC's
                                    // text and referenced from the switch port; a port with two
                                    // learned MACs gains two references.
                                    Port childMacPort = new Port();
                                    childMacPort.setIdentifier(mac.getMacAddr());
                                    childMacPort.setMacAddr(mac);
                                    p.addRefIdentifier(childMacPort);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
