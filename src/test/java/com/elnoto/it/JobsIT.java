/*
 * Fires the agent's Quartz jobs one at a time and checks what each one does. connect attaches to
 * the Tomcat JVM that runs the agent with this work folder, starts its local JMX agent and finds
 * the scheduler MBean; fire then calls triggerJob on it. Settings a job reads are written into the
 * raconfig table of the agent's SQLite database. The results are polled with await in the log
 * file, the config rows, the queue table, GC notifications and the SelfTest page. The JMX
 * connection and scheduler name are shared by all tests, set once before them and closed after.
 */
package com.elnoto.it;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.sqlite.SQLiteConfig;

/**
 * The agent's scheduled jobs, each fired once on demand in the deployed WAR: through the Quartz
 * scheduler the agent exports over JMX (reached by attaching to Tomcat's JVM on this host), with
 * the settings a job reads written to the agent's config database, and its effect looked for in
 * the agent's files, its database and its JVM.
 */
public class JobsIT {

	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");
	static final File WORK = new File("target/agent-work");
	/** The address of the camera that goes offline; nothing else on this machine uses it. */
	static final String CAMERA = "127.0.0.86";

	/**
	 * Set by connect and used by every test through fire and the GC listeners.
	 */
	private static JMXConnector connector;
	private static MBeanServerConnection jmx;
	private static ObjectName scheduler;

	/** Attaches to the Tomcat JVM that runs the agent with this work folder. */
	@BeforeClass
	public static void connect() throws Exception {
		// /proc cmdline separates arguments with NUL, so the trailing "/" and NUL make this match
		// the whole argument, not a longer path that starts with it.
		String workDirArg = "-Delnoto.workDir=" + WORK.getCanonicalPath() + "/\0";
		for (VirtualMachineDescriptor vmd : VirtualMachine.list()) {
			String cmdline;
			try {
				// Processes that have exited or cannot be read are skipped.
				cmdline = new String(Files.readAllBytes(Paths.get("/proc", vmd.id(), "cmdline")), UTF_8);
			} catch (Exception e) {
				continue;
			}
			if (!cmdline.contains(workDirArg)) {
				continue;
			}
			VirtualMachine vm = VirtualMachine.attach(vmd);
			// Returns the address of the JVM's local JMX connector, starting it if needed.
			String address = vm.startLocalManagementAgent();
			vm.detach();
			connector = JMXConnectorFactory.connect(new JMXServiceURL(address));
			jmx = connector.getMBeanServerConnection();
			// Takes the first Quartz scheduler MBean the JVM registers.
			scheduler = jmx.queryNames(new ObjectName("quartz:type=QuartzScheduler,*"), null).iterator().next();
			return;
		}
		// trim drops the trailing NUL from the message.
		fail("No JVM runs the agent with " + workDirArg.trim());
	}

	@AfterClass
	public static void disconnect() throws Exception {
		if (connector != null) {
			connector.close();
		}
	}

