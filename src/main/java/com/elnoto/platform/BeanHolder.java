/*
 * Looks beans up through CDI.current(), so it works only while a CDI container runs for the
 * calling application.
 */
package com.elnoto.platform;

import javax.enterprise.inject.spi.CDI;

/**
 * Gives code that CDI does not create (worker threads, hand-built objects) access to beans.
 */
public class BeanHolder {

	private BeanHolder() {
	}

	/**
	 * @return the bean of the given type from the running container
	 */
	public static <T> T getBean(Class<T> type) {
		// Fails when no bean, or more than one bean, matches the type.
		return CDI.current().select(type).get();
	}
}
