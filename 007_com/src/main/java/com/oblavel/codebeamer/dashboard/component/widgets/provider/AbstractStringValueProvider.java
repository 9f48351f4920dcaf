/*
 * Passes String widget attributes through unchanged; subclasses supply the key and may reshape the
 * text, as the category provider does.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * Abstract String Value Provider for String {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget Attributes}
 */
public abstract class AbstractStringValueProvider extends AbstractWidgetAttributeValueProvider<WidgetAttribute<String>> {

    @Override
    protected String convertWidgetAttributeToString(WidgetAttribute<String> widgetAttribute, RenderingContext renderingContext) {
        // The stored string is returned as it is, so an empty or null value reaches the caller
        // unchanged.
        return widgetAttribute.getValue();
    }
}
