package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * ReqIF object type.
 */
public class SpecTypeExportConfiguration extends ExportConfiguration {

	public static final Logger logger = Logger.getLogger(SpecTypeExportConfiguration.class);

	public static final String OBJECT_TYPE = "SPEC-OBJECT";

	public static final String RELATION_TYPE = "SPEC-RELATION";

	public static final String SPECIFICATION_TYPE = "SPECIFICATION";

	/** The ReqIF spec object type class. */
	private String typeClass;

	/** The ReqIF attribute map of this spec object type. */
	private Map<String, AttributeExportConfiguration> fieldMap = null;

	/** CB tracker object type constructor. */
	public SpecTypeExportConfiguration(TrackerDto tracker, TrackerLayoutLabelDto field, String id) {
		// A table or reference field takes its admin info from the field; a plain tracker type
		// uses the tracker itself.
		super(field != null ?field.getAdminInfo() : tracker, id);
		if (field != null) {
			// Field-based types get a composite name such as "Bugs - Parts", which the model uses
			// to find them by name.
			setName(tracker.getName() + " - " + field.getName());
			typeClass = RELATION_TYPE;
		} else {
			typeClass = OBJECT_TYPE;
		}
	}

	/** CB association relation relationType constructor. */
	public SpecTypeExportConfiguration(ProjectDto project, AssociationTypeDto assocType, String id) {
		super(project, id);
		setName(StringUtils.capitalize(assocType.getName()));
		typeClass = RELATION_TYPE;
	}

	/** CB specification type constructor. */
	public SpecTypeExportConfiguration(ProjectDto project, String id) {
		super(project, id);
		setName("Specification");
		typeClass = SPECIFICATION_TYPE;
	}

	/** ReqIF origin spec object type constructor. */
	public SpecTypeExportConfiguration(String typeClass, SpecTypeImportConfiguration<?> specType, DataTypeRepository dataTypes) {
		super(specType);
		this.typeClass = typeClass;
		// Fields of the origin type are copied in their original order; with no fields the map
		// stays null, so getFields returns null and getFieldIds returns an empty set.
		Collection<? extends AttributeImportConfiguration> fields = specType.getFields();
		if (fields != null && fields.size() > 0) {
			fieldMap = new LinkedHashMap<String, AttributeExportConfiguration>(fields.size());
			for (AttributeImportConfiguration field : fields) {
				// Data types are shared across spec types through the repository: a field reuses
				// the data type already registered under its ReqIF id, and only an unknown type is
				// created and registered, so the export holds each data type once.
				DataTypeExportConfiguration dataType = dataTypes.getDataType(ImportConfiguration.getReqIFId(field.getReqIFType()));
				if (dataType == null) {
					dataTypes.addDataType(dataType = new DataTypeExportConfiguration(field));
				}
				addField(new AttributeExportConfiguration(field, dataType));
			}
		}
	}

	/** Return this spec object type class. */
	public String getReqIFTypeClass() {
		return typeClass;
	}

	/** Return the spec object field id list. */
	public Set<String> getFieldIds() {
		// Returns a live key view when fields exist; callers must not expect a copy.
		return fieldMap != null ? fieldMap.keySet() : Collections.<String> emptySet();
	}

	/** Return the spec object field list. */
	public Collection<? extends AttributeExportConfiguration> getFields() {
		return fieldMap != null ? fieldMap.values() : null;
	}

	/** Add spec object field to the tracker type. */
	public boolean addField(AttributeExportConfiguration field) {
		String fldName = null;
		// A field is rejected when it has no ReqIF id, or when its ReqIF id or its name (falling
		// back to the ReqIF id) already exists in this type; the name check ignores case, so
		// "Status" and "STATUS" cannot both be added.
		if (field == null || field.getReqIFId() == null
			|| (fldName = StringUtils.defaultString(field.getName(), field.getReqIFId())) == null
			|| (fieldMap != null && (fieldMap.containsKey(field.getReqIFId()) || getFieldByName(fldName) != null))) {
			return false;
		}
		if (fieldMap == null) {
			fieldMap = new LinkedHashMap<String, AttributeExportConfiguration>();
		}
		// The map is keyed by ReqIF id and kept in insertion order, so attributes are exported in
		// the order they were added.
		fieldMap.put(field.getReqIFId(), field);
		return true;
	}

	/** Return the named field by its ReqIF id. */
	public AttributeExportConfiguration getField(String reqIFId) {
		return fieldMap != null && reqIFId != null ? fieldMap.get(reqIFId) : null;
	}

	/** Return the named field by its name. */
	public AttributeExportConfiguration getFieldByName(String name) {
		if (name != null && fieldMap != null && fieldMap.size() > 0) {
			for (AttributeExportConfiguration attribute : fieldMap.values()) {
				if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(attribute.getName(), attribute.getReqIFId()), name)) {
					return attribute;
				}
			}
		}
		return null;
	}

	/** Return the named field by its name and type. */
	public AttributeExportConfiguration getFieldByNameAndType(String name, int type) {
		if (name != null && fieldMap != null && fieldMap.size() > 0) {
			for (AttributeExportConfiguration attribute : fieldMap.values()) {
				if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(attribute.getName(), attribute.getReqIFId()), name)
					&& (attribute.getType() == type || (type == 0 && attribute.getType() == 10))) {
					return attribute;
				}
			}
		}
		return null;
	}

	/**
	 * Get the ReqIF object type attribute configuration for the CB field. If the field has been already exported and added
	 * to the ReqIF object type then its export configuration is returned. Otherwise it will be added based on the table and
	 * dynamic choice field configuration.
	 * 
	 * @param tracker the current tracker
	 * @param field the CB table or dynamic choice field
	 * @param options the dynamic choice field options
	 * @param dataTypes the ReqIF data type repository
	 * @return the exported spec object field (attribute) for the CB field
	 */
	public AttributeExportConfiguration getField(TrackerDto tracker, TrackerLayoutLabelDto field,
			Map<?, TrackerChoiceOptionDto> options, DataTypeRepository dataTypes) {
		AttributeExportConfiguration attribute = null;
		if (field != null && field.getId() != null && field.getName() != null) {
			// The attribute name is looked up first under a key prefixed with the type class, e.g.
			// "SPEC-OBJECT.5", then under ".5" for all type classes, and only then defaults to the
			// field name.
			String attrName = dataTypes.getConfiguration().getProperty(typeClass + "." + field.getId(),
					dataTypes.getConfiguration().getProperty("." + field.getId(), field.getName()));
			if ((attribute = getFieldByNameAndType(attrName, dataTypes.getType(field))) == null) {
				DataTypeExportConfiguration dataType = dataTypes.getDataType(tracker, field, options);
				if (dataType != null) {
					// The new attribute id joins repository name, tracker id (0 without a tracker)
					// and field id, e.g. "export-12-5"; if addField rejects it, the attribute is
					// still returned but not part of this type.
					addField(attribute = new AttributeExportConfiguration(field,
							dataTypes.getName() + "-" + (tracker != null ? tracker.getId() : Integer.valueOf(0)) + "-" + field.getId(),
							attrName, dataType));
				}
			} else {
				// A reused attribute registers its data type as the common type for this field id
				// and merges the field, so fields of several trackers map onto one attribute.
				dataTypes.addCommonType(field.getId(), attribute.getDataType());
				attribute.merge(field);
			}
		}
		return attribute;
	}

}
