/*
 * Renders the HTML shown in place of a widget that cannot be loaded. Each render call builds a
 * fresh Velocity context holding the widget id and a localized notice, and lets the pinned-widget
 * populator add its entries. It then renders placeholder-widget.vm in the request's locale. Both
 * collaborators are checked for null once in the constructor, and both render arguments are
 * checked on every call.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.placeholder;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HTML renderer for rendering the HTML for the placeholder widget
 */
@Component
public class PlaceholderWidgetHtmlRenderer implements Renderer<PlaceholderWidget> {
    /**
     * Validate.notNull uses this as a String.format pattern and throws NullPointerException. A
     * null renderingContext, for example, yields "The value renderingContext must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    private static final String TEMPLATE = "placeholder-widget.vm";

    private final TemplateRenderer templateRenderer;
    private final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator;

    @Autowired
    public PlaceholderWidgetHtmlRenderer(TemplateRenderer templateRenderer,
                                                PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(pinnedWidgetModelPopulator, NULL_MESSAGE_FORMAT, "pinnedWidgetModelPopulator");

        this.templateRenderer = templateRenderer;
        this.pinnedWidgetModelPopulator = pinnedWidgetModelPopulator;
    }

    @Override
    public String render(RenderingContext renderingContext, PlaceholderWidget placeholderWidget) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(placeholderWidget, NULL_MESSAGE_FORMAT, "placeholderWidget");

        // A new context per call keeps values from one widget or request from leaking into another
        // render.
        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("id", placeholderWidget.getId());
        velocityContext.put("text", renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.placeholder.widget.text", "This widget is no longer supported or your custom widget is missing from this codeBeamer instance."));

        // This runs after id and text are stored, so any entry the populator writes under either
        // of those names replaces them.
        pinnedWidgetModelPopulator.populateAttributes(placeholderWidget, velocityContext);
        // The same request locale drives both the notice text and the template rendering, so the
        // two stay in one language.
        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }
}
