/*
 * Template for turning one widget attribute into a string. obtainValue checks whether this
 * provider handles the attribute, takes the stored value or falls back to the attribute's default,
 * and passes the result to convertWidgetAttributeToString. Subclasses fix the handled key through
 * getWidgetAttributeKey. They may override checkPreConditions to bypass the stored value, or
 * isIgnored to return nothing.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Abstract Widget {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Attribute} Value
 * Provider
 * -----------------
 *
 * Responsible for providing a proper String value for the given
 * {@link WidgetAttributeWrapper Widget Attribute}
 *
 */
public abstract class AbstractWidgetAttributeValueProvider<T extends WidgetAttribute<?>> implements WidgetAttributeValueProvider {

    @Override
    public String obtainValue(WidgetAttributeWrapper attribute,
                              Map<String, WidgetAttribute> attributes,
                              RenderingContext renderingContext) {

        String result = null;
        // Labelled attributes are looked up in the map by their label, while matching against this
        // provider still uses getKey, so the two names can differ.
        String key = attribute instanceof WidgetAttributeLabel ?
                ((WidgetAttributeLabel) attribute).getLabel() :
                attribute.getKey();

        // A provider answers only for its own key; any other attribute, or any attribute while the
        // provider is ignored, yields null.
        if (getWidgetAttributeKey().equals(attribute.getKey()) && !isIgnored()) {
            T widgetAttribute = null;
            // When the preconditions fail, the stored value is never read and the default takes
            // its place.
            if (checkPreConditions(attribute, attributes)) {
                widgetAttribute = (T) attributes.get(key);
            }
            // A key absent from the map also falls back to the attribute's default value.
            if (widgetAttribute == null) {
                widgetAttribute = (T) attribute.getDefaultValue();
            }

            result = convertWidgetAttributeToString(widgetAttribute, renderingContext);
        }

        return result;
    }

    public abstract String getWidgetAttributeKey();

    protected abstract String convertWidgetAttributeToString(T widgetAttribute, RenderingContext renderingContext);

    protected boolean checkPreConditions (WidgetAttributeWrapper attribute,
                                          Map<String, WidgetAttribute> attributes) {
        return true;
    }

    protected boolean isIgnored() {
        return false;
    }
}
