/*
 * Holds one group of a grouped query result: the row's column values and the tracker items
 * collected into that group through addItem.
 */
package com.oblavel.codebeamer.search.query.antlr.model;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CbQLGroupByResultDto implements BaseDto{

	private CaseInsensitiveHashMap<? extends Serializable> rowData;

	/**
	 * Stays null until the first addItem or setTrackerItems call, so getTrackerItems returns null
	 * for a group that has no items.
	 */
	private List<TrackerItemDto> trackerItems ;
	
	public CbQLGroupByResultDto(CaseInsensitiveHashMap<? extends Serializable> rowData) {
		this.rowData = rowData;
	}
	
	public CaseInsensitiveHashMap<? extends Serializable> getRowData() {
		return rowData;
	}
	public void setRowData(CaseInsensitiveHashMap<? extends Serializable> rowData) {
		this.rowData = rowData;
	}

	public void addItem(TrackerItemDto trackerItemDto) {
		// Creates the list on first use. If setTrackerItems supplied a list, later items are added
		// to that same list.
		if (trackerItems == null) {
			trackerItems = new ArrayList<>();
		}
		
		trackerItems.add(trackerItemDto);
		
	}

	public List<TrackerItemDto> getTrackerItems() {
		return trackerItems;
	}

	public void setTrackerItems(List<TrackerItemDto> trackerItems) {
		this.trackerItems = trackerItems;
	}

}
