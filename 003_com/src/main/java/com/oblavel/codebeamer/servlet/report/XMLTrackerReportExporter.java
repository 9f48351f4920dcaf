/*
 * Builds a DOM tree of a report's query results while the exporter is constructed and serialises
 * it to a new temporary XML file on each getFile call. The constructor creates the root element in
 * init and then, for each query, appends a tracker element with one task element per visible item
 * holding its field values and, when the flags ask for them, its description and comments. getFile
 * passes the tree through an identity XSLT stylesheet to indent it and leave out the XML
 * declaration. init must run before writeQueryResults, which appends to doc and rootElement.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML exporter for Tracker Reports
 */
public class XMLTrackerReportExporter extends TrackerReportResultExporter
{

	/**
	 * Logger for this class
	 */
	private static final Logger log = Logger.getLogger(XMLTrackerReportExporter.class);

	/**
	 * The tag and attribute names give the output shape: root, tracker, task, a fields container
	 * with field children, and optional description and comments containers with comment children.
	 */
	private static final String TAG_ROOT = "root";

	private static final String TAG_TRACKER = "tracker";

	private static final String TAG_TASK = "task";

	private static final String TAG_FIELD_CONTAINER = "fields";

	private static final String TAG_FIELD = "field";

	private static final String TAG_DESCRIPTION = "description";

	private static final String TAG_COMMENT_CONTAINER = "comments";

	private static final String TAG_COMMENT = "comment";

	private static final String ATTR_TRACKER_ID = "id";

	private static final String ATTR_TRACKER_NAME = "name";

	private static final String ATTR_TRACKER_PROJECT = "project";

	private static final String ATTR_TASK_ID = "id";

	private static final String ATTR_FIELD_TITLE = "title";

	private static final String ATTR_COMMENT_DATE = "date";

	private static final String ATTR_COMMENT_AUTHOR = "author";

	/**
	 * The two flags are fixed at construction and decide in writeQueryResults whether descriptions
	 * and comments are added for each task.
	 */
	private boolean exportDescriptions;

	private boolean exportComments;

	/**
	 * Set by init; every element of the export is created from this document and hangs below
	 * rootElement.
	 */
	private Document doc;

	private Element rootElement;



	public XMLTrackerReportExporter(final Report report, final UserDto user,
			final ArtifactDto doc, final boolean exportDescriptions, final boolean exportComments) {
		super(report, user, doc);
		this.exportDescriptions = exportDescriptions;
		this.exportComments = exportComments;

		try {
			init();
		} catch (ParserConfigurationException ex) {
			// A setup failure is only logged, and the constructor goes on to the query loop.
			log.warn("Unable to initialize XML library.", ex);
		}

		for (ReportQuery query : report.getQueries()) {
			TrackerReportQuery rq = (TrackerReportQuery)query;
			rq.setUser(user);
			writeQueryResults(rq);
			// Releases the query's loaded data before the next query runs.
			rq.clear();
		}

	}

	private void init() throws ParserConfigurationException {
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		// root elements
		doc = docBuilder.newDocument();
		rootElement = doc.createElement(TAG_ROOT);
		doc.appendChild(rootElement);
	}


	private void writeQueryResults(final TrackerReportQuery rq) {

		Calendar calendar = Calendar.getInstance();

		// Items pass through property-level security for the query's user before any element is
		// built.
		List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());

		// tracker elements
		Element trackerElement = doc.createElement(TAG_TRACKER);
		rootElement.appendChild(trackerElement);
		// A merged report has no single tracker, so only a fixed name attribute is set; otherwise
		// id, name and project name are written.
		if (rq.getReport().isMerged()) {
			trackerElement.setAttribute(ATTR_TRACKER_NAME, "Merged Report");
		} else {
			trackerElement.setAttribute(ATTR_TRACKER_ID, rq.getTracker().getId().toString());
			trackerElement.setAttribute(ATTR_TRACKER_NAME, rq.getTracker().getName());
			trackerElement.setAttribute(ATTR_TRACKER_PROJECT, rq.getTracker().getProject().getName());
		}
		Map<Integer, List<TrackerItemCommentDto>> comments = Collections.emptyMap();
		if (exportComments) {
			// Comments for all items of the query are loaded in one call only when they will be
			// exported, and looked up per item below.
			comments = getItemsComments(rq.getUser(), trackerItems);
		}

