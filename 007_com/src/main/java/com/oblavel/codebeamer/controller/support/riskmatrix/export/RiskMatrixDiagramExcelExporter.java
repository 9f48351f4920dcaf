/*
 * Writes risk matrix tables into an .xlsx workbook with two sheets, by risks first and by
 * requirements second. Each sheet holds the before-reduction, after-reduction and
 * after-then-before tables under bold merged labels, followed by an optional author and date
 * footer. Callers set the labels, palette colours, author and date, then pass a stream to
 * createWorkbook. Row position, column count and the current sheet are instance fields:
 * createTable and createFooter advance them in order, and createSheet resets them.
 */
package com.oblavel.codebeamer.controller.support.riskmatrix.export;

import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.text.html.TableModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports Risk Matrix charts' data into an Excel file.
 */
public class RiskMatrixDiagramExcelExporter {

	// Excel row no. starts from 0
	private int currentRow = 0;
	/**
	 * Width used for the merged label, no-items and footer rows and for autosizing; set per sheet
	 * from the first row of the before-reduction table.
	 */
	private int columnCount = 0;
	/**
	 * Bold black and white fonts, built once by setCellStyles and shared by every coloured style
	 * that createCellStyle makes.
	 */
	private Font blackFont;
	private Font whiteFont;
	/** Built-in Excel data format "m/d/yy h:mm" */
	private static final short DATETIME_FORMAT = 22;
	/**
	 * Each table is a list of rows of cells; a null table is written as a single no-items row.
	 */
	private List<List<TableModel.Cell>> cellsAfterThenBeforeReduction;
	private List<List<TableModel.Cell>> cellsBeforeReduction;
	private List<List<TableModel.Cell>> cellsAfterReduction;
	private List<List<TableModel.Cell>> cellsAfterThenBeforeReductionByRisks;
	private List<List<TableModel.Cell>> cellsBeforeReductionByRisks;
	private List<List<TableModel.Cell>> cellsAfterReductionByRisks;
	private String afterThenBeforeReductionLabel;
	private String beforeReductionLabel;
	private String afterReductionLabel;

	private String noItemsLabel;
	private String byRisksLabel;
	private String byRequirementsLabel;

	/**
	 * Maps a background colour string to a foreground name; only "white" selects the white font.
	 * Must be set before any coloured cell is written, because createCellStyle looks colours up in
	 * it directly.
	 */
	private Map<String, String> paletteColors;
	private Workbook workbook;
	private Sheet sheet;
	private String authorInfo;
	private Calendar dateTime;
	CellStyle boldStyle;

	public RiskMatrixDiagramExcelExporter(
			List<List<TableModel.Cell>> cellsAfterThenBeforeReduction, List<List<TableModel.Cell>> cellsBeforeReduction, List<List<TableModel.Cell>> cellsAfterReduction,
			List<List<TableModel.Cell>> cellsAfterThenBeforeReductionByRisks, List<List<TableModel.Cell>> cellsBeforeReductionByRisks, List<List<TableModel.Cell>> cellsAfterReductionByRisks) {
		this.cellsAfterThenBeforeReduction = cellsAfterThenBeforeReduction;
		this.cellsBeforeReduction = cellsBeforeReduction;
		this.cellsAfterReduction = cellsAfterReduction;
		this.cellsAfterThenBeforeReductionByRisks = cellsAfterThenBeforeReductionByRisks;
		this.cellsBeforeReductionByRisks = cellsBeforeReductionByRisks;
		this.cellsAfterReductionByRisks = cellsAfterReductionByRisks;
	}

	public File createTempFile() throws IOException {
		return File.createTempFile("cbxls", ".xlsx");
	}

