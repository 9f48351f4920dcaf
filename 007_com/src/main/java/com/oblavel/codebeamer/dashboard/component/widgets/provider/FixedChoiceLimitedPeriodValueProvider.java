/*
 * Returns the name of the Period choice stored under the period key, through
 * AbstractFixedChoiceAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Period;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Period fixed choice
 */
@Component
@Qualifier("fixedChoiceLimitedPeriodValueProvider")
public class FixedChoiceLimitedPeriodValueProvider extends AbstractFixedChoiceAttributeValueProvider<Period> {

    /**
     * The key is "period", not the constant's name, and obtainValue compares it with the
     * attribute's getKey.
     */
    public static final String LIMITED_PERIOD_KEY = "period";

    @Override
    public String getWidgetAttributeKey() {
        return LIMITED_PERIOD_KEY;
    }
}
