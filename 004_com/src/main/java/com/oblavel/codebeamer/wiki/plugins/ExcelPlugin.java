/*
 * Renders a spreadsheet workbook as HTML tables for a wiki page. execute takes the user, context
 * path and locale from the request, initializeParameters copies the plugin parameters into
 * instance fields, and the workbook that Apache POI opens goes to excelToHtml. excelToHtml writes
 * an optional stylesheet import and a live-edit control, then one table per sheet through
 * processSheet. processSheet reads those fields for table and row attributes and formats each
 * cell's value, font, alignment, fill color, comment and hyperlink. The fields are shared state
 * that each call rewrites, so initializeParameters must run before excelToHtml.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.flow.form.ExcelLoader;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Settings and request data live in instance fields that execute rewrites on every call, so two
 * calls overlapping on one instance would mix each other's values.
 */
public class ExcelPlugin extends AbstractArtifactAwareWikiPlugin {
    private static final Logger log = Logger.getLogger(ExcelPlugin.class);
    private static final String newline = System.getProperty("line.separator");
    private static final String SHEET_NAME = "sheet";
    private static final String DOC_ID = "id";
    private static final String PARAM_SRC = "src";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_BORDER = "border";
    private static final String PARAM_CELLPADDING = "cellpadding";
    private static final String PARAM_CELLSPACING = "cellspacing";
    private static final String PARAM_BACKGROUND = "background";
    private static final String PARAM_BACKGROUNDCOLOR = "backgroundcolor";
    private static final String PARAM_HEADERCOLOR = "headercolor";
    private static final String PARAM_HEADERBGCOLOR = "headerbackgroundcolor";
    private static final String PARAM_EVENROWCOLOR = "evenrowcolor";
    private static final String PARAM_EVENROWBGCOLOR = "evenrowbackgroundcolor";
    private static final String PARAM_ODDROWCOLOR = "oddrowcolor";
    private static final String PARAM_ODDROWBGCOLOR = "oddrowbackgroundcolor";
    private static final String PARAM_TABLECLASS = "tableclass";
    private static final String PARAM_HEADERCLASS = "headerclass";
    private static final String PARAM_EVENROWCLASS = "evenrowclass";
    private static final String PARAM_ODDROWCLASS = "oddrowclass";
    private static final String PARAM_STYLESHEET = "stylesheet";
    /* Defaults */
    String sheetName = null;
    /**
     * Parsed from the id parameter. Either it or src must end up non-null or initialization fails.
     * getArtifactId returns it.
     */
    Integer doc_id = null;
    /** the url to be read */
    String src = null;
    String height = null;
    String width = null;
    /**
     * Tables get a border of 1 unless the border parameter overrides it. A blank value drops the
     * attribute, because writeAttribute skips blank values.
     */
    String border = "1";
    String cellpadding = null;
    String cellspacing = null;
    String background = null;
    String backgroundcolor = null;
    String headercolor = "#000000";
    String headerbackgroundcolor = null;
    String evenrowcolor = "#000000";
    String evenrowbackgroundcolor = null;
    String oddrowcolor = "#000000";
    String oddrowbackgroundcolor = null;
    /**
     * CSS classes for the table, the first rendered row and the alternating rows after it.
     */
    String tableclass = "displaytag";
    String headerclass = "exceltableheader";
    String evenrowclass = "exceltableevenrow";
    String oddrowclass = "exceltableoddrow";
    /**  Allow for inclusion of stuff */
    String stylesheet = null;

    private UserDto user = null;
    private Locale locale; // locale from the HTTP request, or the default one
    /**
     * Prefix for the boolean-cell image URLs. It is assigned only when execute has an HTTP
     * request.
     */
    private String contextPath = null;

