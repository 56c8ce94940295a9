/*
 * Stands in for StorStac storage appliances: their SSH command line as StorStacDiscovery reads it
 * through cysalio.jcli.CLI (an interactive shell, password login, each command line echoed, then
 * its output and the prompt). Each appliance in the data file (appliances.json beside this file)
 * has its own login; a login the file does not hold is refused. The eight "display" commands are
 * answered from that appliance's data: the tables are built at each command (counts, sizes, disk
 * group extents, volume placement, sessions, the realm clock), and values are escaped as the
 * appliance does it ("\S" for a blank, "\," for ':', ...). The data file is read again at each
 * login, so edits show at the next login.
 *
 * Start (port 22, as the CLI has it fixed; needs root):
 *   java -cp "$(cat target/test-classpath.txt)" stubs/storstac/StorStacAppliance.java stubs/storstac/appliances.json
 * Options before the file: --host 127.0.0.1 --port 22.
 * With --login-file FILE (and target/classes on the class path) it writes the agent's
 * loginFile.txt for the file's appliances instead ("ip login encryptedPassword serial").
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class StorStacAppliance {

	private static final AttributeKey<JsonObject> APPLIANCE = new AttributeKey<>();
	private static final AtomicInteger cliUsers = new AtomicInteger();
	private static String dataFile;

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 22;
		String loginFile = null;
		int i = 0;
		for (; i < args.length - 1; i += 2) {
			if (args[i].equals("--host")) host = args[i + 1];
			else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--login-file")) loginFile = args[i + 1];
			else break;
		}
		if (i != args.length - 1) {
			System.err.println("usage: StorStacAppliance [--host H] [--port P] [--login-file F] appliances.json");
			System.exit(2);
		}
		dataFile = args[i];
		if (loginFile != null) {
			writeLoginFile(loginFile, host);
			return;
		}
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(host);
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> {
			JsonObject appliance = findAppliance(user, password);
			if (appliance == null) {
				System.out.println("refused login " + user);
				return false;
			}
			session.setAttribute(APPLIANCE, appliance);
			System.out.println("login " + user + " to " + str(appliance.getAsJsonObject("realm"), "Realm"));
			return true;
		});
		sshd.setShellFactory(channel -> new Shell(channel.getSession().getAttribute(APPLIANCE)));
		sshd.start();
		System.out.println("StorStac stand-in listening on " + host + ":" + port + " with " + dataFile);
		Thread.currentThread().join();
	}

	private static JsonArray appliances() throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("appliances");
	}

	private static JsonObject findAppliance(String user, String password) {
		try {
			for (JsonElement e : appliances()) {
				JsonObject a = e.getAsJsonObject();
				if (user.equals(str(a, "login")) && password.equals(str(a, "password"))) {
					return a;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** One line per appliance, the password scrambled by the agent's own Communication class. */
	private static void writeLoginFile(String path, String host) throws Exception {
		Method encrypt = Class.forName("com.elnoto.libraries.communicaton.Communication").getMethod("encryptPassword", char[].class);
		StringBuilder out = new StringBuilder();
		for (JsonElement e : appliances()) {
			JsonObject a = e.getAsJsonObject();
			char[] enc = (char[]) encrypt.invoke(null, (Object) str(a, "password").toCharArray());
			out.append(host).append(' ').append(str(a, "login")).append(' ').append(enc).append(' ').append(str(a, "serial")).append('\n');
		}
		Files.write(Paths.get(path), out.toString().getBytes(StandardCharsets.UTF_8));
		System.out.print(out);
	}

	// ---- the tables ----

	/** Column lists; "Name=v" gives the value shown when neither the data nor the appliance sets it. */
	private static final String DISK = "Name ID Oper=Up Admin=Up State Alerts Blink=Off Capacity DeviceName Enclosure PoolName Position=-- Vendor Model FirmwareVersion DiskName AssignedController=A Spinning=Yes MgmtVolume=No DiskErasing=No";
	private static final String DG_SUMMARY = "DiskGroups TotalSize AvailableSpace";
	private static final String DISKGROUP = "DiskGroupID Name Type=Standard Policy TotalSize BlockSize=512 AssignedController=A AlertState=Clear Alerts StripeSize=N/A NumDisks NumberOfRaid0Elements=0 DgPhysicalSize DgUsableSize Attaching=No SwitchingMode=Auto state NumberOfRaid6Elements=0 Raid6ElementSize=0 UseLog=No WritePolicy=WriteBack RebuildPercentage=0 Initialization=Done InitializationPercentage=100 ParityScan=Idle ParityScanPercentage=0 FixParity=No GenerationNumber=1 failedCondition=None timestampFailed=0 CacheSize=0";
	private static final String DG_EXTENT = "Extent lowBlock highBlock blockSize=512 state adminOffline=0 ColumnNumber size DiskInfoID raid6Position lastFailedDisk=No diskInfoPhysicalSize";
	private static final String VOLUME = "VolumeID Realm Name Type=Standard TotalSize BlockSize=512 DataState=Normal Policy AssignedController=A AlertState=Clear Alerts NumSnapshots=0 NumClones=0 permission=ReadWrite ReplicaType=None ScsiDeviceIdentifier anySessionOpen state Placement=Auto DiskGroupRedundant=No OverProvisionPercentage=0 Load=0 AutoAssign=Yes Partition=None TwoDiskFaultTolerant=No";
	private static final String VOL_EXTENT = "Extent lowBlock highBlock blockSize=512 state adminOffline=0 ColumnNumber size";
	private static final String VOL_DISK = "DiskExtent lowBlock highBlock blockSize=512 size ID State";
	private static final String TARGET = "TargetName state";
	private static final String VOL_INITIATOR = "InitiatorName AliasName AccessRights=ReadWrite Authentication lun state SessionCounter Mode=Normal";
	private static final String INITIATOR = "Name Alias Authentication=None CreationType=Manual PauseBehavior=Default";
	private static final String INIT_VOLUME = "Volume Access SessionState SessionCounter";
	private static final String ALERT = "Name SourceType SourceName Type Severity SetAt AckAt=-- autoClear=Yes emailSent=No Description Details";
	private static final String REALM = "Realm State=Online Alerts Controllers Enclosures Disks Volumes Initiators Replications=0 TotalDiskSpace FreeDiskSpace AllocatedAvailable AllocatedInUse MgmtSSL=Enabled MgmtIP MgmtMask IscsiTargetIp IscsiTargetMask DefaultGateway IsnsIp=0.0.0.0 IsnsEnabled=No SystemTime ManagementVolumeLocation=Internal RequestedSpareDisks=0 AvailableSpareDisks AvailableDisks realmIdentifier Video=Yes InitRebuildSpeed=Medium TwoDiskFaultTolerant=No DhcpSubnet=-- DhcpSubnetMask=-- CliAccess=Enabled MirrorReadPolicy=Balanced ConnectedCLIUsers BalancingMethod=Auto Model DNS1 DNS2 IpDomain MailRelay RealmTimeSource=Local RealmTimeZone";
	private static final String REALM_INITIATOR = "InitiatorName InitiatorAlias Authentication=None";
	private static final String SOFTWARE = "Controller CurrentOS CurrentSW CurrentBuild InstallFileSW InstallFileBuild Status=Running Compatibility=Compatible";
	private static final String INTERFACE = "Name TeamName=--- IPAddress MACAddress NetMask Link MTU=1500 Speed=1000";

	/** The reply of one command line, without the echo and the prompt. */
	static String answer(JsonObject a, String line) {
		String[] words = line.trim().split("\\s+");
		if (words.length < 2 || !words[1].equals("display")) {
			return "Error: unknown command '" + line.trim() + "'\r\n";
		}
		boolean support = line.contains("show=support");
		switch (words[0]) {
		case "disk": return disks(a);
		case "diskgroup": return diskGroups(a, support);
		case "volume": return volumes(a, support);
		case "initiator": return initiators(a);
		case "alert": return table(ALERT, alerts(a));
		case "realm": return realm(a);
		case "software": return table(SOFTWARE, list(a, "software"));
		case "interface": return table(INTERFACE, list(a, "interfaces"));
		default: return "Error: unknown object '" + words[0] + "'\r\n";
		}
	}

	private static String disks(JsonObject a) {
		List<Map<String, String>> rows = new ArrayList<>();
		int n = 0;
		for (Map<String, String> d : list(a, "disks")) {
			n++;
			d.putIfAbsent("ID", String.valueOf(n));
			d.putIfAbsent("DeviceName", "sd" + (char) ('a' + n - 1));
			d.putIfAbsent("DiskName", d.get("Name"));
			Map<String, String> group = groupOf(a, d.get("Name"));
			d.put("PoolName", group == null ? "Spare" : group.get("Name"));
			d.put("Alerts", String.valueOf(alertsOn(a, d.get("Name"))));
			rows.add(d);
		}
		return table(DISK, rows);
	}

	private static String diskGroups(JsonObject a, boolean support) {
		StringBuilder out = new StringBuilder();
		List<Map<String, String>> groups = groups(a);
		long usable = 0;
		for (Map<String, String> g : groups) usable += num(g.get("DgUsableSize"));
		Map<String, String> summary = new LinkedHashMap<>();
		summary.put("DiskGroups", String.valueOf(groups.size()));
		summary.put("TotalSize", String.valueOf(usable));
		summary.put("AvailableSpace", String.valueOf(usable - allocated(a, null)));
		out.append(record(DG_SUMMARY, summary));
		for (Map<String, String> g : groups) {
			out.append(record(DISKGROUP, g));
			if (!support) continue;
			int column = 0;
			for (Map<String, String> d : members(a, g)) {
				long cap = num(d.get("Capacity"));
				Map<String, String> e = new LinkedHashMap<>();
				e.put("Extent", d.get("Name"));
				e.put("lowBlock", "0");
				e.put("highBlock", String.valueOf(cap * 2 - 1));
				e.put("state", d.get("State"));
				e.put("ColumnNumber", String.valueOf(column));
				e.put("size", String.valueOf(cap));
				e.put("DiskInfoID", d.getOrDefault("ID", String.valueOf(column + 1)));
				e.put("raid6Position", String.valueOf(column++));
				e.put("diskInfoPhysicalSize", String.valueOf(cap));
				out.append(record(DG_EXTENT, e));
			}
		}
		return out.toString();
	}

	private static String volumes(JsonObject a, boolean support) {
		StringBuilder out = new StringBuilder();
		Map<String, Long> used = new LinkedHashMap<>();
		String realm = str(a.getAsJsonObject("realm"), "Realm");
		int n = 0;
		for (JsonElement ve : a.getAsJsonArray("volumes")) {
			JsonObject v = ve.getAsJsonObject();
			Map<String, String> row = fields(v);
			n++;
			row.putIfAbsent("VolumeID", String.valueOf(n));
			row.put("Realm", realm);
			row.put("Alerts", String.valueOf(alertsOn(a, row.get("Name"))));
			row.putIfAbsent("ScsiDeviceIdentifier", String.format("naa.6%015x%016x", str(a, "serial").hashCode() & 0xffffffffL, (long) n));
			boolean open = false;
			for (JsonElement t : array(v, "targets")) {
				for (JsonElement ie : array(t.getAsJsonObject(), "initiators")) {
					open |= num(str(ie.getAsJsonObject(), "SessionCounter")) > 0;
				}
			}
			row.put("anySessionOpen", open ? "Yes" : "No");
			List<String> dgs = new ArrayList<>();
			for (JsonElement g : array(v, "diskgroups")) dgs.add(g.getAsString());
			row.putIfAbsent("Policy", dgs.isEmpty() ? "--" : String.valueOf(groupNamed(a, dgs.get(0)).get("Policy")));
			out.append(record(VOLUME, row));
			if (!support) continue;
			// the volume is spread evenly over its disk groups, after the volumes placed before it
			long share = dgs.isEmpty() ? 0 : num(row.get("TotalSize")) / dgs.size();
			int column = 0;
			for (String dgName : dgs) {
				Map<String, String> g = groupNamed(a, dgName);
				long low = used.getOrDefault(dgName, 0L);
				used.put(dgName, low + share);
				Map<String, String> e = new LinkedHashMap<>();
				e.put("Extent", dgName);
				e.put("lowBlock", String.valueOf(low * 2));
				e.put("highBlock", String.valueOf((low + share) * 2 - 1));
				e.put("state", g.get("state"));
				e.put("ColumnNumber", String.valueOf(column++));
				e.put("size", String.valueOf(share));
				out.append(record(VOL_EXTENT, e));
				List<Map<String, String>> disks = members(a, g);
				for (Map<String, String> d : disks) {
					long part = share / disks.size();
					Map<String, String> de = new LinkedHashMap<>();
					de.put("DiskExtent", d.get("Name"));
					de.put("lowBlock", String.valueOf(low / disks.size() * 2));
					de.put("highBlock", String.valueOf((low / disks.size() + part) * 2 - 1));
					de.put("size", String.valueOf(part));
					de.put("ID", d.get("ID"));
					de.put("State", d.get("State"));
					out.append(record(VOL_DISK, de));
				}
			}
			for (JsonElement te : array(v, "targets")) {
				JsonObject t = te.getAsJsonObject();
				out.append(record(TARGET, fields(t)));
				int lun = 0;
				for (JsonElement ie : array(t, "initiators")) {
					Map<String, String> link = fields(ie.getAsJsonObject());
					Map<String, String> init = initiatorNamed(a, link.get("InitiatorName"));
					link.put("AliasName", init.getOrDefault("Alias", "--"));
					link.put("Authentication", init.getOrDefault("Authentication", "None"));
					link.put("lun", String.valueOf(lun++));
					link.put("state", num(link.get("SessionCounter")) > 0 ? "LoggedIn" : "LoggedOut");
					out.append(record(VOL_INITIATOR, link));
				}
			}
		}
		return out.toString();
	}

	private static String initiators(JsonObject a) {
		StringBuilder out = new StringBuilder();
		for (Map<String, String> init : list(a, "initiators")) {
			out.append(record(INITIATOR, init));
			for (JsonElement ve : a.getAsJsonArray("volumes")) {
				for (JsonElement te : array(ve.getAsJsonObject(), "targets")) {
					for (JsonElement ie : array(te.getAsJsonObject(), "initiators")) {
						Map<String, String> link = fields(ie.getAsJsonObject());
						if (!init.get("Name").equals(link.get("InitiatorName"))) continue;
						long sessions = num(link.get("SessionCounter"));
						Map<String, String> row = new LinkedHashMap<>();
						row.put("Volume", str(ve.getAsJsonObject(), "Name"));
						row.put("Access", link.getOrDefault("AccessRights", "ReadWrite"));
						row.put("SessionState", sessions > 0 ? "Open" : "Closed");
						row.put("SessionCounter", String.valueOf(sessions));
						out.append(record(INIT_VOLUME, row));
					}
				}
			}
		}
		return out.toString();
	}

	private static List<Map<String, String>> alerts(JsonObject a) {
		List<Map<String, String>> rows = list(a, "alerts");
		for (Map<String, String> r : rows) {
			r.put("SetAt", clock(Date.from(Instant.parse(r.get("SetAt"))), realmZone(a)));
		}
		return rows;
	}

	private static String realm(JsonObject a) {
		Map<String, String> r = fields(a.getAsJsonObject("realm"));
		List<Map<String, String>> disks = list(a, "disks");
		long total = 0;
		int spares = 0;
		List<String> enclosures = new ArrayList<>();
		for (Map<String, String> d : disks) {
			total += num(d.get("Capacity"));
			if (groupOf(a, d.get("Name")) == null) spares++;
			if (!enclosures.contains(d.get("Enclosure"))) enclosures.add(d.get("Enclosure"));
		}
		long inUse = allocated(a, null);
		r.put("Alerts", String.valueOf(list(a, "alerts").size()));
		r.put("Controllers", String.valueOf(list(a, "software").size()));
		r.put("Enclosures", String.valueOf(enclosures.size()));
		r.put("Disks", String.valueOf(disks.size()));
		r.put("Volumes", String.valueOf(a.getAsJsonArray("volumes").size()));
		r.put("Initiators", String.valueOf(list(a, "initiators").size()));
		r.put("TotalDiskSpace", String.valueOf(total));
		long usable = 0;
		for (Map<String, String> g : groups(a)) usable += num(g.get("DgUsableSize"));
		r.put("AllocatedAvailable", String.valueOf(usable - inUse));
		r.put("AllocatedInUse", String.valueOf(inUse));
		r.put("FreeDiskSpace", String.valueOf(usable - inUse));
		r.put("AvailableSpareDisks", String.valueOf(spares));
		r.put("AvailableDisks", String.valueOf(spares));
		r.put("ConnectedCLIUsers", String.valueOf(cliUsers.get()));
		r.put("realmIdentifier", str(a, "serial"));
		r.put("SystemTime", clock(new Date(), realmZone(a)));
		StringBuilder out = new StringBuilder(record(REALM, r));
		for (Map<String, String> init : list(a, "initiators")) {
			Map<String, String> row = new LinkedHashMap<>();
			row.put("InitiatorName", init.get("Name"));
			row.put("InitiatorAlias", init.get("Alias"));
			row.put("Authentication", init.get("Authentication"));
			out.append(record(REALM_INITIATOR, row));
		}
		return out.toString();
	}

	// ---- derived data ----

	/** Disk groups with their member count and sizes worked out from their disks and policy. */
	private static List<Map<String, String>> groups(JsonObject a) {
		List<Map<String, String>> rows = new ArrayList<>();
		int n = 0;
		for (JsonElement ge : a.getAsJsonArray("diskgroups")) {
			Map<String, String> g = fields(ge.getAsJsonObject());
			g.putIfAbsent("DiskGroupID", String.valueOf(++n));
			List<Map<String, String>> members = members(a, g);
			long physical = 0;
			for (Map<String, String> d : members) physical += num(d.get("Capacity"));
			int k = members.size();
			String policy = g.getOrDefault("Policy", "");
			long usable = policy.equals("RAID6") ? physical * Math.max(k - 2, 0) / Math.max(k, 1)
					: policy.equals("RAID5") ? physical * Math.max(k - 1, 0) / Math.max(k, 1)
					: policy.startsWith("RAID1") ? physical / 2 : physical;
			g.put("NumDisks", String.valueOf(k));
			g.put("DgPhysicalSize", String.valueOf(physical));
			g.put("DgUsableSize", String.valueOf(usable));
			g.put("TotalSize", String.valueOf(usable));
			g.put("Alerts", String.valueOf(alertsOn(a, g.get("Name"))));
			if (policy.equals("RAID6")) g.put("NumberOfRaid6Elements", String.valueOf(k));
			rows.add(g);
		}
		return rows;
	}

	private static Map<String, String> groupNamed(JsonObject a, String name) {
		for (Map<String, String> g : groups(a)) if (g.get("Name").equals(name)) return g;
		throw new IllegalArgumentException("no disk group " + name);
	}

	private static Map<String, String> groupOf(JsonObject a, String disk) {
		for (JsonElement ge : a.getAsJsonArray("diskgroups")) {
			for (JsonElement d : array(ge.getAsJsonObject(), "disks")) {
				if (d.getAsString().equals(disk)) return fields(ge.getAsJsonObject());
			}
		}
		return null;
	}

	private static List<Map<String, String>> members(JsonObject a, Map<String, String> group) {
		List<Map<String, String>> out = new ArrayList<>();
		int n = 0;
		for (Map<String, String> d : list(a, "disks")) {
			n++;
			d.putIfAbsent("ID", String.valueOf(n));
			Map<String, String> g = groupOf(a, d.get("Name"));
			if (g != null && g.get("Name").equals(group.get("Name"))) out.add(d);
		}
		return out;
	}

	private static Map<String, String> initiatorNamed(JsonObject a, String name) {
		for (Map<String, String> i : list(a, "initiators")) if (i.get("Name").equals(name)) return i;
		return new LinkedHashMap<>();
	}

	/** Space given to volumes, on one disk group or (null) on all. */
	private static long allocated(JsonObject a, String group) {
		long sum = 0;
		for (JsonElement ve : a.getAsJsonArray("volumes")) {
			JsonArray dgs = array(ve.getAsJsonObject(), "diskgroups");
			for (JsonElement g : dgs) {
				if (group == null || g.getAsString().equals(group)) sum += num(str(ve.getAsJsonObject(), "TotalSize")) / dgs.size();
			}
		}
		return sum;
	}

	private static int alertsOn(JsonObject a, String source) {
		int n = 0;
		for (Map<String, String> al : list(a, "alerts")) if (source.equals(al.get("SourceName"))) n++;
		return n;
	}

	private static TimeZone realmZone(JsonObject a) {
		return TimeZone.getTimeZone(fields(a.getAsJsonObject("realm")).getOrDefault("RealmTimeZone", "UTC"));
	}

	/** The appliance's clock format, e.g. "Tue, 14 May 2024 09:30:00 UTC". */
	private static String clock(Date date, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.US);
		f.setTimeZone(zone);
		return f.format(date);
	}

	// ---- text ----

	private static String table(String columns, List<Map<String, String>> rows) {
		StringBuilder out = new StringBuilder();
		for (Map<String, String> row : rows) out.append(record(columns, row));
		return out.toString();
	}

	/** A record as the CLI prints it: a line of column names, a line of values, a blank line. */
	private static String record(String columns, Map<String, String> values) {
		StringBuilder head = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (String col : columns.split(" ")) {
			String[] nameDefault = col.split("=", 2);
			String v = values.get(nameDefault[0]);
			if (v == null || v.isEmpty()) v = nameDefault.length > 1 ? nameDefault[1] : "--";
			v = encode(v);
			int width = Math.max(nameDefault[0].length(), v.length()) + 2;
			head.append(String.format("%-" + width + "s", nameDefault[0]));
			vals.append(String.format("%-" + width + "s", v));
		}
		return head.toString().trim() + "\r\n" + vals.toString().trim() + "\r\n\r\n";
	}

	/** The appliance's escapes, so that every value is one word. */
	static String encode(String s) {
		return s.replace("\\", "\\\\").replace(":", "\\,").replace(";", "\\+").replace("=", "\\-")
				.replace(" ", "\\S").replace("\t", "\\t").replace("\n", "\\n");
	}

	// ---- data file access ----

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	/** The plain fields of an object (nested lists left out), in the file's order. */
	private static Map<String, String> fields(JsonObject o) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
		}
		return m;
	}

	private static List<Map<String, String>> list(JsonObject a, String key) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (JsonElement e : array(a, key)) rows.add(fields(e.getAsJsonObject()));
		return rows;
	}

	// ---- the shell ----

	/** The appliance's shell: a banner and the prompt, then each line echoed, answered and prompted. */
	static class Shell implements Command, Runnable {
		private final JsonObject appliance;
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		Shell(JsonObject appliance) {
			this.appliance = appliance;
		}

		@Override public void setInputStream(InputStream in) { this.in = in; }
		@Override public void setOutputStream(OutputStream out) { this.out = out; }
		@Override public void setErrorStream(OutputStream err) { }
		@Override public void setExitCallback(ExitCallback callback) { this.exit = callback; }
		@Override public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
		@Override public void destroy(ChannelSession channel) { }

		@Override
		public void run() {
			cliUsers.incrementAndGet();
			String realm = str(appliance.getAsJsonObject("realm"), "Realm");
			String prompt = realm + "> ";
			try {
				write("StorStac " + str(appliance.getAsJsonObject("realm"), "Model") + " (" + str(appliance, "serial") + ")\r\n" + prompt);
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = lines.readLine()) != null) {
					line = line.replace("\r", "");
					if (line.trim().equals("exit")) break;
					String reply;
					try {
						reply = line.trim().isEmpty() ? "" : answer(appliance, line);
					} catch (RuntimeException e) {
						reply = "Error: " + e.getMessage() + "\r\n";
					}
					write(line + "\r\n" + reply + prompt);
				}
			} catch (Exception e) {
				// connection closed
			} finally {
				cliUsers.decrementAndGet();
			}
			exit.onExit(0);
		}

		private void write(String text) throws Exception {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}
}
