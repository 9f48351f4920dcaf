/*
 * Integer-list attribute for grouped trackers; the list handling comes from IntegerListAttribute,
 * and this class adds only its factory hook and toString.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * {@link WidgetAttribute} implementation of List&lt;Integer&gt; of <i>GroupedTracker</i>
 * attributes for dashboard widgets
 */
public class GroupedTrackerAttribute extends IntegerListAttribute {
	public GroupedTrackerAttribute(@JsonProperty("value") List<Integer> value,
			@JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
		// Builds a GroupedTrackerAttribute from the given ids and keeps this instance's required
		// and validationRequired flags.
		return new GroupedTrackerAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "TrackerAttribute [value=" + value + ", required=" + required + ", validationRequired="
				+ validationRequired + "]";
	}
}
