/*
 * Spring bean, registered under the qualifier fixedChoiceTrackerItemStatusValueProvider, that
 * applies the shared fixed-choice handling to TrackerItemStatus values stored under the widget
 * attribute key "trackerItemStatus".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerItemStatus;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("fixedChoiceTrackerItemStatusValueProvider")
public class FixedChoiceTrackerItemStatusValueProvider extends AbstractFixedChoiceAttributeValueProvider<TrackerItemStatus> {

	/**
	 * The key is a public constant, so callers can name it without an instance.
	 */
	public static final String TRACKER_ITEM_STATUS = "trackerItemStatus";

	@Override
	public String getWidgetAttributeKey() {
		return TRACKER_ITEM_STATUS;
	}
}
