package com.oblavel.codebeamer.flow.form;

import com.google.common.collect.ForwardingList;
import com.google.common.math.DoubleMath;
import com.oblavel.codebeamer.flow.importer.CustomSheetNameFormatter;
import com.oblavel.codebeamer.flow.importer.dataproviders.DefaultImportMetaData;
import com.oblavel.codebeamer.flow.importer.dataproviders.ImportTableData;
import com.oblavel.codebeamer.text.excel.ExcelImages;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.text.excel.WorkbookSizeCheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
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
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

public class ExcelLoader implements ImportDataProvider<ImportTableData> {

    private static final Logger logger = Logger.getLogger(ExcelLoader.class);

    @Autowired(required = false)
    @Qualifier("excelSizeCheckForExcelImport")
    private WorkbookSizeCheck workBookSizeCheck;

    private boolean loadHiddenCols = false;
    private boolean hasHiddenCols = false;
    private ExcelImages images;

    /**
     * Keeps workbook order and leaves out hidden sheets. The list is empty for a workbook with no
     * visible sheets.
     */
    public static List<Sheet> getVisibleSheets( Workbook workbook ) {
        List<Sheet> result = new ArrayList<Sheet>();
        int len = workbook.getNumberOfSheets();
        for (int i = 0; i < len; i++) {
            if( !workbook.isSheetHidden(i)) {
                Sheet sheet = workbook.getSheetAt(i);
                result.add(sheet);
            }
        }
        return result;
    }

    private Map<String,String> getPartNames( List<Sheet> visibleSheets ) {
        Map<String,String> parts = new LinkedHashMap<String,String>();

        for (Sheet sheet : visibleSheets) {
            // getLastRowNum() >= 1 means at least two rows, so a sheet with only a header row is
            // not offered as a part. Keys and values are both the sheet name, in workbook order.
            if( sheet.getLastRowNum() >= 1 ) {
                // do not add empty sheets to the list
                parts.put( sheet.getSheetName(),  sheet.getSheetName());
            }            
        }
        return parts;
    }

    private Workbook loadWorkbook(InputStream input) throws IOException {
        File tmpFile = null;
        Workbook wb = null;
        try {
            // When a size check is configured, input goes through checkLimits first and the
            // workbook opens from the temp file it returns. The finally block deletes that file
            // whether opening worked or failed.
            if (workBookSizeCheck != null) {
                // for Excel files we should check the Excel format vulnerabilities!
                // 2 step: cache it to a temp file (if needed) and then check the Excel uncompressed XML file its
                // /sheet[1..n].xml files.
                tmpFile = workBookSizeCheck.checkLimits(input);
                wb = WorkbookFactory.create(tmpFile);
            } else {
                wb = WorkbookFactory.create(input);
            }
        } catch (InvalidFormatException e) {
            // Wrapped so callers only need to deal with IOException.
            throw new IOException(e);
        } finally {
            if (tmpFile != null) {
                FileUtils.deleteQuietly(tmpFile);
            }
        }
        return wb;
    }

    public boolean isLoadHiddenCols() {
        return this.loadHiddenCols;
    }

    public ExcelLoader setLoadHiddenCols( boolean loadHiddenCols ) {
        this.loadHiddenCols = loadHiddenCols;
        return this;
    }

    @Override
    public ImportTableData load( InputStream input, String part, ImportContext importContext ) throws IOException {
        Workbook wb = loadWorkbook( input );
        try {
            if( importContext != null ) {
                // Takes the hidden-column setting from the context before parsing. A null context
                // leaves the current setting as it is.
                this.loadHiddenCols = importContext.isLoadHiddenCols();
            }
            return load(part, wb);
        } finally {
            if (wb != null) {
                // The workbook is closed only after load(part, wb) has copied everything it needs
                // into plain lists.
                wb.close();
            }
        }
    }

