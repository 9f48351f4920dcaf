/*
 * Exports a dashboard by reading its wiki page content, deserializing that content into a widget
 * layout, and rendering the layout with the fixed-grid export renderer. Rendering happens only
 * when the layout is a FixedGridLayout; any other layout gives an empty string. All four
 * collaborators are constructor-injected and checked for null at construction, so export can use
 * them without further checks. An IOException raised while reading, deserializing or rendering is
 * logged and also yields an empty string, while runtime exceptions propagate.
 */
package com.oblavel.codebeamer.controller.support.dashboard.export;

import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayout;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayoutExportRenderer;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDashboardExporter implements DashboardExporter {

	private static final Logger logger = Logger.getLogger(DefaultDashboardExporter.class);

	/**
	 * The %s is filled with the parameter name, so a null request fails with "The value request
	 * must not be null." through Validate's NullPointerException.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final WikiPageManager wikiPageManager;

	private final FixedGridLayoutExportRenderer fixedGridLayoutExportRenderer;

	private final RenderingContextFactory renderingContextFactory;

	private final DashboardControllerSupport dashboardControllerSupport;

	@Autowired
	public DefaultDashboardExporter(WikiPageManager wikiPageManager, FixedGridLayoutExportRenderer fixedGridLayoutExportRenderer,
			RenderingContextFactory renderingContextFactory, DashboardControllerSupport dashboardControllerSupport) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(fixedGridLayoutExportRenderer, NULL_MESSAGE_FORMAT, "fixedGridLayoutExportRenderer");
		Validate.notNull(renderingContextFactory, NULL_MESSAGE_FORMAT, "renderingContextFactory");
		Validate.notNull(dashboardControllerSupport, NULL_MESSAGE_FORMAT, "dashboardControllerSupport");

		this.wikiPageManager = wikiPageManager;
		this.fixedGridLayoutExportRenderer = fixedGridLayoutExportRenderer;
		this.renderingContextFactory = renderingContextFactory;
		this.dashboardControllerSupport = dashboardControllerSupport;
	}

	/**
	 * Request and dashboard must be non-null, while wikiContext may be null.
	 */
	@Override
	public String export(HttpServletRequest request, WikiPageDto dashboard, CodeBeamerWikiContext wikiContext) {
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");

		// Stays empty unless a fixed grid layout is rendered successfully.
		String result = "";
		try {
			String content = wikiPageManager.getWikiContent(dashboard);
			WidgetContainer layout = dashboardControllerSupport.deserializeLayout(content);
			if (layout instanceof FixedGridLayout) {
				Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
				// The wiki context is added only when present, so renderers see the attribute as
				// absent rather than mapped to null.
				if (wikiContext != null) {
					attributes.put(RenderingContextAttribute.WIKI_CONTEXT, wikiContext);
				}
				RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboard, attributes);
				result = fixedGridLayoutExportRenderer.render(renderingContext, (FixedGridLayout) layout);
			}
		} catch (IOException e) {
			logger.error(e);
		}
		return result;
	}
}
