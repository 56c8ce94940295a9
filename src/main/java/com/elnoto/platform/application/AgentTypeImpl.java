/*
 * Reports this agent as RA, never as CA, through the three AgentType overrides.
 */
package com.elnoto.platform.application;

public class AgentTypeImpl extends AgentType {

	@Override
	public boolean _isRA() {
		return true;
	}

	@Override
	public boolean _isCA() {
		return false;
	}

	@Override
	public String _getAgentName() {
		return "RA";
	}

}
