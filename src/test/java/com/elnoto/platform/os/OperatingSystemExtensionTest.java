/*
 * Checks OperatingSystemExtension.isForOtherOs against three beans: one marked @Linux, one marked
 * @Windows and one unmarked. The second argument is false in the Linux test and true in the
 * Windows test. The annotated helper builds the Annotated view from the class's own reflection
 * data, so the extension sees exactly the annotations declared on each nested class.
 */
package com.elnoto.platform.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.platform.os.windows.Windows;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.Annotated;

import org.junit.Test;

/**
 * The veto decision keeps the bean of the running OS and drops the other OS's one.
 */
public class OperatingSystemExtensionTest {

	@Linux
	static class LinuxBean {
	}

	@Windows
	static class WindowsBean {
	}

	/**
	 * Carries no OS annotation, so it must be kept whichever way the flag is set.
	 */
	static class AnyOsBean {
	}

	@Test
	public void onLinuxTheWindowsBeanIsVetoed() {
		assertFalse(OperatingSystemExtension.isForOtherOs(annotated(LinuxBean.class), false));
		assertTrue(OperatingSystemExtension.isForOtherOs(annotated(WindowsBean.class), false));
		assertFalse(OperatingSystemExtension.isForOtherOs(annotated(AnyOsBean.class), false));
	}

	@Test
	public void onWindowsTheLinuxBeanIsVetoed() {
		assertTrue(OperatingSystemExtension.isForOtherOs(annotated(LinuxBean.class), true));
		assertFalse(OperatingSystemExtension.isForOtherOs(annotated(WindowsBean.class), true));
		assertFalse(OperatingSystemExtension.isForOtherOs(annotated(AnyOsBean.class), true));
	}

	/** The type as the container hands it to the extension, read from the class. */
	private static Annotated annotated(Class<?> type) {
		// Answers every query from the class itself, so what the extension reads matches what
		// reflection finds on the nested bean class.
		return new Annotated() {
			@Override
			public Type getBaseType() {
				return type;
			}

			@Override
			public Set<Type> getTypeClosure() {
				// The closure holds only the class and Object; interfaces and intermediate
				// superclasses are left out.
				return new HashSet<>(Arrays.asList(type, Object.class));
			}

			@Override
			public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
				return type.getAnnotation(annotationType);
			}

			@Override
			public <T extends Annotation> Set<T> getAnnotations(Class<T> annotationType) {
				// getAnnotationsByType also looks through a container annotation, so repeated
				// annotations come back one by one.
				return new HashSet<>(Arrays.asList(type.getAnnotationsByType(annotationType)));
			}

			@Override
			public Set<Annotation> getAnnotations() {
				return new HashSet<>(Arrays.asList(type.getAnnotations()));
			}

			@Override
			public boolean isAnnotationPresent(Class<? extends Annotation> annotationType) {
				return type.isAnnotationPresent(annotationType);
			}
		};
	}
}
