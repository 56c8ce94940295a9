package com.elnoto.v2.libraries.jsonobjects;

/**
 * Total is a stored field, not computed from User and System.
 */
public class ThreadCpuStats {

    public Long User;
    public Long System;
    public Long Total;

}