		for (TrackerItemDto trackerItem: trackerItems) {
			// task elements
			Element taskElement = doc.createElement(TAG_TASK);
			trackerElement.appendChild(taskElement);
			taskElement.setAttribute(ATTR_TASK_ID, trackerItem.getId().toString());

			// field container
			Element fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
			taskElement.appendChild(fieldsElement);

			for (TrackerLayoutLabelDto ld : rq.getFields())
			{

				Object value = getQueryItemFieldValue(rq, trackerItem, ld);
				if (value == null) {
					value = "";
				} else {
					if (value instanceof Date) {
						calendar.setTime((Date)value);
						// A date whose hour and minute are both zero is written as date only, any
						// other as date and time.
						if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
							value = dateFomat.format((Date)value);
						} else {
							value = dateTimeFomat.format((Date)value);
						}
					} else if (value instanceof List) {
						value = convertListToString((List<?>)value);
					} else if (value instanceof NamedDto) {
						value = getNamedDtoValue(value);
					}
				}

				Element fieldElement = doc.createElement(TAG_FIELD);
				fieldsElement.appendChild(fieldElement);
				fieldElement.setAttribute(ATTR_FIELD_TITLE, ld.getLabelWithoutBR());
				// value is never null here because null was replaced by an empty string; the
				// serialiser escapes the text node's characters.
				fieldElement.appendChild(doc.createTextNode(value.toString()));
			}

			// description
			if (exportDescriptions)
			{
				Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
				taskElement.appendChild(descriptionElement);
				// The description is added as a text node taken directly from the item.
				descriptionElement.appendChild(doc.createTextNode(trackerItem.getDescription()));
			}

			// comments
			if (exportComments)
			{
				// comment container
				Element commentsElement = doc.createElement(TAG_COMMENT_CONTAINER);
				// The comments container is added for every item when comments are exported, so
				// items without comments get an empty element.
				taskElement.appendChild(commentsElement);
				List<TrackerItemCommentDto> itemComments = comments.get(trackerItem.getId());
				if (itemComments != null && !itemComments.isEmpty()) {
					for (TrackerItemCommentDto comment : itemComments) {
						Element commentElement = doc.createElement(TAG_COMMENT);
						commentsElement.appendChild(commentElement);
						commentElement.setAttribute(ATTR_COMMENT_DATE,
							dateTimeFomat.format(comment.getSubmittedAt()));
						commentElement.setAttribute(ATTR_COMMENT_AUTHOR,
							comment.getSubmitter().getName());
						commentElement.appendChild(doc.createTextNode(comment.getDescription()));
					}
				}
			}
		}
	}

	@Override
	public File getFile() throws IOException {
		// Each call creates and writes a separate temporary file from the same DOM tree.
		File result = File.createTempFile("cbxml", ".xml");


		TransformerFactory tranFactory = TransformerFactory.newInstance();
		try {
			StreamSource stylesource = new StreamSource(
				new ByteArrayInputStream(XSLT.getBytes()));
			Transformer transformer = tranFactory.newTransformer(stylesource);
			Source src = new DOMSource(doc);
			Result dest = new StreamResult(result);
			// Indentation is switched on and the XML declaration left out of the written file; a
			// TransformerException is logged and not rethrown, so the temporary file is returned
			// in either case.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(src, dest);
		} catch (TransformerException ex) {
			log.warn("Cannot generate XML content.", ex);
		}

		return result;
	}


	/**
	 * Identity stylesheet: its single template copies each element with its attributes and applies
	 * templates to its children, and the output element asks for indented XML with an indent
	 * amount of four through the xalan extension attribute.
	 */
	private final String XSLT = "<!DOCTYPE stylesheet [\r\n" +
			"  <!ENTITY cr \"<xsl:text>\r\n</xsl:text>\">\r\n" +
			"]>\r\n" +
			" \r\n" +
			"<xsl:stylesheet\r\n" +
			"    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" \r\n" +
			"    xmlns:xalan=\"http://xml.apache.org/xslt\" \r\n" +
			"    version=\"1.0\">\r\n" +
			"    \r\n" +
			"    <xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"4\"/> \r\n" +
			"      \r\n" +
			"    <!-- copy out the xml -->\r\n" +
			"    <xsl:template match=\"* | @*\">\r\n" +
			"        <xsl:copy><xsl:copy-of select=\"@*\"/><xsl:apply-templates/></xsl:copy>\r\n" +
			"    </xsl:template>\r\n" +
			" \r\n" +
			"</xsl:stylesheet>";

}
