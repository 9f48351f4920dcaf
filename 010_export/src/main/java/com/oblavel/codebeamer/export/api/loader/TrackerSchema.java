package com.oblavel.codebeamer.export.api.loader;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Type-safe helpers over TrackerSchema being just a map.
 */
public class TrackerSchema {

	private final Map<String, Object> trackerSchema;

	public TrackerSchema(final Map<String, Object> trackerSchema) {
		// The map is kept as passed, not copied, so changes made by the owner show through.
		this.trackerSchema = trackerSchema;
	}

	/**
	 * @return the properties of this schema, or {@code null} if invalid
	 */
	public Map<String, Object> getProperties() {
		// A missing or non-map "properties" entry both yield null instead of throwing.
		final Object propertiesObject = trackerSchema.get("properties");
		if (!(propertiesObject instanceof Map)) {
			return null;
		}

		@SuppressWarnings("unchecked")
		final Map<String, Object> properties = (Map<String, Object>) propertiesObject;
		return properties;
	}

	/**
	 * @param  propertyName the name of the property
	 * @return              the schema of the specified property name, or {@code null} if invalid
	 */
	public Map<String, Object> getPropertySchema(final String propertyName) {
		final Map<String, Object> properties = getProperties();
		if (properties == null) {
			return null;
		}
		// A null property name is passed straight to the map; whether that throws depends on the
		// map implementation.
		final Object propertyObject = properties.get(propertyName);
		if (!(propertyObject instanceof Map)) {
			return null;
		}

		@SuppressWarnings("unchecked")
		final Map<String, Object> propertySchema = (Map<String, Object>) propertyObject;
		return propertySchema;
	}

	/**
	 * @param propertyName the name of the property
	 * @return             the options of the specified property
	 */
	public List<String> getOptions(final String propertyName) {
		final Map<String, Object> propertySchema = getPropertySchema(propertyName);
		if (propertySchema == null) {
			// Never null: an unknown property or invalid schema gives an empty list, unlike the
			// two methods above.
			return Collections.emptyList();
		}

		final List<String> result = new LinkedList<>();
		if (propertySchema.get("enum") instanceof List) {
			@SuppressWarnings("unchecked")
			final List<Object> optionList = (List<Object>) propertySchema.get("enum");
			for (final Object optionObject : optionList) {
				// Entries that are not maps are skipped silently, so the result may be shorter
				// than the enum list.
				if (optionObject instanceof Map) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> option = (Map<String, Object>) optionObject;
					// An option map without "name" throws NullPointerException here; duplicate
					// names are kept in source order.
					result.add(option.get("name").toString());
				}
			}
		}

		return result;
	}

}
