package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReqIFImportExport extends ImporterSupport {

	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	private XMLStreamReader source;
	private XMLStreamWriter target;

	public static class SpecObject extends SpecElement<TrackerItemDto> {

		public SpecObject() {
		}

		public SpecObject(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		/**
		 * Null-tolerant lookup: a null id or map yields null instead of throwing.
		 */
		public static SpecObject getObject(String id, Map<String, SpecObject> specObjects) {
			return id != null && specObjects != null ? specObjects.get(id) : null;
		}

		public static SpecObject removeObject(String id, Map<String, SpecObject> specObjects) {
			return id != null && specObjects != null ? specObjects.remove(id) : null;
		}

		public static TrackerItemDto getItem(SpecObject specObject) {
			return specObject != null ? specObject.getTarget() : null;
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

		/**
		 * Links without a URL are ignored, since EXTERNAL-LINK needs a URI.
		 */
		public void addExtLink(AssociationDto<?, ?> extLink) {
			if (extLink != null && extLink.getUrl() != null) {
				List<AssociationDto<?, ?>> l = extLinks;
				// The list is created lazily, so getExtLinks returns null until a link is added.
				if (l == null || l.isEmpty()) {
					extLinks = l = new ArrayList<AssociationDto<?, ?>>();
				}
				l.add(extLink);
			}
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
							item.setTableCell(TrackerLayoutLabelDto.getTableIndex(itemsImportConfig.getTable().getId()), 0, 98, item.getCustomField(3001));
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
						if (StringUtils.isEmpty(item.getCustomField(3001)) && !StringUtils.startsWith(specObjectId, getImportRepoId())) {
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
}
