package com.elnoto.v2.libraries.jsonobjects;

/**
 * One routing entry. Addresses and Mask are kept as strings.
 */
@SuppressWarnings("PublicField")
public class NetRoute {

    public String Destination;
    public String Gateway;
    public String Mask;
    public Long Flags;
    public Long RefCount;
    public Long Use;
    public Long Metric;
    public Long MTU;
    public Long Window;
    public Long Irtt;
    public String IfName;

}
