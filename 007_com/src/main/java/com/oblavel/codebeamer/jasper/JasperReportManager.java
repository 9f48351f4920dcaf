/*
 * Turns a JRXML report definition into a finished document in one of four output formats, writing
 * the result to a caller-supplied stream. Each public compileFillExport overload runs the same
 * three steps in order: compile the JRXML, fill it with tracker item data into a temporary .print
 * file, then export that file. Filling goes through a TrackerItemCollectionDataSource built either
 * from a collection of trackers or from one report artifact. The JRXML comes either from a stream
 * or from an artifact read through ArtifactManager. The public methods close the output stream and
 * delete the temporary file before returning.
 */
package com.oblavel.codebeamer.jasper;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;

import org.apache.log4j.Logger;

/**
 * Provides the server-side implementation of JasperReports.
 */
public class JasperReportManager {

	private static final Logger logger = Logger.getLogger(JasperReportManager.class);

	/**
	 * A single shared instance, created eagerly when the class loads; the constructor is
	 * protected, so callers use getInstance.
	 */
	private static final JasperReportManager instance = new JasperReportManager();
	
	/**
	 * Format codes accepted by export; any value that is not PDF, RTF or EXCEL, including
	 * EXPORT_HTML itself, produces HTML.
	 */
	public static final int EXPORT_HTML = 1;
	public static final int EXPORT_PDF = 2;
	public static final int EXPORT_RTF = 3;
	public static final int EXPORT_EXCEL = 4;

	public static JasperReportManager getInstance() {
		return instance;
	}

	/**
	 * Constructor
	 */
	protected JasperReportManager() {
	}

	/**
	 * Compile, fill and export a Jasper Report
	 *
	 * @param user the current user
	 * @param trackers the list of tracker
	 * @param jrxml the report to execute
	 * @param parameters the parameters for the report
	 * @param format the format of the output
	 * @param outputStream the stream that will receive the result of the export
	 *
	 * @throws IOException if any error occur
	 */
	@SuppressWarnings("unchecked")
	public void compileFillExport(UserDto user, Collection<TrackerDto> trackers,
			InputStream jrxml, Map parameters, int format, OutputStream outputStream) throws IOException, JRException {
		// If compile or fill throws, the finally block below is never reached, so the output
		// stream stays open for the caller.
		JasperReport jasperReport = compile(jrxml);
		File jrprintFile = fill(user, trackers, parameters, jasperReport);
		// The finally block closes the caller's stream and removes the temporary print file even
		// when export throws.
		try {
			export(jrprintFile, format, outputStream);
		} finally {
			outputStream.close();
			jrprintFile.delete();
		}
	}

	/**
	 * Compile, fill and export a Jasper Report
	 * 
	 * @param user
	 *            the current user
	 * @param reportToExecute
	 *            the report being executed
	 * @param jrxml
	 *            the jrxml to compile
	 * @param parameters
	 *            the input parameters for the compilation
	 * @param format
	 *            the desired output format
	 * @param outputStream
	 *            the stream that will receive the result of the export
	 */
	@SuppressWarnings("unchecked")
	public void compileFillExport(UserDto user, ArtifactDto reportToExecute,
			ArtifactDto jrxml, Map parameters, int format, OutputStream outputStream) throws IOException, JRException {
		// Reads the JRXML artifact's stored content as the given user; a null result or a null
		// stream inside it takes the else branch instead of compiling.
		BinaryStreamDto jrxmlFile = ArtifactManager.getInstance().getContent(user, jrxml, null, ArtifactManager.SILENTLY);
		if (jrxmlFile != null && jrxmlFile.getInputStream() != null) {
			InputStream is = new BufferedInputStream(jrxmlFile.getInputStream());
			try {
				JasperReport jasperReport = compile(is);
				File jrprintFile = fill(user, reportToExecute, parameters, jasperReport);
				// The inner try deletes the print file as soon as export finishes; the outer
				// finally then closes both the output and the JRXML input, even when compile or
				// fill fails.
				try {
					export(jrprintFile, format, outputStream);
				} finally {
					jrprintFile.delete();
				}
			} finally {
				outputStream.close();
				is.close();
			}
		} else {
			// With no content available, a warning is logged and the output stream is closed
			// empty, so the caller gets no document and no exception.
			logger.warn(user + " got empty stream on document: " + jrxml);
			outputStream.close();
		}
	}

