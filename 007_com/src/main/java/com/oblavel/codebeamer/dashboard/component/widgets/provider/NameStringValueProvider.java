/*
 * String provider for the "name" attribute. It turns a non-empty value into a
 * match-anything-around pattern before the value is used.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("nameStringValueProvider")
@Component
public class NameStringValueProvider extends AbstractStringValueProvider {

	public static final String NAME = "name";

	@Override
	public String getWidgetAttributeKey() {
		return NAME;
	}

	@Override
	protected String convertWidgetAttributeToString(WidgetAttribute<String> widgetAttribute, RenderingContext renderingContext) {
		// When the value is null or empty, it is returned unchanged.
		String value =  widgetAttribute.getValue();
		if (StringUtils.isNotEmpty(value)) {
			// The value is wrapped as it is, with nothing escaped; for example, "bug" becomes
			// ".*bug.*".
			value = String.format(".*%s.*", widgetAttribute.getValue());
		}

		return value;
	}
}
