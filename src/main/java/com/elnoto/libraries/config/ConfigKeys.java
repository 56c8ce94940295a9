package com.elnoto.libraries.config;

/**
 * Keys of the settings every agent keeps in its config database.
 * Agent-specific keys are added by subclasses (RaConfigKeys).
 */
public class ConfigKeys {

	/** "false" when the agent does not serve HTTPS (secure mode); absent or "true": it does. */
	public final static String SECURE_SOCKETS = "SECURE_SOCKETS";
	/** "true" when clients must present the certificate held in the trust store. */
	public final static String MUTUAL_AUTH = "MUTUAL_AUTH";
	/** Common name put in the agent's own certificate and signing requests. */
	public final static String SUBJECT_NAME = "SUBJECT_NAME";
	/** Free-form parameters sent by the server, as key=value pairs. */
	public final static String CUSTOM_AGENT_PARAMS = "CUSTOM_AGENT_PARAMS";
	/** Events the server asked to be triggered, as JSON (event id to time triggered). */
	public final static String TRIGGERED_EVENTS = "TRIGGERED_EVENTS";
	/** Stored address of this host. */
	public final static String HOSTADDR = "HOSTADDR";
}