    @SuppressWarnings("unchecked")
    public String execute(WikiContext wikiContext, Map params) throws PluginException {
        // The cast sits before the try block, so a context of another type fails with
        // ClassCastException rather than a PluginException.
        final CodeBeamerWikiContext context = (CodeBeamerWikiContext) wikiContext;
        user = context.getUser();
        if (wikiContext.getHttpRequest() != null) {
            HttpServletRequest request = wikiContext.getHttpRequest();
            contextPath = request.getContextPath();
            locale = request.getLocale();
        } else {
            // no HTTP request available
            locale = Locale.getDefault();
        }

        // Must run before rendering, because getArtifactId, getSrc and processSheet read the
        // fields it sets. A missing id and src makes it throw before any stream is opened.
        initializeParameters(context, params);

        InputStream in = null;
        try {
            in = getInputStream(context);
            // Open it with Apache POI code
            long startTime = System.currentTimeMillis();
            final StringWriter out = new StringWriter();
            // WorkbookFactory detects binary or XML workbook content from the stream. Only this
            // load is timed.
            final Workbook workbook = WorkbookFactory.create(in);
            long endTime = System.currentTimeMillis();
            NumberFormat durationFormat = NumberFormat.getInstance();
            durationFormat.setMaximumFractionDigits(2);
            // Seconds are logged with at most two fraction digits in the default locale, so 1234
            // ms logs as 1.23 sec.
            log.info("Scanning time: " + durationFormat.format((endTime - startTime) / 1000d) + " sec.");

            // Run the conversion code
            excelToHtml(workbook, out);
            // Closing a StringWriter has no effect on toString, so the HTML is still returned
            // after excelToHtml closes it.
            return out.toString();
        } catch (Throwable ex) {
            // Every failure, errors included, is logged and rethrown as PluginException carrying
            // the message text, or an empty string when there is none.
            String msg = StringUtils.defaultString(ex.getMessage(), "");
            log.warn(msg, ex);
            throw new PluginException("Failed to convert XLS to HTML: " + msg, ex);
        } finally {
            // Close failures are dropped, so they cannot replace the returned HTML or the
            // exception already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Initializes the following properties:
     * <ul>
     * <li>{@link #src}</li>
     * <li>{@link #sheetName}</li>
     * <li>{@link #stylesheet}</li>
     * <li>{@link #height}</li>
     * <li>{@link #width}</li>
     * <li>{@link #border}</li>
     * <li>{@link #cellpadding}</li>
     * <li>{@link #cellspacing}</li>
     * <li>{@link #background}</li>
     * <li>{@link #backgroundcolor}</li>
     * <li>{@link #headercolor}</li>
     * <li>{@link #headerbackgroundcolor}</li>
     * <li>{@link #evenrowcolor}</li>
     * <li>{@link #evenrowbackgroundcolor}</li>
     * <li>{@link #oddrowcolor}</li>
     * <li>{@link #oddrowbackgroundcolor}</li>
     * <li>{@link #tableclass}</li>
     * <li>{@link #headerclass}</li>
     * <li>{@link #evenrowclass}</li>
     * <li>{@link #oddrowclass}</li>
     * </ul>
     * @param context
     *   the wiki context
     * @param params
     *   the input parameters
     * @throws PluginException
     */
    @SuppressWarnings("unchecked")
    private final void initializeParameters(final WikiContext context, final Map params) throws PluginException {
        try {
            try {
                // A missing or non-numeric id makes Integer.valueOf throw. That exception is
                // swallowed, so doc_id keeps whatever value it had before, null on a fresh
                // instance.
                doc_id = Integer.valueOf(getParameter(params, DOC_ID, null));
                log.info("Doc-id: <" + doc_id + ">");
            } catch (Exception ex) {
                // missing or invalid id is ignored
            }

            src = getParameter(params, PARAM_SRC, src);


            // This PluginException is caught by the outer handler and wrapped again with the
            // "Failed to initialize" prefix.
            if (src == null && doc_id == null) {
                throw new PluginException("Parameter 'id' or 'src' is required");
            }

            // Each read passes the field's current value as the fallback argument of getParameter.
            tableclass = getParameter(params, PARAM_TABLECLASS, tableclass);
            headerclass = getParameter(params, PARAM_HEADERCLASS, headerclass);
            evenrowclass = getParameter(params, PARAM_EVENROWCLASS, evenrowclass);
            oddrowclass = getParameter(params, PARAM_ODDROWCLASS, oddrowclass);

            stylesheet = getParameter(params, PARAM_STYLESHEET, stylesheet);
            sheetName = getParameter(params, SHEET_NAME, sheetName);

            // An empty stylesheet becomes null so excelToHtml skips the import.
            // resolveWikiAttachmentURL returns null, so a non-empty value is kept exactly as
            // given.
            if ((stylesheet != null) && (stylesheet.length() > 0)) {
                final String attachmentURL = resolveWikiAttachmentURL(context, stylesheet);
                if (attachmentURL != null) {
                    stylesheet = attachmentURL;
                }
            } else {
                stylesheet = null;
            }

            height = getParameter(params, PARAM_HEIGHT, height);
            width = getParameter(params, PARAM_WIDTH, width);
            border = getParameter(params, PARAM_BORDER, border);
            cellpadding = getParameter(params, PARAM_CELLPADDING, cellpadding);
            cellspacing = getParameter(params, PARAM_CELLSPACING, cellspacing);
            background = getParameter(params, PARAM_BACKGROUND, background);

            // The background gets the same treatment as the stylesheet: an empty value becomes
            // null and any other value passes through unchanged.
            if ((background != null) && (background.length() > 0)) {
                final String attachmentURL = resolveWikiAttachmentURL(context, background);
                if (attachmentURL != null) {
                    background = attachmentURL;
                }
            } else {
                background = null;
            }

            backgroundcolor = getParameter(params , PARAM_BACKGROUNDCOLOR, backgroundcolor);
            headercolor = getParameter(params, PARAM_HEADERCOLOR, headercolor);
            headerbackgroundcolor = getParameter(params, PARAM_HEADERBGCOLOR, headerbackgroundcolor);
            evenrowcolor = getParameter(params, PARAM_EVENROWCOLOR, evenrowcolor);
            evenrowbackgroundcolor = getParameter(params, PARAM_EVENROWBGCOLOR, evenrowbackgroundcolor);
            oddrowcolor = getParameter(params, PARAM_ODDROWCOLOR, oddrowcolor);
            oddrowbackgroundcolor = getParameter(params, PARAM_ODDROWBGCOLOR, oddrowbackgroundcolor);
        } catch (Throwable ex) {
            throw new PluginException("Failed to initialize: " + ex.getMessage(), ex);
        }
    }

    /**
     * Attachment URLs are not resolved.
     * @param wcontext
     * @param name
     * @return always null
     */
    private final String resolveWikiAttachmentURL(WikiContext wcontext, String name) {
        // The local is never assigned, so both callers keep their original parameter value.
        String url = null;
        return url;
    }

    /**
     * Converts an Excel file to HTML.
     * @param workbook
     *   the workbook to be converted.
     * @param writer
     *   the output writer
     * @throws Exception
     */
    private void excelToHtml(Workbook workbook, Writer writer) throws Exception {
        // The stylesheet import and the live-edit control come before every table in the output.
        if (stylesheet != null) {
            embedStylesheetRef(writer, stylesheet);
        }
        writeLiveEditControl(user, writer, contextPath);

        // With no sheet parameter, every sheet from ExcelLoader.getVisibleSheets is rendered in
        // list order. Otherwise only the sheet that Workbook.getSheet finds by name is rendered.
        if (sheetName == null || sheetName.length() == 0) {
            List<Sheet> visibleSheets = ExcelLoader.getVisibleSheets(workbook);
            for (Sheet sheet : visibleSheets) {
                processSheet(workbook, writer, sheet);
            }
        }else {
            // only process the sheet that was requested
            Sheet sheet = workbook.getSheet(sheetName);
            // An unknown sheet name produces an escaped warning span instead of an exception, so
            // the rest of the page still renders.
            if (sheet == null) {
                log.warn("Sheet <" + sheetName + "> doesn't exist");
                writer.write("<span");
                writeAttribute(writer, "class", "warningtext");
                writer.write(">");
                writer.write(StringEscapeUtils.escapeHtml("Sheet \"" + sheetName + "\" doesn't exist"));
                writer.write("</span>");
            } else {
                processSheet(workbook, writer, sheet);
            }
        }

        // The writer is closed once all sheets are done, so nothing may be written to it after
        // this call.
        writer.close();
    }

    private void processSheet(Workbook workbook, Writer writer, Sheet sheet) throws Exception {
        // A sheet with no physical rows produces no output at all, not even an empty table.
        Iterator<Row> itRow = sheet.rowIterator();
        if (!itRow.hasNext()) {
            return;
        }

        writer.write("<table");
        writeAttribute(writer, "class", tableclass);
        writeAttribute(writer, "border", border);
        writeAttribute(writer, "height", height);
        writeAttribute(writer, "width", width);
        writeAttribute(writer, "cellpadding", cellpadding);
        writeAttribute(writer, "cellspacing", cellspacing);
        writeAttribute(writer, "background", background);
        writeAttribute(writer, "bgcolor", backgroundcolor);
        writer.write(">\n");

        // Without a user both formats stay null, which sends dates to DataFormatter further down.
        FastDateFormat userDateFormat = null;
        FastDateFormat userDateTimeFormat = null;
        if (user != null) {
            userDateFormat = user.getDateFormat();
            userDateTimeFormat = user.getDateTimeFormat();
        }

        // The fallback number format takes separators from the request locale and allows up to ten
        // fraction digits with no grouping, so 1234.5 prints as 1234,5 under a German locale.
        DataFormatter formatter = new DataFormatter();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        formatter.setDefaultNumberFormat(new DecimalFormat("#.##########", decimalFormatSymbols));

        // The first rendered row is the header. Parity then counts only rendered rows: the header
        // flips isEvenRow to false, so the first body row gets the odd class and the next one the
        // even class.
        boolean firstRow = true;
        boolean isEvenRow = true;
        while (itRow.hasNext()) {
            Row row = itRow.next();
            short firstCellNum = row.getFirstCellNum();
            // A first cell number of -1 means the row holds no cells. Such rows are skipped and
            // count neither as the header nor toward parity.
            if (firstCellNum == -1) {
                continue;
            }

            // Zero-height rows are hidden in the sheet and are skipped the same way.
            if (row.getZeroHeight()) {
                continue;
            }

            // The zero-based sheet row number is written as an HTML comment, which ties output
            // rows back to sheet rows when some rows were skipped.
            writer.write("<!-- row: " + row.getRowNum() + " -->\n");

            writer.write("<tr");
            if (firstRow) {
                writeAttribute(writer, "class", headerclass);
                writeAttribute(writer, "bgcolor", headerbackgroundcolor);
            } else {
                writeAttribute(writer, "class", isEvenRow ? evenrowclass : oddrowclass);
                writeAttribute(writer, "bgcolor", isEvenRow ? evenrowbackgroundcolor : oddrowbackgroundcolor);
            }
            writer.write(">\n");

            // getLastCellNum is one past the last cell, and the loop starts at column 0 rather
            // than firstCellNum. Missing cells become &nbsp; cells so columns line up across rows:
            // cells only in B and D give four td elements.
            short lc = row.getLastCellNum();
            for (short cc = 0; cc < lc; ++cc) {
                Cell cell = row.getCell(cc);
                if (cell == null) {
                    writer.write("<td>&nbsp;</td>");
                    continue;
                }

                writer.write("<td");
                // Cells whose style does not wrap text are marked nowrap to keep them on one line.
                if (!cell.getCellStyle().getWrapText()) {
                    writeAttribute(writer, "nowrap", "nowrap");
                }

                // A non-blank cell comment becomes the tooltip. A whitespace-only comment trims to
                // null and adds nothing.
                String cellTitle = (cell.getCellComment() != null && cell.getCellComment().getString() != null) ? StringUtils.trimToNull(cell.getCellComment().getString().getString()) : null;

                short fontIndex = cell.getCellStyle().getFontIndex();
                // Font index 0 counts as no font, so cells using the workbook's first font get no
                // style span.
                Font font = (fontIndex != 0) ? workbook.getFontAt(fontIndex) : null;
                // Center and right alignment are copied from the style. General alignment
                // right-aligns numeric and formula cells whatever the formula result type, and
                // everything else stays left.
                String alignString = "left";
                if (cell.getCellStyle().getAlignment() == CellStyle.ALIGN_CENTER) {
                    alignString = "center";
                } else if (cell.getCellStyle().getAlignment() == CellStyle.ALIGN_RIGHT) {
                    alignString = "right";
                } else if ((cell.getCellStyle().getAlignment() == CellStyle.ALIGN_GENERAL) && ((cell.getCellType() == Cell.CELL_TYPE_NUMERIC) || (cell.getCellType() == Cell.CELL_TYPE_FORMULA))) {
                    alignString = "right";
                }
                writeAttribute(writer, "align", alignString);

                String cellContents = "";
                if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // Date-formatted numbers use the user's formats. A time of day other than
                    // midnight, such as 14:30, selects the date-time format; exactly 00:00:00
                    // keeps the date-only format.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        Date date = cell.getDateCellValue();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        FastDateFormat format = userDateFormat;
                        if (userDateTimeFormat != null) {
                            if (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0) {
                                format = userDateTimeFormat;
                            }
                        }
                        // A year before 1900, or a missing user format, falls back to
                        // DataFormatter with the cell's own format.
                        if (cal.get(Calendar.YEAR) >= 1900 && format != null) {
                            cellContents = format.format(date);
                        } else {
                            cellContents = formatter.formatCellValue(cell);
                        }
                    } else {
                        cellContents = formatter.formatCellValue(cell);
                    }
                } else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    // Only the plain characters of rich text are kept; formatting runs within the
                    // text are dropped.
                    cellContents = cell.getRichStringCellValue().toString();
                } else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                    // A formula cell shows its formula as the tooltip unless a comment already set
                    // one. The displayed text is the cached result from getFormulaResult.
                    if (cellTitle == null) {
                        cellTitle = cell.getCellFormula();
                    }
                    cellContents = getFormulaResult(cell, formatter);
                } else {
                    cellContents = formatter.formatCellValue(cell);
                }
                if (cellTitle != null) {
                    writeAttribute(writer, "title", cellTitle);
                }
                // To support background color of Cell
                if (cell.getCellStyle().getFillPattern() == CellStyle.SOLID_FOREGROUND) {
                    // Only solid fills produce a bgcolor. colorToRGBHexString returns null for
                    // color classes it does not know, and writeAttribute then omits the attribute.
                    Color color = cell.getCellStyle().getFillForegroundColorColor();
                    if (color != null) {
                        writeAttribute(writer, "bgcolor", colorToRGBHexString(color));
                    }
                }
                writer.write(">");

                boolean useSpan = false;
                // Error cells never get a font span.
                if (font != null && cell.getCellType() != Cell.CELL_TYPE_ERROR) {
                    StringBuilder style = new StringBuilder();

                    short c = font.getColor();
                    // Font colors are resolved only for binary workbooks, through their custom
                    // palette. Fonts in other workbook types add no color rule.
                    if (c != Font.COLOR_NORMAL && (workbook instanceof HSSFWorkbook)) {
                        HSSFColor color = ((HSSFWorkbook) workbook).getCustomPalette().getColor(c);
                        if (color != null) {
                            style.append("color:" + colorToRGBHexString(color) + ";");
                        }
                    }

                    String fontName = font.getFontName();
                    if (StringUtils.isNotEmpty(fontName)) {
                        style.append("font-family:" + fontName + ";");
                    }

                    short fontHeight = font.getFontHeightInPoints();
                    // A zero point size adds no size rule. Any weight above normal counts as bold.
                    if (fontHeight != 0) {
                        style.append("font-size:" + fontHeight + "pt;");
                    }
                    if (font.getBoldweight() > Font.BOLDWEIGHT_NORMAL) {
                        style.append("font-weight:bold;");
                    }
                    if (font.getItalic()) {
                        style.append("font-style:italic;");
                    }
                    // The span is opened only when at least one rule was collected, and useSpan
                    // records that it must be closed after the content.
                    if (style.length() != 0) {
                        writer.write("<span style=\"" + StringEscapeUtils.escapeHtml(style.toString()) + "\">");
                        useSpan = true;
                    }
                }
                // Blank cells and null contents, such as a formula whose cached string result is
                // empty, print &nbsp; so the cell still shows.
                if (cell.getCellType() != Cell.CELL_TYPE_BLANK && cellContents != null) {

                    if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                        boolean value = cell.getBooleanCellValue();
                        // Booleans render as a yes or no emoticon image under the context path
                        // instead of text.
                        String image = "/images/emoticons/" + (value ? "yes" : "no") + ".gif";
                        String html = "<img class='emoticon' src='" + contextPath + image + "' />";
                        writer.write(html);
                    } else if (cell.getHyperlink() != null && StringUtils.isNotBlank(cell.getHyperlink().getAddress()) && isSafeLinkAddress(cell.getHyperlink().getAddress())) {
                        writer.write("<a href=\"" + StringEscapeUtils.escapeHtml(cell.getHyperlink().getAddress()) + "\">" + StringEscapeUtils.escapeHtml(cellContents) + "</a>");
                    } else {
                        writer.write(StringEscapeUtils.escapeHtml(cellContents));
                    }
                }else {
                    writer.write("&nbsp;");
                }
                if (useSpan) {
                   writer.write("</span>");
                }
                writer.write("</td>\n");
            }
            writer.write("</tr>\n");

            // Both flags change only after a row has been written, which is why skipped rows leave
            // the header choice and the alternation unchanged.
            firstRow = false;
            isEvenRow = !isEvenRow;
        }
        writer.write("</table>");
    }

    /**
     * get the formula result
     * @param cell the cell to be checked
     * @param formatter
     * @return the formula result as String
     */
    protected String getFormulaResult(Cell cell, DataFormatter formatter) {
        String value = null;

        // Formatting follows the cached result type; the formula itself is not evaluated again
        // here.
        switch (cell.getCachedFormulaResultType())
        {
            case Cell.CELL_TYPE_NUMERIC:
                if (cell.getCellStyle() != null) {
                    // A numeric result is formatted with the style's format index and format
                    // string. A missing style or a blank format string leaves value null, so
                    // formatCellValue is used instead.
                    int formatIndex = cell.getCellStyle().getDataFormat();
                    String formatString = cell.getCellStyle().getDataFormatString();
                    if (formatString != null && formatString.trim().length() != 0) {
                        value = formatter.formatRawCellContents(cell.getNumericCellValue(), formatIndex, formatString);
                    }
                }
                if (value == null) {
                    value = formatter.formatCellValue(cell);
                }
                break;

            case Cell.CELL_TYPE_BOOLEAN:
                value = Boolean.toString(cell.getBooleanCellValue());
                break;

            case Cell.CELL_TYPE_ERROR:
                // Error codes are turned into their display text for error values.
                value = ErrorEval.getText(cell.getErrorCellValue());
                break;

            case Cell.CELL_TYPE_STRING:
            // String results and any other cached type are read as a rich string. An empty string
            // leaves null, which processSheet renders as &nbsp;.
            default:
                RichTextString str = cell.getRichStringCellValue();
                if (str != null && str.length() > 0) {
                    value = str.toString();
                }
                break;
        }
        return value;
    }

    private static String colorToRGBHexString(org.apache.poi.ss.usermodel.Color color) {
        String htmlColor = null;
        // Palette colors supply short triplets and XSSF colors supply byte arrays. Any other color
        // type returns null.
        if (color instanceof HSSFColor) {
            short[] rgb = ((HSSFColor) color).getTriplet();
            htmlColor = "#" + valueToHexString(rgb[0]) + valueToHexString(rgb[1]) + valueToHexString(rgb[2]);
        } else if (color instanceof XSSFColor) {
            // A byte of -1, for example, masks to 255 and is written as ff.
            byte[] rgb = ((XSSFColor) color).getRgb();
            // bytes are signed, mask them to 0..255
            htmlColor = "#" + valueToHexString(rgb[0] & 0xFF) + valueToHexString(rgb[1] & 0xFF) + valueToHexString(rgb[2] & 0xFF);
        }
        return htmlColor;
    }

    private static boolean isSafeLinkAddress(String address) {
        // Spaces and control characters are removed and case lowered first, so "Java Script:" is caught too.
        String normalized = address.replaceAll("[\\x00-\\x20\\x7f]", "").toLowerCase(Locale.ENGLISH);
        // Only these two schemes are rejected; every other address, relative or absolute, is
        // accepted.
        return !(normalized.startsWith("javascript:") || normalized.startsWith("vbscript:"));
    }

    private static String valueToHexString(int value) {
        // Pads one color channel to two hex digits, so 10 gives 0a and 255 gives ff.
        if (value < 16) {
            return "0" + Integer.toHexString(value);
        } else {
            return Integer.toHexString(value);
        }
    }

    private static void writeAttribute(Writer writer, String attname, String attvalue) throws IOException {
        // Null, empty or whitespace-only values omit the attribute entirely, which is how unset
        // parameters disappear from the markup. Written values are HTML-escaped.
        if (StringUtils.isNotBlank(attvalue)) {
            writer.write(" " + attname + "=\"" + StringEscapeUtils.escapeHtml(attvalue) + "\"");
        }
    }

    private void embedStylesheetRef(Writer writer, String cssref) throws Exception {
        // The import sits inside an HTML comment within a style block, and each line ends with the
        // platform line separator.
        writer.write("<STYLE TYPE='text/css'>" + newline);
        writer.write("<!--" + newline);
        writer.write("@import url(" + escapeCssUrl(cssref) + ");" + newline);
        writer.write("-->" + newline);
        writer.write("</STYLE>" + newline);
    }

    private static String escapeCssUrl(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Control characters, DEL, space, quotes, parentheses, backslash and angle brackets
            // become a CSS hex escape ended by a space, so "a b(c" becomes "a\20 b\28 c".
            if (ch < 0x20 || ch == 0x7f || " \"'()\\<>".indexOf(ch) >= 0) {
                sb.append('\\').append(Integer.toHexString(ch)).append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    protected Integer getArtifactId() {
        // Returns the id parsed by initializeParameters to the base class, or null when none was
        // parsed.
        return doc_id;
    }

    @Override
    protected String getSrc() {
        // Returns the src parameter read by initializeParameters, or null when it was not given.
        return src;
    }

    @Override
    protected String getIconName() {
        // Names the icon image used for this plugin.
        return "mime-excel.gif";
    }
}
