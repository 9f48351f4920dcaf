/*
 * Maps each supported import format to an icon path and to a factory for its data provider; every
 * call creates a new provider, so imports never share one. Word documents and Word tables use
 * different providers. Both CSV formats get their loader from createCSVLoader and differ only in
 * that excelCSV turns on Excel CSV mode.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.CSVLoader;
import com.oblavel.codebeamer.flow.form.ExcelLoader;
import com.oblavel.codebeamer.flow.form.ImportDataProvider;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.OfficeFormatsLoader;
import com.oblavel.codebeamer.flow.form.WordTableDataProvider;
import com.oblavel.codebeamer.importer.msproject.MSProjectLoader;

/**
 * Describes the file import formats for codeBeamer.
 *
 */
public enum FileFormat {
	word {
		@Override
		public String getIconURL() {
			return "/images/newskin/action/icon_word.png";
		}
		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			return new OfficeFormatsLoader();
		}
	},
	wordTable {
		@Override
		public String getIconURL() {
			return "/images/word_table.png";
		}

		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			return new WordTableDataProvider();
		}
	},
	excel {
		@Override
		public String getIconURL() {
			return "/images/icon_excel_export2_green.png";
		}
		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			return new ExcelLoader();
		}
	},
	msProject {
		@Override
		public String getIconURL() {
			return "images/icon_msproject.png";
		}
		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			return new MSProjectLoader();
		}
	},
	excelCSV {
		@Override
		public String getIconURL() {
			return "/images/icon_csv.png";
		}
		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			CSVLoader csvLoader = createCSVLoader(importForm);
			csvLoader.setExcelCSVMode(true);
			return csvLoader;
		}
	},

	unixCSV {
		@Override
		public String getIconURL() {
			// Unix CSV uses the same icon as Excel CSV
			return excelCSV.getIconURL();
		}
		@Override
		public ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm) {
			CSVLoader csvLoader = createCSVLoader(importForm);
			// The Unix CSV loader stays in the default
			// non-Excel-CSV mode
			return csvLoader;
		}
	};

	/**
	 * Copies the field separator and charset from the form when the loader is created, so the form
	 * must hold its CSV settings before a CSV provider is requested.
	 */
	public static CSVLoader createCSVLoader(ImportForm importForm) {
		CSVLoader loader = new CSVLoader()
				.setFieldSeparator(importForm.getFieldSeparatorChar())
				.setCharsetName(importForm.getCharsetName());

		return loader;
	}

	/**
	 * Get mapped file icon URL.
	 */
	public abstract String getIconURL();

	/**
	 * Create mapped {@link ImportDataProvider}.
	 */
	public abstract ImportDataProvider createImportDataProvider(ImportForm<?,?> importForm);
}
