/*
 * Supplies the key showFieldChanges for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showFieldChangesBooleanValueProvider")
@Component
public class ShowFieldChangesBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_FIELD_CHANGES = "showFieldChanges";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_FIELD_CHANGES;
    }
}
