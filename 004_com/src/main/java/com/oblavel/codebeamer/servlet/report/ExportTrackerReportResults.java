/*
 * Serves report exports over both GET and POST. doGet loads the report artifact named by doc_id
 * and returns quietly if it is missing or unreadable. It then collects export options from request
 * parameters and has generateReportFile build a temporary file with the exporter chosen by the
 * numeric type. The file is sent as a download, or for type 3 read into a string and forwarded to
 * the wiki export page, and is deleted afterwards. A static lock makes exports run one at a time
 * across all requests to this servlet.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.mindmap.MindmapGenerator;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.ReportType;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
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
import org.displaytag.properties.MediaTypeEnum;

/**
 * Grouped report export servlet.
 */
public class ExportTrackerReportResults extends HttpServlet {
	private static final Logger log = Logger.getLogger(ExportTrackerReportResults.class);

	/**
	 * Static, so it is shared by every request. Only one report file is generated and sent at a
	 * time, and a slow download holds up every other export.
	 */
	private static final Object mutex = new Object();

	/**
	 * Gets the consolidated source tracker items and the report configuration, and does the export to the given format.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		UserDto user = (UserDto) request.getUserPrincipal();

		Integer reportId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("doc_id")));

		ArtifactDto reportDoc = ArtifactManager.getInstance().findById(user, reportId);
		if (reportDoc == null || !reportDoc.isReadable()) {
			return;
		}

		// A missing or non-numeric type falls back to 1, the Excel branch of generateReportFile.
		int type = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("type")), 1);
        if (log.isDebugEnabled()) {
            log.debug("Export type: " + type);
        }

        synchronized (mutex) {
            Map<String, Object> options = getOptions(request);

            File resultFile = generateReportFile(user, request, reportDoc, type, options);
            // A type matching no branch yields null, and the response is then left without
            // content.
            if (null != resultFile) {
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(resultFile));

                    // Every type other than 3 is streamed as an attachment named after the report,
                    // with its MIME type looked up from that file name.
                    if (3 != type) {
                        String exportFileName = getExportFileName(reportDoc.getName(), type);
                        // send the generated file to the client
                        String mimeType = request.getSession().getServletContext().getMimeType(exportFileName.toLowerCase());
                        DownloadUtils.downloadBinaryContent(request, response, exportFileName, resultFile.length(), mimeType, in);
                    } else {
                        // Wiki output is buffered whole in memory and turned into a string with
                        // the platform default charset. It is then handed to the wiki page as the
                        // wikiExport request attribute.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Common.copyStream(in, out);
                        out.close();

                        request.setAttribute("wikiExport", out.toString());
                        RequestDispatcher rd = request.getRequestDispatcher("/proj/report/exportWiki.do");
                        rd.forward(request, response);
                    }
                } finally {
                    // With trace logging on, the temporary file stays on disk for inspection;
                    // otherwise it is removed even when sending fails.
                    if (!log.isTraceEnabled()) {
                        resultFile.delete();
                    }
                }
            }
        }
	}

/**
 * Starts the six export flags at false so generateReportFile always finds them. Only parameters
 * with these exact names override them.
 */
private Map<String, Object> getOptions(HttpServletRequest request) {
    final Map<String, Object> options = new HashMap<String, Object>();

    options.put("option_comments", Boolean.FALSE);
    options.put("option_associations", Boolean.FALSE);
    options.put("option_descriptions", Boolean.FALSE);
    options.put("option_children", Boolean.FALSE);
    options.put("option_history", Boolean.FALSE);
    options.put("option_references", Boolean.FALSE);

    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
        String param = (String) names.nextElement();
        Object value = null;
        if (param.equals("option_comments")) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "on", "1" or "yes"
            // count as false.
            value = Boolean.valueOf(request.getParameter(param));
        } else if (param.equals("option_descriptions")) {
            value = Boolean.valueOf(request.getParameter(param));
        } else if (param.equals("option_associations")) {
            value = Boolean.valueOf(request.getParameter(param));
        } else if (param.equals("option_children")) {
            value = Boolean.valueOf(request.getParameter(param));
        } else if (param.equals("option_history")) {
            value = Boolean.valueOf(request.getParameter(param));
        } else if (param.equals("option_references")) {
            value = Boolean.valueOf(request.getParameter(param));
            // The reference details are copied only when references are enabled. A false
            // option_references still stores false in the map.
            if (Boolean.TRUE.equals(value)) {
                options.put("referenceTypes", request.getParameterValues("referenceTypes"));
                options.put("referencesFlags", request.getParameter("referencesFlags"));
                options.put("referencesFilter", request.getParameter("referencesFilter"));
            }
        } else if (param.equals("field_separator")) {
            // Separators are stored raw; translating escape text such as backslash-t is left to
            // the CSV exporter.
            value = request.getParameter("field_separator");
        } else if (param.equals("record_separator")) {
            value = request.getParameter("record_separator");
        }

