/*
 * Unchecked exception for rendering failures. The renderer uses it to wrap checked Docx4JException
 * causes, so callers need not declare them.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

public class CbExportRendererException extends RuntimeException {

	public CbExportRendererException() {
		super();
	}

	public CbExportRendererException(String message) {
		super(message);
	}

	public CbExportRendererException(String message, Throwable cause) {
		super(message, cause);
	}

	public CbExportRendererException(Throwable cause) {
		super(cause);
	}

	/**
	 * Passes the suppression and stack-trace flags straight to RuntimeException.
	 */
	public CbExportRendererException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
