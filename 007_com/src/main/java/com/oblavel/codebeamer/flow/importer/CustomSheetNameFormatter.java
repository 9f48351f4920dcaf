package com.oblavel.codebeamer.flow.importer;

import org.apache.poi.ss.formula.SheetNameFormatter;

/**
 * Formats sheet names as in formulas, into a StringBuilder: names that need it are put in single
 * quotes, with quotes inside doubled.
 */
public class CustomSheetNameFormatter {

	public static void appendFormat(StringBuilder out, String rawSheetName) {
		// POI's SheetNameFormatter does the quoting; the builder's existing content is kept.
		out.append(SheetNameFormatter.format(rawSheetName));
	}
}
