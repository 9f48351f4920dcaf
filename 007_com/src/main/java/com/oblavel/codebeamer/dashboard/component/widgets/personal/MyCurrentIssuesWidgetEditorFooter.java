/*
 * Renders the extra block shown below the My Current Issues widget editor. It merges a fixed
 * Velocity template with an empty context, using the request's locale. The template renderer is
 * supplied by the caller rather than stored here, so the editor renderer's own instance is used.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.PostRenderingEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

/**
 * Renders {@link MyCurrentIssuesWidget} specific content at the bottom of the widget's editor.
 *
 */
@Component
public class MyCurrentIssuesWidgetEditorFooter implements PostRenderingEditorFooter {

	@Override
	public String renderFooter(RenderingContext renderingContext, TemplateRenderer templateRenderer) {

		// The context is left empty, so the template gets no variables from this method.
		final VelocityContext tmpContext = new VelocityContext();

		return templateRenderer.renderTemplateOnPath("my-current-issues-widget-editor-footer.vm", tmpContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}
}
