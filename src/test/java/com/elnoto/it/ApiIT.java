/*
 * Exercises the device and firmware endpoints of the deployed application over HTTP with Apache
 * HttpClient, reading each answer as JSON and its status into a shared field. Device tests add
 * rows through addIoTDevice or addMobotixCamera and find them again through the list endpoints.
 * One device test also opens the agent's SQLite database directly to check the stored credentials.
 * Firmware tests upload a multipart job made of a file and its SHA-256, then poll getJobStatus
 * until the expected state appears. All tests share one running application and database, so each
 * uses its own addresses and job ids.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The /device and /firmware API of the deployed WAR. Firmware targets are 127.0.0.x addresses
 * where nothing listens, except in the abort test, which holds the runner on stubs/busy-camera.py
 * (port 80, so it runs as root).
 */
public class ApiIT {

	private static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");
	/**
	 * Fully qualified class names, sent as the type parameter of the list endpoints. They must
	 * match the class column stored for each device.
	 */
	private static final String IOT = "com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice";
	private static final String MOBOTIX = "com.elnoto.v2.libraries.discovery.camera.MobotixCamera";

	/**
	 * Status of the last post(). It is static because every helper is static, and it is read right
	 * after the call it belongs to.
	 */
	private static int status;

	private static JsonElement post(String path, HttpEntity body) throws Exception {
		try(CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(AGENT + path);
			// A 30-second read timeout bounds any request the server holds open, such as
			// sendFirmware while its upgrade runs.
			post.setConfig(RequestConfig.custom().setSocketTimeout(30000).build());
			post.setEntity(body);
			HttpResponse response = client.execute(post);
			status = response.getStatusLine().getStatusCode();
			// Each answer is parsed as JSON whatever its status, so error bodies can be checked
			// too.
			return JsonParser.parseString(EntityUtils.toString(response.getEntity()));
		}
	}

	private static JsonElement post(String path, String json) throws Exception {
		return post(path, new StringEntity(json, ContentType.APPLICATION_JSON));
	}

	/**
	 * listDevices and listDeviceDtos name their arrays differently, devices and deviceDtos.
	 */
	private static JsonArray list(String method, String type) throws Exception {
		JsonObject answer = post("/device/" + method, "{\"type\":\"" + type + "\"}").getAsJsonObject();
		assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
		return answer.getAsJsonArray(method.equals("listDevices") ? "devices" : "deviceDtos");
	}

	/**
	 * Searches for a device whose given field equals the address. That field is ipAddr for
	 * listDevices and ip for listDeviceDtos.
	 */
	private static boolean listed(JsonArray devices, String field, String ip) {
		for(JsonElement device : devices) {
			if(ip.equals(device.getAsJsonObject().get(field).getAsString())) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject sendFirmware(long jobId, String checksum, String targets) throws Exception {
		// The file content includes the job id, so every job's file and checksum differ.
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), ("firmware of job " + jobId).getBytes(StandardCharsets.UTF_8));
		// Null means the real SHA-256 of the file is used. Any other value is sent as given, so
		// rejection can be tested.
		String sum = checksum != null ? checksum : DigestUtils.sha256Hex(Files.readAllBytes(file.toPath()));
		// The job part carries the id, a batch size of 1, and the firmware version and checksum.
		// The target part wraps the given target objects in a targets array.
		HttpEntity body = MultipartEntityBuilder.create()
				.addBinaryBody("file", file)
				.addTextBody("job", "{\"id\":" + jobId + ",\"batchSize\":1,\"firmware\":{\"version\":\"9.9\",\"checksum\":\"" + sum + "\"}}")
				.addTextBody("target", "{\"targets\":[" + targets + "]}")
				.build();
		return post("/firmware/sendFirmware", body).getAsJsonObject();
	}

	private static String jobStatus(long jobId) throws Exception {
		JsonObject answer = post("/firmware/getJobStatus", "{\"jobId\":" + jobId + "}").getAsJsonObject();
		assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
		return answer.get("jobStatus").getAsString();
	}

