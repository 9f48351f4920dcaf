/*
 * Extends the tracker list context menu for a cardboard by copying the parent's entries into a new
 * ordered map. When the subject is TrackerMenuData, it adds view context menus, a configure entry
 * for project administrators, and send-to-review and merge-request entries that depend on review
 * licensing. For any other subject, the parent's entries are returned unchanged in the new map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class TrackerCardboardContextActionMenuBuilder extends TrackerListContextActionMenuBuilder {
	
	@Autowired
	private ReviewSupport reviewSupport;

	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
		// Copying into a new LinkedHashMap keeps the parent's order and lets the puts below append
		// without changing the map the parent returned.
		final Map<String, ActionItem> actions = new LinkedHashMap<>(super.doBuild(request, user, subject));
		
		if (subject instanceof TrackerMenuData) {
			final TrackerDto tracker = ((TrackerMenuData)subject).getTracker();
			final Baseline baseline = ((TrackerMenuData)subject).getBaseline();
			final TrackerViewDto view = ((TrackerMenuData)subject).getView();

			addViewContextMenus(actions, request, user, tracker, view, baseline);
			
			// maybe add configure action
			final EntityCache entityCache = EntityCache.getInstance(user);
			if (entityCache.isProjectAdmin(tracker.getProject().getId())) {
				// The configure URL carries the tracker id as tracker_id, e.g.
				// /cb/cardboard/configureCardboard.spr?tracker_id=42 for context path /cb and
				// tracker 42.
				final ActionItem configure = new ActionItem("cardboard.configuration.label", request.getContextPath() + String.format("/cardboard/configureCardboard.spr?%s=%d", "tracker_id", tracker.getId()));
				configure.setIcon(request.getContextPath() + "/images/newskin/action/customize-s.png");
				actions.put("configure", configure);
			}
			
			// Review is added before merge request, so their keys appear in that order.
			addSendToReview(actions, false);
			addSendToReview(actions, true);
		}
		
		return actions;
	}
	
	/**
	 * Adds an entry under sendToReview or sendMergeRequest, labelled by the flag: an edit license
	 * wires the cardboard client call, a read license only shows a license warning, and with
	 * neither no entry is added.
	 */
	private void addSendToReview(final Map<String, ActionItem> actions, final boolean mergeRequest) {
		final ActionItem sendToReview = new ActionItem("review.send.to." + (mergeRequest ? "merge" : "review") + ".label", "#");
		sendToReview.setToolTip("review.send.to." + (mergeRequest ? "merge" : "review") + ".title");
		
		final String key = mergeRequest ? "sendMergeRequest" : "sendToReview";
		if (reviewSupport.hasEditLicenseForReview()) {
			// The boolean is concatenated as true or false, e.g.
			// codebeamer.cardboard.sendToReview(true) for a merge request.
			sendToReview.setOnClick("codebeamer.cardboard.sendToReview(" + mergeRequest + ")");
			actions.put(key, sendToReview);
		} else if (reviewSupport.hasReadLicenseForReview()) {
			sendToReview.setOnClick("showReviewLicenseWarning();");
			actions.put(key, sendToReview);
		}				
	}
}
