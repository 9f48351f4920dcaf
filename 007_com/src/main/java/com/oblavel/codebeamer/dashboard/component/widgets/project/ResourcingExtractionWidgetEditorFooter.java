/*
 * Spring component that renders the editor footer of the resourcing extraction widget from a
 * Velocity template, using the locale of the request held in the rendering context.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.PostRenderingEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Editor footer for {@link ResourcingExtractionWidget}.
 */
@Component
@Qualifier("resourcingExtractionWidgetEditorFooter")
public class ResourcingExtractionWidgetEditorFooter implements PostRenderingEditorFooter {

    @Override
    public String renderFooter(RenderingContext renderingContext, TemplateRenderer templateRenderer) {
        // The context is new and empty, so the template receives no model values from this method.
        final VelocityContext tmpContext = new VelocityContext();
        // The template is rendered on every call. The TemplateRenderer comes from the caller, and
        // the editor renderer passes its inherited one.
        return templateRenderer.renderTemplateOnPath(
                "resourcing-extraction-widget-editor-footer.vm",
                tmpContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

}
