/*
 * Case-insensitive map holding one WMI result row's properties by name.
 */
package com.elnoto.v2.discovery.windows;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class WmiObject extends CaseInsensitiveMap<String, Object> {


}
