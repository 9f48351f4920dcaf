/*
 * Renders a wiki plugin that shows a project's description, home page link and tracker statistics
 * through a Velocity template. The project comes from the plugin parameters and the wiki context.
 * Its description is turned into HTML only when its format is wiki markup. A lookup failure ends
 * in the error template instead of the normal one.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.NamedPluginException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * Renders general information and tracker statistics of a project.
 */
public class ProjectInfoPlugin extends AbstractCodeBeamerWikiPlugin {

	private static final String RENDER_TEMPLATE = "projectinfo-plugin.vm";

	public String execute(WikiContext context, Map params) {
		UserDto user = getUserFromContext(context);
		WikiPageDto page = getPageFromContext(context);
		HttpServletRequest httpRequest = context.getHttpRequest();

		ProjectDto project;
		try {
			// A failed lookup returns the rendered error output at once, so the code below can
			// rely on project being set.
			project = discoverProject(params, context);
		}
		catch (NamedPluginException ex) {
			return renderErrorTemplate(ex);
		}

		String df = project.getDescriptionFormat();
		String descriptionText = project.getDescription();
		String projectDescription;
		// "W" is the wiki description format
		if ((df != null) && (df.equals("W"))) {
			// With a page, the codeBeamer processor does the transform using the page and user;
			// without one, the engine's plain text-to-HTML conversion is the fallback.
			if (page != null) {
				projectDescription = WikiMarkupProcessor.getInstance().
						transformToHtml(httpRequest, descriptionText, "W", false, false, page, user);
			} else {
				projectDescription = context.getEngine().textToHTML(context, descriptionText);
			}
		} else {
			// Any other format, or no format, passes the stored description through unchanged.
			projectDescription = descriptionText;
		}

		String homePageURL = "";
		// If the home page string cannot be parsed as a URL, homePageURL stays the empty string
		// rather than failing the render.
		try {
			URL url = new URL(project.getHomePage());
			homePageURL = url.toExternalForm();
		} catch (MalformedURLException ex) {}

		List<TrackerStatsDto> data = TrackerManager.getInstance().getTrackerItemStatsByTracker(user, project, null, true, Boolean.FALSE);
		TrackerStatsDto result = null;
		// Only a result with exactly one entry is used; an empty, missing or multi-entry result
		// leaves summary null for the template.
		if (data != null && data.size() == 1) {
			result = (TrackerStatsDto) data.get(0);
		}

		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);
		velocityContext.put("isCurrentProject", isEnclosingProject());
		velocityContext.put("project", project);
		velocityContext.put("summary", result);
		velocityContext.put("projectDescription", projectDescription);
		velocityContext.put("homePageURL", homePageURL);

		// These fixed Integer values are exposed to the template under the given keys.
		velocityContext.put("BUG_TYPE", new Integer(2));
		velocityContext.put("TASK_TYPE", new Integer(6));
		velocityContext.put("TF_NOFILTER", new Integer(0));
		velocityContext.put("TF_DELAYED", new Integer(9));
		velocityContext.put("TF_OVERTIME", new Integer(8));
		velocityContext.put("TF_OVERDUE", new Integer(1));

		velocityContext.put("contextPath", getApplicationContextPath(context));

		return renderPluginTemplate(RENDER_TEMPLATE, velocityContext);
	}

}