	@Test
	public void trimLogJobCutsAnOversizedLog() throws Exception {
		File log = new File(WORK, "agent.log");
		String marker = "JobsIT marker " + System.nanoTime();
		// 1023 'x' plus a newline is 1024 bytes per line; 21 * 1024 lines append 21 MiB, then the
		// marker.
		char[] pad = new char[1023];
		Arrays.fill(pad, 'x');
		try (Writer w = new OutputStreamWriter(new FileOutputStream(log, true), UTF_8)) {
			for (int i = 0; i < 21 * 1024; i++) {
				w.write(pad);
				w.write('\n');
			}
			w.write(marker + "\n");
		}
		// 20L << 20 is 20 MiB, so the log is past the size the trim job acts on.
		assertTrue(log.length() > 20L << 20);

		fire("job3", "group3");
		// Under 6 MiB (6L << 20) means the log was cut to its last 5 MB. The marker, written last,
		// must survive the cut.
		await("agent.log cut to its last 5 MB", () -> log.length() < 6L << 20);
		assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).contains(marker));
	}

	@Test
	public void garbageCollectionJobAsksForACollection() throws Exception {
		List<String> causes = Collections.synchronizedList(new ArrayList<>());
		// The GC notification's user data is composite data with a gcCause field; the test looks
		// for System.gc().
		NotificationListener listener = (n, handback) -> causes.add((String) ((CompositeData) n.getUserData()).get("gcCause"));
		List<ObjectName> collectors = new ArrayList<>(jmx.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null));
		for (ObjectName gc : collectors) {
			jmx.addNotificationListener(gc, listener, null, null);
		}
		try {
			fire("gcJob", "group5");
			await("a collection caused by System.gc()", () -> causes.contains("System.gc()"));
		} finally {
			for (ObjectName gc : collectors) {
				jmx.removeNotificationListener(gc, listener);
			}
		}
	}

	@Test
	public void ntfsHistogramJobStoresTheHistograms() throws Exception {
		// A run completed today makes a scheduled run skip; forget it.
		deleteConfig("LAST_NTFS_HISTOGRAM_TIME_COMPLETED");
		deleteConfig("LAST_NTFS_HISTOGRAM_JSON");

		fire("ntfsJob", "ntfsJobGroup");
		await("the histogram run completed", () -> config("LAST_NTFS_HISTOGRAM_TIME_COMPLETED") != null);
		JsonElement histograms = JsonParser.parseString(config("LAST_NTFS_HISTOGRAM_JSON"));
		assertTrue(histograms.toString(), histograms.isJsonArray());
		assertEquals("0", config("NTFS_HISTOGRAM_TIMES_RUN"));
	}

	@Test
	public void snmpTrapRefreshJobQueuesTrapsOnTheConfiguredPort() throws Exception {
		// the build stores the trap port before the agent starts; without a port the job stops listening
		int port = Integer.getInteger("agent.trap.port", 10162);
		deleteConfig("CONFIG_SNMP_TRAP_PORT");
		try {
			// Each round fires the job and tries to bind the port. The bind succeeds only once the
			// agent has released it, and the test socket closes at once.
			await("the trap listener closed", () -> {
				fire("SnmpTrapRefreshJob", "QuartzJob");
				try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
					return true;
				} catch (java.net.BindException e) {
					return false;
				}
			});
		} finally {
			// Restored in finally so later steps and tests have a port again.
			setConfig("CONFIG_SNMP_TRAP_PORT", Integer.toString(port));
		}
		// Only queue rows added after this id count.
		long last = lastQueueId();
		fire("SnmpTrapRefreshJob", "QuartzJob");
		await("a FAST_TRAP row for a trap sent to 127.0.0.1:" + port, () -> {
			// The trap is resent each round because UDP is not acknowledged and the listener may
			// not be open yet.
			sendTrap(port);
			return !queued("FAST_TRAP", last).isEmpty();
		});

		// a changed port moves the running listener to it
		int moved = port + 1;
		long beforeMove = lastQueueId();
		setConfig("CONFIG_SNMP_TRAP_PORT", Integer.toString(moved));
		try {
			await("a FAST_TRAP row for a trap sent to 127.0.0.1:" + moved, () -> {
				fire("SnmpTrapRefreshJob", "QuartzJob");
				sendTrap(moved);
				return !queued("FAST_TRAP", beforeMove).isEmpty();
			});
		} finally {
			// Puts the port back and fires again so the listener returns to it.
			setConfig("CONFIG_SNMP_TRAP_PORT", Integer.toString(port));
			fire("SnmpTrapRefreshJob", "QuartzJob");
		}
	}

	/**
	 * A camera of the last collection is pinged by the fast poll; when it stops answering (an
	 * unreachable route to its address, so nothing leaves this machine) a FAST_CAMERA row is
	 * queued with it offline, and when it answers again, one with it online.
	 */
	@Test
	public void cameraFastPollQueuesACameraThatGoesOffline() throws Exception {
		assertTrue(post("/device/addMobotixCamera", "{\"ip\":\"http://" + CAMERA + "\",\"deviceName\":\"JobsIT camera\","
				+ "\"username\":\"admin\",\"password\":\"meinsm\"}").contains("\"worked\":true"));
		try {
			// Starts a collection so the new camera is part of the last collection the fast poll
			// works from.
			post("/collect/start", "{}");
			// Sets the camera fast poll interval; TriggerJobsPoll reads it when fired.
			setConfig("CAMERA_FAST_POLL_INTERVAL_KEY", "2");
			fire("TriggerJobsPoll", "QuartzJob");
			// CACHE_CAM_FASTPOLL_LIST holds the fast poll's device list as a JSON array.
			await("the fast poll saw the camera online", () -> Boolean.TRUE.equals(cameraOnline(config("CACHE_CAM_FASTPOLL_LIST"))));

			long last = lastQueueId();
			// An unreachable route makes the camera stop answering without any packet leaving this
			// machine.
			route("add");
			await("a FAST_CAMERA row with the camera offline",
					() -> queued("FAST_CAMERA", last).stream().anyMatch(json -> Boolean.FALSE.equals(cameraOnline(json))));

			long offline = lastQueueId();
			route("del");
			await("a FAST_CAMERA row with the camera back online",
					() -> queued("FAST_CAMERA", offline).stream().anyMatch(json -> Boolean.TRUE.equals(cameraOnline(json))));
		} finally {
			// Removes the route and the interval setting even after a failure, then fires
			// TriggerJobsPoll again so it reads the restored value.
			route("del");
			setConfig("CAMERA_FAST_POLL_INTERVAL_KEY", "-1");
			fire("TriggerJobsPoll", "QuartzJob");
			// Deletes every listed camera at CAMERA, so reruns start without it.
			for (JsonElement dto : JsonParser.parseString(post("/device/listDeviceDtos",
					"{\"type\":\"com.elnoto.v2.libraries.discovery.camera.MobotixCamera\"}")).getAsJsonObject().getAsJsonArray("deviceDtos")) {
				if (CAMERA.equals(dto.getAsJsonObject().get("ip").getAsString())) {
					post("/device/deleteDevice", "{\"device\":" + dto + "}");
				}
			}
		}
	}

	@Test
	public void selfTestPageShowsBothResults() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + "/SelfTest.jsp").openConnection();
		assertEquals(200, con.getResponseCode());
		String page = read(con.getInputStream());
		assertTrue(page, page.contains("Sigar: true"));
		assertTrue(page, page.contains("File access: true"));
	}

	private static void fire(String job, String group) throws Exception {
		// JMX invoke needs the parameter type names to pick the triggerJob(String, String, Map)
		// operation.
		jmx.invoke(scheduler, "triggerJob", new Object[] {job, group, new HashMap<String, Object>()},
				new String[] {String.class.getName(), String.class.getName(), Map.class.getName()});
	}

	/** Waits up to two minutes for the condition, checking every second. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		// Checks the condition before the deadline, so a true first check never waits. Exceptions
		// from the condition propagate.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(1000);
		}
	}

	/** The camera's online value in a collection JSON (a device list or a RecordingAgentV2). */
	private static Boolean cameraOnline(String json) {
		if (json == null) {
			return null;
		}
		JsonElement root = JsonParser.parseString(json);
		// An array root is a device list; an object root keeps its devices under components.
		JsonArray devices = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("components");
		for (JsonElement device : devices) {
			JsonObject d = device.getAsJsonObject();
			if (d.has("ipAddr") && CAMERA.equals(d.get("ipAddr").getAsString())) {
				// null when the camera has no online field or is not listed at all.
				return d.has("online") ? d.get("online").getAsBoolean() : null;
			}
		}
		return null;
	}

	private static void route(String addOrDel) throws Exception {
		// Adds or deletes an unreachable /32 route for CAMERA in the local table.
		Process p = new ProcessBuilder("ip", "route", addOrDel, "unreachable", CAMERA + "/32", "table", "local")
				.redirectErrorStream(true).start();
		String out = read(p.getInputStream());
		// Only a failed add fails the test; a delete fails harmlessly when no such route exists.
		if (p.waitFor() != 0 && addOrDel.equals("add")) {
			fail("ip route add: " + out);
		}
	}

	private static void sendTrap(int port) throws Exception {
		// Binds any free local port on loopback.
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
		try {
			PDU pdu = new PDU();
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
			// A v2c trap carries sysUpTime and snmpTrapOID as its first two bindings.
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.6.3.1.1.5.3")));
			// Sent with community "public" to the port under test.
			CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}

	private static String post(String path, String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(json.getBytes(UTF_8));
		}
		// Any error status makes getInputStream throw, which fails the calling test.
		return read(con.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			i.transferTo(out);
			return out.toString(UTF_8);
		}
	}

	private static Connection db() throws SQLException {
		SQLiteConfig config = new SQLiteConfig();
		// Waits up to 10 seconds on a locked database, since the agent writes to the same file.
		config.setBusyTimeout(10000);
		return config.createConnection("jdbc:sqlite:" + new File(WORK, "raconfig.db").getPath());
	}

	private static String config(String key) throws SQLException {
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("SELECT value FROM raconfig WHERE key = ?")) {
			s.setString(1, key);
			try (ResultSet rs = s.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static void setConfig(String key, String value) throws SQLException {
		try (Connection c = db();
				PreparedStatement s = c.prepareStatement("INSERT OR REPLACE INTO raconfig (key, value, timestamp) VALUES (?, ?, ?)")) {
			s.setString(1, key);
			s.setString(2, value);
			// The timestamp column gets the current time in milliseconds.
			s.setLong(3, System.currentTimeMillis());
			s.executeUpdate();
		}
	}

	private static void deleteConfig(String key) throws SQLException {
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("DELETE FROM raconfig WHERE key = ?")) {
			s.setString(1, key);
			s.executeUpdate();
		}
	}

	private static long lastQueueId() throws SQLException {
		// COALESCE gives 0 when the queue is empty, so every later row counts.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("SELECT COALESCE(MAX(id), 0) FROM queue");
				ResultSet rs = s.executeQuery()) {
			return rs.getLong(1);
		}
	}

	/** The JSON of the queue rows of this type added after the row with id after. */
	private static List<String> queued(String type, long after) throws SQLException {
		List<String> rows = new ArrayList<>();
		// Only rows with an id above after, so rows from earlier steps are left out.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("SELECT json FROM queue WHERE type = ? AND id > ?")) {
			s.setString(1, type);
			s.setLong(2, after);
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}
}
