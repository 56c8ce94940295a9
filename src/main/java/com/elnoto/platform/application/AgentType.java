/*
 * Lets code ask which agent role it runs as; each subclass answers the role questions for one
 * agent.
 */
package com.elnoto.platform.application;

/**
 * Tells which agent this application is: the recording agent (RA) or the collector agent (CA).
 */
public abstract class AgentType {

	public abstract boolean _isRA();

	public abstract boolean _isCA();

	public abstract String _getAgentName();

}
