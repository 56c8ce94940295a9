package com.cysalio.jsonobjects;

/**
 * elapsedTime is stored, not computed from startTime and endTime.
 */
@SuppressWarnings("PublicField")
public class VMSStorageStatItem {

    public Long numFiles;
    public Long retention;
    public Long totalSize;
    public Long oldest;
    public Long youngest;
    public Long startTime;
    public Long endTime;
    public Long elapsedTime;


}
