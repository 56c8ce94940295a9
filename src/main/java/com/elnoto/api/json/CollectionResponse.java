/*
 * Collection answer whose noData flag always matches whether collectionData is set.
 */
package com.elnoto.api.json;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

/**
 * Answer holding the most recent collection, or noData when none is stored yet.
 */
public class CollectionResponse extends JsonResponse {

	private RecordingAgentV2 collectionData;
	private boolean noData;

	public void addCollectionData(RecordingAgentV2 collectionData) {
		this.collectionData = collectionData;
		// A null collection is handled like setNoData, so the flag and the data cannot disagree.
		this.noData = collectionData == null;
	}

	public void setNoData() {
		this.collectionData = null;
		this.noData = true;
	}
}
