/*
 * Adds a deepestCompoundLevel Long to the abstract most-critical-method DTO; the value is stored
 * as set and stays null until then.
 */
package com.oblavel.codebeamer.persistence.dto;

public class ChartMostCriticalMethodByDepthDto extends ChartAbstractMostCriticalMethodDto {

	private Long deepestCompoundLevel;

	public Long getDeepestCompoundLevel() {
		return deepestCompoundLevel;
	}

	public void setDeepestCompoundLevel(Long deepestCompoundLevel) {
		this.deepestCompoundLevel = deepestCompoundLevel;
	}

}
