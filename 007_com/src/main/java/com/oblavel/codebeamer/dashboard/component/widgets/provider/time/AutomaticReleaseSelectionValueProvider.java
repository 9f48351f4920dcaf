/*
 * Spring bean, qualified as automaticReleaseSelectionValueProvider, that supplies the boolean
 * widget attribute automaticReleaseSelection, with its value handling inherited from the boolean
 * provider base.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.time;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("automaticReleaseSelectionValueProvider")
@Component
public class AutomaticReleaseSelectionValueProvider extends AbstractBooleanValueProvider {

	public static final String AUTOMATIC_RELEASE_SECTION_KEY = "automaticReleaseSelection";

	@Override
	public String getWidgetAttributeKey() {
		return AUTOMATIC_RELEASE_SECTION_KEY;
	}
}
