package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

/**
 * An access control management system.
 */
public class Acms extends Dms {
}
