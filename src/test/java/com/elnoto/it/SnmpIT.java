/*
 * Checks that the agent polls SNMP switches and IoT devices and turns SNMP traps into queue rows,
 * with snmpd as the test agent. Switches are seeded straight into the agent's SQLite database and
 * IoT devices through its HTTP API. A full collection is then requested, and find searches the
 * returned tree for the seeded components. Each test removes what it added in a finally block. The
 * trap test sends a trap with snmptrap and polls the queue table until the row appears.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Switch polling, IoT devices and SNMP traps against the deployed agent, with snmpd running from
 * stubs/snmpd.conf (read community "public" on 127.0.0.1, port 1161 as well as 161).
 */
public class SnmpIT {

	/**
	 * Agent URL, database path and trap port can each be overridden by a system property.
	 */
	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");
	static final String DB = "jdbc:sqlite:" + System.getProperty("agent.db", "target/agent-work/raconfig.db");
	static final int TRAP_PORT = Integer.getInteger("agent.trap.port", 10162);

	@Test
	public void switchIsPolledAndOneWithoutAgentIsUnreachable() throws Exception {
		// Each switch uses its address both as id and as ip, so every statement takes the same
		// value twice.
		sql("INSERT OR REPLACE INTO switches (id, ip, port, commString, probeType) VALUES (?, ?, 1161, 'public', 'SNMPv2')", "127.0.0.1", "127.0.0.1");
		sql("INSERT OR REPLACE INTO switches (id, ip, port, commString, probeType) VALUES (?, ?, 1161, 'public', 'SNMPv2')", "127.0.0.3", "127.0.0.3");
		try {
			JsonObject ra = collect();
			JsonObject sw = component(ra, "SwitchSNMPItem", "127.0.0.1");
			assertTrue(sw.get("isReachable").getAsBoolean());
			assertEquals("standin-switch", sw.get("name").getAsString());
			assertTrue(sw.get("uptime").getAsLong() > 0);
			// The MAC must be six colon-separated hex pairs.
			assertTrue(sw.getAsJsonObject("macAddress").get("macAddr").getAsString().matches("\\p{XDigit}{2}(:\\p{XDigit}{2}){5}"));
			// Ports are components nested under the switch and identified by interface name.
			assertNotNull(find(sw, "Port", "lo"));
			assertFalse(component(ra, "SwitchSNMPItem", "127.0.0.3").get("isReachable").getAsBoolean());
		} finally {
			sql("DELETE FROM switches WHERE id IN (?, ?)", "127.0.0.1", "127.0.0.3");
		}
	}

	@Test
	public void iotDeviceIsPolledForTheOidsOfItsGroup() throws Exception {
		JsonObject added = post("/device/addIoTDevice",
				"{\"ip\":\"127.0.0.1\",\"snmpPort\":1161,\"commString\":\"public\",\"deviceName\":\"standin-iot\"}");
		assertTrue(added.toString(), added.get("worked").getAsBoolean());
		try {
			JsonObject device = component(collect(), "IoTDevice", "127.0.0.1");
			assertTrue(device.get("isReachable").getAsBoolean());
			// the "default" OID group: sysName as a property, sysUpTime as a state
			assertEquals("standin-switch", device.getAsJsonObject("properties").get("sysName").getAsString());
			assertTrue(device.toString(), device.get("states").toString().contains("\"sysUpTime\""));
		} finally {
			// Removes only IoT device rows for this address, matched by class name suffix.
			sql("DELETE FROM devices WHERE ip = ? AND class LIKE '%IoTDevice'", "127.0.0.1");
		}
	}

	@Test
	public void trapBecomesAFastTrapInTheQueue() throws Exception {
		// A unique marker carried in the trap's string varbind, so its queue row can be told apart
		// from others.
		String mark = Long.toString(System.nanoTime());
		// The empty uptime argument lets snmptrap fill in the uptime itself; the trap OID is
		// followed by one varbind of type s.
		Process p = new ProcessBuilder("snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:" + TRAP_PORT, "",
				"1.3.6.1.4.1.8072.2.3.0.1", "1.3.6.1.4.1.8072.2.3.2.1", "s", mark).inheritIO().start();
		assertEquals(0, p.waitFor());
		// Polls 50 times at 200 ms, about 10 s, and passes only when exactly one FAST_TRAP row
		// holds the marker.
		for (int i = 0; i < 50; i++) {
			try (Connection c = DriverManager.getConnection(DB);
					PreparedStatement st = c.prepareStatement("SELECT count(*) FROM queue WHERE type = 'FAST_TRAP' AND json LIKE ?")) {
				st.setString(1, "%" + mark + "%");
				try (ResultSet rs = st.executeQuery()) {
					if (rs.getInt(1) == 1) {
						return;
					}
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no FAST_TRAP row for the trap sent to port " + TRAP_PORT);
	}

	private static JsonObject collect() throws Exception {
		JsonObject res = post("/collect/full", "");
		// The collection must be wrapped in collectionData; any other reply fails here with the
		// reply shown.
		assertTrue(res.toString(), res.has("collectionData"));
		return res.getAsJsonObject("collectionData");
	}

	private static JsonObject component(JsonObject ra, String classType, String identifier) {
		JsonObject c = find(ra, classType, identifier);
		assertNotNull(classType + " " + identifier + " not in the collection", c);
		return c;
	}

	/**
	 * Searches only the direct components of parent; entries without an identifier are skipped,
	 * and null is returned when nothing matches.
	 */
	private static JsonObject find(JsonObject parent, String classType, String identifier) {
		if (parent.has("components")) {
			for (JsonElement e : parent.getAsJsonArray("components")) {
				JsonObject c = e.getAsJsonObject();
				if (classType.equals(c.get("classType").getAsString()) && c.has("identifier")
						&& identifier.equals(c.get("identifier").getAsString())) {
					return c;
				}
			}
		}
		return null;
	}

	private static JsonObject post(String path, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// A full collection can be slow, so reads wait up to 300 s.
		con.setReadTimeout(300000);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Error responses are parsed as JSON too, so a failure shows up in the assertions that
		// follow.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static void sql(String statement, String... args) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); PreparedStatement st = c.prepareStatement(statement)) {
			// Every argument is bound as a string, in order, starting at JDBC index 1.
			for (int i = 0; i < args.length; i++) {
				st.setString(i + 1, args[i]);
			}
			st.executeUpdate();
		}
	}
}
