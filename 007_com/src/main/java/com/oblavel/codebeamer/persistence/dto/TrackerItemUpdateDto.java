package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An update of a tracker item: the item before and after the update, the layout it was made in,
 * the workflow transition (if any), the field modifications and the options of the update.
 */
public class TrackerItemUpdateDto implements BaseDto {

	private TrackerLayoutDto layout;
	private TrackerItemDto before;
	private TrackerItemDto after;
	private WorkflowTransitionDto transition;
	private List<TrackerItemHistoryEntryDto> modifications;
	private Set<? extends Enum<?>> options;

	public TrackerItemUpdateDto(TrackerLayoutDto layout, TrackerItemDto before, TrackerItemDto after, WorkflowTransitionDto transition,
			List<TrackerItemHistoryEntryDto> modifications) {
		this.layout = layout;
		this.before = before;
		this.after = after;
		this.transition = transition;
		// Never null afterwards, so getChangedFieldIds and modified() can iterate without a check.
		// A given list is kept as is, not copied.
		this.modifications = modifications != null ? modifications : Collections.<TrackerItemHistoryEntryDto> emptyList();
	}

	public TrackerLayoutDto getLayout() {
		return layout;
	}

	public TrackerItemDto getBefore() {
		return before;
	}

	public TrackerItemDto getAfter() {
		return after;
	}

	/**
	 * @return the tracker of the updated item
	 */
	public TrackerDto getTracker() {
		// The state after the update is preferred; before is only used when after is null, and
		// null comes back when both are.
		TrackerItemDto item = after != null ? after : before;
		return item != null ? item.getTracker() : null;
	}

	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	public List<TrackerItemHistoryEntryDto> getModifications() {
		return modifications;
	}

	/**
	 * Null unless setOptions was called.
	 */
	public Set<? extends Enum<?>> getOptions() {
		return options;
	}

	public void setOptions(Set<? extends Enum<?>> options) {
		this.options = options;
	}

	/**
	 * @return the ids of the modified fields, in the order of the modifications
	 */
	public Set<Integer> getChangedFieldIds() {
		// Rebuilt on every call; the linked set drops repeated field ids but keeps the position of
		// the first one.
		Set<Integer> result = new LinkedHashSet<Integer>();
		for (TrackerItemHistoryEntryDto modification : modifications) {
			if (modification != null && modification.getField() != null && modification.getField().getId() != null) {
				result.add(modification.getField().getId());
			}
		}
		return result;
	}

	/**
	 * @return whether the field with the given id was modified
	 */
	public boolean modified(Integer fieldId) {
		// Builds the whole id set for each check, so calling it per field in a loop repeats that
		// work.
		return fieldId != null && getChangedFieldIds().contains(fieldId);
	}

	/**
	 * @return whether the given field was modified
	 */
	public boolean modified(TrackerLayoutLabelDto field) {
		return field != null && modified(field.getId());
	}
}
