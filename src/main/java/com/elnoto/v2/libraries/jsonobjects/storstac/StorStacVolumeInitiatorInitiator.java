package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * lun and SessionCounter are primitive ints, zero when not set.
 */
@SuppressWarnings("PublicField")
public class StorStacVolumeInitiatorInitiator {
    public String InitiatorName;
    public String AliasName;
    public String AccessRights;
    public String Authentication;
    public int lun;
    public String state;
    public int SessionCounter;
    public String Mode;
}
