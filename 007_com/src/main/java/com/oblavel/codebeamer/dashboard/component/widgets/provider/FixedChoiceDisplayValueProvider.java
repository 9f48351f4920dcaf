/*
 * Returns the name of the Display choice stored under the display key, through
 * AbstractFixedChoiceAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Display fixed choice
 */
@Component
@Qualifier("fixedChoiceDisplayValueProvider")
public class FixedChoiceDisplayValueProvider extends AbstractFixedChoiceAttributeValueProvider<Display> {

    /**
     * Compared with the attribute's getKey; any other key makes obtainValue return null.
     */
    public static final String DISPLAY_KEY = "display";

    @Override
    public String getWidgetAttributeKey() {
        return DISPLAY_KEY;
    }
}
