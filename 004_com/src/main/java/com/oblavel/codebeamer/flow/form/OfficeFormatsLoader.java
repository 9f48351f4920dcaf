/*
 * Turns an office file into import data by parsing it as RTF into a wiki document. load first
 * parses the file directly; if that throws or yields nothing, it has the injected converter
 * produce an RTF copy, parses that copy and then deletes it. Both attempts go through loadFromRtf,
 * so the result is either empty or one row holding the document.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.text.OfficeFormatsConverter;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class OfficeFormatsLoader implements ImportDataProvider {

	private static final Logger logger = Logger.getLogger(OfficeFormatsLoader.class);

	@Autowired
	private OfficeFormatsConverter officeFormatsConverter;

	public List<List<Object>> load(File input) throws IOException {
		try {
			logger.info("First trying to load file <" + input.getName() + "> as RTF");
			//We are first checking if it is really an RTF file.
			List<List<Object>> result = loadFromRtf(input);
			if (!result.isEmpty()) {
				logger.debug("Seems an RTF file, at least there was some data returned, using it.");
				return result;
			}
		} catch (Throwable ex) {
			logger.info("Failed to load as RTF", ex);
		}

		logger.info("Trying to convert to rtf");
		// Failures from this conversion or from the second parse are not caught and reach the
		// caller.
		File rtfFile = officeFormatsConverter.convertFile(input, "rtf");;
		try {
			return loadFromRtf(rtfFile);
		} finally {
			// Runs even when the second parse throws, so the converted file does not stay behind.
			FileUtils.deleteQuietly(rtfFile);
		}
	}

	/**
	 * Returns at most one row holding the whole parsed document, or an empty list when nothing
	 * parsed. The input stream opened here is closed before returning.
	 */
	private List<List<Object>> loadFromRtf(File rtfFile) throws FileNotFoundException {
		InputStream rtfInput = new BufferedInputStream(new FileInputStream(rtfFile));
		try {
		WikiToRtfConverter cvt = new WikiToRtfConverterImpl();
		List<List<Object>> result = new ArrayList<List<Object>>();
		ExtendedWikiDocument doc = cvt.rtfToExtendedDocument(rtfInput);
		// A null document and a document with no elements both give an empty list, which load
		// reads as "not RTF".
		if (doc != null && !doc.getElements().isEmpty()) {
			List<Object> row = new ArrayList<Object>();
			row.add(doc);
			result.add(row);
			return result;
		} else {
			logger.info("Parsed RTF is empty");
			return result;
		}
		} finally {
			IOUtils.closeQuietly(rtfInput);
		}

	}

}
