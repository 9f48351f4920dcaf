package com.oblavel.codebeamer.persistence.dto;

import java.util.List;

/**
 * A tracker item with the events of its history, the latest first.
 */
public class TrackerItemHistoryEventListDto extends TrackerItemDto {

	/**
	 * Stored as given, so the latest-first order is up to whoever sets the list.
	 */
	private List<TrackerItemHistoryEventDto> eventList;

	public TrackerItemHistoryEventListDto() {
	}

	public List<TrackerItemHistoryEventDto> getEventList() {
		return eventList;
	}

	public void setEventList(List<TrackerItemHistoryEventDto> eventList) {
		this.eventList = eventList;
	}
}
