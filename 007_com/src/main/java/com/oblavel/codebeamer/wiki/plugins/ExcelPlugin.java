/*
 * Renders a spreadsheet as HTML tables inside a wiki page. execute reads the plugin parameters
 * into instance fields and passes the source stream to workbookSizeCheck, which yields a temporary
 * file. It opens that file as a POI Workbook and hands it to excelToHtml, which writes one table
 * per chosen sheet through processSheet. processSheet drives the per-cell helpers for attributes
 * (wrap, alignment, title, fill color) and for content (value text, font styling, links, boolean
 * icons). The user, locale, context path and rendering settings are stored in fields by execute
 * before any rendering starts, and the helpers read them from there.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.flow.form.ExcelLoader;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.text.excel.WorkbookSizeCheck;
import com.oblavel.codebeamer.text.excel.WorkbookSizeLimits;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.File;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wiki macro plugin to display Microsoft Excel table of an attachment
 */
public class ExcelPlugin extends AbstractArtifactAwareWikiPlugin {

	private static final Logger log = Logger.getLogger(ExcelPlugin.class);

	/**
	 * Used only by embedStylesheetRef to end each line of the style block.
	 */
	private static final String newline = System.getProperty("line.separator");

	/**
	 * Names of the wiki plugin parameters read in initializeParameters; a non-empty sheet value
	 * renders that one sheet, otherwise every visible sheet is rendered.
	 */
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
    /**
     * These override the caps held in sizeLimits, which processSheet applies while it writes rows
     * and columns.
     */
    private static final String PARAM_MAX_COLUMNS = "maxColumns";
    private static final String PARAM_MAX_ROWS = "maxRows";

    /**
     * Rendering settings; each starts at the value shown and is overwritten in
     * initializeParameters, which passes the current field value as the fallback to getParameter.
     */
    String sheetName = null;
    String height = null;
    String width = null;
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
     * CSS class names put on the table, the header row and the alternating body rows.
     */
    String tableclass = "displaytag";
    String headerclass = "exceltableheader";
    String evenrowclass = "exceltableevenrow";
    String oddrowclass = "exceltableoddrow";

    String stylesheet = null;

 	/**
 	 * Set on each execute call from the wiki context; it supplies the date formats for date cells,
 	 * and when it is null the cells' own formats are used instead.
 	 */
 	private UserDto user = null;

    /**
     * Locale of the HTTP request, or the JVM default when there is no request; it decides the
     * decimal separator of the default number format.
     */
    private Locale locale;

    /**
     * Prefix for the boolean icon URLs; it is only assigned when an HTTP request is present.
     */
    private String contextPath = null;
    
    /**
     * Default caps of 1000 rows and 100 columns per rendered sheet, which the maxRows and
     * maxColumns parameters can override.
     */
    private WorkbookSizeLimits sizeLimits = new WorkbookSizeLimits().setMaxRows(1000).setMaxColumns(100);
    
    /**
     * Inspects the incoming stream and returns the temporary file that the workbook is then opened
     * from.
     */
    @Autowired
    private WorkbookSizeCheck workbookSizeCheck;
    
    /**
     * Bytes per mebibyte, used to report memory in whole MB, since integer division truncates.
     */
    private static final int MB = 1024 * 1024;

