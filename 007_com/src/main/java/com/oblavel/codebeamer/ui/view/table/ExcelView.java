package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.displaytag.Messages;
import org.displaytag.exception.BaseNestableJspTagException;
import org.displaytag.exception.SeverityEnum;
import org.displaytag.export.BinaryExportView;
import org.displaytag.model.Column;
import org.displaytag.model.ColumnIterator;
import org.displaytag.model.HeaderCell;
import org.displaytag.model.Row;
import org.displaytag.model.RowIterator;
import org.displaytag.model.TableModel;

/**
 * A view that generates an Excel XLSX file.
 */
public class ExcelView implements BinaryExportView {
	private static final Logger logger = Logger.getLogger(ExcelView.class);

	// Excel 2007 values
	private static final SpreadsheetVersion spreadSheetVersion = SpreadsheetVersion.EXCEL2007;
	private int maxValueSize = spreadSheetVersion.getMaxTextLength();

	// Parameters
	private TableModel model;
	private boolean exportFull;
	private boolean header;
	private boolean decorated;

	public ExcelView() {
		super();
	}

	/**
	 * The maximum text length to be saved in Cell is limited.
	 * Longer texts are split into multiple cells or truncated.
	 */
    public int getMaxValueSize() {
    	return maxValueSize;
	}

