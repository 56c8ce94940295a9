/*
 * Holds one API call's request, which the Controller fills and validates before the Api method
 * runs.
 */
package com.elnoto.api.controllers;

import java.security.InvalidParameterException;

import org.apache.log4j.Logger;

/**
 * The argument of an {@link Api} method, built by the {@link Controller} from the request.
 * <p>
 * {@code request} holds the parsed request. When the subclass declares no {@code validatedRequest}
 * field of its own, the request is parsed as {@code T} and also set in {@code validatedRequest};
 * otherwise it is parsed as the type of the subclass's field, which {@link #validate()} fills.
 */
public class Command<T> {

	/**
	 * Named after the concrete subclass, because getClass is resolved on the constructed object.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Set by the Controller to whatever was parsed; this is null for an empty body.
	 */
	protected Object request;
	/**
	 * When a subclass declares its own field of this name, the Controller leaves this one null.
	 */
	protected T validatedRequest;

	/**
	 * Called before {@link #validate()}, e.g. to supply a default request.
	 */
	public void beforeValidate() {
	}

	/**
	 * Checks the request; the default requires one.
	 * @throws InvalidParameterException when the request is missing or invalid
	 */
	public void validate() {
		// Overrides should call this first. An empty body, or a request type that could not be
		// resolved, leaves validatedRequest null, fails here and is answered with 400.
		if(validatedRequest == null) {
			throw new InvalidParameterException("Request is missing or of an invalid type");
		}
	}
}