	/**
	 * Drives one render: it captures the user, locale and context path, loads the parameters,
	 * copies the source through the size check into a temporary file, opens it, converts it to
	 * HTML and returns the markup. Any Throwable, including errors and runtime exceptions, is
	 * logged and rethrown as a PluginException that keeps the original message.
	 */
	@Override
	public String execute(WikiContext wikiContext, Map params) throws PluginException {
		super.execute(wikiContext, params);

		CodeBeamerWikiContext context = (CodeBeamerWikiContext) wikiContext;

		this.user = context.getUser();

        if (wikiContext.getHttpRequest() != null) {
            HttpServletRequest request = wikiContext.getHttpRequest();
            this.contextPath = request.getContextPath();
            this.locale = request.getLocale();
        }
        else{
            this.locale = Locale.getDefault();
        }

        // Must run before the input is read, because it fails fast when neither id nor src is
        // given.
        initializeParameters(context, params);

        File tmpFile = null;
		try {
			// The stream is closed right after the size check and before the workbook is opened,
			// because only the temporary file is used from here on.
			InputStream in = getInputStream(context);
			try {
				tmpFile = workbookSizeCheck.checkLimits(in);
			} finally {
				IOUtils.closeQuietly(in);
			}

			long startTime = System.currentTimeMillis();
			// The memory deltas are approximate: garbage collection between the two samples can
			// make them small or even negative.
			long startMem = getUsedMemory();

			// The workbook is opened from a File, and the inner finally closes it before the outer
			// finally deletes that file, since a file-backed workbook may still read from it.
			Workbook workbook = WorkbookFactory.create(tmpFile);
			try {
				long open = System.currentTimeMillis() - startTime;
				long endMem = getUsedMemory();
				log.info("Opening Excel Workbook took: " + formatMillisAsSeconds(open) + " sec, used memory:" + (endMem - startMem) / MB + "MB");
				
				startTime = System.currentTimeMillis();
				startMem = getUsedMemory();
				
				StringWriter out = new StringWriter();
				excelToHtml(workbook, out, context);
				
				open = System.currentTimeMillis() - startTime;
				endMem = getUsedMemory();
				log.info("Converting to HTML took: " + formatMillisAsSeconds(open) + " sec, used memory:" + (endMem - startMem) / MB + "MB" );
				
				return out.toString();
			} finally {
				workbook.close();
			}
		} catch (Throwable ex) {
			// A null message becomes an empty string, so the PluginException text never reads
			// "null".
			String msg = StringUtils.defaultString(ex.getMessage(), "");
            log.warn(msg, ex);
			throw new PluginException("Failed to convert XLS to HTML: " + msg, ex);
		} finally {
			// tmpFile is still null when the stream lookup or the size check itself threw, so
			// there is nothing to delete.
			if (tmpFile != null) {
				FileUtils.deleteQuietly(tmpFile);
			}
		}
	}
    
    /**
     * Samples the heap in use as total minus free memory and logs both in whole MB; e.g. 300 MB
     * total with 120 MB free returns the byte count for 180 MB.
     */
    private long getUsedMemory() {
    	Runtime rt = Runtime.getRuntime();
    	long mem = rt.totalMemory() - rt.freeMemory();
    	NumberFormat fmt = NumberFormat.getInstance(Locale.US);
    	log.info("Total memory:" + fmt.format(rt.totalMemory() / MB) + "MB, used memory: " + fmt.format(mem / MB));
    	return mem;
    }

    /**
     * Renders milliseconds as seconds with at most two fraction digits in the JVM default locale,
     * e.g. 1234 ms gives 1.23 and 500 ms gives 0.5.
     */
    private String formatMillisAsSeconds(long ms) {
    	NumberFormat durationFormat = NumberFormat.getInstance();
    	durationFormat.setMaximumFractionDigits(2);
    	String secs = durationFormat.format(((double) ms) / 1e3);
		return secs;
    }

