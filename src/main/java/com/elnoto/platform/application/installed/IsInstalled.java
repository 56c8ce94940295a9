/*
 * Marks a bean type with the checks that decide whether it is installed; IsInstalledExtension
 * reads it at runtime.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsInstalled {
	Class<? extends InstallStrategy> strategyClass() default DefaultInstallStrategy.class;
	RegistryKey[] keys() default {};
	FilePath[] files() default {};
	Service[] services() default {};
	Param[] params() default {};
	// When strategies is non-empty, the top-level strategyClass, keys, files, services and params
	// are ignored.
	Strategy[] strategies() default {};
	// With or set, one passing strategy is enough; otherwise every strategy must pass.
	boolean or() default false;
}
