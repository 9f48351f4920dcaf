/*
 * Renders a JSP tag that lists cross-references for one source symbol, either the symbols it
 * refers to or those that refer to it, as a sortable, paged HTML table. process reads the search
 * criteria from the "xrefForm" session object and the page, order_by and ascend request
 * parameters, then turns them into SQL fragments. It asks the shared DAO for one page of results
 * and for the total count, and hands both to printResults and writeNextPrefPageLinks. Every link
 * the tag writes points back at requestURI, so sorting, paging and switching direction all reload
 * this same view with changed parameters.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Xref extends TagSupport {

	/**
	 * Emits debug traces of the row count and total count for each render.
	 */
	private static final Logger logger = Logger.getLogger(Xref.class);
	/**
	 * Base path for every self link: direction switches, sort headers and page navigation.
	 */
	private static final String requestURI = "/proj/sources/xref.do";
	/**
	 * One DAO instance is shared by all tag instances and threads.
	 */
	private static final SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();

	/** Write the output HTML. */
	private void process(JspWriter out) throws JspException {
		// Only IOException is wrapped into JspException; other runtime failures pass up unchanged.
		try {
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			HttpSession session = pageContext.getSession();
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			// The form must already be stored in the session under "xrefForm" before the tag
			// renders, because its fields are read without a null check on the form.
			XrefForm refForm = (XrefForm)session.getAttribute("xrefForm");

			// A missing or unparsable page parameter is swallowed and leaves the zero-based page
			// at 0.
			int pageNumber = 0;
			try {
				pageNumber = Integer.parseInt(request.getParameter("page"));
			} catch (Exception e) {
				;
			}
			// Defaults to 25 rows; a pageSize form value that is present and parses, after
			// trimming, replaces it.
			int pageSize = 25;
			try {
				String pageSizePattern = (String)refForm.get("pageSize");
				if (pageSizePattern != null) {
					pageSize = Integer.parseInt(pageSizePattern.trim());
				}	
			} catch (Exception e) {
				;
			}

			String skipString = "";
			String everySymbolOnceValue = (String)refForm.get("everySymbolOnce");
			// Only the exact string "true" turns the mode on; null or any other value leaves it
			// off.
			boolean everySymbolOnce = everySymbolOnceValue != null && everySymbolOnceValue.equals("true");
			// The refersTo, type and arguments fields are dereferenced directly, so they must be
			// non-null in the form.
			boolean isRefersTo = ((String)refForm.get("refersTo")).equals("true");

			// When no sort is requested, the default sorts by the name, class and package of the
			// other side of the reference, in upper case. This string is also what the header
			// links compare against to mark the selected column.
			String order_by = request.getParameter("order_by");
			if (order_by == null) {
				order_by = isRefersTo ? "UPPER(called_name);UPPER(called_class);UPPER(called_package)" :
					"UPPER(caller_name);UPPER(caller_class);UPPER(caller_package)";
			}
			String ascend = request.getParameter("ascend");
			if (ascend == null) {
				ascend = "ASC";
			}

			String pck_name = (String)refForm.get("packageName");
			String cls_name = (String)refForm.get("className");
			String sym_name = (String)refForm.get("symbolName");
			String sym_type = ((String)refForm.get("type")).trim();
			String sym_args = (String)refForm.get("arguments");
			// quotes are doubled so the value stays inside its SQL literal
			String x_sym_args = sym_args.length() == 0 ? " IS NULL" : "='" + StringUtils.replace(sym_args, "'", "''") + "'";
			int f_id = Common.parseInt(((String)refForm.get("file_id")));
			int start_offset = Common.parseInt(((String)refForm.get("start_offset")));
			int end_offset = Common.parseInt(((String)refForm.get("end_offset")));

			// Method and function kinds widen to their whole family of type codes, so "mi" yields
			// 'mi','md'. Any other type becomes one quoted literal with its quotes doubled.
			String xref_type;
			if (isMethod(sym_type)) {
				xref_type = "'mi','md'";
			} else if (isFunction(sym_type)) {
				xref_type = "'fi','fd','fu'";
			} else {
				xref_type = "'" + StringUtils.replace(sym_type, "'", "''") + "'";
			}

			// In refersTo mode the file id is kept only for the "mi" and "fi" kinds; every other
			// kind passes -1 to the DAO instead of the form's file id.
			if (isRefersTo && !sym_type.equals("mi") && !sym_type.equals("fi")) {
				f_id = -1;
			}
			List results = sourceFileDao.findXrefs(isRefersTo, everySymbolOnce, skipString, project.getId(), pck_name,
					cls_name, sym_name, sym_type, xref_type, x_sym_args, f_id, start_offset, end_offset, pageNumber, pageSize);

			// The count call receives the same criteria as the finder, so the total describes the
			// same result set that is being paged.
			int total_count = sourceFileDao.countXrefs(isRefersTo, everySymbolOnce, skipString, project.getId(), pck_name,
					cls_name, sym_name, sym_type, xref_type, x_sym_args, f_id, start_offset, end_offset, pageNumber, pageSize);
			logger.debug("Total count: " + total_count);

			printResults(request, out, results, isRefersTo, everySymbolOnce, order_by, ascend);
			// More pages exist when the rows up to the end of this page are fewer than the total.
			// With page 0, size 25 and total 60, 25 < 60, so a next link is written.
			boolean isTruncated = (pageNumber + 1) * pageSize < total_count;
			int counter = results.size();
			writeNextPrefPageLinks(request, out, counter, pageSize, pageNumber, total_count, isTruncated);
		} catch (IOException e) {
			throw new JspException("IO error: " + e.getMessage());
		}
	}

	/**
	 * Writes the sortable header row and then one table row per SourceFileSymbolXrefDto. The
	 * direction flag decides which end of each reference is shown.
	 */
	private void printResults(final HttpServletRequest request, JspWriter out, List results,
			final boolean isRefersTo, final boolean everySymbolOnce, String order_by, String ascend) throws IOException {
		logger.debug("Printing results");

		final String headerColumnSeparator = "<TD NOWRAP WIDTH=\"1\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/space.gif\" HEIGHT=\"1\" WIDTH=\"1\"></TD>";
		final String columnSeparator = "<TD NOWRAP WIDTH=\"1\" CLASS=\"colseparator\"></TD>";
		// Assigned once in whichever branch runs; the third column is headed "NR# of References"
		// in everySymbolOnce mode and "#Line" otherwise.
		final String lbl;

		out.println("<TABLE BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");
		out.println("<TR CLASS=\"head\">");
		out.println("<TH>&nbsp;</TH>");

		if (isRefersTo) {
			writeHeaderLink(request, out, true, 1, "left", "Referred Symbol", order_by, ascend, 
					"UPPER(called_name);UPPER(called_class);UPPER(called_package)");
			out.println(headerColumnSeparator);
			writeHeaderLink(request, out, true, 1, "left", "Referred Class", order_by, ascend, 
					"UPPER(called_class);UPPER(called_package);UPPER(called_name)");
			out.println(headerColumnSeparator);
			lbl = everySymbolOnce ? "NR# of References" : "#Line";
			writeHeaderLink(request, out, true, 1, "right", lbl, order_by, ascend, 
					"6;UPPER(called_name);UPPER(called_class);UPPER(called_package)");
			out.println(headerColumnSeparator);
			writeHeaderLink(request, out, true, 1, "left", "Referred Package", order_by, ascend, 
					"UPPER(called_package);UPPER(called_class);UPPER(called_name)");
			// The File column, and the separator in front of it, appear only when each reference
			// is listed individually.
			if (!everySymbolOnce) {
				out.println(headerColumnSeparator);
				writeHeaderLink(request, out, true, 1, "left", "File", order_by, ascend, "UPPER(FILE.name);UPPER(DIR.name)");
			}
		} else {
			writeHeaderLink(request, out, true, 1, "left", "Referred By Symbol", order_by, ascend, 
					"UPPER(caller_name);UPPER(caller_class);UPPER(caller_package)");
			out.println(headerColumnSeparator);
			writeHeaderLink(request, out, true, 1, "left", "Referred By Class", order_by, ascend, 
					"UPPER(caller_class);UPPER(caller_package);UPPER(caller_name)");
			out.println(headerColumnSeparator);
			lbl = everySymbolOnce ? "NR# of References" : "#Line";
			writeHeaderLink(request, out, true, 1, "right", lbl, order_by, ascend, 
					"6;UPPER(caller_name);UPPER(caller_class);UPPER(caller_package)");
			out.println(headerColumnSeparator);
			writeHeaderLink(request, out, true, 1, "left", "Referred By Package", order_by, ascend, 
					"UPPER(caller_package);UPPER(caller_class);UPPER(caller_name)");
			if (!everySymbolOnce) {
				out.println(headerColumnSeparator);
				writeHeaderLink(request, out, true, 1, "left", "File", order_by, ascend,
						"UPPER(FILE.name);UPPER(DIR.name)");
			}
		}
		out.println("</TR>");

		logger.debug("Number of results: " + results.size());
		NumberFormat numberFormat = NumberFormat.getInstance();
		int counter = 0;
		for (Iterator it = results.iterator(); it.hasNext();) {
			SourceFileSymbolXrefDto field = (SourceFileSymbolXrefDto)it.next();
			// Rows alternate between the even and odd CSS classes, starting with even.
			out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");
			// Shows the referred symbol when listing what the searched symbol refers to, and the
			// referrer when listing who refers to it.
			SourceFileSymbolDto crtSymbol = (isRefersTo ? field.getReferred() : field.getReferrer());
			String packageName = StringUtils.trimToEmpty(crtSymbol.getPackageName());
			String className = StringUtils.trimToEmpty(crtSymbol.getClassName());
			String symbolName = StringUtils.trimToEmpty(crtSymbol.getName());
			String type = StringUtils.trimToEmpty(crtSymbol.getType());
			String arg_types = StringUtils.trimToEmpty(crtSymbol.getArgumentTypes());
			// The line number always comes from the referrer, whichever side is shown.
			Number start_lineno = field.getReferrer().getStartLine();
			Number file_id = null;
			// The search link widens declaration kinds to include their counterparts: "md" becomes
			// "md,mi", and "fd" or "fu" becomes "fd,fi". All other kinds are searched as they are.
			String searchType = type;
			if (searchType.equals("md")) {
				searchType = "md,mi";
			} else
			if (searchType.equals("fd") || searchType.equals("fu")) {
				searchType = "fd,fi";
			}
			// Symbol name and arguments are URL-encoded, but class and package names are inserted
			// unencoded.
			String linkCmd = "className=" + className + "&amp;packageName=" + packageName +
				"&amp;symbolName=" + URLCoder.encode(symbolName) + "&amp;arguments=" + URLCoder.encode(arg_types);
			String searchLinkCmd = linkCmd + "&amp;type=" + searchType;
			linkCmd = linkCmd + "&amp;type=" + type;

			out.print("<TD>");
			// For these type codes the "refers to" arrow is replaced by a blank gap image, so only
			// the "referred by" link is offered.
			if (type != null && (type.equals("en") || type.equals("ec") || type.equals("iv")
					|| type.equals("gv") || type.equals("lv") || type.equals("la")
					|| type.equals("ma") || type.equals("ty"))) {
				out.print("<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/Gap.gif\">");
			} else {
				out.print("<A HREF=\"" + request.getContextPath() + requestURI + "?refersTo=true&amp;" + linkCmd + "\">" + 
						"<IMG WIDTH=\"12\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/to.gif\" " +
						"TITLE=\"Refers to\"></A>");
			}
			out.print("&nbsp;<A HREF=\"" + request.getContextPath() + requestURI + "?refersTo=false&amp;" + linkCmd + "\">" +
					"<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/by.gif\" " +
					"TITLE=\"Referred by\"></A>");
			out.print("</TD>");

			out.print("<TD NOWRAP>&nbsp;");
			out.print("<A HREF=\"" + request.getContextPath() + "/proj/sources/searchAndViewSymbol.spr?" + searchLinkCmd + "\">");
			out.print(StringEscapeUtils.escapeHtml(symbolName + "(" + type + ")"));
			out.println("</A>&nbsp;</TD>");
			out.println(columnSeparator);
			out.print("<TD NOWRAP>&nbsp;");
			if (className.length() != 0) {
				out.print("<A HREF=\"" + request.getContextPath() + "/search_class?className=" 
						+ StringEscapeUtils.escapeHtml(className) + "&amp;packageName=" + StringEscapeUtils.escapeHtml(packageName) + "\">" + StringEscapeUtils.escapeHtml(className) + "</A>");
			}
			out.println("&nbsp;</TD>");
			out.println(columnSeparator);
			out.print("<TD NOWRAP ALIGN=\"right\">&nbsp;");
			// In everySymbolOnce mode the number is printed without a link to the source, because
			// no per-row file is looked up.
			if (!everySymbolOnce) {
				final int line_no = start_lineno.intValue();
				file_id = field.getReferrer().getFile().getId();
				out.print("<A HREF=\"" + request.getContextPath() + "/proj/viewSource.do?file_id=" 
						+ file_id + "&amp;gotoline=" + line_no +
						"#line_" + line_no + "\">");
			}
			out.print(numberFormat.format(start_lineno));
			if (!everySymbolOnce) {
				out.print("</A>");
			}
			out.println("&nbsp;</TD>");
			out.println(columnSeparator);
			out.println("<TD NOWRAP>&nbsp;" + StringEscapeUtils.escapeHtml(packageName) + "&nbsp;</TD>");
			if (!everySymbolOnce) {
				out.println(columnSeparator);
				String filename = field.getReferrer().getFile().getName();
				// A null directory name is shown as empty brackets rather than "null".
				String dirname = StringUtils.defaultString(field.getReferrer().getFile().getDirectory().getName());
				out.println("<TD NOWRAP>&nbsp;" + StringEscapeUtils.escapeHtml(filename) + " [" + StringEscapeUtils.escapeHtml(dirname) + "]&nbsp;</TD>");
			}
			out.println("</TR>");
			counter++;
		}
		out.println("</TABLE>");
	}

	/**
	 * Padding with spaces on both sides makes only whole codes match. "md" finds " md ", while a
	 * fragment such as "m" does not.
	 */
	private boolean isMethod(String sym_type) {
		String fnc = " md mi me ";
		return fnc.indexOf(' ' + sym_type + ' ') != -1;
	}

	private boolean isFunction(String sym_type) {
		String fnc = " fd fi fu ";
		return fnc.indexOf(' ' + sym_type + ' ') != -1;
	}

    /**
     * Process the start tag.
     */
    @Override
    public int doStartTag() throws JspException {
        // All output is produced here in one pass; returning SKIP_BODY means any tag body is never
        // evaluated.
        JspWriter out = pageContext.getOut();
        process(out);
        return(SKIP_BODY);
    }

    @Override
    public int doEndTag() throws JspException {
        return(super.doEndTag());
    }

	/**
	 * Writes the header link. Adds support for sorting.
	 * 
	 * @param request The request.
	 * @param out The output stream.
	 * @param isHtml Whether generating HTML.
	 * @param colspan The value of the colspan attribute.
	 * @param align The alignment (left, right, center).
	 * @param hdr The header title.
	 * @param order_by The current order by. 
	 * @param ascend Either ASC or DESC.
	 * @param link_order_by If the <code>order_by</code> parameter in the the URL equals
	 * this value, the link will be displayed as selected, otherwise it will be displayed
	 * as non-selected link.
	 * @exception IOException on error.
	 */
	protected void writeHeaderLink(HttpServletRequest request, JspWriter out, boolean isHtml,
			int colspan, String align, String hdr, String order_by, String ascend,
			String link_order_by) 
		throws IOException
	{
		/* non-HTML version: simply write the header title */
		if (!isHtml) {
			// Plain header cell without a sort link; every call in this tag passes isHtml as true,
			// so this path is never taken here.
			out.print("<TH");
			if (colspan != 1) {
				out.print(" COLSPAN=\"" + colspan + "\"");
			}
			out.println(">" + hdr + "</TH>");
			return;
		}

		/* HTML version: This header should be a link for sorting */
		String uri = request.getContextPath() + requestURI + "?" + Utils.getFilteredQueryString(request,
				new String[] { "order_by", "ascend", "page" }, true);
		String link_ascend = "ASC";
		String image = "";
		String classStr = "notsortedby";

		// Only the column whose sort key equals the current order_by is highlighted. Clicking it
		// again flips the direction: while ascending, the down arrow is shown and the link asks
		// for DESC.
		if (order_by.equals(link_order_by)) {
			classStr = "sortedby";
			image = " <IMG BORDER=\"0\" SRC=\"" + request.getContextPath();
			if (ascend.equals("ASC")) {
				link_ascend = "DESC";
				image += "/images/displaytag/arrow_down_white.png";
			} else {
				link_ascend = "ASC";
				image += "/images/displaytag/arrow_up_white.png";
			}
			image += "\">";
		}
		out.print("<TD ALIGN=\"" + align + "\" NOWRAP");
		if (colspan != 1) {
			out.print(" COLSPAN=\"" + colspan + "\"");
		}
		// A "?" is added only when the built URI has none; otherwise the sort parameters are
		// appended with an escaped ampersand.
		out.println(">&nbsp;<A CLASS=\"" + classStr + "\" HREF=\"" + uri +
				(uri.indexOf('?') == -1 ? "?" : "&amp;") + "order_by=" +
				URLCoder.encode(link_order_by) + "&amp;ascend=" + link_ascend + "\">" + hdr +
				image + "</A>&nbsp;</TD>");
	}

	/**
	 * Writes the next/prev page links.
	 * 
	 * @param request The request.
	 * @param out The output stream.
	 * @param data_size The actual size of the data set that is being displayed.
	 * @param batchsize The size of the batch in which the data is being displayed.
	 * @param pageNumber The actual cardinal of the batch that is being displayed.
	 * Note that page number is zero based.
	 * @param isTruncated Whether the data set has been truncated.
	 * @exception IOException on error.
	 */
	protected void writeNextPrefPageLinks(HttpServletRequest request, JspWriter out, int data_size,
			int batchsize, int pageNumber, int totalCount, boolean isTruncated) 
			throws IOException 
	{
		// A non-positive batch size with results present is treated as one page that holds
		// everything.
		if (batchsize <= 0 && totalCount > 0) {
			batchsize = totalCount;
		}
		// The old page, pageSize and count values are removed, and the current total is then
		// appended as count on every navigation link.
		String uri = request.getContextPath() + requestURI + "?" + Utils.getFilteredQueryString(request,
				new String[] { "page", "pageSize", "count" }, true);
		uri += (uri.indexOf('?') == -1 ? "?" : "&amp;") + "count=" + totalCount;
		out.println("<TABLE BORDER=\"0\">");
		out.println("<TR VALIGN=\"bottom\">");
		out.println("<TD NOWRAP>");
		out.println("<STRONG>" + data_size + "</STRONG> of " + "<STRONG>" + 
			NumberFormat.getInstance().format(totalCount) + "</STRONG> items.");
		out.println("</TD>");
		out.println("<TD NOWRAP>");
		// The page count is rounded up. Total 60 with batch 25 gives 2 full pages plus a remainder
		// of 10, so 3; a total of 0 gives 0 and is raised to 1.
		int pages = batchsize > 0 ? totalCount / batchsize : 0;
		int max_pages = batchsize <= 0 || totalCount % batchsize == 0 ? pages : pages + 1;
		if (max_pages == 0) {
			max_pages = 1;
		}
		out.println("Page: <STRONG>" + (pageNumber + 1) + "</STRONG> of <STRONG>" + max_pages + "</STRONG>");

		// A previous link appears only after the first page; the next link depends only on
		// isTruncated.
		if (pageNumber > 0) {
			out.println("<A HREF=\"" + uri + "&amp;page=" + (pageNumber - 1) + "&amp;pageSize=" + batchsize + "\">" +
				"<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/left.gif\" " +
				"TITLE=\"Prev. Items\"></A>" +
				"&nbsp;<STRONG>Items...</STRONG>");
		}
		if (isTruncated) {
			// On the first page the "Items..." label goes before the next arrow, since no previous
			// link has printed it already.
			if (pageNumber == 0) {
				out.print("<STRONG>Items...</STRONG>&nbsp;");
			}
			out.print("<A HREF=\"" + uri + "&amp;page=" + (pageNumber + 1) + "&amp;pageSize=" + batchsize + "\">");
			out.println("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/right.gif\" " +
				"TITLE=\"Next Items\"></A>");
		}
		out.println("</TD>");
		out.println("</TR>");
		out.println("</TABLE>");
	}
}
