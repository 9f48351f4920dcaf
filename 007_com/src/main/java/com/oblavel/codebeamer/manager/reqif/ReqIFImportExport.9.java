package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ReqIFImportExport extends ImporterSupport {

	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	private XMLStreamReader source;
	private XMLStreamWriter target;
	private Map<String,String> header;
	private ProjectExportConfiguration exportConfig;

	public static class SpecObject extends SpecElement<TrackerItemDto> {

		public SpecObject() {
			super();
		}

		public SpecObject(TrackerDto type, Map<String,AttrValue> attributes) {
			super(type, attributes);
		}

		public static SpecObject getObject(String identifier, Map<String,SpecObject> specObjects) {
			return identifier != null && specObjects != null ? specObjects.get(identifier) : null;
		}

		public static SpecObject removeObject(String identifier, Map<String,SpecObject> specObjects) {
			return identifier != null && specObjects != null ? specObjects.remove(identifier) : null;
		}

		public static TrackerItemDto getItem(SpecObject specObject) {
			return specObject != null ? specObject.getTarget() : null;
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
				result.setCustomField(3002, ImportConfiguration.getReqIFName(reqIfNode));
				result.setCustomField(3003, ImportConfiguration.getReqIFDesc(reqIfNode));
				result.setCustomField(3004, Boolean.toString(Boolean.TRUE.equals(reqIfNode.get("edit"))));
			}

			int tableType = DoorsTableManager.getDoorsType(artifact);
			// A DOORS table type of 3 or more sets custom field 3005 to true on the result.
			if (tableType >= 3) {
				result.setCustomField(3005, Boolean.TRUE.toString());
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
			result.setCustomField(3002, ImportConfiguration.getReqIFName(reqIfNode));
			result.setCustomField(3003, ImportConfiguration.getReqIFDesc(reqIfNode));
			result.setCustomField(3004, Boolean.toString(Boolean.TRUE.equals(reqIfNode.get("edit"))));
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

}
