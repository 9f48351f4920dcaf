/*
 * Renders an XLS workbook, read through the base class by artifact id or by source, as HTML tables
 * for a wiki page. execute takes the user, locale and context path from the wiki context, fills
 * the instance fields through initializeParameters, and parses the stream with POI. It then hands
 * the workbook to excelToHtml, which writes an optional stylesheet import and the live-edit
 * control. excelToHtml then calls processSheet for every visible sheet or for the one named sheet.
 * processSheet writes one table per sheet, with header, even and odd row styling and per-cell
 * alignment, value formatting, fill color, font span, tooltip and hyperlink. All settings live in
 * instance fields, and each parameter uses the field's current value as its default, so a value
 * left by an earlier call on the same instance carries over when a later call omits it.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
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
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * Parses excel document into html.
 */
public class ExcelPlugin extends AbstractArtifactAwareWikiPlugin
{

	/** The Constant log. */
	private static final Logger log = Logger.getLogger(ExcelPlugin.class);

	/** The Constant newline. */
	private static final String newline = System.getProperty("line.separator");
	/** The Constant SHEET_NAME. */
	private static final String SHEET_NAME = "sheet";
	/** The Constant DOC_ID. */
	private static final String DOC_ID = "id";

	private static final String PARAM_SRC = "src"; // URL of the XLS document
													// (required unless id is given)

	private static final String PARAM_HEIGHT = "height"; // HTML table height
															// (optional)

	private static final String PARAM_WIDTH = "width"; // HTML table width
														// (optional)

	private static final String PARAM_BORDER = "border"; // HTML border
															// attribute
															// (optional)

	private static final String PARAM_CELLPADDING = "cellpadding"; // HTML
																	// cellpadding
																	// attribute
																	// (optional)

	private static final String PARAM_CELLSPACING = "cellspacing"; // HTML
																	// cellspacing
																	// attribute
																	// (optional)

	private static final String PARAM_BACKGROUND = "background"; // URL of the
																	// HTML
																	// background
																	// attribute
																	// (optional)

	private static final String PARAM_BACKGROUNDCOLOR = "backgroundcolor"; // HTML
																			// bgcolor
																			// attribute
																			// (optional)

	private static final String PARAM_HEADERCOLOR = "headercolor"; // HTML
																	// color
																	// attribute
																	// (optional)

	private static final String PARAM_HEADERBGCOLOR = "headerbackgroundcolor"; // HTML
																				// bgcolor
																				// attribute
																				// (optional)

	private static final String PARAM_EVENROWCOLOR = "evenrowcolor"; // HTML
																		// color
																		// attribute
																		// (optional)

	private static final String PARAM_EVENROWBGCOLOR = "evenrowbackgroundcolor"; // HTML
																					// bgcolor
																					// attribute
																					// (optional)

	private static final String PARAM_ODDROWCOLOR = "oddrowcolor"; // HTML color
																	// attribute
																	// (optional)

	private static final String PARAM_ODDROWBGCOLOR = "oddrowbackgroundcolor"; // HTML
																				// bgcolor
	private static final String PARAM_TABLECLASS = "tableclass"; // CSS Class
	private static final String PARAM_HEADERCLASS = "headerclass"; // CSS Class
	private static final String PARAM_EVENROWCLASS = "evenrowclass"; // CSS
																		// Class
	private static final String PARAM_ODDROWCLASS = "oddrowclass"; // CSS Class
	private static final String PARAM_STYLESHEET = "stylesheet"; // URL of the
																	// CSS
																	// stylesheet

	// The name of the sheet to display (all visible sheets if not set)
	String sheetName = null;
	/**
	 * Parsed from the "id" parameter. It stays unchanged when that parameter is missing or not an
	 * integer, and getArtifactId returns it.
	 */
	Integer doc_id = null;
	// The source name if server resource
	String src = null;

	// The HTML attributes
	String height = null;

	String width = null;

	/**
	 * An empty or blank border value makes writeAttribute drop the attribute, since blank values
	 * are never written.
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
	 * Default CSS classes for the table and its rows. The "tableclass", "headerclass",
	 * "evenrowclass" and "oddrowclass" parameters replace them.
	 */
	String tableclass = "displaytag";
	String headerclass = "exceltableheader";
	String evenrowclass = "exceltableevenrow";
	String oddrowclass = "exceltableoddrow";
	String stylesheet = null;

