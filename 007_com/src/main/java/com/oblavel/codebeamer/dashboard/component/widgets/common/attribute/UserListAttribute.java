package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Users split by comma (,)
 *
 */
public class UserListAttribute extends  StringListAttribute {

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
	public UserListAttribute(@JsonProperty("value") List<String> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
		// Entries stay as trimmed strings. Subclasses such as UserAttribute override this to keep
		// their own class.
		return new UserListAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "UserListAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
