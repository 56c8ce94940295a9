package com.elnoto.v2.libraries.discovery.camera;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import org.apache.http.client.utils.URIBuilder;

/**
 * A Mobotix camera configured in the agent's device table, read over SNMP and over its HTTP
 * camera info page.
 */
public class MobotixCamera extends Camera {
	private static final int DEFAULT_SNMP_PORT = 161;
	private static final String STATE_TYPE = "CAMERA";

	private Integer port;
	private Long tcpInSegments;
	private Long tcpOutSegments;
	private Long udpInDatagrams;
	private Long udpOutDatagrams;

	/** A camera from its row in the device table. */
	public MobotixCamera(DeviceConfigDto dto) {
		super(dto.getIp());
		setName(dto.getDeviceName());
		this.port = dto.getPort();
		setSnmpSettings(dto.getSnmpPort() != null ? dto.getSnmpPort() : DEFAULT_SNMP_PORT, dto.getCommString());
	}

	/** The HTTP port of the camera, or null for the default. */
	public Integer getPort() {
		return port;
	}

	/** A URI builder for the camera's web interface, with scheme, host and port set. */
	public URIBuilder startURIBuilder() {
		URIBuilder builder = new URIBuilder().setScheme("http").setHost(getIpAddr().getHostAddress());
		if (port != null) {
			builder.setPort(port);
		}
		return builder;
	}

	/** Sets the TCP segment counters (tcpInSegs, tcpOutSegs). */
	public void setTcpData(long inSegments, long outSegments) {
		this.tcpInSegments = inSegments;
		this.tcpOutSegments = outSegments;
	}

	/** Sets the UDP datagram counters (udpInDatagrams, udpOutDatagrams). */
	public void setUdpData(long inDatagrams, long outDatagrams) {
		this.udpInDatagrams = inDatagrams;
		this.udpOutDatagrams = outDatagrams;
	}

	/**
	 * Adds the value as a camera state when it is a number. A value that is not a number is kept
	 * as a property; an empty value adds nothing.
	 */
	public void tryStateInsertion(String name, String value, String unit) {
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		try {
			Double.parseDouble(value.trim());
			addState(new ValueDescState(name, STATE_TYPE, value.trim(), unit));
		} catch (NumberFormatException e) {
			addProperty(name, value);
		}
	}
}
