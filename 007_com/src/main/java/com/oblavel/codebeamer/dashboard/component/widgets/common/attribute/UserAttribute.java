package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Users split by comma (,)
 *
 */
public class UserAttribute extends UserListAttribute {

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
	public UserAttribute(@JsonProperty("value") List<String> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
		// Rebuilds as UserAttribute so the result keeps this class. The ids are the trimmed
		// strings from StringListAttribute.convert and are not parsed to integers.
		return new UserAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "UserAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
