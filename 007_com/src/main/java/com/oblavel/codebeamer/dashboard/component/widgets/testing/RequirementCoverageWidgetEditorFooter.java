/*
 * Renders the editor footer for the requirement coverage widget after the editor body, as a
 * Spring-managed PostRenderingEditorFooter. It passes the requirements coverage footer Velocity
 * template to the supplied template renderer, along with the locale of the current request.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.PostRenderingEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

@Component
public class RequirementCoverageWidgetEditorFooter implements PostRenderingEditorFooter {

    @Override
    public String renderFooter(RenderingContext renderingContext, TemplateRenderer templateRenderer) {
        // A new, empty context is created, so the template gets no model values from this code;
        // anything it shows must come from the template or the renderer.
        VelocityContext tmpContext = new VelocityContext();
        // The locale comes from the current request held by the rendering context, so the footer
        // is localized for the user making the request.
        return templateRenderer.renderTemplateOnPath("requirements-coverage-widget-editor-footer.vm", tmpContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(),
                false));
    }
}
