/*
 * Extends the abstract most-critical-method DTO with one Long arguments count, stored and returned
 * unchanged.
 */
package com.oblavel.codebeamer.persistence.dto;

public class ChartMostCriticalMethodByArgumentDto extends ChartAbstractMostCriticalMethodDto {

	private Long arguments;

	public Long getArguments() {
		return arguments;
	}

	public void setArguments(Long arguments) {
		this.arguments = arguments;
	}

}
