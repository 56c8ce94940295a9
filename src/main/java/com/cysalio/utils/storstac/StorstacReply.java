/*
 * A parsed reply marked OT_RESPONSE. Its success flag is true only when the top-level cmdStatus
 * equals SUCCESS.
 */
package com.cysalio.utils.storstac;

public class StorstacReply extends StorstacObject {
	public boolean success;

	public StorstacReply() {
		super();
	}
	
	public StorstacReply(String s) throws StorstacException {
		super(s);
		value_type = OT_RESPONSE;
		success = hash_data.get("cmdStatus").string_data.equals("SUCCESS");
	}
	
	public static void main(String[] args) {
	}
}
