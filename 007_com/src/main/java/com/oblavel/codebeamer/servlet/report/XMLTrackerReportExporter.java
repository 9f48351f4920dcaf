/*
 * Builds an in-memory DOM document of tracker report results during construction, and serializes
 * it to a new temporary file each time getFile is called. The constructor first creates the
 * document and its root element in init. It then pages through every report query and calls
 * writeQueryResults once per page. Each call appends one tracker element with a task element per
 * item, holding its fields and, depending on the export flags, field history, description,
 * children, referring items, comments and associations. The doc and rootElement fields are the
 * state shared by these steps, so init must run before any page is written.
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
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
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
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports tracker item into a XML format
 */
public class XMLTrackerReportExporter extends TrackerReportResultExporter {

    /**
     * Logs the XML setup failure in the constructor and any serialization failure in getFile.
     */
    private static final Logger log = Logger.getLogger(XMLTrackerReportExporter.class);

    //
    // XML tags and attributes
    //
    private static final String TAG_ROOT = "root";
    /**
     * Element names of the generated document: the root holds one tracker element per written
     * page. Each tracker holds task elements, and a task holds fields, an optional description,
     * children, references, comments and associations.
     */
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
     * Attribute names. Several share a value: tracker and task ids are both written as 'id', and
     * change and association elements reuse the comment date and author names.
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
     * Kept as fields because writeQueryResults reads them for every item; the history, association
     * and child flags are passed to it as arguments instead.
     */
    private boolean exportDescriptions;
    private boolean exportComments;
    /**
     * The document under construction and its single root element, both created by init and
     * appended to by every writeQueryResults call.
     */
    private Document doc;
    private Element rootElement;

    /**
     * Exports tracker item into a XML format
     * 
     * @param report the report to export
     * @param decorator the table layout decorator
     * @param doc the current wiki document
     * @param options optional parameters
     */
    public XMLTrackerReportExporter(final Report report, UserDto user, Locale locale, final TrackerSimpleLayoutDecorator decorator, ArtifactDto doc, boolean exportDescriptions, boolean exportComments, boolean exportHistory,
            boolean exportAssociations, boolean exportChildren, final Map<String, Object> options) {

        // Unlike the wiki exporter, the options map is passed on to the superclass; the whole
        // document is built here, before getFile can be called.
        super(report, user, locale, decorator, doc, options);

        this.exportDescriptions = exportDescriptions;
        this.exportComments = exportComments;

        // init the XML library
        try {
            // A parser configuration failure is only logged and not rethrown, leaving doc and
            // rootElement unset.
            init();
        } catch (ParserConfigurationException ex) {
            log.warn("Unable to initialize XML library.", ex);
        }

        for (ReportQuery query : report.getQueries()) {
            TrackerReportQuery rq = (TrackerReportQuery) query;

            rq.setUser(user);

            // Pages hold 1000 items, and the loop continues while the full list size reported for
            // the last page exceeds the items covered so far (page_num * 2 * 500 equals page_num *
            // 1000). With 2500 matching items, pages 1, 2 and 3 are written, and the loop stops
            // after page 3 because 2500 is not above 3000.
            int page_num = 0;
            do {
                // Each page is written by its own call, so a query spanning several pages yields
                // several tracker elements under the root.
                rq.setPage(new PaginatedDtoList<TrackerItemDto>(++page_num, 1000, null, 0));
                writeQueryResults(rq, exportHistory, exportAssociations, exportChildren);
            } while (rq.getPage().getFullListSize() > page_num * 2 * 500);

            rq.clear();
        }
    }

    private void init()
            throws ParserConfigurationException {
        // Creates an empty document with the default DocumentBuilderFactory settings.
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        doc = docBuilder.newDocument();

        rootElement = doc.createElement(TAG_ROOT);
        doc.appendChild(rootElement);
    }

