package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>abstract</code> list attribute.
 */
public abstract class StringListAttribute extends WidgetAttribute<List<String>> {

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
	public StringListAttribute(@JsonProperty("value") List<String> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<List<String>> convert(final String newValue) {
		final List<String> results = new ArrayList<>();
		// Null input yields an empty list rather than a null value, which the base constructor
		// would reject.
		if (newValue != null) {
			// split drops trailing empty parts but keeps inner ones, so " a, ,b," gives "a", "",
			// "b" after trimming, and "" gives one empty entry.
			final String[] projectIds = newValue.split(",");
			if (projectIds != null) {
				for (int i = 0; i < projectIds.length; i++) {
					// Entries are trimmed but neither dropped when empty nor deduplicated.
					results.add(projectIds[i].trim());
				}
			}
		}

		return createWidgetAttribute(results);
	}

	/**
	 * Abstract method to create correct <code>WidgetAttribute</code> for <code>ids</code>.
	 *
	 * @param ids list of <i>ids</i>
	 * @return an instance that implements <code>WidgetAttribute</code> and contains <code>ids</code>
	 */
	protected abstract WidgetAttribute<List<String>> createWidgetAttribute(final List<String> ids);
}
