/*
 * Writes the items of a query result into an Excel sheet: a merged title row, the column headers
 * with the top two rows frozen, then the item rows with group header rows and aggregate rows
 * placed between them. Cell values come from a QueryResultTrackerLayoutDecorator, which must be
 * set before setLayout or render. render sets up the decorator and then hands control to the base
 * renderer, which calls addHeaders once and renderItem for each item. The group list, total group
 * and item counter are loaded from the decorator's result on the first item and advanced on each
 * one, so an instance follows a single render.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.context.ApplicationContext;

public class QueryTrackerLayoutRenderer extends AbstractTrackerLayoutedRenderer<TrackerItemDto> {

	private List<TrackerLayoutLabelDto> layout = new ArrayList<>();

	private String headerText;

	private QueryResultTrackerLayoutDecorator decorator;

	private ExcelExportOptions excelExportOptions = new ExcelExportOptions();

	public QueryTrackerLayoutRenderer(ApplicationContext context, String headerText) {
		super(context);
		this.headerText = headerText;
	}

	public List<TrackerLayoutLabelDto> getLayout() {
		return layout;
	}

	public void setLayout(List<TrackerLayoutLabelDto> layout) {
		this.layout = layout;
		// Uses the decorator at once, so setDecorator has to come first.
		decorator.setLayoutList(layout);
	}

	public QueryResultTrackerLayoutDecorator getDecorator() {
		return decorator;
	}

	public void setDecorator(QueryResultTrackerLayoutDecorator decorator) {
		this.decorator = decorator;
	}
	
	@Override
	public void render(Cell targetLocation, List<TrackerItemDto> items) {
		// Export options and the Excel media init must be applied before the base render reads any
		// properties through the decorator.
		decorator.setExcelExportOptions(excelExportOptions);
		decorator.init(request, MediaTypeEnum.EXCEL);
		super.render(targetLocation, items);
	}

	@Override
	protected void renderItem(Sheet sheet, List<FieldMeta> layout, int firstColumn, TrackerItemDto item) {
		// Emits the header rows of groups starting at this item before the item's own row, and
		// advances the item counter.
		addGroupsRows(sheet, layout.size());

		super.renderItem(sheet, layout, firstColumn, item);

		// Total group after the last item
		if (rowIndexForGroups == lastItemIndex) {
			// The counter was already incremented, so it equals the number of items rendered so
			// far; for example, with 3 items, after the third it is 3, which matches a full list
			// size of 3, so the total row follows.
			addGroupRow(sheet, layout.size(), totalGroup);
		}
	}

	@Override
	protected void storeData(Cell cell, Object data, TrackerItemDto item, TrackerLayoutLabelDto label) {
		super.storeData(cell, data, item, label);

		// Only cells of the column named Summary, in any letter case, get a hyperlink to the item.
		if (label != null && "Summary".equalsIgnoreCase(label.getName())) {
			POIExcelUtils.createHyperlinkToReferable(cell, item);
		}

	}

	private int rowIndexForGroups = 0;
	private int lastItemIndex = -1;
	private List<QueriesGroupInfo> groups = null;
	private QueriesGroupInfo totalGroup = null;

	/**
	 * Adds group rows one by one
	 * 
	 * @param sheet
	 * @param numCols
	 */
	private void addGroupsRows(Sheet sheet, int numCols) {
		// Loaded once from the decorator result; if the result has no groups, the field stays null
		// and this lookup repeats for every item.
		if (groups == null) {
			groups = this.decorator.getResult().getGroups();
			totalGroup = this.decorator.getResult().getTotalGroup();
			lastItemIndex = this.decorator.getResult().getTrackerItems().getFullListSize();
		}

		if (groups == null) {
			return;
		}

		for (QueriesGroupInfo group : groups) {
			// getStarRow is compared with the 0-based count of items rendered before this one.
			if (rowIndexForGroups == group.getStarRow()) {
				addGroupRow(sheet, numCols, group);
			}
		}

		rowIndexForGroups++;
	}

	/**
	 * Adds a header row for each (sub)group header of the group, followed by its aggregates
	 * 
	 * @param sheet
	 * @param numCols
	 * @param group
	 */
	private void addGroupRow(Sheet sheet, int numCols, QueriesGroupInfo group) {
		int headerLevel = 0;

		for (String header : group.getHeaders()) {
			Cell cursor = POIExcelUtils.startANewRowAtTheEndOfSheet(sheet);
			org.apache.poi.ss.usermodel.Row row = cursor.getRow();
			Cell cell = POIExcelUtils.getOrCreateCell(row, 0);

			// Headers fill the deepest levels of the group; for example, a group size of 3 with 2
			// headers gives levels 2 and 3, and thus count indexes 1 and 2.
			Integer level = headerLevel + 1 + (group.getGroupSize() - group.getHeaders().size());

			int levelZeroIndex = level - 1;
			
			Double count = group.getCountValue(Integer.valueOf(levelZeroIndex));
			// Append the number of items in the group
			String messageCode = (count.intValue() == 1) ? "queries.group.header.single" : "queries.group.header.multiple";
			String countInfo = " (" + count.intValue() + " " + getSimpleMessageResolver().getMessage(messageCode) + ")";

			POIExcelUtils.setValue(cell, header + countInfo);

			// The header spans every layout column of its row.
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, numCols - 1));
			
			CellStyle headerStyle = getStyleForGroupingHeader(headerLevel, cell, true);
			
			cell.setCellStyle(headerStyle);

			// Each header row is followed directly by the aggregates for its level.
			renderAggregatesTable(sheet, group, headerLevel);
			headerLevel++;
		}
	}

	/**
	 * Add a title row merged across all columns, then the column headers
	 * 
	 * @param targetLocation
	 * @param sheet
	 * @param workbook
	 * @param headerLayout
	 */
	@Override
	protected void addHeaders(Cell targetLocation, Sheet sheet, Workbook workbook, List<FieldMeta> headerLayout) {

		// One title row above the column headers, merged across all columns
		CellStyle headerStyle = POIExcelUtils.createHeaderStyle(workbook);

		org.apache.poi.ss.usermodel.Row row = POIExcelUtils.getOrCreateRow(sheet, targetLocation.getRowIndex());
		addHeader(headerStyle, row, headerText, 0);
		// The title spans as many columns as the header layout has.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, headerLayout.size() - 1));

		Cell newTarget = POIExcelUtils.nextRow(targetLocation);

		super.addHeaders(newTarget, sheet, workbook, headerLayout);
		
		//freeze header rows always visible: first row is the title, second is for the column headers
		sheet.createFreezePane(0, 2, 0, 2);
	}

	private void renderAggregatesTable(Sheet sheet, QueriesGroupInfo group, int headerLevel) {
		CellStyle aggrStyle = null;
		List<List<String>> aggregatesTable = decorator.renderGroupAggregatesAsTableForHeader(group, headerLevel);
		if (!aggregatesTable.isEmpty()) {
			for (List<String> row : aggregatesTable) {
				Cell cursor = POIExcelUtils.startANewRowAtTheEndOfSheet(sheet);
				int col = 0;
				for (String data : row) {
					Cell cell = POIExcelUtils.getOrCreateCell(cursor.getRow(), col++);

					POIExcelUtils.setValue(cell, data);

					// The style is built from the first cell and reused for all aggregate cells of
					// this header.
					if (aggrStyle == null) {
						aggrStyle = getStyleForGroupingHeader(headerLevel, cell, false);
					}

					cell.setCellStyle(aggrStyle);
				}
			}
		}
	}

	private CellStyle getStyleForGroupingHeader(int headerLevel, Cell cell, boolean indent) {
		StyleRegistry styleRegistry = StyleRegistry.getInstance(cell.getSheet().getWorkbook());
		// Styles are cached in the workbook's registry under keys such as
		// "group-header-1-indenttrue", so each level and indent pair is created once.
		CellStyle headerStyle = styleRegistry.getOrCreateStyle("group-header-" + headerLevel + "-indent" + indent, cell, new Function<Cell, CellStyle>() {
			@Override
			public CellStyle apply(Cell input) {
				return createStyleForGroupingHeader(headerLevel, input);
			}

			private CellStyle createStyleForGroupingHeader(int level, Cell input) {
				Workbook wb = input.getSheet().getWorkbook();
				// The cast requires an XSSF workbook.
				XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();

				Color c = Color.decode("#E0E0E0");
				// Level 0 keeps #E0E0E0, and each further level applies the 1.05 factor once more.
				for (int i = 0; i < level; i++) {
					c = POIExcelUtils.createLighterOrDarkerColor(c, 1.05f);
				}
				style.setFillForegroundColor(new XSSFColor(c));

				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

				Font bold = wb.createFont();
				bold.setBold(true);
				bold.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());

				style.setFont(bold);
				// Header cells are indented by their level, and aggregate cells are right-aligned
				// instead.
				if (indent) {
					style.setIndention((short) level);
				} else {
					style.setAlignment(HorizontalAlignment.RIGHT);
				}
				return style;
			}
		});
		return headerStyle;
	}

	@Override
	public List<TrackerLayoutLabelDto> getLayout(List<TrackerItemDto> item) {
		// The item list is ignored, and the same layout serves every item.
		return layout;
	}

	@Override
	public TrackerDto getTracker(TrackerItemDto item) {
		return item.getTracker();
	}

	@Override
	public Object getProperty(TrackerItemDto item, TrackerLayoutLabelDto label) throws Exception {
		return decorator.getProperty(item, label);
	}

	public ExcelExportOptions getExcelExportOptions() {
		return excelExportOptions;
	}

	public void setExcelExportOptions(ExcelExportOptions excelExportOptions) {
		this.excelExportOptions = excelExportOptions;
	}

}
