/*
 * Drives firmware jobs on the agent and watches them from the agent's own SQLite database, because
 * progress is reported only there. sendAsync builds the multipart request and sends it on another
 * thread; the agent answers only when the job ends, so tests sample target status from
 * firmwareTargets while it runs. The events and camera details come from the alert JSON in the
 * queue table: alerts finds the job's camera in each row with component, and events and lastCamera
 * derive from that. Each test uses the current millisecond time as its job id, which keeps rows
 * from different runs apart. waitFor polls a condition, and restartAgent kills and relaunches
 * Tomcat.
 */
package com.elnoto.it;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Firmware upgrade, camera details and Mobotix cameras, against the camera stand-in started as the
 * README says (stubs/camera.py): Axis 127.0.0.21, Hikvision 127.0.0.22, Axis 127.0.0.23 with a
 * password the agent is not given, Hikvision 127.0.0.24, Mobotix 127.0.0.30 and 127.0.0.31 (the
 * latter from src/test/resources/mobotix-config.csv, put in the work folder before the first start).
 * The agent reports firmware events only in the alerts it queues, so those and the targets' status
 * are read from its database.
 */
public class FirmwareIT {

	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");
	/**
	 * The agent's work folder, which holds raconfig.db and receives mobotix-config.csv.
	 */
	static final File WORK = new File("target/agent-work");
	/**
	 * Camera addresses served on loopback; the agent has no password for LOCKED_AXIS.
	 */
	static final String AXIS = "127.0.0.21", HIKVISION = "127.0.0.22", LOCKED_AXIS = "127.0.0.23";

	@Test
	public void sendFirmwareUpgradesCamerasOfTwoMakers() throws Exception {
		long job = System.currentTimeMillis();
		// Built from the job id so the version always differs from what the cameras run, which
		// forces a real upgrade.
		String version = "7." + job;
		// A batch size of 2 with three targets leaves the third waiting until one of the first two
		// finishes.
		CompletableFuture<String> send = sendAsync(job, version, 2, AXIS + " Axis", HIKVISION + " Hikvision", LOCKED_AXIS + " Axis");
		Map<String, List<String>> seen = new HashMap<>();
		// Samples every 100 ms while the request is open, then once more after it, so the final
		// status is always recorded.
		while (!send.isDone()) {
			record(job, seen);
			Thread.sleep(100);
		}
		record(job, seen);
		assertTrue(send.get(), send.get().contains("\"worked\":true"));
		for (String ip : Arrays.asList(AXIS, HIKVISION)) {
			List<String> states = seen.get(ip);
			// Pending may be missed if it passes between samples, which containsAll allows.
			// InProgress must be seen before Completed, and Completed must be the last state.
			assertTrue(ip + " " + states, Arrays.asList("Pending", "InProgress", "Completed").containsAll(states)
					&& states.contains("InProgress") && states.indexOf("InProgress") < states.indexOf("Completed")
					&& states.indexOf("Completed") == states.size() - 1);
			List<String> events = events(job, ip);
			assertTrue(ip + " " + events, events.indexOf("STARTED") >= 0 && events.indexOf("STARTED") < events.indexOf("SUCCESS"));
			assertEquals(version, lastCamera(job, ip).get("cameraFirmwareVersion").getAsString());
			// Index 2 of a targets row is finalVersion.
			assertEquals(version, targets(job).get(ip)[2]);
		}
		// the third waits for a free worker; without credentials the stand-in does not let it in
		List<String> states = seen.get(LOCKED_AXIS);
		// Only the first and last states are checked, since what lies between depends on timing.
		assertEquals(Arrays.asList("Pending", "Completed"), Arrays.asList(states.get(0), states.get(states.size() - 1)));
		List<String> locked = events(job, LOCKED_AXIS);
		assertTrue(locked.toString(), locked.contains("NO_CREDENTIALS") && !locked.contains("STARTED"));
	}

	/** Adds each target's status to what was seen of it, when it changed. */
	static void record(long job, Map<String, List<String>> seen) throws SQLException {
		// Appends a status only when it differs from the last one recorded, so samples Pending,
		// Pending, InProgress give [Pending, InProgress].
		targets(job).forEach((ip, row) -> {
			List<String> states = seen.computeIfAbsent(ip, k -> new ArrayList<>());
			if (states.isEmpty() || !states.get(states.size() - 1).equals(row[0])) {
				states.add(row[0]);
			}
		});
	}

