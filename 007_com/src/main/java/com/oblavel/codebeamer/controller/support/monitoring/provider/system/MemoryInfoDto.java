/*
 * Captures one memory reading: max, total and free figures in megabytes, the committed virtual
 * memory size, total and free physical memory in megabytes, and the time taken. Jackson reads and
 * writes it through the getter and setter names and ignores unknown properties.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * DTO class to hold information about memory usage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemoryInfoDto implements BaseDto {

    private long maxMb;
    private long totalMb;
    private long freeMb;
    /**
     * Unlike its neighbours this name carries no Mb suffix, so this class does not fix its unit.
     * The JSON key matches the getter exactly, so a renamed getter would make Jackson silently
     * skip stored values under the old key.
     */
    private long comittedVirtualMemorySize;
    private Date createdAt;
    private long totalPhysicalMemorySizeMb;
    private long freePhysicalMemorySizeMb;

    public MemoryInfoDto() {
    }

    /**
     * Parameters follow a different order from the fields, with createdAt last. Because the six
     * numbers are all long, swapping two of them, for example totalMb and freeMb, still compiles
     * and only shows up as wrong values.
     */
    public MemoryInfoDto(long maxMb, long totalMb, long freeMb, long comittedVirtualMemorySize, long totalPhysicalMemorySizeMb, long freePhysicalMemorySizeMb, Date createdAt) {
        this.maxMb = maxMb;
        this.totalMb = totalMb;
        this.freeMb = freeMb;
        this.comittedVirtualMemorySize = comittedVirtualMemorySize;
        this.createdAt = createdAt;
        this.totalPhysicalMemorySizeMb = totalPhysicalMemorySizeMb;
        this.freePhysicalMemorySizeMb = freePhysicalMemorySizeMb;
    }

    public long getMaxMb() {
        return maxMb;
    }
    public void setMaxMb(long maxMb) {
        this.maxMb = maxMb;
    }
    public long getTotalMb() {
        return totalMb;
    }
    public void setTotalMb(long totalMb) {
        this.totalMb = totalMb;
    }
    public long getFreeMb() {
        return freeMb;
    }
    public void setFreeMb(long freeMb) {
        this.freeMb = freeMb;
    }
	public long getComittedVirtualMemorySize() {
		return comittedVirtualMemorySize;
	}
	public void setComittedVirtualMemorySize(long comittedVirtualMemorySize) {
		this.comittedVirtualMemorySize = comittedVirtualMemorySize;
	}
	public Date getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

    public long getTotalPhysicalMemorySizeMb() {
        return totalPhysicalMemorySizeMb;
    }

    public void setTotalPhysicalMemorySizeMb(long totalPhysicalMemorySizeMb) {
        this.totalPhysicalMemorySizeMb = totalPhysicalMemorySizeMb;
    }

    public long getFreePhysicalMemorySizeMb() {
        return freePhysicalMemorySizeMb;
    }

    public void setFreePhysicalMemorySizeMb(long freePhysicalMemorySizeMb) {
        this.freePhysicalMemorySizeMb = freePhysicalMemorySizeMb;
    }
}
