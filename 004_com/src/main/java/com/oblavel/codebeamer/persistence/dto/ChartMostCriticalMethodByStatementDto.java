/*
 * Adds a statementsInBody Long to the abstract most-critical-method DTO; nothing here computes the
 * value, it is only stored and returned.
 */
package com.oblavel.codebeamer.persistence.dto;

public class ChartMostCriticalMethodByStatementDto extends ChartAbstractMostCriticalMethodDto {

	private Long statementsInBody;

	public Long getStatementsInBody() {
		return statementsInBody;
	}

	public void setStatementsInBody(Long statementsInBody) {
		this.statementsInBody = statementsInBody;
	}
	
}
