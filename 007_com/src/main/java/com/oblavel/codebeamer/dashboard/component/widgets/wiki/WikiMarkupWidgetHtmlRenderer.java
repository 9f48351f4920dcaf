/*
 * Turns a wiki markup widget into HTML for a dashboard. render first stores the dashboard page
 * revision on the request. It then reads the widget's "markup" attribute and runs it through the
 * wiki processor's preview step and its HTML transformation, using a wiki context built from the
 * request, project, dashboard and user. Finally it puts the widget id, the HTML and the
 * pinned-widget values into a fresh VelocityContext for the widget template. Collaborators are
 * injected into fields by Spring, and the template renderer is fetched from
 * TemplateRenderer.getInstance on each call.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("wikiMarkupWidgetHtmlRenderer")
public class WikiMarkupWidgetHtmlRenderer implements Renderer<WikiMarkupWidget> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "wikimarkup-widget.vm";

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator;

	@Override
	public String render(RenderingContext renderingContext, WikiMarkupWidget object) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(object, NULL_MESSAGE_FORMAT, "object");

		// Done first, so the request already carries the "pageRevision" attribute while the markup
		// is processed.
		setUpRequest(renderingContext);

		String id = object.getId();
		Map<String, WidgetAttribute> attributes = object.getAttributes();
		// The attribute map must contain a "markup" entry, since getValue is called on it
		// directly. An entry whose value is null becomes the empty string, so the processors
		// always receive a non-null String.
		WidgetAttribute wikiMarkupAttribute = attributes.get("markup");
		String markup = (wikiMarkupAttribute.getValue() != null) ? (String) wikiMarkupAttribute.getValue() : "";
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(renderingContext.getRequest(), renderingContext.getDashboard().getProject(),
		renderingContext.getDashboard(), renderingContext.getUser());

		// The HTML transformation receives the output of this preview step, not the raw markup.
		String pageContent = wikiMarkupProcessor.processBeforePreviewing(renderingContext.getRequest(), markup, wikiContext);

		// Export mode is false when the rendering context has no wiki context; otherwise it is
		// taken from that wiki context's isExportMode.
		String html = wikiMarkupProcessor.transformToHtml(renderingContext.getRequest(), pageContent, "W", false, false,renderingContext.getDashboard().getProject(),
		renderingContext.getDashboard(), renderingContext.getUser(), renderingContext.getRequest().getLocale(), true, null, renderingContext.getWikiContext() != null ? renderingContext.getWikiContext().isExportMode() : false);

		// The template sees the "id" and "html" keys plus whatever the pinned-widget populator
		// adds.
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("id", id);
		velocityContext.put("html", html);
		pinnedWidgetModelPopulator.populateAttributes(object, velocityContext);
		TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * Stores the revision of the dashboard page as the "pageRevision" request attribute.
	 *
	 * @param renderingContext
	 * 		The rendering context.
	 */
	private void setUpRequest(RenderingContext renderingContext) {
		// The revision number is read from the request. The page looked up is the dashboard
		// itself, by its id, for the user found on the request rather than the rendering context's
		// user.
		Integer revision = wikiPageManager.getWikiPageRevision(renderingContext.getRequest());
		UserDto user = ControllerUtils.getCurrentUser(renderingContext.getRequest());
		ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, renderingContext.getDashboard().getId(), revision);
		renderingContext.getRequest().setAttribute("pageRevision", pageRevision);
	}
}
