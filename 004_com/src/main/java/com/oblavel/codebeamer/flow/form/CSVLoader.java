package com.oblavel.codebeamer.flow.form;

import com.Ostermiller.util.CSVParse;
import com.Ostermiller.util.CSVParser;
import com.Ostermiller.util.ExcelCSVParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads a CSV file into rows of strings, using Excel-style parsing unless switched off.
 */
public class CSVLoader implements ImportDataProvider {

	/**
	 * Null keeps the parser's own default delimiter.
	 */
	private Character fieldSeparator = null;

	private String charsetName = "UTF-8";
	
	private boolean excelCSVMode = true;

	/**
	 * @return the fieldSeparator
	 */
	public Character getFieldSeparator() {
		return fieldSeparator;
	}

	/**
	 * @param fieldSeparator the fieldSeparator to set
	 */
	public CSVLoader setFieldSeparator(Character fieldSeparator) {
		this.fieldSeparator = fieldSeparator;

		return this;
	}

	/**
	 * @return the charsetName
	 */
	public String getCharsetName() {
		return charsetName;
	}

	/**
	 * @param charsetName the charsetName to set
	 */
	public CSVLoader setCharsetName(String charsetName) {
		this.charsetName = charsetName;

		return this;
	}

	/**
	 * @return true if the parser should act as Excel CSV
	 */
	public boolean isExcelCSVMode() {
		return excelCSVMode;
	}

	/**
	 * @param excelCSVMode the excelCSVMode to set
	 */
	public ImportDataProvider setExcelCSVMode(boolean excelCSVMode) {
		this.excelCSVMode = excelCSVMode;
		return this;
	}

	public List<List<Object>> load(File inputFile) throws IOException {
		// The reader is closed once parsing finishes or fails.
		Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), charsetName));
		try {

		Character fieldSep = getFieldSeparator();

		// Returned when the parser yields no values at all; this list is immutable, so callers
		// must not add to it.
		List<List<Object>> data = Collections.EMPTY_LIST;

		CSVParse parser;
		if (excelCSVMode) {
			parser = new ExcelCSVParser(reader);
		} else {
			parser = new CSVParser(reader);
		}
		
		if (fieldSep != null) {
			parser.changeDelimiter(fieldSep);
		}

		String[][] dataArr = parser.getAllValues();
		if (dataArr != null) {
			data = new ArrayList<List<Object>>(dataArr.length);
			for (int i = 0; i < dataArr.length; i++) {
				String[] row = dataArr[i];
	
				// Each row is a fixed-size list backed by the parser's array; rows may differ in
				// length.
				data.add(Arrays.<Object>asList(row));
			}
		}

		return data;
		} finally {
			reader.close();
		}
	}
}
