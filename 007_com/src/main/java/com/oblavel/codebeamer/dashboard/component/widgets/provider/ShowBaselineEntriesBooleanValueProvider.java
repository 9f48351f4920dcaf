/*
 * Supplies the key showBaselineEntries for a boolean widget setting, with the value's reading and
 * conversion inherited unchanged from AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showBaselineEntriesBooleanValueProvider")
@Component
public class ShowBaselineEntriesBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_BASELINE_ENTRIES = "showBaselineEntries";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_BASELINE_ENTRIES;
    }
}
