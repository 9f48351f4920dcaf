/*
 * Spring bean, registered under the qualifier fixedChoiceSortingValueProvider, that applies the
 * shared fixed-choice handling to Sorting values stored under the widget attribute key "sorting".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Sorting;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceSortingValueProvider")
public class FixedChoiceSortingValueProvider extends AbstractFixedChoiceAttributeValueProvider<Sorting> {

	/**
	 * The key is a public constant, so callers can name it without an instance.
	 */
	public static final String SORTING = "sorting";

	@Override
	public String getWidgetAttributeKey() {
		return SORTING;
	}
}
