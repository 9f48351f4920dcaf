/*
 * Passes the widget's query id through under the key queryId, but only when the value is numeric.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.Common;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("queryValueProvider")
@Component
public class QueryValueProvider extends AbstractWidgetAttributeValueProvider<WidgetAttribute<?>> {

	public static final String QUERY_ID = "queryId";

	@Override
	public String getWidgetAttributeKey() {
		return QUERY_ID;
	}

	@Override
	protected String convertWidgetAttributeToString(final WidgetAttribute<?> widgetAttribute, final RenderingContext renderingContext) {
		// Null comes back for a missing attribute, a null value, or a value whose string form
		// Common.tryToCreateInteger rejects. Otherwise the value's own toString is returned
		// unchanged, so 42 gives 42.
		String result = null;
		if (widgetAttribute != null && widgetAttribute.getValue() != null && Common.tryToCreateInteger(String.valueOf(widgetAttribute.getValue())) != null) {
			result = widgetAttribute.getValue().toString();
		}
		return result;
	}
}
