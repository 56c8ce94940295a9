/*
 * Maps a row of table devices: address and port, the class that handles the device, snmpPort,
 * commString, deviceName and an OID group. The URL constructor sets only address and port; the
 * rest comes from the setters. On read, ORMLite fills the row through the no-argument constructor.
 * getAsDevice turns a row into an object of a given class, and ClassNameAdapter lets Gson carry
 * the class as its name.
 */
package com.elnoto.db.deviceconfig;

import com.elnoto.db.persisters.ClassPersister;
import com.elnoto.db.persisters.InetAddressPersister;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * A device added by the user (an IoT device or a camera), stored with the class of device it is.
 */
@DatabaseTable(tableName = DeviceConfigDto.TABLE_NAME)
public class DeviceConfigDto {

	public static final String TABLE_NAME = "devices";

	/**
	 * Set by the database on insert; null on a row not yet stored.
	 */
	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField(columnName = "ip", persisterClass = InetAddressPersister.class)
	private InetAddress ip;

	@DatabaseField(columnName = "port")
	private Integer port;

	/**
	 * Stored through ClassPersister in the table, and through ClassNameAdapter as the class name
	 * in JSON.
	 */
	@DatabaseField(columnName = "class", persisterClass = ClassPersister.class)
	@JsonAdapter(ClassNameAdapter.class)
	private Class<?> type;

	@DatabaseField(columnName = "snmpPort")
	private Integer snmpPort;

	@DatabaseField(columnName = "commString")
	private String commString;

	@DatabaseField(columnName = "deviceName")
	private String deviceName;

	/** Group of the OIDs read from the device (see OidDao). */
	@DatabaseField(columnName = "oidGroup")
	private String oidGroup;

	DeviceConfigDto() {
	}

	/**
	 * @param url the device's address as a URL, such as "http://192.0.2.1:8080"; its host gives
	 *            the address and its port, if any, the port
	 * @throws URISyntaxException when the text is not a URL with a host, such as a bare address
	 * @throws UnknownHostException when the host cannot be resolved
	 */
	public DeviceConfigDto(String url) throws URISyntaxException, UnknownHostException {
		URI uri = new URI(url);
		// Text such as "example" parses as a relative URI with no host, so this check turns it
		// into URISyntaxException too.
		if (uri.getHost() == null) {
			throw new URISyntaxException(url, "No host in device address");
		}
		// A literal address is used as given. A host name is resolved now, so the row stores the
		// address the host has at this moment.
		this.ip = InetAddress.getByName(uri.getHost());
		this.port = uri.getPort() < 0 ? null : uri.getPort();
	}

	public static DatabaseTableConfig<DeviceConfigDto> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(DeviceConfigDto.class, TABLE_NAME, null);
	}

	/**
	 * @return a device of the given class made from this row, through its public
	 *         (DeviceConfigDto) constructor
	 * @throws IllegalStateException when the class has no such constructor or it fails
	 */
	public <T> T getAsDevice(Class<T> clazz) {
		try {
			// getConstructor finds public constructors only. An exception thrown inside the
			// constructor arrives wrapped in InvocationTargetException and is rethrown with this
			// row in the message.
			return clazz.getConstructor(DeviceConfigDto.class).newInstance(this);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot make a " + clazz.getName() + " from device " + this, e);
		}
	}

	public Long getId() {
		return id;
	}

	public InetAddress getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public Integer getSnmpPort() {
		return snmpPort;
	}

	public void setSnmpPort(Integer snmpPort) {
		this.snmpPort = snmpPort;
	}

	public String getCommString() {
		return commString;
	}

	public void setCommString(String commString) {
		this.commString = commString;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOidGroup() {
		return oidGroup;
	}

	@Override
	public String toString() {
		// commString is left out of this text.
		return "DeviceConfigDto[id=" + id + ", ip=" + (ip == null ? null : ip.getHostAddress()) + ", port=" + port
				+ ", class=" + (type == null ? null : type.getName()) + ", snmpPort=" + snmpPort + ", deviceName=" + deviceName + ", oidGroup=" + oidGroup + "]";
	}

	/**
	 * Writes the device class as its name in JSON, and reads it back.
	 */
	static class ClassNameAdapter extends TypeAdapter<Class<?>> {
		@Override
		public void write(JsonWriter out, Class<?> value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// getName gives the binary name, such as Outer$Inner for a nested class, which is
				// the form Class.forName reads back.
				out.value(value.getName());
			}
		}

		@Override
		public Class<?> read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			String name = in.nextString();
			try {
				// Passing false loads the class without running its static initializers; the class
				// must be visible to this class's loader.
				return Class.forName(name, false, DeviceConfigDto.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				// An unknown name fails the whole JSON read instead of leaving the field null.
				throw new IOException("Unknown device class: " + name, e);
			}
		}
	}
}
