package com.oblavel.codebeamer.controller.testmanagement.excelimport;

/**
 * A problem with an imported test run spreadsheet; the message is shown to the user.
 */
public class ExcelImportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is shown to users, so it should be readable by them.
	 */
	public ExcelImportException(String message) {
		super(message);
	}
}
