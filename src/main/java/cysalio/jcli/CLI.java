/*
 * Wraps one SSH shell session with password login: the constructor connects, opens the shell and
 * settles the prompt, and sendCommand writes a line and collects the output through read. read
 * polls the channel's input stream. Every reply, the login banner included, ends at the prompt,
 * after a quiet period, when the channel closes, or after 60 seconds.
 */
package cysalio.jcli;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * The command line of a StorStac appliance, over an interactive SSH shell (port 22, password
 * login). A reply to a command is all the shell sends after the command is written, up to the
 * next prompt: its first line is the command as the shell echoes it, then the command's output.
 * The prompt is the last line the shell sends after login, unless one is given.
 */
public class CLI {

	private static Logger log = Logger.getLogger(CLI.class.getName());

	private static final int SSH_PORT = 22;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	/** A reply with no prompt known ends once the shell has sent nothing for this long. */
	private static final long QUIET_MS = 1500;
	/** The longest wait for one reply. */
	private static final long REPLY_TIMEOUT_MS = 60000;

	/** The SSH session; never null, and not connected when the login or the shell failed. */
	public Session session;

	private ChannelShell channel;
	private InputStream fromShell;
	private OutputStream toShell;
	private String prompt;

	/**
	 * Logs in and opens the shell. Failures are logged and leave {@link #session} not connected.
	 * @param prompt the shell's prompt, or empty to take it from the shell after login
	 */
	public CLI(String host, String user, String password, String prompt) {
		this(host, SSH_PORT, user, password, prompt);
	}

	CLI(String host, int port, String user, String password, String prompt) {
		try {
			session = new JSch().getSession(user, host, port);
		} catch (JSchException e) {
			// Only this failure escapes the constructor; later ones are logged and leave the
			// object unusable.
			throw new IllegalArgumentException("Cannot open an SSH session to " + host, e);
		}
		session.setPassword(password.getBytes(StandardCharsets.UTF_8));
		// appliances are not in any known_hosts file
		session.setConfig("StrictHostKeyChecking", "no");
		try {
			session.connect(CONNECT_TIMEOUT_MS);
			channel = (ChannelShell) session.openChannel("shell");
			// The streams are taken before the channel connects, so output sent right after
			// connecting is not missed.
			fromShell = channel.getInputStream();
			toShell = channel.getOutputStream();
			channel.connect(CONNECT_TIMEOUT_MS);

			// With a known prompt the banner read ends at that prompt; without one, read waits
			// until the shell has been quiet for 1.5 seconds.
			String banner = read(prompt == null || prompt.isEmpty() ? null : prompt);
			if (prompt == null || prompt.isEmpty()) {
				// The prompt becomes the text after the last newline, with carriage returns
				// removed, so a banner "Welcome\r\nadmin> " gives "admin> ". A banner that ends in
				// a newline, or an empty banner, gives "" and so no prompt.
				prompt = banner.substring(banner.lastIndexOf('\n') + 1).replace("\r", "");
			}
			// With a null prompt, every later reply ends on a quiet period instead.
			this.prompt = prompt.isEmpty() ? null : prompt;
		} catch (JSchException | IOException e) {
			log.error("Could not open a StorStac CLI on " + host + " as " + user, e);
			session.disconnect();
		}
	}

	/**
	 * Runs a command in the shell of the given CLI.
	 * @return the reply (the echoed command line first), without the prompt; what came before a
	 *         failure, or "" if the shell is not open
	 */
	public static String sendCommand(CLI cli, String command) {
		if (cli.channel == null || !cli.channel.isConnected()) {
			log.error("StorStac CLI is not connected; not sent: " + command);
			return "";
		}
		try {
			cli.toShell.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			cli.toShell.flush();
			String reply = cli.read(cli.prompt);
			// A reply cut off by the time limit or a closed channel lacks the prompt and is
			// returned whole.
			if (cli.prompt != null && reply.endsWith(cli.prompt)) {
				reply = reply.substring(0, reply.length() - cli.prompt.length());
			}
			return reply;
		} catch (IOException e) {
			log.error("StorStac command failed: " + command, e);
			return "";
		}
	}

	/**
	 * Reads what the shell sends until it ends with the prompt (or, with no prompt, until the
	 * shell goes quiet), the shell closes, or the reply time runs out.
	 */
	private String read(String until) throws IOException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long start = System.currentTimeMillis();
		long lastData = start;
		while (true) {
			// Polling available() instead of making a blocking read keeps the loop able to check
			// its time limits, with a 50 ms sleep between polls.
			while (fromShell.available() > 0) {
				int n = fromShell.read(buffer);
				if (n < 0) {
					break;
				}
				received.write(buffer, 0, n);
				lastData = System.currentTimeMillis();
			}
			long now = System.currentTimeMillis();
			// The whole buffer is decoded on every pass, so a prompt that arrives split across two
			// chunks is still seen.
			if (until != null && received.toString(StandardCharsets.UTF_8.name()).endsWith(until)) {
				break;
			}
			// lastData starts at the call time, so a shell that sends nothing ends the read with
			// "" after 1.5 seconds.
			if (until == null && now - lastData >= QUIET_MS) {
				break;
			}
			if (channel.isClosed()) {
				break;
			}
			if (now - start >= REPLY_TIMEOUT_MS) {
				log.warn("StorStac CLI: no prompt after " + REPLY_TIMEOUT_MS + " ms");
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the IOException then makes sendCommand return ""
				// and makes the constructor disconnect.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while reading the StorStac CLI", e);
			}
		}
		return received.toString(StandardCharsets.UTF_8.name());
	}
}
