/*
 * Parses a block of login lines into machine records holding an address, login, decrypted password
 * and serial, keeping only lines that pass a serial-length check.
 */
package com.elnoto.v2.dataObject;

import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.utils.InetAddressUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StorStacMachine {
	private static Logger log = Logger.getLogger(StorStacMachine.class.getName());

	public InetAddress ip;
	public String login;
	public String password;
	public String serial;
	public StorStacMachine(InetAddress ip, String login, String password, String serial) {
		this.ip = ip;
		this.login = login;
		this.password = password;
		this.serial = serial;
	 }
	
	/**
	 * Splits each line on single spaces into address, login, encrypted password and serial, in
	 * that order. A line is kept only when its trimmed serial is longer than 8 characters. Null
	 * text throws at the first trim, because that call sits outside the try. Any later exception,
	 * such as a line with fewer than four fields, is logged and ends parsing, and the machines
	 * added so far are returned.
	 */
	public static List<StorStacMachine> populateMachines(String text){
		List<StorStacMachine> machines = new ArrayList<StorStacMachine>();
		if(text.trim().length() == 0)
			return machines;
		try {
			String[] linesOfLogin = text.split("\n");
			for(String line : linesOfLogin) {
				String[] loginData = line.split(" ");
				char[] pass = Communication.decryptPassword(loginData[2].trim().toCharArray());
				StorStacMachine mach = new StorStacMachine(InetAddressUtils.forString(loginData[0].trim()), loginData[1].trim(), new String(pass), loginData[3].trim());
				if(mach.serial != null && mach.serial.trim().length()>8)
					machines.add(mach);
			}
		}catch(Exception e) {
			log.error("",e);
		}
		return machines;
	}
}
