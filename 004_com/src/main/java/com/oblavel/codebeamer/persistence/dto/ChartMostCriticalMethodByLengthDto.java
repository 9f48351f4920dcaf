/*
 * Adds a bodyLines Long to the abstract most-critical-method DTO, stored and returned without any
 * check.
 */
package com.oblavel.codebeamer.persistence.dto;

public class ChartMostCriticalMethodByLengthDto extends ChartAbstractMostCriticalMethodDto {

	private Long bodyLines;
	
	public Long getBodyLines() {
		return bodyLines;
	}

	public void setBodyLines(Long bodyLines) {
		this.bodyLines = bodyLines;
	}

}
