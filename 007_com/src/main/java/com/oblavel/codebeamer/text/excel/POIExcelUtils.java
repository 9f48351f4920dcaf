/*
 * Collects static helpers built on Apache POI for workbooks in either the binary .xls (HSSF) or
 * the XML .xlsx (XSSF) format: loading and saving, custom document properties, named ranges, cell
 * notes and hyperlinks, data validations such as drop-down lists and read-only ranges, typed value
 * writing, row copying and column sizing. Most helpers take a Cell, Sheet or Workbook and reach
 * the workbook through it, so callers keep no state between calls. Styles for hyperlinks, dates,
 * errors, headers, multiline and truncated cells come from StyleRegistry for the workbook rather
 * than being built here. Writing a value flows from setValue through date, number and string
 * handling, where over-long text is shortened, made read-only and restyled.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.ss.util.cellwalk.CellHandler;
import org.apache.poi.ss.util.cellwalk.CellWalk;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

public class POIExcelUtils {
    /**
     * Shared log4j logger; failures that the helpers below swallow are reported through it, mostly
     * at info or debug level.
     */
    private static final Logger logger = Logger.getLogger(POIExcelUtils.class);

    /**
     * MIME type for binary .xls workbooks, the format HSSFWorkbook reads and writes.
     */
    public static final String EXCEL_XLS_MIMETYPE = "application/vnd.ms-excel";
    /**
     * MIME type for .xlsx workbooks, the XML format handled by XSSFWorkbook.
     */
    public static final String EXCEL_XLSX_MIMETYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Read once at class load from the system property of this name; Boolean.getBoolean is true
     * only when the property equals true, ignoring case. When true, markCellAsReadOnly and
     * markRangeAsReadOnly add no validation and return null.
     */
    public static final boolean KEEP_CELLS_WRITEABLE = Boolean.getBoolean("EXCEL-KEEP-CELLS-WRITEABLE");

    /**
     * Message shown in the read-only error box that markCellAsTruncated attaches to a cell whose
     * text was shortened.
     */
    private static final String TRUNCATED_TEXT = "Cell is not editable because its data is truncated!";

    /**
     * Names strikeout as one of the font traits of a truncated cell; isTruncatedCell checks
     * strikeout together with TRUNCATED_STYLE_COLOR.
     */
    static final boolean TRUNCATED_STYLE_STRIKEOUT = true;

    public static InputStream getDefaultTemplate() {
        // Resolved relative to this class's package on the classpath; returns null when the
        // resource is absent, which loadWorkBook turns into a null workbook.
        return POIExcelUtils.class.getResourceAsStream("template.xls");
    }

    public static Workbook loadWorkBook(InputStream template) throws IOException {
        // Stays null when no stream is given, so callers must check the result.
        Workbook wb = null;
        if (template != null) {
            try {
                // WorkbookFactory inspects the stream and returns an HSSF workbook for .xls
                // content or an XSSF one for .xlsx, so callers need not know the format up front.
                wb = WorkbookFactory.create(template);
            } catch (InvalidFormatException e) {
                // Wrapped so callers deal only with IOException for both unreadable and wrongly
                // formatted input.
                throw new IOException(e);
            }
        }
        return wb;
    }

    public static OutputStream saveWorkbook(OutputStream out, Workbook workBook) throws IOException {
        // With no target stream the workbook is written to memory; the returned
        // ByteArrayOutputStream then holds the bytes, and closing it does not discard them.
        if (out == null) {
            out = new ByteArrayOutputStream();
        }

        // Order matters: write first, then close the workbook and the stream, so neither can be
        // used again after this call.
        workBook.write(out);
        workBook.close();
        out.close();
        return out;
    }

    public static void rememberExportDateFormat(Workbook workbook, FastDateFormat dateTimeFormat) {
        // Does nothing if either argument is null. Stores the zone ID and the pattern of the
        // export format as two custom properties named after the enum constants, which
        // getCustomPropertyValue can read back from the file.
        if (dateTimeFormat!=null && workbook!= null) {
            setCustomProperty(workbook, CBCustomProperties.Timezone.name(), dateTimeFormat.getTimeZone().getID());
            setCustomProperty(workbook, CBCustomProperties.DateFormatPattern.name(), dateTimeFormat.getPattern());
        }
    }

    /**
     * Custom properties for codeBeamer
     */
    public static enum CBCustomProperties {
        /**
         * Constant names are used verbatim as property keys in the file, so renaming one changes
         * which stored property is read or written.
         */
        Language,
        Timezone,
        DateFormatPattern
    };


    public static String getCustomPropertyValue(Workbook wb, String propertyName) {
        // Reads without creating anything; a workbook with no properties yields an empty map and
        // so a null result.
        try {
            Map<String, String> customProperties = getCustomProperties(wb, false);
            if (customProperties == null) {
                return null;
            }
            return customProperties.get(propertyName);
        } catch (Throwable th) {
            logger.info("Can not get " + propertyName + " property from Excel file", th);
            return null;
        }
    }

    public static String getLanguageProperty(Workbook wb) {
        return getCustomPropertyValue(wb, CBCustomProperties.Language.name());
    }

    public static void setLanguageProperty(Workbook wb, String language) {
        String property = CBCustomProperties.Language.name();
        String value = language;

        // On HSSF workbooks this creates the document summary and the custom property set when
        // they are missing.
        setCustomProperty(wb, property, value);
    }

    private static CustomProperties getCustomProperties(HSSFWorkbook wb, boolean create) {
        // Returns null when the summary is absent and create is false, or when it could not be
        // created.
        DocumentSummaryInformation summary = getDocumentSummary(wb, create);

        if (summary == null) {
            return null;
        }

        // A summary can exist without a custom property set; one is attached only when create is
        // true, so read-only callers never change the workbook.
        if (summary.getCustomProperties() == null) {
            if (!create) {
                return null;
            }

            summary.setCustomProperties(new CustomProperties());
        }

        // Read again from the summary so the caller gets the instance now stored in it.
        return summary.getCustomProperties();
    }

    private static DocumentSummaryInformation getDocumentSummary(HSSFWorkbook wb, boolean create) {
        // HSSF keeps custom properties inside the DocumentSummaryInformation stream, so this
        // stream must exist before any property can be stored.
        DocumentSummaryInformation summary = wb.getDocumentSummaryInformation();

        if (summary == null) {
            if (!create) {
                return null;
            }

            // Creates the summary streams on the workbook; the getter is called again because this
            // call does not return them.
            wb.createInformationProperties();
            summary = wb.getDocumentSummaryInformation();

            if (summary == null) {
                logger.warn("Can not create document summary");
                return null;
            }
        }

        return summary;
    }

    /**
     * Returns a new HashMap for HSSF and XSSF, and the immutable empty map for any other type or
     * on failure, so callers must not add to the result.
     */
    public static Map<String, String> getCustomProperties(Workbook wb, boolean create) {
        try {
            if (wb instanceof HSSFWorkbook) {
                Map<String, String> result = new HashMap<>();

                // With create false and no property set this is null; the loop below then throws
                // and the catch turns that into the empty map.
                CustomProperties cps = getCustomProperties((HSSFWorkbook) wb, create);
                for (String key : cps.nameSet()) {
                    // HSSF properties can hold non-string values; String.valueOf renders each as
                    // text, and a null value becomes the text null.
                    String val = String.valueOf(cps.get(key));
                    result.put(key, val);
                }

                return result;
            } else if (wb instanceof XSSFWorkbook) {
                // The create flag plays no part here; XSSF returns only the properties the file
                // already has.
                return getCustomProperties((XSSFWorkbook) wb);
            }
        } catch (Throwable th) {
            logger.info("Failed to get custom properties of workbook:" + wb, th);
        }

        return Collections.emptyMap();
    }

    private static Map<String, String> getCustomProperties(XSSFWorkbook wb) {
        // getProperties exposes the core, extended and custom parts of an .xlsx package; only the
        // custom part is read.
        POIXMLProperties props = wb.getProperties();
        POIXMLProperties.CustomProperties customProperties = props.getCustomProperties();
        List<CTProperty> ctList = customProperties.getUnderlyingProperties().getPropertyList();

        Map<String, String> result = new HashMap<>();
        for (CTProperty ct : ctList) {
            // Only the string value is read; a property stored with another value type has none,
            // so String.valueOf yields the text null for it.
            result.put(ct.getName(), String.valueOf(ct.getLpwstr()));
        }

        return result;
    }

    private static void setCustomProperty(Workbook wb, String property, String value) {
        // HSSF path: make sure the summary exists first, then fetch or create the property set,
        // put the value and attach the set to the summary.
        if (wb instanceof HSSFWorkbook) {
            DocumentSummaryInformation summary = getDocumentSummary((HSSFWorkbook) wb, true);

            if (summary != null) {
                CustomProperties cp = getCustomProperties((HSSFWorkbook) wb, true);
                cp.put(property, value);

                // Attaches the updated set to the summary again so it is part of what the workbook
                // writes.
                summary.setCustomProperties(cp);
            }
        } else {
            // Every workbook that is not HSSF is cast to XSSFWorkbook, so this helper must receive
            // only those two types.
            POIXMLProperties props = ((XSSFWorkbook) wb).getProperties();
            POIXMLProperties.CustomProperties customProperties = props.getCustomProperties();
            customProperties.addProperty(property, value);
        }
    }

    public static void removeNamedRanges(HSSFWorkbook wb, Predicate<Name> toRemove) {
        // Takes a snapshot of all names first, so removing names inside the loop does not shift
        // the indexes being iterated.
        List<Name> names = getNamesInWorkbook(wb);
        for (Name name : names) {
            // Names without a name string are skipped before the predicate sees them, so the
            // predicate may assume getNameName is set.
            if (name != null && name.getNameName() != null && toRemove.apply(name)) {
                removeNamedRange(wb, name);
            }
        }
    }

    public static void removeNamedRange(Workbook wb, Name name) {
        try {
            logger.info("Removing named range:" + name);
            // A name without a formula has no cells to clear; the name itself is still removed.
            String ref = name.getRefersToFormula();
            if (ref != null) {
                // Reference limits differ by format, such as the number of rows and columns
                // allowed, so the version is chosen from the workbook type.
                AreaReference area = new AreaReference(ref, (wb instanceof HSSFWorkbook) ? SpreadsheetVersion.EXCEL97
                        : SpreadsheetVersion.EXCEL2007);

                // Clears the cells covered by the name before the name is dropped.
                removeArea(wb, area);
            }
            wb.removeName(name.getNameName());
        } catch (Throwable th) {
            // Any failure, for example a formula that is not a plain area, is logged and ends the
            // removal; if it happens before removeName, the name stays in the workbook.
            logger.info("Failed to remove named range " + name);
        }
    }

    public static List<Cell> findCellsInArea(Workbook wb, AreaReference area) {
        // Expands the area into one reference per cell, so A1:B2 gives four references; the
        // ArrayList copy makes the list modifiable.
        List<CellReference> cellRefs = new ArrayList<>(Arrays.asList(area.getAllReferencedCells()));
        if (logger.isDebugEnabled()) {
            logger.debug("Found cells in area:" + area + ", cell-refs: " + cellRefs);
        }

        // No default sheet is given, so references without a sheet name fall back to the sheet at
        // index 1 in findCellsReferenced.
        return findCellsReferenced(wb, null, cellRefs);
    }

    public static List<Cell> findCellsReferenced(Workbook wb, Sheet defaultSheet, CellReference... cellRefs) {
        // Varargs convenience over the list form below.
        return findCellsReferenced(wb, defaultSheet, Arrays.asList(cellRefs));
    }

    public static List<Cell> findCellsReferenced(Workbook wb, Sheet defaultSheet, List<CellReference> cellRefs) {
        List<Cell> result = new ArrayList<>();

        for (CellReference cellRef : cellRefs) {
            // A sheet name in the reference overrides the default sheet.
            Sheet refSheet = defaultSheet;
            if (cellRef.getSheetName() != null) {
                refSheet = wb.getSheet(cellRef.getSheetName());
            }
            // A sheet that stays unresolved, either unnamed with no default or named but absent
            // from the workbook, falls back to the sheet at index 1, so the workbook needs at
            // least two sheets in that case.
            if (refSheet == null) {
                refSheet = wb.getSheetAt(1);
            }

            Row refRow = refSheet.getRow(cellRef.getRow());
            // A row that exists without a cell at this column gives null, which is added to the
            // result as is; removeArea skips such entries.
            Cell cell = refRow.getCell(cellRef.getCol());

            result.add(cell);
        }

        return result;
    }

    public static void removeArea(Workbook wb, AreaReference area) {
        logger.info("Removing area:" + area);
        // Fetches every cell of the area, including null entries for cells never created.
        List<Cell> cells = findCellsInArea(wb, area);

        // remove the cells in reverse order
        cells = Lists.reverse(cells);

        if (logger.isDebugEnabled()) {
            logger.debug("Removing cells: " + cells);
        }

        // A LinkedHashSet records each touched row once, in the order first seen, so each row is
        // checked for emptiness only once afterwards.
        Set<Row> rows = new LinkedHashSet<>();
        for (Cell cell : cells) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing cell: " + cell);
            }
            if (cell != null) {
                Row cellRow = cell.getRow();
                rows.add(cellRow);

                // The note is removed before the cell so it does not stay on the sheet after the
                // cell is gone.
                cell.removeCellComment();
                cellRow.removeCell(cell);
            }
        }

        //now remove all empty rows:
        removeEmptyRows(rows);
    }

    public static void removeEmptyRows(Collection<Row> rows) {
        // A row is removed only if every cell left in it is empty by isEmptyCell; rows still
        // holding values stay.
        for (Row row : rows) {
            if (isEmptyRow(row)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing empty row " + row);
                }
                // Removes through the row's own sheet, so rows from different sheets may be mixed
                // in the collection.
                row.getSheet().removeRow(row);
            }
        }
    }

    public static void removeRowAndShift(HSSFSheet sheet, int rowIndex) {
        // Shifting the rows below up by one overwrites the target row; with last row 5 and
        // rowIndex 2, rows 3 to 5 move to 2 to 4.
        int lastRowNum = sheet.getLastRowNum();
        if (rowIndex >= 0 && rowIndex < lastRowNum)
            sheet.shiftRows(rowIndex + 1, lastRowNum, -1);
        // The last row has nothing below it to shift over it, so it is deleted instead; indexes
        // below zero or beyond the last row change nothing.
        if (rowIndex == lastRowNum) {
            HSSFRow removingRow = sheet.getRow(rowIndex);
            if (removingRow != null)
                sheet.removeRow(removingRow);
        }
    }

    public static void removeRowAndShift(HSSFRow row) {
        // Convenience overload that takes the sheet and the index from the row.
        removeRowAndShift(row.getSheet(), row.getRowNum());
    }

    public static boolean isEmptyRow(Row row) {
        // A row with no cells at all counts as empty.
        Iterator<Cell> cells = row.cellIterator();
        while (cells.hasNext()) {
            Cell cell = cells.next();
            if (!isEmptyCell(cell)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEmptyCell(Cell cell) {
        // A missing cell counts as empty, so callers may pass the result of getCell directly.
        if (cell == null) {
            return true;
        }

        // Only BLANK counts as empty; a STRING cell holding an empty string, a number or a formula
        // makes the cell non-empty.
        if (cell.getCellTypeEnum() != CellType.BLANK) {
            return false;
        }

        return true;
    }

    public static List<Name> getNamesInWorkbook(Workbook wb) {
        List<Name> names = new ArrayList<>();

        // Collects names by index into a new list, so callers may remove names from the workbook
        // while iterating the result.
        int num = wb.getNumberOfNames();
        for (int i = 0; i < num; i++) {
            Name name = wb.getNameAt(i);
            names.add(name);
        }

        return names;
    }

    public static List<String> getNamedRangesOfCell(Cell cell) {
        List<String> ranges = new ArrayList<>();

        // Names are workbook-wide, so every name in the workbook is tested against this cell.
        Workbook wb = cell.getRow().getSheet().getWorkbook();
        List<Name> names = getNamesInWorkbook(wb);
        for (Name name : names) {
            try {
                // A name whose formula cannot be parsed as areas throws; it is logged and skipped
                // so the other names are still checked.
                boolean inside = isInNamedRange(name, cell);
                if (inside) {
                    ranges.add(name.getNameName());
                }
            } catch (Throwable th) {
                logger.warn("Can not determine if in named range <" + name + ">, cell:" + cell, th);
            }
        }

        return ranges;
    }

    private static boolean isInNamedRange(Name name, Cell cell) {
        // Builds an absolute, sheet-qualified reference; it equals only references with the same
        // sheet, row, column and absolute flags, which is the form setNamedRange writes.
        CellReference targetRef = new CellReference(cell.getSheet().getSheetName(), cell.getRowIndex(), cell.getColumnIndex(), true, true);

        // Splits a formula of comma-separated areas into its parts; each area is expanded cell by
        // cell, so the cost grows with the size of the named areas.
        AreaReference[] arefs = AreaReference.generateContiguous(name.getRefersToFormula());
        for (AreaReference aref : arefs) {
            CellReference[] allReferencedCells = aref.getAllReferencedCells();
            for (CellReference cref : allReferencedCells) {
                if (targetRef.equals(cref)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One column segment, rows startRow to endRow inclusive in column col, used to define a named
     * range over a single column.
     */
    static public class ColumnRange {
        Sheet sheet;
        int startRow;
        int endRow;
        int col;

        public ColumnRange(int startRow, int endRow, int col) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.col = col;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }

        /**
         * Equality and the hash are both computed by reflection over all fields, transient ones
         * included by the true flag, so they stay consistent; changing startRow, as
         * createNamedRangeForColumn may, changes both.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ColumnRange)) {
                return false;
            }
            ColumnRange other = (ColumnRange) obj;
            return EqualsBuilder.reflectionEquals(this, other, true);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this, true);
        }

    }

    public static Name createNamedRangeForColumn(Sheet sheet, String rangeName, ColumnRange range) {
        // The name passes through safeName, so rangeName Due Date becomes the workbook name
        // DueDate.
        Name name = findOrCreateNamedRange(sheet.getWorkbook(), rangeName);

        // A negative start row, such as a header row computed above row zero, is clamped to the
        // first row; this changes the caller's ColumnRange object.
        if (range.startRow < 0) {
            range.startRow = 0;
        }

        // Both corners are absolute, so for column 2 and rows 1 to 10 the area formats as
        // $C$2:$C$11 and does not move when copied.
        AreaReference area = new AreaReference(new CellReference(range.startRow, range.col, true, true), new CellReference(range.endRow, range.col, true,
                true));

        setNamedRange(sheet, name, area);

        return name;
    }

    /**
     * Sets the area of the named range
     */
    public static void setNamedRange(Sheet sheet, Name name, AreaReference area) {
        // The sheet name is quoted so names with spaces or punctuation still parse; sheet Data and
        // area $C$2:$C$11 give 'Data'!$C$2:$C$11.
        String ref = String.format("'%s'!%s", sheet.getSheetName(), area.formatAsString());
        logger.info("Setting named range " + name + " to " + ref);
        name.setRefersToFormula(ref);
    }

    public static Name findOrCreateNamedRange(Workbook wb, String columnHeader) {
        // Lookup and creation use the normalised name, so two headers that normalise to the same
        // text share one named range, which is then redefined.
        String safeName = safeName(columnHeader);
        Name name = wb.getName(safeName);
        if (name != null) {
            logger.info("Redefining named range " + safeName);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating new named range" + safeName);
            }

            // createName adds a name without a formula to the workbook; the caller must set one,
            // as setNamedRange does.
            name = wb.createName();
            name.setNameName(safeName);
        }
        return name;
    }

    public static boolean isSafeName(String name) {
        // True only when normalisation removes nothing: Status is safe, Due Date is not.
        String safe = safeName(name);
        return safe.equals(name);
    }

    public static String safeName(String name) {
        StringBuffer safe = new StringBuffer();
        // Keeps only characters Java allows inside identifiers, such as letters, digits,
        // underscore and dollar sign; spaces, dots and brackets are dropped, so Due Date (est.)
        // becomes DueDateest, and input with no such characters yields an empty string.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                safe.append(c);
            }
        }
        name.replaceAll("\\s", "_");
        return safe.toString();
    }


    /**
     * Fluent description of a cell note; width and height give the size of the note box in columns
     * and rows, one column by three rows unless set.
     */
    public static class CellComment {
        private String text;
        private String author;
        private int width = 1;
        private int height = 3;

        public String getText() {
            return text;
        }

        public CellComment setText(String text) {
            this.text = text;
            return this;
        }

        public String getAuthor() {
            return author;
        }

        public CellComment setAuthor(String author) {
            this.author = author;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public CellComment setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public CellComment setHeight(int height) {
            this.height = height;
            return this;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    public static Comment addCommentToCell(Cell target, CellComment cellComment) {
        // Anchors the note at the cell's own row.
        return addCommentToCell(target, target.getRowIndex(), cellComment);
    }

    public static CreationHelper getCreationHelper(Cell cell) {
        // The creation helper belongs to the cell's workbook, so the objects it makes match that
        // workbook's format, HSSF or XSSF.
        Sheet sheet = cell.getSheet();
        Workbook wb = sheet.getWorkbook();
        return wb.getCreationHelper();
    }

    public static Comment addCommentToCell(Cell cell, int row, CellComment cellComment) {
        // A null or blank text creates nothing and returns null, so callers need not check the
        // text first.
        if (cellComment == null || StringUtils.isBlank(cellComment.getText())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Omitting empty comment in " + cell);
            }
            return null;
        }

        Sheet sheet = cell.getSheet();
        CreationHelper factory = getCreationHelper(cell);

        Drawing drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();
        // The box spans width columns from the cell's column and height rows from row; for cell C5
        // (column 2, row 4) with the defaults the anchor covers columns 2 to 3 and rows 4 to 7.
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + cellComment.getWidth());
        anchor.setRow1(row);
        anchor.setRow2(row + cellComment.getHeight());
        // MOVE_AND_RESIZE keeps the box attached to its cells when rows or columns are inserted or
        // resized.
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);

        Comment comment = drawing.createCellComment(anchor);
        RichTextString richText = factory.createRichTextString(cellComment.getText());
        comment.setString(richText);

        // The author is set only when one is given.
        if (cellComment.getAuthor() != null) {
            comment.setAuthor(cellComment.getAuthor());
        }
        // Links the note to the cell so getCellComment returns it.
        cell.setCellComment(comment);

        return comment;
    }

    /**
     * Deprecated. Use createHyperlinkToAnotherCell
     */
    @Deprecated
    public static void createHiperlinkToAnotherCell(Cell cell, Cell targetCell) {
        // Kept for older callers; delegates unchanged.
        createHyperlinkToAnotherCell(cell, targetCell);
    }

    public static void createHyperlinkToAnotherCell(Cell cell, Cell targetCell) {
        // Builds an internal link whose address is the quoted target sheet name followed by the
        // cell, for example 'Details'!A1, so a click jumps within the workbook.
        Sheet targetSheet = targetCell.getSheet();
        HyperlinkType hyperlinkType = HyperlinkType.DOCUMENT;
        String ref = String.format("'%s'!%s", targetSheet.getSheetName(), new CellReference(targetCell).formatAsString());
        createHyperlink(cell, hyperlinkType, ref);
    }

    public static void createHyperlinkToUrl(Cell cell, String url) {
        // The URL is stored as given; no validation or encoding happens here.
        createHyperlink(cell, HyperlinkType.URL, url);
    }

    public static void createHyperlinkToReferable(Cell cell, ReferableDto referable) {
        if (referable != null) {
            // this is a relative part
            String cbUrl = Config.getCodeBeamerBaseUrl(true) + referable.getUrlLink();
            createHyperlinkToUrl(cell, cbUrl);
        }
    }

    public static void createHyperlink(Cell cell, HyperlinkType hyperlinkType, String address) {
        // Each call creates a new Hyperlink; the cell's style is then replaced by the hyperlink
        // style, so any earlier formatting of the cell is lost.
        Workbook wb = cell.getSheet().getWorkbook();
        CreationHelper createHelper = wb.getCreationHelper();
        Hyperlink link = createHelper.createHyperlink(hyperlinkType);
        link.setAddress(address);
        cell.setHyperlink(link);
        cell.setCellStyle(createHyperlinkStyle(wb));
    }

    /**
     * Deprecated. Use createHyperlinkStyle
     */
    @Deprecated
    public static CellStyle createHiperlinkStyle(Workbook wb) {
        // Kept for older callers; delegates unchanged.
        return createHyperlinkStyle(wb);
    }

    public static CellStyle createHyperlinkStyle(Workbook wb) {
        // The style comes from StyleRegistry for this workbook rather than being built here.
        return StyleRegistry.getInstance(wb).getHyperlinkStyle();
    }

    public static CellStyle createStyle(Workbook wb, Short color, Short backgroundColor) {
        // With neither colour there is nothing to style, and null is returned instead of a new
        // style.
        if (color == null && backgroundColor == null) {
            return null;
        }

        // A new style and a new font are added to the workbook on every call, so callers should
        // reuse the result across cells.
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();

        if (color != null) {
            // Colours are palette indexes, such as those resolveColorByName returns.
            font.setColor(color);
        }
        if (backgroundColor != null) {
            style.setFillBackgroundColor(backgroundColor);
        }

        style.setFont(font);

        return style;
    }

    public static CellStyle createErrorStyle(Workbook wb) {
        // The error style comes from StyleRegistry for this workbook.
        return StyleRegistry.getInstance(wb).getErrorStyle();
    }

    public static Short resolveColorByName(String colorName) {
        if (colorName == null) {
            return null;
        }

        // Upper-cased and trimmed to match the IndexedColors constant names, so " dark_blue "
        // resolves to DARK_BLUE.
        colorName = colorName.toUpperCase().trim();

        // Enum valueOf throws IllegalArgumentException for an unknown name, so such names reach
        // the caller as that exception.
        IndexedColors color = IndexedColors.valueOf(colorName);
        if (color != null) {
            return color.getIndex();
        }

        return null;
    }

    /**
     * row number starts from zero
     */
    public static Cell getOrCreateCell(Sheet sheet, int row, int col) {
        // Reuses the row and the cell when present and creates them otherwise, so calling this
        // twice returns the same cell.
        Row r = getOrCreateRow(sheet, row);
        return getOrCreateCell(r, col);
    }

    public static Row getOrCreateRow(Sheet sheet, int rowNum) {
        // CellUtil returns the existing row at this index or creates it.
        return CellUtil.getRow(rowNum, sheet);
    }

    public static Cell getOrCreateCell(Row row, int columnIndex) {
        return CellUtil.getCell(row, columnIndex);
    }

    public static int addMergedRegionUnsafe(Sheet sheet, CellRangeAddress cellRangeAddress) {
        // On XSSF sheets the unsafe variant adds the region without checking for overlap with
        // existing merged regions; other sheets use the checked addMergedRegion and log a warning.
        // Both return the index of the new region.
        if (sheet instanceof XSSFSheet) {
            return ((XSSFSheet) sheet).addMergedRegionUnsafe(cellRangeAddress);
        } else {
            logger.warn("Use XSSFSheet instead of " + sheet.getClass());

            return sheet.addMergedRegion(cellRangeAddress);
        }
    }

    public static DataValidation addDropDownList(Sheet sheet, CellRangeAddressList addressList, String[] values, boolean forced, boolean required) {
        // No values means no drop-down: nothing is added and null is returned.
        if (values == null || values.length == 0) {
            return null;
        }

        DataValidationHelper dvHelper = createDataValidationHelper(sheet);
        DataValidationConstraint dvConstraint = null;
        // Short lists are embedded in the validation itself; longer ones are written to a hidden
        // sheet and referenced by formula.
        boolean canCreateExplicitListConstraint = canCreateExplicitListConstraint(values);

        if (canCreateExplicitListConstraint) {
            dvConstraint = dvHelper.createExplicitListConstraint(values);
        } else {
            dvConstraint = createExplicitListConstraintOnHiddenSheet(sheet, values);
        }

        // forced decides whether invalid entries raise an error box, required whether empty cells
        // fail validation.
        DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
        return addDataValidation(sheet, forced, required, validation);
    }

    // an explicit list is used only for at most 10 values with at most 200 characters in total
    private static boolean canCreateExplicitListConstraint(String[] values) {
        // Eleven or more values always go to the hidden sheet.
        if (values.length > 10) {
            return false;
        }

        int numChars = 0;
        for (String val : values) {
            // Each value costs its length plus one for the separator between list items; ten
            // values of 19 characters total 200 and fit, ten of 20 total 210 and do not.
            numChars += val.length() + 1;

            if (numChars > 200) {
                return false;
            }
        }

        return true;
    }

    private static DataValidationConstraint createExplicitListConstraintOnHiddenSheet(Sheet sheet, String[] values) {
        DataValidationHelper dvHelper = createDataValidationHelper(sheet);

        // All long lists share one sheet named ChoiceValues, one list per column, and the sheet is
        // hidden on each call.
        Sheet hidden = getOrCreateSheet("ChoiceValues", sheet.getWorkbook());
        setSheetHidden(hidden, true);

        // Row 0 holds the first value of every stored list, so its first empty cell marks a free
        // column.
        Row firstRow = getOrCreateRow(hidden, 0);

        //get first empty cell in row 0
        Cell cell = findFirstEmptyCell(firstRow);

        //put 'values' below each other into that column
        for (String value : values) {
            // Blank values are skipped, so they neither take a row nor appear in the drop-down.
            if (!StringUtils.isBlank(value)) {
                setCellValueAsString(cell, value);
                // After the loop the cell sits one row below the last value written.
                cell = relative(cell, 1, 0);
            }
        }

        //store the reference address of added dv-list in hidden sheet:
        String colName = convertNumToColString(cell.getColumnIndex());
        // Because the cell is one below the last value, its zero-based row index equals the
        // one-based row of that value; three values in column B give ChoiceValues!$B$1:$B$3.
        String ref = hidden.getSheetName() + "!$" + colName + "$1:$" + colName + "$" + cell.getRowIndex();

        return dvHelper.createFormulaListConstraint(ref);
    }

    public static Cell findFirstEmptyCell(Row row) {
        // Starts at column 0 and creates cells as it goes; a created cell is blank, so the loop
        // stops at the first missing or BLANK cell.
        int col = 0;
        Cell cell = null;
        do {
            cell = getOrCreateCell(row, col);
            col++;
        } while (!isEmptyCell(cell));
        return cell;
    }

    private static DataValidationHelper createDataValidationHelper(Sheet sheet) {
        return sheet.getDataValidationHelper();
    }

    public static DataValidation markRangeAsReadOnly(Sheet sheet, CellRangeAddressList addressList, String reason) {
        // The system property switch turns off all read-only marking.
        if (KEEP_CELLS_WRITEABLE) {
            return null;
        }

        DataValidationHelper dvHelper = createDataValidationHelper(sheet);
        // The custom formula FALSE rejects every entry, and with the error box forced on, Excel
        // refuses typed edits of these cells and shows the reason.
        DataValidationConstraint dvConstraint = dvHelper.createCustomConstraint("FALSE");
        DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
        // The box title is Read-only and its message is the given reason.
        validation.createErrorBox("Read-only", reason);

        return addDataValidation(sheet, true, true, validation);
    }

    public static DataValidation markCellAsReadOnly(Cell cell, String reason) {
        if (KEEP_CELLS_WRITEABLE) {
            return null;
        }

        Sheet sheet = cell.getSheet();

        // A one-cell range uses the cell's own row and column as both corners.
        CellRangeAddressList range = createOneCellAddressList(cell);
        return markRangeAsReadOnly(sheet, range, reason);
    }

    public static CellRangeAddressList createOneCellAddressList(Cell cell) {
        CellRangeAddressList range = new CellRangeAddressList();
        range.addCellRangeAddress(cell.getRowIndex(), cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex());
        return range;
    }

    public static void walkCellRangeAddress(Sheet sheet, CellRangeAddressList addressList, CellHandler cellHandler) {
        // A null list walks nothing.
        if (addressList == null) {
            return;
        }
        for (CellRangeAddress range : addressList.getCellRangeAddresses()) {
            CellWalk cw = new CellWalk(sheet, range);
            // Empty and missing cells are visited too, so the handler sees every position of each
            // range.
            cw.setTraverseEmptyCells(true);

            // now walk it and call the Handler
            cw.traverse(cellHandler);
        }
    }

    private static DataValidation addDataValidation(Sheet sheet, boolean forced, boolean required, DataValidation validation) {
        //if true: show explanation-box if value is not allowed by validation-setting
        validation.setShowErrorBox(forced);

        //allows the user to enter empty cells
        validation.setEmptyCellAllowed(!required);

        // The validation is registered on the sheet and also returned to the caller.
        sheet.addValidationData(validation);
        return validation;
    }

    public static DataValidation addNumericConstraint(Sheet sheet, CellRangeAddressList addressList, boolean integer, boolean forced, boolean required) {
        DataValidationHelper dvHelper = createDataValidationHelper(sheet);
        DataValidationConstraint dvConstraint;
        // Both kinds accept values between Integer.MIN_VALUE and Integer.MAX_VALUE; INTEGER also
        // rejects fractions, so 3.5 passes the decimal check but not the integer one, and
        // 3000000000 fails both.
        if (integer) {
            dvConstraint = dvHelper.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
                    DataValidationConstraint.OperatorType.BETWEEN, String.valueOf(Integer.MIN_VALUE),
                    String.valueOf(Integer.MAX_VALUE));
        } else { // decimal
            dvConstraint = dvHelper.createNumericConstraint(DataValidationConstraint.ValidationType.DECIMAL,
                    DataValidationConstraint.OperatorType.BETWEEN, String.valueOf(Integer.MIN_VALUE),
                    String.valueOf(Integer.MAX_VALUE));
        }

        DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
        return addDataValidation(sheet, forced, required, validation);
    }

    public static List<Cell> scanWorkbook(Workbook workBook, Predicate<Sheet> sheetPredicate, Predicate<Cell> cellPredicate) {
        List<Cell> cells = new ArrayList<>();

        // Sheets are scanned in index order, rows in iteration order, cells left to right, and the
        // matches concatenated; a null predicate matches everything.
        int sheetNo = workBook.getNumberOfSheets();
        for (int i = 0; i < sheetNo; i++) {
            Sheet sheet = workBook.getSheetAt(i);
            if (sheetPredicate == null || sheetPredicate.apply(sheet)) {
                cells.addAll(scanSheet(sheet, cellPredicate));
            }
        }

        return cells;
    }

    public static List<Cell> scanSheet(Sheet sheet, Predicate<Cell> cellPredicate) {
        List<Cell> cells = new ArrayList<>();
        // Iterating a sheet yields only rows that exist, so gaps in the sheet add nothing.
        for (Row row : sheet) {
            cells.addAll(scanRow(row, cellPredicate));
        }

        return cells;
    }

    private static List<Cell> scanRow(Row row, Predicate<Cell> cellPredicate) {
        List<Cell> cells = new ArrayList<>();

        // Null rows and cells are skipped before the predicate is applied, so predicates never
        // receive null.
        if (row != null) {
            for (Cell cell : row) {
                if (cell != null) {
                    if (cellPredicate == null || cellPredicate.apply(cell)) {
                        cells.add(cell);
                    }
                }
            }
        }

        return cells;
    }

    public static HSSFRow copyRowToNewRow(HSSFSheet worksheet, int sourceRowNum, int destinationRowNum) {
        // Get the source / new row
        HSSFRow newRow = worksheet.getRow(destinationRowNum);
        // Without a source row nothing is copied and null is returned.
        HSSFRow sourceRow = worksheet.getRow(sourceRowNum);
        if (sourceRow == null) {
            logger.warn("Source row is not found!, sheet=" + worksheet + ", sourceRowNum:" + sourceRowNum);
            return null;
        }

        // If the row exist in destination, push down all rows by 1 else create a new row
        if (newRow != null) {
            // An occupied destination makes room by moving it and every later row down one, so
            // existing rows are not overwritten.
            worksheet.shiftRows(destinationRowNum, worksheet.getLastRowNum(), 1);
        } else {
            // An unused destination index just gets a new row.
            newRow = worksheet.createRow(destinationRowNum);
        }

        // Loop through source columns to add to new row
        return copyRowTo(sourceRow, newRow);
    }

    public static HSSFRow copyRowTo(HSSFRow sourceRow, HSSFRow targetRow) {
        // Loop through source columns to add to new row
        for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
            // Grab a copy of the old/new cell
            HSSFCell oldCell = sourceRow.getCell(i);
            // A target cell is created at every index below the source's last cell number, even
            // where the source has none; such target cells stay blank.
            HSSFCell newCell = targetRow.createCell(i);

            // If the old cell is null jump to next cell
            if (oldCell == null) {
                newCell = null;
                continue;
            }

            // Copies style, note, hyperlink, type and value of each present cell.
            copyCell(oldCell, newCell);
        }

        // If there are are any merged regions in the source row, copy to new row
        HSSFSheet sourceWorksheet = sourceRow.getSheet();
        HSSFSheet targetWorksheet = targetRow.getSheet();
        // Regions whose top row is the source row are recreated at the target row with the same
        // columns and height; a region over rows 4 to 5 and columns 1 to 3, copied to row 10,
        // covers rows 10 to 11 and columns 1 to 3.
        for (int i = 0; i < sourceWorksheet.getNumMergedRegions(); i++) {
            CellRangeAddress cellRangeAddress = sourceWorksheet.getMergedRegion(i);
            if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
                CellRangeAddress newCellRangeAddress = new CellRangeAddress(targetRow.getRowNum(), targetRow.getRowNum()
                        + (cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow()), cellRangeAddress.getFirstColumn(),
                        cellRangeAddress.getLastColumn());
                // The unsafe add skips the overlap check on XSSF; HSSF sheets use the checked add.
                addMergedRegionUnsafe(targetWorksheet, newCellRangeAddress);
            }
        }

        return targetRow;
    }

    public static HSSFCell copyCell(HSSFCell oldCell, HSSFCell targetCell) {
        // HSSF checks that a style belongs to the cell's workbook, so source and target cells must
        // be in the same workbook.
        targetCell.setCellStyle(oldCell.getCellStyle());

        // If there is a cell comment, copy
        try {
            // Reading a note can fail; the failure is logged at debug level and the rest of the
            // copy goes on.
            if (oldCell.getCellComment() != null) {
                targetCell.setCellComment(oldCell.getCellComment());
            }
        } catch (Throwable th) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can not get cell comment", th);
            }
        }

        // If there is a cell hyperlink, copy
        if (oldCell.getHyperlink() != null) {
            // The source's hyperlink is set on the target; the target gets no link when the source
            // has none.
            targetCell.setHyperlink(oldCell.getHyperlink());
        }

        // Set the cell data type
        targetCell.setCellType(oldCell.getCellTypeEnum());

        // Set the cell data value
        switch (oldCell.getCellTypeEnum()) {
        // A blank source reads as an empty string, which is written to the target.
        case BLANK:
            targetCell.setCellValue(oldCell.getStringCellValue());
            break;
        case BOOLEAN:
            targetCell.setCellValue(oldCell.getBooleanCellValue());
            break;
        case ERROR:
            // Error codes are read as bytes and converted back to a FormulaError for the setter.
            targetCell.setCellErrorValue(FormulaError.forInt(oldCell.getErrorCellValue()));
            break;
        case FORMULA:
            // The formula text is copied unchanged; relative references in it are not adjusted to
            // the new row.
            targetCell.setCellFormula(oldCell.getCellFormula());
            break;
        case NUMERIC:
            targetCell.setCellValue(oldCell.getNumericCellValue());
            break;
        case STRING:
            // Rich text is copied so per-character formatting survives.
            targetCell.setCellValue(oldCell.getRichStringCellValue());
            break;
        // Any other type leaves the target with the type set above and no value.
        default:
            break;
        }
        return targetCell;
    }

    public static CellStyle createDefaultDateStyle(Workbook wb) {
        // The default date style comes from StyleRegistry for this workbook.
        return StyleRegistry.getInstance(wb).getDefaultDateStyle();
    }

    public static CellStyle createStyleWithFormat(Workbook wb, String dataFormat) {
        // A null format gives no style rather than a default one.
        if (dataFormat == null) {
            return null;
        }

        // A new style is added to the workbook on every call.
        CellStyle style = wb.createCellStyle();
        setupStyleWithDataFormat(wb, style, dataFormat);

        return style;
    }

    public static void setupStyleWithDataFormat(Workbook wb, CellStyle style, String dataFormat) {
        CreationHelper createHelper = wb.getCreationHelper();
        // getFormat returns the index of the format string, such as yyyy-mm-dd, registering it
        // first when the workbook lacks it.
        short format = createHelper.createDataFormat().getFormat(dataFormat);
        style.setDataFormat(format);
    }

    /**
     * Stores a Calendar or Date value as a date in the cell.
     *
     * @param cell the cell to set
     * @param value the value to store
     * @return the stored date or null if the value is not a date
     */
    public static Date setDate(Cell cell, Object value) {
        // A null value stores nothing.
        if (value == null) {
            return null;
        }

        Calendar cal = null;
        // A FancyDate that reports isNull is treated as missing; any other FancyDate is stored
        // only if it is also a Date or a Calendar.
        if (value instanceof FancyDate) {
            FancyDate date = (FancyDate) value;
            if (date.isNull()) {
                return null;
            }
        }

        Date date = null;

        // A Calendar is stored as its instant; any other type leaves date null, and the cell is
        // not touched.
        if (value instanceof Calendar) {
            cal = (Calendar) value;
            date = cal.getTime();
        } else if (value instanceof Date) {
            date = (Date) value;
        }

        if (date != null) {
            // The old value is cleared before the type changes to numeric, because Excel stores
            // dates as numbers.
            cell.setCellValue((String) null);
            cell.setCellType(CellType.NUMERIC);

            //reset style
            cell.setCellStyle(createDefaultDateStyle(cell.getSheet().getWorkbook()));

            // Written after the style so the number shows in the default date format.
            cell.setCellValue(date);
        }

        // A non-null result tells storeAsDate that the value was handled.
        return date;
    }

    /**
     * Returns the spreadsheet version (EXCEL97(HSSF) or EXCEL2007(XSSF)) of the workbook containing
     * the given cell.
     */
    public static SpreadsheetVersion getSpreadsheetVersion(Cell cell) {
        return _getSpreadsheetVersion(cell);
    }

    public static SpreadsheetVersion getSpreadsheetVersion(Workbook wb) {
        return _getSpreadsheetVersion(wb);
    }

    private static SpreadsheetVersion _getSpreadsheetVersion(Object cellOrWorkbook) {
        try {
            // Chooses by runtime class name: any class whose name contains hssf, such as HSSFCell
            // or HSSFWorkbook, counts as EXCEL97; everything else, including a null argument whose
            // failure is logged, counts as EXCEL2007.
            String name = cellOrWorkbook.getClass().getName().toLowerCase();

            if (name.contains("hssf")) {
                return SpreadsheetVersion.EXCEL97;
            }
        } catch (Throwable th) {
            logger.warn("Can not determine SpreadsheetVersion", th);
        }

        return SpreadsheetVersion.EXCEL2007;
    }

    /**
     * Sets a cell to string value.
     * @param target the cell to set
     * @param value the value to set
     */
    public static void setCellValueAsString(Cell target, String value) {
        // Blank, empty or null text leaves a blank cell rather than a string.
        if (StringUtils.isBlank(value)) {
            target.setCellType(CellType.BLANK);
            target.setCellValue("");
        } else {
            target.setCellType(CellType.STRING);

            //check for maximal allowed textlength in spreadsheet version of the workbook where target is located
            int maxLength = getSpreadsheetVersion(target).getMaxTextLength() - 200;
            if (value.length() > maxLength) {
                value = StringUtils.abbreviate(value, maxLength);
                // Marking makes the cell read-only and applies the truncated style; the shortened
                // text is still written below.
                markCellAsTruncated(target);
            }

            RichTextString richText = createRichTextString(target, value);
            target.setCellValue(richText);

            // Text containing line breaks gets the multiline style so the breaks show.
            if (value.contains("\n")) {
                target.setCellStyle(StyleRegistry.getInstance(target).getMultilineCellStyle());
            }
        }
    }

    public static RichTextString createRichTextString(Cell target, String value) {
        // Uses the creation helper of the cell's own workbook so the rich text matches its format.
        CreationHelper helper = getCreationHelper(target);
        return helper.createRichTextString(value);
    }

    public static void markCellAsTruncated(Cell target) {
        // Adds a read-only validation with the truncation message, unless KEEP_CELLS_WRITEABLE is
        // set, and then applies the truncated style that isTruncatedCell looks for.
        markCellAsReadOnly(target, TRUNCATED_TEXT);

        target.setCellStyle(createTruncatedStyle(target.getSheet().getWorkbook()));
    }

    /**
     * Font colour that, together with strikeout, identifies a truncated cell in isTruncatedCell.
     */
    final static IndexedColors TRUNCATED_STYLE_COLOR = IndexedColors.ORANGE;

    public static CellStyle createTruncatedStyle(Workbook wb) {
        // The truncated style comes from StyleRegistry for this workbook.
        return StyleRegistry.getInstance(wb).getTruncatedCellStyle();
    }

    public static boolean isTruncatedCell(Cell target) {
        // No cell or no style means not truncated.
        if (target == null) {
            return false;
        }

        CellStyle style = target.getCellStyle();
        if (style == null) {
            return false;
        }

        Workbook workbook = target.getSheet().getWorkbook();
        // Looks up the style's font in the workbook and requires both strikeout and the ORANGE
        // palette index; either alone does not count.
        Font font = workbook.getFontAt(style.getFontIndex());
        return font.getStrikeout() && font.getColor() == TRUNCATED_STYLE_COLOR.getIndex();
    }

    private static boolean storeAsDate(Cell target, Object value) {
        // Any exception while storing a date is logged and reported as not a date, so setValue
        // falls back to number or string.
        try {
            return setDate(target, value) != null;
        } catch (Throwable th) {
            logger.debug("Can not store " + value + " as date", th);
            return false;
        }
    }

    public static Cell setValue(Cell target, Object value) {
        // No field is passed, so only real Number values become numeric.
        return setValue(target, value, null);
    }

    /**
     * Sets the given value as a value of the cell: as a date, a number or a string.
     *
     * @param target target of the cell
     * @param value value to set
     * @param field the field of the value, if any
     */
    public static Cell setValue(Cell target, Object value, TrackerLayoutLabelDto field) {
        // A null value clears the cell to blank.
        if (value == null) {
            target.setCellType(CellType.BLANK);
            target.setCellValue("");
        } else if (!storeAsDate(target, value)) {
            if (value instanceof Number) {
                target.setCellValue((String) null); // clear the previous value before changing the type
                target.setCellType(CellType.NUMERIC);
                target.setCellValue(((Number) value).doubleValue());
            } else if (field!=null && (field.getInputType() == 2 || field.getInputType() == 1)) {
                target.setCellValue((String) null); // clear the previous value before changing the type
                target.setCellType(CellType.NUMERIC);
                target.setCellValue(NumberUtils.toDouble(value.toString()));
            } else {
                // Everything else is stored as the text of String.valueOf, subject to the length
                // limit and the multiline style.
                setCellValueAsString(target, String.valueOf(value));
            }
        }

        return target;
    }

    public static String getCellCommentText(Cell cell) {
        try {
            // A missing cell, note or note text returns null; any failure reading the note is
            // logged and also returns null.
            if (cell == null || cell.getCellComment() == null || cell.getCellComment().getString() == null) {
                return null;
            }
            return cell.getCellComment().getString().getString();
        } catch (Throwable th) {
            logger.info("Can not get cell comment from " + cell, th);
            return null;
        }
    }

    /**
     * Autosizes the given columns.
     */
    public static void autoSizeColumns(Sheet sheet, int firstColumn, int numCols) {
        // Sizes columns firstColumn to firstColumn + numCols - 1 one by one; numCols of zero or
        // less sizes nothing.
        for (int i = 0; i < numCols; i++) {
            int column = firstColumn + i;
            autoSizeColumn(sheet, column);
        }
    }

    /**
     * Column widths in units of 1/256 of a character: 1280 is 5 characters, 25600 is 100.
     */
    private static final int MIN_COLUMN_WIDTH = 1280;
    private static final int MAX_COLUMN_WIDTH = 25600;

    /**
     * Autosizes a column by iterating a few cells only.
     *
     * @param sheet
     * @param column
     */
    public static void autoSizeColumn(Sheet sheet, int column) {
        try {
            // getColumnWidth returns characters, so multiplying by 256 gives POI width units; a
            // widest cell of 12.5 characters gives 3200, which is then clamped between the
            // constants above.
            double columnWidth = getColumnWidth(sheet, column) * 256;
            if (columnWidth < MIN_COLUMN_WIDTH) {
                columnWidth = MIN_COLUMN_WIDTH;
            }

            if (columnWidth > MAX_COLUMN_WIDTH) {
                columnWidth = MAX_COLUMN_WIDTH;
            }

            // An empty column gives -1 from getColumnWidth, which ends up clamped to the minimum
            // width.
            sheet.setColumnWidth(column, (int) columnWidth);
        } catch (Throwable th) {
            // Sizing failures are logged and leave the column width unchanged.
            logger.info("Auto sizing of column " + column + " in sheet " + sheet + " is failed", th);
        }
    }

    private static double getColumnWidth(Sheet sheet, int column) {
        // The counter is tested before its decrement, so the loop stops after at most 52 rows;
        // later rows do not affect the width.
        int numRowsScanned = 50;

        double width = -1.0f;
        DataFormatter formatter = new DataFormatter();

        for (Row row : sheet) {
            Cell cell = row.getCell(column);
            if (cell != null) {
                // Measures the formatted text width in characters, passing 5 as the default
                // character width; merged cells are ignored because the last argument is false.
                double cellWidth = SheetUtil.getCellWidth(cell, 5, formatter, false);

                // Date-formatted numeric cells are widened by 20 percent, so a 10-character date
                // counts as 12.
                if (cell.getCellTypeEnum() == CellType.NUMERIC) {
                    if (DateUtil.isCellDateFormatted(cell)) {
                        cellWidth *= 1.2; // makes some room for date
                    }
                }

                // The widest scanned cell wins; width starts at -1 so an empty column stays
                // negative.
                width = Math.max(width, cellWidth);
            }

            if (numRowsScanned-- < 0) {
                break;
            }
        }

        return width;
    }

    public static int createNamedRangesForColumns(Sheet sheet, int firstDataRow, int lastDataRow, int firstColumn, List<String> names, boolean withHeader) {
        // Each name gets a column of its own, left to right; with names Status and Owner, data
        // rows 1 to 10, first column 2 and withHeader, Status_data is $C$2:$C$11, Status is
        // $C$1:$C$11, Owner uses column D, and 4 is returned.
        for (String name : names) {
            createNamedRangeForColumn(sheet, name + "_data", new ColumnRange(firstDataRow, lastDataRow, firstColumn));
            // The header variant starts one row higher and exists only when there is a row above
            // the data.
            if (withHeader && firstDataRow > 0) {
                createNamedRangeForColumn(sheet, name, new ColumnRange(firstDataRow - 1, lastDataRow, firstColumn));
            }
            // step over to the next column
            ++firstColumn;
        }

        // Returns the column after the last one used, so a caller can carry on to the right.
        return firstColumn;
    }

    public static Cell startANewRowAtTheEndOfFirstSheet(Workbook workbook) {
        // Appends to the first sheet, creating one when the workbook has none.
        Sheet sheet = getOrCreateFirstSheet(workbook);
        return startANewRowAtTheEndOfSheet(sheet);
    }

    public static Sheet getOrCreateFirstSheet(Workbook workbook) {
        Sheet sheet = null;

        // getSheetAt would throw on an empty workbook, so the count is checked first.
        if (workbook.getNumberOfSheets() > 0) {
            sheet = workbook.getSheetAt(0);
        }

        if (sheet == null) {
            sheet = workbook.createSheet();
        }

        return sheet;
    }

    public static Cell startANewRowAtTheEndOfSheet(Sheet sheet) {
        // Starts directly after the existing rows, with no gap.
        return startANewRowAtTheEndOfSheet(sheet, 0, false);
    }

    /**
     *
     * @param sheet where to start
     * @param skipRow how many rows should be skipped before starting a new line
     * @param skipAtBeginning only used when the worksheet is empty: if 'skipRow'>0 && sheet.empty && skipAtBeginning, then the skip row will add to the beginning of the Sheet
     */
    public static Cell startANewRowAtTheEndOfSheet(Sheet sheet, int skipRow, boolean skipAtBeginning) {
        // The physical row count equals the next free index only when rows 0 to n-1 all exist.
        // With 3 rows and skipRow 2 the new row is 5; on an empty sheet skipRow 2 gives row 0, or
        // row 2 when skipAtBeginning is true.
        int nextRow = sheet.getPhysicalNumberOfRows();
        if (skipRow > 0 && (nextRow != 0 || skipAtBeginning)) {
            nextRow += skipRow;
        }

        // Returns column 0 of that row, creating it if needed.
        return getOrCreateCell(sheet, nextRow, 0);
    }

    public static Cell relative(Cell cell, int rowDelta, int colDelta) {
        // A zero offset returns the same cell without creating anything.
        if (rowDelta == 0 && colDelta == 0) {
            return cell;
        }

        int row = cell.getRowIndex() + rowDelta;
        int col = cell.getColumnIndex() + colDelta;

        // The target cell and its row are created when missing.
        return getOrCreateCell(cell.getSheet(), row, col);
    }

    public static Cell rightOf(Cell cell) {
        return relative(cell, 0, 1);
    }

    public static Cell nextRow(Cell cell) {
        // Moves to column 0 of the next row, not to the cell below.
        return getOrCreateCell(cell.getSheet(), cell.getRowIndex() + 1, 0);
    }

    public static String convertNumToColString(int column) {
        // Zero-based column to letters: 0 is A, 25 is Z, 26 is AA.
        return CellReference.convertNumToColString(column);
    }

    public static String getCellReferenceAsString(int row, int column) {
        // Relative reference without a sheet name: row 0, column 2 formats as C1.
        CellReference ref = new CellReference(row, column);
        return ref.formatAsString();
    }

    /**
     * Deprecated. Use createHyperlinkToAnotherNewSheet
     */
    @Deprecated
    public static Cell createHiperlinkToAnotherNewSheet(Cell cell, String sheetName) {
        // Kept for older callers; delegates unchanged.
        return createHyperlinkToAnotherNewSheet(cell, sheetName);
    }

    public static Cell createHyperlinkToAnotherNewSheet(Cell cell, String sheetName) {
        Workbook wb = cell.getSheet().getWorkbook();

        if (sheetName == null) {
            // Without a name, the sheet is named after the source cell's reference.
            sheetName = "Details of " + new CellReference(cell).formatAsString();
        }
        // createSheet fails when a sheet of that name already exists, so each call needs a name
        // not yet used in the workbook.
        Sheet targetSheet = wb.createSheet(sheetName);
        Cell targetCell = targetSheet.createRow(0).createCell(0);
        // The new sheet's A1 says Go Back and links back to the source cell, while the source cell
        // links to it, so the two form a round trip.
        targetCell.setCellValue("Go Back...");
        targetSheet.autoSizeColumn(0);

        createHyperlinkToAnotherCell(cell, targetCell);
        createHyperlinkToAnotherCell(targetCell, cell);

        return targetCell;
    }

    public static void setSheetHidden(Sheet sheet, boolean hidden) {
        Workbook wb = sheet.getWorkbook();
        // Hiding works by sheet index, looked up from the sheet itself.
        int sheetIndex = wb.getSheetIndex(sheet);
        wb.setSheetHidden(sheetIndex, hidden);
    }

    public static Sheet getOrCreateSheet(Cell cell, String sheetName) {
        Workbook workbook = cell.getSheet().getWorkbook();
        return getOrCreateSheet(sheetName, workbook);
    }

    public static Sheet getOrCreateSheet(String sheetName, Workbook workbook) {
        // Looks up by name first so repeated calls share one sheet.
        Sheet sheet = workbook.getSheet(sheetName);

        if (sheet == null) {
            sheet = workbook.createSheet(sheetName);
        }

        return sheet;
    }

    public static CellStyle setWrapText(CellStyle style, Workbook wb) {
        // Changes the given style in place: solid white fill, wrapping and a new black font, which
        // is added to the workbook on every call.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        style.setWrapText(true);

        Font font = wb.createFont();
        font.setColor(IndexedColors.BLACK.getIndex());
        style.setFont(font);

        return style;
    }

    public static Cell wrapText(Cell cell) {
        // Applies the multiline style from StyleRegistry, replacing the cell's current style.
        cell.setCellStyle(StyleRegistry.getInstance(cell).getMultilineCellStyle());
        return cell;
    }

    public static Cell setCellLocked(Cell cell, boolean locked) {
        // CellUtil switches the cell to an existing style that differs only in this property, or
        // creates one, so other cells sharing the old style keep it.
        return setCellStypeProperty(cell, "locked", locked);
    }

    public static boolean isCellLocked(Cell cell) {
        CellStyle st = cell.getCellStyle();
        // A missing style counts as unlocked; the locked flag only takes effect when the sheet is
        // protected.
        return st != null ? st.getLocked() : false;
    }

    public static Cell setCellStypeProperty(Cell cell, String propertyName, Object propertyValue) {
        // A cell detached from a sheet or workbook is returned unchanged.
        if (cell == null || cell.getSheet() == null || cell.getSheet().getWorkbook() == null) {
            return cell;
        }

        CellUtil.setCellStyleProperty(cell, propertyName, propertyValue);

        return cell;
    }

    public static Cell autoWrapLongCell(Cell cell) {
        if (cell == null) {
            return cell;
        }

        try {
            // Non-text cells make getStringCellValue throw; that is logged at debug level and the
            // cell is returned unchanged.
            String value = cell.getStringCellValue();
            if (value == null) {
                return cell;
            }

            // Only text longer than 100 characters is wrapped.
            if (value.length() > 100) {
                wrapText(cell);
            }
        } catch (Throwable th) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can not autowrap cell <" + cell + ">", th);
            }
        }

        return cell;
    }

    public static CellStyle createHeaderStyle(Workbook wb) {
        // The header style comes from StyleRegistry for this workbook.
        return StyleRegistry.getInstance(wb).getHeaderStyle();
    }

    /**
     * @return the cell value as string, but ignores the cell type and sets string temporarily
     */
    public static String getCellStringValueIgnoringType(Cell cell) {
        if (cell == null) {
            return null;
        }

        String value = null;

        // The original type is saved so the cell can be switched back after reading its text.
        CellType oldType = cell.getCellTypeEnum();
        try {
            if (cell.getCellTypeEnum() != CellType.STRING) {
                cell.setCellType(CellType.STRING);
            }

            value = cell.getStringCellValue();

            if (oldType != CellType.STRING) {
                // Restores the original type; if switching fails, the string value is read without
                // changing the type.
                cell.setCellType(oldType);
            }
        } catch (Throwable th) {
            logger.warn("Failed to change cell type temporarily from <" + oldType + ">", th);
            value = cell.getStringCellValue();
        }

        return value;
    }

    public static XSSFColor createColor(String cssColor) {
        // Blank or null input is logged and gives null.
        if (StringUtils.isBlank(cssColor)) {
            logger.warn("Can not create Color for <" + cssColor + ">");
            return null;
        }

        // Color.decode accepts numeric forms such as #FF8800 or 0xFF8800 and throws
        // NumberFormatException for names like red.
        Color c = Color.decode(cssColor);
        return new XSSFColor(c);
    }

    public static Color createLighterOrDarkerColor(Color c, float delta) {
        // Converts to hue, saturation and brightness and multiplies only the brightness by delta,
        // so 0.5 halves it and keeps hue and saturation.
        float[] hsbVals = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        Color changed = Color.getHSBColor(hsbVals[0], hsbVals[1], delta * hsbVals[2]);
        return changed;
    }

    public static Font setColor(Font font, String cssColor) {
        // The font must be an XSSFFont, or the cast fails; a blank or null colour leaves the font
        // unchanged.
        XSSFColor color = createColor(cssColor);
        if (color != null) {
            ((XSSFFont) font).setColor(color);
        }

        return font;
    }

    public static String colorToRGBHexString(org.apache.poi.ss.usermodel.Color color) {
        try {
            // Delegates to the JETT library's sheet utility; a result of null text or any
            // exception means no colour, otherwise a hash sign is put before the hex digits.
            String hex = net.sf.jett.util.SheetUtil.getColorHexString(color);
            if ("null".equalsIgnoreCase(hex)) {
                return null;
            }
            return "#" + hex;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * @return the number of milliseconds from the midnight which is equivalent to the given Excel time format Date
     */
    public static Long parseExcelTimeFormattedDate(Date d, Locale locale) {
        // A null date gives null; a null locale falls back to the JVM default for the calendar.
        if (d == null) {
            return null;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(d);

        // Only dates on the day checked here are treated as time-only values; any other date
        // returns null. For 14:30 on that day the result is 52,200,000 ms.
        if (cal.get(Calendar.YEAR) == 1899 && cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) == 31) {
            return getTimeOfTheDay(cal);
        }

        return null;
    }

    private static long getTimeOfTheDay(Calendar cal) {
        // Truncating to the day gives midnight in the calendar's zone; the difference is the time
        // of day in milliseconds.
        Calendar midnight = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);

        return cal.getTimeInMillis() - midnight.getTimeInMillis();
    }
}
