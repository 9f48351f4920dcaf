/*
 * Writes tracker items into an Apache POI workbook as a table whose columns come from a tracker
 * layout. The public render methods first build a column list of FieldMeta wrappers from the
 * subclass's getLayout, then add optional rating, rank and sprint-history pseudo-columns, and
 * expand table, reference and multi-value fields into joined sub-columns. After that they write a
 * header row, one row per item, data-validation constraints, column widths and named ranges.
 * Subclasses supply getLayout, getTracker and getProperty, and can hook in through overridable
 * methods or subscribers on the Guava EventBus, which receives an AfterCellDataStoredEvent for
 * each stored cell. The request, user and date format are instance state set during render, so one
 * instance should serve one render at a time.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.eventbus.EventBus;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.issue.IExportHierarchyProvider;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.DateFormatConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Generic class for rendering tracker items to Excel, supporting layouts
 *
 * @param <T>
 *            a subclass of TrackerItemDto
 */
public abstract class AbstractTrackerLayoutedRenderer<T extends TrackerItemDto> {

    private static final Logger logger = Logger.getLogger(AbstractTrackerLayoutedRenderer.class);

    /**
     * Passed as the force flag to POIExcelUtils.addDropDownList for every drop-down this renderer
     * adds: choice, boolean, country and language columns.
     */
    private boolean forceChoiceFieldConstraints = true;

    /**
     * Passed as the force flag to POIExcelUtils.addNumericConstraint for numeric columns.
     */
    private boolean forceNumberConstraints = true;

    private boolean autosizeColumns = true;

    /**
     * When true, storeData asks POIExcelUtils to wrap each cell it writes after setting the value.
     */
    private boolean autoWrapLongCells = true;

    protected boolean exportRatings = false;

    protected boolean exportRank = false;

    protected boolean exportSprintHistory = false;

    /**
     * Maps item id to backlog rank; when non-null the rank column shows these values instead of a
     * running counter.
     */
    protected Map<Integer, Integer> backlogRanks = null;

    /**
     * Maps item id to the previous values of the release field; read by the sprint-history column
     * renderer, so it must be set before rendering when exportSprintHistory is on.
     */
    private Map<Integer, List<VersionReferenceDto>> releaseFieldValues;

    protected ApplicationContext applicationContext;

    protected HttpServletRequest request;

    protected UserDto user;

    /**
     * Receives each value written by a joined-table column, after storeData, together with its row
     * offset.
     */
    private TestCaseStepsExcelExportHelper<T> testCaseStepExcelExportHelper = new TestCaseStepsExcelExportHelper<T>(this);

    /**
     * Passed to ExcelHierarchyCellDecorator when the field with id 3 is stored, to indent the cell
     * by hierarchy.
     */
    private IExportHierarchyProvider hiearchyProvider;

    public AbstractTrackerLayoutedRenderer(ApplicationContext applicationContext) {
        ControllerUtils.autoWire(this, applicationContext);
        this.applicationContext = applicationContext;
    }

    public boolean isExportRatings() {
        return exportRatings;
    }

    public void setExportRatings(boolean exportRatings) {
        this.exportRatings = exportRatings;
    }

    public boolean isExportRank() {
        return exportRank;
    }

    public void setExportRank(boolean exportRank) {
        this.exportRank = exportRank;
    }

    public boolean isExportSprintHistory() {
        return exportSprintHistory;
    }

    public void setExportSprintHistory(boolean exportSprintHistory) {
        this.exportSprintHistory = exportSprintHistory;
    }

    protected SimpleMessageResolver getSimpleMessageResolver() {
        // Resolved from the current request, so it only works once render has stored the request.
        return SimpleMessageResolver.getInstance(request);
    }

    protected Locale getLocale() {
        // Falls back to Locale.US when the request yields no locale, so callers always get a
        // non-null locale.
        Locale locale = ControllerUtils.getLocale(request);
        return locale == null ? Locale.US : locale;
    }

    public void render(Workbook workbook, List<T> items, HttpServletRequest req) {
        // The request must be stored first: getLocale, getSimpleMessageResolver and the user
        // lookup in render(Cell, List) all read it.
        this.request = req;
        setupUserDateTimeFormat(workbook, this.request);

        Locale locale = getLocale();
        if (locale != null) {
            //set the locale of the exported Excel
            POIExcelUtils.setLanguageProperty(workbook, locale.getLanguage());
        }

        // Rendering starts in a fresh row at the end of the first sheet, so existing content on
        // that sheet is kept above the new table.
        Sheet firstSheet = POIExcelUtils.getOrCreateFirstSheet(workbook);
        Cell firstCell = POIExcelUtils.startANewRowAtTheEndOfSheet(firstSheet);
        render(firstCell, items);
    }

    /**
     * Built per render from the current user's preferences; null until setupUserDateTimeFormat has
     * run.
     */
    protected FastDateFormat dateTimeFormat = null;

    protected void setupUserDateTimeFormat(Workbook workbook, HttpServletRequest req) {
        UserDto fuser = ControllerUtils.getCurrentUser(req);
        // Assigned before the try block, so the Java-side format is set even if the Excel
        // conversion below fails.
        this.dateTimeFormat = FancyDateDecorator.createDateTimeFormatForUser(fuser, getLocale());
        try {
            // POI's DateFormatConverter turns the Java pattern into an Excel number-format string;
            // if the conversion or registration throws, the error is logged at info and the
            // workbook keeps its previous default date format.
            String excelDateFormatPattern = DateFormatConverter.convert(getLocale(), dateTimeFormat.getPattern());
            StyleRegistry.getInstance(workbook).setDefaultDateFormat(excelDateFormatPattern);
        } catch (Exception ex) {
            logger.info("Can not use date format of the user in Excel:" + dateTimeFormat.getPattern(), ex);
        }
    }

    // ==================================================================================================
    // ------------------------------ methods responsible to render the items -----------------------------
    // ==================================================================================================

    private final class JoinedTableRenderer implements ICustomFieldRenderer<T> {
        private final IJoinedTable tablejoined;

        private JoinedTableRenderer(IJoinedTable tablejoined) {
            this.tablejoined = tablejoined;
        }

