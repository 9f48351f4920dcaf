package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One row of a table field: the values of its columns.
 */
@Schema(name = "TrackerItemTableRowFieldValue")
public class TrackerItemTableRowFieldValueModel {

	/**
	 * Null until addValue or setFieldValues is called, so a row with no values returns null here,
	 * not an empty list.
	 */
	@Schema(description = "Values of the columns of a table row", required = true)
	private List<AbstractFieldValueModel> fieldValues;

	public TrackerItemTableRowFieldValueModel() {
	}

	/**
	 * Creates the list on first use and returns this, so calls can be chained.
	 */
	public TrackerItemTableRowFieldValueModel addValue(AbstractFieldValueModel value) {
		if (this.fieldValues == null) {
			this.fieldValues = new ArrayList<>();
		}
		// Values keep the order they were added in. Nothing is checked, so null or repeated values
		// are added as given.
		this.fieldValues.add(value);
		return this;
	}

	public List<AbstractFieldValueModel> getFieldValues() {
		return fieldValues;
	}

	/**
	 * The caller's list is kept, not copied, so a later addValue appends to that same list.
	 */
	public void setFieldValues(List<AbstractFieldValueModel> fieldValues) {
		this.fieldValues = fieldValues;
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
