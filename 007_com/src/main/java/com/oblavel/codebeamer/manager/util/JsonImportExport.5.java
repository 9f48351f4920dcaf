package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes tracker fields, choice options, references, reference filters and associations
 * as JSON. Readers assume the parser sits on the token the method documents and leave it on the
 * closing token of what they consumed, so the next nextToken() call continues with the sibling
 * value.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {
	
	public static final ReleaseId V_1_0 = new ReleaseId("1.0");

	private ReleaseId version;
	private JsonParser source;
	private JsonGenerator target;
	
	private EntityCache cache;
	
	/**
	 * Reads the data of a {@link TrackerLayoutLabelDto} from the current position of the JSON stream.
	 * The source must point to a JSON document structured like shown below:<BR>
	 * <PRE>{
	 *     "field": ...,
	 *     "pos": ...,
	 *     "type": ...,
	 *     "label": "...",
	 *     "title": "...",
	 *     "description": "...",
	 *     "listable": ...,
	 *     "required": ...,
	 *     "hidden": ...,
	 *     "multiple": ...,
	 *     "options": [
	 *         {
	 *             "option": ...,
	 *             "pos": ...,
	 *             "name": "...",
	 *             "description": "...",
	 *             "flags": ...
	 *         }, ...
	 *     ],
	 *     "references":[
	 *         {
	 *             "type": ...,
	 *             "qualifier": "...",
	 *             "domain": { ... },
	 *             "filter": { ... },
	 *             "flags": ...
	 *         }, ...
	 *     ],
	 *     "defaults": [
	 *         {
	 *             "status": { ... },
	 *             "default": ..,
	 *             "readonly": ..,
	 *             "hidden": ..,
	 *             "propagate": ...
	 *         }, ...
	 *     ],
	 *     "permissions": [
	 *     	{
	 *     		"role": { ... },
	 *     		"status": { ... },
	 *     		"access": ...
	 *     	}, ...
	 *     ],
	 *     "access": ...,
	 *     "accessPerms": [
	 *     	{ ... }, ...
	 *     ],
	 *     "formula": "...",
	 *     "flags": ...,
	 *     "filter": "...",
	 *     "min": "...",
	 *     "max": "...",
	 *     "width": ...,
	 *     "height": ...,
	 *     "aggr": ...,
	 *     "dist": ...,
	 *     "colspan": ...,
	 *     "newline": ...
	 * }</PRE>
	 * 
	 * @param tracker the parent {@link TrackerDto} of the field
	 * @param combinations returns the parsed choice options for the field (if any) a map keyed
	 *        by {@link TrackerChoiceOptionDto#id} and other attributes in case the field is 
	 *        of a type that allows choice options
	 * @param defaultsPerStatusAndField returns the parsed field defaults per status and field
	 * @param fieldValueCombinations returns the imported field value combinations
	 * @return the parsed field
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerLayoutLabelDto readTrackerField(TrackerDto tracker,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> combinations,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField,
			Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		TrackerLayoutLabelDto field = null;
		// The first property must be "field"; otherwise the whole object is skipped and null is
		// returned. A non-integer id value becomes 0 through nextIntValue(0).
		if ((source.getCurrentToken() == JsonToken.START_OBJECT) && (source.nextToken() != JsonToken.END_OBJECT) && 
				StringUtils.equals(source.getCurrentName(), "field")) {
			
			field = new TrackerLayoutLabelDto(source.nextIntValue(0));
			field.setTracker(tracker);	
			
			// This runs before the property loop, so an explicit "listable" in a 1.0 document
			// still overrides the false default.
			if (V_1_0.equals(version)) {
				//in the 1.0 format Listable defaults to false
				field.setListable(Boolean.FALSE);
			}

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("pos".equals(fieldname)) {
					field.setOffset(source.nextIntValue(0));
				} else if ("type".equals(fieldname)) {
					field.setValueType(source.nextIntValue(0));
				} else if ("label".equals(fieldname)) {
					field.setLabel(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("title".equals(fieldname)) {
					field.setTitle(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					field.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("listable".equals(fieldname)) {
					field.setListable(source.nextBooleanValue());
				} else if ("required".equals(fieldname)) {
					field.setRequired(source.nextBooleanValue());
				} else if ("hidden".equals(fieldname)) {
					field.setHidden(source.nextBooleanValue());
				} else if ("multiple".equals(fieldname)) {
					field.setMultipleSelection(source.nextBooleanValue());
				} else if ("options".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						// This map is registered even when it ends up empty, unlike
						// "combinations", which is only registered when non-empty.
						Map<Object, TrackerChoiceOptionDto> choiceOptions = new HashMap<Object, TrackerChoiceOptionDto>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							TrackerChoiceOptionDto option = readChoiceOption(field);
							// Only options with both an id and a name are kept. Each one is put
							// twice: under its Integer id and under its lower-cased name, so
							// callers can look up by either. If two options share a name
							// case-insensitively, the later one replaces the earlier under that
							// key.
							if ((option != null) && (option.getId() != null) && (option.getName() != null)) {
								choiceOptions.put(option.getId(), option);
								choiceOptions.put(option.getName().toLowerCase(), option);							
							}
						}
						//choiceOptions can be empty even if the options attribute is given
						//  - if the array is empty
						//  - if no useful option could be parsed and therefore was excluded
						combinations.put(field.getId(), choiceOptions);
					} else {
						// A non-array value (for example null) is consumed so the loop resumes at
						// the next property name.
						source.skipChildren();
					}
				} else if ("references".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						List<ReferenceFilterDto> referenceFilters = new ArrayList<ReferenceFilterDto>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							ReferenceFilterDto referenceFilter = readReferenceFilter(field);
							if ((referenceFilter != null) && (referenceFilter.getTypeId() != null)) {
								referenceFilters.add(referenceFilter);
							}
						}
						//referenceFilters can be empty even if the references attribute is
						//given if the array is empty or if no useful filter could be
						//parsed and therefore was excluded
						field.setReferenceFilters(referenceFilters);
					} else {
						source.skipChildren();
					}
				} else if ("combinations".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						Set<Map<Integer, String>> valueCombinations = new HashSet<Map<Integer, String>>();
						while (source.nextToken() != JsonToken.END_ARRAY) {
							if (source.getCurrentToken() == JsonToken.START_OBJECT) {
								Map<Integer, String> valueCombination = new HashMap<Integer, String>();
								while (source.nextToken() != JsonToken.END_OBJECT) {
									fieldname = source.getCurrentName();
									// Keys of a combination object must be numeric field ids. A
									// key that Integer.valueOf rejects is caught here, and its
									// value is skipped so the parser stays in step. For example,
									// {"3":"a","x":"b"} yields {3="a"}.
									try {
										valueCombination.put(Integer.valueOf(fieldname), source.nextTextValue());
									} catch (Throwable ex) {
										skipNext(fieldname);
									}
								}
								// Empty combination objects are dropped, and a field gets an entry
								// in fieldValueCombinations only if at least one combination
								// survives.
								if (valueCombination.size() > 0) {
									valueCombinations.add(valueCombination);
								}
							} else {
								source.skipChildren();
							}
						}
						if (valueCombinations.size() > 0) {
							fieldValueCombinations.put(field.getId(), valueCombinations);
						}
					} else {
						source.skipChildren();
					}
				} else if ("defaults".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						while (source.nextToken() != JsonToken.END_ARRAY) {
							TrackerLayoutLabelDto defaults = readFieldDefaults(field);
							if (defaults != null) {
								// Defaults are grouped first by status id, then by field id. A
								// second default for the same status on the same field replaces
								// the first.
								Map<Integer, TrackerLayoutLabelDto> status = defaultsPerStatusAndField.get(defaults.getStatusId());
								if (status == null) {
									defaultsPerStatusAndField.put(defaults.getStatusId(), status = new HashMap<>());
								}
								status.put(field.getId(), defaults);
							}
						}
					} else {
						source.skipChildren();
					}
				} else if ("permissions".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						while (source.nextToken() != JsonToken.END_ARRAY) {
							// Permissions go into the same per-status map as defaults. This is why
							// "defaults" and "permissions" share defaultsPerStatusAndField.
							readFieldPermissions(field, defaultsPerStatusAndField);
						}
					} else {
						source.skipChildren();
					}
				} else if ("access".equals(fieldname)) {
					field.setAccessCtrl(source.nextIntValue(0));
				} else if ("accessPerms".equals(fieldname)) {
					field.setAccessPermissions(nextAccessPermissions());
				} else if ("formula".equals(fieldname)) {
					field.setFormula(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					field.setFlags(source.nextIntValue(0));
				} else if ("filter".equals(fieldname)) {
					field.setFilter(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("min".equals(fieldname)) {
					field.setMinValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("max".equals(fieldname)) {
					field.setMaxValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("width".equals(fieldname)) {
					field.setCols(source.nextIntValue(0));
				} else if ("height".equals(fieldname)) {
					field.setRows(source.nextIntValue(0));
				} else if ("aggr".equals(fieldname)) {
					field.setAggregationRuleId(source.nextIntValue(0));
				} else if ("dist".equals(fieldname)) {
					field.setDistributionRuleId(source.nextIntValue(0));
				} else if ("colspan".equals(fieldname)) {
					field.setColspan(source.nextIntValue(0));
				} else if ("newline".equals(fieldname)) {
					field.setBreakRow(source.nextBooleanValue());
				} else if ("propagateSuspected".equals(fieldname)) {
					field.setPropagateSuspected(source.nextBooleanValue());
				} else if ("reversedSuspect".equals(fieldname)) {
					field.setReversedSuspect(source.nextBooleanValue());
				} else if ("bidirectSuspect".equals(fieldname)) {
					field.setBidirectionalSuspect(source.nextBooleanValue());
				} else if ("propagateDependencies".equals(fieldname)) {
					field.setPropagateDependencies(source.nextBooleanValue());
				} else if ("defaultReferenceVersionType".equals(fieldname)) {
					// safeValueOf receives the raw text, which may be null if the value is not a
					// string.
					field.setDefaultReferenceVersionType(TrackerLayoutLabelDto.DefaultReferenceVersionType.safeValueOf(source.nextTextValue()));
				} else if ("attributes".equals(fieldname)) {
					// Reads a nested object of extra attributes into the field.
					readAdditionalAttributes(field);
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//object must start with the keyword "field" or we ignore the entire object
			source.skipChildren();
		}
		return field;
	}
	
	/**
	 * Wrapper for {@link #readTrackerField} that
	 * parses the next token of the input stream as a {@link TrackerLayoutLabelDto}.
	 * @param tracker the parent {@link TrackerDto} of the field
	 * @param combinations returns the parsed choice options for the field (if any) a map keyed
	 *        by {@link TrackerChoiceOptionDto#id} and other attributes in case the field is 
	 *        of a type that allows choice options
	 * @param defaultsPerStatusAndField returns the parsed field defaults per status and field
	 * @param fieldValueCombinations returns the imported field value combinations
	 * @return the parsed field
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerLayoutLabelDto nextTrackerField(TrackerDto tracker,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> combinations, 
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField, 
			Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) throws IOException {
		TrackerLayoutLabelDto field = null;
		// Advances one token. A scalar or null in place of the object is consumed by skipChildren,
		// which does nothing for non-container tokens, and null is returned.
		if (source.nextToken() == JsonToken.START_OBJECT) {
			field = readTrackerField(tracker, combinations, defaultsPerStatusAndField, fieldValueCombinations);
		} else {
			source.skipChildren();
		}
		return field;
	}

	/**
	 * Writes out the passed {@link TrackerChoiceOptionDto} together with its additional attributes.
	 * @param option a {@link TrackerChoiceOptionDto} to output (can be <code>null</code>)
	 */
	public void writeChoiceOption(TrackerChoiceOptionDto option) throws IOException {
		// Options without an id are not written at all, which matches the reader's requirement
		// that "option" comes first.
		if ((option != null) && (option.getId() != null)) {
			target.writeStartObject();
			// "option" is written first because readChoiceOption ignores any object whose first
			// property is something else.
			target.writeNumberField("option", option.getId().intValue());
	
			//write out the predefined attributes for the option
			if (option.getOffset() != null) {
				target.writeNumberField("pos", option.getOffset().intValue());
			}
			if (StringUtils.isNotBlank(option.getName())) {
				target.writeStringField("name", option.getName());
			}
			if (StringUtils.isNotBlank(option.getDescription())) {
				target.writeStringField("description", option.getDescription());
			}
			if (option instanceof TrackerStatusOptionDto) {
				TrackerStatusOptionDto status = (TrackerStatusOptionDto) option;
				if (StringUtils.isNotBlank(status.getStyle())) {
					target.writeStringField("style", status.getStyle());
				}
			}
			// Zero or negative flags are omitted. The reader then leaves the option's default
			// flags in place.
			if (option.getFlags() > 0) {
				target.writeNumberField("flags", option.getFlags());
			}
	
			//write out additional attributes for the option
			writeAdditionalAttributes(option.getAttributes());
			
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads an {@link TrackerChoiceOptionDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "option": ...,
	 *     "pos": ...,
	 *     "name": "...",
	 *     "description": "...",
	 *     "style": "...",
	 *     "flags": ...,
	 *     "attributes": { ... }
	 * }</PRE><BR> 
	 * If the parent field is the status field, a {@link TrackerStatusOptionDto} is created and
	 * "style" is read, otherwise a {@link TrackerChoiceOptionDto} without style.
	 * @param field the parent {@link TrackerLayoutLabelDto} for the {@link TrackerChoiceOptionDto}
	 * @return the {@link TrackerChoiceOptionDto} (must be checked for <code>null</code>)
	 */
	public TrackerChoiceOptionDto readChoiceOption(TrackerLayoutLabelDto field) throws IOException {
		TrackerChoiceOptionDto option = null;

		if ((source.getCurrentToken() == JsonToken.START_OBJECT) && (source.nextToken() != JsonToken.END_OBJECT) && 
				StringUtils.equals(source.getCurrentName(), "option")) {

			// Only options of the status field become TrackerStatusOptionDto. For other fields,
			// "style" falls through to the unknown-property branch and is skipped.
			option = TrackerStatusOptionDto.FIELD_ID.equals(field.getId()) ? new TrackerStatusOptionDto()
					: new TrackerChoiceOptionDto();
			option.setLabelId(field.getId());
			// A non-integer option id becomes 0.
			option.setId(source.nextIntValue(0));
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("pos".equals(fieldname)) {
					option.setOffset(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					option.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					option.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("style".equals(fieldname) && (option instanceof TrackerStatusOptionDto)) {
					((TrackerStatusOptionDto) option).setStyle(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					option.setFlags(source.nextIntValue(0));
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(option);
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//object must start with the keyword "option" or we ignore the entire object
			source.skipChildren();
		}
		return option;
	}
	
	/**
	 * Wrapper for {@link #readChoiceOption(TrackerLayoutLabelDto)} that
	 * parses the next token of the input stream as a {@link TrackerChoiceOptionDto}.
	 * @param field the parent {@link TrackerLayoutLabelDto} for the {@link TrackerChoiceOptionDto}
	 * @return the parsed {@link TrackerChoiceOptionDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public TrackerChoiceOptionDto nextChoiceOption(TrackerLayoutLabelDto field) throws IOException {
		TrackerChoiceOptionDto option = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			option = readChoiceOption(field);
		} else {
			source.skipChildren();
		}
		return option;
	}
	
	/**
	 * Writes the entire structure for a {@link ReferenceDto} to the JSON stream.
	 * The object is written in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "id": ...,
	 *     "name": "...",
	 *     "tracker": { ... } or "project": { ... }
	 * }</PRE><BR>
	 * @param field the JSON property name for the reference
	 * @param project the parent {@link ProjectDto}
	 * @param reference the {@link ReferenceDto} to export
	 * @throws IOException if something went wrong while writing to the JSON stream
	 */
	public void writeReference(String field, ProjectDto project, ReferenceDto<?> reference) throws IOException {
		// Nothing, not even the property name, is written for a null reference or one without a
		// type.
		if ((reference != null) && (reference.getTypeId() != null)) {
			target.writeObjectFieldStart(field);
			target.writeNumberField("type", reference.getTypeId().intValue());
			if (reference.getId() != null) {
				// The referenced object is looked up in the shared entity cache by type and id. If
				// it is not found, only "type" is written and the id is lost from the export.
				NamedDto object = EntityCache.getInstance(null).get(reference.getTypeId(), reference.getId());
				if (object != null) {
					target.writeNumberField("id", object.getId().intValue());
					target.writeStringField("name", object.getName());
					if (object instanceof TrackerItemDto) {
						TrackerItemDto item = (TrackerItemDto) object;
						TrackerDto tracker = item.getTracker();
						//the tracker's project is only written if it differs from the parent project
						writeNamedDtoField("tracker", tracker, 
								IdentifiableDto.equals(project, tracker.getProject()) ? null : tracker.getProject());
					} else {
						// For non-item objects, a project is written only when the object is
						// project aware and its project differs from the parent project. The
						// reader falls back to the parent project when it is absent.
						ProjectDto objectProject = object instanceof ProjectAwareDto ? 
								((ProjectAwareDto) object).getProject() : null;
						if ((objectProject != null) && !IdentifiableDto.equals(objectProject, project)) {
							writeNamedDtoField("project", objectProject, null);
						}
					}
				}
			}
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads a {@link ReferenceDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "id": ...,
	 *     "name": "...",
	 *     "flags": ...,
	 *     "referenceRevision": ...,
	 *     "project": { ... },
	 *     "tracker": { ... }
	 * }</PRE><BR>
	 * @param project the parent {@link ProjectDto}
	 * @param tracker the parent optional {@link TrackerDto}
	 * @return the {@link ReferenceDto} (must be checked for <code>null</code>)
	 */
	public ReferenceDto<?> readReference(ProjectDto project, TrackerDto tracker) 
			throws IOException {
		// This stays null when the stream is not on an object, and then null is returned.
		ReferenceAdapter<ReferableDto> reference = null;
		
		//flags and reference revision are applied after the reference has been resolved
		Integer flags = null;
		Integer referenceRevision = null;
		
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			reference = new ReferenceAdapter<ReferableDto>();
	
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					reference.setTypeId(source.nextIntValue(0));
				} else if ("id".equals(fieldname)) {
					reference.setId(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					reference.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					// Integer.MIN_VALUE serves as the "not an integer" marker. Together with null
					// it means the value is ignored below.
					flags = Integer.valueOf(source.nextIntValue(Integer.MIN_VALUE));
				} else if ("referenceRevision".equals(fieldname)) {
					referenceRevision = Integer.valueOf(source.nextIntValue(Integer.MIN_VALUE));
				} else if ("project".equals(fieldname)) {
					// The parent project and tracker passed in are replaced by nested ones. Order
					// in the stream matters: "tracker" is resolved against whatever project is
					// current at that point, so a "project" that appears later does not affect the
					// tracker lookup.
					project = nextProjectReference();
				} else if ("tracker".equals(fieldname)) {
					tracker = nextTrackerReference(project);
					//take over tracker's project if tracker could be found
					if (tracker != null) {
						// After the tracker is found, its own project wins over any "project" read
						// earlier.
						project = tracker.getProject();
					}
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
			
			//retrieve the referenced DTO
			resolveReference(reference, project, tracker);
		} else {
			//not an object, so we ignore it entirely
			source.skipChildren();
		}
		
		//if the referenced DTO is a tracker item, the flags and version information are
		//wrapped into a TrackerItemReferenceWrapperDto that replaces the original TrackerItemDto
		if (reference != null && reference.getDto() instanceof TrackerItemDto) {
			TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto();
			wrapper.setOriginalTrackerItem((TrackerItemDto) reference.getDto());
			// Only tracker item references carry flags and a revision. For any other target these
			// values are read and discarded.
			if ((flags != null) && (flags.intValue() != Integer.MIN_VALUE)) {
				int flagsAsInt = flags.intValue();
				//suspect flags are not imported
				flagsAsInt = AssociationDto.Flag.Suspected.clear(flagsAsInt);
				flagsAsInt = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flagsAsInt);
				flagsAsInt = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flagsAsInt);
				wrapper.getReferenceDataDto().setFlags(flagsAsInt);
			}
			if ((referenceRevision != null) && (referenceRevision.intValue() != Integer.MIN_VALUE)) {
				//any given reference revision is imported as revision 1
				wrapper.getReferenceDataDto().setRevision(Integer.valueOf(1));
			}
			//now swap the original TrackerItemDto as reference for the wrapper as reference
			reference.setDto(wrapper);
		}
		return reference;
	}
	
	/**
	 * Wrapper for {@link #readReference(ProjectDto, TrackerDto)} that
	 * parses the next token of the input stream as a {@link ReferenceDto}.
	 * @param project the parent {@link ProjectDto}
	 * @param tracker the parent {@link TrackerDto}
	 * @return the parsed {@link ReferenceDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public ReferenceDto<?> nextReference(ProjectDto project, TrackerDto tracker) 
			throws IOException {
		ReferenceDto<?> reference = null;
		// Same contract as nextTrackerField: advance one token, and return null for anything but
		// an object.
		if (source.nextToken() == JsonToken.START_OBJECT) {
			reference = readReference(project, tracker);
		} else {
			source.skipChildren();
		}
		return reference;
	}
	
	/**
	 * Writes the entire structure for the {@link ReferenceFilterDto} to the JSON stream.
	 * The object is written in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "qualifier": "...",
	 *     "domain": { ... },
	 *     "filter": { ... },
	 *     "flags": ...
	 * }</PRE><BR>
	 * @param tracker the parent {@link TrackerDto}
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @param referenceFilter the {@link ReferenceFilterDto} to export
	 * @throws IOException if something went wrong while writing to the JSON stream
	 */
	public void writeReferenceFilter(TrackerDto tracker, 
			TrackerLayoutLabelDto field, ReferenceFilterDto referenceFilter) throws IOException {
		if ((referenceFilter != null) && (referenceFilter.getTypeId() != null)) {
			target.writeStartObject();
			target.writeNumberField("type", referenceFilter.getTypeId().intValue());
			if (StringUtils.isNotBlank(referenceFilter.getName())) {
				target.writeStringField("qualifier", referenceFilter.getName());
			}
			// The domain reference is written relative to the tracker's project, so its "project"
			// is omitted when the domain is in the same project.
			writeReference("domain", tracker.getProject(), referenceFilter.getReference());
			writeTrackerViewReference("filter", tracker, referenceFilter.getFilter());
			// Flags are always written here, even when 0, unlike options and associations.
			target.writeNumberField("flags", referenceFilter.getFlags());
			target.writeEndObject();
		}
	}
	
	/**
	 * Reads a {@link ReferenceFilterDto} from the current position of the JSON stream.
	 * The object must be in the following format:<BR>
	 * <PRE>{
	 *     "type": ...,
	 *     "qualifier": "...",
	 *     "domain": { ... },
	 *     "filter": { ... },
	 *     "flags": ...
	 * }</PRE><BR>
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @return the {@link ReferenceFilterDto} (must be checked for <code>null</code>)
	 */
	public ReferenceFilterDto readReferenceFilter(TrackerLayoutLabelDto field) 
			throws IOException {
		ReferenceFilterDto referenceFilter = null;

		// Unlike field and option, no leading key is required; any object yields a filter. The
		// caller drops filters without a type.
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			referenceFilter = new ReferenceFilterDto();
	
			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					referenceFilter.setTypeId(source.nextIntValue(0));
				} else if ("qualifier".equals(fieldname)) {
					referenceFilter.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("domain".equals(fieldname)) {
					// The domain reference is resolved with the parent field's tracker and project
					// as defaults. The field must therefore have its tracker set, which
					// readTrackerField does before reading references.
					referenceFilter.setReference(nextReference(field.getTracker().getProject(), field.getTracker()));
				} else if ("filter".equals(fieldname)) {
					referenceFilter.setFilter(nextTrackerViewReference(field.getTracker()));
				} else if ("flags".equals(fieldname)) {
					referenceFilter.setFlags(source.nextIntValue(0));
				} else {
					//unknown property, simply ignore it
					skipNext(fieldname);
				}
			}
		} else {
			//not an object, so we ignore it entirely
			source.skipChildren();
		}
		return referenceFilter;
	}
	
	/**
	 * Wrapper for {@link #readReferenceFilter(TrackerLayoutLabelDto)} 
	 * that parses the next token of the input stream as a {@link ReferenceFilterDto}.
	 * @param field the parent {@link TrackerLayoutLabelDto}
	 * @return the parsed {@link ReferenceFilterDto} (can be <code>null</code>)
	 * @throws IOException in case the stream was broken during parsing
	 */
	public ReferenceFilterDto nextReferenceFilter(TrackerLayoutLabelDto field) 
			throws IOException {
		ReferenceFilterDto referenceFilter = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			referenceFilter = readReferenceFilter(field);
		} else {
			source.skipChildren();
		}
		return referenceFilter;
	}
	
	/**
	 * Writes out the passed {@link AssociationDto} to the JSON stream uniquely formatted for
	 * this type of DTO with support for the import process to determine the type even in absence of a
	 * proper root element. The format should look like this: <PRE>{<BR>
     *     "association": ...,<BR>
     *     "type": { ... },
     *     "flags": ...,<BR>
     *     "description": "...",<BR>
     *     "descFormat": "...",<BR>
     *     "from": { ... },<BR>
     *     "to": { ... },<BR>
     *     "url": "..."<BR>
	 * }</PRE>
	 * @param project the parent {@link ProjectDto} of the association
	 * @param association the {@link AssociationDto} to export
	 */
	public void writeAssociation(ProjectDto project, AssociationDto<?, ?> association) 
			throws IOException {
		// Associations need an id and a type to be written; others are silently skipped.
		if ((association != null) && (association.getId() != null) && (association.getTypeId() != null)) {
			target.writeStartObject();
			// The "association" key comes first so an importer can recognise the object type
			// without a surrounding root element.
			target.writeNumberField("association", association.getId().intValue());
			writeNamedDtoField("type", association.getType());
			//suspect marks are not exported
			int flags = AssociationDto.Flag.Suspected.clear(association.getFlags());
			flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
			flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
			// Flags are written only if bits remain after the suspect marks are cleared. For
			// example, a value consisting only of the Suspected bit writes nothing.
			if (flags > 0) {
				target.writeNumberField("flags", flags);
			}
			if (StringUtils.isNotBlank(association.getDescription())) {
				target.writeStringField("description", association.getDescription());
				// A format is written only alongside a non-blank description.
				if (StringUtils.isNotBlank(association.getDescriptionFormat())) {
					target.writeStringField("descFormat", association.getDescriptionFormat());
				}
			}
			writeReference("from", project, association.getFrom());
			writeReference("to", project, association.getTo());
			if (StringUtils.isNotBlank(association.getUrl())) {
				target.writeStringField("url", association.getUrl());
			}
			
			target.writeEndObject();
			
			//the written association is dropped from the cache
			cache.remove(EntityCache.ARTIFACT_TYPE, association.getId());
		}
	}

}
