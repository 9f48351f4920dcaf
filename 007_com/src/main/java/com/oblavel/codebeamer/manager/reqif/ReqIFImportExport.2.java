package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.XMLStreamReaderUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * ReqIF utility class implementing functions that are common between import and export.
 */
public class ReqIFImportExport extends ImporterSupport {

    /** Full date-time parser with milliseconds and zone: "YYYY-MM-DDThh:mm:ss.SSSZ" */
    public static final DateTimeFormatter MAX_DATE_TIME = ISODateTimeFormat.dateTime();

    /** Date-time parser without milliseconds: "YYYY-MM-DDThh:mm:ssZ" */
    public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

    /** Date-hour-minute-second parser: "YYYY-MM-DDThh:mm:ss" */
    public static final DateTimeFormatter MIN_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecond();

    /** Date-hour-minute-second-millisecond parser: "YYYY-MM-DDThh:mm:ss.SSS" */
    public static final DateTimeFormatter MED_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecondMillis();

    /** A {@link Pattern} to detect enclosing whitespace sequences. */
    public static final Pattern ENCLOSING_WHITESPACE = Pattern.compile("^\\s+|\\s+$");

    /** The supported ReqIF version. */
    public static final ReleaseId REQIF_VERSION = new ReleaseId("1.1");

    /** The input XML stream to read the REQ-IF data from. */
    private XMLStreamReader source;

    private XMLStreamWriter target;

    /** The REQ-IF file header. */
    private Map<String, String> header;

    private ReqIFJsonSupport jsonSupport;

    /** The REQZ file content. */
    private ReqIFZip reqifz;

    private Properties configuration;

    /** If re-generating objects then the reference to the tracker the objects were imported from. */
    private ReqIFImportTarget reImport;

    /** The export configuration. */
    private ProjectExportConfiguration exportConfig;

    private boolean response;

    /**
     * Gets the source tool identifier from the REQ-IF header.
     *
     * @return
     *      the source tool ID from the REQ-IF header (or {@code null} when the ReqIF file comes from codeBeamer)
     */
    public String getSourceToolId() {
        String toolId = header != null ? header.get("SOURCE-TOOL-ID") : null;
        // A file written by this tool reports no source tool, so callers can tell a round-trip
        // from a foreign import. Any tool ID containing "DOORS" is collapsed to one fixed name, so
        // DOORS variants share a configuration.
        return StringUtils.equals(toolId, getReqIFToolId())
                ? null
                : StringUtils.contains(toolId, "DOORS")
                        ? "IBM Rational DOORS"
                        : toolId;
    }

    /** Skip the element beyond the current tag. */
    protected void skipElement()
            throws XMLStreamException {
        XMLStreamReaderUtil.skipElement(source);
    }

    /**
     * Reads the ReqIF (ISO-8601) string representation of a date.
     *
     * @param string
     *      the string to read the date from
     * @return
     *      the {@link Date} read from the string (or {@code null} if it was {@code null})
     */
    protected Date readDate(String string)
            throws XMLStreamException {
        Date result = null;

        if (string != null) {
            // Picks the parser by the shape of the text: under 20 characters there is no zone, so
            // "2011-04-01T10:00:00" uses MIN_DATE_TIME. With a '.' at index 19, an all-digit tail
            // such as "2011-04-01T10:00:00.123" means milliseconds without a zone (MED_DATE_TIME).
            // Any other tail such as ".123+02:00" carries a zone (MAX_DATE_TIME). Without the '.',
            // "2011-04-01T10:00:00Z" goes to ISO_DATE_TIME.
            DateTimeFormatter format =
                    (string.length() < 20)
                            ? MIN_DATE_TIME
                            : (string.charAt(19) != '.')
                                    ? ISO_DATE_TIME
                                    : (StringUtils.isNumeric(string.substring(20)))
                                            ? MED_DATE_TIME
                                            : MAX_DATE_TIME;

            try {
                result = new Date(format.parseMillis(string));
            } catch (Throwable ex) {
                if (source != null) {
                    throw new XMLStreamException("Could not read date: " + string, source.getLocation(), ex);
                } else {
                    throw new XMLStreamException("Could not read date: " + string, ex);
                }
            }
        }
        return result;
    }

