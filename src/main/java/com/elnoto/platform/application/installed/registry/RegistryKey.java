/*
 * Names one registry location for RegistryInstallStrategy: a root handle, a subkey path and an
 * optional value name.
 */
package com.elnoto.platform.application.installed.registry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RegistryKey {
	/**
	 * Standard Windows predefined root handles, meant as values for root.
	 */
	int HKEY_CLASSES_ROOT = 0x80000000;
	int HKEY_CURRENT_USER = 0x80000001;
	int HKEY_LOCAL_MACHINE = 0x80000002;
	int HKEY_USERS = 0x80000003;
	int HKEY_PERFORMANCE_DATA = 0x80000004;
	int HKEY_PERFORMANCE_TEXT = 0x80000050;
	int HKEY_PERFORMANCE_NLSTEXT = 0x80000060;
	int HKEY_CURRENT_CONFIG = 0x80000005;
	int HKEY_DYN_DATA = 0x80000006;

	int root();
	String key();
	/**
	 * The empty default makes the check test only that the key exists.
	 */
	String value() default "";
}
