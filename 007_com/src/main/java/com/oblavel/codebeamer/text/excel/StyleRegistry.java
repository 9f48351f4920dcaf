/*
 * Keeps one set of lazily built cell styles per POI workbook, so repeated cells reuse a style
 * instead of creating a new one each time. getInstance maps a sheet or cell to its workbook and
 * looks the registry up in a static cache. The fixed styles (date, hyperlink, error, truncated,
 * multiline, header) are built on first request and kept in fields, while named styles live in the
 * map itself. Styles are created in the registry's own workbook, so a registry should only style
 * cells of that workbook.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stores reusable cell styles, one registry per workbook.
 */
public class StyleRegistry extends HashMap<String, CellStyle> {
    private static final Logger logger = Logger.getLogger(StyleRegistry.class);

    /**
     * Weak keys let a workbook be collected once nothing else holds it, and compare workbooks by
     * identity. An entry unused for ten minutes is dropped, and the next call for that workbook
     * builds a fresh registry with no styles.
     */
    private static Cache<Workbook, StyleRegistry> registries = CacheBuilder.newBuilder().weakKeys()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    public static StyleRegistry getInstance(Sheet sheet) {
        return getInstance(sheet.getWorkbook());
    }

    public static StyleRegistry getInstance(Cell cell) {
        return getInstance(cell.getSheet());
    }

    /**
     * The cache creates the registry on the first request for a workbook. If creation fails, a new
     * registry is returned but not cached, so styles made through it are not shared with later
     * calls.
     */
    public static StyleRegistry getInstance(Workbook workbook) {
        try {
            return registries.get(workbook, new Callable<StyleRegistry>() {
                @Override
                public StyleRegistry call() throws Exception {
                    return new StyleRegistry(workbook);
                }
            });
        } catch (ExecutionException ex) {
            logger.warn("Can not create shared style-registry", ex);
            return new StyleRegistry(workbook);
        }
    }

    protected Workbook workbook;

    protected StyleRegistry(Workbook workbook) {
        this.workbook = workbook;
    }

    private String defaultDateFormat = "m/d/yy h:mm";

    private CellStyle defaultDateStyle;

    private CellStyle hyperlinkStyle;

    private CellStyle errorStyle;

    private CellStyle truncatedCellStyle;

    private CellStyle multilineCellStyle;

    private CellStyle headerStyle;

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    /**
     * A null or unchanged format is ignored. A new format clears the cached date style so the next
     * getDefaultDateStyle builds one with it, while cells already styled keep the old style.
     */
    public void setDefaultDateFormat(String defaultDateFormat) {
        if (defaultDateFormat != null && !Objects.equals(defaultDateFormat, this.defaultDateFormat)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using Excel date-format:" + defaultDateFormat);
            }
            this.defaultDateFormat = defaultDateFormat;
            this.defaultDateStyle = null;
        }
    }

    /**
     * Built on first use from the current defaultDateFormat and reused until the format changes.
     */
    public CellStyle getDefaultDateStyle() {
        if (defaultDateStyle == null) {
            defaultDateStyle = POIExcelUtils.createStyleWithFormat(workbook, defaultDateFormat);
        }

        return defaultDateStyle;
    }

    /**
     * Blue single-underlined font with top alignment, created once per registry.
     */
    public CellStyle getHyperlinkStyle() {
        if (hyperlinkStyle == null) {
            hyperlinkStyle = workbook.createCellStyle();
            Font hlink_font = workbook.createFont();
            hlink_font.setUnderline(Font.U_SINGLE);
            hlink_font.setColor(IndexedColors.BLUE.getIndex());
            hyperlinkStyle.setFont(hlink_font);
            hyperlinkStyle.setVerticalAlignment(VerticalAlignment.TOP);
        }
        return hyperlinkStyle;
    }

    public CellStyle getErrorStyle() {
        if (errorStyle == null) {
            errorStyle = POIExcelUtils.createStyle(workbook, IndexedColors.RED.getIndex(), null);
        }
        return errorStyle;
    }

    public CellStyle getTruncatedCellStyle() {
        if (truncatedCellStyle == null) {
            truncatedCellStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setStrikeout(true);
            font.setColor(POIExcelUtils.TRUNCATED_STYLE_COLOR.getIndex());
            truncatedCellStyle.setFont(font);
        }
        return truncatedCellStyle;
    }

    public CellStyle getMultilineCellStyle() {
        if (multilineCellStyle == null) {
            multilineCellStyle = workbook.createCellStyle();
            POIExcelUtils.setWrapText(multilineCellStyle, workbook);
        }
        return multilineCellStyle;
    }

    public CellStyle getHeaderStyle() {
        if(headerStyle == null) {
            headerStyle = workbook.createCellStyle();
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            Font bold = workbook.createFont();
            bold.setBold(true);
            bold.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
            headerStyle.setFont(bold);
        }
        return headerStyle;
    }

    public CellStyle getStyle(String styleName) {
        return get(styleName);
    }

    /**
     * The provider is called only when no style is registered under the name, and it gets the cell
     * it may base the style on. A null result is not registered, so the provider is asked again on
     * the next call.
     */
    public CellStyle getOrCreateStyle(String styleName, Cell cell, Function<Cell, CellStyle> styleProvider) {
        CellStyle style = getStyle(styleName);
        if (style == null && styleProvider != null) {
            style = styleProvider.apply(cell);
            if (style != null) {
                registerStyle(styleName, style);
            }
        }
        return style;
    }

    /**
     * On a miss the provider receives a new workbook style copied from the cell's current style,
     * so it can change it without touching the cell. The copy is added to the workbook even if the
     * provider returns null.
     */
    public CellStyle getOrCreateStyleFromClone(String styleName, Cell cell, Function<CellStyle, CellStyle> styleProvider) {
        CellStyle style = getStyle(styleName);
        if (style == null && styleProvider != null) {
            CellStyle clonedStyle = cloneStyle(cell);
            style = styleProvider.apply(clonedStyle);
            if (style != null) {
                registerStyle(styleName, style);
            }
        }
        return style;
    }

    public CellStyle cloneStyle(CellStyle other) {
        CellStyle clone = workbook.createCellStyle();
        clone.cloneStyleFrom(other);
        return clone;
    }

    public CellStyle cloneStyle(Cell cell) {
        return cloneStyle(cell.getCellStyle());
    }

    /**
     * Replaces any style already registered under the same name and returns the given style for
     * chaining.
     */
    public CellStyle registerStyle(String styleName, CellStyle cellStyle) {
        put(styleName, cellStyle);
        return cellStyle;
    }
}