    /** Replaces the enclosing whitespace with a visible unicode space character. */
    public static String preserveEnclosingWhitespace(String text) {
        // Null and empty input both give null, so callers can fall back to another value through
        // defaultString.
        if (text != null && text.length() > 0) {
            return ENCLOSING_WHITESPACE.matcher(text).replaceAll("\u23b5");
        }
        return null;
    }

    /**
     * Collects the REQ-IF information regarding the subject.
     *
     * @param subject
     *      subject under read
     * @return
     *      the {@link Map} of REQ-IF attributes regarding the subject
     */
    protected Map<String, Object> readReqIFData(DescribeableDto subject)
            throws XMLStreamException {
        Map<String, Object> reqIFData = new LinkedHashMap<String, Object>(4);

        String identifier = source.getAttributeValue(null, "IDENTIFIER");
        if (StringUtils.isNotBlank(identifier)) {
            reqIFData.put("id", identifier);
        }

        String name = source.getAttributeValue(null, "LONG-NAME");
        if (name != null) {
            reqIFData.put("name", name);
        }

        String desc = StringUtils.trimToNull(source.getAttributeValue(null, "DESC"));
        if (desc != null) {
            reqIFData.put("desc", desc);
        }

        Date timeStamp = readDate(source.getAttributeValue(null, "LAST-CHANGE"));
        if (timeStamp != null) {
            // The timestamp is stored as epoch milliseconds, not as a Date, so the map holds only
            // plain values.
            reqIFData.put("ts", new Long(timeStamp.getTime()));
        }

        // The name falls back to the IDENTIFIER when LONG-NAME is missing or empty. Whitespace at
        // the ends of the name is kept visible rather than lost.
        subject.setName(StringUtils.defaultString(preserveEnclosingWhitespace(name), identifier));
        if (desc != null) {
            // Descriptions listed in the IGNORE-DESC set are still recorded in the returned ReqIF
            // data, but they are not copied to the subject. This set is filled in readMetaData
            // from the first file's configuration.
            Set<String> descToIgnore = (Set)get("IGNORE-DESC");
            if (descToIgnore == null || !descToIgnore.contains(desc)) {
                subject.setDescription(desc);
            }
        }
        // The description format is always reset to empty, even when no description was set.
        subject.setDescriptionFormat("");
        return reqIFData;
    }

    /**
     * Export the REQ-IF information regarding the subject.
     *
     * @param object
     *      object to save
     */
    protected void writeReqIFData(ExportConfiguration object)
            throws XMLStreamException {
        target.writeAttribute("IDENTIFIER", object.getReqIFId());
        target.writeAttribute("LAST-CHANGE",
                              object.getReqIFTimeStamp() != null
                                      ? ISO_DATE_TIME.print(object.getReqIFTimeStamp().getTime())
                                      : header.get("CREATION-TIME"));
        if (object.getReqIFName() != null) {
            target.writeAttribute("LONG-NAME", object.getReqIFName());
        }
        if (object.getReqIFDesc() != null) {
            target.writeAttribute("DESC", object.getReqIFDesc());
        }
    }

    /**
     * Collects the REQ-IF information regarding the subject.
     *
     * @param <T>
     *      actual type of the subject
     * @param subject
     *      subject under read
     * @return
     *      the {@code subject} filled with REQ-IF attributes (for convenience)
     */
    protected <T extends AttributedDto> T setAttributes(T subject)
            throws XMLStreamException {
        subject.setAttribute("reqIF", readReqIFData(subject));
        return subject;
    }

    /**
     * Collects the REQ-IF information regarding the item and stores it via {@link ReqIFImportExport#jsonSupport}.
     *
     * @param subject
     *      subject to be set
     * @return
     *      the {@code subject} filled with REQ-IF attributes (for convenience)
     */
    protected TrackerItemDto setAttributes(TrackerItemDto subject)
            throws XMLStreamException {
        setReqIFData(subject, readReqIFData(subject));
        return subject;
    }

    public void setReqIFData(TrackerItemDto item,
                             Map<String, Object> reqIFData) {
        jsonSupport.setReqIFData(item, reqIFData);
    }

