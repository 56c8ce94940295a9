/*
 * Exposes four maps from a time label to a count or summed size, by creation and by modification
 * time.
 */
package com.elnoto.retentionServices;

import java.util.HashMap;

public interface RetentionService {
	
	public HashMap<String, Double> countCreatXYValues();
	public HashMap<String, Double> sizeCreateXYValues();
	public HashMap<String, Double> countModXYValues();
	public HashMap<String, Double> sizeModXYValues();
}
