/*
 * Spring bean, registered under the qualifier heightIntegerValueProvider, that applies the shared
 * integer value handling to the widget attribute key "height".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("heightIntegerValueProvider")
@Component
public class HeightIntegerValueProvider extends AbstractIntegerValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String HEIGHT = "height";

	@Override
	public String getWidgetAttributeKey() {
		return HEIGHT;
	}
}
