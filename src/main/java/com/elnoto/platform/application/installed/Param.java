/*
 * A key and value pair; IsInstalledExtension turns a strategy's Params into the parameter map
 * passed to isInstalled.
 */
package com.elnoto.platform.application.installed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
	String key();
	String value();
}
