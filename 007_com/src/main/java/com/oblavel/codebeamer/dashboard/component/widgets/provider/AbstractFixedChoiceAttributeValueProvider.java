/*
 * Turns a widget attribute whose value is a ChoiceAttribute into that choice's name; subclasses
 * bind the choice type and the attribute key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChoiceAttribute;

/**
 * Value provider for Fixed Choice {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget Attributes}
 */
public abstract class AbstractFixedChoiceAttributeValueProvider<T extends ChoiceAttribute> extends AbstractWidgetAttributeValueProvider<WidgetAttribute<T>> {

    @Override
    protected String convertWidgetAttributeToString(WidgetAttribute<T> widgetAttribute, RenderingContext renderingContext) {
        // The chosen value's getName is the text handed on, so a choice whose name is "week"
        // yields "week".
        return widgetAttribute.getValue().getName();
    }
}
