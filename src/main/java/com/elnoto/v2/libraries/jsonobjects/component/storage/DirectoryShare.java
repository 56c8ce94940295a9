package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A directory the host shares over the network.
 */
public class DirectoryShare extends Component {
}
