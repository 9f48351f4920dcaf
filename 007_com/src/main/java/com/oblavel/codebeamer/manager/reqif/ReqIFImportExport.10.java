package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ReqIFImportExport extends ImporterSupport {

	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	/**
	 * Representation of an attribute-value pair.
	 *
	 */
	public static class AttrValue {
		String attrTypeId;
		Object value;
		Map<String,ArtifactDto> objects;

		public AttrValue(String attrTypeId, Object value, Map<String,ArtifactDto> objects) {
			this.attrTypeId = attrTypeId;
			this.value = value;
			this.objects = objects;
		}
	}

	/**
	 * Extended {@link SpecObject} with support for external links
	 *
	 */
	public static class SpecObjectExtension extends SpecObject {
		private List<AssociationDto<?,?>> extLinks;

		public SpecObjectExtension(TrackerItemDto item) {
			this.setTarget(item);
		}

		/**
		 * @return List of external associations and their attributes
		 */
		public List<AssociationDto<?,?>> getExtLinks() {
			return extLinks;
		}

		/**
		 * Add an external link
		 * @param extLink is the external link
		 */
		public void addExtLink(AssociationDto<?,?> extLink) {
			// Links without a URL are dropped silently, so the list only ever holds external URL
			// links.
			if (extLink != null && extLink.getUrl() != null) {
				// The list is created lazily, so getExtLinks returns null until a link with a URL
				// has been added.
				if (this.extLinks == null || this.extLinks.isEmpty()) {
					this.extLinks = new ArrayList<AssociationDto<?,?>>();
				}
				this.extLinks.add(extLink);
			}
		}
	}

	/**
	 * The reader for the input stream.
	 */
	private XMLStreamReader source;

	/**
	 * The writer for the output stream.
	 */
	private XMLStreamWriter target;

	/**
	 * ReqIF header attributes
	 */
	private Map<String,String> header;

	/**
	 * The XML export configuration
	 */
	private ProjectExportConfiguration exportConfig;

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
}
