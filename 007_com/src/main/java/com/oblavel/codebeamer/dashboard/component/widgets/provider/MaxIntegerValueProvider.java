/*
 * Spring bean, registered under the qualifier maxIntegerValueProvider, that applies the shared
 * integer value handling to the widget attribute key "max".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("maxIntegerValueProvider")
@Component
public class MaxIntegerValueProvider extends AbstractIntegerValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String MAX = "max";

	@Override
	public String getWidgetAttributeKey() {
		return MAX;
	}
}
