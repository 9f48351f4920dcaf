/*
 * Builds an XLSX workbook from a test coverage result and writes it to a stream. The workbook has
 * a "Coverage" sheet, which lists the item tree with status, coverage and test step columns, and a
 * "Statistics" sheet, which gives counts and percentages per tracker, per project and overall.
 * export creates the coverage-status styles first, then the header, then the tree rows, so every
 * cell can find its style. Rows on the Coverage sheet are placed through the shared currentRow
 * counter. createInfoHeader, createTableHeading and buildRowWithAttributes all advance that
 * counter in that order. Column positions come from getColumnIndex, which moves them right by one
 * when colors are shown.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.AbstractExcelExporter;
import com.oblavel.codebeamer.controller.support.ExcelExportUtils;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.ApplicationContext;

/**
 * Excel exporter for Test Coverage Browser.
 */
public class CoverageBrowserExcelExporter extends AbstractExcelExporter {

	/**
	 * Last column index, inclusive, of the merged title, date and tracker rows. A range from 0 to
	 * 10 spans eleven columns.
	 */
	private static final int COLSPAN_SIZE = 10;

	/**
	 * Source for both sheets: the item tree on the Coverage sheet and the per-tracker and total
	 * counts on the Statistics sheet.
	 */
	private final AbstractTestCoverage coverage;

	/**
	 * May be null, in which case no "Coverage for" title row is written. If it is a test run
	 * tracker, the Statistics sheet leaves out the not covered and covered columns. If it is a
	 * test set or test run tracker, the coverage column is headed "Result".
	 */
	private final NamedDto coverageSubject;

	private final HttpServletRequest request;

	/**
	 * When true, column 4 is kept for the "Color Group" value and getColumnIndex moves every
	 * mapped column one to the right.
	 */
	private boolean showColors;
	
	/**
	 * Produces the per-item attribute map, with keys such as "trackerName", "testSteps", "total"
	 * and "colorParent", that buildRowWithAttributes turns into cells.
	 */
	private final CoverageBrowserAttributeMapBuilder attributeMapBuilder;

	/**
	 * Index of the next free row on the Coverage sheet. It starts at 0 and is only ever
	 * incremented, so header rows must be created before any tree rows.
	 */
	private int currentRow;

	private final IssueStatusStyles issueStatusStyles;

	private boolean combineWithOr;

	/**
	 * Filled by initializeFontsAndStyles with one style per entry of
	 * resultAndCoverageStatusColors, under the same lowercase keys. The Statistics heading looks
	 * up keys such as "passed" and "notcovered" here.
	 */
	private Map<Object, CellStyle> resultAndCoverageStyles = new HashMap<>();

	/**
	 * Cache of status cell styles, keyed by background color, so items that share a status color
	 * share one workbook style.
	 */
	private final Map<String,CellStyle> statusStylesByColors = new HashMap<>();

	/**
	 * Cache of styles for the coverage and result column, keyed by background color string and
	 * filled lazily by setCellValue.
	 */
	private final Map<String,CellStyle> reachedCoverageStylesByColors = new HashMap<>();

	/**
	 * Hyperlink target of the "Coverage for" title cell.
	 */
	private String coverageUrl;
	
	private final UserDto user;

	private final ApplicationContext applicationContext;
	
	/**
	 * Base column of each attribute before the showColors shift. "reachedCoverage" and
	 * "coverageStatus" share column 6, so whichever one the attribute map holds lands in the same
	 * place. Columns 1 to 3 are left free for the indented summary.
	 */
	private static final Map<String,Integer> columnIndexes = new HashMap<String, Integer>() {
		{
			put("verifiedVersion", 4);
			put("status", 5);
			put("reachedCoverage", 6);
			put("coverageStatus", 6);
			put("statistics", 7);
			put("step", 8);
			put("result", 9);
			put("critical", 10);
			put("stability", 11);
			put("assignees", 12);
			put("runAt", 13);
		}
	};