        /**
         * Writes one value per joined row into the same column, starting at the item's cell and
         * moving down one row per value, so a table with three rows fills the item's row and the
         * two rows below it.
         */
        @Override
        public void renderField(T item, TrackerLayoutLabelDto column, Cell cell) {
            List rows = tablejoined.getRows(item, column);
            int rowIdx = 0;
            for (Object row : rows) {
                Object value = tablejoined.getValue(row, column);
                Cell targetCell = POIExcelUtils.relative(cell, rowIdx, 0);
                // storeData runs before the test-case reuse hook, so the value stays in the cell
                // even if the hook throws; any Throwable from the hook is logged and the loop
                // moves on to the next row.
                storeData(targetCell, value, item, column);

                try {
                    testCaseStepExcelExportHelper.handleTestCaseReuse(targetCell, value, item, column, rowIdx);
                } catch (Throwable th) {
                    logger.warn("Error special exporting TestCase Reuse", th);
                }
                rowIdx++;
            }
        }
    }

    /**
     * One column of the export: the layout label, an optional custom renderer that replaces the
     * default getData/storeData path, and an optional header text that replaces the label's own
     * text.
     */
    public static class FieldMeta {
        private TrackerLayoutLabelDto field;
        private ICustomFieldRenderer fieldRenderer = null;

        private String displayLabel = null;

        public FieldMeta(TrackerLayoutLabelDto field) {
            this.field = field;
        }

        public TrackerLayoutLabelDto getField() {
            return field;
        }

        public FieldMeta setField(TrackerLayoutLabelDto field) {
            this.field = field;
            return this;
        }

        public ICustomFieldRenderer getFieldRenderer() {
            return fieldRenderer;
        }

        public FieldMeta setFieldRenderer(ICustomFieldRenderer fieldRenderer) {
            this.fieldRenderer = fieldRenderer;
            return this;
        }

        public String getDisplayLabel() {
            return displayLabel;
        }

        public FieldMeta setDisplayLabel(String displayLabel) {
            this.displayLabel = displayLabel;
            return this;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }

        /**
         * Wraps each label in order with no renderer and no display label; unwrap below reverses
         * this, dropping renderers and display labels.
         */
        public static List<FieldMeta> wrap(Collection<TrackerLayoutLabelDto> layout) {
            List<FieldMeta> wrapped = new ArrayList<FieldMeta>();
            for (TrackerLayoutLabelDto label : layout) {
                wrapped.add(new FieldMeta(label));
            }
            return wrapped;
        }

        public static List<TrackerLayoutLabelDto> unwrap(Collection<FieldMeta> fields) {
            List<TrackerLayoutLabelDto> labels = new ArrayList<TrackerLayoutLabelDto>();
            for (FieldMeta f : fields) {
                labels.add(f.getField());
            }
            return labels;
        }
    }

    public void render(Cell targetLocation, List<T> items) {
        // Resolved here because buildLayout and the joins it creates use this.user, for example
        // when fetching field handlers and referenced trackers.
        this.user = ControllerUtils.getCurrentUser(request);

        Sheet sheet = targetLocation.getSheet();
        Workbook workbook = sheet.getWorkbook();

        // The full column list is built once, before any cell is written, and the same list drives
        // headers, item rows, constraints, autosizing and named ranges, so column i is the same
        // field in each step.
        List<FieldMeta> layout = this.buildLayout(items);
        if (logger.isDebugEnabled()) {
            logger.debug("Using layout to render items:" + layout);
        }

        this.addHeaders(targetLocation, sheet, workbook, layout);
        // Item data starts in the row just under the header row and in the header's first column.
        int firstRowIdx = targetLocation.getRowIndex() + 1;
        int firstColumn = targetLocation.getColumnIndex();

        for (T item : items) {
            this.renderItem(sheet, layout, firstColumn, item);
        }

        // Constraint rows run from the first data row up to the sheet's physical row count plus
        // the empty-row extension; with a header in row 0, five items and the default 1000,
        // getEndRowIndexForConstraints gives 6 + 1000 = 1006 and numRows = 1006 - 1 = 1005.
        int numRows = this.getEndRowIndexForConstraints(sheet) - firstRowIdx;
        this.addConstraints(sheet, firstColumn, firstRowIdx, numRows, items, layout);

        this.autoSizeColumns(sheet, firstColumn, layout.size());
        this.createNamedRangesForColumns(sheet, firstColumn, firstRowIdx, numRows, layout);
    }

    /**
     * Extra rows below the data that still get validation, so rows a user adds later are checked
     * too; values of zero or below add nothing.
     */
    protected int extendConstraintsForEmptyRows = 1000;

    protected int getEndRowIndexForConstraints(Sheet sheet) {
        // Counts only rows that exist on the sheet, which includes rows written below an item by
        // joined-table columns.
        int endRowIdx = sheet.getPhysicalNumberOfRows();
        if (this.extendConstraintsForEmptyRows > 0) {
            endRowIdx += extendConstraintsForEmptyRows;
        }
        return endRowIdx;
    }

    protected void renderItem(Sheet sheet, List<FieldMeta> layout, int firstColumn, T item) {
        // Each item gets a new row obtained from POIExcelUtils.startANewRowAtTheEndOfSheet, and
        // its cells are filled left to right in layout order from firstColumn.
        Cell cursor = POIExcelUtils.startANewRowAtTheEndOfSheet(sheet);
        Row row = cursor.getRow();
        int column = firstColumn;
        for (FieldMeta meta : layout) {
            Cell cell = POIExcelUtils.getOrCreateCell(row, column);
            this.renderField(item, meta, cell);
            column++;
        }
    }

    /**
     * Steps run in a fixed order: summary renderers are set on the plain layout, the rating, rank
     * and sprint-history pseudo-columns are inserted, and expansion runs last so it sees the
     * complete list; each inserting step copies the list first, while the summary step changes the
     * wrappers in place.
     */
    protected List<FieldMeta> buildLayout(List<T> items) {
        List<TrackerLayoutLabelDto> layout = getLayout(items);

        List<FieldMeta> fields = FieldMeta.wrap(layout);

        this.addSummaryRenderer(fields);

        if (this.exportRatings) {
            fields = this.addRatingField(fields);
        }

        if (this.exportRank) {
            fields = this.addRankField(fields);
        }

        if (this.exportSprintHistory) {
            fields = this.addSprintHistory(fields);
        }

        fields = this.expandTableOrReferenceFields(fields);

        return fields;
    }

    /**
     * Default for table and reference joins: when true their sub-column headers read as the parent
     * label, a dot, then the sub-column label.
     */
    private boolean addTableNameAsPrefix = true;

    public boolean isAddTableNameAsPrefix() {
        return this.addTableNameAsPrefix;
    }

    public AbstractTrackerLayoutedRenderer<T> setAddTableNameAsPrefix(boolean addTableNameAsPrefix) {
        this.addTableNameAsPrefix = addTableNameAsPrefix;
        return this;
    }

    /**
     * Hook for subclasses; the base returns false, so dynamic-choice fields are only expanded into
     * the referenced trackers' columns when a subclass opts in.
     */
    protected boolean expandReferenceField(FieldMeta f) {
        return false;
    }

