package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the build file of a build as an HTML page.
 */
public class ShowBuildFile extends Action {
	private static final Logger log = Logger.getLogger(ShowBuildFile.class);

	/**
	 * Executes the action.
	 * @param mapping
	 * @param frm
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The page is written straight to the response, so there is no forward.
		exec(request, response);
		return null;
	}

	private void exec(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType(Config.getContentType());
		PrintWriter out = response.getWriter();

		// send html page
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
		out.println("<HTML>");
		out.println("<HEAD>");
		out.println("<TITLE>Oblavel - CodeBeamer - Build File</TITLE>");
		out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\"" + "HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet/CB-Style.css") + "\" TITLE=\"Style\">");
		out.println("</HEAD>");
		out.println("<BODY>");

		/// get the build info
		String build_id = request.getParameter("build_id");
		BuildDto build = BuildDaoImpl.getInstance().findById(new Integer(build_id));
		String filename = build.getBuildFileName();
		log.info("Filename <" + filename + ">");
		File bld = new File(filename);

		// If the file is not found as given, the name is resolved either relative to the
		// application context (names starting with a slash, e.g. /config/ant/...) or
		// relative to the source directory of the project.

		if (!bld.exists()) {
			// replace all backslashes into common slashes
			filename = filename.replace('\\', '/');

			// if the filename begins with a slash like "/config/...", this is relative to the context
			// therefore we have to concat the context path with the filename
			if (filename.startsWith("/")) {
				// find the real path to this file within the web application
				bld = new File(getServlet().getServletContext().getRealPath(filename));
			} else {
				// projects root + project id + src
				String pd = CBPaths.getInstance().getProjectsDir() + File.separator + (build.getProject().getId()) + File.separator + "src";

				// everything is juxtaposed and the filename is added to the path
				bld = new File(pd + File.separator + filename);
			}
		}

		// the build file must be located within the project sources, the repository or the web application
		boolean inBuildFileDirs = isInBuildFileDirs(bld, build);
		// For a file outside the allowed directories the page still renders. The contents are
		// omitted and the date is shown as time 0.
		if (!inBuildFileDirs) {
			log.warn("Build file <" + bld.getAbsolutePath() + "> is outside of the build file directories");
		}

		UserDto user = (UserDto) request.getUserPrincipal();
		FastDateFormat dateFormat = user.getDateTimeFormat();

		long lastModified = inBuildFileDirs ? bld.lastModified() : 0L;
		// Shows the configured name with slashes normalized, not the resolved path. The name is
		// HTML-escaped.
		out.println("Filename: " + "<STRONG>" + StringEscapeUtils.escapeHtml(filename) + "</STRONG>" + " Last modification: " + "<STRONG>" + dateFormat.format(new Date(lastModified)) + "</STRONG>");
		out.print("<HR WIDTH=\"100%\" SIZE=\"1\" noshade>");
		// From here on the resolved absolute path is used only for the debug log.
		filename = bld.getAbsolutePath();
		log.debug("info: <" + filename + ">");
		if (inBuildFileDirs) {
			try {
				displayFile(bld, out);
			} catch (IOException ex) {
				log.error("copyFileToHtml", ex);
			}
		}
		out.println("<HR WIDTH=\"100%\" SIZE=\"1\" noshade>");
		out.println("</BODY>");
		out.println("</HTML>");
		out.close();
	}

	/**
	 * Checks whether the file lies within the source directory of the build's project,
	 * the repository directory or the web application directory.
	 */
	private boolean isInBuildFileDirs(File file, BuildDto build) throws IOException {
		// The canonical path resolves ".." and symbolic links, so a relative name cannot escape
		// the base directories through the prefix test.
		String path = file.getCanonicalPath();
		// getRealPath may return null, so that base entry is then skipped.
		String contextRoot = getServlet().getServletContext().getRealPath("/");
		File[] baseDirs = new File[] {
			new File(CBPaths.getInstance().getProjectsDir() + File.separator + (build.getProject().getId()) + File.separator + "src"),
			CBPaths.getInstance().getRepositoryDir(),
			contextRoot != null ? new File(contextRoot) : null
		};
		for (File baseDir : baseDirs) {
			if (baseDir == null) {
				continue;
			}
			String basePath = baseDir.getCanonicalPath();
			// The separator is appended so a sibling directory is not matched. For example base
			// "/p/1/src" must not admit "/p/1/src2/a.xml".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (path.equals(basePath) || path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Displays the file. Each line is prepended with its line number.
	 * @param bld the file to display.
	 * @param out the print writer to print the output.
	 * @throws IOException
	 */
	private void displayFile(File bld, PrintWriter out) throws IOException {
		// FileReader decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new FileReader(bld));
		try {
			out.print("<PRE>");
			int lineCounter = 1;

			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are numbered from 1, and each line is HTML-escaped before output.
				out.println(Common.formatIntegerNumber(lineCounter) + ":\t" + StringEscapeUtils.escapeHtml(line));
				lineCounter++;
			}
			out.print("</PRE>");
		} finally {
			in.close();
		}
	}

}
