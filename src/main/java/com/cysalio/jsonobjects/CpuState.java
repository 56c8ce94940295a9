package com.cysalio.jsonobjects;

/**
 * Plain holder of CPU counters; every field is nullable and boxed.
 */
@SuppressWarnings("PublicField")
public class CpuState {

    public Long Idle;
    public Long Nice;
    public Long Irq;
    public Long SoftIrq;
    public Long User;
    public Long Wait;
    public Long Stolen;
    public Long System;
    public Long Total;

    public Double UsagePercent;

}
