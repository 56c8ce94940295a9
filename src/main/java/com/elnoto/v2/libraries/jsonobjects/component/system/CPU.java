/*
 * Records one processor's maker, model, description, clock frequency, cache size, and core and
 * thread counts; only the model and cache size have getters.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A processor of the host. Frequency is in Hz and cache size in bytes.
 */
public class CPU extends Component {

	private String manufacturer;
	private String model;
	private String description;
	/**
	 * Long because clock rates in Hz exceed the int limit: 3.2 GHz is 3200000000, above
	 * 2147483647.
	 */
	private Long frequency;
	private Long cacheSize;
	/**
	 * Cores and threads are counted separately, so a 4-core CPU with two threads per core reports
	 * 4 and 8.
	 */
	private Integer coreCount;
	private Integer threadCount;

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFrequency(Long frequency) {
		this.frequency = frequency;
	}

	public Long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(Long cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void setCoreCount(Integer coreCount) {
		this.coreCount = coreCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
}