	/**
	 * Polls up to 100 times, 300 ms apart, for about 30 seconds in all. It returns the last status
	 * seen, so the caller's assertion shows what the status actually was.
	 */
	private static String awaitJobStatus(long jobId, String expected) throws Exception {
		String current = jobStatus(jobId);
		for(int i = 0; i < 100 && !current.equals(expected); i++) {
			Thread.sleep(300);
			current = jobStatus(jobId);
		}
		return current;
	}

	@Test
	public void addIoTDeviceStoresEachValidElementOfAnArray() throws Exception {
		// The second element has no address and fails on its own. The answer is an array of
		// results, one per element, in order.
		JsonArray answers = post("/device/addIoTDevice",
				"[{\"ip\":\"http://127.0.0.61:161\",\"commString\":\"public\",\"deviceName\":\"ups\"},{\"deviceName\":\"no address\"}]").getAsJsonArray();
		assertTrue(answers.get(0).getAsJsonObject().get("worked").getAsBoolean());
		assertFalse(answers.get(1).getAsJsonObject().get("worked").getAsBoolean());
		assertTrue(listed(list("listDeviceDtos", IOT), "ip", "127.0.0.61"));
	}

	@Test
	public void addMobotixCameraStoresTheCameraAndItsCredentials() throws Exception {
		JsonObject answer = post("/device/addMobotixCamera",
				"{\"ip\":\"http://127.0.0.62\",\"username\":\"admin\",\"password\":\"secret\"}").getAsJsonObject();
		assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
		assertTrue(listed(list("listDeviceDtos", MOBOTIX), "ip", "127.0.0.62"));
		// Reads the agent's config database in its working folder directly. It checks that the
		// credentials were stored as non-empty bytes under a key built from the address.
		try(Connection db = DriverManager.getConnection("jdbc:sqlite:target/agent-work/raconfig.db");
				PreparedStatement query = db.prepareStatement("SELECT count(*) FROM raconfig WHERE key = ? AND length(bytes) > 0")) {
			query.setString(1, "CREDENTIAL_DEVICE_127.0.0.62");
			assertTrue(query.executeQuery().getInt(1) == 1);
		}
	}

	@Test
	public void listDevicesGivesTheDevicesOfTheTypeOnly() throws Exception {
		// The answer is ignored here, because the listing checks below are what must hold.
		post("/device/addIoTDevice", "{\"ip\":\"http://127.0.0.63\",\"deviceName\":\"door\"}");
		assertTrue(listed(list("listDevices", IOT), "ipAddr", "127.0.0.63"));
		// The same address must not appear under the camera type.
		assertFalse(listed(list("listDevices", MOBOTIX), "ipAddr", "127.0.0.63"));
	}

	@Test
	public void listDeviceDtosGivesTheStoredRows() throws Exception {
		// The listed port must come out as 1161, the port given in the URL.
		post("/device/addIoTDevice", "{\"ip\":\"http://127.0.0.64:1161\",\"snmpPort\":1161}");
		// Every row of this type must report the type. The loop ends at the added address, and
		// running past the end fails.
		for(JsonElement dto : list("listDeviceDtos", IOT)) {
			JsonObject row = dto.getAsJsonObject();
			assertEquals(IOT, row.get("type").getAsString());
			if(row.get("ip").getAsString().equals("127.0.0.64")) {
				assertEquals(1161, row.get("port").getAsInt());
				return;
			}
		}
		throw new AssertionError("127.0.0.64 not listed");
	}

	@Test
	public void deleteDeviceRemovesTheRow() throws Exception {
		post("/device/addIoTDevice", "{\"ip\":\"http://127.0.0.65\"}");
		JsonObject row = null;
		// The stored row is taken as listed, so deleteDevice receives it back unchanged inside a
		// device field.
		for(JsonElement dto : list("listDeviceDtos", IOT)) {
			if(dto.getAsJsonObject().get("ip").getAsString().equals("127.0.0.65")) {
				row = dto.getAsJsonObject();
			}
		}
		// If the address was not listed, row stays null and the body sends null as the device.
		JsonObject answer = post("/device/deleteDevice", "{\"device\":" + row + "}").getAsJsonObject();
		assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
		assertFalse(listed(list("listDeviceDtos", IOT), "ip", "127.0.0.65"));
	}

