/*
 * Gives the Boolean detailedLayout attribute as "true" or "false"; the tracker list renderer maps
 * its DETAILED_LAYOUT attribute to this bean.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Boolean Value Provider for
 * {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.impl.DetailedLayoutWidgetAttribute Detailed
 * Layout Widget Attribute}
 *
 */
@Qualifier("detailedLayoutBooleanValueProvider")
@Component
public class DetailedLayoutBooleanValueProvider extends AbstractBooleanValueProvider {

    /**
     * Must match the attribute's key for obtainValue to answer.
     */
    public static final String DETAILED_LAYOUT = "detailedLayout";

    @Override
    public String getWidgetAttributeKey() {
        return DETAILED_LAYOUT;
    }
}