    /**
     * Each field either becomes one or more joined sub-columns or is copied unchanged, so the
     * result can be longer than the input but keeps its order.
     */
    protected List<FieldMeta> expandTableOrReferenceFields(List<FieldMeta> fields) {
        List<FieldMeta> result = new ArrayList<FieldMeta>();
        List<TrackerLayoutLabelDto> originalLayout = FieldMeta.unwrap(fields);
        for (FieldMeta field : fields) {
            IJoinedTable tablejoined = null;

            TrackerLayoutLabelDto label = field.getField();
            if (label.isTable()) {
                // The table join gets the unexpanded layout and no item; the item is bound later
                // per row through setIssue in getRows.
                tablejoined = getTableFieldJoined(null, label, originalLayout);
            }

            // Checked after the table case, so if a label is both a table and an expanded dynamic
            // choice the reference join replaces the table join.
            if (label.isDynamicChoice() && expandReferenceField(field)) {
                tablejoined = getReferenceFieldJoined(label);
            }

            //no join with table or reference, so let's introduce a pseudo join
            //if this is a multi-choice / reference
            if (this.expandMultiValueFieldToMultiRows && tablejoined == null
                    && Boolean.TRUE.equals(label.getMultipleSelection())) {
                // Used only when no other join applies and the flag is on; a multi-value field
                // then spreads its values over several rows, one value per row.
                tablejoined = expandMultiValueFieldToMultiRows(label);
            }

            if (tablejoined != null) {
                expandJoinedTable(result, tablejoined, label);
            } else {
                result.add(field);
            }
        }
        return result;
    }

    /** if there are multiple values in the field (multi-select!) then render those values in multiple rows (one per each value) */
    protected boolean expandMultiValueFieldToMultiRows = true;

    @Autowired
    private TrackerManager trackerManager;

    public boolean isExpandMultiValueFieldToMultiRows() {
        return this.expandMultiValueFieldToMultiRows;
    }

    public AbstractTrackerLayoutedRenderer<T> setExpandMultiValueFieldToMultiRows(boolean expandMultiValueFieldToMultiRows) {
        this.expandMultiValueFieldToMultiRows = expandMultiValueFieldToMultiRows;
        return this;
    }

    /**
     * Builds a one-column pseudo join whose rows are the already formatted values, one per
     * selected value; getValue returns the row object itself.
     */
    private IJoinedTable expandMultiValueFieldToMultiRows(final TrackerLayoutLabelDto label) {
        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(this.user);
        return new IJoinedTable() {

            @Override
            public boolean isAddTableNameAsPrefix() {
                return false;
            }

            @Override
            public List<TrackerLayoutLabelDto> getColumns(TrackerLayoutLabelDto field) {
                return Arrays.asList(field);
            }

            @Override
            public List getRows(TrackerItemDto original, TrackerLayoutLabelDto column) {
                List result = new ArrayList();
                // Reads the raw value from the item; for input types 8 and 9 a String value is
                // decoded again through the field handler, and a decoding failure keeps the String
                // and logs at debug.
                Object fieldValue = column.getValue(original);

                switch (column.getInputType()) {
                    case 8:
                    case 9:
                        if (fieldValue != null && fieldValue instanceof String) {
                            try {
                                //force re-decoding of the string value
                                Object decoded = fieldHandler.decodeString(column, (String) fieldValue);
                                fieldValue = decoded;
                            } catch (ParseException e) {
                                logger.debug("Can not decode " + fieldValue, e);
                            }
                        }
                        break;
                }

                // A null value yields no rows, so JoinedTableRenderer writes nothing and the cell
                // stays empty.
                if (fieldValue != null) {
                    if (fieldValue instanceof Collection) {
                        Collection values = (Collection) fieldValue;
                        // For each value the item is made to hold only that value and getData
                        // formats it, so a field with values A, B, C gives three rows holding the
                        // formatted A, B and C.
                        for (Object val : values) {
                            try {
                                //read-only items are copied before the value is set
                                if (original instanceof ReadOnlyDto) {
                                    // A ReadOnlyDto is cloned before setValue; any other item has
                                    // setValue called on the item itself.
                                    original = (T) original.clone();
                                }

                                // Input types 8 and 9 take the single value directly; all other
                                // types take it wrapped in a one-element list.
                                switch (column.getInputType()) {
                                    case 8:
                                    case 9:
                                        column.setValue(original, val);
                                        break;
                                    default:
                                        column.setValue(original, Arrays.asList(val));
                                        break;
                                }

                                fieldValue = getData((T) original, column);
                                result.add(fieldValue);
                            } catch (Throwable th) {
                                logger.warn("Failed to render value:" + val + " of field:" + column + " on " + original, th);
                            }
                        }
                    } else {
                        // A value that is not a Collection gives exactly one row, formatted by
                        // getData.
                        fieldValue = getData((T) original, column);
                        result.add(fieldValue);
                    }
                }

                return result;
            }

            @Override
            public Object getValue(Object joinedRow, TrackerLayoutLabelDto column) {
                return joinedRow;
            }
        };
    }

    /**
     * Adds one FieldMeta per joined sub-column, each with its own JoinedTableRenderer over the
     * same join; for example, table "Steps" with sub-column "Action" and prefixing on gives the
     * header "Steps.Action".
     */
    private void expandJoinedTable(List<FieldMeta> result, IJoinedTable tablejoined, TrackerLayoutLabelDto label) {
        List<TrackerLayoutLabelDto> tableColumns = tablejoined.getColumns(label);
        for (TrackerLayoutLabelDto tableCol : tableColumns) {
            FieldMeta meta = new FieldMeta(tableCol).setFieldRenderer(new JoinedTableRenderer(tablejoined));
            if (tablejoined.isAddTableNameAsPrefix()) {
                meta.setDisplayLabel(label.getLabelWithoutBR() + "." + tableCol.getLabelWithoutBR());
            }
            result.add(meta);
        }
    }

