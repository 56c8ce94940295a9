/*
 * Mutable bean that holds one sampled connection. Both constructors store the values exactly as
 * given or leave the defaults, and no method checks or derives a value. Ports are ints, while the
 * process id and the byte counts are longs.
 */
package com.cysalio.utils.objects;

/**
 * One network connection seen while sampling traffic: protocol, owning process, both ends and
 * the bytes sent and received.
 */
public class UdpNetMonObject {

	/**
	 * The protocols a connection line may carry.
	 */
	public enum Protocol {
		/**
		 * Only the names are listed here; the class's own protocol field is a String, and no code
		 * in this class converts between the two.
		 */
		TCP, UDP
	}

	/**
	 * Protocol name as free text, e.g. TCP; it is null after the no-argument constructor.
	 */
	private String tcpOrUdp;
	private long pid;
	private String localIP;
	private int localPort;
	private String remoteIP;
	private int remotePort;
	/**
	 * Byte counts are stored as the caller gives them; their sign and totals are not checked.
	 */
	private long sentBytes;
	private long recievedBytes;

	public UdpNetMonObject() {
	}

	public UdpNetMonObject(String tcpOrUdp, long pid, String localIP, int localPort, String remoteIP, int remotePort,
			long sentBytes, long recievedBytes) {
		this.tcpOrUdp = tcpOrUdp;
		this.pid = pid;
		this.localIP = localIP;
		this.localPort = localPort;
		this.remoteIP = remoteIP;
		this.remotePort = remotePort;
		this.sentBytes = sentBytes;
		this.recievedBytes = recievedBytes;
	}

	public String getTcpOrUdp() {
		return tcpOrUdp;
	}

	public void setTcpOrUdp(String tcpOrUdp) {
		this.tcpOrUdp = tcpOrUdp;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public long getSentBytes() {
		return sentBytes;
	}

	public void setSentBytes(long sentBytes) {
		this.sentBytes = sentBytes;
	}

	public long getRecievedBytes() {
		return recievedBytes;
	}

	public void setRecievedBytes(long recievedBytes) {
		this.recievedBytes = recievedBytes;
	}
}
