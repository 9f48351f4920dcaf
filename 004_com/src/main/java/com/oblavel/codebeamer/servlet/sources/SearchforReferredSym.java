/*
 * Renders an HTML page listing the current project's cross-reference rows whose called symbol name
 * equals the "name" request parameter. service writes the page head and a loading indicator and
 * flushes them. It then builds a count query and a paged, ordered select over the xref and files
 * tables, and prints one table row per hit with links to symbol, class, reference and source
 * views. writeHeaderLink and writeNextPrefPageLinks rebuild the query string from the current
 * request parameters to make re-sort and paging links, dropping the parameters they replace. The
 * "count" parameter carries the total between pages, so the count query runs only when it is
 * absent.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.QueryResultSet;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Searches the reference table and prints out list of referred symbols matching the search pattern.
 */
public class SearchforReferredSym extends AutowiringServlet {
    private static final Logger log = Logger.getLogger(SearchforReferredSym.class);

	@Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final ProjectDto project = ControllerUtils.getCurrentProject(req);
		// Fixed at false, so the popup-menu scripts and the init call in the block below are not
		// written.
		final boolean isPopupMenusEnabled = false;

		resp.setContentType(Config.getContentType());

		final PrintWriter out = resp.getWriter();

		try {
			out.println("<HTML>");

			out.println("<HEAD>");

                        final String dbLabel = project.getName();

			out.println("<TITLE>Search Results Project: " + escapeHtml(dbLabel) + "</TITLE>");

			out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(req, "/stylesheet.css") + "\" TITLE=\"Style\">");
                        out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(req, "/table.css") + "\" TITLE=\"Style\">");

			final String isC = (String)null;

			// =======================
			// 			POPUP MENUS
			// =======================
			String body_par = "onload=\"hideLoading()";

			if (isPopupMenusEnabled) {
				body_par += ";init(" + isC + ",true)";

				final String menupath = req.getContextPath() + "/menu/";

				out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "dhtmllib.js\"></SCRIPT>");
				out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "popupmenu.js\"></SCRIPT>");
				out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "cv_menus.js\"></SCRIPT>");
			}

			// Closes the attribute opened above; with popups off the body tag gets
			// onload="hideLoading();".
			body_par += ";\"";

			out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + req.getContextPath() + "/menu/loading.js\"></SCRIPT>");
			out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + req.getContextPath() + "/menu/hndresize.js\"></SCRIPT>");

			out.println("</HEAD>");

			out.println("<BODY " + body_par + ">");

			out.println("<DIV id=\"loading\">");
			out.println("<P>Processing...&nbsp;&nbsp;");
			out.println("<IMG BORDER=\"0\" SRC=\"" + req.getContextPath() + "/images/xrun.gif\" ALT=\"Running\">");
			out.println("</P>");
			out.println("</DIV>");

			// Flushing the head and the loading block here lets the browser receive them before
			// the database queries below start.
			out.flush();
                        resp.flushBuffer();

			// A missing or non-numeric page parameter leaves page 0, the first page.
			int page_nr = 0;
			try {
			    page_nr = Integer.parseInt(req.getParameter("page"));
			} catch (final Exception exc) {
			    // treat as (NumberFormatException, NullPointerException)
			}

			// A missing or non-numeric pageSize keeps 50 rows. A blank one gives -1, and a parsed
			// 0 or negative value has the same effect later: all rows on one page. For example,
			// pageSize "  " yields -1.
			int nr_of_rows = 50;
                        String pageSizePattern = req.getParameter("pageSize");
			try {
                            pageSizePattern = pageSizePattern.trim();
                            if (pageSizePattern.length() == 0) {
                                nr_of_rows = -1;
                            } else {
                                nr_of_rows = Integer.parseInt(pageSizePattern);
                            }
			} catch (final Exception exc) {
			    // treat as (NumberFormatException, NullPointerException)
			}

			// In the CASE below, a files.dir that starts with this prefix loses the prefix plus
			// one following character (SUBSTR starts at length + 2); any other dir is returned
			// unchanged.
			final String skipString = "";

			// extract to correct value from the database
			final String direxp = "CASE WHEN INSTR(files.dir,'" + skipString + "')=1 "
			                      + "THEN SUBSTR(files.dir," + (skipString.length() + 2) + ") "
			                      + "ELSE files.dir END";

			// The sixteen selected columns must stay in this order, because the row loop reads
			// them by position.
			String sql_cmd = "SELECT caller_package,caller_class,caller_name,caller_type,COALESCE(caller_arg_types,''),"
			                 + "called_package,called_class,called_name,called_type,COALESCE(called_arg_types,''),"
			                 + "xref.file_id,files.name," + direxp + ",xref.file_type,start_lineno,ref_access ";

			// The join and condition are shared by the count query and the row query, so the total
			// and the listed rows describe the same set.
			final String join = "FROM xref,files "
			                    + "WHERE xref.proj_id="
			                    + project.getId()
			                    + " "
			                    + "AND xref.file_id=files.file_id";

			// The name is trimmed and matched with equality against called_name, not as a pattern.
			final String referred_name = req.getParameter("name").trim();

			final String cond = " AND called_name=" + DatabaseProviderFactory.getProvider().databaseString(referred_name);

			final String count_cmd = "SELECT COUNT(*) " + join + cond;

			sql_cmd += join + cond;

			// When a previous page passed "count", that value is reused and the count query is
			// skipped. If the count query throws SQLException, the total stays -1.
			String count_results_str = req.getParameter("count");
			int count_results = -1;

			if (count_results_str == null) {
				try {
					count_results_str = Query.getResultString(count_cmd);
					count_results = Integer.parseInt(count_results_str);
				} catch (final SQLException sql_exc) {
				    log.error("SQLException", sql_exc);
				}
			} else {
				count_results = Integer.parseInt(count_results_str);
			}

			// get ordering parameters from the request
			final String order_by_name = "called_name;called_class;called_package;files.name;start_lineno";

			// only plain column names are accepted in the ORDER BY clause
			String order_by = req.getParameter("order_by");
			// Only letters, digits, underscore, dot and semicolon are accepted; anything else
			// falls back to the default order by called name, class, package, file and line.
			if ((order_by == null) || (order_by.length() == 0) || !order_by.matches("[A-Za-z0-9_.;]+")) {
				order_by = order_by_name;
			}

			// Any value other than ASC or DESC, in any case, becomes ASC.
			String order_by_dir = req.getParameter("order_by_dir");
			if ((order_by_dir == null) || (order_by_dir.length() == 0)
			        || !(order_by_dir.equalsIgnoreCase("ASC") || order_by_dir.equalsIgnoreCase("DESC"))) {
				order_by_dir = "ASC";
			}

			sql_cmd += " ORDER BY ";

			// Each semicolon-separated column gets the same direction. For example,
			// "called_class;called_name" with DESC becomes "ORDER BY called_class DESC,called_name
			// DESC".
			final StringTokenizer st = new StringTokenizer(order_by, ";", false);
			while (st.hasMoreTokens()) {
				sql_cmd += st.nextToken() + ' ' + order_by_dir;
				if (st.hasMoreTokens()) {
					sql_cmd += ',';
				}
			}

			// limit the number of result rows
			if (nr_of_rows > 0) {
			    // For page 2 with 50 rows, from_offset is 100 and to_offset is 151, giving "LIMIT
			    // 100,151". The loop stops after 50 printed rows, and any extra fetched row lets
			    // the paging code offer a Next link.
			    final int from_offset = page_nr * nr_of_rows;
			    final int to_offset = ((page_nr + 1) * nr_of_rows) + 1;
			    sql_cmd += " LIMIT " + from_offset + ',' + to_offset;
			}

			// make the database query and get results
			final QueryResultSet resultSet = Query.executeQueryAndGetResultSet(sql_cmd);

			Object[] field = null;
			int counter = 0;
			// Used as a set of distinct file ids; its size is reported as the number of files
			// holding matches.
			final Hashtable foundFileIds = new Hashtable(1000);

			// Reads until a full page is printed, or until the result set returns null; a
			// non-positive page size reads every row.
			while (((counter < nr_of_rows) || (nr_of_rows <= 0)) && (field = resultSet.next()) != null) {
			    // The table header with its sort links is written only together with the first
			    // row.
			    if (counter == 0) {
					out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"2\" CELLPADDING=\"1\">");
					out.println("<TR CLASS=\"head\">");

					out.println("<TH COLSPAN=\"2\">Referred<BR>Name</TH>");
					writeHeaderLink(req, out, true, 1, "Referred<BR>Class", order_by, order_by_dir, "called_class;called_name");
					writeHeaderLink(req, out, true, 1, "Caller<BR>Name", order_by, order_by_dir, "caller_name;caller_class");
					writeHeaderLink(req, out, true, 1, "Caller<BR>Class", order_by, order_by_dir, "caller_class;caller_name");
					writeHeaderLink(req, out, true, 1, "File", order_by, order_by_dir, "files.name;start_lineno;files.dir");
					writeHeaderLink(req, out, true, 1, "Line", order_by, order_by_dir, "start_lineno;files.name;files.dir");
					writeHeaderLink(req, out, true, 1, "Directory", order_by, order_by_dir, "files.dir;files.name;start_lineno");

					out.println("</TR>");
                            }

			    // i walks the columns in SELECT order; file_type and ref_access are skipped but
			    // must still be counted to keep later positions right.
			    int i = 0;

			    final String caller_package = (String)field[i++];
			    final String caller_class = (String)field[i++];
			    final String caller_name = (String)field[i++];
			    final String caller_type = (String)field[i++];
			    final String caller_arg_types = (String)field[i++];
			    final String called_package = (String)field[i++];
			    final String called_class = (String)field[i++];
			    final String called_name = (String)field[i++];
			    final String called_type = (String)field[i++];
			    final String called_arg_types = (String)field[i++];
			    final Object file_id = field[i++];
			    final String filename = (String)field[i++];
			    final String dirname = (String)field[i++];
			    i++; // file_type
			    final Object start_lineno = field[i++];
			    i++; // ref_access

			    foundFileIds.put(file_id, "");

			    // Rows alternate between the "even" and "odd" classes by position on the page.
			    out.println("<TR VALIGN=\"top\" CLASS=\"" + ((((counter % 2) == 0) ? "even" : "odd")) + "\">");
			    out.println("<TD NOWRAP>" + escapeHtml(called_type) + "</TD>");
			    // This query string is shared by the "referred by" link and the symbol search link
			    // for the called symbol.
			    final String called_data = "className=" + URLCoder.encode(called_class) + "&packageName=" + URLCoder.encode(called_package)
			            + "&symbolName=" + URLCoder.encode(called_name) + "&type=" + URLCoder.encode(called_type) + "&arguments=" + URLCoder.encode(called_arg_types);
			    out.println("<TD NOWRAP><A METHOD=\"POST\" HREF=\"" + req.getContextPath() + "/xref/xref.jsp?refersTo=false&" + called_data
			            + "\" TARGET=\"sourceViewFrame\" TARGET=\"sourceViewFrame\">" + "<IMG HEIGHT=\"10\" BORDER=\"0\" SRC=\"" + req.getContextPath()
			            + "/images/small-Ref-by.gif\" ALT=\"Referred by\"></A>");

			    out.println("&nbsp;<A POST=\"METHOD\" HREF=\"" + req.getContextPath() + "/servlet/search_symbol?" + called_data
			            + "\" TARGET=\"sourceViewFrame\">" + escapeHtml(called_name) + "</A></TD>");
			    out.println("<TD NOWRAP><A POST=\"METHOD\" HREF=\"" + req.getContextPath() + "/servlet/search_class" + "?className="
			            + URLCoder.encode(called_class) + "&packageName=" + URLCoder.encode(called_package) + "\" TARGET=\"overviewFrame\">"
			            + escapeHtml(called_class) + "</A>&nbsp;</TD>");

			    // The caller's query string also carries file_id, which the called symbol's links
			    // do not.
			    final String caller_data = "className=" + URLCoder.encode(caller_class) + "&packageName=" + URLCoder.encode(caller_package)
			            + "&symbolName=" + URLCoder.encode(caller_name) + "&type=" + URLCoder.encode(caller_type) + "&arguments=" + URLCoder.encode(caller_arg_types)
			            + "&file_id=" + file_id;

			    out.println("<TD NOWRAP><A METHOD=\"POST\" HREF=\"" + req.getContextPath() + "/xref/xref.jsp?refersTo=true&" + caller_data
			            + "\" TARGET=\"sourceViewFrame\" TARGET=\"sourceViewFrame\">" + "<IMG HEIGHT=\"10\" BORDER=\"0\" SRC=\"" + req.getContextPath()
			            + "/images/small-Ref-to.gif\" ALT=\"Refers to\"></A>");

			    out.println("&nbsp;<A POST=\"METHOD\" HREF=\"" + req.getContextPath() + "/servlet/search_symbol?" + caller_data
			            + "\" TARGET=\"sourceViewFrame\">" + escapeHtml(caller_name) + "</A></TD>");
			    out.println("<TD NOWRAP><A POST=\"METHOD\" HREF=\"" + req.getContextPath() + "/servlet/search_class" + "?className="
			            + URLCoder.encode(caller_class) + "&packageName=" + URLCoder.encode(caller_package) + "\" TARGET=\"overviewFrame\">"
			            + escapeHtml(caller_class) + "</A>&nbsp;</TD>");

			    out.println("<TD NOWRAP>" + escapeHtml(filename) + "</TD>");            
			    // Links to the source view positioned on the referencing line, using the line both
			    // as gotoline and as the line_ anchor.
			    out.println("<TD NOWRAP POST=\"METHOD\" ALIGN=\"right\"><A HREF=\"" + req.getContextPath() + "/editor/source_view.jsp?file_id="
			            + file_id + "&gotoline=" + start_lineno + "&tag=line_" + start_lineno + "\" TARGET=\"sourceViewFrame\">" + start_lineno
			            + "</A></TD>");
			    out.println("<TD NOWRAP>" + escapeHtml(dirname) + "</TD>");
			    out.println("</TR>");

			    counter++;
			}

			// check if we get more results than shown
			final boolean isTruncated = resultSet.next() != null;

			log.debug("isTruncated:" + isTruncated);

			resultSet.close();

			out.println("</TABLE>");

			// get total number of files in this project
			int nr_of_files = -1;
			try {
			    // Total files in the project for the summary; it stays -1 if the query throws
			    // SQLException or returns no rows.
			    final List data = Query.execQuery("SELECT COUNT(*) FROM files WHERE proj_id=" + project.getId());

			    if (!data.isEmpty()) {
					final Object[] cnt = (Object[])data.get(0);
					nr_of_files = Integer.parseInt(cnt[0].toString());
                    }
			} catch (final SQLException exc) {
			}

			// With no printed rows, a message showing the escaped search name replaces the paging
			// block.
			if (counter == 0) {
			    out.println("<STRONG>No Result Found</STRONG><P>" + "No referred symbol matches \"<STRONG><CODE>" + escapeHtml(referred_name) + "</CODE></STRONG>\" in "
			            + "<STRONG><A HREF=\"" + req.getContextPath() + "/servlet/fileFilter\">" + NumberFormat.getInstance().format(nr_of_files)
			            + "</A></STRONG> file(s)." + "<P><STRONG>Please either:</STRONG><P><UL>"
			            + "<LI>Refine your symbol, it must be a <STRONG>full and case sensitive</STRONG> name</LI>"
			            + "<LI>or Use Text Search to check all occurrences of the pattern</LI>");
 			} else {
			    out.println("<BR>");
			    // Passes the fetched row count, the page size, the page number, the printed row
			    // count, the distinct file count, the project file total and the overall match
			    // total.
			    writeNextPrefPageLinks(req, out, resultSet.getNumberOfFetchedRecords(), nr_of_rows, page_nr, counter, foundFileIds.size(), nr_of_files,
			            count_results);
			}

			out.println("</BODY>");

			out.println("</HTML>");
		} finally {
			out.flush();
		}
	}

	/**
	 * "&" is replaced first so the entities added by the later replacements are not escaped again.
	 * For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Null is returned unchanged.
	 */
	private static String escapeHtml(final String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * When isHtml is false, this writes a plain TH with no link. Otherwise it writes a cell
	 * linking back to the same URI with every current parameter kept except the sort ones, plus
	 * link_order_by and a direction.
	 */
	protected void writeHeaderLink(final HttpServletRequest req, final PrintWriter out, final boolean isHtml, final int colspan, final String hdr, final String order_by, final String ascend, final String link_order_by) {
		if (!isHtml) {
			out.print("<TH");

			if (colspan != 1) {
			    out.print(" COLSPAN=\"" + colspan + "\"");
			}

			out.println(">" + hdr + "</TH>");

			return;
		}

		String uri = "";
		char cmdsep = '?';

		final Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			// "type" is skipped here because getParameter returns only its first value; all of its
			// values are appended in the loop below.
			if (key.equals("order_by") || key.equals("order_by_dir") || key.equals("type")) {
			    continue;
			}

			uri += (cmdsep + URLCoder.encode(key) + '=' + URLCoder.encode(req.getParameter(key)));
			cmdsep = '&';
		}

		final String[] type = req.getParameterValues("type");
		if (type != null) {
			final int len = type.length;
			for (int i = 0; i < len; ++i) {
				uri += (cmdsep + "type=" + URLCoder.encode(type[i]));
				cmdsep = '&';
			}
		}

		String link_ascend = "ASC";
		String image = "";
		String classStr = "notsortedby";

		// Only the header whose column list equals the current order is marked "sortedby" and gets
		// an arrow, and its link flips the direction. For example, a current ASC order yields a
		// DESC link with the down arrow. Every other header links with ASC.
		if (order_by.equals(link_order_by)) {
			classStr = "sortedby";
			image = " <IMG BORDER=\"0\" SRC=\"" + req.getContextPath();

			if (ascend.equals("ASC")) {
			    link_ascend = "DESC";
			    image += "/images/displaytag/arrow_down_white.png";
			} else {
			    link_ascend = "ASC";
			    image += "/images/displaytag/arrow_up_white.png";
			}

			image += "\">";
		}

		out.print("<TD NOWRAP ALIGN=\"center\" NOWRAP");

		if (colspan != 1) {
		    out.print(" COLSPAN=\"" + colspan + "\"");
		}

		// cmdsep is still '?' when no parameter was appended, so the order_by pair starts the
		// query string; otherwise it is joined with '&'.
		out.print(">&nbsp;<A CLASS=\"" + classStr + "\" HREF=\"" + req.getRequestURI() + uri + (cmdsep));
		out.println("order_by=" + URLCoder.encode(link_order_by) + "&order_by_dir=" + link_ascend + "\">" + hdr + image + "</A>&nbsp;</TD>");
	}

	/**
	 * The summary reports the total matches and links to the file filter. The page counter and the
	 * Previous and Next links repeat the request's parameters, dropping page and count and then
	 * re-adding count.
	 */
	protected void writeNextPrefPageLinks(final HttpServletRequest req, final PrintWriter out, final int data_size, final int nr_of_rows, final int page_nr, final int rows, final int files, final int tot_nr_of_files, final int number_of_results) {
		String uri = "";
		final Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			// page is dropped because each link sets its own, and count is re-added below with the
			// known total so the next page skips the count query. The collected string starts with
			// '&' because the links begin with "?page=N".
			if (key.equals("page") || key.equals("count")) {
			    continue;
			}

			uri += ('&' + URLCoder.encode(key) + '=' + URLCoder.encode(req.getParameter(key)));
		}

		uri += ("&count=" + number_of_results);

		out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");
		out.println("<TR>");

		out.println("<TD CLASS=\"tdf\" NOWRAP WIDTH=\"98%\">");

		final String fmtnum = NumberFormat.getInstance().format(number_of_results);
		out.print("<STRONG>" + fmtnum + "</STRONG> matches(s) in ");

		// The distinct-file count is shown only when the total is below the page size, which means
		// every match is on this page.
		if (number_of_results < nr_of_rows) {
		    out.print("<STRONG>" + files + "</STRONG> of ");
		}

		out.println("<STRONG><A HREF=\"" + req.getContextPath() + "/servlet/fileFilter\">" + NumberFormat.getInstance().format(tot_nr_of_files)
		            + "</A></STRONG> file(s).");

		out.println("</TD>");

		out.println("<TD ALIGN=\"right\" CLASS=\"tdf\" NOWRAP WIDTH=\"2%\">");

		// a non-positive page size means that all results are shown on a single page
		final int pages = (nr_of_rows > 0) ? number_of_results / nr_of_rows : 1;
		// A remainder adds one page. For example, 120 matches at 50 rows gives 2 full pages plus
		// 1, so 3. A non-positive page size gives 1.
		final int maxPages = ((nr_of_rows <= 0) || ((number_of_results % nr_of_rows) == 0)) ? pages : pages + 1;

		out.println("Page: <STRONG>" + (page_nr + 1) + "</STRONG> of <STRONG>" + maxPages + "</STRONG>");
		out.println("&nbsp;&nbsp;&nbsp;");

		// if first page, don't give a link for a previous page
		if (page_nr > 0) {
		    // The Previous link appears on every page after the first.
		    final String prev_link = "<A HREF=\"" + req.getRequestURI() + "?page=" + (page_nr - 1) + uri + "\">";

			out.print(prev_link + "<STRONG>Previous</STRONG></A> ");
		}

		// if last page, don't give a link for a next page
		if ((nr_of_rows > 0) && (data_size > nr_of_rows)) {
		    // Next appears only when more rows were fetched than a page holds, which the
		    // over-sized LIMIT in service makes possible.
		    final String next_link = "<A HREF=\"" + req.getRequestURI() + "?page=" + (page_nr + 1) + uri + "\">";

			out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
			out.print(next_link);
			out.println("<STRONG>Next</STRONG></A>");
		}

		out.println("</TD>");

		out.println("<TR>");

		out.println("</TABLE>");

	}

} // end of class SearchforReferredSym
