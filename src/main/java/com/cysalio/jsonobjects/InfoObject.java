/*
 * Abstract base whose subclasses each report the host state type they are filed under.
 */
package com.cysalio.jsonobjects;

/**
 * Base of the older JSON info objects. Each kind names the host state type it reports under,
 * e.g. MEMORY or NIC.
 */
public abstract class InfoObject {

	public abstract String getHostStateType();
}