	@Test
	public void cameraDetailsComeFromTheCamera() throws Exception {
		// the version the camera already runs: the agent reads its details and stops there
		long job = System.currentTimeMillis();
		// One target, with batch size 1, bounded to a minute because no upgrade follows.
		assertTrue(sendAsync(job, "V5.4.5", 1, "127.0.0.24 Hikvision").get(1, TimeUnit.MINUTES).contains("\"worked\":true"));
		assertTrue(events(job, "127.0.0.24").contains("MATCHES_EXPECTED"));
		JsonObject camera = lastCamera(job, "127.0.0.24");
		assertEquals("V5.4.5", camera.get("cameraFirmwareVersion").getAsString());
		assertEquals("DS-2CD2042WD-I", camera.get("cameraModel").getAsString());
		assertEquals("DS-2CD2042WD-I4419B6000018", camera.get("serialNumber").getAsString());
		assertEquals("44:19:b6:00:00:18", camera.get("macAddr").getAsString());
	}

	@Test
	public void abortCancelsTargetsNotYetStarted() throws Exception {
		long job = System.currentTimeMillis();
		CompletableFuture<String> send = sendAsync(job, "8." + job, 1, AXIS + " Axis", HIKVISION + " Hikvision");
		// With batch size 1, the second camera is still waiting once the first is InProgress, so
		// the abort reaches it before it starts.
		waitFor(60, () -> targets(job).containsKey(AXIS) && "InProgress".equals(targets(job).get(AXIS)[0]));
		assertTrue(post("/firmware/requestAbort", "{\"jobId\":" + job + "}").contains("\"jobStatus\":\"InProgress\""));
		send.get(10, TimeUnit.MINUTES);
		String[] aborted = targets(job).get(HIKVISION);
		// The row holds status, startVersion, finalVersion and aborted. The cancelled target ends
		// Completed with no start version and aborted set to "1"; finalVersion is not checked.
		assertEquals(Arrays.asList("Completed", null, "1"), Arrays.asList(aborted[0], aborted[1], aborted[3]));
		// CANCELLED must be the only event for the cancelled target.
		assertEquals(Arrays.asList("CANCELLED"), events(job, HIKVISION));
		assertTrue(events(job, AXIS).contains("SUCCESS"));
	}

	@Test
	public void restartCancelsTargetInProgress() throws Exception {
		long job = System.currentTimeMillis();
		// The future is dropped: the restart cuts the request, and only the database is checked.
		sendAsync(job, "9." + job, 1, AXIS + " Axis");
		// once started the agent waits a minute for the camera to come back
		waitFor(60, () -> events(job, AXIS).contains("STARTED"));
		assertEquals("InProgress", targets(job).get(AXIS)[0]);
		restartAgent();
		// After the restart the agent has already closed the target that was interrupted.
		assertEquals("Completed", targets(job).get(AXIS)[0]);
		List<String> events = events(job, AXIS);
		assertTrue(events.toString(), events.contains("CANCELLED_ON_RESTART") && !events.contains("SUCCESS"));
	}

	@Test
	public void mobotixCameraAddedWithCredentialsIsCollected() throws Exception {
		assertTrue(post("/device/addMobotixCamera", "{\"ip\":\"http://127.0.0.30\",\"username\":\"admin\",\"password\":\"meinsm\"}")
				.contains("\"worked\":true"));
		// the collector's document; one collection that started before the camera was added may go by
		JsonObject[] found = new JsonObject[1];
		// The one-slot array carries the match out of the lambda. Each try makes a new request to
		// /vnnformatv2, for up to 180 seconds.
		waitFor(180, () -> (found[0] = component(JsonParser.parseString(
				new String(new URL(AGENT + "/vnnformatv2").openStream().readAllBytes(), UTF_8)), "127.0.0.30")) != null);
		JsonObject camera = found[0];
		assertEquals("MOBOTIX", camera.get("manufacturer").getAsString());
		assertEquals("M16B", camera.get("model").getAsString());
		assertEquals("MX-V4.4.2.34", camera.get("cameraFirmwareVersion").getAsString());
		assertEquals("mx00001E", camera.get("name").getAsString());
		// the camera's clock, in seconds
		long clock = 0;
		for (JsonElement state : camera.getAsJsonArray("states")) {
			if ("Date and Time".equals(state.getAsJsonObject().get("name").getAsString())) {
				clock = state.getAsJsonObject().get("value").getAsLong();
			}
		}
		// The camera's clock must be within two days (2 * 86400 s) of this machine's; millis are
		// divided by 1000 to compare seconds.
		assertTrue("camera clock " + clock, Math.abs(clock - System.currentTimeMillis() / 1000) < 2 * 86400);
	}

