/*
 * Carries one CPU sample as a Jackson bean: the processor count, a system-wide load and a process
 * load as doubles, and the time of the sample; unknown JSON properties are ignored when it is read
 * back.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CpuInfoDto implements BaseDto {

    private int cores;

    /**
     * DefaultSystemInfoProvider stores -1 here and in processLoad when reading the platform MBean
     * throws, and NaN when the attribute is missing, so consumers must accept both values.
     */
    private double load;

    private double processLoad;

    private Date createdAt;

    public CpuInfoDto() {
    }

    public CpuInfoDto(int cores, double load, double processLoad, Date createdAt) {
        super();
        this.cores = cores;
        this.load = load;
        this.processLoad = processLoad;
        this.createdAt = createdAt;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public double getLoad() {
        return load;
    }

    public void setLoad(double load) {
        this.load = load;
    }

    public double getProcessLoad() {
        return processLoad;
    }

    public void setProcessLoad(double processLoad) {
        this.processLoad = processLoad;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

}
