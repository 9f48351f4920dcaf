/*
 * Renders a fixed grid layout for export by filling a Velocity context and merging it with the
 * dashboard export template. It is registered under the qualifier fixedGridLayoutExportRenderer,
 * apart from the HTML renderer.
 */
package com.oblavel.codebeamer.dashboard.component.containers.grid;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Export renderer for fixed grid layouts.
 *
 */
@Component
@Qualifier("fixedGridLayoutExportRenderer")
public class FixedGridLayoutExportRenderer implements Renderer<FixedGridLayout> {

	private final TemplateRenderer templateRenderer;
	private final IssueStatusStyles issueStatusStyles;

	@Autowired
	public FixedGridLayoutExportRenderer(TemplateRenderer templateRenderer, IssueStatusStyles issueStatusStyles) {
		this.templateRenderer = templateRenderer;
		this.issueStatusStyles = issueStatusStyles;
	}

	@Override
	public String render(RenderingContext renderingContext, FixedGridLayout layout) {
		VelocityContext context = new VelocityContext();
		// Only the column-major widget matrix goes to the template, as an unmodifiable view, so
		// the template walks columns and cannot change the layout's lists; the layout object
		// itself is not in the context.
		context.put("widgets", layout.getWidgets());
		context.put("paletteColors", issueStatusStyles.getPaletteColors());
		context.put("renderingContext", renderingContext);
		return templateRenderer.renderTemplateOnPath("dashboard/dashboard-export.vm", context, null);
	}

}
