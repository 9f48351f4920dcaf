/*
 * Writes a traceability browser table into an XLSX workbook sent to an output stream. The caller
 * builds the exporter from the request, table, column parameters, description flag and locale,
 * then calls the setters, gets a stream from createTempFile and getOutputStream, and calls
 * createWorkbook. createWorkbook builds styles, then the header rows (title, optional author and
 * date, a spacer and the parameter headings), then one sheet row per table row, turning each table
 * cell into four sheet columns. Row spans are tracked in offsets and rowspans, which shift the
 * cells of later rows to the right and are merged vertically once all rows exist. The
 * messageSource must be set before createWorkbook, and any cell that carries an item also needs
 * traceabilityBrowserSupport and coloredEntityIconProvider.
 */
package com.oblavel.codebeamer.controller.support.traceability.export;

import static com.oblavel.codebeamer.controller.ControllerUtils.getCurrentUser;
import static com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.SCM_TRACKER_TYPES;

import com.oblavel.codebeamer.controller.support.ExcelExportUtils;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.HtmlCell;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.HtmlParameter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.HtmlRow;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.HtmlTable;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport.RelationType;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.MessageSource;

/**
 * Exports the traceability browser table to an Excel workbook.
 */
public class TraceabilityBrowserExcelExporter {

// ------------------------------ FIELDS ------------------------------

    static final HyperlinkType LINK_URL = HyperlinkType.URL;
    /**
     * Gives the context path used in item hyperlinks and the current user passed to the item
     * summary lookup.
     */
    private HttpServletRequest request;
    /**
     * Next free sheet row; createHeader advances it, and its final value is added to every data
     * row index.
     */
    private int currentRow = 0;
    private Workbook workbook;
    private Sheet sheet;
    private CreationHelper createHelper;
    private String authorInfo;
    private Calendar dateTime;
    /**
     * Four sheet columns per parameter, so three parameters give twelve; it sets the width of the
     * merged header rows and which columns are auto-sized.
     */
    private int columnNumber;
    /**
     * Maps each table row index to how many four-column slots the rowspans of earlier rows take up
     * in it; every cell of that row is shifted right by offset * 4.
     */
    private Map<Integer, Integer> offsets = new LinkedHashMap<>();
    /**
     * Maps each table row index to the rowspan of each of its cells, in cell order, so the merges
     * can be done after all rows are written.
     */
    private Map<Integer, List<Integer>> rowspans = new LinkedHashMap<>();
    private CellStyle basicCellStyle;
    private CellStyle boldCellStyle;
    private CellStyle dateCellStyle;
    private CellStyle centerCellStyle;
    /**
     * Cell text is cut to this many characters, since the workbook format does not allow longer
     * cell values.
     */
    private int maxTextLength;
    private Map<String, String> paletteColors;

    /**
     * Cache of status cell styles keyed by CSS color, so each distinct color makes one style in
     * the workbook instead of one per cell.
     */
    Map<String, CellStyle> _statusCellStyles = new HashMap<String, CellStyle>();

    private HtmlTable htmlTable;
    private List<HtmlParameter> htmlParameters;
    private Locale locale;
    private MessageSource messageSource;
    private ColoredEntityIconProvider coloredEntityIconProvider;
    private TraceabilityBrowserSupport traceabilityBrowserSupport;
    private boolean showDescription;

// --------------------------- CONSTRUCTORS ---------------------------

