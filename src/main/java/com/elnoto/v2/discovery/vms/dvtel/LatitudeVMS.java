package com.elnoto.v2.discovery.vms.dvtel;

/**
 * Marks the drivers of the DVTel Latitude VMS (its Directory and Archiver servers).
 */
public interface LatitudeVMS {
}
