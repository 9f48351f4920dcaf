package com.oblavel.codebeamer.remoting;

/**
 * The formats a tracker report can be exported to, by their numeric type.
 */
public class ReportType {

	public static final int EXCEL = 1;
	public static final int PDF = 2;
	public static final int WIKI = 3;
	public static final int CSV = 4;
	public static final int XML = 5;
	public static final int MINDMAP = 6;

	/**
	 * @return the file name extension (without the dot) of the export type, or null for an unknown type
	 */
	public static String getFileExtension(int type) {
		// The type numbers are the constants above.
		switch (type) {
			case EXCEL:
				return "xls";
			case PDF:
				return "pdf";
			case WIKI:
				return "wki";
			case CSV:
				return "csv";
			case XML:
				return "xml";
			case MINDMAP:
				return "mm";
			default:
				// Callers get null for any other number and must handle it.
				return null;
		}
	}
}
