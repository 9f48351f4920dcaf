/*
 * Records whether an upgrade statement, identified by a string id, has started or finished.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class UpgradeStatementDto implements BaseDto {

	private String statementId;
	private StatementStatus status;

	public enum StatementStatus {
		STARTED,
		FINISHED
	}

	public UpgradeStatementDto(String statementId, StatementStatus status) {
		this.statementId = statementId;
		this.status = status;
	}

	/**
	 * Enum.valueOf needs the exact constant name, so anything other than "STARTED" or "FINISHED"
	 * throws IllegalArgumentException, and null throws NullPointerException.
	 */
	public UpgradeStatementDto(String statementId, String status) {
		this.statementId = statementId;
		this.status = StatementStatus.valueOf(status);
	}

	public String getStatementId() {
		return statementId;
	}

	public void setStatementId(String statementId) {
		this.statementId = statementId;
	}

	public StatementStatus getStatus() {
		return status;
	}

	public void setStatus(StatementStatus status) {
		this.status = status;
	}
}
