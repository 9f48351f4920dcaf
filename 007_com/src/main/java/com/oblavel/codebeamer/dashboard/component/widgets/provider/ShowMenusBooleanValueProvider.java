/*
 * Supplies the key showMenus for a boolean widget setting, leaving all reading and converting of
 * the value to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showMenusBooleanValueProvider")
@Component
public class ShowMenusBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_MENUS = "showMenus";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_MENUS;
    }
}
