/*
 * Unchecked exception with a fixed message for a spreadsheet that is not XLSX.
 */
package com.oblavel.codebeamer.excelimport.service;

public class NotSupportedExcelVersion extends UnsupportedOperationException {

	public NotSupportedExcelVersion() {
		super("Excel file was not an XLSX (OOXML) file format");
	}
}
