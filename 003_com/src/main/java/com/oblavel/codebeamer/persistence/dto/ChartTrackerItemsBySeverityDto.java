/*
 * Describes one bar of a tracker-items report by severity: the severity's name, its count and an
 * age value, all nullable and returned exactly as set, with no logic beyond getters and setters.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * One bar on the report
 */
public class ChartTrackerItemsBySeverityDto implements BaseDto {
	
	private String severityName;
	private Long severityCount;
	private Long age;

	public String getSeverityName() {
		return severityName;
	}

	public void setSeverityName(String severityName) {
		this.severityName = severityName;
	}

	public Long getSeverityCount() {
		return severityCount;
	}

	public void setSeverityCount(Long severityCount) {
		this.severityCount = severityCount;
	}

	public Long getAge() {
		return age;
	}

	public void setAge(Long age) {
		this.age = age;
	}
}
