/*
 * Renders the color list editor by writing its model into request attributes and including a JSP,
 * unlike the Velocity-based editors. The request-based populator stores the shared field
 * attributes, then the raw value and a comma-joined form are added before colorListEditor.jsp is
 * rendered into the returned string.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ColorListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer for field editor of color list attribute.
 *
 *
 */
@Component
@Qualifier("colorListAttributeEditorRenderer")
public class ColorListAttributeEditorRenderer implements WidgetEditorFieldRenderer<ColorListAttribute> {

    /**
     * Format for Validate.notNull messages, with %s replaced by the checked argument's name.
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private final BasicFieldEditorModelPopulator<HttpServletRequest> basicFieldEditorModelPopulator;

    /**
     * The qualifier selects the populator whose model is the request itself, which the JSP reads.
     */
    @Autowired
    public ColorListAttributeEditorRenderer(@Qualifier("requestBasicFieldEditorModelPopulator")
                                            BasicFieldEditorModelPopulator<HttpServletRequest> basicFieldEditorModelPopulator) {
        this.basicFieldEditorModelPopulator = basicFieldEditorModelPopulator;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String render(WidgetEditorFieldRenderingContext renderingContext, ColorListAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        HttpServletRequest request = renderingContext.getRequest();

        // The request doubles as the model, so this must run before renderJSP for the JSP to see
        // the basic attributes.
        basicFieldEditorModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, request);
        request.setAttribute("value", widgetAttribute.getValue());
        // The value is cast to a raw Collection and joined with commas using commons-lang
        // StringUtils, e.g. elements a and b give "a,b".
        request.setAttribute("valueAsList", StringUtils.join((Collection) widgetAttribute.getValue(), ","));
        return ControllerUtils.renderJSP(renderingContext.getRequest(), "/dashboard/editor/colorListEditor.jsp");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof ColorListAttribute;
    }
}