	/**
	 * Fill colors keyed by lowercase status text. The enum keys are lowercased names, for example
	 * PartlyPassed becomes "partlypassed". Lookups also lowercase the attribute text, so "Not run
	 * yet" matches the "not run yet" key. Three keys share one color.
	 */
	private static final Map<Object,String> resultAndCoverageStatusColors = new HashMap<Object, String>() {
		{
			// coverage status colors
			put(TestCoverageItem.CoverageStatus.NotCovered.name().toLowerCase(), "#0093b8");
			put(TestCoverageItem.CoverageStatus.Incomplete.name().toLowerCase(), "#ffab46");
			put(TestCoverageItem.CoverageStatus.NotRun.name().toLowerCase(), "#ffd9ab");
			put("not run yet", "#ffd9ab");
			put("no result yet", "#ffd9ab");
			put(TestCoverageItem.CoverageStatus.Passed.name().toLowerCase(), "#00a85d");
			put(TestCoverageItem.CoverageStatus.PartlyPassed.name().toLowerCase(), "#00bf6a");
			put(TestCoverageItem.CoverageStatus.Failed.name().toLowerCase(), "#b31317");
			put(TestCoverageItem.CoverageStatus.Blocked.name().toLowerCase(), "#777777");
		}
	};

	/**
	 * Constructor.
	 *
	 * @param coverage               coverage to export
	 * @param subject                optional subject
	 * @param request                HTTP request
	 * @param issueStatusStyles      status styles
	 * @param categoryColoringSupport coloring support
	 * @param combineWithOr          {@code true} if union is computed instead of intersection
	 * @param showColors             {@code true} if members are colored
	 * @param coverageUrl		     the full url of the coverage related to
	 */
	public CoverageBrowserExcelExporter(
			AbstractTestCoverage coverage,
			NamedDto subject,
			HttpServletRequest request,
			IssueStatusStyles issueStatusStyles,
			CategoryColoringSupport categoryColoringSupport,
			boolean combineWithOr,
			boolean showColors,
			String coverageUrl

	) {

		// The current user and the application context are read from the request here, so the
		// request must be non-null and carry them at construction time.
		super();
		this.coverage = coverage;
		this.coverageSubject = subject;
		this.request = request;
		// The attribute builder gets the same union/intersection and color flags as this exporter,
		// so the map contents agree with the columns that are written.
		this.attributeMapBuilder = new CoverageBrowserAttributeMapBuilder(coverage, categoryColoringSupport, combineWithOr, showColors);
		this.issueStatusStyles = issueStatusStyles;
		this.combineWithOr = combineWithOr;
		this.showColors = showColors;
		this.coverageUrl = coverageUrl;
		this.user = ControllerUtils.getCurrentUser(request);
		this.applicationContext = ControllerUtils.getApplicationContext(request.getServletContext());
	}

	/**
	 * Writes the whole workbook to out. The workbook is closed in the finally block even if
	 * writing fails, but out itself is left open for the caller.
	 */
	public void export(OutputStream out) throws IOException {

		Workbook workbook = new XSSFWorkbook();

		// Styles must exist before any sheet is filled, because both sheets read
		// resultAndCoverageStyles.
		initializeFontsAndStyles(workbook);

		Sheet mainSheet = workbook.createSheet("Coverage");
		// The header must come before exportCoverage, because both take row positions from
		// currentRow.
		createHeader(mainSheet);
		exportCoverage(mainSheet);

		Sheet statsSheet = workbook.createSheet("Statistics");
		exportCoverageStatistics(statsSheet);

		try {
			workbook.write(out);
		} finally {
			workbook.close();
		}

	}

	/**
	 * Creates one colored style per status color for this workbook. Keys that share a color still
	 * get separate style objects.
	 */
	@Override
	protected void initializeFontsAndStyles(Workbook workbook) {
		super.initializeFontsAndStyles(workbook);
		for (Map.Entry<Object, String> entry : resultAndCoverageStatusColors.entrySet()) {
			CellStyle style = ExcelExportUtils.createColoredCellStyle(workbook, entry.getValue());
			resultAndCoverageStyles.put(entry.getKey(), style);
		}
	}

