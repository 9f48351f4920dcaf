/*
 * Holds one row of a most-critical-subclass chart: two class-name Strings and a Long subclasses
 * count. All three are stored and returned as set, with no validation.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ChartMostCriticalSubclassDto implements BaseDto {

	private String className;

	/**
	 * Independent of className; nothing here checks that the two names differ or are non-empty.
	 */
	private String upperClassName;

	private Long subclasses;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getUpperClassName() {
		return upperClassName;
	}

	public void setUpperClassName(String upperClassName) {
		this.upperClassName = upperClassName;
	}

	public Long getSubclasses() {
		return subclasses;
	}

	public void setSubclasses(Long subclasses) {
		this.subclasses = subclasses;
	}

}
