package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Tracker items of Type = <code>Tracker</code> split by comma (,)
 *
 */
public class TrackerAttribute extends  TrackerListAttribute {

	/**
	 * Constructor for framework
	 *
	 * @param value
	 * value of this attribute
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */
	public TrackerAttribute(@JsonProperty("value") List<Integer> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
		// Rebuilds as TrackerAttribute so a converted value keeps this class and its JSON
		// typeName. The tracker entity type is inherited from TrackerListAttribute.
		return new TrackerAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "TrackerAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
