/*
 * Spring bean, registered under the qualifier fixedChoiceTestRunValueProvider, that applies the
 * shared fixed-choice handling to TestRun values stored under the widget attribute key
 * "trackerTypes".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TestRun;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceTestRunValueProvider")
public class FixedChoiceTestRunValueProvider extends AbstractFixedChoiceAttributeValueProvider<TestRun> {

	/**
	 * The constant's name and its string differ, and lookups go by the string "trackerTypes".
	 */
	public static final String TEST_RUN = "trackerTypes";

	@Override
	public String getWidgetAttributeKey() {
		return TEST_RUN;
	}
}
