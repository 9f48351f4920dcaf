/*
 * Renders the editor form of a wiki markup widget from a Velocity template. Both collaborators are
 * checked for null once, in the constructor. Each render call then fills a fresh VelocityContext
 * with the widget's attributes, using WikiMarkupWidget's descriptor, and renders the editor
 * template in the request's locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wiki;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("wikiMarkupWidgetEditorRenderer")
public class WikiMarkupWidgetEditorRenderer implements Renderer<WikiMarkupWidget> {

	/**
	 * Used with Validate.notNull, where %s is filled with the argument name. For example, a null
	 * context gives "The value renderingContext must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String EDITOR_TEMPLATE = "wikimarkup-widget-editor.vm";

	private final ModelPopulator<VelocityContext> modelPopulator;

	private final TemplateRenderer templateRenderer;

	@Autowired
	public WikiMarkupWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
		TemplateRenderer templateRenderer) {

		// Validate.notNull throws NullPointerException here, so a missing collaborator fails when
		// the bean is created rather than at the first render.
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");

		this.modelPopulator = modelPopulator;
		this.templateRenderer = templateRenderer;
	}

	@Override
	public String render(RenderingContext renderingContext, WikiMarkupWidget wikiMarkupWidget) {
		// Render arguments are checked the same way, before the context or the request is touched.
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(wikiMarkupWidget, NULL_MESSAGE_FORMAT, "wikiMarkupWidget");

		// A new context per call keeps values from one render out of the next.
		VelocityContext velocityContext = new VelocityContext();
		// The context has to be populated before renderTemplateOnPath, because the template is
		// rendered only against what this context holds.
		modelPopulator.populateAttributes(renderingContext, wikiMarkupWidget, WikiMarkupWidget.getDescriptor(), velocityContext);

		// The locale comes from the current request, so the rendering context must carry a
		// non-null request.
		TemplateRenderer.Parameters parameters = new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false);

		return templateRenderer.renderTemplateOnPath(EDITOR_TEMPLATE, velocityContext, parameters);
	}
}
