/*
 * Checks that the deployed application answers HTTP at its base URL, which the agent.url system
 * property can override.
 */
package com.elnoto.it;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * Runs against the WAR that cargo deploys as ROOT in Tomcat before the integration-test phase.
 */
public class AgentIT {

	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");

	@Test
	public void rootApplicationIsDeployed() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + "/").openConnection();
		// Any status code counts, so this checks only that the server answered at all.
		assertTrue(con.getResponseCode() > 0);
	}
}
