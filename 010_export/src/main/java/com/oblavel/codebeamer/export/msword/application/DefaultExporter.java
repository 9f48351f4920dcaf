/*
 * Fills a Word template with exported data. After checking that its three arguments are non-null,
 * it loads the template with docx4j and loads the JSON summary and, when a tracker is named, the
 * tracker schema. It hands both to the merge field renderer, which edits the loaded package in
 * place, then saves the package to the output stream. Docx4j load and save errors become
 * CbExportException, and the output stream is written but not closed here.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.api.loader.TrackerSchema;
import com.oblavel.codebeamer.export.api.renderer.word.DocxMergeFieldRenderer;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.TrackerSchemaLoader;

import java.io.InputStream;
import java.io.OutputStream;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Exports data into MS Word.
 */

public class DefaultExporter implements Exporter {

	private final static Logger logger = LoggerFactory.getLogger(DefaultExporter.class);

	private final ExportDataLoaderService exportDataLoaderService;
	private final TrackerSchemaLoader trackerSchemaLoader;
	private final DocxMergeFieldRenderer docxMergeFieldRenderer;

	public DefaultExporter(ExportDataLoaderService exportDataLoaderService, TrackerSchemaLoader trackerSchemaLoader,
						   DocxMergeFieldRenderer docxMergeFieldRenderer) {
		this.exportDataLoaderService = exportDataLoaderService;
		this.trackerSchemaLoader = trackerSchemaLoader;
		this.docxMergeFieldRenderer = docxMergeFieldRenderer;
	}

	@Override
	public void export(ExportRequest exportRequest, InputStream templateDocxStream, OutputStream outputStream) {
		Assert.notNull(exportRequest, "exportDataRequest");
		Assert.notNull(templateDocxStream, "templateDocxStream");
		Assert.notNull(outputStream, "outputStream");

		logger.info("Export started for request {}", exportRequest.toStringWithoutItems());
		logger.debug("Export started for items {}", exportRequest.getItemIdList());
		logger.debug("Items changed on head {}", exportRequest.getChangedItemIdList());

		WordprocessingMLPackage wordMLPackage;
		try {
			// Loading reads the whole template stream; the caller keeps ownership of that stream
			// and closes it.
			wordMLPackage = WordprocessingMLPackage.load(templateDocxStream);
		} catch (Docx4JException e) {
			throw new CbExportException("Cannot load template.", e);
		}

		// Load the JSON summary
		JsonObject summary = exportDataLoaderService.loadSummary(exportRequest);
		// The tracker schema is fetched only when the request names a tracker, using the request's
		// callback URL; otherwise the context carries a null schema.
		TrackerSchema trackerSchema = null;
		if (exportRequest.getTrackerId() != null) {
			trackerSchema = trackerSchemaLoader.loadTrackerSchema(exportRequest.getTrackerId().toString(),
				exportRequest.getCbExportCallbackUrls().getTrackerSchemaUrl());
		}

		ExportContext exportContext = new ExportContext(summary, trackerSchema);
		// Rendering mutates wordMLPackage directly, so the save below writes the rendered document
		// rather than the original template.
		docxMergeFieldRenderer.renderDocument(wordMLPackage, exportRequest, exportContext);

		try {
			wordMLPackage.save(outputStream);
		} catch (Docx4JException e) {
			throw new CbExportException("Cannot save rendered document.", e);
		}

		// Temporary files are deleted only after a successful save; any exception thrown above
		// means this step is never reached.
		exportDataLoaderService.deleteTemporaryFiles();

		logger.info("Export finished for request {}", exportRequest.toStringWithoutItems());
	}

}
