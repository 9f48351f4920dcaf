/*
 * Extends the tracker views menu for a cardboard with a configure entry for project
 * administrators, a fast new item entry, and baseline and branch entries. The subject is cast to
 * TrackerMenuData up front. The configure entry needs a non-null tracker, and the remaining
 * entries are built only when the subject is TrackerMenuData. New items target the branch found
 * for the request when there is one, otherwise the tracker itself.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Extends the tracker views action menu with cardboard specific actions.
 */
@Component
public class TrackerCardboardViewsActionMenuBuilder extends TrackerViewsActionMenuBuilder {

	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
		// Entries are put straight into the map returned by the parent, after its own entries.
		final Map<String, ActionItem> actions = super.doBuild(request, user, subject);

		final TrackerMenuData input = (TrackerMenuData) subject;

		final EntityCache entityCache = EntityCache.getInstance(user);
		if(input != null && input.getTracker() != null && entityCache.isProjectAdmin(input.getTracker().getProject().getId())) {
			final ActionItem configure = new ActionItem("cardboard.configuration.label",
					request.getContextPath()+ String.format("/cardboard/configureCardboard.spr?tracker_id=%d",
							input.getTracker().getId()));
			configure.setIcon(request.getContextPath() + "/images/newskin/action/customize-s.png");
			actions.put("configure", configure);
		}

		if (subject instanceof TrackerMenuData) {
			final TrackerMenuData trackerMenuData = (TrackerMenuData) subject;
			final TrackerDto tracker = trackerMenuData.getTracker();

			final Integer branchId = DocumentViewSupport.findBranchId(request, tracker);
			// A branch id found for this request switches new item creation to that branch
			// tracker.
			final TrackerDto trackerOrBranch = branchId == null ? tracker : EntityCache.getInstance(user).getTracker(branchId);

			// Access is checked on the tracker itself, not the branch; pull and test run trackers
			// never offer submitting.
			final int access = entityCache.getAccess(tracker);
			final boolean canSubmit = TrackerPermission.issue_add.check(access) && !TrackerTypeDto.PULL.isInstance(tracker) && !TrackerTypeDto.TESTRUN.isInstance(tracker);

			if (canSubmit) {
				if (trackerItemManager.canCreateNewItem(request, user, trackerOrBranch)) {
					// A hideNewItem request attribute set to true suppresses the fast new item
					// entry even when creation is allowed; a missing attribute does not.
					if (!Boolean.TRUE.equals(request.getAttribute("hideNewItem"))) {
						addFastNewItem(actions, request.getContextPath(), trackerOrBranch);
					}
				}
			}

			// Baselines and branches are added for any TrackerMenuData subject regardless of
			// submit rights, using the branch id held by the menu data.
			addShowBaselinesAndBranches(actions, request.getContextPath(), tracker, trackerMenuData.getBranchId(), "cardboard");
		}

		return actions;
	}
}
