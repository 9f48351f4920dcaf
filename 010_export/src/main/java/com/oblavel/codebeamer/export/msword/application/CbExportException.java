/*
 * Unchecked exception for export failures, so callers need not declare it; each constructor passes
 * its arguments straight to the matching RuntimeException constructor.
 */
package com.oblavel.codebeamer.export.msword.application;

public class CbExportException extends RuntimeException {

	public CbExportException() {
		super();
	}

	public CbExportException(String message) {
		super(message);
	}

	public CbExportException(String message, Throwable cause) {
		super(message, cause);
	}

	public CbExportException(Throwable cause) {
		super(cause);
	}

	public CbExportException(String message, Throwable cause,
								boolean enableSuppression,
								boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
