package com.cysalio.jsonobjects;

/**
 * Same fields and the MEMORY host state type as Memory; only the type differs.
 */
@SuppressWarnings("PublicField")
public class MemoryStick extends Memory {
    public MemoryStick(Long total, Long actualUsed, Long used) {
        super(total, actualUsed, used);
    }
}
