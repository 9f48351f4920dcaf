package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The list attribute of the <code>teams</code>.
 * A special option labeled as <code>All</code> in the UI is available and should be transformed to
 * an empty list when finally saved to avoid storing this textual value.
 *
 */
public class TeamListAttributeWithAll extends TeamListAttribute {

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
	public TeamListAttributeWithAll(@JsonProperty("value") List<Integer> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
		// Rebuilds as this subclass so its class, written as typeName, is kept after conversion.
		// The ids and both flags pass through unchanged.
		return new TeamListAttributeWithAll(ids, required, validationRequired);
	}
}