    /**
     * Copies the plugin parameters into the fields, each defaulting to the value currently held.
     * Any failure, including the missing-source check, is wrapped in a PluginException whose
     * message starts with "Failed to initialize".
     */
    private final void initializeParameters(final WikiContext context, final Map params) throws PluginException {
    	try {
	        // src and id are inherited fields; at least one of them must be set to locate the
	        // workbook.
	        if (src == null && id == null) {
	            throw new PluginException("Parameter '" + DOC_ID + "' or '" + PARAM_SRC + "' is required");
	        }

	        tableclass = getParameter(params, PARAM_TABLECLASS, tableclass);
	        headerclass = getParameter(params, PARAM_HEADERCLASS, headerclass);
	        evenrowclass = getParameter(params, PARAM_EVENROWCLASS, evenrowclass);
	        oddrowclass = getParameter(params, PARAM_ODDROWCLASS, oddrowclass);
	        stylesheet = getParameter(params, PARAM_STYLESHEET, stylesheet);

	        sheetName = getParameter(params, SHEET_NAME, sheetName);

	        // An empty stylesheet value is normalized to null, so excelToHtml skips the style
	        // block entirely.
	        if (stylesheet != null && stylesheet.length() > 0) {
	            String attachmentURL = resolveWikiAttachmentURL(context, stylesheet);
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

	        // Same normalization as for the stylesheet: an empty background becomes null and no
	        // background attribute is written.
	        if (background != null && background.length() > 0) {
	            String attachmentURL = resolveWikiAttachmentURL(context, background);
	            if (attachmentURL != null) {
	                background = attachmentURL;
	            }
	        } else {
	            background = null;
	        }

	        backgroundcolor = getParameter(params, PARAM_BACKGROUNDCOLOR, backgroundcolor);   
	        headercolor = getParameter(params, PARAM_HEADERCOLOR, headercolor);   
	        headerbackgroundcolor = getParameter(params, PARAM_HEADERBGCOLOR, headerbackgroundcolor);   
	        evenrowcolor = getParameter(params, PARAM_EVENROWCOLOR, evenrowcolor);   
	        evenrowbackgroundcolor = getParameter(params, PARAM_EVENROWBGCOLOR, evenrowbackgroundcolor);   
	        oddrowcolor = getParameter(params, PARAM_ODDROWCOLOR, oddrowcolor);   
	        oddrowbackgroundcolor = getParameter(params, PARAM_ODDROWBGCOLOR, oddrowbackgroundcolor);   
	        
	        // NumberUtils.toInt returns the current cap when the parameter is absent or not an
	        // integer, e.g. maxRows=abc keeps the default 1000 while maxRows=50 lowers it to 50.
	        sizeLimits.setMaxRows(NumberUtils.toInt(getParameter(params, PARAM_MAX_ROWS), sizeLimits.getMaxRows()));
	        sizeLimits.setMaxColumns(NumberUtils.toInt(getParameter(params, PARAM_MAX_COLUMNS), sizeLimits.getMaxColumns()));
        
    	} catch (Throwable ex) {
    		throw new PluginException("Failed to initialize: " + ex.getMessage(), ex);
    	}
    }
    
    @Override
    protected String getOfficeEditIcon() {
    	return "newskin/action/icon_excel_export_blue.png";  
    }

	/**
     * Attachment URLs are not resolved; always returns null, so the given name is used as is.
	 */
	private final String resolveWikiAttachmentURL(final WikiContext wcontext, String name) {
        return null;
	}

	/**
	 * Writes, in order, the optional stylesheet import, the office edit control from the base
	 * class and then the tables, and finally closes the writer. Closing a StringWriter has no
	 * effect, so execute can still read the result afterwards.
	 */
	private void excelToHtml(Workbook workbook, Writer writer, CodeBeamerWikiContext context) throws Exception {
        // open stylesheet
        if (stylesheet != null) {
            embedStylesheetRef(writer, stylesheet);
        }

        writer.append(writeOfficeEditControl(context));

        // A named sheet that is missing yields an escaped warning span instead of an exception, so
        // the rest of the page still renders.
        if (sheetName != null && sheetName.length() != 0) {

            Sheet sheet = workbook.getSheet(sheetName);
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
        } else {
            // process all visible sheets
            List<Sheet> visibleSheets = ExcelLoader.getVisibleSheets(workbook);

            for (Sheet sheet : visibleSheets)
                processSheet(workbook, writer, sheet);
        }

        writer.close();
    }

    /**
     * Writes one HTML table for a sheet, or nothing at all if the sheet has no rows. The first
     * rendered row gets the header class and color, and later rows alternate between the even and
     * odd settings.
     */
    private void processSheet(Workbook workbook, Writer writer, Sheet sheet) throws Exception {
        Iterator<Row> itRow = sheet.rowIterator();
        if (!itRow.hasNext())
            return;

        // start table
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

        boolean firstRow = true;

        // Without a user these stay null, and getCellContent falls back to each cell's own format.
        FastDateFormat userDateFormat = null;
        FastDateFormat userDateTimeFormat = null;
        if (user != null) {
            userDateFormat = user.getDateFormat();
            userDateTimeFormat = user.getDateTimeFormat();
        }
        
        // One formatter is built per sheet. Its default number format, used for General-formatted
        // numbers, prints up to ten fraction digits without trailing zeros and uses the request
        // locale's separator, e.g. 3.50 prints as 3.5, or as 3,5 in a German locale.
        final DataFormatter formatter = new DataFormatter();
        
        final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        formatter.setDefaultNumberFormat(new DecimalFormat("#.##########", decimalFormatSymbols));
        
        // Starts true so the first body row after the header is styled as even.
        boolean isEvenRow = true;

        int rowIdx = 0;
		// hasNext is checked first, so rowIdx only counts rows actually taken from the iterator.
		// Skipped empty or hidden rows still use up the cap, so with maxRows 1000 at most 1000
		// physical rows are read.
		while (itRow.hasNext() && rowIdx++ < sizeLimits.getMaxRows()) {
        	Row row = itRow.next();
            short firstCellNum = row.getFirstCellNum();
            // A first cell number of -1 means the row has no cells. Such rows and zero-height rows
            // produce no output and change neither the header flag nor the even/odd state.
            if (firstCellNum == -1 || row.getZeroHeight())
                continue;
            
            // set row
            writer.write("<tr row=\"" + row.getRowNum() + "\" ");
            if (firstRow) {
                writeAttribute(writer, "class", headerclass);
                writeAttribute(writer, "bgcolor", headerbackgroundcolor);                
            } else {
                writeAttribute(writer, "class", (isEvenRow ? evenrowclass : oddrowclass));
                writeAttribute(writer, "bgcolor", (isEvenRow ? evenrowbackgroundcolor : oddrowbackgroundcolor));                
            }

            writer.write(">\n");

            // for each cell
            short lc = row.getLastCellNum();
            // getLastCellNum is one past the last cell index. The loop starts at 0 rather than at
            // the first cell, so leading empty columns render as blank cells and columns stay
            // aligned across rows.
            for (short cc = 0; cc < lc; cc++) {
            	// Columns at or beyond maxColumns are dropped; with the default of 100, indexes 0
            	// to 99 are shown.
            	if (cc >= sizeLimits.getMaxColumns()) {
            		continue;
            	}
            	
                Cell cell = row.getCell(cc);
                if (cell == null) {
                    // A missing cell still gets a non-breaking space so that the table cell keeps
                    // its height.
                    writer.write("<td>&nbsp;</td>");
                } else {
                    writer.write("<td");

                    // no wrap
                    writeNoWrap(writer, cell);

                    // set cell alignment
                    writeAlignment(writer, cell);

                    // set the title
                    writeCellTitle(writer, cell);
                   
                    writeBgColor(writer, cell);

                    writer.write(">");

                    // write cell content
                    String cellContents = getCellContent(userDateFormat, userDateTimeFormat, formatter, cell);
                    // The content is computed as plain text first; writeCellContent then wraps it
                    // in font styling, turns it into a link or replaces it with a boolean icon.
                    writeCellContent(workbook, writer, cell, cellContents);
               
                    
                    writer.write("</td>\n");
                }
            }

            writer.write("</tr>\n");

            firstRow = false;
            isEvenRow = !isEvenRow;
        }

        // end table
        writer.write("</table>");
    }

	/**
	 * Only solid-foreground fills set the cell's bgcolor, which then takes precedence over the
	 * row's bgcolor in the browser.
	 */
	private void writeBgColor(Writer writer, Cell cell) {
		if (cell.getCellStyle().getFillPatternEnum() == FillPatternType.SOLID_FOREGROUND) {
			try {
	            Color color = cell.getCellStyle().getFillForegroundColorColor();
				if (color != null) {
					writeAttribute(writer, "bgcolor", POIExcelUtils.colorToRGBHexString(color));
				}
			} catch (Exception ex) {
				// colors that cannot be converted are logged and skipped
                log.warn(ex.toString(), ex);
			}
        }
	}

	/**
	 * The title tooltip comes from the trimmed cell comment. If there is no comment or it is
	 * blank, formula cells show their formula text instead, e.g. SUM(A1:A3).
	 */
	private void writeCellTitle(Writer writer, Cell cell) throws IOException {
		String cellTitle = cell.getCellComment() != null && cell.getCellComment().getString() != null
		        ? StringUtils.trimToNull(cell.getCellComment().getString().getString())
		        : null;
		
		if (cellTitle == null) {
			if (cell.getCellTypeEnum() == CellType.FORMULA) {
				cellTitle = cell.getCellFormula();
			}
		}
		
		if (cellTitle != null) {
			writeAttribute(writer, "title", cellTitle);
		}
	}

	/**
	 * Cells without the wrap-text style get nowrap, so long text stays on one line.
	 */
	private void writeNoWrap(Writer writer, Cell cell) throws IOException {
		if (!cell.getCellStyle().getWrapText()) {
            writeAttribute(writer, "nowrap", "nowrap");
        }
	}

	/**
	 * Turns a cell into display text by type. Date-formatted numbers use the user's formats when
	 * they are present, strings use their plain rich text, and formulas use their cached result.
	 * Other numbers and any remaining types go through the DataFormatter.
	 */
	private String getCellContent(FastDateFormat userDateFormat, FastDateFormat userDateTimeFormat, final DataFormatter formatter,
			Cell cell) {
		String cellContents;
		// in case of numeric type, it might be a date as well
		if (cell.getCellTypeEnum() == CellType.NUMERIC) {
		    if (DateUtil.isCellDateFormatted(cell)) {
		        Date date = cell.getDateCellValue();
		        Calendar cal = Calendar.getInstance();
		        cal.setTime(date);
		        
		        FastDateFormat format = userDateFormat;
		        // A time of day other than midnight switches to the date-time format, e.g. a value
		        // at 14:30 also shows the time, while one at exactly 00:00:00 shows only the date.
		        if (userDateTimeFormat != null && (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0)) {
		        	// print the time as well
		            format = userDateTimeFormat;
		        }
		        if (cal.get(Calendar.YEAR) < 1900 || format == null) {
		            // dates before 1900, or no user format: use the cell's own format
		            cellContents = formatter.formatCellValue(cell);
		        } else {
		            cellContents = format.format(date);
		        }
		    } else {
		        cellContents = formatter.formatCellValue(cell);
		    }
		} else if (cell.getCellTypeEnum() == CellType.STRING) {
		    cellContents = cell.getRichStringCellValue().toString();
		} else if (cell.getCellTypeEnum() == CellType.FORMULA) {
			cellContents = getFormulaResult(cell, formatter);
		} else {
		    cellContents = formatter.formatCellValue(cell);
		}
		return cellContents;
	}

	/**
	 * Resolves a font color to a hex string. For HSSF workbooks a non-default indexed color is
	 * looked up in the custom palette, and for XSSF fonts the font's own color is converted. Any
	 * other case returns null, and then no color style is written.
	 */
	private String getColor(Workbook workbook, Font font) {
		short c = font.getColor();
		if (c != HSSFFont.COLOR_NORMAL && workbook instanceof HSSFWorkbook) {
			HSSFWorkbook hssfWorkbook = (HSSFWorkbook)workbook;
			HSSFColor color = hssfWorkbook.getCustomPalette().getColor(c);
			if (color != null) {
			    return POIExcelUtils.colorToRGBHexString(color);
			}
		}
		if (font instanceof XSSFFont) {
		    XSSFFont xssfFont = (XSSFFont)font;
		    XSSFColor xssfColor = xssfFont.getXSSFColor();
		    return POIExcelUtils.colorToRGBHexString(xssfColor);
		}
		return null;
	}

	/**
	 * Writes the already formatted text, wrapped in a style span when the cell has a font index
	 * other than 0. Font index 0 gets no span, and neither do boolean cells, which render as an
	 * icon.
	 */
	private void writeCellContent(Workbook workbook, Writer writer, Cell cell, String cellContents) throws IOException {
		short fontIndex = cell.getCellStyle().getFontIndex();
		Font font = fontIndex != 0 ? workbook.getFontAt(fontIndex) : null;
		boolean useSpan = false;

		if (font != null && cell.getCellTypeEnum() != CellType.BOOLEAN) {
			StringBuilder style = new StringBuilder();

			String color = getColor(workbook, font);
			if (color != null) {
			    style.append("color:" + color + ";");
			}

			String fontName = font.getFontName();
			if (StringUtils.isNotEmpty(fontName)) {
			    // The font name is HTML-escaped because it ends up inside a double-quoted style
			    // attribute.
			    style.append("font-family:" + StringEscapeUtils.escapeHtml(fontName) + ";");
			}
			short fontHeight = font.getFontHeightInPoints();
			// The font size is in whole points, e.g. an 11 pt font gives font-size:11pt.
			if (fontHeight != 0) {
			    style.append("font-size:" + fontHeight + "pt;");
			}

			if (font.getBold()) {
			    style.append("font-weight:bold;");
			}

			if (font.getItalic()) {
			    style.append("font-style:italic;");
			}

			if (style.length() != 0) {
			    writer.write("<span style=\"" + style + "\">");
			    useSpan = true;
			}
		}

		// Blank cells and null content, such as a formula whose cached string result is empty,
		// fall back to a non-breaking space.
		if (cell.getCellTypeEnum() != CellType.BLANK && cellContents != null) {
			if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
				final boolean value = cell.getBooleanCellValue();
				// Booleans show a yes or no emoticon image under the web context path instead of
				// TRUE or FALSE text.
				String image = "/images/emoticons/" + (value ? "yes" : "no") + ".gif";
			    String html = "<img class='emoticon' src='" + this.contextPath + image + "' />";
				writer.write(html);
			} else if (cell.getHyperlink() != null && StringUtils.isNotBlank(cell.getHyperlink().getAddress()) && !isScriptUrl(cell.getHyperlink().getAddress())) {
			    // Reached only when the link address is non-blank and isScriptUrl did not match
			    // it; both the address and the text are HTML-escaped.
			    writer.write("<a href=\"" + StringEscapeUtils.escapeHtml(cell.getHyperlink().getAddress()) + "\">" + StringEscapeUtils.escapeHtml(cellContents) + "</a>");
			} else {
				writer.write(StringEscapeUtils.escapeHtml(cellContents));
			}
		} else {
		    writer.write("&nbsp;");
		}

		// The span is closed only if one was opened above, which keeps the markup balanced.
		if (useSpan) {
		    writer.write("</span>");
		}
	}

