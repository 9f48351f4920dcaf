/*
 * Renders the editor for a boolean widget attribute through the boolean-editor Velocity template.
 * The shared populator adds the basic field attributes first, then render adds the checked value
 * and two visibility flags derived from the attribute's concrete subtype and the dashboard's
 * project. Both collaborators are injected through the constructor and validated there.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectDependentBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ShowOnlyGroupsBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a boolean field editor.
 *
 *
 */
@Component
@Qualifier("booleanEditorRenderer")
public class BooleanEditorRenderer implements WidgetEditorFieldRenderer<BooleanAttribute> {

    /**
     * Used with Validate.notNull, where %s becomes the checked name, e.g. "The value
     * renderingContext must not be null.".
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String TEMPLATE = "boolean-editor.vm";

    private final TemplateRenderer templateRenderer;

    private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    /**
     * Constructs the boolean field editor field renderer.
     *
     * @param templateRenderer Velocity template renderer
     * @param modelPopulator model populator
     */
    @Autowired
    public BooleanEditorRenderer(TemplateRenderer templateRenderer,
            @Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
        // Validate.notNull throws a NullPointerException with the formatted message, so a missing
        // dependency fails at construction rather than at first render.
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");
        this.templateRenderer = templateRenderer;
        this.modelPopulator = modelPopulator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render(WidgetEditorFieldRenderingContext renderingContext, BooleanAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        VelocityContext velocityContext = new VelocityContext();
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

        // A null stored value is shown as unchecked by passing FALSE.
        velocityContext.put("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue() : Boolean.FALSE);
        Boolean hide = Boolean.FALSE;
        // The hide flag is set only for ShowOnlyGroupsBooleanAttribute; every other boolean
        // attribute gets FALSE.
        if (widgetAttribute instanceof ShowOnlyGroupsBooleanAttribute) {
            hide = Boolean.TRUE;
        }
        velocityContext.put("hide", hide);
        Boolean hideField = Boolean.FALSE;
        // hideField is TRUE only when the attribute depends on a project and the dashboard has
        // none. A project-dependent attribute on a project dashboard, or any other attribute,
        // stays visible.
        if (widgetAttribute instanceof ProjectDependentBooleanAttribute && renderingContext.getDashboard().getProject() == null) {
            hideField = Boolean.TRUE;
        }
        velocityContext.put("hideField", hideField);

        return templateRenderer.renderTemplateOnPath(TEMPLATE,
                    velocityContext,
                    new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
        // Capability is an instanceof test, so every instance of BooleanAttribute or its subtypes
        // is accepted.
        return widgetAttribute instanceof BooleanAttribute;
    }
}
