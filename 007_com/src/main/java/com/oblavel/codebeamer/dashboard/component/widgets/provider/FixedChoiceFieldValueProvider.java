/*
 * Returns the name of the Field choice stored under the field key, through
 * AbstractFixedChoiceAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Field;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Field fixed choice
 */
@Component
@Qualifier("fixedChoiceFieldValueProvider")
public class FixedChoiceFieldValueProvider extends AbstractFixedChoiceAttributeValueProvider<Field> {

    /**
     * Compared with the attribute's getKey; any other key makes obtainValue return null.
     */
    public static final String FIELD = "field";

    @Override
    public String getWidgetAttributeKey() {
        return FIELD;
    }
}
