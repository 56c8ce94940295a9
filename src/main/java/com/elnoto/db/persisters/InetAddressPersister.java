/*
 * ORMLite persister for InetAddress columns. Writing stores the getHostAddress() text, and reading
 * parses that text back with Guava's InetAddresses, so loading a row never triggers a name lookup.
 * Values that are not InetAddress pass through on writing, so address strings work directly as
 * query arguments.
 */
package com.elnoto.db.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.net.InetAddress;
import java.sql.SQLException;

import com.google.common.net.InetAddresses;

/**
 * Stores an InetAddress as its address text ("192.0.2.1"), so queries may compare it with an
 * InetAddress or with the address text.
 */
public class InetAddressPersister extends StringType {

	private static final InetAddressPersister singleton = new InetAddressPersister();

	private InetAddressPersister() {
		super(SqlType.STRING, new Class<?>[] { InetAddress.class });
	}

	public static InetAddressPersister getSingleton() {
		return singleton;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return (javaObject instanceof InetAddress) ? ((InetAddress) javaObject).getHostAddress() : javaObject;
	}

	/**
	 * Parses the address text without a name lookup. Text in InetAddress.toString() form
	 * ("name/192.0.2.1") is read from after the slash.
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		if (sqlArg == null) {
			return null;
		}
		String text = sqlArg.toString();
		text = text.substring(text.lastIndexOf('/') + 1);
		try {
			return InetAddresses.forString(text);
		} catch (IllegalArgumentException e) {
			// Guava rejects host names as well as malformed text, so a stored name with no address
			// also ends here.
			throw new SQLException("Stored address is not an IP address: " + sqlArg, e);
		}
	}
}
