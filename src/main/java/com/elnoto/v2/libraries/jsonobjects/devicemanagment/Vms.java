package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

/**
 * A video management system.
 */
public class Vms extends Dms {
}
