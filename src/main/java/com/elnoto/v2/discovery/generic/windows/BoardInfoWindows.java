/*
 * Reads BIOS details from the WMI Win32_BIOS class and turns the hardware-monitor measurements
 * already stored on a RecordingAgentV2 into one Board component. getBios returns only the first
 * WMI row, or null when WMI is unavailable or returns nothing. prepareForJson reads the
 * measurements and the BIOS back from the agent, so both must be set on it before this runs. It
 * sorts each measurement by its unit text, attaches a new Fan child for each rotation reading and
 * records a state on the board or fan. The finished board is then stored on the agent, and any
 * errors are logged rather than thrown.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.BoardInfo;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.Measurement;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.BIOS;
import com.elnoto.v2.libraries.jsonobjects.component.system.Board;
import com.elnoto.v2.libraries.jsonobjects.component.system.Fan;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@ApplicationScoped
public class BoardInfoWindows extends BoardInfo {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(BoardInfoWindows.class.getName());

    @Override
    public BIOS getBios() {
        Collection<WmiObject> wmiBios = new ArrayList<>();
        try {
            wmiBios = WmiUtils.getQueryResults("select * from Win32_BIOS");
        }
        catch (WmiUtils.NotWindowsException e) { return null; }
        // The loop returns on its first pass, so only the first BIOS row is used; an empty result
        // falls through to the null below.
        for (WmiObject bios : wmiBios) {
            BIOS result = new BIOS();
            result.setStatus((String)bios.get("Status"));
            // SoftwareElementID is stored as the description, and prepareForJson later uses that
            // description as the board name.
            result.setDescription((String)bios.get("SoftwareElementID"));
            return result;
        }
        return null;
    }

    /**
     * Every board built by prepareForJson gets this same fixed identifier.
     */
    public static final String BOARD_IDENTIFIER = "boardId";

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("BoardInfo.prepareForJson");
        logger.info("Got in BoardInfo.prepareForJson");
        try {
            // Both the measurements and the BIOS come from the agent, not from WMI, so they must
            // have been stored on it first.
            Collection<Measurement> hardwareMon = ri.getWmiHwMonitor();
            logger.info(GsonUtils.getPrettyBasicGson().toJson(hardwareMon));
            BIOS bios = ri.getBios();
            Board board = new Board();
            board.setIdentifier(BOARD_IDENTIFIER);
            if (bios != null)
                board.setName(bios.getDescription());
            if (hardwareMon != null) {
                for (Measurement measure : hardwareMon) {
                    try {
                        // Measurements that already belong to another component, or that have no
                        // value, are left out of the board.
                        if (measure.getPertainsTo() != null || measure.getValue() == null)
                            continue;

                        String unit = measure.getUnitValue();
                        String group = null;
                        // By default a state goes on the board itself with type BOARD. A
                        // measurement with a null unit keeps a null group but is still recorded.
                        String type = "BOARD";
                        Component comp = board;
                        if (unit != null) {
                            // Matching is done on lowercase text. For example, "Rotations Per
                            // Minute" contains "rotation" and becomes a fan, and "Volts" contains
                            // "volt" and becomes a voltage.
                            unit = unit.toLowerCase();
                            if (unit.contains("volt"))
                                group = "Voltage";
                            else if (unit.contains("celsius") || unit.contains("centigrade") || unit.contains("fahrenheit")
                                    || unit.contains("kelvin"))
                                group = "Temperature";
                            else if (unit.contains("rotation") || unit.contains("rpm")) {
                                group = "Rotation Rate";
                                type = "FAN";
                                // A new Fan is made for each rotation measurement, so two readings
                                // from the same fan produce two Fan children.
                                comp = new Fan();
                                // With an identifier present, the fan is identified by it.
                                // Otherwise the name and index are joined, so name "Fan #1" with
                                // index 2 gives "Fan #1 2".
                                if (measure.getIdentifier() != null)
                                    comp.setIdentification(measure.getIdentifier(), 1);
                                else {
                                    String identification = measure.getMeasurementName();
                                    if (measure.getMeasurementIndex() != null)
                                        identification += " " + measure.getMeasurementIndex();
                                    comp.setIdentification(identification, 0);
                                }
                                comp.setName(measure.getMeasurementName());
                                board.addComponent(comp);
                            }
                            else {
                                // A unit that matches no group is logged and skipped, and no state
                                // is added for it.
                                logger.error("Unknown measure - Name: " + measure.getMeasurementName() + ", Value:"
                                        + measure.getValue() + ", Unit:" + measure.getUnitValue());
                                continue;
                            }
                        }
                        // The state keeps the value as its toString text, together with the unit,
                        // name and timestamp.
                        comp.addState(new ValueDescState(null, group, type, measure.getValue().toString(),
                                measure.getUnitValue(), measure.getMeasurementName(), measure.getTimestamp()));
                    } catch (Exception e) {
                        // Each measurement has its own catch, so one bad entry does not stop the
                        // rest.
                        logger.error("Got exception during main loop", e);
                    }
                }
            }
            // The board reaches the agent only if nothing throws outside the per-measurement
            // catch.
            ri.setBoard(board);
        } catch (Exception e) {
            logger.error("Got exception during prepareForJson", e);
        }
    }

}