	/**
	 * Lays out the heading so that each status label is merged over two columns, one for its count
	 * and one for its percentage, starting at column 1. Column 0 is left for tracker and project
	 * names. With the full layout, PASSED covers 1–2, INCOMPLETE 9–10, NOT COVERED 11–12, COVERED
	 * 13–14 and TOTAL sits at 15. For a test run subject, TOTAL sits at 11. addCoverageStatsCells
	 * fills data rows in exactly this order.
	 */
	private void exportCoverageStatistics(Sheet sheet) {

		int rowIndex = 0;
		int cellIndex = 1;
		Row headingRow = sheet.createRow(rowIndex++);
		Cell passedCell = headingRow.createCell(cellIndex);
		passedCell.setCellStyle(resultAndCoverageStyles.get("passed"));
		passedCell.setCellValue("PASSED");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
		cellIndex += 2;
		Cell partlyPassedCell = headingRow.createCell(cellIndex);
		partlyPassedCell.setCellStyle(resultAndCoverageStyles.get("partlypassed"));
		partlyPassedCell.setCellValue("PARTLY PASSED");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
		cellIndex += 2;
		Cell failedCell = headingRow.createCell(cellIndex);
		failedCell.setCellStyle(resultAndCoverageStyles.get("failed"));
		failedCell.setCellValue("FAILED");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
		cellIndex += 2;
		Cell blockedCell = headingRow.createCell(cellIndex);
		blockedCell.setCellStyle(resultAndCoverageStyles.get("blocked"));
		blockedCell.setCellValue("BLOCKED");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
		cellIndex += 2;
		Cell incompleteCell = headingRow.createCell(cellIndex);
		incompleteCell.setCellStyle(resultAndCoverageStyles.get("incomplete"));
		incompleteCell.setCellValue("INCOMPLETE");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
		cellIndex += 2;
		CellStyle headingStyle = ExcelExportUtils.createBoldCellStyle(sheet.getWorkbook());
		headingStyle.setVerticalAlignment(VerticalAlignment.TOP);
		headingStyle.setAlignment(HorizontalAlignment.CENTER);
		// addCoverageStatsCells skips the same pair of columns under the same condition, so the
		// data cells stay under their headings.
		if (!isTestRunCoverage()) {
			Cell notCoveredCell = headingRow.createCell(cellIndex);
			notCoveredCell.setCellStyle(resultAndCoverageStyles.get("notcovered"));
			notCoveredCell.setCellValue("NOT COVERED");
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
			cellIndex += 2;
			Cell coveredCell = headingRow.createCell(cellIndex);
			coveredCell.setCellValue("COVERED");
			coveredCell.setCellStyle(headingStyle);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex - 1, rowIndex - 1, cellIndex, cellIndex + 1));
			cellIndex += 2;
		}
		Cell totalCell = headingRow.createCell(cellIndex++);
		totalCell.setCellValue("TOTAL");
		totalCell.setCellStyle(headingStyle);

		// Subtotals are computed once for all projects here and read back per project further
		// down.
		Map<ProjectDto, Collection<TrackerDto>> trackersByProject = CoverageUtils.groupTrackersByProject(coverage);
		Map<ProjectDto, TestCoverageItem> subtotals = CoverageUtils.computeSubtotalByProject(coverage, trackersByProject, combineWithOr);

		for (ProjectDto project : trackersByProject.keySet()) {
			for (TrackerDto tracker : trackersByProject.get(project)) {
				// Writes one row per tracker, in the iteration order of trackersByProject, with
				// the tracker name linked to the tracker.
				TestCoverageItem trackerCoverage = coverage.getTestCoverageForTrackerWithoutTestCases(tracker, combineWithOr);
				Row row = sheet.createRow(rowIndex++);
				Cell trackerName = row.createCell(0);
				trackerName.setCellStyle(getLinkStyle(sheet.getWorkbook()));
				trackerName.setHyperlink(createHyperlink(request, sheet,tracker.getUrlLink()));
				trackerName.setCellValue(KeyAndIdUtils.getBranchNameWithTrackerName(request, user, tracker, true));
				addCoverageStatsCells(sheet, row, trackerCoverage, false);
			}
			// A project subtotal row is written only when more than one project is present. It
			// follows that project's tracker rows.
			if (trackersByProject.size() > 1) {
				Row row = sheet.createRow(rowIndex++);
				Cell projectName = row.createCell(0);
				projectName.setCellStyle(getLinkStyle(sheet.getWorkbook()));
				projectName.setHyperlink(createHyperlink(request, sheet, project.getUrlLink()));
				projectName.setCellValue(project.getName());
				TestCoverageItem subtotal = subtotals.get(project);
				addCoverageStatsCells(sheet, row, subtotal, true);
			}
		}

		// The last row holds totals over the whole coverage, computed with the same combineWithOr
		// setting.
		Row row = sheet.createRow(rowIndex++);
		CellStyle centered = sheet.getWorkbook().createCellStyle();
		centered.setAlignment(HorizontalAlignment.CENTER);
		Cell labelCell = row.createCell(0);
		labelCell.setCellStyle(centered);
		labelCell.setCellValue("Totals");

		TestCoverageItem cummulated = coverage.getTestCoverageWithoutTestCases(combineWithOr);
		addCoverageStatsCells(sheet, row, cummulated, true);

		// Passing true makes autosizing take the merged heading cells into account.
		for (int i = 0; i < 13; i++)
			sheet.autoSizeColumn(i, true);
	}

	/**
	 * True only when the subject is a tracker of test run type. A null subject fails the
	 * instanceof check and gives false.
	 */
	private boolean isTestRunCoverage() {
		return coverageSubject instanceof TrackerDto
				&& ((TrackerDto) coverageSubject).isA(new TrackerTypeDto[] { TrackerTypeDto.TESTRUN });
	}

	/**
	 * Fills one statistics row starting at column 1 with count/percentage pairs. The percentage
	 * base is getTotal() plus getNotCovered(). For example, with 8 covered and 2 not covered the
	 * base is 10, so 5 passed shows 50%. The covered count written further down is getTotal(), and
	 * the final TOTAL cell repeats the base.
	 */
	private void addCoverageStatsCells(Sheet sheet, Row row, TestCoverageItem trackerCoverage, boolean isTotalRow) {

		final int totalCount = trackerCoverage.getTotal() + trackerCoverage.getNotCovered();

		CellStyle centered = sheet.getWorkbook().createCellStyle();
		centered.setAlignment(HorizontalAlignment.CENTER);

		// The "0%" format displays the stored fraction as a percentage, so 0.5 shows as 50%.
		CellStyle percentageStyle = sheet.getWorkbook().createCellStyle();
		percentageStyle.setDataFormat(sheet.getWorkbook().createDataFormat().getFormat("0%"));
		percentageStyle.setAlignment(HorizontalAlignment.CENTER);

		int cellIndex = 1;

		// passed
		Cell passed = row.createCell(cellIndex++);
		passed.setCellStyle(centered);
		passed.setCellValue(trackerCoverage.getPassed());
		createPercentageCell(percentageStyle, row, cellIndex++, totalCount, trackerCoverage.getPassed());

		// partly passed
		Cell partlyPassed = row.createCell(cellIndex++);
		partlyPassed.setCellStyle(centered);
		partlyPassed.setCellValue(trackerCoverage.getPartlyPassed());
		createPercentageCell(percentageStyle, row, cellIndex++, totalCount, trackerCoverage.getPartlyPassed());

		// failed
		Cell failed = row.createCell(cellIndex++);
		failed.setCellStyle(centered);
		failed.setCellValue(trackerCoverage.getFailed());
		createPercentageCell(percentageStyle, row, cellIndex++, totalCount, trackerCoverage.getFailed());

		// blocked
		Cell blocked = row.createCell(cellIndex++);
		blocked.setCellStyle(centered);
		blocked.setCellValue(trackerCoverage.getBlocked());
		createPercentageCell(percentageStyle, row, cellIndex++, totalCount, trackerCoverage.getBlocked());

		// incomplete
		int incompleteCount = trackerCoverage.getIncomplete();
		Cell incomplete = row.createCell(cellIndex++);
		incomplete.setCellStyle(centered);
		incomplete.setCellValue(incompleteCount);
		createPercentageCell(percentageStyle, row, cellIndex++, totalCount, incompleteCount);

		if (!isTestRunCoverage()) {

			// not covered
			Cell notCovered = row.createCell(cellIndex++);
			notCovered.setCellStyle(centered);
			notCovered.setCellValue(trackerCoverage.getNotCovered());
			createPercentageCell(percentageStyle, row, cellIndex++, totalCount,
					trackerCoverage.getNotCovered());

			// covered
			Cell covered = row.createCell(cellIndex++);
			covered.setCellStyle(centered);
			covered.setCellValue(trackerCoverage.getTotal());
			createPercentageCell(percentageStyle, row, cellIndex++, totalCount,
					trackerCoverage.getTotal());
		}

		// total
		Cell total = row.createCell(cellIndex++);
		total.setCellStyle(centered);
		total.setCellValue(trackerCoverage.getTotal() + trackerCoverage.getNotCovered());
	}

	/**
	 * Writes amount divided by total as a fraction. When either value is zero the cell keeps its
	 * style but stays empty, which also avoids dividing by zero when a row has no items.
	 */
	private void createPercentageCell(CellStyle percentageStyle, Row row, int cellIndex, int total, int amount) {
		Cell cell = row.createCell(cellIndex);
		cell.setCellStyle(percentageStyle);
		if (amount != 0 && total != 0) {
			double percent = (double) amount / total;
			cell.setCellValue(percent);
		}
	}

	/**
	 * Builds the item tree with non-matching items marked, so exportNodes can skip them, and
	 * starts with a null parent for the top level.
	 */
	private void exportCoverage(Sheet sheet) {

		ItemTreeNodeCoverageTreeBuilder treeBuilder = new ItemTreeNodeCoverageTreeBuilder(request, combineWithOr);
		treeBuilder.setMarkNonMatchingItems(true);
		List<ItemTreeNode> tree = treeBuilder.build(coverage);

		exportNodes(null, tree, sheet);

		sheet.autoSizeColumn(0);

		// autosize certain columns for better performance
		for (int i = 4; i < 7 ; i++) {
			sheet.autoSizeColumn(i);
		}
		for (int i = 8; i < 12 ; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Exports nodes recursively by delegating to {@code buildRowWithAttributes}.
	 * @param parent the parent {@code ItemTreeNode} of the exported set
	 * @param tree   the set of {@code ItemTreeNode} to export
	 * @param sheet  the `Sheet` to write out to
	 */
	private void exportNodes(ItemTreeNode parent, List<ItemTreeNode> tree, Sheet sheet) {

		// Walks the tree depth first, writing each node before its children. A node that is
		// skipped still has its children exported, and it is passed as their parent. When the
		// skipped node has no head, those children get a null parentItem.
		for (ItemTreeNode node : tree) {

			// skip nodes without a head and non-matching nodes
			if (node.getHead() != null && !node.isNonMatchingNode()) {

				TrackerItemDto item = node.getHead();
				TrackerItemDto parentItem = parent == null ? null : parent.getHead();

				Map<String, Object> attributes = attributeMapBuilder.getAttributesForEntity(request, parentItem, item);

				buildRowWithAttributes(parentItem, item, attributes, sheet);

			}

			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				exportNodes(node, node.getChildren(), sheet);
			}
		}
	}

	/**
	 * Creates a possibly multi-row output for the attributes of coverage item of {@code TrackerItemDto} entity.
	 *
	 * @param parentItem   {@code TrackerItemDto} that is the parent of the item added to output
	 * @param item         {@code TrackerItemDto} that is added to output
	 * @param attributes   content for item
	 * @param sheet        - the {@code Sheet} instance that the data served to
	 */
	private void buildRowWithAttributes(TrackerItemDto parentItem, TrackerItemDto item,
			Map<String, Object> attributes, Sheet sheet) {

		// The item is re-read through the user's EntityCache before any of its fields are used.
		item = EntityCache.getInstance(user).getTrackerItem(item);

		// Tracker
		if (attributes.get("trackerName" ) != null) {

			sheet.createRow(currentRow++);

			Row trackerRow = sheet.createRow(currentRow++);

			Cell trackerCell = trackerRow.createCell(0);
			trackerCell.setCellValue(attributes.get("trackerName").toString());
			trackerCell.setCellStyle(getBoldCellStyle(sheet.getWorkbook()));

			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow - 1, currentRow - 1, 0, COLSPAN_SIZE));
			sheet.createRow(currentRow++);
		}

		Row itemRow = sheet.createRow(currentRow++);

		// cell offset of the summary depends on the item type
		int cellOffset = getCellOffset(item);

		// Key and ID (with link)
		Cell keyCell = itemRow.createCell(0);
		String url = item.getUrlLink();
		Hyperlink hyperlink = createHyperlink(request, sheet, url);
		keyCell.setHyperlink(hyperlink);
		keyCell.setCellValue(KeyAndIdUtils.renderKeyAndId(item));
		keyCell.setCellStyle(getLinkStyle(sheet.getWorkbook()));

		// Summary
		CellStyle nameCellStyle = sheet.getWorkbook().createCellStyle();
		nameCellStyle.setWrapText(true);
		Cell nameCell = itemRow.createCell(cellOffset + 1);
		nameCell.setCellStyle(nameCellStyle);
		// Column widths are set in units of 1/256 of a character, so this is 60 characters wide.
		sheet.setColumnWidth(nameCell.getColumnIndex(), 60 * 256);
		nameCell.setCellValue(item.getReqIfSummary());

		// Verified Version
		if (item.isA(TrackerTypeDto.TESTRUN) && parentItem != null && parentItem.isA(TrackerTypeDto.TESTCASE)) {

			Cell verifiedVersionCell = itemRow.createCell(getColumnIndex("verifiedVersion"));

			TestRun testRun = new TestRun(item, user, applicationContext);
			List<TrackerItemDto> referencedTestCases = CoverageUtils.getReferencedTestCaseVersion(user, parentItem, testRun, applicationContext);
			if (CollectionUtils.isNotEmpty(referencedTestCases)) {

				TrackerItemDto referencedTestCase = referencedTestCases.get(0);
				verifiedVersionCell.setCellStyle(getLinkStyle(sheet.getWorkbook()));
				verifiedVersionCell.setHyperlink(createHyperlink(request, sheet, referencedTestCase.getUrlLinkVersioned()));
				verifiedVersionCell.setCellValue(referencedTestCase.getName() + " (version: " + referencedTestCase.getVersion() + ")");

			} else {
				verifiedVersionCell.setCellValue("HEAD"); // the test run references the HEAD of the test case
			}
		}

		// For a test case under a requirement-like item, links the versioned reference between
		// them. If none is found, the cell is left empty.
		if (item.isA(TrackerTypeDto.TESTCASE) && parentItem != null && parentItem.getTracker().isRequirementLike()) {
			Cell verifiedVersionCell = itemRow.createCell(getColumnIndex("verifiedVersion"));

			TrackerItemReferenceWrapperDto reference =
					CoverageUtils.findVersionedReferenceFromTestCase(user, item, parentItem);
			if (reference != null) {
				verifiedVersionCell.setCellStyle(getLinkStyle(sheet.getWorkbook()));
				verifiedVersionCell.setHyperlink(createHyperlink(request, sheet, reference.getUrlLinkVersioned()));
				verifiedVersionCell.setCellValue(reference.getName() + " (version: " + reference.getVersion() + ")");
			}
		}

		// Status
		Cell statusCell = itemRow.createCell(getColumnIndex("status"));
		statusCell.setCellValue(item.getStatus() == null ? "--" : item.getStatus().getName());
		// Looks up the style by background color in statusStylesByColors and creates and caches it
		// only on a miss.
		IssueStatusStyles.Style style = issueStatusStyles.getStyle(item, true);
		CellStyle coloredCellStyle = statusStylesByColors.get(style.getBackgroundColor());
		if (coloredCellStyle == null) {
			coloredCellStyle = ExcelExportUtils.createColoredCellStyleForStatus(sheet.getWorkbook(), style.getBackgroundColor(), issueStatusStyles.getPaletteColors(), getBoldFont(sheet.getWorkbook()), getBoldWhiteFont(sheet.getWorkbook()));
			statusStylesByColors.put(style.getBackgroundColor(), coloredCellStyle);
		}
		if (coloredCellStyle != null) {
			statusCell.setCellStyle(coloredCellStyle);
		}

		// The color group parent goes into column 4. That column is free only because
		// getColumnIndex moves the other columns right when showColors is true.
		if (showColors && attributes.containsKey("colorParent")) {

			TrackerItemDto colorParent = (TrackerItemDto) attributes.get("colorParent");

			if (colorParent != null) {

				Cell colorColumn = itemRow.createCell(4);
				colorColumn.setCellStyle(getLinkStyle(sheet.getWorkbook()));
				colorColumn.setHyperlink(createHyperlink(request, sheet, colorParent.getUrlLink()));
				colorColumn.setCellValue(colorParent.getName());
			}
		}

		/*
		  Add simple attributes
		 */
		String[] simpleAttributeNames = new String[] { "reachedCoverage", "coverageStatus", "stability", "assignees", "runAt" };

		for (int i = 0; i < simpleAttributeNames.length; i++) {
			if (attributes.get(simpleAttributeNames[i]) != null) {
				String attributeName = simpleAttributeNames[i];
				Cell cell = itemRow.createCell(getColumnIndex(attributeName));
				setCellValue(cell, attributes, attributeName);

				// fixed column width for the "runAt" attribute
				if ("runAt".equals(attributeName)) {
					sheet.setColumnWidth(getColumnIndex(attributeName), 18 * 256);
				}
			}
		}

		// Statistics
		if (attributes.get("total") != null && !Integer.valueOf(0).equals(attributes.get("total"))) {

			String stats = String.format("Total: %d, Passed: %d, Failed: %d, Blocked: %d",
					attributes.get("total"), attributes.get("passed"), attributes.get("failed"), attributes.get("blocked"));

			Cell statsCell = itemRow.createCell(getColumnIndex("statistics"));
			statsCell.setCellValue(stats);
		}

		/*
		  Add all test steps in following rows
		 */
		if (attributes.containsKey("testSteps")) {

			@SuppressWarnings("unchecked")
			List<TestStepWithResult> testSteps = (List<TestStepWithResult>) attributes.get("testSteps");

			for (TestStepWithResult testStep : testSteps) {

				Row testStepRow = sheet.createRow(currentRow++);

				CellStyle stepCellStyle = sheet.getWorkbook().createCellStyle();
				stepCellStyle.setWrapText(true);

				Cell stepCell = testStepRow.createCell(getColumnIndex("step"));
				sheet.setColumnWidth(stepCell.getColumnIndex(), 60 * 256);
				stepCell.setCellStyle(stepCellStyle);
				// The step action is cut to the spreadsheet version's maximum cell text length,
				// because POI rejects longer strings.
				stepCell.setCellValue(
						StringUtils.left(testStep.getAction(),
										 POIExcelUtils.getSpreadsheetVersion(sheet.getWorkbook()).getMaxTextLength()));

				TestRun.TestRunResult testResult = testStep.getResult();
				// A step without a result leaves the result cell empty, while the critical flag is
				// always written.
				if (testResult != null) {
					Cell resultCell = testStepRow.createCell(getColumnIndex("result"));
					resultCell.setCellValue(testResult.toString());
				}

				Cell criticalCell = testStepRow.createCell(getColumnIndex("critical"));
				criticalCell.setCellValue(testStep.isCritical());
			}
		}
	}
	
	/**
	 * Set the cell value and style according to the attribute name.
	 * @param cell
	 * @param attributes
	 * @param attributeName
	 */
	private void setCellValue(Cell cell, Map<String, Object> attributes, String attributeName) {
		// For "runAt" the value must be a Date, because of the cast. For the coverage and result
		// attributes, the lowercased text chooses a fill color, so "Passed" finds the "passed"
		// entry, and text with no entry gets no fill. Every other attribute is written as its
		// toString().
		if ("runAt".equals(attributeName)) {
			cell.setCellStyle(getDateCellStyle(cell.getSheet().getWorkbook()));
			cell.setCellValue((Date)attributes.get(attributeName));
		} else if (attributeName.equals("reachedCoverage") || attributeName.equals("coverageStatus")) {
			String bgColor = resultAndCoverageStatusColors.get(attributes.get(attributeName).toString().toLowerCase());
			if (bgColor != null) {
				CellStyle style = reachedCoverageStylesByColors.get(bgColor);
				if (style == null) {
					style = ExcelExportUtils.createColoredCellStyle(cell.getSheet().getWorkbook(), bgColor);
					reachedCoverageStylesByColors.put(bgColor, style);
				}
				cell.setCellStyle(style);
			}
			cell.setCellValue(attributes.get(attributeName).toString());
		} else {
			cell.setCellValue(attributes.get(attributeName).toString());
		}
	}

	/**
	 * Returns 0 for plain items, 1 for test cases and 2 for test runs. The test case check comes
	 * first, so an item that matches both types gets 1.
	 */
	private int getCellOffset(TrackerItemDto item) {
		int cellOffset = 0;
		if (item.isA(TrackerTypeDto.TESTCASE)) {
			cellOffset = 1;
		} else if (item.isA(TrackerTypeDto.TESTRUN)) {
			cellOffset = 2;
		}
		return cellOffset;
	}

	/**
	 * Create header for export.
	 */
	private void createHeader(Sheet sheet) {
		createInfoHeader(sheet);
		createTableHeading(sheet);
	}

	/**
	 * Writes the column heading row at currentRow, right after the info header. Each label uses
	 * getColumnIndex, so labels line up with data cells whether or not colors are shown.
	 */
	private void createTableHeading(Sheet sheet) {

		Row heading = sheet.createRow(currentRow++);

		CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
		bold.setWrapText(true);

		Cell keyAndId = heading.createCell(0);
		keyAndId.setCellStyle(bold);
		keyAndId.setCellValue("Key and ID");

		Cell summary = heading.createCell(1);
		summary.setCellStyle(bold);
		summary.setCellValue("Summary");

		if(showColors) {
			Cell colorColumn = heading.createCell(4);
			colorColumn.setCellStyle(bold);
			colorColumn.setCellValue("Color Group");
		}

		Cell verifiedVersion = heading.createCell(getColumnIndex("verifiedVersion"));
		verifiedVersion.setCellStyle(bold);
		verifiedVersion.setCellValue("Verified Version");

		Cell status = heading.createCell(getColumnIndex("status"));
		status.setCellStyle(bold);
		status.setCellValue("Status");

		Cell reachedCoverage = heading.createCell(getColumnIndex("reachedCoverage"));
		reachedCoverage.setCellStyle(bold);
		// The coverage column is headed "Result" when the subject is a test set or test run
		// tracker, and "Coverage" otherwise, including when there is no subject.
		if (coverageSubject instanceof TrackerDto
				&& ((TrackerDto) coverageSubject).isA(new TrackerTypeDto[] { TrackerTypeDto.TESTSET,
				TrackerTypeDto.TESTRUN })) {
			reachedCoverage.setCellValue("Result");
		} else {
			reachedCoverage.setCellValue("Coverage");
		}

		Cell statistics = heading.createCell(getColumnIndex("statistics"));
		statistics.setCellStyle(bold);
		statistics.setCellValue("Coverage Analysis");

		Cell step = heading.createCell(getColumnIndex("step"));
		step.setCellStyle(bold);
		step.setCellValue("Step");

		Cell result = heading.createCell(getColumnIndex("result"));
		result.setCellStyle(bold);
		result.setCellValue("Result");

		Cell critical = heading.createCell(getColumnIndex("critical"));
		critical.setCellStyle(bold);
		critical.setCellValue("Critical");

		Cell stability = heading.createCell(getColumnIndex("stability"));
		stability.setCellStyle(bold);
		stability.setCellValue("Last 10 run Stability");

		Cell assignees = heading.createCell(getColumnIndex("assignees"));
		assignees.setCellStyle(bold);
		assignees.setCellValue("Run by");

		Cell runAt = heading.createCell(getColumnIndex("runAt"));
		runAt.setCellStyle(bold);
		runAt.setCellValue("Run at");

		// Merges the "Summary" heading over columns 1 to 3, where summaries are indented by item
		// type.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow - 1, currentRow - 1, 1, 3));
	}

	@Override
	protected int getColumnIndex(String attributeName) {

		// Adds one column when colors are shown, making room for the "Color Group" column at index
		// 4. The "statistics", "step", "result" and "critical" cells also use this method, so
		// they stay under the header cells written through it.
		return columnIndexes.get(attributeName) + (showColors ? 1 : 0);
	}

	/**
	 * Writes an optional linked title row, a row with the export date and time, and a blank row.
	 * The table heading therefore lands on row 3 when there is a subject and on row 2 when there
	 * is none.
	 */
	private void createInfoHeader(Sheet sheet) {

		if (coverageSubject != null) {

			Row row = sheet.createRow(currentRow++);

			Cell cell = row.createCell(0);
			cell.setCellValue(String.format("Coverage for %s", coverageSubject.getName()));
			cell.setCellType(CellType.STRING);

			CellStyle leftAlignedLink = ExcelExportUtils.createLinkStyle(sheet.getWorkbook());
			leftAlignedLink.setAlignment(HorizontalAlignment.LEFT);
			((XSSFCellStyle)leftAlignedLink).getFont().setBold(true);
			cell.setCellStyle(leftAlignedLink);
			cell.setHyperlink(createHyperlink(request, sheet, coverageUrl));

			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow - 1, currentRow - 1, 0, COLSPAN_SIZE));
		}

		CellStyle dateCellStyle = getDateCellStyle(sheet.getWorkbook());
		dateCellStyle.setAlignment(HorizontalAlignment.LEFT);
		Row dateRow = sheet.createRow(currentRow++);
		Cell dateCell = dateRow.createCell(0);
		// Stamps the current date and time of the export.
		dateCell.setCellValue(new Date());

		dateCell.setCellStyle(getDateCellStyle(sheet.getWorkbook()));
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow - 1, currentRow - 1, 0, COLSPAN_SIZE));

		sheet.createRow(currentRow++);
	}

}