    /**
     * Appends one tracker element for the query's current page. Referring issues and associations
     * are fetched once for all items of the page and then looked up by item id inside the loop.
     * History, children and comments are fetched per item.
     */
    private void writeQueryResults(TrackerReportQuery rq, boolean exportHistory, boolean exportAssociations, boolean exportChildren) {
        // Calendar used only to test whether a date value falls on midnight, as in the wiki
        // exporter.
        Calendar calendar = Calendar.getInstance();

        // fetch the items of the current page
        List<TrackerItemDto> trackerItems = rq.getItems();
        // The decorator receives the page's items before any field value is looked up for them.
        decorator.setPageItems(trackerItems);

        Map<Integer, List<TrackerItemDto>> referringIssues = null;
        // When isExportReferences is false, referringIssues stays null and the references section
        // below is skipped for every item.
        if (isExportReferences()) {
            // get all issues that refer to these issues
            referringIssues = getReferringIssues(trackerItems);
        }

        // find any assoctions
        Map<Integer, List<AssociationDto<?, ?>>> associations = null;
        // The same flag guards the read further down, so associations is non-null whenever it is
        // used.
        if (exportAssociations) {
            associations = getItemsAssociations(trackerItems);
        }

        // crete a tracker element
        Element trackerElement = doc.createElement(TAG_TRACKER);
        rootElement.appendChild(trackerElement);

        // A merged report carries only a name attribute. Otherwise the element gets the tracker
        // id, the tracker's localized name (falling back to the plain name) and the project name.
        if (rq.getReport().isMerged()) {
            trackerElement.setAttribute(ATTR_TRACKER_NAME, getText("report.merged.label", "Merged Report"));
        } else {
            trackerElement.setAttribute(ATTR_TRACKER_ID, rq.getTracker().getId().toString());
            trackerElement.setAttribute(ATTR_TRACKER_NAME, getText("tracker." + rq.getTracker().getName() + ".label", rq.getTracker().getName()));
            trackerElement.setAttribute(ATTR_TRACKER_PROJECT, rq.getTracker().getProject().getName());
        }

        // write the results
        for (TrackerItemDto trackerItem : trackerItems) {
            // work on a copy of read-only items
            if (trackerItem instanceof ReadOnlyDto) {
                // The clone replaces the loop variable, so history, field values, children,
                // comments and associations below all work from the copy.
                trackerItem = trackerItem.clone();
            }

            // fetch the history for this artifact
            Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> fieldHistory = null;
            if (exportHistory) {
                // Maps each layout field to the revisions that touched it; the map is read once
                // per field below.
                fieldHistory = getHistoryPerField(rq, trackerItem);
            }

            // create task element
            Element taskElement = doc.createElement(TAG_TASK);
            trackerElement.appendChild(taskElement);
            taskElement.setAttribute(ATTR_TASK_ID, trackerItem.getId().toString());

            // create fields elements
            Element fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
            taskElement.appendChild(fieldsElement);

            // The field list and its order come from the query; child items below use the same
            // list, while referring items use their own layout.
            for (TrackerLayoutLabelDto ld : rq.getFields()) {
                Object value = getQueryItemFieldValue(rq, trackerItem, ld);

                // convert the value to user readable format
                if (value == null) {
                    // A null value becomes an empty string, so the field element is still written,
                    // with empty text.
                    value = "";
                } else if (value instanceof Date) {
                    calendar.setTime((Date) value);
                    // Only hour and minute are checked: 00:00:30 is printed with dateFomat, 00:01
                    // with dateTimeFomat. Values of types not handled here are written through
                    // toString.
                    if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                        // if only date - output only the date
                        value = dateFomat.format((Date) value);
                    } else {
                        value = dateTimeFomat.format((Date) value);
                    }
                } else if (value instanceof List) {
                    value = convertListToString((List<?>) value);
                } else if (value instanceof NamedDto) {
                    value = getNamedDtoValue(value);
                }

                // create field element and add it to fields element
                Element fieldElement = doc.createElement(TAG_FIELD);
                fieldsElement.appendChild(fieldElement);
                // The title is localized with the key "tracker.field.<label>.label", falling back
                // to the label text without line breaks.
                fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR()));
                fieldElement.appendChild(doc.createTextNode(value.toString()));

