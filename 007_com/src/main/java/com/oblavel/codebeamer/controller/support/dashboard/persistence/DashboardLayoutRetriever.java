/*
 * Finds the layout type of a stored dashboard. It loads the page's wiki content, turns it into a
 * WidgetContainer through DashboardControllerSupport, and reads the type only when that container
 * is a FixedGridLayout. Load and parse failures are logged, not thrown, so callers get a
 * LayoutType or null. It is a Spring component built from the two injected collaborators.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.controller.support.dashboard.DashboardControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayout;
import com.oblavel.codebeamer.dashboard.component.exception.DashboardLoadingException;
import com.oblavel.codebeamer.dashboard.component.exception.InvalidDashboardContentException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardLayoutRetriever {
	private static final Logger logger = Logger.getLogger(DashboardLayoutRetriever.class);
	
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	
	private final WikiPageManager wikiPageManager;
	private final DashboardControllerSupport dashboardControllerSupport;
	
	@Autowired
	public DashboardLayoutRetriever(final WikiPageManager wikiPageManager, final DashboardControllerSupport dashboardControllerSupport) {
		Validate.notNull(wikiPageManager, NULL_MESSAGE_FORMAT, "wikiPageManager");
		Validate.notNull(dashboardControllerSupport, NULL_MESSAGE_FORMAT, "dashboardControllerSupport");
		
		this.wikiPageManager = wikiPageManager;
		this.dashboardControllerSupport = dashboardControllerSupport;
	}

	
	/**
	 * Returns null for any container other than FixedGridLayout, and whenever any exception is
	 * caught below. Only a null dashboard throws, from the check at the start.
	 */
	public LayoutType getLayoutType(final WikiPageDto dashboard) {
		Validate.notNull(dashboard, NULL_MESSAGE_FORMAT, "dashboard");
		LayoutType result = null;
	
		// Declared outside the try so the warnings below can include the raw content that failed
		// to parse.
		String dashboardLayout = null;
		try {
			dashboardLayout = wikiPageManager.getWikiContent(dashboard);
			WidgetContainer widgetContainer = dashboardControllerSupport.deserializeLayout(dashboardLayout);
			if (widgetContainer instanceof FixedGridLayout) {
				result = ((FixedGridLayout)widgetContainer).getLayoutType();
			}
		} catch (DashboardLoadingException exp) {
			// Logs the exception's own message if it is not blank. Otherwise it logs a fallback
			// text with the raw layout appended, which is still null if getWikiContent itself
			// threw.
			logger.warn(StringUtils.isNotBlank(exp.getMessage()) ? exp.getMessage() : "Dashboard layout is not a valid JSON, or it is in outdated format: " + dashboardLayout);
		} catch (InvalidDashboardContentException exp) {
			logger.warn(StringUtils.isNotBlank(exp.getMessage()) ? exp.getMessage() : "Dashboard layout is not a valid JSON, or it is in outdated format: " + dashboardLayout);
		} catch (Exception exp) {
			// Any other failure is logged at error level with the dashboard id and the stack
			// trace, and the method still returns null.
			logger.error(dashboard.getId() + " dashboard failed to load.", exp);
		}
		
		return result;
	}
}
