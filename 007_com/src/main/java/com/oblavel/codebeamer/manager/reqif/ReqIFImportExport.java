package com.oblavel.codebeamer.manager.reqif;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.EmbeddedFileExtractor;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.text.html.LinesEscaper;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.utils.XMLStreamReaderUtil;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.HtmlCleaner;
import info.bliki.htmlcleaner.TagNode;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * ReqIF import/export: shared constants, the nested data holders for specifications and
 * their objects, the ZIP wrapper for ReqIF packages, and the constructors and
 * basic accessors that set up the reader or writer side.
 *
 * ReqIF utility class implementing functions that are common between import and export.
 */
public class ReqIFImportExport extends ImporterSupport {

	/** <code>logger</code> object of this class. */
	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	public static final Cleaner htmlCleaner = new Cleaner(Whitelist.none());
	public static final CharSequenceTranslator htmlEscaper = new LookupTranslator(EntityArrays.BASIC_ESCAPE);
	public static final Predicate<Object> blockquote = new TagPredicate("blockquote");
	public static final Predicate<Object> div = new TagPredicate("div");
	public static final Predicate<Object> ul = new TagPredicate("ul");
	public static final Predicate<Object> ol = new TagPredicate("ol");
	public static final Predicate<Object> li = new TagPredicate("li");

	/** Full date-time parser with milliseconds and zone: "YYYY-MM-DDThh:mm:ss.SSSZ" */
	public static final DateTimeFormatter MAX_DATE_TIME = ISODateTimeFormat.dateTime();
	/** Date-time parser without milliseconds: "YYYY-MM-DDThh:mm:ssZ" */
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();
	/** Date-hour-minute-second parser: "YYYY-MM-DDThh:mm:ss" */
	public static final DateTimeFormatter MIN_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecond();
	/** Date-hour-minute-second-millisecond parser: "YYYY-MM-DDThh:mm:ss.SSS" */
	public static final DateTimeFormatter MED_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecondMillis();

