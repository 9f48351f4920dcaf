/*
 * Exports a JasperReports design stored as a document into a downloadable file. The design is
 * loaded by doc_id, then filled either for the listed trackers or for one report artifact, and
 * written to a temporary file. Only after the export succeeds is that file streamed to the client,
 * with an extension and MIME type chosen from the format code. The temp file is deleted on every
 * path, and failures answer with HTTP 500.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.jasper.JasperReportManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class JasperReportsExportController extends AbstractController {
	private static Logger logger = Logger.getLogger(JasperReportsExportController.class);

	private JasperReportManager jasperReportManager;
	private ArtifactManager artifactManager;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String[] trackerIds = request.getParameterValues("tracker_id");
		// A missing or non-numeric parameter yields 0.
		int reportId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("report_id")));
		int docId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("doc_id")));
		// 2 = PDF
		int format = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("format")), 2);

		// Exporting to a temp file first means a failure can still send a 500 before any bytes
		// reach the client, and the final length is known for the download.
		File tempFile = File.createTempFile("cbjs", ".tmp");
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
		InputStream input = null;
		boolean exported = false;
		try {
			input = getInputStream(user, docId);
			if (input != null) {
				// Tracker ids take precedence over report_id; a non-numeric id becomes 0, and each
				// TrackerDto carries only its id.
				if (trackerIds != null && trackerIds.length > 0) {
					List<TrackerDto> trackers = new ArrayList<TrackerDto>();
					for (int i = 0; i < trackerIds.length; i++) {
						TrackerDto tracker = new TrackerDto();
						tracker.setId(new Integer(NumberUtils.toInt(trackerIds[i].trim())));
						trackers.add(tracker);
					}

					jasperReportManager.compileFillExport(user, trackers, input, null, format, outputStream);
				} else if (reportId > 0) {
					ArtifactDto report = artifactManager.findById(user, new Integer(reportId));
					jasperReportManager.compileFillExport(user, report, input, null, format, outputStream);
				}
				// This depends only on the design being found, so with no trackers and report_id 0
				// the empty temp file is what gets downloaded.
				exported = true;
			}
		} catch (Throwable ex) {
			// On any error the temp file is closed and deleted and a 500 is sent; returning null
			// tells Spring the response is already handled.
			logger.error(ex.toString(), ex);
			outputStream.close();
			tempFile.delete();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		} finally {
			if (input != null) {
				input.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}

		// Reached when no design stream was found for doc_id.
		if (!exported) {
			tempFile.delete();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}

		String extension = ".html";

		// Format 2 (the default) gives .pdf, 3 gives .rtf, 4 gives .xls, and any other value, such
		// as 1, gives .html.
		switch (format) {
		case 2:
			extension = ".pdf";
			break;

		case 3:
			extension = ".rtf";
			break;

		case 4:
			extension = ".xls";
			break;

		default:
			break;
		}

		try {
			input = new FileInputStream(tempFile);
			// The MIME type comes from the servlet container's mapping for the extension.
			String contentType = getServletContext().getMimeType(extension);
			DownloadUtils.downloadBinaryContent(request, response, "jasper" + extension, tempFile.length(), contentType, input, true);
		} finally {
			if (input != null) {
				input.close();
			}

			if (tempFile != null) {
				// Deleted in finally, so the file is removed even if streaming it to the client
				// fails.
				tempFile.delete();
			}
		}

		return null;
	}

	protected InputStream getInputStream(UserDto user, int docId) {
		// doc_id 0 from a missing parameter still goes to findById; a null result means no stream
		// and the caller sends a 500.
		ArtifactDto jrxml = artifactManager.findById(user, Integer.valueOf(docId));
		InputStream input = null;
		if (jrxml != null) {
			BinaryStreamDto jrxmlStream = artifactManager.getContent(user, jrxml, null, ArtifactManager.SILENTLY);
			if (jrxmlStream != null) {
				// The caller owns this stream and closes it in its finally block.
				input = new BufferedInputStream(jrxmlStream.getInputStream());
			}
		} else {
			logger.error("User (id: " + (user == null ? null : user.getId()) + ") is authorized to open doc (id: " + docId + ")");
		}

		return input;
	}

	public void setJasperReportManager(JasperReportManager jasperReportManager) {
		this.jasperReportManager = jasperReportManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
