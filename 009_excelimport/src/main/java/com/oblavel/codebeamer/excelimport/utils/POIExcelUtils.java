package com.oblavel.codebeamer.excelimport.utils;

import com.google.common.math.DoubleMath;
import com.oblavel.codebeamer.excelimport.service.NotSupportedExcelVersion;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Utility methods for parsing excel sheets with Apache POI (http://poi.apache.org).
 */
public class POIExcelUtils {

    private static final Logger logger = LogManager.getLogger(POIExcelUtils.class);

    private static final boolean TRUNCATED_STYLE_STRIKEOUT = true;
    private static final IndexedColors TRUNCATED_STYLE_COLOR = IndexedColors.ORANGE;

    /**
     * These constant names are looked up verbatim as workbook custom property names, so renaming
     * one changes which property is read.
     */
    public enum CBCustomProperties {
        Language,
        Timezone,
        DateFormatPattern,
    }

    /**
     * The check reads the file header rather than the extension. An unreadable file counts as not
     * XLSX.
     */
    public static boolean isXLSX(File excel) {
        try {
            FileMagic magic = FileMagic.valueOf(excel);
            return magic == FileMagic.OOXML;
            
        } catch (IOException e) {
            return false;
        }
    }
    
    public static void validateXLSX(File excel) {
        if (!isXLSX(excel)) {
            throw new NotSupportedExcelVersion();
        }
    }

    public static String getLanguageProperty(Workbook wb) {
        return getCustomPropertyValue(wb, CBCustomProperties.Language.name());
    }

    public static String getTimezoneProperty(Workbook wb) {
        return getCustomPropertyValue(wb, CBCustomProperties.Timezone.name());
    }

    public static String getExportDateFormatPatternProperty(Workbook wb) {
        return getCustomPropertyValue(wb, CBCustomProperties.DateFormatPattern.name());
    }

    /**
     * Returns null when the property is absent or reading fails. Failures are only logged at info
     * level.
     */
    public static String getCustomPropertyValue(Workbook wb, String propertyName) {
        try {
            Map<String, String> customProperties = getCustomProperties(wb);
            if (customProperties == null) {
                return null;
            }
            return customProperties.get(propertyName);
        } catch (Throwable th) {
            logger.info("Can not get {} property from Excel file", propertyName, th);
        }
        return null;
    }

    /**
     * Get each custom property defined in the workbook.
     * Only {@code .xlsx} workbooks are supported, for any other an empty map is returned.
     * 
     * @param wb
     *        Workbook instance.
     * @return Map containing key-value pairs of all custom properties defined within the workbook, never <code>null</code>
     */
    public static Map<String, String> getCustomProperties(Workbook wb) {
        // An HSSF workbook throws inside this try, so the exception is logged and the result is
        // the empty map. Any other workbook type that is not XSSFWorkbook also gets the empty map.
        try {
            if (wb instanceof HSSFWorkbook) {
                throw new NotSupportedExcelVersion();
            }
            
            if (wb instanceof XSSFWorkbook) {
                return getCustomProperties((XSSFWorkbook) wb);
            }
            
        } catch (Throwable th) {
            logger.info("Failed to get custom properties of workbook: {}", wb, th);
        }
        
        return Collections.EMPTY_MAP;
    }

    private static Map<String, String> getCustomProperties(XSSFWorkbook wb) {
        POIXMLProperties props = wb.getProperties();
        POIXMLProperties.CustomProperties customProperties = props.getCustomProperties();
        List<CTProperty> ctList = customProperties.getUnderlyingProperties().getPropertyList();
        
        Map<String, String> result = new HashMap<>();
        for (CTProperty ct : ctList) {
            // Properties without a text value are stored as the string "null". With duplicate
            // names, the later one wins.
            result.put(ct.getName(), String.valueOf(ct.getLpwstr()));
        }
       
        return result;
    }

    public static boolean isCellLocked(Cell cell) {
        CellStyle st = cell.getCellStyle();
        // A cell with no style counts as unlocked.
        return st != null ? st.getLocked() : false;
    }

    /**
     * Detect truncation by testing visual cell style.
     * <p/>
     * Requirements for detecting truncation:
     * <ul>
     * <li>Cell-style of target cell must be strike-through</li>
     * <li>Cell-style of target cell must be coloured orange ({@link org.apache.poi.ss.usermodel.IndexedColors#ORANGE})</li>
     * </ul>
     *
     * @param target Target cell
     * @return true if above conditions match, otherwise false
     */
    public static boolean isTruncatedCell(Cell target) {
        if (target == null) {
            return false;
        } else {
            CellStyle style = target.getCellStyle();
            if (style == null) {
                return false;
            } else {
                Workbook workbook = target.getSheet().getWorkbook();
                Font font = workbook.getFontAt(style.getFontIndexAsInt());
                // Both conditions must hold: struck-through alone or orange alone is not treated
                // as truncated.
                return font.getStrikeout() == TRUNCATED_STYLE_STRIKEOUT && (font.getColor() == TRUNCATED_STYLE_COLOR.getIndex());
            }
        }
    }

    /**
     * Search cell within a row by a value, ignoring case.
     *
     * @return cell if found, otherwise NULL
     */
    public static Cell searchCellByValue(String searchValue, Row row, int maxColumn) {
        // Only columns 0 to maxColumn - 1 are scanned. Missing cells are created in the row as a
        // side effect.
        for (int i = 0; i<maxColumn; i++) {
            Cell cell = getOrCreateCell(row, i);
            String cellValue = getCellStringValue(cell);
            // This is null-safe: a null search value matches a cell whose string value came back
            // null after a read failure.
            if (StringUtils.equalsIgnoreCase(searchValue, cellValue)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Get or create a cell of a row.
     * @return cell
     */
    public static Cell getOrCreateCell(Row row, int columnIndex) {
        return CellUtil.getCell(row, columnIndex);
    }



    /**
     * Get a String representation of the given cell's value. Depending on the data type of the cell, the returned string
     * may be formatted according to the current locale.
     * <p>
     * If you want to work with the raw value then use {@link #getCellValue(Cell)}.
     * <p>
     * Special cells (like cells that are covered by Excel Merge Region) are supported. As soon as exception
     * is thrown null will be returned.
     * <p>
     * If the cell has type = > CellType.BLANK, empty string is returned.
     * 
     * @param row
     *        Row
     * @param columnIndex
     *        Column of the call
     * @return String representation of given cell's value
     */
    public static String getCellStringValue(Row row, int columnIndex) {
        Cell cell = getOrCreateCell(row, columnIndex);
        return getCellStringValue(cell);
    }
    
    /**
     * Get a String representation of the given cell's value. Depending on the data type of the cell, the returned string
     * may be formatted according to the current locale.
     * <p>
     * If you want to work with the raw value then use {@link #getCellValue(Cell)}.
     * <p>
     * Special cells (like cells that are covered by Excel Merge Region) are supported. As soon as exception
     * is thrown null will be returned.
     * <p>
     * If the cell has type = > CellType.BLANK, empty string is returned.
     * 
     * @param cell
     *        Target cell
     * @return String representation of given cell's value
     */
    public static String getCellStringValue(Cell cell) {
        try {
            Cell targetCell = cell;
            // A cell inside a merged region reports the value of the region's top-left cell.
            Cell firstCell = getMergedRegionFirstCell(cell);
            if (firstCell != null) {
                targetCell = firstCell;
            }
            
            Object cellValue = getCellValue(targetCell);
            if (cellValue == null) {
                return "";
            }
            // Numbers keep their Java form, e.g. 3.0 becomes "3" and 3.5 becomes "3.5", because of
            // getCellNumericValue.
            return String.valueOf(cellValue);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Get cells raw value (for date formatted numeric cells the formatted date is returned).
     * If it's necessary to get String representation, use it with {@link #getCellStringValue(Cell)}.
     * Dates are returned in default date format: {@link #DEFAULT_DATETIME_FORMAT}.
     * 
     * @param cell
     *        Target cell
     * @return value of String, Number or Boolean, NULL for blank cells
     */
    public static Object getCellValue(Cell cell) {
        return getCellValue(cell, DEFAULT_DATETIME_FORMAT);
    }

    public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Get cells raw value (for date formatted numeric cells the formatted date is returned).
     * If it's necessary to get String representation, use it with {@link #getCellStringValue(Cell)}.
     * Set cell type to String if there is other then Numeric, Boolean, Blank.
     * 
     * @param cell
     *        Target cell
     * @return value of String, Number or Boolean, NULL for blank cells
     */
    public static Object getCellValue(Cell cell, String dateTimeFormat) {
        switch (cell.getCellType()) {
        case BOOLEAN:
            return cell.getBooleanCellValue();
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(cell)) {
                // A new formatter is created on each call because SimpleDateFormat is not
                // thread-safe.
                DateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
                return dateFormat.format(cell.getDateCellValue());
            }
            return getCellNumericValue(cell);
        case BLANK:
            return null;
        default:
            // STRING, FORMULA and ERROR cells end up here. FORMULA and ERROR cells change their own
            // type, not just the returned value.
            setCellTypeToString(cell);
            return cell.getStringCellValue();
        }
    }

    /**
     * Gets the numeric value of the cell.<br/>
     * Because of a POI implementation detail (always returns double value) we need to check for
     * an integral value first and return this instead.<br/>
     * <em>Note: cell-type must be {@link org.apache.poi.ss.usermodel.CellType#NUMERIC}</em>
     * 
     * @param cell cell
     * @return Number (Integer, Long or Double)
     */
    public static Number getCellNumericValue(Cell cell) {
        double num = cell.getNumericCellValue();
        // POI always returns a double, so whole values are narrowed: 42.0 becomes Integer 42 and
        // 3.0e9 Long 3000000000, while 42.5 (and whole values past the long range) stay Double.
        if (DoubleMath.isMathematicalInteger(num)) {
            if (num == (int) num) {
                return (int) num;
            }
            if (Math.abs(num) < 0x1p63) {
                return (long) num;
            }
        }
        return num;
    }

    /**
     * Get the first Cell from a merged region that contains the given Cell.
     * 
     * @param cell
     *        a Cell
     * @return a Cell if there is a corresponding merged region containing the given Cell in the given Sheet, otherwise null.
     * @see org.apache.poi.xssf.usermodel.XSSFSheet#isMergedRegion(org.apache.poi.ss.util.CellRangeAddress)
     */
    public static Cell getMergedRegionFirstCell(Cell cell) {
        Sheet sheet = cell.getSheet();

        // Regions are fetched once per current import id and reused from the cache for later calls
        // with that id.
        List<CellRangeAddress> cellAddresses = POIMergeRegionsUtil.getInstance().getCellAddresses(sheet::getMergedRegions);
        for (CellRangeAddress mergedRegion : cellAddresses) {
            if (mergedRegion.isInRange(cell)) {
                // A region starting on a row that was never created makes getRow return null and
                // throws here.
                return sheet.getRow(mergedRegion.getFirstRow()).getCell(mergedRegion.getFirstColumn());
            }
        }

        return null;
    }

    /**
     * Adjust the cell type of given cell to {@link org.apache.poi.ss.usermodel.CellType#STRING}.
     * If cell-type is already {@link org.apache.poi.ss.usermodel.CellType#STRING}, then this is no op.
     *
     * @param cell Target cell
     * @return the same cell
     */
    public static <T extends Cell> T setCellTypeToString(T cell) {
        return setCellType(cell, CellType.STRING); // will be no-op if it's already a STRING type
    }

    /**
     * Adjust the cell type of given cell.
     * If cell-type is already same type, then this is no op.
     *
     * @param cell Target cell
     * @return the same cell
     */
    public static <T extends Cell> T setCellType(T cell, CellType type) {
        if (cell != null && cell.getCellType() != type) {
            // Only CellBase exposes setCellType. Other cells are logged and returned unchanged,
            // and null is returned as null.
            if (cell instanceof CellBase) {
                ((CellBase) cell).setCellType(type);
            } else {
                logger.warn("Don't know how to set cell-type on "  + cell + " to " + type);
            }
        }
        return cell;
    }
}
