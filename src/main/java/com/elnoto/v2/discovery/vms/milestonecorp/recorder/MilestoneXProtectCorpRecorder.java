package com.elnoto.v2.discovery.vms.milestonecorp.recorder;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.vms.milestonecorp.management.MilestoneXProtectCorpManagement;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;

import org.apache.log4j.Logger;

/**
 * Base for the Milestone XProtect Corporate (and OnSSI) recording servers, one subclass per
 * version. The version is read from the recorder's offline configuration file; camera passwords
 * and recording toggles go through the management server of the same version when it is on this
 * host.
 */
public abstract class MilestoneXProtectCorpRecorder extends VmsClass {
	private static Logger log = Logger.getLogger(MilestoneXProtectCorpRecorder.class.getName());

	private static final String agentVmsName = "Milestone XProtect Corporate Recorder";
	private static final String PRODUCT_NAME = "Milestone XProtect Corporate Recording Server";

	/** The recorder's offline configuration, in the places the versions install it. */
	private static final String[] CONFIGURATION_DATASET_PATHS = {
			"C:\\ProgramData\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml",
			"C:\\ProgramData\\Milestone\\XProtect Recording Server\\Offline\\ConfigurationDataset.xml",
			"C:\\ProgramData\\OnSSI\\RC-E-Recorder\\Offline\\ConfigurationDataset.xml",
			"C:\\ProgramData\\OnSSI\\RC-L_RC-E Recording Server\\Offline\\ConfigurationDataset.xml",
			"C:\\Documents and Settings\\All Users\\Application Data\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml"
	};
	private static final Pattern PRODUCT_VERSION = Pattern.compile("productVersion=\"([\\d\\.]+)\"");

	/** Sent to the Milestone driver to stop and to restart a camera's recording. */
	private static final String STOP_RECORDING = "stop";
	private static final String START_RECORDING = "start";
	private static final String LOCAL_SERVER = "localhost";

	private final String[] cameraProcessNames = { "VideoOS.Recorder.Service.exe" };

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	/**
	 * @return the management server of this recorder's version on this host, or null when the
	 *         version has none
	 */
	public MilestoneXProtectCorpManagement getMilestoneXProtectCorpManagement() {
		return null;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	/**
	 * Product name, host name and the productVersion of the first configuration file found.
	 */
	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName(PRODUCT_NAME);
		config.setServerName(BasicConfig.getHostName());
		for (String path : CONFIGURATION_DATASET_PATHS) {
			if (!FileSystemUtils.FileExists(path)) {
				continue;
			}
			Matcher m = PRODUCT_VERSION.matcher(FileSystemUtils.ReadTextFile(path));
			if (m.find()) {
				config.setProductVersion(m.group(1));
				break;
			}
		}
		return config;
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// No device data is read from the recorder, as from its management server.
		return ipToCameraMap;
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		// not supported
	}

	@Override
	public boolean supportsCredentials() {
		return getMilestoneXProtectCorpManagement() != null;
	}

	/**
	 * The camera credentials kept by the management server, or null when there is none.
	 */
	@Override
	public List<CredentialDto> getPasswordFromVms() throws AuthenticationException, IOException {
		MilestoneXProtectCorpManagement management = getMilestoneXProtectCorpManagement();
		return management == null ? null : management.getAllCameraPassword(LOCAL_SERVER);
	}

	/** Stops the camera's recording before its firmware is upgraded. */
	@Override
	public void preUpgrade(String cameraIpAddress) {
		toggleRecording(cameraIpAddress, STOP_RECORDING);
	}

	/** Restarts the camera's recording after its firmware upgrade. */
	@Override
	public void postUpgrade(String cameraIpAddress) {
		toggleRecording(cameraIpAddress, START_RECORDING);
	}

	private void toggleRecording(String cameraIpAddress, String cmd) {
		MilestoneXProtectCorpManagement management = getMilestoneXProtectCorpManagement();
		if (management != null) {
			log.info("Recording " + cmd + " for camera " + cameraIpAddress);
			management.toggleCameraRecording(cameraIpAddress, LOCAL_SERVER, cmd);
		}
	}
}
