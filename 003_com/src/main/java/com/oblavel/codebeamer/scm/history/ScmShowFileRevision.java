package com.oblavel.codebeamer.scm.history;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Scanner;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This servlet is used to show a file from SCM repository
 * The servlet can be called from the UI to show the content of a repository file
 *
 */
public class ScmShowFileRevision extends AbstractDownloadServlet {

	private static final Logger log = Logger.getLogger(ScmShowFileRevision.class);

	private final static boolean showHtmlFilesByBrowser = true;

	private SourceFileDao sourceFileDao;
	private ScmProjectManager scmProjectManager;

	private static final String BINARY_DOCUMENT_TYPE = "*";

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// Users without the scm_view role get an HTML refusal page instead of the file content.
		if (!request.isUserInRole("scm_view")) {
			String user = request.getRemoteUser();

			response.setContentType(Config.getContentType());
			PrintWriter out = response.getWriter();
			writeHeader(request, out, null, null);
			// A null remote user is printed as an empty name instead of the text "null".
			if (user == null) {
				user = "";
			}
			out.print("<STRONG>The account \"" + user + "\" is not authorized to browse SCM</STRONG>");
			out.println("</BODY>");
			out.println("</HTML>");
			out.flush();
		} else {
			exec(request, response);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void exec(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		// An empty or blank filename is treated as missing.
		String filename = StringUtils.trimToNull(Utils.getParameter(request, "filename"));
		if (filename == null) {
			response.setContentType(Config.getContentType());
			PrintWriter out = response.getWriter();
			writeHeader(request, out, "", "");
			out.print("<STRONG>No filename found</STRONG>");
			out.println("</BODY>");
			out.println("</HTML>");
			out.flush();

			return;
		}

		log.debug("Parameter filename: <" + filename + ">");

		String fullFilename = filename;

		String filetype = request.getParameter("filetype");
		// A filetype request parameter takes priority; the stored source file type is only looked
		// up when the parameter is absent.
		if (filetype == null) { // try to get the file type of the stored source file
			SourceFileDto sourceFile = sourceFileDao.findByProjectIdAndPath(project.getId(), fullFilename);
			if (sourceFile != null) {
				filetype = sourceFile.getFileTypeId();
			}
		}

		String revision = StringUtils.trimToNull(request.getParameter("revision"));
		String date = request.getParameter("date");

		log.info("SCC filename: <" + filename + "> type: <" + filetype + "> tag: " + revision);

		String shownFileName = filename;

		// show the file name first, followed by its directory
		int off;
		// The check is "> 1", not ">= 0", so a slash at index 0 or 1 leaves the name as it is.
		// Example: "src/a/B.java" is shown as "B.java [src/a]".
		if ((off = shownFileName.lastIndexOf('/')) > 1) {
			String dn = shownFileName.substring(0, off);
			String fn = shownFileName.substring(off + 1);
			shownFileName = fn + " [" + dn + "]";
		}

		// After this point filetype is never null, so the equals checks and updateFileType work on
		// "" when no type is known.
		filename = StringUtils.trimToEmpty(filename);
		filetype = StringUtils.trimToEmpty(filetype);

		try {
			File checkoutFile = copyFileFromRepository(project.getId(), filename, revision);
			process(request, response, filename, filetype, shownFileName, revision, date, checkoutFile);
			// The temporary checkout is only deleted on success. If process throws, the file stays
			// on disk.
			checkoutFile.delete();
		} catch (Throwable ex) {
			log.warn(ex.getMessage(), ex);

			response.setContentType(Config.getContentType());
			PrintWriter out = null;

			// The type is worked out again here so the error page goes to the same response
			// channel that process may already have opened.
			filetype = updateFileType(filetype, filename, request);

			// A response only allows one of getWriter and getOutputStream. Binary and "h" content
			// may already have used the output stream, so the error text has to go through it too.
			if (!BINARY_DOCUMENT_TYPE.equals(filetype) && !"h".equals(filetype)) {
				out = response.getWriter();
			} else {
				// binary content is streamed to the OutputStream, so the
				// message is written through that stream as well
				out = new PrintWriter(response.getOutputStream());
			}

			writeHeader(request, out, shownFileName, revision);
			// the exception message is escaped before it is written into the page
			out.print("<STRONG>" + StringEscapeUtils.escapeHtml(ex.getMessage()) + "</STRONG>");
			out.println("</BODY>");
			out.println("</HTML>");
			out.flush();
		}
	}

	/**
	 * @param filetype
	 * @param filename
	 * @return the file type to use for showing the file, "*" for binary content
	 */
	private String updateFileType(String filetype, String filename, HttpServletRequest request) {
		// Only types not already marked binary are checked against the servlet context mime
		// mapping.
		if (!BINARY_DOCUMENT_TYPE.equals(filetype)) {
			// The name is lowercased so the extension matches the mime mapping regardless of case.
			// An unknown extension becomes "", which counts as binary below.
			String mimeType = StringUtils.defaultString(getServletContext().getMimeType(filename.toLowerCase()));

			log.debug("File: " + filename + " mime-type: <" + mimeType + ">");

			// files without a popup window, without a known mime type, or with
			// application or image content are treated as binary
			if (!MimeTargetWindow.popupWindow(request, mimeType) || StringUtils.isEmpty(mimeType)
					|| mimeType.indexOf("application") != -1 || mimeType.indexOf("image") != -1) {
				return BINARY_DOCUMENT_TYPE;
			}
		}

		return filetype;
	}

	private File copyFileFromRepository(final Integer projectId, final String filename, final String version) throws IOException, ScmException {
		// createTempFile gives a unique name. The file is deleted straight away and then created
		// again by the FileOutputStream below.
		File tempfile = File.createTempFile("cbcat", null);
		tempfile.delete();

		OutputStream out = new BufferedOutputStream(new FileOutputStream(tempfile));
		boolean written = false;
		try {
			// The stream is closed in finally, so the temp file handle is released even when the
			// cat fails; the partial file is then deleted.
			scmProjectManager.cat(projectId, filename, version, out);
			written = true;
		} finally {
			out.close();
			if (!written) {
				tempfile.delete();
			}
		}

		return tempfile;
	}

	private void writeHeader(final HttpServletRequest request, PrintWriter out, String shownFilename, String revision) {
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");

		out.println("<HTML>");
		out.println("<HEAD>");
		out.print("<TITLE>Oblavel - CodeBeamer");
		if (shownFilename != null) {
			// Both values are HTML-escaped because they come from request parameters.
			out.print(" - " + StringEscapeUtils.escapeHtml(shownFilename) + "    Revision: " + StringEscapeUtils.escapeHtml(revision) + "  ");
		}
		out.println("</TITLE>");
		out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet/CB-Style.css") + "\">");
		out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet/sources.css") + "\">");
		out.println("</HEAD>");
		out.println("<BODY>");
	}

	/**
	 * Sends the binary file content to the HTTP client
	 *
	 * @param request
	 * @param response
	 * @param filename
	 * @param datafile
	 * @throws IOException
	 */
	private void showBinaryFile(final HttpServletRequest request, HttpServletResponse response, final String filename, File datafile) throws IOException {
		ServletContext context = getServletContext();

		// Falls back to application/octet-stream when the servlet context knows no mime type for
		// the name.
		String contentType = context.getMimeType(filename.toLowerCase());

		log.debug("MimeType <" + contentType + ">");

		if (contentType == null || contentType.length() == 0) {
			contentType = "application/octet-stream";
		}

		// repository content is rendered in its own sandboxed origin
		response.setHeader("Content-Security-Policy", "sandbox");
		// Makes the browser keep to the declared content type instead of sniffing it.
		response.setHeader("X-Content-Type-Options", "nosniff");

		InputStream in = new BufferedInputStream(new FileInputStream(datafile));

		// Only the last path segment is sent as the download name. A zero-length file passes -1,
		// meaning the length is unknown.
		DownloadUtils.downloadBinaryContent(request, response, filename.indexOf("/") != -1 ? StringUtils.substringAfterLast(filename, "/") : filename,
				datafile.length() > 0 ? datafile.length() : -1, contentType, in);
	}

	/**
	 * Processes the file -find out what kind it is and show it accordingly
	 *
	 * @param request
	 * @param response
	 * @param filename
	 * @param filetype
	 * @param shownFilename
	 * @param revision
	 * @param date
	 * @param datafile
	 * @throws IOException
	 */
	private void process(HttpServletRequest request, HttpServletResponse response, final String filename, String filetype, String shownFilename,
			final String revision, final String date, File datafile) throws IOException {

		log.debug("process file: " + filename + " filetype:" + filetype);

		filetype = updateFileType(filetype, filename, request);

		// for Binary file we can't use the PrintWriter
		// because we stream the file to the OutputStream
		if (BINARY_DOCUMENT_TYPE.equals(filetype) || (showHtmlFilesByBrowser && "h".equals(filetype))) {
			showBinaryFile(request, response, filename, datafile);
			return;
		}

		response.setContentType(Config.getContentType());
		PrintWriter out = response.getWriter();

		writeHeader(request, out, shownFilename, revision);
		// Revision and date may be null. They come from request parameters and are escaped before
		// output.
		out.println("<FONT CLASS=\"titlenormal\">" + StringEscapeUtils.escapeHtml(shownFilename) + " Revision: " + StringEscapeUtils.escapeHtml(revision)
				+ "&nbsp;&nbsp;Date: " + StringEscapeUtils.escapeHtml(date) + "</FONT>");

		out.println("<HR NOSHADE>");

		log.debug("Using file: <" + datafile.getAbsolutePath() + ">");

		if ("j".equals(filetype) || "c".equals(filetype)) {
			Scanner sc = new Scanner(filetype);
			// Only "j" and "c" types go through the highlighting Scanner. Every other text type is
			// escaped into a PRE block.
			sc.highlightFile(out, request.getContextPath(), datafile.getAbsolutePath(), new ArrayList(), new Hashtable(), "");
		} else {
			out.print("<PRE>");
			Common.copyFileToHtml(datafile, out);
			out.println("</PRE>");
		}
		out.println();
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * @param sourceFileDao the sourceFileDao to set
	 */
	public void setSourceFileDao(SourceFileDao sourceFileDao) {
		this.sourceFileDao = sourceFileDao;
	}

	/**
	 * @param scmProjectManager the scmProjectManager to set
	 */
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}
}
