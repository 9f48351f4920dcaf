/*
 * Runs a JRXML report from start to finish: compile the template, fill it into a temporary .print
 * file, then export that file to the caller's stream in the chosen format. The three
 * compileFillExport overloads differ only in where the template and the data come from. The data
 * is either the items of a set of trackers or the result of a saved report, and the template is
 * either a given stream or an artifact's stored content. Each overload closes the output stream
 * after exporting and deletes the temporary file in a finally block. Compiled reports are not
 * cached.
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
 * Compiles JRXML reports, fills them with tracker items and exports the result.
 */
public class JasperReportManager
{
	private static final Logger logger = Logger.getLogger(JasperReportManager.class);
	/**
	 * A single shared instance; the constructor is protected, so subclasses can still be created.
	 */
	private static final JasperReportManager instance = new JasperReportManager();

	/**
	 * Format codes for export. Any other value, including 1, gives HTML.
	 */
	public static final int EXPORT_HTML = 1;
	public static final int EXPORT_PDF = 2;
	public static final int EXPORT_RTF = 3;
	public static final int EXPORT_EXCEL = 4;

	public static JasperReportManager getInstance()
	{
		return instance;
	}

	protected JasperReportManager()
	{
	}

	public void compileFillExport(
		UserDto user,
		Collection<TrackerDto> trackers,
		InputStream jrxml,
		@SuppressWarnings("rawtypes") Map parameters,
		int format,
		OutputStream outputStream
	) throws IOException, JRException
	{
		// Compile and fill run before the try block; a failure in either leaves the output stream
		// open.
		JasperReport jasperReport = compile(jrxml);
		File jrprintFile = fill(user, trackers, parameters, jasperReport);
		try
		{
			export(jrprintFile, format, outputStream);
			// The stream is closed here once export succeeds, so callers cannot write to it
			// afterwards.
			outputStream.close();
		}
		finally
		{
			// Runs even when export throws, so the temporary .print file does not pile up.
			jrprintFile.delete();
		}
	}

	public void compileFillExport(
		UserDto user,
		ArtifactDto reportToExecute,
		ArtifactDto jrxml,
		@SuppressWarnings("rawtypes") Map parameters,
		int format,
		OutputStream outputStream
	) throws IOException, JRException
	{

		// The template is read from the stored content of the jrxml artifact, on behalf of the
		// user.
		BinaryStreamDto jrxmlFile = ArtifactManager.getInstance().getContent(
			user, jrxml, null, ArtifactManager.SILENTLY);

		// With no stored content, a null stream is passed to compile.
		InputStream input = (jrxmlFile != null ? new BufferedInputStream(jrxmlFile.getInputStream()) : null);
		try
		{
			JasperReport jasperReport = compile(input);
			File jrprintFile = fill(user, reportToExecute, parameters, jasperReport);
			try
			{
				export(jrprintFile, format, outputStream);
				outputStream.close();
			}
			finally
			{
				jrprintFile.delete();
			}
		}
		finally
		{
			// The template stream opened here is closed here, whether compile, fill or export
			// fails or not.
			if (input != null)
			{
				input.close();
			}
		}
	}

	public void compileFillExport(
		UserDto user,
		ArtifactDto report,
		InputStream jrxml,
		@SuppressWarnings("rawtypes") Map parameters,
		int format,
		OutputStream outputStream
	) throws IOException, JRException
	{
		JasperReport jasperReport = compile(jrxml);
		File jrprintFile = fill(user, report, parameters, jasperReport);
		try
		{
			export(jrprintFile, format, outputStream);
			outputStream.close();
		}
		finally
		{
			jrprintFile.delete();
		}
	}

	protected void export(File jrprintFile, int format, OutputStream outputStream) throws JRException
	{
		long startTime = System.currentTimeMillis();
		JRAbstractExporter exporter = null;
		{
			Object o;
			if (format == EXPORT_EXCEL)
			{
				o = new JExcelApiExporter();
			}
			else if (format == EXPORT_PDF)
			{
				o = new JRPdfExporter();
			}
			else if (format == EXPORT_RTF)
			{
				o = new JRRtfExporter();
			}
			else
			{
				// default to HTML
				o = new JRHtmlExporter();
				((JRAbstractExporter) o).setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
				((JRAbstractExporter) o).setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
				((JRAbstractExporter) o).setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
			}

			((JRAbstractExporter) o).setParameter(JRExporterParameter.INPUT_FILE, jrprintFile);
			((JRAbstractExporter) o).setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);

			((JRAbstractExporter) o).exportReport();
		}
		logger.debug("Export time: " + (System.currentTimeMillis() - startTime));
	}

	@SuppressWarnings("rawtypes")
	protected File fill(
		UserDto user,
		Collection<TrackerDto> trackers,
		Map parameters,
		JasperReport jasperReport) throws IOException, JRException
	{
		long startTime = System.currentTimeMillis();
		TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, trackers);
		// Each fill writes to a new temporary file in the default temp directory; the caller must
		// delete it.
		File jrprintFile = File.createTempFile("cbjr", ".print");
		JasperFillManager.fillReportToFile(
			jasperReport,
			jrprintFile.getAbsolutePath(),
			parameters,
			data);
		logger.debug("Filled into: " + jrprintFile.getAbsolutePath() + " time: " + (System.currentTimeMillis() - startTime));
		return jrprintFile;
	}

	@SuppressWarnings("rawtypes")
	protected File fill(
		UserDto user,
		ArtifactDto report,
		Map parameters,
		JasperReport jasperReport) throws IOException, JRException
	{
		// Data comes from running the saved report instead of loading whole trackers.
		TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, report);
		File jrprintFile = File.createTempFile("cbjr", ".print");
		JasperFillManager.fillReportToFile(
			jasperReport,
			jrprintFile.getAbsolutePath(),
			parameters,
			data);
		return jrprintFile;
	}

	protected JasperReport compile(InputStream jrxmlStream) throws JRException
	{
		JasperReport report = JasperCompileManager.compileReport(jrxmlStream);
		// compiled reports are not cached here, it is the responsibility of the caller, if needed at all
		return report;
	}

}
