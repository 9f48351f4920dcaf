package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

/**
 * A streaming JSON importer and exporter.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {

	private JsonParser source;
	private JsonGenerator target;

	private void writeTrackerQueries(List<ArtifactDto> trackerQueries) throws IOException {
		// Nothing is written for a null or empty list, so the "trackerQueries" key is absent
		// rather than an empty array. Each query must have a parent and a project, because their
		// ids are read unconditionally.
		if(trackerQueries != null && !trackerQueries.isEmpty()) {
			target.writeArrayFieldStart("trackerQueries");
			for(ArtifactDto trackerQuery : trackerQueries) {
				writeArtifact(trackerQuery, trackerQuery.getParent().getId(), null, Collections.<Integer>emptyList(), trackerQuery.getProject().getId());
			}
			target.writeEndArray();
		}
	}

	/**
	 * Reads the definition of a tracker.
	 * 
	 * @param project optional parent project definition (could be null if not equals with the parent project of the tracker)
	 * @param isBranch flag the configuration is for a branch or trunk
	 * @return decoded tracker configuration
	 * @throws IOException
	 */
	public TrackerConfigurationDto readTrackerConfiguration(ProjectConfiguration project, boolean isBranch) throws IOException {
		TrackerConfigurationDto config = null;
		// Expects the parser to sit on START_OBJECT whose first field is "tracker" and holds the
		// numeric id. Anything else is rejected with a parse error instead of being skipped, so a
		// caller must position the parser itself or use nextTrackerConfiguration.
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT &&
				StringUtils.equals(source.getCurrentName(), "tracker")) {
			TrackerDto tracker = isBranch ? new BranchDto() : new TrackerDto();
			tracker.setProject(project);
			// Visible defaults to true. A "visible" field read later in the loop overrides it and
			// may set it to null when the value is not a boolean.
			tracker.setVisible(Boolean.TRUE);
			// A missing or non-numeric id yields 0, not null, so the tracker is still built with
			// id 0.
			tracker.setId(source.nextIntValue(0));
			config = new TrackerConfigurationDto(tracker);

			while(source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if("name".equals(fieldname)) {
					tracker.setName(StringUtils.trimToNull(source.nextTextValue()));
					// Registers the tracker reference as soon as the name is known. Fields that
					// follow, such as "extends", views or fields, may resolve references by name,
					// so "name" should come before them in the input.
					addTrackerReference(tracker);
				} else if("keyName".equals(fieldname)) {
					tracker.setKeyName(StringUtils.trimToNull(source.nextTextValue()));
				} else if("description".equals(fieldname)) {
					tracker.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if("descFormat".equals(fieldname)) {
					tracker.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
				} else if("project".equals(fieldname)) {
					// The project from the input is only used when the caller gave none. The local
					// variable is replaced so later "extends" and "trackerQueries" entries resolve
					// against it. With a caller project the field is skipped.
					if(project == null) {
						ProjectDto projectReference = nextProjectReference();
						project = new ProjectConfiguration(projectReference);
						tracker.setProject(projectReference);
					} else {
						skipNext("project");
					}
				} else if("type".equals(fieldname)) {
					tracker.setType(nextTrackerType());
				} else if("extends".equals(fieldname)) {
					// Resolves against the current value of project, which is still null if
					// "extends" precedes "project" and the caller passed no project.
					config.setTemplateTracker(nextTrackerReference(project));
				} else if("template".equals(fieldname)) {
					tracker.setTemplate(Boolean.TRUE.equals(source.nextBooleanValue()));
				} else if("workflow".equals(fieldname)) {
					tracker.setUsingWorkflow(Boolean.TRUE.equals(source.nextBooleanValue()));
				} else if("visible".equals(fieldname)) {
					tracker.setVisible(source.nextBooleanValue());
				} else if("attributes".equals(fieldname)) {
					readAdditionalAttributes(tracker);
				} else if("permissions".equals(fieldname)) {
					config.setTrackerPermissions(nextAccessPermissions());
				} else if("views".equals(fieldname)) {
					config.setTrackerViews(nextTrackerViews(tracker));
				} else if("fields".equals(fieldname)) {
					config.setFields(nextTrackerFields(config));
				} else if("transitions".equals(fieldname)) {
					config.setTransitions(nextStateTransitions(tracker, config));
				} else if("escalations".equals(fieldname)) {
					config.setEscalationRules(nextEscalations(tracker));
				} else if("notifications".equals(fieldname)) {
					config.setNotifications(nextNotifications(tracker));
				} else if("items".equals(fieldname) && isImportingTrackerItems()) {
					config.setTrackerItems(nextTrackerItems(config, null));
				} else if("trackerQueries".equals(fieldname)) {
					if(source.nextToken() == JsonToken.START_ARRAY) {
						while(source.nextToken() != JsonToken.END_ARRAY) {
							// project.getArtifacts() requires a non-null project at this point,
							// either from the caller or from an earlier "project" field. Otherwise
							// this throws a NullPointerException.
							readArtifact(project, null, config.getTracker(), null, project.getArtifacts());
						}
					} else {
						source.skipChildren();
					}
				} else if(!isBranch && "branches".equals(fieldname) && isImportingTrackerItems()) {
					config.setBranches(nextBranches(project));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			throw new JsonParseException(null, "Current object to parse is not a tracker configuration", source.getTokenLocation());
		}
		return config;
	}

	/**
	 * Returns null, not an empty list, when the value is not an array. Branches are read with this
	 * call's project, so they share the parent tracker's project configuration.
	 */
	private List<TrackerConfigurationDto> nextBranches(ProjectConfiguration project) throws IOException {
		List<TrackerConfigurationDto> branches = null;
		if(source.nextToken() == JsonToken.START_ARRAY) {
			branches = new ArrayList<TrackerConfigurationDto>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerConfigurationDto currentBranch = readBranches(project);
				// Merge information is cleared on every imported branch, so it is never carried
				// over from the input.
				currentBranch.getBranch().setMergeInformation(null);
				branches.add(currentBranch);
			}
		} else {
			source.skipChildren();
		}
		return branches;
	}

	private TrackerConfigurationDto readBranches(ProjectConfiguration project) throws IOException {
		return readTrackerConfiguration(project, true);
	}

	/**
	 * Reads the definition of a tracker.
	 * 
	 * @param project optional parent project definition (could be null if not equals with the parent project of the tracker)
	 * @return decoded tracker configuration
	 * @throws IOException
	 */
	public TrackerConfigurationDto nextTrackerConfiguration(ProjectConfiguration project) throws IOException {
		TrackerConfigurationDto config = null;
		// A non-object value, such as null, is skipped and null is returned. Only an object is
		// decoded, and a malformed object still throws.
		if (source.nextToken() == JsonToken.START_OBJECT) {
			config = readTrackerConfiguration(project, false);
		} else {
			source.skipChildren();
		}
		return config;
	}

	/**
	 * Writes the views of a tracker.
	 * 
	 * @param views to output
	 * @throws IOException
	 */
	public void writeTrackerViews(List<TrackerViewDto> views) throws IOException {
		if(views != null && views.size() > 0) {
			target.writeArrayFieldStart("views"); // views: []
			for(TrackerViewDto view : views) {
				writeTrackerView(view);
			}
			target.writeEndArray(); // views: []
		}
	}

	/**
	 * Reads the views of a tracker.
	 * 
	 * @param tracker to be read
	 * @return the list of tracker views
	 * @throws IOException
	 * @see #nextTrackerViews(TrackerDto)
	 */
	public List<TrackerViewDto> readTrackerViews(TrackerDto tracker) throws IOException {
		List<TrackerViewDto> views = Collections.emptyList();
		// Expects the parser on START_ARRAY. Views that decode to null, for example those without
		// a leading "view" key, are dropped from the result. A non-array yields an immutable empty
		// list.
		if(source.getCurrentToken() == JsonToken.START_ARRAY) {
			views = new ArrayList<TrackerViewDto>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerViewDto view = readTrackerView(tracker);
				if(view != null) {
					views.add(view);
				}
			}
		} else {
			source.skipChildren();
		}
		return views;
	}

	/**
	 * Reads the views of a tracker.
	 * 
	 * @param tracker to be read
	 * @return the list of tracker views
	 * @throws IOException
	 * @see #readTrackerViews(TrackerDto)
	 */
	public List<TrackerViewDto> nextTrackerViews(TrackerDto tracker) throws IOException {
		List<TrackerViewDto> views = Collections.emptyList();
		if(source.nextToken() == JsonToken.START_ARRAY) {
			views = readTrackerViews(tracker);
		} else {
			source.skipChildren();
		}
		return views;
	}

	/**
	 * Writes tracker view definition
	 * 
	 * @param view to process
	 * @throws IOException
	 */
	public void writeTrackerView(TrackerViewDto view) throws IOException {
		// Only views with a positive id are written. The id is written first as "view" because
		// readTrackerView requires it as the first key.
		if (view != null && view.getId() != null && view.getId().intValue() > 0) {
			target.writeStartObject(); // view: {
			target.writeNumberField("view", view.getId().intValue());
			if (StringUtils.isNotBlank(view.getName())) {
				target.writeStringField("name", view.getName());
			}
			if (StringUtils.isNotBlank(view.getDescription())) {
				target.writeStringField("description", view.getDescription());
			}
			if(view.getViewTypeId() != null) {
				target.writeNumberField("type", view.getViewTypeId().intValue());
			}
			if(view.getLayoutId() != null) {
				target.writeNumberField("layout", view.getLayoutId().intValue());
			}
			if(StringUtils.isNotBlank(view.getFieldLayout())) {
				target.writeStringField("fields", view.getFieldLayout());
			}
			if(StringUtils.isNotBlank(view.getSorting())) {
				target.writeStringField("sorting", view.getSorting());
			}
			if(StringUtils.isNotBlank(view.getRawCriteria())) {
				target.writeStringField("criteria", view.getRawCriteria());
			}
			if(StringUtils.isNotBlank(view.getAdvancedCriteria())) {
				target.writeStringField("advanced", view.getAdvancedCriteria());
			}
			writeAdditionalAttributes(view.getAttributes());
			target.writeEndObject(); // view: }
		}
	}

	/**
	 * Reads the definition of a tracker view.
	 * 
	 * @param tracker view belongs to
	 * @return the tracker view
	 * @throws IOException
	 * @see #nextTrackerView(TrackerDto)
	 */
	public TrackerViewDto readTrackerView(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		// The first key must be "view" with the id. Otherwise the whole object is skipped and null
		// is returned, which readTrackerViews filters out.
		if(source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT &&
				StringUtils.equals(source.getCurrentName(), "view")) {
			view = new TrackerViewDto();
			view.setParent(tracker);
			view.setId(source.nextIntValue(0));
			// Imported views are always marked public, since no field in the format carries this
			// flag.
			view.setPublic(true);
			while(source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if("name".equals(fieldname)) {
					view.setName(StringUtils.trimToNull(source.nextTextValue()));
					// The view reference is registered when its name is read, so later lookups by
					// name within this tracker can find it.
					addTrackerViewReference(tracker, view);
				} else if("description".equals(fieldname)) {
					view.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if("type".equals(fieldname)) {
					view.setViewTypeId(source.nextIntValue(0));
				} else if("layout".equals(fieldname)) {
					view.setLayoutId(source.nextIntValue(0));
				} else if("fields".equals(fieldname)) {
					view.setFieldLayout(StringUtils.trimToNull(source.nextTextValue()));
				} else if("sorting".equals(fieldname)) {
					view.setSorting(StringUtils.trimToNull(source.nextTextValue()));
				} else if("criteria".equals(fieldname)) {
					view.setRawCriteria(StringUtils.trimToNull(source.nextTextValue()));
				} else if("advanced".equals(fieldname)) {
					view.setAdvancedCriteria(StringUtils.trimToNull(source.nextTextValue()));
				} else if("attributes".equals(fieldname)) {
					readAdditionalAttributes(view);
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return view;
	}

	/**
	 * Reads the definition of a tracker view.
	 * 
	 * @param tracker view belongs to
	 * @return the tracker view
	 * @throws IOException
	 * @see #readTrackerView(TrackerDto)
	 */
	public TrackerViewDto nextTrackerView(TrackerDto tracker) throws IOException {
		TrackerViewDto view = null;
		if(source.nextToken() == JsonToken.START_OBJECT) {
			view = readTrackerView(tracker);
		} else {
			source.skipChildren();
		}
		return view;
	}

	/**
	 * Writes a set of tracker fields.
	 * 
	 * @param tracker for filtering the reference fields
	 * @param fields a set of fields
	 * @param fieldOptions optional set of custom field options
	 * @param statusSpecific optional set of status specific overrides settings for a custom field
	 * @param fieldValueCombinations optional a set of possible field value combinations
	 * @throws IOException
	 */
	public void writeTrackerFields(TrackerDto tracker, List<TrackerLayoutLabelDto> fields, Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldOptions, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		if(fields != null && fields.size() > 0) {
			target.writeArrayFieldStart("fields"); // fields: []
			for(TrackerLayoutLabelDto field : fields) {
				if(field != null && field.getId() != null) {
					// Options and combinations are looked up per field id, but the full
					// statusSpecific map is passed on and filtered per field in writeTrackerField.
					writeTrackerField(tracker, field, fieldOptions != null ? fieldOptions.get(field.getId()) : null, statusSpecific, fieldValueCombinations != null ? fieldValueCombinations.get(field.getId()) : null);
				}
			}
			target.writeEndArray(); // fields: []
		}
	}

	/**
	 * Reads a set of tracker fields.
	 * 
	 * @param tracker to read fields of
	 * @return the fields of the tracker
	 * @throws IOException
	 * @see #nextTrackerFields(TrackerConfigurationDto)
	 */
	public List<TrackerLayoutLabelDto> readTrackerFields(TrackerConfigurationDto tracker) throws IOException {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues = Collections.emptyMap();
		Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = Collections.emptyMap();
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField = Collections.emptyMap();

		// Expects the parser on START_ARRAY. The three side maps are filled by readTrackerField
		// while the fields are read, and are then stored on the configuration even when empty.
		if(source.getCurrentToken() == JsonToken.START_ARRAY) {
			fields = new ArrayList<TrackerLayoutLabelDto>();
			choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>();
			fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>();
			defaultsPerStatusAndField = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>();
			while(source.nextToken() != JsonToken.END_ARRAY) {
				TrackerLayoutLabelDto field = readTrackerField(tracker.getTracker(), choiceFieldValues, defaultsPerStatusAndField, fieldValueCombinations);
				// A field with an id but a blank name is not kept. Its options, value combinations
				// and per-status overrides are removed as well, so the configuration never refers
				// to a field missing from the list.
				if(field != null && field.getId() != null) {
					if(StringUtils.isNotBlank(field.getName())) {
						fields.add(field);
					} else {
						choiceFieldValues.remove(field.getId());
						fieldValueCombinations.remove(field.getId());
						for(Map<Integer, TrackerLayoutLabelDto> status : defaultsPerStatusAndField.values()) {
							status.remove(field.getId());
						}
					}
				}
			}
		} else {
			source.skipChildren();
		}
		// These are set even when the value was not an array, which replaces any earlier maps with
		// empty immutable ones.
		tracker.setChoiceFieldValues(choiceFieldValues);
		tracker.setFieldValueCombinations(fieldValueCombinations);
		tracker.setDefaultsPerStatusAndField(defaultsPerStatusAndField);
		return fields;
	}

	/**
	 * Reads a set of tracker fields.
	 * 
	 * @param tracker to read fields of
	 * @return the fields of the tracker
	 * @throws IOException
	 * @see #readTrackerFields(TrackerConfigurationDto)
	 */
	public List<TrackerLayoutLabelDto> nextTrackerFields(TrackerConfigurationDto tracker) throws IOException {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if(source.nextToken() == JsonToken.START_ARRAY) {
			fields = readTrackerFields(tracker);
		} else {
			source.skipChildren();
		}
		return fields;
	}

	/**
	 * Outputs the definiton of a tracker field.
	 * 
	 * @param tracker for filtering the reference fields
	 * @param field to be written
	 * @param options optional set of custom field options for the specified field
	 * @param statusSpecific optional set of status specific overrides settings for a custom field
	 * @param valueCombinations optional a set of possible field value combinations for a custom field
	 * @throws IOException
	 */
	public void writeTrackerField(TrackerDto tracker, TrackerLayoutLabelDto field, Map<Object, TrackerChoiceOptionDto> options, Map<Integer,Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Set<Map<Integer, String>> valueCombinations) throws IOException {
		// Fields with a blank name are not written, which matches the reader discarding nameless
		// fields.
		if(field != null && field.getId() != null && StringUtils.isNotBlank(field.getName())) {
			target.writeStartObject(); // [] field: {
			target.writeNumberField("field", field.getId().intValue());
			if(field.getOffset() != null) {
				target.writeNumberField("pos", field.getOffset().intValue());
			}
			if(field.getValueType() != null) {
				target.writeNumberField("type", field.getValueType().intValue());
			}
			if(StringUtils.isNotBlank(field.getLabel())) {
				target.writeStringField("label", field.getLabel());
			}
			if(StringUtils.isNotBlank(field.getTitle())) {
				target.writeStringField("title", field.getTitle());
			}
			if (StringUtils.isNotBlank(field.getDescription())) {
				target.writeStringField("description", field.getDescription());
			}
			if(field.getListable() != null) {
				target.writeBooleanField("listable", field.getListable());
			}
			if(field.getRequired() != null) {
				target.writeBooleanField("required", field.getRequired());
			}
			if(field.getHidden() != null) {
				target.writeBooleanField("hidden", field.getHidden());
			}
			if(field.getMultipleSelection() != null) {
				target.writeBooleanField("multiple", field.getMultipleSelection());
			}
			if(options != null && options.size() > 0) {
				target.writeArrayFieldStart("options"); // [] options: []
				for(Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet()) {
					// Only options keyed by Integer are written. Entries under other key types in
					// the same map are left out.
					if(option.getKey() instanceof Integer) {
						writeChoiceOption(option.getValue());
					}
				}
				target.writeEndArray(); // [] options: []
			}
			Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
			if(referenceFilters != null && referenceFilters.size() > 0) {
				target.writeArrayFieldStart("references"); // [] references: []
				for(ReferenceFilterDto referenceFilter : referenceFilters) {
					writeReferenceFilter(tracker, field, referenceFilter);
				}
				target.writeEndArray(); // [] references: []
			}
			if(valueCombinations != null && valueCombinations.size() > 0) {
				target.writeArrayFieldStart("combinations"); // [] combinations: []
				for(Map<Integer, String> valueCombination : valueCombinations) {
					if(valueCombination != null && valueCombination.size() > 0) {
						target.writeStartObject(); // [] combinations: [] {
						for(Map.Entry<Integer, String> fieldValue : valueCombination.entrySet()) {
							// Each combination becomes an object whose keys are field ids as
							// strings. For example, {3:"a"} is written as {"3":"a"}.
							target.writeStringField(fieldValue.getKey().toString(), fieldValue.getValue());
						}
						target.writeEndObject(); // [] combinations: [] }
					}
				}
				target.writeEndArray(); // [] combinations: []
			}
			if(statusSpecific != null && statusSpecific.size() > 0) {
				// Splits the per-status overrides for this field into defaults and permissions.
				// LinkedHashMap keeps the iteration order of statusSpecific in the output.
				Map<Integer, TrackerLayoutLabelDto> defaults = new LinkedHashMap<Integer, TrackerLayoutLabelDto>(statusSpecific.size());
				Map<Integer, Collection<? extends AccessPermissionDto>> permissions = new LinkedHashMap<Integer, Collection<? extends AccessPermissionDto>>(statusSpecific.size());
				for(Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
					TrackerLayoutLabelDto specific = status.getValue().get(field.getId());
					if(specific != null) {
						Collection<? extends AccessPermissionDto> accessPerms = specific.getAccessPermissions();
						if(accessPerms != null && accessPerms.size() > 0) {
							permissions.put(status.getKey(), accessPerms);
						}
						// A status override goes into "defaults" only if it carries a default
						// value, filter, required flag or flags. An override with permissions
						// alone appears only under "permissions".
						if(StringUtils.isNotEmpty(specific.getDefaultValue()) ||
								StringUtils.isNotEmpty(specific.getFilter()) ||
								specific.getRequired() != null ||
								specific.getFlags() != null) {
							defaults.put(status.getKey(), specific);
						}
					}
				}
				if(defaults.size() > 0) {
					target.writeArrayFieldStart("defaults"); // [] defaults: []
					for(Map.Entry<Integer, TrackerLayoutLabelDto> status : defaults.entrySet()) {
						writeFieldDefaults(status.getKey(), status.getValue());
					}
					target.writeEndArray(); // [] defaults: []
				}
				if(permissions.size() > 0) {
					target.writeArrayFieldStart("permissions"); // [] permissions: []
					for(Map.Entry<Integer, Collection<? extends AccessPermissionDto>> status : permissions.entrySet()) {
						writeFieldPermissions(status.getKey(), status.getValue());
					}
					target.writeEndArray(); // [] permissions: []
				}
			}
			if(field.getAccessCtrl() != null) {
				target.writeNumberField("access", field.getAccessCtrl().intValue());
			}
			writeAccessPermissions("accessPerms", field.getAccessPermissions());
			if(StringUtils.isNotBlank(field.getFormula())) {
				target.writeStringField("formula", field.getFormula());
			}
			if(field.getFlags() != null) {
				target.writeNumberField("flags", field.getFlags().intValue());
			}
			if(StringUtils.isNotBlank(field.getFilter())) {
				target.writeStringField("filter", field.getFilter());
			}
			if(StringUtils.isNotBlank(field.getMinValue())) {
				target.writeStringField("min", field.getMinValue());
			}
			if(StringUtils.isNotBlank(field.getMaxValue())) {
				target.writeStringField("max", field.getMaxValue());
			}
			if(field.getCols() != null) {
				target.writeNumberField("width", field.getCols().intValue());
			}
			if(field.getRows() != null) {
				target.writeNumberField("height", field.getRows().intValue());
			}
			if(field.getAggregationRuleId() != null) {
				target.writeNumberField("aggr", field.getAggregationRuleId().intValue());
			}
			if(field.getDistributionRuleId() != null) {
				target.writeNumberField("dist", field.getDistributionRuleId().intValue());
			}
			if(field.getColspan() != null) {
				target.writeNumberField("colspan", field.getColspan().intValue());
			}
			if(field.getBreakRow() != null) {
				target.writeBooleanField("newline", field.getBreakRow().booleanValue());
			}
			if(field.getPropagateSuspected() != null) {
				target.writeBooleanField("propagateSuspected", field.getPropagateSuspected());
			}
			if(field.getReversedSuspect() != null) {
				target.writeBooleanField("reversedSuspect", field.getReversedSuspect());
			}
			if(field.getBidirectionalSuspect() != null) {
				target.writeBooleanField("bidirectSuspect", field.getBidirectionalSuspect());
			}
			if(field.getPropagateDependencies() != null) {
				target.writeBooleanField("propagateDependencies", field.getPropagateDependencies());
			}
			if(field.getDefaultReferenceVersionType() != null) {
				target.writeStringField("defaultReferenceVersionType", field.getDefaultReferenceVersionType().name());
			}
			writeAdditionalAttributes(field.getAttributes());
			target.writeEndObject(); // [] field: }
		}
	}

}
