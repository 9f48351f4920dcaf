/*
 * Looks up a symbol in the symbols and files tables of the current project and sends the user to
 * where it is defined or documented. The service method builds one SQL filter from the package,
 * class, name, argument, type and file parameters, then acts on how many rows the query returns.
 * Exactly one hit is forwarded to the source view with its offsets as parameters, and several hits
 * are listed as an HTML table of links to that view. With no hits it tries the package URL
 * prefixes stored in the project preferences, redirecting to the first documentation page that can
 * be reached, and otherwise prints a message that the source is not in the project. The
 * preferences DAO must be injected through its setter before a request arrives, because that
 * no-hit path reads it.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SearchSymbol extends AutowiringServlet {
	
	private static final Logger log = Logger.getLogger(SearchSymbol.class);
	
    /**
     * Project preferences DAO.
     */
    private ProjectPreferencesDao projectPreferencesDao;
	
	/**
	 * Handles every HTTP method alike and ends in one of three ways: a forward, a redirect, or an
	 * HTML page written to the response.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		int fid = Common.parseInt(request.getParameter("file_id"));
		String filename = request.getParameter("filename");
		String exec = request.getParameter("exec");
		// only the source view, the page a found symbol is shown in, is forwarded to
		if (!(request.getContextPath() + "/editor/source_view.jsp").equals(exec))
			exec = request.getContextPath() + "/editor/source_view.jsp";

		String package_name = request.getParameter("packageName");
		if (package_name != null) {
			package_name = package_name.trim();
		}
		String class_name = request.getParameter("className");
		if (class_name == null) {
			class_name = "";
		}

		String symName = request.getParameter("symbolName");
		if (symName != null) {
			symName = symName.trim();
		}
		
		String def_imp = request.getParameter("def_imp");
		
		String symType = request.getParameter("type");
		if (symType == null) {
			symType = "";
		}
		
		// When def_imp is present, md and mi swap, as do fd and fi, and the file id is dropped so
		// the search is not limited to one file. For example, type=md&def_imp=1 queries type mi
		// across all files.
		if (def_imp != null) {
			fid = -1;
			if (symType.equals("md")) symType = "mi"; else
			if (symType.equals("mi")) symType = "md"; else
			if (symType.equals("fi")) symType = "fd"; else
			if (symType.equals("fd")) symType = "fi";	
		}
		
		String symArgs = request.getParameter("arguments");
		if (symArgs != null) {
			symArgs = symArgs.trim();	
		}

		// Only one trailing dot is removed, so "Outer." becomes "Outer" before trimming.
		if (class_name.length() > 0 && class_name.charAt(class_name.length() - 1) == '.') {
			class_name = class_name.substring(0, class_name.length() - 1);
		}

		class_name = class_name.trim();

		String showSignature_str = request.getParameter("showSignature");
		// Signature columns are shown when the parameter is missing or exactly "true"; any other
		// value hides them.
		boolean showSignature = showSignature_str == null || showSignature_str.equals("true");

		String where_str = "";
		// The package is filtered only when the parameter was sent; otherwise it becomes "" so the
		// qualified-name and prefix code below can use it.
		if (package_name != null) {
			where_str = "package=" + DatabaseProviderFactory.getProvider().databaseString(package_name) + " AND ";
		} else {
		// If the package name is null then it assigned with an empty string.
			package_name = "";
		}
		// String.valueOf turns a missing symbol name into the text "null", so such a request
		// matches no ordinary symbol.
		where_str += "class=" + DatabaseProviderFactory.getProvider().databaseString(class_name)
			+ " AND symbols.name=" + DatabaseProviderFactory.getProvider().databaseString(String.valueOf(symName));

		// Missing or empty arguments match only rows whose argument_types is NULL.
		if (symArgs == null || symArgs.length() == 0) {
			where_str += " AND argument_types IS NULL";
		} else {
			where_str += " AND argument_types=" + DatabaseProviderFactory.getProvider().databaseString(symArgs);
		}

		// fu and me widen the search to two types each; any other type is matched as one quoted
		// value.
		String queryType = DatabaseProviderFactory.getProvider().databaseString(symType);
		if (symType.equals("fu")) {
			queryType = "'fd','fi'";
		} else if (symType.equals("me")) {
			queryType = "'md','mi'";
		}

		// A file id takes precedence over a filename. A filename such as "src/a/B.java" adds name
		// B.java and dir src/a to the filter.
		if (fid != -1) {
			where_str += " AND symbols.file_id=" + fid;
		} else {
			if (filename != null && filename.length() != 0) {
				File f = new File(filename);

				where_str += " AND files.name=" + DatabaseProviderFactory.getProvider().databaseString(f.getName());

				String dir_nm = f.getParent();
				if (dir_nm != null && dir_nm.length() != 0) {
					where_str += " AND files.dir=" + DatabaseProviderFactory.getProvider().databaseString(dir_nm);
				}
			}
		}

		String skipString = "";
		String direxp = "CASE WHEN INSTR(files.dir,'" + skipString + "')=1 "
			+ "THEN SUBSTR(files.dir," + (skipString.length() + 2) + ") ELSE files.dir END";

		// The column order here must match the field unpacking in the loop below, which reads the
		// columns by position.
		List queryData = null;
		try {
			queryData = Query.execQuery(
				"SELECT package,class,symbols.name,symbols.file_id,start_offset,end_offset,high_start_offset,attr,files.name,"
				+ direxp + ",start_lineno,"
				+ "symbols.type,files.file_type_id,COALESCE(argument_types,'') "
				+ "FROM symbols,files "
				+ "WHERE files.proj_id=" + project.getId() + " AND " + where_str
				+ " AND files.file_id=symbols.file_id"
				+ " AND type IN(" + queryType + ") "
				+ "ORDER BY "
				+ "UPPER(files.name),"
				+ "UPPER(files.dir),"
				+ "high_start_offset"
				);
		} catch (SQLException ex) {
			throw new ServletException(ex);
		}

		log.debug("fetched " + queryData.size() + " records");

		// Generate the list of the hits.
		PrintWriter out = response.getWriter();

		// Head and body tags are written only for zero or several hits, because a single hit is
		// forwarded and must leave the response unwritten.
		if (queryData.size() != 1) {
			out.println("<HTML>");
			out.println("<HEAD>");
			out.println("<TITLE>Searching for Symbol:" + StringEscapeUtils.escapeHtml(symName) + "</TITLE>");
			out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet.css") + "\" TITLE=\"Style\">");
			out.println("</HEAD>");
			out.println("<BODY>");
		}
		if (queryData.size() > 1) {
			out.println("<TABLE BORDER=\"1\" CELLSPACING=\"0\" CELLPADDING=\"2\">");
			out.print("<TR CLASS=\"head\">");
			out.print("<TH>Line</TH>");
    
			if (showSignature) {
				out.print("<TH>Type</TH><TH>Name</TH><TH>Class</TH><TH>Package</TH>");
			}
			out.print("<TH>Filename</TH><TH>Directory</TH>");
			out.println("</TR>");
		}
    
		int counter = 0;
		for (Iterator it = queryData.iterator(); it.hasNext();) {
			Object[] field = (Object[]) it.next();
			int cou = 0;

			String pck_name = (String) field[cou++];
			String cls_name = (String) field[cou++];
			String sym_name = (String) field[cou++];
			String file_id = field[cou++].toString();
			String start_offset = field[cou++].toString();
			String end_offset = field[cou++].toString();
			String high_start_offset = field[cou++].toString();
			String attr = field[cou++].toString();
			String file_name = (String) field[cou++];
			String dirname = (String) field[cou++];
			String start_lineno = field[cou++].toString();
			String type = (String) field[cou++];
			String fileType = (String) field[cou++];
			String arg_types = (String) field[cou++];

			// A ? or & is added so that the hit's parameters append cleanly to the target page.
			String pageURL = exec;
			if (pageURL.indexOf('?') == -1) {
				pageURL += '?';
			} else if (!pageURL.endsWith("&")) {
				pageURL += '&';
			}
			pageURL += "className=" + cls_name
				+ "&packageName=" + pck_name
				+ "&symbolName=" + URLCoder.encode(sym_name)
				+ "&type=" + type
				+ "&arguments=" + URLCoder.encode(arg_types)
				+ "&file_id=" + file_id
				+ "&start_offset=" + start_offset
				+ "&end_offset=" + end_offset
				+ "&attr=" + attr
				+ "&fileType=" + fileType
				+ "&high_start_offset=" + high_start_offset
				+ "&tag=" + high_start_offset;

			// If found exactly one
			if (queryData.size() == 1) {
				// the dispatcher takes the path within the context; the links of several hits keep the context path
				forwardToPage(request, response, pageURL.substring(request.getContextPath().length()));
				return;
			}

			// Rows alternate between the even and odd style classes, based on the count of rows
			// already written.
			out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");
			out.print("<TD CLASS=\"tdf\" NOWRAP ALIGN=\"right\"><A HREF=\"" + StringEscapeUtils.escapeHtml(pageURL) + "\">" + StringEscapeUtils.escapeHtml(start_lineno) + "</A></TD>");
    
			if (showSignature) {
				out.print("<TD CLASS=\"tdf\" NOWRAP>");
				out.println(StringEscapeUtils.escapeHtml(type) + "</TD>");
    
				out.print("<TD CLASS=\"tdf\" NOWRAP>");
				out.println(StringEscapeUtils.escapeHtml(sym_name) + "</TD>");
    
				out.println("<TD CLASS=\"tdf\" NOWRAP>" + (cls_name.length() != 0 ? StringEscapeUtils.escapeHtml(cls_name) : "&nbsp;") + "</TD>");
				out.println("<TD CLASS=\"tdf\" NOWRAP>" + (pck_name.length() != 0 ? StringEscapeUtils.escapeHtml(pck_name) : "&nbsp;") + "</TD>");
			}
			out.println("<TD CLASS=\"tdf\" NOWRAP>" + StringEscapeUtils.escapeHtml(file_name) + "</TD>");
			out.println("<TD CLASS=\"tdf\" NOWRAP>" + StringEscapeUtils.escapeHtml(dirname) + "</TD>");
    
			out.println("</TR>");
			++counter;
		}
		// The else branch runs only when there are no hits, because a single hit has already been
		// forwarded and has returned inside the loop.
		if (queryData.size() > 1) {
			out.println("</TABLE>");
		} else {
			List<String[]> links = new ArrayList<String[]>();
			// Each preference line holds a package prefix and a URL prefix, separated by a tab.
			ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());
			if (preferences != null && preferences.getPackageURL() != null) {
				// extract the package links, which have the following syntax:
				// <package prefix>\t<URL prefix>\n
				String line = preferences.getPackageURL();
				  
				String[] rec = Utils.splitString(line.trim(), '\n');
				for (int i = 0; i < rec.length; ++i) {
					String[] field = Utils.splitString(rec[i], '\t');
					links.add(field);
				}
			}
    
			for (String[] field : links) {
				// Entries are tried in their stored order, and any entry without a URL field is
				// skipped.
				if (package_name.startsWith(field[0])) {
					if (field.length > 1) {
						String curl = field[1];
						// append a slash if the '/' is missing
						if (!curl.endsWith("/")) {
							curl += '/';
						}
    
						// With prefix P, package "java.util", class "List", type md, symbol "add"
						// and arguments "int,Object", the URL becomes
						// P/java/util/List.html#add(int, Object).
						String pageURL = curl + package_name.replace('.', '/');
    
						// For a cl symbol, the symbol itself names the page; other types use the
						// enclosing class page.
						if (symType.equals("cl")) {
							pageURL += "/" + symName.replace('.', '/') + ".html";
						} else {
							pageURL += "/" + class_name.replace('.', '/') + ".html";
						}
						if (symType.equals("me") || symType.equals("md") || symType.equals("mi")) {
							pageURL += "#" + symName + "(";
							StringTokenizer st = new StringTokenizer(symArgs == null ? "" : symArgs, ",", false);
							while (st.hasMoreTokens()) {
								pageURL += st.nextToken();
								if (st.hasMoreTokens()) {
									pageURL += ", ";
								}
							}
							pageURL += ")";
						} else if (symType.equals("iv")) {
							pageURL += "#" + symName;
						}
						// encodeRedirectURL may add session information before the URL is probed
						// and used.
						String pg = response.encodeRedirectURL(pageURL);
						try {
							// file: URLs are redirected to without a probe. Other URLs are opened
							// first, and only a 200 response leads to a redirect; any other code
							// or any exception moves on to the next entry.
							if (!pageURL.startsWith("file:")) {
								log.debug("Trying URL <" + pg + ">");
								URL url = new URL(pg);
								HttpURLConnection uconn = (HttpURLConnection) url.openConnection();
								
								int code = uconn.getResponseCode();
								log.debug("ResponseCode: " + code + " ResponseMessage:" + uconn.getResponseMessage());
								if (code != 200) {
									continue;
								}
							}
    
							log.debug("sendRedirect to: <" + pg + ">");
							response.sendRedirect(pg);
							return;
						} catch (Exception ex) {
							continue;
						}
					}
				}
			}
		}
		// This point is reached with no hits only if no documentation redirect happened. Package
		// "a.b", class "C", symbol "f", type md and arguments "int" give the message name "md
		// a.b.C.f(int)".
		if (queryData.size() == 0) {
			String nm = package_name;
			if (class_name != null && class_name.length() != 0) {
				if (nm.length() != 0) {
					nm = nm + '.';
				}
				nm = nm + class_name;
			}
			if (nm.length() != 0) {
				nm = nm + '.';
			}
			nm = nm + symName;
    
			// Only md, mi, fi and fd get an argument list; other types show the bare qualified
			// name.
			if (symType.equals("md") || symType.equals("mi") || symType.equals("fi") || symType.equals("fd")) {
				nm += '(' + (symArgs == null ? "" : symArgs) + ')';
			}
			out.write("<STRONG>The source code of <U><TT>" + StringEscapeUtils.escapeHtml(symType + ' ' + nm) + "</TT></U> is not part of the project.</STRONG>");
		}
		// These closing tags are also written after the hit table, matching the head written for
		// several hits.
		out.println("</BODY>");
		out.println("</HTML>");
	}
	
	/**
	 * Forwards to a path inside this web application. The page must be relative to the context,
	 * and nothing is written when the container returns no dispatcher.
	 */
	protected void forwardToPage(
		HttpServletRequest request,
		HttpServletResponse response,
		String page)
		throws ServletException, IOException
	{
		log.debug("forwardToPage:<" + page + ">");
		
		ServletContext context = getServletConfig().getServletContext();
		RequestDispatcher rd = context.getRequestDispatcher(page);

		if (rd != null) {
			rd.forward(request, response);
		}
	}

    /**
     * Sets the project preferences DAO.
     * 
     * @param projectPreferencesDao
     */
	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}
}
