/*
 * Holds one CPU reading in public boxed fields that callers assign directly; any counter or
 * percentage left unassigned stays null.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * CPU counters as Sigar reports them, the usage in percent (null when it could not be measured)
 * and the time of the reading.
 */
public class CpuState {

	public Long idle;
	public Long irq;
	public Long softIrq;
	public Long nice;
	public Long stolen;
	public Long system;
	public Long total;
	public Long user;
	public Long wait;

	public Double usagePercent;

	public String timestamp;
}
