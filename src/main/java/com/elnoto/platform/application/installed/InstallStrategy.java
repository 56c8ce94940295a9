/*
 * Base for every install check: subclasses answer isInstalled for one Strategy and its parameter
 * map, and share a logger named after the concrete class.
 */
package com.elnoto.platform.application.installed;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class InstallStrategy {
	
	protected Logger log = Logger.getLogger(this.getClass().getName());
	
	public abstract boolean isInstalled(Strategy strategy, Map<String,String> params);

}
