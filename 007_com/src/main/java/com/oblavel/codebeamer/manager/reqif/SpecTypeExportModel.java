package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ReqIF specification and object type export model which reuses the existing ReqIF data types and represents the
 * specification and object type model for documents, trackers, subtrackers and reference tables.
 */
public class SpecTypeExportModel extends DataTypeRepository {

	/** The file specification id property field. */
	public static final TrackerLayoutLabelDto SPEC_ID = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(0, "ID", 1));

	/** The file specification name property field. */
	public static final TrackerLayoutLabelDto SPEC_NAME = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(3, "Name", 0));

	/** The file specification description property field. */
	public static final TrackerLayoutLabelDto SPEC_DESCRIPTION = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(80, "Description", 10));

	/** The file specification created field. */
	public static final TrackerLayoutLabelDto SPEC_CREATED_AT = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(4, "Created at", 3));

	/** The file specification created by field. */
	public static final TrackerLayoutLabelDto SPEC_CREATED_BY = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(6, "Created by", 5));

	/** The file specification last modified date field. */
	public static final TrackerLayoutLabelDto SPEC_MODIFIED_AT = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(74, "Modified at", 3));

	/** The file specification last modified by field. */
	public static final TrackerLayoutLabelDto SPEC_MODIFIED_BY = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(75, "Modified by", 5));

	/** The file specification deleted flag field. */
	public static final TrackerLayoutLabelDto SPEC_DELETED = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(85, "Deleted", 4));

	/** The file specification prefix property. */
	public static final TrackerLayoutLabelDto SPEC_PREFIX = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(73, "Prefix", 0)) {

		/** Return the tracker prefix key property. */
		@Override
		public String getProperty() {
			// The prefix field is read from the tracker key name, not from an artifact property;
			// getSpecificationFieldValue handles that case before falling back to getFieldValue.
			return "prefix";
		}

	};

	/** The association propagation flag field. */
	public static final TrackerLayoutLabelDto ASSOC_PROPAGATION = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0), "Propagate suspects", 4)) {

		/** Return the association propagation property. */
		@Override
		public String getProperty() {
			return "propagatingSuspects";
		}

	};

	/** The association suspected flag field. */
	public static final TrackerLayoutLabelDto ASSOC_SUSPECTED = new ReadOnlyLayoutLabelDto(
			new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1), "Suspected", 4)) {

		/** Return the association suspected property. */
		@Override
		public String getProperty() {
			return "suspected";
		}

	};

	/** The fix constant id fields of a specification. */
	public static final Map<Integer, TrackerLayoutLabelDto> SPEC_FIELDS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(SPEC_ID, SPEC_NAME, SPEC_PREFIX, SPEC_DESCRIPTION, SPEC_CREATED_AT, SPEC_CREATED_BY,
							SPEC_MODIFIED_AT, SPEC_MODIFIED_BY, SPEC_DELETED), true));

	/** The fix constant id fields of an association relation. */
	public static final Map<Integer, TrackerLayoutLabelDto> ASSOC_FIELDS = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(
		Arrays.asList(SPEC_ID, SPEC_DESCRIPTION, SPEC_CREATED_AT, SPEC_CREATED_BY, SPEC_MODIFIED_AT, SPEC_MODIFIED_BY,
							ASSOC_PROPAGATION, ASSOC_SUSPECTED, SPEC_DELETED), true));

	/** The spec object type map indexed by their ReqIF id. */
	private Map<String, SpecTypeExportConfiguration> objectTypeMap = new LinkedHashMap<String, SpecTypeExportConfiguration>();

	/** The relation type map indexed by their ReqIF id. */
	private Map<String, SpecTypeExportConfiguration> relationTypeMap = new LinkedHashMap<String, SpecTypeExportConfiguration>();

	/** The specification type map indexed by their ReqIF id. */
	private Map<String, SpecTypeExportConfiguration> specificationTypeMap = new LinkedHashMap<String, SpecTypeExportConfiguration>();

	/** Create specification and object model from the original import model. */
	public SpecTypeExportModel(String name, ProjectImportConfiguration origin) {
		super(name, origin);
	}

	/** Create an empty specification and object model. */
	public SpecTypeExportModel(String name, String destination) {
		super(name, destination);
	}

	/** Return the ReqIF object type list. */
	public Collection<SpecTypeExportConfiguration> getObjectTypes() {
		return objectTypeMap.values();
	}

	/** Return the named spec object type by its id. */
	public SpecTypeExportConfiguration getObjectType(String reqIFId) {
		return reqIFId != null ? objectTypeMap.get(reqIFId) : null;
	}

	/** Return the named spec object type by its name. */
	public SpecTypeExportConfiguration getObjectTypeByName(String name) {
		if (name != null && objectTypeMap.size() > 0)
			for (SpecTypeExportConfiguration objectType : objectTypeMap.values()) {
				if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(objectType.getName(), objectType.getReqIFId()), name)) {
					return objectType;
				}
			}
		return null;
	}

	/**
	 * Get or create an object type configuration for the ReqIF object type.
	 *
	 * @param type an ReqIF object type (ReqIF spec object type or CB tracker type)
	 * @return the object type configuration (either the existing or a newly created one)
	 */
	public SpecTypeExportConfiguration getObjectType(ItemsImportConfiguration type) {
		SpecTypeExportConfiguration objectType = null;
		// Types are matched by name, case-insensitively, not by id; an existing type with the same
		// name is reused even if it came from a different origin.
		if (type != null && type.getName() != null
			&& (objectType = getObjectTypeByName(StringUtils.defaultString(type.getReqIFName(), type.getName()))) == null) {
			objectType = new SpecTypeExportConfiguration(SpecTypeExportConfiguration.OBJECT_TYPE, type, this);
			addObjectType(objectType);
		}
		return objectType;
	}

	/**
	 * Get or create a CB object type configuration for the CB tracker.
	 *
	 * @param tracker a tracker or reference table
	 * @return the object type configuration (either the existing or a newly created one)
	 */
	public SpecTypeExportConfiguration getObjectType(TrackerDto tracker) {
		SpecTypeExportConfiguration objectType = null;
		if (tracker != null && tracker.getName() != null
			&& (objectType = getObjectTypeByName(tracker.getName())) == null) {
			// New tracker type ids follow "<model>-<trackerId>-type", e.g. "export-12-type"; table
			// types insert the field id: "export-12-5-type".
			objectType = new SpecTypeExportConfiguration(tracker, null, getName() + "-" + tracker.getId() + "-type");
			addObjectType(objectType);
		}
		return objectType;
	}

	/**
	 * Get or create a CB table object type.
	 *
	 * @param tracker the tracker of the table
	 * @param table the table field
	 * @return the object type configuration (either the existing or a newly created one)
	 */
	public SpecTypeExportConfiguration getObjectType(TrackerDto tracker, TrackerLayoutLabelDto table) {
		SpecTypeExportConfiguration objectType = null;
		if (tracker != null && tracker.getId() != null && tracker.getName() != null 
			&& table != null && table.isTable() && table.getName() != null
			&& (objectType = getObjectTypeByName(tracker.getName() + " - " + table.getName())) == null) {
			objectType = new SpecTypeExportConfiguration(tracker, table, getName() + "-" + tracker.getId() + "-" + table.getId() + "-type");
			addObjectType(objectType);
		}
		return objectType;
	}

	/** Add the ReqIF spec object type to the export model. */
	private boolean addObjectType(SpecTypeExportConfiguration objectType) {
		String typeName;
		// A type is rejected on a missing ReqIF id, a duplicate id, or a name that differs only in
		// case from an existing one; the getters then still return the unregistered instance.
		if (objectType == null || objectType.getReqIFId() == null
			|| (typeName = StringUtils.defaultString(objectType.getName(), objectType.getReqIFId())) == null
			|| objectTypeMap.containsKey(objectType.getReqIFId()) || getObjectTypeByName(typeName) != null) {
			return false;
		}
		objectTypeMap.put(objectType.getReqIFId(), objectType);
		return true;
	}

	/**
	 * Get the artifact field value by the constant field id.
	 *
	 * @param artifact the current artifact
	 * @param fieldId the constant field id
	 * @return the artifact field value
	 */
	public static Object getFieldValue(ArtifactDto artifact, Integer fieldId) {
		Object value = null;
		if (artifact != null && fieldId != null) {
			if (SPEC_ID.getId().equals(fieldId)) {
				value = artifact.getId();
			} else if (SPEC_NAME.getId().equals(fieldId)) {
				value = artifact.getName();
			} else if (SPEC_DESCRIPTION.getId().equals(fieldId)) {
				value = artifact.getDescription();
			} else if (SPEC_CREATED_AT.getId().equals(fieldId)) {
				value = artifact.getCreatedAt();
			} else if (SPEC_CREATED_BY.getId().equals(fieldId)) {
				value = artifact.getOwner();
			} else if (SPEC_MODIFIED_AT.getId().equals(fieldId)) {
				value = artifact.getLastModifiedAt();
			} else if (SPEC_MODIFIED_BY.getId().equals(fieldId)) {
				value = artifact.getLastModifiedBy();
			} else if (SPEC_DELETED.getId().equals(fieldId)) {
				// The deleted flag is exported only when true; a non-deleted artifact yields null
				// rather than FALSE.
				value = artifact.isDeleted() ? Boolean.TRUE : null;
			}
		}
		return value;
	}

	/** Return the ReqIF relation type list. */
	public Collection<SpecTypeExportConfiguration> getRelationTypes() {
		return relationTypeMap.values();
	}

	/** Return the named ReqIF relation type by its id. */
	public SpecTypeExportConfiguration getRelationType(String reqIFId) {
		return reqIFId != null ? relationTypeMap.get(reqIFId) : null;
	}

	/** Return the named ReqIF relation type by its name. */
	public SpecTypeExportConfiguration getRelationTypeByName(String name) {
		if (name != null && relationTypeMap.size() > 0)
			for (SpecTypeExportConfiguration relationType : relationTypeMap.values()) {
				if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(relationType.getName(), relationType.getReqIFId()), name)) {
					return relationType;
				}
			}
		return null;
	}

	/**
	 * Return or create the ReqIF relation type for the ReqIF spec relation type.
	 *
	 * @param type the original ReqIF spec relation type
	 * @return the ReqIF relation type
	 */
	public SpecTypeExportConfiguration getRelationType(RelationImportConfiguration type) {
		SpecTypeExportConfiguration relationType = null;
		if (type != null && type.getName() != null
			&& (relationType = getRelationTypeByName(StringUtils.defaultString(type.getReqIFName(), type.getName()))) == null) {
			relationType = new SpecTypeExportConfiguration(SpecTypeExportConfiguration.RELATION_TYPE, type, this);
			addRelationType(relationType);
		}
		return relationType;
	}

	/**
	 * Return or create the ReqIF relation type for the CB association type.
	 *
	 * @param project the project for admin info
	 * @param assocType the CB association type (either document or tracker link)
	 * @return the ReqIF relation type
	 */
	public SpecTypeExportConfiguration getRelationType(ProjectDto project, AssociationTypeDto assocType) {
		SpecTypeExportConfiguration relationType = null;
		if (assocType != null && assocType.getName() != null
			&& (relationType = getRelationTypeByName(assocType.getName())) == null) {
			relationType = new SpecTypeExportConfiguration(project, assocType,
					getName() + "-" + assocType.getId() + "-" + assocType.getName() + "-type");
			addRelationType(relationType);
		}
		return relationType;
	}

	/**
	 * Get the ReqIF relation type of the reference field. If not exist then create it.
	 *
	 * @param tracker the owner tracker
	 * @param field the dynamic choice field
	 * @return the relation type model object
	 */
	public SpecTypeExportConfiguration getReferenceType(TrackerDto tracker, TrackerLayoutLabelDto field) {
		SpecTypeExportConfiguration result = null;
		if (tracker != null && tracker.getId() != null && tracker.getName() != null 
			&& field != null && field.isDynamicChoice() && field.getName() != null
			&& (result = getRelationTypeByName(tracker.getName() + " - " + field.getName())) == null) {
			result = new SpecTypeExportConfiguration(tracker, field, getName() + "-" + tracker.getId() + "-" + field.getId() + "-type");
			addRelationType(result);
		}
		return result;
	}

	/** Add the ReqIF relation type to the export model. */
	private boolean addRelationType(SpecTypeExportConfiguration relationType) {
		String relName;
		if (relationType == null || relationType.getReqIFId() == null
			|| (relName = StringUtils.defaultString(relationType.getName(), relationType.getReqIFId())) == null
			|| relationTypeMap.containsKey(relationType.getReqIFId()) || getRelationTypeByName(relName) != null) {
			return false;
		}
		relationTypeMap.put(relationType.getReqIFId(), relationType);
		return true;
	}

	/**
	 * Get the association relation field value by the constant field id.
	 *
	 * @param association the current association relation
	 * @param fieldId the constant field id
	 * @return the association relation field value
	 */
	public static Object getRelationFieldValue(AssociationDto<?, ?> association, Integer fieldId) {
		Object value = null;
		if (association != null && fieldId != null) {
			if (ASSOC_PROPAGATION.getId().equals(fieldId)) {
				value = association.isPropagatingSuspects();
			} else if (ASSOC_SUSPECTED.getId().equals(fieldId)) {
				value = association.isSuspected();
			} else {
				// Every other field id is read from the attributes artifact of the association
				// through the constant specification fields.
				value = getFieldValue(association.getAttributes(), fieldId);
			}
		}
		return value;
	}

	/** Return the ReqIF specification type list. */
	public Collection<SpecTypeExportConfiguration> getSpecificationTypes() {
		return specificationTypeMap.values();
	}

	/** Return the named specification type by its id. */
	public SpecTypeExportConfiguration getSpecificationType(String reqIFId) {
		return reqIFId != null ? specificationTypeMap.get(reqIFId) : null;
	}

	/** Return the named specification type by its name. */
	public SpecTypeExportConfiguration getSpecificationTypeByName(String name) {
		if (name != null && specificationTypeMap.size() > 0)
			for (SpecTypeExportConfiguration specType : specificationTypeMap.values()) {
				if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(specType.getName(), specType.getReqIFId()), name)) {
					return specType;
				}
			}
		return null;
	}

	/**
	 * Create or return the CB specification type for the ReqIF specification type.
	 *
	 * @param type the ReqIF specification type
	 * @return the CB specification object type configuration
	 */
	public SpecTypeExportConfiguration getSpecificationType(SpecTypeImportConfiguration<TrackerDto> type) {
		SpecTypeExportConfiguration specType = null;
		if (type != null && type.getName() != null
			&& (specType = getSpecificationTypeByName(StringUtils.defaultString(type.getReqIFName(), type.getName()))) == null) {
			specType = new SpecTypeExportConfiguration(SpecTypeExportConfiguration.SPECIFICATION_TYPE, type, this);
			addSpecificationType(specType);
		}
		return specType;
	}

	/**
	 * Get or create the default specification type of the exported document model.
	 *
	 * @param project a dummy project of the current document for admin info
	 * @return the default object type configuration for the CB documents
	 */
	public SpecTypeExportConfiguration getDefaultSpecificationType(ProjectDto project) {
		SpecTypeExportConfiguration specType = null;
		// Only the first specification type is created here; later calls return the first
		// registered type, even if it came from an imported specification type.
		if (specificationTypeMap.isEmpty()) {
			specType = new SpecTypeExportConfiguration(project, getName() + "-specification-type");
			addSpecificationType(specType);
		} else {
			specType = specificationTypeMap.values().iterator().next();
		}
		return specType;
	}

	/**
	 * Get the tracker field value by the constant field id.
	 *
	 * @param tracker the current tracker
	 * @param fieldId the constant field id
	 * @return the tracker field value
	 */
	public static Object getSpecificationFieldValue(TrackerDto tracker, Integer fieldId) {
		Object value = null;
		if (tracker != null && fieldId != null) {
			if (SPEC_PREFIX.getId().equals(fieldId)) {
				value = tracker.getKeyName();
			} else {
				// Any field id other than the prefix falls back to the artifact field lookup, as a
				// tracker is handled like an artifact there.
				value = getFieldValue(tracker, fieldId);
			}
		}
		return value;
	}

	/** Add the ReqIF specification type. */
	private boolean addSpecificationType(SpecTypeExportConfiguration specType) {
		String specName;
		if (specType == null || specType.getReqIFId() == null
			|| (specName = StringUtils.defaultString(specType.getName(), specType.getReqIFId())) == null
			|| specificationTypeMap.containsKey(specType.getReqIFId()) || getSpecificationTypeByName(specName) != null) {
			return false;
		}
		specificationTypeMap.put(specType.getReqIFId(), specType);
		return true;
	}

}
