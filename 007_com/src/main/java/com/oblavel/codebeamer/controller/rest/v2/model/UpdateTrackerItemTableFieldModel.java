package com.oblavel.codebeamer.controller.rest.v2.model;

import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemTableRowFieldValueModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * New rows of a table field of a tracker item.
 */
@Schema(name = "UpdateTrackerItemTableField")
public class UpdateTrackerItemTableFieldModel {

	/**
	 * A request without rows leaves this null, which is not the same as an empty list, so readers
	 * must handle both.
	 */
	@Schema(description = "Rows of the table field")
	private List<TrackerItemTableRowFieldValueModel> rows;

	public List<TrackerItemTableRowFieldValueModel> getRows() {
		return rows;
	}

	public void setRows(List<TrackerItemTableRowFieldValueModel> rows) {
		this.rows = rows;
	}
}
