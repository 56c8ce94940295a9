package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.libraries.vnnjsonobjects.Histogram;

/**
 * Something that holds retention histograms per storage drive: a camera or one of its streams.
 */
public interface HasHistogram {

	/**
	 * The histogram for the drive that was added by the given VMS class, or null.
	 */
	Histogram getHistogramByDriveLetter(String className, String driveLetter);
}
