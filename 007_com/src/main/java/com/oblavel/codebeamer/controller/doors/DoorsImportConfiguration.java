/*
 * Holds the settings for one DOORS module import into a tracker. The map-based constructor first
 * passes the raw settings through convert(), which rewrites them in place into lists of
 * name/target entries and turns the attachments, discussions and history flags into pseudo field
 * mappings. It then builds the field and link mappings, removes those three pseudo mappings again
 * to recover the flags, and resolves discussion statuses. The static tables are built once, at
 * class initialization, from DoorsImport.properties. The query methods then derive attribute
 * names, link types, DOORS URLs and option mappings from this state.
 */
package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.manager.util.AssociationImportConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class DoorsImportConfiguration extends TrackerSyncConfigurationDto<TrackerLayoutLabelDto,String> {

	public static final String DOORS_ID = "ForeignID";

	public static final String RELIABLE = "reliable";

	/**
	 * Loaded during class initialization; a read failure raises CodebeamerRuntimeException, so the
	 * class cannot be initialized at all.
	 */
	public static final Properties config = loadConfigProperties();

	public static final TrackerLayoutLabelDto DISCUSSION = buildFieldDefinition(90, "Discussion", EntityCache.ARTIFACT_TYPE, "comment");

	/**
	 * Static initializers run in textual order, so config is already loaded when this table and
	 * the two below are built from it.
	 */
	public static final Map<Object,TrackerLayoutLabelDto> KeyFields = buildKeyFields(config);

	public static final Map<String,TrackerLayoutLabelDto> DesignatedCustomFields = buildDesignatedCustomFields(config);

	public static final Map<Object,List<String>> DedicatedTargetFields = buildDedicatedTargetFields(config);

	/**
	 * Maps status names, plus the aliases "Open" and "Closed", to statuses; set only when
	 * discussions are imported and null otherwise.
	 */
	private Map<String,ArtifactStatusDto> discussionStatus;

	private String module;

	private String baseline;

	private String doorsURL;

	private boolean mirroring;

	private boolean attachments;

	private boolean discussions;

	private boolean history;

	private boolean reliable;

	public DoorsImportConfiguration(TrackerDto tracker, JsonNode settings, TrackerItemFieldHandler resolver) {
		super(tracker, settings, resolver);
	}

	@SuppressWarnings("unchecked")
	public DoorsImportConfiguration(TrackerDto tracker, Map<String,Object> settings, int direction, Date newerThan,
			Map<String,Object> params, TrackerItemFieldHandler resolver, Collection<? extends AssociationTypeDto> associationTypes,
			List<TrackerLayoutLabelDto> assocFields, List<ArtifactStatusDto> artifactStatuses) {
		// convert() rewrites the settings map in place and returns that same map, so the following
		// reads of "fields" and "links" see the converted lists.
		super(tracker, convert(settings), direction, newerThan, resolver, associationTypes);
		buildFieldMapping(settings.get("fields"), null, false, null);
		buildAssocMappings(settings.get("links"), PersistenceUtils.createLookupMap(assocFields));
		module = getModule(settings.get("module"));
		// A missing or non-boolean value counts as false.
		reliable = Boolean.TRUE.equals(AttributedDto.toBoolean(settings.get(RELIABLE)));
		// params is optional; without it, baseline stays null and mirroring stays false.
		if (params != null) {
			baseline = StringUtils.trimToNull(AttributedDto.toString(params.get("baseline")));
			mirroring = Boolean.TRUE.equals(AttributedDto.toBoolean(params.get("mirroring")));
		}
		// the toplevel flags were converted into field mappings by convert()
		attachments = ATTACHMENTS.equals(removeFieldMapping("attachments"));
		discussions = COMMENTS.equals(removeFieldMapping("discussions"));
		history = HISTORY.equals(removeFieldMapping("history"));
		// Statuses are resolved only when discussions are imported, so getDiscussionStatus(String)
		// returns null in all other cases.
		if (discussions) {
			discussionStatus = getDiscussionStatus(artifactStatuses);
		}
	}

	@Override
	public DoorsImportConfiguration clone() {
		return (DoorsImportConfiguration) super.clone();
	}

	public String getModule() {
		return module;
	}

	public String getBaseline() {
		return baseline;
	}

	public boolean isMirroring() {
		return mirroring;
	}

	public boolean importUsers() {
		return isImportingUsers();
	}

	public boolean importAttachments() {
		return attachments;
	}

	public boolean importDiscussions() {
		return discussions;
	}

	@Override
	public boolean isImportingHistory() {
		return history;
	}

	public boolean isReliable() {
		return reliable;
	}

	/**
	 * The imported history is only checked if history is imported and the source is reliable.
	 */
	@Override
	public boolean checkImportedHistory() {
		return isImportingHistory() && isReliable();
	}

	/**
	 * Scans the category options in map order and returns the first one with folder meaning;
	 * returns null if there are no options or none has that meaning.
	 */
	public TrackerChoiceOptionDto getHeadingOption() {
		final Map<Object,TrackerChoiceOptionDto> categoryOptions = getChoiceOptions(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
		if (categoryOptions != null && categoryOptions.size() > 0) {
			for (TrackerChoiceOptionDto category : categoryOptions.values()) {
				if (category != null && category.hasFolderMeaning()) {
					return category;
				}
			}
		}
		return null;
	}

	/**
	 * Only items without categories get the heading option, so existing categories are kept; the
	 * same item is returned for chaining.
	 */
	public TrackerItemDto setHeadingOption(TrackerItemDto item) {
		if (item != null && (item.getCategories() == null || item.getCategories().isEmpty())) {
			final TrackerChoiceOptionDto headingOption = getHeadingOption();
			if (headingOption != null) {
				item.setCategories(Collections.singletonList(headingOption));
			}
		}
		return item;
	}

	/**
	 * Keeps only String keys, in the map's iteration order; a null or empty map yields an
	 * immutable empty set.
	 */
	public static Set<String> getAttributeNames(Map<Object,TrackerLayoutLabelDto> attributes) {
		Set<String> result = Collections.emptySet();
		if (attributes != null && attributes.size() > 0) {
			result = new LinkedHashSet<>(attributes.size());
			for (Object attribute : attributes.keySet()) {
				if (attribute instanceof String) {
					result.add((String) attribute);
				}
			}
		}
		return result;
	}

	/**
	 * Cuts the URL at the first separator found, testing -M-, -B-, -O- and -V- in that order; for
	 * example "abc123def-M-0001" stores "abc123def". Values of 10 characters or fewer, or values
	 * without any separator, leave the previous base unchanged.
	 */
	public void setDoorsURL(String doorsURL) {
		if (doorsURL != null && doorsURL.length() > 10) {
			for (String sep : new String[] { "-M-", "-B-", "-O-", "-V-" }) {
				final int idx = StringUtils.indexOf(doorsURL, sep);
				if (idx != -1) {
					this.doorsURL = StringUtils.trimToNull(doorsURL.substring(0, idx));
					return;
				}
			}
		}
	}

	public String getDoorsURL() {
		return doorsURL;
	}

	/**
	 * Rebuilds a module URL from the stored base; base "abc123def" and module "0001" give
	 * "abc123def-M-0001". Returns null when no base is set or the module id is empty.
	 */
	public String getModuleURL(String moduleId) {
		if (doorsURL != null && moduleId != null && moduleId.length() > 0) {
			return new StringBuilder(doorsURL.length() + 3 + moduleId.length())
					.append(doorsURL).append("-M-").append(moduleId).toString();
		}
		return null;
	}

	/**
	 * Base "abc123def", module "0001" and object 7 give "abc123def-O-7-0001". The capacity of 14
	 * reserves room for "-O-", "-" and the up to 10 digits of an int. Object numbers must be
	 * positive.
	 */
	public String getObjectURL(String moduleId, Integer objectNo) {
		if (doorsURL != null && moduleId != null && moduleId.length() > 0 && objectNo != null && objectNo.intValue() > 0) {
			return new StringBuilder(doorsURL.length() + 14 + moduleId.length())
					.append(doorsURL).append("-O-").append(objectNo).append("-").append(moduleId).toString();
		}
		return null;
	}

	/**
	 * The TreeSet returns the names sorted; the pseudo names are added on top of the mapped
	 * attribute names.
	 */
	public Set<String> getAttributesToImport() {
		final Set<String> result = new TreeSet<String>();
		result.addAll(getAttributeNames(getFieldMapping()));
		result.remove("id");
		if (attachments) {
			result.add("attachments");
		}
		// Discussions and history are requested only when users are imported as well.
		if (isImportingUsers()) {
			result.add("users");
			if (discussions) {
				result.add("discussions");
			}
			if (history) {
				result.add("history");
			}
		}
		// incremental imports need the outline (if reliable) or the baseline
		if (isIncremental()) {
			result.add(isReliable() ? "outline" : "baseline");
		}
		return result;
	}

	@Override
	public Map<Object,TrackerLayoutLabelDto> getKeyFields() {
		return KeyFields;
	}

	@Override
	public TrackerLayoutLabelDto getMappedField(Object key) {
		// The keys name, text and pid always resolve to fixed field ids, whatever mapping is
		// configured; all other keys are delegated.
		final TrackerLayoutLabelDto field;
		if ("name".equals(key)) {
			field = getField(3);
		} else if ("text".equals(key)) {
			field = getField(80);
		} else if ("pid".equals(key)) {
			field = getField(76);
		} else {
			field = super.getMappedField(key);
		}
		return field;
	}

	/**
	 * Maps each String link type key to the attribute names configured for that link; keys of
	 * other types are skipped, and an immutable empty map is returned when no links are mapped.
	 */
	public Map<String,Set<String>> getLinkTypesToImport() {
		Map<String,Set<String>> result = Collections.emptyMap();
		final Map<Object,AssociationImportConfiguration> linkTypes = getAssocMappings();
		if (linkTypes != null && linkTypes.size() > 0) {
			result = new HashMap<>(linkTypes.size());
			for (Map.Entry<Object,AssociationImportConfiguration> linkType : linkTypes.entrySet()) {
				if (linkType.getKey() instanceof String) {
					result.put((String) linkType.getKey(), getAttributeNames(linkType.getValue().getAttribs()));
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null status or when discussions are not imported.
	 */
	public ArtifactStatusDto getDiscussionStatus(String status) {
		return (status != null && discussionStatus != null) ? discussionStatus.get(status) : null;
	}

	/**
	 * Builds a lookup by name, then adds "Open" and "Closed" aliases for the statuses named by
	 * discussion.open and discussion.closed (defaults "Review" and "Final"). If a status named
	 * "Review" exists, both "Review" and "Open" resolve to it; a name with no matching status adds
	 * no alias.
	 */
	protected Map<String,ArtifactStatusDto> getDiscussionStatus(List<ArtifactStatusDto> artifactStatuses) {
		final Map<String,ArtifactStatusDto> result = NamedDto.createLookupMap(artifactStatuses);

		final String open = config.getProperty("discussion.open", "Review"), closed = config.getProperty("discussion.closed", "Final");
		final ArtifactStatusDto openStatus, closedStatus;
		if (open != null && (openStatus = result.get(open)) != null) {
			result.put("Open", openStatus);
		}
		if (closed != null && (closedStatus = result.get(closed)) != null) {
			result.put("Closed", closedStatus);
		}

		return result;
	}

	private final static Properties loadConfigProperties() {
		Properties result = null;
		try {
			result = TrackerLayoutBuilder.getProperties(DoorsImportConfiguration.class, "DoorsImport.properties", null);
		} catch (IOException ex) {
			throw new CodebeamerRuntimeException("Could not read \"DoorsImport.properties\" file", ex);
		}
		return result;
	}

	/**
	 * A String is taken as the module id itself, while a Map or JsonNode supplies its "id" entry;
	 * anything else gives null. A Map's id must be a String or null, or the cast throws.
	 */
	protected static String getModule(Object module) {
		if (module instanceof String) {
			return (String) module;
		}
		if (module instanceof Map) {
			return (String) ((Map<?,?>) module).get("id");
		}
		if (module instanceof JsonNode) {
			return AbstractJsonController.getString((JsonNode) module, "id");
		}
		return null;
	}

	@Override
	protected TrackerLayoutLabelDto getExportFieldValue(Object attrib) {
		if (attrib instanceof TrackerLayoutLabelDto) {
			return (TrackerLayoutLabelDto) attrib;
		}
		return super.getAttributeToImport(attrib instanceof JsonNode ? (JsonNode) attrib : AbstractJsonController.jsonMapper.valueToTree(attrib));
	}

	@Override
	public TrackerChoiceOptionDto getOptionToImport(JsonNode option) {
		final TrackerChoiceOptionDto result = super.getOptionToImport(option);
		if (result != null && result.getName() == null) {
			final JsonNode name = option.get("name");
			if (name != null && name.isTextual()) {
				result.setAttribute("key", name.asText());
			}
		}
		return result;
	}

	@Override
	public ObjectNode getOptionMapping(TrackerChoiceOptionDto option) {
		ObjectNode mapping = null;
		if (option != null && option.getName() == null) {
			// unnamed option: mapped by its DOORS enumeration key
			final String key = option.getString("key");
			final Object target = option.getAttribute("target");
			final Integer targetId = (Integer) getAttribute(target, "id");
			if (key != null && targetId != null && targetId.intValue() >= 0) {
				mapping = AbstractJsonController.jsonMapper.createObjectNode();
				if (option.getId() != null) {
					mapping.set("id", IntNode.valueOf(option.getId()));
				}
				mapping.set("name", TextNode.valueOf(key));
				mapping.set("target", target instanceof JsonNode ? (JsonNode) target : AbstractJsonController.jsonMapper.valueToTree(target));
			}
		} else {
			mapping = super.getOptionMapping(option);
		}
		return mapping;
	}

	@Override
	protected String getExportOptionValue(Object option) {
		String value = (String) getAttribute(option, "name");
		if (value == null) {
			value = (String) getAttribute(option, "key");
		}
		return value;
	}

	@Override
	public void addOptionMapping(Object option, TrackerChoiceOptionDto target, Map<Object,TrackerChoiceOptionDto> mappings) {
		final String value = getExportOptionValue(option);
		if (value != null) {
			mappings.put(value, target);
		}
	}

	@Override
	public Object getLinkTypeKey(Object linkType) {
		return linkType instanceof Map ? ((Map<?,?>) linkType).get("id") : (linkType instanceof JsonNode ? AbstractJsonController.getString(
				(JsonNode) linkType, "id") : (linkType instanceof NamedDto ? ((NamedDto) linkType).getName() : null));
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> convertAttributeMapping(Map<String,Object> attribMap) {
		final List<Map<String,Object>> result = new ArrayList<>();
		if (attribMap != null && attribMap.size() > 0) {
			for (Map.Entry<String,Object> attribMapping : attribMap.entrySet()) {
				final Map<String,Object> attrib = new LinkedHashMap<>(4);
				attrib.put("name", attribMapping.getKey());
				Object target = attribMapping.getValue();
				Map<String,Object> mapping;
				if (target instanceof Map) {
					mapping = (Map<String,Object>) target;
					if ((target = mapping.get("id")) == null) {
						target = mapping.get("name");
					}
					final Object options = mapping.get("options");
					if (options instanceof Map) {
						final Map<String,Object> optionMap = (Map<String,Object>) options;
						final List<Map<String,Object>> optionList = new ArrayList<>(optionMap.size());
						for (Map.Entry<String,Object> optionMapping : optionMap.entrySet()) {
							final Map<String,Object> option = new LinkedHashMap<>(4);
							option.put("name", optionMapping.getKey());
							Object optTarget = optionMapping.getValue();
							if (optTarget instanceof Map) {
								// Reusing mapping is harmless, because the attribute's own mapping
								// is not read after this point.
								mapping = (Map<String,Object>) optTarget;
								if ((optTarget = mapping.get("id")) == null) {
									optTarget = mapping.get("name");
								}
							}
							option.put("target", optTarget);
							optionList.add(option);
						}
						attrib.put("options", optionList);
					}
				}
				attrib.put("target", target);
				result.add(attrib);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Map<String,Object> convert(Map<String,Object> settings) {
		if (settings != null) {
			Map<String,Object> toplevel;
			Object subnode = settings.get("attribs");
			if (subnode instanceof Map) {
				final List<Map<String,Object>> attribs = convertAttributeMapping((Map<String,Object>) subnode);
				/* Convert the toplevel "binary" fields to mapped fields
				 */
				if (Boolean.TRUE.equals(settings.get("attachments"))) {
					toplevel = new LinkedHashMap<>(4);
					toplevel.put("name", "attachments");
					// The target is the pseudo field's id; the constructor later matches the
					// removed mapping against that same field.
					toplevel.put("target", ATTACHMENTS.getId());
					attribs.add(toplevel);
				}
				if (Boolean.TRUE.equals(settings.get("discussions"))) {
					toplevel = new LinkedHashMap<>(4);
					toplevel.put("name", "discussions");
					toplevel.put("target", COMMENTS.getId());
					attribs.add(toplevel);
				}
				if (Boolean.TRUE.equals(settings.get("history"))) {
					toplevel = new LinkedHashMap<>(4);
					toplevel.put("name", "history");
					toplevel.put("target", HISTORY.getId());
					attribs.add(toplevel);
				}
				settings.put("fields", attribs);
			}
			// {"Satisfies": {"id": 12, "attribs": {...}}} becomes {"id": "Satisfies",
			// "attributes": [...], "target": 12}; a link that is already a list is left alone.
			subnode = settings.get("links");
			if (subnode instanceof Map) {
				final Map<String,Object> links = (Map<String,Object>) subnode;
				final List<Map<String,Object>> linkList = new ArrayList<>(links.size());
				for (Map.Entry<String,Object> linkMapping : links.entrySet()) {
					final Map<String,Object> link = new LinkedHashMap<>(4);
					link.put("id", linkMapping.getKey());
					Object target = linkMapping.getValue();
					Map<String,Object> mapping;
					if (target instanceof Map) {
						mapping = (Map<String,Object>) target;
						// Unlike attribute targets, link targets have no fallback to the name.
						target = mapping.get("id");
						if ((subnode = mapping.get("attribs")) instanceof Map) {
							link.put("attributes", convertAttributeMapping((Map<String,Object>) subnode));
						}
					}
					link.put("target", target);
					linkList.add(link);
				}
				settings.put("links", linkList);
			}
		}
		return settings;
	}

}
