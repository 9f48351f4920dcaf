package com.oblavel.codebeamer.manager.reqif;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Support class to bookmark Tracker Items and Table cells with ReqIF data,
 * and to parse JSON export/import configuration data.
 */
public abstract class ReqIFJsonSupport extends AbstractJsonController {

	public static final Logger supportLogger = Logger.getLogger(ReqIFJsonSupport.class);

	/** custom field (on Tracker Item) containing the ReqIF tag for Spec Object. */
	public static final int REQIF_FLD_IDX = 3001;

	/** table cell column index on Table custom field, containing the ReqIF tag for Attribute Value. */
	public static final int REQIF_COL_IDX = 98;

	private final Function<TrackerItemDto, String> reqIFIdAccessor = new Function<>() {
		@Override
		public String apply(TrackerItemDto item) {
			String result = null;
			if (item != null)  {
				// The assignment inside the condition keeps the stored ReqIF ID when it is
				// non-empty; only an empty or missing one falls back to the item's own ID.
				if (StringUtils.isEmpty(result = getReqIFId(item))) {
					// An item without ReqIF data and without an ID yields null, so callers must
					// accept a null key.
					if (item.getId() != null)
						result = item.getId().toString();
				}
			}
			return result;
		}
	};


	/**
	 * collects ReqIF data from the field REQIF_FLD_IDX of the given Tracker Item.<br/>
	 * Caution, not all data of ReqIF data are necessary stored in the Tracker Item!
	 * @param item Tracker Item or <code>null</code>
	 * @return the data map loaded from field REQIF_FLD_IDX or <code>null</code>
	 */
	public Map<String, Object> getReqIFData(TrackerItemDto item) {
		return item != null ? castJSON(parseJSON(item.getCustomField(REQIF_FLD_IDX)), Map.class) : null;
	}

	/**
	 * adds the data of the parameter Map into the field REQIF_FLD_IDX of the given Tracker Item.
	 * @param item the Tracker Item to bookmark
	 * @param reqIFData the data of the item to bookmark with ReqIF meta data
	 */
	public void setReqIFData(TrackerItemDto item, Map<String, Object> reqIFData) {
		if (item != null) {
			String encoded = null;
			// A null or empty map clears the field (sets it to null) instead of storing "{}".
			if (reqIFData != null && reqIFData.size() > 0) {
				encoded = toJSONString(reqIFData);
			}
			item.setCustomField(REQIF_FLD_IDX, encoded);
		}
	}

	/**
	 * collects ReqIF data from the column REQIF_COL_IDX of a row of the table custom field of the given Tracker Item.<br/>
	 * Caution, not all data of ReqIF data are necessary stored in the table cell!
	 * @param item Tracker Item or <code>null</code>
	 * @param tableField table custom field of the tracker item
	 * @param itemIx the row index in the table field above
	 * @return the data map loaded from column REQIF_COL_IDX or <code>null</code>
	 */
	public Map<String, Object> getReqIFData(TrackerItemDto item, TrackerItemFieldHandler.Table tableField, int itemIx) {
		Map<String, Object> result = null;
		if (item != null && tableField != null) {
			// The row is read from the table with the field's table index at column REQIF_COL_IDX;
			// a missing or unparsable cell gives null.
			result = castJSON(parseJSON(item.getTableCell(tableField.getField().getTableIndex(), itemIx, REQIF_COL_IDX)), Map.class);
		}
		return result;
	}

	/**
	 * Extracts the ReqIF Identifier from ReqIF bookmark/tag data on the given Tracker Item
	 * @param item the tracker item holding ReqIF bookmark data
	 * @return the extracted ReqIF Identifier or <code>null</code>
	 */
	public String getReqIFId(TrackerItemDto item) {
		return ImportConfiguration.getReqIFId(getReqIFData(item));
	}

	/**
	 * Gets the accessor function instance to extract the ReqIF Identifier
	 * from the tracker item. If no ReqIF ID was set on the tracker item,
	 * the ID of the tracker item would be returned as ReqIF ID.
	 * @return the accessor instance
	 */
	public Function<TrackerItemDto, String> getReqIFIdAccessor() {
		return reqIFIdAccessor;
	}