    /**
     * @param part the name of the {@link Sheet} we should import to {@link ImportTableData}
     * @param wb the opened Excel Workbook where we can select the sheet by its name (stored in 'part' param)
     * @return the parsed Excel file and one of its {@link Sheet} as {@link ImportTableData}, with {@link ImportMetaData}
     * it has the parsed {@link ExcelImages} data too.
     */
    public ImportTableData load( String part, Workbook wb ) {
        List<Sheet> visibleSheets = getVisibleSheets(wb);

        Sheet sheet = selectSheet(part, visibleSheets);

        if (sheet == null) {
            return new ImportTableData<Object>(new ArrayList<List<Object>>(0));
        }
        // Images must be loaded before loadSheet, because addImagesToCell reads this.images for
        // every cell.
        this.images = loadImages( sheet );

        List<List<Object>> data = loadSheet(sheet);

        ImportTableData withMeta = new ImportTableData<Object>(data);
        DefaultImportMetaData meta = withMeta.getImportMetaData();
        meta.setParts(getPartNames(visibleSheets))
            .setPartName(sheet.getSheetName())
            // this will tell the parser that there are images to be parsed from this sheet!
            .setCellsWithImages( this.images )
            .setExportLanguage( POIExcelUtils.getLanguageProperty( wb ) )
            .setHasHiddenColumns( hasHiddenCols )
            .setDataStartsAtRow(this.firstEditableRow)
            .setExportTimezone( POIExcelUtils.getCustomPropertyValue( wb, POIExcelUtils.CBCustomProperties.Timezone.name()))
            .setExportDateFormatPattern(
            POIExcelUtils.getCustomPropertyValue( wb, POIExcelUtils.CBCustomProperties.DateFormatPattern.name() )
        );
        return withMeta;
    }

    /**
     * Choice of sheet, in this order: a visible sheet whose name equals part, then the first
     * visible sheet selected in Excel, then the first visible sheet. With several name matches,
     * the last one wins because the loop does not break.
     */
    protected Sheet selectSheet( String part, List<Sheet> visibleSheets ) {
        Sheet sheet = null;

        if (part != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading sheet <" + part + ">");
            }
            for (Sheet sh : visibleSheets) {
                if (sh.getSheetName().equals(part)) {
                    sheet = sh;
                }
            }
        }
        if (sheet == null) {
            for (Sheet s : visibleSheets) {

                // select the first selected Excel sheet as the sheet we should import
                if( s.isSelected() ) {
                    sheet = s;
                    break;
                }
            }
        }

