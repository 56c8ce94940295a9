/*
 * Chooses a per-manufacturer camera service from the manufacturer text a Camera reports. Matching
 * is a case-insensitive substring test tried in a fixed order, so the first listed brand found in
 * the text wins. A camera that matches none, or reports no manufacturer, gets the unsupported
 * service. A new service object is created on every call.
 */
package com.elnoto.firmwareUpgrade;

import com.elnoto.driver.CameraDetailService;
import com.elnoto.firmwareUpgrade.manufacturer.ArecontCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.AxisCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.BoschCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.HikvisionCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.PanasonicCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.UnsupportedCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.VivotekCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.onvif.DefaultOnvifCameraService;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CameraDetailsFactory {
    /**
     * Injected logger; it stays null unless the container creates this bean, so the method below
     * needs a managed instance.
     */
    @Inject
    private Logger log;

    private static final String AXIS = "Axis";
    private static final String ARECONT = "Arecont";
    private static final String HIKVISION = "Hikvision";
    private static final String THREEXLOGIC = "3xLOGIC";
    private static final String PANASONIC = "Panasonic";
    private static final String BOSCH = "Bosch";
    private static final String VIVOTEK = "Vivotek";
    private static final String PELCO = "Pelco";

    public CameraDetailService getCameraDetailService(Camera camera) {
        String manufacturer = camera.getManufacturer();
        log.info("Manufacturer--->>"+ manufacturer);
        if (manufacturer != null) {
            // Order matters: a value such as 'Axis Bosch' contains both names and resolves to the
            // Axis service because that test runs first.
            if (StringUtils.containsIgnoreCase(manufacturer,AXIS)) {
                return new AxisCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,ARECONT)) {
                return new ArecontCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,HIKVISION) ||
                    StringUtils.containsIgnoreCase(manufacturer,THREEXLOGIC)) {
                // 3xLOGIC cameras share the Hikvision service.
                return new HikvisionCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,PANASONIC)) {
                return new PanasonicCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,BOSCH)) {
                return new BoschCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,VIVOTEK)) {
                return new VivotekCameraService();
            } else if (StringUtils.containsIgnoreCase(manufacturer,PELCO)) {
                // Pelco has no dedicated class and uses the default ONVIF service.
                return new DefaultOnvifCameraService();
            }
        }
        // Reached for a null manufacturer as well as for unmatched text.
        return new UnsupportedCameraService();
    }

}
