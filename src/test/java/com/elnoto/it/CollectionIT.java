/*
 * Exercises the deployed agent's collection over HTTP and checks each result against this host's
 * own name, memory and root partition. call sends one request, fails on any status but 200 and
 * returns the body. current reads the stored result through /collect/getCurrent, and awaitStored
 * repeats that read until the poll has stored something. All tests share the agent's single stored
 * result, and a reset empties it until the next poll. Each test therefore starts from awaitStored
 * rather than assuming a result is present.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import org.junit.Test;

/**
 * The collection (RaDiscoveryClass) through the deployed WAR: /vnnformatv2, the 20-minute poll
 * that TriggerJobsPoll starts, and /collect. Each result must carry this machine's values.
 */
public class CollectionIT {

	/**
	 * Base address of the agent; the agent.url system property overrides the local default.
	 */
	static final String AGENT = System.getProperty("agent.url", "http://localhost:10106");

	@Test
	public void vnnformatv2CollectsThisMachine() throws Exception {
		// The returned value is ignored; only the wait matters here.
		awaitStored(); // so that no startup run holds the poll's lock
		// Set one second back so a timestamp that is a little behind this clock, or truncated,
		// still counts as taken after the request.
		Instant before = Instant.now().minusSeconds(1);
		JsonObject ra = JsonParser.parseString(call("GET", "/vnnformatv2", null)).getAsJsonObject();
		assertFalse(Instant.parse(ra.get("timeStamp").getAsString()).isBefore(before));
		assertThisMachine(ra);
	}

	@Test
	public void pollCollectsAtOnceWhenNothingIsStored() throws Exception {
		// Empties the stored result so that the next poll finds nothing stored.
		call("POST", "/collect/getCurrent", "{\"reset\":true}");
		// TriggerJobsPoll runs every minute and starts RecordingAgentFastPoll, which runs at once
		// when no result is stored.
		assertThisMachine(awaitStored().getAsJsonObject("collectionData"));
	}

	@Test
	public void collectStartFullAndGetCurrentShareTheStoredResult() throws Exception {
		JsonObject stored = awaitStored().getAsJsonObject("collectionData");
		// reset: this read still returns it, the next finds nothing
		JsonObject reset = JsonParser.parseString(call("POST", "/collect/getCurrent", "{\"reset\":true}")).getAsJsonObject();
		// The reset read hands back the result it clears, so it equals what awaitStored saw.
		assertEquals(stored, reset.getAsJsonObject("collectionData"));
		assertTrue(current().get("noData").getAsBoolean());

		Instant before = Instant.now().minusSeconds(1);
		// start answers only with a worked flag; the collection it made is read back through
		// getCurrent.
		assertTrue(JsonParser.parseString(call("POST", "/collect/start", null)).getAsJsonObject().get("worked").getAsBoolean());
		JsonObject started = current().getAsJsonObject("collectionData");
		assertFalse(Instant.parse(started.get("timeStamp").getAsString()).isBefore(before));
		assertThisMachine(started);

		JsonObject full = JsonParser.parseString(call("POST", "/collect/full", "{}")).getAsJsonObject().getAsJsonObject("collectionData");
		// Strictly after the started one, so /collect/full made a new collection rather than
		// returning the stored one.
		assertTrue(Instant.parse(full.get("timeStamp").getAsString()).isAfter(Instant.parse(started.get("timeStamp").getAsString())));
		assertThisMachine(full);
		// The full collection replaces the stored result.
		assertEquals(full, current().getAsJsonObject("collectionData"));
	}

	private static JsonObject current() throws Exception {
		return JsonParser.parseString(call("POST", "/collect/getCurrent", "{}")).getAsJsonObject();
	}

	/** getCurrent once a result is stored (the poll stores one within about a minute). */
	private static JsonObject awaitStored() throws Exception {
		// Polls for up to 150 seconds, every 2 seconds. On timeout it returns the last noData
		// answer, whose missing collectionData makes assertThisMachine fail with "no collection".
		long deadline = System.currentTimeMillis() + 150_000;
		JsonObject res = current();
		while (res.get("noData").getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(2000);
			res = current();
		}
		return res;
	}

	/** Host name, physical memory total (/proc/meminfo) and the root partition with df's used bytes. */
	private static void assertThisMachine(JsonObject ra) throws Exception {
		assertNotNull("no collection", ra);
		assertEquals(InetAddress.getLocalHost().getHostName(), ra.get("name").getAsString());
		long memTotal = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.startsWith("MemTotal:")) {
				// The MemTotal line is in kB; dropping every non-digit leaves the number, and 1024
				// turns it into bytes. For example "MemTotal: 16318480 kB" gives 16318480 * 1024.
				memTotal = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
			}
		}
		FileStore root = Files.getFileStore(Paths.get("/"));
		// Used bytes as df counts them: the partition's size minus its unallocated space.
		long used = root.getTotalSpace() - root.getUnallocatedSpace();
		Long raMemory = null;
		JsonObject rootPartition = null;
		// A Partition component counts as the root partition when any of its directories has root
		// "/". If several components match, the last one wins.
		for (JsonElement e : ra.getAsJsonArray("components")) {
			JsonObject c = e.getAsJsonObject();
			String type = c.get("classType").getAsString();
			if (type.equals("Memory")) {
				raMemory = c.get("total").getAsLong();
			}
			if (type.equals("Partition") && c.has("directories")) {
				for (JsonElement d : c.getAsJsonArray("directories")) {
					if ("/".equals(d.getAsJsonObject().get("root").getAsString())) {
						rootPartition = c;
					}
				}
			}
		}
		assertEquals(Long.valueOf(memTotal), raMemory);
		assertNotNull("no root partition", rootPartition);
		assertEquals(root.type(), rootPartition.get("filesystem").getAsString());
		// Allows 5% of the local figure, because usage changes between the agent's collection and
		// this check; 40 GB used allows 2 GB either way.
		assertEquals(used, rootPartition.get("usedBytes").getAsLong(), used * 0.05);
	}

	private static String call(String method, String path, String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(AGENT + path).openConnection();
		con.setRequestMethod(method);
		// Up to five minutes for a reply, since some of these calls wait for a whole collection to
		// finish.
		con.setReadTimeout(300_000);
		if (json != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Any other status fails here, before the body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