	/**
	 * Compile, fill and export a Jasper Report
	 *
	 * @param user the current user
	 * @param report the report to execute
	 * @param jrxml the jrxml to compile
	 * @param parameters the parameters for the report
	 * @param format the format of the output
	 * @param outputStream the stream that will receive the result of the export
	 *
	 * @throws IOException if any error occur
	 */
	@SuppressWarnings("unchecked")
	public void compileFillExport(UserDto user, ArtifactDto report,
			InputStream jrxml, Map parameters, int format, OutputStream outputStream) throws IOException, JRException {
		// Same sequence as the tracker overload, but the data source is built from the report
		// artifact rather than from a tracker collection.
		JasperReport jasperReport = compile(jrxml);
		File jrprintFile = fill(user, report, parameters, jasperReport);
		try {
			export(jrprintFile, format, outputStream);
		} finally {
			outputStream.close();
			jrprintFile.delete();
		}
	}

	/**
	 * Builds an exporter for the requested format, points it at the filled print file and the
	 * caller's stream, and writes the report. Neither the stream nor the file is closed or deleted
	 * here; the calling methods do that.
	 */
	protected void export(File jrprintFile, int format, OutputStream outputStream) throws JRException {
		long start = System.currentTimeMillis();

		JRAbstractExporter exporter = null;
		if (format == EXPORT_EXCEL) {
			exporter = new JExcelApiExporter();
		} else if (format == EXPORT_PDF) {
			exporter = new JRPdfExporter();			
		} else if (format == EXPORT_RTF) {
			exporter = new JRRtfExporter();			
		} else {
			// For HTML, image-based alignment is switched off, and the header and footer
			// parameters are set empty, so the output is a fragment rather than a full page.
			exporter = new JRHtmlExporter();
			((JRHtmlExporter)exporter).setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);

	        // Suppress the document html/body tags
			exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
			exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
		}

        // The exporter reads the filled report from disk via the file path instead of from an
        // in-memory print object.
        exporter.setParameter(JRExporterParameter.INPUT_FILE, jrprintFile);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
        exporter.exportReport();
        
        // Logs elapsed wall-clock milliseconds; for example, a start of 1000 and an end of 1250
        // log "Export time: 250".
        logger.debug("Export time: " + (System.currentTimeMillis() - start));
	}

	/**
	 * Fill a compile Jasper Report
	 *
	 * @param user the current user
	 * @param trackers the list of tracker
	 * @param parameters the parameters for the report
	 * @param jasperReport the report to execute
	 * @return a temp file containing the jrprint
	 *
	 * @throws IOException if any error occur
	 */
	@SuppressWarnings("unchecked")
	protected File fill(UserDto user, Collection<TrackerDto> trackers, Map parameters,
			JasperReport jasperReport) throws IOException, JRException {
		long start = System.currentTimeMillis();
		
		TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, trackers);
		// Creates a uniquely named temporary file with prefix "cbjr" and suffix ".print" in the
		// default temp directory; callers own it and must delete it.
		File jrprintFile = File.createTempFile("cbjr", ".print");
		// Fills the report from the tracker data source plus the caller's parameters and writes
		// the result to the temp file by its absolute path.
		JasperFillManager.fillReportToFile(jasperReport, jrprintFile.getAbsolutePath(), parameters, data);
		
		logger.debug("Filled into: " + jrprintFile.getAbsolutePath() + " time: " + (System.currentTimeMillis() - start));
		return jrprintFile;
	}

	/**
	 * Fill a compile Jasper Report
	 *
	 * @param user the current user
	 * @param report the report being executed
	 * @param parameters the parameters for the report
	 * @param jasperReport the report to execute
	 * @return a temp file containing the jrprint
	 *
	 * @throws IOException if any error occur
	 */
	@SuppressWarnings("unchecked")
	protected File fill(UserDto user, ArtifactDto report, Map parameters,
			JasperReport jasperReport) throws IOException, JRException {
		// Same as the tracker version, but the data source is built from the report artifact, and
		// no fill time is logged.
		TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, report);
		File jrprintFile = File.createTempFile("cbjr", ".print");
		JasperFillManager.fillReportToFile(jasperReport, jrprintFile.getAbsolutePath(), parameters, data);
		return jrprintFile;
	}

	/**
	 * Compile a Jasper Report
	 *
	 * @param jrxmlStream the jrxml stream
	 * @return a compiled JasperReport
	 *
	 * @throws JRException if any error occur
	 */
	protected JasperReport compile(InputStream jrxmlStream) throws JRException {
		// Compiles the JRXML read from the stream; the stream is not closed here, so the caller
		// must close it.
		return JasperCompileManager.compileReport(jrxmlStream);
	}

}