        if (null != value) {
            options.put(param, value);
        }
    }

    return options;
}

  /**
   * Builds a download name from the part after the last slash or backslash. Dots inside it become
   * dashes, and its last extension is swapped for the one ReportType gives for the type. For
   * example, "specs\Q1.final.doc" becomes "Q1-final" plus that extension; a name without a dot
   * keeps its whole text.
   */
  private String getExportFileName(String documentName, int type) {
    documentName = documentName.replace( '\\', '/');
    String fileName = StringUtils.substringAfterLast(documentName, "/");
    if (StringUtils.isEmpty(fileName)) {// no path separator: use the whole name
      fileName = documentName;
    }
    String extension = StringUtils.substringAfterLast(fileName, ".");
    if (StringUtils.isNotEmpty(extension)) {
      fileName = StringUtils.substringBeforeLast(fileName, ".");
      fileName = fileName.replace('.', '-');// change '.' to '-' to avoid "xx.blabla.csv" will be read as "xx.blabla" with file type "csv"
    }
    fileName +=  "." + ReportType.getFileExtension(type);

    return fileName;
  }

  /**
   * A key that is absent or mapped to null gives the default. Any other non-Boolean value is
   * parsed from its text, so "TRUE" gives true and "x" gives false.
   */
  private static Boolean getBooleanOption(Map options, String key, Boolean defaultValue) {
    if (options != null && options.containsKey(key)) {
        Object value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Boolean)) {
            value = Boolean.valueOf(value.toString());
        }
        return (Boolean) value;
    } else {
        return defaultValue;
    }
  }

  /**
   * Same lookup rules as getBooleanOption, converting non-String values with toString.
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
    } else {
        return defaultValue;
    }
  }

	/**
	 * Types 1 to 6 each select one exporter, with the decorator initialised for a matching media
	 * type; the PDF branch uses XML media. The Excel, PDF and XML exporters get the whole option
	 * map. The CSV exporter gets only the description flag and the separators, and the wiki
	 * exporter only the description and comment flags.
	 */
	public static File generateReportFile(UserDto user, HttpServletRequest request, ArtifactDto doc, int type, Map<String, Object> options) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Generate Report File. ID: " + doc.getId() + " type: " + type + " options: " + options);
		}

		Report report = ReportManager.getInstance().findById(user, doc.getId());

        boolean exportAssociations = getBooleanOption(options, "option_associations", Boolean.FALSE);
        boolean exportComments = getBooleanOption(options, "option_comments", Boolean.FALSE);
        boolean exportDescriptions = getBooleanOption(options, "option_descriptions", Boolean.FALSE);
        boolean exportHistory = getBooleanOption(options, "option_history", Boolean.FALSE);
        boolean exportChildren = getBooleanOption(options, "option_children", Boolean.FALSE);

		File result = null;

		Locale locale = request.getLocale();

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator();
		if (1 == type) {
			decorator.init(request, user, request.getLocale(), MediaTypeEnum.EXCEL);

			ExcelTrackerReportExporter excelReport = new ExcelTrackerReportExporter(report, user, locale, decorator, doc, exportDescriptions, exportComments, exportHistory, exportAssociations, exportChildren, options);

			result = excelReport.getFile();
		} else if (2 == type) {
			decorator.init(request, user, request.getLocale(), MediaTypeEnum.XML);

			PDFTrackerReportExporter pdfExporter = new PDFTrackerReportExporter(report, user, locale, decorator, doc, exportDescriptions, exportComments, exportHistory, exportAssociations, exportChildren, options);

			result = pdfExporter.getFile();
		} else if (4 == type) {
			decorator.init(request, user, request.getLocale(), MediaTypeEnum.CSV);

			String fieldSeparator = getStringOption(options, "field_separator", ",");
			// These defaults match the CSV exporter's own, so an absent separator option and a
			// blank one both end up as comma and newline.
			String recordSeparator = getStringOption(options, "record_separator", "\n");
			CSVTrackerReportExporter csvExporter = new CSVTrackerReportExporter(report, user, locale, decorator, doc, exportDescriptions,
					fieldSeparator, recordSeparator);
			result = csvExporter.getFile();
		} else if (5 == type) {
			decorator.init(request, user, request.getLocale(), MediaTypeEnum.XML);

			XMLTrackerReportExporter xmlExporter = new XMLTrackerReportExporter(report, user, locale, decorator, doc, exportDescriptions, exportComments,
					exportHistory, exportAssociations, exportChildren, options);

			result = xmlExporter.getFile();
		} else if (3 == type) {
			decorator.init(request, user, request.getLocale(), MediaTypeEnum.HTML);

			WikiTrackerReportExporter wikiExporter = new WikiTrackerReportExporter(report, user, locale, decorator, doc, exportDescriptions, exportComments,
					ControllerUtils.getApplicationContext(request.getServletContext()));

			result = wikiExporter.getFile();
		} else if (6 == type) {
			// Items from all queries are merged into a set, so an item equal to one from another
			// query appears only once in the mind map.
			Set trackerItems = new HashSet();
			for (Iterator it = report.getQueries().iterator(); it.hasNext();) {
				TrackerReportQuery query = (TrackerReportQuery) it.next();
				trackerItems.addAll(query.getItems());
			}

			String mm = MindmapGenerator.getInstance().generateReportMindMap(doc.getName(), trackerItems);
			// The mind map text is encoded with the platform default charset before being copied
			// into a new temporary file.
			byte[] bytes = mm.getBytes();
			result = File.createTempFile("cbmm", ".mm");
			Common.copyStream(new ByteArrayInputStream(bytes), new FileOutputStream(result));
		}

		return result;
	}

	/**
	 * POST is handled exactly like GET, so parameters may come from the query string or the form
	 * body.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doGet(req, resp);
	}

}
