package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * SessionCounter is a primitive int and reads zero when not set.
 */
@SuppressWarnings({"PublicField"})
public class StorStacInitiatorVolume {
    public String Volume;
    public String Access;
    public String SessionState;
    public int SessionCounter;
}
