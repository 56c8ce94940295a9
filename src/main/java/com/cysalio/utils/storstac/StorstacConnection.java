/*
 * Sends login and command requests over a TLS socket as semicolon-separated key:0=value records
 * and parses each reply into a StorstacReply. The constructor builds the socket factory. login
 * stores the credentials, makes a client key, opens the socket through connect and sends the login
 * record. send_command reuses the username and client key in every request, so login must succeed
 * first. Each request passes through send_command_raw, which checks the socket and session, writes
 * through the UTF-8 buffered writer, and reads the reply with get_response.
 */
package com.cysalio.utils.storstac;

import com.elnoto.libraries.security.EncryptionService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class StorstacConnection {

	private static Logger log = Logger.getLogger(StorstacConnection.class.getName());

	private int port;
	private String host;
	private SSLSocketFactory factory;
	private SSLSocket socket;
	private OutputStream out;
	private InputStream in;
	private String username;
	private String password;
	/**
	 * Set on each login and sent as guiKey both in the login record and in every later command.
	 */
	private String client_key;
	private String LOGIN;
	private static final int BUFSIZE = 1024;
	private SSLContext ssl_context;
	private OutputStreamWriter outs;
	private BufferedWriter bout;
	/**
	 * Shared by all reads on this connection, with at most 1024 bytes read per call.
	 */
	private byte[] readBuf = new byte[BUFSIZE];

	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		@Override
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs,
				String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs,
				String authType) {
		}
	} };

	public StorstacConnection(String host, int port) throws NoSuchAlgorithmException, KeyManagementException {
		this.port = port;
		this.host = host;

		// Relax JSSE settings for the controller's legacy TLS stack
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
		System.setProperty("sse.enableSNIExtension", "false");
		System.setProperty("jsse.enableCBCProtection", "false");

		ssl_context = SSLContext.getInstance("TLSv1");
		ssl_context.init(null, trustAllCerts, SecureRandom
				.getInstance(EncryptionService.PRNG_ALGORITHM));

		// connect creates sockets from this factory, and each login makes a new one.
		factory = ssl_context.getSocketFactory();
	}

	public void connect() throws UnknownHostException, IOException {
		// The socket is created unconnected so that parameters and protocols are set before the
		// connection and handshake.
		socket = (SSLSocket) factory.createSocket();

		String[] ciphers = new String[] {
				"SSL_DH_anon_WITH_RC4_128_MD5",
				"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
				"SSL_RSA_WITH_RC4_128_MD5",
				"SSL_RSA_WITH_RC4_128_SHA",
		};

		String[] protocols = new String[] { "TLSv1" };

		SSLParameters ssl_params = socket.getSSLParameters();
		ssl_params.setWantClientAuth(false);
		ssl_params.setCipherSuites(ciphers);
		socket.setSSLParameters(ssl_params);
		socket.setUseClientMode(true);
		socket.setEnabledProtocols(protocols);
		socket.setKeepAlive(true);

		socket.connect(new InetSocketAddress(host, port));
		// Turns off Nagle batching so that each flushed command is sent at once.
		socket.setTcpNoDelay(true);

		// Handshaking here makes TLS failures surface in connect rather than on the first write.
		socket.startHandshake();

		// Commands are written as UTF-8 through a Writer
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// Replies, unlike commands, are decoded in get_response with the platform default charset.
		outs = new OutputStreamWriter(out,Charset.forName("UTF8"));
		bout = new BufferedWriter(outs);
	}

	/**
	 * Each call opens a new socket through connect before sending the login record.
	 */
	public StorstacReply login(String username, String password)
			throws StorstacException, UnknownHostException, IOException {
		StorstacReply response;

		// this must be a character string unique to this connection
		client_key = new Long(System.currentTimeMillis()).toString();

		this.username = username;
		this.password = password;

		this.connect();

		// Fields are key:0=value pairs ended by ';' and framed by the __object start and end
		// markers. encode_string escapes the password so its ';', '=' or spaces stay inside one
		// field.
		LOGIN = ("__object:0=start;__objectType:0=CommandRequest;__objectName:0=xxxx;__actionName:0=login;__userName:0="
				+ this.username
				+ ";__password:0="
				+ StorstacReply.encode_string(this.password)
				+ ";__requestInitiator:0=User;"
				+ "StorControlVersion:0=2.4.0;"
				+ "guiKey:0=" + client_key + ";" + "__object:0=end;");

		response = send_command_raw(LOGIN);

		// A missing reply, or a reply whose top-level __objectType isn't CommandReply, counts as a
		// failed login.
		if (response == null || !response.name.equals("CommandReply")) {
			throw new StorstacException("Could not log in");
		}

		// StorstacReply sets success from cmdStatus. On failure, the reply's cmdErrorMsg text is
		// put in the exception.
		if (!response.success) {
			throw new StorstacException("Login failed:"
					+ response.hash_data.get("cmdErrorMsg").string_data);
		}

		return response;
	}

	/**
	 * Checks run in order: missing socket, unconnected, output shut down, invalid session. The
	 * first that fails throws before anything is written.
	 */
	private StorstacReply send_command_raw(String s) throws StorstacException,
			IOException {
		StorstacReply rval = null;
		String ssl_proto;

		if (socket == null)
			throw new StorstacException("Socket not connected");

		if (!socket.isConnected())
			throw new IOException("Socket not connected");

		if (socket.isOutputShutdown())
			throw new IOException("Socket output is shut down");

		SSLSession ssls = socket.getSession();
		if (!ssls.isValid())
			throw new IOException("Session is no longer valid");

		ssl_proto = ssls.getProtocol();
		if (ssl_proto.equals("SSL_NULL_WITH_NULL_NULL")) {
			throw new IOException("Invalid session object");
		}
		
		bout.write(s);
		// Without the flush, the BufferedWriter could keep the record, and the read below would
		// block waiting for a reply to a command that was never sent.
		bout.flush();
		
		rval = get_response();

		return rval;
	}

	/**
	 * Reads chunks and appends them until the collected text ends with </Gx>. If the stream ends
	 * first, an IOException is thrown, and whatever text was read is dropped.
	 */
	private StorstacReply get_response() throws IOException, StorstacException {
		StringBuffer strbuf = new StringBuffer();
		int bytesRecvd = 0;
		String tmpstr;

		// Read until the reply terminator has been received
		do {
			for (int i = 0; i < readBuf.length; i++)
				readBuf[i] = 0;

			bytesRecvd = in.read(readBuf);
			if (bytesRecvd == -1)
				throw new IOException("Unexpected socket close");

			// Each chunk is decoded on its own with the default charset, using only the bytes
			// actually received.
			tmpstr = new String(readBuf, 0, bytesRecvd);
			strbuf.append(tmpstr);
		} while (!strbuf.toString().endsWith("</Gx>"));

		tmpstr = strbuf.toString();

		if (tmpstr == "")
			throw new StorstacException("No reply received (bad credentials?)");

		return new StorstacReply(tmpstr);
	}

	/**
	 * Expects "object action key=value ..." split on single spaces. For example, "disk display
	 * show=all" gives objectName disk, actionName display and the field show:0=all;. Fewer than
	 * two words, or any later word without '=', throws StorstacException.
	 */
	public StorstacReply send_command(String cmd) throws StorstacException,
			IOException {
		String[] cmd_ary = cmd.split(" ");
		String cmd_args = "";

		if (cmd_ary.length < 2) {
			throw new StorstacException("Invalid command '" + cmd + "'");
		}

		if (cmd_ary.length > 2) {
			for (int i = 2; i < cmd_ary.length; i++) {
				// Only the text between the first and second '=' is sent, so "a=b=c" sends b. A
				// doubled space yields an empty word, which fails this check.
				String[] keyval = cmd_ary[i].split("=");

				if (keyval.length < 2) {
					throw new StorstacException("Invalid command: " + cmd);
				}

				// The value is escaped with encode_string; the key is sent as is.
				cmd_args += keyval[0] + ":0="
						+ StorstacObject.encode_string(keyval[1]);

				cmd_args += ";";
			}
		}

		String req_str = "__object:0=start;__objectType:0=CommandRequest;__objectName:0="
				+ cmd_ary[0]
				+ ";__actionName:0="
				+ cmd_ary[1]
				+ ";"
				+ cmd_args
				+ "__userName:0="
				+ username
				+ ";"
				+ "__requestInitiator:0=User;"
				+ "guiKey:0="
				+ client_key
				+ ";"
				+ "StorControlVersion:0=2.4.0;"
				+ "__object:0=end;";

		return send_command_raw(req_str);
	}

	/**
	 * Close errors are ignored. The socket is set to null so that a later send_command fails with
	 * "Socket not connected" until login reconnects.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			socket = null;
		}
		return;
	}

	/**
	 * Sample session: log in, run two display commands, log each reply, then close.
	 */
	public static void main(String[] args) {

		try {
			StorstacConnection c = new StorstacConnection("10.120.114.114", 5559);

			StorstacReply r = c.login("admin", "changeme");
			
			log.debug(r.toString());
			
			r = c.send_command("disk display show=all");
			log.debug(r.toString());
						
			r = c.send_command("realm display show=all");
			log.debug(r.toString());
			
			c.close();
		} catch (Exception e) {
			System.err.println(e.toString());
			log.error("", e);
		}

	}

}