    public TraceabilityBrowserExcelExporter(final HttpServletRequest request, final HtmlTable htmlTable, List<HtmlParameter> htmlParameters,
            final boolean showDescription, Locale locale) {
        super();
        this.request = request;
        this.htmlTable = htmlTable;
        this.htmlParameters = htmlParameters;
        this.showDescription = showDescription;
        this.locale = locale;
        // Fixed here from the parameter count, so the header width and the auto-sized columns do
        // not depend on how many cells any row has.
        columnNumber = htmlParameters.size() * 4;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setColoredEntityIconProvider(ColoredEntityIconProvider coloredEntityIconProvider) {
        this.coloredEntityIconProvider = coloredEntityIconProvider;
    }

    public void setTraceabilityBrowserSupport(TraceabilityBrowserSupport traceabilityBrowserSupport) {
        this.traceabilityBrowserSupport = traceabilityBrowserSupport;
    }

    public void setAuthorInfo(String authorInfo) {
        this.authorInfo = authorInfo;
    }

    public void setDateTime(Calendar dateTime) {
        this.dateTime = dateTime;
    }

    public void setPaletteColors(Map<String, String> paletteColors) {
        this.paletteColors = paletteColors;
    }

// -------------------------- OTHER METHODS --------------------------

    public File createTempFile() throws IOException {
        // Makes an empty temp file with an .xlsx suffix in the default temp directory, ready to be
        // passed to getOutputStream.
        return File.createTempFile("cbxls", ".xlsx");
    }

    public OutputStream getOutputStream(File file) throws IOException {
        // createWorkbook writes to this stream but does not close it, so the caller must close it
        // to flush the buffer to the file.
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Every data row must have an offsets entry before any row is processed, because a rowspan in
     * row i adds to the counters of rows below it.
     */
    public void createWorkbook(OutputStream output) throws IOException {

        // Create workbook and 'sheet'
        this.workbook = new XSSFWorkbook();
        this.sheet = this.workbook.createSheet();

        // Read the maximum number of characters that fits in one cell
        this.maxTextLength = POIExcelUtils.getSpreadsheetVersion(this.sheet.getWorkbook()).getMaxTextLength();

        // Create helper
        this.createHelper = this.workbook.getCreationHelper();

        // Create basic styles
        this.createStyles();

        // Create the header rows
        this.createHeader();

        List<HtmlRow> rows = htmlTable.getRows();

        // Initialize the column offset counter for every row
        for (int i = 0; i < rows.size(); i++) {
            offsets.put(i, 0);
        }

        // Iterate through rows
        for (int i = 0; i < rows.size(); i++) {
            HtmlRow htmlRow = rows.get(i);
            List<HtmlCell> htmlCells = htmlRow.getCells();
            // Table row i goes to sheet row i + currentRow, just below the header rows.
            Row row = sheet.createRow(i + currentRow);
            List<Integer> rowRowspans = new ArrayList<Integer>();
            // Iterate through cells on row
            for (int j = 0; j < htmlCells.size(); j++) {
                HtmlCell htmlCell = htmlCells.get(j);
                int currentRowspan = htmlCell.getRowSpan();
                rowRowspans.add(currentRowspan);

                // Shift the cells of the rows covered by this rowspan
                if (currentRowspan > 1) {
                    // Example: a cell in table row 0 with rowspan 3 adds one to the offsets of
                    // rows 1 and 2, so their first cell starts at column 4 instead of 0. The
                    // offset of row i is final by this point, because only earlier rows change it;
                    // it is added to all cells of the row, so spanned slots are taken to be the
                    // leftmost ones.
                    for (int k = 0; k < currentRowspan - 1; k++) {
                        // Increase next counters
                        offsets.put(i + k + 1, offsets.get(i + k + 1) + 1);
                    }
                }

                // Make html cell, with offset calculated to depend on rowspans
                createCells(htmlCell, row, i + currentRow, j, offsets.get(i));
            }
            // Saved per row so the merge loop below can rebuild each cell's column from the row's
            // offset plus its position.
            rowspans.put(i, rowRowspans);
        }

        // Adjust column widths
        for (int i = 0; i < columnNumber; i++) {
            // Passing true tells POI to take merged cells into account when sizing; it runs before
            // the data-row merges are added.
            sheet.autoSizeColumn(i, true);
        }

        // Do the merging
        for (Entry<Integer, List<Integer>> rowspan : rowspans.entrySet()) {
            // Do four merges
            // Beginning X (rowspan)
            Integer rowIndex = currentRow + rowspan.getKey();    // offset by the header rows
            // Beginning y
            Integer index = offsets.get(rowspan.getKey());
            // Each cell's column is rebuilt as (offset + position) * 4, matching where createCells
            // put it. Example: a row with offset 1 and rowspans [2, 1] merges columns 4 to 7 over
            // two rows for its first cell and nothing for its second.
            for (Integer columnRowspan : rowspan.getValue()) {
                // A span is merged as four separate one-column regions, so each of the four values
                // of the cell keeps its own column.
                Integer columnIndex = index * 4; // index * 4 because 4 cells for each HtmlCell
                // Do the merge
                if (columnRowspan > 1) {

                    // Do not use sheet.addMergedRegion(), it throws exception, if overlapping regions exist.
                    POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowIndex, rowIndex + columnRowspan - 1, columnIndex,
                            columnIndex));
                    POIExcelUtils.addMergedRegionUnsafe(sheet,
                            new CellRangeAddress(rowIndex, rowIndex + columnRowspan - 1, columnIndex + 1, columnIndex + 1));
                    POIExcelUtils.addMergedRegionUnsafe(sheet,
                            new CellRangeAddress(rowIndex, rowIndex + columnRowspan - 1, columnIndex + 2, columnIndex + 2));
                    POIExcelUtils.addMergedRegionUnsafe(sheet,
                            new CellRangeAddress(rowIndex, rowIndex + columnRowspan - 1, columnIndex + 3, columnIndex + 3));
                }

                // Advances one slot even when there is no merge, so later cells on the row keep
                // their columns.
                index = index + 1;
            }
        }

        // Write it
        workbook.write(output);
    }

