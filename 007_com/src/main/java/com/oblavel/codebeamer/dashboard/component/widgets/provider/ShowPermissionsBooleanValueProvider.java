/*
 * Supplies the key showPermissions for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showPermissionsBooleanValueProvider")
@Component
public class ShowPermissionsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_PERMISSIONS = "showPermissions";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_PERMISSIONS;
    }
}
