package com.elnoto.v2.libraries.jsonobjects;

/**
 * A SCSI controller of the host.
 */
public class ScsiManager extends Component {
}
