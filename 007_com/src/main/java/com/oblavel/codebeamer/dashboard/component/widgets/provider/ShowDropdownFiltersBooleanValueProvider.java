/*
 * Supplies the key showDropdownFilters for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showDropdownFiltersBooleanValueProvider")
@Component
public class ShowDropdownFiltersBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_DROPDOWN_FILTERS = "showDropdownFilters";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_DROPDOWN_FILTERS;
    }
}
