package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * This interface provide the obtaining of the value of the {@link WidgetAttribute} object.
 * 
 */
public interface WidgetAttributeValueProvider {

    /**
     * Obtains the value of the widget attribute.
     * 
     * @param wrapper the widget attribute wrapper, cannot be null
     * @param widgetAttributes the widget attriubte key values, cannot be null
     * @param renderingContext the rendering context, cannot be null
     * @return Returns with the value for the widget attribute
     */
    public abstract String obtainValue(WidgetAttributeWrapper wrapper, Map<String, WidgetAttribute> widgetAttributes, final RenderingContext renderingContext);

}
