/*
 * Supplies the key showIdealLine for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showIdealLineBooleanValueProvider")
@Component
public class ShowIdealLineBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_IDEAL_LINE = "showIdealLine";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_IDEAL_LINE;
    }
}