	@Test
	public void validationFailureIsAJsonResponseError() throws Exception {
		// An object without a type fails validation, giving status 400 and an error that names the
		// missing type.
		JsonObject answer = post("/device/listDevices", "{}").getAsJsonObject();
		assertEquals(400, status);
		assertFalse(answer.get("worked").getAsBoolean());
		assertTrue(answer.get("error").getAsString().contains("no type given"));
	}

	@Test
	public void sendFirmwareStoresTheJobAndRunsItsTargets() throws Exception {
		// Nothing listens at either target, yet the job must end as Completed. Completed therefore
		// also covers targets that could not be reached.
		JsonObject answer = sendFirmware(601, null, "{\"ipAddress\":\"127.0.0.66\",\"manufacturer\":\"Axis\"},{\"ipAddress\":\"127.0.0.67\",\"manufacturer\":\"Hikvision\"}");
		assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
		assertEquals("Completed", awaitJobStatus(601, "Completed"));
	}

	@Test
	public void sendFirmwareRejectsAFileNotMatchingTheChecksum() throws Exception {
		// A checksum that does not match the file makes the upload fail. The job is then never
		// stored, so its status is NotExist.
		JsonObject answer = sendFirmware(602, "0123abcd", "{\"ipAddress\":\"127.0.0.68\",\"manufacturer\":\"Axis\"}");
		assertFalse(answer.get("worked").getAsBoolean());
		assertEquals("NotExist", jobStatus(602));
	}

	@Test
	public void getJobStatusCalculatesTheStatusFromTheTargets() throws Exception {
		// An id that was never sent gives NotExist rather than an error.
		assertEquals("NotExist", jobStatus(699));
		sendFirmware(603, null, "{\"ipAddress\":\"127.0.0.69\",\"manufacturer\":\"Vivotek\"}");
		assertEquals("Completed", awaitJobStatus(603, "Completed"));
	}

	@Test
	public void requestAbortStopsThePendingTargets() throws Exception {
		// Listeners on the two target addresses. Each prints listening once it is ready and
		// another line when it is contacted.
		Process busy = new ProcessBuilder("python3", "stubs/busy-camera.py", "127.0.0.206", "80").redirectErrorStream(true).start();
		Process queued = new ProcessBuilder("python3", "stubs/busy-camera.py", "127.0.0.207", "80").redirectErrorStream(true).start();
		try {
			BufferedReader busyOut = new BufferedReader(new InputStreamReader(busy.getInputStream()));
			BufferedReader queuedOut = new BufferedReader(new InputStreamReader(queued.getInputStream()));
			// Reading listening from both listeners waits until they accept connections, so the
			// upgrade cannot reach a target before it is listening.
			assertEquals("listening", busyOut.readLine());
			assertEquals("listening", queuedOut.readLine());
			// sendFirmware runs the upgrade in its request, so it is sent from another thread
			FutureTask<JsonObject> sent = new FutureTask<>(() -> sendFirmware(604, null, "{\"ipAddress\":\"127.0.0.206\",\"manufacturer\":\"Axis\"},{\"ipAddress\":\"127.0.0.207\",\"manufacturer\":\"Axis\"}"));
			new Thread(sent).start();
			// With a batch size of 1, only the first target is being worked on when this line
			// arrives, and the abort is sent while it is held.
			assertTrue(busyOut.readLine().startsWith("request from"));

			JsonObject answer = post("/firmware/requestAbort", "{\"jobId\":604}").getAsJsonObject();
			assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
			// requestAbort answers at once with Completed, although the first target's upgrade is
			// still held open.
			assertEquals("Completed", answer.get("jobStatus").getAsString());

			// Killing the held listener ends its upgrade attempt, which lets the original
			// sendFirmware request return.
			busy.destroy();
			busy.waitFor(10, TimeUnit.SECONDS);
			assertTrue(sent.get(60, TimeUnit.SECONDS).get("worked").getAsBoolean());
			// ready() being false means the second listener printed nothing after listening, so
			// that target was never contacted.
			assertFalse("aborted target was contacted", queuedOut.ready());
			assertEquals("Completed", jobStatus(604));
		} finally {
			// Both processes are destroyed again in case an assertion left them running.
			busy.destroy();
			queued.destroy();
		}
	}
}
