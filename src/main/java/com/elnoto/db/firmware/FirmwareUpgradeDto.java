/*
 * Maps firmware jobs to table firmwareJobs and their cameras to table firmwareTargets. The two are
 * linked only by CameraTarget.jobId. A job's Firmware is kept as one serialized column, and
 * isFileVerified checks the stored file against the server's checksum. RATarget only holds a list
 * of cameras and has no table. Each CameraTarget records its versions before and after the
 * upgrade, and isReverted and succeeded judge the outcome from them.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.persisters.InetAddressPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A firmware upgrade job sent by the server: the firmware to install and how many cameras to
 * upgrade at once. Its cameras are {@link CameraTarget} rows carrying the job id. Jobs run in the
 * order they were received.
 */
@DatabaseTable(tableName = FirmwareUpgradeDto.TABLE_NAME)
public class FirmwareUpgradeDto {

	public static final String TABLE_NAME = "firmwareJobs";

	/** Status of a job or of one camera in it. NotExist: the job has no cameras. */
	public enum JobStatus {
		/**
		 * Stored by constant name, so a renamed constant no longer matches rows already stored.
		 */
		Pending, InProgress, Completed, NotExist
	}

	/** Id given by the server. */
	@DatabaseField(id = true, columnName = "id")
	private Long id;

	/** When the job was received. */
	@DatabaseField(columnName = "date")
	private Date date = new Date();

	@DatabaseField(columnName = "batchSize")
	private Integer batchSize;

	/**
	 * Written as Java-serialized bytes, so changing the fields of Firmware can make stored jobs
	 * unreadable.
	 */
	@DatabaseField(columnName = "firmware", dataType = DataType.SERIALIZABLE)
	private Firmware firmware;

	public static DatabaseTableConfig<FirmwareUpgradeDto> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(FirmwareUpgradeDto.class, TABLE_NAME, null);
	}

	public Long getId() {
		return id;
	}

	public String getIdAsString() {
		// A job without an id gives the text "null".
		return String.valueOf(id);
	}

	/** @return the number of cameras to upgrade at once, at least 1 */
	public int getSafeBatchSize() {
		// For example, null, 0 and -3 all give 1, and 4 gives 4.
		return (batchSize == null || batchSize < 1) ? 1 : batchSize;
	}

	public Firmware getFirmware() {
		return firmware;
	}

	@Override
	public String toString() {
		return "FirmwareUpgradeDto[id=" + id + ", date=" + date + ", batchSize=" + batchSize + ", firmware=" + firmware + "]";
	}

	/**
	 * The firmware file of a job: the version it installs, the SHA-256 checksum (hex) the server
	 * gives for it, and where the received file was stored.
	 */
	public static class Firmware implements Serializable {
		/**
		 * Must stay fixed, or jobs already serialized into the firmware column no longer
		 * deserialize.
		 */
		private static final long serialVersionUID = 1L;

		private String version;
		private String checksum;
		private String filePath;

		public String getVersion() {
			return version;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * @return whether the stored file's SHA-256 digest equals the checksum given by the server
		 */
		public boolean isFileVerified() {
			if (filePath == null || checksum == null) {
				return false;
			}
			try (InputStream in = new FileInputStream(new File(filePath))) {
				// sha256Hex gives lower-case hex, so the compare ignores case and trims the
				// checksum. An upper-case or padded checksum still matches. An unreadable or
				// missing file gives false.
				return DigestUtils.sha256Hex(in).equalsIgnoreCase(checksum.trim());
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public String toString() {
			return "Firmware[version=" + version + ", checksum=" + checksum + ", filePath=" + filePath + "]";
		}
	}

	/**
	 * The cameras the server wants upgraded in a job.
	 */
	public static class RATarget {
		/**
		 * Has no database mapping; getTargets returns null until something fills the list.
		 */
		private List<CameraTarget> targets;

		public List<CameraTarget> getTargets() {
			return targets;
		}
	}

	/**
	 * One camera of a job and how its upgrade went. The credentials are filled in when the
	 * upgrade runs and are not stored.
	 */
	@DatabaseTable(tableName = CameraTarget.TABLE_NAME)
	public static class CameraTarget {

		public static final String TABLE_NAME = "firmwareTargets";

		@DatabaseField(generatedId = true, columnName = "id")
		private Integer id;

		/**
		 * Indexed so a job's rows are found without a full scan.
		 */
		@DatabaseField(columnName = "jobId", index = true)
		private Long jobId;

		@DatabaseField(columnName = "ipAddress", persisterClass = InetAddressPersister.class)
		private InetAddress ipAddress;

		@DatabaseField(columnName = "manufacturer")
		private String manufacturer;

		@DatabaseField(columnName = "status")
		private JobStatus status;

		@DatabaseField(columnName = "startVersion")
		private String startVersion;

		@DatabaseField(columnName = "finalVersion")
		private String finalVersion;

		/**
		 * A primitive, so a new target starts as not aborted.
		 */
		@DatabaseField(columnName = "aborted")
		private boolean aborted;

		private String username;
		private String password;

		public static DatabaseTableConfig<CameraTarget> getDatabaseTableConfig() {
			return new DatabaseTableConfig<>(CameraTarget.class, TABLE_NAME, null);
		}

		public Long getJobId() {
			return jobId;
		}

		public void setJobId(Long jobId) {
			this.jobId = jobId;
		}

		public InetAddress getIpAddress() {
			return ipAddress;
		}

		public void setIpAddress(InetAddress ipAddress) {
			this.ipAddress = ipAddress;
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public JobStatus getStatus() {
			return status;
		}

		public void setStatus(JobStatus status) {
			this.status = status;
		}

		public String getStartVersion() {
			return startVersion;
		}

		public void setStartVersion(String startVersion) {
			this.startVersion = startVersion;
		}

		public void setFinalVersion(String finalVersion) {
			this.finalVersion = finalVersion;
		}

		public void setAborted(boolean aborted) {
			this.aborted = aborted;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/** @return whether the camera came back with the version it had before the upgrade */
		public boolean isReverted() {
			// For example, startVersion "1.2" and finalVersion "1.2" give true; a null
			// finalVersion gives false.
			return finalVersion != null && finalVersion.equals(startVersion);
		}

		/** @return whether the camera now runs the version the firmware installs */
		public boolean succeeded(Firmware firmware) {
			// For example, finalVersion "2.0" and a firmware version of "2.0" succeed; a null on
			// either side fails.
			return finalVersion != null && firmware != null && finalVersion.equals(firmware.getVersion());
		}

		@Override
		public String toString() {
			return "CameraTarget[id=" + id + ", jobId=" + jobId + ", ip=" + (ipAddress == null ? null : ipAddress.getHostAddress())
					+ ", manufacturer=" + manufacturer + ", status=" + status + ", startVersion=" + startVersion
					+ ", finalVersion=" + finalVersion + ", aborted=" + aborted + "]";
		}
	}
}
