/*
 * Builds an XML document of a report's tracker query results in memory and writes it to a
 * temporary file on request. The constructor creates the document root through init. It then reads
 * each query page by page and calls writeQueryResults once per page, which appends a tracker
 * element with one task element per item. Constructor flags decide whether each task also gets
 * per-field change history, a description, child items, comments and associations. Referring items
 * are added whenever isExportReferences is true. The shared doc is kept until getFile passes it
 * through an identity XSLT into a new file with indented output.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLTrackerReportExporter extends TrackerReportResultExporter {
    private final static Logger log = Logger.getLogger(XMLTrackerReportExporter.class);

    /**
     * Element names. A task holds fields, each field may hold a history of changes, and a task may
     * also hold a description, children, references, comments and associations.
     */
    private static final String TAG_ROOT = "root";
    private static final String TAG_TRACKER = "tracker";
    private static final String TAG_TASK = "task";
    private static final String TAG_FIELD_CONTAINER = "fields";
    private static final String TAG_FIELD_HISTORY = "history";
    private static final String TAG_FIELD = "field";
    private static final String TAG_CHANGE = "change";
    private static final String TAG_OLDVAL = "old";
    private static final String TAG_NEWVAL = "new";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_CHILDREN_CONTAINER = "children";
    private static final String TAG_REFERENCES_CONTAINER = "references";
    private static final String TAG_COMMENT_CONTAINER = "comments";
    private static final String TAG_COMMENT = "comment";
    private static final String TAG_ASSOCIATION = "association";
    private static final String TAG_ASSOCIATION_CONTAINER = "associations";

    /**
     * Several attribute names share a value. Trackers, tasks and associations all use 'id', and
     * changes, comments and associations all use 'date' and 'author'.
     */
    private static final String ATTR_ASSOC_TYPE = "type";
    private static final String ATTR_ASSOC_HREF = "href";
    private static final String ATTR_ASSOC_TARGET = "target";
    private static final String ATTR_TRACKER_ID = "id";
    private static final String ATTR_TRACKER_NAME = "name";
    private static final String ATTR_TRACKER_PROJECT = "project";
    private static final String ATTR_TASK_ID = "id";
    private static final String ATTR_DESC_FORMAT = "format";
    private static final String ATTR_FIELD_TITLE = "title";
    private static final String ATTR_COMMENT_DATE = "date";
    private static final String ATTR_COMMENT_AUTHOR = "author";

    /**
     * Kept as fields for writeQueryResults, while the history, association and children flags are
     * passed to it as arguments.
     */
    private boolean exportDescriptions;
    private boolean exportComments;
    /**
     * Created once by init and grown across every page of every query. getFile reads doc.
     */
    private Document doc;
    private Element rootElement;

    /**
     * All items are read and added to the document here, and nothing reaches disk until getFile is
     * called.
     */
    public XMLTrackerReportExporter(Report report, UserDto user, Locale locale, TrackerSimpleLayoutDecorator decorator, ArtifactDto doc, boolean exportDescriptions, boolean exportComments, boolean exportHistory, boolean exportAssociations, boolean exportChildren, Map<String, Object> options) {
        super(report, user, locale, decorator, doc, options);
        this.exportDescriptions = exportDescriptions;
        this.exportComments = exportComments;

        try {
            init();
        } catch (ParserConfigurationException ex) {
            log.warn("Unable to initialize XML library.", ex);
        }

        for(ReportQuery query : report.getQueries()) {
            TrackerReportQuery rq = (TrackerReportQuery)query;
            rq.setUser(user);

            // Pages are requested from 1 upward with 1000 items each, and at least one page is
            // always read. With 2500 results, pages 1 and 2 continue because 2500 exceeds 1000 and
            // 2000. After page 3, 3 * 2 * 500 = 3000 is not above 2500, so the loop stops.
            int pageNo = 0;
            do {
                rq.setPage(new PaginatedDtoList<TrackerItemDto>(++pageNo, 1000, null, 0));
                writeQueryResults(rq, exportHistory, exportAssociations, exportChildren);
            } while(rq.getPage().getFullListSize() > (pageNo * 2 * 500));
            rq.clear();
        }
    }

    /**
     * Creates an empty DOM document with a single root element, to which every tracker element is
     * later appended.
     */
    private void init() throws ParserConfigurationException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // root elements
        doc = docBuilder.newDocument();
        rootElement = doc.createElement(TAG_ROOT);
        doc.appendChild(rootElement);
    }

    /**
     * Appends one tracker element for the current page, so a query spanning three pages yields
     * three tracker elements with the same attributes.
     */
    private void writeQueryResults(TrackerReportQuery rq, boolean exportHistory, boolean exportAssociations, boolean exportChildren) {
        Calendar calendar = Calendar.getInstance();

        List<TrackerItemDto> trackerItems = rq.getItems();
        // The decorator is given this page's items before any field value is read below.
        decorator.setPageItems(trackerItems);

        Map<Integer, List<TrackerItemDto>> referringIssues = null;
        // Referring items and associations are loaded once for the whole page as maps keyed by
        // item id, then looked up per item below. Each map stays null when its option is off.
        if(isExportReferences()) {
            referringIssues = getReferringIssues(trackerItems);
        }

        Map<Integer, List<AssociationDto<?, ?>>> associations = null;
        if (exportAssociations) {
            associations = getItemsAssociations(trackerItems);
        }

        Element trackerElement = doc.createElement(TAG_TRACKER);
        rootElement.appendChild(trackerElement);
        // A merged report gets only a name attribute. Otherwise the tracker's id, its localised
        // name and its project's name are set.
        if (rq.getReport().isMerged()) {
            trackerElement.setAttribute(ATTR_TRACKER_NAME, getText("report.merged.label", "Merged Report"));
        } else {
            trackerElement.setAttribute(ATTR_TRACKER_ID, rq.getTracker().getId().toString());
            trackerElement.setAttribute(ATTR_TRACKER_NAME, getText("tracker."+rq.getTracker().getName()+".label", rq.getTracker().getName()));
            trackerElement.setAttribute(ATTR_TRACKER_PROJECT, rq.getTracker().getProject().getName());
        }

        for (TrackerItemDto trackerItem : trackerItems) {
            // History is fetched per item and grouped by field, so each field below can look up
            // its own revisions.
            Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> fieldHistory = null;
            if (exportHistory) {
                fieldHistory = getHistoryPerField(rq, trackerItem);
            }

            // task
            Element taskElement = doc.createElement(TAG_TASK);
            trackerElement.appendChild(taskElement);
            taskElement.setAttribute(ATTR_TASK_ID, trackerItem.getId().toString());

            // fields
            Element fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
            taskElement.appendChild(fieldsElement);
            // Fields follow the query's field list. A null value becomes empty text, and a date
            // uses the date-only format at exactly 00:00 and the date-time format otherwise. Lists
            // and named objects are turned into text, and any other value is written with
            // toString.
            for(TrackerLayoutLabelDto ld : rq.getFields()) {
                Object value = getQueryItemFieldValue(rq, trackerItem, ld);
                if (value == null) {
                    value = "";
                } else if (value instanceof Date) {
                    calendar.setTime((Date)value);
                    if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                        value = dateFomat.format((Date)value);
                    } else {
                        value = dateTimeFomat.format((Date)value);
                    }
                } else if (value instanceof List<?>) {
                    value = convertListToString((List<?>)value);
                } else if (value instanceof NamedDto) {
                    value = getNamedDtoValue(value);
                }

                Element fieldElement = doc.createElement(TAG_FIELD);
                fieldsElement.appendChild(fieldElement);
                // A label without a tracker.field.<label>.label text falls back to the label
                // without line-break markup.
                fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field."+ld.getLabel()+".label", ld.getLabelWithoutBR()));
                fieldElement.appendChild(doc.createTextNode(value.toString()));

                // field change history
                if (fieldHistory != null) {
                    // A history element is added only when this field has at least one revision.
                    // Each revision becomes a change with its submit date, its submitter's name,
                    // and the old and new values.
                    List<TrackerItemRevisionDto> history = fieldHistory.get(ld);
                    if (history != null && history.size() > 0) {
                        Element historyElement = doc.createElement(TAG_FIELD_HISTORY);
                        fieldElement.appendChild(historyElement);

                        for(TrackerItemRevisionDto revision : history) {
                            // Picks this field's entry from all the changes in the revision.
                            TrackerItemHistoryEntryDto change = getChange(ld, revision.getChanges());

                            Element changeElement = doc.createElement(TAG_CHANGE);
                            historyElement.appendChild(changeElement);

                            changeElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(revision.getSubmittedAt()));
                            changeElement.setAttribute(ATTR_COMMENT_AUTHOR, revision.getSubmitter().getName());

                            Element oldValue = doc.createElement(TAG_OLDVAL);
                            oldValue.appendChild(doc.createTextNode(getHistoryValue(ld, change.getOldValue())));
                            changeElement.appendChild(oldValue);

                            Element newValue = doc.createElement(TAG_NEWVAL);
                            newValue.appendChild(doc.createTextNode(getHistoryValue(ld, change.getNewValue())));
                            changeElement.appendChild(newValue);
                        }
                    }
                }
            }

            // The description is written as text, with its format as an attribute.
            if (exportDescriptions) {
                // description
                Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                taskElement.appendChild(descriptionElement);
                descriptionElement.setAttribute(ATTR_DESC_FORMAT, trackerItem.getDescriptionFormat());
                descriptionElement.appendChild(doc.createTextNode(trackerItem.getDescription()));
            }

            // child items
            if (exportChildren) {
                List<TrackerItemDto> children = trackerItem.getChildren();
                // Children are written only when the item already holds a non-empty child list.
                // That list is then replaced by a fresh findSubItems lookup, which is also stored
                // back on the item.
                if (children != null && children.size() > 0) {
                    trackerItem.setChildren(children = TrackerItemDaoImpl.getInstance().findSubItems(null, trackerItem));

                    Element childrenElement = doc.createElement(TAG_CHILDREN_CONTAINER);
                    taskElement.appendChild(childrenElement);

                    // Each child gets the same query fields and optionally its description, but no
                    // history, references, comments, associations or children of its own, so only
                    // one level is written.
                    for(TrackerItemDto child : children) {
                        Element childElement = doc.createElement(TAG_TASK);
                        childrenElement.appendChild(childElement);
                        childElement.setAttribute(ATTR_TASK_ID, child.getId().toString());

                        // fields
                        fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
                        // fieldsElement is reused for each child's own container, since the
                        // parent's fields are complete by this point.
                        childElement.appendChild(fieldsElement);
                        for(TrackerLayoutLabelDto ld : rq.getFields()) {
                            Object value = getQueryItemFieldValue(rq, child, ld);
                            if (value == null) {
                                value = "";
                            } else if (value instanceof Date) {
                                calendar.setTime((Date)value);
                                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                                    value = dateFomat.format((Date)value);
                                } else {
                                    value = dateTimeFomat.format((Date)value);
                                }
                            } else if (value instanceof List<?>) {
                                value = convertListToString((List<?>)value);
                            } else if (value instanceof NamedDto) {
                                value = getNamedDtoValue(value);
                            }

                            Element fieldElement = doc.createElement(TAG_FIELD);
                            fieldsElement.appendChild(fieldElement);
                            fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field."+ld.getLabel()+".label", ld.getLabelWithoutBR()));
                            fieldElement.appendChild(doc.createTextNode(value.toString()));
                        }

                        if (exportDescriptions) {
                            // description
                            Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                            childElement.appendChild(descriptionElement);
                            descriptionElement.setAttribute(ATTR_DESC_FORMAT, child.getDescriptionFormat());
                            descriptionElement.appendChild(doc.createTextNode(child.getDescription()));
                        }
                    }
                }
            }

            // Referring items go under references, and each is written with the fields of its own
            // layout rather than the query's fields.
            if (referringIssues != null) {
                List<TrackerItemDto> references = referringIssues.get(trackerItem.getId());
                if (references != null && references.size() > 0) {
                    Element referencesElement = doc.createElement(TAG_REFERENCES_CONTAINER);
                    taskElement.appendChild(referencesElement);

                    for(TrackerItemDto item : references) {
                        // The layout comes from the resolver per referring item, because these
                        // items may belong to other trackers than the query.
                        TrackerLayoutDto layout = resolver.getItemLayout(item);

                        Element itemElement = doc.createElement(TAG_TASK);
                        referencesElement.appendChild(itemElement);
                        itemElement.setAttribute(ATTR_TASK_ID, item.getId().toString());

                        // fields
                        fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
                        itemElement.appendChild(fieldsElement);
                        for(TrackerLayoutLabelDto fld : layout.getFields()) {
                            // system fields skipped for referring items; the description (80) is written separately below
                            if (fld.getId() == 80 || fld.getId() == 84 || fld.getId() == 76 ||
                                fld.getId() == 79 || fld.getId() == 77 ||
                                fld.getId() == 78 || fld.getId() == 85) {
                                continue;
                            }

                            // A null value adds no field element, unlike the query items above,
                            // which get an empty one.
                            Object value = getFieldValue(item, layout, fld);
                            if (value == null) {
                                continue;
                            }

                            if (value instanceof Date) {
                                calendar.setTime((Date)value);
                                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                                    value = dateFomat.format((Date)value);
                                } else {
                                    value = dateTimeFomat.format((Date)value);
                                }
                            } else if (value instanceof List<?>) {
                                value = convertListToString((List<?>)value);
                            } else if (value instanceof NamedDto) {
                                value = getNamedDtoValue(value);
                            }

                            Element fieldElement = doc.createElement(TAG_FIELD);
                            fieldsElement.appendChild(fieldElement);
                            fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field."+fld.getLabel()+".label", fld.getLabelWithoutBR()));
                            fieldElement.appendChild(doc.createTextNode(value.toString()));
                        }

                        // The description here is the layout value of field 80 rather than
                        // getDescription. It is written only when that value is non-null and
                        // descriptions are exported.
                        TrackerLayoutLabelDto fld = layout.getField(80);
                        Object value = getFieldValue(item, layout, fld);
                        if(value != null && exportDescriptions) {
                            // description
                            Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                            itemElement.appendChild(descriptionElement);
                            descriptionElement.setAttribute(ATTR_DESC_FORMAT, item.getDescriptionFormat());
                            descriptionElement.appendChild(doc.createTextNode(value.toString()));
                        }
                    }
                }
            }

            // comments
            if(exportComments) {
                // Each comment gets its creation date, its owner's name and its description as
                // text.
                List<?extends ArtifactDto> itemComments = getItemComments(trackerItem);
                if (itemComments != null && itemComments.size() > 0) {
                    Element commentsElement = doc.createElement(TAG_COMMENT_CONTAINER);
                    taskElement.appendChild(commentsElement);

                    for(ArtifactDto comment : itemComments) {
                        Element commentElement = doc.createElement(TAG_COMMENT);
                        commentsElement.appendChild(commentElement);
                        commentElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(comment.getCreatedAt()));
                        commentElement.setAttribute(ATTR_COMMENT_AUTHOR, comment.getOwner().getName());
                        commentElement.appendChild(doc.createTextNode(comment.getDescription()));
                    }
                }
            }

            // associations
            if (exportAssociations) {
                // associations is non-null here because it was loaded under the same flag.
                List<AssociationDto<?, ?>> itemAssocs = associations.get(trackerItem.getId());
                if (itemAssocs != null && itemAssocs.size() > 0) {
                    Element assocsElement = doc.createElement(TAG_ASSOCIATION_CONTAINER);
                    taskElement.appendChild(assocsElement);

                    for(AssociationDto<?, ?> association : itemAssocs) {
                        // An association whose type is not found gets an empty type attribute.
                        AssociationTypeDto assocType = getAssocType(association.getTypeId());

                        Element assocElement = doc.createElement(TAG_ASSOCIATION);
                        assocsElement.appendChild(assocElement);
                        assocElement.setAttribute(ATTR_TASK_ID, association.getId().toString());
                        assocElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(association.getSubmittedAt()));
                        assocElement.setAttribute(ATTR_COMMENT_AUTHOR, association.getSubmitter().getName());
                        assocElement.setAttribute(ATTR_ASSOC_TYPE, assocType != null ? getNamedDtoValue(assocType) : "");
                        // A URL reference links to its URL. Otherwise the href is the configured
                        // base URL plus the target's link, and the target is named. When the
                        // target or its object is missing, neither attribute is set.
                        if (association.isUrlReference()) {
                            assocElement.setAttribute(ATTR_ASSOC_HREF, association.getUrl());
                        } else if(association.getTo() != null && association.getTo().getDto() != null) {
                            assocElement.setAttribute(ATTR_ASSOC_HREF, Config.getCodeBeamerBaseUrl() + association.getTo().getUrlLink());
                            assocElement.setAttribute(ATTR_ASSOC_TARGET, getNamedDtoValue(association.getTo().getDto(), true));
                        }
                        // A blank description adds no text node.
                        if (StringUtils.isNotBlank(association.getDescription())) {
                            assocElement.appendChild(doc.createTextNode(association.getDescription()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call creates a new temporary file and writes the current document into it. A transform
     * failure is logged and the file is still returned.
     */
    @Override
    public File getFile() throws IOException {
        File result = File.createTempFile("cbxml", ".xml");

        TransformerFactory tranFactory = TransformerFactory.newInstance();
        try {
            // The stylesheet is parsed from the XSLT string, and the XML declaration is left out
            // of the output.
            StreamSource stylesource = new StreamSource(new ByteArrayInputStream(new String(XSLT).getBytes()));
            Transformer aTransformer = tranFactory.newTransformer(stylesource);
            Source src = new DOMSource(doc);
            Result dest = new StreamResult(result);
            aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
            aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            aTransformer.transform(src, dest);
        } catch (TransformerException ex) {
            log.warn("Cannot generate XML content.", ex);
        }

        return result;
    }

    /**
     * Identity stylesheet whose one template copies every element with its attributes and applies
     * templates to the children. The document therefore comes out unchanged except for layout,
     * indented by four spaces through the xalan indent-amount setting.
     */
    private final String XSLT =
        "<!DOCTYPE stylesheet [\r\n"
      + "  <!ENTITY cr \"<xsl:text>\r\n</xsl:text>\">\r\n"
      + "]>\r\n"
      + " \r\n"
      + "<xsl:stylesheet\r\n"
      + "    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" \r\n"
      + "    xmlns:xalan=\"http://xml.apache.org/xslt\" \r\n"
      + "    version=\"1.0\">\r\n"
      + "    \r\n"
      + "    <xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"4\"/> \r\n"
      + "      \r\n"
      + "    <!-- copy out the xml -->\r\n"
      + "    <xsl:template match=\"* | @*\">\r\n"
      + "        <xsl:copy><xsl:copy-of select=\"@*\"/><xsl:apply-templates/></xsl:copy>\r\n"
      + "    </xsl:template>\r\n"
      + " \r\n"
      + "</xsl:stylesheet>";
}
