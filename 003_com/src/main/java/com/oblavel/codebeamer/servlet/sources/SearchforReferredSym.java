/*
 * Renders an HTML page listing every cross-reference row in the current project whose called
 * symbol name equals the "name" request parameter, with columns for the referred symbol, the
 * caller, the file, the line and the directory. service first writes the page head and a loading
 * indicator. It then builds one SQL query with paging and a checked sort order, streams the rows
 * into a table, and ends with a match summary and page links. writeHeaderLink and
 * writeNextPrefPageLinks rebuild the current request parameters into URLs, so sorting and paging
 * keep the other search settings. The total match count travels between pages in the "count"
 * parameter, so the COUNT query runs only on a request that lacks it.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.QueryResultSet;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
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

public class SearchforReferredSym extends AutowiringServlet {
	private static final Logger log = Logger.getLogger(SearchforReferredSym.class);

	/**
	 * Search for the references to a symbol.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The project supplies both the page title and the proj_id filter used by every query
		// below.
		final ProjectDto project = ControllerUtils.getCurrentProject(request);
		boolean isPopupMenusEnabled = false;
		response.setContentType(Config.getContentType());
		final PrintWriter out = response.getWriter();
		out.println("<HTML>");
		out.println("<HEAD>");
		final String dbLabel = project.getName();
		out.println("<TITLE>Search Results Project: " + escapeHtml(dbLabel) + "</TITLE>");
		out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet.css") + "\" TITLE=\"Style\">");
		out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/table.css") + "\" TITLE=\"Style\">");
		final FileGroupDto c_grp = null;
		String isC = null;
		if (c_grp != null) {
			isC = "true";
		} else {
			isC = "null";
		}

		// Build Body params
		String body_par = "onload=\"hideLoading()";
		if (isPopupMenusEnabled) {
			body_par += ";init(" + isC + ",true)";
			final String menupath = request.getContextPath() + "/menu/";
			out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "dhtmllib.js\"></SCRIPT>");
			out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "popupmenu.js\"></SCRIPT>");
			out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + menupath + "cv_menus.js\"></SCRIPT>");
		}
		body_par += ";\"";
		out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + request.getContextPath() + "/menu/loading.js\"></SCRIPT>");
		out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + request.getContextPath() + "/menu/hndresize.js\"></SCRIPT>");

		out.println("</HEAD>");
		out.println("<BODY " + body_par + ">");
		out.println("<DIV id=\"loading\">");
		out.println("<P>Processing...&nbsp;&nbsp;");
		out.println("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/xrun.gif\" ALT=\"Running\">");
		out.println("</P>");
		out.println("</DIV>");
		// Flushing here sends the head and the "Processing..." block to the browser before the
		// database queries run, so the block is visible while results are produced; the body's
		// onload handler calls hideLoading() once the page is complete.
		out.flush();
		response.flushBuffer();

		// A missing or non-numeric page parameter leaves the zero-based page index at 0.
		int pageNumber = 0;
		try {
			pageNumber = Integer.parseInt(request.getParameter("page"));
		} catch (final Exception ex) {
			// Do nothing
		}

		// A missing or non-numeric parameter keeps 50, since a null value fails on trim and the
		// exception is caught. A blank value gives -1. Any value not above 0 disables paging, both
		// in the LIMIT clause and in the row loop.
		int pageSize = 50;
		String pageSizePattern = request.getParameter("pageSize");
		try {
			pageSizePattern = pageSizePattern.trim();
			if (pageSizePattern.length() == 0) {
				pageSize = -1;
			} else {
				pageSize = Integer.parseInt(pageSizePattern);
			}
		} catch (final Exception ex) {
			// Do nothing
		}

		// Issue the query
		final String skipString = "";
		final String direxp = "CASE WHEN INSTR(files.dir,'" + skipString + "')=1 " + "THEN SUBSTR(files.dir," + (skipString.length() + 2) + ") " + "ELSE files.dir END";

		// The column order here is what the positional reads from field[] below depend on; adding
		// or moving a column means updating those reads.
		String sql_cmd = "SELECT " + "caller_package,caller_class,caller_name,caller_type,COALESCE(caller_arg_types,'')," + "called_package,called_class,called_name,called_type,COALESCE(called_arg_types,''),"
				+ "xref.file_id,files.name," + direxp + ",xref.file_type,start_lineno,ref_access ";

		final String join = "FROM xref,files WHERE xref.proj_id=" + project.getId() + " AND xref.file_id=files.file_id";

		final String referred_name = request.getParameter("name").trim();
		// Matching is on the exact called_name; the trimmed name is passed through the database
		// provider's string conversion before it is joined into the SQL.
		String cond = " AND called_name=" + DatabaseProviderFactory.getProvider().databaseString(referred_name);
		final String count_cmd = "SELECT COUNT(*) " + join + cond;
		sql_cmd += join + cond;

		// A count parameter comes from a previous page's links and skips the COUNT query. When
		// that query fails, the count stays -1. A non-numeric count parameter throws
		// NumberFormatException out of this method.
		String count_results_str = request.getParameter("count");
		int count_results = -1;
		if (count_results_str == null) {
			try {
				count_results_str = Query.getResultString(count_cmd);
				count_results = Integer.parseInt(count_results_str);
			} catch (final SQLException ex) {
				log.error("SQLException", ex);
			}
		} else {
			count_results = Integer.parseInt(count_results_str);
		}

		// The default order uses the same semicolon-separated format as the header link values, so
		// it goes through the same tokenizer.
		final String order_by_name = "called_name;called_class;called_package;files.name;start_lineno";

		// Only plain column names and a sort direction may reach the SQL
		String order_by = request.getParameter("order_by");
		if (order_by == null || order_by.length() == 0 || !order_by.matches("[A-Za-z0-9_.;]+")) {
			order_by = order_by_name;
		}
		String order_by_dir = request.getParameter("order_by_dir");
		if (order_by_dir == null || !(order_by_dir.equals("ASC") || order_by_dir.equals("DESC"))) {
			order_by_dir = "ASC";
		}
		sql_cmd += " ORDER BY ";
		// Each semicolon-separated column gets the single chosen direction; for example,
		// "called_class;called_name" with DESC yields "ORDER BY called_class DESC,called_name
		// DESC".
		final StringTokenizer st = new StringTokenizer(order_by, ";", false);
		while (st.hasMoreTokens()) {
			sql_cmd += st.nextToken() + ' ' + order_by_dir;
			if (st.hasMoreTokens()) {
				sql_cmd += ',';
			}
		}

		// Example: page 2 with size 50 gives offset 100. Rows beyond pageSize are never printed,
		// because the loop below stops at pageSize.
		if (pageSize > 0) {
			final int from_offset = pageNumber * pageSize;
			final int to_offset = (pageNumber + 1) * pageSize + 1;
			sql_cmd += (" LIMIT " + from_offset + "," + to_offset);
		}

		final QueryResultSet resultSet = Query.executeQueryAndGetResultSet(sql_cmd);
		Object[] field = null;
		int counter = 0;
		// Keys are the file ids of the displayed rows and the values are unused, so its size is
		// the number of distinct files on this page.
		final Hashtable<Object, String> foundFileIds = new Hashtable<Object, String>(1000);
		// The counter test comes first, so once a full page is printed next() is not called again;
		// the single next() after the loop then tells whether more rows exist. With a pageSize of
		// 0 or less, every row is printed.
		while ((counter < pageSize || pageSize <= 0) && (field = resultSet.next()) != null) {
			// The table and its sortable header are written only when the first row arrives. The
			// "Referred Name" header spans two cells: the type cell and the name cell of each row.
			if (counter == 0) {
				out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"2\" CELLPADDING=\"1\">");
				out.println("<TR CLASS=\"head\">");

				out.println("<TH COLSPAN=\"2\">Referred<BR>Name</TH>");
				writeHeaderLink(request, out, true, 1, "Referred<BR>Class", order_by, order_by_dir, "called_class;called_name");
				writeHeaderLink(request, out, true, 1, "Caller<BR>Name", order_by, order_by_dir, "caller_name;caller_class");
				writeHeaderLink(request, out, true, 1, "Caller<BR>Class", order_by, order_by_dir, "caller_class;caller_name");

				writeHeaderLink(request, out, true, 1, "File", order_by, order_by_dir, "files.name;start_lineno;files.dir");
				writeHeaderLink(request, out, true, 1, "Line", order_by, order_by_dir, "start_lineno;files.name;files.dir");
				writeHeaderLink(request, out, true, 1, "Directory", order_by, order_by_dir, "files.dir;files.name;start_lineno");

				out.println("</TR>");
			}
			// The reads follow the 16 SELECT columns in order; the COALESCE in the query makes
			// null argument types arrive as empty strings.
			int i = 0;

			final String caller_package = (String) field[i++];
			final String caller_class = (String) field[i++];
			final String caller_name = (String) field[i++];
			final String caller_type = (String) field[i++];
			final String caller_arg_types = (String) field[i++];

			final String called_package = (String) field[i++];
			final String called_class = (String) field[i++];
			final String called_name = (String) field[i++];
			final String called_type = (String) field[i++];
			final String called_arg_types = (String) field[i++];

			final Object file_id = field[i++];
			final String filename = (String) field[i++];
			final String dirname = (String) field[i++];
			i++; // file_type is not used
			final Object start_lineno = field[i++];
			i++; // ref_access is not used

			// Repeated file ids overwrite the same key, so each file counts once.
			foundFileIds.put(file_id, "");
			// Row classes alternate, starting with "even" for the first row, where counter is 0.
			out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");
			out.println("<TD NOWRAP>" + escapeHtml(called_type) + "</TD>");

			// This is the shared query string for the referred symbol's xref and search_symbol
			// links; names are URL-encoded, while the type is HTML-escaped.
			String called_data = "className=" + URLCoder.encode(called_class) + "&packageName=" + URLCoder.encode(called_package) + "&symbolName=" + URLCoder.encode(called_name) + "&type="
					+ escapeHtml(called_type) + "&arguments=" + URLCoder.encode(called_arg_types);
			out.println("<TD NOWRAP><A METHOD=\"POST\" HREF=\"" + request.getContextPath() + "/xref/xref.jsp?refersTo=false&" + called_data + "\" TARGET=\"sourceViewFrame\" TARGET=\"sourceViewFrame\">"
					+ "<IMG HEIGHT=\"10\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/small-Ref-by.gif\" ALT=\"Referred by\"></A>");

			out.println("&nbsp;<A POST=\"METHOD\" HREF=\"" + request.getContextPath() + "/servlet/search_symbol?" + called_data + "\" TARGET=\"sourceViewFrame\">" + escapeHtml(called_name) + "</A></TD>");

			out.println("<TD NOWRAP><A POST=\"METHOD\" HREF=\"" + request.getContextPath() + "/servlet/search_class" + "?className=" + URLCoder.encode(called_class) + "&packageName="
					+ URLCoder.encode(called_package) + "\" TARGET=\"overviewFrame\">" + escapeHtml(called_class) + "</A>&nbsp;</TD>");

			// Caller links carry the same fields plus file_id, identifying the file where the
			// reference occurs.
			String caller_data = "className=" + URLCoder.encode(caller_class) + "&packageName=" + URLCoder.encode(caller_package) + "&symbolName=" + URLCoder.encode(caller_name) + "&type="
					+ escapeHtml(caller_type) + "&arguments=" + URLCoder.encode(caller_arg_types) + "&file_id=" + file_id;

			out.println("<TD NOWRAP><A METHOD=\"POST\" HREF=\"" + request.getContextPath() + "/xref/xref.jsp?refersTo=true&" + caller_data + "\" TARGET=\"sourceViewFrame\" "
					+ "TARGET=\"sourceViewFrame\"><IMG HEIGHT=\"10\" BORDER=\"0\" " + "SRC=\"" + request.getContextPath() + "/images/small-Ref-to.gif\" ALT=\"Refers to\"></A>");

			out.println("&nbsp;<A POST=\"METHOD\" HREF=\"" + request.getContextPath() + "/servlet/search_symbol?" + caller_data + "\" TARGET=\"sourceViewFrame\">" + escapeHtml(caller_name) + "</A></TD>");

			out.println("<TD NOWRAP><A POST=\"METHOD\" HREF=\"" + request.getContextPath() + "/servlet/search_class" + "?className=" + URLCoder.encode(caller_class) + "&packageName="
					+ URLCoder.encode(caller_package) + "\" TARGET=\"overviewFrame\">" + escapeHtml(caller_class) + "</A>&nbsp;</TD>");

			out.println("<TD NOWRAP>" + escapeHtml(filename) + "</TD>");
			// The line link opens the source viewer at start_lineno, passing it both as gotoline
			// and in the line_ anchor tag.
			out.println("<TD NOWRAP POST=\"METHOD\" ALIGN=\"right\"><A HREF=\"" + request.getContextPath() + "/editor/source_view.jsp?file_id=" + file_id + "&gotoline=" + start_lineno + "&tag=line_"
					+ start_lineno + "\" TARGET=\"sourceViewFrame\">" + start_lineno + "</A></TD>");

			out.println("<TD NOWRAP>" + escapeHtml(dirname) + "</TD>");
			out.println("</TR>");
			counter++;
		}
		// This call runs only after the loop, so it consumes one row past the page; the result is
		// only logged.
		final boolean isTruncated = resultSet.next() != null;
		log.debug("isTruncated:" + isTruncated);
		resultSet.close();
		out.println("</TABLE>");

		// This is the total project file count for the summary. It stays -1 when the query fails
		// or returns no row.
		int nr_of_files = -1;
		try {
			List<Object[]> data = Query.execQuery("SELECT COUNT(*) FROM files WHERE proj_id=" + project.getId());
			if (!data.isEmpty()) {
				Object[] cnt = (Object[]) data.get(0);
				nr_of_files = Integer.parseInt(cnt[0].toString());
			}
		} catch (final SQLException ex) {
			// Do nothing
		}

		// With no rows at all, the page shows a no-result message naming the searched symbol and
		// the project file count instead of paging links.
		if (counter == 0) {
			out.println("<STRONG>No Result Found</STRONG><P>"
					+ "No referred symbol matches \"<STRONG><CODE>" + escapeHtml(referred_name) + "</CODE></STRONG>\" in <STRONG><A HREF=\"" + request.getContextPath() + "/servlet/fileFilter\">"
					+ NumberFormat.getInstance().format(nr_of_files) + "</A></STRONG> file(s)." + "<P><STRONG>Please either:</STRONG><P><UL>"
					+ "<LI>Refine your symbol, it must be a <STRONG>full and case sensitive</STRONG> name</LI>" + "<LI>or Use Text Search to check all occurrences of the pattern</LI>");
		} else {
			out.println("<BR>");
			// foundFileIds.size() counts the distinct files of the printed rows only, not of all
			// matches.
			writeNextPrefPageLinks(request, out, resultSet.getNumberOfFetchedRecords(), pageSize, pageNumber, counter, foundFileIds.size(), nr_of_files, count_results);
		}

		out.println("</BODY>");
		out.println("</HTML>");
		out.close();
	}

	/**
	 * Returns null for null input. Ampersands are replaced first so the entities added by the
	 * later replacements are not escaped again; for example, "a<b & c" becomes "a&lt;b &amp; c".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Writes one column header. When isHtml is false, it is a plain TH with no link. Otherwise it
	 * is a sort link that repeats the current request parameters except order_by, order_by_dir and
	 * type, and sets order_by to link_order_by.
	 */
	protected void writeHeaderLink(HttpServletRequest request, PrintWriter out, boolean isHtml, int colspan, String hdr, String order_by, String ascend, String link_order_by) {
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

		for (final Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			if (key.equals("order_by") || key.equals("order_by_dir") || key.equals("type")) {
				continue;
			}
			uri += cmdsep + URLCoder.encode(key) + "=" + URLCoder.encode(request.getParameter(key));
			cmdsep = '&';
		}
		// type is re-added from getParameterValues so every value of a repeated type parameter
		// survives; the loop above would have kept only the first value through getParameter.
		final String[] type = request.getParameterValues("type");
		if (type != null) {
			for (int i = 0, len = type.length; i < len; i++) {
				uri += cmdsep + "type=" + URLCoder.encode(type[i]);
				cmdsep = '&';
			}
		}

		String link_ascend = "ASC";
		String image = "";
		String classStr = "notsortedby";
		// Only the header whose sort key equals the current order_by exactly is marked, and
		// clicking it flips the direction: ASC shows the down arrow and links to DESC. All other
		// headers link with ASC. The default order string matches no header, so at first none is
		// marked.
		if (order_by.equals(link_order_by)) {
			classStr = "sortedby";
			image = " <IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/";
			if (ascend.equals("ASC")) {
				link_ascend = "DESC";
				image += "Down-small.gif";
			} else {
				link_ascend = "ASC";
				image += "Up-small.gif";
			}
			image += "\">";
		}
		out.print("<TD NOWRAP ALIGN=\"center\" NOWRAP");
		if (colspan != 1) {
			out.print(" COLSPAN=\"" + colspan + "\"");
		}
		// cmdsep is still '?' only when no parameter was copied, so the order_by pair always gets
		// a valid separator.
		out.print(">&nbsp;<A CLASS=\"" + classStr + "\" HREF=\"" + request.getRequestURI() + uri + cmdsep);
		out.println("order_by=" + URLCoder.encode(link_order_by) + "&order_by_dir=" + link_ascend + "\">" + hdr + image + "</A>&nbsp;</TD>");
	}

	/**
	 * Writes the summary and paging row. uri repeats every request parameter except page and
	 * count, then appends count so the next request reuses the known total.
	 */
	protected void writeNextPrefPageLinks(HttpServletRequest request, PrintWriter out, int data_size, int pageSize, int pageNumber, int rows, int files, int tot_nr_of_files, int number_of_results) {
		String uri = "";
		for (final Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			if (key.equals("page") || key.equals("count")) {
				continue;
			}
			uri += '&' + URLCoder.encode(key) + "=" + URLCoder.encode(request.getParameter(key));
		}
		uri += "&count=" + number_of_results;
		out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");
		out.println("<TR>");
		out.println("<TD CLASS=\"tdf\" NOWRAP WIDTH=\"98%\">");
		final String fmtnum = NumberFormat.getInstance().format(number_of_results);
		out.print("<STRONG>" + fmtnum + "</STRONG> matches(s) in ");

		// The distinct file count is shown only when the matches are fewer than pageSize, because
		// otherwise files would cover only this page's rows.
		if (number_of_results < pageSize) {
			out.print("<STRONG>" + files + "</STRONG> of ");
		}
		out.println("<STRONG><A HREF=\"" + request.getContextPath() + "/servlet/fileFilter\">" + NumberFormat.getInstance().format(tot_nr_of_files) + "</A></STRONG> file(s).");
		out.println("</TD>");
		out.println("<TD ALIGN=\"right\" CLASS=\"tdf\" NOWRAP WIDTH=\"2%\">");

		// Without paging everything is on a single page
		final int pages = pageSize > 0 ? number_of_results / pageSize : 1;
		// Example: 120 matches at 50 per page give 2 full pages plus a remainder of 20, so 3
		// pages; 100 matches give exactly 2.
		final int maxPages = pageSize <= 0 || number_of_results % pageSize == 0 ? pages : (pages + 1);
		out.println("Page: <STRONG>" + (pageNumber + 1) + "</STRONG> of <STRONG>" + maxPages + "</STRONG>");
		out.println("&nbsp;&nbsp;&nbsp;");

		// Previous appears from the second page on.
		if (pageNumber > 0) {
			final String prev_link = "<A HREF=\"" + request.getRequestURI() + "?page=" + (pageNumber - 1) + uri + "\">";
			out.print(prev_link + "<STRONG>Previous</STRONG></A> ");
		}
		// Next appears when the fetched record count reported by the result set exceeds pageSize.
		if (data_size > pageSize) {
			final String next_link = "<A HREF=\"" + request.getRequestURI() + "?page=" + (pageNumber + 1) + uri + "\">";
			out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
			out.print(next_link);
			out.println("<STRONG>Next</STRONG></A>");
		}
		out.println("</TD>");
		out.println("<TR>");
		out.println("</TABLE>");
	}

}
