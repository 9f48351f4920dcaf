/*
 * Wraps a query artifact whose attribute map stores its settings. Plain values such as the query
 * text, format and flags go straight through getAttribute and setAttribute. Result fields, column
 * widths and the table view config are also kept as typed objects. The constructor that takes an
 * existing artifact parses their JSON attribute strings once. Each later mutator changes the typed
 * object and then rewrites the whole JSON string into the attribute, so both stay in step. Parse
 * failures surface as RuntimeException and write failures as JsonProcessingException.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CbQLDto extends ArtifactDto {

	private static final String QUERY_ATTR = "queryString";
	private static final String ADVANCED_ATTR = "advanced";
	private static final String FORMAT_ATTR = "fieldFormat";
	private static final String RESULT_FIELDS_ATTR = "resultFields";
	private static final String RESIZEABLE_COLUMNS_ATTR = "resizeableColumns";
	private static final String FIELDS_WIDTHS_ATTR = "fieldWiths";
	private static final String HIDDEN_TRACKERS = "hiddenTrackers";
	private static final String LOGIC_ATTR = "logic";
	private static final String LOGIC_SLICES_ATTR = "logicSlices";
	private static final String INTELLIGENT_TABLE_VIEW_CONFIG_ATTR = "intelligentTableViewConfig";
	private static final String SPRINT_HISTORY_ATTR = "sprintHistory";

	final public static Integer PUBLIC_QUERY = 0;
	final public static Integer PRIVATE_QUERY = 1;

	/**
	 * One default-configured Jackson mapper, shared by every instance for all reads and writes of
	 * the attribute JSON.
	 */
	protected static ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Typed mirror of the result fields attribute; mutators edit this list and then serialize it
	 * whole back into the attribute.
	 */
	private List<CbQLResultFieldDto> resultFields = new ArrayList<CbQLResultFieldDto>();
	/**
	 * Column widths keyed by field id. Jackson writes the Integer keys as JSON object keys, and
	 * the TypeReference in getFieldWidthsFromAttributes turns them back into Integers.
	 */
	private Map<Integer, Double> fieldWidths = new HashMap<Integer, Double>();
	/**
	 * The constructor does not fill this from the attributes, so it holds only what setLogicSlices
	 * stored; generateSlicesFromString parses the stored JSON separately.
	 */
	private Map<String, JsonNode> logicSlices = new HashMap<String, JsonNode>();
	/**
	 * Stays null when the attribute is absent; unlike the collections, it gets no empty fallback.
	 */
	private CbQLIntelligentTableViewConfigurationDto intelligentTableViewConfig = null;

	public CbQLDto() {
		super();
		// 29 is the CbQL artifact type id
		setTypeId(29);
	}

	public CbQLDto(ArtifactDto artifact) {
		this(artifact, null);
	}

	public CbQLDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional) {
		this(artifact, additional, null);
	}

	/**
	 * super must run first so the parse helpers below can read the attributes through
	 * getAttribute.
	 */
	public CbQLDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(artifact, additional, attributes);

		this.resultFields = getResultFieldsFromAttributes();
		this.fieldWidths = getFieldWidthsFromAttributes();
		this.intelligentTableViewConfig = getIntelligentTableViewConfigFromAttributes();

		// The helpers return null for a missing attribute, so fall back to empty collections and
		// let mutators add without null checks.
		if (resultFields == null) {
			resultFields = new ArrayList<CbQLResultFieldDto>();
		}
		if (fieldWidths == null) {
			fieldWidths = new HashMap<Integer, Double>();
		}

	}

	@SuppressWarnings("unchecked")
	private List<CbQLResultFieldDto> getResultFieldsFromAttributes() {
		String resultFieldsObject = (String) getAttribute(RESULT_FIELDS_ATTR);
		if (resultFieldsObject != null) {

			try {
				// The anonymous TypeReference keeps the generic element type, so Jackson builds
				// CbQLResultFieldDto objects rather than plain maps.
				return jsonMapper.readValue(resultFieldsObject, new TypeReference<List<CbQLResultFieldDto>>() {
				});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		} else {
			return null;
		}
	}

	private CbQLIntelligentTableViewConfigurationDto getIntelligentTableViewConfigFromAttributes() {
		String resultObject = (String) getAttribute(INTELLIGENT_TABLE_VIEW_CONFIG_ATTR);
		if (resultObject != null) {

			try {
				return jsonMapper.readValue(resultObject, new TypeReference<CbQLIntelligentTableViewConfigurationDto>() {
				});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, Double> getFieldWidthsFromAttributes() {
		String fieldWithsObject = (String) getAttribute(FIELDS_WIDTHS_ATTR);
		if (fieldWithsObject != null) {

			try {
				return jsonMapper.readValue(fieldWithsObject, new TypeReference<Map<Integer, Double>>() {
				});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		} else {
			return null;
		}
	}

	public void setQuery(String query) {
		setAttribute(QUERY_ATTR, query);
	}

	public String getQuery() {
		return (String) getAttribute(QUERY_ATTR);
	}

	public void setFormat(String format) {
		setAttribute(FORMAT_ATTR, format);
	}

	public String getFormat() {
		return (String) getAttribute(FORMAT_ATTR);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> getFormatParsed() {
		Map<String, Map<String, String>> format = new HashMap<String, Map<String, String>>();
		String formatStr = (String) getAttribute(FORMAT_ATTR);
		if(StringUtils.isNotBlank(formatStr)) {
			try {
				format = jsonMapper.readValue((String) getAttribute(FORMAT_ATTR), Map.class);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return format;
	}

	public void setAdvanced(Boolean advanced) {
		setAttribute(ADVANCED_ATTR, advanced);
	}

	public Boolean getAdvanced() {
		return (Boolean) getAttribute(ADVANCED_ATTR);
	}

	public void setHiddenTrackers(Boolean hiddenTrackers) {
		setAttribute(HIDDEN_TRACKERS, hiddenTrackers);
	}

	public Boolean getHiddenTrackers() {
		return (Boolean) getAttribute(HIDDEN_TRACKERS);
	}
	
	public void setResizeableColumns(Boolean resizeableColumns) {
		setAttribute(RESIZEABLE_COLUMNS_ATTR, resizeableColumns);
	}

	public Boolean getResizeableColumns() {
		return (Boolean) getAttribute(RESIZEABLE_COLUMNS_ATTR);
	}

	public void setSprintHistory(Boolean sprintHistory) {
		setAttribute(SPRINT_HISTORY_ATTR, sprintHistory);
	}

	public Boolean getSprintHistory() {
		return (Boolean) getAttribute(SPRINT_HISTORY_ATTR);
	}
	
	/**
	 * Returns a read-only view, so changes must go through the add and remove methods, which
	 * rewrite the attribute JSON.
	 */
	public List<CbQLResultFieldDto> getResultFields() {
		if (resultFields == null) {
			resultFields = new ArrayList<CbQLResultFieldDto>();
		}
		return Collections.unmodifiableList(resultFields);
	}

	public void addResultField(CbQLResultFieldDto field) throws JsonProcessingException {
		// Appends by using the current size as the insertion index.
		addResultField(field, getResultFields().size());
	}

	/**
	 * position must be from 0 to size inclusive; otherwise List.add throws
	 * IndexOutOfBoundsException before the attribute is touched.
	 */
	public void addResultField(CbQLResultFieldDto field, int position) throws JsonProcessingException {
		resultFields.add(position, field);
		setAttribute(RESULT_FIELDS_ATTR, jsonMapper.writeValueAsString(resultFields));
	}

	/**
	 * Removes the first element that is equal by equals(); if none matches, the list is unchanged
	 * but the JSON is still rewritten.
	 */
	public void removeResultField(CbQLResultFieldDto field) throws JsonProcessingException {
		resultFields.remove(field);
		setAttribute(RESULT_FIELDS_ATTR, jsonMapper.writeValueAsString(resultFields));
	}

	/**
	 * An int argument selects this overload, which removes by index; an out-of-range index throws
	 * before the attribute changes.
	 */
	public void removeResultField(int position) throws JsonProcessingException {
		resultFields.remove(position);
		setAttribute(RESULT_FIELDS_ATTR, jsonMapper.writeValueAsString(resultFields));
	}

	public void setResultField(List<CbQLResultFieldDto> resultFields) throws JsonProcessingException {
		// Copies the given list so later changes to the caller's list do not affect this list or
		// the stored JSON.
		this.resultFields = new ArrayList<CbQLResultFieldDto>(resultFields);
		setAttribute(RESULT_FIELDS_ATTR, jsonMapper.writeValueAsString(this.resultFields));
	}

	public CbQLIntelligentTableViewConfigurationDto getIntelligentTableViewConfig() {
		return intelligentTableViewConfig;
	}

	public String getIntelligentTableViewConfigJson() {
		return (String) getAttribute(INTELLIGENT_TABLE_VIEW_CONFIG_ATTR);
	}

	public void setIntelligentTableViewConfig(CbQLIntelligentTableViewConfigurationDto dto) throws JsonProcessingException {
		this.intelligentTableViewConfig = dto;
		// A null dto is written as the JSON literal null.
		setAttribute(INTELLIGENT_TABLE_VIEW_CONFIG_ATTR, jsonMapper.writeValueAsString(intelligentTableViewConfig));
	}

	/**
	 * Writes only the attribute; the object returned by getIntelligentTableViewConfig keeps its
	 * previous value.
	 */
	public void setIntelligentTableViewConfigJson(String config) {
		setAttribute(INTELLIGENT_TABLE_VIEW_CONFIG_ATTR, config);
	}

	public Map<Integer, Double> getFieldWidths() {
		if (fieldWidths == null) {
			fieldWidths = new HashMap<Integer, Double>();
		}
		// Returns the live map; changes made through it reach the attribute only after
		// setFieldWidth or setFieldWidths serializes it.
		return fieldWidths;
	}

	public void setFieldWidths(Map<Integer, Double> fieldWidths) throws JsonProcessingException {
		// Keeps the caller's map itself rather than a copy, unlike setResultField.
		this.fieldWidths = fieldWidths;
		setAttribute(FIELDS_WIDTHS_ATTR, jsonMapper.writeValueAsString(this.fieldWidths));
	}

	public void setFieldWidth(Integer fieldId, Double width) throws JsonProcessingException {
		fieldWidths.put(fieldId, width);
		setAttribute(FIELDS_WIDTHS_ATTR, jsonMapper.writeValueAsString(fieldWidths));
	}

	public void removeFieldWidth(CbQLResultFieldDto field) throws JsonProcessingException {
		// Removes by the field's layout field id, so that id must match the key used in
		// setFieldWidth.
		fieldWidths.remove(field.getLayoutFieldId());
		setAttribute(FIELDS_WIDTHS_ATTR, jsonMapper.writeValueAsString(fieldWidths));
	}
	
	public String getLogic() {
		return (String) getAttribute(LOGIC_ATTR);
	}

	public void setLogic(String logic) {
		setAttribute(LOGIC_ATTR, logic);
	}

	public Map<String, JsonNode> getLogicSlices() {
		return logicSlices;
	}
	
	public String getLogicSlicesJSON() {
		return (String) getAttribute(LOGIC_SLICES_ATTR);
	}

	public void setLogicSlices(Map<String, JsonNode> logicSlices) throws JsonProcessingException {
		this.logicSlices = logicSlices;
		setAttribute(LOGIC_SLICES_ATTR, jsonMapper.writeValueAsString(this.logicSlices));
	}

	/**
	 * A null status counts as not public; otherwise the status id must equal PUBLIC_QUERY (0) and
	 * the artifact must have the same type id as the default constructor.
	 */
	public static boolean isPublic(final ArtifactDto artifact) {
		return (artifact.isA(29)
				&& artifact.getStatus() != null
				&& PUBLIC_QUERY.equals(artifact.getStatus().getId()));
	}

	public Map<String, ?> generateSlicesFromString() throws IOException {
		if (getLogicSlicesJSON() != null) {
			// Reads into a raw HashMap, so nested values come back as Jackson's default maps,
			// lists, strings and numbers, not JsonNode. A JSON null literal makes readValue return
			// null, which the check below turns into an empty map.
			HashMap result = jsonMapper.readValue(getLogicSlicesJSON(), HashMap.class);
			if (result == null) {
				return Collections.emptyMap();
			} else {
				return result;
			}
		} else {
			return Collections.emptyMap();
		}
	}
}
