/*
 * Describes one video stream of a camera and the retention data attached to it. The constructors
 * differ only in argument types and order, and each derives the identifier that
 * Camera.getOrAddStream merges on. Recording and archive folders are stored as given and reduced
 * to drive or share roots on request through toRoots and rootOf. Match texts and histograms are
 * filled in step by step and read back through the HasHistogram lookup, which, unlike Camera's,
 * ignores the VMS class.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams.ManagementServerMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A video stream of a camera as a VMS (or the camera itself) reports it: where it records, how
 * long it should keep video, and the retention histograms of its recording drives. A camera
 * keeps one stream per identifier (see Camera.getOrAddStream).
 */
public class Stream extends Component implements HasHistogram {
	private String vmsName;
	private Integer inputNumber;
	private Integer streamNumber;
	private String manufacturer;
	/**
	 * Boxed flags stay null until their setter runs; setEnabled, setFromVms and setOnline take
	 * primitives, so once set these three never return to null.
	 */
	private Boolean enabled;
	private Boolean enabledInVms;
	private Boolean fromVms;
	private Boolean online;
	private String fileServerStatus;
	private String resolution;
	private Double fps;
	private String codec;
	private Boolean isPTZ;
	private Boolean isOnboardMotionDetectionEnabled;
	private Set<String> recorderPaths;
	private Set<String> archivingPaths;
	private Long retentionDayGoal;
	/** The texts that tie a video file to this stream (the first regex group of the VMS). */
	private Set<String> retentionMatchFields;
	private List<Histogram> camHists;
	private List<ManagementServerMatch> managementMatches;
	private List<String> streamSecretDebug;

	/** A stream with the given identifier. */
	public Stream(String identifier) {
		// Only the identifier is set; no identification version is recorded, unlike the other
		// constructors.
		setIdentifier(identifier);
	}

	/** A stream with the given identifier under the given identification version. */
	public Stream(Integer identificationVersion, String identifier) {
		// Which two-argument constructor runs depends on argument order: (Integer, String) lands
		// here, while (String, Integer) also stores the name as vmsName.
		setIdentifier(identifier);
		setIdentification(identifier, identificationVersion);
	}

	/** The one stream of a VMS for a camera: identified by the VMS name. */
	public Stream(String vmsName, Integer identificationVersion) {
		// Delegates with the arguments swapped, so the identifier equals the VMS name and
		// getOrAddStream keeps at most one such stream per VMS and camera.
		this(identificationVersion, vmsName);
		this.vmsName = vmsName;
	}

	/** The stream of a VMS input: identified by the input number and VMS name, e.g. "3_Acti". */
	public Stream(Integer inputNumber, String vmsName, Integer identificationVersion) {
		// String concatenation turns a null input number into the text "null", giving an
		// identifier of "null_" followed by the VMS name.
		this(identificationVersion, inputNumber + "_" + vmsName);
		this.inputNumber = inputNumber;
		this.vmsName = vmsName;
	}

	public String getVmsName() {
		return vmsName;
	}

	public void setVmsName(String vmsName) {
		this.vmsName = vmsName;
	}

	public Integer getInputNumber() {
		return inputNumber;
	}

	public void setInputNumber(Integer inputNumber) {
		this.inputNumber = inputNumber;
	}

	public Integer getStreamNumber() {
		return streamNumber;
	}

