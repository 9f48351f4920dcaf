/*
 * Returns the name of the Grouping choice stored under the grouping key, through
 * AbstractFixedChoiceAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Grouping;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Grouping fixed choice
 */
@Component
@Qualifier("fixedChoiceGroupingValueProvider")
public class FixedChoiceGroupingValueProvider extends AbstractFixedChoiceAttributeValueProvider<Grouping> {

    /**
     * Compared with the attribute's getKey; any other key makes obtainValue return null.
     */
    public static final String GROUPING_KEY = "grouping";

    @Override
    public String getWidgetAttributeKey() {
        return GROUPING_KEY;
    }
}
