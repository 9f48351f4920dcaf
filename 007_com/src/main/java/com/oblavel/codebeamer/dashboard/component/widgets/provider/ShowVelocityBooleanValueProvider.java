/*
 * Supplies the key showVelocity for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showVelocityBooleanValueProvider")
@Component
public class ShowVelocityBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_VELOCITY = "showVelocity";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_VELOCITY;
    }
}
