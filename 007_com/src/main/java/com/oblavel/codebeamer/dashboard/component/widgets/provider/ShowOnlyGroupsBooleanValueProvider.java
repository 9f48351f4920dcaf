/*
 * Supplies the key showOnlyGroups for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showOnlyGroupsBooleanValueProvider")
@Component
public class ShowOnlyGroupsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_ONLY_GROUPS = "showOnlyGroups";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_ONLY_GROUPS;
    }
}
