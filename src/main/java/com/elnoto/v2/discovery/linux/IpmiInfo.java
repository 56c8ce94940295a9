/*
 * Collects hardware sensor readings on Linux by running command-line tools and parsing their text
 * into IpmiMeasurement objects. getIpmiData probes each tool with a version query, prefers
 * ipmitool's sensor list and falls back to lm-sensors output. Each parser tags its readings with a
 * type naming the source. Reading lines that fail to parse are dropped by empty catch blocks.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.libraries.jsonobjects.IpmiMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;

@Linux
@ApplicationScoped
public class IpmiInfo {

    private static Logger log = Logger.getLogger(IpmiInfo.class.getName());

    /**
     * Returns the ipmitool data only when it has at least one row. Otherwise it returns the
     * sensors result; if sensors is absent, whatever ipmitool gave (an empty list); and null when
     * neither tool reports a version.
     */
    public List<IpmiMeasurement> getIpmiData() {
        List<IpmiMeasurement> ipmiList = null;

        Executor runner = new Executor();
        String ipmiToolCheck = runner.Exec("ipmitool -V");
        if ( ipmiToolCheck.toLowerCase().contains("ipmitool version") ) {
            ipmiList = getIpmiToolData();
            if ( ipmiList != null && ipmiList.size() > 0 )
                return ipmiList;
        }

        String lm_sensorsCheck = runner.Exec("sensors -v");
        if ( lm_sensorsCheck.toLowerCase().contains("sensors version") ) {
            ipmiList = getLMSensorsData();
        }

        return ipmiList;
    }

    private List<IpmiMeasurement> getIpmiToolData() {
        List<IpmiMeasurement> measurements = new ArrayList<>();

        Executor runner = new Executor();
        String sensorData = runner.Exec("ipmitool sensor list");

        Scanner lineScanner = new Scanner(sensorData);
        while (lineScanner.hasNextLine()) {
            IpmiMeasurement measure = new IpmiMeasurement();

            String line = lineScanner.nextLine();
            // Splits on every '/' or '|', so "CPU Temp | 45.000 | degrees C | ok" gives name "CPU
            // Temp", value 45.0, unit "degrees C" and health "ok". A value of "na", or fewer than
            // four fields, throws, and the catch drops the row.
            String[] lineElements = line.split("([/|])");

            try {
                measure.setMeasurementName(lineElements[0].trim());
                measure.setValue(Double.parseDouble(lineElements[1].trim()));
                measure.setUnitValue(lineElements[2].trim());
                if ( lineElements[3].trim().equals("na")==false ) {
                    measure.setHealth(lineElements[3].trim());
                } else {
                    measure.setHealth(null);
                }
                measure.setType("IPMITOOL");
                measurements.add(measure);
            } catch (Exception e) {

            }
        }

        lineScanner.close();
        return measurements;
    }

    private List<IpmiMeasurement> getLMSensorsData() {
        List<IpmiMeasurement> measurements = new ArrayList<>();

        Executor runner = new Executor();
        String sensorData = runner.Exec("sensors");

        Scanner lineScanner = new Scanner(sensorData);
        String line = "";
        String descriptor = "";
        while (lineScanner.hasNextLine()) {
            line = "";
            // Skips blank lines between chip blocks to reach the chip name line.
            while (line.trim().length() < 1)
                line = lineScanner.nextLine().trim();

            if (!lineScanner.hasNext()) {
                // we've reached the end
                log.debug("We've reached the end? Return?");
                return measurements;
            }

            String deviceName = line;
            line = lineScanner.nextLine();
            // Each block starts with a chip name line and an adapter line. They are joined with "
            // ||| " and stored as the device name of every reading in the block.
            descriptor = deviceName + " ||| " + line.trim();

            //reset line
            line = "x";
            // Reads readings until a blank line closes the block or the input ends.
            while (line.trim().length() > 0 && lineScanner.hasNextLine()) {
                IpmiMeasurement meas = new IpmiMeasurement();
                meas.setDeviceName(descriptor);

                line = lineScanner.nextLine();
                // Turns "+45.0°C" into "+45.0 °C" so value and unit become separate tokens. "Core
                // 0:  +45.0°C" then yields name "Core 0", value 45.0 and unit "°C".
                line = line.replace("°C", " °C");
                try {
                    Scanner wordScanner = new Scanner(line);

                    String measName = wordScanner.next();
                    while (measName.contains(":") == false) // include words until we find one with a colon (which is likely to be a measment like "fan 1:" instead of an ACPI line)
                        measName = measName + " " + wordScanner.next();
                    meas.setMeasurementName(measName.replace(":", "").trim());
                    meas.setValue(Double.parseDouble(wordScanner.next()));
                    meas.setUnitValue(wordScanner.next());

                    // Health is set only for alarm lines and is left unset otherwise.
                    if (line.contains("ALARM")) {
                        meas.setHealth("ALARM");
                    }

                    meas.setType("LMSENSORS");
                    measurements.add(meas);
                    wordScanner.close();
                } catch (Exception e) {

                }
            }
        }

        lineScanner.close();
        return measurements;
    }
}
