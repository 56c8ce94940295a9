/*
 * Collects sensor readings from WMI as Measurement objects. openHardwareMonitor requires the
 * OpenHardwareMonitor.exe process to be running and queries the Sensor class in
 * root\openHardwareMonitor. It keeps only voltage, temperature and fan readings with a positive
 * value, and parses CPU, GPU or fan indexes from each sensor's Identifier path. ipmi joins two
 * lists from root\Hardware: Sensor rows, which carry a health state, and NumericSensor rows, whose
 * readings are scaled by a power of ten. Off Windows every method returns an empty list, while
 * problems with OpenHardwareMonitor raise OpenHardwareMonitorException.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.utils.ProcessUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.HardwareInfo;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.Measurement;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

/**
 * HardwareInfo reads the sensor data that a running OpenHardwareMonitor
 * utility exposes via WMI, as well as IPMI sensors exposed via WMI.
 */
@Windows
@Default
@ApplicationScoped
public class HardwareInfoWindows extends com.elnoto.v2.discovery.generic.HardwareInfo {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(HardwareInfoWindows.class.getName());

    @Override
    public Collection<Measurement> openHardwareMonitor() throws HardwareInfo.OpenHardwareMonitorException {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("openHardwareMonitor");
        Collection<Measurement> resultItems = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            // Without the process running, the method fails before any WMI query is made.
            if (!ProcessUtils.checkProcessRunning("OpenHardwareMonitor.exe"))
                throw new HardwareInfo.OpenHardwareMonitorException("OpenHardwareMonitor not running");
            Collection<WmiObject> wmiOHM = new ArrayList<>();
            try {
                wmiOHM = WmiUtils.getQueryResults("select * from Sensor", "root\\openHardwareMonitor");
                logger.info(GsonUtils.getPrettyBasicGson().toJson(wmiOHM));
            }
            catch (WmiUtils.NotWindowsException e) { return resultItems; }
            // An empty WMI result is reported as an error rather than returned as an empty list.
            if (wmiOHM.isEmpty())
                throw new HardwareInfo.OpenHardwareMonitorException("OHM results were all empty");
            // Applied after a "cpu" or "gpu" prefix. For example, "/intelcpu/0/temperature/2"
            // matches "cpu/0/temperature/2", giving type index 0, name "temperature" and
            // measurement index 2.
            String identifierProcessorRegex = "\\/(\\d+)\\/(\\w+)\\/(\\d+)";
            // For example, "/lpc/chip/fan/1" matches "fan/1", giving type index 1.
            String identifierFanRegex = "\\/(\\d+)";
            for (WmiObject measure : wmiOHM) {
                Measurement result = new Measurement();
                String identifier = (String) measure.get("Identifier");
                // The stored identifier keeps its original case; only the local copy is lowercased
                // for matching.
                result.setIdentifier(identifier);
                try {
                    if (identifier != null) {
                        identifier = identifier.toLowerCase();
                        Pattern p = null;
                        Matcher m = null;
                        if (identifier.contains("cpu") || identifier.contains("gpu")) {
                            // CPU sensors are typed and parsed only when the identifier contains
                            // "temp". Other CPU sensors get no type and no index, because m stays
                            // null.
                            if (identifier.contains("cpu") && identifier.contains("temp")) {
                                result.setType("CPU");
                                result.setPertainsTo("CPU");
                                p = Pattern.compile("cpu" + identifierProcessorRegex);
                                m = p.matcher(identifier);
                            }
                            else if (identifier.contains("gpu")) {
                                p = Pattern.compile("gpu" + identifierProcessorRegex);
                                m = p.matcher(identifier);
                            }
                            if (m != null && m.find()) {
                                if (m.groupCount() == 3) {
                                    // The name taken from the identifier is replaced by the WMI
                                    // Name further down.
                                    result.setTypeIndex(new Integer(m.group(1)));
                                    result.setMeasurementName(m.group(2));
                                    result.setMeasurementIndex(new Integer(m.group(3)));
                                }
                            }
                        } else if (identifier.contains("fan")) {
                            result.setType("FAN");
                            p = Pattern.compile("fan" + identifierFanRegex);
                            m = p.matcher(identifier);
                            if (m.find() && m.groupCount() == 1)
                                result.setTypeIndex(new Integer(m.group(1)));
                        }
                    }
                }
                catch (NumberFormatException e) {}
                // Any sensor type other than these three ends the iteration for that sensor, so it
                // is never added.
                String sensorType = ((String) (measure.get("SensorType"))).toLowerCase();
                switch (sensorType) {
                    case "voltage":
                        result.setUnitValue("Volts");
                        result.setGeneralType("Voltage");
                        break;
                    case "temperature":
                        result.setUnitValue("Centigrade");
                        result.setGeneralType("Temperature");
                        break;
                    case "fan":
                        result.setUnitValue("Rotations Per Minute");
                        result.setGeneralType("Rotation Rate");
                        break;
                    default:
                        continue;
                }
                String name = (String) measure.get("Name");
                result.setMeasurementName(name);
                // A missing or non-numeric Index throws NumberFormatException, which is ignored.
                // The index parsed from the identifier, if any, is then kept.
                String index = (String) measure.get("Index");
                try {
                    result.setMeasurementIndex(new Integer(index));
                } catch (NumberFormatException e) {
                }
                try {
                    Double value = Double.parseDouble((String) measure.get("Value"));
                    // Values below 0.000001, including zero and negatives, are dropped, as are
                    // unparsable values and rows without a name. So a fan reading "0" is not
                    // reported.
                    if (result.getMeasurementName() != null && value >= 0.000001) {
                        result.setValue(value);
                        resultItems.add(result);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return resultItems;
    }

    @Override
    public List<Measurement> ipmi() {
        List<Measurement> resultItems = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            // Sensor rows come first and numeric rows after them, in one combined list.
            List<Measurement> ipmiSensorInfo = ipmiSensor();
            if (ipmiSensorInfo != null)
                resultItems.addAll(ipmiSensorInfo);
            ipmiSensorInfo = ipmiNumericSensor();
            if (ipmiSensorInfo != null)
                resultItems.addAll(ipmiSensorInfo);
        }
        return resultItems;
    }

    private List<Measurement> ipmiSensor() {
        CustomLoggerAwareLogger.getLogger("ipmiSensor");
        List<Measurement> resultItems = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            Collection<WmiObject> wmiIpmi = new ArrayList<>();
            try { wmiIpmi = WmiUtils.getQueryResults("select * from Sensor", "root\\Hardware"); }
            catch (WmiUtils.NotWindowsException e) { return resultItems; }
            for (WmiObject item : wmiIpmi) {
                Measurement result = new Measurement();
                String description = null;
                description = (String) item.get("Description");
                // The type comes from the Description text: "Power Supply" gives POWERSUPPLY and
                // "Processor" gives CPU, while other rows stay untyped. Every row is kept,
                // carrying only a name and its CurrentState as health, with no value.
                if (description != null && description.contains("Power Supply"))
                    result.setType("POWERSUPPLY");
                else if (description != null && description.contains("Processor"))
                    result.setType("CPU");
                result.setMeasurementName((String) item.get("Name"));
                result.setHealth((String) item.get("CurrentState"));
                resultItems.add(result);
            }
        }
        return resultItems;
    }

    private List<Measurement> ipmiNumericSensor() {
        CustomLoggerAwareLogger.getLogger("ipmiNumericSensor");
        List<Measurement> resultItems = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            Collection<WmiObject> wmiIpmi = new ArrayList<>();
            try { wmiIpmi = WmiUtils.getQueryResults("select * from NumericSensor", "root\\Hardware"); }
            catch (WmiUtils.NotWindowsException e) { return resultItems; }
            for (WmiObject item : wmiIpmi) {
                Measurement result = new Measurement();
                String description = (String) item.get("Description");
                String name = (String) item.get("Name");
                // The raw reading is scaled by ten to the power UnitModifier. For example, a
                // reading of 325 with modifier -2 gives 3.25.
                double currentReading = new Integer((String) item.get("CurrentReading"));
                int unitModifier = new Integer((String) item.get("UnitModifier"));
                currentReading = currentReading * Math.pow(10, unitModifier);
                result.setValue(currentReading);
                try {
                    // The code maps type code 2 to temperature, 3 to voltage and 5 to rotation
                    // rate, and any other code skips the row. If the code is unparsable, the
                    // general type stays null and the filter below drops the row.
                    int sensorType = new Integer((String) item.get("SensorType"));
                    switch (sensorType) {
                        case 2:
                            result.setUnitValue("Celsius");
                            result.setType("BOARD");
                            result.setGeneralType("Temperature");
                            break;
                        case 3:
                            result.setUnitValue("Volts");
                            result.setGeneralType("Voltage");
                            break;
                        case 5:
                            result.setUnitValue("Rotations Per Minute");
                            result.setType("FAN");
                            result.setGeneralType("Rotation Rate");
                            break;
                        default:
                            continue;
                    }
                } catch (NumberFormatException e) {
                }
                // This overrides any type set by the switch, so a memory temperature row becomes
                // MEMORY.
                if (description != null && description.contains("Memory device"))
                    result.setType("MEMORY");
                // A row is kept only with a non-blank name and a recognized general type.
                if (name != null && !name.trim().isEmpty() && result.getGeneralType() != null) {
                    result.setHealth(null);
                    result.setMeasurementName(name);
                    resultItems.add(result);
                }
            }
        }
        return resultItems;
    }
}
