/*
 * Plain holder of four text values, each with a getter and setter that store and return it
 * unchanged; nothing is checked, so any of them may be null or empty.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * What a video or access-control management system reports about itself: server, product name
 * and version, and where its logs are.
 */
public class DmsConfigItem {

	private String serverName;
	private String productName;
	private String productVersion;
	/**
	 * The logs location is kept as given; nothing here checks that it exists.
	 */
	private String logs;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getLogs() {
		return logs;
	}

	public void setLogs(String logs) {
		this.logs = logs;
	}
}