	/**
	 * Maps horizontal alignment to the align attribute. CENTER and RIGHT are kept, General
	 * alignment right-aligns numeric and formula cells, and everything else, including justify or
	 * fill, becomes left.
	 */
	private void writeAlignment(Writer writer, Cell cell) throws IOException {
		// set cell alignment
		String alignString = "left";

		if (cell.getCellStyle().getAlignmentEnum() == HorizontalAlignment.CENTER) {
		    alignString = "center";
		} else if (cell.getCellStyle().getAlignmentEnum() == HorizontalAlignment.RIGHT) {
		    alignString = "right";
		} else {
		    if (cell.getCellStyle().getAlignmentEnum() == HorizontalAlignment.GENERAL
		            && (cell.getCellTypeEnum() == CellType.NUMERIC || cell.getCellTypeEnum() == CellType.FORMULA)) {
		        alignString = "right";
		    }
		}

		writeAttribute(writer, "align", alignString);
	}


    /**
     * Helper method that formats the cached result of a formula cell
     *
     * @return the formula result represented as a String, or null
     */
    protected String getFormulaResult(Cell cell, final DataFormatter formatter) {
        String value = null;

        // Uses the result cached in the file; formulas are not re-evaluated here, so the output
        // matches the last calculation saved with the workbook.
        switch (cell.getCachedFormulaResultTypeEnum()) {
            case NUMERIC:
                if (cell.getCellStyle() != null) {
                    int formatIndex = cell.getCellStyle().getDataFormat();
                    String formatString = cell.getCellStyle().getDataFormatString();

                    // A non-blank format string applies the cell's own number format, e.g. 0.00%
                    // turns 0.256 into 25.60%; otherwise the formatter's default number format is
                    // used.
                    if (formatString != null && formatString.trim().length() != 0) {
                        value = formatter.formatRawCellContents(cell.getNumericCellValue(), formatIndex, formatString);
                    }
                }
                if(value == null) {
                	// no format specified
                    value = formatter.formatCellValue(cell);
                }
                break;

            case BOOLEAN:
                value = Boolean.toString(cell.getBooleanCellValue());
                break;

            case ERROR:
                // Error codes become their spreadsheet text, such as #DIV/0!.
                value = ErrorEval.getText(cell.getErrorCellValue());
                break;

            // Covers string results and any other type; an empty string yields null, which
            // writeCellContent renders as a non-breaking space.
            default:
                RichTextString str = cell.getRichStringCellValue();
                if (str != null && str.length() > 0) {
                    value = str.toString();
                }
                break;
        }

        return value;
    }