	/** Tags that are removed when they only wrap the whole XHTML content. */
	public static final Set<String> XHTML_WRAPPERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"p",
			"div", "span"})));
	/** tags that will be ignored during ReqIF -> cB XHTML conversion. */
	public static final Set<String> XHTML_IGNORE_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"script",
			"style"})));
	/** attributes that will be ignored during cB -> ReqIF XHTML conversion. */
	public static final Set<String> XHTML_IGNORE_ATTR = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"class"})));
	/** Only these attributes will be preserved for image tags. */
	public static final Set<String> IMG_ATTRS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"alt",
			"style", "width", "height"})));

	/** A {@link Pattern} to detect enclosing whitespace sequences. */
	public static final Pattern ENCLOSING_WHITESPACE = Pattern.compile("^\\s+|\\s+$");
	/**
	 * The negative lookbehind skips brackets already escaped with '~'.
	 */
	public static final Pattern WIKI_LINK_OPEN = Pattern.compile("(?<!~)\\[");
	public static final Pattern WIKI_LINK_CLOSE = Pattern.compile("(?<!~)]");

	public static final String CODEBEAMER = "Oblavel CodeBeamer";
	public static final String IBM_DOORS = "IBM Rational DOORS";
	public static final String IBM_DOORS_NG = "IBM Rational Requirements";
	public static final String XML_PREFIX = "xml";
	public static final String XML_SCHEMA = "http://www.w3.org/XML/1998/namespace";
	public static final String XSI_PREFIX = "xsi";
	public static final String XSI_SCHEMA = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XHTML_PREFIX = "xhtml";
	public static final String XHTML_SCHEMA = "http://www.w3.org/1999/xhtml";
	public static final String REQIF_PREFIX = "reqif";
	public static final String REQIF_SCHEMA = "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd";
	/** The supported ReqIF version. */
	public static final ReleaseId REQIF_VERSION = new ReleaseId("1.1");
	public static final String REQIF_XHTML = "reqif-xhtml";
	public static final String REQIF_COMMON = "reqif-common";
	public static final String COMMON_SCHEMA = "http://www.prostep.org/reqif";
	public static final String REQIF_TOOL_ID = "REQ-IF-TOOL-ID";
	public static final String REQIF_REPO_ID = "REPOSITORY-ID";
	public static final String REQIF_CONV_ID = "CONVERSATION-ID";
	public static final String CREATION_TIME = "CREATION-TIME";
	public static final String REQIF_IMPORT = "ReqIF Import";
	public static final String REQIF_ORIGIN = "Origin.json";
	public static final String IGNORE_DESC = "IGNORE-DESC";
	public static final String RE_EXPORT = "reExport";
	public static final String REQIF_NODE = "node";
	public static final int REQIF_FLD_IDX = 3001;
	public static final int REQIF_COL_IDX = 98;
	public static final int NODE_NAME_IDX = 3002;
	public static final int NODE_DESC_IDX = 3003;
	public static final int NODE_EDIT_IDX = 3004;
	public static final int NODE_ITBL_IDX = 3005;
	public static final String LABEL = "label";
	public static final String MAPPING = "mapping";
	public static final String TARGET = "target";
	public static final String TARGET_TYPE = "targetType";
	public static final String ATTRIBUTES = "attributes";
	public static final String OPTIONS = "options";
	public static final String SUB_OBJECTS = "subObjects";
	public static final String ATTACHMENTS = "attachments";
	public static final String CB_BASE_URL = "codeBeamerBaseUrl";
	public static final String ASSOC_LOOKUP = "assocLookupMap";
	public static final String ASSOC_ALTKEY = "assocAltKeyMap";
	public static final String SPEC_TREE_NODES = "specHierarchyNodes";

	/** The input XML stream to read the REQ-IF data from. */
	private XMLStreamReader source;
	/** The ReqIF XML writer of the actual export. */
	private XMLStreamWriter target;

	/** The REQ-IF file header. */
	private Map<String, String> header;

	/**
	 * {@link ReqIFJsonSupport} to parse JSON settings and access ReqIF identifiers.
	 */
	private ReqIFJsonSupport jsonSupport;

	private HtmlToWikiConverter wikiBuilder;

	/** The REQZ file content. */
	private ReqIFZip reqifz;

	/** The tool specific configuration. */
	private Properties configuration;

	/** If re-generating objects then the reference to the tracker the objects were imported from. */
	private ReqIFImportTarget reImport;

	/** The export configuration. */
	private ProjectExportConfiguration exportConfig;

	private boolean response;

	public ReqIFImportExport(XMLStreamReader source, ReqIFImportTarget target, ReqIFJsonSupport jsonSupport) throws XMLStreamException {
		this.source = source;
		this.reImport = target;
		this.jsonSupport = jsonSupport;
		this.wikiBuilder = new HtmlToWikiConverter();
		// The header must be read before the configuration, because the configuration is chosen by
		// the source and ReqIF tool ids found in the header.
		this.header = readTheReqIFHeader();
		this.configuration = getConfiguration(getSourceToolId(), getReqIFToolId());
		// mark ignoring descriptions
		put(IGNORE_DESC, getCSVSet("", "", ".ignoreDescription"));
	}

	/**
	 * Writer side: this constructor opens REQ-IF, writes THE-HEADER, and leaves CORE-CONTENT and
	 * REQ-IF-CONTENT open; close must be called to end these three elements and the document.
	 */
	public ReqIFImportExport(XMLStreamWriter target, ProjectExportConfiguration exportConfig, ReqIFJsonSupport jsonSupport) throws XMLStreamException {
		this.target = target;
		this.exportConfig = exportConfig;
		this.configuration = exportConfig.getConfiguration();
		this.jsonSupport = jsonSupport;
		put(CB_BASE_URL, Config.getCodeBeamerBaseUrl(false));

		this.header = new LinkedHashMap<>();
		this.header.put("IDENTIFIER", exportConfig.getString("IDENTIFIER"));
		this.header.put("COMMENT", StringUtils.defaultString(exportConfig.getDescription()));
		this.header.put(CREATION_TIME, ISO_DATE_TIME.print(System.currentTimeMillis()));
		this.header.put(REQIF_REPO_ID, exportConfig.getString(REQIF_REPO_ID));
		this.header.put(REQIF_CONV_ID, exportConfig.getString(REQIF_CONV_ID));
		this.header.put(REQIF_TOOL_ID, CODEBEAMER);
		// The header declares version "1.0" even though REQIF_VERSION holds "1.1".
		this.header.put("REQ-IF-VERSION", "1.0");
		this.header.put("SOURCE-TOOL-ID", CODEBEAMER);
		this.header.put("TITLE", StringUtils.defaultString(exportConfig.getName()));

		target.writeStartDocument("utf-8", "1.0");
		target.writeStartElement("REQ-IF");
		target.writeDefaultNamespace(REQIF_SCHEMA);
		target.writeNamespace(XML_PREFIX, XML_SCHEMA);
		target.writeNamespace(XSI_PREFIX, XSI_SCHEMA);
		target.writeNamespace(XHTML_PREFIX, XHTML_SCHEMA);
		target.writeNamespace(REQIF_PREFIX, REQIF_SCHEMA);
		target.writeNamespace(REQIF_XHTML, XHTML_SCHEMA);
		target.writeNamespace(REQIF_COMMON, COMMON_SCHEMA);
		// Binding the reqif-xhtml prefix lets later XHTML content be written with that prefix
		// instead of redeclaring the namespace.
		target.setPrefix(REQIF_XHTML, XHTML_SCHEMA);
		target.writeAttribute(XSI_PREFIX, XSI_SCHEMA, "schemaLocation", REQIF_SCHEMA + " " + REQIF_SCHEMA);
		target.writeAttribute(XML_PREFIX, XML_SCHEMA, "lang", "en");

		target.writeStartElement("THE-HEADER");
		writeHeader();
		target.writeEndElement();

		target.writeStartElement("CORE-CONTENT");
		target.writeStartElement("REQ-IF-CONTENT");
	}

	/**
	 * Closes the three elements opened by the writer constructor, innermost first; on the reader
	 * side only the ZIP and state are released.
	 */
	public void close() throws Exception {
		clear();

		if (target != null) {
			target.writeEndElement();	// REQ-IF-CONTENT
			target.writeEndElement();	// CORE-CONTENT
			target.writeEndElement();	// REQ-IF
			target.writeEndDocument();
			target.flush();
		} else if (source != null) {
		}
		if (header != null) {
			header = null;
		}
		if (reqifz != null) {
			reqifz.close();
			reqifz = null;
		}

		reImport = null;
		jsonSupport = null;
		exportConfig = null;
		response = false;
	}

	/**
	 * This constructor reads no header and leaves the configuration unset; a single definition
	 * taken from the ZIP has to be read separately.
	 */
	public ReqIFImportExport(ReqIFZip reqifz, ReqIFImportTarget target, ReqIFJsonSupport jsonSupport) throws XMLStreamException {
		this.reqifz = reqifz;
		this.reImport = target;
		this.jsonSupport = jsonSupport;
		this.wikiBuilder = new HtmlToWikiConverter();
	}

	public ServletContext getServletContext() {
		HttpServletRequest request = getRequest();
		return request != null ? request.getServletContext() : null;
	}

	public String getMimeType(String fileName) {
		ServletContext ctxt = getServletContext();
		return ctxt != null ? ctxt.getMimeType(fileName) : null;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public String getReqIFToolId() {
		String toolId = header != null ? header.get(REQIF_TOOL_ID) : null;
		// Every tool id starting with the DOORS Next prefix is collapsed to that prefix, so
		// configuration lookups do not depend on the suffix that follows it.
		return StringUtils.startsWith(toolId, IBM_DOORS_NG) ? IBM_DOORS_NG : toolId;
	}

	public static class TagPredicate implements Predicate<Object> {

		private String tag;

		public TagPredicate(String tag) {
			this.tag = tag;
		}

		public TagPredicate(TagNode tag) {
			this.tag = tag.getName();
		}

		@Override
		public boolean apply(Object object) {
			// Only TagNode objects can match, and tag names are compared without regard to case.
			return object instanceof TagNode && tag.equalsIgnoreCase(((TagNode) object).getName());
		}
	}

	public static class ReqIFZip implements Closeable {

		private ZipFile zip;
		private Map<String, ZipEntry> files;
		private Map<String, ZipEntry> reqifs;
		private Map<String, BinaryStreamDto> unwrapped;

		public ReqIFZip(File file) throws IOException {
			this.zip = new ZipFile(file);
			this.files = new HashMap<>(zip.size());
			this.reqifs = new LinkedHashMap<>();

			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Backslashes are turned into slashes so entries written with Windows separators
				// match the lookups, which pass their names through fixPath as well.
				String name = fixPath(entry.getName());
				files.put(name, entry);
				// The LinkedHashMap keeps the ReqIF definitions in archive order; only names
				// ending exactly in lowercase ".reqif" count as definitions.
				if (StringUtils.endsWith(name, ".reqif")) {
					reqifs.put(name, entry);
				}
			}
		}

		public Set<String> getReqIFs() {
			// The set is read-only; an empty or closed bundle yields an empty set instead of null.
			return reqifs != null && reqifs.size() > 0 ? Collections.unmodifiableSet(reqifs.keySet()) : Collections.<String>emptySet();
		}

		/**
		 * Returns an InputStream of a ReqIF definition of a ReqIF Bundle.
		 *
		 * @param name the relative filename of the ReqIF
		 * @return InputStream null if the requested ReqIF definition does not exist.
		 * @throws IOException
		 */
		public InputStream getReqIF(String name) throws IOException {
			InputStream reqif = null;
			if ((name = fixPath(name)) != null && reqifs != null) {
				ZipEntry entry = reqifs.get(name);
				if (entry != null) {
					reqif = zip.getInputStream(entry);
				}
			}
			return reqif;
		}

		public boolean hasFile(String name) {
			// A name matches if it is either a cached unwrapped file or an archive entry.
			return  (name = fixPath(name)) != null &&
					(unwrapped != null && unwrapped.containsKey(name) || files != null && files.containsKey(name));
		}

		public BinaryStreamDto getFile(String name) throws IOException {
			BinaryStreamDto result = null;
			if ((name = fixPath(name)) != null) {
				if (unwrapped != null) {
					// A cached unwrapped OLE content is removed on first fetch, so a second
					// getFile for the same name falls back to the raw ZIP entry.
					result = unwrapped.remove(name);
				}
				if (result == null && files != null) {
					ZipEntry entry = files.get(name);
					if (entry != null) {
						// The entry is copied to a temporary file so the returned DTO does not
						// depend on the ZIP staying open after close.
						File file = File.createTempFile("reqIF-", "");
						Common.copyStream(zip.getInputStream(entry), new FileOutputStream(file));
						result = BinaryStreamDtoHelper.createFromFile(file, true, null);
						result.setFileName(name);
					}
				}
			}
			return result;
		}

		public BinaryStreamDto unwrapOLE(String name, String mimeType) {
			BinaryStreamDto result = null;
			if ((name = fixPath(name)) != null && files != null) {
				ZipEntry entry = files.get(name);
				if (entry != null) {
					try {
						 List<BinaryStreamDto> contents = EmbeddedFileExtractor.extract(zip.getInputStream(entry), mimeType);
						 if (contents != null && contents.size() > 0) {
							 for (BinaryStreamDto content : contents) {
								 if (!StringUtils.startsWith(content.getFileName(), "thumbnail_")) {
									 if (StringUtils.startsWith(content.getFileName(), "file_")) {
										 // An extracted name starting with "file_" is renamed
										 // after the archive entry: the entry name loses its last
										 // three characters and gets the extension from the
										 // extracted name, so "object_1.ole" with "file_x.png"
										 // becomes "object_1.png". The entry name must end in a
										 // three-character extension for this to line up.
										 content.setFileName(StringUtils.substring(name, 0, -3) + StringUtils.substringAfter(content.getFileName(), "."));
									 }
									 // Only the first non-thumbnail content is kept and cached in
									 // unwrapped under its file name so a later getFile can return
									 // it; every other extracted stream is closed at once so it
									 // does not leak.
									 if (result == null) {
										 result = content;
										if (unwrapped == null) {
											unwrapped = new HashMap<>();
										}
										unwrapped.put(result.getFileName(), result);
									 } else {
										 IOUtils.closeQuietly(content.getInputStream());
									 }
								 } else {
									 IOUtils.closeQuietly(content.getInputStream());
								 }
							 }
						 }
					} catch (Exception ex) {
						logger.warn("Could not determine contents of DOORS OLE attachment: " + name, ex);
					}
				}
			}
			return result;
		}

		public static String fixPath(String path) {
			return path != null ? path.replace('\\', '/') : path;
		}

		/**
		 * Clears the caches before closing the ZipFile; after close every lookup returns null or
		 * false because the maps are null.
		 */
		@Override
		public void close() throws IOException {
			if (unwrapped != null) {
				unwrapped.clear();
				unwrapped = null;
			}
			if (reqifs != null) {
				reqifs.clear();
				reqifs = null;
			}
			if (files != null) {
				files.clear();
				files = null;
			}
			if (zip != null) {
				zip.close();
				zip = null;
			}
		}
	}

	/**
	 * Structure holding an attribute value without attaching it to an item.
	 */
	public static class AttrValue {

		/** Id of the attribute. */
		String attrTypeId;
		/** Value of the attribute read. */
		Object value;
		/** Linked objects found in the value. */
		Map<String, ArtifactDto> objects;

		/** Make a holder. */
		public AttrValue(String attrTypeId, Object value, Map<String, ArtifactDto> objects) {
			this.attrTypeId = attrTypeId;
			this.value = value;
			this.objects = objects;
		}
	}

	public static class SpecElement<T extends DescribeableDto> extends ImportConfiguration<T> {

		private TrackerDto type;
		private Map<String, AttrValue> attrs;

		public SpecElement() {	// NOSONAR
		}

		public SpecElement(TrackerDto type, Map<String, AttrValue> attrs) {
			this.type = type;
			this.attrs = attrs;
		}

		public Map<String, Object> getReqIFData() {
			return getReqIFData(this);
		}

		public void setReqIFId(String reqIFId) {
			// Blank ids are ignored, so an id that is already set is never overwritten with a
			// blank one.
			if (StringUtils.isNotBlank(reqIFId)) {
				getReqIFData(this).put("id", reqIFId);
			}
		}

		public TrackerDto getType() {
			return type;
		}

		public void setType(TrackerDto type) {
			this.type = type;
		}

		public Map<String, AttrValue> getAttrValues() {
			return attrs;
		}

		public void setAttrValues(Map<String, AttrValue> attrs) {
			this.attrs = attrs;
		}

		public AttrValue getAttrValue(String id) {
			return attrs != null && id != null ? attrs.get(id) : null;
		}
	}

	/**
	 * <code>SpecObject</code> XML element.
	 */
	public static class SpecObject extends SpecElement<TrackerItemDto> {

		/** <code>SpecObject</code> constructor. */
		public SpecObject() {	// NOSONAR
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
			return id != null && objects != null ? objects.get(id) : null;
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
			return id != null && objects != null ? objects.remove(id) : null;
		}

		/**
		 * Gets the <code>TrackerItemDto</code> target of the specified
		 * <code>SpecObject</code>
		 *
		 * @param object represents the {@link SpecObject} instance
		 * @return {@link TrackerItemDto} target of the specified {@link SpecObject}
		 */
		public static TrackerItemDto getItem(SpecObject object) {
			return object != null ? object.getTarget() : null;
		}
	}

	/**
	 * Extended {@link SpecObject} with support for external links
	 *
	 */
	public static class SpecObjectExtension extends SpecObject {

		private List<AssociationDto<?, ?>> extLinks;

		public SpecObjectExtension(TrackerItemDto item) {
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
				// The list is also replaced when it is empty, which is harmless because nothing is
				// held; links without a URL are dropped.
				if (extLinks == null || extLinks.isEmpty()) {
					extLinks = new ArrayList<>();
				}
				extLinks.add(extLink);
			}
		}
	}

	public static class SpecRelation extends SpecElement<ArtifactDto> {

		public SpecRelation() {	// NOSONAR
		}

		public SpecRelation(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		public String getSourceObjectId() {
			return getString("SOURCE");
		}

		public SpecObject getSourceObject(Map<String, SpecObject> objects) {
			return SpecObject.getObject(getSourceObjectId(), objects);
		}

		public TrackerItemDto getSourceItem(Map<String, SpecObject> objects) {
			return SpecObject.getItem(getSourceObject(objects));
		}

		public String getTargetObjectId() {
			return getString("TARGET");
		}

		public String getTargetURI() {
			return getString("URI");
		}

		public String getDirection() {
			return getString("DIRECTION");
		}

		public boolean isReverse() {
			// Direction is compared without regard to case; any value other than "INWARDS",
			// including a missing one, counts as forward.
			return StringUtils.equalsIgnoreCase(getDirection(), "INWARDS");
		}

		public SpecObject getTargetObject(Map<String, SpecObject> objects) {
			return SpecObject.getObject(getTargetObjectId(), objects);
		}

		public TrackerItemDto getTargetItem(Map<String, SpecObject> objects) {
			return SpecObject.getItem(getTargetObject(objects));
		}
	}

	public static class SpecHierarchy extends ImportConfiguration<SpecObject> {

		public static final String INTERNAL_TABLE = "IS-TABLE-INTERNAL";

		private List<SpecHierarchy> children;

		public String getObjectId() {
			return getString("OBJECT");
		}

		public boolean isInternalTable() {
			// Only a Boolean TRUE attribute counts; a string such as "true" does not.
			return Boolean.TRUE.equals(getAttribute(INTERNAL_TABLE));
		}

		public SpecObject getObject(Map<String, SpecObject> objects) {
			return SpecObject.getObject(getObjectId(), objects);
		}

		public SpecObject removeObject(Map<String, SpecObject> objects) {
			return SpecObject.removeObject(getObjectId(), objects);
		}

		public TrackerItemDto getTrackerItem(Map<String, SpecObject> objects) {
			return SpecObject.getItem(getObject(objects));
		}

		public void addChild(SpecHierarchy child) {
			if (child != null) {
				// As with the other addChild methods, children keep the order in which they were
				// added.
				if (children == null || children.isEmpty()) {
					children = new ArrayList<>();
				}
				children.add(child);
			}
		}

		public List<SpecHierarchy> getChildren() {
			return children != null ? children : Collections.<SpecHierarchy>emptyList();
		}
	}

	/**
	 * <code>Specification</code> XML element.
	 */
	public static class Specification extends SpecElement<TrackerDto> {

		/** Children <code>SPEC-HIERARCHY</code> list. */
		private List<SpecHierarchy> children;

		/** Constructor. */
		public Specification() {	// NOSONAR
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
			if (child != null) {
				if (children == null || children.isEmpty()) {
					// The initial capacity of 100 only sizes the list; it is not a limit.
					children = new ArrayList<>(100);
				}
				children.add(child);
			}
		}

		/** Gets the children of this <code>SPECIFICATION</code>. */
		public List<SpecHierarchy> getChildren() {
			return children != null ? children : Collections.<SpecHierarchy>emptyList();
		}
	}

	/**
	 * Class to find all specification link references in the description and replace them with the identifier of the created tracker item.
	 *
	 */
	public static class SpecObjectLinkReplacer implements RegexpUtils.IReplacementLogic {

		/**
		 * Matches "[ISSUE:id]" or "|ISSUE:id]"; the id runs up to the first closing bracket.
		 */
		public static final Pattern PATTERN = Pattern.compile("[\\[\\|]ISSUE:([^\\]]+)\\]");

		/**
		 * {@link Map} of specification objects.
		 */
		private Map<String, SpecObject> specObjects;

		/**
		 * CTor.
		 *
		 * @param specObjects a {@link Map} of spec-objects and spec-links to replace the references to in descriptions.
		 */
		public SpecObjectLinkReplacer(Map<String, SpecObject> specObjects) {
			// A null map is turned into an empty one so getReplacement never needs a null check.
			this.specObjects = specObjects != null ? specObjects : Collections.<String, SpecObject>emptyMap();
		}

		@Override
		public String getReplacement(Matcher matcher) {
			String identifier = matcher.group(1);
			String replacement = null;
			SpecObject specObject = specObjects.get(identifier);
			if (specObject != null && specObject.getTarget() != null && specObject.getTarget().getId() != null) {
				// Only the identifier inside the matched text is replaced with the item id, so the
				// surrounding "[ISSUE:" or "|ISSUE:" and "]" stay as they were; a null result
				// leaves the match unchanged when the object has no persisted item.
				replacement = matcher.group().replace(identifier, specObject.getTarget().getId().toString());
			}
			return replacement;
		}
	}

	/**
	 * A mutable int counter that is not synchronized, so it should be used from one thread only.
	 */
	public static class Counter implements Serializable {

		private int count = 0;

		public void increase() {
			count++;
		}

		public int getCount() {
			return count;
		}

		@Override
		public String toString() {
			return String.valueOf(count);
		}
	}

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

	protected <T extends SpecTypeImportConfiguration<?>> T configure(final T specType, final String type) {
		specType.removeFields(getCSVSet(specType.getName(), type, ".skipAttribs"));
		final Collection<? extends  AttributeImportConfiguration> fields = specType.getFields();
		if (fields != null && fields.size() > 0) {
			final Set<String> ignoreAttribsStartingWith = getCSVSet(specType.getName(), type, ".ignoreAttribsStartingWith");
			final Set<String> tableAttributes = getCSVSet(specType.getName(), type, ".tableAttribs");
			for (final AttributeImportConfiguration field : fields) {
				String name = field.getName();
				final int count = getCount(field);
				if (StringUtils.startsWith(name, "ReqIF.")) {
					name = StringUtils.substring(name, 6);
					// A "ReqIF."-prefixed attribute is looked up without its prefix, e.g.
					// "ReqIF.Text" by ".Text"; a numeric setting binds by field ID, a name binds
					// only if the attribute has values, otherwise the field is ignored with ID -1.
					if ((name = getSetting(specType.getName(), type, "." + name, name)) != null) {
						final TrackerLayoutLabelDto target = new TrackerLayoutLabelDto();
						if (StringUtils.isNumeric(name)) {
							target.setId(Integer.valueOf(name));
						} else {
							if (count > 0) {
								target.setName(name);
							} else {
								target.setId(-1);
							}
						}
						field.setTarget(target);
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1));
					}
				} else if (tableAttributes.contains(name)) {
					field.setAttribute("table", Boolean.TRUE);
					if ((name = getSetting(specType.getName(), type, "." + name, null)) != null) {
						bindField(specType, type, field, name);
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1));
					}
				} else if (ignoreAttribsStartingWith.size() > 0) {
					for (final String ign : ignoreAttribsStartingWith) {
						if (StringUtils.startsWith(name, ign)) {
							field.setTarget(new TrackerLayoutLabelDto(-1));
							break;
						}
					}
				}
				// Any attribute not decided above is bound only when a setting exists and it has
				// at least one value; all others are ignored by default.
				if (field.getTarget() == null) {
					if ((name = getSetting(specType.getName(), type, "." + name, name)) != null && count > 0) {
						bindField(specType, type, field, name); // we found binding in the config file
					} else {
						field.setTarget(new TrackerLayoutLabelDto(-1)); // ignore field by default
					}
				}
			}
			// Of each pair of attributes aimed at the same purpose only one stays bound; the other
			// is set to ID -1.
			chooseAttribute(specType.getField("ReqIF.Name"), specType.getField("ReqIF.ChapterName"));
			chooseAttribute(specType.getField("ReqIF.Text"), specType.getField("ReqIF.Description"));
		}
		return specType;
	}

	protected void bindField(final SpecTypeImportConfiguration<?> specType, final String type, final AttributeImportConfiguration field, final String name) {
		final TrackerLayoutLabelDto target = new TrackerLayoutLabelDto();
		if (StringUtils.isNumeric(name)) {
			target.setId(Integer.valueOf(name));
		} else {
			target.setName(name);
		}
		field.setTarget(target);
		if (! StringUtils.equals(name, field.getName())) { // option bindings are only looked up for a renamed attribute
			final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options = field.getOptions();
			if (options != null && options.size() > 0) {
				final String optBase = "." + name + ".";
				for (final ImportConfiguration<TrackerChoiceOptionDto> option : options) {
					String optName = StringUtils.capitalize(option.getName());
					if ((optName = getSetting(specType.getName(), type, optBase + optName, optName)) != null) {
						final TrackerChoiceOptionDto optTarget = new TrackerChoiceOptionDto();
						if (StringUtils.isNumeric(optName)) {
							optTarget.setId(Integer.valueOf(optName));
						} else {
							optTarget.setName(optName);
						}
						option.setTarget(optTarget);
					}
				}
			}
		}
	}

	protected void chooseAttribute(final AttributeImportConfiguration f1, final AttributeImportConfiguration f2) {
		// Both fields must be bound, meaning a target with a name or an ID of 0 or more, before
		// one of them is dropped.
		if (f1 != null && f1.getTarget() != null && (f1.getTarget().getId() == null || f1.getTarget().getId().intValue() >= 0)
		&& f2 != null && f2.getTarget() != null && (f2.getTarget().getId() == null || f2.getTarget().getId().intValue() >= 0)) {
			final Set<Object> s1 = (Set) f1.getAttribute("values");
			final Set<Object> s2 = (Set) f2.getAttribute("values");
			// Ties keep f1: it wins when its count and its number of distinct values are both at
			// least those of f2.
			if (getCount(f1) >= getCount(f2) && (s1 != null ? s1.size() : 0) >= (s2 != null ? s2.size() : 0)) {
				// keep f1 -> ignore f2
				f2.getTarget().setId(-1);
				f2.getTarget().setName(null);
			} else {
				// keep f2 -> ignore f1
				f1.getTarget().setId(-1);
				f1.getTarget().setName(null);
			}
		}
	}

	protected void setTargetTracker(final ImportConfiguration<TrackerDto> type, final String objType) {
		TrackerDto tracker = ReqIFJsonSupport.parseItemsTarget(null, getJSON(type.getName(), objType, ".target"));
		if (tracker != null) {
			final String name = StringUtils.defaultString(type.getString("label"), type.getName());
			// The tracker key is the first word before '-', ' ' or '_', upper-cased and cut to 10
			// letters, e.g. "System Requirements" gives "SYSTEM"; a separator at position 0 is
			// ignored, and then the whole name is used.
			int i1 = StringUtils.indexOf(name, '-');
			final int i2 = StringUtils.indexOf(name, ' ');
			int i3 = StringUtils.indexOf(name, '_');
			if (i1 > 0) {
				if (i2 > 0) {
					i1 = Math.min(i1, i2);
				}
				if (i3 > 0) {
					i1 = Math.min(i1, i3);
				}
			} else if (i2 > 0) {
				if (i3 > 0) {
					i1 = Math.min(i2, i3);
				} else {
					i1 = i2;
				}
			} else {
				i1 = i3;
			}
			String key = name;
			if (i1 > 0) {
				key = StringUtils.trim(StringUtils.substring(name, 0, i1)); // extract the first word
			}
			key = StringUtils.upperCase(StringUtils.substring(key, 0, 10)); // limit to 10 letters
			tracker.setName(name);
			tracker.setKeyName(key);
			tracker.setDescription(type.getDescription());
		} else {
			// With no target in the configuration the type is mapped to the ignore tracker with ID
			// -1.
			tracker = new TrackerDto(Integer.valueOf(-1), "-IGNORE-");
		}
		type.setTarget(tracker);
	}

	protected ItemsImportConfiguration configure(final ItemsImportConfiguration items) {
		// A type with no objects is always ignored and gets no table mapping.
		if (getCount(items) > 0) {
			setTargetTracker(items, "SPEC-OBJECT");
			items.setTable(ReqIFJsonSupport.parseItemsTable(items.getTarget(), getJSON(items.getName(), "SPEC-OBJECT", ".table")));
		} else {
			items.setTarget(new TrackerDto(Integer.valueOf(-1), "-IGNORE-"));
			items.setTable(null);
		}
		return configure(items, "SPEC-OBJECT");
	}

	protected SpecificationImportConfiguration configure(final SpecificationImportConfiguration spec) {
		setTargetTracker(spec, "SPECIFICATION");
		return spec;
	}

	protected ArtifactDto createReqIfFolder(final ProjectConfiguration project) {
		List<ArtifactConfiguration> artifacts = project.getArtifacts();
		if (artifacts == null || artifacts.isEmpty()) {
			project.setArtifacts(artifacts = new ArrayList<ArtifactConfiguration>(100));
		}
		// The import folder is created only once; a new folder is also attached to the re-import
		// target, which is created with "Origin.json" as its source if missing.
		ArtifactDto reqIFImport = getImportFolder();
		if (reqIFImport == null) {
			reqIFImport = new ArtifactDto();
			reqIFImport.setId(pseudoArtifactId());
			reqIFImport.setProject(project);
			reqIFImport.setTypeId(Integer.valueOf(2)); // Folder
			reqIFImport.setName("ReqIF Import");
			reqIFImport.setDescription("[{Include message='project.reqIF.folder.description'}]");
			reqIFImport.setDescriptionFormat("W");
			artifacts.add(new ArtifactConfiguration(reqIFImport, null));
			if (reImport == null) {
				reImport = new ReqIFImportTarget(project, null, "Origin.json", reqIFImport, new TreeMap<>());
			} else {
				reImport.setFolder(reqIFImport);
			}
		}
		return reqIFImport;
	}

	protected void saveReqIfConfig(final ProjectConfiguration project, final ProjectImportConfiguration imp, final ArtifactDto folder) throws XMLStreamException {
		try {
			final String repoID = ProjectImportConfiguration.getReqIFRepoID(header);
			final String convID = ProjectImportConfiguration.getReqIFConversationID(header);
			final ProjectImportConfiguration old = reImport != null ? reImport.getSourceImportConfig() : null;
			// The configuration is written only for a first import, when there is no earlier
			// configuration, or when the repository ID equals the earlier one; otherwise nothing
			// is saved and no error is raised.
			if (project.getId() == null || old == null || StringUtils.equals(repoID, old.getReqIFRepoID())) {
				// save the config for a first import or if the repository ID matches the previous config:
				imp.setAttribute("reqIF", header);
				// The earlier configuration is merged into the new one, so settings for types
				// missing from this file are kept.
				imp.merge(old, true);
				final BinaryStreamDto config = BinaryStreamDtoHelper.createFromBytes(jsonSupport.toJSONString(null, imp, true).getBytes("UTF-8"));
				config.setFileName(reImport != null ? reImport.getSource() : "Origin.json");
				ArtifactDto artifact = reImport != null ? reImport.getSourceConfigFile() : null;
				if (artifact != null) {
					// The existing configuration artifact is cloned so the stored reference is not
					// changed; a new version carries the project's modifier and time.
					artifact = artifact.clone();
					artifact.setLastModifiedAt(project.getLastModifiedAt());
					artifact.setLastModifiedBy(project.getLastModifiedBy());
					artifact.setComment(null);
				} else {
					artifact = new ArtifactDto();
					artifact.setId(pseudoArtifactId());
					artifact.setProject(project);
					artifact.setParent(folder);
					artifact.setTypeId(Integer.valueOf(1)); // Document
					artifact.setName(reImport != null ? reImport.getSource() : "Origin.json");
					artifact.setDescription("[{Include message='project.reqIF.config.description'}]");
					artifact.setDescriptionFormat("W");
				}
				artifact.setAttribute("REPOSITORY-ID", StringUtils.defaultString(repoID));
				artifact.setAttribute("CONVERSATION-ID", convID);
				artifact.setFileSize(Long.valueOf(config.getLength()));
				project.getArtifacts().add(new ArtifactConfiguration(artifact, config));
			}
		} catch (final Exception e) {
			// Any failure, including JSON or encoding errors, comes out as XMLStreamException so
			// callers handle a single exception type.
			throw new XMLStreamException("saveReqIfConfig() failed", e);
		}
	}

	protected boolean prepareReImport(final ProjectConfiguration project, final ProjectImportConfiguration imp) {
		if (project.getId() != null) { // re-import case
			String id1 = imp.getReqIFRepoID();
			final String id2 = getImportRepoId();
			// When the file's repository ID matches the one of this import, it is cleared so the
			// same prefix is not put into the maps twice, and the response flag is set.
			if (id2 != null && id1 != null && id1.equals(id2)) {
				id1 = null;
				response = true;
			}
			// Each tracker's item enumeration is used up here and replaced by a lookup map from
			// ReqIF ID, node ReqIF ID or "repoId-itemId" to the item ID; every item is also kept
			// as a reference for later comparison.
			for (final TrackerConfigurationDto type : project.getTrackers()) {
				if (type instanceof TrackerImportConfigurationDto) {
					final TrackerImportConfigurationDto tracker = (TrackerImportConfigurationDto) type;
					if (tracker.getTrackerItems() instanceof Enumeration) {
						final Map<Object, Integer> map = new HashMap<Object, Integer>(256);
						final Enumeration<TrackerItemDto> items = (Enumeration<TrackerItemDto>) tracker.getTrackerItems();
						while (items.hasMoreElements()) {
							final TrackerItemDto item = items.nextElement();
							if (item != null && item.getId() != null) {
								addTrackerItemReference(item.getId(), item);
								final Map<String, Object> data = getReqIFData(item);
								if (data != null) {
									String key = ImportConfiguration.getReqIFId(data);
									if (key != null) {
										map.put(key, item.getId());
										final Map<String, Object> node = (Map<String, Object>) data.get("node");
										if ((key = ImportConfiguration.getReqIFId(node)) != null) {
											map.put(key, item.getId());
										}
									}
								}
								if (id2 != null) {
									// The "repoId-itemId" key, e.g. "R1-1234", matches objects
									// that were exported from this server earlier.
									map.put(id2 + '-' + item.getId(), item.getId());
								}
								if (id1 != null) {
									map.put(id1 + '-' + item.getId(), item.getId());
								}
							}
						}
						tracker.setExternalKeys(map);
						tracker.setTrackerItems(null);
					}
				}
			}

			final List<AssociationDto<?, ?>> assocs = project.getAssociations();
			if (assocs != null && assocs.size() > 0) {
				final Map<String, AssociationDto<?, ?>> map = new HashMap<String, AssociationDto<?, ?>>(3 * assocs.size());
				final Map<AssociationDto.AltKey<?, ?>, AssociationDto<?, ?>> alt = new HashMap<AssociationDto.AltKey<?, ?>, AssociationDto<?, ?>>(assocs.size());
				for (final AssociationDto<?, ?> assoc : assocs) {
					if (assoc != null && assoc.getId() != null && assoc.getFrom() != null && assoc.getFrom().getDto() instanceof TrackerItemDto
					&& assoc.getTo() != null && assoc.getTo().getDto() instanceof TrackerItemDto) {
						final String id = ImportConfiguration.getReqIFId(assoc.getAttributes());
						if (id != null) {
							// A later association with the same ReqIF ID replaces an earlier one
							// in this map.
							map.put(id, assoc); // assume that there is only one relation of this kind
						}
						if (id2 != null) {
							map.put(id2 + "-assoc-" + assoc.getId(), assoc);
						}
						if (id1 != null) {
							map.put(id1 + "-assoc-" + assoc.getId(), assoc);
						}
						// Deleted associations are left out of the alternative key map, so only
						// live associations can be found by their endpoints.
						if (! assoc.getAttributes().isDeleted()) {
							alt.put(assoc.altKey(), assoc);
						}
					}
				}
				put("assocLookupMap", map);
				put("assocAltKeyMap", alt);
				// The associations are removed from the project here; from now on they are reached
				// only through the two maps stored under "assocLookupMap" and "assocAltKeyMap".
				project.setAssociations(null);
			}
		}
		return response;
	}

	protected Map<String, TrackerItemNumbers> finishReImport(final ProjectConfiguration project, final ProjectImportConfiguration imp) {
		Map<String, TrackerItemNumbers> counters = null;
		if (project.getId() != null) {
			// New artifacts and items are told apart from existing ones by their pseudo IDs.
			project.setNewArtifactPredicate(pseudoArtifactIdPredicate());
			project.setNewItemPredicate(pseudoTrackerItemIdPredicate());
			counters = new HashMap<String, TrackerItemNumbers>(project.getTrackers().size());
			for (final TrackerConfigurationDto type : project.getTrackers()) {
				final TrackerDto tracker = type.getTracker();
				if (type.getTrackerItems() instanceof Collection) {
					final Collection<TrackerItemDto> items = (Collection<TrackerItemDto>) type.getTrackerItems();
					if (items != null && items.size() > 0) {
						final TrackerItemNumbers numbers = new TrackerItemNumbers(! project.isNew(tracker));
						if (type instanceof TrackerImportConfigurationDto) {
							final TrackerImportConfigurationDto config = (TrackerImportConfigurationDto) type;
							config.setTrackerItemRevisions(new LinkedList<>());
							buildTrackerItemRevisions(project, config, type.getFields(), items, new TreeSet<Integer>(), numbers);
							if (config.getExternalKeys() != null) {
								config.getExternalKeys().clear();
								config.setExternalKeys(null); // free the memory as early as possible
							}
						} else {
							countTrackerItems(items, numbers);
						}
						if (! numbers.isEmpty()) {
							counters.put(tracker.getName(), numbers);
						}
					}
				}
			}
			// Both lookup maps are removed and emptied even if no tracker had items.
			final Object lookupMap = remove("assocLookupMap"); // free the memory as early as possible
			if (lookupMap instanceof Map) {
				((Map<?, ?>) lookupMap).clear();
			}
			final Object altKeyMap = remove("assocAltKeyMap"); // free the memory as early as possible
			if (altKeyMap instanceof Map) {
				((Map<?, ?>) altKeyMap).clear();
			}
		}
		// The response flag is reset so it does not carry over into the next import.
		response = false; // clear
		return counters;
	}

	protected boolean needsUpdate(final TrackerItemDto item, final TrackerItemDto orig) {
		return item.getOrdinal() != orig.getOrdinal()
			|| DoorsTableManager.isCellMetaDataDifferent(item, orig)
			|| ! StringUtils.equals(item.getCustomField(REQIF_FLD_IDX), orig.getCustomField(REQIF_FLD_IDX));
	}

	protected void buildTrackerItemRevisions(final ProjectConfiguration project, final TrackerImportConfigurationDto type, final List<TrackerLayoutLabelDto> fields, final Collection<TrackerItemDto> items,
	final Set<Integer> done, final TrackerItemNumbers numbers) {
		if (items != null && items.size() > 0) {
			List<TrackerItemDto> children = null;
			for (final Iterator<TrackerItemDto> i = items.iterator(); i.hasNext();) {
				final TrackerItemDto item = i.next();
				if (item != null) {
					boolean equal = false;
					final TrackerItemDto orig = getTrackerItemReference(item.getId());
					// The done set keeps an item reached more than once in the tree from being
					// compared and counted twice; its subtree is still walked.
					if (orig != null && done.add(item.getId())) {
						item.setModifier(project.getLastModifiedBy());
						item.setModifiedAt(project.getLastModifiedAt());
						TrackerItemFlagHandler.setFlags(item);
						final List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(fields, item, orig);
						if (changes != null && changes.size() > 0) {
							// The revision number always follows the stored original's version,
							// e.g. stored version 4 gives revision 5, whatever version the
							// incoming item carries.
							item.setVersion(orig.getVersion().intValue() + 1);
							type.getTrackerItemRevisions().add(new TrackerItemRevisionDto(item, item.getVersion(), item.getModifier(), item.getModifiedAt(), null, changes));
						} else {
							// With no field changes, the item is still updated if its ordinal,
							// table cell metadata or custom field 3001 differ from the original.
							equal = ! needsUpdate(item, orig);
						}
					}
					buildTrackerItemRevisions(project, type, fields, item.getChildren(), done, numbers);
					// An unchanged item is dropped from the update list, but its children are
					// lifted into this list after the loop so that changed descendants still get
					// written.
					if (equal) {
						if (item.getChildren() != null && item.getChildren().size() > 0) {
							// The first unchanged item's own child list is reused as the
							// collector, so later addAll calls grow that item's child list too.
							if (children == null || children.isEmpty()) {
								children = item.getChildren();
							} else {
								children.addAll(item.getChildren()); // collect the children of unchanged items
							}
						}
						i.remove(); // don't need to update this TrackerItem
					} else {
						final int doorsType = DoorsTableManager.getDoorsType(item);
						// Only items whose DOORS type is 3 or lower count toward the imported,
						// updated and deleted numbers; other kinds are still written but not
						// counted.
						if (doorsType <= 3) {
							// A deleted item counts as deleted only if the stored original was not
							// already deleted, so a repeated delete adds nothing.
							if (item.isDeleted()) {
								if (orig != null && ! orig.isDeleted()) {
									numbers.addDeleted(item);
								}
							} else {
								if (orig != null) { // existing item => an update
									numbers.addUpdated(orig, item);
								} else { // new item => an import
									numbers.addImported(item);
								}
							}
						}
					}
				} else {
					i.remove();
				}
			}
			// Children are appended only after iteration ends, since adding to the collection
			// while the iterator walks it would break the iteration.
			if (children != null) {
				items.addAll(children);
				children.clear();
			}
		}
	}

	protected void countTrackerItems(final Collection<TrackerItemDto> items, final TrackerItemNumbers numbers) {
		if (items != null && items.size() > 0) {
			for (final TrackerItemDto item : items) {
				if (item != null) {
					numbers.addImported(item);
					countTrackerItems(item.getChildren(), numbers);
				}
			}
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

	/**
	 * Mapping of specification attributes.
	 * @param tracker Imported represenatation of the parent specification type.
	 * @param dataTypes Imported data types.
	 * @return Imported representation of the specification attributes.
	 * @throws XMLStreamException If failed to read or map the XML.
	 */
	protected Map<String, TrackerLayoutLabelDto> readSpecAttributes(final TrackerDto tracker, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-ATTRIBUTES");
		final Map<String, TrackerLayoutLabelDto> fields = new LinkedHashMap<String, TrackerLayoutLabelDto>();
		// nextTag skips whitespace and comments, so each pass of the loop starts on a child start
		// tag until the closing SPEC-ATTRIBUTES tag is reached.
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if(StringUtils.startsWith(tagName, "ATTRIBUTE-DEFINITION-")) {
				// Map the specification attribute we find.
				tagName = tagName.substring(21);
				final TrackerLayoutLabelDto field = readSpecAttribute(tracker, tagName, dataTypes);
				if(field != null) {
					// The map is keyed by the REQ IF id and keeps document order; a later
					// definition with the same id replaces the earlier value but keeps the earlier
					// position.
					fields.put(ImportConfiguration.getReqIFId(field), field);
				}
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-ATTRIBUTES");
		return fields;
	}

	/**
	 * Write a list of specification attribute definitions.
	 * @param attributes List of specification attributes to write.
	 * @throws XMLStreamException If failed to write the XML.
	 */
	protected void writeSpecAttributes(final Collection<? extends AttributeExportConfiguration> attributes) throws XMLStreamException {
		// A null or empty collection writes no SPEC-ATTRIBUTES element at all; entries that are
		// null or not used are skipped.
		if(attributes != null && attributes.size() > 0) {
			target.writeStartElement("SPEC-ATTRIBUTES");
			for(final AttributeExportConfiguration attribute: attributes) {
				if(attribute != null && attribute.isUsed()) {
					writeSpecAttribute(attribute);
				}
			}
			target.writeEndElement();
		}
	}

	/**
	 * Map a single specification attribute.
	 * @param tracker Imported representation of the parent specification type.
	 * @param attrType Attribute type.
	 * @param dataTypes Imported data types.
	 * @return Imported representation of the specification attribute.
	 * @throws XMLStreamException If failed to map the specification attribute.
	 */
	protected TrackerLayoutLabelDto readSpecAttribute(final TrackerDto tracker, final String attrType, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		final String tagName = "ATTRIBUTE-DEFINITION-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, tagName);
		TrackerLayoutLabelDto type = null;
		Object dflt = null;
		TrackerLayoutLabelDto field = setAttributes(new TrackerLayoutLabelDto());
		field.setTracker(tracker);
		// Boolean.valueOf yields false when IS-EDITABLE is missing or is anything other than
		// "true", ignoring case.
		field.setBoolean("edit", Boolean.valueOf(source.getAttributeValue(null, "IS-EDITABLE")));
		if("ENUMERATION".equals(attrType)) {
			// MULTI-VALUED is read only for enumerations; for other types the multiple selection
			// flag stays unset.
			field.setMultipleSelection(Boolean.valueOf(source.getAttributeValue(null, "MULTI-VALUED")));
		}
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String subTag = source.getLocalName();
			// Specification attribute data type.
			if("TYPE".equals(subTag)) {
				// Map the data type of the specification attribute.
				type = readTypeRef(attrType, dataTypes);
			// Specification attribute default value.
			} else if("DEFAULT-VALUE".equals(subTag)) {
				// When DEFAULT-VALUE appears more than once, the last one read wins.
				dflt = readDefaultValue(attrType, null);
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, tagName);
		if(type != null) {
			final Map<String, Object> origin = ImportConfiguration.getReqIFData(field);
			final Map<String, Object> reqIFType = ImportConfiguration.getReqIFData(type);
			if(reqIFType != null) {
				origin.put("type", reqIFType);
			}
			if(Boolean.TRUE.equals(field.getMultipleSelection())) {
				origin.put("multi", Boolean.TRUE);
			}
			if(dflt != null) {
				origin.put("default", dflt);
			}
			// Detatch the options relation from the data type.
			if(reImport == null) {
				// On a first import every field gets its own cloned options, so binding ids or
				// offsets to one field does not change the options shared by the data type or by
				// other fields of that type.
				final Map<String, TrackerChoiceOptionDto> options = (Map<String, TrackerChoiceOptionDto>)type.getAttribute("options");
				if(options != null && options.size() > 0) {
					final Map<String, TrackerChoiceOptionDto> copy = new LinkedHashMap<String, TrackerChoiceOptionDto>(options.size());
					for(final Map.Entry<String, TrackerChoiceOptionDto> option: options.entrySet()) {
						copy.put(option.getKey(), option.getValue().clone());
					}
					field.setAttribute("options", copy);
				}
			}
			// Create the linked field with the data type reference.
			field = new TrackerLayoutLabelDto(new LinkedLayoutLabelDto(field, type));
		}
		return field;
	}

	/**
	 * Write a specification attribute definition.
	 * @param attribute Attribute to define.
	 * @throws XMLStreamException If failed to write the XML.
	 */
	protected void writeSpecAttribute(final AttributeExportConfiguration attribute) throws XMLStreamException {
		// The REQ IF attributes must be written right after the start element and before any child
		// element, so writeReqIFData and IS-EDITABLE come before TYPE and DEFAULT-VALUE.
		target.writeStartElement("ATTRIBUTE-DEFINITION-" + attribute.getReqIFTypeClass());
		writeReqIFData(attribute);
		// Editable and multiple are written as "true" only when explicitly TRUE; null is written
		// as "false".
		target.writeAttribute("IS-EDITABLE", Boolean.toString(Boolean.TRUE.equals(attribute.getEditable())));
		// Only enumerations carry the multi-valued flag.
		if("ENUMERATION".equals(attribute.getReqIFTypeClass())) {
			target.writeAttribute("MULTI-VALUED", Boolean.toString(Boolean.TRUE.equals(attribute.getMultiple())));
		}
		final DataTypeExportConfiguration dataType = attribute.getDataType();
		writeTypeRef(dataType);
		writeDefaultValue(attribute);
		target.writeEndElement();
	}

	/**
	 * Clone the specification object type.
	 * The clone refers the clones of the layout labels.
	 */
	protected TrackerLayoutDto cloneSpecObjectType(final TrackerLayoutDto specObjType) {
		final TrackerLayoutDto clone = specObjType.clone();
		final List<TrackerLayoutLabelDto> fields = clone.getFields();
		final Map<String, TrackerLayoutLabelDto> attribs = new LinkedHashMap<String, TrackerLayoutLabelDto>(fields.size());
		for(final TrackerLayoutLabelDto field: fields) {
			attribs.put(ImportConfiguration.getReqIFId(field), field);
			// Clone the options, too.
			final Map<String, TrackerChoiceOptionDto> options = (Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
			if(options != null && options.size() > 0) {
				// The map copy is needed because cloning the layout does not give each field its
				// own options map; the values are then cloned inside the copy so the original data
				// type keeps its own option instances.
				final Map<String, TrackerChoiceOptionDto> copy = new LinkedHashMap<String, TrackerChoiceOptionDto>(options);
				for(final Map.Entry<String, TrackerChoiceOptionDto> option: copy.entrySet()) {
					option.setValue(option.getValue().clone());
				}
				// Change the options of the clone, not the original data type.
				field.setAttribute("options", copy);
			}
		}
		// The REQ IF id to field map is stored on the cloned tracker; countAttrValue looks
		// attributes up through this "attributes" entry.
		clone.getTracker().setAttribute("attributes", attribs);
		return clone;
	}

	/**
	 * Find the spec object type variant for a binding.
	 * @param specObjType Specification object type to search for.
	 * @param variant Name of the desired variant.
	 * @return The tracker of the variant matching the name, if any,
	 *         otherwise the <code>specObjType</code> parameter.
	 */
	protected TrackerDto getTypeVariant(final TrackerDto specObjType, final String variant) {
		TrackerDto result = specObjType;
		// A null type or null variant name returns the given type as it is, and so does an unknown
		// variant or one without a tracker.
		if(specObjType != null && variant != null) {
			// Select the type matching to the name.
			final Map<String, TrackerLayoutDto> variants = (Map<String, TrackerLayoutDto>)specObjType.getAttribute("subObjects");
			if(variants != null) {
				final TrackerLayoutDto subType = variants.get(variant);
				if(subType != null && subType.getTracker() != null) {
					result = subType.getTracker();
				}
			}
		}
		return result;
	}

	/**
	 * Bind specification object types to the target environment.
	 * @param specObjTypes Imported representations of spec object types.
	 * @param project Local target project.
	 * @param config Matched target mappings.
	 * @return Imported representations of spec object types with imported tracker reference.
	 */
	protected Map<String, TrackerLayoutDto> bindSpecObjectTypes(final Map<String, TrackerLayoutDto> specObjTypes, final ProjectConfiguration project, final ProjectImportConfiguration config) throws XMLStreamException {
		if(specObjTypes != null && specObjTypes.size() > 0) {
			final Collection<? extends SpecificationImportConfiguration> specifications = config.getSpecifications();
			// Bind each spec object type.
			for(final TrackerLayoutDto specObjType: specObjTypes.values()) {
				// Collect name mapping requests from the specifications.
				// Shared spec object types must be cloned in order not to override by mistake.
				Map<String, ItemsImportConfiguration> variants = Collections.emptyMap();
				if(specifications != null && specifications.size() > 0) {
					variants = new HashMap<String, ItemsImportConfiguration>(specifications.size());
					for(final SpecificationImportConfiguration specification: specifications) {
						final ItemsImportConfiguration variant = specification.getItem(specObjType.getTracker().getName());
						if(variant != null) {
							variants.put(specification.getName(), variant);
						}
					}
				}
				if(variants.size() > 0) {
					final Map<String, TrackerLayoutDto> subTypes = new HashMap<String, TrackerLayoutDto>(variants.size());
					// Create a variant holder ...
					specObjType.getTracker().setAttribute("subObjects", subTypes);
					// With two or more variants the shared type stays unbound as the base, and
					// each variant binds its own clone so that target ids written into fields and
					// options do not overwrite one another.
					if(variants.size() > 1) {
						// Create a base type, as we have variant target mappings.
						ItemsImportConfiguration baseType = 
							bindSpecObjectType(specObjType, project, describe(specObjType, new ItemsImportConfiguration(specObjType.getTracker())), null);
						// Mark it as the base type.
						baseType.clearAttribute("subObjects");
						baseType.setAttribute("baseType", Boolean.TRUE);
						config.addItem(baseType);
						// Create a bound clone for each variant.
						for(final Map.Entry<String, ItemsImportConfiguration> variant: variants.entrySet()) {
							final TrackerLayoutDto subType = cloneSpecObjectType(specObjType);
							bindSpecObjectType(subType, project, variant.getValue(), baseType);
							// Add the variant to the bindings.
							subTypes.put(variant.getKey(), subType);
						}
					} else {
						// Reuse the imported model instance, as we have no multiply variant target mappings.
						for(final Map.Entry<String, ItemsImportConfiguration> variant: variants.entrySet()) {
							// With exactly one variant, the single entry binds the imported
							// instance itself and records it under that specification's name.
							bindSpecObjectType(specObjType, project, variant.getValue(), null);
							// Add the variant to the bindings.
							subTypes.put(variant.getKey(), specObjType);
						}
					}
				} else {
					// With no variants the project level item mapping is used; if it is null,
					// bindSpecObjectType leaves the type unbound.
					bindSpecObjectType(specObjType, project, config.getItem(specObjType.getTracker().getName()), null);
				}
			}
		}
		return specObjTypes;
	}

	/**
	 * Bind an item mapping to the target environment.
	 * @param specObjType Imported representation of the spec object type.
	 * @param project Local target project.
	 * @param items Matched target.
	 * @param base Common base mapping, if the <code>items</code> is bound to a cloned type.
	 * @return The <code>items</code> parameter.
	 */
	protected ItemsImportConfiguration bindSpecObjectType(final TrackerLayoutDto specObjType, final ProjectConfiguration project, final ItemsImportConfiguration items, final ItemsImportConfiguration base) throws XMLStreamException {
		if(items != null) {
			TrackerConfigurationDto trackerConfig = null;
			final TrackerDto input = specObjType.getTracker();
			// Only the base, or a type without variants, receives the REQ IF data; variant
			// mappings drop theirs, and their fields reach the shared data through base.
			if(base == null) {
				ImportConfiguration.copyRefIFData(input, items);
			} else {
				// Detach the shared mapping from the cloned configuration.
				items.clearAttribute("reqIF");
			}
			final TrackerDto tracker = items.getTarget();
			if(tracker != null) {
				// A target tracker without an id gets a pseudo artifact id, so that later
				// references to it can be resolved before it is stored.
				if(tracker.getId() == null) {
					tracker.setId(pseudoArtifactId());
				}
				// When the project has no configuration for that tracker name, trackerConfig stays
				// null, and defaults and min/max values are not changed.
				input.setAttribute("target", trackerConfig = project.getTracker(tracker.getName()));
				input.setAttribute("mapping", items);
			}
			bindSpecAttributes(trackerConfig, specObjType.getFields(), items, base);
		}
		return items;
	}

	/**
	 * Bind the spec attributes mapped to the spec object type.
	 * @param tracker Target tracker configuration, if any.
	 * @param fields Imported representation of the fields.
	 * @param typeImport Configured mapping of the spec object type.
	 * @param base Common base mapping, if the <code>typeImport</code> is bound to a cloned type.
	 */
	protected void bindSpecAttributes(final TrackerConfigurationDto tracker, final List<TrackerLayoutLabelDto> fields, final SpecTypeImportConfiguration<?> typeImport, final SpecTypeImportConfiguration<?> base) throws XMLStreamException {
		if(fields != null && fields.size() > 0) {
			for(final TrackerLayoutLabelDto field: fields) {
				final AttributeImportConfiguration attrib = typeImport.getField(field.getName());
				if(attrib != null) {
					AttributeImportConfiguration baseAttr = null;
					// Copy the required properties from the REQ IF representation
					// of the spec attribute to its bound target field.
					if(base == null) {
						ImportConfiguration.copyRefIFData(field, attrib);
					} else {
						// Detach the shared mapping from the cloned configuration.
						baseAttr = base.getField(field.getName());
						attrib.clearAttribute("reqIF");
					}
					// Bind the attribute enumeration options.
					final Map<String, TrackerChoiceOptionDto> options = 
						(Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
					if(options != null && options.size() > 0) {
						bindSpecOptions(options.values(), attrib, baseAttr);
					}
					final TrackerLayoutLabelDto targetField = attrib.getTarget();
					// Only targets with a positive id are bound; fields that map to new or unsaved
					// targets keep their imported id.
					if(targetField != null && targetField.getId() != null && targetField.getId().intValue() > 0) {
						// Bind the imported spec field to the target field.
						field.setId(targetField.getId());
						field.setInteger("targetType", targetField.getInputType());
						// And bind to the target in the field mapping.
						if(baseAttr != null) {
							baseAttr.setTarget(targetField);
						}
						// If we have a target tracker configuration ...
						if(tracker != null) {
							final NamedDto initialStatus = tracker.getNewItemTemplate() != null ? tracker.getNewItemTemplate().getStatus() : null;
							final Integer dfltStatusId = initialStatus != null ? initialStatus.getId() : null;
							// The imported default is applied only when the target has no default
							// for the initial status of its new item template, so defaults already
							// configured are never overwritten.
							if(StringUtils.isBlank(tracker.getFieldDefaultValue(targetField, dfltStatusId))) {
								// Apply the specification attribute default value.
								final Map<String, Object> reqIFData = ImportConfiguration.getReqIFData(baseAttr != null ? baseAttr : attrib);
								Object dfltValue = reqIFData != null ? reqIFData.get("default") : null;
								// Collections and DTO references are stored as reference ids; all
								// other values are stored in encoded string form.
								if((dfltValue = decodeFieldValue(null, field, dfltValue, false)) != null) {
									if(dfltValue instanceof Collection) {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, ReferenceHandlerSupport.getReferenceIds((Collection)dfltValue));
									} else if(dfltValue instanceof IdentifiableDto) {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, ReferenceHandlerSupport.getReferenceId((IdentifiableDto)dfltValue));
									} else {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, TrackerLayoutLabelDto.encodeString(dfltValue));
									}
								}
							}
							// And adapt the min/max value.
							if(StringUtils.isNotBlank(field.getMinValue())) {
								if(StringUtils.isBlank(targetField.getMinValue())) {
									targetField.setMinValue(field.getMinValue());
								} else {
									// Values that cannot be decoded or compared leave the target
									// bound as it is; every exception is ignored.
									try {
										final Comparable fieldMin = TrackerLayoutLabelDto.decodeString(null, field.getMinValue(), 2);
										final Comparable targetMin = TrackerLayoutLabelDto.decodeString(null, targetField.getMinValue(), 2);
										if(fieldMin.compareTo(targetMin) < 0) {
											targetField.setMinValue(field.getMinValue());
										}
									} catch(final Exception e) {
									}
								}
							}
							if(StringUtils.isNotBlank(field.getMaxValue())) {
								if(StringUtils.isBlank(targetField.getMaxValue())) {
									targetField.setMaxValue(field.getMaxValue());
								} else {
									try {
										final Comparable fieldMax = TrackerLayoutLabelDto.decodeString(null, field.getMaxValue(), 2);
										final Comparable targetMax = TrackerLayoutLabelDto.decodeString(null, targetField.getMaxValue(), 2);
										if(fieldMax.compareTo(targetMax) > 0) {
											targetField.setMaxValue(field.getMaxValue());
										}
									} catch(final Exception e) {
									}
								}
							}
							// Enforce multiple selection, to ensure that all mapped values are supported.
							if(Boolean.TRUE.equals(field.getMultipleSelection())) {
								targetField.setMultipleSelection(Boolean.TRUE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Bind the attribute options.
	 * @param options Options imported.
	 * @param attrib The matched target field of the options, if any.
	 * @param base Common base mapping, if the <code>attrib</code> is bound to a cloned type.
	 */
	protected static void bindSpecOptions(final Collection<TrackerChoiceOptionDto> options, final AttributeImportConfiguration attrib, final AttributeImportConfiguration base) {
		if(options != null && options.size() > 0) {
			for(final TrackerChoiceOptionDto option: options) {
				final ImportConfiguration<TrackerChoiceOptionDto> config = attrib.getOption(option.getName());
				if(config != null) {
					ImportConfiguration<TrackerChoiceOptionDto> baseOption = null;
					// Copy the required properties from the REQ IF representation.
					if(base == null) {
						ImportConfiguration.copyRefIFData(option, config);
					} else {
						// Detach the shared mapping from the cloned configuration.
						baseOption = base.getOption(option.getName());
						config.clearAttribute("reqIF");
					}
					final TrackerChoiceOptionDto target = config.getTarget();
					// The option takes over the target's id, offset, label id and flags, so
					// imported values map to the existing target choice.
					if(target != null && target.getId() != null) {
						// Set target field option id to the field mapping.
						option.setId(target.getId());
						option.setOffset(target.getOffset());
						option.setLabelId(target.getLabelId());
						option.setFlags(target.getFlags());
						// And bind to the target in the field mapping.
						if(baseOption != null) {
							baseOption.setTarget(target);
						}
					}
				}
			}
		}
	}

	/**
	 * Map the relations to the target.
	 * @param relationTypes Imported relation types.
	 * @param project Local target project.
	 * @param config Matched target mappings.
	 * @return Imported relation types.
	 * @throws XMLStreamException If failed to read or map the XML.
	 */
	protected Map<String, TrackerLayoutDto> bindSpecRelationTypes(final Map<String, TrackerLayoutDto> relationTypes, final ProjectConfiguration project, final ProjectImportConfiguration config) throws XMLStreamException {
		if(relationTypes != null && relationTypes.size() > 0) {
			// Bind each spec relation type.
			for(final TrackerLayoutDto relationType: relationTypes.values()) {
				final TrackerDto relation = relationType.getTracker();
				final RelationImportConfiguration mapping = config.getRelation(relation.getName());
				if(mapping != null) {
					// Copy the required properties from the REQ IF representation
					// of the relation model to its mapping representation.
					ImportConfiguration.copyRefIFData(relation, mapping);
					relation.setAttribute("mapping", mapping);
					// Relations have no target tracker configuration, so their attributes are
					// bound without changing defaults or ranges.
					bindSpecAttributes(null, relationType.getFields(), mapping, null);
				}
			}
		}
		return relationTypes;
	}

	/** Map a TYPE element. */
	protected TrackerLayoutLabelDto readTypeRef(final String attrType, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "TYPE");
		final String typeRef = "DATATYPE-DEFINITION-" + attrType + "-REF";
		TrackerLayoutLabelDto type = null;
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			// Data type reference.
			if(typeRef.equals(tagName)) {
				final String typeName = source.getElementText();
				final Map<String, TrackerLayoutLabelDto> types = dataTypes.get(attrType);
				// An unknown data type class or reference id gives null, and the attribute then
				// stays unlinked.
				type = types != null ? types.get(typeName) : null;
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "TYPE");
		return type;
	}

	/** Write a TYPE element. */
	protected void writeTypeRef(final DataTypeExportConfiguration dataType) throws XMLStreamException {
		target.writeStartElement("TYPE");
		// For example, class "STRING" is written as DATATYPE-DEFINITION-STRING-REF, which holds
		// the data type's REQ IF id.
		target.writeStartElement("DATATYPE-DEFINITION-" + dataType.getReqIFTypeClass() + "-REF");
		target.writeCharacters(dataType.getReqIFId());
		target.writeEndElement();
		target.writeEndElement();
	}

	/** Map a DEFINITION element. */
	protected String readAttrRef(final String attrType) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "DEFINITION");
		String attrTypeId = null;
		final String attrRef = "ATTRIBUTE-DEFINITION-" + attrType + "-REF";
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			// Attribute definition reference.
			if(attrRef.equals(tagName)) {
				// When there is more than one reference, the last one wins.
				attrTypeId = source.getElementText();
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "DEFINITION");
		return attrTypeId;
	}

	/** Write a DEFINITION element. */
	protected void writeAttrRef(final AttributeExportConfiguration attribute) throws XMLStreamException {
		target.writeStartElement("DEFINITION");
		target.writeStartElement("ATTRIBUTE-DEFINITION-" + attribute.getReqIFTypeClass() + "-REF");
		target.writeCharacters(attribute.getReqIFId());
		target.writeEndElement();
		target.writeEndElement();
	}

	/**
	 * Read an attribute value in order to count the field statistics.
	 * @param type Imported object type.
	 * @param attrType Imported field type.
	 * @param attrTypeId Imported field id.
	 * @return The field value read.
	 * @throws XMLStreamException If failed to read.
	 */
	protected AttrValue countAttrValue(final TrackerLayoutDto type, final String attrType, String attrTypeId) throws XMLStreamException {
		final String valueTag = "ATTRIBUTE-VALUE-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, valueTag);
		// A simple value comes from the THE-VALUE attribute; an enumeration or XHTML child
		// replaces it.
		Object value = source.getAttributeValue(null, "THE-VALUE");
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			if("DEFINITION".equals(tagName)) {
				// Definition reference.
				attrTypeId = readAttrRef(attrType);
			// Enumeration values.
			} else if("ENUMERATION".equals(attrType) && "VALUES".equals(tagName)) {
				final List<String> enumVal = new ArrayList<String>();
				while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					final String tag = source.getLocalName();
					if("ENUM-VALUE-REF".equals(tag)) {
						enumVal.add(source.getElementText());
					} else {
						skipElement();
					}
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "VALUES");
				value = enumVal;
			// XHTML specification attribute.
			} else if("XHTML".equals(attrType) && "THE-VALUE".equals(tagName)) {
				// XHTML content is parsed only until an attribute has collected ten distinct
				// values; after that it is skipped and an empty string is counted, so large
				// documents are read faster.
				if(type != null && type.getTracker() != null && attrTypeId != null) {
					// This expects the "attributes" map that cloneSpecObjectType stores; if that
					// map is missing, get is called on null.
					final Map<String, TrackerLayoutLabelDto> attribs = (Map<String, TrackerLayoutLabelDto>) type.getTracker().getAttribute("attributes");
					final TrackerLayoutLabelDto attrib = attribs.get(attrTypeId);
					if(attrib != null) {
						final Set<Object> first10Values = (Set<Object>)attrib.getAttribute("values");
						// Skip the HTML content, if there are enough values.
						if(first10Values != null && first10Values.size() >= 10) {
							skipElement();
							value = "";
							continue;
						}
					}
				}
				value = readXHTML(null);
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, valueTag);
		// Returns null only when there is neither a THE-VALUE attribute nor a value child; an
		// empty VALUES list still gives a value.
		return value != null ? new AttrValue(attrTypeId, value, null) : null;
	}

	/**
	 * Map a single SpecType attribute value of a SpecObject.
	 * @param attrType Mapped type of the data type.
	 * @param attrTypeId The id of the attribute mapped.
	 * @return REQIF field value.
	 * @throws XMLStreamException Mapping error.
	 */
	protected AttrValue readAttrValue(final String attrType, String attrTypeId) throws XMLStreamException {
		final String valueTag = "ATTRIBUTE-VALUE-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, valueTag);
		Object value = source.getAttributeValue(null, "THE-VALUE");
		Map<String, ArtifactDto> objects = null;
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			if("DEFINITION".equals(tagName)) {
				// Definition reference.
				attrTypeId = readAttrRef(attrType);
			// Enumeration values.
			} else if("ENUMERATION".equals(attrType) && "VALUES".equals(tagName)) {
				final List<String> enumVal = new ArrayList<String>();
				while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					final String tag = source.getLocalName();
					if("ENUM-VALUE-REF".equals(tag)) {
						enumVal.add(source.getElementText());
					} else {
						skipElement();
					}
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "VALUES");
				value = enumVal;
			// XHTML specification attribute.
			} else if("XHTML".equals(attrType) && "THE-VALUE".equals(tagName)) {
				// The linked objects map is created only for XHTML values; for other types objects
				// stays null.
				value = readXHTML(objects = new LinkedHashMap<String, ArtifactDto>(4));
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, valueTag);
		return value != null ? new AttrValue(attrTypeId, value, objects) : null;
	}

	/**
	 * Writes nothing unless the field, the value and a used attribute configuration are all
	 * present. For ENUMERATION, options missing from optionMaping are silently dropped, and an
	 * empty VALUES element is still written when none map.
	 */
	protected void writeAttrValue(TrackerItemDto item, TrackerLayoutLabelDto field,Object value, String format,
		AttributeExportConfiguration attribute, Map<Integer, TrackerChoiceOptionDto> optionMaping) throws XMLStreamException {
		if (field != null && value != null && attribute != null && attribute.isUsed()) {
			String reqIFType = attribute.getReqIFTypeClass();
			target.writeStartElement("ATTRIBUTE-VALUE-" + reqIFType);
			if ("ENUMERATION".equals(reqIFType)) {
				writeAttrRef(attribute);
				Collection<? extends NamedDto> options = value instanceof Collection ?
					(Collection<? extends NamedDto>)value : value instanceof NamedDto ?
						Collections.singletonList((NamedDto)value) : null;
				if (options!=null && options.size() > 0) {
					target.writeStartElement("VALUES");
					for (NamedDto option : options) {
						if (option != null && option.getId()!=null) {
							TrackerChoiceOptionDto enumValue = optionMaping!=null ?
								optionMaping.get(option.getId()) : null;
							if (enumValue != null) {
								target.writeStartElement("ENUM-VALUE-REF");
								target.writeCharacters(DataTypeExportConfiguration.getReqIFId(enumValue));
								target.writeEndElement();
							}
						}
					}
					target.writeEndElement();
				}
			} else if ("XHTML".equals(reqIFType)) {
				writeAttrRef(attribute);
				target.writeStartElement("THE-VALUE");
				if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
					writeAttachments((List<? extends ArtifactDto>)value);
				} else {
					writeXHTML(item, wikiToHtml(item, encodeFieldValue(field, value), format));
				}
				target.writeEndElement();
			} else {
				// Simple types carry THE-VALUE as an attribute, and it must be written before any
				// child element, so writeAttrRef comes after it here but before THE-VALUE for the
				// other types.
				target.writeAttribute("THE-VALUE", encodeFieldValue(field, value));
				writeAttrRef(attribute);
			}
			target.writeEndElement();
		}
	}

	/**
	 * Variant for configuration-level values such as defaults. Enum options are written as given,
	 * but only when the data type knows them. inclAttrRef is false inside DEFAULT-VALUE, where no
	 * definition reference is written.
	 */
	protected void writeAttrValue(AttributeExportConfiguration attribute, Object value, boolean inclAttrRef) throws XMLStreamException {
		if (attribute != null && attribute.isUsed() && value != null) {
			String typeClass = attribute.getReqIFTypeClass();
			target.writeStartElement("ATTRIBUTE-VALUE-" + typeClass);
			if ("ENUMERATION".equals(typeClass)) {
				if (inclAttrRef) writeAttrRef(attribute);
				Collection<String> options = value instanceof Collection ?
					(Collection<String>)value : Collections.singletonList(value.toString());
				if (options!=null && options.size() > 0) {
					target.writeStartElement("VALUES");
					for (String option : options) {
						TrackerChoiceOptionDto enumValue = attribute.getDataType().getEnumValue(option);
						if (enumValue != null) {
							target.writeStartElement("ENUM-VALUE-REF");
							target.writeCharacters(option);
							target.writeEndElement();
						}
					}
					target.writeEndElement();
				}
			} else if ("XHTML".equals(typeClass)) {
				if (inclAttrRef) writeAttrRef(attribute);
				target.writeStartElement("THE-VALUE");
				writeXHTML(null, unescapeWikiLinks(value.toString()));
				target.writeEndElement();
			} else {
				target.writeAttribute("THE-VALUE", value.toString());
				if (inclAttrRef) writeAttrRef(attribute);
			}
			target.writeEndElement();
		}
	}

	/**
	 * Both readers expect the cursor on <VALUES> and leave it on </VALUES>. Unknown children are
	 * skipped, and values without an attribute type id are dropped. A repeated type id keeps the
	 * last value, and the TreeMap orders entries by id.
	 */
	protected Map<String, AttrValue> countAttrValues(TrackerLayoutDto type) throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "VALUES");

		Map<String, AttrValue> values = new TreeMap<>();
		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "ATTRIBUTE-VALUE-")) {
				// 16 is the length of "ATTRIBUTE-VALUE-", leaving the type class such as "XHTML".
				AttrValue value = countAttrValue(type, StringUtils.substring(tagName, 16), null);
				if (value != null && value.attrTypeId != null) {
					values.put(value.attrTypeId, value);
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "VALUES");
		return values;
	}

	protected Map<String, AttrValue> readAttrValues() throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "VALUES");

		Map<String, AttrValue> values = new TreeMap<>();
		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "ATTRIBUTE-VALUE-")) {
				AttrValue value = readAttrValue(StringUtils.substring(tagName, 16), null);
				if (value != null && value.attrTypeId != null) {
					values.put(value.attrTypeId, value);
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "VALUES");
		return values;
	}

	protected void writeAttrValues(TrackerConfigurationDto tracker, TrackerItemDto item, int doorsType,
			ItemsExportConfiguration config, TrackerItemFieldHandler resolver) throws XMLStreamException {
		final Set<Integer> fieldIds = config!=null ? config.getFieldIds() : null;
		if (item != null && fieldIds != null && fieldIds.size() > 0) {
			TrackerLayoutDto fieldAccess = resolver.getItemLayout(item);
			target.writeStartElement("VALUES");
			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto field = fieldAccess.getField(fieldId);
				if (field != null) {
					if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(fieldId)) {
						// For doorsType above 3 the deleted flag is checked with
						// DoorsTableManager.isDeletedInDoors instead of item.isDeleted(). The flag
						// is exported as TRUE only when the item is deleted, and is otherwise
						// omitted.
						if (doorsType > 3 ?
								DoorsTableManager.isDeletedInDoors(item) : item.isDeleted()) {
							writeAttrValue(item, field, Boolean.TRUE,
								"", config.getAttribute(fieldId), config.getOptionMapping(fieldId));
						}
					} else {
						Object value = field.getValue(item);
						if (value != null && resolver.hasAccess(item, fieldAccess, field, 1)) {
							// The description uses the item's own format, other wiki fields use
							// "W", and plain fields use an empty format.
							String format = TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId()) ?
								item.getDescriptionFormat() : field.isWikiTextField() ? "W" : "";
							writeAttrValue(item, field, value,
								format, config.getAttribute(fieldId), config.getOptionMapping(fieldId));
						}
					}
				} else if (doorsType >= 3 &&
						(field = DoorsTableExportModel.TABLE_FIELDS.get(fieldId)) != null) {
					writeAttrValue(item, field, field.getValue(item),
						"", config.getAttribute(fieldId), config.getOptionMapping(fieldId));
				}
			}
			target.writeEndElement();
		}
	}

	/**
	 * Returns the last matching value inside DEFAULT-VALUE, or null; elements of any other type
	 * are skipped.
	 */
	protected Object readDefaultValue(String attrType, String attrTypeId) throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "DEFAULT-VALUE");

		Object result = null;
		String valueTag = "ATTRIBUTE-VALUE-" + attrType;

		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (valueTag.equals(tagName)) {
				AttrValue value = readAttrValue(attrType, attrTypeId);
				if (value != null) {
					result = value.value;
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "DEFAULT-VALUE");
		return result;
	}

	protected void writeDefaultValue(AttributeExportConfiguration attribute) throws XMLStreamException {
		Object value = attribute.getDefaultValue();
		if (value != null) {
			target.writeStartElement("DEFAULT-VALUE");
			writeAttrValue(attribute, value, false);
			target.writeEndElement();
		}
	}

	/**
	 * Prefixes every '[' and ']' not already preceded by '~' with '~', so brackets stay literal in
	 * wiki markup; running it twice does not double-escape. Null passes through. Example: "a[b]"
	 * becomes "a~[b~]".
	 */
	public static String escapeWikiLinks(String wiki) {
		if (wiki != null) {
			wiki = WIKI_LINK_OPEN.matcher(wiki).replaceAll("~[");
			wiki = WIKI_LINK_CLOSE.matcher(wiki).replaceAll("~]");
		}
		return wiki;
	}

	/**
	 * Inverse of escapeWikiLinks: drops the '~' before brackets. Note that a literal "~[" in the
	 * input is also unescaped.
	 */
	public static String unescapeWikiLinks(String text) {
		if (text != null) {
			text = StringUtils.replace(text, "~[", "[");
			text = StringUtils.replace(text, "~]", "]");
		}
		return text;
	}

	/**
	 * Rewrites list indentation in place and returns the same node: every <blockquote> becomes a
	 * <div> with a 16px left margin, except when it directly follows a <ul> or <ol> and wraps only
	 * a list (possibly inside single-child <div>s); that list is moved into the preceding list
	 * instead.
	 */
	public static BaseToken fixBlockQuotes(BaseToken node) {
		if (node instanceof TagNode) {
			// we will open <div> with left-margin for <blockquote>
			// but we want to get rid of nested <ul> <div>
			List<Object> children = ((TagNode)node).getChildren();
			TagNode prevNode = null;
			for (int i=0; i < children.size(); ++i) {
				Object child = children.get(i);
				if (child instanceof TagNode) {
					TagNode childNode = (TagNode)child;
					// Children are fixed first, so inner blockquotes are already converted before
					// this level is examined.
					fixBlockQuotes(childNode);
					if (blockquote.apply(childNode)) {
						if (prevNode != null && (ul.apply(prevNode) || ol.apply(prevNode))) {
							List<Object> indented = childNode.getChildren();
							TagNode nested = null;
							// Walks down through <div> wrappers only while each level has exactly
							// one child; resetting j to -1 restarts the scan on the unwrapped
							// children. A <div> among siblings stops the search, leaving nested
							// null.
							for (int j=0; j < indented.size(); ++j) {
								Object item = indented.get(j);
								if (div.apply(item)) {
									if (indented.size() != 1) {
										break;
									} else {
										indented = ((TagNode)item).getChildren();
										j = -1;
									}
								} else {
									if (ul.apply(item) || ol.apply(item)) {
										nested = (TagNode)item;
									}
									break;
								}
							}

							if (nested != null) {
								// remove 'nested' <ul>, <ol> nodes and put them under the closest <li> child
								TagNode last = null;
								// The moved list goes under the last <li> of the preceding list,
								// so it renders as a sub-list of the final bullet. Without any
								// <li>, its children are spliced directly into the preceding list.
								for (Object item : prevNode.getChildren()) {
									if (li.apply(item)) {
										last = (TagNode)item;
									}
								}
								if (last != null) {
									last.addChild(nested);
								} else {
									prevNode.addChildren(nested.getChildren());
								}

								// After removing the blockquote, a following sibling with the same
								// tag as the preceding list is merged into it too, so ul,
								// blockquote, ul collapses into one list. Decrementing i
								// re-examines the element that slid into position i, with prevNode
								// unchanged, so chains of blockquote/list pairs keep merging.
								children.remove(i);
								if (i < children.size() &&
									new TagPredicate(prevNode).apply(child = children.get(i))) {
									prevNode.addChildren(((TagNode)child).getChildren());
									children.remove(i);
								}
								i -= 1; // repeat this element
								continue;
							}
						}

						// Reached only when no nested list was moved, so any remaining blockquote
						// is converted and keeps its content.
						childNode.setName("div");
						childNode.addAttribute("style", "margin-left: 16px;", false);
					}
					prevNode = childNode;
				}
			}
		}

		return node;
	}

	protected String htmlToWiki(String html) throws XMLStreamException {
		if (StringUtils.isNotBlank(html)) {
			try {
				// Empty content is mapped to null by the handler. Any conversion failure is logged
				// and rethrown as an XMLStreamException, carrying the reader location when one is
				// available.
				HtmlCleaner cleaner = HtmlToWikiConverter.parseHtml(html, new HtmlToWikiConverter.IEmptyContentHandler() {
					@Override
					public String handleEmptyContent(String emptyContent) {
						return null;
					}
				});
				StringBuilder result = new StringBuilder(html.length());
				wikiBuilder.nodeToWiki(fixBlockQuotes(cleaner.getBodyNode()), result);
				return LinesEscaper.removeEscapeMarkers(result.toString());
			} catch (Exception ex) {
				logger.warn(ex.toString(), ex);
				if (source != null) {
					throw new XMLStreamException("htmlToWiki(" + html + ") failed", source.getLocation(), ex);
				} else {
					throw new XMLStreamException("htmlToWiki(" + html + ") failed", ex);
				}
			}
		}

		return null;
	}

	protected String wikiToHtml(ProjectAwareDto owner, String text, final String format) {
		return WikiMarkupProcessor.getInstance().transformToHtml(getRequest(), text,
			format, false, false, owner.getProject(), (IdentifiableDto) owner, getUser());
	}

	/**
	 * Appends an extension from the image MIME subtype when the name has none. Example: "logo"
	 * with "image/png" gives "logo.png".
	 */
	protected String getFileName(ArtifactDto attachment) {
		String name = ArtifactManager.normalizedName(attachment.getName());
		if (StringUtils.isNotBlank(name)) {
			int extIdx = name.lastIndexOf('.');
			if (extIdx < 0 && StringUtils.startsWith(attachment.getMimeType(), "image/")) {
				name = name + "." + attachment.getMimeType().substring(6);
			}
		}
		return name;
	}

	protected void addAttachmentImage(ArtifactDto attachment, ArtifactDto image, StringBuilder html) {
		String imgName = htmlEscaper.translate(getFileName(image));
		html.append("<img title=\"[");
		if (attachment != image) {
			html.append(htmlEscaper.translate(getFileName(attachment))).append('|');
		}
		// The title carries wiki image markup, [!name!] or [attachment|!name!] when the image
		// differs from the attachment, and the src uses the same escaped file name. Only alt,
		// style, width and height are copied from the image, each HTML-escaped.
		html.append("!").append(imgName).append("!]\" src=\"conversationId=").append(imgName).append("\"");
		for (String attName : IMG_ATTRS) {
			String attVal = image.getString(attName);
			if (attVal != null) {
				html.append(" ").append(attName).append("=\"").append(htmlEscaper.translate(attVal)).append("\"");
			}
		}
		html.append(">");
	}

	/**
	 * Walks from the embedded object up its parents and emits an <img> for the first one that is a
	 * file in the ReqIF archive with an image/ MIME type. It returns embedded in every case, and
	 * names, comments and MIME types of the visited objects are changed in place.
	 */
	protected ArtifactDto addFirstImage(ArtifactDto embedded, StringBuilder html) {
		for (ArtifactDto object = embedded; object != null; object = object.getParent()) {
			if (reqifz != null && reqifz.hasFile(object.getName())) {
				// An .ole file is replaced by its unwrapped content's name and MIME type when
				// unwrapping succeeds, so the image check below sees the real type.
				if (StringUtils.endsWithIgnoreCase(object.getName(), ".ole")) {
					BinaryStreamDto unwrapped = reqifz.unwrapOLE(object.getName(), object.getMimeType());
					if (unwrapped != null) {
						object.setName(unwrapped.getFileName());
						object.setMimeType(unwrapped.getMimeType());
					}
				}

				if (object.getComment() != null) {
					String baseName = object.getComment();
					String fileName = object.getName(), fileExt = "";

					// The comment holds a display name. If the stored file name without its
					// extension ends with that name minus its extension, the object is renamed to
					// the display name plus the stored extension and the old name is kept in the
					// comment; otherwise the comment is cleared. Example: comment "pic.jpg" and
					// name "12-pic.png" give name "pic.png" and comment "12-pic.png".
					int dotIdx = baseName.lastIndexOf('.');
					if (dotIdx > 0) {
						baseName = baseName.substring(0, dotIdx);
					}
					dotIdx = fileName.lastIndexOf('.');
					if (dotIdx > 0) {
						fileExt = fileName.substring(dotIdx);
						fileName = fileName.substring(0, dotIdx);
					}

					if (fileName.endsWith(baseName)) {
						object.setComment(object.getName());
						object.setName(baseName + fileExt);
					} else {
						object.setComment(null);
					}
				}

				// A name without an extension gets one derived from the MIME type, when a mapping
				// exists, and the bare name is kept as the comment.
				if (!StringUtils.contains(object.getName(), '.')) {
					String fileExt = EmbeddedFileExtractor.getFileExtension(object.getMimeType());
					if (fileExt != null) {
						object.setComment(object.getName());
						object.setName(object.getName() + fileExt);
					}
				}

				if (StringUtils.startsWith(object.getMimeType(), "image/")) {
					addAttachmentImage(embedded, object, html);
					return embedded;
				}
			}
		}

		return embedded;
	}

	/**
	 * For a .png image, finds a non-png attachment of the item with the same base name, for
	 * example "diag.png" matching "diag.vsd". A clone of that attachment is returned, with its
	 * ReqIF file name in the comment, and it is registered once in the shared "attachments" map.
	 * Attachments without a file size are ignored.
	 */
	protected ArtifactDto getAttachment(TrackerItemDto item, ArtifactDto image) {
		if (item != null && item.getAttachments() != null && item.getAttachments().size() > 0 &&
				image != null && StringUtils.endsWithIgnoreCase(image.getName(), ".png")) {
			String baseName = StringUtils.substring(image.getName(), 0, -4), fileName = null;
			for (ArtifactDto attachment : item.getAttachments()) {
				if (attachment != null && (fileName = attachment.getName()) != null && attachment.getFileSize() != null) {
					int extIdx = fileName.lastIndexOf('.');
					if (extIdx > 0 && baseName.equals(fileName.substring(0, extIdx)) &&
							!".png".equalsIgnoreCase(fileName.substring(extIdx))) {
						// On re-export the previously stored "reqIF" name is reused so file names
						// stay stable; otherwise the name is id-version-filename, for example
						// "42-3-diag.vsd".
						String reqIFName = isReExport() ? attachment.getString("reqIF") : null;
						if (reqIFName == null) {
							reqIFName = attachment.getId() + "-" + attachment.getVersion() + "-" + fileName;
						}
						attachment = attachment.clone();
						attachment.setComment(reqIFName);
						attachment.setMimeType(getMimeType(fileName));

						@SuppressWarnings("unchecked")
						Map<String, ArtifactPlusContent> attached = (Map<String, ArtifactPlusContent>)get("attachments");
						if (!attached.containsKey(attachment.getComment())) {
							attached.put(attachment.getComment(), new ArtifactPlusContent(attachment, null));
						}
						return attachment;
					}
				}
			}
		}

		return null;
	}

	/**
	 * With a task id, the artifact is found only among that item's attachments. Without one, it is
	 * looked up directly in the user's entity cache. A null artifact id yields null.
	 */
	protected ArtifactDto getAttachment(Integer taskId, Integer artifactId) {
		ArtifactDto result = null;

		if (artifactId != null) {
			EntityCache cache = EntityCache.getInstance(getUser());
			if (taskId != null) {
				TrackerItemDto owner = cache.getTrackerItem(taskId);
				if (owner != null && owner.getAttachments() != null && owner.getAttachments().size() > 0) {
					for (ArtifactDto attachment : owner.getAttachments()) {
						if (attachment != null && artifactId.equals(attachment.getId())) {
							result = attachment;
							break;
						}
					}
				}
			} else {
				result = cache.getArtifact(artifactId);
			}
		}

		return result;
	}

	/**
	 * Parses a /displayDocument/ link. Parameters without '=' or with an empty key are ignored,
	 * and blank values become null. A URI without a query makes getQuery() return null, so split
	 * throws.
	 */
	protected ArtifactDto getAttachment(String href) throws URISyntaxException {
		URI uri = new URI(href);
		Map<String, String> params = new HashMap<>(8);
		for (String param : uri.getQuery().split("&")) {
			int sepIdx = param.indexOf("=");
			if (sepIdx > 0) {
				params.put(StringUtils.substring(param, 0, sepIdx).trim(),
					StringUtils.trimToNull(StringUtils.substring(param, sepIdx + 1)));
			}
		}

		// remove() takes out the consumed parameters. createInteger on a non-numeric value throws
		// NumberFormatException, which the Element overload catches and logs.
		Integer artifactId = NumberUtils.createInteger(params.remove("artifact_id"));
		Integer version = NumberUtils.createInteger(params.remove("version"));
		Integer taskId = NumberUtils.createInteger(params.remove("task_id"));

		ArtifactDto result = getAttachment(taskId, artifactId);

		if (result != null) {
			// The cached attachment is cloned before its version and comment are changed, so the
			// shared instance is not altered. An unknown artifact gets a new DTO named after the
			// path tail.
			result = result.clone();
		} else {
			result = new ArtifactDto(artifactId, StringUtils.substringAfter(uri.getPath(), "/displayDocument/"));
		}
		result.setVersion(version);
		String reqIFName = isReExport() ? result.getString("reqIF") : null;
		if (reqIFName == null) {
			reqIFName = result.getId() + "-" + result.getVersion() + "-" + result.getName();
		}
		result.setComment(reqIFName);

		@SuppressWarnings("unchecked")
		Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
		ArtifactPlusContent reqIFAttachment = attachments.get(reqIFName);
		// The first reference registers the attachment under its ReqIF name. Later references copy
		// metadata from the registered entry so all references agree.
		if (reqIFAttachment == null) {
			result.setMimeType(getMimeType(result.getName()));
			attachments.put(reqIFName, new ArtifactPlusContent(result, null));
		} else {
			ArtifactDto artifact = reqIFAttachment.getArtifact();
			result.setTypeId(artifact.getTypeId());
			result.setProject(artifact.getProject());
			result.setParent(artifact.getParent());
			result.setScopeName(artifact.getScopeName());
			result.setLastModifiedAt(artifact.getLastModifiedAt());
			result.setMimeType(artifact.getMimeType());
		}
		return result;
	}

	protected ArtifactDto getAttachment(Element element) {
		ArtifactDto attachment = null;
		if ("a".equals(element.tagName()) && StringUtils.contains(element.attr("href"), "/displayDocument/")) {
			try {
				attachment = getAttachment(element.attr("href"));
			} catch (Exception ex) {
				logger.warn("Invalid attachment href  URI: " + element.attr("href"), ex);
			}
		}
		return attachment;
	}

	/**
	 * Finds the attachment referenced by an embedded image.
	 *
	 * @param element the XHTML {@link Element} to inspect
	 * @param recursive whether the children of an "a" or "span" element are inspected as well
	 * @return the referenced image {@link ArtifactDto} or null
	 */
	protected ArtifactDto getImage(Element element, boolean recursive) {
		ArtifactDto image = null;
		if ("img".equals(element.tagName()) && StringUtils.contains(element.attr("src"), "/displayDocument/")) {
			try {
				image = getAttachment(element.attr("src"));
				// the image attributes must be preserved as much as possible
				for (String attrName : IMG_ATTRS) {
					String attrVal = element.attr(attrName);
					if (StringUtils.isNotBlank(attrVal)) {
						// This assumes getAttachment returned non-null. Any exception in the block
						// is only logged, and whatever image was already found is kept.
						image.setString(attrName, attrVal);
					}
				}
			} catch (Exception ex) {
				logger.warn("Invalid embedded image src URI: " + element.attr("src"), ex);
			}
		} else if (recursive && ("a".equals(element.tagName()) || "span".equals(element.tagName()))) {
			// only the direct children are visited
			for (Node node : element.childNodes()) {
				// The recursive call passes false, so only one level below an "a" or "span" is
				// searched. The first image found wins.
				if (node instanceof Element && (image = getImage((Element)node, false)) != null) {
					break;
				}
			}
		}
		return image;
	}

	/**
	 * Creates a copy of the given artifact of MIME type "image/png", whose image is placed
	 * into the "attachments" section.
	 *
	 * @param artifact attachment {@link ArtifactDto}
	 * @return {@link ArtifactDto} a png clone of the original artifact, a file type icon, or null.
	 */
	protected ArtifactDto getPNG(ArtifactDto artifact) {
		ArtifactDto result = null;
		if (StringUtils.equals(artifact.getMimeType(), "image/png")) {
			result = artifact; // don't need conversion as the original artifact is already a "image/png"
		} else if (StringUtils.startsWith(artifact.getMimeType(), "image/")) {
			// convert to clone of the original artifact with mime type image/png
			result = artifact.clone();
			// For example, "photo.jpg" becomes "photo.png", and a name without a '.' just gets
			// ".png" appended.
			result.setName(StringUtils.substringBeforeLast(artifact.getName(), ".") + ".png");
			result.setComment(StringUtils.substringBeforeLast(artifact.getComment(), ".") + ".png");
			result.setMimeType("image/png");
			// are we already converted?
			@SuppressWarnings("unchecked")
			Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
			// Converted PNGs are cached in "attachments" under the ".png" comment, so each source
			// image is converted only once.
			ArtifactPlusContent attachment = attachments.get(result.getComment());
			if (attachment == null) {
				BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(artifact);
				if (content != null) {
					InputStream input = null;
					File tempFile = null;
					try {
						// Convert it to PNG + put the binary into the attachments section
						if ((input = content.getInputStream()) != null) {
							BufferedImage bufferedImage = ImageIO.read(input);
							// If read returns null for an unsupported format, write throws. The
							// catch then deletes the temp file and returns null.
							ImageIO.write(bufferedImage, "png", tempFile = File.createTempFile("png-", null));
							// The stream is given ownership of the temp file and is expected to
							// delete it when closed.
							BinaryStreamDto pngFile = BinaryStreamDtoHelper.createFromStream(new AutoClosingInputStream(tempFile, true), tempFile.length());
							pngFile.setFileName(result.getName());
							pngFile.setMimeType(result.getMimeType());
							attachments.put(result.getComment(), new ArtifactPlusContent(result, pngFile));
						}
					} catch (final Throwable ex) {
						logger.error("Could not convert " + artifact + " to a PNG", ex);
						FileUtils.deleteQuietly(tempFile);
						result = null;
					} finally {
						if (input != null) {
							IOUtils.closeQuietly(input);
						}
					}
				} else {
					// Without binary content there is nothing to convert, so no image is returned.
					result = null; // the original artifact cannot be converted without its binary content
				}
			}
		} else {
			// fallback image for file icon
			BinaryStreamDto icon = EmbeddedFileExtractor.getFileTypePNG(getServletContext(), artifact.getName(), artifact.getMimeType());
			if (icon != null) {
				result = new ArtifactDto();
				result.setName(icon.getFileName());
				result.setComment(icon.getFileName());
				result.setMimeType(icon.getMimeType());
				// put the icon into the attachments section
				@SuppressWarnings("unchecked")
				Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
				if (!attachments.containsKey(icon.getFileName())) {
					attachments.put(icon.getFileName(), new ArtifactPlusContent(result, icon));
				}
			}
		}
		return result;
	}

	/**
	 * "Attaches" the given file embedded in the .reqifz archive to the given item.
	 *
	 * @param item {@link TrackerItemDto}
	 * @param artifacts {@link Map} of the {@link ArtifactConfiguration}s to store, by artifact id.
	 * @param attachment the attached document data.
	 */
	protected void addAttachment(TrackerItemDto item, Map<Integer, ArtifactConfiguration> artifacts,
			ArtifactDto attachment) throws XMLStreamException {
		ArtifactDto existing = null; String fileName = attachment.getName(); // saved original file name
		// The name is replaced from here on. The original is kept in fileName as the fallback
		// archive reference.
		attachment.setName(getFileName(attachment));
		List<ArtifactDto> attachments = (List<ArtifactDto>)item.getAttachments();
		if (attachments != null && !attachments.isEmpty()) {
			for (ArtifactDto artifact : attachments) {
				if (NamedDto.compareNames(artifact, attachment) == 0) {
					existing = artifact; break;
				}
			}
		} else {
			item.setAttachments(attachments = new ArrayList<>()); // don't leave null attachment list
		}
		// the attachments can only be read from a *.reqifz zip file container
		if (reqifz != null && (existing == null || !artifacts.containsKey(existing.getId()))) {
			try {
				// The archive entry is looked up by the reference kept in the comment. If the
				// comment is null, the original name is used.
				BinaryStreamDto file = reqifz.getFile(StringUtils.defaultString(attachment.getComment(), fileName));
				if (file != null) {
					file.setMimeType(attachment.getMimeType()); // mime type from ReqIF OBJECT tag
					if (existing != null) {
						// A clone is updated so the item's own attachment entry stays unchanged.
						// The clone is stored only in the artifacts map.
						ArtifactDto toUpdate = existing.clone();
						toUpdate.setComment(attachment.getComment()); // reference to the file in the *.reqifz
						attachment = toUpdate;
					} else {
						// A new attachment gets a pseudo id, so it can be keyed in the artifacts
						// map before it is persisted.
						attachment.setId(pseudoArtifactId());
						attachment.setTypeId(15);
						attachment.setProject(item.getProject());
						attachment.setParent(null);
					}
					attachment.setFileSize(file.getLength()); // display
					attachment.setString("reqIF", ArtifactManager.normalizedName(file.getFileName())); // export to XHTML
					// The artifacts map is keyed by artifact id. A second file under the same id
					// replaces the first.
					artifacts.put(attachment.getId(), new ArtifactConfiguration(attachment, file)); // copy the embedded contents from the *.reqifz
					if (existing == null) {
						attachments.add(attachment);
					}
				}
			} catch (final Exception ex) {
				// When a source reader exists, its location is attached to the error so the
				// failing position in the ReqIF is reported.
				if (source != null) {
					throw new XMLStreamException("addAttachment(" + attachment.getName() + ") failed", source.getLocation(), ex);
				} else {
					throw new XMLStreamException("addAttachment(" + attachment.getName() + ") failed", ex);
				}
			}
		}
	}

	/**
	 * Adds all embedded objects as attachments into the given tracker {@link TrackerItemDto}.
	 *
	 * @param item {@link TrackerItemDto} to fill up with attachments.
	 * @param field The {@link TrackerLayoutLabelDto field} where the objects are contained.
	 * @param objects {@link Map} of the embedded objects, by name.
	 * @param artifacts {@link Map} of the {@link ArtifactConfiguration}s to store, by artifact id.
	 */
	protected void addAttachments(TrackerItemDto item, TrackerLayoutLabelDto field, Map<String, ArtifactDto> objects,
			Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		if (item != null && objects != null && objects.size() > 0) {
			// item attachments may appear either from the <object/> tags or rich text content from <img/> tags
			for (ArtifactDto object : objects.values()) {
				// Walks from the outermost object down its chain of nested fallback objects
				// through getParent.
				for (ArtifactDto attachment = object, next = null; attachment != null; attachment = next) {
					// The next link must be taken before addAttachment runs, because addAttachment
					// may set the parent to null.
					next = attachment.getParent(); // read before addAttachment() clears the parent
					addAttachment(item, artifacts, attachment);
					// In the attachments field, or once an image is reached, only this object is
					// attached. Otherwise the loop goes on to the nested fallbacks.
					if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())
						|| StringUtils.startsWith(attachment.getMimeType(), "image/"))
					{
						break; // only the topmost attachment
					} // otherwise the nested fallback object(s) are attached as well
				}
			}
		}
	}

	/**
	 * Writes embedded files as ReqIF object tags.
	 *
	 * @param attachments {@link List} of {@link ArtifactDto} to be written as <code>object</code> tags into a <code>div</code>.
	 */
	protected void writeAttachments(List<? extends ArtifactDto> attachments) throws XMLStreamException {
		if (attachments != null && attachments.size() > 0) {
			ServletContext context = getServletContext();
			@SuppressWarnings("unchecked")
			Map<String, ArtifactPlusContent> attached = (Map<String, ArtifactPlusContent>)get("attachments");
			Map<String, ArtifactDto> images = new HashMap<>(attachments.size());
			Map<ArtifactDto, ArtifactDto> files = new LinkedHashMap<>(attachments.size());
			for (ArtifactDto attachment : attachments) { // map each file to its PNG image, if any
				if (attachment != null && attachment.getFileSize() != null) {
					// preserve the existing ReqIF object name on re-export
					String reqIFName = isReExport() ? attachment.getString("reqIF") : null;
					if (reqIFName == null) {
						// use the file id and revision as the ReqIF file name
						reqIFName = attachment.getId() + "-" + attachment.getVersion() + "-" + attachment.getName();
					}
					// A clone is changed so the caller's attachments keep their own comment and
					// MIME type.
					attachment = attachment.clone();
					attachment.setComment(reqIFName); // "comment" contains the file reference between the ReqIF XHTML and the ".reqifz" containing the binary content
					attachment.setMimeType(context.getMimeType(attachment.getName()));
					// Only the first artifact under a reference is registered, with null content.
					if (!attached.containsKey(attachment.getComment())) {
						attached.put(attachment.getComment(), new ArtifactPlusContent(attachment, null));
					}
					if (StringUtils.endsWithIgnoreCase(attachment.getName(), ".png")) {
						// A PNG serves as its own image. It also stays in files, because it is
						// written as an object unless another file claims it.
						images.put(attachment.getName(), attachment); files.put(attachment, attachment); // a ".png" file is its own image
					} else {
						files.put(attachment, null); // the image is assigned below
					}
				}
			}
			if (files.size() > 0) {
				if (images.size() > 0) { // use an attached ".png" file with the same base name as the image of a file
					Set<ArtifactDto> assigned = new HashSet<>(images.size());
					for (Map.Entry<ArtifactDto, ArtifactDto> file : files.entrySet()) {
						final String fileName = file.getKey().getName();
						if (file.getValue() == null) {
							int extIdx = fileName.lastIndexOf('.');
							if (extIdx > 0) {
								// For example, "spec.docx" looks for "spec.png". A name without
								// '.', or one starting with '.', gets no match.
								ArtifactDto image = images.get(fileName.substring(0, extIdx) + ".png");
								if (image != null) {
									assigned.add(image); file.setValue(image);
								}
							}
						}
					} if (assigned.size() > 0) {
						// A PNG assigned as another file's image is not written again as a
						// separate object. It appears only nested under that file.
						files.keySet().removeAll(assigned); assigned.clear();
					} // the images of the remaining files will be generated from the files themselves
					images.clear();
				}
				// Files that still have no image get one from getPNG inside writeObject.
				target.writeStartElement("reqif-xhtml", "div", "http://www.w3.org/1999/xhtml");
				for (Map.Entry<ArtifactDto, ArtifactDto> file : files.entrySet()) {
					writeObject(file.getKey(), file.getValue(), null);
				}
				target.writeEndElement();
			}
		}
	}

	/**
	 * Reads an embedded <code>img</code> tag from the XHTML.
	 *
	 * @param html {@link StringBuilder} that will receive the <code>img</code> tag if its image is not in the *.reqifz.
	 * @param writer {@link StringBuilderWriter} on the html, used for escaping HTML tag attributes.
	 * @return the {@link ArtifactDto} described by the image,
	 * or null if the image isn't contained in the *.reqifz file.
	 * <p>
	 * Side-effect is changing the input XML stream!
	 */
	protected ArtifactDto readImage(StringBuilder html, StringBuilderWriter writer) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "img");
		ArtifactDto image = new ArtifactDto();
		StringBuilder content = new StringBuilder();
		int attCount = source.getAttributeCount();
		for (int i = 0; i < attCount; i++) {
			String attName = source.getAttributeLocalName(i);
			if ("src".equals(attName)) {
				image.setName(source.getAttributeValue(i));
			} else if (IMG_ATTRS.contains(attName)) {
				image.setAttribute(attName, source.getAttributeValue(i));
			}
		}
		// Child elements are appended as markup and text is appended as is. The result becomes the
		// comment when the file is in the archive.
		for (int state = source.next(); state != XMLStreamConstants.END_ELEMENT; state = source.next()) {
			if (state == XMLStreamConstants.START_ELEMENT) {
				XMLStreamReaderUtil.append(source, content);
			} else if (source.hasText()) {
				content.append(source.getText());
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "img");
		// An image is treated as an attachment only if its src names a file in the archive.
		if (reqifz != null && reqifz.hasFile(image.getName())) {
			// guess the mime type from the file name
			image.setMimeType(StringUtils.defaultString(EmbeddedFileExtractor.getMimeType(image.getName()), "image/png"));
			image.setComment(content.length() > 0 ? content.toString() : null);
			return image;
		} else {
			// keep the original image reference unchanged in the HTML
			image.setAttribute("src", image.getName());
			html.append("<img");
			for (Map.Entry<String, Object> attrib : image.getAttributes().entrySet()) {
				html.append(" ").append(attrib.getKey()).append("=\"");
				try {
					// Attribute values are written escaped through the writer that backs html.
					htmlEscaper.translate(attrib.getValue().toString(), writer);
				} catch (final IOException ex) {
					logger.warn("Writing '" + attrib.getKey() + "'='" + attrib.getValue() + "' failed", ex);
				}
				html.append("\"");
			}
			html.append("/>");
		}
		return null;
	}

	/**
	 * Read the embedded <code>object</code> tag and only preserve
	 * the information needed for locating the binary contents,
	 * such as file name, file type and nested fallback object.
	 *
	 * @return {@link ArtifactDto} read from the given tag contents.
	 * <p>
	 * Side-effect is changing the input XML stream!
	 */
	protected ArtifactDto readObject() throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "object");
		ArtifactDto object = new ArtifactDto();
		StringBuilder content = new StringBuilder();
		int attCount = source.getAttributeCount();
		for (int i = 0; i < attCount; i++) { // the source "data" attribute is used for addressing the file, while "type" is its mime type.
			object.setAttribute(source.getAttributeLocalName(i), source.getAttributeValue(i));
		}
		for (int state = source.next(); state != XMLStreamConstants.END_ELEMENT; state = source.next()) {
			if (state == XMLStreamConstants.START_ELEMENT) {
				// a nested object is the fallback of this object
				if ("object".equals(source.getLocalName())) {
					// Only the last nested object is kept as the fallback. The recursive call
					// consumes it up to its end tag.
					object.setParent(readObject());
				} else {
					XMLStreamReaderUtil.append(source, content);
				}
			} else if (source.hasText()) {
				content.append(source.getText());
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "object");
		object.setName(object.getString("data"));
		object.setMimeType(object.getString("type"));
		// When a fallback object exists, its comment replaces this object's own text content.
		object.setComment(object.getParent() != null
			? object.getParent().getComment()
			: (content.length() > 0 ? content.toString() : null)
		);
		return object;
	}

	/**
	 * Writes an object tag.
	 *
	 * @param artifact {@link ArtifactDto} to export.
	 * @param image PNG image of a non PNG artifact, or null to create it.
	 * @param body alternative text representation.
	 */
	protected void writeObject(ArtifactDto artifact, ArtifactDto image, String body) throws XMLStreamException {
		if (artifact != null) {
			boolean isPNG = StringUtils.endsWithIgnoreCase(artifact.getName(), ".png");
			target.writeStartElement("reqif-xhtml", "object", "http://www.w3.org/1999/xhtml");
			target.writeAttribute("data", artifact.getComment()); // file reference for getting the content of the embedded file in the ReqIF bundle
			target.writeAttribute("type", StringUtils.defaultString(artifact.getMimeType(), "application/octet-stream"));
			// write only the image attributes
			for (String attName : IMG_ATTRS) {
				String attVal = artifact.getString(attName);
				if (attVal != null) {
					target.writeAttribute(attName, attVal); // e.g. alternative text
				}
			} if (isPNG) {
				target.writeCharacters(StringUtils.defaultString(body, artifact.getName()));
			} else { // a non PNG object gets a nested PNG object as fallback
				if (image == null) {
					// Here isPNG is always false, so the image always comes from getPNG. It may be
					// null, and then writeObject writes nothing for the fallback.
					image = isPNG ? artifact : this.getPNG(artifact);
				}
				// The fallback object's body is the original file name.
				writeObject(image, null, artifact.getName());
			} target.writeEndElement();
		}
	}

	/**
	 * Reads the XHTML content of the current element.
	 * <p>
	 * Side-effect is reading all events from the source and leaving the reader in a state
	 * that it is positioned at the corresponding END_ELEMENT event!
	 * </p>
	 * @param objects {@link Map} to fill up with embedded <code>object</code> and <code>img</code> tags,
	 * or null if these tags are to be kept in the HTML.
	 *
	 * @return {@link String} XHTML read, without trailing whitespace and without a single wrapping tag, or null if empty.
	 */
	protected String readXHTML(Map<String, ArtifactDto> objects) throws XMLStreamException {
		int depth = 0; String wrapper = null;
		StringBuilderWriter writer = new StringBuilderWriter(128); StringBuilder html = writer.getBuilder();
		// The loop also stops at END_DOCUMENT, so truncated input returns whatever was collected
		// rather than looping.
		for (int state = source.next(); state != XMLStreamConstants.END_DOCUMENT; state = source.next()) {
			if (state == XMLStreamConstants.START_ELEMENT) {
				String tagName = source.getLocalName();
				if (XHTML_IGNORE_TAGS.contains(tagName)) {
					// skipElement consumes the whole ignored element, including its end tag. The
					// loop then continues with the next event without changing depth.
					skipElement(); continue; // to the next STAX event, not to the next XML element
				} else if (depth == 0) {
					// A second top-level start tag means the content has more than one root, so no
					// single wrapper may be removed.
					wrapper = null; // another top level tag, so the content is not wrapped
				} if ("object".equals(tagName) && objects != null) {
					// readObject and readImage consume the element up to its end tag, so depth is
					// not incremented for them.
					ArtifactDto object = addFirstImage(readObject(), html);
					// The first object read under a given name wins. Later objects with the same
					// name are not added again.
					if (object != null && !objects.containsKey(object.getName())) {
						objects.put(object.getName(), object);
					}
				} else if ("img".equals(tagName) && objects != null) {
					// readImage returns null when the image is not in the archive. In that case it
					// has already appended an img tag to html.
					ArtifactDto object = addFirstImage(readImage(html, writer), html);
					if (object != null && !objects.containsKey(object.getName())) {
						objects.put(object.getName(), object);
					}
				} else {
					int attCount = source.getAttributeCount();
					// A tag is recorded as the wrapper only as the first output at depth 0, with
					// no attributes, and as one of XHTML_WRAPPERS. Otherwise it stays an ordinary
					// tag.
					if (depth == 0 && XHTML_WRAPPERS.contains(tagName) && attCount == 0 && html.length() == 0) {
						wrapper = tagName;
					} html.append("<").append(tagName);
					for (int i = 0; i < attCount; i++) {
						String attName = source.getAttributeLocalName(i), attVal = source.getAttributeValue(i);
						html.append(" ").append(attName).append("=\"");
						try {
							htmlEscaper.translate(attVal, writer);
						} catch (final IOException ex) {
							logger.warn("Writing '" + attName  + "'='" + attVal + "' failed", ex);
						} // a link to a bare object identifier gets an extra "data-wikilink" attribute referencing the item
						// An href with no '.', ':' or '/' is treated as a bare object identifier.
						// For example, href="REQ-7" also gets data-wikilink="ISSUE:REQ-7".
						html.append("\""); if ("a".equals(tagName) && "href".equals(attName) && StringUtils.isNotBlank(attVal) && !StringUtils.containsAny(attVal, '.', ':', '/')) {
							html.append(" ").append("data-wikilink").append("=\"ISSUE:").append(htmlEscaper.translate(attVal)).append("\"");
						}
					} html.append(">"); ++depth;
				}
			} else if (state == XMLStreamConstants.END_ELEMENT) {
				String tagName = source.getLocalName();
				// End tags of ignored elements are skipped here so they neither close a tag nor
				// end the loop at depth 0.
				if (!XHTML_IGNORE_TAGS.contains(tagName)) {
					if (depth == 0) {
						// At depth 0 this END_ELEMENT belongs to the element whose content is
						// being read. Breaking here leaves the reader positioned on it, as the
						// method contract requires.
						break; // the end of the enclosing element reached
					} html.append("</").append(tagName).append(">");
					--depth;
				}
			} else if (source.hasText()) {
				String text = source.getText();
				if (depth == 0) {
					if (html.length() == 0) {
						// Leading whitespace is dropped only before any output exists. Trailing
						// whitespace is trimmed after the loop.
						text = StringUtils.stripStart(text, null);
					} if (StringUtils.isNotBlank(text)) {
						// Non-blank top-level text lies outside any wrapper, so the content must
						// keep its outer tag.
						wrapper = null; // top level text, so the content is not wrapped
					}
				}
				if (StringUtils.isNotBlank(text)) {
					// Wiki-link escaping is applied only to text with visible characters.
					// Whitespace-only text is HTML-escaped as is.
					text = escapeWikiLinks(text);
				}
				try {
					htmlEscaper.translate(text, writer);
				} catch (final IOException ex) {
					logger.warn("Writing text '" + text + "' failed", ex);
				}
			}
		} while (html.length() > 0 && Character.isWhitespace(html.charAt(html.length() - 1))) {
			html.deleteCharAt(html.length() - 1);
		} // remove the unnecessary wrapping tag
		// The wrapper is stripped only if it is still set and still brackets the whole trimmed
		// text. Any second top-level tag, any non-blank top-level text, and any attribute or
		// preceding content on the first tag clears or prevents it.
		if (wrapper != null && StringUtils.startsWithIgnoreCase(html, "<" + wrapper + ">") && StringUtils.endsWithIgnoreCase(html, "</" + wrapper + ">")) {
			// Deletes the closing tag first so the opening tag's offsets stay valid. For wrapper
			// "p" and html "<p>ab</p>" (length 9), it removes 4 characters from index 5, then 3
			// characters from index 0, which leaves "ab".
			html = html.delete(html.length() - wrapper.length() - 3, html.length()).delete(0, wrapper.length() + 2);
		} return html.length() > 0 ? html.toString() : null;
	}

	/**
	 * Writes an XHTML tag with its attributes and content to the target stream.
	 *
	 * @param item the {@link TrackerItemDto} being written
	 * @param element the {@link Element} to write
	 */
	protected void writeXHTML(TrackerItemDto item, Element element) throws XMLStreamException {
		if (element != null) {
			List<Node> content = element.childNodes();
			boolean isEmpty = (content == null || content.isEmpty());
			if (isEmpty) {
				// Childless elements are written as empty elements, so no end tag must follow.
				target.writeEmptyElement("reqif-xhtml", element.tagName(), "http://www.w3.org/1999/xhtml");
			} else {
				target.writeStartElement("reqif-xhtml", element.tagName(), "http://www.w3.org/1999/xhtml");
			} // all attributes are kept only when exporting to codeBeamer
			Attributes attributes = element.attributes();
			if (attributes != null && attributes.size() > 0) {
				boolean allAttributes = isExportToCodeBeamer();
				for (Attribute attribute : attributes.asList()) {
					// For any other target, "data-" attributes and the "class" attribute are
					// dropped.
					if (!allAttributes && (StringUtils.startsWith(attribute.getKey(), "data-") || XHTML_IGNORE_ATTR.contains(attribute.getKey()))) {
						continue; // skip "data-" and ignored attributes
					} target.writeAttribute(attribute.getKey(), attribute.getValue());
				}
			} if (!isEmpty) {
				writeXHTML(item, content); // process any sub-tags recursively
				target.writeEndElement(); // close the currently open element
			}
		}
	}

	/**
	 * Remove all HTML tags and convert the XHTML into plain text
	 *
	 * @param html {@link String} HTML contents
	 * @return {@link String} the trimmed plain text or null if no text content left!
	 */
	public static String cleanXHMTL(String html) {
		String result = StringUtils.trimToNull(html);
		if (result != null) {
			// Jsoup's Cleaner with an empty whitelist removes all tags, leaving only text.
			Document clean = htmlCleaner.clean(Jsoup.parseBodyFragment(result));
			clean.outputSettings().charset("UTF-8");
			clean.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
			clean.outputSettings().prettyPrint(false);
			result = StringUtils.trimToNull(clean.body().text());
		} return result;
	}

	/**
	 * Writes the first link of the given nodes, with links to exported tracker items
	 * converted into ReqIF object references and other links made absolute.
	 *
	 * @param item the {@link TrackerItemDto} being written
	 * @param nodes {@link List} of parsed {@link Node}s.
	 */
	protected void writeInterwikiLink(TrackerItemDto item, List<Node> nodes) throws XMLStreamException {
		if (nodes != null && nodes.size() > 0) {
			for (Node node : nodes) {
				if (node instanceof Element) {
					Element element = (Element)node;
					if ("a".equals(element.tagName())) {
						String base = (String)get("codeBeamerBaseUrl");
						// determine the issueId from the tracker item URL
						String href = element.attr("href"), itemId = StringUtils.substringAfter(href, "/issue/");
						if (StringUtils.isEmpty(itemId)) {
							itemId = StringUtils.substringAfter(href, "/item/");
						} if (StringUtils.isNotBlank(itemId)) {
							int end = StringUtils.indexOfAny(itemId, '?', '/'); if (end > 0) {
								itemId = itemId.substring(0, end);
							}
						} if (StringUtils.isNumeric(itemId)) try { // verify the ID is within the exported tracker items
							TrackerItemDto linked = EntityCache.getInstance(this.getUser()).getTrackerItem(Integer.valueOf(itemId));
							// Only links to items in trackers of this export are rewritten into
							// object references.
							if (linked != null && exportConfig.getTracker(linked.getTracker().getId()) != null) {
								// On re-export the item's existing ReqIF id is preferred.
								href = isReExport() ? getReqIFId(linked) : null;
								if (href == null) { // otherwise reference the item by data model name and item id
									href = exportConfig.getDataModel().getName() + "-" + linked.getId();
								}
								element.attr("href", href); // replace the tracker item HREF with a ReqIF object reference
								// Setting href to the base makes the following prefix check pass,
								// so the rewritten reference stays relative.
								href = base; // so that the base URL is not prepended
							}
						} catch (final Throwable ex) {
							logger.warn("Could not convert Interwiki Link " + element + " into a ", ex);
						} if (!StringUtils.startsWith(href, base)) {
							element.attr("href", base + href);
						} element.removeAttr("title"); // clean-up
						// Only the first "a" element among the nodes is written.
						writeXHTML(item, element); break;
					}
				}
			}
		}
	}

	protected void writeXHTML(TrackerItemDto item, List<org.jsoup.nodes.Node> nodes) throws XMLStreamException {
		if ((nodes != null) && (nodes.size() > 0)) {
			// Leading and trailing comments and blank text nodes are trimmed so only the content
			// between them is written; whitespace inside that range is kept.
			int start = 0, end = nodes.size();
			for (int i = 0; i < nodes.size(); ++i) {
				Node node = nodes.get(i);
				if ((node instanceof Comment) ||
					((node instanceof TextNode) && ((TextNode)node).isBlank())) {
					start += 1;
				} else {
					break;
				}
			}
			// Stops at start, so a list made only of comments and blank text gives end == start
			// and writes nothing.
			for (int i = end - 1; i >= start; --i) {
				Node node = nodes.get(i);
				if ((node instanceof Comment) ||
					((node instanceof TextNode) && ((TextNode)node).isBlank())) {
					end -= 1;
				} else {
					break;
				}
			}
			
			for (int i = start; i < end; ++i) {
				Node node = nodes.get(i);
				if (node instanceof TextNode) {
					target.writeCharacters(((TextNode)node).text());
				} else if (node instanceof Element) {
					Element element = (Element)node;
					ArtifactDto image = getImage(element, true);
					if (image != null) {
						ArtifactDto attachment = getAttachment(element);
						if (attachment == null) {
							attachment = getAttachment(item, image);
						}
						// When an attachment is found, it is written as the object and the image
						// as its preview; otherwise the image itself is written with no preview.
						writeObject(attachment != null ? attachment : image, attachment != null ? image : null, null);
					} else if ("span".equals(element.tagName()) && "wikiContent".equals(element.attr("class"))) {
						writeXHTML(item, element.childNodes());
					} else if ("span".equals(element.tagName()) && "interwikilink".equals(element.attr("class"))) {
						writeInterwikiLink(item, element.childNodes());
					} else if (!XHTML_IGNORE_TAGS.contains(element.tagName())) {
						writeXHTML(item, element);
					}
	            } else if (node instanceof DataNode) {
					// DataNode content is written as CDATA so its markup characters reach the
					// output unescaped.
					target.writeCData(((DataNode)node).getWholeData());
	            }
			}
		}
	}
	
	protected void writeXHTML(TrackerItemDto item, String html) throws XMLStreamException {
		if (StringUtils.isNotBlank(html)) {
			// The html is parsed as a body fragment and only the body's children are written, so
			// any html and body wrappers never reach the output.
			List<org.jsoup.nodes.Node> nodes = Jsoup.parseBodyFragment(html).body().childNodes();
			// All content goes inside one div in the ReqIF XHTML namespace, with the prefix
			// reqif-xhtml.
			target.writeStartElement("reqif-xhtml", "div", "http://www.w3.org/1999/xhtml");
			writeXHTML(item, nodes);
			target.writeEndElement();
		}
	}
	
	protected Object decodeFieldValue(TrackerConfigurationDto tracker, TrackerLayoutLabelDto field, 
							Object value, boolean asPlainText) throws XMLStreamException {
		// A null field or null value is returned unchanged.
		if (field != null && value != null) {
			switch (field.getInputType()) {
				case 3:
					value = readDate((String)value);
					break;
				case 6: {
					Map<String, TrackerChoiceOptionDto> options = 
						(Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
					List<String> optIds = null;
					List<TrackerChoiceOptionDto> values = null;
					if ((options != null) && (value instanceof List) && 
						(optIds = (List<String>)value).size() > 0) {
						values = new ArrayList<TrackerChoiceOptionDto>(optIds.size());
						for (String optId : optIds) {
							TrackerChoiceOptionDto option = options.get(optId);
							if ((option != null) && 
								(tracker == null || 
								(option = tracker.getChoiceOption(field.getId(), option.getId())) != null)) {
								values.add(option);
							}
						}
					}
					if (values != null && values.size() > 0) {
						// A foreign-key field takes only the first resolved option; any others are
						// dropped.
						value = field.isForeignKey() ? values.get(0) : values;
					} else {
						value = null;
					}
					break;
				}
				case 10: {
					Integer targetType = null;
					// When plain text is requested, or the field's targetType is 0, the XHTML is
					// cleaned and unescaped instead of being converted to wiki markup.
					if (asPlainText || 
					   (((targetType = field.getInteger("targetType")) != null) && 
					   targetType.intValue() == 0)) {
						value = unescapeWikiLinks(cleanXHMTL((String)value));
					} else {
						value = htmlToWiki((String)value);
						value = WikiHookUtils.fixLineEndings((String)value);
					}
					break;
				}
				default:
					try {
						value = TrackerLayoutLabelDto.decodeString(null, (String)value, 
							// document flags are decoded with a fixed input type
							TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId()) ? 
							4 : field.getInputType());
					} catch (Exception e) {
						// Decoding failures are rethrown as XMLStreamException, with the reader's
						// current location attached when a source is open.
						if (source != null) {
							throw new XMLStreamException("Decoding field " + field + 
								" value \"" + value + "\" failed", source.getLocation(), e);
						} else {
							throw new XMLStreamException("Decoding field " + field + 
									" value \"" + value + "\" failed", e);
						}
					}
					break;
			}
		}
		return value;
	}
	
	protected static String encodeFieldValue(TrackerLayoutLabelDto field, Object value) {
		String encoded = null;
		if (field != null && value != null) {
			switch (field.getInputType()) {
				case 3:
					// Dates are written in ISO format without milliseconds; the value must be a
					// Date or this throws ClassCastException.
					encoded = ISO_DATE_TIME.print(((Date)value).getTime());
					break;
				case 5:
				case 6:
				case 7: {
					Collection<? extends NamedDto> values = value instanceof Collection ? 
						(Collection<? extends NamedDto>)value : value instanceof NamedDto ? 
						Collections.singletonList((NamedDto)value) : null;
					if (values != null && values.size() > 0) {
						Set<String> names = PersistenceUtils.grabNames(values);
						if (names != null && names.size() > 0) {
							// Names are joined with a comma and a space, for example "High, Low".
							encoded = StringUtils.join(names, ", ");
						}
					}
					break;
				}
				default:
					encoded = value.toString();
					break;
			}
		}
		return encoded;
	}
	
	protected void setItemFieldValue(TrackerConfigurationDto tracker, TrackerItemDto item, 
			TrackerLayoutLabelDto field, Object value, Map<String, ArtifactDto> objects, 
			Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		if (item != null && field != null && field.getId() != null) {
			// The raw ReqIF value is decoded first, so every branch below works on the decoded
			// form.
			value = decodeFieldValue(tracker, field, value, false);
			try {
				if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId())) {
					// The flags field only sets the deleted state. Any value other than
					// Boolean.TRUE clears it.
					item.setDeleted(Boolean.TRUE.equals(value));
				} else if (field.isTableColumn()) {
					// Table columns are always written to row 0 of the table, at the column index
					// taken from the field id.
					int tbl = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
					int col = TrackerLayoutLabelDto.getTableColumnIndex(field.getId().intValue());
					item.setTableCell(tbl, 0, col, 
						TrackerItemFieldHandler.encodeString(field, value));
				} else if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) ||
						  (this.isResponse() && StringUtils.equals(field.getName(), "ReqIF.ForeignID"))) {
					// ignored
				} else {
					if (value == null) {
						// fall back to the value of the tracker's new item template
						value = field.getValue(tracker.getNewItemTemplate());
					}
					field.setValue(item, value);
				}
				if (TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId()) &&
					field.getInputType() == 10) {
					item.setDescriptionFormat("W");
			    }
				addAttachments(item, field, objects, artifacts);
			} catch (Throwable e) {
				if (source != null) {
					throw new XMLStreamException(item.getTracker() + ": Set " + field + " = " + value + " failed", source.getLocation(), e);
				} else {
					throw new XMLStreamException(item.getTracker() + ": Set " + field + " = " + value + " failed", e);
				}
			}
		}
	}
	
	protected void setItemFieldValues(TrackerConfigurationDto tracker, TrackerItemDto item, 
					Map<String, TrackerLayoutLabelDto> fields, Map<String, AttrValue> values, 
					Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		if (tracker != null && item != null && fields != null && fields.size() > 0) {
			for (Map.Entry<String, TrackerLayoutLabelDto> entry : fields.entrySet()) {
				TrackerLayoutLabelDto field = entry.getValue();
				AttrValue value = values != null ? values.get(entry.getKey()) : null;
				
				if (value == null) {
					// A field with no incoming value takes the "default" from its ReqIF data, if
					// there is one. Otherwise null is passed, and the field falls back to the
					// template.
					Map<String, Object> reqIFData = ImportConfiguration.getReqIFData(field);
					Object dfltValue = reqIFData != null ? reqIFData.get("default") : null;
					if (dfltValue != null) {
						value = new AttrValue(null, dfltValue, null);
					}
				}
				setItemFieldValue(tracker, item, field, 
						value != null ? value.value : null, 
						value != null ? value.objects : null, 
						artifacts);
			}
		}
	}
	
	protected void setItemQualifiers(TrackerItemDto item, List<ItemsQualifier> qualifiers) 
																	throws XMLStreamException {
		if (item != null && qualifiers != null && qualifiers.size() > 0) {
			for (ItemsQualifier qualifier : qualifiers) {				
				try {
					qualifier.apply(item);
				} catch (Throwable cause) {
					if (source != null) {
						throw new XMLStreamException(item.getTracker() + 
							": Applying qualifier " + qualifier + " failed", 
							source.getLocation(), cause); 	
					} else {
						throw new XMLStreamException(item.getTracker() + 
							": Applying qualifier " + qualifier + " failed", cause);
					}
				}
			}
		}
	}
	
	protected String getBorderStyle(TrackerLayoutLabelDto field, List<String> optIds) {
		Map<String, TrackerChoiceOptionDto> options = 
			(Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
		// optIds must not be null, because size() is called on it directly.
		if (options != null && optIds.size() > 0) {
			for (String optId : optIds) {
				TrackerChoiceOptionDto option = options.get(optId);
				if (option != null) {
					if (StringUtils.startsWith(option.getName(), "TableBorder")) {
						// Strips the 11-character "TableBorder" prefix, for example
						// "TableBorderDotted" becomes "dotted".
						String style = option.getName().substring(11).
							toLowerCase();
						// border-style property never has 'full' value
						if ("full".equals(style)) {
							style = "solid";
						}
						// The cached option is renamed in place, so later lookups see the CSS name
						// and no longer match the prefix.
						option.setName(style);
					}
					// Returns the first option that resolves. Ids after it are ignored.
					return option.getName();
				}
			}
		}
		return null;
	}
	
	protected String getCellAlign(TrackerLayoutLabelDto field, List<String> optIds) {
		Map<String, TrackerChoiceOptionDto> options = 
			(Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
		if (options != null && optIds.size() > 0) {
			for (String optId : optIds) {
				TrackerChoiceOptionDto option = options.get(optId);
				if (option != null) {
					if (StringUtils.startsWith(option.getName(), "Cell")) {
						// Strips the 4-character "Cell" prefix, for example "CellLeft" becomes
						// "left".
						String align = option.getName().substring(4).
							toLowerCase();
						// align property is justify instead of full
						if ("full".equals(align)) {
							align = "justify";
						}
						option.setName(align);
					}
					return option.getName();
				}
			}
		}
		return null;
	}
	
	protected void setCellAttribs(TrackerItemDto item, Map<String, TrackerLayoutLabelDto> fields, 
						   Map<String, AttrValue> values) {
		if (item != null && fields != null && fields.size() > 0 && 
			values != null && values.size() > 0) {
			String[] borders = null;
			for (Map.Entry<String, AttrValue> entry : values.entrySet()) {
				TrackerLayoutLabelDto field = fields.get(entry.getKey());
				AttrValue value = entry.getValue();
				
				if (field != null && value != null && 
					StringUtils.startsWith(field.getName(), "Table")) {
					if (field.getName().endsWith("Border")) {
						// For a name like "TableTopBorder", this strips "Table" (5 characters) and
						// "Border" (6 characters) to get "Top", then looks it up in BORDER_NAMES.
						int border = ArrayUtils.indexOf(DoorsTableManager.BORDER_NAMES, 
							StringUtils.substring(field.getName(), 5, 
												  -6));
						if (border != -1 && value.value instanceof List) {
							if (borders == null) {
								// The array has four slots, one per border. Borders that have no
								// value stay null.
								borders = new String[4];
							}
							borders[border] = getBorderStyle(field, (List<String>)value.value);
						}
					} else if (field.getName().endsWith("CellAlign") &&
							   value.value instanceof List) {
						DoorsTableManager.setCellAlign(
							item, getCellAlign(field, (List<String>)value.value));
					} else if (field.getName().endsWith("CellWidth") &&
						       value.value instanceof String) {
						DoorsTableManager.setCellWidth(item, (String)value.value);
					}
				}
			}
			// All borders are collected first and then applied together in one call.
			if (borders != null) {
				DoorsTableManager.setCellBorders(item, borders);
			}
		}
	}
	
	protected int countReferences(AttributedDto dto) {
		// The counter is stored as the "count" attribute on the dto itself, so counts build up
		// across calls for the same dto.
		Counter counter = (Counter)dto.getAttribute("count");
		if (counter == null) {
			dto.setAttribute("count", counter = new Counter());
		}
		counter.increase();
		return counter.count;
	}
	
	protected void countReferences(TrackerDto type, Map<String, AttrValue> values) {
		if (type != null) {
			countReferences(type);
			if (values != null && values.size() > 0) {
				Map<String, TrackerLayoutLabelDto> attribs = 
						(Map<String, TrackerLayoutLabelDto>)type.getAttribute("attributes");
				for (Map.Entry<String, AttrValue> entry : values.entrySet()) {
					// The type must carry an "attributes" map when values are present; otherwise
					// this throws NullPointerException.
					TrackerLayoutLabelDto attrib = attribs.get(entry.getKey());
					AttrValue value = entry.getValue();
					
					if (attrib != null && value != null) {
						countReferences(attrib);
						if (value.value != null) {
							Set<Object> first10Values = (Set<Object>)attrib.getAttribute("values");
							if (first10Values == null) {
								attrib.setAttribute("values", first10Values = new LinkedHashSet<Object>(10));
							}
							// At most 10 sample values are kept per attribute. A collection may
							// push the set past 10 within a single call.
							if (first10Values.size() < 10) {
								Object obj = value.value;
								try {
									// Samples are decoded as plain text without a tracker. Choice
									// options are counted rather than sampled, and strings are
									// HTML-escaped.
									obj = decodeFieldValue(null, attrib, obj, true);
									if (obj instanceof Collection) {
										for (Object item : (Collection)obj) {
											if (item instanceof TrackerChoiceOptionDto) {
												countReferences((TrackerChoiceOptionDto)item);
											} else if (item instanceof String) {
												first10Values.add(htmlEscaper.translate((String)item));
											} else if (item != null) {
												first10Values.add(item);
											}
										}
									} else if (obj instanceof TrackerChoiceOptionDto) {
										countReferences((TrackerChoiceOptionDto)obj);
									} else if (obj instanceof String) {
										first10Values.add(htmlEscaper.translate((String)obj));
									} else if (obj != null) {
										first10Values.add(obj);
									}
								} catch (Throwable cause) { 
									// ignored
								}
							}
						}
					}
				}
			}
		}
	}
	
	protected TrackerLayoutDto readSpecTypeRef(String typeClass, 
			Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		// Expects the reader on the TYPE start tag and leaves it on the TYPE end tag. A type that
		// is unknown, or missing its reference, returns null.
		source.require(START_ELEMENT, null, "TYPE");
		String typeRef = typeClass + "-TYPE-REF";
		TrackerLayoutDto type = null;
		while (source.nextTag() != END_ELEMENT) {
			String tagName = source.getLocalName();
			if (typeRef.equals(tagName)) {
				String typeName = source.getElementText();
				type = types != null ? types.get(typeName) : null;
			} else {
				skipElement();
			}
		}
		source.require(END_ELEMENT, null, "TYPE");
		return type;				
	}
	
	protected void writeSpecTypeRef(String typeClass, SpecTypeExportConfiguration specType) throws XMLStreamException {
		target.writeStartElement("TYPE");
		target.writeStartElement(typeClass + "-TYPE-REF");
		target.writeCharacters(specType.getReqIFId());
		target.writeEndElement();
		target.writeEndElement();
	}	
	
	protected void countSpecObjects(Map<String, TrackerLayoutDto> types, 
						Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(START_ELEMENT, null, "SPEC-OBJECTS");
		while (source.nextTag() != END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("SPEC-OBJECT".equals(tagName)) {
				countSpecObject(types, objects);
			} else {
				skipElement();
			}
		}
		source.require(END_ELEMENT, null, "SPEC-OBJECTS");		
	}
	
	protected void readSpecObjects(Map<String, TrackerLayoutDto> types, 
			Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(START_ELEMENT, null, "SPEC-OBJECTS");
		while (source.nextTag() != END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("SPEC-OBJECT".equals(tagName)) {
				SpecObject object = readSpecObject(types);
				if (object != null && object.getType() != null) {
					String reqIfId = object.getReqIFId();
					// Keeps the first SPEC-OBJECT seen for an identifier: put() replaces it, so
					// the earlier one is put back and the later duplicate is only logged.
					SpecObject existing = objects.put(reqIfId, object);
					if (existing != null) {
						logger.warn("Duplicate SPEC-OBJECT with id: " + reqIfId);
						objects.put(reqIfId, existing);
					}
				}
			} else {
				skipElement();
			}
		}
		source.require(END_ELEMENT, null, "SPEC-OBJECTS");		
	}
	
	protected Map<Integer, TrackerItemDto> writeSpecObjects(ProjectDto project, 
			Collection<? extends TrackerConfigurationDto> trackers, 
			TrackerItemFieldHandler resolver) throws XMLStreamException {
		Map<Integer, TrackerItemDto> result = new HashMap<Integer, TrackerItemDto>(1024);
		target.writeStartElement("SPEC-OBJECTS");
		for (TrackerConfigurationDto tracker : trackers) {
			// exportConfig must be set before this is called.
			TrackerExportConfiguration config = exportConfig.getTracker(tracker.getTracker().getId());
			
			// only export trackers that have an export configuration
			if (config != null) {
				List<TrackerItemDto> itemList = new ArrayList<TrackerItemDto>(512);
				Object items = tracker.getTrackerItems();
				if (items instanceof Collection) {
					for (TrackerItemDto item : (Collection<TrackerItemDto>)items) {
						TrackerItemDto specObj = writeSpecObject(tracker, item, config, resolver);
						if (specObj != null) {
							itemList.add(specObj);
							result.put(specObj.getId(), specObj);
						}
					}
				} else if (items instanceof Enumeration) {
					Enumeration<TrackerItemDto> it = (Enumeration<TrackerItemDto>)items;
					while (it.hasMoreElements()) {
						TrackerItemDto specObj = writeSpecObject(tracker, it.nextElement(), config, resolver); 
						if (specObj != null) {
							itemList.add(specObj);
							result.put(specObj.getId(), specObj);
						}
					}
				}
				// The tracker's items are replaced with only the items that were exported. A
				// source that is neither a Collection nor an Enumeration leaves an empty list.
				tracker.setTrackerItems(itemList);
			}
		}
		target.writeEndElement();
		return result;
	}	
	
	protected void countSpecObject(Map<String, TrackerLayoutDto> types, 
						Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(START_ELEMENT, null, "SPEC-OBJECT");
		TrackerLayoutDto type = null;
		Map<String, AttrValue> values = null;
		String identifier = source.getAttributeValue(null, "IDENTIFIER");
		while (source.nextTag() != END_ELEMENT) {
			String tagName = source.getLocalName();
			if ("TYPE".equals(tagName)) {
				type = readSpecTypeRef("SPEC-OBJECT", types);
			} else if ("VALUES".equals(tagName)) {
				// VALUES is interpreted with the type read so far, so TYPE has to come before
				// VALUES for the values to be typed.
				values = countAttrValues(type);
			} else {
				skipElement();
			}
		}
		source.require(END_ELEMENT, null, "SPEC-OBJECT");
		if (type != null && type.getTracker() != null) {
			countReferences(type.getTracker(), values);
			// Only objects with a resolved tracker type are recorded. They are stored without
			// attribute values, and a duplicate identifier overwrites the earlier entry.
			objects.put(identifier, new SpecObject(type.getTracker(), null));
		}
	}	

	/**
	 * Read SPEC-OBJECT
	 *
	 * @param typeMaps
	 * @return
	 * @throws XMLStreamException
	 */
	protected SpecObject readSpecObject(Map<String,TrackerLayoutDto> typeMaps) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-OBJECT");

		SpecObject object = setAttributes(new SpecObject());

		// Unknown child elements are skipped so that the reader stays on this element's level
		// until its END_ELEMENT.
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String name = source.getLocalName();
			if ("TYPE".equals(name)) {
				// A type reference that cannot be resolved leaves the object's type unset.
				TrackerLayoutDto type = readSpecTypeRef("SPEC-OBJECT", typeMaps);
				if (type != null) {
					object.setType(type.getTracker());
				}
			} else if ("VALUES".equals(name)) {
				object.setAttrValues(readAttrValues());
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-OBJECT");
		return object;
	}

	/**
	 * Write SPEC-OBJECT
	 *
	 * @param tracker  -- target
	 * @param artifact -- source
	 * @param options
	 * @return
	 * @throws XMLStreamException
	 */
	protected TrackerItemDto writeSpecObject(TrackerConfigurationDto tracker, TrackerItemDto artifact, TrackerExportConfiguration options, TrackerItemFieldHandler resolver) throws XMLStreamException {
		TrackerItemDto result = null;
		if (artifact != null) {
			// Only a re-export reuses the ReqIF identifiers, names and node data stored from the
			// earlier import; otherwise the identifiers are derived below.
			Map<String,Object> reqIfData = isReExport() ? getReqIFData(artifact) : null;
			Map<String,Object> reqIfNode = reqIfData != null ? (Map<String,Object>)reqIfData.get("node") : null;

			result = new TrackerItemDto();
			result.setId(artifact.getId());
			result.setOrdinal(artifact.getOrdinal());
			result.setTracker(tracker.getTracker());
			result.setModifiedAt(artifact.getModifiedAt());

			IdentifiableDto parent = artifact.getParent();
			if (parent != null && parent.getId() != null) {
				result.setParent(new IdentifiableDto(parent));
			}

			result.setName(ImportConfiguration.getReqIFId(reqIfData));
			if (result.getName() == null) {
				// Without stored ReqIF data the identifier is data model name plus item id, for
				// example "Model-1234", and the node identifier becomes "Model-1234-node".
				result.setName(exportConfig.getDataModel().getName() + "-" + artifact.getId());
			}

			result.setDescription(ImportConfiguration.getReqIFId(reqIfNode));
			if (result.getDescription() == null) {
				result.setDescription(result.getName() + "-node");
			}

			if (reqIfNode != null) {
				result.setCustomField(NODE_NAME_IDX, ImportConfiguration.getReqIFName(reqIfNode));
				result.setCustomField(NODE_DESC_IDX, ImportConfiguration.getReqIFDesc(reqIfNode));
				result.setCustomField(NODE_EDIT_IDX, Boolean.toString(Boolean.TRUE.equals(reqIfNode.get("edit"))));
			}

			int tableType = DoorsTableManager.getDoorsType(artifact);
			// A DOORS table type of 3 or more sets custom field 3005 to true on the result.
			if (tableType >= 3) {
				result.setCustomField(NODE_ITBL_IDX, Boolean.TRUE.toString());
			}

			/*
			 * copy the accessible reference field values into the result
			 */
			Set<Integer> referenceFields = options.getReferenceFields();
			if (referenceFields != null && referenceFields.size() > 0) {
				TrackerLayoutDto layout = resolver.getItemLayout(artifact);
				for (Integer referenceFieldId : referenceFields) {
					TrackerLayoutLabelDto referenceField = layout.getField(referenceFieldId);
					// Only reference fields the resolver grants access to (level 1) are copied; a
					// failed copy is logged and does not abort the export.
					if (resolver.hasAccess(artifact, layout, referenceField, 1)) {
						try {
							referenceField.setValue(result, referenceField.getValue(artifact));
						} catch (Throwable ex) {
							logger.warn("Could not copy " + artifact + " -> " + referenceField + " value to result", ex);
						}
					}
				}
			}

			target.writeStartElement("SPEC-OBJECT");
			target.writeAttribute("IDENTIFIER", result.getName());
			// Items without a modification time fall back to the header's CREATION-TIME.
			target.writeAttribute("LAST-CHANGE", (artifact.getModifiedAt() != null) ? ISO_DATE_TIME.print(artifact.getModifiedAt().getTime()) : header.get("CREATION-TIME"));

			// A stored ReqIF name takes precedence over the item name; LONG-NAME is omitted when
			// both are null.
			String title = StringUtils.defaultString(ImportConfiguration.getReqIFName(reqIfData), artifact.getName());
			if (title != null) {
				target.writeAttribute("LONG-NAME", title);
			}

			ItemsExportConfiguration itemConfig = options.getItems().getExportConfiguration(artifact);
			writeSpecTypeRef("SPEC-OBJECT", itemConfig.getTarget());
			writeAttrValues(tracker, artifact, tableType, itemConfig, resolver);
			// Embedded table rows are written after this SPEC-OBJECT closes, as separate sibling
			// SPEC-OBJECTs, and returned as children of the result.
			target.writeEndElement(); // SPEC-OBJECT

			Set<Integer> tables = options.getTables();
			if (tables != null && tables.size() > 0) {
				TrackerLayoutDto layout = resolver.getItemLayout(artifact);
				for (Integer fieldId : tables) {
					TrackerLayoutLabelDto field = layout.getField(fieldId);
					if (resolver.hasAccess(artifact, layout, field, 1)) {
						List<TrackerItemDto> children = writeEmbeddedTable(tracker, artifact, field, options.getTable(fieldId), resolver);
						if (children != null && children.size() > 0) {
							List<TrackerItemDto> siblings = result.getChildren();
							// Children from several tables are appended to one list; the first
							// non-empty table's list becomes the children list.
							if (siblings != null && !siblings.isEmpty()) {
								siblings.addAll(children);
							} else {
								result.setChildren(children);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Write the rows of an embedded table as SPEC-OBJECTs
	 *
	 * @param tracker      container, as target
	 * @param artifact     container, as source
	 * @param tableConfig
	 * @param itemsSwitch
	 * @param aTrackerItemFieldHandler
	 * @return
	 * @throws XMLStreamException
	 */
	protected List<TrackerItemDto> writeEmbeddedTable(TrackerConfigurationDto tracker, TrackerItemDto artifact, TrackerLayoutLabelDto tableConfig, ItemsSwitch itemsSwitch, TrackerItemFieldHandler aTrackerItemFieldHandler) throws XMLStreamException {
		// An empty immutable list is returned when there is no table, no column or no row; callers
		// must not add to it.
		List<TrackerItemDto> children = Collections.emptyList();

		TrackerItemFieldHandler.Table table = aTrackerItemFieldHandler.getTable(aTrackerItemFieldHandler.getUser(), artifact, aTrackerItemFieldHandler.getItemLayout(artifact), tableConfig, false);
		if (table != null) {
			List<TrackerLayoutLabelDto> columns = table.getColumns();
			if (columns != null && columns.size() > 0) {
				Object[][] rows = table.getRows();
				if (rows != null && rows.length > 0) {
					children = new ArrayList<TrackerItemDto>(rows.length);

					for (int row = 0; row < rows.length; row++) {
						TrackerItemDto childItem = writeEmbeddedTableRow(tracker, artifact, table, row, itemsSwitch.getExportConfiguration(table, row));
						if (childItem != null) {
							children.add(childItem);
						}
					}
				}
			}
		}
		return children;
	}

	/**
	 * Write a row of an embedded table, as a SPEC-OBJECT
	 *
	 * @param tracker  - target
	 * @param artifact - source
	 * @param table    - source
	 * @param row
	 * @param config
	 * @throws XMLStreamException
	 */
	protected TrackerItemDto writeEmbeddedTableRow(TrackerConfigurationDto tracker, TrackerItemDto artifact, TrackerItemFieldHandler.Table table, int row, ItemsExportConfiguration config) throws XMLStreamException {
		Map<String,Object> reqIfData = isReExport() ? getReqIFData(artifact, table, row) : null;
		Map<String,Object> reqIfNode = reqIfData != null ? (Map<String,Object>)reqIfData.get("node") : null;

		TrackerItemDto result = new TrackerItemDto();
		// The row is not a real tracker item; pointing it at the container artifact lets the
		// caller treat rows as its children.
		result.setParent(artifact); // virtual parent relation
		result.setTracker(tracker.getTracker());

		result.setModifiedAt(artifact.getModifiedAt());

		result.setName(ImportConfiguration.getReqIFId(reqIfData));
		if (result.getName() == null) {
			// Derived identifier for a table row: data model name, container id, then field id
			// plus (row + 1) * 100, so with field 1000 rows 0 and 1 give 1100 and 1200. Field ids
			// 100 apart can yield the same suffix.
			result.setName(exportConfig.getDataModel().getName() + "-" + artifact.getId() + "-" + (table.getField().getId().intValue() + ((row + 1) * 100)));
		}

		result.setDescription(ImportConfiguration.getReqIFId(reqIfNode));
		if (result.getDescription() == null) {
			result.setDescription(result.getName() + "-node");
		}

		if (reqIfNode != null) {
			result.setCustomField(NODE_NAME_IDX, ImportConfiguration.getReqIFName(reqIfNode));
			result.setCustomField(NODE_DESC_IDX, ImportConfiguration.getReqIFDesc(reqIfNode));
			result.setCustomField(NODE_EDIT_IDX, Boolean.toString(Boolean.TRUE.equals(reqIfNode.get("edit"))));
		}

		target.writeStartElement("SPEC-OBJECT");
		target.writeAttribute("IDENTIFIER", result.getName()); // fake item id!
		target.writeAttribute("LAST-CHANGE", (artifact.getModifiedAt() != null) ? ISO_DATE_TIME.print(artifact.getModifiedAt().getTime()) : header.get("CREATION-TIME"));

		String title = ImportConfiguration.getReqIFName(reqIfData);
		if (title == null) {
			title = artifact.getKeyAndId() + ": " + table.getField().getName() + "[" + row + "]";
		}
		target.writeAttribute("LONG-NAME", title);

		writeSpecTypeRef("SPEC-OBJECT", config.getTarget());

		Set<Integer> fieldIds = config.getFieldIds();
		if (fieldIds != null && fieldIds.size() > 0) {
			List<TrackerLayoutLabelDto> columns = table.getColumns();
			Object[][] rows = table.getRows();

			target.writeStartElement("VALUES");
			for (Integer fieldId : fieldIds) {
				// Configured fields that are not columns of this table return a negative index and
				// are skipped; null cells are not written either.
				int col = table.getColumnIdx(fieldId);
				if (col >= 0) {
					TrackerLayoutLabelDto column = columns.get(col);
					Object value = rows[row][col];
					if (column != null && value != null) {
						// Wiki text columns get the format "W"; all other columns are written with
						// an empty format, meaning plain text.
						String format = column.isWikiTextField() ? "W" : "" /* text */;
						writeAttrValue(
							artifact,
							column,
							value,
							format,
							config.getAttribute(fieldId),
							config.getOptionMapping(fieldId)
						);
					}
				}
			}
			target.writeEndElement(); // VALUES
		}

		target.writeEndElement(); // SPEC-OBJECT
		return result;
	}

	/**
	 * Read SPEC-OBJECT-REF
	 *
	 * @param parentTag
	 * @return
	 * @throws XMLStreamException
	 */
	protected String readSpecObjectRefId(String parentTag) throws XMLStreamException {
		String result = null;
		source.require(XMLStreamConstants.START_ELEMENT, null, parentTag);
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String name = source.getLocalName();
			if ("SPEC-OBJECT-REF".equals(name)) {
				// If several SPEC-OBJECT-REF children appear, the last one is returned.
				result = source.getElementText();
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, parentTag);
		return result;
	}

	/**
	 * Read SPEC-OBJECT-REF
	 *
	 * @param parentTag
	 * @param specObjects
	 * @return
	 * @throws XMLStreamException
	 */
	protected SpecObject readSpecObjectRef(String parentTag, Map<String,SpecObject> specObjects) throws XMLStreamException {
		String key = readSpecObjectRefId(parentTag);
		// Returns null if the reference is missing or names an object that was not read.
		return specObjects != null && key != null ? specObjects.get(key) : null;
	}

	/**
	 * Write SPEC-OBJECT-REF
	 *
	 * @param parentTag
	 * @param specObject
	 * @throws XMLStreamException
	 */
	protected void writeSpecObjectRef(String parentTag, TrackerItemDto specObject) throws XMLStreamException {
		target.writeStartElement(parentTag);
		target.writeStartElement("SPEC-OBJECT-REF");
		target.writeCharacters(specObject.getName());
		target.writeEndElement(); // SPEC-OBJECT-REF
		target.writeEndElement(); // parentTag
	}

	/**
	 * Count SPEC-RELATION elements
	 *
	 * @param typeMaps
	 * @throws XMLStreamException
	 */
	protected void countSpecRelations(Map<String,TrackerLayoutDto> typeMaps) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-RELATIONS");
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String name = source.getLocalName();
			if ("SPEC-RELATION".equals(name)) {
				countSpecRelation(typeMaps);
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-RELATIONS");
	}

	/**
	 * Read SPEC-RELATION elements
	 *
	 * @param typeMaps
	 * @throws XMLStreamException
	 */
	protected void readSpecRelations(Map<String,TrackerLayoutDto> typeMaps, Map<String,SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-RELATIONS");
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String name = source.getLocalName();
			if ("SPEC-RELATION".equals(name)) {
				SpecRelation specRelation = readSpecRelation(typeMaps);
				// Relations whose type could not be resolved are dropped here and never reach
				// processSpecRelations.
				if (specRelation != null && specRelation.getType() != null) {
					String identifier = specRelation.getReqIFId();
					SpecRelation duplicate = specRelations.put(identifier, specRelation);
					if (duplicate != null) {
						logger.warn("Duplicate SPEC-RELATION with id: " + identifier);
						// Map.put has already replaced the earlier entry, so it is put back; the
						// first SPEC-RELATION with a given identifier is kept and later duplicates
						// are dropped.
						specRelations.put(identifier, duplicate); // first one wins
					}
				}
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-RELATIONS");
	}

	/**
	 * Process SPEC-RELATION elements
	 *
	 * @param project
	 * @param specRelations
	 * @param specObjects
	 * @throws XMLStreamException
	 */
	protected void processSpecRelations(ProjectConfiguration project, Map<String,SpecRelation> specRelations, Map<String,SpecObject> specObjects, Map<Integer,ArtifactConfiguration> artifacts) throws XMLStreamException {
		if (specRelations != null && specRelations.size() > 0) {
			List<AssociationDto<?,?>> configuredAssociations = project.getAssociations();
			// A null or empty association list is replaced with a fresh list, so the additions at
			// the end never go into an empty list that might be immutable.
			if (configuredAssociations == null || configuredAssociations.isEmpty()) {
				project.setAssociations(configuredAssociations = new ArrayList<AssociationDto<?,?>>(specRelations.size()));
			}

			Map<String,AssociationDto<TrackerItemDto,TrackerItemDto>> assocLookupMap = (Map) get("assocLookupMap"); // reqif id -> association
			Map<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>,AssociationDto<TrackerItemDto,TrackerItemDto>> assocAltKeyMap = (Map) get("assocAltKeyMap"); // original, alternative key -> association
			// Falling back to an empty map keeps the size checks and lookups below free of null
			// checks; remove is only reached when a matching entry exists.
			if (assocAltKeyMap == null) {
				assocAltKeyMap = Collections.emptyMap();
			}
			Map<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>,AssociationDto<TrackerItemDto,TrackerItemDto>> putAssocMap = new HashMap<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>,AssociationDto<TrackerItemDto,TrackerItemDto>>(specRelations.size());

			final Map<Integer, AssociationDto<TrackerItemDto, TrackerItemDto>> updatedAssocMap = new HashMap<Integer, AssociationDto<TrackerItemDto, TrackerItemDto>>(assocAltKeyMap.size());
			Map<String,SpecRelation> pendingRelations = new LinkedHashMap<String,SpecRelation>(specRelations.size());

			for (Map.Entry<String,SpecRelation> entry : specRelations.entrySet()) {
				SpecRelation specRelation = entry.getValue();

				TrackerItemDto sourceItem = specRelation.getSourceItem(specObjects);
				TrackerItemDto targetItem = specRelation.getTargetItem(specObjects);
				String targetUri = specRelation.getTargetURI();

				// A relation needs a resolved source item and either a resolved target item or a
				// target URI; anything else is skipped without a warning.
				if (sourceItem != null && (targetItem != null || targetUri != null)) {
					RelationImportConfiguration mapping = (RelationImportConfiguration)specRelation.getType().getAttribute("mapping");
					if (mapping != null) {
						Map<String,TrackerLayoutLabelDto> typeAttrs = (Map<String,TrackerLayoutLabelDto>)specRelation.getType().getAttribute("attributes");

						/* fill up reference fields on artifact */
						if (targetItem != null) {
							Map<Integer,TrackerLayoutLabelDto> configuredReferenceFields = mapping.getReferenceFields();
							if (configuredReferenceFields != null && configuredReferenceFields.size() > 0) {
								TrackerLayoutLabelDto referenceField = configuredReferenceFields.get(sourceItem.getTracker().getIssueTypeId());
								if (referenceField != null) {
									setupReference(sourceItem, referenceField, targetItem, isDeleted(mapping, typeAttrs, specRelation.getAttrValues()));
								}
							}
						}

						/* import association relation */
						if (mapping.getTarget() != null) {
							AssociationDto<TrackerItemDto,TrackerItemDto> existingAssoc = assocLookupMap != null ? assocLookupMap.get(entry.getKey()) : null;

							if (existingAssoc != null) {
								// One existing association can be looked up by several
								// SPEC-RELATION identifiers; the first to reach it wins and later
								// ones are only logged.
								if (!updatedAssocMap.containsKey(existingAssoc.getId())) { // avoid to update an AssociationDto twice
									// Only a deleted association, or one whose original
									// alternative key has not yet been claimed, is reprocessed;
									// removing the key here keeps the soft-delete pass and the
									// pending pass from touching it again.
									if (existingAssoc.getAttributes().isDeleted() || assocAltKeyMap.remove(existingAssoc.altKey()) != null) {
										processSpecRelation(
											project,
											new ReferenceAdapter<>(sourceItem, null),
											targetItem != null ? new ReferenceAdapter<>(targetItem, null) : null,
											targetUri,
											entry.getKey(),
											specRelation,
											mapping,
											existingAssoc,
											existingAssoc.clone(),
											configuredAssociations,
											putAssocMap,
											assocAltKeyMap, updatedAssocMap, artifacts
										);
									} else {
										logger.warn("SpecRelation with identifier \"" + entry.getKey() + "\" has already been processed");
									}
								} else {
									logger.warn("SpecRelation with identifier \"" + entry.getKey() + "\" has already been processed");
								}
							} else {
								// Relations with no existing association matched by identifier are
								// deferred until after the soft-delete pass.
								pendingRelations.put(entry.getKey(), specRelation);
							}
						}
					}
				}
			}

			/* soft delete original associations whose alternative key is now used by a processed association */
			if (assocAltKeyMap.size() > 0 && putAssocMap.size() > 0) {
				for (Iterator<Map.Entry<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>,AssociationDto<TrackerItemDto,TrackerItemDto>>> more = assocAltKeyMap.entrySet().iterator(); more.hasNext(); ) {
					Map.Entry<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>,AssociationDto<TrackerItemDto,TrackerItemDto>> entry = more.next();
					AssociationDto<TrackerItemDto,TrackerItemDto> matchingAssoc = putAssocMap.get(entry.getKey());
					if (matchingAssoc != null) {
						/* found existing match, remove it(!), because items are now connected (soft delete) */
						AssociationDto<TrackerItemDto,TrackerItemDto> removedAssoc = entry.getValue().clone();
						updatedAssocMap.put(removedAssoc.getId(), removedAssoc);

						ArtifactDto artifact = removedAssoc.getAttributes();
						artifact.setLastModifiedBy(project.getLastModifiedBy());
						artifact.setLastModifiedAt(project.getLastModifiedAt());
						artifact.setDeletedLevel(1); // soft delete
						artifact.setComment(null);

						artifacts.put(removedAssoc.getId(), new ArtifactConfiguration(artifact));
						// Removing through the iterator drops the entry from assocAltKeyMap
						// itself, so the pending pass below cannot match and reuse an association
						// that was just soft-deleted.
						more.remove();
					}
				}
			}

			/* process pending relations */
			if (pendingRelations.size() > 0) {
				// A single scratch association is reused for every pending relation only to build
				// the alternative key and the from, to and url arguments; processSpecRelation gets
				// the existing association or a new one, never this object.
				AssociationDto<TrackerItemDto,TrackerItemDto> addAssoc = new AssociationDto<TrackerItemDto,TrackerItemDto>();

				for (Map.Entry<String,SpecRelation> entry : pendingRelations.entrySet()) {
					SpecRelation specRelation = entry.getValue();

					// Pending relations passed the mapping and mapping target checks in the first
					// pass, so mapping is not null here.
					RelationImportConfiguration mapping = (RelationImportConfiguration)specRelation.getType().getAttribute("mapping");

					TrackerItemDto sourceItem = specRelation.getSourceItem(specObjects);
					TrackerItemDto targetItem = specRelation.getTargetItem(specObjects);
					String targetUri = specRelation.getTargetURI();

					addAssoc.setType(mapping.getTarget());
					addAssoc.setFrom(new ReferenceAdapter(sourceItem, null));
					addAssoc.setTo(targetItem != null ? new ReferenceAdapter(targetItem, null) : null);
					addAssoc.setUrl(targetUri);

					// A pending relation with no identifier match may still match an original
					// association by alternative key (type, from, to, url); that association is
					// updated instead of a new one being created.
					AssociationDto<TrackerItemDto,TrackerItemDto> existingAssoc = assocAltKeyMap.size() > 0 ? assocAltKeyMap.remove(addAssoc.altKey()) : null;
					if (existingAssoc != null) {
						processSpecRelation(
							project,
							addAssoc.getFrom(),
							addAssoc.getTo(),
							addAssoc.getUrl(),
							entry.getKey(),
							specRelation,
							mapping,
							existingAssoc,
							existingAssoc.clone(),
							configuredAssociations,
							putAssocMap,
							assocAltKeyMap, updatedAssocMap, artifacts
						);
					} else {
						AssociationDto<TrackerItemDto,TrackerItemDto> newAssoc = new AssociationDto<TrackerItemDto,TrackerItemDto>();
						// New associations get a pseudo id, and their attribute artifact shares it
						// so the entry put into artifacts later can be matched to the association.
						newAssoc.setId(pseudoArtifactId());

						ArtifactDto artifact = newAssoc.getAttributes();
						artifact.setId(newAssoc.getId()); // same pseudo id as the association
						artifact.setOwner(project.getLastModifiedBy());
						artifact.setCreatedAt(project.getLastModifiedAt());

						processSpecRelation(
							project,
							addAssoc.getFrom(),
							addAssoc.getTo(),
							addAssoc.getUrl(),
							entry.getKey(),
							specRelation,
							mapping,
							null,
							newAssoc,
							configuredAssociations,
							putAssocMap,
							assocAltKeyMap, updatedAssocMap, artifacts
						);
					}
				}
				pendingRelations.clear();
			}

			updatedAssocMap.clear();

			// Associations collected by processSpecRelation are only registered in artifacts and
			// the project after both passes, so the soft-delete pass above could still look them
			// up by alternative key.
			if (putAssocMap.size() > 0) {
				for (AssociationDto<?,?> newAssociation : putAssocMap.values()) {
					artifacts.put(newAssociation.getId(), new ArtifactConfiguration(newAssociation.getAttributes()));
					configuredAssociations.add(newAssociation);
				}
				putAssocMap.clear();
			}
		}
	}

	/**
	 * Prepare the {@link SpecRelation} for the import as association.
	 *
	 * @param project is the import project, required for the target association
	 * @param from is the source spec object reference
	 * @param to is the target spec object reference
	 * @param url is the link outside of the repository
	 * @param key is the repository key
	 * @param relation is the relation to import
	 * @param mapping is the relation mapping
	 * @param original is the persisted relation
	 * @param association is the target association and its attributes
	 * @param associations is the list of association to persist with original relations
	 * @param assocByAltKey is the current map of association to persist with relations
	 * @param origByAltKey is the current map of original relations
	 * @param updated is the updated associations by Id
	 * @param artifacts is the map of association identified by deleted attributes
	 * @throws XMLStreamException
	 */
	protected void processSpecRelation(ProjectConfiguration project,
			VersionReferenceDto<? extends TrackerItemDto> from, VersionReferenceDto<? extends TrackerItemDto> to, String url, String key,
			SpecRelation relation, RelationImportConfiguration mapping,
			AssociationDto<TrackerItemDto,TrackerItemDto> original, AssociationDto<TrackerItemDto,TrackerItemDto> association,
			List<AssociationDto<?,?>> associations, Map<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>, AssociationDto<TrackerItemDto,TrackerItemDto>> assocByAltKey,
			Map<AssociationDto.AltKey<TrackerItemDto,TrackerItemDto>, AssociationDto<TrackerItemDto,TrackerItemDto>> origByAltKey,
			Map<Integer, AssociationDto<TrackerItemDto, TrackerItemDto>> updated, Map<Integer,ArtifactConfiguration> artifacts) throws XMLStreamException {
		// The relation type carries its attribute definitions under the "attributes" key, mapped
		// by ReqIF attribute ID.
		final Map<String,TrackerLayoutLabelDto> attribs = (Map<String,TrackerLayoutLabelDto>) relation.getType().getAttribute("attributes");

		// decode the RIF object
		ArtifactDto artifact = association.getAttributes();
		// The project's modifier and timestamp become the association's audit data, and any
		// previous comment is cleared before the attributes are applied.
		artifact.setProject(project);
		artifact.setLastModifiedBy(project.getLastModifiedBy());
		artifact.setLastModifiedAt(project.getLastModifiedAt());
		artifact.setComment(null);

		association.setType(mapping.getTarget());
		association.setFrom(from);
		association.setTo(to);
		association.setUrl(url);
		association.setReverse(relation.isReverse());

		association.setDescription(relation.getDescription());
		association.setDescriptionFormat(relation.getDescriptionFormat());

		// set relation attributes
		setAssociationAttributes(association, mapping, attribs, relation.getAttrValues());

		// copy the RIF data to the artifact attributes for re-export
		if (!StringUtils.startsWith(key, getImportRepoId())) {
			ImportConfiguration.copyRefIFData(relation, artifact);
		}

		relation.setTarget(artifact);
		// The attribute values are already applied to the association, so they are dropped from
		// the relation here.
		relation.setAttrValues(null);

		// register the association for database persist
		if (artifact.isDeleted()) {
			// Deleted associations skip the alternate key check and are persisted directly by ID,
			// so they never hide a live association with the same key.
			artifacts.put(association.getId(), new ArtifactConfiguration(artifact));
			associations.add(association);
		}
		// collect relations and identify the unique association from duplicates marked for "delete"
		else {
			// test duplication by alternate key
			AssociationDto<TrackerItemDto, TrackerItemDto> duplicate = assocByAltKey.put(
					association.altKey(), association);
			// A non-null result means another relation in this import already claimed the same
			// alternate key, so the current association has just replaced it in the map. Only
			// duplicates that already carry a database ID need resolving; new, unsaved duplicates
			// are simply overwritten.
			if (duplicate != null && duplicate.getId() != null) {
				// test duplication by overriding relation already updated
				AssociationDto<TrackerItemDto, TrackerItemDto> obscured = updated.get(duplicate.getId());
				// The duplicate only conflicts if its ID was registered in "updated", meaning an
				// earlier relation in this run was an update of that stored association.
				if (obscured != null) {
					// If the current relation has no persisted original, it is new. The
					// already-updated stored association wins, so the map entry is put back to the
					// duplicate.
					if (original == null || original.getId() == null) {
						// keep the duplicate that already has been updated
						assocByAltKey.put(duplicate.altKey(), duplicate);
					}
					else {
						// remove previous (duplicate) association when "update" the current ref
						artifact = duplicate.getAttributes();
						// The current relation updates a stored association, so the earlier
						// duplicate is marked deleted (level 1) and queued for persisting. This
						// leaves one live association per alternate key.
						artifact.setDeletedLevel(1);
						artifacts.put(duplicate.getId(), new ArtifactConfiguration(artifact));
						associations.add(duplicate);
					}
				}
			}
		}

		// Registering the original only after the duplicate check keeps the current relation from
		// matching itself. Later relations with the same key will see it as already updated.
		if (original != null && original.getId() != null) {
			// collect original update for duplicate check
			updated.put(original.getId(), original);
		}
	}

	/**
	 * Write the XML element {@code <SPEC-RELATIONS>} from the {@link #exportConfig}.<br>
	 * For each tracker export configuration all tracker items that have at least one
	 * configured relation is exported.
	 *
	 * @param project is the export project configuration
	 * @param trackers is the tracker configuration to write down
	 * @param specObjects is the loaded {@link SpecObject}s by Id
	 * @param resolver is the resolver for cross project references
	 * @return Can return {@code null} if there is no relation to export or the map of configured items with configured external links
	 * @throws XMLStreamException
	 */
	protected Map<Integer,SpecObjectExtension> writeSpecRelations(ProjectDto project, Collection<? extends TrackerConfigurationDto> trackers,
			Map<Integer,TrackerItemDto> specObjects, TrackerItemFieldHandler resolver) throws XMLStreamException {
		Map<Integer,SpecObjectExtension> specObjExts = null;
		// The SPEC-RELATIONS element is written only when the data model defines relation types
		// and there are spec objects. Otherwise nothing is written and null is returned.
		if (this.exportConfig.getDataModel().getRelationTypes().size() > 0 && specObjects != null && specObjects.size() > 0) {
			this.target.writeStartElement("SPEC-RELATIONS");

			for(TrackerConfigurationDto tracker : trackers) {
				TrackerExportConfiguration trackerExport = this.exportConfig.getTracker(tracker.getTracker().getId());
				List<TrackerItemDto> trackerItems = (List) tracker.getTrackerItems();
				if (trackerExport == null || trackerItems == null || trackerItems.size() < 1) {
					continue;
				}

				// export reference fields as relations
				writeReferenceFields(tracker, trackerItems, specObjects, trackerExport, resolver);

				// prepare export of associations
				Set<Integer> assocTypeIds = trackerExport.getAssociations();
				if (assocTypeIds != null && assocTypeIds.size() > 0) {
					// The map is created on the first tracker that exports associations. It stays
					// null if no tracker does, which also turns off collecting external URL links
					// in writeAssociations.
					if (specObjExts == null) {
						specObjExts = new LinkedHashMap<Integer,SpecObjectExtension>();
					}

					// load the associations in windows of 512 items
					if (trackerItems.size() > 512) {
						for(int i = 0; i < trackerItems.size(); i += 512) {
							writeAssociations(trackerItems.subList(i, Math.min(i+512 , trackerItems.size())),
								assocTypeIds, trackerExport, specObjects, specObjExts, resolver);
						}
					}
					else {
						writeAssociations(trackerItems, assocTypeIds, trackerExport, specObjects, specObjExts, resolver);
					}
				}
			}
			this.target.writeEndElement();
		}
		return specObjExts;
	}

	/**
	 * Write the reference fields as relations according to the export configuration and their properties.
	 *
	 * @param tracker is the tracker to export
	 * @param trackerItems are the corresponding tracker items
	 * @param specObjects is the list of relevant spec objects
	 * @param config is the tracker export configuration
	 * @param resolver is the cache loader for tracker items
	 * @throws XMLStreamException
	 */
	protected void writeReferenceFields(TrackerConfigurationDto tracker, List<TrackerItemDto> trackerItems,
			Map<Integer, TrackerItemDto> specObjects, TrackerExportConfiguration config, TrackerItemFieldHandler resolver) throws XMLStreamException {
		Set<Integer> referenceFieldIds = config.getReferenceFields();
		// An empty or null set of reference fields writes nothing.
		if (referenceFieldIds != null && referenceFieldIds.size() > 0) {
			for(TrackerItemDto trackerItem : trackerItems) {
				for (Integer referenceFieldId : referenceFieldIds) {
					TrackerLayoutLabelDto referenceField = tracker.getField(referenceFieldId);
					// Only dynamic choice fields hold item references. Any other configured field
					// ID is skipped.
					if (referenceField != null && referenceField.isDynamicChoice()) {
						SpecTypeExportConfiguration referenceExport = config.getReferenceType(referenceFieldId);
						Object value = referenceField.getValue(trackerItem);
						if (value == null) {
							continue;
						}

						// write the references
						if (value instanceof TrackerItemDto) {
							// A single reference is written only if the referenced item is among
							// the exported spec objects. writeReference ignores a null target.
							writeReference(trackerItem, referenceFieldId, specObjects.get(((TrackerItemDto)value).getId()), referenceExport);
						}
						else if (value instanceof List) {
							if (referenceField.isTableColumn()) {
								// write tracker-item cell reference list ids as table-cell column reference ids
								TrackerItemDto rowItem = new TrackerItemDto(trackerItem);
								int tbl = TrackerLayoutLabelDto.getTableIndex(referenceField.getId().intValue());
								int col = TrackerLayoutLabelDto.getTableColumnIndex(referenceField.getId().intValue());
								int row = 0;
								for(String encoded : (List<String>)value) {
									rowItem.setName(this.exportConfig.getDataModel().getName()+"-"+trackerItem.getId()
											+"-"+TrackerLayoutLabelDto.getTableId(tbl)+"-"+row);
									writeReferences(rowItem, TrackerLayoutLabelDto.getTableCellId(tbl, row, col),
											resolver.decodeChoiceValues(referenceField, encoded), referenceExport, specObjects);
									row++;
								}
							}
							else {
								writeReferences(trackerItem, referenceFieldId, (List<? extends NamedDto>)value, referenceExport, specObjects);
							}
						}

						// optimize memory consumption of transient data
						try {
							// The transient field value is cleared after writing to free memory.
							// Any failure is swallowed so that it cannot abort the export.
							referenceField.setValue(trackerItem, null);
						}
						catch(Throwable x) {
							// ignore
						}
					}
				}
			}
		}
	}

	/**
	 * Write the references as relations according to the export configuration and their properties.
	 *
	 * @param item is the tracker items where the references included
	 * @param fieldId is the tracker field ID where the references included
	 * @param references are the list of references (could contain spec objects or URI references)
	 * @param config is the export configuration of this references
	 * @param specObjects is the list of relevant spec objects
	 * @throws XMLStreamException
	 */
	protected void writeReferences(TrackerItemDto item, Integer fieldId, List<? extends NamedDto> references, SpecTypeExportConfiguration config,
			Map<Integer, TrackerItemDto> specObjects) throws XMLStreamException {
		if (references != null && references.size() > 0) {
			for(NamedDto reference : references) {
				if (reference instanceof TrackerItemDto) {
					// Only references that resolve to exported spec objects are written. URI
					// references and items outside the export are skipped.
					TrackerItemDto refItem = specObjects.get(((TrackerItemDto)reference).getId());
					if (refItem != null) {
						writeReference(item, fieldId, refItem, config);
					}
				}
			}
		}
	}

	/**
	 * Write the associations as relations according to the export configuration and their properties.
	 *
	 * @param trackerItems are the source references
	 * @param assocTypeIds is the list of association IDs to export
	 * @param config is the tracker export configuration
	 * @param specObjects is the list of relevant spec objects
	 * @param specObjExts is the decorator class for the exported spec object
	 * @param resolver is the resolver for cross project references
	 * @throws XMLStreamException
	 */
	protected void writeAssociations(List<TrackerItemDto> trackerItems, Set<Integer> assocTypeIds,
			TrackerExportConfiguration config, Map<Integer, TrackerItemDto> specObjects, Map<Integer,SpecObjectExtension> specObjExts, TrackerItemFieldHandler resolver) throws XMLStreamException {

		// Load associations from database
		List<AssociationDto<?,?>> associations = AssociationDaoImpl.getInstance().findByItems(resolver.getUser(), trackerItems,
				EntityCache.TRACKER_ITEM_TYPE.intValue(), null, assocTypeIds, null, null, false, false);
		if (associations != null && associations.size() > 0) {
			// keep only links to exported items or, if collected, external URL links
			for (Iterator<AssociationDto<?,?>> it = associations.iterator(); it.hasNext();) {
				AssociationDto<?,?> link = it.next();
				VersionReferenceDto<?> to = link.getTo();
				// An association is kept only if it points to an unversioned tracker item that is
				// in the export, or if it has a URL and external links are being collected
				// (specObjExts is not null).
				if (!((to != null && EntityCache.TRACKER_ITEM_TYPE.equals(to.getTypeId()) &&
						 specObjects.get(to.getId()) != null && to.getVersion() == null) ||
						(specObjExts != null && !StringUtils.isBlank(link.getUrl())))) {
					it.remove();
				}
			}
		}

		if (associations != null && associations.size() > 0) {
			EntityCache cache = resolver.getEntityCache();
			EnumSet<EntityCache.Option> options = null;
			// When the deleted attribute is exported, the cache is told to also resolve artifacts
			// flagged as deleted. This is needed so that deleted attributes can be written.
			if (config.getField(SpecTypeExportModel.SPEC_DELETED.getId()) != null) {
				options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			}
			try {
				// Resolve all associations and their attributes if necessary
				cache.resolve(associations, true, new ReferenceAccessor[]{ReferenceHolderDto.Accessor});
			}
			finally {
				// The previous cache options are restored in finally, so a failing resolve does
				// not leave deleted artifacts visible to later lookups.
				if (options != null) {
					cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
				}
			}

			for(AssociationDto<?,?> association : associations) {
				// write links to exported items as relations, others as external links
				VersionReferenceDto<?> to = association.getTo();
				// This is the same test as the filter above. Anything that passed the filter for
				// another reason is an external URL link.
				if (to != null && EntityCache.TRACKER_ITEM_TYPE.equals(to.getTypeId()) &&
						specObjects.get(to.getId()) != null && to.getVersion() == null) {
					writeSpecRelation(association, config.getRelationExport(association.getTypeId()), specObjects);
				}
				else {
					this.addExternalLink(association, config.getRelationExport(association.getTypeId()), specObjects, specObjExts);
				}

				// limit memory usage for large associations
				cache.remove(EntityCache.ARTIFACT_TYPE, association.getId());
			}
		}
	}

	/**
	 * Add a external link
	 * @param association is the association with attributes in the link
	 * @param config is the {@link SpecTypeExportConfiguration}
	 * @param specObjects is the list of spec objects
	 * @param specObjExts is the list of external links of spec objects
	 */
	protected void addExternalLink(AssociationDto<?, ?> association, ItemsExportConfiguration config,
			Map<Integer, TrackerItemDto> specObjects, Map<Integer,SpecObjectExtension> specObjExts) {
		// Associations without a source or a URL are ignored.
		if (association == null || association.getFrom() == null || StringUtils.isBlank(association.getUrl())) {
			return;
		}

		Integer itemId = association.getFrom().getId();
		TrackerItemDto object = specObjects.get(itemId);
		if (config != null && object != null) {
			SpecObjectExtension specObjExt = specObjExts.get(itemId);
			// One extension is kept per source item ID, so all external links of an item gather in
			// a single entry.
			if (specObjExt == null) {
				specObjExts.put(itemId, specObjExt = new SpecObjectExtension(object));
			}

			// use the name of the configured relation type on a copy of the association
			if (NamedDto.compareNames(config.getTarget(), association.getAttributes()) != 0) {
				association = association.clone();
				association.getAttributes().setName(config.getTarget().getName());
			}
			specObjExt.addExtLink(association);
		}
	}

	/**
	 * Parse the XML element {@code <SPEC-RELATION>} in the {@link #source input} stream
	 * and count all references used the tracker items.
	 *
	 * @param types is the map of relation specs by Id
	 * @throws XMLStreamException
	 */
	protected void countSpecRelation(Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		// The element is consumed through its END_ELEMENT, leaving the reader positioned on the
		// closing tag.
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-RELATION");
		TrackerLayoutDto type = null;
		Map<String,AttrValue> values = null;

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();

			if ("TYPE".equals(tagName)) {
				type = readSpecTypeRef("SPEC-RELATION", types);
			}
			else if ("VALUES".equals(tagName)) {
				// The values are counted against the type read so far, so this depends on TYPE
				// appearing before VALUES.
				values = countAttrValues(type);
			}
			// ignore all unsupported tags
			else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-RELATION");
		if (type != null) {
			// References are counted only once the relation type has been resolved.
			countReferences(type.getTracker(), values);
		}
	}

	/**
	 * Parse the XML element {@code <SPEC-RELATION>} in the {@link #source input} stream.
	 *
	 * @param types is the map of relation specs by Id
	 * @return the relation POJO with all attributes and values
	 * @throws XMLStreamException
	 */
	protected SpecRelation readSpecRelation(Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-RELATION");
		// setAttributes takes the ReqIF attributes of the start tag, such as the identifier,
		// before any child elements are read.
		final SpecRelation relation = setAttributes(new SpecRelation());

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();

			if ("TYPE".equals(tagName)) {
				TrackerLayoutDto type = readSpecTypeRef("SPEC-RELATION", types);
				if (type != null) {
					relation.setType(type.getTracker());
				}
			}
			else if ("SOURCE".equals(tagName) || "TARGET".equals(tagName)) {
				// SOURCE and TARGET are stored under their tag names as the referenced spec object
				// identifiers.
				relation.setString(tagName, readSpecObjectRefId(tagName));
			}
			else if ("VALUES".equals(tagName)) {
				relation.setAttrValues(readAttrValues());
			}
			// ignore all unsupported tags
			else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-RELATION");
		return relation;
	}

	/**
	 * Write the XML element {@code <SPEC-RELATION>} under the current cursor in the
	 * {@link #target output} stream.
	 *
	 * @param association is the association to export as relation
	 * @param config is the export configuration
	 * @param specObjects is the list of referenced tracker item as spec objects
	 * @throws XMLStreamException
	 */
	protected void writeSpecRelation(AssociationDto<?, ?> association, ItemsExportConfiguration config,
			Map<Integer, TrackerItemDto> specObjects) throws XMLStreamException {
		if (association == null || association.getFrom() == null || association.getTo() == null) {
			return;
		}

		TrackerItemDto specFrom = specObjects.get(association.getFrom().getId());
		TrackerItemDto specTo = specObjects.get(association.getTo().getId());

		// A relation is written only when both ends are exported spec objects and a relation
		// export configuration exists.
		if (config != null && specFrom != null && specTo != null) {
			// Stored ReqIF data is used only on re-export. Otherwise a generated identifier such
			// as "M-assoc-42" is written, with no LONG-NAME or DESC.
			final Map<String,Object> reqIFData = this.isReExport() ? ImportConfiguration.getReqIFData(association.getAttributes()) : null;
			String identifier = ImportConfiguration.getReqIFId(reqIFData);
			if (identifier == null) {
				identifier = this.exportConfig.getDataModel().getName()+"-assoc-"+association.getId();
			}

			target.writeStartElement("SPEC-RELATION");
			target.writeAttribute("IDENTIFIER", identifier);
			// If there is no modification time, the document's creation time from the header is
			// used instead.
			target.writeAttribute("LAST-CHANGE", (association.getAttributes().getLastModifiedAt() != null) ? ISO_DATE_TIME.print(
				association.getAttributes().getLastModifiedAt().getTime()) : this.header.get("CREATION-TIME"));
			
			String name = ImportConfiguration.getReqIFName(reqIFData);
			if (name != null) {
				target.writeAttribute("LONG-NAME", name);
			}

			String desc = ImportConfiguration.getReqIFDesc(reqIFData);
			if (desc != null) {
				target.writeAttribute("DESC", desc);
			}

			writeSpecTypeRef("SPEC-RELATION", config.getTarget());
			writeSpecObjectRef("SOURCE", specFrom);
			writeSpecObjectRef("TARGET", specTo);
			writeAssociationAttributes(specFrom, association, (reqIFData != null), config);
			target.writeEndElement();
		}
	}

	/**
	 * Write the XML element {@code <SPEC-RELATION>} for a tracker field reference.
	 *
	 * @param item is the export tracker item with for the reference
	 * @param fieldId is the tracker field ID of the tracker field reference
	 * @param reference is the referenced tracker item
	 * @param config is the export configuration
	 * @throws XMLStreamException
	 */
	protected void writeReference(TrackerItemDto item, Integer fieldId, TrackerItemDto reference,
			SpecTypeExportConfiguration config) throws XMLStreamException {
		if (reference != null) {
			target.writeStartElement("SPEC-RELATION");

			// write simple reqif data only
			target.writeAttribute("IDENTIFIER", this.exportConfig.getDataModel().getName()+"-"
				+item.getId()+"-"+fieldId+"-"+reference.getId());
			target.writeAttribute("LAST-CHANGE", (item.getModifiedAt() != null) ? ISO_DATE_TIME.print(
				item.getModifiedAt().getTime()) : this.header.get("CREATION-TIME"));

			writeSpecTypeRef("SPEC-RELATION", config);
			writeSpecObjectRef("SOURCE", item);
			writeSpecObjectRef("TARGET", reference);
			target.writeEndElement();
		}
	}

	/**
	 * Check if the attribute values mark the association as deleted
	 *
	 * @param mapping is the relation mapping
	 * @param attribs is the map of defined attributes
	 * @param values is the map of attribute values
	 *
	 * @return {@code true} if the mapped deleted attribute is set to true
	 */
	protected boolean isDeleted(SpecTypeImportConfiguration<?> mapping, Map<String,TrackerLayoutLabelDto> attribs, Map<String,AttrValue> values) {
		// This returns at the first attribute mapped to the deleted property. A missing value or
		// any text other than "true" (ignoring case) counts as not deleted.
		if (mapping != null && attribs != null && values != null && values.size() > 0) {
			for(Map.Entry<String, TrackerLayoutLabelDto> attrib : attribs.entrySet()) {
				AttributeImportConfiguration config = mapping.getField(attrib.getValue().getName());
				if (config != null && config.getTarget() != null && NamedDto.compareNames(SpecTypeExportModel.SPEC_DELETED, config.getTarget()) == 0) {
					AttrValue attValue = values.get(attrib.getKey());
					return attValue != null && attValue.value != null && Boolean.parseBoolean(attValue.value.toString());
				}
			}
		}
		return false;
	}

	/**
	 * Assign association attributes.
	 *
	 * @param association is the target association to update
	 * @param mapping is the relation import configuration
	 * @param attribs is map of relation attributes by ID
	 * @param values is the assigned attribute values by ID
	 * @throws XMLStreamException
	 */
	protected void setAssociationAttributes(AssociationDto<TrackerItemDto,TrackerItemDto> association, RelationImportConfiguration mapping, Map<String,TrackerLayoutLabelDto> attribs, Map<String,AttrValue> values) throws XMLStreamException {
		if (association != null && mapping != null && attribs != null && attribs.size() > 0) {
			for(Map.Entry<String, TrackerLayoutLabelDto> attrib : attribs.entrySet()) {
				AttributeImportConfiguration config = mapping.getField(attrib.getValue().getName());
				if (config != null && config.getTarget() != null) {
					String property = config.getTarget().getName();
					AttrValue attValue = (values != null) ? values.get(attrib.getKey()) : null;
					Object value = (attValue != null) ? attValue.value : null;

					// The description is decoded from the ReqIF value and always stored in wiki
					// format "W". A missing value clears it.
					if (SpecTypeExportModel.SPEC_DESCRIPTION.getName().equals(property)) {
						association.setDescription((value != null) ?
								decodeFieldValue(null, SpecTypeExportModel.SPEC_DESCRIPTION, value, false).toString() : null);
						association.setDescriptionFormat("W");
					}
					else if (SpecTypeExportModel.ASSOC_PROPAGATION.getName().equals(property)) {
						association.setPropagatingSuspects(value != null && Boolean.parseBoolean(value.toString()));
					}
					else if (SpecTypeExportModel.ASSOC_SUSPECTED.getName().equals(property)) {
						association.setSuspected(value != null && Boolean.parseBoolean(value.toString()));
					}
					else if (SpecTypeExportModel.SPEC_DELETED.getName().equals(property)) {
						boolean deleted = (value != null && Boolean.parseBoolean(value.toString()));
						// The deleted level is changed only when the flag differs, so an existing
						// deleted level is kept when the flag already matches.
						if (deleted != association.getAttributes().isDeleted()) {
							association.getAttributes().setDeletedLevel(deleted ? 1 : 0);
						}
					}
					else if (value != null) {
						association.getAttributes().setAttribute(property, value);
					}
					else {
						association.getAttributes().clearAttribute(property);
					}
				}
			}
		}
	}

	/**
	 * Write attribute-value pairs as well as the referenced objects of a relation.
	 *
	 * @param item is the source tracker item
	 * @param association is the association with attributes
	 * @param reExport is the indicator for re export and copy Ref-IF data
	 * @param config is the export configuration of the {@code association}
	 * @throws XMLStreamException
	 */
	protected void writeAssociationAttributes(TrackerItemDto item,
			AssociationDto<?,?> association, boolean reExport, ItemsExportConfiguration config) throws XMLStreamException {
		Set<Integer> fieldIds = config.getFieldIds();
		Set<String> customNames = config.getCustomAttributeNames();
		if ((fieldIds != null && fieldIds.size() > 0) || (customNames != null && customNames.size() > 0)) {
			// prepare list of known attribute IDs
			Set<String> attrIds = reExport && customNames != null ? new HashSet<String>( fieldIds != null ? fieldIds.size() : 0 ) : null;

			this.target.writeStartElement("VALUES");
            if (fieldIds != null && fieldIds.size() > 0) {
                // map internal attributes of association
                for (Integer fieldId : fieldIds) {
                    AttributeExportConfiguration attribute = config.getAttribute(fieldId);
                    if (attribute != null && attribute.isUsed()) {
                        TrackerLayoutLabelDto field = SpecTypeExportModel.ASSOC_FIELDS.get(fieldId);
                        Object value = SpecTypeExportModel.getRelationFieldValue(association, fieldId);
                        if (field != null && value != null) {
                            // Only the description uses the association's own format. Other wiki
                            // fields are written as "W", and the rest with an empty format.
                            String format = SpecTypeExportModel.SPEC_DESCRIPTION.equals(field) ? association.getDescriptionFormat() :
                                    ((field.isWikiTextField()) ? "W" : StringUtils.EMPTY);
                            writeAttrValue(item, field, value, format, attribute, null);
                        }
                        if (attrIds != null) {
                            attrIds.add(attribute.getReqIFId());
                        }
                    }
                }
            }

			// export custom attributes not already written as internal attributes
			if (customNames != null && customNames.size() > 0) {
				for (String customname : customNames) {
					AttributeExportConfiguration attribute = config.getCustomAttribute(customname);
					// When attrIds is null, every configured custom attribute with a value is
					// written.
					if (attribute != null && (attrIds == null || !attrIds.contains(attribute.getReqIFId()))) {
						Object value = association.getAttributes().getAttribute(customname);
						if (value != null) {
                            writeAttrValue(attribute, value, true);
                        }
					}
				}
			}
			this.target.writeEndElement();
		}
	}

	/*
	 * Bind field values of the <SPECIFICATION-TYPE> with the configured fields
	 */
	protected Map<String, TrackerLayoutDto> bindSpecificationTypes(Map<String, TrackerLayoutDto> specificationTypes, ProjectConfiguration project,
			final ProjectImportConfiguration config) throws XMLStreamException {
		if (specificationTypes != null && specificationTypes.size() > 0) {
			for (TrackerLayoutDto specificationType : specificationTypes.values()) {
				TrackerDto type = specificationType.getTracker();
				SpecTypeImportConfiguration<TrackerDto> mapping = config.getSpecificationType(type.getName());

				SpecificationImportConfiguration specification;

				if (mapping == null) {
					Collection<? extends SpecificationImportConfiguration> specifications = config.getSpecifications();

					if (specifications != null && specifications.size() > 0) {
						for (Iterator it = specifications.iterator(); it.hasNext(); ) {
							specification = (SpecificationImportConfiguration)it.next();

							if (specification != null && specification.getType() != null &&
									StringUtils.equals(specification.getType().getName(), type.getName())) {
								mapping = specification.getType();
								break;
							}
						}
					}
				}

				if (mapping != null) {
					ImportConfiguration.copyRefIFData(type, mapping);

					bindSpecAttributes(null, specificationType.getFields(), mapping, null);
				}

				type.setAttribute("mapping", mapping);
			}
		}

		return specificationTypes;
	}

	protected void countSpecifications(Map<String, TrackerLayoutDto> types, Map<String, Specification> specifications,
			Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPECIFICATIONS");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("SPECIFICATION".equals(tagName)) {
				Specification specification = countSpecification(types, objects);
				if (specification != null && specification.getType() != null) {
					String reqIfId = specification.getReqIFId();
					// A duplicate id keeps the first SPECIFICATION: put replaces it, so the
					// earlier entry is put back and the later one is dropped with a warning.
					Specification existing = specifications.put(reqIfId, specification);
					if (existing != null) {
						logger.warn("Duplicate SPECIFICATION with id: " + reqIfId);
						specifications.put(reqIfId, existing);
					}
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPECIFICATIONS");
	}

	protected void readSpecifications(Map<String, TrackerLayoutDto> types, Map<String, Specification> specifications)
			throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPECIFICATIONS");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("SPECIFICATION".equals(tagName)) {
				Specification specification = readSpecification(types);
				if (specification != null && specification.getType() != null) {
					String reqIfId = specification.getReqIFId();
					// Same duplicate rule as in counting: the first SPECIFICATION read for an id
					// wins, later ones are only logged.
					Specification existing = specifications.put(reqIfId, specification);
					if (existing != null) {
						logger.warn("Duplicate SPECIFICATION with id: " + reqIfId);
						specifications.put(reqIfId, existing);
					}
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPECIFICATIONS");
	}

	protected void writeSpecifications(ProjectDto project, Collection<? extends TrackerConfigurationDto> trackers, Map<Integer, TrackerItemDto> specObjects) throws XMLStreamException {
		target.writeStartElement("SPECIFICATIONS");

		for (TrackerConfigurationDto tracker : trackers) {
			TrackerExportConfiguration config = exportConfig.getTracker(tracker.getTracker().getId());

			if (config != null && config.getSpecification() != null) {
				writeSpecification(tracker, config.getSpecification(), specObjects);
			}
		}

		target.writeEndElement();
	}

	protected Specification countSpecification(Map<String, TrackerLayoutDto> types, Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPECIFICATION");

		Specification specification = setAttributes(new Specification());

		TrackerLayoutDto type = null;
		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("TYPE".equals(tagName)) {
				if ((type = readSpecTypeRef("SPECIFICATION", types)) != null) {
					specification.setType(type.getTracker());
				}
			} else if ("VALUES".equals(tagName)) {
				// VALUES is counted against the type seen so far, so a TYPE that follows VALUES in
				// the document leaves type null for this call.
				specification.setAttrValues(countAttrValues(type));
			} else if ("CHILDREN".equals(tagName)) {
				while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					countSpecHierarchy(specification.getName(), objects);
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "CHILDREN");
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPECIFICATION");

		if (specification.getType() != null) {
			// The "specifications" attribute collects the names of all specifications using this
			// type across calls; it is created lazily on first use.
			Set<String> specifications = (Set<String>)specification.getType().getAttribute("specifications");
			if (specifications == null) {
				specification.getType().setAttribute("specifications", specifications = new HashSet<String>(4));
			}
			specifications.add(specification.getName());

			// References are counted before the attribute values are dropped just below, so this
			// call must stay ahead of setAttrValues(null).
			countReferences(specification.getType(), specification.getAttrValues());
		}

		// free memory: the attribute values are not needed after the counting
		specification.setAttrValues(null);

		return specification;
	}

	protected Specification readSpecification(Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPECIFICATION");

		Specification specification = setAttributes(new Specification());

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("TYPE".equals(tagName)) {
				TrackerLayoutDto type = readSpecTypeRef("SPECIFICATION", types);
				if (type != null) {
					specification.setType(type.getTracker());
				}
			} else if ("VALUES".equals(tagName)) {
				specification.setAttrValues(readAttrValues());
			} else if ("CHILDREN".equals(tagName)) {
				while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					specification.addChild(readSpecHierarchy());
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "CHILDREN");
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPECIFICATION");

		return specification;
	}

	protected void writeSpecification(TrackerConfigurationDto tracker, SpecificationExportConfiguration config, Map<Integer, TrackerItemDto> specObjects) throws XMLStreamException {
		target.writeStartElement("SPECIFICATION");

		writeReqIFData(config);

		writeSpecTypeRef("SPECIFICATION", config.getConfig().getTarget());

		writeTrackerAttributes(tracker.getTracker(), config.getReqIFName(), config.getConfig());

		// buildHierarchy removes nested items from the tracker's item list, so the returned list
		// holds only the top-level items written directly under CHILDREN.
		List<TrackerItemDto> items = buildHierarchy((List)tracker.getTrackerItems(), specObjects);
		if (items != null && items.size() > 0) {
			target.writeStartElement("CHILDREN");
			for (TrackerItemDto item : items) {
				writeSpecHierarchy(item);
			}
			target.writeEndElement();
		}

		target.writeEndElement();
	}

	/**
	 * Returns the same list it was given, mutated; on null or empty input nothing changes.
	 */
	protected List<TrackerItemDto> buildHierarchy(List<TrackerItemDto> items, Map<Integer, TrackerItemDto> specObjects) {
		if (items != null && items.size() > 0) {
			OrdinalComparator byOrdinal = new OrdinalComparator();
			// The initial capacity is capped at 128 so large item lists do not preallocate a huge
			// map.
			Map<TrackerItemDto, List<TrackerItemDto>> childrenPerNode = new HashMap<TrackerItemDto, List<TrackerItemDto>>(Math.min(128, items.size()));

			for (Iterator<TrackerItemDto> it = items.iterator(); it.hasNext(); ) {
				final TrackerItemDto item = it.next();

				IdentifiableDto parent = item.getParent();
				if (parent != null && parent.getId() != null) {
					TrackerItemDto specObject = specObjects.get(parent.getId());

					// An item is nested only if its parent is a known spec object of the same
					// tracker instance (reference comparison); otherwise it stays at the top
					// level.
					if (specObject != null && specObject.getTracker() == item.getTracker()) {
						List<TrackerItemDto> children = childrenPerNode.get(specObject);
						if (children == null || children.isEmpty()) {
							childrenPerNode.put(specObject, children = new ArrayList<TrackerItemDto>());
						}
						children.add(item);
						// Removing through the iterator moves the item out of the caller's list
						// into its parent's children without a ConcurrentModificationException.
						it.remove();
					}
				}
			}

			for (Map.Entry<TrackerItemDto, List<TrackerItemDto>> node : childrenPerNode.entrySet()) {
				TrackerItemDto specObject = node.getKey();
				List<TrackerItemDto> children = node.getValue();

				if (children.size() > 1) {
					Collections.sort(children, byOrdinal);
				}

				// Children already set on a spec object are kept and the new ones appended after
				// them, so only the appended group is sorted by ordinal.
				List<TrackerItemDto> existing = specObject.getChildren();
				if (existing == null || existing.isEmpty()) {
					specObject.setChildren(children);
				} else {
					existing.addAll(children);
				}
			}

			// Sorting happens after removal, so only the remaining top-level items are ordered by
			// ordinal.
			if (items.size() > 1) {
				Collections.sort(items, byOrdinal);
			}

			// The map is cleared because its lists now belong to the spec objects and the map
			// itself is no longer needed.
			childrenPerNode.clear();
		}

		return items;
	}

	protected void setTrackerAttributes(TrackerDto tracker, final SpecTypeImportConfiguration<?> mapping, Map<String, TrackerLayoutLabelDto> attribs, Map<String, AttrValue> values) throws XMLStreamException {
		if (tracker != null && attribs != null && values != null && values.size() > 0) {
			for (Map.Entry<String, AttrValue> entry : values.entrySet()) {
				TrackerLayoutLabelDto attrib = attribs.get(entry.getKey());

				Object value = entry.getValue() != null ? entry.getValue().value : null;

				if(attrib != null && value != null) {
					AttributeImportConfiguration config = mapping != null ? mapping.getField(attrib.getName()) : null;

					if (config != null && config.getTarget() != null) {
						String property = config.getTarget().getName();

						// The specification name is mapped but deliberately ignored, so an import
						// never renames the tracker.
						if (SpecTypeExportModel.SPEC_NAME.getName().equals(property)) {
							// the name is not taken over
						} else if (SpecTypeExportModel.SPEC_PREFIX.getName().equals(property)) {
							tracker.setKeyName((String)decodeFieldValue(null, SpecTypeExportModel.SPEC_PREFIX, value, true));
						} else if (SpecTypeExportModel.SPEC_DESCRIPTION.getName().equals(property)) {
							// An existing description is kept; the imported one, in wiki format
							// "W", only fills a blank description.
							if (StringUtils.isBlank(tracker.getDescription())) {
								tracker.setDescription((String)decodeFieldValue(null, SpecTypeExportModel.SPEC_DESCRIPTION, value, false));
								tracker.setDescriptionFormat("W");
							}
						} else if (SpecTypeExportModel.SPEC_DELETED.getName().equals(property)) {
							boolean deleted = Boolean.parseBoolean(value.toString());
							if (deleted != tracker.isDeleted()) {
							}
						} else {
							// Any other mapped property is stored as a generic tracker attribute
							// under the target field name.
							tracker.setAttribute(property, value);
						}
					}
				}
			}
		}
	}

	protected void writeTrackerAttributes(TrackerDto tracker, String reqIFName, ItemsExportConfiguration config) throws XMLStreamException {
		Set<Integer> fieldIds = config.getFieldIds();
		Set<String> customNames = config.getCustomAttributeNames();

		if ((fieldIds != null && fieldIds.size() > 0) || (customNames != null && customNames.size() > 0)) {
			// attrIds is only created when custom names exist; it records ReqIF ids already
			// written as fields so a custom attribute with the same id is not written twice.
			Set<String> attrIds = customNames != null ? new HashSet<String>(fieldIds != null ? fieldIds.size() : 0) : null;

			target.writeStartElement("VALUES");

			if (fieldIds != null && fieldIds.size() > 0) {
				for (Integer fieldId : fieldIds) {
					TrackerItemDto item = new TrackerItemDto();
					item.setTracker(tracker);

					AttributeExportConfiguration attribute = config.getAttribute(fieldId);
					if (attribute != null && attribute.isUsed()) {
						TrackerLayoutLabelDto field = SpecTypeExportModel.SPEC_FIELDS.get(fieldId);

						// On re-export the name originally read from ReqIF is reported, falling
						// back to the tracker name when it is null.
						Object value = (SpecTypeExportModel.SPEC_NAME.equals(field) && isReExport()) ? // report the original name
								StringUtils.defaultString(reqIFName, tracker.getName()) :
								SpecTypeExportModel.getSpecificationFieldValue(tracker, fieldId);

						if (field != null && value != null) {
							// The description keeps the tracker's own format; other wiki text
							// fields are marked "W", everything else gets an empty format.
							String format = SpecTypeExportModel.SPEC_DESCRIPTION.equals(field) ? tracker.getDescriptionFormat() :
								field.isWikiTextField() ? "W" : "";

							writeAttrValue(item, field, value, format, attribute, null);
						}

						if (attrIds != null) {
							attrIds.add(attribute.getReqIFId());
						}
					}
				}
			}

			if (customNames != null && customNames.size() > 0) {
				for (String customname : customNames) {
					AttributeExportConfiguration attribute = config.getCustomAttribute(customname);
					// Custom attributes whose ReqIF id was already emitted through a field id are
					// skipped.
					if (attribute != null && (attrIds == null || !attrIds.contains(attribute.getReqIFId()))) {
						Object value = tracker.getAttribute(customname);
						if (value != null) {
							writeAttrValue(attribute, value, true);
						}
					}
				}
			}

			target.writeEndElement();
		}
	}

	/**
	 * The returned result only sums nested calls and nothing ever adds to it, so it stays 0; the
	 * real tally is the per-type counter.
	 */
	protected int countSpecHierarchy(String specName, Map<String, SpecObject> objects) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-HIERARCHY");

		SpecObject object = null;
		int result = 0;

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("OBJECT".equals(tagName)) {
				object = readSpecObjectRef(tagName, objects);
			} else if ("CHILDREN".equals(tagName)) {
				while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					result += countSpecHierarchy(specName, objects);
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "CHILDREN");
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-HIERARCHY");

		// Hierarchy nodes are counted per type and per specification name, in a map stored on the
		// type under "specHierarchyNodes".
		if (object != null && object.getType() != null) {
			Counter specNodeCounter = null;

			Map<String, Counter> specNodeCounters = (Map<String, Counter>)object.getType().getAttribute("specHierarchyNodes");
			if (specNodeCounters == null) {
				object.getType().setAttribute("specHierarchyNodes", specNodeCounters = new HashMap<String, Counter>());
			} else {
				specNodeCounter = specNodeCounters.get(specName);
			}

			if (specNodeCounter == null) {
				specNodeCounters.put(specName, specNodeCounter = new Counter());
			}

			specNodeCounter.increase();
		}

		return result;
	}

	protected SpecHierarchy readSpecHierarchy() throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-HIERARCHY");

		SpecHierarchy node = setAttributes(new SpecHierarchy());

		Map<String, Object> reqIF = ImportConfiguration.getReqIFData(node);

		// Boolean.parseBoolean yields false for a missing attribute, so only an explicit "true"
		// marks the node editable or table-internal.
		if (Boolean.parseBoolean(source.getAttributeValue(null, "IS-EDITABLE"))) {
			reqIF.put("edit", Boolean.TRUE);
		}
		if (Boolean.parseBoolean(source.getAttributeValue(null, "IS-TABLE-INTERNAL"))) {
			node.setAttribute("IS-TABLE-INTERNAL", Boolean.TRUE);
		}

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("OBJECT".equals(tagName)) {
				node.setString(tagName, readSpecObjectRefId(tagName));
			} else if ("CHILDREN".equals(tagName)) {
				while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					node.addChild(readSpecHierarchy());
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "CHILDREN");
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-HIERARCHY");

		return node;
	}

	protected void writeSpecHierarchy(TrackerItemDto item) throws XMLStreamException {
		// Items without a name are skipped together with their whole subtree.
		if (item != null && item.getName() != null) {
			target.writeStartElement("SPEC-HIERARCHY");

			target.writeAttribute("IDENTIFIER", item.getDescription());

			// Without a modification time, the header's CREATION-TIME is used as LAST-CHANGE.
			target.writeAttribute("LAST-CHANGE", item.getModifiedAt() != null ? ISO_DATE_TIME.print(item.getModifiedAt().getTime()) : header.get("CREATION-TIME"));

			String name = item.getCustomField(NODE_NAME_IDX);
			if (name != null) {
				target.writeAttribute("LONG-NAME", name);
			}

			String desc = item.getCustomField(NODE_DESC_IDX);
			if (desc != null) {
				target.writeAttribute("DESC", desc);
			}

			// IS-EDITABLE defaults to "true" when the item has no stored value.
			target.writeAttribute("IS-EDITABLE", StringUtils.defaultString(item.getCustomField(NODE_EDIT_IDX), Boolean.TRUE.toString()));

			String table = item.getCustomField(NODE_ITBL_IDX);
			if (table != null) {
				target.writeAttribute("IS-TABLE-INTERNAL", table);
			}

			writeSpecObjectRef("OBJECT", item);

			List<TrackerItemDto> children = item.getChildren();
			if (children != null && children.size() > 0) {
				target.writeStartElement("CHILDREN");
				for (TrackerItemDto child : children) {
					writeSpecHierarchy(child);
				}
				target.writeEndElement();
			}

			target.writeEndElement();
		}
	}

	protected void countToolExtensions(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjects) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "TOOL-EXTENSIONS");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("REQ-IF-TOOL-EXTENSION".equals(tagName)) {
				countToolExtension(dataTypes, specTypes, specObjects);
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "TOOL-EXTENSIONS");
	}

	// REQ-IF-TOOL-EXTENSION
	protected void readToolExtensions(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes,
			Map<String, SpecObject> specObjects, Map<String, SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "TOOL-EXTENSIONS");

		while (source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();

			if ("REQ-IF-TOOL-EXTENSION".equals(tagName)) {
				readToolExtension(dataTypes, specTypes, specObjects, specRelations);
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamConstants.END_ELEMENT, null, "TOOL-EXTENSIONS");
	}

	protected void writeToolExtensions(ProjectConfiguration project, Map<Integer, SpecObjectExtension> specObjExts) throws XMLStreamException {
		// Written when the header has a CONVERSATION-ID or there are spec object extensions; &&
		// binds tighter than ||, so the null check on header only guards the first part.
		if (header != null && header.get("CONVERSATION-ID") != null || (specObjExts != null && specObjExts.size() > 0)) {
			// close the two open content elements before the tool extensions
			target.writeEndElement();

			target.writeEndElement();

			target.writeStartElement("TOOL-EXTENSIONS");

			writeToolExtension(specObjExts);
		}
	}

	/**
	 * Counting pass: walks the tool extension only to register link types and reference counts,
	 * without building relations.
	 */
	protected void countToolExtension(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-TOOL-EXTENSION");

		int elType;
		// nextTag loops until the closing tag of this element; unknown children are skipped so
		// later schema additions do not break parsing.
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("EXCHANGE-CONVERSATION".equals(tag)) {
					readConversationId();
				} else if ("SPEC-EXTENSIONS".equals(tag)) {
					countSpecExtensions(dataTypes, specTypes, specObjectExts);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, null, "REQ-IF-TOOL-EXTENSION");
	}

	/**
	 * Reading pass: same walk as the counting pass, but collects external links into
	 * specRelations.
	 */
	protected void readToolExtension(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts, Map<String, SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "REQ-IF-TOOL-EXTENSION");

		int elType;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("EXCHANGE-CONVERSATION".equals(tag)) {
					readConversationId();
				} else if ("SPEC-EXTENSIONS".equals(tag)) {
					readSpecExtensions(dataTypes, specTypes, specObjectExts, specRelations);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, null, "REQ-IF-TOOL-EXTENSION");
	}

	/**
	 * Opens REQ-IF-TOOL-EXTENSION but does not close it; the caller must write the matching end
	 * element.
	 */
	protected void writeToolExtension(Map<Integer, SpecObjectExtension> specObjectExts) throws XMLStreamException {
		target.writeStartElement("REQ-IF-TOOL-EXTENSION");
		writeConversationId();
		writeSpecExtensions(specObjectExts);
	}

	protected void countSpecExtensions(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "SPEC-EXTENSIONS");

		int elType;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("SPEC-OBJECT-EXTENSION".equals(tag)) {
					countSpecObjectExtension(dataTypes, specTypes, specObjectExts);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "SPEC-EXTENSIONS");
	}

	protected void readSpecExtensions(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts, Map<String, SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "SPEC-EXTENSIONS");

		int elType;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("SPEC-OBJECT-EXTENSION".equals(tag)) {
					readSpecObjectExtension(dataTypes, specTypes, specObjectExts, specRelations);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "SPEC-EXTENSIONS");
	}

	protected void writeSpecExtensions(Map<Integer, SpecObjectExtension> specObjectExts) throws XMLStreamException {
		// An empty or null map writes no SPEC-EXTENSIONS element at all.
		if (specObjectExts != null && specObjectExts.size() > 0) {
			target.writeStartElement("reqif-common", "SPEC-EXTENSIONS", "http://www.prostep.org/reqif");
			for (SpecObjectExtension specObjectExt : specObjectExts.values()) {
				writeSpecObjectExtension(specObjectExt);
			}
			target.writeEndElement();
		}
	}

	protected void countSpecObjectExtension(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "SPEC-OBJECT-EXTENSION");

		int elType;
		String specObjectId = null;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("OBJECT".equals(tag)) {
					// The OBJECT reference is captured but not used while counting; the reading
					// pass passes it on to the external links.
					specObjectId = readSpecObjectRefId(tag);
				} else if ("EXTERNAL-LINKS".equals(tag)) {
					// External link types share the "SPEC-RELATION" type map with ordinary
					// relations, which is created on first use in insertion order.
					Map<String, TrackerLayoutDto> typeMap = specTypes.get("SPEC-RELATION");
					if (typeMap == null) {
						specTypes.put("SPEC-RELATION", typeMap = new LinkedHashMap<String, TrackerLayoutDto>());
					}
					countExternalLinks(typeMap);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "SPEC-OBJECT-EXTENSION");
	}

	protected void readSpecObjectExtension(Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes, Map<String, Map<String, TrackerLayoutDto>> specTypes, Map<String, SpecObject> specObjectExts, Map<String, SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "SPEC-OBJECT-EXTENSION");

		int elType;
		String specObjectId = null;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("OBJECT".equals(tag)) {
					// OBJECT must come before EXTERNAL-LINKS; otherwise the links are read with a
					// null source and none of them are stored.
					specObjectId = readSpecObjectRefId(tag);
				} else if ("EXTERNAL-LINKS".equals(tag)) {
					Map<String, TrackerLayoutDto> typeMap = specTypes.get("SPEC-RELATION");
					if (typeMap == null) {
						specTypes.put("SPEC-RELATION", typeMap = new LinkedHashMap<String, TrackerLayoutDto>());
					}
					readExternalLinks(specObjectId, typeMap, specRelations);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "SPEC-OBJECT-EXTENSION");
	}

	protected void writeSpecObjectExtension(SpecObjectExtension specObjectExt) throws XMLStreamException {
		target.writeStartElement("reqif-common", "SPEC-OBJECT-EXTENSION", "http://www.prostep.org/reqif");
		target.writeStartElement("reqif-common", "OBJECT", "http://www.prostep.org/reqif");
		target.writeStartElement("reqif-common", "SPEC-OBJECT-REF", "http://www.prostep.org/reqif");
		// The object reference is written as the item name, so the name must match the SPEC-OBJECT
		// identifier used elsewhere in the export.
		target.writeCharacters(specObjectExt.getTarget().getName());
		target.writeEndElement();
		target.writeEndElement();
		writeExternalLinks(specObjectExt.getExtLinks());
		target.writeEndElement();
	}

	protected void countExternalLinks(Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINKS");

		int elType;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("EXTERNAL-LINK".equals(tag)) {
					countExternalLink(types);
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINKS");
	}

	protected void readExternalLinks(String specObjectId, Map<String, TrackerLayoutDto> types, Map<String, SpecRelation> specRelations) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINKS");

		int elType;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("EXTERNAL-LINK".equals(tag)) {
					SpecRelation specRelation = readExternalLink(specObjectId, types);
					if (specObjectId != null && specRelation != null && specRelation.getType() != null && specRelation.getTargetURI() != null) {
						String id = specObjectId + '-' + specRelation.getType().getName() + '-' + specRelation.getTargetURI();
						// Put returns the replaced entry, so on a duplicate key the first link
						// read is restored and the later one is dropped, keeping the first
						// occurrence.
						SpecRelation existingRelation = specRelations.put(id, specRelation);
						if (existingRelation != null) {
							logger.warn("Duplicate EXTERNAL-LINK with id: " + id);
							specRelations.put(id, existingRelation);
						}
					}
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINKS");
	}

	protected void writeExternalLinks(List<AssociationDto<?, ?>> extLinks) throws XMLStreamException {
		if (extLinks != null && extLinks.size() > 0) {
			target.writeStartElement("reqif-common", "EXTERNAL-LINKS", "http://www.prostep.org/reqif");
			for (AssociationDto<?, ?> extLink : extLinks) {
				writeExternalLink(extLink);
			}
			target.writeEndElement();
		}
	}

	protected TrackerLayoutDto getExternalLinkType(String linkType, String technology, Map<String, TrackerLayoutDto> types) {
		String curType = StringUtils.defaultIfBlank(linkType, "External");

		// OSLC link types are URIs: the part after '#' is the type name
		if (StringUtils.equalsIgnoreCase(technology, "OSLC")) {
			if (StringUtils.contains(linkType, "#"))
				curType = StringUtils.substringAfterLast(linkType, "#");
		}

		// Lookup is first by exact key, then by case-insensitive tracker name, so "satisfies"
		// matches an existing "Satisfies" type.
		TrackerLayoutDto type = types.get(curType);

		if (type == null) {
			if (types.size() > 0) {
				for (TrackerLayoutDto typeCheck : types.values()) {
					if (StringUtils.equalsIgnoreCase(typeCheck.getTracker().getName(), curType)) {
						type = typeCheck;
						break;
					}
				}
			}

			if (type == null) {
				// No match creates a new relation type registered under the normalized name, so
				// later links with the same type reuse it; its ReqIF name keeps the raw link type,
				// which may be null.
				Map<String, Object> rtData = new LinkedHashMap<String, Object>(4);
				rtData.put("name", linkType);

				TrackerDto t = new TrackerDto(null, curType);
				t.setAttribute("attributes", Collections.emptyMap());
				t.setAttribute("reqIF", rtData);
				types.put(curType, type = new TrackerLayoutDto(t, Collections.<TrackerLayoutLabelDto> emptyList()));
			}
		}

		return type;
	}

	protected void countExternalLink(Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINK");

		int elType;
		String linkType = null;
		String technology = null;
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("LINK-TYPE".equals(tag)) {
					linkType = StringUtils.trimToNull(source.getElementText());
				} else if ("LINK-TECHNOLOGY".equals(tag)) {
					technology = StringUtils.trimToNull(source.getElementText());
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		// The type is resolved after all children are read because LINK-TYPE and LINK-TECHNOLOGY
		// may appear in either order.
		TrackerLayoutDto type = getExternalLinkType(linkType, technology, types);
		if (type != null) {
			countReferences(type.getTracker(), null);
		}

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINK");
	}

	protected SpecRelation readExternalLink(String specObjectId, Map<String, TrackerLayoutDto> types) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINK");

		SpecRelation specRelation = setAttributes(new SpecRelation());
		Map<String, Object> rtData = specRelation.getReqIFData();

		int elType;
		String linkType = null;
		String technology = null;
		// SOURCE is set before reading the link so each relation knows its owning spec object.
		specRelation.setString("SOURCE", specObjectId);
		do {
			elType = source.nextTag();
			if (elType != XMLStreamConstants.END_ELEMENT) {
				String tag = source.getLocalName();
				if ("URI".equals(tag)) {
					specRelation.setString(tag, StringUtils.trimToNull(source.getElementText()));
				} else if ("LINK-TYPE".equals(tag)) {
					if ((linkType = StringUtils.trimToNull(source.getElementText())) != null) {
						rtData.put("TYP", linkType);
					}
				} else if ("LINK-TECHNOLOGY".equals(tag)) {
					if ((technology = StringUtils.trimToNull(source.getElementText())) != null) {
						rtData.put("TEC", technology);
					}
				} else if ("DIRECTION".equals(tag)) {
					specRelation.setString(tag, StringUtils.trimToNull(source.getElementText()));
				} else {
					skipElement();
				}
			}
		} while (elType != XMLStreamConstants.END_ELEMENT);

		TrackerLayoutDto type = getExternalLinkType(linkType, technology, types);
		if (type != null) {
			specRelation.setType(type.getTracker());
		}

		source.require(XMLStreamConstants.END_ELEMENT, "http://www.prostep.org/reqif", "EXTERNAL-LINK");

		return specRelation;
	}

	protected void writeExternalLink(AssociationDto<?, ?> extLink) throws XMLStreamException {
		Map<String, Object> rtData = ImportConfiguration.getReqIFData(extLink.getAttributes());
		target.writeStartElement("reqif-common", "EXTERNAL-LINK", "http://www.prostep.org/reqif");
		// LONG-NAME and LINK-TYPE prefer the stored ReqIF values and fall back to the association
		// type name.
		target.writeAttribute("LONG-NAME", StringUtils.defaultString(ImportConfiguration.getReqIFName(rtData), extLink.getAttributes().getName()));
		String desc = extLink.getDescription();
		if (desc != null) {
			target.writeAttribute("DESC", desc);
		}
		target.writeStartElement("reqif-common", "URI", "http://www.prostep.org/reqif");
		target.writeCharacters(extLink.getUrl());
		target.writeEndElement();
		target.writeStartElement("reqif-common", "LINK-TYPE", "http://www.prostep.org/reqif");
		target.writeCharacters(StringUtils.defaultString(rtData != null ? AttributedDto.toString(rtData.get("TYP")) : null, extLink.getAttributes().getName()));
		target.writeEndElement();
		target.writeStartElement("reqif-common", "DIRECTION", "http://www.prostep.org/reqif");
		// Reverse associations are exported as INWARDS, all others as OUTWARDS.
		target.writeCharacters(extLink.isReverse() ? "INWARDS" : "OUTWARDS");
		target.writeEndElement();
		// LINK-TECHNOLOGY is written only when it was recorded when the link was imported.
		if (rtData != null) {
			String technology = AttributedDto.toString(rtData.get("TEC"));
			if (technology != null) {
				target.writeStartElement("reqif-common", "LINK-TECHNOLOGY", "http://www.prostep.org/reqif");
				target.writeCharacters(technology);
				target.writeEndElement();
			}
		}
		target.writeEndElement();
	}

	protected TrackerItemDto createTrackerItem(ProjectConfiguration project, TrackerConfigurationDto config, String tableName, SpecHierarchy specNode, SpecObject specObject, int importType, Map<Integer, ArtifactConfiguration> moduleArtifacts) throws XMLStreamException {
		TrackerItemDto item = null;
		TrackerDto type;
		// Only spec objects that have not yet been turned into an item are converted; a second
		// call for the same object returns the item already stored as target.
		if (specObject != null && (item = specObject.getTarget()) == null && (type = getTypeVariant(specObject.getType(), tableName)) != null) {
			if (config != null) {
				ItemsImportConfiguration itemsImportConfig = (ItemsImportConfiguration) type.getAttribute("mapping");
				@SuppressWarnings("unchecked")
				Map<String, TrackerLayoutLabelDto> attrs = (Map<String, TrackerLayoutLabelDto>) type.getAttribute("attributes");
				if (itemsImportConfig != null) {
					Map<String, Object> rtData = ImportConfiguration.getReqIFData(specObject);
					String specObjectId = ImportConfiguration.getReqIFId(rtData);
					Map<Object, Integer> itemMap = (config instanceof TrackerImportConfigurationDto ? ((TrackerImportConfigurationDto) config).getExternalKeys() : null);
					Integer oldItemId = (itemMap != null ? itemMap.get(specObjectId) : null);
					TrackerItemDto curItem = getTrackerItemReference(oldItemId);
					if (specNode != null) {
						rtData.put("node", ImportConfiguration.getReqIFData(specNode));
					}
					if (curItem != null) {
						// An item imported earlier is reused via a clone with parent and children
						// cleared, so the tree position comes only from this import and the cached
						// reference is left unchanged.
						item = curItem.clone();
						item.setParent(null);
						item.setChildren(null);
						Collection<? extends ItemsImportConfiguration> embeddedTables = itemsImportConfig.getEmbeddedTables();
						if (embeddedTables != null && embeddedTables.size() > 0) {
							for (ItemsImportConfiguration embeddedTable : embeddedTables) {
								if (embeddedTable != null && embeddedTable.getTable() != null && embeddedTable.getTable().getId() != null) {
									// Embedded tables covered by the mapping are cleared on the
									// clone first, so their rows are rebuilt from this import
									// instead of being appended to the old rows.
									item.setTable(TrackerLayoutLabelDto.getTableIndex(embeddedTable.getTable().getId()), null);
								}
							}
						}
					} else {
						item = config.newTrackerItem();
						item.setName(specObject.getName());
						item.setDescription(specObject.getDescription());
					}
					item.setTracker(config.getTracker());
					setItemQualifiers(item, itemsImportConfig.getQualifiers());
					setItemFieldValues(config, item, attrs, specObject.getAttrValues(), moduleArtifacts);
					// A name equal to the ReqIF identifier carries no information, so it is
					// cleared.
					if (StringUtils.equals(item.getName(), specObjectId)) {
						item.setName(null);
					}
					// A mapping with a table turns the spec object into a table row: it gets no id
					// of its own and its version holds the table id.
					if (itemsImportConfig.getTable() != null) {
						item.setId(null);
						item.setVersion(itemsImportConfig.getTable().getId());
						if (!StringUtils.startsWith(specObjectId, getImportRepoId())) {
							// Custom field 3001 is copied into column 98 of row 0 of that table,
							// but only when the identifier does not start with this repository's
							// import id.
							item.setTableCell(TrackerLayoutLabelDto.getTableIndex(itemsImportConfig.getTable().getId()), 0, REQIF_COL_IDX, item.getCustomField(REQIF_FLD_IDX));
						}
					} else {
						if (item.getId() == null) {
							// New items get a pseudo id so they can be referenced before being
							// saved.
							item.setId(pseudoTrackerItemId());
						}
						// New workflow items start in the target status of the initial transition
						if (item.getTracker().isUsingWorkflow() && item.getStatus() == null && config.getTransitions() != null) {
							for (WorkflowTransitionDto transition : config.getTransitions()) {
								if (transition != null && transition.getFromStatusId() == null && transition.getToStatusId() != null) {
									item.setStatus(transition.getToStatus());
									break;
								}
							}
						}
						// ReqIF data is attached only when field 3001 is empty and the object does
						// not come from this repository's own export.
						if (StringUtils.isEmpty(item.getCustomField(REQIF_FLD_IDX)) && !StringUtils.startsWith(specObjectId, getImportRepoId())) {
							setReqIFData(item, rtData);
						}
						// Import type 5 also transfers cell attributes from the spec object
						// values.
						if (importType == 5) {
							setCellAttribs(item, attrs, specObject.getAttrValues());
						}
					}
					specObject.setTarget(item);
					// Attribute values are dropped once copied into the item, since the target now
					// holds them.
					specObject.setAttrValues(null);
				}
			}
		}
		return item;
	}

	/**
	 * Process specification objects as tracker items to create.
	 *
	 * @param project project of the import
	 * @param objects specification object tracker items to process
	 * @param artifacts user artifact configurations
	 *
	 * @throws XMLStreamException
	 */
	protected void processSpecObjects(ProjectConfiguration project, Map<String, SpecObject> objects, Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Process specification objects as tracker items.
		if (objects != null && objects.size() > 0) {
			// Replaces references to specification objects in descriptions with the ids of the created tracker items.
			final SpecObjectLinkReplacer replacements = new SpecObjectLinkReplacer(objects);

			// Create tracker items from the specification objects that have no target item yet.
			for (Map.Entry<String, SpecObject> entry : objects.entrySet()) {
				final SpecObject object = entry.getValue();
				if (object != null) {
					TrackerItemDto item = object.getTarget();
					// Objects whose type carries "subObjects" are skipped here, and so are objects
					// that already have a target.
					if (item == null && object.getType() != null && object.getType().getAttribute("subObjects") == null) {
						final ItemsImportConfiguration mapping = (ItemsImportConfiguration) object.getType().getAttribute("mapping");
						if (mapping != null && mapping.getTarget() != null) {
							// This Specification Object has destination tracker and mapping.
							final TrackerConfigurationDto tracker = project.getTracker(mapping.getTarget().getName());
							if (tracker != null) {
								// Create a new item in the selected tracker.
								if ((item = createTrackerItem(project, tracker, null, null, object, 0x01, artifacts)) != null && item.getId() != null) {
									// Register the new created item to the tracker.
									Collection<TrackerItemDto> items = (Collection<TrackerItemDto>) tracker.getTrackerItems();
									if (items == null || items.isEmpty()) {
										tracker.setTrackerItems(items = new ArrayList<TrackerItemDto>(80));
									}
									items.add(item);
								}
							}
						}
					}
				}
			}

			// Replace all specification object references in the tracker item descriptions.
			for (Map.Entry<String, SpecObject> entry : objects.entrySet()) {
				final SpecObject object = entry.getValue();
				if (object != null) {
					final TrackerItemDto item = object.getTarget();
					if (item != null) {
						item.setDescription(RegexpUtils.replaceAllRegexpMatches(item.getDescription(), SpecObjectLinkReplacer.PATTERN, replacements));
					}
				}
			}
		}
	}

	/**
	 * Create the tracker item of a specification hierarchy node and, recursively, of its children, and set their parent and position.
	 *
	 * @param project project of the import
	 * @param tracker the target tracker configuration
	 * @param specName name of the specification
	 * @param node the input node of the specification hierarchy
	 * @param level type of the item to create (values from 3 on denote table lines)
	 * @param objects specification object tracker items to process
	 * @param artifacts user artifact configurations
	 *
	 * @return the created tracker item, or {@code null}
	 *
	 * @throws XMLStreamException
	 */
	protected TrackerItemDto processSpecHierarchy(ProjectConfiguration project, TrackerConfigurationDto tracker, final String specName, final SpecHierarchy node, final int level,
			final Map<String, SpecObject> objects, Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Create tracker item from specification object input structure.
		TrackerItemDto item = null;
		if (node != null) {
			// Create the item using field by field copy.
			final SpecObject object = node.getObject(objects);
			if ((item = createTrackerItem(project, tracker, specName, node, object, level, artifacts)) != null) {
				// Create the reference, or the child structure.
				final List<SpecHierarchy> children = node.getChildren();
				if (children != null && children.size() > 0) {
					final List<TrackerItemDto> childItems = new ArrayList<TrackerItemDto>(children.size());

					// Create the children tracker items.
					int ordinal = 0;
					for (SpecHierarchy child : children) {
						// Create child items as hierarchical children of the current item, one level down.
						final TrackerItemDto childItem = processSpecHierarchy(project, tracker, specName, child, level >= 3 ? level + 1 : (child.isInternalTable() ? 3 : level), objects,
								artifacts);
						if (childItem != null) {
							// Children in the same tracker that are already stored and still
							// unparented become hierarchical children, with ordinals 10, 20, 30 in
							// input order.
							if (childItem.getId() != null && IdentifiableDto.equals(childItem.getTracker(), item.getTracker()) && childItem.getParent() == null) {
								// Create the parent-child relation between the existing/created tracker item and the related parent item.
								childItem.setParent(item);
								childItem.setOrdinal(ordinal += 10);
								childItems.add(childItem);
							} else if (!IdentifiableDto.equals(childItem.getTracker(), item.getTracker())) {
								// Add reference from the parent or the child to the opposite (depends on the reference filters)
								// if the child tracker item is not from the same tracker as the parent.
								final TrackerConfigurationDto childTracker = project.getTracker(childItem.getTracker().getName());
								setupReference(tracker, item, childTracker, childItem);
							} else if (childItem.getId() == null && childItem.getParent() == null) {
								// Child table row without hierarchical parent.
								final int tbl = TrackerLayoutLabelDto.getTableIndex(childItem.getVersion().intValue());
								childItem.setParent(item);
								childItem.setOrdinal(item.getTableRowCount(tbl));
								item.setTableRow(tbl, childItem.getOrdinal(), childItem.getTableRow(tbl, 0));
							}
						}
					}//for

					// Assign the new child tracker items to the parent.
					if (childItems.size() > 0) {
						final List<TrackerItemDto> existing = item.getChildren();
						if (existing == null || existing.isEmpty()) {
							item.setChildren(childItems);
						} else {
							// Search for if there are new child items in the hierarchy.
							for (TrackerItemDto childItem : childItems) {
								if (!existing.contains(childItem)) {
									existing.add(childItem);
									childItem.setOrdinal(existing.size() * 10);
								}
							}
						}//if existing
					}//childItems
				}//children

				// Mark table lines with their Doors type.
				if (level >= 0x03) {
					DoorsTableManager.setDoorsType(item, level, item.isDeleted());
					// Nested table lines are marked deleted.
					if (level > 0x03) {
						item.setDeleted(true);
					} else {
						// Convert the table to wiki description.
						item.setDescription(DoorsTableManager.toWiki(item, jsonSupport.getReqIFIdAccessor()));
						item.setDescriptionFormat("W");
					}
				}
			}//item

			// Set the target for the specification object of the hierarchy.
			node.setTarget(object);
		}//node

		return item;
	}

	/**
	 * Process specification hierarchy.
	 *
	 * @param project project of the import
	 * @param config project import configuration
	 * @param specifications {@link Map} of specification hierarchical trees
	 * @param objects {@link Map} of specification objects
	 * @param artifacts user artifact configuration
	 *
	 * @throws XMLStreamException
	 */
	protected void processSpecifications(ProjectConfiguration project, ProjectImportConfiguration config, Map<String, Specification> specifications, Map<String, SpecObject> objects,
			final Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
		// Create tracker items from specification object structures.
		if (specifications != null && specifications.size() > 0) {
			for (Specification specification : specifications.values()) {
				if (specification != null && specification.getType() != null) {
					final SpecificationImportConfiguration mapping = config != null ? config.getSpecification(specification.getName()) : null;
					final TrackerDto tracker = mapping != null ? mapping.getTarget() : null;
					final TrackerConfigurationDto trackerCfg = project != null && tracker != null ? project.getTracker(tracker.getName()) : null;
					if (trackerCfg != null) {
						// Copy the attributes from the Specification to the tracker.
						final Map<String, TrackerLayoutLabelDto> typeAttribs = (Map<String, TrackerLayoutLabelDto>) specification.getType().getAttribute("attributes");
						final SpecTypeImportConfiguration<?> typeMapping = (SpecTypeImportConfiguration<?>) specification.getType().getAttribute("mapping");
						setTrackerAttributes(trackerCfg.getTracker(), typeMapping, typeAttribs, specification.getAttrValues());
						ImportConfiguration.copyRefIFData(specification, mapping);
						mapping.setAttribute("type", specification.getType().getName());
						// The attribute values have been copied onto the tracker and the mapping,
						// so they are dropped to free memory before the items are built.
						specification.setAttrValues(null);
						specification.setTarget(trackerCfg.getTracker());

						// Create root tracker items from specification object hierarchies.
						final List<SpecHierarchy> children = specification.getChildren();
						if (children != null && children.size() > 0) {
							final Set<TrackerItemDto> childItems = new LinkedHashSet<TrackerItemDto>(children.size());

							// Create the children tracker items.
							int ordinal = 0;
							for (SpecHierarchy child : children) {
								final TrackerItemDto childItem = processSpecHierarchy(project, trackerCfg, specification.getName(), child, child.isInternalTable() ? 0x03 : 0x01, objects,
										artifacts);
								if (childItem != null) {
									// Identity comparison: only roots that belong to this exact
									// tracker instance and have no parent become top-level items.
									if (childItem.getTracker() == trackerCfg.getTracker() && childItem.getParent() == null) {
										if (childItems.add(childItem)) {
											childItem.setOrdinal(ordinal += 10);
										}
									}
								}
							}

							// Append the tracker items already registered for the tracker.
							final Collection<TrackerItemDto> trackerItems = (Collection<TrackerItemDto>) trackerCfg.getTrackerItems();
							if (trackerItems != null && trackerItems.size() > 0) {
								for (TrackerItemDto trackerItem : trackerItems) {
									// Now the set contains the existing tracker items too.
									if (trackerItem != null && childItems.add(trackerItem)) {
										trackerItem.setOrdinal(ordinal += 10);
									}
								}
							}
							// The tracker's item collection is replaced, so the set must already
							// contain every previously registered item.
							trackerCfg.setTrackerItems(childItems);
						}//children
					}//trackerCfg
				}//specification
			}//for
		}//specifications
	}

	/**
	 * Set tracker item references from the parent or child (depends on the reference filter) to the opposite.
	 *
	 * @param tracker the parent tracker configuration
	 * @param item the parent tracker item to process
	 * @param childTracker child tracker configuration settings
	 * @param child the child tracker item to process
	 *
	 * @throws XMLStreamException
	 */
	protected void setupReference(TrackerConfigurationDto tracker, TrackerItemDto item, TrackerConfigurationDto childTracker, TrackerItemDto child) throws XMLStreamException {
		// The child-side reference is preferred; the parent side is used only when it allows
		// multiple selection, because a parent may hold several children.
		TrackerLayoutLabelDto field = getReferenceField(childTracker, item.getTracker());
		if (field != null) {
			// Reference field to the parent is configured in the child tracker
			setupReference(child, field, item, false);
		} else if ((field = getReferenceField(tracker, child.getTracker())) != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
			// Multiple reference field to the children is configured in the parent tracker
			setupReference(item, field, child, false);
		}
	}

	/**
	 * Set tracker item reference from one tracker item to other.
	 *
	 * @param item the tracker item to process
	 * @param field reference field to the value
	 * @param value reference value
	 * @param deleted {@code true} if the reference will be removed, {@code false} otherwise
	 *
	 * @throws XMLStreamException
	 */
	protected void setupReference(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemDto value, final boolean deleted) throws XMLStreamException {
		// Any failure, including a runtime one, is wrapped so that callers see a single
		// XMLStreamException naming the field and the item.
		try {
			if (field.isTableColumn()) {
				final int tbl = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
				final int col = TrackerLayoutLabelDto.getTableColumnIndex(field.getId().intValue());
				// Table-column references are always kept in the first row of the cell.
				final int row = 0;
				final String itemRef = ReferenceHandlerSupport.getReferenceId(value);
				// The cell holds a comma-separated id list; for example "12, 15" plus item 20
				// becomes "12,15,20", and removing 15 gives "12,20".
				String refIds = item.getTableCell(tbl, col, row);
				if (StringUtils.isBlank(refIds)) {
					if (!deleted) {
						refIds = itemRef;
					}
				} else {
					final List<String> refIdList = new ArrayList<String>();
					final StringTokenizer parser = new StringTokenizer(refIds, ",");
					while (parser.hasMoreTokens()) {
						final String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							refIdList.add(token);
						}
					}
					if (deleted) {
						if (refIdList.remove(itemRef)) {
							// Removing the last id clears the cell to null rather than leaving an
							// empty string.
							refIds = refIdList.isEmpty() ? null : StringUtils.join(refIdList, ",");
						}
					} else if (!refIdList.contains(itemRef) && refIdList.add(itemRef)) {
						refIds = StringUtils.join(refIdList, ",");
					}
				}
				item.setTableCell(tbl, col, row, refIds);
			} else if (field.isForeignKey()) {
				if (deleted) {
					if (value.equals(field.getValue(item))) {
						field.setValue(item, null);
					}
				} else {
					field.setValue(item, value);
				}
			} else {
				// The current list is copied before it is changed, so the value held by the item
				// is never modified in place.
				List<TrackerItemDto> values = (List<TrackerItemDto>) field.getValue(item);
				final boolean exists = values != null && values.size() > 0 && values.contains(value);
				if (deleted) {
					if (exists) {
						values = new ArrayList<TrackerItemDto>(values);
						if (values.remove(value)) {
							field.setValue(item, values.isEmpty() ? null : values);
						}
					}
				} else if (!exists) {
					if (values == null || values.isEmpty()) {
						values = new ArrayList<TrackerItemDto>(4);
					} else {
						values = new ArrayList<TrackerItemDto>(values);
					}
					if (values.add(value)) {
						field.setValue(item, values);
					}
				}
			}
		} catch (final Throwable ex) {
			throw new XMLStreamException("Set " + field + " of " + item + " failed", ex);
		}
	}

	/**
	 * Find the first field in the layout containing a reference to the tracker.
	 *
	 * @param layout {@link TrackerLayoutDto} to find the field
	 * @param tracker tracker to assign to the reference
	 *
	 * @return the first matching field, or {@code null}
	 */
	protected TrackerLayoutLabelDto getReferenceField(TrackerLayoutDto layout, TrackerDto tracker) {
		if (layout != null && tracker != null) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				final Collection<? extends ReferenceFilterDto> references = field.getReferenceFilters();
				if (references != null && references.size() > 0) {
					for (ReferenceFilterDto reference : references) {
						// The first field in layout order wins, even when several fields reference
						// the tracker.
						if (matches(reference, tracker)) {
							return field;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Test if the reference filter references to the tracker.
	 *
	 * @param reference reference filter
	 * @param tracker tracker filter
	 *
	 * @return {@code true} if the <b>reference</b> refers to the <b>tracker</b>, {@code false} otherwise
	 */
	protected boolean matches(final ReferenceFilterDto reference, final TrackerDto tracker) {
		// Found the references to the tracker directly or for its tracker type.
		if (reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			final ReferenceDto<?> domain = reference.getReference();
			// A filter matches either the tracker itself or its project; a project filter whose
			// name is blank matches every tracker there, otherwise its comma-separated name set
			// must contain the tracker's issue type id or type name.
			return domain != null && (domain.getDto() == tracker || (domain.getDto() == tracker.getProject()
					&& (StringUtils.isBlank(reference.getName()) || CompatibilityFunctions.findInSet(tracker.getIssueTypeId().toString(), reference.getName()) > 0
							|| CompatibilityFunctions.findInSet(tracker.getType().getName(), reference.getName()) > 0)));
		}

		return false;
	}

	/**
	 * Read the general ReqIF configuration file and the tool specific configurations on demand.
	 *
	 * @param tools names of the tools whose specific configuration files are appended. Optional parameter.
	 *
	 * @return the configured set of settings
	 *
	 * @throws XMLStreamException if a configuration file could not be read
	 */
	public static Properties getConfiguration(String... tools) throws XMLStreamException {
		Properties result = null;
		try {
			// Load the common configuration.
			result = TrackerLayoutBuilder.getProperties(ReqIFImportExport.class, "ReqIF.properties", null);

			// Append the tool specific settings.
			if (tools != null && tools.length > 0) {
				for (String tool : tools) {
					if (StringUtils.isNotBlank(tool)) {
						// The tool file name is the tool name, a space, then "ReqIF.properties".
						result = TrackerLayoutBuilder.getProperties(ReqIFImportExport.class, tool + " ReqIF.properties", result);
					}
				}
			}
		} catch (final IOException ex) {
			throw new XMLStreamException("Could not read \"ReqIF.properties\" file", ex);
		}

		return result;
	}

	/**
	 * Read the setting for given specification and attribute type.
	 *
	 * @param config {@link Properties} to look for the setting
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 * @param dflt default value if the setting could not be found in the configuration
	 *
	 * @return the setting
	 */
	public static String getSetting(Properties config, String name, String type, String property, String dflt) {
		// Lookup precedence is name+property, then type+property, then property alone, then dflt;
		// the keys are concatenated with no separator. A blank value found in the configuration
		// becomes null, but a missing configuration or property returns dflt untrimmed.
		return config != null && property != null
				? StringUtils.trimToNull(config.getProperty(name + property, config.getProperty(type + property, config.getProperty(property, dflt)))) : dflt;
	}

	/**
	 * Read the setting for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 * @param dflt default value if the setting could not be found in the configuration
	 *
	 * @return the setting
	 */
	public String getSetting(String name, String type, String property, String dflt) {
		return getSetting(configuration, name, type, property, dflt);
	}

	/**
	 * Read the comma separated setting for given specification and attribute type.
	 *
	 * @param config {@link Properties} to look for the setting
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting
	 */
	protected static Set<String> getCSVSet(Properties config, String name, String type, String property) {
		// Missing or blank settings give an immutable empty set, so callers must not add to it.
		Set<String> result = Collections.<String> emptySet();
		final String setting = getSetting(config, name, type, property, null);
		if (StringUtils.isNotBlank(setting)) {
			result = new HashSet<String>();
			final StringTokenizer parser = new StringTokenizer(setting, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					result.add(token);
				}
			}
		}

		return result;
	}

	/**
	 * Read the comma separated setting for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting
	 */
	protected Set<String> getCSVSet(String name, String type, String property) {
		return getCSVSet(configuration, name, type, property);
	}

	/**
	 * Read the JSON value for given specification and attribute type.
	 *
	 * @param name specification name
	 * @param type specification attribute type
	 * @param property setting name
	 *
	 * @return the setting in JSON format
	 */
	protected JsonNode getJSON(String name, String type, String property) {
		return jsonSupport.parseJSON(getSetting(name, type, property, null));
	}
}
