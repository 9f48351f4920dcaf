/*
 * Returns the name of the Format choice stored under the format key, through
 * AbstractFixedChoiceAttributeValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Format;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Format fixed choice
 */
@Component
@Qualifier("fixedChoiceFormatValueProvider")
public class FixedChoiceFormatValueProvider extends AbstractFixedChoiceAttributeValueProvider<Format> {

    /**
     * Compared with the attribute's getKey; any other key makes obtainValue return null.
     */
    public static final String FORMAT = "format";

    @Override
    public String getWidgetAttributeKey() {
        return FORMAT;
    }
}
