/*
 * Serves the management side of Nice discovery. Given a station id from an HTTP request, it reads
 * the spreadsheet named by the custom agent parameter NiceVisionExport and returns that station's
 * cameras as a string. Rows of Sheet1 are folded into four maps keyed by video source id: station,
 * camera name, IP and stream name. Each source that has an IP and a matching station then becomes
 * a stream on the Camera for that IP. The answer is wrapped as a JSON Map<Boolean,String>, the
 * shape NiceInfo.getDeviceDataFromDms parses, with false carrying the error text.
 */
package com.elnoto.v2.discovery.vms.alpha.management;

import com.google.gson.Gson;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.vms.OnssiSeetecV5Info;
import com.elnoto.v2.discovery.vms.alpha.NiceInfo;
import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@Windows
@Default
@VMS
@ApplicationScoped
public class NiceManagement {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceManagement.class.getName());

    @Inject
    private RAConfigService configService;

    /**
     * Run the Nice export and return the data
     */
    public String runExportDataApi(HttpServletRequest request) {
        log.info("In runExportDataApi");
        // Holds at most one entry: true with the camera string, or false with the exception text.
        HashMap<Boolean, String> resultmap = new HashMap<>();

        Gson gson = new Gson();
        try {

            String stationId = request.getParameter(NiceInfo.STATION_ID_PARAMETER);
            log.debug("Station id FOR NICE: " + stationId);
            // A request without the parameter leaves the map empty, which serializes as {}.
            if (stationId != null) {
                resultmap.put(true, getNiceExportData(stationId));
            }

        } catch (Exception e) {
            log.error("Highest level catch", e);
            // e.toString() gives the exception class and message, which the caller logs as the
            // failed result.
            resultmap.put(false, e.toString());
        }
        return gson.toJson(resultmap);
    }

    /**
     * Parse the Nice export file and collect the cameras of the given station
     *
     * @return the discovered cameras and streams as a string
     */
    private String getNiceExportData(String station_id) {
        Map<InetAddress, Camera> ipToCameraMap = new HashMap<>();
        // A null config or a missing NiceVisionExport key skips the sheet, and an empty camera map
        // is serialized.
        Map config = configService.getCustomAgentParamsAsMap();
        String niceVisionExportPath = null;
        if (config != null && config.containsKey("NiceVisionExport")) {
            niceVisionExportPath = config.get("NiceVisionExport").toString();

        }
        if (niceVisionExportPath != null) {
            log.info("NiceVisionExport param value: " + niceVisionExportPath);

            HashMap<String, String> videoSourceToIPMap = new HashMap<>();
            HashMap<String, String> videoSourceToCamNameMap = new HashMap<>();
            HashMap<String, String> videoSourceToStationIDMap = new HashMap<>();
            HashMap<String, String> videoSourceToStreamNameMap = new HashMap<>();

            File tempfile = new File(niceVisionExportPath);

            try {
                // Borrows the spreadsheet reader nested in OnssiSeetecV5Info; only the sheet named
                // Sheet1 is read.
                OnssiSeetecV5Info.ExcelReader excelReader = new OnssiSeetecV5Info.ExcelReader();
                excelReader.openWorkbook(tempfile.getAbsolutePath());
                excelReader.openSheet("Sheet1");

                Map<String, Integer> columnNameToIdxMap = new HashMap<String, Integer>();
                Map<String, String> row;
                int rowCounter = 0;


                // getRow returns each row as a map from cell key to cell text, and returns null
                // when there are no more rows.
                while ((row = excelReader.getRow()) != null) {
                    rowCounter += 1;
                    Iterator<Map.Entry<String, String>> iterator = row.entrySet().iterator();
                    int cellCounter = 0;
                    Map<Integer, String> colNumToContents = new HashMap<>();

                    while (iterator.hasNext()) {
                        cellCounter++;
                        Map.Entry<String, String> cell = iterator.next();
                        String cellVal = cell.getValue();

                        if (rowCounter == 0) {
                            columnNameToIdxMap.put(cellVal, cellCounter - 1);
                        } else if (rowCounter > 0) {
                            // column letter to zero-based index
                            int cellIndex = (cell.getKey().charAt(0)) - 'A';
                            // Only the first character of the key counts, so a cell keyed C7 lands
                            // at index 2.
                            colNumToContents.put(cellIndex, cellVal);
                        }

                    }
                    String videoSourceID = null;
                    String featureVal = null;
                    String deviceFeatureId = null;
                    String streamName = null;
                    // Columns A to D hold video source id, feature id, feature value and stream
                    // name. The check repeats after each cell, so a row is filed as soon as B and
                    // C are known and filed again as later cells arrive; each put overwrites the
                    // earlier one.
                    for (Map.Entry<Integer, String> entry : colNumToContents.entrySet()) {

                        if (entry.getKey().toString().equals("0")) {
                            videoSourceID = entry.getValue();
                        }
                        if (entry.getKey().toString().equals("1")) {
                            deviceFeatureId = entry.getValue();
                        }
                        if (entry.getKey().toString().equals("2")) {
                            featureVal = entry.getValue();
                        }
                        if (entry.getKey().toString().equals("3")) {
                            streamName = entry.getValue();
                        }
                        if (deviceFeatureId != null && featureVal != null) {
                            if (deviceFeatureId.equals("1874")) {
                                videoSourceToStationIDMap.put(videoSourceID, featureVal);
                            } else if (deviceFeatureId.equals("3591")) {
                                videoSourceToCamNameMap.put(videoSourceID, featureVal);
                            } else if (deviceFeatureId.equals("3593")) {
                                videoSourceToIPMap.put(videoSourceID, featureVal);
                                if (streamName != null) {
                                    videoSourceToStreamNameMap.put(videoSourceID, streamName);
                                }
                            }


                        }
                    }


                }


            } catch (Exception e) {
                // A failure partway through the sheet keeps the rows already read, and they are
                // still turned into cameras below.
                log.error("Failed to export data", e);

            }

            // Only sources with an IP are considered, and only when their station entry equals the
            // requested id exactly.
            for (Map.Entry<String, String> entry : videoSourceToIPMap.entrySet()) {
                try {
                    String stationid = videoSourceToStationIDMap.get(entry.getKey());
                    String streamName = videoSourceToStreamNameMap.get(entry.getKey());
                    if (stationid != null && stationid.equals(station_id)) {
                        Camera camera = null;
                        String ipAddr = videoSourceToIPMap.get(entry.getKey());
                        InetAddress ipAddress = null;
                        try {
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);
                        }
                        // Addresses that cannot be parsed are skipped instead of failing the
                        // export.
                        if (ipAddress == null) {
                            continue;
                        }

                        // Several video sources at one IP share a single Camera, each adding its
                        // own stream. Each source overwrites the camera name, so the last one
                        // processed sets it, possibly to null when it has no name row.
                        if (ipToCameraMap.containsKey(ipAddress)) {
                            camera = ipToCameraMap.get(ipAddress);
                        } else {
                            camera = new Camera(ipAddress);

                            ipToCameraMap.put(ipAddress, camera);
                        }
                        camera.setName(videoSourceToCamNameMap.get(entry.getKey()));

                        // The video source id becomes the stream input number, so 12 gives stream
                        // 12. A non-numeric id throws here, and the catch below drops only that
                        // source.
                        int addId = Integer.parseInt(entry.getKey());

                        Stream stream = camera.getOrAddStream(new Stream(addId, NiceInfo.agentVmsName, NiceInfo.IDEN_VER));

                        stream.setName(streamName);
                        stream.setFromVms(true);

                    }
                } catch (Exception e) {
                    log.error("Error in in exporting data", e);
                }

            }
        }
        // Runs after all streams are attached, so each camera's full stream set becomes components
        // before serialization.
        for (Camera camera : ipToCameraMap.values()) {
            camera.addStreamsAsComponents();
        }

        return VmsManagementServerUtils.convertIpToCameraToString(ipToCameraMap);
    }

}
