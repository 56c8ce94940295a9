package com.elnoto.v2.libraries.jsonobjects;

/**
 * Free is stored, not derived from Total and Used as it is in Memory.
 */
@SuppressWarnings("PublicField")
public class Swap {

    public Long Total;
    public Long Used;
    public Long Free;
    public Long PageIn;
    public Long PageOut;

}