    /**
     * Expands an HTML table cell into 4 cells: relation type, item, suspect flag and status.
     */
    private void createCells(HtmlCell htmlCell, Row row, int rowIndex, int columnIndex, int offset) {
        // The sheet column is (cell position + row offset) * 4; for example the second cell on a
        // row with offset 1 starts at column 8, and the item, suspect and status cells follow at
        // +1, +2 and +3.
        Cell typeCell = row.createCell((columnIndex * 4) + (offset * 4));
        RelationType type = htmlCell.getType();
        // A cell without a relation type gets an empty centered cell, so the four-column layout
        // stays whole.
        String typeValue = type != null ? type.getLabel() : "";
        typeCell.setCellStyle(centerCellStyle);
        typeCell.setCellValue(typeValue);

        TrackerItemDto item = htmlCell.getItem();
        Cell itemCell = row.createCell(((columnIndex * 4) + 1) + (offset * 4));
        if (item != null) {
            itemCell.setCellType(CellType.STRING);
            itemCell.setCellStyle(basicCellStyle);
            Hyperlink hyperlink = this.createHelper.createHyperlink(LINK_URL);
            // Links to the baselined URL when the cell has a baseline id, otherwise to the current
            // item URL, in both cases prefixed with the request context path.
            hyperlink.setAddress(ExcelExportUtils.getFullUrl(
                    request.getContextPath() + (htmlCell.getBaselineId() != null ? (item.getUrlLinkBaselined(htmlCell.getBaselineId()))
                            : item.getUrlLink())));
            itemCell.setHyperlink(hyperlink);

            // The text is the key and id in brackets, then the description for commit cells or the
            // user-specific summary otherwise, then the version and the branch name in parentheses
            // when they are present.
            String cellValue = "[" + item.getKeyAndId() + "] "
                    + (htmlCell.isCommitType() ? item.getDescription()
                            : traceabilityBrowserSupport.getItemSummary(getCurrentUser(request), item, locale))
                    + (htmlCell.getVersion() != null ? (" (" + htmlCell.getVersion() + ")") : "")
                    + ((item.isBranchItem() && item.getBranch() != null) ? (" (" + item.getBranch().getName() + ")") : "");

            if (showDescription) {
                // Render description
                String description = item.getDescription();
                // Turns each pair of literal backslashes in the description into a line break; the
                // wrap style makes these show as separate lines.
                description = StringUtils.replace(description, "\\\\", "\n");
                cellValue += "\n" + ((description == null || StringUtils.isEmpty(description)) ? "" : description);
            }
            // Truncated only after the description is added, so the whole text, description
            // included, stays within maxTextLength.
            itemCell.setCellValue(StringUtils.left(cellValue, maxTextLength));
        } else {
            // A cell with no item shows "--" without a link and leaves the status column empty.
            itemCell.setCellValue("--");
        }

        Cell suspectedCell = row.createCell(((columnIndex * 4) + 2) + (offset * 4));
        String suspectedValue = "";
        // Reverse suspect overrides propagate suspect, and "*" is added for a suspected cell; with
        // all three flags set the value is "RS*".
        if (htmlCell.isPropagateSuspect()) {
            suspectedValue = "S";
        }
        if (htmlCell.isReverseSuspect()) {
            suspectedValue = "RS";
        }
        if (htmlCell.isSuspected()) {
            suspectedValue += "*";
        }
        suspectedCell.setCellStyle(centerCellStyle);
        suspectedCell.setCellValue(suspectedValue);

        Cell statusCell = row.createCell(((columnIndex * 4) + 3) + (offset * 4));
        if (item != null) {
            // A blank color gives a null style, and the cell then keeps the default style.
            String statusBgColor = this.coloredEntityIconProvider.getIconBgColor(item);
            CellStyle cellStyle = createCellStyleForColor(statusBgColor);
            if (cellStyle != null) {
                statusCell.setCellStyle(cellStyle);
            }

            statusCell.setCellType(CellType.STRING);
            String statusValue = item.getStatus() == null ? "--" : item.getStatus().getName();
            // Folder and information items show a localized label, with an English fallback,
            // instead of their status name.
            if (item.isFolder()) {
                statusValue = messageSource.getMessage("issue.flag.Folder.label", null, "Folder", locale);
            } else if (item.isInformation()) {
                statusValue = messageSource.getMessage("issue.flag.Information.label", null, "Information", locale);
            }
            statusCell.setCellValue(statusValue);
        }

        if (showDescription) {
            // Runs for every cell of a row but always sets the same height, twice the sheet's
            // default, to make room for the description line.
            row.setHeightInPoints(2 * sheet.getDefaultRowHeightInPoints());
        }
    }

