/*
 * Describes one install check: the InstallStrategy class to run and the files, services, registry
 * keys and params that class may read.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Strategy {
	Class<? extends InstallStrategy> strategyClass();
	RegistryKey[] keys() default {};
	FilePath[] files() default {};
	Service[] services() default {};
	Param[] params() default {};
	/**
	 * IsInstalledExtension runs higher values earlier; the default is the highest possible value.
	 */
	int priority() default Integer.MAX_VALUE;
}
