package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ReqIFImportExport extends ImporterSupport {

	/** <code>logger</code> object of this class. */
	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	/** <code>ISO_DATE_TIME</code> is the <code>ISODateTimeFormat</code> formatter. */
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	/** The ReqIF XML reader of the actual import. */
	private XMLStreamReader source;

	/** The ReqIF XML writer of the actual export. */
	private XMLStreamWriter target;

	/** The ReqIF header values. */
	private Map<String, String> header;

	/** The <code>*.reqifz</code> archive, if any. */
	private ReqIFZip reqifz;

	/** The tool specific configuration. */
	private Properties configuration;

	/** The export configuration. */
	private ProjectExportConfiguration exportConfig;

	/**
	 * <code>SpecObject</code> XML element.
	 */
	public static class SpecObject extends SpecElement<TrackerItemDto> {

		/** <code>SpecObject</code> constructor. */
		public SpecObject() {
			super();
		}

		/** Constructor. */
		public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		/**
		 * Gets the <code>TrackerItemDto</code> for the given <code>THIS-OBJECT</code>
		 * identifier.
		 *
		 * @param id represents the <code>THIS-OBJECT</code> identifier
		 * @param objects represents the <code>SPEC-OBJECT</code> map
		 * @return the <code>TrackerItemDto</code> for the given <code>THIS-OBJECT</code>
		 *         identifier
		 */
		public static SpecObject getObject(String id, Map<String, SpecObject> objects) {
			// A null id or null map yields null instead of throwing.
			return (id != null && objects != null) ? objects.get(id) : null;
		}

		/**
		 * Removes the <code>TrackerItemDto</code> for the given <code>THIS-OBJECT</code>
		 * identifier.
		 *
		 * @param id represents the <code>THIS-OBJECT</code> identifier
		 * @param objects represents the <code>SPEC-OBJECT</code> map
		 * @return the removed <code>TrackerItemDto</code> for the given
		 *         <code>THIS-OBJECT</code> identifier
		 */
		public static SpecObject removeObject(String id, Map<String, SpecObject> objects) {
			// Like getObject, a null id or map yields null and removes nothing.
			return (id != null && objects != null) ? objects.remove(id) : null;
		}

		/**
		 * Gets the <code>TrackerItemDto</code> target of the specified
		 * <code>SpecObject</code>
		 *
		 * @param object represents the {@link SpecObject} instance
		 * @return {@link TrackerItemDto} target of the specified {@link SpecObject}
		 */
		public static TrackerItemDto getItem(SpecObject object) {
			return (object != null) ? object.getTarget() : null;
		}
	}

	public static class SpecObjectExtension extends SpecObject {
		private List<AssociationDto<?, ?>> extLinks;

		public SpecObjectExtension(TrackerItemDto item) {
			super();
			setTarget(item);
		}

		/**
		 * @return the extension links of the actual item
		 */
		public List<AssociationDto<?, ?>> getExtLinks() {
			return extLinks;
		}

		/**
		 * Adds a new Extension Link to the collection
		 */
		public void addExtLink(AssociationDto<?, ?> extLink) {
			if (extLink != null && extLink.getUrl() != null) {
				// An empty list is replaced before adding. Links without a URL are never stored,
				// so getExtLinks stays null until a link with a URL is added.
				if (extLinks == null || extLinks.isEmpty()) {
					extLinks = new ArrayList<>();
				}
				extLinks.add(extLink);
			}
		}

	}

	/**
	 * <code>Specification</code> XML element.
	 */
	public static class Specification extends SpecElement<TrackerDto> {

		/** Children <code>SPEC-HIERARCHY</code> list. */
		private List<SpecHierarchy> children;

		/** Constructor. */
		public Specification() {
			super();
		}

		/** Constructor. */
		public Specification(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		/**
		 * Adds a <code>SPEC-HIERARCHY</code> as child of this <code>SPECIFICATION</code>.
		 *
		 * @param child represents a <code>SPEC-HIERARCHY</code> object inside a
		 *        <code>SPECIFICATION</code> object
		 */
		public void addChild(SpecHierarchy child) {
			// Add non null child specifications
			if (child != null) {
				// The list is created lazily; getChildren hides the null case.
				if (children == null || children.isEmpty()) {
					children = new ArrayList<>(100);
				}
				children.add(child);
			}
		}

		/** Gets the children of this <code>SPECIFICATION</code>. */
		public List<SpecHierarchy> getChildren() {
			// Callers always get a list, empty when no child was added.
			return (children != null) ? children : Collections.emptyList();
		}
	}

	/**
	 * Reads the ReqIF XML file to imports the defined project.
	 *
	 * @param project represents the {@link ProjectConfiguration} which will be imported
	 * @param config represents the necessary {@link ProjectImportConfiguration}
	 * @return the result of finishing the re-import
	 * @throws IOException re-thrown I/O exception
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	public Map<String, TrackerItemNumbers> readProjectConfiguration(ProjectConfiguration project, ProjectImportConfiguration config) throws IOException, XMLStreamException {

		Map<String, TrackerItemNumbers> result = null;

		prepareReImport(project, config);

		try {
			ArtifactDto reqIFFolder = createReqIfFolder(project);

			Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes = new HashMap<>(8);
			Map<String, Map<String, TrackerLayoutDto>> specTypes = new HashMap<>(4);
			Map<String, SpecObject> specObjects = new HashMap<>(128);
			Map<String, SpecRelation> specRelations = new HashMap<>(128);
			// The insertion order of specifications is kept, so they are processed in the order
			// they were read across all files.
			Map<String, Specification> specifications = new LinkedHashMap<>(); // Keeps the reading order

			if (reqifz != null) { // Compressed *.reqifz format
				// Read and merge ReqIF XML files from the reqifz archive file
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// External entities are turned off for the readers created for the archive
				// entries.
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				for (String reqif: reqifz.getReqIFs()) {
					InputStream input = reqifz.getReqIF(reqif);
					if (input != null) {
						try {
							source = factory.createXMLStreamReader(input);
							try {
								Map<String, String> reqIfHeader =  readTheReqIFHeader();
								// The first ReqIF file of the archive supplies the header and the
								// tool configuration, which are loaded only once. Every later file
								// must carry the same REPOSITORY-ID. A mismatch throws and aborts
								// the whole import, but the finally block below still runs
								// finishReImport.
								if (header == null) {
									header = reqIfHeader;
									// Get the tool specific configuration (fields, values)
									configuration = getConfiguration(getSourceToolId(), getReqIFToolId());
									// The ignored description set is stored once, together with
									// the configuration of the first file.
									put("IGNORE-DESC", getCSVSet("", "", ".ignoreDescription"));
								} else {
									if (!StringUtils.equals(ProjectImportConfiguration.getReqIFRepoID(reqIfHeader), ProjectImportConfiguration.getReqIFRepoID(header))) {
										throw new XMLStreamException(reqif + ": REPOSITORY-ID mismatch: " + ProjectImportConfiguration.getReqIFRepoID(reqIfHeader) + ", expected: " + ProjectImportConfiguration.getReqIFRepoID(header));
									}
								}

								// Generic ReqIF import based on configuration
								readContents(dataTypes, specTypes, specObjects, specRelations, specifications);
							} finally{
								// The reader is closed and cleared for each archive entry. The
								// entry stream is closed separately below, because closing an
								// XMLStreamReader does not close its underlying stream.
								source.close();
								source = null;
							}
						} finally {
							IOUtils.closeQuietly(input);
						}
					}
				}
			} else { // Uncompressed *.reqif format
				// This path uses the reader already held in source, which must be positioned on
				// the REQ-IF-CONTENT start tag, since readContents requires exactly that.
				readContents(dataTypes, specTypes, specObjects, specRelations, specifications);
			}

			// Bind SPEC-TYPES (related trackers) and SPEC-RELATIONS (related associations)
			bindSpecObjectTypes(specTypes.get("SPEC-OBJECT"), project, config);
			bindSpecRelationTypes(specTypes.get("SPEC-RELATION"), project, config);
			bindSpecificationTypes(specTypes.get("SPECIFICATION"), project, config);

			Map<Integer, ArtifactConfiguration> artifacts = new LinkedHashMap<>(128);

			// Process the SPECIFICATIONS
			processSpecifications(project, config, specifications, specObjects, artifacts);

			// Spec Object is a TRACKER_ITEM
			processSpecObjects(project, specObjects, artifacts);

			// Process the SPEC-RELATIONS
			processSpecRelations(project, specRelations, specObjects, artifacts);

			// Save SPECIFICATION and SPEC-OBJECT as artifacts
			project.getArtifacts().addAll(artifacts.values());

			// Keep all SpecObjects (Tracker Items) and SpecRelations for later access
			put("SPEC-OBJECTS", specObjects);
			// The maps stay available after the import through put, keyed by these names.
			put("SPEC-RELATIONS", specRelations);

			// Save all ReqIF related configuration for later exports
			saveReqIfConfig(project, config, reqIFFolder);
		} finally {
			// finishReImport always runs, even when reading fails, so prepareReImport is always
			// paired with it. On success its value is the result; on failure the original
			// exception still propagates.
			result = finishReImport(project, config);
		}

		return result;
	}

	/**
	 * Reads the <code>REQ-IF-CONTENT</code> element and the following elements of
	 * the actual <code>XMLStreamReader source</code>.
	 *
	 * @param dataTypes contains the reqif data types
	 * @param specTypes contains the reqif spec types
	 * @param specObjects contains all spec objects of this xml stream
	 * @param specRelations contains all spec relations of this xml stream
	 * @param specifications contains all SPECIFICATIONS, which spec hierarchy is the actual
	 * 		child of this specification
	 * @throws XMLStreamException
	 */
	protected void readContents(
			Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes,
			Map<String, Map<String, TrackerLayoutDto>> specTypes,
			Map<String, SpecObject> specObjects,
			Map<String, SpecRelation> specRelations,
			Map<String, Specification> specifications
	) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-CONTENT");
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("DATATYPES".equals(tagName)) {
				readDataTypes(dataTypes);
			} else if ("SPEC-TYPES".equals(tagName)) {
				readSpecTypes(dataTypes, specTypes);
			} else if ("SPEC-OBJECTS".equals(tagName)) {
				// The SPEC-OBJECT types are looked up when this element is met, so only types read
				// before it, from this file or an earlier one, are visible. If none were read,
				// null is passed.
				readSpecObjects(specTypes.get("SPEC-OBJECT"), specObjects);
			} else if ("SPEC-RELATIONS".equals(tagName)) {
				readSpecRelations(specTypes.get("SPEC-RELATION"), specRelations);
			} else if ("SPECIFICATIONS".equals(tagName)) {
				readSpecifications(specTypes.get("SPECIFICATION"), specifications);
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "REQ-IF-CONTENT");

		// Step to the end of CORE-CONTENT, then read the remaining elements
		source.nextTag();
		source.require(XMLStreamConstants.END_ELEMENT, null, "CORE-CONTENT");
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("TOOL-EXTENSIONS".equals(tagName)) {
				// TOOL-EXTENSIONS is read last, after all objects and relations of this file are
				// in the maps it receives.
				readToolExtensions(dataTypes, specTypes, specObjects, specRelations);
			} else {
				skipElement();
			}
		}
	}

	/**
	 * Writes a project as ReqIF XML.
	 *
	 * @param request represents the actual <code>HttpServletRequest</code> session
	 * @param user represents the actual user
	 * @param project represents the project subject to be exported
	 * @return a map of attachments which must be exported and archived in an zip archive
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeStartElement(String)}
	 */
	public Map<String, ArtifactPlusContent> writeProjectConfiguration(HttpServletRequest request, UserDto user, ProjectConfiguration project) throws XMLStreamException {
		Map<String, ArtifactPlusContent> attachments = new TreeMap<>();

		setUser(user);
		setRequest(request);
		put("attachments", attachments);
		try {
			Map<Integer, TrackerItemDto> specObjects = null;
			Map<Integer, SpecObjectExtension> specObjExts = null;

			Collection<? extends TrackerConfigurationDto> trackers = project.getTrackers();

			// With no trackers, only TOOL-EXTENSIONS is written, and it receives null extensions.
			if (trackers != null && trackers.size() > 0) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

				writeDataTypes(exportConfig.getDataModel());

				writeSpecTypes(exportConfig.getDataModel());

				// Write SPEC-OBJECTS
				specObjects = writeSpecObjects(project, trackers, resolver);

				// Write SPEC-RELATIONS
				specObjExts = writeSpecRelations(project, trackers, specObjects, resolver);

				// Write SPECIFICATIONS
				writeSpecifications(project, trackers, specObjects);
			}

			// Write TOOL-EXTENSIONS
			writeToolExtensions(project, specObjExts);
		} finally {
			// The per-call state is cleared even on failure. The attachments map is still
			// returned, sorted by key because it is a TreeMap.
			remove("attachments");
			setRequest(null);
			setUser(null);
		}

		return attachments;
	}

	/**
	 * Reads the <code>DATATYPES</code> element.
	 *
	 * @param types represents the result map for the read data types
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected void readDataTypes(Map<String, Map<String, TrackerLayoutLabelDto>> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "DATATYPES");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "DATATYPE-DEFINITION-")) {
				// Offset 20 is the length of "DATATYPE-DEFINITION-". For example,
				// "DATATYPE-DEFINITION-STRING" yields "STRING".
				String typeClass = StringUtils.substring(tagName, 20);
				TrackerLayoutLabelDto type = readDataType(typeClass);
				if (type != null) {
					String reqIfId = ImportConfiguration.getReqIFId(type);
					Map<String, TrackerLayoutLabelDto> group = types.get(typeClass);
					if (group == null) {
						types.put(typeClass, group = new HashMap<>());
					}
					// Map.put replaces the earlier entry, so when it returns an earlier entry that
					// entry is put back. The first definition of a duplicated id wins and the
					// second is dropped after a warning.
					TrackerLayoutLabelDto existing = group.put(reqIfId, type);
					if (existing != null) {
						logger.warn("Duplicate " + typeClass + " with id: " + reqIfId);
						group.put(reqIfId, existing); // Keep the first, remove the second instance
					}
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "DATATYPES");
	}

	/**
	 * Writes the <code>DATATYPES</code> element.
	 *
	 * @param repository represents the data type export model
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamWriter#writeStartElement(String)}
	 */
	protected void writeDataTypes(DataTypeRepository repository) throws XMLStreamException {
		target.writeStartElement("DATATYPES");
		Collection<DataTypeExportConfiguration> dataTypes = repository.getDataTypes();
		if (dataTypes != null && dataTypes.size() > 0) {
			for (DataTypeExportConfiguration dataType: dataTypes) {
				writeDataType(dataType);
			}
		}
		target.writeEndElement();
	}

	/**
	 * Reads the <code>DATATYPE-DEFINITION-<i>TYPE-CLASS</i></code> element.
	 *
	 * @param typeClass represents the datatype class; like <code>STRING</code>,
	 *                  <code>INTEGER</code>, <code>ENUMERATION</code>, etc...
	 * @return the read <code>TrackerLayoutLabelDto</code> instance, or null for an
	 *         unsupported type class
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected TrackerLayoutLabelDto readDataType(String typeClass) throws XMLStreamException {
		String tagName = "DATATYPE-DEFINITION-" + typeClass;

		source.require(XMLStreamConstants.START_ELEMENT, null, tagName);

		TrackerLayoutLabelDto type = setAttributes(new TrackerLayoutLabelDto());

		if ("STRING".equals(typeClass)) {
			type.setInputType(0);
			type.setMaxValue(source.getAttributeValue(null, "MAX-LENGTH"));
		} else if ("BOOLEAN".equals(typeClass)) {
			type.setInputType(4);
		} else if ("DATE".equals(typeClass)) {
			type.setInputType(3);
		} else if ("INTEGER".equals(typeClass)) {
			type.setInputType(1);
			type.setMinValue(source.getAttributeValue(null, "MIN"));
			type.setMaxValue(source.getAttributeValue(null, "MAX"));
		} else if ("REAL".equals(typeClass)) {
			type.setInputType(2);
			String minimum = StringUtils.trimToNull(source.getAttributeValue(null, "MIN"));
			String maximum = StringUtils.trimToNull(source.getAttributeValue(null, "MAX"));
			// "-INF" and "INF" are stored as no bound
			type.setMinValue(StringUtils.equalsIgnoreCase(minimum, "-INF") ? null : minimum);
			type.setMaxValue(StringUtils.equalsIgnoreCase(maximum, "INF") ? null : maximum);
			type.setString("accuracy", source.getAttributeValue(null, "ACCURACY"));
		} else if ("XHTML".equals(typeClass)) {
			type.setInputType(10);
		} else if ("ENUMERATION".equals(typeClass)) {
			type.setInputType(6);
			// Choice options are in this element
			while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
				String subTag = source.getLocalName();
				if ("SPECIFIED-VALUES".equals(subTag)) {
					Map<String, TrackerChoiceOptionDto> options = readChoiceOptions();
					if (options != null && options.size() > 0) {
						// The options attribute is set only when at least one option was read.
						type.setAttribute("options", options);
					}
				} else {
					skipElement();
				}
			}
		} else {
			// An unsupported type class yields null, and the caller then ignores it.
			type = null; // Unsupported ReqIF data type
			skipElement();
		}

		// Move to the end tag of this definition
		while (!source.isEndElement()) {
			source.nextTag();
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, tagName);

		if (type != null) {
			// The bounds and the accuracy are copied into the ReqIF data of the type so they can
			// be written back on export.
			Map<String, Object> reqIf = ImportConfiguration.getReqIFData(type);
			if (type.getMinValue() != null) {
				reqIf.put("min", type.getMinValue());
			}
			if (type.getMaxValue() != null) {
				reqIf.put("max", type.getMaxValue());
			}
			String accuracy = type.getString("accuracy");
			if (accuracy != null) {
				reqIf.put("accuracy", accuracy);
			}
		}

		return type;
	}

	/**
	 * Writes the <code>DATATYPE-DEFINITION-<i>TYPE-CLASS</i></code> element.
	 *
	 * @param type represents the data type export configuration
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeAttribute(String, String)}
	 */
	protected void writeDataType(DataTypeExportConfiguration type) throws XMLStreamException {
		String typeClass = type.getReqIFTypeClass();

		target.writeStartElement("DATATYPE-DEFINITION-" + typeClass);
		writeReqIFData(type);

		if ("STRING".equals(typeClass)) {
			String maxLength = type.getMaxValue();
			// A missing or non-digit maximum length is written as Short.MAX_VALUE, 32767.
			target.writeAttribute("MAX-LENGTH", StringUtils.isNumeric(maxLength) ? maxLength : String.valueOf(Short.MAX_VALUE));
		} else if ("INTEGER".equals(typeClass)) {
			String minimum = type.getMinValue();
			String maximum = type.getMaxValue();
			// StringUtils.isNumeric accepts only digit strings, and anything else gets the Integer
			// limits as bounds.
			target.writeAttribute("MIN", StringUtils.isNumeric(minimum) ? minimum : String.valueOf(Integer.MIN_VALUE));
			target.writeAttribute("MAX", StringUtils.isNumeric(maximum) ? maximum : String.valueOf(Integer.MAX_VALUE));
		} else if ("REAL".equals(typeClass)) {
			String minimum = type.getMinValue();
			String maximum = type.getMaxValue();
			String accuracy = type.getAccuracy();
			// A blank bound is replaced by the corresponding Double constant.
			target.writeAttribute("MIN", StringUtils.isNotBlank(minimum) ? minimum : String.valueOf(Double.MIN_VALUE));
			target.writeAttribute("MAX", StringUtils.isNotBlank(maximum) ? maximum : String.valueOf(Double.MAX_VALUE));
			// A missing or non-digit accuracy is written as 3.
			target.writeAttribute("ACCURACY", StringUtils.isNumeric(accuracy) ? accuracy : String.valueOf(3));
		} else if ("ENUMERATION".equals(typeClass)) {
			writeChoiceOptions(type.getEnumValues());
		}

		target.writeEndElement();
	}

	/**
	 * Reads the <code>SPECIFIED-VALUES</code> element for the enumeration and the
	 * <code>CHOICE</code> input type.
	 *
	 * @return a <code>Map</code> of <code>TrackerChoiceOptionDto</code> values
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected Map<String, TrackerChoiceOptionDto> readChoiceOptions() throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPECIFIED-VALUES");

		int maxId = 0;
		Map<String, TrackerChoiceOptionDto> options = new LinkedHashMap<>();
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("ENUM-VALUE".equals(tagName)) {
				TrackerChoiceOptionDto option = readChoiceOption();
				if (option != null) {
					// Number the option starting from 1 (offset)
					option.setOffset(options.size() + 1);
					if (option.getId() != null) {
						maxId = Math.max(maxId, option.getId().intValue());
					}
					options.put(ImportConfiguration.getReqIFId(option), option);
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPECIFIED-VALUES");

		// Assign new IDs to the options without a KEY
		for (TrackerChoiceOptionDto option: options.values()) {
			if (option.getId() == null) {
				// Options without an EMBEDDED-VALUE KEY are numbered after the highest KEY seen,
				// in reading order. For example, keys 5 and 2 plus two keyless options give the
				// keyless ones ids 6 and 7. This must run after the loop, because a later option
				// may carry a higher KEY.
				option.setId(++maxId);
			}
		}

		return options;
	}

	/**
	 * Writes the <code>SPECIFIED-VALUES</code> element for the enumeration and the
	 * <code>CHOICE</code> input type.
	 *
	 * @param options represents the <code>Collection</code> of choice options
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamWriter#writeStartElement(String)}
	 */
	protected void writeChoiceOptions(Collection<? extends TrackerChoiceOptionDto> options) throws XMLStreamException {
		if (options != null && options.size() > 0) {
			target.writeStartElement("SPECIFIED-VALUES");
			for (TrackerChoiceOptionDto option: options) {
				writeChoiceOption(option);
			}
			target.writeEndElement();
		}
	}

	/**
	 * Reads the <code>ENUM-VALUE</code> element.
	 *
	 * @return the read <code>TrackerChoiceOptionDto</code> instance
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected TrackerChoiceOptionDto readChoiceOption() throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "ENUM-VALUE");

		TrackerChoiceOptionDto option = setAttributes(new TrackerChoiceOptionDto());

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("PROPERTIES".equals(tagName)) {
				while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					tagName = source.getLocalName();
					if ("EMBEDDED-VALUE".equals(tagName)) {
						String optionKey = source.getAttributeValue(null, "KEY");
						try {
							// A KEY that is missing or not an integer aborts the import with the
							// reader location.
							option.setId(Integer.valueOf(optionKey));
						} catch (Throwable ex) {
							throw new XMLStreamException("EMBEDDED-VALUE KEY=\"" + optionKey + "\" is not an Integer", source.getLocation(), ex);
						}
						option.setStyle(StringUtils.trimToNull(source.getAttributeValue(null, "OTHER-CONTENT")));
						Map<String, Object> origin = ImportConfiguration.getReqIFData(option);
						origin.put("value", option.getId());
						if (option.getStyle() != null) {
							origin.put("color", option.getStyle());  // CSS
						}
						// EMBEDDED-VALUE must be empty; a child element here fails the require.
						source.nextTag(); // Move to the EMBEDDED-VALUE end tag
						source.require(XMLStreamConstants.END_ELEMENT, null, "EMBEDDED-VALUE");
					} else {
						skipElement();
					}
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "PROPERTIES");
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "ENUM-VALUE");

		return option;
	}

	/**
	 * Writes the <code>ENUM-VALUE</code> element.
	 *
	 * @param option represents the choice option to be written
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeAttribute(String, String)}
	 */
	protected void writeChoiceOption(TrackerChoiceOptionDto option) throws XMLStreamException {
		// Options without an id are not written, so every written ENUM-VALUE carries a KEY that
		// readChoiceOption can read back as its id.
		if (option != null && option.getId() != null) {
			Date lastChange = DataTypeExportConfiguration.getReqIFTimeStamp(option);

			target.writeStartElement("ENUM-VALUE");
			target.writeAttribute("IDENTIFIER", DataTypeExportConfiguration.getReqIFId(option));
			// Without an option time stamp, the header CREATION-TIME is used, so header must be
			// set before an export.
			target.writeAttribute("LAST-CHANGE", (lastChange != null) ? ISO_DATE_TIME.print(lastChange.getTime()) : header.get("CREATION-TIME"));
			if (option.getName() != null) {
				target.writeAttribute("LONG-NAME", option.getName());
			}
			if (option.getDescription() != null) {
				target.writeAttribute("DESC", option.getDescription());
			}
			target.writeStartElement("PROPERTIES");
			target.writeEmptyElement("EMBEDDED-VALUE");
			target.writeAttribute("KEY", String.valueOf(option.getId()));
			// OTHER-CONTENT is always written, as an empty string when there is no style. On
			// import an empty value is trimmed back to null.
			target.writeAttribute("OTHER-CONTENT", StringUtils.defaultString(option.getStyle()));
			target.writeEndElement();

			target.writeEndElement();
		}
	}

	/**
	 * Reads the <code>SPEC<i>*</i>-TYPE</code> elements.
	 *
	 * @param dataTypes represents the actual data types
	 * @param specTypes represents the actual spec types of this xml stream
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected void readSpecTypes(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-TYPES");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "SPEC") && StringUtils.endsWith(tagName, "-TYPE")) {
				// A negative end index drops the last five characters, "-TYPE". For example,
				// "SPEC-OBJECT-TYPE" yields "SPEC-OBJECT".
				String typeClass = StringUtils.substring(tagName, 0, -5); // Remove -TYPE suffix
				TrackerLayoutDto type = readSpecType(typeClass, dataTypes);
				if (type != null && type.getTracker() != null) {
					String reqIfId = ImportConfiguration.getReqIFId(type.getTracker());
					Map<String, TrackerLayoutDto> group = specTypes.get(typeClass);
					if (group == null) {
						specTypes.put(typeClass, group = new LinkedHashMap<>());
					}
					TrackerLayoutDto existing = group.put(reqIfId, type);
					if (existing != null) {
						logger.warn("Duplicate " + typeClass + " with id: " + reqIfId);
						group.put(reqIfId, existing); // Keep the first, remove the second instance
					}
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-TYPES");
	}

	/**
	 * Writes the <code>SPEC<i>*</i>-TYPE</code> elements.
	 *
	 * @param dataModel represents the actual data export model
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeAttribute(String, String)}
	 */
	protected void writeSpecTypes(SpecTypeExportModel dataModel) throws XMLStreamException {
		target.writeStartElement("SPEC-TYPES");
		writeSpecTypes("SPEC-OBJECT"      , dataModel.getObjectTypes());
		writeSpecTypes("SPEC-RELATION"    , dataModel.getRelationTypes());
		writeSpecTypes("SPECIFICATION"    , dataModel.getSpecificationTypes());
		target.writeEndElement();
	}

	/**
	 * Writes the <code>SPEC<i>*</i>-TYPE</code> elements.
	 *
	 * @param typeClass represents the spec type class like SPEC-OBJECT, SPEC-RELATION, etc...
	 * @param specTypes represents the actual spec types of this xml stream
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeAttribute(String, String)}
	 */
	protected void writeSpecTypes(String typeClass, Collection<SpecTypeExportConfiguration> specTypes) throws XMLStreamException {
		if (specTypes != null && specTypes.size() > 0) {
			// Only the spec types with a ReqIF id are written
			for (SpecTypeExportConfiguration specType: specTypes) {
				// Spec types without a ReqIF id are left out of the export.
				if (specType.getReqIFId() != null) {
					writeSpecType(typeClass, specType);
				}
			}
		}
	}

	/**
	 * Reads the <code>SPEC<i>*</i>-TYPE</code> element.
	 *
	 * @param typeClass represents the spec type class like SPEC-OBJECT, SPEC-RELATION, etc...
	 * @param dataTypes represents the actual data types
	 * @return the read <code>TrackerLayoutDto</code> instance
	 * @throws XMLStreamException re-thrown exception from
	 *             {@link XMLStreamReader#nextTag()}
	 */
	protected TrackerLayoutDto readSpecType(String typeClass, Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		String typeTag = typeClass + "-TYPE";

		source.require(XMLStreamConstants.START_ELEMENT, null, typeTag);

		TrackerDto tracker = setAttributes(new TrackerDto());

		Map<String, TrackerLayoutLabelDto> fields = Collections.emptyMap();
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("SPEC-ATTRIBUTES".equals(tagName)) {
				fields = readSpecAttributes(tracker, dataTypes);
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, typeTag);

		// Without SPEC-ATTRIBUTES the fields map is empty, never null. The layout gets its own
		// list copied from its values.
		tracker.setAttribute("attributes", fields); // ReqIF Fields (TrackerLayoutLabelDto instances)

		return new TrackerLayoutDto(tracker, new ArrayList(fields.values()));
	}

	/**
	 * Writes the <code>SPEC<i>*</i>-TYPE</code> element.
	 *
	 * @param typeClass represents the spec type class like SPEC-OBJECT, SPEC-RELATION, etc...
	 * @param specType represents the actual spec type export configuration
	 * @throws XMLStreamException re-thrown exception from {@link XMLStreamWriter#writeAttribute(String, String)}
	 */
	protected void writeSpecType(String typeClass, SpecTypeExportConfiguration specType) throws XMLStreamException {
		String typeTag = typeClass + "-TYPE";

		target.writeStartElement(typeTag);

		writeReqIFData(specType);

		writeSpecAttributes(specType.getFields());

		target.writeEndElement();
	}
}
