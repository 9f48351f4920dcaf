/*
 * Supplies the key showBurnDown for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showBurnDownBooleanValueProvider")
@Component
public class ShowBurnDownBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_BURN_DOWN = "showBurnDown";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_BURN_DOWN;
    }
}
