/*
 * Spring bean, registered under the qualifier fixedChoiceReleaseStatusValueProvider, that applies
 * the shared fixed-choice handling to ReleaseStatus values stored under the widget attribute key
 * "releaseStatus".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ReleaseStatus;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceReleaseStatusValueProvider")
public class FixedChoiceReleaseStatusValueProvider extends AbstractFixedChoiceAttributeValueProvider<ReleaseStatus> {

	/**
	 * The key is a public constant, so callers can name it without an instance.
	 */
	public static final String RELEASE_STATUS = "releaseStatus";

	@Override
	public String getWidgetAttributeKey() {
		return RELEASE_STATUS;
	}
}
