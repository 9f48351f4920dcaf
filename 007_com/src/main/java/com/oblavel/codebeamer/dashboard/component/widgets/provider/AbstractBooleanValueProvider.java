/*
 * Converts Boolean widget attributes to strings for the value provider chain; concrete subclasses
 * only supply the attribute key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * Abstract Boolean Value Provider for Boolean {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget Attributes}
 */
public abstract class AbstractBooleanValueProvider extends AbstractWidgetAttributeValueProvider<WidgetAttribute<Boolean>> {

    @Override
    protected String convertWidgetAttributeToString(WidgetAttribute<Boolean> widgetAttribute, RenderingContext renderingContext) {
        // Boolean.TRUE becomes "true" and Boolean.FALSE becomes "false"; lowercasing leaves both
        // of these strings unchanged.
        return widgetAttribute.getValue().toString().toLowerCase();
    }
}
