/*
 * Starts an SSH server on a loopback port picked by the system, whose shell mimics the appliance,
 * and drives CLI against it. Constructing CLI connects and logs in, keeping the session in a
 * field. CLI.sendCommand sends one command line and returns the text from its echo up to, but not
 * including, the next prompt. A failed login still leaves a session object that is not connected,
 * and sendCommand then gives empty text.
 */
package cysalio.jcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CLI against an SSH server on 127.0.0.1 whose shell behaves like the appliance's over a
 * terminal: a banner and a prompt at login, then each command line echoed, its output and the
 * prompt again.
 */
public class CLITest {

	/**
	 * Printed after the banner and after every reply; each expected reply ends just before it.
	 */
	private static final String PROMPT = "storstac> ";

	private SshServer sshd;

	@Before
	public void startServer() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which newCli reads back from the bound address.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only admin with pw can log in, so the wrong-password test gets a refused login.
		sshd.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "pw".equals(password));
		// Each shell channel gets its own ApplianceShell.
		sshd.setShellFactory(channel -> new ApplianceShell());
		sshd.start();
	}

	@After
	public void stopServer() throws Exception {
		sshd.stop(true);
	}

	@Test
	public void repliesRunFromTheEchoedCommandToThePrompt() throws Exception {
		CLI cli = newCli("admin", "pw");
		assertTrue(cli.session.isConnected());

		// The reply begins with the echoed command and stops before the prompt, so neither the
		// banner nor the prompt appears in it.
		assertEquals("disk display show=all\r\nName ID\r\ndisk1 7\r\n", CLI.sendCommand(cli, "disk display show=all"));
		assertEquals("software display show=all\r\nController CurrentSW\r\nA 4.2\r\n", CLI.sendCommand(cli, "software display show=all"));

		cli.session.disconnect();
		assertFalse(cli.session.isConnected());
	}

	@Test
	public void failedLoginLeavesASessionNotConnected() {
		CLI cli = newCli("admin", "wrong");
		assertNotNull(cli.session);
		assertFalse(cli.session.isConnected());
		// With no connected session, sendCommand gives empty text instead of throwing.
		assertEquals("", CLI.sendCommand(cli, "disk display show=all"));
	}

	private CLI newCli(String user, String password) {
		// The server was started on port 0, so the real port is read from the first bound address.
		int port = ((InetSocketAddress) sshd.getBoundAddresses().iterator().next()).getPort();
		return new CLI("127.0.0.1", port, user, password, "");
	}

	/** Echoes each line the way a terminal does, answers two commands, then shows the prompt. */
	private static class ApplianceShell implements Command, Runnable {
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		@Override
		public void setInputStream(InputStream in) { this.in = in; }
		@Override
		public void setOutputStream(OutputStream out) { this.out = out; }
		@Override
		public void setErrorStream(OutputStream err) { }
		@Override
		public void setExitCallback(ExitCallback callback) { this.exit = callback; }
		/**
		 * The shell runs on its own thread so that start returns at once.
		 */
		@Override
		public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
		@Override
		public void destroy(ChannelSession channel) { }

		@Override
		public void run() {
			try {
				// The banner and the first prompt come before any command, so CLI has to get past
				// them to reach the first reply.
				write("Welcome to StorStac\r\n" + PROMPT);
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = lines.readLine()) != null) {
					// Unknown commands produce no output, only the echo and the prompt.
					String output = line.equals("disk display show=all") ? "Name ID\r\ndisk1 7\r\n"
							: line.equals("software display show=all") ? "Controller CurrentSW\r\nA 4.2\r\n" : "";
					// The echo is flushed before the output, so CLI sees the command line first.
					write(line + "\r\n");
					// The pause splits the echo and the output into separate writes, so CLI must
					// keep reading until the prompt rather than stop at the first chunk.
					Thread.sleep(200);
					write(output + PROMPT);
				}
			} catch (Exception e) {
				// connection closed
			}
			// Reports an exit once the input ends or fails, so the channel can close.
			exit.onExit(0);
		}

		private void write(String text) throws Exception {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}
}
