package com.elnoto.v2.libraries.utils;

/**
 * The JDBC drivers the agent connects to VMS databases with.
 */
public enum JDBC_DRIVERS {
	/** Microsoft SQL Server, through jTDS. */
	MSSQL("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://");

	private final String driverClass;
	private final String urlPrefix;

	JDBC_DRIVERS(String driverClass, String urlPrefix) {
		this.driverClass = driverClass;
		this.urlPrefix = urlPrefix;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}
}
