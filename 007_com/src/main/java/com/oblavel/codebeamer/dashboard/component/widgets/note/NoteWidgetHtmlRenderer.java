/*
 * Renders a NoteWidget to HTML in two stages. First the markup attribute is converted to HTML by
 * the wiki processor, using the request, dashboard and user from the rendering context. Then the
 * resulting HTML and the widget id go into a Velocity context, which is merged into the common
 * widget template using the request's locale. The qualifier is the name under which the factory
 * and JSON injection look up the HTML renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.note;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("noteWidgetHtmlRenderer")
public class NoteWidgetHtmlRenderer implements Renderer<NoteWidget> {
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    /**
     * Shared widget template; from this renderer it receives only the "id" and "html" variables.
     */
    private static final String TEMPLATE = "common-widget.vm";

    @Override
    public String render(final RenderingContext renderingContext, final NoteWidget noteWidget) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(noteWidget, NULL_MESSAGE_FORMAT, "noteWidget");

        final String id = noteWidget.getId();
        final Map<String, WidgetAttribute> attributes = noteWidget.getAttributes();
        final WidgetAttribute wikiMarkupAttribute = attributes.get(NoteWidget.MARKUP_ATTRIBUTE_NAME);
        // A null markup value is replaced by an empty string, so the wiki processor is handed a
        // non-null string.
        final String markup = wikiMarkupAttribute.getValue() != null ? (String) wikiMarkupAttribute.getValue() : "";
        final String html = WikiMarkupProcessor.getInstance().transformToHtml(renderingContext.getRequest(), markup, "W", false, renderingContext.getDashboard(), renderingContext.getUser());
        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("id", id);
        velocityContext.put("html", html);

        TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
        // The template is localised with the locale of the HTTP request carried by the rendering
        // context.
        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }
}
