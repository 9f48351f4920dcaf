/*
 * Renders a widget's edit form as HTML. A model populator first fills a Velocity context keyed by
 * the attribute names of the subclass's descriptor. Each value found is then wrapped in the common
 * editor template. The pieces are joined in descriptor order, followed by an optional
 * widget-specific footer and then the form layout footer. Subclasses supply the descriptor and may
 * replace the template, the rendering context and the widget footer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default renderer component to render widget editor.
 *
 * @param <U> the type of the widget.
 */
public abstract class DefaultWidgetEditorRenderer<U extends Widget> implements Renderer<U> {
    /**
     * Protected so subclasses can use the same message format in their own checks.
     */
    protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String EDITOR_TEMPLATE = "common-widget-editor.vm";

    private final ModelPopulator<VelocityContext> modelPopulator;

    private final TemplateRenderer templateRenderer;

    private final FormLayoutEditorFooter formLayoutEditorFooter;

    private final RenderingContextFactory renderingContextFactory;

    @Autowired
    public DefaultWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer, FormLayoutEditorFooter formLayoutEditorFooter, final RenderingContextFactory renderingContextFactory) {
        Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(formLayoutEditorFooter, NULL_MESSAGE_FORMAT, "formLayoutEditorFooter");
        Validate.notNull(renderingContextFactory, NULL_MESSAGE_FORMAT, "renderingContextFactory");

        this.modelPopulator = modelPopulator;
        this.templateRenderer = templateRenderer;
        this.formLayoutEditorFooter = formLayoutEditorFooter;
        this.renderingContextFactory = renderingContextFactory;
    }

    @Override
    public String render(RenderingContext renderingContext, U widget) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        VelocityContext velocityContext = new VelocityContext();
        // The descriptor's key order decides the order of the editor fields in the output.
        Map<String, WidgetAttribute> attributes = getDescriptor();

        // The populator receives the context returned by expandRenderingContext, while the loop
        // below keeps using the original request.
        modelPopulator.populateAttributes(expandRenderingContext(renderingContext), widget, getDescriptor(), velocityContext);

        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(renderingContext.getRequest());
        StringBuilder builder = new StringBuilder();
        for (String key : attributes.keySet()) {
            // Keys that the populator did not put into the context produce no output.
            if (velocityContext.containsKey(key)) {
                // A fresh context per field limits each template render to this field's html, the
                // context path and the message resolver.
                VelocityContext tmpContext = new VelocityContext();
                tmpContext.put("contextPath", renderingContext.getRequest().getContextPath());
                tmpContext.put("messageResolver", messageResolver);
                tmpContext.put("html", velocityContext.get(key));

                // Each field is rendered with the request's locale.
                builder.append(templateRenderer.renderTemplateOnPath(getTemplate(), tmpContext,
                                                                     new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false)));
            }
        }

        // A null footer is skipped; the default hook returns null.
        String footer = getWidgetEditorFooter(renderingContext, widget);
        if (footer != null) {
            builder.append(footer);
        }

        // The form layout footer always comes last.
        builder.append(formLayoutEditorFooter.renderFooter(renderingContext, templateRenderer));

        return builder.toString();
    }

    /**
     * Creates the final, context aware {@link RenderingContext}.
     *
     * @param renderingContext the original {@link RenderingContext} that arrived at the editor renderer
     * @return by default, the original {@link RenderingContext}
     */
    protected RenderingContext expandRenderingContext(final RenderingContext renderingContext) {
        return renderingContext;
    }

    protected String getWidgetEditorFooter(final RenderingContext renderingContext, U widget) {
        return null;
    }

    protected abstract Map<String, WidgetAttribute> getDescriptor();

    /**
     * Subclasses can override this to use another template for every field.
     */
    protected String getTemplate() {
        return EDITOR_TEMPLATE;
    }

    protected TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    protected RenderingContextFactory getRenderingContextFactory() {
        return renderingContextFactory;
    }
}
