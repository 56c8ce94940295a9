/*
 * Holds only a class logger; it defines no methods and parses no command output.
 */
package com.elnoto.v2.discovery.storstac;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacSystemInfo {

	private static Logger log = Logger
			.getLogger(StorStacSystemInfo.class.getName());
}
