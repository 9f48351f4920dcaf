/*
 * Builds an XLSX workbook in which testers can record test-run results offline: each test run
 * becomes a block of rows, one for each step of its merged test case plus a closing conclusion
 * row, and a second sheet lists the distinct Test Configuration, Release and Build combinations
 * that were seen. The public entry point flattens the run-to-test-case map. The protected overload
 * then prepares cell styles, an anonymous DecoratedTrackerLayoutRenderer subclass, the export
 * options and a reduced layout, and calls render once. The renderer keeps per-render state: the
 * previous test case, the index of its merged region and the meta values of the current row. Its
 * custom field renderers and event-bus subscribers read and update that state in row order. The
 * Column enum fixes the column positions and widths that styling, merging and hiding rely on.
 */
package com.oblavel.codebeamer.controller.testmanagement.export;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunStatus;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.text.excel.AbstractTrackerLayoutedRenderer.AfterCellDataStoredEvent;
import com.oblavel.codebeamer.text.excel.AbstractTrackerLayoutedRenderer.FieldMeta;
import com.oblavel.codebeamer.text.excel.AbstractTrackerLayoutedRenderer.ICustomFieldRenderer;
import com.oblavel.codebeamer.text.excel.DecoratedTrackerLayoutRenderer;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.Common;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.cellwalk.CellHandler;
import org.apache.poi.ss.util.cellwalk.CellWalkContext;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class TestRunExcelExporter {

	private static final Logger logger = Logger.getLogger(TestRunExcelExporter.class);

	/**
	 * Injected by ControllerUtils.autoWire in the protected export method, which runs before the
	 * renderer that receives this context is constructed.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Compared with layout label names; FIELD_ACTUAL_RESULT, FIELD_RESULT, FIELD_RUNNING_TIME and
	 * FIELD_COMMENT are four of the five names isReadOnlyField treats as writable.
	 */
	public static final String FIELD_ACTUAL_RESULT = "Actual result";
	public static final String FIELD_RESULT = "Result";
	public static final String FIELD_RUNNING_TIME = "Running Time";
	/**
	 * Written into a Result cell when neither a step result nor a run result supplies a label, and
	 * placed first among the Result choices by getPossibleValues.
	 */
	public static final String NOT_RUN_YET = "NOT RUN YET";
	public static final String RUN_IN_EXCEL = "Run in Excel";
	public static final String TEST_CONFIGURATIONS = "Test Configurations";
	public static final String FIELD_COMMENT = "Comment";

	/**
	 * These field names (virtual) will be reflected in Excel
	 */
	public static Map<String, String> FieldAliases = ImmutableMap.<String, String>builder()
		.put("Test Step Results.Action","Action")
		.put("Test Step Results.Expected result","Expected result")
		.put("Test Step Results.Critical","Critical")
		.put("Test Step Results.Actual result","Actual result")
		.put("Test Step Results.Result","Result")
		.put("Test Cases.Test Case", "Test Case")
		.build();

	/**
	 * Font family passed to every FontStyleHelper and to the meta sheet header font.
	 */
	private static final String FONT_NAME_ARIAL_UNICODE_MS = "Arial Unicode MS";

	/**
	 * Point sizes for setFontHeightInPoints: 7 for headers and the conclusion label, 9 for body
	 * cells and links.
	 */
	private static final short FONT_HEIGHT_7 = 7;

	private static final short FONT_HEIGHT_9 = 9;

	public Workbook exportToExcel(final UserDto user, LinkedHashMap<TestRun, TestCase> exportTestCaseRuns,
			final HttpServletRequest request, TestRun topTestRun) {
		// Run items keep the LinkedHashMap's iteration order, which becomes the row order of the
		// sheet.
		List<TrackerItemDto> exportTestCaseRunItems = new ArrayList<>();
		// Lets every custom field renderer find a run's merged test case by the delegate item id;
		// a later run with the same id would replace the earlier entry.
		Map<Integer, TestCase> mergedTestCasesByRunId = new LinkedHashMap<>();

		for (Entry<TestRun, TestCase> entry : exportTestCaseRuns.entrySet()) {
			TestRun run = entry.getKey();
			exportTestCaseRunItems.add(run.getDelegate());

			TestCase tc = entry.getValue();
			mergedTestCasesByRunId.put(run.getDelegate().getId(), tc);
		}

		// The test case map goes along with the items because the renderer sees only
		// TrackerItemDto rows.
		return exportToExcel(user, exportTestCaseRunItems, request, mergedTestCasesByRunId, topTestRun);
	}

	protected Workbook exportToExcel(final UserDto user, List<TrackerItemDto> testRuns,
			final HttpServletRequest request, final Map<Integer, TestCase> mergedTestCasesByRunId, TestRun topTestRun) {

		// The sheet is created before the empty check, so an empty export still returns a workbook
		// holding the Run in Excel sheet, without the Test Configurations sheet.
		final Workbook wb = new XSSFWorkbook();
		wb.createSheet(RUN_IN_EXCEL);

		if (CollectionUtils.isEmpty(testRuns)) {
			logger.info("Exporting an empty Excel, because the testRuns to export is empty");
			return wb;
		}

		// Must run before the renderer below is built, since its constructor is given
		// applicationContext.
		ControllerUtils.autoWire(this, request);

		// One map per rendered row holding the three meta fields, filled by getData. Because sets
		// compare maps by content, rows with equal configuration, release and build collapse into
		// one entry, e.g. ten runs on one build yield a single meta-sheet row.
		final Set<Map<String, String>> metaFieldValues = new LinkedHashSet<>();
		final List<String> metaFields = Arrays.asList(new String[] { "Test Configuration", "Release", "Build" });

		// Fill and border colors; XSSFColor lets the fills use exact RGB values rather than a
		// palette index.
		final XSSFColor GRAY_COLOR = new XSSFColor(Color.decode("#D1D1D1"));
		final XSSFColor BLACK_COLOR = new XSSFColor(Color.decode("#000000"));
		final XSSFColor YELLOW_COLOR = new XSSFColor(Color.decode("#FFFFEE"));
		final XSSFColor WHITE_COLOR = new XSSFColor(Color.decode("#FFFFFF"));
		final XSSFColor BACKGROUND_GRAY_COLOR = new XSSFColor(Color.decode("#F0F0F0"));

		// Each style gets its own CellStyle and its own Font from FontStyleHelper; the
		// XSSFCellStyle casts hold because wb is an XSSFWorkbook.
		final CellStyle newHeaderStyle = new FontStyleHelper(wb, new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(BLACK_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_WHITE)
		.height(FONT_HEIGHT_7)
		.bold()
		.style();
		((XSSFCellStyle) newHeaderStyle).setVerticalAlignment(VerticalAlignment.TOP);

		// Yellow style applied by decorateNonReadOnlyFields to the cells a tester may edit.
		final CellStyle editableStyle = new FontStyleHelper(wb, new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(YELLOW_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_9)
		.style();
		((XSSFCellStyle) editableStyle).setVerticalAlignment(VerticalAlignment.TOP);

		// Gray, blue and underlined style given to every cell of a test case's merged region by
		// decorateTestCaseField.
		final CellStyle testCaseStyle = new FontStyleHelper(wb, new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(BACKGROUND_GRAY_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLUE)
		.height(FONT_HEIGHT_9)
		.underline()
		.style();
		((XSSFCellStyle) testCaseStyle).setVerticalAlignment(VerticalAlignment.TOP);

		// zebraWhite and zebraGray are swapped by step parity in the zebra subscriber; wrap text
		// lets long step text grow the row height.
		final CellStyle zebraWhite = new FontStyleHelper(wb, new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(WHITE_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_9)
		.style();
		((XSSFCellStyle) zebraWhite).setVerticalAlignment(VerticalAlignment.TOP);
		zebraWhite.setWrapText(true);

		final CellStyle zebraGray = new FontStyleHelper(wb,new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(BACKGROUND_GRAY_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_9)
		.style();
		((XSSFCellStyle) zebraGray).setVerticalAlignment(VerticalAlignment.TOP);
		zebraGray.setWrapText(true);

		// Used for each cell of the merged conclusion comment region beside the Conclusion label.
		final CellStyle commentStyle = new FontStyleHelper(wb,new BackgroundStyleHelper(wb.createCellStyle())
			.backgroundColor(YELLOW_COLOR)
			.border(GRAY_COLOR)
			.style())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_9)
		.style();
		((XSSFCellStyle) commentStyle).setVerticalAlignment(VerticalAlignment.TOP);

		// No fill or border, bold and right aligned, so the Conclusion label sits against the
		// comment region to its right.
		final CellStyle conclusionStyle = new FontStyleHelper(wb, wb.createCellStyle())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_7)
		.bold()
		.style();
		((XSSFCellStyle) conclusionStyle).setVerticalAlignment(VerticalAlignment.TOP);
		((XSSFCellStyle) conclusionStyle).setAlignment(HorizontalAlignment.RIGHT);

		// Wrapped so a long test case name fits in its merged cell.
		final CellStyle nameStyle = new FontStyleHelper(wb, wb.createCellStyle())
		.name(FONT_NAME_ARIAL_UNICODE_MS)
		.color(FONT_COLOR_BLACK)
		.height(FONT_HEIGHT_9)
		.style();
		((XSSFCellStyle) nameStyle).setVerticalAlignment(VerticalAlignment.TOP);
		nameStyle.setWrapText(true);

		// Customizes layout building, per-field rendering, constraints and column widths. Its
		// fields carry state from one rendered run to the next, so an instance serves a single
		// render call.
		final DecoratedTrackerLayoutRenderer renderer = new DecoratedTrackerLayoutRenderer(applicationContext) {
			private final boolean TEST_MODE = Config.isDevelopmentMode() && false;
			// Replaced with an empty map at the start of each renderItem, then filled by getData
			// for the meta fields of that row.
			private Map<String, String> currentRowMetaValues;

			// Custom validation formula in which every %s is the running-time cell's own
			// reference. It accepts length 8 with two-digit groups at positions 1, 4 and 7 and
			// colons at 3 and 6, or length 5 with groups at 1 and 4 and a colon at 3. For example
			// "01:12:00" and "01:12" pass, while "1:12:00" (length 7) fails.
			private static final String RUNNING_TIME_PATTERN = "=OR(AND((LEN(%s)=8),(ISNUMBER(VALUE((MID(%s,1,2))))),((MID(%s,3,1))=\":\"),(ISNUMBER(VALUE((MID(%s,4,2))))),((MID(%s,6,1))=\":\"),(ISNUMBER(VALUE((MID(%s,7,2)))))),AND((LEN(%s)=5),(ISNUMBER(VALUE((MID(%s,1,2))))),((MID(%s,3,1))=\":\"),(ISNUMBER(VALUE((MID(%s,4,2)))))))";

			{
				/*
				 * no data validations for extra empty rows (generated data validations waste memory
				 * and might slow down Excel)
				 */
				this.extendConstraintsForEmptyRows = 0;
			}
			
			// Issue id of the test case last rendered by the Test Case renderer; empty until the
			// first one.
			private String previousTestCase = "";
			// Index of the merged Test Case region last added, read back by getMergedRegion when
			// the next run has the same test case; -1 means none yet.
			private int previousMergedRegionIndex = -1;
			// Cleared by the Test Case renderer after the first run, so addRows inserts no
			// separator row before the first block.
			private boolean firstTestCase = true;
			// Columns whose stored cells trigger zebra restyling; the pre-action and critical
			// cells of the same row are restyled along with them.
			private final Set<Integer> zebraColumns = new HashSet<>(Arrays.asList(Column.SEUENCE.getIndex(), Column.ACTION.getIndex(), Column.EXPECTD_RESULT.getIndex()));
			private static final int DEFAULT_WIDTH = 20;

			// Ignores the passed style and uses newHeaderStyle, upper-cases the header and marks
			// the header cell read-only. The Result header is then overwritten as "RUN RESULT" to
			// match Column.RUN_RESULT.
			@Override
			protected void addHeader(CellStyle headerStyle, Row row, String header, int col) {
				Cell cell = POIExcelUtils.getOrCreateCell(row, col);
				String newHeader = header;
				if (StringUtils.isNotEmpty(newHeader)) {
					newHeader = newHeader.toUpperCase();
				}

				POIExcelUtils.markCellAsReadOnly(cell, "Read-only field.");
				super.addHeader(newHeaderStyle, row, newHeader, col);

				if (header.equals(FIELD_RESULT)) {
					row.getCell(col).setCellValue("RUN RESULT");
				}
			}

			// Writable only when the label name equals one of these five names exactly
			// (case-sensitive); every other label is read-only.
			@Override
			protected boolean isReadOnlyField(TrackerDto tracker, TrackerLayoutLabelDto label) {
				List<String> writableFields = Arrays.asList(new String[] { FIELD_ACTUAL_RESULT, FIELD_RESULT, FIELD_RUNNING_TIME, FIELD_COMMENT,
						"Expected result" });
				boolean writable = writableFields.contains(label.getName());
				return !writable;
			}

			/**
			 * Render a single item into a row.
			 * 
			 * @param sheet
			 *            into the row to be added
			 * @param layout
			 *            containing information for labels and dashboard fields
			 * @param firstColumn
			 *            the index of the first column to render the data
			 * @param item
			 *            the {@link TrackerItemDto} to be rendered
			 */
			@Override
			protected void renderItem(Sheet sheet, List<FieldMeta> layout, final int firstColumn, TrackerItemDto item) {

				// A fresh map for each item, so meta values of one row never leak into the next.
				currentRowMetaValues = new LinkedHashMap<>();

				// The item starts on the row after the last used row, which puts it below the
				// information rows and any earlier blocks.
				Cell cursor = POIExcelUtils.getOrCreateCell(sheet, sheet.getLastRowNum() + 1, 0);
				Row row = cursor.getRow();

				// May skip ahead one row when a new test case begins; the fields are rendered into
				// the returned row.
				row = addRows(row, item);

				int column = firstColumn;
				for (final FieldMeta meta : layout) {
					Cell cell = POIExcelUtils.getOrCreateCell(row, column);
					renderField(item, meta, cell);
					column++;
				}

				// The set would drop a duplicate anyway; the check only avoids re-adding.
				if (!metaFieldValues.contains(currentRowMetaValues)) {
					metaFieldValues.add(currentRowMetaValues);
				}
			}

			// Result cells get their text computed here, Test Case cells get a hyperlink after
			// storing, and everything else goes to the superclass unchanged.
			@Override
			protected void storeData(Cell cell, Object data, TrackerItemDto item, TrackerLayoutLabelDto label) {
				if (TEST_MODE) {
					final String name = label.getName();
					if (FIELD_RESULT.equalsIgnoreCase(name)) {
						data = "PASSED";
						if (Math.random() < 0.1) {
							data = "FAILED";
						} else if (Math.random() < 0.1) {
							data = "BLOCKED";
						}
					}
					if (FIELD_ACTUAL_RESULT.equalsIgnoreCase(name)) {
						data = "TEST-DATA " + item.getId() + " - " + label.hashCode();
					}
					if (FIELD_RUNNING_TIME.equalsIgnoreCase(name)) {
						data = "0:" + (item.getId().intValue() % 10) + ":0";
					}
				}
				// The placeholder from getData is discarded so the value can be recomputed from
				// the run's step and overall results.
				if (FIELD_RESULT.equalsIgnoreCase(label.getName())) {
					data = null;

					TestRun testRun = TestRun.cast(item, this.user, applicationContext);
					if (testRun != null) {
						// Reads the STEP cell of the same row, so this depends on the STEP column
						// having been stored earlier in the row. For example "#3" becomes step 3
						// and selects stepResults.get(2).
						final String sequence = POIExcelUtils.getOrCreateCell(cell.getRow(), Column.SEUENCE.getIndex()).getStringCellValue();
						if (isNotEmpty(sequence) && sequence.length() > 1) {
							Integer stepNumber = Common.tryToCreateInteger(sequence.substring(1));
							if (stepNumber != null) {
								List<TestStepWithResult> stepResults = testRun.getStepsResults();
								// Step numbers beyond the recorded step results, or rows without a
								// step text (such as the conclusion row), fall through to the
								// run-level result.
								if (org.apache.commons.collections.CollectionUtils.isNotEmpty(stepResults) && stepNumber - 1 < stepResults.size()) {
									TestStepWithResult step = stepResults.get(stepNumber - 1);
									if (step != null) {
										if (step.getResult() != null) {
											String resultLabel = step.getResult().renderLabel(this.request);
											if (isNotEmpty(resultLabel)) {
												data = resultLabel.toUpperCase();
											}
										} else {
											// A recorded step without a result shows NOT RUN YET
											// rather than the run's overall result.
											data = NOT_RUN_YET;
										}
									}
								}
							}
						}
						// Used when no step label was found: the run's overall result label,
						// upper-cased.
						if (data == null) {
							TestRunResult result = testRun.getTestRunResult();
							if (result != null) {
								String resultLabel = result.renderLabel(this.request);
								if (isNotEmpty(resultLabel)) {
									data = resultLabel.toUpperCase();
								}
							}
						}
					}
					if (data == null) {
						data = NOT_RUN_YET;
					}
				}
				// The superclass stores the final value and fires the AfterCellDataStoredEvent
				// that the zebra and read-only subscribers handle.
				super.storeData(cell, data, item, label);
				if ("Test Case".equalsIgnoreCase(label.getName())) {
					decorateIDAsHyperlink(cell, data, (TrackerItemDto) data, label);
				}
			}

			// Supplies export values that differ from the stored item values; all other labels
			// fall back to super.getData and are recorded as meta values when they are one of the
			// three meta fields.
			@Override
			protected Object getData(TrackerItemDto item, TrackerLayoutLabelDto label) {
				final String name = label.getName();
				if (FIELD_RESULT.equalsIgnoreCase(name)) {
					// Placeholder only; storeData replaces the Result value before writing.
					return NOT_RUN_YET;
				}
				if ("Status".equalsIgnoreCase(name)) {
					// Exports the option matching the completed test-run status, so the sheet
					// shows runs as completed; if no such option exists the real status is used.
					TrackerChoiceOptionDto choiceOfCompleted = TestRunStatus.COMPLETED.findStatusOptionForTestRunStatus(user,
							item.getTracker());
					if (choiceOfCompleted != null) {
						return choiceOfCompleted.getName();
					}
				}
				// modifyableFields maps lower-cased tracker labels to fixed keys, so the label
				// whose key is "running time" starts as a zero duration.
				if (getExcelExportOptions().getModifyableFields().containsKey(name.toLowerCase())) {
					if (FIELD_RUNNING_TIME.equalsIgnoreCase(getExcelExportOptions().getModifyableFields().get(name.toLowerCase()))) {
						return "'00:00:00";
					}
				}
				if ("Description".equalsIgnoreCase(name)) {
					// The description comes from the merged test case; when it is missing, a
					// warning is logged and the item's own value is used.
					TestCase mergedTestCase = getMergedTestCase(item);
					if (mergedTestCase != null) {
						return mergedTestCase.getDescription();
					}
				}

				Object data = super.getData(item, label);
				if (metaFields.contains(name)) {
					// Null values are recorded as empty strings so every row map has comparable
					// entries for the meta sheet.
					currentRowMetaValues.put(name, data == null ? "" : String.valueOf(data));
				}
				return data;
			}

			// Returns null when no test case was supplied for this run id; every caller checks for
			// null and renders nothing in that case.
			private TestCase getMergedTestCase(TrackerItemDto testRun) {
				TestCase mergedTestCase = mergedTestCasesByRunId.get(testRun.getId());
				if (mergedTestCase == null) {
					logger.warn("Merged TestCase is not found for " + testRun);
				}
				return mergedTestCase;
			}

			private TrackerLayoutLabelDto createFakeLabel(List<FieldMeta> fields, String name) {
				// Negative id built from the current list size, e.g. 6 fields give -1006, so fake
				// labels use a different numbering from the tracker's own ids.
				TrackerLayoutLabelDto label = new TrackerLayoutLabelDto(-(1000 + fields.size())); // fake ID
				label.setName(name);
				return label;
			}

			// Inserts f at the index of the first field found among fieldBefore, shifting that
			// field and the ones after it right; appends f when none is found.
			private void addFieldBehind(List<FieldMeta> fields, FieldMeta f, String... fieldBefore) {
				int idx = findFirstField(fields, fieldBefore);
				if (idx != -1) {
					fields.add(idx, f);
				} else {
					fields.add(f);
				}
			}

			// Starts from the superclass layout, drops unwanted virtual fields, inserts the
			// computed columns and sets custom renderers. The lookups by name must precede the
			// final renaming loop, because they use the names from before renaming.
			@Override
			protected List<FieldMeta> buildLayout(final List<TrackerItemDto> items) {
				List<FieldMeta> fields = super.buildLayout(items);

				// Of the Test Cases sub-fields only "Test Cases.Test Case" is kept.
				Iterables.removeIf(fields, new Predicate<FieldMeta>() {

					@Override
					public boolean apply(FieldMeta fm) {
						final String label = fm.getDisplayLabel();
						if (label != null && label.startsWith("Test Cases.")) {
							if (!label.equals("Test Cases.Test Case")) {
								return true;
							}
						}
						return false;
					}
				});
				// The step-level Critical field is dropped; the CRITICAL column below writes one
				// value per step instead.
				Iterables.removeIf(fields, new Predicate<FieldMeta>() {

					@Override
					public boolean apply(FieldMeta fm) {
						final String label = fm.getDisplayLabel();
						if (label != null && label.equals("Test Step Results.Critical")) {
							return true;
						}
						return false;
					}
				});

				// One pre-action cell per run, taken from the merged test case; a null pre-action
				// is written as an empty string.
				FieldMeta preActionField = new FieldMeta(createFakeLabel(fields, "Pre Action"))
					.setDisplayLabel("Pre Action")
					.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

						@Override
						public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
							logger.info("Render Pre-action");
							TestCase tc = getMergedTestCase(item);
							if (tc != null) {
								String preAction = tc.getPreAction();
								storeData(cell, defaultString(preAction), item, label);
							}
						}
					});
				addFieldBehind(fields, preActionField, "Test Step Results.Action");
				// add field for number of test step
				FieldMeta numberField = new FieldMeta(createFakeLabel(fields, "STEP")).setDisplayLabel("STEP")
						.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

							@Override
							public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
								logger.info("Render number");
								TestCase tc = getMergedTestCase(item);
								if (tc != null) {
									Cell currentCell = null;
									// Writes "#1", "#2", and so on, one row further down for each
									// step, starting at the item's row; e.g. 3 steps fill rows r
									// to r+2, and a test case without steps writes nothing.
									for (int i = 1; i <= tc.getTestSteps().size(); i++) {
										if (currentCell == null) {
											currentCell = cell;
										} else {
											int rowIdx = currentCell.getRowIndex();
											int colIdx = cell.getColumnIndex();
											Row row = POIExcelUtils.getOrCreateRow(cell.getSheet(), ++rowIdx);
											currentCell = POIExcelUtils.getOrCreateCell(row, colIdx);
										}

										storeData(currentCell, String.format("#%d", i), item, label);
									}
								}
							}
						});
				// Each insertion lands just before Action, so the order becomes Pre Action, STEP,
				// CRITICAL, Action, matching Column indices 2 to 5.
				addFieldBehind(fields, numberField, "Test Step Results.Action");

				FieldMeta criticalField = new FieldMeta(createFakeLabel(fields, "CRITICAL")).setDisplayLabel("CRITICAL")
						.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

							@Override
							public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
								TestCase tc = getMergedTestCase(item);
								if (tc != null) {
									Cell currentCell = null;
									for (int i = 1; i <= tc.getTestSteps().size(); i++) {
										if (currentCell == null) {
											currentCell = cell;
										} else {
											int rowIdx = currentCell.getRowIndex();
											int colIdx = cell.getColumnIndex();
											Row row = POIExcelUtils.getOrCreateRow(cell.getSheet(), ++rowIdx);
											currentCell = POIExcelUtils.getOrCreateCell(row, colIdx);
										}

										// Writes "true" or "false" per step; any true value sets
										// the option that keeps the CRITICAL column visible after
										// rendering.
										final boolean critical = ((TestStep) tc.getTestSteps().get(i - 1)).isCritical();
										if (critical) {
											getExcelExportOptions().setCriticalFieldShow(true);
										}
										storeData(currentCell, String.valueOf(critical), item, label);
									}
								}
							}
						});
				addFieldBehind(fields, criticalField, "Test Step Results.Action");

				FieldMeta postActionField = new FieldMeta(createFakeLabel(fields, "Post Action"))
					.setDisplayLabel("Post Action")
					.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

						@Override
						public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
							logger.info("Render Post-action");
							TestCase tc = getMergedTestCase(item);
							if (tc != null) {
								String postAction = tc.getPostAction();
								storeData(cell, defaultString(postAction), item, label);
							}
						}
					});
				// Appended at the end rather than inserted, placing Post Action after the other
				// fields added so far.
				fields.add(postActionField);

				// Matches by type id 15 or by the display label "Result", and removes the first
				// such field when one exists.
				int resultIdx = findField(fields, "Result", 15);
				if (resultIdx != -1) {
					fields.remove(resultIdx);
				}

				// setting custom renderer to Test Case field
				int testCaseFieldId = findField(fields, "Test Cases.Test Case", null);
				// The lookup must succeed; fields.get(-1) would throw IndexOutOfBoundsException.
				FieldMeta testCaseField = fields.get(testCaseFieldId);
				testCaseField.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

					// Writes the test case key, merges its column across all step rows plus the
					// conclusion row, and then builds the conclusion label and the comment region
					// on that last row.
					@Override
					public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {

						final TestCase tc = getMergedTestCase(item);

						if (tc != null) {
							final Sheet sheet = cell.getSheet();

							int stepsNumber = tc.getTestSteps().size();
							// A test case without steps still takes one row, and its run result is
							// set to NOT RUN YET straight away.
							if (stepsNumber == 0) {
								stepsNumber++;

								Cell runResultCell = POIExcelUtils.getOrCreateCell(cell.getRow(), Column.RUN_RESULT.getIndex());
								runResultCell.setCellValue(NOT_RUN_YET);
							}

							final String name = tc.getIssue().getTracker().getKeyName() + "-" + tc.getIssue().getId();
							int toRow = 0;
							// Consecutive runs of the same test case share one Test Case cell: the
							// previous merged region is removed and re-added with the new run's
							// rows appended.
							if (isNotEmpty(previousTestCase) && previousTestCase.equals(String.valueOf(tc.getIssue().getId())) && previousMergedRegionIndex != -1) {
								CellRangeAddress range = sheet.getMergedRegion(previousMergedRegionIndex);
								final int firstRow = range.getFirstRow();
								// E.g. a previous region over rows 5 to 8 and a new run with 3
								// steps give rows 5 to 12: steps 9 to 11 and conclusion row 12.
								final int lastRow = range.getLastRow() + stepsNumber + 1;
								sheet.removeMergedRegion(previousMergedRegionIndex);

								final CellRangeAddressList testcaseCellRangeList = new CellRangeAddressList();
								final CellRangeAddress newRange = new CellRangeAddress(firstRow, lastRow, cell.getColumnIndex(), cell.getColumnIndex());
								testcaseCellRangeList.addCellRangeAddress(newRange);

								// make sure every cell of the region exists
								for (int i = 0; i <= (newRange.getLastRow() - newRange.getFirstRow()); i++) {
									Row regionRow = POIExcelUtils.getOrCreateRow(sheet, newRange.getFirstRow() + i);
									POIExcelUtils.getOrCreateCell(regionRow, newRange.getFirstColumn());
								}

								decorateTestCaseField(sheet, testcaseCellRangeList);

								// One less than the returned value is kept as the index for
								// getMergedRegion on the next run.
								previousMergedRegionIndex = POIExcelUtils.addMergedRegionUnsafe(sheet, newRange) - 1;

								toRow = lastRow;
							} else {

								if (firstTestCase) {
									firstTestCase = false;
								}

								// The key and the hyperlink go only into the top cell; the cells
								// below are styled and merged into it.
								cell.setCellValue(name);
								decorateIDAsHyperlink(cell, name, tc.getIssue(), label);

								int fromRow = cell.getRowIndex();
								int fromCol = cell.getColumnIndex();
								// merged region could include space for 'Conclusion row'
								toRow = fromRow + stepsNumber;
								int toCol = fromCol;

								final CellRangeAddressList testcaseCellRangeList = new CellRangeAddressList();
								final CellRangeAddress testcaseCellRange = new CellRangeAddress(fromRow, toRow, fromCol, toCol);
								testcaseCellRangeList.addCellRangeAddress(testcaseCellRange);

								// make sure every cell of the region exists
								for (int i = 0; i <= (testcaseCellRange.getLastRow() - testcaseCellRange.getFirstRow()); i++) {

									Row regionRow = POIExcelUtils.getOrCreateRow(sheet, testcaseCellRange.getFirstRow() + i);
									POIExcelUtils.getOrCreateCell(regionRow, testcaseCellRange.getFirstColumn());
								}

								decorateTestCaseField(sheet, testcaseCellRangeList);

								// Guards against adding a single-cell merged region; since
								// stepsNumber is at least 1 here, the region spans at least two
								// rows.
								if (fromRow != toRow || fromCol != toCol) {
									previousMergedRegionIndex = POIExcelUtils.addMergedRegionUnsafe(sheet, testcaseCellRange) - 1;
								}
							}

							// adding the 'Conclusion' label, merged from Pre Action to Action
							final int fromRow = toRow;
							// The conclusion row is the last row of the merged Test Case region,
							// so the label sits beneath the last step.
							final int fromCol = Column.PRE_ACTION.getIndex();
							final int toCol = Column.ACTION.getIndex();
							Row row = POIExcelUtils.getOrCreateRow(cell.getSheet(), fromRow);
							Cell conclusionCell = POIExcelUtils.getOrCreateCell(row, fromCol);
							conclusionCell.setCellValue("Conclusion");
							conclusionCell.setCellStyle(conclusionStyle);

							// fromRow equals toRow, so this merge covers one row from Pre Action
							// to Action.
							POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(fromRow, toRow, fromCol, toCol));

							// merge the conclusion comment cells from Expected result to Post Action

							final CellRangeAddressList list = new CellRangeAddressList();
							final CellRangeAddress resultCommentRegion = new CellRangeAddress(fromRow, toRow, Column.EXPECTD_RESULT.getIndex(), Column.POST_ACTION.getIndex());
							list.addCellRangeAddress(resultCommentRegion);

							// style every cell of the region
							for (int i = 0; i <= (resultCommentRegion.getLastColumn() - resultCommentRegion.getFirstColumn()); i++) {
								Row regionRow = POIExcelUtils.getOrCreateRow(sheet, resultCommentRegion.getFirstRow());
								Cell commentCell = POIExcelUtils.getOrCreateCell(regionRow, resultCommentRegion.getFirstColumn() + i);
								commentCell.setCellStyle(commentStyle);
							}

							POIExcelUtils.addMergedRegionUnsafe(sheet, resultCommentRegion);

							// Recorded after the layout work, so the next run's addRows and Test
							// Case renderer compare against this test case.
							previousTestCase = String.valueOf(tc.getIssue().getId());
						}
					}
				});

				// setting custom renderer to Name field
				int nameFieldId = findField(fields, "Name", 3);
				// The lookup matches type id 3 or the display label "Name" and is expected to
				// succeed.
				FieldMeta nameField = fields.get(nameFieldId);
				// Writes the test case name with its description as a cell comment, then merges
				// down over the steps plus the conclusion row. With no steps fromRow equals toRow
				// and nothing is merged.
				nameField.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

					@Override
					public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
						final TestCase tc = getMergedTestCase(item);
						if (tc != null) {
							int stepsNumber = tc.getTestSteps().size();

							cell.setCellStyle(nameStyle);

							final String name = tc.getName();
							cell.setCellValue(name);
							POIExcelUtils.CellComment comment = new POIExcelUtils.CellComment();
							comment.setText(tc.getDescription());

							POIExcelUtils.addCommentToCell(cell, comment);

							int fromRow = cell.getRowIndex();
							int fromCol = cell.getColumnIndex();

							// merged region could include space for 'Conclusion'
							// row
							int toRow = fromRow + stepsNumber;
							int toCol = fromCol;

							Sheet sheet = cell.getSheet();

							if (fromRow != toRow || fromCol != toCol) {
								POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(fromRow, toRow, fromCol, toCol));
							}
						}
					}
				});

				// setting custom renderer to Running Time field
				int runningTimeField = findField(fields, FIELD_RUNNING_TIME, 11);
				// The lookup matches type id 11 or FIELD_RUNNING_TIME and is expected to succeed.
				FieldMeta runnigTimeField = fields.get(runningTimeField);
				// Stores the value as a string and adds a validation that checks the hh:mm:ss or
				// hh:mm pattern in this single cell only.
				runnigTimeField.setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

					@Override
					public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
						final TestCase tc = getMergedTestCase(item);
						if (tc != null) {
							cell.setCellType(CellType.STRING);
							storeData(cell, getData(item, label), item, label);
							
							// pattern should be hh:mm:ss' (or hh:mm), for ex. '01:12:00
							DataValidationHelper helper = cell.getSheet().getDataValidationHelper();
							// Builds an A1 reference, e.g. column index 9 and row index 5 give
							// "J6".
							String cellPosition = CellReference.convertNumToColString(cell.getColumnIndex()) + String.valueOf(cell.getRowIndex() + 1);
							// The same reference fills every placeholder of the pattern, so the
							// formula tests only this cell.
							final DataValidationConstraint constraint = helper.createCustomConstraint(String.format(RUNNING_TIME_PATTERN, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition, cellPosition));
							DataValidation validation = helper.createValidation(constraint, POIExcelUtils.createOneCellAddressList(cell));

							validation.setShowErrorBox(true);
							// Empty input is rejected as well, with the error box below shown on
							// invalid entries.
							validation.setEmptyCellAllowed(false);
							validation.createErrorBox("Running Time cell pattern", "The format should be: 'hh:mm:ss, for ex.: '01:12:00");
							cell.getSheet().addValidationData(validation);
						}
					}
				});

				// Writes the run id on each row of the block (at least one) so uploaded rows can
				// be traced back to their run; this column is hidden after rendering.
				FieldMeta testRunField = new FieldMeta(createFakeLabel(fields, "TEST RUN")).setDisplayLabel("TEST RUN").setFieldRenderer(new ICustomFieldRenderer<TrackerItemDto>() {

					@Override
					public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
						final TestCase tc = getMergedTestCase(item);
						if (tc != null) {
							int stepsNumber = tc.getTestSteps().size();
							if (stepsNumber == 0) {
								stepsNumber++;
							}

							Cell tmpCell = null;
							for(int i = 0; i < stepsNumber; i++) {
								// getRow is used rather than getOrCreateRow, so these rows must
								// already exist; the Test Case renderer creates every row of its
								// merged region earlier in the same item.
								tmpCell = POIExcelUtils.getOrCreateCell(cell.getSheet().getRow(cell.getRowIndex() + i),
										cell.getColumnIndex());
								storeData(tmpCell, item.getId(), item, label);
							}
						}
					}
				});
				fields.add(testRunField);

				// renaming fields
				for (Entry<String, String> rename : FieldAliases.entrySet()) {
					// Runs last because the earlier findField calls look fields up by their names
					// from before renaming.
					renameField(fields, rename.getKey(), rename.getValue());
				}

				return fields;
			}

			// Changes only the display label; a missing field is logged and skipped.
			private void renameField(List<FieldMeta> fields, String oldName, String newName) {
				int idx = findField(fields, oldName, null);
				if (idx != -1) {
					FieldMeta f = fields.get(idx);
					f.setDisplayLabel(newName);
				} else {
					logger.warn("Field not found to rename <" + oldName + "> in " + fields);
				}
			}

			// When a new test case begins after the first one, the current row becomes a thin
			// separator merged from Test Case to Post Action, and rendering moves to the next row.
			// The condition mirrors the Test Case renderer's test for starting a new merged
			// region.
			protected Row addRows(Row row, TrackerItemDto item) {
				Row newRow = row;
				Sheet sheet = row.getSheet();

				TestCase tc = null;
				if (item != null) {
					tc = getMergedTestCase(item);
				}

				if (tc != null) {
					if (!isNotEmpty(previousTestCase) || !previousTestCase.equals(String.valueOf(tc.getIssue().getId())) || previousMergedRegionIndex == -1) {
						if (!firstTestCase) {
							
							final int fromCol = Column.TEST_CASE.getIndex();
							final int toCol = Column.POST_ACTION.getIndex();
							
							POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(row.getRowNum(), row.getRowNum(), fromCol, toCol));
							// The height is in twips (1/20 point), so 100 gives a 5-point spacer
							// row.
							row.setHeight((short) 100);
							Cell cursor = POIExcelUtils.getOrCreateCell(sheet, sheet.getLastRowNum() + 1, 0);
							newRow = cursor.getRow();
						}
					}
				}
				return newRow;
			}
			
			/**
			 * For the Result field the choice values are upper-cased, names not safe for Excel are dropped,
			 * "PARTLY PASSED" is removed and "NOT RUN YET" is put first.
			 **/
			@Override
			protected Set<String> getPossibleValues(TrackerLayoutLabelDto label, TrackerItemFieldHandler resolver, TrackerDto tracker) {
				// E.g. choices {Passed, Failed, Partly Passed} become {NOT RUN YET, PASSED,
				// FAILED}; the LinkedHashSet keeps the first-inserted order, which the dropdown
				// follows.
				Set<String> possibleValues = super.getPossibleValues(label,resolver, tracker);
				
				if (FIELD_RESULT.equalsIgnoreCase(label.getName())) {
					Set<String> upperCase = new LinkedHashSet<>();
					for (String value : possibleValues) {
						String upper = value.toUpperCase();
						if (POIExcelUtils.isSafeName(upper)) {
							upperCase.add(upper);
						} else {
							logger.info("Dropping invalid choice name for Result field, won't appear in constraints:<" + value + ">");
						}
					}
					upperCase.remove("PARTLY PASSED");
					
					if(FIELD_RESULT.equalsIgnoreCase(label.getName())) {
						LinkedHashSet<String> values = new LinkedHashSet<>();
						values.add(NOT_RUN_YET);
						values.addAll(upperCase);
						upperCase = values;
					}
					possibleValues = upperCase;
				} 

				return possibleValues;
			}


			// Tries the names in the given order and returns the index of the first one present,
			// or -1.
			private int findFirstField(List<FieldMeta> fields, String... fieldNames) {
				for (String field : fieldNames) {
					int idx = findField(fields, field, null);
					if (idx != -1) {
						return idx;
					}
				}
				return -1;
			}

			// Returns the first index whose field id equals typeId (when one is given), or whose
			// display label equals fieldName; fields without a display label are compared by their
			// field label instead. Returns -1 when none match.
			private int findField(List<FieldMeta> fields, String fieldName, Integer typeId) {
				int idx = 0;
				for (FieldMeta f : fields) {
					if (typeId != null && f.getField() != null && f.getField().getId().intValue() == typeId.intValue()) {
						return idx;
					}
					if (f.getDisplayLabel() != null) {
						if (fieldName.equals(f.getDisplayLabel())) {
							return idx;
						}
					} else if (fieldName.equals(f.getField().getLabel())) {
						return idx;
					}
					idx++;
				}
				return -1;
			}
			// Gives editable styling to writable cells, except Expected result (never) and Actual
			// result (only on rows with a STEP value). Actual result cells on rows without a step,
			// such as conclusion rows, are marked read-only instead.
			@Override
			protected void decorateNonReadOnlyFields(final Sheet sheet, final CellRangeAddressList addressList) {
				final CellHandler cellHandler = new CellHandler() {

					public void onCell(Cell cell, CellWalkContext ctx) {
						if (cell.getColumnIndex() != Column.EXPECTD_RESULT.getIndex() && cell.getColumnIndex() != Column.ACTUAL_RESULT.getIndex()
								|| (cell.getColumnIndex() == Column.ACTUAL_RESULT.getIndex()
								&& isNotEmpty(POIExcelUtils.getOrCreateCell(cell.getRow(), Column.SEUENCE.getIndex()).getStringCellValue()))) {
							cell.setCellStyle(editableStyle);
						}
						if(cell.getColumnIndex() == Column.ACTUAL_RESULT.getIndex()
								&& isEmpty(POIExcelUtils.getOrCreateCell(cell.getRow(), Column.SEUENCE.getIndex()).getStringCellValue())) {
							POIExcelUtils.markCellAsReadOnly(cell, "Read-only field.");
						}
					}
				};
				POIExcelUtils.walkCellRangeAddress(sheet, addressList, cellHandler);
			}

			// Applies testCaseStyle to every existing cell of the range; callers create the cells
			// beforehand for that reason.
			protected void decorateTestCaseField(final Sheet sheet, final CellRangeAddressList addressList) {

				final CellHandler cellHandler = new CellHandler() {

					public void onCell(Cell cell, CellWalkContext ctx) {
						cell.setCellStyle(testCaseStyle);
					}
				};
				POIExcelUtils.walkCellRangeAddress(sheet, addressList, cellHandler);
			}

			// Subscribers are registered before super.render so they receive the
			// AfterCellDataStoredEvent of every cell written during rendering.
			@Override
			public void render(final Cell targetLocation, List<TrackerItemDto> items) {

				// zebra coloring of the step columns
				addZebraColoring();

				// Expected result cells are always read-only
				getEventBus().register(new Object() {
					// Marks Expected result cells read-only after each store, so they stay
					// protected even though isReadOnlyField lists that name as writable.
					@Subscribe
					public void afterCellDataStored(AfterCellDataStoredEvent<TrackerItemDto> event) {
						final Cell cell = event.getCell();
						if (cell.getColumnIndex() == Column.EXPECTD_RESULT.getIndex()) {
							POIExcelUtils.markCellAsReadOnly(cell, "Read-only field.");
						}
					}
				});

				super.render(targetLocation, items);
			}

			// Colors step rows by parity: e.g. "#2" gives an even number and white, while "#3" or
			// a non-numeric suffix gives gray. The Pre Action and Critical cells of the row follow
			// the same color.
			private void addZebraColoring() {
				getEventBus().register(new Object() {

					// Shared by all events, so it holds the parity of the last step row seen until
					// the next step text changes it.
					private boolean oddRow = true;

					@Subscribe
					public void afterCellDataStored(AfterCellDataStoredEvent<TrackerItemDto> event) {
						final Cell cell = event.getCell();
						if (zebraColumns.contains(cell.getColumnIndex())) {
							Cell stepNumberCell = cell.getRow().getCell(Column.SEUENCE.getIndex());
							if (stepNumberCell != null) {
								String stepNumberCellvalue = stepNumberCell.getStringCellValue();
								if (isNotEmpty(stepNumberCellvalue)) {
									// The leading "#" written by the STEP renderer is skipped
									// before parsing.
									Integer stepNumber = Common.tryToCreateInteger(stepNumberCellvalue.substring(1));
									if (stepNumber != null && (stepNumber % 2) == 0) {
										oddRow = true;
									} else {
										oddRow = false;
									}
									// also use this condition for modifying Pre-action
									Cell preActionCell = POIExcelUtils.getOrCreateCell(cell.getSheet().getRow(cell.getRowIndex()), Column.PRE_ACTION.getIndex());
									modifyStyleToZebra(preActionCell);

									Cell criticalCell = POIExcelUtils.getOrCreateCell(cell.getSheet().getRow(cell.getRowIndex()),Column.CRITICAL.getIndex());
									modifyStyleToZebra(criticalCell);
								}
							}

							final TestCase tc = getMergedTestCase(event.getItem());

							// Test cases without steps keep their existing style.
							if (tc != null && tc.getTestSteps().size() > 0) {
								modifyStyleToZebra(cell);
							}
						}
					}
					/**
					 * modify column specific style
					 * @param cell
					 */
					private void modifyStyleToZebra(Cell cell) {
						// True selects white and false selects gray.
						final CellStyle style = oddRow ? zebraWhite : zebraGray;
						cell.setCellStyle(style);
					}
				});
			}

			// After the normal constraints, Result columns also get the constraints of the layout
			// label with id 15, applied to the same address list.
			@Override
			protected void addConstraints(Sheet sheet, int column, TrackerItemFieldHandler resolver, TrackerDto tracker,
					FieldMeta field, CellRangeAddressList addressList) {
				super.addConstraints(sheet, column, resolver, tracker, field, addressList);

				if(FIELD_RESULT == field.getDisplayLabel()) {
					// add constraints for Result column for each step
					List<TrackerLayoutLabelDto> l = getLayout();
					// With a default of null, Iterables.find returns null rather than throwing
					// when no label has id 15.
					TrackerLayoutLabelDto resultField = Iterables.find(l, new Predicate<TrackerLayoutLabelDto>() {
						@Override
						public boolean apply(TrackerLayoutLabelDto input) {
							return 15 == input.getId();
						}
					}, null);

					if(resultField != null) {
						super.addConstraints(sheet, column, tracker, resultField, addressList, resolver);
					}
				}
			}

			// Sets fixed widths from Column instead of measuring content. The Column lookup uses
			// the offset i, not firstColumn + i.
			@Override
			protected void autoSizeColumns(Sheet sheet, int firstColumn, int numCols) {
				for (int i = 0; i < numCols; i++) {
					// 5120 is 20 characters at 256 units each; e.g. Pre Action with width 35 gets
					// 8960.
					int width = 5120; // we can choose a smaller width too...
					Column column = Column.getInstanceByIndex(i);
					if(column != null) {
						width = column.getWidth() * 256; // number of characters
					}
					sheet.setColumnWidth(firstColumn + i, width);
				}
			}
		};

		// The layout comes from the first run's tracker, so every column is built for that
		// tracker.
		final TrackerDto tracker = testRuns.get(0).getTracker();
		ReadOnlyLayoutDto allFields = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), 0);
		List<TrackerLayoutLabelDto> layout = new ArrayList<>(allFields.getFields());

		final Map<String, String> modifyableFields = new HashMap<>();
		// Keys are the lower-cased labels this tracker uses for its name, version and spent-hours
		// fields; getData checks these keys to recognise the running-time field.
		modifyableFields.put(allFields.getField(TrackerLayoutLabelDto.NAME_LABEL_ID).getLabel().toLowerCase(), "name");
		modifyableFields.put(allFields.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID).getLabel().toLowerCase(), "release");
		modifyableFields.put(allFields.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID).getLabel().toLowerCase(), "running time");

		// criticalFieldShow starts false and is set true by the CRITICAL renderer as soon as it
		// meets a critical step.
		ExcelExportOptions excelExportOptions = new ExcelExportOptions();
		excelExportOptions.setAddInterwikiLinkForReferences(true);
		excelExportOptions.setCriticalFieldShow(false);
		excelExportOptions.setModifyableFields(modifyableFields);

		renderer.setExcelExportOptions(excelExportOptions);
		renderer.setHiearchyProvider(new ParentChildHierarchyProvider(testRuns));

		// Reduces the tracker layout to the export columns in the order the Column enum expects.
		layout = adjustLayout(tracker, layout);

		renderer.setLayout(layout);

		// create 'Information' row
		createInformationRow(wb, topTestRun);

		// The information rows exist before rendering starts, and renderItem appends below the
		// last used row.
		renderer.render(wb, new ArrayList<>(testRuns), request);

		// Read after rendering, because only then has every step's critical flag been seen.
		if(!renderer.getExcelExportOptions().isCriticalFieldShow()) {
			wb.getSheet(RUN_IN_EXCEL).setColumnHidden(Column.CRITICAL.getIndex(), true);
		}
		wb.getSheet(RUN_IN_EXCEL).setColumnHidden(Column.TEST_RUN.getIndex(), true);

		// Added after the main sheet, so the Test Configurations sheet comes second.
		addMetaSheet(wb, metaFieldValues);

		return wb;
	}

	/**
	 * Fills row 0 with a hyperlink to the top test run and an instruction text merged up to Post
	 * Action, then makes row 1 a thin, merged, read-only spacer.
	 */
	private void createInformationRow(Workbook wb, TestRun testRun) {
		final TrackerItemDto item = testRun.getDelegate();
		final Sheet sheet = wb.getSheet(RUN_IN_EXCEL);

		// Hyperlink style
		CellStyle linkStyle = wb.createCellStyle();
		linkStyle = new FontStyleHelper(wb, linkStyle) // create the starter style
		.name(FONT_NAME_ARIAL_UNICODE_MS).height(FONT_HEIGHT_9).color(FONT_COLOR_BLUE).underline().style();

		Row row = POIExcelUtils.getOrCreateRow(sheet, 0);
		Cell cell = POIExcelUtils.getOrCreateCell(row, 0);
		POIExcelUtils.createHyperlinkToReferable(cell, item);
		cell.setCellStyle(linkStyle);
		// The link text joins the tracker key and the item id, e.g. key "TR" and id 42 give
		// "TR-42".
		cell.setCellValue(item.getTracker().getKeyName() + "-" + item.getId());
		POIExcelUtils.markCellAsReadOnly(cell, "Read-only field.");
		Cell informationCell = POIExcelUtils.getOrCreateCell(row, 1);

		CellStyle informationCellStyle = wb.createCellStyle();
		informationCellStyle = new FontStyleHelper(wb, informationCellStyle).name(FONT_NAME_ARIAL_UNICODE_MS).height(FONT_HEIGHT_9)
				.color(FONT_COLOR_BLACK).bold().style();

		informationCell.setCellStyle(informationCellStyle);
		informationCell.setCellValue("Please follow the Test Run link to upload Test Results into codeBeamer");
		POIExcelUtils.markCellAsReadOnly(informationCell, "Read-only field.");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(0, 0, 1, Column.POST_ACTION.getIndex()));

		Row emptyRow = POIExcelUtils.getOrCreateRow(sheet, 1);
		// Height 100 twips gives a 5-point gap between the information row and the data.
		emptyRow.setHeight((short) 100);
		Cell emptyCell = POIExcelUtils.getOrCreateCell(emptyRow, 0);
		POIExcelUtils.markCellAsReadOnly(emptyCell, "Read-only field.");
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(1, 1, 0, Column.POST_ACTION.getIndex()));
	}


	/**
	 * Fixed positions of the rendered columns with their header text, lower-case label and width
	 * in characters. Merging, styling and hiding use these indices, so they must stay in step with
	 * the layout order built by adjustLayout and buildLayout.
	 */
	public enum Column {
		TEST_CASE(0, "TEST CASE", "test case", 20), 
		NAME(1, "NAME", "name", 20),
		PRE_ACTION(2, "PRE ACTION", "pre action", 35), 
		SEUENCE(3, "STEP", "step", 5), 
		CRITICAL(4, "CRITICAL", "critical", 4), 
		ACTION(5, "ACTION", "action", 35), 
		EXPECTD_RESULT(6, "EXPECTED RESULT", "expected result", 35), 
		ACTUAL_RESULT(7, "ACTUAL RESULT", "actual result", 35), 
		RUN_RESULT(8, "RUN RESULT", "result", 14), 
		RUNNING_TIME(9, "RUNNING TIME", "running time", 12), 
		TEST_CONFIGURATION(10, "TEST CONFIGURATION", "test configuration", 20), 
		RELEASE(11, "RELEASE", "release", 20), 
		BUILD(12, "BUILD", "build", 20), 
		POST_ACTION(13, "POST ACTION", "post action", 35),
		TEST_RUN(14, "TEST RUN", "test run", 20);
		

		private int index;
		private String columnName;
		private String label;
		private int width;
		
		Column(int index, final String columnName, final String lable, final int width) {
			this.index = index;
			this.columnName = columnName;
			this.label = lable;
			this.width = width;
		}
		
		public int getIndex() {
			return index;
		}

		public String getColumnName() {
			return columnName;
		}

		public String getLabel() {
			return label;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Case-insensitive match on label; an empty or null label, or no match, returns null.
		 */
		public static Column getInstanceBylabel(final String label) {
			Column instance = null;
			if(StringUtils.isEmpty(label)) {
				return instance;
			}
			for (Column column : Column.values()) {
				if(column.getLabel().equalsIgnoreCase(label)) {
					instance = column;
					break;
				}
			}
			return instance;
		}
		
		/**
		 * Linear search returning null for indices outside 0 to 14.
		 */
		public static Column getInstanceByIndex(final int index) {
			Column instance = null;
			for (Column column : Column.values()) {
				if (column.getIndex() == index) {
					instance = column;
					break;
				}
			}
			return instance;
		}
	}
	
	/**
	 * Fluent wrapper that sets a solid fill and thin borders on an existing style; the XSSF casts
	 * restrict it to XSSF workbooks.
	 */
	private static class BackgroundStyleHelper {

		private CellStyle style;

		public BackgroundStyleHelper(CellStyle style) {
			this.style = style;
		}

		public BackgroundStyleHelper backgroundColor(XSSFColor backgroundColor) {
			// The fill pattern must be solid for the foreground color to show as the cell
			// background.
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			((XSSFCellStyle) style).setFillForegroundColor(backgroundColor);
			return this;
		}

		public BackgroundStyleHelper border(XSSFColor borderColor) {
			BorderStyle border = BorderStyle.THIN;
			style.setBorderBottom(border);
			style.setBorderTop(border);
			style.setBorderLeft(border);
			style.setBorderRight(border);

			((XSSFCellStyle) style).setBottomBorderColor(borderColor);
			((XSSFCellStyle) style).setLeftBorderColor(borderColor);
			((XSSFCellStyle) style).setTopBorderColor(borderColor);
			((XSSFCellStyle) style).setRightBorderColor(borderColor);
			return this;
		}

		public CellStyle style() {
			return style;
		}
	}

	/**
	 * Palette indices for Font.setColor, which takes a short index rather than an RGB value.
	 */
	private static final short FONT_COLOR_WHITE = HSSFColor.HSSFColorPredefined.WHITE.getIndex();

	private static final short FONT_COLOR_BLACK = HSSFColor.HSSFColorPredefined.BLACK.getIndex();

	private static final short FONT_COLOR_BLUE = HSSFColor.HSSFColorPredefined.BLUE.getIndex();

	/**
	 * Creates a new Font in the workbook for each instance, sets it up through chained calls and
	 * attaches it to the style only when style() is called.
	 */
	private static class FontStyleHelper {

		private CellStyle style;
		private Font font;

		public FontStyleHelper(Workbook wb, CellStyle style) {
			this.style = style;
			font = wb.createFont();
		}

		public FontStyleHelper name(String name) {
			font.setFontName(name);
			return this;
		}

		public FontStyleHelper height(short height) {
			font.setFontHeightInPoints(height);
			return this;
		}

		public FontStyleHelper color(short color) {
			font.setColor(color);
			return this;
		}

		public FontStyleHelper bold() {
			font.setBold(true);
			return this;
		}

		public FontStyleHelper  underline() {
			font.setUnderline(Font.U_SINGLE);
			return this;
		}

		/**
		 * Must be called last; font settings made after this call still change the shared Font
		 * object.
		 */
		public CellStyle style() {
			style.setFont(font);
			return style;
		}
	}

	/**
	 * Creates the Test Configurations sheet
	 * 
	 * @param wb
	 * @param metaFieldValues
	 */
	private void addMetaSheet(Workbook wb, Set<Map<String, String>> metaFieldValues) {
		// The sheet is created even when there are no values, so it always exists once runs were
		// exported.
		Sheet metaSheet = wb.createSheet(TEST_CONFIGURATIONS);
		if (metaFieldValues.isEmpty()) {
			return;
		}
		CellStyle headerStyle = wb.createCellStyle();
		headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headerStyle.setFillForegroundColor(HSSFColorPredefined.BLACK.getIndex());
		Font font = wb.createFont();
		font.setBold(true);
		font.setFontName(FONT_NAME_ARIAL_UNICODE_MS);
		font.setFontHeightInPoints(FONT_HEIGHT_7);
		font.setColor(HSSFColorPredefined.WHITE.getIndex());
		headerStyle.setFont(font);

		// Headers come from the first map's keys; every distinct map then fills one data row, and
		// a key missing from a map yields a null value for that cell.
		Map<String, String> firstRow = metaFieldValues.iterator().next();
		int i = 0;
		Row row = POIExcelUtils.getOrCreateRow(metaSheet, 0);
		
		for (String header : firstRow.keySet()) {
			Cell cell = POIExcelUtils.getOrCreateCell(row, i);
			POIExcelUtils.setValue(cell, header);
			cell.setCellStyle(headerStyle);

			int j = 0;
			for (Map<String, String> values : metaFieldValues) {
				String value = values.get(header);
				// Data rows start at row 1, below the header row.
				Row dataRow = POIExcelUtils.getOrCreateRow(metaSheet, 1 + j);
				cell = POIExcelUtils.getOrCreateCell(dataRow, i);
				POIExcelUtils.setValue(cell, value);

				j++;
			}
			i++;
		}
	}

	/**
	 * Reduces the original layout to the fields of the Excel template, in export order
	 * 
	 * @param tracker
	 * @param layout
	 * @return the layout to export
	 */
	private List<TrackerLayoutLabelDto> adjustLayout(TrackerDto tracker, List<TrackerLayoutLabelDto> layout) {

		// Looks each field up by type id or name and appends it in template order; fields that
		// cannot be found are logged and left out.
		List<TrackerLayoutLabelDto> exportLayout = new ArrayList<>();

		// we need these columns in this order
		TrackerLayoutDto l = new TrackerLayoutDto(tracker, layout);

		// Added first so the test case column lands at Column.TEST_CASE index 0.
		addFieldToLayout(exportLayout, l, "Test Cases", null);
		addFieldToLayout(exportLayout, l, "Name", 3);

		addFieldToLayout(exportLayout, l, "Test Step Results", null);
		addFieldToLayout(exportLayout, l, "Test Step Results.Critical", null);

		addFieldToLayout(exportLayout, l, FIELD_RESULT, 15);
		addFieldToLayout(exportLayout, l, FIELD_RUNNING_TIME, 11);

		// Added after the visible fields and marked hidden; the value is an optional type id used
		// for the lookup.
		Map<String, Integer> hiddenFields = new HashMap<>();
		hiddenFields.put("Test Configuration", null);
		hiddenFields.put("Release", 31);
		hiddenFields.put("Build", null);

		addHiddenFields(exportLayout, l, hiddenFields);
		
		return exportLayout;
	}

	/**
	 * setHidden skips null, so a field that cannot be found is only logged by addFieldToLayout.
	 */
	private void addHiddenFields(List<TrackerLayoutLabelDto> exportLayout, TrackerLayoutDto l, Map<String, Integer> fields) {
		for(Entry<String, Integer> f: fields.entrySet()) {
			TrackerLayoutLabelDto field = addFieldToLayout(exportLayout, l, f.getKey(), f.getValue());
			setHidden(field, true);
		}
	}

	private TrackerLayoutLabelDto setHidden(TrackerLayoutLabelDto field, boolean hidden) {
		if (field != null) {
			field.setHidden(hidden);
		}
		return field;
	}

	/**
	 * A type id that resolves to a field replaces the given name with that field's name; the final
	 * lookup is always by name, and the method returns null when nothing is found.
	 */
	private TrackerLayoutLabelDto addFieldToLayout(List<TrackerLayoutLabelDto> exportLayout, TrackerLayoutDto l, String fieldName, Integer fieldTypeId) {
		TrackerLayoutLabelDto f = null;
		if(fieldTypeId != null) {
			f = l.getField(fieldTypeId);
		}
		String tmpName = fieldName;
		if(f!= null) {
			tmpName = f.getName();
		}
		f = l.getFieldByName(tmpName);
		if (f != null) {
			// Read-only labels are cloned so later changes such as setHidden affect the copy in
			// exportLayout instead of the ReadOnlyDto instance.
			if (f instanceof ReadOnlyDto) {
				f = f.clone();
			}
			exportLayout.add(f);
		} else {
			logger.warn("Field <" + fieldName + "> not found in " + l);
		}

		return f;
	}
}