    /**
     * Joins a reference field with the items it points to, so the fields of referenced items
     * become columns of the referencing item.
     */
    private IJoinedTable getReferenceFieldJoined(final TrackerLayoutLabelDto referenceField) {
        return new IJoinedTable<TrackerItemDto>() {

            @Override
            public boolean isAddTableNameAsPrefix() {
                return AbstractTrackerLayoutedRenderer.this.isAddTableNameAsPrefix();
            }

            @Override
            public List<TrackerLayoutLabelDto> getColumns(TrackerLayoutLabelDto _field) {
                List<TrackerLayoutLabelDto> fieldsOfReferencedTrackers = new ArrayList<TrackerLayoutLabelDto>();
                // The column set is the union of the flat field lists of every outgoing referenced
                // tracker, kept in first-seen order and de-duplicated by equals.
                Collection<TrackerDto> referencedTrackers = AbstractTrackerLayoutedRenderer.this.trackerManager
                    .getOutgoingReferencedTrackers(AbstractTrackerLayoutedRenderer.this.user, _field);

                TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(AbstractTrackerLayoutedRenderer.this.user);
                for (TrackerDto tracker : referencedTrackers) {
                    try {
                        BasicLayoutDto targetLayout = handler.getBasicLayout(tracker.getId());
                        if (targetLayout != null) {
                            List<TrackerLayoutLabelDto> fields = targetLayout.getFlatFieldList();
                            for (TrackerLayoutLabelDto f : fields) {
                                if (!fieldsOfReferencedTrackers.contains(f)) {
                                    fieldsOfReferencedTrackers.add(f);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // A tracker whose layout cannot be read is logged and skipped, so the
                        // other trackers still add their fields.
                        logger.info("Failed to add fields of <" + tracker + ">", th);
                    }
                }
                return fieldsOfReferencedTrackers;
            }

            @Override
            public List<TrackerItemDto> getRows(TrackerItemDto original, TrackerLayoutLabelDto column) {
                List<TrackerItemDto> referenced = new ArrayList<TrackerItemDto>();

                try {
                    // The rows are the referenced items: a single TrackerItemDto gives one row, a
                    // collection gives one row per TrackerItemDto element, other elements are
                    // ignored, and any failure gives no rows.
                    Object values = referenceField.getValue(original);
                    if (values instanceof TrackerItemDto) {
                        referenced.add((TrackerItemDto) values);
                    } else if (values instanceof Collection) {
                        for (Object val : ((Collection) values)) {
                            if (val instanceof TrackerItemDto) {
                                referenced.add((TrackerItemDto) val);
                            }
                        }
                    }
                } catch (Throwable th) {
                    logger.info("Can not get value from <" + original + ">, field <" + referenceField + ">", th);

                }
                return referenced;
            }

            @Override
            public Object getValue(TrackerItemDto joinedRow, TrackerLayoutLabelDto column) {
                Object value = null;
                try {
                    // A failure reading a column from the referenced item is logged and yields
                    // null, which leaves that cell empty.
                    value = column.getValue(joinedRow);
                } catch (Throwable th) {
                    logger.info("Can not get value from <" + joinedRow + ">, field:" + column, th);
                }
                return value;
            }

            @Override
            public String toString() {
                return "JoinedTable on reference field " + referenceField;
            }
        };
    }

    /**
     * Joins a table field with its table rows by row index; item is null when called from
     * expandTableOrReferenceFields.
     */
    protected IJoinedTable getTableFieldJoined(TrackerItemDto item, TrackerLayoutLabelDto tableField,
            List<TrackerLayoutLabelDto> layout) {
        TrackerLayoutDto layoutDto = new TrackerLayoutDto(item == null ? null : item.getTracker(), layout);
        // One TableFieldRenderer is shared by all items; it is pointed at the current item in
        // getRows, so getRows must run before getValue for that item, as JoinedTableRenderer does.
        final TableFieldRenderer tableFieldRenderer = new TableFieldRenderer(this.applicationContext, item, layoutDto, tableField);

        return new IJoinedTable<Integer>() {

            @Override
            public boolean isAddTableNameAsPrefix() {
                return AbstractTrackerLayoutedRenderer.this.isAddTableNameAsPrefix();
            }

            @Override
            public List<TrackerLayoutLabelDto> getColumns(TrackerLayoutLabelDto field) {
                return tableFieldRenderer.getTableColumns();
            }

            @Override
            public List<Integer> getRows(TrackerItemDto original, TrackerLayoutLabelDto column) {
                tableFieldRenderer.setIssue(original);
                int numRows = tableFieldRenderer.getNumRows();
                List<Integer> rowIndexes = new ArrayList<Integer>();
                // A table with three rows gives the indexes 0, 1 and 2, which getValue then uses
                // to read each cell of the table.
                for (int i = 0; i < numRows; i++) {
                    rowIndexes.add(i);
                }
                return rowIndexes;
            }

            @Override
            public Object getValue(Integer joinedRow, TrackerLayoutLabelDto column) {
                int rowIdx = joinedRow;
                Object value = tableFieldRenderer.getValue(AbstractTrackerLayoutedRenderer.this.user,
                    AbstractTrackerLayoutedRenderer.this.request, column, rowIdx);
                return value;
            }
        };
    }

    /**
     * Negative pseudo-ids do not correspond to any layout field; the rating id is also put into
     * exportReadOnlyFields below.
     */
    protected static final Integer RATING_PSEUDO_FIELD_ID = -99;

    private List<FieldMeta> addRatingField(List<FieldMeta> fields) {
        // Without an autowired RatingRenderer no column is added and only a warning is logged.
        if (this.ratingRenderer != null) {
            fields = new ArrayList<FieldMeta>(fields);
            TrackerLayoutLabelDto ratingField = new TrackerLayoutLabelDto();
            ratingField.setId(RATING_PSEUDO_FIELD_ID);
            ratingField.setLabel("Rating");
            //add after ID
            int indexOfId = Iterators.indexOf(fields.iterator(), new Predicate<FieldMeta>() {
                @Override
                public boolean apply(FieldMeta input) {
                    return input.getField().getId() == 0;
                }
            });
            FieldMeta wrapper = new FieldMeta(ratingField);
            // The rating column goes right after the first field with id 0, or at the end when
            // there is none.
            if (indexOfId == -1) {
                fields.add(wrapper);
            } else {
                fields.add(indexOfId + 1, wrapper);
            }

            // Rendering is delegated to renderRating so subclasses can override it.
            wrapper.setFieldRenderer(new ICustomFieldRenderer<T>() {
                @Override
                public void renderField(T item, TrackerLayoutLabelDto label, Cell cell) {
                    AbstractTrackerLayoutedRenderer.this.renderRating(item, label, cell);
                }
            });

        } else {
            logger.warn("Can not export ratings because rating-renderer is missing");
        }
        return fields;
    }

    protected static final Integer RANK_PSEUDO_FIELD_ID = -98;

    private List<FieldMeta> addRankField(List<FieldMeta> fields) {
        // Copies the list first, so the caller's list is not changed.
        fields = new ArrayList<FieldMeta>(fields);
        TrackerLayoutLabelDto rankField = new TrackerLayoutLabelDto();
        rankField.setId(RANK_PSEUDO_FIELD_ID);
        rankField.setLabel(this.getSimpleMessageResolver().getMessage("planner.tableHead.rank", null, "Rank"));

        FieldMeta wrapper = new FieldMeta(rankField);
        // The rank column always becomes the first column.
        fields.add(0, wrapper);

        wrapper.setFieldRenderer(new ICustomFieldRenderer<T>() {
            // One renderer instance is created per buildLayout call, so the counter restarts at 1
            // for each render and goes up once per rendered item.
            private int counter = 1;

            @Override
            public void renderField(T item, TrackerLayoutLabelDto label, Cell cell) {
                // With backlog ranks set, the rank is written as text looked up by item id, and an
                // item without a rank gets an empty string; without them the running counter is
                // written as a number.
                if (AbstractTrackerLayoutedRenderer.this.backlogRanks != null) {
                    String rankString = "";
                    try {
                        Integer rank = AbstractTrackerLayoutedRenderer.this.backlogRanks.get(item.getId());
                        rankString = rank == null ? "" : rank.toString();
                    } catch (Exception e) {
                    }
                    cell.setCellValue(rankString);
                } else {
                    cell.setCellValue(this.counter);
                    this.counter++;
                }
            }
        });

        return fields;
    }

    protected static final Integer SPRINT_HISTORY_FIELD_ID = -97;

    private List<FieldMeta> addSprintHistory(List<FieldMeta> fields) {
        fields = new ArrayList<FieldMeta>(fields);
        TrackerLayoutLabelDto sprintHistoryField = new TrackerLayoutLabelDto();
        sprintHistoryField.setId(SPRINT_HISTORY_FIELD_ID);
        sprintHistoryField.setLabel(this.getSimpleMessageResolver().getMessage("tracker.item.sprint.history.label", null, "Sprint History"));

        FieldMeta wrapper = new FieldMeta(sprintHistoryField);

        // The sprint-history column goes right after the first field with id 31, or at the end
        // when there is none.
        int indexOfId = Iterators.indexOf(fields.iterator(), RELEASE_FIELD_PREDICATE);
        if (indexOfId == -1) {
            fields.add(wrapper);
        } else {
            fields.add(indexOfId + 1, wrapper);
        }

        wrapper.setFieldRenderer(new ICustomFieldRenderer<T>() {
            @Override
            public void renderField(T item, TrackerLayoutLabelDto label, Cell cell) {
                List<VersionReferenceDto> previousValues = AbstractTrackerLayoutedRenderer.this.releaseFieldValues.get(item.getId());
                // An item with no recorded previous values gets an empty cell.
                if (!CollectionUtils.isNotEmpty(previousValues)) {
                    return;
                }

                List<String> sprints = new ArrayList<String>();
                for (VersionReferenceDto previousValue : previousValues) {
                    // Entries whose referenced version DTO is null are skipped, and the rest are
                    // joined by commas, for example "Sprint 1,Sprint 2".
                    if (previousValue.getDto() != null) {
                        sprints.add(previousValue.getDto().getShortDescription());
                    }
                }
                cell.setCellValue(StringUtils.join(sprints, ","));
            }
        });

        return fields;
    }

    /**
     * Matches fields whose id is 31; used only to place the sprint-history column.
     */
    private static final Predicate<FieldMeta> RELEASE_FIELD_PREDICATE = new Predicate<FieldMeta>() {
        @Override
        public boolean apply(FieldMeta input) {
            return input.getField().getId() == 31;
        }
    };

    /**
     * Overridable; the base renderer prefers the ReqIF summary over the item name and falls back
     * to a localized placeholder when the result is blank.
     */
    protected ICustomFieldRenderer getSummaryRenderer(final FieldMeta fieldMeta) {
        return new ICustomFieldRenderer<T>() {
            @Override
            public void renderField(T item, TrackerLayoutLabelDto label, Cell cell) {
                String summary = item.getName();
                if (item.getReqIfSummary() != null) {
                    summary = item.getReqIfSummary();
                }
                if (StringUtils.isBlank(summary)) {
                    summary = AbstractTrackerLayoutedRenderer.this.getSimpleMessageResolver().getMessage(
                        "tracker.view.layout.document.no.summary", null, "[No Summary]");
                }
                // Goes through storeData with the original field, so the hierarchy indentation for
                // field id 3 still applies.
                AbstractTrackerLayoutedRenderer.this.storeData(cell, summary, item, fieldMeta.getField());
            }
        };
    }

    private void addSummaryRenderer(List<FieldMeta> fields) {
        //set summary renderer for the summary field
        for (FieldMeta fieldMeta : fields) {
            // Attaches the renderer to every field with id 3, replacing any renderer that was
            // already set.
            if (fieldMeta.field.getId() == 3) {
                fieldMeta.setFieldRenderer(this.getSummaryRenderer(fieldMeta));
            }
        }
    }

    // ==================================================================================================
    // ----------------------------------------- methods intended to hook into renderer -------------------
    // ==================================================================================================
    private EventBus eventBus = new EventBus();

    @Autowired
    private RatingRenderer ratingRenderer;

    public EventBus getEventBus() {
        return eventBus;
    }

    // ==================================================================================================
    // ------------------------------------ internal helper methods ---------------------------------
    // ==================================================================================================

    protected void renderField(T item, FieldMeta meta, Cell cell) {
        // A custom renderer writes the cell itself; otherwise the value comes from getData and is
        // written by storeData.
        TrackerLayoutLabelDto label = meta.getField();

        Object data = null;
        if (meta != null && meta.getFieldRenderer() != null) {
            meta.getFieldRenderer().renderField(item, label, cell);
        } else { //default fallback to getData
            data = this.getData(item, label);
            this.storeData(cell, data, item, label);
        }

        // Posted after either path; on the default path storeData has already posted its own event
        // with a null FieldMeta, so subscribers see two events for such cells, while on the custom
        // path this event carries null data.
        getEventBus().post(new AfterCellDataStoredEvent<T>(cell, data, item, meta));
    }

    protected void renderRating(T item, TrackerLayoutLabelDto label, Cell cell) {
        // Without a RatingRenderer the rating cell stays empty.
        if (this.ratingRenderer != null) {
            this.ratingRenderer.renderRating(item, cell, user);
        }
    }

    protected void createNamedRangesForColumns(Sheet sheet, int firstColumn, int firstRow, int numRows, List<FieldMeta> fieldMetas) {
        try {
            List<String> names = this.getHeaders(fieldMetas);
            // Named ranges run one row further than the validation ranges; for example, with
            // firstRow 1, numRows 1005 and the default 1000, they end at row 2006 against 2005 for
            // validation.
            int endRow = firstRow + numRows + extendRangesForEmptyRows;
            POIExcelUtils.createNamedRangesForColumns(sheet, firstRow, endRow, firstColumn, names, true);
        } catch (Throwable th) {
            logger.warn("Could not create named range for some columns <" + fieldMetas + ">", th);
        }
    }

    /**
     * subclasses may override this method to provide custom minimum column size
     */
    protected Integer getMinSize(Sheet sheet, int col) {
        return null;
    }

    /**
     * subclasses may override this method to specify maximum width of the column
     */
    protected Integer getMaxSize(Sheet sheet, int col) {
        return null;
    }

    protected void autoSizeColumns(Sheet sheet, int firstColumn, int numCols) {
        // POI autosizing runs first, then each column is clamped: with a minimum of 3000 width
        // units and an autosized width of 2000, the column is set to 3000; a maximum caps it the
        // same way.
        POIExcelUtils.autoSizeColumns(sheet, firstColumn, numCols);
        for (int i = 0; i < numCols; i++) {
            int col = firstColumn + i;
            Integer minSize = getMinSize(sheet, col);
            Integer maxSize = getMaxSize(sheet, col);
            if (minSize != null) {
                int size = sheet.getColumnWidth(col);
                if (size < minSize.intValue()) {
                    sheet.setColumnWidth(col, minSize);
                }
            }
            if (maxSize != null) {
                int size = sheet.getColumnWidth(col);
                if (size > maxSize.intValue()) {
                    sheet.setColumnWidth(col, maxSize);
                }
            }
        }
    }

    public boolean isAutosizeColumns() {
        return this.autosizeColumns;
    }

    public AbstractTrackerLayoutedRenderer<T> setAutosizeColumns(boolean autosizeColumns) {
        this.autosizeColumns = autosizeColumns;
        return this;
    }

    public boolean isAutoWrapLongCells() {
        return this.autoWrapLongCells;
    }

    public AbstractTrackerLayoutedRenderer<T> setAutoWrapLongCells(boolean autoWrapLongCells) {
        this.autoWrapLongCells = autoWrapLongCells;
        return this;
    }

    /**
     * Rows added below the data by createCellRange and createNamedRangesForColumns; read together
     * with extendConstraintsForEmptyRows, which sets how far constraint ranges reach.
     */
    private int extendRangesForEmptyRows = 1000;

    public int getExtendRangesForEmptyRows() {
        return this.extendRangesForEmptyRows;
    }

    public AbstractTrackerLayoutedRenderer<T> setExtendRangesForEmptyRows(int extendRangesForEmptyRows) {
        this.extendRangesForEmptyRows = extendRangesForEmptyRows;
        return this;
    }

    /**
     * Uses the tracker of the first item for all columns; with no items the tracker is null, so
     * only the read-only and hidden handling below applies.
     */
    protected void addConstraints(Sheet sheet, int firstColumn, int firstRow, int numRows, List<T> items, List<FieldMeta> fieldMetas) {
        int column = firstColumn;
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(this.user);
        TrackerDto tracker = null;
        if (!CollectionUtils.isEmpty(items)) {
            tracker = this.getTracker(items.get(0));
        }
        for (FieldMeta field : fieldMetas) {
            try {
                // Each column gets its own range over the same rows; a failing column is logged
                // and the column counter still advances, so later columns keep their positions.
                CellRangeAddressList addressList = this.createCellRange(firstRow, numRows, column);
                this.addConstraints(sheet, column, resolver, tracker, field, addressList);
            } catch (Throwable th) {
                logger.info("Failed to add constraint to field < " + field + "> in export", th);
            }
            column++;
        }
    }

    /**
     * Overridable per-column entry point; the base unwraps the label and delegates.
     */
    protected void addConstraints(Sheet sheet, int column, TrackerItemFieldHandler resolver, TrackerDto tracker, FieldMeta field,
            CellRangeAddressList addressList) {
        TrackerLayoutLabelDto label = field.getField();

        this.addConstraints(sheet, column, tracker, label, addressList, resolver);
    }

    protected void addConstraints(Sheet sheet, int column, TrackerDto tracker, TrackerLayoutLabelDto label,
            CellRangeAddressList addressList, TrackerItemFieldHandler resolver) {
        if (tracker != null) {

            boolean required = Boolean.TRUE.equals(label.getRequired());
            // Member and dynamic-choice fields get no value constraint, since their values are not
            // a fixed list.
            if (!(label.isMemberChoice() || label.isDynamicChoice())) {
                boolean multi = Boolean.TRUE.equals(label.getMultipleSelection());
                // A multi-selection field is constrained only when expansion is on, because then
                // each cell holds a single value.
                if (multi && !this.expandMultiValueFieldToMultiRows) { //that is a "real" multi-field and multi-field expansion is not active
                    if (logger.isDebugEnabled()) {
                        logger.debug("No constraints added for multi-choice and other multi-fields");
                    }
                } else {
                    // Choice values come from the tracker's option list through getPossibleValues.
                    if (label.isChoiceField()) { //covers multi-choice as well
                        this.addChoiceFieldConstraint(sheet, resolver, tracker, label, addressList);
                    }
                    if (label.isBooleanField()) {
                        logger.info("Adding boolean constraints to field " + label);
                        this.addChoiceFieldConstraint(sheet, new String[] { "true", "false" }, required, addressList);
                    }
                    if (label.isNumericField()) {
                        logger.info("Adding numberic constraints to field " + label);
                        // Input type 1 selects the integer variant of the numeric constraint.
                        this.addNumericFieldConstraint(sheet, label.getInputType() == 1, required,
                            addressList);
                    }

                    if (label.isCountryField()) {
                        // Countries and languages come as a map in the user's locale; both codes
                        // and display names are accepted.
                        SortedMap<String, String> countries = CountryOptions.getCountries(getLocale());
                        addLangOrCountryConstraint(sheet, addressList, required, countries);
                    }

                    if (label.isLanguageField()) {
                        SortedMap<String, String> langs = CountryOptions.getLanguages(getLocale());
                        addLangOrCountryConstraint(sheet, addressList, required, langs);
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("No constraints added for dynamic or members");
                }
            }
        }

        // Read-only handling does not depend on the tracker, so it applies even when no items were
        // rendered.
        if (this.isReadOnlyField(tracker, label)) {
            logger.info("Adding read-only constraint to " + label);
            this.addReadOnlyConstraint(sheet, addressList);
        } else {
            // Hook for subclasses to style or constrain editable ranges; the base does nothing.
            decorateNonReadOnlyFields(sheet, addressList);
        }

        if (this.isHidden(label)) {
            logger.info("Hiding field in Excel export " + label);
            // Hides the whole column, not just the validation range.
            sheet.setColumnHidden(column, true);
        }
    }

    private void addLangOrCountryConstraint(Sheet sheet, CellRangeAddressList addressList, boolean required,
            SortedMap<String, String> vals) {
        if (!MapUtils.isEmpty(vals)) {
            // Keys first, then names, so a map of {de=German} gives the choices de and German; an
            // empty or null map adds no constraint.
            List<String> values = new ArrayList<String>(vals.size() * 2);
            values.addAll(vals.keySet());
            values.addAll(vals.values());
            this.addChoiceFieldConstraint(sheet, values.toArray(new String[0]), required, addressList);
        }
    }

    protected void decorateNonReadOnlyFields(Sheet sheet, CellRangeAddressList addressList) {
    }

    protected boolean isHidden(TrackerLayoutLabelDto label) {
        return Boolean.TRUE.equals(label.getHidden());
    }

    /**
     * Ids of columns marked read-only in the export, built once per class from the layout's
     * not-editable fields.
     */
    private static Set<Integer> exportReadOnlyFields;
    static {
        exportReadOnlyFields = new LinkedHashSet<Integer>(TrackerLayoutLabelDto.notEditableFields);
        // Set.remove takes an Object, so this removes the id value 0, not the first element, which
        // keeps the field with id 0 out of the read-only set.
        exportReadOnlyFields.remove(0);
        exportReadOnlyFields.add(RATING_PSEUDO_FIELD_ID);
    }

    /**
     * The base ignores the tracker and checks only the label id; subclasses can override with
     * tracker-specific rules.
     */
    protected boolean isReadOnlyField(TrackerDto tracker, TrackerLayoutLabelDto label) {
        return exportReadOnlyFields.contains(label.getId());
    }

    protected void addReadOnlyConstraint(Sheet sheet, CellRangeAddressList addressList) {
        this.addReadOnlyConstraint(sheet, addressList, null, null);
    }

    /**
     * A null code falls back to the not-editable message key; the resolved text is passed to
     * POIExcelUtils with the range.
     */
    protected void addReadOnlyConstraint(Sheet sheet, CellRangeAddressList addressList, String explanationCode, String explanationText) {
        if (explanationCode == null) {
            explanationCode = "issue.import.roundtrip.field.not.editable";
        }
        if (explanationText == null) {
            explanationText = "Field not editable";
        }

        String readOnlyText = this.getSimpleMessageResolver().getMessage(explanationCode);
        POIExcelUtils.markRangeAsReadOnly(sheet, addressList, readOnlyText);
    }

    private void addNumericFieldConstraint(Sheet sheet, boolean integer, boolean required, CellRangeAddressList addressList) {
        POIExcelUtils.addNumericConstraint(sheet, addressList, integer, this.forceNumberConstraints, required);
    }

    /**
     * Supplies the fields to export for these items, in column order, before any pseudo-columns
     * are added or expansion runs.
     */
    public abstract List<TrackerLayoutLabelDto> getLayout(List<T> items);

    /**
     * Used on the first item only, to look up choice options for constraints.
     */
    public abstract TrackerDto getTracker(T item);

    protected Set<String> getPossibleValues(TrackerLayoutLabelDto label, TrackerItemFieldHandler resolver, TrackerDto tracker) {
        boolean required = Boolean.TRUE.equals(label.getRequired());
        // Option names are translated through the message key "tracker.choice.<name>.label",
        // falling back to the raw name; the LinkedHashSet keeps option order and drops duplicate
        // translations.
        Map<Object, TrackerChoiceOptionDto> options = resolver.getFieldChoiceOptions(tracker, label.getId());

        Set<String> possibleValues = new LinkedHashSet<String>();
        if (options != null) {
            for (TrackerChoiceOptionDto opt : options.values()) {
                String translatedValue = this.getSimpleMessageResolver().getMessage("tracker.choice." + opt.getName() + ".label", null,
                    opt.getName());
                possibleValues.add(translatedValue);
            }
        }
        // A non-required field with options also allows an empty cell: options Open and Closed
        // give Open, Closed and an empty string; with no options the set stays empty.
        if (possibleValues != null && !possibleValues.isEmpty() && !required) {
            // empty item for not required fields
            possibleValues.add("");
        }
        logger.info("Possible values for " + label + " are:" + possibleValues);
        return possibleValues;
    }

    private void addChoiceFieldConstraint(Sheet sheet, TrackerItemFieldHandler resolver, TrackerDto tracker, TrackerLayoutLabelDto label,
            CellRangeAddressList addressList) {
        boolean required = Boolean.TRUE.equals(label.getRequired());
        Set<String> possibleValues = this.getPossibleValues(label, resolver, tracker);
        // An empty value set adds no drop-down, so such a choice column accepts any input.
        if (!CollectionUtils.isEmpty(possibleValues)) {
            logger.info("Adding choice field constraint to " + label + ", possible values:" + possibleValues);
            String[] values = possibleValues.toArray(new String[0]);
            this.addChoiceFieldConstraint(sheet, values, required, addressList);
        }
    }

    protected void addChoiceFieldConstraint(Sheet sheet, String[] values, boolean required, CellRangeAddressList addressList) {
        POIExcelUtils.addDropDownList(sheet, addressList, values, this.forceChoiceFieldConstraints, required);
    }

    private CellRangeAddressList createCellRange(int firstRow, int numRows, int column) {
        // The range is inclusive, so endRow is one less than firstRow plus numRows, then extended;
        // for example, 1 + 1005 - 1 + 1000 gives 2005.
        int endRow = firstRow + numRows - 1;
        endRow += extendRangesForEmptyRows;
        return new CellRangeAddressList(firstRow, endRow, column, column);
    }

    public boolean isForceNumberConstraints() {
        return this.forceNumberConstraints;
    }

    public AbstractTrackerLayoutedRenderer<T> setForceNumberConstraints(boolean forceNumberConstraints) {
        this.forceNumberConstraints = forceNumberConstraints;
        return this;
    }

    public boolean isForceChoiceFieldConstraints() {
        return this.forceChoiceFieldConstraints;
    }

    public AbstractTrackerLayoutedRenderer<T> setForceChoiceFieldConstraints(boolean forceChoiceFieldConstraints) {
        this.forceChoiceFieldConstraints = forceChoiceFieldConstraints;
        return this;
    }

    /**
     * Final, so headers and named ranges always use the same texts; override getHeader to change
     * them.
     */
    protected final List<String> getHeaders(List<FieldMeta> layout) {
        List<String> names = new ArrayList<String>();
        for (FieldMeta meta : layout) {
            String header = this.getHeader(meta);
            names.add(header);
        }
        return names;
    }

    protected String getHeader(FieldMeta meta) {
        TrackerLayoutLabelDto label = meta.getField();
        // The display label set by a join, such as "Steps.Action", wins over the field's own
        // label.
        String header = label.getLabelWithoutBR();
        if (meta != null && meta.getDisplayLabel() != null) {
            header = meta.getDisplayLabel();
        }
        return header;
    }

    protected void addHeaders(Cell targetLocation, Sheet sheet, Workbook workbook, List<FieldMeta> layout) {
        CellStyle headerStyle = POIExcelUtils.createHeaderStyle(workbook);
        int i = 0;
        // Reuses the row if it exists, so a header can be placed into a row that already has
        // content.
        Row row = POIExcelUtils.getOrCreateRow(sheet, targetLocation.getRowIndex());
        List<String> headers = this.getHeaders(layout);
        for (String header : headers) {
            int col = targetLocation.getColumnIndex() + i;
            this.addHeader(headerStyle, row, header, col);
            i++;
        }

        // Freezes every row up to and including the header row; a header in row 0 gives a split at
        // row 1, so only the header stays visible while scrolling.
        sheet.createFreezePane(0, row.getRowNum() + 1, 0, row.getRowNum() + 1);
    }

    protected void addHeader(CellStyle headerStyle, Row row, String header, int col) {
        Cell cell = POIExcelUtils.getOrCreateCell(row, col);
        POIExcelUtils.setValue(cell, header);
        cell.setCellStyle(headerStyle);
    }

    /**
     * Central write path: sets the value with label-aware formatting, adds the hyperlink or
     * indentation for fields 0 and 3, optionally wraps, then posts an event.
     */
    protected void storeData(Cell cell, Object data, T item, TrackerLayoutLabelDto label) {
        if (logger.isDebugEnabled()) {
            logger.debug("Storing data <" + data + "+> to cell <" + cell + "> of <" + item + ">, field:<" + label + ">");
        }
        POIExcelUtils.setValue(cell, data, label);
        // A label without an id gets neither decoration.
        if (label != null && label.getId() != null) {
            int labelId = label.getId();
            switch (labelId) {
                case 0:
                    decorateIDAsHyperlink(cell, data, item, label);
                    break;
                case 3: //name field: set indentation
                    ExcelHierarchyCellDecorator.indentCell(cell, this.hiearchyProvider, item);
                    break;
            }
        }
        if (autoWrapLongCells) {
            POIExcelUtils.autoWrapLongCell(cell);
        }
        // This event carries no FieldMeta; renderField posts a second event with it.
        getEventBus().post(new AfterCellDataStoredEvent(cell, data, item, null));
    }

    private CellStyle markCellStyleAsTimeFormat(Workbook workbook, CellStyle st) {
        st.setDataFormat((short) 22); //this is m/d/yy h:mm
        return st;
    }

    /**
     * Each field id gets one cached style, cloned from the cell's current style and given the
     * built-in time format, so all cells of a field share one style object.
     */
    private void makeDurationCellTimeFormatted(final Cell cell, TrackerLayoutLabelDto label) {
        Function<CellStyle, CellStyle> styleProvider = new Function<CellStyle, CellStyle>() {
            @Override
            public CellStyle apply(CellStyle st) {
                return markCellStyleAsTimeFormat(cell.getSheet().getWorkbook(), st);
            }
        };
        CellStyle style = StyleRegistry.getInstance(cell).getOrCreateStyleFromClone("label-" + label.getId(), cell, styleProvider);
        cell.setCellStyle(style);
    }

    protected void decorateIDAsHyperlink(Cell cell, Object data, T item, TrackerLayoutLabelDto label) {
        // Items that are not ReferableDto are left as plain values.
        if (item instanceof ReferableDto) {
            ReferableDto referable = (ReferableDto) item;
            POIExcelUtils.createHyperlinkToReferable(cell, referable);
        }
    }

    protected Object getData(T item, TrackerLayoutLabelDto label) {
        if (logger.isDebugEnabled()) {
            logger.debug("Extracting data from <" + item + ">, field:<" + label + ">");
        }
        Object data = null;
        // Any Throwable from getProperty is logged and turned into the text "ERROR:" plus its
        // message, so one bad field does not stop the export.
        try {
            data = this.getProperty(item, label);
        } catch (Throwable th) {
            logger.warn("Could not get <" + label + "> on item:<" + item + ">", th);
            data = "ERROR:" + th.getMessage();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Extracted data <" + data + ">");
        }
        return data;
    }

    /**
     * Returns the raw field value for the item; getData wraps it with error handling.
     */
    public abstract Object getProperty(T item, TrackerLayoutLabelDto label) throws Exception;

    public IExportHierarchyProvider getHiearchyProvider() {
        return hiearchyProvider;
    }

    public void setHiearchyProvider(IExportHierarchyProvider hiearchyProvider) {
        this.hiearchyProvider = hiearchyProvider;
    }

    /**
     * When set, the rank column shows these ranks by item id instead of row counters.
     */
    public void setBacklogRanks(Map<Integer, Integer> backlogRanks) {
        this.backlogRanks = backlogRanks;
    }

    public Map<Integer, List<VersionReferenceDto>> getReleaseFieldValues() {
        return releaseFieldValues;
    }

    public void setReleaseFieldValues(Map<Integer, List<VersionReferenceDto>> releaseFieldValues) {
        this.releaseFieldValues = releaseFieldValues;
    }

    // ==================================================================================================
    // ---------------------------------------- general code ----------------------------------------
    // ==================================================================================================

    public interface ICustomFieldRenderer<T> {
        /**
         * Implementations write the cell themselves; unless they call storeData, the value is not
         * formatted or decorated and no storeData event is posted.
         */
        void renderField(T item, TrackerLayoutLabelDto label, Cell cell);
    }

    /**
     * Value holder for a written cell, its data, its item and, when posted from renderField, its
     * column; posted to the renderer's EventBus.
     */
    public static class AfterCellDataStoredEvent<T> {
        private Cell cell;
        private Object data;
        private T item;
        private FieldMeta fieldMeta;

        public AfterCellDataStoredEvent(Cell cell, Object data, T item, FieldMeta meta) {
            super();
            this.cell = cell;
            this.data = data;
            this.item = item;
            this.fieldMeta = meta;
        }

        public Cell getCell() {
            return this.cell;
        }

        public Object getData() {
            return this.data;
        }

        public T getItem() {
            return this.item;
        }

        public FieldMeta getFieldMeta() {
            return this.fieldMeta;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

}
