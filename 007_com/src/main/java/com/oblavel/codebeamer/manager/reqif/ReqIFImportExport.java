package com.oblavel.codebeamer.manager.reqif;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.EmbeddedFileExtractor;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.RegexpUtils;
import info.bliki.htmlcleaner.TagNode;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

/**
 * ReqIF import/export: shared constants, the nested data holders for specifications and
 * their objects, the ZIP wrapper for ReqIF packages, and the constructors and
 * basic accessors that set up the reader or writer side.
 */
public class ReqIFImportExport extends ImporterSupport {

	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	public static final Cleaner htmlCleaner = new Cleaner(Whitelist.none());
	public static final CharSequenceTranslator htmlEscaper = new LookupTranslator(EntityArrays.BASIC_ESCAPE);
	public static final Predicate<Object> blockquote = new TagPredicate("blockquote");
	public static final Predicate<Object> div = new TagPredicate("div");
	public static final Predicate<Object> ul = new TagPredicate("ul");
	public static final Predicate<Object> ol = new TagPredicate("ol");
	public static final Predicate<Object> li = new TagPredicate("li");

	public static final DateTimeFormatter MAX_DATE_TIME = ISODateTimeFormat.dateTime();
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();
	public static final DateTimeFormatter MIN_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecond();
	public static final DateTimeFormatter MED_DATE_TIME = ISODateTimeFormat.dateHourMinuteSecondMillis();

	public static final Set<String> XHTML_WRAPPERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"p",
			"div", "span"})));
	public static final Set<String> XHTML_IGNORE_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"script",
			"style"})));
	public static final Set<String> XHTML_IGNORE_ATTR = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"class"})));
	public static final Set<String> IMG_ATTRS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"alt",
			"style", "width", "height"})));

	public static final Pattern ENCLOSING_WHITESPACE = Pattern.compile("^\\s+|\\s+$");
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

	private XMLStreamReader source;
	private XMLStreamWriter target;

	private Map<String, String> header;

	private ReqIFJsonSupport jsonSupport;

	private HtmlToWikiConverter wikiBuilder;

	private ReqIFZip reqifz;

	private Properties configuration;

	private ReqIFImportTarget reImport;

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

	public static class AttrValue {

		String attrTypeId;
		Object value;
		Map<String, ArtifactDto> objects;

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

	public static class SpecObject extends SpecElement<TrackerItemDto> {

		public SpecObject() {	// NOSONAR
		}

		public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		public static SpecObject getObject(String id, Map<String, SpecObject> objects) {
			return id != null && objects != null ? objects.get(id) : null;
		}

		public static SpecObject removeObject(String id, Map<String, SpecObject> objects) {
			return id != null && objects != null ? objects.remove(id) : null;
		}

		public static TrackerItemDto getItem(SpecObject object) {
			return object != null ? object.getTarget() : null;
		}
	}

	public static class SpecObjectExtension extends SpecObject {

		private List<AssociationDto<?, ?>> extLinks;

		public SpecObjectExtension(TrackerItemDto item) {
			setTarget(item);
		}

		public List<AssociationDto<?, ?>> getExtLinks() {
			return extLinks;
		}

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

	public static class Specification extends SpecElement<TrackerDto> {

		private List<SpecHierarchy> children;

		public Specification() {	// NOSONAR
		}

		public Specification(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		public void addChild(SpecHierarchy child) {
			if (child != null) {
				if (children == null || children.isEmpty()) {
					// The initial capacity of 100 only sizes the list; it is not a limit.
					children = new ArrayList<>(100);
				}
				children.add(child);
			}
		}

		public List<SpecHierarchy> getChildren() {
			return children != null ? children : Collections.<SpecHierarchy>emptyList();
		}
	}

	public static class SpecObjectLinkReplacer implements RegexpUtils.IReplacementLogic {

		/**
		 * Matches "[ISSUE:id]" or "|ISSUE:id]"; the id runs up to the first closing bracket.
		 */
		public static final Pattern PATTERN = Pattern.compile("[\\[\\|]ISSUE:([^\\]]+)\\]");

		private Map<String, SpecObject> specObjects;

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
}
