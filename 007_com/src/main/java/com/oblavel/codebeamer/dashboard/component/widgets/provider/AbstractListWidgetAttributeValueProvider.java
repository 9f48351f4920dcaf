/*
 * Joins list-valued widget attributes into one comma-separated string, leaving subclasses to name
 * the attribute key and the element type.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract List {@link WidgetAttributeValueProvider Value Provider}
 */
public abstract class AbstractListWidgetAttributeValueProvider<T extends WidgetAttribute<List<U>>, U extends Serializable>
        extends AbstractWidgetAttributeValueProvider<T> {

    /**
     * Redeclared abstract so that every concrete list provider must name its own key.
     */
    @Override
    public abstract String getWidgetAttributeKey();

    @Override
    protected String convertWidgetAttributeToString(T widgetAttribute,
                                                    RenderingContext renderingContext) {
        // Elements are joined by their string form, with a comma and no spaces: [3, 7, 12] gives
        // "3,7,12", and an empty list gives an empty string.
        return StringUtils.join(widgetAttribute.getValue(), ',');
    }

    @Override
    protected boolean checkPreConditions(WidgetAttributeWrapper attribute,
                                         Map<String, WidgetAttribute> attributes) {
        // Never blocks lookup of the stored attribute for list providers, the same as the base
        // default.
        return true;
    }
}
