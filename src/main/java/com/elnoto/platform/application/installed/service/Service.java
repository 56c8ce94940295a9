/*
 * Names one system service that ServiceInstallStrategy looks up by name.
 */
package com.elnoto.platform.application.installed.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Service {
	String name();
}
