package com.oblavel.codebeamer.jasper;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class JasperReportManager
{
	private static final Logger logger = Logger.getLogger(JasperReportManager.class);
	
	/**
	 * The class holds no instance fields, so this single shared instance keeps no state between
	 * calls.
	 */
	private static final JasperReportManager instance = new JasperReportManager();
	
	/** Html export type */
	public static final int EXPORT_HTML = 1; 
	
	/** PDF export type */
	public static final int EXPORT_PDF = 2; 
	
	/** RTF (Rich Text Format (Word Processor)) */
	public static final int EXPORT_RTF = 3; 
	
	/** Excel export type */
	public static final int EXPORT_EXCEL = 4;
	
	/**
	 * Get an instance of <code>JasperReportManager</code>.
	 */
	public static JasperReportManager getInstance()
	{
		return instance;
	}

	/**
	 * Constructor.
	 */
	protected JasperReportManager()
	{
		super();
	}

	/**
	 * Compile and fill and export the jasperReports report into the output stream, which is closed afterwards
	 * @param jrxml the report design
	 * @throws IOException 
	 * @throws JRException 
	 */
	public void compileFillExport(final UserDto user, final Collection<TrackerDto> trackers, final InputStream jrxml,
							Map parameters, int format, OutputStream outputStream
							) throws IOException, JRException
	{
		// The jrxml stream is read but not closed here, so the caller owns it. The output stream
		// is closed only when export completes; if compile, fill or export throws, it is left
		// open.
		final JasperReport jasperReport = compile(jrxml);
		// The jrprint temp file exists only once fill returns. The finally below deletes it
		// whether or not export succeeds.
		File jrprintFile = fill(user, trackers, parameters, jasperReport);
		
		try
		{
			export(jrprintFile, format, outputStream);
			outputStream.close();
		}
		finally
		{
			// delete the temporary jrprint file
			jrprintFile.delete();
		}
	}

	/**
	 * Compile and fill and export the jasperReports report and transform is as per <code>format</code>
	 * @throws IOException 
	 * @throws DocumentSccException 
	 * @throws JRException 
	 */
	public void compileFillExport(final UserDto user, final ArtifactDto reportToExecute, final ArtifactDto jrxml,
			Map parameters, int format, OutputStream outputStream
			) throws IOException, JRException, DocumentSccException
	{
		// Checks the jrxml artifact out to a local file. Unlike the other two overloads, this one
		// opens and closes the design stream itself.
		final DocumentScc scc = DocumentScc.getInstance("db");
		final File jrxmlFile = scc.checkout(user, jrxml);
		final InputStream input = new BufferedInputStream(new FileInputStream(jrxmlFile));
		try
		{
			final JasperReport jasperReport = compile(input);
			// Rows come from executing reportToExecute; the jrxml artifact supplies only the
			// design.
			final File jrprintFile = fill(user, reportToExecute, parameters, jasperReport);
			try
			{
				export(jrprintFile, format, outputStream);
				outputStream.close();
			}
			finally
			{
				// delete the temporary jrprint file
				jrprintFile.delete();
			}
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Compile and fill and export the jasperReports report and transform is as per <code>format</code>
	 * @throws IOException 
	 * @throws JRException 
	 */
	public void compileFillExport(final UserDto user, final ArtifactDto report, final InputStream jrxml, 
						Map parameters, 
						int format, OutputStream outputStream
						) throws IOException, JRException
	{
		final JasperReport jasperReport = compile(jrxml);
		final File jrprintFile = fill(user, report, parameters, jasperReport);
		
		try
		{
			export(jrprintFile, format, outputStream);
			outputStream.close();
		}
		finally
		{
			// delete the temporary jrprint file
			jrprintFile.delete();
		}
	}

	/**
	 * Any format value other than EXCEL, PDF or RTF, including 0 or EXPORT_HTML, produces HTML.
	 */
	protected void export(final File jrprintFile, int format, OutputStream outputStream) throws JRException
	{
		long startTime = System.currentTimeMillis();
		
		JRAbstractExporter exporter = null;
		if (format == EXPORT_EXCEL)
		{
			exporter = new JExcelApiExporter();
		}
		else if (format == EXPORT_PDF)
		{
			exporter = new JRPdfExporter();
		}
		else if (format == EXPORT_RTF)
		{
			exporter = new JRRtfExporter();
		}
		else
		{
			// 	default is html
			exporter = new JRHtmlExporter();
			// With no spacer images, the HTML output needs no separately served image files.
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
	        // Empty header and footer replace the exporter's defaults, so only the report body is
	        // written.
	        exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
	        exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
		}
		
		// The exporter reads the filled report back from the jrprint file rather than from memory.
		exporter.setParameter(JRExporterParameter.INPUT_FILE, jrprintFile);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
        exporter.exportReport();
        
        // Elapsed milliseconds for the export step alone.
        logger.debug("Export time: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Fill the tracker report into a temporary jrprint file and return that file
	 * @throws IOException 
	 * @throws JRException 
	 */
	protected File fill(final UserDto user, final Collection<TrackerDto> trackers, Map parameters,  
								final JasperReport jasperReport) throws IOException, JRException
	{
		long startTime = System.currentTimeMillis();
		
		// Uses the defaults: only open items, with field descriptions as lookup keys.
		final TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, trackers);
		
		// fill the report into jrprint file
		final File jrprintFile = File.createTempFile("cbjr", ".print");
		// The filled report goes to a new file in the default temp directory, and the caller must
		// delete it.
		JasperFillManager.fillReportToFile(jasperReport, jrprintFile.getAbsolutePath(), parameters, data);
		
		logger.debug("Filled into: " + jrprintFile.getAbsolutePath() + " time: "
						+ (System.currentTimeMillis() - startTime));
		
		return jrprintFile;
	}
	
	/**
	 * Fill the report with the results of the executed report into a temporary jrprint file and return that file
	 * @throws IOException 
	 * @throws JRException 
	 */
	protected File fill(final UserDto user, final ArtifactDto report, Map parameters,
					final JasperReport jasperReport) throws IOException, JRException
	{
		// Executes the tracker report for this user; its result becomes the report rows.
		final TrackerItemCollectionDataSource data = new TrackerItemCollectionDataSource(user, report);
		
		final File jrprintFile = File.createTempFile("cbjr", ".print");
		JasperFillManager.fillReportToFile(jasperReport, jrprintFile.getAbsolutePath(), parameters, data);
		
		return jrprintFile;
	}
	
	/**
	 * Compile the specified jrxml stream and return the compiled report
	 * @param jrxmlStream
	 * @return the compiled report
	 * @throws JRException 
	 */
	protected JasperReport compile(final InputStream jrxmlStream) throws JRException
	{
		// Compiles on every call with no caching, so repeated exports of one design pay the
		// compile cost each time.
		final JasperReport jasperReport = JasperCompileManager.compileReport(jrxmlStream);
		return jasperReport;
	}

}
