package com.cysalio.jsonobjects;

import org.apache.log4j.Logger;

public class Memory extends InfoObject {
    private static Logger log = Logger.getLogger(Memory.class.getName());

    public Memory(Long total, Long actualUsed, Long used) {
        this.total = total;
        this.actualUsed = actualUsed;
        this.used = used;
    }

    private Long total;
    private Long actualUsed;
    private Long used;

    /**
     * Derived from actualUsed, and null when either value is unknown. For example, total 8000 and
     * actualUsed 3000 give 5000.
     */
    public Long getActualFree() {
        return (total != null && actualUsed != null) ? total - actualUsed : null;
    }

    public Long getActualUsed() {
        return actualUsed;
    }

    public void setActualUsed(Long actualUsed) {
        this.actualUsed = actualUsed;
    }

    public Long getFree() {
        return (total != null && used != null) ? total - used : null;
    }

    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    /**
     * Based on actual free, not raw free: 5000 of 8000 gives 62.5. A zero total gives NaN or
     * Infinity, not null.
     */
    public Double getFreePercent() {
        return (getActualFree() != null && total != null) ? 100.0 * ((double)getActualFree() / (double)total) : null;
    }

    public Double getUsedPercent() {
        return (getActualUsed() != null && total != null) ? 100.0 * ((double) getActualUsed() / (double) total) : null;
    }

    @Override
    public String getHostStateType() {
        return "MEMORY";
    }
}
