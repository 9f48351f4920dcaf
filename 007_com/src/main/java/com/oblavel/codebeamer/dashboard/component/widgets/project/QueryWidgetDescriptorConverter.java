/*
 * Adjusts the default query widget descriptor to the submitted attribute strings, which are keyed
 * by attribute label. Only the showOnlyGroups value matters: when it converts to Boolean.TRUE, the
 * queryColumn entry is replaced by a new attribute with the same default value and validation
 * setting but its second constructor flag set to false; otherwise the given descriptor comes back
 * as it is.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetDescriptorConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ShowOnlyGroupsBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.project.QueryWidget.Attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("queryWidgetDescriptorConverter")
public class QueryWidgetDescriptorConverter implements WidgetDescriptorConverter {

	@Override
	public Map<String, WidgetAttribute> convert(final Map<String, WidgetAttribute> descriptor,
			final Map<String, String> attributes) {

		// Starts as the same map object, so in the ordinary case the caller gets back its own
		// descriptor, not a copy.
		Map<String, WidgetAttribute> result = descriptor;
		WidgetAttribute showOnlyGroupsDefaultAttribute = Attribute.QUERY_SHOW_ONLY_GROUPS.getDefaultValue();

		// A missing showOnlyGroups entry, or one whose converted value is anything other than
		// Boolean.TRUE, leaves the result untouched.
		if (attributes.containsKey(Attribute.QUERY_SHOW_ONLY_GROUPS.getLabel())) {
			final ShowOnlyGroupsBooleanAttribute showOnlyGroupsBooleanAttribute = (ShowOnlyGroupsBooleanAttribute) showOnlyGroupsDefaultAttribute
					.convert(attributes.get(Attribute.QUERY_SHOW_ONLY_GROUPS.getLabel()));

			if (Boolean.TRUE.equals(showOnlyGroupsBooleanAttribute.getValue())) {
				// Copies before replacing so the caller's descriptor is not altered; putting an
				// existing key into a LinkedHashMap keeps its place, so queryColumn stays where it
				// was in the order.
				result = new LinkedHashMap<>();
				result.putAll(descriptor);

				final QueryColumnListAttribute queryColumnListDefaultAttribute = (QueryColumnListAttribute) Attribute.QUERY_COLUMN
						.getDefaultValue();

				result.put(Attribute.QUERY_COLUMN.getLabel(),
						new QueryColumnListAttribute(queryColumnListDefaultAttribute.getValue(), false,
								queryColumnListDefaultAttribute.isValidationRequired()));
			}
		}

		return result;
	}

}