    public Map<String, Object> getReqIFData(TrackerItemDto item) {
        return jsonSupport.getReqIFData(item);
    }

    public Map<String, Object> getReqIFData(TrackerItemDto item, TrackerItemFieldHandler.Table table, int row) {
        return jsonSupport.getReqIFData(item, table, row);
    }

    public String getReqIFId(TrackerItemDto item) {
        return jsonSupport.getReqIFId(item);
    }

    public static int getCount(ImportConfiguration<?> element) {
        int result = 0;
        if (element != null) {
            Object count = element.getAttribute("count");
            // Accepts either a fixed Integer or a live Counter. Any other value, or none, counts
            // as 0.
            if (count instanceof Integer) {
                result = ((Integer)count).intValue();
            } else if (count instanceof Counter) {
                result = ((Counter)count).getCount();
            }
        }
        return result;
    }

    public void setCount(ImportConfiguration<?> element, int count) {
        if (element != null) {
            // Counts are clamped at 0, so a negative value is stored as 0.
            element.setAttribute("count", Math.max(0, count));
        }
    }

    /**
     * Parses the "REQ-IF" element of the REQIF XML up to the start of the REQ-IF-CONTENT element.
     *
     * @return
     *      a {@link Map} of the header fields provided
     * @throws XMLStreamException
     *      if the document structure is not valid
     */
    protected Map<String, String> readTheReqIFHeader()
            throws XMLStreamException {
        Map<String, String> result = null;
        // Skips any leading non-element events, such as comments or whitespace, until the first
        // start tag. That tag must be REQ-IF in the 2011-04-01 ReqIF namespace, otherwise require
        // throws.
        while (source.hasNext()) {
            if (source.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }

            source.require(XMLStreamConstants.START_ELEMENT, "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd", "REQ-IF");
            source.nextTag(); // <THE-HEADER>

            source.require(XMLStreamConstants.START_ELEMENT, null, "THE-HEADER");
            source.nextTag(); // <REQ-IF-HEADER>
            result = readHeader();

            source.nextTag(); // </THE-HEADER>
            source.require(XMLStreamConstants.END_ELEMENT, null, "THE-HEADER");

            source.nextTag(); // <CORE-CONTENT>
            source.require(XMLStreamConstants.START_ELEMENT, null, "CORE-CONTENT");
            source.nextTag(); // <REQ-IF-CONTENT>
            source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-CONTENT");

            // The loop only finds the root element. The reader is left positioned on the start of
            // REQ-IF-CONTENT, which countContents requires. If the stream has no start element at
            // all, null is returned.
            break; // stop reading in the header
        }
        return result;
    }

    /**
     * Parses the value of the current element into the {@link Map} of properties.
     *
     * @param properties
     *      the additional properties as in the REQIF XML header
     */
    protected void readProperty(Map<String, String> properties)
            throws XMLStreamException {
        if (source.isStartElement()) {
            properties.put(source.getLocalName(), source.getElementText());
        }
    }

    /**
     * Parses the REQ-IF-HEADER XML element.
     *
     * @return
     *      a {@link Map} of the header fields provided
     */
    protected Map<String, String> readHeader()
            throws XMLStreamException {
        source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-HEADER");
        HashMap<String, String> result = new LinkedHashMap<String, String>();

        result.put("IDENTIFIER", source.getAttributeValue(null, "IDENTIFIER"));
        // nextTag stops at each child start tag. readProperty consumes the whole child through
        // getElementText, so the next nextTag lands on the following child or on the closing
        // header tag. Children must therefore be text-only elements.
        while (source.nextTag() != XMLStreamReader.END_ELEMENT) { // <xxx> ... [<xxx>] ... </REQ-IF-HEADER>
            readProperty(result);
        }

        source.require(XMLStreamConstants.END_ELEMENT, null, "REQ-IF-HEADER");

        // check the version tag
        ReleaseId version = new ReleaseId(result.get("REQ-IF-VERSION"));
        if (version.compareTo(REQIF_VERSION) > 0) {
            throw new XMLStreamException("Cannot import \"ReqIF\" version \"" + version + "\" (Only up to \"" + REQIF_VERSION + "\" is supported)", source.getLocation());
        }
        return result;
    }

