package com.elnoto.v2.libraries.jsonobjects.component.system;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * The host's main board; its sensor readings are its states and its fans its components.
 */
public class Board extends Component {
}
