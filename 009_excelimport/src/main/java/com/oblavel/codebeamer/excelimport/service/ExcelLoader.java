/*
 * Reads one visible worksheet of an Excel workbook into a list of rows of cell values and packs
 * the rows, sheet names, hidden-column flag, pictures and workbook properties into an
 * ImportResult. The path runs from load through selectSheet and loadImages to loadSheet, which
 * first finds the column range with computeColumnsToLoad and then turns each cell into a value
 * with getCellData. A cell whose hyperlink points at a cell on another sheet is replaced by a
 * ReferencedTable that holds that sheet's rows, loaded through the same loadSheet. The fields
 * loadHiddenCols, hasHiddenCols, images and firstEditableRow hold per-load state that these
 * methods share, so the order of calls inside load matters.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.google.common.collect.ForwardingList;
import com.google.common.math.DoubleMath;
import com.oblavel.codebeamer.excelimport.utils.MaxConfigUtil;
import com.oblavel.codebeamer.excelimport.utils.POIExcelUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;

public class ExcelLoader {

	private static final Logger logger = LogManager.getLogger(ExcelLoader.class);

	/**
	 * Appended once per indent level of a string cell's style.
	 */
	private static final Character INDENTATION_CHARACTER = '\t';

	private final File importTempDirectory;

	private final ImportRequestContext requestContext;

	private final MaxConfigUtil maxConfigUtil;

	/**
	 * Set by every load(File, String, boolean) call before any sheet is read.
	 */
	private boolean loadHiddenCols = false;

	/**
	 * Only ever switched to true, never reset between loads, and also ORed in while linked sheets
	 * are loaded.
	 */
	private boolean hasHiddenCols = false;

	/**
	 * Pictures of the sheet currently being loaded; getHyperlinkedDataOnOtherSheet swaps it for a
	 * fresh instance while a linked sheet loads and then restores it.
	 */
	private ExcelImages images;

	/**
	 * One-based row number of the first non-empty unlocked cell, or null when none was found.
	 */
	private Integer firstEditableRow = null;

	public ExcelLoader(File importTempDirectory, ImportRequestContext requestContext, MaxConfigUtil maxConfigUtil) {
		super();
		this.importTempDirectory = importTempDirectory;
		this.requestContext = requestContext;
		this.maxConfigUtil = maxConfigUtil;
	}

	/**
	 * Takes the sheet name and the hidden-column choice from the request context.
	 */
	public ImportResult load(File input) throws IOException {
		return load(input, requestContext.getSelectedImportDataPart(), requestContext.isLoadHiddenCols());
	}

	/**
	 * The workbook is closed by try-with-resources on return, so everything the caller needs must
	 * already be copied into the ImportResult.
	 */
	public ImportResult load(File input, String part, boolean loadHiddenCols) throws IOException {
		POIExcelUtils.validateXLSX(input);

		try (Workbook wb = loadWorkbook(input)) {
			this.loadHiddenCols = loadHiddenCols;
			return load(part, wb);
		}
	}

	/**
	 * Hidden sheets are skipped; the workbook order of the rest is kept.
	 */
	private List<Sheet> getVisibleSheets(Workbook workbook) {
		List<Sheet> result = new ArrayList<>();
		final int len = workbook.getNumberOfSheets();
		for (int i = 0; i < len; ++i) {
			boolean sheetHidden = workbook.isSheetHidden(i);
			if (!sheetHidden) {
				Sheet sheet = workbook.getSheetAt(i);
				result.add(sheet);
			}
		}
		return result;
	}

	private Workbook loadWorkbook(File input) throws IOException {
		return WorkbookFactory.create(input);
	}

	/**
	 * loadImages must run before loadSheet because loadSheet and addImagesToCell read the images
	 * field for each cell.
	 */
	private ImportResult load(String part, final Workbook wb) {
		ImportResult result = new ImportResult();

		List<Sheet> visibleSheets = getVisibleSheets(wb);
		Sheet sheet = selectSheet(part, visibleSheets);
		if (sheet == null) {
			return new ImportResult();
		}

		images = loadImages(sheet, importTempDirectory);
		List<List<Object>> data = loadSheet(sheet);

		result.setPartNames(getPartNames(visibleSheets));
		result.setPartName(sheet.getSheetName());
		result.setHasHiddenCols(hasHiddenCols);
		result.setFirstEditableRow(firstEditableRow);
		result.setImages(images);
		result.setColumns(data);

		result.setExportLanguage(POIExcelUtils.getLanguageProperty(wb));
		result.setExportTimezone(POIExcelUtils.getTimezoneProperty(wb));
		result.setExportDateFormatPattern(POIExcelUtils.getExportDateFormatPatternProperty(wb));

		return result;
	}

	/**
	 * Lists, in workbook order, only the visible sheets whose last row index is at least 1; each
	 * sheet name maps to itself.
	 */
	private Map<String, String> getPartNames(List<Sheet> visibleSheets) {
		Map<String, String> parts = new LinkedHashMap<>();
		// list the possible parts
		for (Sheet sheet : visibleSheets) {
			if (sheet.getLastRowNum() >= 1) {
				parts.put(sheet.getSheetName(), sheet.getSheetName());
			}
		}
		return parts;

	}

	/**
	 * Precedence is the requested name, then the sheet selected in the workbook, then the first
	 * visible sheet.
	 */
	private Sheet selectSheet(String part, List<Sheet> visibleSheets) {
		Sheet sheet = null;

		if (part != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading sheet <{}>", part);
			}
			// The match is exact and case-sensitive through equals.
			for (Sheet sh : visibleSheets) {
				if (sh.getSheetName().equals(part)) {
					sheet = sh;
				}
			}
		}

		if (sheet == null) {
			// fall back to the sheet selected in the workbook
			for (Sheet s : visibleSheets) {
				if (s.isSelected()) {
					sheet = s;
					break;
				}
			}
		}

		if (sheet == null) {
			// this is the default behaviour
			sheet = visibleSheets.get(0);
		}

		return sheet;
	}

	/**
	 * NotSupportedExcelVersion is passed on to the caller; any other failure is logged and the
	 * ExcelImages object is still returned, so the sheet loads without pictures.
	 */
	private ExcelImages loadImages(Sheet sheet, File importTempDirectory) {
		ExcelImages excelImages = new ExcelImages(importTempDirectory);
		try {
			excelImages.loadSheetPictures(sheet);
		} catch (NotSupportedExcelVersion e) {
			throw e;
		} catch (Throwable th) {
			logger.warn("Can not load Excel images", th);
		}
		return excelImages;
	}

	private List<List<Object>> loadSheet(Sheet sheet) {
		int firstRow = 0;
		return loadSheet(sheet, firstRow);
	}

	/**
	 * Scans every row from firstRow and takes the smallest leftmost non-blank and the largest
	 * rightmost non-blank column index, then keeps the indexes in that range unless they are
	 * hidden and hidden columns are not wanted. For example, rows with cells in columns 2..4 and
	 * 1..3 give the range 1..4. If no row has cells, minCol stays Integer.MAX_VALUE, which is
	 * above maxCol, and the set comes back empty.
	 */
	private Set<Integer> computeColumnsToLoad(Sheet sheet, int firstRow) {
		SortedSet<Integer> colsToLoad = new TreeSet<>();

		// compute the columns to load
		int minCol = Integer.MAX_VALUE;
		int maxCol = 0;
		final int lastRow = sheet.getLastRowNum();
		// MaxConfigUtil receives the zero-based last row index here and the column count at the
		// end.
		maxConfigUtil.setRow(lastRow);

		for (int rowIdx = firstRow; rowIdx <= lastRow; ++rowIdx) {
			Row row = sheet.getRow(rowIdx);
			if (row != null) {
				// getLastCellNum is one past the last cell, and both calls return -1 for a row
				// without cells.
				int first = row.getFirstCellNum();
				int last = row.getLastCellNum();
				// handle the case of empty rows
				if ((first != -1) && (last != -1)) {
					// find the leftmost non-empty column
					if (minCol > first) {
						// Steps right past leading blank cells; this runs only when the row could
						// move minCol further left.
						while((first < last) && isEmptyCell(row.getCell(first))) {
							++first;
						}
						minCol = Math.min(minCol, first);
					}
					// find the rightmost non-empty column
					if (last > maxCol) {
						// Starts at the exclusive end, where getCell returns null, so for cells
						// 2..4 (last = 5) it steps to 4 and stops on the first non-blank cell.
						while((last > first) && isEmptyCell(row.getCell(last))) {
							--last;
						}
						maxCol = Math.max(maxCol, last);
					}
				}
			}
		}

		for (int col = minCol; col <= maxCol; ++col) {
			boolean columnHidden = sheet.isColumnHidden(col);
			hasHiddenCols |= columnHidden;

			if (loadHiddenCols || !columnHidden) {
				colsToLoad.add(col);
			} else if (columnHidden) {
				logger.debug("Not loading hidden column #{}", col);
			}
		}

		maxConfigUtil.setColumn(colsToLoad.size());
		return colsToLoad;
	}

	private boolean isEmptyCell(Cell cell) {
		return (cell == null) || (cell.getCellType() == CellType.BLANK);
	}

	/**
	 * Produces one list per sheet row from firstRow to the last row, an empty list for a missing
	 * row, then cuts off the trailing rows that have no non-blank cell.
	 */
	private List<List<Object>> loadSheet(Sheet sheet, int firstRow) {
		final int lastRow = sheet.getLastRowNum();
		List<List<Object>> result = new ArrayList<>(lastRow + 1);

		Set<Integer> colsToLoad = computeColumnsToLoad(sheet, firstRow);
		if (colsToLoad.isEmpty()) {
			logger.info("No column found in Excel to load");
			return result;
		}

		// lookup hyperlink
		Map<String, Hyperlink> hyperLinkLookupMap = createHyperlinkLookupMap(sheet);
		// Reset on each call, so the value belongs to the sheet being loaded; the linked-sheet
		// path restores the outer value afterwards.
		firstEditableRow = null;

		// Index into result, not a sheet row index, which matters when firstRow is above 0.
		int lastNotEmptyRow = 0;

		for (int rowIdx = firstRow; rowIdx <= lastRow; ++rowIdx) {
			List<Object> rowResult = new ArrayList<>(colsToLoad.size());
			Row row = sheet.getRow(rowIdx);
			if (row != null) {
				int foundNotEmptyCells = 0;

				// load the data from the visible columns
				for (Integer col : colsToLoad) {
					Cell cell = row.getCell(col);
					boolean notEmptyCell = !isEmptyCell(cell);
					if (notEmptyCell) {
						++foundNotEmptyCells;
					}
					// Columns past this row's last cell are not added, so a row list can be
					// shorter than colsToLoad.
					if (col < row.getLastCellNum()) {
						Object cellData = getCellData(cell, rowIdx, col, hyperLinkLookupMap);

						// client side do not handle binary data from Excel, converting to
						// Wiki markup
						if (cellData == null && CollectionUtils.isNotEmpty(images.getImagePathsInCell(sheet.getSheetName(), row.getRowNum(), col))) {
							cellData = addWikiMarkupForImages("", images.getImagePathsInCell(sheet.getSheetName(), row.getRowNum(), col));
						}

						rowResult.add(cellData);
						maxConfigUtil.increaseCell();
					}

					// Runs for every loaded column, even past the row end, where the cell is null
					// and counts as empty.
					markIfFirstEditableCell(cell, notEmptyCell);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Row #{} is {}", rowIdx, rowResult);
				}

				if (foundNotEmptyCells > 0) {
					lastNotEmptyRow = result.size();
				}
			}

			// make sure that the row at least empty
			result.add(rowResult);
		}

		// For example, six rows with non-blank cells only at result indexes 0 and 2 are cut to
		// three rows. If no row has content, index 0 is still kept.
		if (lastNotEmptyRow < result.size()) {
			result = new ArrayList<>(result.subList(0, lastNotEmptyRow + 1));
		}

		// many of the images will be removed
		images.remapImagesToLoadedData(colsToLoad);

		return result;
	}

	/**
	 * Only the first non-empty, unlocked cell in loading order sets the value; later calls leave
	 * it alone until loadSheet resets it.
	 */
	private void markIfFirstEditableCell(Cell cell, boolean notEmptyCell) {
		// remember the first row cell that is editable. This is where the data
		// starts in the Excel, this will help later on with sending back
		// the data to codeBeamer
		if ((firstEditableRow == null) && notEmptyCell) {
			boolean cellLocked = POIExcelUtils.isCellLocked(cell);
			if (!cellLocked) {
				// Converts the zero-based POI row index to a one-based row number.
				int rowIdx = cell.getRowIndex() + 1;
				firstEditableRow = rowIdx;
				logger.info("Found first editable and not empty cell in row:{} this is where the import data starts...", firstEditableRow);
			}
		}
	}

	/**
	 * Keys are the plain references that XSSFHyperlink reports, such as "B3"; hyperlinks of other
	 * types are left out and are looked up on the cell itself.
	 */
	private Map<String, Hyperlink> createHyperlinkLookupMap(Sheet sheet) {
		Map<String, Hyperlink> hyperLinkLookupMap = new HashMap<>();

		for (Hyperlink hyperlink : sheet.getHyperlinkList()) {
			String ref = null;
			if (hyperlink instanceof XSSFHyperlink) {
				ref = ((XSSFHyperlink) hyperlink).getCellRef();
			}

			if (ref != null) {
				hyperLinkLookupMap.put(ref, hyperlink);
			}
		}
		return hyperLinkLookupMap;
	}

	/**
	 * A missing cell gives null and skips hyperlink, truncation and picture handling.
	 */
	private Object getCellData(Cell cell, int row, int column, Map<String, Hyperlink> hyperLinkLookupMap) {
		if (cell == null) {
			return null;
		}
		return getCellData(cell, row, column, cell.getCellType(), hyperLinkLookupMap);
	}

	/**
	 * The truncation check comes before picture handling, so a truncated cell gets no image markup
	 * and is wrapped as NotUpdateableData.
	 */
	private Object getCellData(Cell cell, int row, int column, CellType cellType, Map<String, Hyperlink> hyperLinkLookupMap) {
		Object data = _getCellDataInternal(cell, row, column, cellType, hyperLinkLookupMap);

		if (POIExcelUtils.isTruncatedCell(cell)) {
			return new NotUpdateableData(data);
		}

		data = addImagesToCell(cell, row, column, data);

		return data;
	}

	/**
	 * Any cell that has pictures becomes a String, with null treated as "" before the markup is
	 * appended.
	 */
	private Object addImagesToCell(Cell cell, int row, int column, Object data) {
		if (images == null) {
			return data;
		}

		String sheetName = cell.getSheet().getSheetName();
		List<File> imagesInCell = images.getImagePathsInCell(sheetName, row, column);
		// if there are images in the given table cell
		if (!CollectionUtils.isEmpty(imagesInCell)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Images found in Cell <{},{}>, this forces the Cell to String type and adding image markups to the end!", row, column);
			}
			// at this point it is not possible to tell the data type
			// somehow any CKEditor update of a Excel cell containing Image markups
			// should result in String Excel cell data
			String cellAsStr = data == null ? "" : String.valueOf(data);
			return addWikiMarkupForImages(cellAsStr, imagesInCell);
		}

		return data;
	}

	/**
	 * Appends " [!name!]" for each picture file whose markup is not already present. For example,
	 * "Spec" with a.png gives "Spec [!a.png!]". When nothing is added, the original value, which
	 * may be null, is returned unchanged.
	 */
	private String addWikiMarkupForImages(String data, List<File> imagesInCell) {
		String cellAsStr = StringUtils.defaultString(data);
		boolean changed = false;

		for (File img : imagesInCell) {
			String imgMarkup = "[!" + img.getName() + "!]";
			if (!cellAsStr.contains(imgMarkup)) {
				cellAsStr += " " + imgMarkup;
				changed = true;
			}
		}

		if (changed) {
			return cellAsStr;
		}

		return data;
	}

	/**
	 * A hyperlink to data on another sheet wins over the cell's own value.
	 */
	private Object _getCellDataInternal(Cell cell, int row, int column, CellType cellType, Map<String, Hyperlink> hyperLinkLookupMap) {
		// check for hyperlinks to other sheet
		Object hyperlinkToDataOnOtherSheet = getHyperlinkedDataOnOtherSheet(cell, hyperLinkLookupMap);

		if (hyperlinkToDataOnOtherSheet != null) {
			return hyperlinkToDataOnOtherSheet;
		}

		CellStyle style = cell.getCellStyle();

		switch (cellType) {
			case STRING: {
				RichTextString str = cell.getRichStringCellValue();
				String indent = "";
				// For example, an indent level of 2 on "Item" gives "\t\tItem".
				if ((style != null) && (style.getIndention() > 0)) {
					for (int i = 0; i < style.getIndention(); ++i) {
						indent += INDENTATION_CHARACTER;
					}
				}
				return indent + (str == null ? "" : str.toString());
			}
			case NUMERIC: {
				// Dates are stored as numbers, so the date-format test has to come before the
				// numeric conversion.
				if (DateUtil.isCellDateFormatted(cell)) {
					return cell.getDateCellValue();
				}
				return getNumericCellValue(cell);
			}
			case BOOLEAN: {
				return cell.getBooleanCellValue();
			}
			case ERROR: {
				// Returns the error's display text, such as "#DIV/0!", instead of the error code.
				return ErrorEval.getText(cell.getErrorCellValue());
			}
			case FORMULA: {
				// Recurses with the cached result type, so the value shown in the file is used and
				// no formula is evaluated.
				return getCellData(cell, row, column, cell.getCachedFormulaResultType(), hyperLinkLookupMap);
			}
			case BLANK: {
				return null;
			}
			default: {
				logger.info("Unexpected cell type ({}) on at cell ({},{})", cell.getCellType(), row, column);
				return null;
			}
		}

	}

	/**
	 * Whole numbers are narrowed to the smallest fitting Integer or Long, while fractions stay
	 * Double.
	 */
	private Number getNumericCellValue(Cell cell) {
		double num = cell.getNumericCellValue();
		if (DoubleMath.isMathematicalInteger(num)) {
			// Whole numbers come back as Integer, past the int range as Long (3.0e9 as 3000000000);
			// past the long range they stay Double.
			if (num == (int) num) {
				// A cast to int saturates out of range, so 3.0e9 casts to Integer.MAX_VALUE, the
				// comparison fails, and the Long branch handles it.
				return Integer.valueOf((int)num);
			}
			// 0x1p63 is 2^63, the first magnitude a long cannot hold.
			if (Math.abs(num) < 0x1p63) {
				return Long.valueOf((long) num);
			}
		}
		return Double.valueOf(num);
	}

	/**
	 * Formats a cell reference in the same relative form that XSSF hyperlinks use as their cell
	 * ref, so it can be used as a key in the lookup map.
	 */
	private static class CustomCellReference extends CellReference {

		private static final char SHEET_NAME_DELIMITER = '!';

		private static final char ABSOLUTE_REFERENCE_MARKER = '$';

		/**
		 * No sheet name is set, so formatAsString gives a bare reference such as "B3" for row
		 * index 2 and column 1.
		 */
		public CustomCellReference(int pRow, int pCol) {
			// no absolute cell references
			super(pRow, pCol, false, false);
		}

		/**
		 * Formats the reference as A1 style string, prefixed with the sheet name if there is one.
		 */
		@Override
		public String formatAsString() {

			StringBuilder sb = new StringBuilder(32);
			if (getSheetName() != null) {

				SheetNameFormatter.appendFormat(sb, getSheetName());
				sb.append(SHEET_NAME_DELIMITER);
			}
			buildAppendCellReference(sb);
			return sb.toString();

		}

		/**
		 * override method to avoid private access
		 * @param sb
		 */
		void buildAppendCellReference(StringBuilder sb) {
			// -1 means the column or row part is absent and produces no text.
			if (getCol() != -1) {
				if (isColAbsolute()) {
					sb.append(ABSOLUTE_REFERENCE_MARKER);
				}
				sb.append(convertNumToColString(getCol()));
			}
			if (getRow() != -1) {
				if (isRowAbsolute()) {
					sb.append(ABSOLUTE_REFERENCE_MARKER);
				}
				// Rows print one-based, so row index 2 prints as 3.
				sb.append(getRow() + 1);
			}
		}

	}

	/**
	 * Follows a cell's hyperlink whose address is a cell reference on a sheet of the same workbook
	 * and loads that sheet starting one row below the target cell. It returns null when there is
	 * no link, the address is blank, the sheet is not found, or anything throws.
	 */
	private ReferencedTable getHyperlinkedDataOnOtherSheet(Cell cell, Map<String, Hyperlink> hyperLinkLookupMap) {
		try {
			if (cell == null) {
				return null;
			}

			Hyperlink hyperlink;

			// use saved lookup map for XSSF
			if ((cell instanceof XSSFCell) && (hyperLinkLookupMap != null)) {
				// we need the custom one to express cell reference without absolute flags $A$1
				CellReference cf = new CustomCellReference(cell.getRowIndex(), cell.getColumnIndex());
				String ref = cf.formatAsString();
				hyperlink = hyperLinkLookupMap.get(ref);
			} else {
				// Non-XSSF cells read their hyperlink directly.
				hyperlink = cell.getHyperlink();
			}

			if (hyperlink == null) {
				return null;
			}

			String address = hyperlink.getAddress();
			if (StringUtils.isBlank(address)) {
				return null;
			}

			// resolve the pointer and load the data
			CellReference cellRef = new CellReference(address);
			// For "Details!A5" this is "Details".
			String sheetName = cellRef.getSheetName();
			Sheet sheet = cell.getSheet().getWorkbook().getSheet(sheetName);
			if (sheet == null) {
				return null;
			}

			// For "Details!A5" the row index is 4, so loading starts at index 5 and skips the
			// target row itself.
			int row = cellRef.getRow() + 1;
			// The shared firstEditableRow and images are kept for the main sheet around this call,
			// and it can recurse through further links; a cycle of links recurses until the stack
			// overflows, which the Throwable catch turns into null.
			Integer savedFirstEditableRow = firstEditableRow;
			ExcelImages savedImages = images;
			List<List<Object>> tableData;
			try {
				// No pictures are loaded into this instance, so the linked table carries no image
				// markup, and the outer sheet's pictures are not remapped by the nested loadSheet.
				images = new ExcelImages(importTempDirectory);
				tableData = loadSheet(sheet, row);
			} finally {
				firstEditableRow = savedFirstEditableRow;
				images = savedImages;
			}

			return new ReferencedTable(tableData);
		} catch (Throwable th) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can not parse hyperlink from cell <{}>, probably this is not a cell reference", cell, th);
			}
		}

		return null;
	}

	/**
	 * Acts as the list of rows itself because every List call is forwarded to data, and it also
	 * exposes the rows through a getter and setter.
	 */
	public static class ReferencedTable extends ForwardingList<List<Object>> implements Serializable {

		private List<List<Object>> data;

		/**
		 * Leaves data null, so list operations need setData first.
		 */
		public ReferencedTable() {

		}

		public ReferencedTable(List<List<Object>> data) {
			super();
			this.data = data;
		}

		public List<List<Object>> getData() {
			return data;
		}

		public void setData(List<List<Object>> data) {
			this.data = data;
		}

		@Override
		protected List<List<Object>> delegate() {
			return data;
		}

	}
}