                // include the history if required
                if (fieldHistory != null) {
                    // skip if no history
                    List<TrackerItemRevisionDto> history = fieldHistory.get(ld);
                    // A missing or empty revision list adds no history element, so unchanged
                    // fields carry only their value.
                    if (history != null && history.size() > 0) {
                        // create the history elements
                        Element historyElement = doc.createElement(TAG_FIELD_HISTORY);
                        fieldElement.appendChild(historyElement);

                        // One change element is written per revision, in the order of the list
                        // returned by getHistoryPerField.
                        for (TrackerItemRevisionDto revision : history) {
                            // find the relevant change for this field
                            TrackerItemHistoryEntryDto change = getChange(ld, revision.getChanges());

                            // create the change element
                            Element changeElement = doc.createElement(TAG_CHANGE);
                            historyElement.appendChild(changeElement);
                            // Each change is stamped with the revision's submission time and
                            // submitter name, using the comment attribute names.
                            changeElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(revision.getSubmittedAt()));
                            changeElement.setAttribute(ATTR_COMMENT_AUTHOR, revision.getSubmitter().getName());

                            // create the old and new value elements
                            Element oldValue = doc.createElement(TAG_OLDVAL);
                            // Old and new values are rendered for this field by getHistoryValue; a
                            // null result is written as empty text.
                            oldValue.appendChild(doc.createTextNode(StringUtils.defaultString(getHistoryValue(ld, change.getOldValue()))));
                            changeElement.appendChild(oldValue);

                            Element newValue = doc.createElement(TAG_NEWVAL);
                            newValue.appendChild(doc.createTextNode(StringUtils.defaultString(getHistoryValue(ld, change.getNewValue()))));
                            changeElement.appendChild(newValue);
                        }
                    }
                }
            }

            // add the description of the artifact
            if (exportDescriptions && StringUtils.isNotBlank(trackerItem.getDescription())) {
                // Written only when descriptions are requested and the text is not blank; the raw
                // text goes into a CDATA section, with its format as an attribute.
                Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                taskElement.appendChild(descriptionElement);
                descriptionElement.setAttribute(ATTR_DESC_FORMAT, trackerItem.getDescriptionFormat());
                descriptionElement.appendChild(doc.createCDATASection(trackerItem.getDescription()));
            }

            // export the children of this issue
            if (exportChildren) {
                // see if any children is required
                List<TrackerItemDto> children = trackerItem.getChildren();
                // getChildren only decides whether a children element is created. The children
                // actually written are reloaded with findSubItems for the query user and filtered
                // by property-level security, so that list may be empty while the element is still
                // added.
                if (children != null && children.size() > 0) {
                    // fetch the children
                    children = applyPropertyLevelSecurity(rq.getUser(), TrackerItemDaoImpl.getInstance().findSubItems(rq.getUser(), trackerItem));

                    // create child issues
                    Element childrenElement = doc.createElement(TAG_CHILDREN_CONTAINER);
                    taskElement.appendChild(childrenElement);

                    // Children are exported one level deep, with fields and description only, and
                    // no history, references, comments or associations.
                    for (TrackerItemDto child : children) {
                        // create a task element for the child
                        Element childElement = doc.createElement(TAG_TASK);
                        childrenElement.appendChild(childElement);
                        childElement.setAttribute(ATTR_TASK_ID, child.getId().toString());

                        // create fields elements
                        fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
                        // fieldsElement is reassigned here; the parent's fields element is already
                        // attached to its task, so the parent's output is unaffected.
                        childElement.appendChild(fieldsElement);

                        // process all fields
                        for (TrackerLayoutLabelDto ld : rq.getFields()) {
                            // Child values go through the same conversions as the parent's, with
                            // null written as empty text.
                            Object value = getQueryItemFieldValue(rq, child, ld);

                            // convert the value to user readable format
                            if (value == null) {
                                value = "";
                            } else if (value instanceof Date) {
                                calendar.setTime((Date) value);
                                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                                    // if only date - output only the date
                                    value = dateFomat.format((Date) value);
                                } else {
                                    value = dateTimeFomat.format((Date) value);
                                }
                            } else if (value instanceof List) {
                                value = convertListToString((List<?>) value);
                            } else if (value instanceof NamedDto) {
                                value = getNamedDtoValue(value);
                            }

                            // create field element and add it to fields element
                            Element fieldElement = doc.createElement(TAG_FIELD);
                            fieldsElement.appendChild(fieldElement);
                            fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR()));
                            fieldElement.appendChild(doc.createTextNode(value.toString()));
                        }

                        // add the description of the artifact
                        if (exportDescriptions && StringUtils.isNotBlank(child.getDescription())) {
                            Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                            childElement.appendChild(descriptionElement);
                            descriptionElement.setAttribute(ATTR_DESC_FORMAT, child.getDescriptionFormat());
                            descriptionElement.appendChild(doc.createCDATASection(child.getDescription()));
                        }
                    }
                }
            }

            // fetch any references to this item
            if (referringIssues != null) {
                // Referring items are looked up by this item's id in the map built for the whole
                // page.
                List<TrackerItemDto> references = referringIssues.get(trackerItem.getId());
                if (references != null && references.size() > 0) {
                    // create references
                    Element referencesElement = doc.createElement(TAG_REFERENCES_CONTAINER);
                    taskElement.appendChild(referencesElement);

                    for (TrackerItemDto item : references) {
                        // Each referring item uses the layout of its own tracker rather than the
                        // query's fields, so its field list can differ from the parent's.
                        TrackerLayoutDto layout = resolver.getItemLayout(item);

                        // create a task element for the referring item
                        Element itemElement = doc.createElement(TAG_TASK);
                        referencesElement.appendChild(itemElement);
                        itemElement.setAttribute(ATTR_TASK_ID, item.getId().toString());

                        // create fields elements
                        fieldsElement = doc.createElement(TAG_FIELD_CONTAINER);
                        itemElement.appendChild(fieldsElement);

                        // process all fields
                        for (TrackerLayoutLabelDto fld : layout.getFields()) {
                            // skip some system fields
                            if (fld.getId().intValue() == 80 || fld.getId().intValue() == 84 || fld.getId().intValue() == 76 || fld.getId().intValue() == 79
                                    || fld.getId().intValue() == 78 || fld.getId().intValue() == 85) {
                                // Fields whose ids are in this fixed set are never written for
                                // referring items.
                                continue;
                            }

                            Object value = getFieldValue(item, layout, fld);

                            // convert the value to user readable format
                            if (value == null) {
                                // Unlike query fields, a null value here skips the field entirely
                                // instead of writing empty text.
                                continue;
                            } else if (value instanceof Date) {
                                calendar.setTime((Date) value);
                                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                                    // if only date - output only the date
                                    value = dateFomat.format((Date) value);
                                } else {
                                    value = dateTimeFomat.format((Date) value);
                                }
                            } else if (value instanceof List) {
                                value = convertListToString((List<?>) value);
                            } else if (value instanceof NamedDto) {
                                value = getNamedDtoValue(value);
                            }

                            // create field element and add it to fields element
                            Element fieldElement = doc.createElement(TAG_FIELD);
                            fieldsElement.appendChild(fieldElement);
                            fieldElement.setAttribute(ATTR_FIELD_TITLE, getText("tracker.field." + fld.getLabel() + ".label", fld.getLabelWithoutBR()));
                            fieldElement.appendChild(doc.createTextNode(value.toString()));
                        }

                        // add the description of the artifact
                        TrackerLayoutLabelDto fld = layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
                        // The description is read through the layout's description field. It is
                        // written whenever it is non-null, even if blank, whereas top-level and
                        // child items require non-blank text.
                        Object value = getFieldValue(item, layout, fld);
                        if (value != null && exportDescriptions) {
                            Element descriptionElement = doc.createElement(TAG_DESCRIPTION);
                            itemElement.appendChild(descriptionElement);
                            descriptionElement.setAttribute(ATTR_DESC_FORMAT, item.getDescriptionFormat());
                            descriptionElement.appendChild(doc.createCDATASection(value.toString()));
                        }
                    }
                }
            }

            // export the comments
            if (exportComments) {
                // fetch any comments
                List<? extends ArtifactDto> itemComments = getItemComments(trackerItem);

                // Comments are fetched per item; a null or empty result adds no comments element.
                if (itemComments != null && itemComments.size() > 0) {
                    // create comments element
                    Element commentsElement = doc.createElement(TAG_COMMENT_CONTAINER);
                    taskElement.appendChild(commentsElement);

                    // create each comment element
                    for (ArtifactDto comment : itemComments) {
                        // create comment element and append it
                        Element commentElement = doc.createElement(TAG_COMMENT);
                        commentsElement.appendChild(commentElement);
                        // Each comment records its creation time and owner name; a null
                        // description becomes an empty CDATA section.
                        commentElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(comment.getCreatedAt()));
                        commentElement.setAttribute(ATTR_COMMENT_AUTHOR, comment.getOwner().getName());
                        commentElement.appendChild(doc.createCDATASection(StringUtils.defaultString(comment.getDescription())));
                    }
                }
            }

            // export the associations
            if (exportAssociations) {
                // fetch the associations of this item
                List<AssociationDto<?, ?>> itemAssocs = associations.get(trackerItem.getId());

                // The list comes from the page-wide association map; items without entries get no
                // associations element.
                if (itemAssocs != null && itemAssocs.size() > 0) {
                    // create associations element
                    Element assocsElement = doc.createElement(TAG_ASSOCIATION_CONTAINER);
                    taskElement.appendChild(assocsElement);

                    // create each association element
                    for (AssociationDto<?, ?> association : itemAssocs) {
                        // resolve the association type
                        AssociationTypeDto assocType = getAssocType(association.getTypeId());

                        // create association element and append it
                        Element assocElement = doc.createElement(TAG_ASSOCIATION);
                        assocsElement.appendChild(assocElement);
                        // The association id is written under the task id attribute name, and date
                        // and author reuse the comment attribute names.
                        assocElement.setAttribute(ATTR_TASK_ID, association.getId().toString());
                        assocElement.setAttribute(ATTR_COMMENT_DATE, dateTimeFomat.format(association.getSubmittedAt()));
                        assocElement.setAttribute(ATTR_COMMENT_AUTHOR, association.getSubmitter().getName());
                        // An unresolved association type leaves the type attribute empty.
                        assocElement.setAttribute(ATTR_ASSOC_TYPE, assocType != null ? getNamedDtoValue(assocType) : "");
                        // URL references link to their external URL. Other associations get an
                        // absolute link built from the base URL, but only when the target and its
                        // object resolve; otherwise neither href nor target is written.
                        if (association.isUrlReference()) {
                            // external URL reference
                            assocElement.setAttribute(ATTR_ASSOC_HREF, association.getUrl());
                        } else if (association.getTo() != null && association.getTo().getDto() != null) {
                            assocElement.setAttribute(ATTR_ASSOC_HREF, Config.getCodeBeamerBaseUrl(true) + association.getTo().getUrlLink());
                            // The target text comes from the two-argument getNamedDtoValue with
                            // true, unlike the single-argument calls used elsewhere in this class.
                            assocElement.setAttribute(ATTR_ASSOC_TARGET, getNamedDtoValue(association.getTo().getDto(), true));
                        }
                        // A blank association description adds no CDATA content.
                        if (StringUtils.isNotBlank(association.getDescription())) {
                            assocElement.appendChild(doc.createCDATASection(association.getDescription()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes the current document to a new temporary file on every call, so repeated calls
     * produce separate files.
     */
    @Override
    public File getFile()
            throws IOException {
        File result = File.createTempFile("cbxml", ".xml");

        TransformerFactory tranFactory = TransformerFactory.newInstance();
        try {
            // output format is now indent & no XML meta info
            StreamSource stylesource = new StreamSource(new ByteArrayInputStream(XSLT.getBytes()));
            // The transformer is compiled from the XSLT field, which copies each element with its
            // attributes, applies templates to child nodes and asks for an indentation of four.
            Transformer transformer = tranFactory.newTransformer(stylesource);

            Source src = new DOMSource(doc);
            Result dest = new StreamResult(result);

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The XML declaration is left out of the written file.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // write the XML document
            transformer.transform(src, dest);
        } catch (Throwable ex) {
            // Any failure, errors included, is only logged. The caller still receives the
            // temporary file, which may then be empty or incomplete.
            log.error("Cannot generate XML content.", ex);
        }

        return result;
    }

    // stylesheet that copies the XML with an indentation of 4
    private final String XSLT =
        "<!DOCTYPE stylesheet [\r\n" + //
            "  <!ENTITY cr \"<xsl:text>\r\n" + //
            "</xsl:text>\">\r\n" + //
            "]>\r\n" + //
            " \r\n" + //
            "<xsl:stylesheet\r\n" + //
            "    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" \r\n" + //
            "    xmlns:xalan=\"http://xml.apache.org/xslt\" \r\n" + //
            "    version=\"1.0\">\r\n" + //
            "    \r\n" + //
            "    <xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"4\"/> \r\n" + //
            "      \r\n" + //
            "    <!-- copy out the xml -->\r\n" + //
            "    <xsl:template match=\"* | @*\">\r\n" + //
            "        <xsl:copy><xsl:copy-of select=\"@*\"/><xsl:apply-templates/></xsl:copy>\r\n" + //
            "    </xsl:template>\r\n" + //
            " \r\n" + //
            "</xsl:stylesheet>";
}
