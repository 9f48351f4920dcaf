/*
 * Builds an XSSF Excel workbook from a tracker report and serves it as a temporary file. The
 * constructor does the whole export. init creates the workbook, the sheet and the shared styles.
 * writeHeader writes the document description and a Created/By row. For each query,
 * writeQueryHeader writes a title, an optional summary table and the column header row.
 * writeQueryResult then writes one row per item, followed by grouped detail blocks (description,
 * history, children, references, comments, associations). All writers share the currentRow cursor.
 * Each detail block starts at currentRow+1 and leaves currentRow on its own last row. getFile only
 * serializes the finished workbook.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Helpers such as getText, decorator, resolver, user, clear and applyPropertyLevelSecurity are not
 * declared here, so they come from the superclass; the constructor relies on them being ready
 * after super returns.
 */
public class ExcelTrackerReportExporter extends TrackerReportResultExporter {

	private static final Logger log = Logger.getLogger(ExcelTrackerReportExporter.class);

	/**
	 * Built-in data format index applied to every date-time style (dateTimeStyle, trackerDateTime,
	 * historyDateTime, commentDateTime), so all dates in the sheet share one display format.
	 */
	private static final short DATETIME_FORMAT = (short)22;

	/** current row **/
	private int currentRow = 0;

	/** default max columns counter to hold the merged regions **/
	private int maxColumns = 10;

	// work objects
	private Sheet sheet = null;
	/**
	 * Both are set in init before any writer runs; every write method dereferences them without
	 * checks.
	 */
	private Workbook workbook = null;

	private Font bold;
	private Font italic;

	// styles
	private CellStyle headerStyle = null;

	private CellStyle dateTimeStyle = null;

	// main sheet
	private CellStyle introductionStyle = null;
	/**
	 * Bold style for the tracker title cell that writeQueryHeader writes when the report is not
	 * merged.
	 */
	private CellStyle trackerStyle = null;
	/**
	 * Plain style used for item field cells, summary cells, and reference and child rows.
	 */
	private CellStyle trackerValue = null;
	/**
	 * Passed as dateStyle to writeCell for item, reference and child rows; writeCell only applies
	 * it when a real Date value is found.
	 */
	private CellStyle trackerDateTime = null;

	/**
	 * Style for the label in column 0 of a description block; only the block's first row shows the
	 * text.
	 */
	private CellStyle descriptionStyle = null;

	// history for items
	private XSSFColor _historyColor;
	/**
	 * Label style for column 0 of history and reference rows; historyValue and historyDateTime
	 * style the value cells of history rows.
	 */
	private CellStyle historyStyle = null;
	private CellStyle historyValue = null;
	private CellStyle historyDateTime = null;

	// comment for items
	private XSSFColor _commentColor;
	/**
	 * Despite the name, also used for the Created/By labels, the truncation notice and the first
	 * column of children and association rows.
	 */
	private CellStyle commentStyle = null;
	private CellStyle commentValue = null;
	private CellStyle commentDateTime = null;

	/**
	 * Style for the description text cells, which are merged across many columns in
	 * writeQueryResult.
	 */
	private CellStyle descriptionTextStyle = null;

