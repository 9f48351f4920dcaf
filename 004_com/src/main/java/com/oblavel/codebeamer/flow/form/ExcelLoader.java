package com.oblavel.codebeamer.flow.form;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * A POI version of Excel file parser.
 */
public class ExcelLoader implements ImportDataProvider {
	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(ExcelLoader.class);

	/**
	 * @return Returns a list of visible working sheets.
	 */
	public static List<Sheet> getVisibleSheets(Workbook workbook) {
		List<Sheet> result = new ArrayList<Sheet>();

		// Sheet order is kept, so the first visible sheet comes first in the list.
		int len = workbook.getNumberOfSheets();
		for (int i = 0; i < len; i++) {
			if (!workbook.isSheetHidden(i)) {
				Sheet sheet = workbook.getSheetAt(i);

				result.add(sheet);
			}
		}

		return result;
	}

	/**
	 * Returns one list per row from the first visible sheet, in order; an empty result if every
	 * sheet is hidden.
	 */
	@Override
	public List<List<Object>> load(File inputFile) throws IOException {
		List<List<Object>> result = new ArrayList<List<Object>>();

		// create the POI workbook
		Workbook workbook;
		BufferedInputStream in = null;
		try {
			// The stream is closed once the workbook has been read.
			in = new BufferedInputStream(new FileInputStream(inputFile));
			workbook = WorkbookFactory.create(in);
		} catch (InvalidFormatException e) {
			// Wraps format errors so callers only handle IOException.
			throw  new IOException(e);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		// use only the first working sheet (and only the visible parts)
		List<Sheet> visibleSheets = getVisibleSheets(workbook);
		if (visibleSheets.isEmpty()) {
			return result;
		}
		Sheet sheet = visibleSheets.get(0);

		// get the first and last row (zero-based index)
		int firstRow = 0;
		int lastRow = sheet.getLastRowNum();

		for (int i = firstRow; i <= lastRow; i++) {
			// Missing rows become empty lists, so the result keeps one entry per sheet row.
			Row row = sheet.getRow(i);
			List<Object> rowResult = new ArrayList<Object>();

			// a row can be null and that's OK
			if (row != null) {
				// always start with 0 index, so leading empty cells are kept;
				// the last cell number is one-based, thus use less than
				int lastCell = row.getLastCellNum();
				for (int j = 0; j < lastCell; j++) {
					Cell cell = row.getCell(j);

					// empty cells will be null as well
					Object cellData = getCellData(cell, i, j);

					rowResult.add(cellData);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Row #" + i + " is :" + rowResult);
			}

			result.add(rowResult);
		}

		return result;
	}

	/**
	 * Converts <code>cell</code> to a value.
	 *
	 * @param cell {@link Cell} to convert
	 * @param row zero-based row in a sheet this cell is in
	 * @param column zero-based column in a sheet this cell is in
	 *
	 * @return <code>null</code>, a {@link boolean}, a {@link double}, a {@link Date} or a {@link String}
	 */
	private Object getCellData(Cell cell, int row, int column) {
		if (cell == null) {
			return null;
		}

		// A formula is converted using the type of its cached result, so the last calculated value
		// is returned, not the formula.
		return getCellData(cell, row, column, cell.getCellType());
	}

	/**
	 * Indentation character
	 */
	private Character indentationCharacter = '\t';

	/**
	 * @return the indentationCharacter
	 */
	public Character getIndentationCharacter() {
		return indentationCharacter;
	}

	/**
	 * @param indentationCharacter the indentationCharacter to set
	 */
	public ExcelLoader setIndentationCharacter(Character indentationCharacter) {
		this.indentationCharacter = indentationCharacter;

		return this;
	}

	/**
	 * Converts <code>cell</code> to a value according to the given cell type;
	 * string values are prefixed with the cell's indentation.
	 *
	 * @param cell
	 * @param row
	 * @param column
	 * @param cellType
	 * @return the cell value
	 */
	private Object getCellData(Cell cell, int row, int column, int cellType) {
		String result = null;
		CellStyle style = cell.getCellStyle();

		switch (cellType) {
			case Cell.CELL_TYPE_FORMULA:
				return getCellData(cell, row, column, cell.getCachedFormulaResultType());
			case Cell.CELL_TYPE_NUMERIC:
				// Dates are numbers in the sheet; only the cell format tells them apart.
				if (DateUtil.isCellDateFormatted(cell)) {
					Date date = cell.getDateCellValue();

					return date;
				} else {
					double num = cell.getNumericCellValue();

					return num;
				}
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();
			case Cell.CELL_TYPE_ERROR:
	            // Errors come back as their display text, the same as a string cell.
	            return ErrorEval.getText(cell.getErrorCellValue());
			case Cell.CELL_TYPE_STRING:
				RichTextString richText = cell.getRichStringCellValue();

				String indent = "";
				// Each indentation level in the cell style adds one indentation character.
				// Example: level 2 with a tab gives "\t\tName". A null character turns this off.
				if (indentationCharacter != null && style != null && style.getIndention() > 0) {
					for (int i = 0; i < style.getIndention(); i++) {
						indent += indentationCharacter;
					}
				}

				return indent + (richText == null ? "" : richText.toString());
            // Blank and unknown types log a message and return null.
            default:
                logger.info("Unexpected cell type (" + cell.getCellType() + ") on at cell (" + row + ", " + column + ")");
		}

		return result;
	}
}
