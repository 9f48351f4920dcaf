/*
 * Supplies the key showHiddenTrackers for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showHiddenTrackersBooleanValueProvider")
@Component
public class ShowHiddenTrackersBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_HIDDEN_TRACKERS = "showHiddenTrackers";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_HIDDEN_TRACKERS;
    }
}
