package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Selects the items of another tracker (id) in a status that are related to an item through a
 * reference field: outgoing (the item refers to them) or incoming (they refer to the item).
 */
public class ForeignTrackerItemFilterDto extends IdentifiableDto {

	private Integer statusId;
	private TrackerLayoutLabelDto field;
	private boolean outgoing;

	public ForeignTrackerItemFilterDto(IdentifiableDto tracker, Integer statusId, TrackerLayoutLabelDto field, boolean outgoing) {
		// The filter's own id is the id of the other tracker.
		super(tracker);
		this.statusId = statusId;
		this.field = field;
		this.outgoing = outgoing;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	/**
	 * @return the id of the reference field, or null
	 */
	public Integer getFieldId() {
		// Null when there is no field or the field has no id.
		return field != null ? field.getId() : null;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	@Override
	public String toString() {
		// Tracker 5, status 2, field 1000 give "5/2 -1000->" outgoing and "5/2 <-1000-" incoming.
		return getId() + "/" + statusId + (outgoing ? " -" : " <-") + getFieldId() + (outgoing ? "->" : "-");
	}
}
