package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnoto.libraries.communicaton.Communication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StorStac appliances over SSH: the stand-in stubs/storstac/StorStacAppliance.java on
 * 127.0.0.1:22 (started here unless already running) answers the logins of
 * stubs/storstac/appliances.json. The agent reads loginFile.txt from Tomcat's working directory,
 * which under cargo is its configuration folder.
 */
public class StorStacIT {

	private static final Path DATA = Paths.get("stubs/storstac/appliances.json");
	private static final Path LOGIN_FILE = Paths.get("target/cargo/configurations/tomcat9x/loginFile.txt");
	private static final String REFUSED_SERIAL = "SSX00000999";
	/** The SNMP community of the stand-in's site (stubs/snmpd.conf), set in the agent's settings. */
	private static final String SITE_COMMUNITY = "storstac-site";
	private static Process standIn;

	@BeforeClass
	public static void startStandInAndWriteLoginFile() throws Exception {
		if (!sshOpen()) {
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			standIn = new ProcessBuilder("java", "-cp", cp, "stubs/storstac/StorStacAppliance.java", DATA.toString())
					.redirectErrorStream(true).redirectOutput(Paths.get("target/storstac-stand-in.log").toFile()).start();
			for (int i = 0; i < 120 && !sshOpen(); i++) {
				Thread.sleep(500);
			}
		}
		StringBuilder lines = new StringBuilder();
		for (JsonElement e : appliances()) {
			JsonObject a = e.getAsJsonObject();
			lines.append(loginLine(a.get("login").getAsString(), a.get("password").getAsString(), a.get("serial").getAsString()));
		}
		// a login the stand-in refuses
		lines.append(loginLine("admin", "not-the-password", REFUSED_SERIAL));
		Files.write(LOGIN_FILE, lines.toString().getBytes(StandardCharsets.UTF_8));
		setCommunity(SITE_COMMUNITY);
	}

	@AfterClass
	public static void stop() throws Exception {
		Files.deleteIfExists(LOGIN_FILE);
		setCommunity(null);
		if (standIn != null) {
			standIn.destroy();
		}
	}

	@Test
	public void appliancesAreChildrenWithTheirDataAndARefusedLoginAddsNoData() throws Exception {
		JsonObject ra = null;
		for (int i = 0; i < 3 && child(ra, REFUSED_SERIAL) == null; i++) {
			HttpURLConnection con = (HttpURLConnection) new URL(AgentIT.AGENT + "/vnnformatv2").openConnection();
			con.setReadTimeout(180000);
			ra = JsonParser.parseReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		// the host's own data is still there
		assertEquals("RA", ra.get("serverType").getAsString());
		assertFalse(names(ra.getAsJsonArray("components"), "CPU", false).isEmpty());

		for (JsonElement e : appliances()) {
			JsonObject a = e.getAsJsonObject();
			JsonObject child = child(ra, a.get("serial").getAsString());
			assertNotNull("no child for " + a.get("serial"), child);
			assertTrue(child.get("online").getAsBoolean());
			assertEquals(a.getAsJsonObject("realm").get("Model").getAsString(), child.get("raDescription").getAsString());
			JsonArray software = a.getAsJsonArray("software");
			assertEquals("StorStac " + software.get(software.size() - 1).getAsJsonObject().get("CurrentSW").getAsString(), child.get("osName").getAsString());
			JsonArray parts = child.getAsJsonArray("components");
			assertEquals(names(a.getAsJsonArray("disks"), "Name"), names(parts, "Disk", true));
			assertEquals(names(a.getAsJsonArray("volumes"), "Name"), names(parts, "Volume", false));
			assertTrue(names(parts, "DiskGroup", false).containsAll(names(a.getAsJsonArray("diskgroups"), "Name")));
			Set<String> targets = new HashSet<>();
			for (JsonElement v : a.getAsJsonArray("volumes")) {
				targets.addAll(names(v.getAsJsonObject().getAsJsonArray("targets"), "TargetName"));
			}
			assertEquals(targets, names(parts, "Target", false));
			Set<String> alerts = new HashSet<>();
			if (child.has("events")) {
				for (JsonElement ev : child.getAsJsonArray("events")) {
					alerts.add(ev.getAsJsonObject().get("keyWord").getAsString());
				}
			}
			assertEquals(names(a.getAsJsonArray("alerts"), "Name"), alerts);
			// sysUpTime read over SNMP with the community of the settings
			assertTrue(child.getAsJsonObject("systemInfo").get("Uptime").getAsDouble() > 0);
		}

		JsonObject refused = child(ra, REFUSED_SERIAL);
		assertFalse(refused.get("online").getAsBoolean());
		assertNull(refused.get("components"));
	}

	/** Sets the agent's STORSTAC_SNMP_COMMUNITY, or removes it for null. */
	private static void setCommunity(String community) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + VmsIT.DB)) {
			VmsIT.set(db, "STORSTAC_SNMP_COMMUNITY", community);
		}
	}

	private static String loginLine(String login, String password, String serial) throws Exception {
		return "127.0.0.1 " + login + " " + new String(Communication.encryptPassword(password.toCharArray())) + " " + serial + "\n";
	}

	private static JsonArray appliances() throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("appliances");
	}

	private static JsonObject child(JsonObject ra, String serial) {
		if (ra != null) {
			for (JsonElement c : ra.getAsJsonArray("components")) {
				JsonElement id = c.getAsJsonObject().get("identifier");
				if (id != null && ("STORSTAC_" + serial).equals(id.getAsString())) {
					return c.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** The values of one field of the data file's objects. */
	private static Set<String> names(JsonArray objects, String field) {
		Set<String> out = new HashSet<>();
		for (JsonElement o : objects) {
			out.add(o.getAsJsonObject().get(field).getAsString());
		}
		return out;
	}

	/** The identifiers of the components of a class, with (nested) those one level down. */
	private static Set<String> names(JsonArray components, String classType, boolean nested) {
		Set<String> out = new HashSet<>();
		for (JsonElement c : components) {
			JsonObject o = c.getAsJsonObject();
			if (nested && o.has("components")) {
				out.addAll(names(o.getAsJsonArray("components"), classType, false));
			} else if (!nested && classType.equals(o.get("classType").getAsString())) {
				out.add(o.get("identifier").getAsString());
			}
		}
		return out;
	}

	private static boolean sshOpen() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 22), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
