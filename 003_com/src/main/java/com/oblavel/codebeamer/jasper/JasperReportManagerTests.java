/*
 * Integration test that adds four bug tracker items with different statuses and custom field
 * values, including nulls, then runs a bundled jrxml design through the injected report manager
 * into PDF, Excel and HTML files. createFile compiles, fills and exports the report for the single
 * bug tracker, checks that the output is not nearly empty, and then checks it with PdfReader or
 * HSSFWorkbook for those two formats. The manager must be set through the setter before any test
 * runs. Output files are deleted unless testOutputDir names a directory in which to keep them.
 */
package com.oblavel.codebeamer.jasper;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectTrackerPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class JasperReportManagerTests extends AbstractProjectTrackerPersistenceTests
{
	private JasperReportManager jasperReportManager;
	
	// for test purposes only: set to a specific dir to keep the generated test files for inspection
	private static final File testOutputDir = null;

	/**
	 * Create four bugtracker items to test reports
	 */
	@Override
	public void setUpBeforeClass() throws Exception
	{
		super.setUpBeforeClass();
		
		// The items below index options 0 to 2, so the bug tracker must have at least three status
		// options; with fewer, get throws IndexOutOfBoundsException.
		final List<TrackerChoiceOptionDto> statusOptions = trackerLayoutDao.findStatusOptionsByTracker(getBugTracker().getId());
		
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		item.setStatus(statusOptions.get(0));
		item.setCustomField(0, "10");
		item.setCustomField(1, "20");
		
		trackerItemDao.create(item);
		
		// reload it to check its status
		TrackerItemDto foundItem = trackerItemDao.findById(item.getId());
		assertTrue(foundItem.getStatus().getName().length() > 0);
		
		item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		item.setStatus(statusOptions.get(1));
		item.setCustomField(0, "15");
		item.setCustomField(1, "8");
		
		trackerItemDao.create(item);
		
		item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		item.setStatus(statusOptions.get(2));
		item.setCustomField(0, "17");
		// The third and fourth items each leave one custom field null, so the report is also
		// filled with missing values, not just the complete pairs 10/20 and 15/8.
		item.setCustomField(1, null);
		
		trackerItemDao.create(item);
		
		item = TestObjectFactory.createTrackerItem();
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
		item.setStatus(statusOptions.get(2));
		item.setCustomField(0, null);
		item.setCustomField(1, "22");
		
		trackerItemDao.create(item);
	}
	
	/**
	 * Create a file with a simple table of tracker items.
	 * The caller is responsible for cleaning up the file (i.e. delete it)
	 * @throws Exception
	 */
	protected File createFile(int format) throws Exception
	{
		final InputStream jrDesignStream = getClass().getResourceAsStream("/com/oblavel/codebeamer/jasper/data/simpleTrackerReport.jrxml");
		assertNotNull(jrDesignStream);
		
		String suffix = null;
		switch (format)
		{
		case JasperReportManager.EXPORT_PDF: 
			suffix = ".pdf";
			break;

		case JasperReportManager.EXPORT_RTF: 
			suffix = ".rtf";
			break;

		case JasperReportManager.EXPORT_EXCEL: 
			suffix = ".xls";
			break;

		default:
			suffix = ".html";
			break;
		}
		
		// With a null directory createTempFile uses the system temp dir; the empty file it
		// reserves is deleted, and the FileOutputStream below creates it again under the same
		// unique name.
		File outputFile = File.createTempFile("cbjs", suffix, testOutputDir);
		outputFile.delete();
		final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		
		// Parameters are null, and compileFillExport closes the buffered stream itself, which
		// flushes it, so the file length can be checked right after the call.
		jasperReportManager.compileFillExport(getProjectAdmin(), PersistenceUtils.createSingleItemList(getBugTracker()), 
							jrDesignStream, null, format, outputStream);
		
		// A bare size check for every format; HTML gets only this check, while PDF and Excel are
		// also parsed below.
		assertTrue(outputFile.length() > 10);
		
		switch (format)
		{
		case JasperReportManager.EXPORT_PDF: 
			assertValidPdf(outputFile);
			break;

		case JasperReportManager.EXPORT_RTF: 
			suffix = ".rtf";
			break;

		case JasperReportManager.EXPORT_EXCEL: 
			assertValidExcel(outputFile);
			break;

		default:
			break;
		}
		
		return outputFile;
	}
	
	public void testSimplePdf() throws Exception
	{
		final File file = createFile(JasperReportManager.EXPORT_PDF);
		try
		{
			assertValidPdf(file);
		}
		finally
		{
			// The finally block removes the file even when the PDF check fails, unless
			// testOutputDir keeps it for inspection.
			if (testOutputDir == null)
			{
				file.delete();
			}
		}
	}

	public void testSimpleExcel() throws Exception
	{
		final File file = createFile(JasperReportManager.EXPORT_EXCEL);
		if (testOutputDir == null)
		{
			file.delete();
		}
	}

	public void testSimpleHtml() throws Exception
	{
		final File file = createFile(JasperReportManager.EXPORT_HTML);
		if (testOutputDir == null)
		{
			file.delete();
		}
	}

	/**
	 * Check that the file is a valid pdf (includes at least one page)
	 * @param pdfFile
	 * @throws IOException 
	 */
	protected static void assertValidPdf(final File pdfFile) throws IOException
	{
		final InputStream inputStream = new BufferedInputStream(new FileInputStream(pdfFile));
		try
		{
			final PdfReader pdfReader = new PdfReader(inputStream);
			// A PDF that parses but has zero pages still fails here.
			assertTrue(pdfReader.getNumberOfPages() > 0);
		}
		finally
		{
			inputStream.close();
		}
	}
	
	/**
	 * Check that the file can be parsed as Excel file
	 * @param excelFile
	 * @throws IOException 
	 */
	protected static void assertValidExcel(final File excelFile) throws IOException
	{
		final InputStream inputStream = new BufferedInputStream(new FileInputStream(excelFile));
		// The constructor parses the whole stream as an Excel workbook, so a file it cannot read
		// fails with an IOException before the sheet count is checked.
		final HSSFWorkbook wb = new HSSFWorkbook(inputStream);
		try
		{
			assertTrue(wb.getNumberOfSheets() > 0);
		}
		finally
		{
			inputStream.close();
		}
	}
	
	/**
	 * @param jasperReportManager the jasperReportManager to set
	 */
	public void setJasperReportManager(JasperReportManager jasperReportManager)
	{
		this.jasperReportManager = jasperReportManager;
	}
	
}
