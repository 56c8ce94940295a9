/*
 * Holds one initiator of the storage appliance as public text fields plus its volumes.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.ArrayList;
import java.util.List;

/**
 * One iSCSI initiator known to a StorStac appliance, with the volumes it uses.
 */
@SuppressWarnings("PublicField")
public class StorStacInitiator {
	public String Name;
	public String Alias;
	public String Authentication;
	public String CreationType;
	public String PauseBehavior;
	/**
	 * Starts as an empty list, so it is not null before it is assigned.
	 */
	public List<StorStacInitiatorVolume> volumes = new ArrayList<StorStacInitiatorVolume>();
}
