/*
 * Pairs one target name and its state with the initiators connected through it.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * The iSCSI target through which initiators reach a StorStac volume, and those initiators.
 */
@SuppressWarnings("PublicField")
public class StorStacVolumeInitiator {
	public String TargetName;
	public String state;
	public List<StorStacVolumeInitiatorInitiator> Initiators;
}
