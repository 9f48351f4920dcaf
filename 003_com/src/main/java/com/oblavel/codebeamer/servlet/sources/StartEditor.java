/*
 * Shows one stored file, chosen by file_id, to users holding the source_view role. GET and POST
 * both reach exec, which loads the file record through the DAO and resolves its disk path with
 * getAbsolutePath. It then takes one of three paths by file type: HTML-like files go to the
 * browser by redirect, C and Java files are rendered with symbol highlighting by Scanner, and all
 * other files are copied into the response as HTML. The two setters must run before requests
 * arrive, because exec and getAbsolutePath use these fields.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Scanner;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Displays a source file: highlighted C/Java source, other files copied as HTML,
 * HTML documents by redirecting the browser.
 */
public class StartEditor extends AutowiringServlet {
	
	private final static Logger log = Logger.getLogger(StartEditor.class);

	/** Open HTML files by browser. */
	private static final boolean showHtmlFilesByBrowser = true;

	/** Spring injected source file DAO. */
	private SourceFileDao sourceFileDao;

	/** Spring injected SCM project manager. */
	private ScmProjectManager scmProjectManager;

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		exec(request, response);
	}

	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// POST is handled exactly like GET, so the parameters may come from a form body or from
		// the query string.
		doGet(request, response);
	}

	private void exec(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// The role check comes first, so an unauthorized user gets only the message. The principal
		// is expected to be a UserDto.
		if (!request.isUserInRole("source_view")) {
			UserDto user = (UserDto) request.getUserPrincipal();
			printErrorMessage(request, response, "The user <STRONG>" + user.getName() + "</STRONG> is not authorized to view source code in this project.");

			return;
		}

		// A request attribute takes precedence over the file_id parameter. A non-numeric value or
		// one that is 0 or below counts as absent; for example, attribute "abc" with parameter
		// "12" yields 12.
		Object file_id = request.getAttribute("file_id");
		int fileId = file_id == null ? -1 : NumberUtils.toInt(file_id.toString(), -1);
		if (fileId <= 0) {
			fileId = NumberUtils.toInt(request.getParameter("file_id"), -1);
			if (fileId <= 0) {
				printErrorMessage(request, response, "file_id is null");
				return;
			}
		}
		// The same rule applies here, attribute first and then parameter; a missing or non-numeric
		// value becomes -1.
		String high_start_offset_val = (String) request.getAttribute("high_start_offset");
		if (high_start_offset_val == null) {
			high_start_offset_val = request.getParameter("high_start_offset");
		}
		int high_start_offset = NumberUtils.toInt(high_start_offset_val, -1);

		int gotoline = NumberUtils.toInt(request.getParameter("gotoline"), -1);

		int gotoLineEnd = NumberUtils.toInt(request.getParameter("gotolineEnd"), -1);
		// A missing or non-positive end collapses the range to one line: gotoline=40 alone gives
		// 40 to 40.
		if (gotoLineEnd <= 0) {
			gotoLineEnd = gotoline;
		}
		boolean addJavascriptMenus = "true".equals(request.getParameter("popupMenus"));

		SourceFileDto sourceFile = sourceFileDao.findById(fileId);
		String fileType = sourceFile.getFileTypeId();

		String fileabspath = getAbsolutePath(sourceFile);

		final String htmlDocType = "h";
		// Both "*" and the HTML type "h" take the redirect path, and no text is written for them.
		if (fileType.equals("*") || fileType.equals(htmlDocType)) {
			String relname = null;
			// A direct redirect is used only when the container knows a MIME type for the
			// lowercased path and the file lies under the web application root. The part of the
			// path after that root, with backslashes turned into slashes, becomes the target.
			if (showHtmlFilesByBrowser) {
				String contentType = getServletContext().getMimeType(fileabspath.toLowerCase());
				if (StringUtils.isNotBlank(contentType)) {
					File tomcattop = new File(getServletContext().getRealPath("/"));
					String tomcatabspath = tomcattop.getAbsolutePath().replace('\\', '/');
					if (fileabspath.startsWith(tomcatabspath)) {
						relname = '/' + fileabspath.substring(tomcatabspath.length());
						relname = relname.replace('\\', '/');
					}
				}
			}
			String fwdPage = null;
			if (relname != null) {
				fwdPage = response.encodeURL(relname);
			} else {
				// Otherwise the browser is sent to the displayDocument URL, carrying the encoded
				// file name and the id.
				fwdPage = request.getContextPath() + "/displayDocument/" + response.encodeURL(sourceFile.getName()) + "?file_id=" + fileId;
			}

			forwardPage(request, response, fwdPage);
			return;
		} else {
			response.setContentType(Config.getContentType());
			PrintWriter out = response.getWriter();

			boolean isCFile = fileType.equals("c");
			boolean isJavaFile = fileType.equals("j");
			String location = "";
			if (isCFile || isJavaFile) {
				List res = sourceFileDao.findSourceFileSymbolsByFileId(fileId);
				Scanner sc = new Scanner(fileType);

				// The focus and total line counts are read only after highlightFile runs, so the
				// location string has to be built afterwards.
				sc.highlightFile(out, request.getContextPath(), fileabspath, res, null, null, high_start_offset, gotoline, gotoLineEnd,
						addJavascriptMenus, Integer.toString(fileId));

				location = sourceFile.getName() + " line " + sc.getFocusLine() + " of " + sc.getTotalLines() + " ["
						+ StringUtils.defaultString(sourceFile.getDirectory().getName(), "/") + "]";
			} else {
				location = sourceFile.getName() + " [" + StringUtils.defaultString(sourceFile.getDirectory().getName(), "/") + "]";

				// A missing file is only logged, and the response then carries just the status
				// script.
				File file = getFile(sourceFile);
				if (file != null && file.isFile()) {
					Common.copyFileToHtml(file, out);
				} else {
					log.warn(file + " doesn't exist");
				}
			}
			// Sends the location text to the browser status, for highlighted files and plain files
			// alike.
			com.oblavel.codebeamer.servlet.Utils.setBrowserStatus(response, out, location);
		}
	}

	/**
	 * Retrieves the file from disk.
	 * 
	 * @param sourceFile
	 *            the source file DTO
	 * @return the file
	 */
	private File getFile(SourceFileDto sourceFile) {
		String path = getAbsolutePath(sourceFile);
		File file = new File(path);
		if (!file.exists()) {
			log.info("File <" + file.getAbsolutePath() + "> doesn't exists");

			try {
				// new String(byte[]) decodes the UTF-8 bytes with the platform default charset.
				// The original File is still returned when neither name exists, which is why exec
				// checks isFile.
				path = new String(path.getBytes("UTF8"));
				log.info("UTF8 path: <" + path + ">");

				File f2 = new File(path);
				if (f2.exists()) {
					file = f2;
					log.info("Converted file name to UTF8 <" + file.getAbsolutePath() + ">");
				}
			} catch (UnsupportedEncodingException e) {

			}
		}
		return file;
	}

	/**
	 * Computes the absolute path of the source file.
	 * 
	 * @param file
	 *            the file
	 * @return the absolute path
	 */
	private String getAbsolutePath(SourceFileDto file) {
		// A null directory name becomes "", which counts as relative. A relative directory is
		// placed under the SCM source directory, with <projectsDir>/<id>/src as the default;
		// directory "lib" in project 7 gives "<source dir>/lib/" plus the file name.
		String dirName = StringUtils.defaultString(file.getDirectory().getName());

		File df = new File(dirName);
		if (!df.isAbsolute()) {
			Integer projectId = file.getProject().getId();

			String defaultDir = CBPaths.getInstance().getProjectsDir() + File.separator + projectId + File.separator + "src";

			File dir = scmProjectManager.getProjectSourceDir(projectId, new File(defaultDir));
			dirName = dir.getAbsolutePath() + File.separator + dirName;
		}
		return dirName + '/' + file.getName();
	}

	/**
	 * The message is written as is, with the configured content type, and the request is not used.
	 */
	private void printErrorMessage(final HttpServletRequest request, final HttpServletResponse response, final String msg) throws IOException {
		response.setContentType(Config.getContentType());
		PrintWriter out = response.getWriter();
		out.println(msg);
		out.flush();
	}

	private void forwardPage(final HttpServletRequest request, final HttpServletResponse response, final String page) throws IOException {
		log.info("forwardPage: <" + page + ">");
		// This is a client redirect, so the browser issues a new request to the page rather than
		// being served it within this one.
		response.sendRedirect(page);
	}

	/**
	 * Injects the source file DAO.
	 * 
	 * @param sourceFileDao
	 *            the DAO
	 */
	public void setSourceFileDao(final SourceFileDao sourceFileDao) {
		this.sourceFileDao = sourceFileDao;
	}

	/**
	 * Injects the SCM project manager.
	 * 
	 * @param scmProjectManager
	 *            the SCM project manager
	 */
	public void setScmProjectManager(final ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

}
