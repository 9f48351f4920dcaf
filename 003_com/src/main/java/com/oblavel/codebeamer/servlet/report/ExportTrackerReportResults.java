package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.mindmap.MindmapGenerator;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.ReportType;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A servlet for exporting the results of a tracker query
 * (to any supported format, e.g. PDF, Excel).
 */
public class ExportTrackerReportResults extends HttpServlet {

	private static final Logger log = Logger
			.getLogger(ExportTrackerReportResults.class);

	/** Used to prevent parallel exports */
	private static final Object mutex = new Object();

	/**
	 * Exports the result of a tracker query to the given format.
	 */
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException,
			ServletException {
		// The container must supply a UserDto as the principal, or this cast throws
		// ClassCastException.
		UserDto user = (UserDto) request.getUserPrincipal();
		// trimToNull turns a blank doc_id into null, and createInteger(null) returns null instead
		// of throwing.
		Integer reportId = NumberUtils.createInteger(StringUtils
				.trimToNull(request.getParameter("doc_id")));
		ArtifactDto reportDoc = ArtifactManager.getInstance().findById(user,
				reportId);

		// A missing or unreadable report ends the request with an empty response and no error
		// status.
		if (reportDoc == null || !reportDoc.isReadable()) {
			return;
		}

		// A missing or non-numeric type falls back to 1, the Excel export in generateReportFile.
		final int type = NumberUtils.toInt(StringUtils.trimToNull(request
				.getParameter("type")), 1);

		if (log.isDebugEnabled()) {
			log.debug("Export type: " + type);
		}

		OutputStream out = null;
		// Only one export runs at a time across all requests to this servlet. Generating and
		// streaming both happen inside the lock, so a slow client holds up the next export.
		synchronized (mutex) {
			Map options = getOptions(request);

			// the wiki export is collected in memory and forwarded
			if (3 == type) {
				// Type 3 is buffered in memory so the text can be forwarded after the lock is
				// released. No download headers are set for it.
				out = new ByteArrayOutputStream();
			} else {
				// Headers must be set before getOutputStream is used, or they may no longer reach
				// the client.
				initResponse(request, response, reportDoc.getName(), type,
						options);
				out = response.getOutputStream();
			}
			try {
				exec(request, response, out, user, reportDoc, type, options);
			} catch (DocumentSccException ex) {
				log.error("DocumentSccException", ex);
			} catch (SAXException ex) {
				log.error("SAXException", ex);
			} finally {
				// For type 3, closing a ByteArrayOutputStream keeps its content, so toString below
				// still returns the export.
				out.close();
			}
		}
		if (3 == type) {
			// toString decodes the buffered bytes with the platform default charset.
			request.setAttribute("wikiExport", out.toString());
			RequestDispatcher rd = request
					.getRequestDispatcher("/proj/report/exportWiki.do");
			rd.forward(request, response);
		}
	}

