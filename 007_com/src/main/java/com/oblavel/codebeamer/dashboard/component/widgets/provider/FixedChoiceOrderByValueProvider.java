/*
 * Spring bean, registered under the qualifier fixedChoiceOrderByValueProvider, that applies the
 * shared fixed-choice handling to OrderBy values stored under the widget attribute key
 * "direction".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.OrderBy;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceOrderByValueProvider")
public class FixedChoiceOrderByValueProvider extends AbstractFixedChoiceAttributeValueProvider<OrderBy> {

	/**
	 * The key is a public constant, so callers can name it without an instance of this provider.
	 */
	public static final String ORDER_BY_DIRECTION = "direction";

	@Override
	public String getWidgetAttributeKey() {
		return ORDER_BY_DIRECTION;
	}
}
