package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Maps JIRA properties to tracker layout fields.
 *
 */
public class JiraTrackerSyncConfig extends TrackerSyncConfigurationDto<TrackerLayoutLabelDto, TrackerChoiceOptionDto> {

	/** Constant reference-type id for JIRA. */
	public static final Integer REF_TYPE_ID = "JIRA".hashCode();

	/**
	 * Tracker attribute holding the JIRA issue type, either as a NamedDto or as a map with "id"
	 * and "name".
	 */
	public static final String JIRA_ISSUE_TYPE = "jiraIssueType";
	public static final String ISSUES = "issues";

	public static final String SUMMARY = "summary";
	public static final String VERSIONS = "versions";
	public static final String COMPONENTS = "components";
	public static final String CHANGELOG = "changelog";

	public static final String CASCADE = "cascade";
	public static final String EPICS = "epics";
	public static final String TEAMS = "teams";

	/**
	 * Loaded during class initialization; a read failure throws and the class then cannot be used
	 * at all. The three static maps below depend on this being assigned first.
	 */
	public static final Properties config = loadConfigProperties();

	public static final Map<Object, TrackerLayoutLabelDto> KeyFields = buildKeyFields(config);

	public static final Map<String, TrackerLayoutLabelDto> DesignatedCustomFields = buildDesignatedCustomFields(config);

	public static final Map<Object, List<String>> DedicatedTargetFields = buildDedicatedTargetFields(config);

	private VersionReferenceDto<?> issuesRef;

	public JiraTrackerSyncConfig() {
	}

	/**
	 * Creates a new config for the given tracker.
	 */
	public JiraTrackerSyncConfig(TrackerDto tracker) {
		super(tracker);
	}

	/**
	 * Creates a new config for the given tracker layout.
	 */
	public JiraTrackerSyncConfig(TrackerLayoutDto layout) {
		super(layout);
	}

