/*
 * Declares one method that renders an editor footer as a string, from a rendering context and the
 * given template renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.utils.TemplateRenderer;

public interface PostRenderingEditorFooter {

	String renderFooter(final RenderingContext renderingContext, final TemplateRenderer templateRenderer);

}
