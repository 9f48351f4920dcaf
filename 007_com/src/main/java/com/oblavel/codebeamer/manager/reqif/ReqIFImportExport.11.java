package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ReqIFImportExport extends ImporterSupport {

	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	private XMLStreamReader source;

	private XMLStreamWriter target;

	private Map<String, String> header;

	private ProjectExportConfiguration exportConfig;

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

	public static class SpecObject extends SpecElement<TrackerItemDto> {
		public SpecObject() {
			super();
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
			super();
			setTarget(item);
		}

		public List<AssociationDto<?, ?>> getExtLinks() {
			return extLinks;
		}

		public void addExtLink(AssociationDto<?, ?> extLink) {
			// Links without a URL are ignored; the list is created lazily on the first kept link.
			if (extLink != null && extLink.getUrl() != null) {
				if (extLinks == null || extLinks.isEmpty()) {
					extLinks = new ArrayList<AssociationDto<?, ?>>();
				}
				extLinks.add(extLink);
			}
		}
	}

	public static class Specification extends SpecElement<TrackerDto> {
		private List<SpecHierarchy> children;

		public Specification() {
			super();
		}

		public Specification(TrackerDto type, Map<String, AttrValue> attrs) {
			super(type, attrs);
		}

		public void addChild(SpecHierarchy child) {
			if (child != null) {
				if (children == null || children.isEmpty()) {
					// The children list is created lazily with room for 100 entries; getChildren
					// returns an empty list until then.
					children = new ArrayList<SpecHierarchy>(100);
				}
				children.add(child);
			}
		}

		public List<SpecHierarchy> getChildren() {
			return children != null ? children : Collections.<SpecHierarchy>emptyList();
		}
	}

	/**
	 * Serializable so counters stored as tracker attributes can be serialized with them.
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

			String name = item.getCustomField(3002);
			if (name != null) {
				target.writeAttribute("LONG-NAME", name);
			}

			String desc = item.getCustomField(3003);
			if (desc != null) {
				target.writeAttribute("DESC", desc);
			}

			// IS-EDITABLE defaults to "true" when the item has no stored value.
			target.writeAttribute("IS-EDITABLE", StringUtils.defaultString(item.getCustomField(3004), Boolean.TRUE.toString()));

			String table = item.getCustomField(3005);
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

}
