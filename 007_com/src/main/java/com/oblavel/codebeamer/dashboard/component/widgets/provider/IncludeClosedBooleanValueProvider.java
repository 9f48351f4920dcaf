/*
 * Spring bean, registered under the qualifier includeClosedBooleanValueProvider, that applies the
 * shared boolean value handling to the widget attribute key "includeClosed".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("includeClosedBooleanValueProvider")
@Component
public class IncludeClosedBooleanValueProvider extends AbstractBooleanValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String INCLUDE_CLOSED = "includeClosed";

	@Override
	public String getWidgetAttributeKey() {
		return INCLUDE_CLOSED;
	}
}
