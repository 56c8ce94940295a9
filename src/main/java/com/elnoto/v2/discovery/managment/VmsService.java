package com.elnoto.v2.discovery.managment;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.communicaton.Communication;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/** Stores the VMS and VMS database credentials in the config service. 
 * 
 */
@Default  @ApplicationScoped
public class VmsService extends DmsUtils {
	private static Logger log = Logger.getLogger(VmsService.class.getName());
	
	@Inject private RAConfigService configService;
	
	/** Pass the username and the password to set the local vms login and password */
	public boolean setVMSLoginAndPass(String login, byte[] base64Pass) {
		// A null or empty login or password is rejected without touching the config.
		if (login != null && !login.isEmpty() && base64Pass != null && base64Pass.length > 0) {
			configService.setVmsCredentials(login, base64Pass);
			// Succeeds only if the values read back from the config service match the ones just
			// set.
			return ((login.equals(configService.getVmsLogin())) && 
				(new String(base64Pass, StandardCharsets.UTF_8).equals(Communication.encodeBase64(configService.getVmsUnencryptedPass()))));
		} else { 
			return false; 
		}
	}
	
	/** Pass the username, password, address and port to set the vms database login */
	public boolean setVMSDbLoginAndPass(String login, String base64Pass, InetAddress ipAddress, String port) {
		if (login != null && !login.isEmpty() && base64Pass != null && !base64Pass.isEmpty()) {
			configService.setVmsDbCredentials(login, base64Pass, ipAddress, port);
			log.debug("reading stored login: " + configService.getVmsLogin());
			// Only the presence of the password is logged, never its value.
			log.debug("reading stored pass: " + (configService.getVmsUnencryptedPass() != null ? "[hidden]" : "null"));
			// ipAddress and port must be non-null here, because their equals is called directly.
			return ((login.equals(configService.getVmsDbLogin())) && 
				(base64Pass.equals(Communication.encodeBase64(configService.getVmsDbUnencryptedPass()))) &&
				(ipAddress.equals(configService.getVmsDbIpAddress())) &&
				(port.equals(configService.getVmsDbPort())));
		} else { log.warn("LOGIN EMPTY"); return false; }
	}
	
	/** Sets only the vms database address and port */
	public boolean setVMSDbData(String ipAddress, String port) {
        // Neither argument is checked, and both must be non-null for the read-back comparison.
        configService.setVmsDbData(ipAddress,port);
        return ipAddress.equals(configService.getVmsDbIpAddress()) && port.equals(configService.getVmsDbPort());
	}
}
