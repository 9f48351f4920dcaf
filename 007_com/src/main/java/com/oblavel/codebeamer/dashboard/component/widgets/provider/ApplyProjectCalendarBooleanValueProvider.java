/*
 * Supplies the string form of the Boolean attribute stored under applyProjectCalendar, "true" or
 * "false", through AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Boolean Value Provider for
 * {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.impl.ApplyProjectCalendarWidgetAttribute
 * Apply Project Calendar Widget Attribute}
 *
 */
@Qualifier("applyProjectCalendarBooleanValueProvider")
@Component
public class ApplyProjectCalendarBooleanValueProvider extends AbstractBooleanValueProvider {

    /**
     * Must equal the attribute's getKey for obtainValue to handle the attribute.
     */
    public static final String APPLY_PROJECT_CALENDAR_KEY = "applyProjectCalendar";

    @Override
    public String getWidgetAttributeKey() {
        return APPLY_PROJECT_CALENDAR_KEY;
    }
}
