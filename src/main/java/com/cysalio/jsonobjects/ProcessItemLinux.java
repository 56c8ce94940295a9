package com.cysalio.jsonobjects;

/**
 * One process row; the percentages are Doubles and may be null.
 */
public class ProcessItemLinux {

    public Integer PID;
    public Double ProcessorUsagePercent;
    public Double MemoryUsagePercent;
    public String ProcessName;

}