	/**
	 * construct a new exporter object
	 *
	 * @param report report to export
	 * @param user user to evaluate permissions
	 * @param locale locale
	 * @param decorator decorator to format/encode values
	 */
	ExcelTrackerReportExporter(Report report,
			UserDto user,
			Locale locale,
			TrackerSimpleLayoutDecorator decorator,
			ArtifactDto document,
			boolean exportDescription,
			boolean exportComments,
			boolean exportHistory,
			boolean exportAssociations,
			boolean exportChildren,
			Map<String, Object> options) {

		// init must run right after super because it needs the document name for the sheet and
		// creates the styles every writer uses.
		super(report, user, locale, decorator, document, options);

		init(document);

		for (ReportQuery query : report.getQueries()) {
			// maxColumns becomes the widest query's field count plus one for the Content column,
			// with a floor of 10; with 12 fields it is 13. This must run before writeHeader, whose
			// merged regions extend to maxColumns - 1.
			maxColumns = Math.max(maxColumns, ((TrackerReportQuery)query).getFields().size() + 1);
		}

		writeHeader(document);

		// Row limit of the workbook's format; both the paging loop and writeQueryResult stop
		// writing once currentRow reaches it.
		int MAX_ROW_COUNT = POIExcelUtils.getSpreadsheetVersion(workbook).getMaxRows();

		for (ReportQuery query : report.getQueries()) {
			TrackerReportQuery rq = (TrackerReportQuery)query;
			// writeQueryResult reads the user back from the query to apply property-level security
			// to its items.
			rq.setUser(user);
			// A false result means a summary table was written, and the query is then exported in
			// a single pass without pages.
			boolean paginated = writeQueryHeader(rq);
			if (paginated) {
				int pageNo = 0;
				do {
					pageNo++;
					// Page size is 500 or the number of rows still free, whichever is smaller.
					// With 1,200 results the loop runs pages 1, 2 and 3, because 1,200 > 500 and
					// 1,200 > 1,000 but not 1,200 > 1,500.
					rq.setPage(new PaginatedDtoList<TrackerItemDto>(pageNo, Math.min(500, MAX_ROW_COUNT - currentRow), null, 0));
					writeQueryResult(rq, exportDescription, exportComments, exportHistory, exportAssociations, exportChildren);
				} while (currentRow < MAX_ROW_COUNT && rq.getPage().getFullListSize() > pageNo * 500);
			} else {
				// Without paging the query supplies its own item list and writeQueryResult runs
				// once.
				writeQueryResult(rq, exportDescription, exportComments, exportHistory, exportAssociations, exportChildren);
			}

			if (currentRow < MAX_ROW_COUNT) {
				// Releases the query's data once its rows are in the sheet.
				rq.clear();
			} else {
				// The notice goes onto the last row the sheet can hold.
				currentRow = MAX_ROW_COUNT - 1;
				// The notice row is written at the last index the sheet allows, even if a row was
				// already written there.
				Row xlsRow = sheet.createRow(currentRow);
				Cell cell = xlsRow.createCell(1);

				cell.setCellType(CellType.STRING);
				cell.setCellStyle(commentStyle);
				// The {0} placeholder receives the query's full result count, so the notice shows
				// how many items existed in total.
				cell.setCellValue(createRichTextString(getText("report.export.xls.truncated", "Report (total={0}) is truncated here, in order to fit into Excel!", rq.getPage().getFullListSize())));

				// Merges columns 0 to 9 so the notice reads across the sheet.
				POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, 9));

				rq.clear();
				// Leaves the query loop, because the sheet has no row left for any further query.
				break; // we are at the end
			}
		}

		// Autosizing takes merged cells into account. Any Throwable is only logged, so a sizing
		// failure never stops the export.
		try {
			for (int column = 0; column < maxColumns; column++) {
				sheet.autoSizeColumn(column, true);
			}
		} catch (Throwable ex) {
			log.warn("Error during autosize column", ex);
		}
	}

	/**
	 * write the content of the exporter
	 */
	@Override
	public File getFile() throws IOException {
		// The caller receives this file and is responsible for it; nothing here deletes it.
		File result = File.createTempFile("cbxls", ".xls");

		OutputStream output = new BufferedOutputStream(new FileOutputStream(result));
		// The stream is closed in finally, so the file handle is released even when writing fails.
		try {
			workbook.write(output);
		} finally {
			output.close();
		}

		// clear only runs after a successful write; if write throws, the IOException propagates
		// and clear is skipped.
		clear();

		return result;
	}

	//=========================================================================================================

	private String filterSheetName(String sheetName) {

		// createSafeSheetName replaces characters that Excel forbids in sheet names and shortens
		// the name to the allowed length. The name is trimmed first, so a null document name would
		// throw here.
		sheetName = WorkbookUtil.createSafeSheetName(sheetName.trim());

		// there is no way to validate sheet name and fix its issues
		// exception is just thrown
		sheetName = sheetName.replace(':', '_');
		try {
			// validateSheetName throws rather than repairing the name; the catch falls back to the
			// fixed name "Sheet".
			WorkbookUtil.validateSheetName(sheetName);
		} catch (IllegalArgumentException ex) {
			log.warn(ex.toString(), ex);
			sheetName = "Sheet";
		}

		log.info("Sheetname <" + sheetName + ">");

		return sheetName;
	}

	private void init(ArtifactDto document) {

		// Must be an XSSF workbook, because init later casts fonts to XSSFFont to give them
		// XSSFColor colors.
		workbook = new XSSFWorkbook();

		// The one sheet of the workbook; every row of every query goes onto it.
		sheet = workbook.createSheet(filterSheetName(document.getName()));

		// main sheet
		headerStyle = POIExcelUtils.createHeaderStyle(workbook);

		// Fonts are workbook-level objects shared by all styles that reference them; they are
		// created once here rather than per cell.
		bold = workbook.createFont();
		bold.setBold(true);

		italic = workbook.createFont();
		italic.setItalic(true);

		dateTimeStyle = workbook.createCellStyle();
		dateTimeStyle.setDataFormat(DATETIME_FORMAT);

		trackerStyle = workbook.createCellStyle();
		trackerStyle.setFont(bold);

		trackerValue = workbook.createCellStyle();

		trackerDateTime = workbook.createCellStyle();
		trackerDateTime.setDataFormat(DATETIME_FORMAT);

		// 9-point italic font for the description label; descriptionTextFont below keeps the same
		// size without italics.
		Font descriptionFont = workbook.createFont();
		descriptionFont.setItalic(true);
		descriptionFont.setFontHeightInPoints((short)9);

		descriptionStyle = workbook.createCellStyle();
		descriptionStyle.setFont(descriptionFont);
		descriptionStyle.setAlignment(HorizontalAlignment.RIGHT);
		descriptionStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Font descriptionTextFont = workbook.createFont();
		descriptionTextFont.setFontHeightInPoints((short)9);

		// Wrapping plus top alignment lets the multi-line document description show inside the
		// single tall row that writeHeader sizes.
		introductionStyle = workbook.createCellStyle();
		introductionStyle.setWrapText(true);
		introductionStyle.setVerticalAlignment(VerticalAlignment.TOP);

		descriptionTextStyle = workbook.createCellStyle();
		descriptionTextStyle.setFont(descriptionTextFont);
		descriptionTextStyle.setVerticalAlignment(VerticalAlignment.TOP);

		// history cell styles
		byte[] colorbytes = new byte[] { 0, -128, 0 };
		_historyColor = new XSSFColor(colorbytes); // green

		// The cast to XSSFFont is needed because the Font interface only accepts short color
		// indexes, not XSSFColor.
		Font historyFont = workbook.createFont();
		historyFont.setItalic(true);
		((XSSFFont) historyFont).setColor(_historyColor);
		historyFont.setFontHeightInPoints((short)9);

		historyStyle = workbook.createCellStyle();
		historyStyle.setFont(historyFont);
		historyStyle.setAlignment(HorizontalAlignment.RIGHT);
		historyStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Font historyValueFont = workbook.createFont();
		((XSSFFont) historyValueFont).setColor(_historyColor);
		historyValueFont.setFontHeightInPoints((short)9);

		historyValue = workbook.createCellStyle();
		historyValue.setFont(historyValueFont);

		// The history date style shares the history value font, so dates keep the same color and
		// size as the other history values.
		historyDateTime = workbook.createCellStyle();
		historyDateTime.setDataFormat(DATETIME_FORMAT);
		historyDateTime.setFont(historyValueFont);

		// comment cell styles
		byte[] colorbytes2 = new byte[] { 0, 0, -1 };
		_commentColor = new XSSFColor(colorbytes2); //blue

		Font commentFont = workbook.createFont();
		commentFont.setItalic(true);
		((XSSFFont) commentFont).setColor(_commentColor);
		commentFont.setFontHeightInPoints((short)9);

		commentStyle = workbook.createCellStyle();
		commentStyle.setFont(commentFont);
		commentStyle.setAlignment(HorizontalAlignment.RIGHT);
		commentStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Font commentValueFont = workbook.createFont();
		((XSSFFont) commentValueFont).setColor(_commentColor);
		commentValueFont.setFontHeightInPoints((short)9);

		commentValue = workbook.createCellStyle();
		commentValue.setFont(commentValueFont);
		commentValue.setAlignment(HorizontalAlignment.LEFT);
		commentValue.setVerticalAlignment(VerticalAlignment.TOP);

		// Same font as commentValue but right-aligned, used for dates in comment and association
		// rows and in the Created row.
		commentDateTime = workbook.createCellStyle();
		commentDateTime.setDataFormat(DATETIME_FORMAT);
		commentDateTime.setFont(commentValueFont);
		commentDateTime.setAlignment(HorizontalAlignment.RIGHT);
		commentDateTime.setVerticalAlignment(VerticalAlignment.TOP);
	}

	private void writeHeader(ArtifactDto document) {

		// Export document DESCRIPTION if any
		String desc = document.getDescription();
		// A blank or null description writes nothing, so the Created/By row then starts at row 0.
		if (StringUtils.isNotBlank(desc)) {
			Row xlsRow = sheet.createRow(currentRow);

			// Row height is the line count times the default row height; a description with 3
			// newlines gets 4 lines' height.
			xlsRow.setHeightInPoints((StringUtils.countMatches(desc, "\n") + 1) * sheet.getDefaultRowHeightInPoints());

			Cell intro = xlsRow.createCell(0);
			intro.setCellType(CellType.STRING);
			intro.setCellStyle(introductionStyle);
			intro.setCellValue(createRichTextString(desc));

			// Uses maxColumns, which the constructor has already widened to the widest query
			// before calling this method.
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, maxColumns - 1));

			currentRow++;
		}

		// Layout: label in column 0, current time in columns 1-2 (merged), "By" in column 3, and
		// the user's real name merged from column 4 to maxColumns - 1.
		Row xlsRow = sheet.createRow(currentRow);
		Cell cell = xlsRow.createCell(0);

		cell.setCellType(CellType.STRING);
		cell.setCellStyle(commentStyle);
		cell.setCellValue(createRichTextString(getText("report.export.date.label", "Created")));

		cell = xlsRow.createCell(1);
		cell.setCellType(CellType.NUMERIC);
		// The date is stored as a numeric cell, and the date style makes Excel display it as a
		// date-time.
		cell.setCellValue(new Date());
		cell.setCellStyle(commentDateTime);

		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 1, 2));

		cell = xlsRow.createCell(3);
		cell.setCellType(CellType.STRING);
		cell.setCellStyle(commentStyle);
		cell.setCellValue(createRichTextString(getText("report.export.by.label", "By")));

		cell = xlsRow.createCell(4);
		cell.setCellType(CellType.STRING);
		cell.setCellStyle(commentValue);
		cell.setCellValue(createRichTextString(user.getRealName()));

		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 4, maxColumns - 1));

		// Skips one row so a blank line separates the header from the first query.
		currentRow += 2;
	}

	private boolean writeQueryHeader(TrackerReportQuery rq) {
		Row xlsRow = null;
		Cell cell = null;
		int colNum = 0;

		// Merged reports put several trackers into one table, so no single tracker title row is
		// written for them.
		if (!rq.getReport().isMerged()) {
			// create tracker header
			xlsRow = sheet.createRow(currentRow);
			cell = xlsRow.createCell(0);

			cell.setCellType(CellType.STRING);
			cell.setCellStyle(trackerStyle);
			cell.setCellValue(createRichTextString(rq.getTracker().toString()));

			// The title spans column 0 plus one column per field (a region of one cell is none: POI refuses it).
			if (rq.getFields().size() > 0) {
				POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, rq.getFields().size()));
			}

			currentRow++;
		}

		boolean paginated = true;

		// Each summary label takes two columns: choice name and count. The label header cell spans
		// both. Value rows are shared across labels: row i holds the i-th value of every label. If
		// label A has 3 values and B has 5, five value rows are created. A fills columns 0-1 of
		// the first three rows, and B fills columns 2-3 of all five.
		Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summary = rq.getItemSummary();
		if (summary != null && summary.size() > 0) {
			paginated = false;
			// The head row index is kept before currentRow is incremented, because the merges for
			// every label refer back to it.
			int headRowIdx = currentRow;
			Row headRow = sheet.createRow(currentRow++);
			List<Row> valueRows = new ArrayList<Row>();
			colNum = 0;
			for (Map.Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summaryField : summary.entrySet()) {
				cell = headRow.createCell(colNum);
				cell.setCellStyle(headerStyle);
				cell.setCellValue(createRichTextString(getText("tracker.field." + summaryField.getKey().getLabel() + ".label", summaryField.getKey().getLabelWithoutBR())));

				POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(headRowIdx, headRowIdx, colNum, colNum + 1));

				int i = 0;
				for (ChartTrackerItemsByLabelDto value : summaryField.getValue()) {
					// Reuses a value row created by an earlier label; a new row is created only
					// when this label has more values than any label before it.
					if (i < valueRows.size()) {
						xlsRow = valueRows.get(i);
					} else {
						xlsRow = sheet.createRow(currentRow++);
						valueRows.add(xlsRow);
					}

					cell = xlsRow.createCell(colNum);
					cell.setCellType(CellType.STRING);
					cell.setCellStyle(trackerValue);
					cell.setCellValue(createRichTextString(getText("tracker.choice." + value.getLabelName() + ".label", value.getLabelName())));

					cell = xlsRow.createCell(colNum + 1);
					cell.setCellType(CellType.NUMERIC);
					cell.setCellStyle(trackerValue);
					cell.setCellValue(value.getTotalCount());

					i++;
				}

				colNum += 2;
			}
		}

		// Column header row: Content in column 0, then field i in column i+1. writeQueryResult
		// writes item cells in the same order, so the two loops must stay in step.
		xlsRow = sheet.createRow(currentRow++);
		colNum = 0;

		cell = xlsRow.createCell(colNum++);
		cell.setCellStyle(headerStyle);
		cell.setCellValue(createRichTextString(getText("report.export.content.label", "Content")));

		for (TrackerLayoutLabelDto ld : rq.getFields()) {
			cell = xlsRow.createCell(colNum++);
			cell.setCellStyle(headerStyle);
			cell.setCellValue(createRichTextString(getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR())));
		}
		return paginated;
	}

	/**
	 * Writes each item row and then its optional detail blocks, which every detail writer groups
	 * under the item row. Before moving to the next item, currentRow points at the last written
	 * row, so the increment at the end of the loop lands on a free row.
	 */
	private void writeQueryResult(TrackerReportQuery rq, boolean exportDescriptions, boolean exportComments, boolean exportHistory, boolean exportAssociations, boolean exportChildren) {

		// generate rows
		List<TrackerLayoutLabelDto> fields = rq.getFields();

		// database level securities to ignore fields with no read or write permissions:
		final List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());

		// The decorator is given the current page first so that value formatting in the cells
		// below can see these items.
		decorator.setPageItems(trackerItems);
		Map<Integer, List<TrackerItemDto>> referringIssues = null;
		// References are looked up only when the inherited export option asks for them; otherwise
		// the map stays null and the reference step below is skipped.
		if (isExportReferences()) {
			referringIssues = getReferringIssues(trackerItems);
		}
		Map<Integer, List<AssociationDto<?, ?>>> associations = null;
		if (exportAssociations) {
    		associations = getItemsAssociations(trackerItems);
		}

		// The per-cell text limit of the format, used below to split long descriptions over
		// several rows.
		SpreadsheetVersion spreadsheetVersion = POIExcelUtils.getSpreadsheetVersion(workbook);

		int MAX_VALUE_SIZE = spreadsheetVersion.getMaxTextLength();

		// The row limit is checked before each item, not before each detail row; a partly written
		// page simply stops at the limit.
		for (Iterator<TrackerItemDto> it = trackerItems.iterator(); it.hasNext()
				&& currentRow < spreadsheetVersion.getMaxRows(); /* check for the maximum rows */) {

			TrackerItemDto trackerItem = it.next();
			// Read-only items are cloned so that setChildren further down changes a copy.
			if (trackerItem instanceof ReadOnlyTrackerItemDto) {
				trackerItem = trackerItem.clone();
			}

			int colNum = 0;
			Row xlsRow = sheet.createRow(currentRow);
			// Column 0 says whether the row is a configuration item or a work item.
			Cell cell = xlsRow.createCell(colNum++);

			cell.setCellType(CellType.STRING);
			cell.setCellStyle(trackerValue);
			cell.setCellValue(createRichTextString(trackerItem.isConfigItem() ?
					getText("cmdb.category.item.label", "Configuratin Item") : getText("issue.label", "Work Item")));

			// fields
			for (TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell(colNum++);
				Object value = getQueryItemFieldValue(rq, trackerItem, ld);
				// Null values leave the cell blank and unstyled; only non-null values get
				// trackerValue and go through writeCell.
				if (value == null) {
					cell.setCellType(CellType.BLANK);
				} else {
					cell.setCellStyle(trackerValue);
					// writeCell gets the field returned by getMergedField for the item's own
					// tracker, so its input type decides how the value is written.
					writeCell(cell, trackerItem, rq.getMergedField(trackerItem.getTracker(), ld), value, trackerDateTime);
				}
			}

			// export description
			if (exportDescriptions) {
				String desc = trackerItem.getDescription();
				if (StringUtils.isNotBlank(desc)) {

					// The first detail row directly below the item row; the label merge and the
					// outline group both start here.
					int firstRow = currentRow+1;

					// Splits the description into chunks of at most MAX_VALUE_SIZE characters, one
					// row each. With a 32,767 limit, a 70,000-character text gives rows of 32,767,
					// 32,767 and 4,466. The loop stops once the remainder is null or blank, so a
					// trailing chunk of only whitespace is not written.
					do {
						xlsRow = sheet.createRow(++currentRow);
						int descColNum = 0;

						String descPart = desc;
						if (desc.length() > MAX_VALUE_SIZE) {
							descPart = desc.substring(0, MAX_VALUE_SIZE);
							desc = desc.substring(MAX_VALUE_SIZE);
						} else {
							desc = null;
						}

						cell = xlsRow.createCell(descColNum++);
						cell.setCellType(CellType.STRING);
						cell.setCellValue(createRichTextString(currentRow == firstRow ?
								getText("issue.description.label", "Description") : ""));
						cell.setCellStyle(descriptionStyle);

						cell = xlsRow.createCell(descColNum);
						cell.setCellType(CellType.STRING);
						cell.setCellValue(createRichTextString(descPart));
						cell.setCellStyle(descriptionTextStyle);

						// The text cell spans from column 1 to column 32, or to fields.size() - 1
						// if that is larger.
						POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 1, Math.max(32, fields.size() - 1)));
					} while (StringUtils.isNotBlank(desc));

					// Column 0 is merged down the block only when it has more than one row;
					// grouping lets the block collapse under its item in Excel.
					if (currentRow > firstRow) {
						POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
					}
					sheet.groupRow(firstRow, currentRow);

				}
			}

			// export history
			if (exportHistory) {
				Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField = getHistoryPerField(rq, trackerItem);
				writeItemHistory(rq, historyPerField);
			}

			// export children
			if (exportChildren) {
				// Children are loaded only if the item already reports a non-empty children list.
				// They are then re-read with findSubItems, filtered by the same property security
				// and stored back on the item.
				List<TrackerItemDto> children = trackerItem.getChildren();
				if (children != null && children.size() > 0) {
					trackerItem.setChildren(children = applyPropertyLevelSecurity(rq.getUser(), TrackerItemDaoImpl.getInstance().findSubItems(rq.getUser(), trackerItem)));
					writeItemChildren(fields, children);
				}
			}

			// export references
    		if (referringIssues != null) {
    			// Referring items are keyed by item id; an item with no entry gets no references
    			// block.
    			List<TrackerItemDto> references = referringIssues.get(trackerItem.getId());
    			if (references != null && references.size() > 0) {
    				writeItemReferences(fields, references);
    			}
    		}

			// export comments
			if (exportComments) {
				List<? extends ArtifactDto> itemComments = getItemComments(trackerItem);
				if (itemComments != null && itemComments.size() > 0) {
					writeItemComments(fields, itemComments);
				}
			}

			// export associations
			if (exportAssociations) {
				// associations is non-null here because it was loaded above under the same
				// exportAssociations flag.
				List<AssociationDto<?, ?>> itemAssocs = associations.get(trackerItem.getId());
				if (itemAssocs != null && itemAssocs.size() > 0) {
					writeItemAssociations(fields, itemAssocs);
				}
			}

			// Moves past the item row or its last detail row, whichever was written last.
			currentRow++;
		}
	}

	/**
	 * Each referring item is written on its own row. The item's own layout is resolved and each
	 * report field is mapped onto it with getRefField, so values come from the referring item's
	 * matching field.
	 */
	private void writeItemReferences(List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> items) {
		int firstRow = currentRow+1;

		for (TrackerItemDto item : items) {
			TrackerLayoutDto layout = resolver.getItemLayout(item);
			Row xlsRow = sheet.createRow(++currentRow);

			int colNum = 0;
			Cell cell = xlsRow.createCell(colNum++);
			cell.setCellType(CellType.STRING);
			cell.setCellStyle(historyStyle);
			// Only the block's first row carries the References label; the rest leave column 0
			// empty so that the merge below reads as one label.
			cell.setCellValue(createRichTextString(currentRow == firstRow ?
					getText("issue.references.title", "References") : ""));

			for (TrackerLayoutLabelDto field : fields) {
				TrackerLayoutLabelDto refFld = getRefField(layout, field);
				cell = xlsRow.createCell(colNum++);
				Object value = getFieldValue(item, layout, refFld);
				if (value != null) {
					cell.setCellStyle(trackerValue);
					writeCell(cell, item, refFld, value, trackerDateTime);
				} else {
					cell.setCellType(CellType.BLANK);
				}
			}
		}

		// Same merge and outline grouping as the other detail blocks, starting at the row below
		// the item.
		if (currentRow > firstRow) {
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		sheet.groupRow(firstRow, currentRow);
	}

	/**
	 * Writes one row per revision per changed field. Columns are chosen by field id: 0 gets the
	 * changed field's name, 4 the submission time, 6 the submitter, and 87 the revision version.
	 * The column whose id equals the changed field gets the new value; every other column stays
	 * blank. Nothing is written for a null or empty map.
	 */
	private void writeItemHistory(TrackerReportQuery query, Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField) {
		if (historyPerField != null && historyPerField.size() > 0) {
			int firstRow = currentRow+1;

			SpreadsheetVersion spreadsheetVersion = POIExcelUtils.getSpreadsheetVersion(workbook);
			int MAX_VALUE_SIZE = spreadsheetVersion.getMaxTextLength();

			for (Map.Entry<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> history : historyPerField.entrySet()) {
				TrackerLayoutLabelDto field = history.getKey();
				for (TrackerItemRevisionDto revision : history.getValue()) {
					// Picks, from the revision's changes, the entry that belongs to this field.
					TrackerItemHistoryEntryDto entry = getChange(field, revision.getChanges());

					Row xlsRow = sheet.createRow(++currentRow);
					int colNum = 0;

					Cell cell = xlsRow.createCell(colNum++);
					cell.setCellType(CellType.STRING);
					cell.setCellStyle(historyStyle);
					cell.setCellValue(createRichTextString(currentRow == firstRow ?
							getText("issue.history.title", "History") : ""));

					for (TrackerLayoutLabelDto ld : query.getFields()) {
						cell = xlsRow.createCell(colNum++);

						switch (ld.getId()) {
							case 0:
								String fldname = entry.getFieldName();
								// Falls back to the field's own label when the entry carries no
								// field name; the result is still localized through the
								// tracker.field key.
								if (StringUtils.isBlank(fldname) && field != null) {
									fldname = field.getLabelWithoutBR();
								}
								cell.setCellType(CellType.STRING);
								cell.setCellStyle(historyValue);
								cell.setCellValue(createRichTextString(getText("tracker.field." + fldname + ".label", fldname)));
								break;
							case 4:
								cell.setCellType(CellType.NUMERIC);
								cell.setCellStyle(historyDateTime);
								cell.setCellValue(revision.getSubmittedAt());
								break;
							case 6:
								cell.setCellType(CellType.STRING);
								cell.setCellStyle(historyValue);
								cell.setCellValue(createRichTextString(
										StringUtils.defaultIfEmpty(revision.getSubmitter().getName(), String.valueOf(revision.getSubmitter().getId()))));
								break;
							case 87:
								cell.setCellType(CellType.NUMERIC);
								cell.setCellStyle(historyValue);
								cell.setCellValue(revision.getVersion().intValue());
								break;
							default:
								if (ld.getId().equals(field.getId())) {
									// A blank new value is shown as "--". Otherwise it is
									// abbreviated with an ellipsis to the cell text limit, since
									// history values are never split across rows.
									String value = getHistoryValue(field, entry.getNewValue());
									cell.setCellStyle(historyValue);
									if (StringUtils.isBlank(value)) {
										cell.setCellType(CellType.STRING);
										cell.setCellValue(createRichTextString("--"));
									} else {
										// No item is passed, so writeCell's key-and-link branch
										// for input type 1 cannot run here.
										writeCell(cell, null, field, StringUtils.abbreviate(value, MAX_VALUE_SIZE), historyDateTime);
									}
								} else {
									cell.setCellType(CellType.BLANK);
								}
								break;
						}
					}
				}
			}

			if (currentRow > firstRow) {
				POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
			}
			sheet.groupRow(firstRow, currentRow);
		}
	}

	/**
	 * Writes one block for all comments of an item. A long comment is split into MAX_VALUE_SIZE
	 * chunks on consecutive rows, like descriptions. The text goes into the column with field id
	 * 3. Date (id 4) and owner (id 6) appear only on each comment's first row.
	 */
	private void writeItemComments(List<TrackerLayoutLabelDto> fields, List<? extends ArtifactDto> itemComments) {
		int firstRow = currentRow+1;
		SpreadsheetVersion spreadsheetVersion = POIExcelUtils.getSpreadsheetVersion(workbook);
		int MAX_VALUE_SIZE = spreadsheetVersion.getMaxTextLength();

		for (ArtifactDto comment : itemComments) {
			// A null description becomes "", and because the loop is do-while, an empty comment
			// still gets one row showing its date and owner.
			String description = StringUtils.defaultIfEmpty(comment.getDescription(), "");
			// Tracks each comment's first row, unlike firstRow, which marks the whole block's
			// first row for the Comments label.
			int firstCommentRow = currentRow+1;
			do {
				Row xlsRow = sheet.createRow(++currentRow);

				int colNum = 0;
				String descPart = description;
				if (description.length() > MAX_VALUE_SIZE) {
					descPart = description.substring(0, MAX_VALUE_SIZE);
					description = description.substring(MAX_VALUE_SIZE);
				} else {
					description = null;
				}

				Cell cell = xlsRow.createCell(colNum++);
				cell.setCellType(CellType.STRING);
				cell.setCellStyle(commentStyle);
				cell.setCellValue(createRichTextString(currentRow == firstRow ? getText("comments.label", "Comments") : ""));

				for (TrackerLayoutLabelDto ld : fields) {
					cell = xlsRow.createCell(colNum++);
					switch (ld.getId()) {
					case 3:
						cell.setCellType(CellType.STRING);
						cell.setCellStyle(commentValue);
						cell.setCellValue(createRichTextString(descPart));
						break;
					case 4:
						if (currentRow == firstCommentRow) {
							cell.setCellType(CellType.NUMERIC);
							cell.setCellStyle(commentDateTime);
							cell.setCellValue(comment.getCreatedAt());
						} else {
							cell.setCellType(CellType.BLANK);
						}
						break;
					case 6:
						if (currentRow == firstCommentRow) {
							cell.setCellType(CellType.STRING);
							cell.setCellStyle(commentValue);
							cell.setCellValue(createRichTextString(comment.getOwner().getName()));
						} else {
							cell.setCellType(CellType.BLANK);
						}
						break;
					default:
						cell.setCellType(CellType.BLANK);
						break;
					}
				}
			} while (StringUtils.isNotBlank(description));
		}

		if (currentRow > firstRow) {
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		sheet.groupRow(firstRow, currentRow);
	}

	/**
	 * One row per association. Column 0 (id 0) links to the target, column id 3 holds the target
	 * name or URL, and ids 4, 7 and 6 hold submission time, association type and submitter. Every
	 * other column is blank.
	 */
	private void writeItemAssociations(List<TrackerLayoutLabelDto> fields, List<AssociationDto<?, ?>> itemAssocs) {
		int firstRow = currentRow+1;

		for (AssociationDto<?, ?> assoc : itemAssocs) {
			Row xlsRow = sheet.createRow(++currentRow);

			int colNum = 0;
			Cell cell = xlsRow.createCell(colNum++);
			cell.setCellType(CellType.STRING);
			cell.setCellStyle(commentStyle);
			cell.setCellValue(createRichTextString(currentRow == firstRow ? getText("associations.title", "Associations") : ""));

			for (TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell(colNum++);
				switch (ld.getId()) {
				case 0:
					// URL references leave column 0 empty; their link is written in the id 3
					// column instead.
					if (assoc.isUrlReference()) {
						cell.setCellType(CellType.BLANK);
					} else {
						String formula = "";
						if (assoc.getTo() != null && assoc.getTo().getDto() != null) {
							// The link text is the target item's key and id for tracker items;
							// otherwise it is the interwiki link with its first and last
							// characters removed, when it is longer than 2 (so "abcde" becomes
							// "bcd").
							String linkUrl = Config.getCodeBeamerBaseUrl(true) + assoc.getTo().getUrlLink();
							String linkTxt = assoc.getTo().getInterwikiLink();
							if (assoc.getTo().getDto() instanceof TrackerItemDto) {
								linkTxt = ((TrackerItemDto)assoc.getTo().getDto()).getKeyAndId();
							} else if (linkTxt != null && linkTxt.length() > 2) {
								linkTxt = linkTxt.substring(1, linkTxt.length() - 1);
							}
							// Both parts are quote-escaped so they stay string literals inside the
							// HYPERLINK formula. If the target or its DTO is missing, the formula
							// text stays empty.
							formula = "HYPERLINK(\"" + escapeFormulaText(linkUrl) + "\",\"" + escapeFormulaText(linkTxt) + "\")";
						}
						cell.setCellType(CellType.FORMULA);
						cell.setCellStyle(commentValue);
						cell.setCellFormula(formula);
					}
					break;
				case 3:
					if (assoc.isUrlReference()) {
						// For URL references the URL serves as both the link target and the shown
						// text.
						String formula = "HYPERLINK(\"" + escapeFormulaText(assoc.getUrl()) + "\",\"" + escapeFormulaText(assoc.getUrl()) + "\")";
						cell.setCellType(CellType.FORMULA);
						cell.setCellStyle(commentValue);
						cell.setCellFormula(formula);
					} else {
						cell.setCellType(CellType.STRING);
						cell.setCellStyle(commentValue);
						cell.setCellValue(createRichTextString(
								assoc.getTo() != null ? getNamedDtoValue(assoc.getTo().getDto(), false) : assoc.getUrl()));
					}
					break;
				case 4:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellStyle(commentDateTime);
					cell.setCellValue(assoc.getSubmittedAt());
					break;
				case 7:
					AssociationTypeDto assocType = getAssocType(assoc.getTypeId());
					cell.setCellType(CellType.STRING);
					cell.setCellStyle(commentValue);
					// An association type that cannot be resolved leaves the cell with an empty
					// string.
					cell.setCellValue(createRichTextString(assocType != null ? getNamedDtoValue(assocType) : ""));
					break;
				case 6:
					cell.setCellType(CellType.STRING);
					cell.setCellStyle(commentValue);
					cell.setCellValue(createRichTextString(assoc.getSubmitter().getName()));
					break;
				default:
					cell.setCellType(CellType.BLANK);
					break;
				}
			}
		}

		if (currentRow > firstRow) {
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
		}

		sheet.groupRow(firstRow, currentRow);
	}

	/**
	 * Child rows read values with ld.getValue directly on each child, then go through writeCell
	 * with the same styles as item rows.
	 */
	private void writeItemChildren(List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> children) {
		int firstRow = currentRow+1;

		for (TrackerItemDto child : children) {
			Row xlsRow = sheet.createRow(++currentRow);

			int colNum = 0;
			Cell cell = xlsRow.createCell(colNum++);
			cell.setCellType(CellType.STRING);
			cell.setCellStyle(commentStyle);
			cell.setCellValue(createRichTextString(currentRow == firstRow ? getText("tracker.field.Children.label", "Children") : ""));

			for (TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell(colNum++);
				Object value = ld.getValue(child);
				if (value == null) {
					cell.setCellType(CellType.BLANK);
				} else {
					cell.setCellStyle(trackerValue);
					writeCell(cell, child, ld, value, trackerDateTime);
				}
			}
		}

		if (currentRow > firstRow) {
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		sheet.groupRow(firstRow, currentRow);
	}

	/**
	 * writes a single cell of the row
	 */
	@SuppressWarnings("unchecked")
	private void writeCell(Cell cell, TrackerItemDto item, TrackerLayoutLabelDto field, Object value, CellStyle dateStyle) {
		// Chooses the cell type from the field's input type. Type 1 with field id 0 and a non-null
		// item becomes the item's key and id with a hyperlink; every other type 1 case falls
		// through to the numeric handling of type 2.
		final int labelId = field.getId();

		switch (field.getInputType()) {
		case 1:
			if (item != null && labelId == 0) {
				cell.setCellType(CellType.STRING);
				cell.setCellValue(item.getKeyAndId());
				POIExcelUtils.createHyperlinkToReferable(cell, item);
				break;
			}
			//warning: fall through
		case 2:
			cell.setCellType(CellType.NUMERIC);
			try {
				// Numbers are used as they are; anything else is parsed as a Double. "12.5"
				// becomes 12.5, while "abc" throws and the cell gets an empty string.
				Number numval = (value instanceof Number) ? (Number)value : new Double(value.toString());
				cell.setCellValue(numval.doubleValue());
			} catch (Exception ex) {
				cell.setCellValue(createRichTextString(""));
			}
			break;

		// Dates are used as given and strings are converted; any other value, or a failed
		// conversion, leaves an empty string without the date style.
		case 3:
			cell.setCellType(CellType.NUMERIC);
			Date dateValue = null;
			if (value instanceof Date) {
				dateValue = (Date)value;
			} else if (value instanceof String) {
				dateValue = convertStringToDate((String)value);
			}

			if (dateValue != null) {
				cell.setCellStyle(dateStyle);
				cell.setCellValue(dateValue);
			} else {
				cell.setCellValue(createRichTextString(""));
			}
			break;

		case 11:
			cell.setCellType(CellType.STRING);
			// The decorator formats the duration; a null result becomes an empty string.
			cell.setCellValue(createRichTextString(StringUtils.defaultString(decorator.formatDuration(value))));
			break;

		default:
			// Lists are joined through convertListToString and named objects reduced to their
			// display value; a null result becomes an empty string before being written as text.
			if (value instanceof List) {
				value = convertListToString((List<NamedDto>)value);
			} else if (value instanceof NamedDto) {
				value = getNamedDtoValue(value);
			}
			if (value == null) {
				value = "";
			}
			cell.setCellType(CellType.STRING);
			cell.setCellValue(createRichTextString(value.toString()));
			break;
		}
	}

	/**
	 * doubles the quotes so the text stays a string literal inside a formula
	 */
	private static String escapeFormulaText(String text) {
		// For example, say "hi" becomes say ""hi"" inside the formula literal; a null text stays
		// null.
		return StringUtils.replace(text, "\"", "\"\"");
	}

	private RichTextString createRichTextString(String content) {
		// All cell text is created as XSSF rich text to match the XSSF workbook made in init.
		return new XSSFRichTextString(content);
	}
}
