/*
 * Parses Word documents into DocxAnalyzerResults for the importer. The file overload delegates to
 * the stream overload and then records the source file on the result, while the stream overload
 * hands parsing to DocxToTrackerImporter with a context built from the injected application
 * context.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.flow.DocxToTrackerImporter;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Fills the {@link DocxAnalyzerResults} for word documents.
 *
 */
public class OfficeFormatsLoader implements ImportDataProvider<DocxAnalyzerResults> {

	@Autowired
	ApplicationContext applicationContext;

	public DocxAnalyzerResults load(File file) throws IOException {
		// The stream overload never reads part or importContext, so nulls are passed.
		DocxAnalyzerResults results = load(new FileInputStream(file), null, null);
		if (results != null) {
			results.setInput(file);
		}
		return results;
	}

	@Override
	public DocxAnalyzerResults load(InputStream input, String part, ImportContext importContext) throws IOException {
		try {
			return DocxToTrackerImporter.analyzeWordDocument(input, new DocxParsingContext(null, applicationContext, null));
		} catch (Docx4JException ex) {
			// Docx4J failures are wrapped so callers only handle the IOException the interface
			// declares.
			throw new IOException(ex);
		}
	}
}