    /**
     * E.g. a tab in front of "VBScript:run" is stripped and the lowered text starts with
     * vbscript:, so the link is dropped and only the cell text is written.
     */
    private static boolean isScriptUrl(String url) {
        // Spaces and control characters are removed and case lowered first, so "Java Script:" is caught too.
        String normalized = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH);
        return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
    }

    /**
     * Null or blank values write nothing, which is how optional settings left null disappear from
     * the markup; non-blank values are HTML-escaped inside double quotes.
     */
    private static void writeAttribute(Writer w, String attname, String attvalue) throws IOException {
        if (StringUtils.isNotBlank(attvalue)) {
            w.write(" " + attname + "=\"" + StringEscapeUtils.escapeHtml(attvalue) + "\"");
        }
    }

    private void embedStylesheetRef(final Writer writer, final String cssref) throws Exception {
        writer.write("<STYLE TYPE='text/css'>" + newline);
        writer.write("<!--" + newline);
        writer.write("@import url(\"" + escapeCssString(cssref) + "\");" + newline);
        writer.write("-->" + newline);
        writer.write("</STYLE>" + newline);
    }

    /**
     * Replaces quotes, backslash, angle brackets, ampersand and control characters with CSS hex
     * escapes followed by a space terminator, e.g. a double quote becomes \22 and < becomes \3c,
     * each followed by a space.
     */
    private static String escapeCssString(final String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || Character.isISOControl(c)) {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

	@Override
	protected String getIconName() {
		return "mime-excel.gif";
	}

}
