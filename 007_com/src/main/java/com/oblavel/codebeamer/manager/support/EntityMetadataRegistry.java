package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EntityMetadataRegistry {

	private static final Logger log = Logger.getLogger(EntityMetadataRegistry.class);

	private static final EntityMetadataRegistry instance = new EntityMetadataRegistry();

	private Map<Integer, Map<String, ReadOnlyLayoutLabelDto>> attributesPerArtifactType = new HashMap<Integer, Map<String, ReadOnlyLayoutLabelDto>>();

	protected EntityMetadataRegistry() {
	}

	public static EntityMetadataRegistry getInstance() {
		return instance;
	}

	public void readConfiguration(Configuration config) {
		List<String> metadataKeys = ConfigUtils.getList(config, "metadatas.metadata[@key]");
		for (int i = 0; i < metadataKeys.size(); i++) {
			final String prefix = "metadatas." + "metadata" + "(" + i + ")";
			// in case @object is missing, assume object type 1
			final Integer objType = config.getInteger(prefix + "[@object]", 1);
			final String key = StringUtils.trimToNull(config.getString(prefix + "[@key]"));
			final String displayName = StringUtils.trimToEmpty(config.getString(prefix + "[@displayName]"));

			if (objType != null && key != null) {
				// An unknown or missing type keeps input type 0. The prefixes date, int and bool
				// match by start, e.g. "integer" and "boolean"; decimal, float and double must
				// match exactly.
				int typeId = 0;
				// get the data type and map it to an input type id
				String type = StringUtils.trimToNull(config.getString(prefix + "[@type]"));
				type = StringUtils.trimToNull(type);
				if (type != null) {
					if (StringUtils.startsWithIgnoreCase(type, "date")) {
						typeId = 3;
					} else if (StringUtils.startsWithIgnoreCase(type, "int")) {
						typeId = 1;
					} else if (StringUtils.startsWithIgnoreCase(type, "bool")) {
						typeId = 4;
					} else if (StringUtils.equalsIgnoreCase(type, "decimal")
							|| StringUtils.equalsIgnoreCase(type, "float") || StringUtils.equalsIgnoreCase(type, "double")) {
						typeId = 2;
					}
				}

				// metadata needs Layout row id to get registered with type but is not stored in DB so we gave it a fix value
				TrackerLayoutLabelDto metadataDefinition = new TrackerLayoutLabelDto(
						TrackerLayoutLabelDto.getCustomFieldId(i));

				// title is the technical name, label is the displayed name
				metadataDefinition.setTitle(key);
				metadataDefinition.setLabel(displayName);
				metadataDefinition.setInputType(typeId);

				register(objType, metadataDefinition);
			} else {
				log.warn("Invalid metadata definition: key=<" + key + "> displayName=<" + displayName + "> object=<"
						+ objType + ">");
			}
		}
	}

	/**
	 * Register the definition of an custom field.
	 * 
	 * @param typeId
	 * @param definition
	 * @return the previous custom field definition
	 */
	public TrackerLayoutLabelDto register(Integer typeId, TrackerLayoutLabelDto definition) {
		TrackerLayoutLabelDto oldDef = null;

		if (typeId != null && definition != null && definition.getTitle() != null) {
			Map<String, ReadOnlyLayoutLabelDto> attributes = attributesPerArtifactType.get(typeId);

			if (attributes == null) {
				attributesPerArtifactType.put(typeId, attributes = new LinkedHashMap<String, ReadOnlyLayoutLabelDto>());
			}

			oldDef = attributes.put(definition.getTitle(), new ReadOnlyLayoutLabelDto(definition));
		}

		return oldDef;
	}

	public boolean isEmpty() {
		return this.attributesPerArtifactType.isEmpty();
	}

	/**
	 * Checks if the given attribute name (of the given type) is a registered custom field or not.
	 */
	public boolean isDefined(Integer typeId, String name) {
		return getDefinition(typeId, name) != null;
	}

	/**
	 * Gets the defined custom attribute field definition by name.
	 * 
	 * @param typeId
	 * @param name
	 * @return the registered custom field definition or NULL if 'typeId' or 'name' is null or no such custom field
	 */
	public TrackerLayoutLabelDto getDefinition(Integer typeId, String name) {
		TrackerLayoutLabelDto definition = null;

		if (typeId != null && name != null) {
			Map<String, ReadOnlyLayoutLabelDto> attributes = attributesPerArtifactType.get(typeId);

			if (attributes != null && attributes.size() > 0) {
				definition = attributes.get(name);
			}
		}

		return definition;
	}

	/**
	 * @return all registred custom field definitions of the given type.
	 */
	public List<TrackerLayoutLabelDto> getDefinitions(Integer typeId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if (typeId != null) {
			Map<String, ReadOnlyLayoutLabelDto> attributes = attributesPerArtifactType.get(typeId);

			if (attributes != null && attributes.size() > 0) {
				result = new ArrayList<TrackerLayoutLabelDto>(attributes.values());
			}
		}

		return result;
	}

	public List<String> getDefinedAttributeNames(Integer typeId) {
		List<String> names = Collections.emptyList();

		if (typeId != null) {
			Map<String, ReadOnlyLayoutLabelDto> attributes = attributesPerArtifactType.get(typeId);

			if (attributes != null && attributes.size() > 0) {
				names = new ArrayList<String>(attributes.keySet());
			}
		}

		return names;
	}

}