	/**
	 * Parse the configured JSON export/mapping info from the given String
	 * and returns it parsed up to the Project level.
	 * @param jsonString JSON configuration data to parse
	 * @return ProjectConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public ProjectConfiguration parseProjectExportConfiguration(String jsonString) {
		return parseProjectExportConfiguration(parseJSON(jsonString));
	}

	/**
	 * Parse the configured JSON export/mapping info from the given JsonNode
	 * and returns it parsed up to the Project level.
	 * @param json JSON configuration data to parse
	 * @return ProjectConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public ProjectConfiguration parseProjectExportConfiguration(JsonNode json) {
		ProjectConfiguration result = null;
		if (json != null && json.isObject()) {
			// Id and name come from the top-level object; the "trackers" array is optional, and an
			// empty array adds nothing.
			result = new ProjectConfiguration(getInteger(json, "id"));
			result.setName(getString(json, "name"));

			final JsonNode trackers =  json.get("trackers");
			if (trackers != null && trackers.isArray() && trackers.size() > 0) {
				for (final Iterator<JsonNode> it = trackers.iterator(); it.hasNext(); ) {
					result.addTracker(parseTrackerExportConfiguration(result, it.next()));
				}
			}

		}
		return result;
	}

	/**
	 * Parse the configured JSON export/mapping info, for a single Tracker within the JsonNode,
	 * including its view, fields, references and associations.
	 * @param project the codeBeamer Project, target Tracker shall belong to
	 * @param json JSON configuration data to parse
	 * @return TrackerConfigurationDto configured from the parameter JSON data or <code>null</code>
	 */
	public TrackerConfigurationDto parseTrackerExportConfiguration(ProjectDto project, JsonNode json) {
		TrackerConfigurationDto result = null;
		if (json != null && json.isObject()) {
			result = new TrackerConfigurationDto(parseItemsTarget(project, json));

			final JsonNode items = json.get("items");
			if (items != null && items.isObject()) {
				TrackerViewDto filter = new TrackerViewDto(getInteger(items, "id"));
				// The view takes the tracker's "name", not one from "items"; only its id comes
				// from the items node.
				filter.setName(getString(json, "name"));
				result.setTrackerViews(Collections.singletonList(filter));
			}

			final JsonNode fields = json.get("fields");
			if (fields != null && fields.isArray() && fields.size() > 0) {
				TrackerLayoutLabelDto field;
				List<TrackerLayoutLabelDto> trackerFields = new ArrayList<>(fields.size());
				for (final Iterator<JsonNode> it = fields.iterator(); it.hasNext(); ) {
					// Fields that are not JSON objects are skipped instead of being added as null.
					if ((field = parseFieldExportConfiguration(result.getTracker(), it.next())) != null)
						trackerFields.add(field);
				}
				result.setFields(trackerFields);
			}

			final JsonNode references =  json.get("references");
			if (references != null && references.isArray() && references.size() > 0) {
				LabelValueBean reference;
				Map<LabelValueBean, Set<TrackerDto>> referringTrackers = new HashMap<>(references.size());
				for (final Iterator<JsonNode> it = references.iterator(); it.hasNext(); ) {
					// References with a blank value are left out. The map starts with empty
					// tracker sets, to be filled later.
					if ((reference = parseReferenceExportConfiguration(it.next())) != null && StringUtils.isNotBlank(reference.getValue())) {
						referringTrackers.put(reference, Collections.emptySet());
					}
				}
				result.setReferringTrackers(referringTrackers);
			}

			final JsonNode associations =  json.get("associations");
			if (associations != null && associations.isArray() && associations.size() > 0) {
				Integer assocTypeId;
				Set<Integer> assocTypeIds = new HashSet<>(associations.size());
				for (final Iterator<JsonNode> it = associations.iterator(); it.hasNext(); ) {
					if ((assocTypeId = getInteger(it.next(),  "id")) != null) {
						assocTypeIds.add(assocTypeId);
					}
				}

				// The attribute is set only when at least one association id was read, so its
				// absence means none were configured.
				if (assocTypeIds.size() > 0) {
					result.getTracker().setAttribute("assocTypeIds", assocTypeIds);
				}
			}

		}
		return result;
	}