    /**
     * Exports the REQ-IF-HEADER XML element.
     */
    protected void writeHeader()
            throws XMLStreamException {
        target.writeStartElement("REQ-IF-HEADER");
        target.writeAttribute("IDENTIFIER", header.get("IDENTIFIER"));
        for (Map.Entry<String, String> entry : header.entrySet()) {
            // IDENTIFIER is written as an attribute above. CONVERSATION-ID belongs to the separate
            // EXCHANGE-CONVERSATION element, so neither is written as a child element here.
            if (!"IDENTIFIER".equals(entry.getKey()) && !"CONVERSATION-ID".equals(entry.getKey())) {
                target.writeStartElement(entry.getKey());
                target.writeCharacters(entry.getValue());
                target.writeEndElement();
            }
        }
        target.writeEndElement(); // </REQ-IF-HEADER>
    }

    /**
     * Parses the EXCHANGE-CONVERSATION XML element.
     */
    protected void readConversationId()
            throws XMLStreamException {
        source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "EXCHANGE-CONVERSATION");
        while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
            String tagName = source.getLocalName();
            if ("IDENTIFIER".equals(tagName)) {
                // Only the conversation IDENTIFIER is kept in the header. All other children are
                // skipped, so the loop stays on sibling tags.
                header.put("CONVERSATION-ID", source.getElementText());
            } else {
                skipElement();
            }
        }
        source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "EXCHANGE-CONVERSATION");
    }

    /**
     * Exports the EXCHANGE-CONVERSATION XML element.
     */
    protected void writeConversationId()
            throws XMLStreamException {
        String conversationId = header != null ? header.get("CONVERSATION-ID") : null;
        // The element is written only when a non-blank conversation ID was read. An empty ID
        // produces no element at all.
        if (StringUtils.isNotBlank(conversationId)) {
            target.writeStartElement("reqif-common", "EXCHANGE-CONVERSATION", "http://www.prostep.org/reqif");
            target.writeStartElement("reqif-common", "IDENTIFIER", "http://www.prostep.org/reqif");
            target.writeCharacters(conversationId);
            target.writeEndElement(); // IDENTIFIER
            target.writeEndElement(); // EXCHANGE-CONVERSATION
        }
    }

    protected boolean isExportToCodeBeamer() {
        return StringUtils.equals(exportConfig.getDestination(), "Oblavel CodeBeamer");
    }

    protected boolean isReExport() {
        return exportConfig.isReExport();
    }

    protected String getImportRepoId() {
        return reImport != null
                ? reImport.getName()
                : null;
    }

    protected boolean isReImport() {
        return getImportRepoId() != null;
    }

    protected boolean isResponse() {
        return response;
    }

    protected ArtifactDto getImportFolder() {
        return reImport != null
                ? reImport.getFolder()
                : null;
    }

    public Map<String, SpecObject> getSpecObjects() {
        return (Map<String, SpecObject>)get("SPEC-OBJECTS");
    }

    /**
     * Imports the REQ-IF SPEC-TYPES to tracker types and SPEC-OBJECTS to items.
     *
     * @return
     *      the {@link ProjectImportConfiguration}
     */
    public ProjectImportConfiguration readMetaData()
            throws XMLStreamException, IOException {

        // scan the file to build the identifier translation table
        Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes = new HashMap<String, Map<String, TrackerLayoutLabelDto>>(8);
        Map<String, Map<String, TrackerLayoutDto>>      specTypes = new HashMap<String, Map<String, TrackerLayoutDto>>(4);
        Map<String, SpecObject>                         specObjects = new HashMap<String, SpecObject>(128);
        Map<String, Specification>                      specifications = new LinkedHashMap<String, Specification>();

        if (reqifz != null) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // do not resolve DTDs or external entities from the imported files
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            for (String reqif : reqifz.getReqIFs()) {
                InputStream input = reqifz.getReqIF(reqif);
                if (input != null) {
                    try {
                        source = factory.createXMLStreamReader(input);
                        try {
                            Map<String, String> reqIfHeader = readTheReqIFHeader();
                            // The first file in the archive supplies the header and the tool
                            // configuration. Every later file must carry the same repository ID,
                            // otherwise the import stops with an error.
                            if (header == null) {
                                header = reqIfHeader;
                                configuration = ReqIFImportExport.getConfiguration(getSourceToolId(), getReqIFToolId());

                                // read ignored default attributes
                                put("IGNORE-DESC", getCSVSet("", "", ".ignoreDescription"));

                            } else {
                                if (!StringUtils.equals(ProjectImportConfiguration.getReqIFRepoID(reqIfHeader), ProjectImportConfiguration.getReqIFRepoID(header))) {
                                    throw new XMLStreamException(reqif + ": REPOSITORY-ID mismatch: " + ProjectImportConfiguration.getReqIFRepoID(reqIfHeader) + ", expected: " + ProjectImportConfiguration.getReqIFRepoID(header));
                                }
                            }

                            // The maps are shared across files, so types and objects declared in
                            // one file can be referenced from another.
                            countContents(dataTypes, specTypes, specObjects, specifications);

                        } finally {
                            // The reader is closed and cleared before the next file. This way
                            // readDate and other helpers never see a stale location.
                            source.close();
                            source = null;
                        }
                    } finally {
                        IOUtils.closeQuietly(input);
                    }
                }
            }

        } else {
            // Without an archive, the reader must already be set and positioned on REQ-IF-CONTENT,
            // with the header already loaded.
            countContents(dataTypes, specTypes, specObjects, specifications);
        }

        put("SPEC-OBJECTS", specObjects);

        return buildMetaData(specTypes, specifications);
    }

    protected void countContents(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes,
                               Map<String, Map<String, TrackerLayoutDto>> specTypes,
                               Map<String, SpecObject> specObjects,
                               Map<String, Specification> specifications)
            throws XMLStreamException {

        source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-CONTENT");

        // parse the content elements
        while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
            String tagName = source.getLocalName();
            if ("DATATYPES".equals(tagName)) {
                readDataTypes(dataTypes);

            } else if ("SPEC-TYPES".equals(tagName)) {
                readSpecTypes(dataTypes, specTypes);

            } else if ("SPEC-OBJECTS".equals(tagName)) {
                // SPEC-TYPES must come before SPEC-OBJECTS, SPEC-RELATIONS and SPECIFICATIONS.
                // Otherwise the type lookups here return null.
                countSpecObjects(specTypes.get("SPEC-OBJECT"), specObjects);

            } else if ("SPEC-RELATIONS".equals(tagName)) {
                countSpecRelations(specTypes.get("SPEC-RELATION"));

            } else if ("SPECIFICATIONS".equals(tagName)) {
                countSpecifications(specTypes.get("SPECIFICATION"), specifications, specObjects);

            } else {
                skipElement();
            }
        }

        source.require(XMLStreamConstants.END_ELEMENT, null, "REQ-IF-CONTENT");
        source.nextTag(); // </CORE-CONTENT>
        source.require(XMLStreamConstants.END_ELEMENT, null, "CORE-CONTENT");

        // read the optional extensions
        while (source.nextTag() != XMLStreamReader.END_ELEMENT) { // <TOOL-EXTENSIONS>
            String tagName = source.getLocalName();
            if ("TOOL-EXTENSIONS".equals(tagName)) {
                countToolExtensions(dataTypes, specTypes, specObjects);
            } else {
                skipElement();  // ignore other elements
            }
        }
    }

    protected ProjectImportConfiguration buildMetaData(Map<String, Map<String, TrackerLayoutDto>> specTypes,
                               Map<String, Specification> specifications) {
        ProjectImportConfiguration metaData = new ProjectImportConfiguration(header.get("TITLE"),
                                                                             header.get("COMMENT"));
        metaData.setAttribute("reqIF", header);

        if (specifications != null && specifications.size() > 0) {
            for (Specification specification : specifications.values()) {
                SpecificationImportConfiguration specImport = new SpecificationImportConfiguration(specification);
                specImport.clearAttribute("reqIF");
                metaData.addSpecification(configure(specImport));
            }
        }

        Map<String, TrackerLayoutDto> specificationTypes = specTypes.get("SPECIFICATION");
        if (specificationTypes != null && specificationTypes.size() > 0) {
            for (TrackerLayoutDto specificationType : specificationTypes.values()) {
                // The attribute is cleared while it is read, so a second buildMetaData call would
                // find no specifications for this type.
                Set<String> specsWithThisType = (Set<String>)specificationType.getTracker().clearAttribute("specifications");
                if (specsWithThisType != null && specsWithThisType.size() > 0) {

                    SpecTypeImportConfiguration<TrackerDto> specTypeImport = configure(describe(specificationType, new SpecTypeImportConfiguration<TrackerDto>(specificationType.getTracker())), "SPECIFICATION");
                    // A type used by exactly one specification becomes that specification's own
                    // type. A type shared by several, or not found, is listed as a separate
                    // specification type.
                    SpecificationImportConfiguration specImport = (specsWithThisType.size() == 1) ? metaData.getSpecification(specsWithThisType.iterator().next())
                                                                                                  : null;

                    // if one single specification refers to the type then it becomes the type of that specification
                    if (specImport != null) {
                        specTypeImport.setAttribute("label", "Tracker");
                        specImport.setType(specTypeImport);

                    } else {
                        metaData.addSpecificationType(specTypeImport);
                    }
                }
            }
        }

        Map<String, TrackerLayoutDto> specObjTypes = specTypes.get("SPEC-OBJECT");
        if (specObjTypes != null && specObjTypes.size() > 0) {
            for (TrackerLayoutDto specObjType : specObjTypes.values()) {
                // The counters map specification IDs to the number of hierarchy nodes of this
                // object type. Each entry adds its count to the specification total, so a spec
                // with 3 and 5 nodes of two types totals 8.
                Map<String, Counter> specNodeCounters = (Map<String, Counter>)specObjType.getTracker().clearAttribute("specHierarchyNodes");
                if (specNodeCounters != null && specNodeCounters.size() > 0) {
                    for (Map.Entry<String, Counter> spec : specNodeCounters.entrySet()) {
                        SpecificationImportConfiguration specImport = metaData.getSpecification(spec.getKey());
                        if (specImport != null) {
                            ItemsImportConfiguration items = configure(describe(specObjType, new ItemsImportConfiguration(specObjType.getTracker())));
                            setCount(items, spec.getValue().getCount());
                            items.setTarget(null);

                            setCount(specImport, getCount(specImport) + spec.getValue().getCount());
                            specImport.addItem(items);
                        }
                    }
                } else {
                    // spec types not used in any specification hierarchy are added as plain items
                    metaData.addItem(configure(describe(specObjType, new ItemsImportConfiguration(specObjType.getTracker()))));
                }
            }
        }

        Map<String, TrackerLayoutDto> relationTypes = specTypes.get("SPEC-RELATION");
        if (relationTypes != null && relationTypes.size() > 0) {
            for (TrackerLayoutDto relationType : relationTypes.values()) {
                RelationImportConfiguration relationImport = configure(describe(relationType, new RelationImportConfiguration(relationType.getTracker())), "SPEC-RELATION");
                String assocId = getSetting(relationImport.getName(), "SPEC-RELATION", ".Type." + relationImport.getName(), null);
                if (StringUtils.isNumeric(assocId)) {
                    // A numeric setting maps the relation to an existing association type by its
                    // ID. Non-numeric or missing settings leave the target unset.
                    relationImport.setTarget(new AssociationTypeDto(Integer.valueOf(assocId), null));
                }
                metaData.addRelation(relationImport);
            }
        }

        for (SpecificationImportConfiguration specification : metaData.getSpecifications()) {
            // A specification with no counted items is sent to the placeholder tracker -1 so that
            // it is ignored on import. Its count is reset to 0, which also covers negative values.
            if (ReqIFImportExport.getCount(specification) <= 0) {
                setCount(specification, 0);
                specification.setTarget(new TrackerDto(Integer.valueOf(-1), "-IGNORE-"));
            }

            Collection<? extends ItemsImportConfiguration> itemTypes = specification.getItems();
            if (itemTypes != null && itemTypes.size() > 0) {
                for (ItemsImportConfiguration itemType : itemTypes) {
                    // When a specification holds several object types, each gets a qualifier on
                    // field 13, "Type", with its configured name. The default is the type name, so
                    // the items stay distinguishable in one tracker. A single type is simply
                    // labelled "Items".
                    if (itemTypes.size() > 1) {
                        // custom type and value that overrides the default Type field
                        String qualiName = getSetting(itemType.getName(), "SPEC-OBJECT", ".Type." + itemType.getName(), itemType.getName());
                        TrackerLayoutLabelDto qualiField = new TrackerLayoutLabelDto(13, "Type");
                        qualiField.setTracker(specification.getTarget());
                        TrackerChoiceOptionDto qualiValue = new TrackerChoiceOptionDto(qualiField.getTracker(), qualiField.getId(), null, qualiName);
                        itemType.setQualifiers(Collections.singletonList(new ItemsQualifier(qualiField, qualiValue)));
                    } else {
                        itemType.setAttribute("label", "Items");
                    }
                }
            }
        }

        return metaData;
    }

    protected <T extends SpecTypeImportConfiguration<?>> T describe(TrackerLayoutDto specObjType, T typeImport) {
        typeImport.clearAttribute("attributes");
        typeImport.clearAttribute("reqIF");
        // Rewrites the count through setCount, so a Counter becomes a plain non-negative Integer.
        setCount(typeImport, getCount(typeImport));

        List<TrackerLayoutLabelDto> fields = specObjType.getFields();
        if (fields != null && fields.size() > 0) {
            for (TrackerLayoutLabelDto field : fields) {
                AttributeImportConfiguration attribute = new AttributeImportConfiguration(field);
                attribute.setAttribute("type", field.getInputType());
                attribute.clearAttribute("reqIF");
                attribute.clearAttribute("options");
                setCount(attribute, getCount(attribute));

                Map<String, TrackerChoiceOptionDto> options = (Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
                if (options != null && options.size() > 0) {
                    for (TrackerChoiceOptionDto option : options.values()) {
                        ImportConfiguration<TrackerChoiceOptionDto> enumVal = new ImportConfiguration<TrackerChoiceOptionDto>(option);
                        enumVal.clearAttribute("reqIF");
                        setCount(enumVal, getCount(enumVal));
                        attribute.addOption(enumVal);
                    }
                }
                typeImport.addField(attribute);
            }
        }
        return typeImport;
    }

    /**
     * Mutable tally that is increased while a file is scanned. Serializable so that it can sit in
     * DTO attributes.
     */
    public static class Counter implements Serializable {
        private int count = 0;

        public void increase() {
            ++count;
        }

        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return String.valueOf(count);
        }
    }

    public static class SpecObject extends SpecElement<TrackerItemDto> {

        public SpecObject() {}

        public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
            super(type, attrs);
        }

        public static SpecObject getObject(String id, Map<String, SpecObject> objects) {
            return id != null && objects != null
                        ? objects.get(id)
                        : null;
        }

        public static SpecObject removeObject(String id, Map<String, SpecObject> objects) {
            return id != null && objects != null
                        ? objects.remove(id)
                        : null;
        }

        public static TrackerItemDto getItem(SpecObject object) {
            return object != null
                    ? object.getTarget()
                    : null;
        }
    }

    public static class Specification extends SpecElement<TrackerDto> {
        private List<SpecHierarchy> children;

        public Specification() {}

        public Specification(TrackerDto type, Map<String, AttrValue> attrs) {
            super(type, attrs);
        }

        public void addChild(SpecHierarchy child) {
            if (child != null) {
                // The list is also replaced when it is empty. This resets a list that may have
                // come from outside, before the first add.
                if (children == null || children.isEmpty()) {
                    children = new ArrayList<>(100);
                }
                children.add(child);
            }
        }

        public List<SpecHierarchy> getChildren() {
            // Never returns null. An empty result is the shared immutable list, so callers must
            // not add to it.
            return children != null
                    ? children
                    : Collections.emptyList();
        }
    }
}