	public ExcelView setMaxValueSize(int maxValueSize) {
		this.maxValueSize = maxValueSize;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.displaytag.export.BinaryExportView#setParameters(org.displaytag.model
	 * .TableModel, boolean, boolean, boolean)
	 */
	public void setParameters(TableModel tableModel, boolean exportFullList, boolean includeHeader, boolean decorateValues) {
		this.model = tableModel;
		this.exportFull = exportFullList;
		this.header = includeHeader;
		this.decorated = decorateValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.displaytag.export.BinaryExportView#getMimeType()
	 */
	public String getMimeType() {
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.displaytag.export.BinaryExportView#doExport(java.io.OutputStream)
	 */
	public void doExport(OutputStream out) throws JspException {
		try {
			Workbook wb = null;
			Sheet sh = null;
			// create a new workbook if we don't have one
			if (wb == null) {
				wb = new XSSFWorkbook();
			}
			// create a new sheet if we don't have one
			if (sh == null) {
				sh = wb.createSheet("-");
			}

			int rowNum = 0;
			int colNum = 0;

			if (header) {
				// create the table header, using the specific for list headers
				rowNum = createHeaderRow(wb, sh, rowNum, colNum);
			}

			// iterate and export the row data
			int firstDataRow = -1;
			int lastDataRow = -1;
			int summaryColumnNum = getSummaryColumnNumber();
			TableModel model = this.model;
			if(!exportFull) {
			}
			final RowIterator rowIterator = model.getRowIterator(exportFull); // the full list or the current page
			while (rowIterator.hasNext()) {
				final Row row = rowIterator.next();

				org.apache.poi.ss.usermodel.Row xlsRow = POIExcelUtils.getOrCreateRow(sh, rowNum++);
				lastDataRow = xlsRow.getRowNum();
				if(firstDataRow == -1) {
					firstDataRow = lastDataRow;
				}
				
				colNum = 0;
				// get a column iterator for the single selected row
				final ColumnIterator columnIterator = row.getColumnIterator(this.model.getHeaderCellList());
				
				while (columnIterator.hasNext()) {
					final Column column = columnIterator.nextColumn();
					final Object value = column.getValue(decorated);

					org.apache.poi.ss.usermodel.Cell cell = xlsRow.createCell(colNum);
					// Only the column titled "summary" (any case) gets a hyperlink, and only when
					// the row object is a ReferableDto.
					if(colNum == summaryColumnNum) {
						// if this cell contains the ReferableDto
						// then create an hyperlink for the Cell to the corresponding item
						Object obj = row.getObject();
						if(obj instanceof ReferableDto) {
							final ReferableDto referable = (ReferableDto)obj;
							POIExcelUtils.createHyperlinkToReferable(cell, referable);
						}
					}
					
					if ( value instanceof Number ) {
						cell.setCellType(CellType.NUMERIC);
						cell.setCellValue(((Number) value).doubleValue());
					} else {
						// A non-null result means the value was written as a date; only otherwise
						// is it stored as text.
						if(POIExcelUtils.setDate(cell,value) == null) {

							// TODO check if CellStyle should be specified here

							cell.setCellType(CellType.STRING);
							
							String text = escapeColumnValue(value);

							// wrap long texts
							if(text != null && text.length() > 200) {
								POIExcelUtils.wrapText(cell);
							}
							
							// the maximum text length cell is limited. 
							// so if text is too long multiple cells are needed to save this text
							if(text != null && text.length() > maxValueSize) {
								// Splitting into extra cells is only done in the last column, so
								// new cells cannot overwrite following columns.
								if (!columnIterator.hasNext()) {
									if (logger.isDebugEnabled()) {
										logger.debug("Split the long text to pieces and add as new cells at the end of the row. Text length:" + text.length());
									}

									do {
										String firstPart = text.substring(0, maxValueSize);
										cell.setCellValue(POIExcelUtils.createRichTextString(cell, firstPart));

										++colNum;
										cell = xlsRow.createCell(colNum);
										text = text.substring(maxValueSize);

									} while (text.length() > maxValueSize && colNum < spreadSheetVersion.getMaxColumns());
								}

								// Truncation keeps the cell at exactly maxValueSize characters
								// including the three dots.
								if (text.length() > maxValueSize) {
									// if the string is still too long
									text = text.substring(0, maxValueSize - 3) + "...";
								}
							}
							
							cell.setCellValue(POIExcelUtils.createRichTextString(cell, text));
						}
					}
					
					// colNum may already have moved past split cells, so the next column lands
					// after them.
					++colNum;
				}
			}

			// Autosize all the columns
			POIExcelUtils.autoSizeColumns(sh, 0, colNum);

			// firstDataRow stays -1 when there are no rows, and then no named ranges are created.
			if( firstDataRow != -1) {
				createNamedRangesForColumns(sh, firstDataRow, lastDataRow);
			}

			// finally, write out the generated workbook
			wb.write(out);
		}
		catch (Exception e) {
			// Every failure, including output stream errors, is reported as an
			// ExcelGenerationException.
			throw new ExcelGenerationException(e);
		}
	}

	/**
	 * @return XLSX column index or -1 if not found
	 */
	private int getSummaryColumnNumber() {
		int summaryColumnIndex = -1;
		
		{
			int columnIndex = 0;
			
			// check the correct column
			for(String columnName : getColumnHeaders()) {
				if("summary".equalsIgnoreCase(columnName)) {
					summaryColumnIndex = columnIndex;
					break;
				}
				
				++columnIndex;
			}
		}
		return summaryColumnIndex;
	}

	/**
	 * @return the row number following the header row
	 */
	private int createHeaderRow(Workbook wb, Sheet sheet, int rowNum, int colNum) {
		// create a new row
		org.apache.poi.ss.usermodel.Row headerRow = POIExcelUtils.getOrCreateRow(sheet, rowNum++);

		// Lets bold the header cells
		CellStyle headerStyle = POIExcelUtils.createHeaderStyle(wb);

		// write the values
		final List<String> columnHeaders = getColumnHeaders();
		for (final String columnHeader : columnHeaders) {
			org.apache.poi.ss.usermodel.Cell cell = headerRow.createCell(colNum++);
			cell.setCellType(CellType.STRING);
			cell.setCellValue(POIExcelUtils.createRichTextString(cell, columnHeader));
			cell.setCellStyle(headerStyle);
		}
		return rowNum;
	}

	/**
	 * @return the list of the exported column "titles".
	 */
	private List<String> getColumnHeaders() {
		final List<String> columnHeaders = new ArrayList<String>();

		// iterate and header cells for auto titles
		final Iterator iterator = model.getHeaderCellList().iterator();
		while (iterator.hasNext()) {
			final HeaderCell headerCell = (HeaderCell) iterator.next();
			String columnHeader = headerCell.getTitle();
			// Untitled columns fall back to the capitalised bean property name.
			if (columnHeader == null) {
				columnHeader = StringUtils.capitalize(headerCell.getBeanPropertyName());
			}
			columnHeaders.add(columnHeader);
		}

		return columnHeaders;
	}
	
	private void createNamedRangesForColumns(Sheet sheet, int firstDataRow, int lastDataRow) {

		int col = 0;

		// use the exported column titles for column names
		List<String> columnHeaders = getColumnHeaders();

		col = POIExcelUtils.createNamedRangesForColumns(sheet, firstDataRow, lastDataRow, col, columnHeaders, true);
	}


	protected String escapeColumnValue(Object rawValue) {
		String result;
		// Null stays null so the caller can skip length checks.
		if(rawValue == null) return null;
		result=ObjectUtils.toString(rawValue);
		// Tabs and carriage returns are replaced as characters, before the Java escape
		// round trip, so literal backslash sequences in the text are kept.
		result = StringUtils.trimToEmpty(result);

		//TODO why do we get \t? when does this happen?
        result = StringUtils.replace(result, "\t", "    ");
        result = StringUtils.replace(result, "\r", " ");
        result = StringEscapeUtils.unescapeJava(StringEscapeUtils.escapeJava(result));
		return result;
	}
	
	/**
	 * Exception for Excel export errors.
	 */
	static class ExcelGenerationException extends BaseNestableJspTagException {

		/**
		 * generated ID.
		 */
		private static final long serialVersionUID = 899149338534L;

		/**
		 * Instantiates a new Excel generation exception.
		 * 
		 * @param cause
		 *            Previous exception
		 */
		public ExcelGenerationException(Throwable cause) {
			super(ExcelView.class, Messages.getString("ExcelView.errorexporting"), cause);
		}

		/**
		 * @see org.displaytag.exception.BaseNestableJspTagException#getSeverity()
		 */
		public SeverityEnum getSeverity() {
			return SeverityEnum.ERROR;
		}
	}
}
