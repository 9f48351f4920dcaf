package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * An event in the history of a tracker item: who changed the item and when.
 */
public class TrackerItemHistoryEventDto implements BaseDto {

	private TrackerItemDto trackerItem;
	private UserDto submitter;
	/**
	 * A Date is mutable, and it is stored and returned as given, so callers share the same
	 * instance.
	 */
	private Date submittedAt;

	public TrackerItemHistoryEventDto() {
	}

	public TrackerItemDto getTrackerItem() {
		return trackerItem;
	}

	public void setTrackerItem(TrackerItemDto trackerItem) {
		this.trackerItem = trackerItem;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}
}
