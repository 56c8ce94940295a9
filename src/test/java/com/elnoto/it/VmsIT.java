package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The VMS found on this machine, the stand-in exacqVision server (stubs/exacq, installed before
 * the agent starts), in the collection, the histogram job over it, and /racommand's replies.
 */
public class VmsIT {

	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");
	static final String DB = System.getProperty("agent.db", "target/agent-work/raconfig.db");

	static final String[] STREAM_KEYS = {"127.0.0.71_1a01_Exacq", "127.0.0.71_1a02_Exacq", "127.0.0.72_1a03_Exacq"};

	private static JsonObject exacq;
	private static Map<String, JsonObject> cameras = new HashMap<>();
	private static long collectionStart;
	private static String histogramCompleted;
	private static Map<String, Boolean> retentionStored = new HashMap<>();

	/**
	 * One collection for all tests. The agent's own trigger runs the histogram job in it: the
	 * custom parameter forceHist, read from the agent's database, runs the job once.
	 */
	@BeforeClass
	public static void collect() throws Exception {
		JsonObject ra;
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + DB)) {
			for (String key : STREAM_KEYS) {
				set(db, key, null);
			}
			set(db, "CUSTOM_AGENT_PARAMS", "{\"forceHist\":\"true\"}");
			try {
				collectionStart = System.currentTimeMillis();
				ra = JsonParser.parseString(get("/vnnformatv2")).getAsJsonObject();
				histogramCompleted = value(db, "LAST_NTFS_HISTOGRAM_TIME_COMPLETED");
				for (String key : STREAM_KEYS) {
					retentionStored.put(key, exists(db, key));
				}
			} finally {
				set(db, "CUSTOM_AGENT_PARAMS", null);
			}
		}
		for (JsonElement e : ra.getAsJsonArray("components")) {
			JsonObject c = e.getAsJsonObject();
			String type = c.has("classType") ? c.get("classType").getAsString() : "";
			if (type.equals("Vms") && c.get("identifier").getAsString().equals("Exacq")) {
				exacq = c;
			} else if (type.equals("Camera")) {
				cameras.put(c.get("ipAddr").getAsString(), c);
			}
		}
	}

	@Test
	public void exacqVmsWithVersionAndCoreProcess() {
		assertNotNull("no Exacq VMS in the collection", exacq);
		assertEquals("ExacqVision VMS", exacq.get("vmsNameFromDms").getAsString());
		assertEquals("22.09.1.0", exacq.get("versionString").getAsString());
		JsonObject core = exacq.getAsJsonArray("components").get(0).getAsJsonObject();
		assertEquals("core", core.get("serviceName").getAsString());
		assertEquals("RUNNING", core.get("serviceState").getAsString());
		assertTrue(core.get("isCritical").getAsBoolean());
	}

	@Test
	public void exacqCamerasWithTheirStreams() {
		JsonArray encoder = cameras.get("127.0.0.71").getAsJsonArray("streams");
		assertEquals(2, encoder.size());
		assertEquals("1a01_Exacq", encoder.get(0).getAsJsonObject().get("identifier").getAsString());
		assertTrue(encoder.get(0).getAsJsonObject().get("enabledInVms").getAsBoolean());
		assertEquals(false, encoder.get(1).getAsJsonObject().get("enabledInVms").getAsBoolean());
		JsonObject lobby = cameras.get("127.0.0.72");
		assertEquals("Hikvision", lobby.get("manufacturer").getAsString());
		JsonObject stream = lobby.getAsJsonArray("streams").get(0).getAsJsonObject();
		assertEquals("Exacq", stream.get("vmsName").getAsString());
		assertEquals("1a03", stream.getAsJsonArray("retentionMatchFields").get(0).getAsString());
	}

	@Test
	public void histogramJobStoresTheRetentionOfEachExacqStream() {
		assertNotNull("the histogram job never completed", histogramCompleted);
		assertTrue("the histogram job did not complete in the collection", Long.parseLong(histogramCompleted) >= collectionStart);
		for (String key : STREAM_KEYS) {
			assertTrue("no retention stored for " + key, retentionStored.get(key));
		}
	}

	@Test
	public void racommandWithoutCommandIsAnError() throws Exception {
		assertEquals("RACOMMERROR", get("/racommand?COMMAND="));
		assertEquals("RACOMMERROR", get("/racommand"));
	}

	/** Every target bean is Windows-only, so each branch gives its own reply to a missing bean. */
	@Test
	public void racommandBranchesWithoutTheirVms() throws Exception {
		for (String command : new String[] {"GENETEC", "AMAG", "NICEVISION_MAN", "NICEVISION_REC", "HONEYWELL", "ALPHA_NICE"}) {
			assertEquals(command, "null", get("/racommand?COMMAND=" + URLEncoder.encode(command, "UTF-8")));
		}
	}

	private static String get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + path).openConnection();
		con.setReadTimeout(600000);
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void set(Connection db, String key, String value) throws Exception {
		try (PreparedStatement st = db.prepareStatement(value == null ? "DELETE FROM raconfig WHERE key = ?"
				: "INSERT OR REPLACE INTO raconfig (key, value) VALUES (?, ?)")) {
			st.setString(1, key);
			if (value != null) {
				st.setString(2, value);
			}
			st.executeUpdate();
		}
	}

	private static String value(Connection db, String key) throws Exception {
		try (PreparedStatement st = db.prepareStatement("SELECT value FROM raconfig WHERE key = ?")) {
			st.setString(1, key);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static boolean exists(Connection db, String key) throws Exception {
		try (PreparedStatement st = db.prepareStatement("SELECT 1 FROM raconfig WHERE key = ?")) {
			st.setString(1, key);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}
}