    /**
     * A style is created only on the first request for a color and then reused.
     */
    private synchronized CellStyle createCellStyleForColor(String cssColor) {
        if (StringUtils.isBlank(cssColor)) {
            return null;
        }

        CellStyle cellStyle = _statusCellStyles.get(cssColor);
        if (cellStyle == null) {
            cellStyle = ExcelExportUtils.createColoredCellStyleForStatus(workbook, cssColor, paletteColors);
            _statusCellStyles.put(cssColor, cellStyle);
        }

        return cellStyle;
    }

    /**
     * Creates the title, author, date and column header rows.
     */
    private void createHeader() {
        // Create title row
        Row title = sheet.createRow(currentRow);
        Cell titleCell = title.createCell(0);
        titleCell.setCellType(CellType.STRING);
        titleCell.setCellStyle(boldCellStyle);
        // This call has no default message, so a missing key raises Spring's
        // NoSuchMessageException instead of writing a fallback title.
        titleCell.setCellValue(messageSource.getMessage("tracker.traceability.browser.label", null, locale));
        // The title, author and date rows are merged over every data column, from 0 to
        // columnNumber - 1.
        POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
        currentRow++;

        if (authorInfo != null) {
            Row authorRow = sheet.createRow(currentRow);
            Cell authorCell = authorRow.createCell(0);
            authorCell.setCellType(CellType.STRING);
            authorCell.setCellValue(authorInfo);
            POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
            currentRow++;
        }

        if (dateTime != null) {
            Row dateRow = sheet.createRow(currentRow);
            Cell dateCell = dateRow.createCell(0);
            dateCell.setCellStyle(dateCellStyle);
            dateCell.setCellValue(dateTime);
            POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
            currentRow++;
        }

        // Leaves one blank row between the title block and the column headings.
        createEmptyRow();

        // Draw header row
        Row header = sheet.createRow(currentRow);
        for (int i = 0; i < htmlParameters.size(); i++) {
            HtmlParameter htmlParameter = htmlParameters.get(i);
            List<TrackerDto> trackers = htmlParameter.getTrackers();
            List<TrackerTypeDto> trackerTypes = htmlParameter.getTrackerTypes();
            // Each parameter heading sits in the first of its four columns and is merged over all
            // four, in line with the four cells that createCells writes per table cell.
            Cell cell = header.createCell(i * 4);
            cell.setCellStyle(boldCellStyle);
            List<String> parameterNames = new ArrayList<String>();
            for (TrackerDto tracker : trackers) {
                // Tracker names are looked up as message keys, and the raw name is the fallback.
                parameterNames.add(messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale));
            }
            for (TrackerTypeDto trackerType : trackerTypes) {
                // A tracker type with id 0 is shown as the "all" label instead of by name.
                if (trackerType.getId().equals(0)) {
                    parameterNames.add(messageSource.getMessage("tracker.traceability.browser.all", null, locale));
                } else {
                    // test if it is SCM scope
                    if (SCM_TRACKER_TYPES.contains(trackerType)) {
                        parameterNames.add(messageSource.getMessage("SCM commits", null, locale));
                    } else {
                        parameterNames.add(messageSource.getMessage("tracker.traceability.browser.all.trackers",
                                new String[] { messageSource.getMessage("tracker.type." + trackerType.getName() + ".plural", null,
                                        trackerType.getName(), locale) }, locale));
                    }
                }
            }
            cell.setCellValue(StringUtils.join(parameterNames, ", "));
            POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, i * 4, i * 4 + 3));
        }
        // After this, currentRow is the total number of header rows, and createWorkbook uses it to
        // place data rows and merges.
        currentRow++;
    }

    private void createEmptyRow() {
        sheet.createRow(currentRow);
        currentRow++;
    }

    /**
     * Creates basic styles
     */
    private void createStyles() {
        // Wrap text is needed so the line breaks in the item text and description show as separate
        // lines.
        this.basicCellStyle = this.workbook.createCellStyle();
        this.basicCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
        this.basicCellStyle.setWrapText(true);
        this.boldCellStyle = ExcelExportUtils.createBoldCellStyle(this.workbook);
        this.dateCellStyle = ExcelExportUtils.createDateCellStyle(this.workbook);
        this.dateCellStyle.setAlignment(HorizontalAlignment.LEFT);
        this.centerCellStyle = this.workbook.createCellStyle();
        this.centerCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
        this.centerCellStyle.setAlignment(HorizontalAlignment.CENTER);
    }
}
