/*
 * Builds a release's menu of mass moves for its open items, to sibling or child versions and to
 * other open releases in the same tracker. Entries are produced only when the subject is non-null,
 * the agile license is present, the user can edit the release and the planner DAO reports at least
 * one item. Each label is localized HTML that holds the item count and the target's escaped name,
 * and each item carries the ids the client handler needs. addEmptyAction runs on every path.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dao.PlannerDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlannerReleaseActionMenuBuilder extends AbstractPlannerActionMenuBuilder {

	private final LocalizedTextRetriever localizedTextRetriever;

	@Autowired
	private PlannerDao plannerDao;

	@Autowired
	public PlannerReleaseActionMenuBuilder(VersionControllerSupport versionControllerSupport,
										   AgileSupport agileSupport,
										   PlannerSupport plannerSupport,
										   TrackerManager trackerManager,
										   LocalizedTextRetriever localizedTextRetriever) {
		super(versionControllerSupport, agileSupport, plannerSupport, trackerManager);
		this.localizedTextRetriever = localizedTextRetriever;
	}

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {
		final Map<String, ActionItem> result = new LinkedHashMap<>();
		if (subject != null && hasAgileLicense()) {
			final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
			if (handler.isEditable(subject)) {
				// The count is looked up for the current user taken from the request, not for the
				// user argument.
				final int itemCount = getItemCount(request, subject);
				if (itemCount > 0) {
					result.putAll(createSendToSprintActions(request, user, subject, itemCount));
					if (!result.isEmpty()) {
						// The "*" separator is added only when at least one sprint action exists,
						// so the menu never starts with it.
						addSeparator(result, "*");
					}
					// Uses the same "sendTo" + id keys; a release present in both lists replaces
					// the sprint item's value but keeps its earlier position.
					result.putAll(createSendToReleaseActions(request, user, subject, itemCount));
				}
			}
		}
		addEmptyAction(result);
		return result;
	}

	private Map<String, ActionItem> createSendToSprintActions(HttpServletRequest request, UserDto user, TrackerItemDto subject, int itemCount) {
		final Map<String, ActionItem> result = new LinkedHashMap<>();
		final List<TrackerItemDto> releasesToOffer = findSiblingOrChildVersions(request, user, subject);
		for (TrackerItemDto release : releasesToOffer) {
			// The plural key is chosen only for counts above 1: a count of 1 uses
			// "planner.sendAll", a count of 3 uses "planner.sendAll.plural". {0} receives the
			// count and {1} the HTML-escaped name.
			String label = localizedTextRetriever.getText(
					request.getLocale(),
					itemCount > 1 ? "planner.sendAll.plural" : "planner.sendAll",
					"Send open Items <strong>({0})</strong> to {1}",
					Integer.toString(itemCount), StringEscapeUtils.escapeHtml(release.getName()));
			ActionItem item = new ActionItem(label, "#", "codebeamer.release.massUpdateRelease");
			// the text is HTML (the count in bold), the release's name escaped in it
			item.setEscapeLabel(false);
			item.addAttribute("currentReleaseId", subject.getId().toString());
			item.addAttribute("newReleaseId", release.getId().toString());
			// Only the sprint moves name a container; the release moves below carry no such
			// attribute.
			item.addAttribute("container", "#plannerCenterPane");
			item.addAttribute("successCallback", "codebeamer.planner.afterMassReleaseUpdate");
			item.addAttribute("failureCallback", "codebeamer.planner.forceReportSelectorSearch");

			result.put("sendTo" + release.getId(), item);
		}
		return result;
	}

	private Map<String, ActionItem> createSendToReleaseActions(HttpServletRequest request, UserDto user, TrackerItemDto subject, int itemCount) {
		final Map<String, ActionItem> result = new LinkedHashMap<>();
		List<TrackerItemDto> otherReleases = findOpenReleasesInReleaseTracker(request, user, subject.getTracker().getId());
		// Drops the release itself so it is not offered as its own target; this depends on
		// TrackerItemDto equality.
		otherReleases.remove(subject);
		if(!CollectionUtils.isEmpty(otherReleases)) {
			for(TrackerItemDto otherRelease : otherReleases) {
				String label = localizedTextRetriever.getText(
						request.getLocale(),
						itemCount > 1 ? "planner.sendAll.plural.backlog" : "planner.sendAll.backlog",
						"Send open Items <strong>({0})</strong> to {1}",
						Integer.toString(itemCount), StringEscapeUtils.escapeHtml(otherRelease.getName()));
				ActionItem item = new ActionItem(label, "#", "codebeamer.release.massUpdateRelease");
				item.setEscapeLabel(false);
				item.addAttribute("currentReleaseId", subject.getId().toString());
				item.addAttribute("newReleaseId", otherRelease.getId().toString());
				item.addAttribute("successCallback", "codebeamer.planner.afterMassReleaseUpdate");
				item.addAttribute("failureCallback", "codebeamer.planner.forceReportSelectorSearch");
				result.put("sendTo" + otherRelease.getId(), item);
			}
		}
		return result;
	}

	/**
	 * Asks PlannerDao for the number of items in the release; doBuild offers no send actions when
	 * this is 0.
	 */
	private int getItemCount(HttpServletRequest request, TrackerItemDto releaase) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return plannerDao.getReleaseItemCount(user, releaase);
	}

}
