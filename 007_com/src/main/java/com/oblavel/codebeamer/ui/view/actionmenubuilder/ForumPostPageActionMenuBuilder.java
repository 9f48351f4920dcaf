/*
 * Builds the menu for a single forum post page. It first copies in the forum-level actions that
 * ForumsListContextActionMenuBuilder produces for the post's tracker, then appends add-label and
 * favourite items. A null post gives an empty map. The delegate builder must be injected through
 * the setter before doBuild runs.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ForumPostPageActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	/**
	 * Set only through the setter; if it is left null, doBuild throws NullPointerException for any
	 * non-null post.
	 */
	private ForumsListContextActionMenuBuilder forumsListContextActionMenuBuilder;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto forumPost) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>(4);

		if (forumPost != null) {
			// Copying the forum actions first places them ahead of the post-specific items in the
			// menu.
			addAllActionsInOrder(actions, forumsListContextActionMenuBuilder.build(request, user, forumPost.getTracker()));

			actions.put("addLabel", createAddLabelAction(forumPost, request.getContextPath()));
			addAction(actions, "Favourite", createFavouriteAction(forumPost, request));
		}
		return actions;
	}

	/**
	 * Builds a URL without the context path. Post id 42 gives
	 * "/proj/forum/viewMessage.do?thread_id=42&thread_members=true".
	 */
	private String getThisPageUrl(TrackerItemDto forumPost) {
		String topicURL = "/proj/forum/viewMessage.do";

		topicURL += "?thread_id=" + forumPost.getId();
		topicURL += "&thread_members=true";
		return topicURL;
	}

	private ActionItem createAddLabelAction(TrackerItemDto forumPost, String contextPath) {
		String thisPage = getThisPageUrl(forumPost);
		// Tags the label target as a tracker item, using the post's id and this page's URL.
		return createAddLabelAction(EntityCache.TRACKER_ITEM_TYPE.intValue(), forumPost.getId(), thisPage, contextPath);
	}

	public void setForumsListContextActionMenuBuilder(ForumsListContextActionMenuBuilder forumsListContextActionMenuBuilder) {
		this.forumsListContextActionMenuBuilder = forumsListContextActionMenuBuilder;
	}

}