	public void setStreamNumber(Integer streamNumber) {
		this.streamNumber = streamNumber;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Whether the VMS has the stream enabled, or null when unknown. */
	public Boolean enabledInVms() {
		return enabledInVms;
	}

	public void setEnabledInVms(Boolean enabledInVms) {
		this.enabledInVms = enabledInVms;
	}

	public void setFromVms(boolean fromVms) {
		this.fromVms = fromVms;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setFileServerStatus(String fileServerStatus) {
		this.fileServerStatus = fileServerStatus;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setFps(Double fps) {
		this.fps = fps;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setIsPTZ(Boolean isPTZ) {
		this.isPTZ = isPTZ;
	}

	public void setIsOnboardMotionDetectionEnabled(Boolean isOnboardMotionDetectionEnabled) {
		this.isOnboardMotionDetectionEnabled = isOnboardMotionDetectionEnabled;
	}

	/** Sets the folders the stream records to; null is allowed. */
	public void setRecorderPaths(Set<String> recorderPaths) {
		this.recorderPaths = recorderPaths;
	}

	public void setArchivingPaths(Set<String> archivingPaths) {
		this.archivingPaths = archivingPaths;
	}

	/** The drive or share roots of the recording folders, e.g. "D:" for "D:\Video\Cam1". */
	public Set<FileRootPath> getRecordingDriveLetters() {
		// Never null: missing paths give an empty set, and a new set is built on every call.
		return toRoots(recorderPaths);
	}

	/** The drive or share roots of the archive folders. */
	public Set<FileRootPath> getArchiveDriveLetters() {
		return toRoots(archivingPaths);
	}

	public void setRetentionDayGoal(Long retentionDayGoal) {
		this.retentionDayGoal = retentionDayGoal;
	}

	/** The match texts, or null when none were set. */
	public Set<String> getRetentionMatchFields() {
		return retentionMatchFields;
	}

	/**
	 * Stores the caller's set as is; addRetentionMatchField later adds into that same set, so the
	 * set has to be mutable.
	 */
	public void setRetentionMatchFields(Set<String> matchFields) {
		this.retentionMatchFields = matchFields;
	}

	/**
	 * Same as {@link #setRetentionMatchFields(Set)}: the stream holds one set of match texts,
	 * whichever VMS class sets it.
	 */
	public void setRetentionMatchFields(String className, Set<String> matchFields) {
		setRetentionMatchFields(matchFields);
	}

	public void addRetentionMatchField(String matchField) {
		if (retentionMatchFields == null) {
			// Created on first add and insertion-ordered, so texts keep the order they were added
			// in and duplicates are dropped.
			retentionMatchFields = new LinkedHashSet<>();
		}
		retentionMatchFields.add(matchField);
	}

	/** Same as {@link #addRetentionMatchField(String)}. */
	public void addRetentionMatchField(String className, String matchField) {
		addRetentionMatchField(matchField);
	}

	/** Adds each of the match texts; a null set adds nothing. */
	public void addRetentionMatchFields(String className, Set<String> matchFields) {
		if (matchFields != null) {
			for (String matchField : matchFields) {
				addRetentionMatchField(matchField);
			}
		}
	}

	/** The retention histograms, one per drive, or null when there are none. */
	public Collection<Histogram> getHistograms() {
		return camHists;
	}

	/** Replaces the histograms; null clears them. */
	public void setCamHists(Collection<Histogram> histograms) {
		// Copied into a new list, so later addHistogram calls don't touch the caller's collection
		// and later changes to that collection don't reach the stream.
		this.camHists = histograms == null ? null : new ArrayList<>(histograms);
	}

	/** Adds the histogram for the drive, replacing the one held for that drive. */
	public void addHistogram(Histogram histogram, String driveLetter) {
		if (camHists == null) {
			camHists = new ArrayList<>();
		}
		// Replacement compares the given letter with each held histogram's getDriveLetter. A null
		// letter removes nothing, and the new histogram is appended either way.
		camHists.removeIf(h -> driveLetter != null && driveLetter.equals(h.getDriveLetter()));
		camHists.add(histogram);
	}

	/** The histogram for the drive; a stream's histograms belong to its one VMS, so the class is not used. */
	@Override
	public Histogram getHistogramByDriveLetter(String className, String driveLetter) {
		if (camHists != null) {
			for (Histogram histogram : camHists) {
				// The first histogram whose own drive letter equals the given one wins; a null
				// letter always misses.
				if (driveLetter != null && driveLetter.equals(histogram.getDriveLetter())) {
					return histogram;
				}
			}
		}
		return null;
	}

	public void addManagementMatch(ManagementServerMatch match) {
		// Management matches and secret-debug notes are kept in arrival order, duplicates
		// included.
		if (managementMatches == null) {
			managementMatches = new ArrayList<>();
		}
		managementMatches.add(match);
	}

	public void addStreamSecretDebug(String debug) {
		if (streamSecretDebug == null) {
			streamSecretDebug = new ArrayList<>();
		}
		streamSecretDebug.add(debug);
	}

	private static Set<FileRootPath> toRoots(Set<String> paths) {
		// Blank paths, for which rootOf returns null, are skipped; the HashSet keeps no order.
		Set<FileRootPath> roots = new HashSet<>();
		if (paths != null) {
			for (String path : paths) {
				String root = rootOf(path);
				if (root != null) {
					roots.add(new FileRootPath(root, false));
				}
			}
		}
		return roots;
	}

	/**
	 * The drive letter ("D:"), the share ("\\server\share") or, for any other path, the path
	 * itself; null for an empty path.
	 */
	static String rootOf(String path) {
		if (path == null || path.trim().isEmpty()) {
			return null;
		}
		String p = path.trim();
		// A whole-string match on a letter and a colon: "D:\Video\Cam1" gives "D:" and "d:" gives
		// "d:", so case is kept.
		if (p.matches("[A-Za-z]:.*")) {
			return p.substring(0, 2);
		}
		if (p.startsWith("\\\\")) {
			// Splits what follows the two leading backslashes on single backslashes:
			// "\\nas01\rec\cam1" gives [nas01, rec, cam1] and the root "\\nas01\rec". "\\nas01"
			// alone has one part and falls through to the whole path.
			String[] parts = p.substring(2).split("\\\\");
			if (parts.length >= 2) {
				return "\\\\" + parts[0] + "\\" + parts[1];
			}
		}
		// Anything else, such as "/mnt/video/cam1", is its own root.
		return p;
	}
}
