/*
 * Gathers what is known about one IP camera into a single object: identity and firmware text, SNMP
 * readings, configured ports, debug notes, its streams and per-VMS retention histograms. During
 * collection, getOrAddStream merges streams by identifier into the private list. Afterwards
 * addStreamsAsComponents hands that list to the inherited component set and empties it. Because
 * getStreams reads both places, merging and lookups keep working after the move. Histograms are
 * keyed by VMS class name, then by drive, and are read back through the HasHistogram lookup that
 * Stream also implements.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.libraries.vnnjsonobjects.HttpVulnCheckResult;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An IP camera, with what the VMSes, SNMP and the camera's own web interface report about it.
 * Its streams are held in a list while they are collected and become child components with
 * {@link #addStreamsAsComponents()}.
 */
public class Camera extends IPDevice implements HasHistogram {
	private String manufacturer;
	private String model;
	private String cameraModel;
	private String modelFullNameRaw;
	private String modelShortNameRaw;
	private String serialNumber;
	private String description;
	private String cameraFirmwareVersion;
	private String buildTime;
	private String snmpDescription;
	private Long deviceUptime;
	private Long ifSpeed;
	/**
	 * Boxed, so it reads null until setDeviceBitrate runs; that setter takes a primitive, so once
	 * it is set the value can't go back to null.
	 */
	private Double deviceBitrate;
	private HttpVulnCheckResult httpVulnCheckResult;
	/**
	 * The three collections below are created on first add, so each stays null while nothing has
	 * been added to it.
	 */
	private Set<Integer> configuredPorts;
	private List<String> debugStrings;
	private List<Stream> streams;
	/** Retention match texts of the camera itself, by VMS class name. */
	private Map<String, Set<String>> retentionMatchFields;
	/** Retention histograms of the camera itself, by VMS class name, then by drive. */
	private Map<String, Map<String, Histogram>> histograms;

	public Camera(InetAddress ipAddr) {
		super(ipAddr);
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** Sets the model as the camera itself reports it. */
	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}

	public void setModelFullNameRaw(String modelFullNameRaw) {
		this.modelFullNameRaw = modelFullNameRaw;
	}

	public void setModelShortNameRaw(String modelShortNameRaw) {
		this.modelShortNameRaw = modelShortNameRaw;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The firmware version as the camera itself reports it. */
	public String getCameraFirmwareVersion() {
		return cameraFirmwareVersion;
	}

	public void setCameraFirmwareVersion(String cameraFirmwareVersion) {
		this.cameraFirmwareVersion = cameraFirmwareVersion;
	}

	public void setBuildTime(String buildTime) {
		this.buildTime = buildTime;
	}

	public void setSnmpDescription(String snmpDescription) {
		this.snmpDescription = snmpDescription;
	}

	/** Sets the time since the camera started, in seconds. */
	public void setDeviceUptime(Long deviceUptime) {
		this.deviceUptime = deviceUptime;
	}

	public Long getIfSpeed() {
		return ifSpeed;
	}

	public void setIfSpeed(Long ifSpeed) {
		this.ifSpeed = ifSpeed;
	}

	public void setDeviceBitrate(double deviceBitrate) {
		this.deviceBitrate = deviceBitrate;
	}

	public HttpVulnCheckResult getHttpVulnCheckResult() {
		return httpVulnCheckResult;
	}

	public void setHttpVulnCheckResult(HttpVulnCheckResult httpVulnCheckResult) {
		this.httpVulnCheckResult = httpVulnCheckResult;
	}

	/** Adds a port configured for the camera in a VMS; null adds nothing. */
	public void addConfiguredPort(Integer port) {
		// A null port returns before the set is created, so a camera that only ever gets null
		// ports keeps configuredPorts null.
		if (port == null) {
			return;
		}
		if (configuredPorts == null) {
			// Insertion-ordered and free of duplicates: adding 80, 443, 80 keeps [80, 443].
			configuredPorts = new LinkedHashSet<>();
		}
		configuredPorts.add(port);
	}

	public void addDebugString(String debug) {
		if (debugStrings == null) {
			debugStrings = new ArrayList<>();
		}
		debugStrings.add(debug);
	}

	/**
	 * All streams of the camera: those still in the list and those already added as components.
	 * Never null.
	 */
	public Collection<Stream> getStreams() {
		// Built new on each call, so adding to or removing from the result doesn't change the
		// camera. The list's streams come first, then the component streams, and the set drops an
		// entry equal to one already added.
		Set<Stream> all = new LinkedHashSet<>();
		if (streams != null) {
			all.addAll(streams);
		}
		all.addAll(getComponentsSubtype(Stream.class, true));
		return all;
	}

	/**
	 * The stream of this camera with the same identifier as the given one, or the given stream,
	 * added to the camera, when there is none.
	 */
	public Stream getOrAddStream(Stream stream) {
		// Searches both the list and the components, so a stream already moved by
		// addStreamsAsComponents is still found and reused. A null identifier on either side never
		// matches, so a given stream without identifier is always appended.
		for (Stream existing : getStreams()) {
			if (existing.getIdentifier() != null && existing.getIdentifier().equals(stream.getIdentifier())) {
				return existing;
			}
		}
		if (streams == null) {
			streams = new ArrayList<>();
		}
		// New streams go only into the list; they reach the components on the next
		// addStreamsAsComponents call.
		streams.add(stream);
		return stream;
	}

	/**
	 * Moves the streams from the list to the child components, so that each is sent once.
	 */
	public void addStreamsAsComponents() {
		if (streams == null) {
			return;
		}
		addComponents(streams);
		// Clearing the list keeps a second call from adding the same streams again; getStreams
		// still sees them through the components.
		streams = null;
	}

	/** The retention match texts of the camera itself for the VMS class, or null. */
	public Set<String> getRetentionMatchFields(String className) {
		return retentionMatchFields == null ? null : retentionMatchFields.get(className);
	}

	/** Adds the histogram for the VMS class and drive, replacing the one held for them. */
	public void addHistogram(String className, Histogram histogram, String driveLetter) {
		if (histograms == null) {
			histograms = new HashMap<>();
		}
		// Inner maps are made per class on demand; a second histogram for the same class and drive
		// replaces the first, and other drives of that class are kept.
		histograms.computeIfAbsent(className, k -> new HashMap<>()).put(driveLetter, histogram);
	}

	@Override
	public Histogram getHistogramByDriveLetter(String className, String driveLetter) {
		// A camera with no histograms and an unknown class both return null before the inner map
		// is read.
		if (histograms == null || !histograms.containsKey(className)) {
			return null;
		}
		return histograms.get(className).get(driveLetter);
	}
}