        if (sheet == null) {
            sheet = visibleSheets.get(0);
        }
        return sheet;
    }

    /**
     * api version of POI classes may change in Excel loading process, so a graceful way of loading it is to
     * enclose all un-expected {@link Throwable} into try-catch statement.
     * @param sheet the {@link Sheet} where we are looking for Excel images
     * @return if there no image found the {@link ExcelImages} class still works, it just returns 0
     */
    private ExcelImages loadImages(Sheet sheet) {
        ExcelImages excelImages = new ExcelImages();
        try {
            excelImages.loadSheetPictures( sheet );
        } catch (Throwable th) {
            logger.warn("Can not load Excel images", th);
        }
        return excelImages;
    }

    private List<List<Object>> loadSheet(Sheet sheet) {
        int firstRow = 0;
        return loadSheet( sheet, firstRow );
    }

    // the row where the data starts in a custom Excel export, where metadata (as toc, titles,...) are placed at the
    // begining of the exported file and the data is in the last part of the Excel sheet.
    private Integer firstEditableRow = null;
    /**
     * @param sheet
     * @param firstRow !NOTE: the POI view cells from 0 to n, but Excel cells from 1 to n+1!
     *                 so the rows we needs to parse as the row index 5 in code, it the row number 6 in the Excel.
     * @return {@link List<List>} the row and their cells as an {@link List} matrix,
     * 1. trailing empty rows are NOT included in the result
     * 2. cell data is not formatted according to its Excel cell,
     *    instead the data in the cell is returned as is
     *    - like a date formatted NUMERIC cell is returned as a Java Date
     *    - integer values are returned as Integers, other numbers as Doubles
     *    - of course string values are parsed raw too
     *
     */
    private List<List<Object>> loadSheet(Sheet sheet, int firstRow) {
        int lastRow = sheet.getLastRowNum();

        List<List<Object>> result = new ArrayList<>(lastRow + 1);
        Map<String, Hyperlink> hyperLinkLookupMap = null;
        if (sheet instanceof XSSFSheet) {
            hyperLinkLookupMap = createHyperlinkLookupMap((XSSFSheet) sheet);
        }

        // Reset on every loadSheet call. A sheet reached through a hyperlink while cells are
        // being read gets its own value, and the caller's value is put back afterwards.
        this.firstEditableRow = null;
        int lastNotEmptyRow = 0;

        for (int rowIdx = firstRow; rowIdx <= lastRow; rowIdx++) {
            List<Object> rowResult = new ArrayList<Object>();
            Row row = sheet.getRow(rowIdx);
            // A missing POI row still adds an empty list below, so row positions stay aligned with
            // the sheet.
            if (row != null) {
                int foundNotEmptyCells = 0;
                List<Integer> colsToLoad = new ArrayList<Integer>();
                int lastCell = row.getLastCellNum();
                // Columns are collected before any cell is read so the hidden-column check runs
                // once per column per row. hasHiddenCols only ever goes from false to true, and
                // once set it stays set on this instance.
                for (int col = 0; col < lastCell; col++) {
                    boolean columnHidden = sheet.isColumnHidden(col);
                    this.hasHiddenCols |= columnHidden;
                    if (loadHiddenCols || !columnHidden) {
                        colsToLoad.add(col);
                    }
                }

                // Only loaded columns add entries, so with hidden columns skipped a row's list
                // positions no longer match Excel column indexes.
                for (Integer col : colsToLoad) {
                    Cell cell = row.getCell(col);
                    boolean notEmptyCell = (cell != null && cell.getCellTypeEnum() != CellType.BLANK);
                    if (notEmptyCell) {
                        foundNotEmptyCells++;
                    }
                    Object cellData = getCellData(cell, rowIdx, col, hyperLinkLookupMap);
                    rowResult.add( cellData );
                    if (firstEditableRow == null && notEmptyCell) {
                        boolean cellLocked = POIExcelUtils.isCellLocked( cell );
                        // if we see something in this row the data import starts at this row at least!
                        if( !cellLocked ) {
                            // Stored one-based, as Excel numbers rows: a first unlocked non-empty
                            // cell at POI row index 5 gives 6. Only the first such row is kept,
                            // because firstEditableRow is no longer null after it.
                            this.firstEditableRow = rowIdx + 1;
                            if( logger.isDebugEnabled() ) {
                                logger.debug( "Found first editable and not empty cell in row:" + this.firstEditableRow + " this is where the import data starts..." );
                            }
                        }
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Row #" + rowIdx + " is :" + rowResult);
                }
                if (foundNotEmptyCells > 0) {
                    // Stores the row's position in the result, not its sheet index; the two differ
                    // when firstRow is above 0, as when loading a hyperlinked table.
                    lastNotEmptyRow = result.size();
                }
            }
            result.add(rowResult);
        }
        if (lastNotEmptyRow < result.size()) {
            // Cuts off trailing rows with no non-blank loaded cell: if the last non-empty row sits
            // at index 3 of a 10-row result, only indexes 0..3 are kept. Rows above it stay, even
            // when empty, so list positions still match sheet rows counted from firstRow.
            result = new ArrayList<List<Object>>(result.subList(0, lastNotEmptyRow + 1));
        }
        return result;
    }

    private Map<String, Hyperlink> createHyperlinkLookupMap(XSSFSheet sheet) {
        Map<String, Hyperlink> hyperLinkLookupMap;
        hyperLinkLookupMap = new HashMap<String, Hyperlink>();
        for (XSSFHyperlink hyperlink : sheet.getHyperlinkList()) {
            hyperLinkLookupMap.put(hyperlink.getCellRef(), hyperlink);
        }
        return hyperLinkLookupMap;
    }

    /**
     * @param cell
     * @param row
     * @param column
     * @param hyperLinkLookupMap the map of {@link Hyperlink} if the parset Excel is in xlsx format, in case of xls
     *                           it should be null, and the {@link Hyperlink} resolving could be done
     *                           via: {@see org.apache.poi.ss.usermodel.Cell#getHyperlink()}
     * @return the cell data is not formatted according to its Excel cell,
     *  * instead the data in the cell is returned as is
     *  * - like a date formatted NUMERIC cell is returned as a Java Date
     *  * - integer values are returned as Integers, other numbers as Doubles
     *  * - of course string values are parsed raw too
     */
    private Object getCellData(Cell cell, int row, int column, Map<String, Hyperlink> hyperLinkLookupMap) {
        if (cell == null) {
            return null;
        }
        return getCellData(cell, row, column, cell.getCellTypeEnum() , hyperLinkLookupMap);
    }

    // character used to represent the cell indentation of string cells
    private Character indentationCharacter = '\t';

    public Character getIndentationCharacter() {
        return indentationCharacter;
    }

    public ExcelLoader setIndentationCharacter(Character indentationCharacter) {
        this.indentationCharacter = indentationCharacter;
        return this;
    }
    
    private Object getCellData(Cell cell, int row, int column, CellType cellType, Map<String, Hyperlink> hyperLinkLookupMap) {
        Object data = _getCellDataInternal(cell, row, column, cellType, hyperLinkLookupMap);
        
        // Checked on the raw value before images are added. A truncated cell is wrapped so the
        // import does not overwrite the stored field with shortened text.
        if( POIExcelUtils.isTruncatedCell( cell ) ) {
            // means that we should not update this field during import (as it might cause data loss (update same field with truncated text)
            return new NotUpdateableData(data);
        }
        data = addImagesToCell(cell, row, column, data);
        return data;
    }
    
    private Object addImagesToCell(Cell cell, int row, int column, Object data) {
        if (this.images == null) {
            return data;
        }
        String sheetName = cell.getSheet().getSheetName();
        List<File> imagesInCell = this.images.getImagePathsInCell(sheetName, row, column);
        if (!CollectionUtils.isEmpty(imagesInCell)) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Images found in Cell <" + row + "," + column + ">, this forces the Cell to String type and adding image markups to the end!");
            }
            // When images are present, any value, numbers and dates included, becomes a string
            // with the image markups added. Markups already in the text are not added again, so a
            // round trip does not duplicate them.
            String cellAsStr = data == null ? "" : String.valueOf(data);
            boolean changed = false;
            for (File img : imagesInCell) {
                String imgMarkup = "[!" + img.getName() + "!]";
                if (!cellAsStr.contains(imgMarkup)) {
                    cellAsStr = cellAsStr + " " + imgMarkup;
                    changed = true;
                }
            }
            if (changed) {
                data = cellAsStr;
            }
        }
        return data;
    }
    
    private Object _getCellDataInternal(Cell cell, int row, int column, CellType cellType, Map<String, Hyperlink> hyperLinkLookupMap) {
        // A cell whose hyperlink points into another sheet returns that sheet's table in place of
        // its own value.
        Object hyperlinkToDataOnOtherSheet = getHyperlinkedDataOnOtherSheet(cell, hyperLinkLookupMap);
        if (hyperlinkToDataOnOtherSheet != null) {
            return hyperlinkToDataOnOtherSheet;
        }
        
        CellStyle style = cell.getCellStyle();

        switch (cellType) {
            case STRING :
                RichTextString str = cell.getRichStringCellValue();
                String indent = "";
                // One indentation character is prepended per indent level of the cell style, e.g.
                // an indent of 2 with '\t' gives "\t\tText". When the character is set to null, no
                // indentation is added.
                if (indentationCharacter != null && style != null && style.getIndention() > 0) {
                    for (int i = 0; i < style.getIndention(); i++) {
                        indent += indentationCharacter;
                    }
                }
                return indent + (str == null ? "" : str.toString());
            case NUMERIC :
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                } else {
                    return getNumericCellValue(cell);
                }
            case BOOLEAN :
                return cell.getBooleanCellValue();
            case ERROR :
                return ErrorEval.getText(cell.getErrorCellValue());
            case FORMULA :
                // A formula cell gives its cached result, read again with the result's type. The
                // formula itself is not evaluated here.
                return getCellData(cell, row, column, cell.getCachedFormulaResultTypeEnum(), hyperLinkLookupMap);
            case BLANK :
                return null;
            default :
                logger.info("Unexpected cell type (" + cell.getCellTypeEnum() + ") on at cell (" + row + ", " + column + ")");
                return null;
        }
    }

    // returns whole numbers as Integers, the rest as Doubles
    private Number getNumericCellValue(Cell cell) {
        double num = cell.getNumericCellValue();
        if (DoubleMath.isMathematicalInteger(num)) {
            return (int) num;
        } else {
            return num;
        }
    }

    /**
     * Formats a cell reference so it matches the keys in the hyperlink lookup map, with the sheet
     * name quoted by CustomSheetNameFormatter when a sheet name is set.
     */
    private static class CustomCellReference extends CellReference {

        private static final char SHEET_NAME_DELIMITER = '!';
        private static final char ABSOLUTE_REFERENCE_MARKER = '$';

        public CustomCellReference(int pRow, int pCol) {
            super(pRow, pCol, false, false);
        }

        @Override
        public String formatAsString() {
            StringBuilder sb = new StringBuilder(32);

            if (getSheetName() != null) {
                CustomSheetNameFormatter.appendFormat(sb, getSheetName());
                sb.append(SHEET_NAME_DELIMITER);
            }

            appendCellReference(sb);

            return sb.toString();
        }

        void appendCellReference(StringBuilder sb) {
            // A value of -1 means that part of the reference is absent, so nothing is written for
            // it.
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
                // Rows are zero-based internally but written one-based, so row 0, column 0 gives
                // "A1".
                sb.append(getRow() + 1);
            }
        }

    }

    /**
     * @param cell
     * @param hyperLinkLookupMap
     * @return the parsed out table data behind the hyperlink in the cell if exists, only sheet references are resolved!
     */
    public ReferencedTable getHyperlinkedDataOnOtherSheet(Cell cell, Map<String, Hyperlink> hyperLinkLookupMap) {
        try {
            if (cell == null) {
                return null;
            }
            Hyperlink hyperlink;
            // For xlsx the hyperlink comes from the lookup map built once per sheet, keyed by the
            // same "A1" form that getCellRef() returns. Other formats ask the cell directly.
            if (cell instanceof XSSFCell && hyperLinkLookupMap != null) {

                String ref = new CustomCellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString();
                hyperlink = hyperLinkLookupMap.get(ref);
            } else {
                hyperlink = cell.getHyperlink();
            }
            if (hyperlink == null) {
                return null;
            }

            String address = hyperlink.getAddress();
            if (StringUtils.isBlank(address)) {
                return null;
            }

            // Parses the address as a cell reference such as Sheet2!A1. URL, file and other
            // addresses either fail to parse or name no sheet of this workbook; both cases end in
            // null.
            CellReference cellRef = new CellReference(address);
            String sheetName = cellRef.getSheetName();
            Sheet sheet = cell.getSheet().getWorkbook().getSheet(sheetName);
            if (sheet == null) {
                return null;
            }
            // getRow() is zero-based, so adding 1 starts reading at the row just after the
            // referenced cell: a link to Sheet2!A1 loads Sheet2 from POI row 1, which is Excel row
            // 2.
            int row = cellRef.getRow() + 1;
            Integer savedFirstEditableRow = this.firstEditableRow;
            List<List<Object>> tableData;
            try {
                tableData = loadSheet(sheet, row);
            } finally {
                this.firstEditableRow = savedFirstEditableRow;
            }
            return new ReferencedTable(tableData);
        } catch (Throwable th) {
            // hyperlinks might be to url, file, etc, so this is not a big issue,
            // it is only logged at debug level
            if( logger.isDebugEnabled() ) {
                logger.debug("Can not parse hyperlink from cell <" + cell + ">, probably this is not a cell reference", th);
            }
            return null;
        }
    }

    public static class ReferencedTable extends ForwardingList<List<Object>> implements Serializable {

        private List<List<Object>> data;

        public ReferencedTable(List<List<Object>> data) {
            this.data = data;
        }

        @Override
        protected List<List<Object>> delegate() {
            return this.data;
        }

    }

}
