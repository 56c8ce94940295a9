package com.elnoto.v2.libraries.jsonobjects;

/**
 * Each limit comes as a Max and Current pair. All are nullable Longs, so an unset limit stays
 * null.
 */
public class ResourceLimits {

    public Long FileSizeMax;

    public Long FileSizeCurrent;

    public Long DataMax;

    public Long DataCurrent;

    public Long StackMax;

    public Long StackCurrent;

    public Long CoreMax;

    public Long CoreCurrent;

    public Long CpuMax;

    public Long CpuCurrent;

    public Long VirtualMemoryMax;

    public Long VirtualMemoryCurrent;

    public Long MemoryMax;

    public Long MemoryCurrent;

    public Long ProcessesMax;

    public Long ProcessesCurrent;

    public Long OpenFilesMax;

    public Long OpenFilesCurrent;

    public Long PipeSizeMax;

    public Long PipeSizeCurrent;

}
