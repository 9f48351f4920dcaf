package com.oblavel.codebeamer.scm.history;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.PathParts;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.security.ipfilter.IPFilterPolicy;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Shows a file revision from an SCM repository, either as text in the page or as a download.<br>
 * Parameters: <ul>
 * <li><CODE>repositoryId</CODE> - integer repository Id. Needed parameter.
 * <li><CODE>path</CODE> - path of the file, parsed for the file path and the branch or tag. Needed parameter.
 * <li><CODE>filetype</CODE> - type of the file, "*" means download
 * <li><CODE>date</CODE> - date shown next to the revision
 * <li><CODE>forceDownload</CODE> - if present, the file is downloaded
 * </ul>
 *
 */
public class ScmShowFileRevision extends AbstractDownloadServlet {

	private static final Logger log = Logger.getLogger(ScmShowFileRevision.class);

	/** show HTML files by browser (e.g. *.html, *.htm, *.xml, *.wix, .rtf etc.)? */
	private static final boolean showHtmlFilesByBrowser = true;

	/**
	 * Repository Manager
	 */
	private ScmRepositoryManager scmRepositoryManager;

	/** file type of files to be downloaded */
	private static final String BINARY_DOCUMENT_TYPE = "*";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// A missing, blank or non-numeric repositoryId parses to 0, so this one check rejects all
		// of them as well as negative ids.
		final int repoId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("repositoryId")));
		if (repoId <= 0) {
			writeMessage(request, response, "scm.diffviewer.missing.parameter", "repositoryId");
			return;
		}

		final Integer repositoryId = Integer.valueOf(repoId);

		// The result may be null for an unknown id; checkOutToFile then returns null and the
		// request ends with an empty response.
		final ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);

		// Robots get no output at all, and nothing is written here when the IP filter call returns
		// false.
		if (!UserAgent.isRobot(request)
				&& IPFilterPolicy.checkAndShowPermissionDeniedPage(Config.getIpFilterConfig().getSourcesIPFilter(), request, response)) {
			String path = StringUtils.trimToNull(request.getParameter("path"));
			if (path == null) {
				writeMessage(request, response, "scm.diffviewer.missing.parameter", "path");
				return;
			}

			final PathParts pathParts = new PathParts(path);
			String filename = pathParts.getFilePath();
			log.debug("Parameter filename: <" + filename + ">");
			String filetype = request.getParameter("filetype");
			String date = StringUtils.trimToNull(request.getParameter("date"));
			final String branchOrTag = pathParts.getBranchOrTag();
			log.info("SCC filename: <" + filename + "> type: <" + filetype + "> branchOrTag: " + branchOrTag);

			String shownFileName = filename;
			// detect for better graphical output
			final int off = shownFileName.lastIndexOf((int) '/');
			// Using "> 1" rather than ">= 0" keeps a leading slash or a one-character directory as
			// part of the name. For example, "src/Main.java" is shown as "Main.java [src]".
			if (off > 1) {
				final String dir = shownFileName.substring(0, off);
				final String fileName = shownFileName.substring(off + 1);
				shownFileName = fileName + " [" + dir + "]";
			}

			// Trimming happens after the display name is built, so shownFileName keeps the path as
			// parsed, while the checkout and MIME lookup use the trimmed value.
			filename = StringUtils.trimToEmpty(filename);
			filetype = StringUtils.trimToEmpty(filetype);

			try {

				// The temp file is deleted in the finally block below whether process succeeds or
				// throws.
				File checkoutFile = checkOutToFile(repository, filename, branchOrTag);

				try {
					if (checkoutFile != null) {
						process(request, response, filename, filetype, shownFileName, branchOrTag, date, checkoutFile, repository.getEncoding());
					}
				} finally {
					if (checkoutFile != null) {
						checkoutFile.delete();
					}
				}

			} catch (Throwable ex) {
				log.warn(ex.getMessage(), ex);

				response.setContentType(Config.getContentType());
				// The returned type is assigned here but nothing later reads it.
				filetype = updateFileType(filetype, filename, request);

				PrintWriter out = response.getWriter();
				try {
					out.println(getHeader(request, shownFileName, branchOrTag));
					out.print("<STRONG>" + StringEscapeUtils.escapeHtml(ex.getMessage()) + "</STRONG>");
				} finally {
					out.flush();
				}
			}

		}
	}

	/**
	 * Checks out the file to a temp file
	 * @param repository
	 * @param filename
	 * @param branchOrTag
	 * @return temp file with the content of the file, or null if no repository was defined
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ScmException
	 */
	private File checkOutToFile(final ScmRepositoryDto repository, String filename,
			final String branchOrTag) throws IOException, FileNotFoundException, ScmException {
		File checkoutFile = null;
		if (repository != null) {
			// The file is deleted right after creation so the stream below starts from an empty
			// path. Only the unique name is kept.
			checkoutFile = File.createTempFile("cbcat", null);
			checkoutFile.delete();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(checkoutFile));
			boolean written = false;
			try {
				// The stream is closed in finally before anything reads the file, so buffered
				// bytes are flushed even when cat throws; then the partial file is deleted.
				scmRepositoryManager.cat(repository, filename, branchOrTag, out);
				written = true;
			} finally {
				out.close();
				if (!written) {
					checkoutFile.delete();
				}
			}
		}
		return checkoutFile;
	}

	private String updateFileType(String filetype, String filename, HttpServletRequest request) {
		// A type of "*" is already a download and is returned unchanged.
		if (!filetype.equals(BINARY_DOCUMENT_TYPE)) {
			String mimeType = StringUtils.defaultString(getServletContext().getMimeType(filename.toLowerCase()));
			log.debug("File: " + filename + " mime-type: <" + mimeType + ">");
			// The file is sent as a download unless it opens in a popup window and has a MIME type
			// that is non-empty and not application, image, audio or video.
			if (!(showHtmlFilesByBrowser
						&& MimeTargetWindow.popupWindow(request, mimeType))
				||
				StringUtils.isEmpty(mimeType)
				|| mimeType.indexOf("application") != -1
				|| mimeType.indexOf("image") != -1
				|| mimeType.indexOf("audio") != -1
				|| mimeType.indexOf("video") != -1
				) {
				// download
				return BINARY_DOCUMENT_TYPE;
			}
		}
		return filetype;
	}

	private String getHeader(HttpServletRequest request, String shownFilename, String revision) {
		// A null revision appears as the text "null" in the title.
		final String pageTitle = (shownFilename != null) ? (shownFilename + ", Revision: " + revision) : null;
		return getHeader(pageTitle);
	}

	private String getHeader(String pageTitle) {
		return SitemeshModuleDefaults.getModuleDefaultsMetaTags("sources", true, pageTitle);
	}

	/**
	 * Download etc binary file
	 * @param request
	 * @param response
	 * @param filename
	 * @param datafile
	 * @throws IOException
	 */
	private void showBinaryFile(HttpServletRequest request,
			HttpServletResponse response,
			String filename, File datafile) throws IOException {

		DownloadUtils.downloadBinaryContentFile(request, response, filename, datafile);
	}

	/**
	 * Handle file according to its type: show it as text in the page, else download.
	 * @param request
	 * @param response
	 * @param filename
	 * @param filetype
	 * @param revision
	 * @param datafile
	 * @throws IOException
	 */
	private void process(HttpServletRequest request, HttpServletResponse response,
		String filename, String filetype, String shownFilename, String revision,
		String date, File datafile, String ecoding) throws IOException {

		log.debug("process file <" + filename + "> filetype <" + filetype + "> revision <" + revision + "> date <" + date + ">");
		filetype = updateFileType(filetype, filename, request);
		// The file is shown inline only when no forceDownload parameter is present and the
		// resolved type is neither "*" nor "h". Otherwise it is downloaded.
		if (request.getParameter("forceDownload") == null
			&& !filetype.equals(BINARY_DOCUMENT_TYPE)
			&& !filetype.equals("h")) {

			response.setContentType(Config.getContentType());
			PrintWriter out = response.getWriter();
			try {
				out.println(getHeader(request, shownFilename, revision));
				// Every request-derived value is HTML-escaped before being written into the page.
				out.println("<FONT CLASS=\"titlenormal\">" + StringEscapeUtils.escapeHtml(shownFilename)
						   + " Revision: " + StringEscapeUtils.escapeHtml(StringUtils.defaultString(revision))
						   + "&nbsp;&nbsp;Date: " + StringEscapeUtils.escapeHtml(StringUtils.defaultString(date)) + "</FONT>");
				out.println("<HR NOSHADE>");

				log.debug("Using file: <" + datafile.getAbsolutePath() + ">");
				out.print("<PRE>");
					// The content is rendered with the repository encoding into a PRE block, so
					// whitespace in the file is kept.
					Common.copyFileToHtml(datafile, out, ecoding);
				out.println("</PRE>");

				out.println();
			} finally {
				out.flush();
			}

		} else {
			// download
			showBinaryFile(request, response, filename, datafile);
		}
	}

	/**
	 * Setter for Spring.
	 * @param scmRepositoryManager
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	private void writeMessage(HttpServletRequest request,
							  HttpServletResponse response,
							  String messageCode,
							  Object... objects) throws IOException {
		String message = GlobalMessages.getInstance(request).error(messageCode, objects);

		response.setContentType(Config.getContentType());
		response.getWriter().println(getHeader(message));
	}
}
