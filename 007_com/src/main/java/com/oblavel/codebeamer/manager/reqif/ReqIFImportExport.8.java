package com.oblavel.codebeamer.manager.reqif;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class ReqIFImportExport extends ImporterSupport {
	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);
	public static final CharSequenceTranslator htmlEscaper = new LookupTranslator(EntityArrays.BASIC_ESCAPE);
	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();
	public static final Set<String> XHTML_IGNORE_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"script",
			"style"})));
	private XMLStreamReader source;
	private XMLStreamWriter target;
	private ProjectExportConfiguration exportConfig;
	
	public static class SpecObject extends SpecElement<TrackerItemDto> {

		public SpecObject() {}
		
		public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		public static SpecObject getObject(String id, Map<String, SpecObject> objects) {
			return (id != null) && (objects != null) ? objects.get(id) : null;
		}
		
		public static SpecObject removeObject(String id, Map<String, SpecObject> objects) {
			return (id != null) && (objects != null) ? objects.remove(id) : null;
		}
		
		public static TrackerItemDto getItem(SpecObject object) {
			return object != null ? object.getTarget() : null;
		}
	}

	public static class Counter implements Serializable {
		private int count = 0;
		
		public void increase() {
			count += 1;
		}
		
		public int getCount() {
			return count;
		}
		
		@Override
		public String toString() {
			return String.valueOf(count);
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
}
