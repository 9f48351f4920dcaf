/*
 * Checked exception that the audit service throws for denied access, invalid paging or date input,
 * and failed queries.
 */
package com.oblavel.codebeamer.manager.audit;

public class AuditServiceException extends Exception {

	public AuditServiceException() {
		super();
	}

	/**
	 * Passes the suppression and stack trace flags to Exception unchanged.
	 */
	public AuditServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public AuditServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuditServiceException(String message) {
		super(message);
	}

	public AuditServiceException(Throwable cause) {
		super(cause);
	}
}