	@Test
	public void mobotixCsvIsImportedAtStartAndDeleted() throws Exception {
		// The list is filtered by the device class's full name.
		String devices = post("/device/listDeviceDtos", "{\"type\":\"com.elnoto.v2.libraries.discovery.camera.MobotixCamera\"}");
		assertTrue(devices, devices.contains("\"ip\":\"127.0.0.31\"") && devices.contains("\"deviceName\":\"Parking deck\""));
		// a row that stops before the credential columns is imported too
		assertTrue(devices, devices.contains("\"ip\":\"127.0.0.32\"") && devices.contains("\"deviceName\":\"Gate\""));
		// The import removes the CSV from the work folder.
		assertFalse(new File(WORK, "mobotix-config.csv").exists());
	}

	/** Sends a firmware job whose image installs the version; targets are "address manufacturer". */
	static CompletableFuture<String> sendAsync(long job, String version, int batchSize, String... targets) throws Exception {
		// The image's first line is the version it installs.
		byte[] image = (version + "\nstand-in firmware image\n").getBytes(UTF_8);
		// SHA-256 of the image as hex; "%064x" pads to 64 digits so leading zero bytes are kept.
		String checksum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(image)));
		List<String> list = new ArrayList<>();
		for (String target : targets) {
			// Each target is "address manufacturer": t[0] is the address and t[1] the maker.
			String[] t = target.split(" ");
			list.add("{\"ipAddress\":\"" + t[0] + "\",\"manufacturer\":\"" + t[1] + "\"}");
		}
		// The boundary is derived from the job id and separates the three parts of the body.
		String boundary = "firmware" + job;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The name closes its own quote and adds a filename, which yields name="file";
		// filename="firmware.bin" in the header.
		part(body, boundary, "file\"; filename=\"firmware.bin", image);
		part(body, boundary, "job", ("{\"id\":" + job + ",\"batchSize\":" + batchSize + ",\"firmware\":{\"version\":\"" + version
				+ "\",\"checksum\":\"" + checksum + "\"}}").getBytes(UTF_8));
		part(body, boundary, "target", ("{\"targets\":[" + String.join(",", list) + "]}").getBytes(UTF_8));
		// The closing boundary ends with "--", as multipart requires.
		body.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
		// Runs on the common pool; an IOException is wrapped, so get() reports it as an
		// ExecutionException.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return request("/firmware/sendFirmware", "multipart/form-data; boundary=" + boundary, body.toByteArray());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	static void part(ByteArrayOutputStream body, String boundary, String name, byte[] content) throws IOException {
		// Each part is a boundary line, its Content-Disposition header, a blank line, the content
		// and a CRLF.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(UTF_8));
		body.write(content);
		body.write("\r\n".getBytes(UTF_8));
	}

	static String post(String path, String json) throws IOException {
		return request(path, "application/json", json.getBytes(UTF_8));
	}

	static String request(String path, String type, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + path).openConnection();
		// Ten minutes, because sendFirmware replies only after the whole job has run.
		con.setReadTimeout((int) TimeUnit.MINUTES.toMillis(10));
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		// From 400 up, the body is read from the error stream, so callers see it as text instead
		// of an exception and judge by its content.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + new File(WORK, "raconfig.db").getAbsolutePath());
	}

	/** The job's targets by address: status, start version, final version, aborted. */
	static Map<String, String[]> targets(long job) throws SQLException {
		Map<String, String[]> targets = new HashMap<>();
		try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery(
				"select ipAddress, status, startVersion, finalVersion, aborted from firmwareTargets where jobId = " + job)) {
			while (rs.next()) {
				targets.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
			}
		}
		return targets;
	}

	/** The camera as the queued alerts carry it, each time one of the job's events was added to it. */
	static List<JsonObject> alerts(long job, String ip) throws SQLException {
		List<JsonObject> cameras = new ArrayList<>();
		// Reads rows in id order, so the list follows the order in which alerts were queued.
		try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery("select json from queue order by id")) {
			while (rs.next()) {
				JsonObject camera = component(JsonParser.parseString(rs.getString(1)), ip);
				// Keeps a camera only when its events text contains this job id as eventID.
				if (camera != null && camera.has("events") && camera.get("events").toString().contains("\"eventID\":\"" + job + "\"")) {
					cameras.add(camera);
				}
			}
		}
		return cameras;
	}

	/** The keywords of the job's firmware events for the camera, in the order they were raised. */
	static List<String> events(long job, String ip) throws SQLException {
		// A LinkedHashSet keeps the first-seen order; a keyword that appears in several alerts is
		// listed once, at its first position.
		LinkedHashSet<String> events = new LinkedHashSet<>();
		for (JsonObject camera : alerts(job, ip)) {
			for (JsonElement event : camera.getAsJsonArray("events")) {
				events.add(event.getAsJsonObject().get("keyWord").getAsString());
			}
		}
		return new ArrayList<>(events);
	}

	static JsonObject lastCamera(long job, String ip) throws SQLException {
		List<JsonObject> alerts = alerts(job, ip);
		// Throws when no alert carries the job, since the list is then empty.
		return alerts.get(alerts.size() - 1);
	}

	/** The camera component with the address, searched through the whole document. */
	static JsonObject component(JsonElement json, String ip) {
		// Searches depth-first and returns the first object that is a Camera at the address.
		// Primitives and JSON null end the search with null.
		if (json.isJsonObject()) {
			JsonObject o = json.getAsJsonObject();
			if (o.has("ipAddr") && ip.equals(o.get("ipAddr").getAsString()) && o.has("classType")
					&& "Camera".equals(o.get("classType").getAsString())) {
				return o;
			}
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				JsonObject found = component(e.getValue(), ip);
				if (found != null) {
					return found;
				}
			}
		} else if (json.isJsonArray()) {
			for (JsonElement e : json.getAsJsonArray()) {
				JsonObject found = component(e, ip);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(int seconds, Check check) throws Exception {
		// Checks first and sleeps 100 ms between tries. A timeout fails only while the check still
		// fails, and exceptions from the check propagate.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !check.ok(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Restarts the agent as a service restart does: stops Tomcat's JVM (SIGTERM), then starts it
	 * again with the same command line, and waits until it answers.
	 */
	static void restartAgent() throws Exception {
		File base = new File("target/cargo/configurations/tomcat9x").getAbsoluteFile();
		// Finds the Tomcat JVM whose arguments include -Dcatalina.base pointing at this build's
		// configuration folder.
		ProcessHandle tomcat = ProcessHandle.allProcesses()
				.filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains("-Dcatalina.base=" + base))
				.findFirst().orElseThrow(() -> new AssertionError("no Tomcat running in " + base));
		List<String> command = new ArrayList<>();
		// The command and arguments are captured before the process is killed, because they are
		// needed to start it again.
		command.add(tomcat.info().command().get());
		command.addAll(Arrays.asList(tomcat.info().arguments().get()));
		// ProcessHandle.destroy asks for normal termination; the test waits up to two minutes for
		// the exit.
		tomcat.destroy();
		tomcat.onExit().get(2, TimeUnit.MINUTES);
		// Relaunches from the same base folder and appends its output to the log.
		new ProcessBuilder(command).directory(base).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/cargo/tomcat.log"))).start();
		for (long end = System.currentTimeMillis() + 180_000;; Thread.sleep(500)) {
			try {
				((HttpURLConnection) new URL(AGENT + "/").openConnection()).getResponseCode();
				return;
			} catch (IOException e) {
				assertTrue("agent did not come back", System.currentTimeMillis() < end);
			}
		}
	}
}
