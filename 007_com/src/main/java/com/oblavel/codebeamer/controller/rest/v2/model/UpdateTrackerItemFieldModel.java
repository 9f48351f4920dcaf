/*
 * Collects field values for a tracker item update, keeping ordinary field values and table field
 * values in two separate lists. Callers build it with the chained addValue overloads. Jackson
 * reads both lists back through the getters and leaves out whichever one is null or empty.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemTableFieldValueModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(Include.NON_EMPTY)
@Schema(name = "UpdateTrackerItemField")
public class UpdateTrackerItemFieldModel {

	@Schema(description = "Fields of a tracker item")
	private List<AbstractFieldValueModel> fieldValues;
	@Schema(description = "Fields of a tracker item")
	private List<TrackerItemTableFieldValueModel> tableValues;

	public UpdateTrackerItemFieldModel() {
	}

	/**
	 * Creates the list on first use, so it stays null until a value arrives, and returns this for
	 * chaining. For example, new UpdateTrackerItemFieldModel().addValue(a).addValue(t), with t
	 * declared as TrackerItemTableFieldValueModel, puts a in fieldValues and t in tableValues.
	 */
	public UpdateTrackerItemFieldModel addValue(AbstractFieldValueModel value) {
		if (this.fieldValues == null) {
			this.fieldValues = new ArrayList<>();
		}
		this.fieldValues.add(value);
		return this;
	}

	public UpdateTrackerItemFieldModel addValue(TrackerItemTableFieldValueModel value) {
		if (this.tableValues == null) {
			this.tableValues = new ArrayList<>();
		}
		this.tableValues.add(value);
		return this;
	}

	public List<AbstractFieldValueModel> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Package-private, unlike setTableValues, so code outside this package cannot swap the whole
	 * fieldValues list and adds to it through addValue instead.
	 */
	void setFieldValues(List<AbstractFieldValueModel> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public List<TrackerItemTableFieldValueModel> getTableValues() {
		return tableValues;
	}

	public void setTableValues(List<TrackerItemTableFieldValueModel> tableValues) {
		this.tableValues = tableValues;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