	public JiraTrackerSyncConfig(TrackerDto tracker, JsonNode settings, TrackerItemFieldHandler resolver) {
		super(tracker, settings, resolver);
		// initialize JIRA settings
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, EPIC_QUALIFIER, AbstractJsonController.getBoolean(settings, EPICS));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, VERSION_QUALIFIER, AbstractJsonController.getBoolean(settings, VERSIONS));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, COMPONENT_QUALIFIER, AbstractJsonController.getBoolean(settings, COMPONENTS));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TEAM_QUALIFIER, AbstractJsonController.getBoolean(settings, TEAMS));
	}

	/**
	 * Creates a synchronization config for the specified tracker.
	 */
	@SuppressWarnings("unchecked")
	public JiraTrackerSyncConfig(TrackerDto tracker,
			Map<String, Object> settings,
			int direction,
			Date newerThan,
			Map<String, Object> params,
			TrackerItemFieldHandler resolver,
			Collection<? extends AssociationTypeDto> associationTypes,
			List<TrackerLayoutLabelDto> assocFields) {
		super(tracker, settings, direction, newerThan, resolver, associationTypes);
		// jira settings
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, EPIC_QUALIFIER, Boolean.TRUE.equals(settings.get(EPICS)));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, VERSION_QUALIFIER, Boolean.TRUE.equals(settings.get(VERSIONS)));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, COMPONENT_QUALIFIER, Boolean.TRUE.equals(settings.get(COMPONENTS)));
		setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TEAM_QUALIFIER, Boolean.TRUE.equals(settings.get(TEAMS)));
		// build field mapping
		buildFieldMapping(settings.get("fields"), null, false, null);
		// build association mapping
		buildAssocMappings(settings.get("links"), PersistenceUtils.createLookupMap(assocFields));
		// extract the JIRA issue-types reference
		issuesRef = jiraIssuesReference(settings);
	}

	@Override
	public JiraTrackerSyncConfig clone() {
		return (JiraTrackerSyncConfig) super.clone();
	}

	public VersionReferenceDto<?> getIssuesRef() {
		return issuesRef;
	}

	/**
	 * Returns the JIRA issue type identifier.
	 */
	public NamedDto getJiraType() {
		final Object jiraIssueType = getTracker().getAttribute(JIRA_ISSUE_TYPE);
		if (jiraIssueType instanceof NamedDto) {
			// Returns the stored attribute as is; a Map form is converted to a new NamedDto on
			// each call.
			return (NamedDto) getTracker().getAttribute(JIRA_ISSUE_TYPE);
		} else if (jiraIssueType instanceof Map) {
			return new NamedDto((Integer) ((Map<String, Object>) jiraIssueType).get("id"),
					(String) ((Map<String, Object>) jiraIssueType).get("name"));
		} else if (issuesRef != null && issuesRef.getVersion() != null) {
			return new NamedDto(issuesRef.getVersion(), issuesRef.getName());
		}
		return null;
	}

	/**
	 * Loads default tracker layout properties from resources.
	 */
	public static Properties loadConfigProperties() {
		try {
			return TrackerLayoutBuilder.getProperties(JiraTrackerSyncConfig.class, "Jira.properties",
					TrackerLayoutBuilder.getProperties("data/Project.properties", null));
		} catch (IOException ex) {
			throw new CodebeamerRuntimeException("Could not read \"Jira.properties\" file", ex);
		}
	}

	public static ReferenceDto<ReferableDto> jiraProjectReference(Integer projectId) {
		return new ReferenceDto<>(REF_TYPE_ID, projectId);
	}

	/**
	 * Extracts the JIRA object reference for the issue-type (if any) from the settings.
	 *
	 * @param settings to be imported/exported, depending on the direction;
	 * @return the reference or {@code null} if none.
	 */
	public static VersionReferenceDto<?> jiraIssuesReference(Object settings) {
		VersionReferenceDto<?> result = null;
		final Object issues = getAttribute(settings, ISSUES);
		final Object project = getAttribute(issues, "project");
		if (issues != null && project != null) {
			final Integer projectId = (Integer) getAttribute(project, "id");
			final Integer issueTypeId = (Integer) getAttribute(issues, "id");
			if (projectId != null && issueTypeId != null) {
				result = new VersionReferenceDto<>(REF_TYPE_ID, projectId, issueTypeId);
				// The "path" is preferred for the name; "name" is used only when there is no path.
				result.setName(StringUtils.defaultString((String) getAttribute(issues, "path"), (String) getAttribute(issues, "name")));
			}
		}
		return result;
	}

	/**
	 * Sets or removes the JIRA issue-types reference in the given settings.
	 */
	public static void setIssuesReference(Object settings, VersionReferenceDto<?> issues) {
		// remove invalid reference
		if (issues != null && (!REF_TYPE_ID.equals(issues.getTypeId()) || issues.getId() == null || issues.getVersion() == null)) {
			issues = null;
		}
		if (settings instanceof Map) {
			final Map settingsMap = (Map) settings;
			if (issues != null) {
				final Map<String, Object> issuesKey = new LinkedHashMap<>(4);
				// Only "project" and "id" are stored, so a later jiraIssuesReference on these
				// settings finds no "project" object with its own "id" and returns null.
				issuesKey.put("project", issues.getId());
				issuesKey.put("id", issues.getVersion());
				settingsMap.put(ISSUES, issuesKey);
			} else {
				settingsMap.remove(ISSUES);
			}
		} else if (settings instanceof ObjectNode) {
			final ObjectNode settingsNode = (ObjectNode) settings;
			if (issues != null) {
				final ObjectNode issuesKey = AbstractJsonController.jsonMapper.createObjectNode();
				issuesKey.set("project", IntNode.valueOf(issues.getId()));
				issuesKey.set("id", IntNode.valueOf(issues.getVersion()));
				settingsNode.set(ISSUES, issuesKey);
			} else {
				settingsNode.remove(ISSUES);
			}
		}
	}

	@Override
	public Map<Object, TrackerLayoutLabelDto> getKeyFields() {
		return KeyFields;
	}

	@Override
	public boolean isImportingHistory() {
		return IdentifiableDto.equals(HISTORY, getMappedField(CHANGELOG));
	}

	@Override
	protected Map<Object, TrackerLayoutLabelDto> buildFieldMapping(
			Object attribs,
			Map<Integer, TrackerLayoutLabelDto> assocFields,
			boolean assocImport,
			Map<String, TrackerLayoutLabelDto> assocExport) {
		final Map<Object, TrackerLayoutLabelDto> mapping = super.buildFieldMapping(attribs, assocFields, assocImport, assocExport);
		// Designated summary and description mappings are only added for the field mapping, not
		// for association mappings.
		if (assocFields == null) {
			// map designated summary and description fields
			final TrackerLayoutLabelDto name = getField(TrackerItemFieldHandler.NAME_LABEL_ID);
			final TrackerLayoutLabelDto desc = getField(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID);
			mapping.put(SUMMARY, name);
			mapping.put("description", desc);
			if (isExport()) {
				// export the reserved name and description as read-only JIRA summary and description
				TrackerLayoutLabelDto summary = name.clone();
				summary.setId(null);
				summary.setName(SUMMARY);
				TrackerLayoutLabelDto description = desc.clone();
				description.setId(null);
				description.setName("description");
				setExportField(TrackerItemFieldHandler.NAME_LABEL_ID, new ReadOnlyLayoutLabelDto(summary));
				setExportField(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID, new ReadOnlyLayoutLabelDto(description));
			}
		}
		return mapping;
	}

	@Override
	protected TrackerLayoutLabelDto newTargetField(final TrackerLayoutLabelDto attribute) {
		TrackerLayoutLabelDto field = super.newTargetField(attribute);
		// JIRA cascade child fields are recognised by a key ending in "_cascade".
		if (StringUtils.endsWith(attribute.getString("key"), "_" + CASCADE)) {
			// cascading child is hidden
			field.setHidden(Boolean.TRUE);
		}
		return field;
	}

	/**
	 * Sets up the cascading dependency between the field and the root parent it depends on.
	 *
	 * @param field field definition to be imported or exported;
	 * @param definition the layout definition of the tracker;
	 * @param dependsOn rootParent of a cascading-select field, if any.
	 * @return {@code true} if the field configuration was modified.
	 */
	@Override
	protected boolean adjustFieldConfiguration(final TrackerLayoutLabelDto field, TrackerLayoutLabelDto definition, final TrackerLayoutLabelDto dependsOn) {
		boolean modified = false;
		if (dependsOn != null) {
			// Only writes when the cascade link differs, so the returned flag reflects a real
			// change.
			if (IdentifiableDto.compareInteger(dependsOn.getInteger(CASCADE), field.getId()) != 0) {
				// setup CASCADE on the root-parent
				dependsOn.setAttribute(CASCADE, field.getId());
				// A cascading root parent must be single-select.
				dependsOn.setMultipleSelection(Boolean.FALSE);
				modified = true;
			}
			if (IdentifiableDto.compareInteger(field.getSameAccessAsField(), dependsOn.getId()) != 0) {
				// The child inherits access rights from its root parent.
				field.setSameAccessAsField(dependsOn.getId());
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public void addFieldMapping(Object attrib, TrackerLayoutLabelDto field, Map<Object, TrackerLayoutLabelDto> mappings, boolean assoc) {
		super.addFieldMapping(attrib, field, mappings, assoc);
		if (!assoc) {
			// add external field name (for import), too
			String key = (String) getAttribute(attrib, "key");
			String name = (String) getAttribute(attrib, "name");
			if (StringUtils.equals(key, VERSIONS)) {
				// the versions field is mapped by the name "Version"
				name = "Version";
			}
			// The first field mapped to a name wins; later fields with the same external name are
			// not mapped by name.
			if (name != null && !mappings.containsKey(name)) {
				mappings.put(name, field);
				// also map the name without the '/s' suffix
				if (name.endsWith("/s") && !mappings.containsKey(name = name.substring(0, name.length() - 2))) {
					mappings.put(name, field);
				}
			}
		}
	}

	@Override
	protected TrackerLayoutLabelDto getExportFieldValue(Object attrib) {
		if (attrib instanceof TrackerLayoutLabelDto) {
			return (TrackerLayoutLabelDto) attrib;
		}
		return super.getAttributeToImport(attrib instanceof JsonNode ? (JsonNode) attrib : AbstractJsonController.jsonMapper.valueToTree(attrib));
	}

	@Override
	protected TrackerChoiceOptionDto getExportOptionValue(Object value) {
		if (value instanceof TrackerChoiceOptionDto) {
			return (TrackerChoiceOptionDto) value;
		}
		return super.getOptionToImport(value instanceof JsonNode ? (JsonNode) value : AbstractJsonController.jsonMapper.valueToTree(value));
	}

	static public void setStatusCategory(TrackerChoiceOptionDto option, JsonNode category) {
		if (option != null && category != null && category.isObject()) {
			final String key = AbstractJsonController.getString(category.get("key"), null);
			final String style = AbstractJsonController.getString(category.get("colorName"), null);
			// set the suggested style and/or flags
			try {

				final EnumSet<TrackerItemDto.Flag> flags = EnumSetHandler.decode(TrackerItemDto.Flag.class,
						config.getProperty("status.category." + key, key));

				if (flags.size() > 0) {

					option.setFlags((int) EnumSetHandler.encode(flags));

				}

			} catch (Throwable ignore) {}

			// The style falls back to the raw JIRA color name when no "status.style.<color>"
			// property exists.
			option.setStyle(config.getProperty("status.style." + style, style));

		}
	}

	/**
	 * Returns the association type mapped to the given link type; if there is none, falls back to the
	 * default association type configured in the properties.
	 *
	 * @param linkType Relation type, property "name" must hold the raw type;
	 * @return association type mapping, if any.
	 */
	public AssociationTypeDto getAssociationType(JsonNode linkType) {
		AssociationTypeDto type = getAssocMapping(getLinkTypeKey(linkType));
		// The "*" mapping is a wildcard; only when it has no id is a concrete type derived from
		// the properties.
		if (type == null && (type = getAssocMapping("*")) != null && type.getId() == null) {
			// return the properties default-association
			final String name = AbstractJsonController.getString(linkType, "name");
			// Uses the "link.type.<name>" property, defaulting to association type id 1 when
			// missing or not a number.
			type = new AssociationTypeDto(NumberUtils.toInt(config.getProperty("link.type." + name, "1"), 1), name);
		}
		return type;
	}


}
