/*
 * Builds a Build Log's menu: a "View Log" action that opens the log's messages through launch_url.
 * When the log has a build, the menu also gets entries drawn from the builds menu builder for that
 * build, using the keys "run" and "customizeBuild".
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Build "View Log" Action Menu item of a Build Log
 * 
 */
public class BuildLogActionMenuBuilder extends AbstractActionMenuBuilder {
	/**
	 * This is set through the setter below and is only used when a log has a build.
	 */
	private BuildsListContextPageActionMenuBuilder buildsListContextPageActionMenuBuilder;

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();
		BuildLogDto buildLog = (BuildLogDto) subject;
		Map actions = new LinkedHashMap();

		// A null subject yields an empty map.
		if (buildLog != null) {
			String buildLogLink = contextPath + "/proj/build/showMessages.do?log_id=" + buildLog.getId();
			String buildLogLinkOnclick = "launch_url('" + buildLogLink + "');return false;";
			ActionItem viewLogAction = new ActionItem("View Log", "#");
			viewLogAction.setToolTip("Show Build Messages");
			viewLogAction.setOnClick(buildLogLinkOnclick);
			actions.put("viewLog", viewLogAction);

			if (buildLog.getBuild() != null) {
				Map buildActions = buildsListContextPageActionMenuBuilder.build(request, user, buildLog.getBuild());
				// The full build menu is built first, then handed to addFewActions with the two
				// keys to take from it.
				addFewActions(actions, buildActions, new String[] { "run", "customizeBuild" });
			}
		}

		return actions;
	}

	public void setBuildsListContextPageActionMenuBuilder(BuildsListContextPageActionMenuBuilder buildsListContextPageActionMenuBuilder) {
		this.buildsListContextPageActionMenuBuilder = buildsListContextPageActionMenuBuilder;
	}
}
