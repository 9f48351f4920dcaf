/*
 * Loads one table from a Word document into a WordTableData. The stream is copied to a temporary
 * file and converted with table capturing on; the table chosen by the part name is handed over
 * together with the names of all captured tables. Tables are named Table #n, counting from one,
 * and a null part selects the first.
 */
package com.oblavel.codebeamer.flow.form;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.text.docx.TableCapturingNodeVisitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The data provider can load table data from a docx input file.
 */
public class WordTableDataProvider implements ImportDataProvider<WordTableData> {

	private static final Logger logger = Logger.getLogger(WordTableDataProvider.class);

	@Autowired
	private ApplicationContext applicationContext;

	private String getTableName(TableCapturingNodeVisitor.TableData table) {
		return "Table #" + (table.tableIndex + 1);
	}

	@Override
	public WordTableData load(InputStream input, String part, ImportDataProvider.ImportContext importContext) throws IOException {
		// The converter reads from a file, so the stream is spooled to a temporary file, which the
		// finally block deletes whether or not conversion succeeds.
		File tempFile = File.createTempFile("cbwordtable", ".docx");
		FileUtils.copyInputStreamToFile(input, tempFile);

		WordTableData wordTableData = new WordTableData();
		DocxToWiki docxToWiki = null;
		try {

			try {
				docxToWiki = new DocxToWiki(tempFile, new DocxParsingContext(null, this.applicationContext, null));
			} catch (Docx4JException ex) {
				// Parsing errors are rethrown as IOException to fit the load signature.
				throw new IOException(ex);
			}
			// The same kind of predicate decides which table the converter captures and which one
			// is looked up afterwards.
			docxToWiki.setIsCaptureTable(findTable(part));
			docxToWiki.convert();
			TableCapturingNodeVisitor tableCapturing = docxToWiki.getTableCapturingNodeVisitor();

			wordTableData.getImportMetaData().setPartName(part).setParts(getTableNames(tableCapturing));

			TableCapturingNodeVisitor.TableData tableWithData = tableCapturing.findTable(findTable(part));
			wordTableData.setData(tableWithData);

		} finally {
			tempFile.delete();
		}

		return wordTableData;
	}

	private Predicate<TableCapturingNodeVisitor.TableData> findTable(final String part) {
		return new Predicate<TableCapturingNodeVisitor.TableData>() {

			@Override
			public boolean apply(TableCapturingNodeVisitor.TableData tableData) {
				if (part == null) {
					// Without a part the table at index zero is chosen; otherwise its name must
					// match exactly, e.g. part Table #2 matches index 1.
					return tableData.tableIndex == 0;
				}

				return getTableName(tableData).equals(part);
			}
		};
	}

	private Map<String, String> getTableNames(TableCapturingNodeVisitor tableCapturing) {
		Map<String, String> tableNames = new LinkedHashMap<String, String>();

		if (tableCapturing != null) {
			for (TableCapturingNodeVisitor.TableData table : tableCapturing.getTables()) {
				// The label adds the table's row field, e.g. Table #1 (12 rows); the keys are the
				// names the part predicate matches.
				String label = "Table #" + (table.tableIndex + 1) + " (" + table.row + " rows)";
				tableNames.put(getTableName(table), label);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Tables found:" + tableNames);
		}

		return tableNames;
	}

}
