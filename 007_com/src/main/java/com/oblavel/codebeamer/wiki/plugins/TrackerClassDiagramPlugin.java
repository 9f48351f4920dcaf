package com.oblavel.codebeamer.wiki.plugins;

import java.util.Map;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Draws the trackers of the project ("projectId", else the project of the page) as the classes of a diagram.
 */
public class TrackerClassDiagramPlugin extends AutoWiringCodeBeamerPlugin {

	/**
	 * The project comes from the "projectId" parameter, else from the page. Its trackers are
	 * looked up with the current user.
	 */
	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		ProjectDto project = discoverProject(params, wikiContext);
		velocityContext.put("project", project);
		velocityContext.put("trackers", TrackerManager.getInstance().findByProject(getUser(), project));
	}

	@Override
	protected String getTemplateFilename() {
		return "trackerClassDiagram-plugin.vm";
	}
}