	/** The user. */
	private UserDto user = null;
	/**
	 * Supplies the decimal symbols for the default number format in processSheet. It falls back to
	 * the JVM default when there is no HTTP request.
	 */
	private Locale locale;
	/**
	 * Prefixes the boolean emoticon image URLs. Only a present HTTP request sets it.
	 */
	private String contextPath = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calsanix.jspwiki.plugin.WikiPlugin#execute(com.calsanix.jspwiki.WikiContext
	 * , java.util.Map)
	 */
	@Override
	public String execute(final WikiContext wikiContext, final Map params) throws PluginException
	{
		// The context must be a CodeBeamerWikiContext. The cast happens before the try block, so a
		// ClassCastException here is not wrapped into a PluginException.
		final CodeBeamerWikiContext context = (CodeBeamerWikiContext) wikiContext;
		this.user = context.getUser();

		// Rendering without a servlet request uses the JVM default locale and leaves contextPath
		// at its current value.
		if (wikiContext.getHttpRequest() != null)
		{
			final HttpServletRequest request = wikiContext.getHttpRequest();
			this.contextPath = request.getContextPath();
			this.locale = request.getLocale();
		}
		else
		{
			this.locale = Locale.getDefault();
		}

		// Called outside the try block, so its PluginException reaches the caller directly instead
		// of being logged and wrapped a second time.
		initializeParameters(context, params);
		HSSFWorkbook workbook = null;
		
		InputStream in = null;
		try
		{
			in = getInputStream(context);

			// Timing only feeds the log line below and does not affect the output.
			final long startTime = System.currentTimeMillis();
			workbook = new HSSFWorkbook(in);
			final long endTime = System.currentTimeMillis();

			final NumberFormat durationFormat = NumberFormat.getInstance();
			durationFormat.setMaximumFractionDigits(2);

			// Example: parsing that takes 1234 ms logs "1.23 sec.", using the default locale's
			// separator.
			log.info("Scanning time: " + durationFormat.format((endTime - startTime) / 1000.0) + " sec.");

			final StringWriter out = new StringWriter();
			excelToHtml(workbook, out);

			return out.toString();
		}
		catch (final Throwable ex)
		{
			// A null exception message becomes an empty string so the logger gets a non-null
			// message.
			final String msg = StringUtils.defaultString(ex.getMessage(), "");
			// Plugin errors are logged as warnings and every other failure as an error. Both are
			// rethrown as a PluginException.
			if (ex instanceof PluginException)
			{
				log.warn(msg, ex);
			}
			else
			{
				log.error(msg, ex);
			}

			throw new PluginException("Failed to convert XLS to HTML: " + ex.getMessage(), ex);
		}
		finally
		{
			// The input stream is closed on success and on failure. A failing close is ignored so
			// it cannot replace the real result or exception.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (final IOException ioex)
				{
					/* ignore*/
				}
			}
		}
	}

	/**
	 * Initialize parameters.
	 * 
	 * @param context
	 *           the wiki context
	 * @param params
	 *           the macro parameters
	 * @throws PluginException
	 *            the plugin exception
	 */
	private final void initializeParameters(final WikiContext context, final Map params) throws PluginException
	{
		try
		{
			try
			{
				// Integer.valueOf fails on a missing parameter or on text such as "12a". That
				// failure is swallowed, leaving doc_id as it was.
				this.doc_id = Integer.valueOf(getParameter(params, DOC_ID, null));
				log.info("Doc-id: <" + this.doc_id + ">");
			}
			catch (final Exception e)
			{
				// cannot parse Doc-ID
			}
			this.src = getParameter(params, PARAM_SRC, this.src);

			// At least one of id and src must be present, or rendering stops here.
			if (this.src == null && this.doc_id == null)
			{
				throw new PluginException("Parameter '" + DOC_ID + "' or '" + PARAM_SRC + "' is required");
			}

			this.tableclass = getParameter(params, PARAM_TABLECLASS, this.tableclass);
			this.headerclass = getParameter(params, PARAM_HEADERCLASS, this.headerclass);
			this.evenrowclass = getParameter(params, PARAM_EVENROWCLASS, this.evenrowclass);
			this.oddrowclass = getParameter(params, PARAM_ODDROWCLASS, this.oddrowclass);
			this.stylesheet = getParameter(params, PARAM_STYLESHEET, this.stylesheet);

			this.sheetName = getParameter(params, ExcelPlugin.SHEET_NAME, this.sheetName);

			// just resolve the CSS URL and leave rest of work to
			// embedStylesheetRef()
			if (this.stylesheet != null && this.stylesheet.length() > 0)
			{
				// The resolver always returns null, so the stylesheet name is used exactly as
				// given.
				final String attachmentURL = resolveWikiAttachmentURL(context, this.stylesheet);
				if (attachmentURL != null)
				{
					this.stylesheet = attachmentURL;
				}
			}
			else
			{
				// An empty stylesheet value becomes null so excelToHtml skips the style block.
				this.stylesheet = null;
			}

			this.height = getParameter(params, PARAM_HEIGHT, this.height);
			this.width = getParameter(params, PARAM_WIDTH, this.width);
			this.border = getParameter(params, PARAM_BORDER, this.border);
			this.cellpadding = getParameter(params, PARAM_CELLPADDING, this.cellpadding);
			this.cellspacing = getParameter(params, PARAM_CELLSPACING, this.cellspacing);
			this.background = getParameter(params, PARAM_BACKGROUND, this.background);
			// just resolve the background URL and leave rest of work to
			// processSheet()
			if (this.background != null && this.background.length() > 0)
			{
				// As with the stylesheet, the resolver returns null and the background value is
				// kept as given.
				final String attachmentURL = resolveWikiAttachmentURL(context, this.background);
				if (attachmentURL != null)
				{
					this.background = attachmentURL;
				}
			}
			else
			{
				// An empty background becomes null, so writeAttribute leaves the attribute out of
				// the table tag.
				this.background = null;
			}

			this.backgroundcolor = getParameter(params, PARAM_BACKGROUNDCOLOR, this.backgroundcolor);

			this.headercolor = getParameter(params, PARAM_HEADERCOLOR, this.headercolor);
			this.headerbackgroundcolor = getParameter(params, PARAM_HEADERBGCOLOR, this.headerbackgroundcolor);

			this.evenrowcolor = getParameter(params, PARAM_EVENROWCOLOR, this.evenrowcolor);
			this.evenrowbackgroundcolor = getParameter(params, PARAM_EVENROWBGCOLOR, this.evenrowbackgroundcolor);

			this.oddrowcolor = getParameter(params, PARAM_ODDROWCOLOR, this.oddrowcolor);
			this.oddrowbackgroundcolor = getParameter(params, PARAM_ODDROWBGCOLOR, this.oddrowbackgroundcolor);
		}
		catch (final Throwable ex)
		{
			// Every failure, including the missing-parameter one above, is wrapped again. The
			// message then reads "Failed to initialize: Parameter 'id' or 'src' is required".
			throw new PluginException("Failed to initialize: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Resolve wiki attachment URL.
	 * 
	 * @param wcontext
	 *           the wiki context
	 * @param name
	 *           the attachment name
	 * @return the string
	 */
	private final String resolveWikiAttachmentURL(final WikiContext wcontext, final String name)
	{
		// attachments are not resolved, the name is used as given
		return null;
	}

	/**
	 * Processes the Excel file converting it to HTML string.
	 * 
	 * @param workbook
	 *           the workbook
	 * @param writer
	 *           the writer
	 * @throws Exception
	 *            the exception
	 */
	private void excelToHtml(final HSSFWorkbook workbook, final Writer writer) throws Exception
	{
		// stylesheet is null when the parameter was absent or empty, because initializeParameters
		// normalizes it.
		if (this.stylesheet != null)
		{
			embedStylesheetRef(writer, this.stylesheet);
		}

		// Written before any table, so it precedes all sheets in the output.
		writeLiveEditControl(this.user, writer, this.contextPath);

		HSSFSheet sheet = null;

		// With no sheet name, every non-hidden sheet is rendered in workbook order, each as its
		// own table.
		if (this.sheetName == null || this.sheetName.length() == 0)
		{
			// All of sheets
			final int len = workbook.getNumberOfSheets();
			for (int i = 0; i < len; i++)
			{
				if (!workbook.isSheetHidden(i))
				{
					sheet = workbook.getSheetAt(i);
					processSheet(workbook, writer, sheet);
				}
			}
		}
		else
		{
			// Specified sheet only
			sheet = workbook.getSheet(this.sheetName);
			// An unknown sheet name produces an escaped warning span instead of an exception, so
			// the page still renders.
			if (sheet == null)
			{
				log.warn("Sheet <" + this.sheetName + "> doesn't exist");
				writer.write("<span");
				writeAttribute(writer, "class", "warningtext");
				writer.write(">");
				writer.write(StringEscapeUtils.escapeHtml("Sheet \"" + this.sheetName + "\" doesn't exist"));
				writer.write("</span>");
			}
			else
			{
				processSheet(workbook, writer, sheet);
			}
		}

		// Closing a StringWriter has no effect, so execute can still read its text afterwards.
		writer.close();
	}

	/**
	 * Process sheet.
	 * 
	 * @param workbook
	 *           the workbook
	 * @param writer
	 *           the writer
	 * @param sheet
	 *           the sheet
	 * @throws Exception
	 *            the exception
	 */
	private void processSheet(final HSSFWorkbook workbook, final Writer writer, final HSSFSheet sheet) throws Exception // NOPMD
	{
		// POI's row iterator returns only rows that exist in the file, so missing row numbers
		// produce no empty table rows.
		final Iterator<HSSFRow> itRow = sheet.rowIterator();
		// An empty sheet writes nothing at all, not even an empty table tag.
		if (!itRow.hasNext())
		{
			// the sheet is empty
			return;
		}

		writer.write("<table");
		writeAttribute(writer, "class", this.tableclass);
		writeAttribute(writer, "border", this.border);
		writeAttribute(writer, "height", this.height);
		writeAttribute(writer, "width", this.width);
		writeAttribute(writer, "cellpadding", this.cellpadding);
		writeAttribute(writer, "cellspacing", this.cellspacing);
		writeAttribute(writer, "background", this.background);
		writeAttribute(writer, "bgcolor", this.backgroundcolor);
		writer.write(">\n");

		// With no user, both formats stay null and every date falls back to POI's formatting of
		// the cell's own format.
		FastDateFormat userDateFormat = null;
		FastDateFormat userDateTimeFormat = null;

		if (this.user != null)
		{
			userDateFormat = this.user.getDateFormat();
			userDateTimeFormat = this.user.getDateTimeFormat();
		}

		// The pattern allows up to ten fraction digits and no grouping, with locale symbols. For
		// example, 1234.5 under a German locale renders as "1234,5".
		final HSSFDataFormatter formatter = new HSSFDataFormatter();
		final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(this.locale);
		formatter.setDefaultNumberFormat(new DecimalFormat("#.##########", decimalFormatSymbols));

		// The first rendered row becomes the header. isEvenRow also flips after the header, so the
		// rows after it come out odd, even, odd and so on.
		boolean firstRow = true;
		boolean isEvenRow = true;
		while (itRow.hasNext())
		{
			final HSSFRow row = itRow.next();
			final short firstCellNum = row.getFirstCellNum();
			// -1 means the row holds no cells. Skipped rows, like zero-height (hidden) ones,
			// neither use up the header slot nor flip the row parity.
			if (firstCellNum == -1 || row.getZeroHeight())
			{
				// skip empty/hidden row
				continue;
			}

			// Marks each table row with its zero-based sheet row number.
			writer.write("<!-- row: " + row.getRowNum() + " -->\n");
			writer.write("<tr");
			if (firstRow)
			{
				writeAttribute(writer, "class", this.headerclass);
				writeAttribute(writer, "bgcolor", this.headerbackgroundcolor);
			}
			else
			{
				writeAttribute(writer, "class", isEvenRow ? this.evenrowclass : this.oddrowclass);
				writeAttribute(writer, "bgcolor", isEvenRow ? this.evenrowbackgroundcolor : this.oddrowbackgroundcolor);
			}
			writer.write(">\n");

			// getLastCellNum is one past the last cell index. The loop starts at 0 rather than at
			// the first cell, so leading gaps become empty cells and columns stay aligned.
			final short lc = row.getLastCellNum();
			for (short cc = 0; cc < lc; cc++)
			{
				final HSSFCell cell = row.getCell(cc);

				if (cell == null)
				{
					// A cell that does not exist still emits a placeholder so later columns do not
					// shift left.
					writer.write("<td>&nbsp;</td>");
					continue;
				}

				writer.write("<td");

				// Unless the cell style asks for wrapped text, the cell is marked nowrap.
				if (!cell.getCellStyle().getWrapText())
				{
					writeAttribute(writer, "nowrap", "nowrap");
				}

				// Set the hint of the current cell
				String cellTitle = cell.getCellComment() != null && cell.getCellComment().getString() != null ? StringUtils
						.trimToNull(cell.getCellComment().getString().getString())
						: null;

				// Font index 0 is treated as "no font", so cells using it get no styling span.
				final short fontIndex = cell.getCellStyle().getFontIndex();
				final HSSFFont font = fontIndex != 0 ? workbook.getFontAt(fontIndex) : null;

				// set the align of the cell
				String alignString = "left";
				// Centre and right alignment map directly. General alignment right-aligns numbers
				// and formulas, and everything else, including justify, becomes left.
				if (cell.getCellStyle().getAlignment() == HSSFCellStyle.ALIGN_CENTER)
				{
					alignString = "center";
				}
				else if (cell.getCellStyle().getAlignment() == HSSFCellStyle.ALIGN_RIGHT)
				{
					alignString = "right";
				}
				else if (cell.getCellStyle().getAlignment() == HSSFCellStyle.ALIGN_GENERAL
						&& (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC || cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA))
				{
					alignString = "right";
				}
				writeAttribute(writer, "align", alignString);

				String cellContents = "";


				if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) // numeric
				{
					// Numeric cells with a date format use the user's formats when those are
					// available.
					if (HSSFDateUtil.isCellDateFormatted(cell))
					{
						final Date date = cell.getDateCellValue();

						final Calendar cal = Calendar.getInstance();
						cal.setTime(date);

						FastDateFormat format = userDateFormat;
						// The date-time format applies only when the value has a time part. A date
						// at 12:00 uses it, while one at exactly midnight uses the date-only
						// format.
						if (userDateTimeFormat != null
								&& (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0))
						{
							format = userDateTimeFormat;
						}

						// Years before 1900, or no user format, fall back to POI's formatting of
						// the cell's own number format.
						if (cal.get(Calendar.YEAR) >= 1900 && format != null)
						{
							cellContents = format.format(date);
						}
						else
						{
							cellContents = formatter.formatCellValue(cell);
						}
					}
					else
					{
						cellContents = formatter.formatCellValue(cell);
					}
				}
				else if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) // string
				{
					// Text cells keep their plain text. Rich-text runs are not rendered.
					cellContents = cell.getRichStringCellValue().toString();
				}
				else if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) // formula
				{
					// A formula's text becomes the tooltip only when the cell has no comment, so
					// comments take precedence.
					if (cellTitle == null)
					{
						cellTitle = cell.getCellFormula();
					}

					cellContents = this.getFormulaResult(cell, formatter);
				}
				else
				{
					// Blank, boolean and error cells land here. Booleans are later drawn as an
					// image instead of this text.
					cellContents = formatter.formatCellValue(cell);
				}

				// The title holds the trimmed comment or the formula.
				if (cellTitle != null)
				{
					writeAttribute(writer, "title", cellTitle);
				}

				// Only solid fills map to a cell bgcolor, and other fill patterns are ignored. A
				// palette index with no color also writes nothing.
				if (cell.getCellStyle().getFillPattern() == HSSFCellStyle.SOLID_FOREGROUND)
				{
					final short c = cell.getCellStyle().getFillForegroundColor();
					final HSSFColor color = workbook.getCustomPalette().getColor(c);
					if (color != null)
					{
						writeAttribute(writer, "bgcolor", colorToRGBHexString(color));
					}
				}

				writer.write(">");

				boolean useSpan = false;
				// Boolean cells get no font span because their content is an image.
				if (font != null && cell.getCellType() != HSSFCell.CELL_TYPE_BOOLEAN)
				{
					final StringBuilder style = new StringBuilder();

					short c = font.getColor();
					// The automatic font color is skipped so the row's own color applies.
					if (c != HSSFFont.COLOR_NORMAL)
					{
						final HSSFColor color = workbook.getCustomPalette().getColor(c);
						if (color != null)
						{
							style.append("color:" + colorToRGBHexString(color) + ";");
						}
					}

					final String fontName = font.getFontName();
					if (StringUtils.isNotEmpty(fontName))
					{
						style.append("font-family:" + fontName + ";");
					}

					// A font height of 0 adds no size rule.
					final short fontHeight = font.getFontHeightInPoints();
					if (fontHeight != 0)
					{
						style.append("font-size:" + fontHeight + "pt;");
					}

					// Any weight above normal is rendered as bold.
					if (font.getBoldweight() > HSSFFont.BOLDWEIGHT_NORMAL)
					{
						style.append("font-weight:bold;");
					}

					if (font.getItalic())
					{
						style.append("font-style:italic;");
					}

					// A span opens only when at least one rule was gathered. useSpan makes sure
					// the closing tag below matches it.
					if (style.length() != 0)
					{
						// The style is escaped because font names come from the workbook file.
						writer.write("<span style=\"" + StringEscapeUtils.escapeHtml(style.toString()) + "\">");
						useSpan = true;
					}

				}

				// Blank cells and null contents, such as a formula whose cached result is an empty
				// string, render as a non-breaking space so the cell keeps its height.
				if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK && cellContents != null)
				{
					if (cell.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN)
					{
						final boolean value = cell.getBooleanCellValue();
						// true maps to yes.gif and false to no.gif under the context path.
						final String image = "/images/emoticons/" + (value ? "yes" : "no") + ".gif";
						final String html = "<img class='emoticon' src='" + this.contextPath + image + "' />";
						writer.write(html);
					}
					else if (cell.getHyperlink() != null && StringUtils.isNotBlank(cell.getHyperlink().getAddress())
							&& !isScriptUrl(cell.getHyperlink().getAddress()))
					{
						writer.write("<a href=\"" + StringEscapeUtils.escapeHtml(cell.getHyperlink().getAddress()) + "\">" + StringEscapeUtils.escapeHtml(cellContents)
								+ "</a>");
					}
					else
					{
						// Plain contents are HTML-escaped.
						writer.write(StringEscapeUtils.escapeHtml(cellContents));
					}
				}
				else
				{
					writer.write("&nbsp;");
				}

				if (useSpan)
				{
					writer.write("</span>");
				}
				writer.write("</td>\n");
			}

			writer.write("</tr>\n");

			// Parity flips after every written row, including the header, and skipped rows never
			// reach this point.
			firstRow = false;
			isEvenRow = !isEvenRow;
		}

		writer.write("</table>");
	}

	/**
	 * A very limited version of a function from ExcelExtractor.
	 * 
	 * @param cell
	 *           the cell
	 * @param formatter
	 *           the formatter
	 * 
	 * @return the string
	 */
	protected String getFormulaResult(final HSSFCell cell, final HSSFDataFormatter formatter)
	{
		// Returns null for an empty string result, which processSheet renders as a non-breaking
		// space.
		String value = null;

		// XLS stores the result of the formula as a primitive
		// we use the cachedFormulaResult type to determine the format
		switch (cell.getCachedFormulaResultType())
		{
			// For numeric results, the cell style's own format string is applied to the cached
			// value. formatCellValue is used only when no non-blank format string exists.
			case HSSFCell.CELL_TYPE_NUMERIC:
				// apply the data format of the cell style, if there is any
				if (cell.getCellStyle() != null)
				{
					final int formatIndex = cell.getCellStyle().getDataFormat();
					final String formatString = cell.getCellStyle().getDataFormatString();

					if (formatString != null && formatString.trim().length() != 0)
					{
						value = formatter.formatRawCellContents(cell.getNumericCellValue(), formatIndex, formatString);
					}
				}
				if (value == null)
				{
					value = formatter.formatCellValue(cell);
				}
				break;
			// A boolean formula result is shown as the text "true" or "false". The cell type is
			// formula, so processSheet's emoticon branch does not apply.
			case HSSFCell.CELL_TYPE_BOOLEAN:
				value = Boolean.toString(cell.getBooleanCellValue());
				break;
			// Error results are shown as Excel's error text for the cached code.
			case HSSFCell.CELL_TYPE_ERROR:
				value = ErrorEval.getText(cell.getErrorCellValue());
				break;
			// String results, and any other cached type, are read as rich text.
			default:
				final HSSFRichTextString str = cell.getRichStringCellValue();
				if (str != null && str.length() > 0)
				{
					value = str.toString();
				}
				break;
		}
		return value;
	}

	/**
	 * Returns the specified color as an hexadecimal encoded RGB value.
	 * 
	 * @param color
	 *           the <code>HSSFColor</code> to translate
	 * 
	 * @return the specified color as an hexadecimal RGB value
	 */
	private static String colorToRGBHexString(final HSSFColor color)
	{
		// A null color yields null, which writeAttribute would skip as blank.
		if (color == null)
		{
			return null;
		}

		final short[] rgb = color.getTriplet();

		// Each channel becomes two lowercase hex digits. Example: (255, 8, 0) gives "#ff0800".
		final String htmlColor = "#" + valueToHexString(rgb[0]) + valueToHexString(rgb[1]) + valueToHexString(rgb[2]);
		return htmlColor;
	}

	/**
	 * Returns the specified value as an hexadecimal value.
	 * 
	 * @param value
	 *           a component of a RBG value
	 * 
	 * @return the specified value as an hexadecimal string
	 */
	private static String valueToHexString(final int value)
	{
		// Values below 16 are padded to two digits. For example, 8 gives "08" and 200 gives "c8".
		if (value < 16)
		{
			return "0" + Integer.toHexString(value);
		}

		return Integer.toHexString(value);
	}

	/**
	 * Tells whether the URL uses a scheme that runs script in the browser.
	 * 
	 * @param url
	 *           the URL
	 * @return true if the URL is a script URL
	 */
	private static boolean isScriptUrl(final String url)
	{
		// Removes control characters and spaces, then lowercases the rest, before checking the
		// prefix. For example, "JAVA\tSCRIPT:x" becomes "javascript:x" and is reported as a script
		// URL.
		final String normalized = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH);
		return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:") || normalized.startsWith("data:");
	}

	/**
	 * Writes the HTML attribute for the writer.
	 * 
	 * @param writer
	 *           the writer
	 * @param attname
	 *           the attribute name
	 * @param attvalue
	 *           the attribute value
	 * @throws IOException
	 *            the i/o exception
	 */
	private static void writeAttribute(final Writer writer, final String attname, final String attvalue) throws IOException
	{
		// Null or blank values write nothing, which is how unset optional parameters disappear.
		// The value is escaped, while the name is written as given.
		if (StringUtils.isNotBlank(attvalue))
		{
			writer.write(" " + attname + "=\"" + StringEscapeUtils.escapeHtml(attvalue) + "\"");
		}
	}

	/**
	 * Creates in the HTML text the link to CSS file containing definitions for
	 * the different styles applied to the document.
	 * 
	 * @param writer
	 *           the writer
	 * @param cssref
	 *           the URL of the CSS
	 * @throws Exception
	 *            the exception
	 */
	private void embedStylesheetRef(final Writer writer, final String cssref) throws Exception
	{
		// The import is wrapped in an HTML comment inside a style element.
		writer.write("<STYLE TYPE='text/css'>" + newline);
		writer.write("<!--" + newline);
		// Percent-encodes backslash, double quote, angle brackets, CR and LF so the URL cannot end
		// the url string or the style element. For example, a"b becomes a%22b.
		writer.write("@import url(\"" + cssref.replace("\\", "%5C").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E")
				.replace("\n", "%0A").replace("\r", "%0D") + "\");" + newline);
		writer.write("-->" + newline);
		writer.write("</STYLE>" + newline);
	}

	/**
	 * Gives the base class the id parsed in initializeParameters, which is null or the last value
	 * successfully parsed.
	 */
	@Override
	protected Integer getArtifactId()
	{
		return this.doc_id;
	}

	/**
	 * Gives the base class the "src" parameter as given.
	 */
	@Override
	protected String getSrc()
	{
		return this.src;
	}

	/**
	 * A constant icon name for the Excel document type.
	 */
	@Override
	protected String getIconName()
	{
		return "mime-excel.gif";
	}

}
