/*
 * Annotation read by Controller.runValidations, which walks the Command's class chain for methods
 * that carry it.
 */
package com.elnoto.api.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of a {@link Command} that the {@link Controller} calls after
 * {@link Command#validate()}. With the default validator the method must return a value other than
 * null without throwing; with {@link #VALUE} it must return true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Validation {

	/** The result must not be null. */
	String NOT_NULL = "notNull";
	/** The result must be true. */
	String VALUE = "value";

	/**
	 * Compared with VALUE by string equality; any other value, the default included, applies the
	 * not-null rule.
	 */
	String validator() default NOT_NULL;
}
