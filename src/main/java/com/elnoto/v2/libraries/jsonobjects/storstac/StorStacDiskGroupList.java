/*
 * Wraps the appliance's disk groups in one list that stays null until assigned.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * The disk groups of a StorStac appliance.
 */
@SuppressWarnings("PublicField")
public class StorStacDiskGroupList {
	public List<StorStacDiskGroup> DiskGroups;
}
