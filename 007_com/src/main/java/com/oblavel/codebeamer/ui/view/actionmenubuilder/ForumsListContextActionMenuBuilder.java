/*
 * Builds the context menu for one forum tracker. It is also reused by
 * ForumPostPageActionMenuBuilder. The forum's own project decides whether anything is offered.
 * Then a tracker-level permission gates the new-topic action, and a project-level forum_admin
 * permission gates customization. Null or unsaved forums, and disabled, closed or deleted
 * projects, all yield an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ForumsListContextActionMenuBuilder extends AbstractActionMenuBuilder<TrackerDto> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerDto forum) throws Exception {
		final String contextPath = request.getContextPath();
		LinkedHashMap<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		// A null id means the forum has no persisted identity; both links embed that id, so
		// nothing is built.
		if (forum == null || forum.getId() == null) {
			return actions;
		}

		ProjectDto project = forum.getProject();
		// A null project counts as disabled, which also guards the project permission check below.
		final boolean disabled = (project == null || Boolean.TRUE.equals(project.isDisabled()) || (project.isClosed()) || project.isDeleted());

		if (!disabled) {
			EntityCache cache = EntityCache.getInstance(user);

			// issue_add is checked on the forum tracker itself, not on its project.
			if (cache.hasPermission(forum, TrackerPermission.issue_add)) {
				String submitNewLink = contextPath + "/proj/forum/createComment.spr?forum_id=" + forum.getId();
				ActionItem action = new ActionItem("forumPost.create.label", submitNewLink);
				// Returning false from the onClick stops the browser from following the href after
				// launch_url opens the link.
				action.setOnClick("launch_url('" + submitNewLink + "',true); return false;");
				actions.put("submitNewTopic", action);
			}

			// Customization uses the tracker configuration page, keyed by the forum's tracker id.
			if (cache.hasPermission(project, ProjectPermission.forum_admin)) {
				String customizeLink = contextPath + "/proj/tracker/configuration.spr?tracker_id=" + forum.getId();
				ActionItem customizeAction = new ActionItem("forum.customize.label", customizeLink);
				actions.put("customizeForum", customizeAction);
			}
		}

		return actions;
	}

}
