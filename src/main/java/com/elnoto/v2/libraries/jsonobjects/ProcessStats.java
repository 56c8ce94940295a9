package com.elnoto.v2.libraries.jsonobjects;

/**
 * Counts by process state. Total is stored, not summed from the others.
 */
@SuppressWarnings("PublicField")
public class ProcessStats {

    public Long Idle;
    public Long Running;
    public Long Sleeping;
    public Long Stopped;
    public Long Threads;
    public Long Total;
    public Long Zombie;

}
