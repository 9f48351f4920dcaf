/*
 * Wraps the single date at which the application started, serialized to JSON by Jackson with
 * unknown properties ignored. It has no separate creation time.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemStartupInfoDto implements BaseDto {

    private Date startupDate;

    /**
     * Needed by Jackson to build the object before it calls setStartupDate.
     */
    public SystemStartupInfoDto() {
    }

    public SystemStartupInfoDto(Date startupDate) {
        this.startupDate = startupDate;
    }

    public Date getStartupDate() {
        return startupDate;
    }

    public void setStartupDate(Date startupDate) {
        this.startupDate = startupDate;
    }

}
