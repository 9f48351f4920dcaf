package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Throwables;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.DocumentFactoryHelper;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A helper to check / limit the size of an Excel workbook before processing it.<br>
 * 
 */
public class WorkbookSizeCheck  {
	/**
	 * Shared by the class and its inner handlers and listeners.
	 */
	private static final Logger logger = Logger.getLogger(WorkbookSizeCheck.class);
	
	/**
	 * Optional. When nothing is injected, getWorkbookSizeLimits() falls back to the defaults of
	 * WorkbookSizeLimits.
	 */
	@Autowired(required = false)
	private WorkbookSizeLimits workbookSizeLimits;
	

	/**
	 * @return  current workbook size limits.
	 */
	public WorkbookSizeLimits getWorkbookSizeLimits() {
		// Created lazily, so the limit getters and BigExcelException always have limits to read,
		// even without injection.
		if (workbookSizeLimits == null) {
			workbookSizeLimits = new WorkbookSizeLimits();
		}
		return workbookSizeLimits;
	}

	public void setWorkbookSizeLimits(WorkbookSizeLimits workbookSizeLimits) {
		this.workbookSizeLimits = workbookSizeLimits;
		if (workbookSizeLimits == null) {
			workbookSizeLimits = new WorkbookSizeLimits();
		}
	}

	public int getMaxRows() {
		return getWorkbookSizeLimits().getMaxRows();
	}

	public int getMaxColumns() {
		return getWorkbookSizeLimits().getMaxColumns();
	}

	public int getMaxCells() {
		return getWorkbookSizeLimits().getMaxCells();
	}

	/**
	 * Checks the size (number of rows, columns and cells) of the Excel workbook.
	 * 
	 * @param excel Excel XLS / XLSX (Excel >= 2007)  file to check.
	 * @return a temp file containing the whole file (i.e. InputStream does not need to be closed).
	 * @throws IOException
	 */
	public File checkLimits(InputStream excel) throws IOException {
		// The stream is copied to a file so it can be read more than once: for format detection,
		// the size check, and later by the caller. On success the caller owns the file and must
		// delete it. deleteOnExit only covers files that are left behind.
		File tmpFile = File.createTempFile(getClass().getSimpleName(), "tmp");
		tmpFile.deleteOnExit();
		Common.copyStream(excel, new FileOutputStream(tmpFile));
		// The caller's stream is fully consumed and closed here.
		excel.close();
		try {
			boolean xlsx = isXLSX(tmpFile);
			if (xlsx) {
				checkLimitsinXLSX(tmpFile);
			} else {
				checkLimitsInXLS(tmpFile);
			}
			return tmpFile;
		} catch (Throwable th) {
			// On failure the temp file is removed, so the caller never receives or leaks it.
			FileUtils.deleteQuietly(tmpFile);
			
			// IOExceptions pass through unchanged. Anything else, including the runtime
			// BigExcelException, reaches the caller as the cause of an IOException.
			Throwables.propagateIfInstanceOf(th, IOException.class);
			throw new IOException(th);
		}
	}
	
	/**
	 * @param excel File to check.
	 * @return true if the supplied file is in OOXML (Excel >= 2007) format, false if the supplied file is in OLE2 (Excel 2003) file format.
	 * @throws IOException in case of a error
	 */
	public boolean isXLSX(File excel) throws IOException {
		// Each header test reads the first bytes and pushes them back. The 1000-byte pushback
		// buffer lets the second test see the same start of the file.
		InputStream inp = new PushbackInputStream(new FileInputStream(excel), 1000);
		try {
			try {
				if (DocumentFactoryHelper.hasOOXMLHeader(inp)) {
					return true;
				}
			} catch (Throwable ignored) {
				if (logger.isDebugEnabled()) {
					logger.debug(ignored);
				}
			}
	        
			try {
				if (POIFSFileSystem.hasPOIFSHeader(inp)) {
					return false;
				}
			} catch (Throwable ignored) {
				if (logger.isDebugEnabled()) {
					logger.debug(ignored);
				}
			}
			
			// Neither header matched, or both tests failed. This is thrown inside the try and
			// cleaned up by finally.
			throw new IllegalArgumentException("Your InputStream was neither an XLS (OLE2), nor an XLSX (OOXML) file format");
		} finally {
			IOUtils.closeQuietly(inp);
		}
    }

	/**
	 * Exception thrown if a workbook limit is hit.
	 * 
	 */
	public class BigExcelException extends CodebeamerRuntimeException {
		/**
		 * An inner (non-static) class, so the message can report the limits of the owning checker.
		 */
		public BigExcelException() {
			super("The Excel file contains too many rows/columns or cells. (maxRows=" +getMaxRows() + ", maxColumns=" +getMaxColumns() + ", maxCells=" +getMaxCells() + ")");
		}
	}


