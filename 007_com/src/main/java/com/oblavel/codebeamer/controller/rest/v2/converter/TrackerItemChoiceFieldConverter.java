/*
 * Builds REST v2 references for a tracker item's choice-field values from a map of choice field
 * index to the selected named DTOs. Each index is resolved to a layout label, and entries the
 * AccessChecker denies are dropped. The remaining entries become member-choice or plain choice
 * references depending on the label, and entries that convert to null are left out. Results follow
 * the map's iteration order.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AssigneeReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.ChoiceCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.MemberCustomFieldReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemChoiceFieldConverter {

	private AssigneeConverter assigneeConverter;

	private TrackerItemFieldConverter trackerItemFieldConverter;

	@Autowired
	public TrackerItemChoiceFieldConverter(AssigneeConverter assigneeConverter,
										   TrackerItemFieldConverter trackerItemFieldConverter) {
		this.assigneeConverter = assigneeConverter;
		this.trackerItemFieldConverter = trackerItemFieldConverter;
	}

	public List<AbstractCustomFieldReferenceModel> convertToReference(AccessChecker checker, TrackerLayoutDto layout, TrackerItemDto itemDto, Map<Integer, List<? extends NamedDto>> choiceFields) {
		if (MapUtils.isEmpty(choiceFields)) {
			return Collections.emptyList();
		}

		// The label is looked up twice per entry, once for the access check and once for
		// conversion, and both calls pass the same layout and key.
		return choiceFields.entrySet().stream()
				.filter(f -> checker.hasReadAccess(getLabelDto(layout, f.getKey())))
				.map(f -> convertToReference(itemDto, getLabelDto(layout, f.getKey()), f.getValue()))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private AbstractCustomFieldReferenceModel convertToReference(TrackerItemDto itemDto, TrackerLayoutLabelDto field, List<? extends NamedDto> value) {
		// Returns null when the label was not found in the layout or no item was given, and the
		// public method filters these out. Member-choice fields take the assignee path, while
		// every other choice field is converted with the item's tracker and the field id.
		if (field != null && itemDto != null) {
			TrackerDto tracker = itemDto.getTracker();
			if (field.isMemberChoice()) {
				List<AssigneeReferenceFieldModel> values = assigneeConverter.convert(value);
				return new MemberCustomFieldReferenceModel(tracker.getId(), field.getId(), field.getLabel(), values);
			} else {
				List<? extends AbstractReferenceModel> values = trackerItemFieldConverter.convertToReference(tracker, field.getId(), value);
				return new ChoiceCustomFieldReferenceModel(tracker.getId(), field.getId(), field.getLabel(), values);
			}
		}

		return null;
	}

	private TrackerLayoutLabelDto getLabelDto(TrackerLayoutDto layout, Integer index) {
		// The map key is a choice field index rather than a field id, so getChoiceFieldId
		// translates it before the layout lookup.
		return layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(index));
	}
}
