/*
 * Spring bean, registered under the qualifier fixedChoicePeriodValueProvider, that applies the
 * shared fixed-choice handling to Period values stored under the widget attribute key "period".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Period;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoicePeriodValueProvider")
public class FixedChoicePeriodValueProvider extends AbstractFixedChoiceAttributeValueProvider<Period> {

	/**
	 * The key is a public constant, so callers can name it without an instance.
	 */
	public static final String PERIOD_KEY = "period";

	@Override
	public String getWidgetAttributeKey() {
		return PERIOD_KEY;
	}
}
