/*
 * An insertion-ordered map, so a session's pairs keep the order they were put in.
 */
package com.elnoto.v2.libraries.jsonobjects;

import java.util.LinkedHashMap;

/**
 * One iSCSI session as the key and value pairs its listing shows.
 */
public class Iscsi extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