	public TrackerLayoutLabelDto parseFieldExportConfiguration(TrackerDto tracker, JsonNode json) {
		TrackerLayoutLabelDto result = null;
		if (json != null && json.isObject()) {
			result = new TrackerLayoutLabelDto();
			result.setId(getInteger(json, "id"));
			result.setName(getString(json, "name"));
			result.setValueType(getInteger(json, "type"));
			result.setTracker(tracker);
			result.setAttribute("label", getString(json, "label"));

			final JsonNode columns =  json.get("columns");
			if (columns != null && columns.isArray() && columns.size() > 0) {
				TrackerLayoutLabelDto column;
				List<TrackerLayoutLabelDto> tableColumns = new ArrayList<>(columns.size());
				for (final Iterator<JsonNode> it = columns.iterator(); it.hasNext(); ) {
					// Table columns are parsed recursively with the same rules and bound to the
					// same tracker as their table field.
					if ((column = parseFieldExportConfiguration(tracker, it.next())) != null)
						tableColumns.add(column);
				}
				result.setTableColumns(tableColumns);
			}
		}
		return result;
	}

	public LabelValueBean parseReferenceExportConfiguration(JsonNode json) {
		LabelValueBean result = null;
		if (json != null && json.isObject()) {
			result = new LabelValueBean(getString(json, "label"), getString(json, "value"));
		}
		return result;
	}

	public AssociationTypeDto parseAssociationExportConfiguration(JsonNode json) {
		AssociationTypeDto result = null;
		if (json != null && json.isObject()) {
			result = new AssociationTypeDto(getInteger(json, "id"), getString(json, "name"));
		}
		return result;
	}


