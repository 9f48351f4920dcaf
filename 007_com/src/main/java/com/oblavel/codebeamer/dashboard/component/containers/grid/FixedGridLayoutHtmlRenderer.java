/*
 * Renders a fixed grid layout as an interactive dashboard page by collecting the layout, rendering
 * context, palette colors, a localized button label, the edit permission and script and image URLs
 * in a Velocity context and merging them with the dashboard template. Its collaborators are
 * injected into fields rather than through a constructor.
 */
package com.oblavel.codebeamer.dashboard.component.containers.grid;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * HTML renderer for fixed grid layouts.
 *
 */
@Component
@Qualifier("fixedGridLayoutHtmlRenderer")
public class FixedGridLayoutHtmlRenderer implements Renderer<FixedGridLayout> {

	@Autowired
	private TemplateRenderer templateRenderer;

	@Autowired
	private IssueStatusStyles issueStatusStyles;


	@Autowired
	private WikiPageManager wikiPageManager;

	@Override
	public String render(RenderingContext renderingContext, FixedGridLayout object) {
		StringBuilder builder = new StringBuilder("");

		VelocityContext context = new VelocityContext();
		context.put("layout", object);
		context.put("renderingContext", renderingContext);
		context.put("paletteColors", issueStatusStyles.getPaletteColors());
		// The label is looked up for the request's locale, with "Add Widget" as the fallback text.
		context.put("addWidgetButtonLabel", renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.add.widget.action.label", "Add Widget"));

		UserDto user = ControllerUtils.getCurrentUser(renderingContext.getRequest());
		// Editability is decided per request from the current user and the dashboard's id, so one
		// layout can render differently for different users.
		context.put("editable", wikiPageManager.isDashboardEditable(user, renderingContext.getDashboard().getId()));

		// The servlet context path is prefixed so these asset URLs resolve when the application is
		// not deployed at the root.
		context.put("waypointJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl("/js/jquery/jquery-waypoints/waypoints.js"));
		context.put("loaderImage", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl("/js/yui/assets/skins/sam/ajax-loader.gif"));

		builder.append(templateRenderer.renderTemplateOnPath("dashboard/dashboard.vm", context, null));
		return builder.toString();
	}
}
