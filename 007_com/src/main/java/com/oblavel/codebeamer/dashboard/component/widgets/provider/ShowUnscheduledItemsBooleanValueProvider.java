/*
 * Supplies the key showUnscheduledItems for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showUnscheduledItemsBooleanValueProvider")
@Component
public class ShowUnscheduledItemsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_UNSCHEDULED_ITEMS = "showUnscheduledItems";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_UNSCHEDULED_ITEMS;
    }
}