	/**
	 * Parse the configured JSON, holding ProjectDto specific import/mapping info.
	 * @param jsonString JSON configuration data to parse
	 * @return ProjectImportConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public ProjectImportConfiguration parseProjectImportConfiguration(String jsonString) throws JsonProcessingException {
		return parseProjectImportConfiguration(parseJSON(jsonString));
	}

	/**
	 * Parse the configured JSON, holding ProjectDto specific import/mapping info.
	 * @param json JSON configuration data to parse
	 * @return ProjectImportConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public ProjectImportConfiguration parseProjectImportConfiguration(JsonNode json) throws JsonProcessingException {
		ProjectImportConfiguration result = null;
		if (json != null && json.isObject()) {
			// Each recognized key is removed from the node as it is read, so the loop at the end
			// sees only the keys left over. The caller's JSON tree is modified by this call.
			final ObjectNode input = (ObjectNode) json;
			result= new ProjectImportConfiguration(getString(input.remove("name"), null), getString(input.remove("description"), null));

			JsonNode target = input.remove("target");
			if (target != null && target.isObject()) {
				ProjectDto project = new ProjectDto(getInteger(target, "id"), getString(target, "name"));
				project.setDescription(getString(target, "description"));
				result.setTarget(project);
			}

			JsonNode items = input.remove("items");
			if (items != null && items.isArray()) {
				for (final Iterator<JsonNode> it = items.iterator(); it.hasNext(); ) {
					// Items are parsed against the target project read just before, so "target"
					// must be handled before "items"; a missing target passes null.
					result.addItem(parseItemsImportConfiguration(result.getTarget(), it.next()));
				}
			}

			JsonNode relations = input.remove("relations");
			if (relations != null && relations.isArray()) {
				for (final Iterator<JsonNode> it = relations.iterator(); it.hasNext(); ) {
					result.addRelation(parseRelationImportConfiguration(result.getTarget(), it.next()));
				}
			}

			JsonNode specificationTypes = input.remove("specificationTypes");
			if (specificationTypes != null && specificationTypes.isArray()) {
				for (final Iterator<JsonNode> it = specificationTypes.iterator(); it.hasNext(); ) {
					result.addSpecificationType(parseSpecificationTypeImportConfiguration(it.next()));
				}
			}

			JsonNode specifications = input.remove("specifications");
			if (specifications != null && specifications.isArray()) {
				for (final Iterator<JsonNode> it = specifications.iterator(); it.hasNext(); ) {
					result.addSpecification(parseSpecificationImportConfiguration(result.getTarget(), it.next()));
				}
			}

			// Every key not consumed above becomes a generic attribute; adding a new typed key
			// therefore needs its own remove() before this loop, or it is stored twice.
			for (final Iterator<Map.Entry<String, JsonNode>> it = input.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> attribute = it.next();
				result.setAttribute(attribute.getKey(), jsonMapper.treeToValue(attribute.getValue(), Object.class));
			}
		}
		return result;
	}

	/**
	 * Parse the configured JSON, holding import/mapping info for a set of ReqIF elements,
	 * including their target tracker, table field and qualifiers.
	 * @param project the codeBeamer project, containing the import target tracker
	 * @param json JSON configuration data to parse
	 * @return ItemsImportConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public ItemsImportConfiguration parseItemsImportConfiguration(ProjectDto project, JsonNode json) throws JsonProcessingException {
		ItemsImportConfiguration result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new ItemsImportConfiguration(getString(input.remove("name"), null), getString(input.remove("description"), null));

			// The target tracker is parsed first because the table field and the qualifiers both
			// bind to it.
			result.setTarget(parseItemsTarget(project, input.remove("target")));
			result.setTable(parseItemsTable(result.getTarget(), input.remove("table")));
			result.setQualifiers(parseItemQualifiers(result.getTarget(), input.remove("qualifiers")));

			// Whatever is left in the node, including "fields", is handled here, after the typed
			// keys were removed.
			parseSpecTypeImportConfiguration(result, result.getTarget(), input);
		}
		return result;
	}

	public static TrackerDto parseItemsTarget(ProjectDto project, JsonNode target) {
		TrackerDto tracker = null;
		if (target != null && target.isObject()) {
			tracker = new TrackerDto(getInteger(target, "id"), getString(target, "name"));
			tracker.setKeyName(getString(target, "keyName"));
			tracker.setDescription(getString(target, "description"));

			// A tracker named "-IGNORE-" gets no type. Any other tracker whose type is unknown or
			// abstract falls back to REQUIREMENT.
			if (!"-IGNORE-".equals(tracker.getName())) {
				TrackerTypeDto type = TrackerTypeDto.getInstance(getInteger(target.get("type"), "id"));
				tracker.setType((type == null || TrackerTypeDto.isAbstract(type)) ? TrackerTypeDto.REQUIREMENT : type);
			}
			tracker.setProject(project);
		}
		return tracker;
	}

	public static TrackerLayoutLabelDto parseItemsTable(TrackerDto tracker, JsonNode table) {
		TrackerLayoutLabelDto tableField = null;
		if (table != null && table.isObject()) {
			Integer tblFldId = getInteger(table, "id");
			// Only ids that TrackerLayoutLabelDto.isTable accepts give a table field; any other id
			// yields null, as if no table were configured.
			if (tblFldId != null && TrackerLayoutLabelDto.isTable(tblFldId.intValue())) {
				tableField = new TrackerLayoutLabelDto(tblFldId.intValue(), getString(table, "name"));
				tableField.setDescription(getString(table, "description"));
				tableField.setTracker(tracker);
			}
		}
		return tableField;
	}

	public RelationImportConfiguration parseRelationImportConfiguration(ProjectDto project, JsonNode json) throws JsonProcessingException {
		RelationImportConfiguration result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new RelationImportConfiguration(getString(input.remove("name"), null), getString(input.remove("description"), null));

			JsonNode target = input.remove("target");
			if (target != null && target.isObject()) {
				// The association type is looked up by id, so the result may be null when the id
				// is unknown.
				AssociationTypeDto type = AssociationDaoImpl.getInstance().getTypeById(getInteger(target, "id"));
				result.setTarget(type);
			}

			JsonNode referenceFields = input.remove("referenceFields");
			if (referenceFields != null && referenceFields.isObject() && referenceFields.size() > 0) {
				Map<Integer, TrackerLayoutLabelDto> fieldPerTrackerTypeId = new HashMap<>(referenceFields.size());
				for (final Iterator<Map.Entry<String, JsonNode>> it = referenceFields.fields(); it.hasNext(); ) {
					Map.Entry<String, JsonNode> refFld = it.next();
					// Keys of "referenceFields" are tracker type names; unknown names, null values
					// and entries without a field id are skipped.
					TrackerTypeDto type = TrackerTypeDto.valueOf(refFld.getKey());
					if (type != null && refFld.getValue() != null) {
						TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
						field.setId(getInteger(refFld.getValue(), "id"));
						field.setName(getString(refFld.getValue(), "name"));
						// The map is keyed by the type's numeric id, not by the JSON key, so two
						// names of the same type keep only the last field.
						if (field.getId() != null)
							fieldPerTrackerTypeId.put(type.getId(), field);
					}
				}
				result.setReferenceFields(fieldPerTrackerTypeId);
			}

			// Relations have no tracker of their own, so their attribute fields are parsed without
			// a tracker.
			parseSpecTypeImportConfiguration(result, null, input);
		}
		return result;
	}

	/**
	 * Parse the configured JSON, holding ReqIF SpecificationType specific import/mapping info.
	 * The target of the specification type is not parsed.
	 * @param json JSON configuration data to parse
	 * @return SpecTypeImportConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public SpecTypeImportConfiguration<TrackerDto> parseSpecificationTypeImportConfiguration(JsonNode json) throws JsonProcessingException {
		SpecTypeImportConfiguration<TrackerDto> result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new SpecTypeImportConfiguration<>(getString(input.remove("name"), null), getString(input.remove("description"), null));

			// the target is dropped, it is not stored as an attribute either
			input.remove("target");

			parseSpecTypeImportConfiguration(result, null, input);
		}
		return result;
	}

	/**
	 * Parse the configured JSON, holding ReqIF Specification specific import/mapping info.
	 * And a ReqIF specification simply holds a set of element ({@link #parseItemsImportConfiguration(ProjectDto, JsonNode)})
	 * with narrative descriptions, whose imports will be tied to the specification.
	 * @param project the codeBeamer project, containing the specification import target tracker
	 * @param json JSON configuration data to parse
	 * @return SpecificationImportConfiguration configured from the parameter JSON data or <code>null</code>
	 */
	public SpecificationImportConfiguration parseSpecificationImportConfiguration(ProjectDto project, JsonNode json) throws JsonProcessingException {
		SpecificationImportConfiguration result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new SpecificationImportConfiguration(getString(input.remove("name"), null), getString(input.remove("description"), null));

			JsonNode target = input.remove("target");
			if (target != null && target.isObject()) {
				TrackerDto tracker = new TrackerDto(getInteger(target, "id"), getString(target, "name"));
				tracker.setKeyName(getString(target, "keyName"));
				tracker.setDescription(getString(target, "description"));
				tracker.setProject(project);

				if (!"-IGNORE-".equals(tracker.getName())) {
					TrackerTypeDto type = TrackerTypeDto.getInstance(getInteger(target.get("type"), "id"));
					tracker.setType((type == null || TrackerTypeDto.isAbstract(type)) ? TrackerTypeDto.REQUIREMENT : type);
				}
				result.setTarget(tracker);
			}

			JsonNode type = input.remove("type");
			if (type != null && type.isObject()) {
				result.setType(parseSpecificationTypeImportConfiguration(type));
			}

			JsonNode items = input.remove("items");
			if (items != null && items.isArray()) {
				for (final Iterator<JsonNode> it = items.iterator(); it.hasNext(); ) {
					ItemsImportConfiguration itemImport = parseItemsImportConfiguration(project, it.next());
					if (itemImport != null) {
						// the items are imported into the specification target
						itemImport.setTarget(result.getTarget());
						result.addItem(itemImport);
					}
				}
			}

			// This handles plain attributes only; "fields" is not read here, unlike for spec types
			// and items.
			parseImportConfiguration(result, input);
		}
		return result;
	}

	public void parseSpecTypeImportConfiguration(SpecTypeImportConfiguration<?> spec, TrackerDto tracker, ObjectNode input) throws JsonProcessingException {
		// "fields" must be removed before parseImportConfiguration runs, or the raw array would
		// also be stored as an attribute.
		JsonNode fields = input.remove("fields");
		if (fields != null && fields.isArray()) {
			for (final Iterator<JsonNode> it = fields.iterator(); it.hasNext(); ) {
				spec.addField(parseAttributeImportConfiguration(tracker, it.next()));
			}
		}

		parseImportConfiguration(spec, input);
	}

	/**
	 * Copies every remaining key of the node into the configuration as a plain Java value (maps,
	 * lists, strings, numbers). Callers must remove typed keys first.
	 */
	public void parseImportConfiguration(ImportConfiguration<?> spec, ObjectNode input) throws JsonProcessingException {
		for (final Iterator<Map.Entry<String, JsonNode>> it = input.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> attribute = it.next();
			spec.setAttribute(attribute.getKey(), jsonMapper.treeToValue(attribute.getValue(), Object.class));
		}
	}

	public static List<ItemsQualifier> parseItemQualifiers(TrackerDto tracker, JsonNode qualifiers) {
		List<ItemsQualifier> result = null;
		if (qualifiers != null && qualifiers.isArray() && qualifiers.size() > 0) {
			result = new ArrayList<>(qualifiers.size());
			for (final Iterator<JsonNode> it = qualifiers.iterator(); it.hasNext(); ) {
				ItemsQualifier qualifier = parseItemsQualifier(tracker, it.next());
				if (qualifier != null)
					result.add(qualifier);
			}
		}
		return result;
	}

	public static ItemsQualifier parseItemsQualifier(TrackerDto tracker, JsonNode json) {
		ItemsQualifier result = null;
		if (json != null && json.isObject()) {
			JsonNode field = json.get("field");
			if (field != null && field.isObject()) {
				Integer fieldId = getInteger(field, "id");

				// Qualifiers need a positive field id; others are dropped. A qualifier may still
				// have a null value when "value" is missing.
				if (fieldId != null && fieldId.intValue() > 0) {
					TrackerLayoutLabelDto qualiField = new TrackerLayoutLabelDto(fieldId.intValue(), getString(field, "name"));
					qualiField.setDescription(getString(field, "description"));
					qualiField.setTracker(tracker);

					TrackerChoiceOptionDto qualiValue = null;
					JsonNode value = json.get("value");
					if (value != null && value.isObject()) {
						qualiValue = new TrackerChoiceOptionDto(qualiField.getTracker(), qualiField.getId(),
								getInteger(value, "id"), getString(value, "name"));
						qualiValue.setDescription(getString(value, "description"));
					}
					result = new ItemsQualifier(qualiField, qualiValue);
				}
			}
		}
		return result;
	}

	public AttributeImportConfiguration parseAttributeImportConfiguration(TrackerDto tracker, JsonNode json) throws JsonProcessingException {
		AttributeImportConfiguration result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new AttributeImportConfiguration(getString(input.remove("name"), null), getString(input.remove("description"), null));

			JsonNode target = input.remove("target");
			if (target != null && target.isObject()) {
				TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
				field.setTracker(tracker);
				field.setId(getInteger(target, "id"));
				field.setName(getString(target, "name"));
				field.setDescription(getString(target, "description"));
				field.setValueType(getInteger(target, "type"));
				result.setTarget(field);
			}

			JsonNode options = input.remove("options");
			if (options != null && options.isArray()) {
				for (final Iterator<JsonNode> it = options.iterator(); it.hasNext(); ) {
					result.addOption(parseOptionImportConfiguration(result.getTarget(), it.next()));
				}
			}

			for (final Iterator<Map.Entry<String, JsonNode>> it = input.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> attribute = it.next();
				result.setAttribute(attribute.getKey(), jsonMapper.treeToValue(attribute.getValue(), Object.class));
			}
		}
		return result;
	}

	public ImportConfiguration<TrackerChoiceOptionDto> parseOptionImportConfiguration(TrackerLayoutLabelDto field, JsonNode json) throws JsonProcessingException {
		ImportConfiguration<TrackerChoiceOptionDto> result = null;
		if (json != null && json.isObject()) {
			final ObjectNode input = (ObjectNode) json;
			result = new ImportConfiguration<>(getString(input.remove("name"), null), getString(input.remove("description"), null));

			JsonNode target = input.remove("target");
			// Without a target field the option cannot be bound, so the target stays null, but
			// name, description and attributes are still kept.
			if (field != null && target != null && target.isObject()) {
				TrackerChoiceOptionDto option = new TrackerChoiceOptionDto(field.getTracker(), field.getId(), getInteger(target, "id"), getString(target, "name"));
				option.setDescription(getString(target, "description"));
				result.setTarget(option);
			}

			for (final Iterator<Map.Entry<String, JsonNode>> it = input.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> attribute = it.next();
				result.setAttribute(attribute.getKey(), jsonMapper.treeToValue(attribute.getValue(), Object.class));
			}
		}
		return result;
	}

	/**
	 * Serializes an object into JSON
	 * @param locale user/client locale
	 * @param data object to serialize
	 * @return serialized JSON
	 */
	public String toJSONString(Locale locale, Object data) {
		return toJSONString(locale, data, false);
	}

	public abstract String toJSONString(Locale locale, Object data, boolean indent);

	@Override
	protected Logger getLogger() {
		return supportLogger;
	}
}
