/*
 * Names one filesystem path whose existence FileInstallStrategy checks.
 */
package com.elnoto.platform.application.installed.file;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FilePath {
	String path();
}
