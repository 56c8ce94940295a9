package com.elnoto.v2.libraries.jsonobjects;

/**
 * Field names mix case: time is lowercase, the others are capitalised.
 */
@SuppressWarnings("PublicField")
public class User {
    public Long time;
    public String User;
    public String Host;
    public String Device;
}
