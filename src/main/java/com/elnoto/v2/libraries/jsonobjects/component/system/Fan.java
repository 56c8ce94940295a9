package com.elnoto.v2.libraries.jsonobjects.component.system;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A fan on the main board; its speed readings are its states.
 */
public class Fan extends Component {
}
