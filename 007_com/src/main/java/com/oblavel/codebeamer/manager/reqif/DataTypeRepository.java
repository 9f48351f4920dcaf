package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stores all data types exported to ReqIF at the time.
 */
public class DataTypeRepository {
	public static final Logger logger = Logger.getLogger(DataTypeRepository.class);

	/** Field input types mapped 1-1 to ReqIF data types. */
	public static final Set<Integer> UNIQUE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		3, 4, 5, 8, 9, 13
	)));

	/** Built-in fields sharing a common data type. */
	public static final Set<Integer> COMMON_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		0, 3, 4, 6, 8, 9, 10, 11, 18, 19, 29, 73, 74, 75, 80, 81, 84, 85, 87, 88
	)));

	/** Formatted text fields. */
	public static final Set<Integer> XHTML_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		3, 80, 88
	)));

	/** Boolean fields acting as data types. */
	public static final Set<Integer> BOOLEAN_FIELDS = Collections.singleton(85);

	/** The name of the repository. */
	private String					name;

	/** The destination ReqIF tool. */
	private String					destination;

	/** Re-export a previously imported ReqIF file. */
	private boolean 				reExport;

	/** The ReqIF export configuration. */
	private Properties				configuration;

	/** Built-in data types. */
	private Map<Integer, DataTypeExportConfiguration> commonTypes = new HashMap<>();

	/** Registered data types. */
	private Map<String, DataTypeExportConfiguration> dataTypes = new LinkedHashMap<>();

	/**
	 * Creates an empty {@link DataTypeRepository}.
	 *
	 * @param name the name of the repository
	 * @param destination the destination ReqIF tool
	 */
	public DataTypeRepository(String name, String destination) {
		this.name = name;
		this.destination = destination;
	}

	/**
	 * Creates an empty {@link DataTypeRepository}.
	 *
	 * @param name the name of the repository
	 * @param origin the origin import configuration
	 */
	public DataTypeRepository(String name, ProjectImportConfiguration origin) {
		this(name, origin != null ? origin.getReqIFToolID() : null);

		if (origin != null) {
			String origRepoId = origin.getReqIFRepoID();
			// An origin repository ID that is blank or equal to this all-zero placeholder is
			// ignored, so the caller's name is kept.
			if (!StringUtils.isBlank(origRepoId) && !StringUtils.equals(origRepoId, "0000000000000000")) {
				// reuse the repository name from the previous import
				this.name = origRepoId;
			}

			// Any non-null origin marks a re-export, even when its repository ID was not reused.
			reExport = true;
		}
	}

	/**
	 * @return the re-export flag
	 */
	public boolean isReExport() {
		return reExport;
	}

	/**
	 * @return the name of the repository
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the destination ReqIF tool
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * @return the ReqIF export configuration
	 */
	public Properties getConfiguration() {
		// Loaded lazily once; any failure, including errors, falls back to empty properties so
		// later lookups never see null.
		if (configuration == null) {
			try {
				configuration = ReqIFImportExport.getConfiguration(destination);
			} catch (Throwable ex) {
				logger.warn("Could not get ReqIF configuration for " + destination);
				configuration = new Properties();
			}
		}

		return configuration;
	}

	/**
	 * Gets the type of the specified tracker item field.
	 *
	 * @param field the tracker item field to check
	 * @return the determined ReqIF tracker item type
	 */
	public int getType(TrackerLayoutLabelDto field) {
		// only actual fields have a type
		return field == null || field.getId() == null || field.getId().intValue() <= 0 ? 0
			// system and built-in fields may have special type
			: XHTML_FIELDS.contains(field.getId()) ? 10
			: BOOLEAN_FIELDS.contains(field.getId()) ? 4
			// all other fields just use standard types
			: field.getInputType();
	}

	/**
	 * Method is supposed to map a specific tracker item field type to the underlying base type.
	 *
	 * @param field the tracker item field to map
	 * @return the underlying base type
	 */
	public TrackerLayoutLabelDto getBaseType(TrackerLayoutLabelDto field) {
		// by default returned type is the same
		return field;
	}

	/**
	 * Gets the common ReqIF data type registered for the specified ID.
	 *
	 * @param fieldId the ID of the field to check
	 * @return the common REQIF data type
	 */
	public DataTypeExportConfiguration getCommonType(Integer fieldId) {
		return fieldId != null ? commonTypes.get(fieldId) : null;
	}

	/**
	 * Sets the REQIF data type for the specified data type ID.
	 *
	 * @param fieldId the field or data type ID
	 * @param dataType the REQIF data type describing the field type
	 */
	public void setCommonType(Integer fieldId, DataTypeExportConfiguration dataType) {
		// The first registration for an ID wins; later calls, including the negative keys used for
		// unique types, are ignored and the passed data type is left untouched.
		if (fieldId == null || dataType == null || commonTypes.containsKey(fieldId)) {
			return;
		}

		// Range attributes are set only on types that are actually registered, so a rejected
		// duplicate keeps its own attributes.
		switch (fieldId.intValue()) {
		case 10:
		case 11:
		case 18:
			dataType.setAttribute("min", String.valueOf(0));
			dataType.setAttribute("max", String.valueOf(Long.MAX_VALUE));
			break;
		case 19:
			dataType.setAttribute("min", String.valueOf(0));
			dataType.setAttribute("max", String.valueOf(Integer.MAX_VALUE));
			break;
		case 73:
			dataType.setAttribute("max", String.valueOf(40));
			break;
		case 87:
			dataType.setAttribute("min", String.valueOf(1));
			dataType.setAttribute("max", String.valueOf(Integer.MAX_VALUE));
			break;
		}

		// actual mapping of the common type
		commonTypes.put(fieldId, dataType);
	}

	/**
	 * Adds a new built-in data type.
	 *
	 * @param fieldId the built-in field ID
	 * @param dataType the data type to add
	 */
	public void addCommonType(Integer fieldId, DataTypeExportConfiguration dataType) {
		if (fieldId == null || !COMMON_FIELDS.contains(fieldId)) {
			return;
		}

		setCommonType(fieldId, dataType);
	}

	/**
	 * @return a list of the exported tracker item data types
	 */
	public Collection<DataTypeExportConfiguration> getDataTypes() {
		return dataTypes.values();
	}

	/**
	 * Adds a new data type to the repository.
	 *
	 * @param dataType the data type to add
	 * @return true if the data type was added
	 */
	public boolean addDataType(DataTypeExportConfiguration dataType) {
		// Data types are keyed by ReqIF ID; a null ID or an ID already present is rejected and the
		// existing entry is kept.
		if (dataType == null || dataType.getReqIFId() == null || dataTypes.containsKey(dataType.getReqIFId())) {
			return false;
		}

		dataTypes.put(dataType.getReqIFId(), dataType);
		// Unique input types are also filed under the negated type number, e.g. type 5 under key
		// -5, so they cannot collide with the positive built-in field IDs.
		if (UNIQUE_TYPES.contains(dataType.getType())) {
			// attach predefined REQIF type so it could be further used without allocating a new one
			setCommonType(-dataType.getType(), dataType);
		}

		return true;
	}

	/**
	 * Gets a previously added data type.
	 *
	 * @param reqIfId the ID of the data type
	 * @return the data type identified by specified ID
	 */
	public DataTypeExportConfiguration getDataType(String reqIfId) {
		return reqIfId != null ? dataTypes.get(reqIfId) : null;
	}

	/**
	 * Gets an already added or creates a new data type.
	 *
	 * @param tracker the tracker requesting data type
	 * @param field the tracker item field going to be exported
	 * @param options the choice options of the field to export
	 * @return the data type describing the requested field
	 */
	public DataTypeExportConfiguration getDataType(TrackerDto tracker, TrackerLayoutLabelDto field, Map<?, TrackerChoiceOptionDto> options) {
		// The base type may replace the field, so all lookups below use it; a null field fails
		// here at getId.
		TrackerLayoutLabelDto baseType = getBaseType(field);
		DataTypeExportConfiguration result = getCommonType(baseType.getId());
		if (result != null) {
			// at the first check built-in fields
			return result;
		}

		// Uses the base type, so a substituted type such as a shared border field yields that
		// type's input type rather than the original field's.
		int type = getType(baseType);
		// our data types aggregate only built-in fields
		boolean isCommon = tracker == null || COMMON_FIELDS.contains(baseType.getId());
		// only few field types acting as unique and 1-1 mapped to ReqIF data types
		boolean isUnique = UNIQUE_TYPES.contains(type);

		// Unique types are shared by all fields of that input type, so one ReqIF data type is
		// reused across trackers.
		result = isUnique ? getCommonType(-type) : null;
		if (result != null) {
			// attach the previously allocated REQIF type
			return result;
		}

		// Input types with no ReqIF type class produce no data type, and null is returned.
		String reqIFType = DataTypeExportConfiguration.getReqIFTypeClass(type);
		if (reqIFType != null) {
			// The identifier picks the sharing scope: type name for unique types, field property
			// for common fields, otherwise tracker ID and field ID, e.g. tracker 12 and field 1000
			// give "12-1000". Note the last case uses the original field's ID, not the base
			// type's.
			String identifier = isUnique ? TrackerLayoutLabelDto.getTypeName(type) : (isCommon ? baseType.getProperty() : tracker.getId() + "-" + field.getId());
			// The ReqIF ID is repository name, identifier and "-type"; if that ID already exists
			// addDataType keeps the old entry and the new object is still returned.
			addDataType(result = new DataTypeExportConfiguration(baseType, this.getName() + "-" + identifier + "-type", type, options));
			if (isUnique) {
				setCommonType(-type, result);
				// name _should_ be unique (even though it's not a requirement of the standard)
				result.setName(StringUtils.capitalize(TrackerLayoutLabelDto.getTypeName(type)));
			} else if (isCommon) {
				// Cached under the base type's ID so later requests for the same field return it
				// at the first check.
				setCommonType(baseType.getId(), result);
			} else {
				// Tracker-specific types are prefixed with the tracker name to tell apart
				// same-named fields of different trackers.
				result.setName(tracker.getName() + " - " + result.getName());
			}
		}

		return result;
	}
}
