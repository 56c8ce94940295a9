/*
 * Reads a camera's MAC address, model name and firmware version from the /cgi-bin/getinfo?FILE=1
 * page, sending the username and password as a preemptive HTTP Basic header. The page is fetched
 * and parsed with Jsoup, and its body is treated as space-separated key=value pairs. Firmware
 * upgrade and password change throw UnsupportedOperationException.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PanasonicCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static Logger log = CustomLoggerAwareLogger.getLogger(PanasonicCameraService.class.getName());
	
	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String uname = credential.getUsername();
		String pass = String.valueOf(credential.getProtectedPassword().getPassword());
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		String url = "http://"+ip+"/cgi-bin/getinfo?FILE=1";
		String basicLoginString = uname+":"+pass;
		String loginHash =new String( Base64.encodeBase64(basicLoginString.getBytes()));
		Document doc = Jsoup.connect(url).header("Authorization","Basic "+loginHash).get();
		Elements tables = doc.select("body");
		for(Element t: tables){
			HashMap<String,String> map = new HashMap<>();
			// The body's HTML is split on single spaces, and each token on "=". For "MAC=00:11
			// NAME=X", the map holds MAC to 00:11 and NAME to X. Tokens without "=" are dropped, a
			// later duplicate key overwrites an earlier one, and an absent key sets the field to
			// null.
			String [] key = t.toString().split(" ");
			for(String k: key){
				
				String [] value = k.split("=");
				
				 if(value.length>1){
					 
					 map.put(value[0],value [1] );
				 }
				
			}
			camera.setMacAddr(map.get("MAC"));
			camera.setCameraModel(map.get("NAME"));
			camera.setCameraFirmwareVersion(map.get("VERSION"));
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String path) throws IOException {
		throw new UnsupportedOperationException("Upgrade not supported yet");
	}
	
	public boolean changePassword(Camera camera, Credential credential, String credentialNew) throws IOException {
		throw new UnsupportedOperationException("feature not supported");
	}

}