	public OutputStream getOutputStream(File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	public void setPaletteColors(Map<String, String> paletteColors) {
		this.paletteColors = paletteColors;
	}

	public void setAuthorInfo(String authorInfo) {
		this.authorInfo = authorInfo;
	}

	public void setDateTime(Calendar dateTime) {
		this.dateTime = dateTime;
	}

	public void setAfterThenBeforeReductionLabel(String label) {
		this.afterThenBeforeReductionLabel = label;
	}

	public void setBeforeReductionLabel(String label) {
		this.beforeReductionLabel = label;
	}

	public void setAfterReductionLabel(String label) {
		this.afterReductionLabel = label;
	}

	public void setNoItemsLabel(String label) {
		this.noItemsLabel = label;
	}

	public void setByRisksLabel(String byRisksLabel) {
		this.byRisksLabel = byRisksLabel;
	}

	public void setByRequirementsLabel(String byRequirementsLabel) {
		this.byRequirementsLabel = byRequirementsLabel;
	}

	/**
	 * Styles are created before the sheets because createTable and createCellStyle use boldStyle
	 * and the shared fonts. The by-risks sheet is created first, so it gets index 0. The stream is
	 * written to but not closed here.
	 */
	public void createWorkbook(OutputStream output) throws IOException {
		workbook = new XSSFWorkbook();
		setCellStyles();
		createSheet(true);
		createSheet(false);
		workbook.write(output);
	}

	private void createSheet(boolean byRisk) {
		sheet = workbook.createSheet();

		String sheetName = byRisk ? byRisksLabel : byRequirementsLabel;
		workbook.setSheetName(workbook.getSheetIndex(sheet), WorkbookUtil.createSafeSheetName(sheetName));
		// A non-null before-reduction table must have at least one row, since the size of its
		// first row sets the width. For example, six cells give merged regions over columns 0 to
		// 5. If that table is null, the width falls back to 8.
		columnCount = (byRisk ? cellsBeforeReductionByRisks : cellsBeforeReduction) != null ? ((byRisk ? cellsBeforeReductionByRisks : cellsBeforeReduction).get(0).size()) : 8;

		createTable(byRisk ? cellsBeforeReductionByRisks : cellsBeforeReduction, beforeReductionLabel);
		// Leaves one blank row between consecutive tables.
		currentRow++;
		createTable(byRisk ? cellsAfterReductionByRisks : cellsAfterReduction, afterReductionLabel);
		currentRow++;
		createTable(byRisk ? cellsAfterThenBeforeReductionByRisks : cellsAfterThenBeforeReduction, afterThenBeforeReductionLabel);

		createFooter();

		// Passing true makes autosizing take merged cells into account; only the first columnCount
		// columns are sized.
		for (int i = 0; i < columnCount; i++) {
			sheet.autoSizeColumn(i, true);
		}
		// Resets the row cursor so the next sheet starts writing at row 0.
		currentRow = 0;
	}

	/**
	 * Writes the label row merged across columnCount columns and skips one blank row. It then
	 * writes either the no-items row or one sheet row per model row, with cells placed left to
	 * right from column 0.
	 */
	private void createTable(List<List<TableModel.Cell>> tableModel, String label) {
		Row labelRow = sheet.createRow(currentRow);
		Cell labelCell = labelRow.createCell(0);
		labelCell.setCellValue(label);
		labelCell.setCellStyle(boldStyle);
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
		currentRow++;
		currentRow++;

		if (tableModel == null) {
			Row noItemRow = sheet.createRow(currentRow);
			Cell noItemCell = noItemRow.createCell(0);
			noItemCell.setCellValue(noItemsLabel);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
			currentRow++;
		} else {
			CreationHelper helper = workbook.getCreationHelper();
			for (List<TableModel.Cell> rowCells : tableModel) {
				Row row = sheet.createRow(currentRow);
				int columnIndex = 0;
				for (TableModel.Cell rowCell : rowCells) {
					Cell cell = row.createCell(columnIndex);
					// The backgroundColor data value picks a cached style; a cell without one
					// keeps the default style.
					String backgroundColor = (String) (rowCell.getData("backgroundColor"));
					CellStyle cellStyle = getCellStyle(backgroundColor);
					if (cellStyle != null) {
						cell.setCellStyle(cellStyle);
					}
					RichTextString text = helper.createRichTextString(rowCell.getContent());
					cell.setCellValue(text);
					columnIndex++;
				}
				currentRow++;
			}
		}
	}

	/**
	 * Starts with a blank row after the last table; the author and date rows are written only when
	 * those values were set, each merged across the table width.
	 */
	private void createFooter() {
		currentRow++;
		if (authorInfo != null) {
			Row authorRow = sheet.createRow(currentRow);
			Cell authorCell = authorRow.createCell(0);
			authorCell.setCellType(CellType.STRING);
			authorCell.setCellValue(authorInfo);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
			currentRow++;
		}
		if (dateTime != null) {
			Row dateRow = sheet.createRow(currentRow);
			Cell dateCell = dateRow.createCell(0);
			CellStyle dateCellStyle = workbook.createCellStyle();
			dateCellStyle.setDataFormat(DATETIME_FORMAT);
			dateCell.setCellStyle(dateCellStyle);
			dateCell.setCellValue(dateTime);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
			currentRow++;
		}
	}

	private void setCellStyles() {
		Font boldFont = workbook.createFont();
		boldFont.setBold(true);
		boldStyle = workbook.createCellStyle();
		boldStyle.setFont(boldFont);

		blackFont = workbook.createFont();
		blackFont.setBold(true);
		POIExcelUtils.setColor(blackFont, "#000000");
		whiteFont = workbook.createFont();
		whiteFont.setBold(true);
		POIExcelUtils.setColor(whiteFont, "#FFFFFF");
	}

	/**
	 * Builds a centred, solid-filled style with medium white borders on all sides. If createColor
	 * returns null, the solid pattern is still set but no fill colour is applied.
	 */
	private CellStyle createCellStyle(String bgColor) {
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		XSSFColor _bgColor = POIExcelUtils.createColor(bgColor);
		if (_bgColor != null) {
			((XSSFCellStyle) cellStyle).setFillForegroundColor(_bgColor);
		}
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		cellStyle.setBorderBottom(BorderStyle.MEDIUM);
		cellStyle.setBorderTop(BorderStyle.MEDIUM);
		cellStyle.setBorderLeft(BorderStyle.MEDIUM);
		cellStyle.setBorderRight(BorderStyle.MEDIUM);
		XSSFColor white = POIExcelUtils.createColor("#FFFFFF");
		((XSSFCellStyle) cellStyle).setBottomBorderColor(white);
		((XSSFCellStyle) cellStyle).setTopBorderColor(white);
		((XSSFCellStyle) cellStyle).setLeftBorderColor(white);
		((XSSFCellStyle) cellStyle).setRightBorderColor(white);

		// for foreground color
		String foregroundColor = paletteColors.get(bgColor);
		// Example: if paletteColors maps "#C00000" to "white", cells with that background get the
		// bold white font. Any other value, or no entry, gives the bold black font.
		if (foregroundColor == null) {
			cellStyle.setFont(blackFont);
		} else {
			cellStyle.setFont((foregroundColor.equals("white")) ? whiteFont : blackFont);
		}
		return cellStyle;
	}

	/**
	 * Caches one style per exact background colour string, so cells with the same colour share one
	 * workbook style instead of each adding its own. Strings such as "#fff" and "#FFFFFF" are
	 * cached separately.
	 */
	Map<String, CellStyle> bgCellStyles = new HashMap<String, CellStyle>();
	public CellStyle getCellStyle(String bgColor) {
		if (bgColor == null) {
			return null;
		}
		CellStyle cellStyle = bgCellStyles.get(bgColor);
		if (cellStyle == null) {
			cellStyle = createCellStyle(bgColor);
			bgCellStyles.put(bgColor, cellStyle);
		}
		return cellStyle;
	}
}
