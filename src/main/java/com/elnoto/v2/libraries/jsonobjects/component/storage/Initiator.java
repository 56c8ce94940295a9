package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * An iSCSI initiator of the host.
 */
public class Initiator extends Component {
}