	/**
	 * Checks the size of a XLS file
	 * @param excel Excel XLS file to check
	 * @throws IOException in case of an IO error.
	 */
	private void checkLimitsInXLS(File excel) throws IOException {
		POIFSFileSystem poifs = new POIFSFileSystem(new BufferedInputStream(new FileInputStream(excel)));
		// A "Workbook" stream inside an OLE2 container holds the record stream of all sheets.
		InputStream din = poifs.createDocumentInputStream("Workbook");
		try {
			// construct our HSSFRequest, and register a listener for all records
			HSSFRequest req = new HSSFRequest();
			req.addListenerForAllRecords(new HSSFListener() {
				// A single listener serves the whole Workbook stream, so the cell count covers
				// every sheet together, not each sheet.
				int numCells = 0;

				public void processRecord(Record record) {
					switch (record.getSid()) {
						case RowRecord.sid: {
							RowRecord rowrec = (RowRecord) record;
							int rowNo = rowrec.getRowNumber();
							int lastCol = rowrec.getLastCol();
							// The row number is compared with the limit as it stands in the
							// record.
							if (rowNo > getMaxRows()) {
								throw new BigExcelException();
							}
							if (lastCol > getMaxColumns()) {
								throw new BigExcelException();
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Row found, first column at " + rowrec.getFirstCol() + " last column at " + rowrec.getLastCol());
							}
							break;
						}
						default: {
							break;
						}	
					}
					
					// walk through all cell records
					if (record instanceof CellValueRecordInterface) {
						if (numCells++ > getMaxCells()) {
							throw new BigExcelException();
						}
					}
				}
			});

			// fire off the processing
			HSSFEventFactory factory = new HSSFEventFactory();		
			// A BigExcelException thrown by the listener stops processing here and propagates out
			// of this method.
			factory.processEvents(req, din);
		} finally {
			IOUtils.closeQuietly(din);
			IOUtils.closeQuietly(poifs);
		}
	}

	/**
	 * Checks the size of a XLSX file.
	 * 
	 * @param excel Excel XLSX (Excel >= 2007) file to check
	 * @throws Exception in case of an IO or parsing error.
	 */
	private void checkLimitsinXLSX(File excel) throws Exception {
		OPCPackage pkg = OPCPackage.open(excel);
		try {
			XSSFReader xssfReader = new XSSFReader(pkg);
			SharedStringsTable sst = xssfReader.getSharedStringsTable();
			// One parser, and so one handler, is reused for every sheet. The handler's cell total
			// therefore accumulates across the whole workbook.
			XMLReader parser = fetchSheetParser(sst);

			// process all sheets
			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			while (sheets.hasNext()) {
				InputStream sheet = sheets.next();
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("SheetName: " + sheets.getSheetName());
					}
					InputSource sheetSource = new InputSource(sheet);
					// Limit violations come out of parse() as BigExcelException.
					parser.parse(sheetSource);
				} finally {
					sheet.close();
				}
			}
		} finally {
			pkg.close();
		}
	}
	
	/**
	 * @param sst shared strings table of the workbook (not used by the size counting handler)
	 * @return a SAX parser counting rows, columns and cells of a sheet
	 * @throws SAXException
	 */
	public XMLReader fetchSheetParser(SharedStringsTable sst)
			throws SAXException {
		// External entities are disabled before the parser sees any sheet content.
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// sheet XML never needs external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// A new handler per call, so its counters start at zero.
		ContentHandler handler = new CountRowsAndColumnsSheetHandler();
		parser.setContentHandler(handler);
		return parser;
	}

	/**
	 * Counts rows, columns per row and all cells of a sheet, and throws {@link BigExcelException} if a limit is exceeded.
	 */
	private class CountRowsAndColumnsSheetHandler extends DefaultHandler {
		/**
		 * Cells in the current row. Reset at each row start.
		 */
		int numColumns = 0;
		/**
		 * Cells across everything this handler has parsed.
		 */
		int totalNumCells = 0;
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if ("row".equalsIgnoreCase(name)) {
				try {
					// A row with no "r" attribute makes parseInt fail. That row's number is then
					// not checked, but its cells are still counted.
					int rowNum = Integer.parseInt(attributes.getValue("r"));
					if (rowNum > getMaxRows()) {
						throw new BigExcelException();
					}
				} catch (NumberFormatException ignored) {
					if (logger.isDebugEnabled()) {
						logger.debug(ignored);
					}
				}
				
				// The column count restarts for each row, so the column limit applies per row.
				numColumns = 0;
			}
			
			if ("c".equalsIgnoreCase(name)) {
				// Columns are counted by "c" elements, not taken from the cell reference.
				if (numColumns++ > getMaxColumns()) {
					throw new BigExcelException();
				}
				
				if (totalNumCells++ > getMaxCells()) {
					throw new BigExcelException();
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
