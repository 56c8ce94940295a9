package com.elnoto.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Holds the CDI qualifiers that tell which connection context a bean (such as WebUtils) is made for.
 */
public @interface SecureContext {

	/** For connections to devices and servers on the network. */
	@Qualifier
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
	public @interface Device {
	}

	/** For connections to this machine (the local Tomcat). */
	@Qualifier
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
	public @interface Local {
	}
}
