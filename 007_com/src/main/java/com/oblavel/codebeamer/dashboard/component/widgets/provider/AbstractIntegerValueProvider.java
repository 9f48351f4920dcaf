/*
 * Turns Integer widget attributes into their decimal text; subclasses only name the attribute key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * Abstract Integer Value Provider for Integer {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget Attributes}
 */
public abstract class AbstractIntegerValueProvider extends AbstractWidgetAttributeValueProvider<WidgetAttribute<Integer>> {

    @Override
    protected String convertWidgetAttributeToString(WidgetAttribute<Integer> widgetAttribute, RenderingContext renderingContext) {
        // Integer.toString gives plain digits with a leading minus for negatives: 15 gives "15"
        // and -3 gives "-3".
        return widgetAttribute.getValue().toString();
    }
}
