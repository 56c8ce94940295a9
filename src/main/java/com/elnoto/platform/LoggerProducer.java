/*
 * Answers each Logger injection point with a log4j logger named after the class that declares the
 * injected member.
 */
package com.elnoto.platform;

import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.log4j.Logger;

/**
 * Produces the log4j Logger for an injection point, named after the class it is injected into.
 */
public class LoggerProducer {

	@Produces
	public Logger getLogger(InjectionPoint injectionPoint) {
		// A field inherited from a superclass gets the superclass's logger name.
		return Logger.getLogger(injectionPoint.getMember().getDeclaringClass().getName());
	}
}
