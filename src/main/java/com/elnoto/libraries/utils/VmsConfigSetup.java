/*
 * Static bridge that fetches the RAConfigService bean from BeanHolder on every call. Nothing is
 * cached here.
 */
package com.elnoto.libraries.utils;

import com.elnoto.config.RAConfigService;
import com.elnoto.platform.BeanHolder;

/**
 * Static access to the VMS database login kept by {@link RAConfigService}, for code that is not
 * a bean.
 */
public class VmsConfigSetup {

	/**
	 * @return the VMS login, or null if none is stored
	 */
	public static String getVmsLogin() {
		return BeanHolder.getBean(RAConfigService.class).getVmsLogin();
	}

	/**
	 * @return the VMS password in clear, or null if none is stored
	 */
	public static String getDecryptedVmsPassword() {
		return BeanHolder.getBean(RAConfigService.class).getVmsUnencryptedPass();
	}
}
