/*
 * Turns a tracker item into flat lists of field values and entity references for its choice and
 * custom fields. Each add call first writes evaluated formula results back onto the item. It then
 * walks the built-in choice collections, the indexed custom choice lists and the custom text
 * fields. Choices that are ReferableDto become EntityReferenceDto entries, while other
 * identifiable choices and non-blank custom text become IdentifiableFieldValueDto entries. Both
 * lists are created lazily and kept across add calls, so one collector can gather several items,
 * and each getter returns null until something has gone into its list.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemFieldValueCollector {

	public static final Logger logger = Logger.getLogger(TrackerItemFieldValueCollector.class);

	/**
	 * Supplies the basic layout for a tracker id, which decides which formula fields are computed.
	 */
	private TrackerItemFieldHandler handler;
	/**
	 * Stays null until the first value is collected; choice values are only added if no equal
	 * entry is present, but custom text values are appended without that check.
	 */
	private List<IdentifiableFieldValueDto> fieldValues;
	/**
	 * Stays null until the first reference is collected; an entry is only added if no equal
	 * reference is already present.
	 */
	private List<EntityReferenceDto<TrackerItemDto, ?>> references;


	public TrackerItemFieldValueCollector() {
		// Uses the handler from the no-argument getInstance.
		this(TrackerItemFieldHandler.getInstance());
	}

	public TrackerItemFieldValueCollector(UserDto user) {
		// Uses the handler that getInstance builds for the given user.
		this(TrackerItemFieldHandler.getInstance(user));
	}

	public TrackerItemFieldValueCollector(TrackerItemFieldHandler handler) {
		this.handler = handler;
	}


	/**
	 * Collects the choice field values and pre-computes the computed fields.
	 */
	public TrackerItemFieldValueCollector add(TrackerItemDto item) {
		// Items without an id or without a tracker id are skipped silently, and the collector is
		// still returned so calls can be chained.
		if (item == null || item.getId() == null || item.getTracker() == null || item.getTracker().getId() == null) {
			return this;
		}

		final ReferenceDto<TrackerItemDto> itemRef = new ReferenceDto<TrackerItemDto>(item);
		final TrackerLayoutDto layout = handler.getBasicLayout(item.getTracker().getId());

		// Runs before any collection, so values the formulas write onto the item are already
		// present when the getters below are read.
		prepareComputedFields(item, layout);

		// Each built-in collection is mapped to its fixed label id, so all entries from one getter
		// share that field id.
		collectItemChoices(itemRef, item.getAssignedTo(), TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		collectItemChoices(itemRef, item.getSupervisors(), TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		collectItemChoices(itemRef, item.getMilestones(), TrackerItemFieldHandler.MILESTONES_LABEL_ID);
		collectItemChoices(itemRef, item.getPlatforms(), TrackerItemFieldHandler.PLATFORM_LABEL_ID);
		collectItemChoices(itemRef, item.getSubjects(), TrackerItemFieldHandler.SUBJECT_LABEL_ID);
		collectItemChoices(itemRef, item.getCategories(), TrackerItemFieldHandler.CATEGORY_LABEL_ID);
		collectItemChoices(itemRef, item.getResolutions(), TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
		collectItemChoices(itemRef, item.getSeverities(), TrackerItemFieldHandler.SEVERITY_LABEL_ID);
		collectItemChoices(itemRef, item.getVersions(), TrackerItemFieldHandler.VERSION_LABEL_ID);
		collectItemChoices(itemRef, item.getAttachments(), TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);

		collectCustomChoices(itemRef, item.getChoiceList());
		// Receives the item itself rather than the reference, because IdentifiableFieldValueDto is
		// built from the item here.
		collectCustomFields(item, item.getCustomField());

		return this;
	}

	public List<IdentifiableFieldValueDto> getFieldValues() {
		return fieldValues;
	}

	public List<EntityReferenceDto<TrackerItemDto, ?>> getReferences() {
		return references;
	}


	/**
	 * Evaluates every layout field that has a compiled formula and stores the result on the item;
	 * any Throwable is swallowed, so a failing formula leaves that field as it was and does not
	 * stop the other fields or the add call.
	 */
	private void prepareComputedFields(TrackerItemDto item, TrackerLayoutDto layout) {
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (field.getCompiledFormula() != null) {
				try {
					field.setValue(item, field.getValue(item));
				} catch (Throwable ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Entries with a null index or blank text are skipped, and the index is turned into a field id
	 * by getCustomFieldId, with only positive ids kept.
	 */
	private void collectCustomFields(TrackerItemDto item, Map<Integer, String> customField) {
		if (customField != null && customField.size() > 0) {
			for (Map.Entry<Integer, String> entry : customField.entrySet()) {
				final Integer fldIdx = entry.getKey();
				final String fldVal = entry.getValue();
				if (fldIdx != null && StringUtils.isNotBlank(fldVal)) {
					int fldId = TrackerLayoutLabelDto.getCustomFieldId(fldIdx.intValue());
					if (fldId > 0) {
						final IdentifiableFieldValueDto fieldValue = new IdentifiableFieldValueDto(item, fldId, fldVal, null);

						if (fieldValues == null) {
							fieldValues = new ArrayList<IdentifiableFieldValueDto>();
						}
						fieldValues.add(fieldValue);
					}
				}
			}
		}
	}

	/**
	 * getChoiceFieldId returning -1 means the index has no choice field, so that list is skipped;
	 * the others are handled exactly like the built-in choice collections.
	 */
	private void collectCustomChoices(ReferenceDto<TrackerItemDto> item, Map<Integer, List<? extends NamedDto>> choiceLists) {
		if (choiceLists != null && choiceLists.size() > 0) {
			for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
				final Integer index = entry.getKey();
				final List<? extends IdentifiableDto> choices = entry.getValue();
				if (index != null && choices != null && choices.size() > 0) {
					int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index.intValue());
					if (fieldId != -1) {
						collectItemChoices(item, choices, fieldId);
					}
				}
			}
		}
	}

	/**
	 * A ReferableDto choice is wrapped as a version reference with a null version and stored as a
	 * reference. Any other identifiable choice is stored as a field value holding the choice id.
	 * Null choices and choices without an id are ignored.
	 */
	private void collectItemChoices(ReferenceDto<TrackerItemDto> item, Collection<? extends IdentifiableDto> choices, Integer fieldId) {
		if (choices != null && choices.size() > 0) {
			for (IdentifiableDto choice : choices) {
				if (choice != null && choice.getId() != null) {
					if (choice instanceof ReferableDto) {
						final VersionReferenceDto<? extends ReferableDto> target =
								new VersionReferenceDto<ReferableDto>((ReferableDto)choice, null);
						// A target whose type id is null is logged and dropped rather than stored.
						if (target.getTypeId() != null) {
							final EntityReferenceDto<TrackerItemDto, ReferableDto> reference =
									new EntityReferenceDto<TrackerItemDto, ReferableDto>(item, fieldId.intValue(), target);
							if (references == null) {
								references = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
							}
							if (!references.contains(reference)) {
								references.add(reference);
							}
						} else {
							logger.warn("Skipping invalid " + item.getInterwikiLink() + ", field = " + fieldId + " value: " + choice);
						}
					} else {
						final IdentifiableFieldValueDto choiceValue = new IdentifiableFieldValueDto(item, fieldId, choice.getId(), null);

						if (fieldValues == null) {
							fieldValues = new ArrayList<IdentifiableFieldValueDto>();
						}
						if (!fieldValues.contains(choiceValue)) {
							fieldValues.add(choiceValue);
						}
					}
				}
			}
		}
	}

}
