/*
 * Renders the footer for a form layout editor from a fixed Velocity template. The context passed
 * to the template is empty, so the output depends only on the template and the request's locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

@Component
public class FormLayoutEditorFooter implements PostRenderingEditorFooter {

	@Override
	public String renderFooter(RenderingContext renderingContext, TemplateRenderer templateRenderer) {
		VelocityContext tmpContext = new VelocityContext();
		return templateRenderer.renderTemplateOnPath("form-layout-editor-footer.vm", tmpContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

}
