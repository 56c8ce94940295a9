/*
 * Data holder for one TCP or UDP stream's sent and received byte counts, process id, local and
 * remote ports and sampling time; the constructor sets every boxed field from a primitive, so none
 * starts out null.
 */
package com.elnoto.libraries.jsonobjects;

/**
 * The traffic of one TCP or UDP stream between the host and a device, counted over a sampling
 * period of msToRun milliseconds.
 */
public class TcpAndUdpStreamData {

	private String tcpOrUdp;
	private Long sentBytes;
	private Long receivedBytes;
	private Long pid;
	private Integer localPort;
	private Integer remotePort;
	private Long msToRun;

	public TcpAndUdpStreamData(String tcpOrUdp, long sentBytes, long receivedBytes, long pid, int localPort, int remotePort, long msToRun) {
		this.tcpOrUdp = tcpOrUdp;
		this.sentBytes = sentBytes;
		this.receivedBytes = receivedBytes;
		this.pid = pid;
		this.localPort = localPort;
		this.remotePort = remotePort;
		this.msToRun = msToRun;
	}
}