	/**
	 * Extracts some specific options from the request's parameters.
	 */
	private Map getOptions(HttpServletRequest request) {
		// Every boolean option is preset to FALSE, so a checkbox that was not submitted still has
		// a value.
		Map options = new HashMap();
		options.put("option_comments", Boolean.FALSE);
		options.put("option_associations", Boolean.FALSE);
		options.put("option_descriptions", Boolean.FALSE);
		options.put("option_children", Boolean.FALSE);
		options.put("option_history", Boolean.FALSE);

		// Only the listed parameter names are copied and all others are ignored. Boolean.valueOf
		// gives TRUE only for "true", ignoring case.
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String param = (String) names.nextElement();
			Object value = null;
			if (param.equals("option_comments")) {
				value = Boolean.valueOf(request.getParameter(param));
			} else if (param.equals("option_descriptions")) {
				value = Boolean.valueOf(request.getParameter(param));
			} else if (param.equals("option_associations")) {
				value = Boolean.valueOf(request.getParameter(param));
			} else if (param.equals("option_children")) {
				value = Boolean.valueOf(request.getParameter(param));
			} else if (param.equals("option_history")) {
				value = Boolean.valueOf(request.getParameter(param));
			} else if (param.equals("field_separator")) {
				value = request.getParameter("field_separator");
			} else if (param.equals("record_separator")) {
				value = request.getParameter("record_separator");
			}

			if (value != null) {
				options.put(param, value);
			}
		}
		return options;
	}

	/**
	 * Initializes the HTTP response.
	 */
	private void initResponse(HttpServletRequest request,
			HttpServletResponse response, String documentName, int type,
			Map options) {
		// extract file name
		documentName = documentName.replace('\\', '/');
		// Example: "reports\q1.v2.xml" becomes "reports/q1.v2.xml", then "q1.v2.xml". With no
		// slash, substringAfterLast returns "", so the whole name is kept.
		String fileName = StringUtils.substringAfterLast(documentName, "/");
		if (StringUtils.isEmpty(fileName)) {
			fileName = documentName;
		}

		String extension = StringUtils.substringAfterLast(fileName, ".");
		// Example: "q1.v2.xml" drops "xml", the remaining dots become dashes ("q1-v2"), and the
		// export type's extension is appended. A name without a dot is kept whole.
		if (StringUtils.isNotEmpty(extension)) {
			fileName = StringUtils.substringBeforeLast(fileName, ".").replace(
					'.', '-');
		}
		fileName = fileName + "." + ReportType.getFileExtension(type);

		String encoding = Config.getCharaterEncoding();
		response.setCharacterEncoding(encoding);
		// The MIME type comes from the servlet context's mapping for the lower-cased file
		// extension.
		String contentType = getServletContext().getMimeType(fileName.toLowerCase());
		String headerContentType = contentType + "; charset=" + encoding;
		log.debug("Filename: <" + fileName + "> contentType: <" + headerContentType + ">");

		// Set MIME type and response headers
		response.setContentType(headerContentType);
		response.setHeader("Content-disposition", "attachment;filename=\"" + response.encodeURL(fileName) + "\"");
	}

	/**
	 * Executes the export.
	 */
	private void exec(HttpServletRequest request,
			HttpServletResponse response, OutputStream out,
			UserDto user,
			ArtifactDto doc, int type, Map options)
			throws DocumentSccException, IOException, SAXException {

		// An unknown type yields null, so nothing is written to the response.
		File result = generateReportFile(user, doc, type, options);
		if (result != null) {
			InputStream in = new FileInputStream(result);
			try {
				// Type 3 is not sent directly, so no Content-Length is set for it.
				if (3 != type) {
					response.setContentLength((int) result.length());
				}

				Common.copyStream(in, out);
			} finally {
				in.close();
			}

			// The temporary result file is kept on disk only when TRACE logging is enabled.
			if (!log.isTraceEnabled()) {
				result.delete();
			}
		}
	}

	/**
	 * Extract an option as a <code>Boolean</code> value from an input map.
	 * 
	 * @param options
	 *            the input map
	 * @param key
	 *            the option key
	 * @param defaultValue
	 *            the return value if the option map does not contain
	 *            <code>key</code>
	 * @return See description above.
	 */

	private static Boolean getBooleanOption(Map options, String key, Boolean defaultValue) {
		if (options != null && options.containsKey(key)) {
			Object value = options.get(key);
			if (value == null) {
				return defaultValue;
			}

			// Non-Boolean values are parsed from their string form, so the string "true" counts as
			// TRUE. A key that is present but null gives the default.
			if (!(value instanceof Boolean)) {
				value = Boolean.valueOf(value.toString());
			}

			return (Boolean) value;
		}
		return defaultValue;
	}

	/**
	 * Extract an option as a <code>String</code> value from an input map.
	 * 
	 * @param options
	 *            the input map
	 * @param key
	 *            the option key
	 * @param defaultValue
	 *            the return value if the option map does not contain
	 *            <code>key</code>
	 * @return See description above.
	 */

	private static String getStringOption(Map options, String key, String defaultValue) {
		if (options != null && options.containsKey(key)) {
			Object value = options.get(key);
			if (value == null) {
				return defaultValue;
			}

			if (!(value instanceof String)) {
				value = value.toString();
			}

			return (String) value;
		}
		return defaultValue;
	}

	/**
	 * Returns the export as a file for the given report document for user.
	 * 
	 * @param user
	 *            the session user
	 * @param doc
	 *            the report document
	 * @param type
	 *            the export format
	 * @param options
	 *            various options
	 * @return the export file, or <code>null</code> for an unknown format
	 * @throws DocumentSccException
	 *             if an error happens
	 * @throws IOException
	 *             if an error happens
	 * @throws SAXException
	 *             if an error happens
	 */
	public static File generateReportFile(UserDto user,
			ArtifactDto doc, int type, Map options)
			throws DocumentSccException, IOException, SAXException {
		if (log.isDebugEnabled()) {
			log.debug("Generate Report File. ID: " + doc.getId() + " type: "
					+ type + " options: " + options);
		}

		// The report definition file is checked out for the user and parsed as merged tracker
		// queries.
		File file = ArtifactManager.getDocumentScc().checkout(user, doc);

		// Read the input file and parse it...
		Report report = new Report(file, MergedTrackerReportQuery.class);

		// process the report
		boolean exportAssociations = getBooleanOption(options, "option_associations", Boolean.FALSE);
		boolean exportComments = getBooleanOption(options, "option_comments", Boolean.FALSE);
		boolean exportDescriptions = getBooleanOption(options, "option_descriptions", Boolean.FALSE);
		boolean exportHistory = getBooleanOption(options, "option_history", Boolean.FALSE);
		boolean exportChildren = getBooleanOption(options, "option_children", Boolean.FALSE);

		File result = null;
		if (1 == type) {
			ExcelTrackerReportExporter excelReport = new ExcelTrackerReportExporter(
					report, user, doc, exportDescriptions, exportComments,
					exportHistory, exportAssociations, exportChildren);
			result = excelReport.getFile();

		} else if (2 == type) {
			PDFTrackerReportExporter pdfExporter = new PDFTrackerReportExporter(
					report, user, doc, exportDescriptions, exportComments,
					exportHistory, exportAssociations, exportChildren);

			result = pdfExporter.getFile();
		} else if (4 == type) {
			// Both separators default to "," when the options carry no value.
			String fieldSeparator = getStringOption(options, "field_separator", ",");
			String recordSeparator = getStringOption(options, "record_separator", ",");
			CSVTrackerReportExporter csvExporter = new CSVTrackerReportExporter(report, user, doc, exportDescriptions, fieldSeparator, recordSeparator);
			result = csvExporter.getFile();
		} else if (5 == type) {
			XMLTrackerReportExporter xmlExporter = new XMLTrackerReportExporter(
					report, user, doc, exportDescriptions, exportComments);
			result = xmlExporter.getFile();
		} else if (3 == type) {
			WikiTrackerReportExporter wikiExporter = new WikiTrackerReportExporter(
					report, user, doc, exportDescriptions, exportComments);
			result = wikiExporter.getFile();
		} else if (6 == type) {
			// Items are collected into a set, so an item returned by several queries is added
			// once, as far as TrackerItemDto equality allows.
			Set trackerItems = new HashSet();
			for (Iterator it = report.getQueries().iterator(); it.hasNext();) {
				TrackerReportQuery query = (TrackerReportQuery) it.next();
				trackerItems.addAll(query.getItems());
			}
			String mm = MindmapGenerator.getInstance().generateReportMindMap(doc.getName(), trackerItems);

			// getBytes uses the platform default charset for the mind map text.
			byte[] bytes = mm.getBytes();
			result = File.createTempFile("cbmm", ".mm");
			Common.copyStream(new ByteArrayInputStream(bytes),
					new FileOutputStream(result));
		}

		return result;
	}

	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException,
			ServletException {
		doGet(request, response);
	}
}
