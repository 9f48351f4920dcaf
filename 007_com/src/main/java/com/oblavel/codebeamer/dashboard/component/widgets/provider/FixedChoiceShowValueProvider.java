/*
 * Spring bean, registered under the qualifier fixedChoiceShowValueProvider, that applies the
 * shared fixed-choice handling to Show values stored under the widget attribute key
 * "fixedChoiceShow".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Show;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceShowValueProvider")
public class FixedChoiceShowValueProvider extends AbstractFixedChoiceAttributeValueProvider<Show> {

	/**
	 * The key is a public constant, so callers can name it without an instance.
	 */
	public static final String FIXED_CHOICE_SHOW_KEY = "fixedChoiceShow";

	@Override
	public String getWidgetAttributeKey() {
		return FIXED_CHOICE_SHOW_KEY;
	}
}
