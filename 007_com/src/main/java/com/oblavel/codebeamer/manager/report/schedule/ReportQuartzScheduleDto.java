/*
 * Pairs a stored schedule record with its report query and a display text for its frequency, and
 * derives a stopped flag from the record's status when it is built.
 */
package com.oblavel.codebeamer.manager.report.schedule;

import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;

public class ReportQuartzScheduleDto {

    private ObjectQuartzScheduleDto dto;

    /** The report as CbQL object */
    private CbQLDto cbQL;

    private String frequencyText;

    private boolean stopped = false;


    /**
     * dto must not be null because its status is read here. stopped is true only when that status
     * exactly equals the STOPPED constant's name, and it is not recomputed if setDto later
     * replaces the record.
     */
    public ReportQuartzScheduleDto(ObjectQuartzScheduleDto dto, CbQLDto cbQLDto, String frequencyText) {
        this.setDto(dto);
        this.setCbQL(cbQLDto);
        this.setFrequencyText(frequencyText);
        this.setStopped(ObjectQuartzScheduleDto.Status.STOPPED.toString().equals(dto.getStatus()));
    }

    public ObjectQuartzScheduleDto getDto() {
        return dto;
    }

    public void setDto(ObjectQuartzScheduleDto dto) {
        this.dto = dto;
    }

    public CbQLDto getCbQL() {
        return cbQL;
    }

    public void setCbQL(CbQLDto cbQL) {
        this.cbQL = cbQL;
    }

    public String getFrequencyText() {
        return frequencyText;
    }

    public void setFrequencyText(String frequencyText) {
        this.frequencyText = frequencyText;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

}
