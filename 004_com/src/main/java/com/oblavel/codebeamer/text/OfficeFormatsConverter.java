package com.oblavel.codebeamer.text;

import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.rtf.RTFUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.document.DocumentFormat;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.springframework.beans.factory.DisposableBean;

/**
 * Convert files using OpenOffice (should be also compatible w/ LibreOffice). Will start a new soffice process as needed. See {@link DefaultOfficeManagerConfiguration} for configuration possibilities. 
 *
 */
public class OfficeFormatsConverter implements DisposableBean {
	/**
	 * Holds one lazily started office process, shared by all conversions. It is built on first use
	 * and stopped only in destroy().
	 */
	private static final Logger logger = Logger.getLogger(OfficeFormatsConverter.class);

	private OfficeManager officeManager;
	private DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration();

	public OfficeFormatsConverter() {
		initDefaultConfiguration();
	}

	private void initDefaultConfiguration() {
		// Waiting in the queue is capped at 30 s and a single conversion at 60 s. setConfiguration
		// replaces these defaults wholesale.
		configuration.setTaskQueueTimeout(30 * 1000L).setTaskExecutionTimeout(60 * 1000L);
	}

	public DefaultOfficeManagerConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * This only affects managers built later; a manager that has already started keeps its old
	 * settings.
	 */
	public void setConfiguration(DefaultOfficeManagerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Calling this may start the office process as a side effect. A start failure is logged at
	 * info and reported as false.
	 */
	public boolean isConversionAvailable() {
		try {
			return getOrInitOfficeManager() != null;
		} catch (IOException ex) {
			logger.info(ex);
			return false;
		}
	}
	
	/**
	 * Convert a document to wiki markup
	 *
	 * @param document the document content to convert
	 * @param context the wiki context
	 * @param oldWikiMarkup the previous wiki markup
	 * @return the wiki markup
	 */
	public String convertDocumentToWiki(InputStream document, CodeBeamerWikiContext context, String oldWikiMarkup) {
		try {
			// The stream is spooled to a temp file because the conversion works on files. The file
			// is deleted even if the conversion fails.
			File tmpFile = File.createTempFile("cbdoc2rtf", "");
			try {
				// The FileOutputStream opened here is not closed in this method.
				Common.copyStream(document, new FileOutputStream(tmpFile));
				return convertDocumentToWiki(tmpFile, context, oldWikiMarkup);
			} finally {
				tmpFile.delete();
			}

		} catch (IOException ex) {
			throw new CodebeamerRuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Convert a document to wiki markup, converting it to RTF first if needed
	 *
	 * @param document the file to convert
	 * @param context the wiki context
	 * @param oldWikiMarkup the previous wiki markup
	 * @return the wiki markup
	 */
	public String convertDocumentToWiki(File document, CodeBeamerWikiContext context, String oldWikiMarkup) {
		try {
			File rtfFile = null;
			try {
				// Non-RTF input is first turned into a temp RTF file, which is removed in the
				// finally block. An RTF file is read directly.
				if (!RTFUtils.isRTFFile(document)) {
					rtfFile = File.createTempFile("cbdoc", ".rtf");
					convertFile(document, rtfFile, "rtf");
					document = rtfFile;
				}

				SafeStopWatch sw = new SafeStopWatch();
				sw.start();

				WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
				// This input stream is not closed in this method.
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(document));
				String wiki = wikiToRtfConverter.rtfToWikiMarkup(input, context, oldWikiMarkup);
				sw.stop();
				if (logger.isDebugEnabled()) {
					logger.debug("RTF->Wiki conversion took " + sw.getLastTaskTimeMillis() + " ms");
				}
				return wiki;

			} finally {
				if (rtfFile != null) {
					rtfFile.delete();
				}
			}

		} catch (IOException ex) {
			throw new CodebeamerRuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Convert a file to some office document format.
	 *
	 * @param input the file to convert
	 * @param outputFileFormat desired output format: rtf, pdf, docx, ...
	 * @return temporary converted output file
	 * @throws IOException on write error
	 */
	public File convertFile(File input, String outputFileFormat) throws IOException {
		String prefix = StringUtils.substringBeforeLast(input.getName(), ".");
		// The temp file is created next to the input, using the input's base name as the prefix.
		// For example, "spec.docx" with "pdf" gives something like "spec123.pdf". The caller owns
		// the file and must delete it.
		File outFile = File.createTempFile(prefix, "." + outputFileFormat, input.getParentFile());
		convertFile(input, outFile, outputFileFormat);
		return outFile;
	}

	/**
	 * Convert a file to some office document format.
	 *
	 * @param input the file to convert
	 * @param output converted output file, should exits already
	 * @param outputFileFormat desired output format: rtf, pdf, docx, ...
	 * @throws IOException on conversion error
	 */
	public void convertFile(File input, File output, String outputFileFormat) throws IOException {
		logger.info("Converting <" + input + "> to <" + output + "> using format <" + outputFileFormat + ">");
		try {
			SafeStopWatch sw = new SafeStopWatch();
			sw.start();

			/* Using remote server */
			logger.debug("Converting using remote call to soffice");
			OfficeDocumentConverter converter = new OfficeDocumentConverter(getOrInitOfficeManager());
			// If the extension is unknown, the registry gives no format, and the convert call
			// fails; that failure surfaces as an IOException below.
			DocumentFormat documentFormat = converter.getFormatRegistry().getFormatByExtension(outputFileFormat);
			converter.convert(input, output, documentFormat);

			sw.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("Took " + sw.getLastTaskTimeMillis() + "ms");
			}
		} catch (Throwable th) {
			String rootCauseMessage = ExceptionUtils.getRootCauseMessage(th);
			if (rootCauseMessage != null && rootCauseMessage.contains("URL seems to be an unsupported one")) {
				throw new IOException("Check LibreOffice/OpenOffice installation, the Writer module may have not been installed properly?", th);
			} else {
				throw new IOException(th.getMessage(), th);
			}
		}
	}

	/**
	 * Lazy initzalize return an available OfficeManager
	 *
	 * @return an office manager if available
	 * @throws IOException if the office manager could not be started
	 */
	private OfficeManager getOrInitOfficeManager() throws IOException {
		// This check is not synchronized. Concurrent first calls could each build and start a
		// manager.
		if (officeManager != null) {
			/* Only lazy initialize it, if needed! */
			return officeManager;
		}

		logger.info("Trying to start libre-/openoffice subprocess");
		try {
			officeManager = configuration.buildOfficeManager();
			officeManager.start();
		} catch (Throwable ex) {
			// On a failed start the field is reset, so the next call tries again rather than
			// reusing a half-started manager.
			officeManager = null;
			throw new IOException(ex.getMessage(), ex);
		}
		return officeManager;
	}	
	
	/**
	 * Callback when Spring is destroying this bean.
	 */
	@Override
	public void destroy() throws Exception {
		logger.info("Shutting down libre-/openoffice subprocess");
		
		// Stop failures are only logged, so Spring's shutdown carries on. If the manager never
		// started, there is nothing to stop.
		try {
			if (officeManager != null) {
				officeManager.stop();
			}
		} catch (Throwable ex) {
			logger.info("Failed to stop office manager", ex);
		}
	}

}
