/*
 * Lazily builds and caches the Apache POI fonts and cell styles shared by an Excel export, so
 * cells reuse one style object instead of each getting its own. Subclasses map column names to
 * indices and can add URL hyperlinks. Each cached object belongs to the workbook passed on the
 * first call, and later calls return it whatever workbook they are given.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;

public abstract class AbstractExcelExporter {


    private Font boldWhiteFont;

    private Font boldFont;

    private CellStyle boldCellStyle;
    private CellStyle linkStyle;
    private CellStyle dateCellStyle;

    protected CellStyle getLinkStyle(Workbook workbook) {
        // Created once per exporter instance; every later call returns this cached style.
        if (linkStyle == null) {
            linkStyle = ExcelExportUtils.createLinkStyle(workbook);
        }
        return linkStyle;
    }

    protected CellStyle getBoldCellStyle(Workbook workbook) {
        if (boldCellStyle == null) {
            boldCellStyle = ExcelExportUtils.createBoldCellStyle(workbook);
        }
        return boldCellStyle;
    }

    protected Font getBoldWhiteFont(Workbook workbook) {
        if (boldWhiteFont == null) {
            // Starts from the bold font and recolors it white; the cast requires an XSSF workbook.
            boldWhiteFont = ExcelExportUtils.createBoldFont(workbook);
            ((XSSFFont)boldWhiteFont).setColor(POIExcelUtils.createColor("#FFFFFF"));
        }
        return boldWhiteFont;
    }

    protected Font getBoldFont(Workbook workbook) {
        if (boldFont == null) {
            boldFont = ExcelExportUtils.createBoldFont(workbook);
        }
        return boldFont;
    }

    protected CellStyle getDateCellStyle(Workbook workbook) {
        if (dateCellStyle == null ){
            dateCellStyle = ExcelExportUtils.createDateCellStyle(workbook);
        }
        return dateCellStyle;
    }

    /**
     * Builds everything except the plain bold font, which is still created on first use.
     */
    protected void initializeFontsAndStyles(Workbook workbook) {
        getBoldCellStyle(workbook);
        getDateCellStyle(workbook);
        getLinkStyle(workbook);
        getBoldWhiteFont(workbook);
    }

    protected abstract int getColumnIndex(String columnName);

    protected Hyperlink createHyperlink(HttpServletRequest request, Sheet sheet, String url) {
        Hyperlink hyperlink = sheet.getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.URL);
        // The context path goes first, so /issue/5 under context /cb becomes /cb/issue/5 before it
        // is made absolute.
        hyperlink.setAddress(ExcelExportUtils.getFullUrl(request.getContextPath() + url));
        return hyperlink;
    }

}
