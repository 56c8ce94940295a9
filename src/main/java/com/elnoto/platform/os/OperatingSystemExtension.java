/*
 * Runs during CDI type discovery and removes the OS-bound types that do not match the running OS,
 * so that only one variant of each service is left to inject. The CDI callback looks only at types
 * carrying one of the two OS annotations. The static check holds the decision and takes the OS as
 * a flag, so it can be called with either answer.
 */
package com.elnoto.platform.os;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.platform.os.windows.Windows;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.WithAnnotations;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * CDI extension that vetoes the beans bound to another operating system: on Windows the
 * {@link Linux} types, elsewhere the {@link Windows} types. Without it both variants of an
 * OS-bound service are beans and every injection of the service is ambiguous.
 */
public class OperatingSystemExtension implements Extension {

	private static Logger log = Logger.getLogger(OperatingSystemExtension.class);

	public <T> void processAnnotatedType(@Observes @WithAnnotations({Linux.class, Windows.class}) ProcessAnnotatedType<T> event) {
		if (isForOtherOs(event.getAnnotatedType(), SystemUtils.IS_OS_WINDOWS)) {
			log.debug("Vetoing " + event.getAnnotatedType().getJavaClass().getName() + ", it is bound to another OS");
			event.veto();
		}
	}

	/**
	 * @param onWindows whether this machine runs Windows
	 * @return true when the type is marked for the OS this machine does not run
	 */
	public static boolean isForOtherOs(Annotated type, boolean onWindows) {
		// A type that carries both annotations is vetoed on every OS; a type that carries neither
		// is never vetoed. For example, onWindows=false with @Windows returns true.
		if (onWindows) {
			return type.isAnnotationPresent(Linux.class);
		}
		return type.isAnnotationPresent(Windows.class);
	}
}
