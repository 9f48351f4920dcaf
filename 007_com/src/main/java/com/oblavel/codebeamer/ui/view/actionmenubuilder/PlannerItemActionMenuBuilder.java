/*
 * Builds the context menu for a work item shown in the planner. It reads currentVersionId and
 * releaseTrackerId from request parameters, loads that version and takes the first element of its
 * path to root as the release. When a release exists and the agile license is present, it offers
 * editing, rank moves, moves to sibling or child versions, and moves to other releases and to
 * project backlog positions, each gated by editability, sortability and whether the item has
 * versions. Without a release, the backlog insert actions are offered only if the item type allows
 * it and the user can edit issues in the release tracker. Both paths end with addEmptyAction.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.Common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlannerItemActionMenuBuilder extends AbstractPlannerActionMenuBuilder {

	/**
	 * Set on each rank-moving item and passed to the separator added after them, so these entries
	 * share one marker class.
	 */
	private static final String CSS_CLASS_ONLY_IF_SORTABLE = "only-if-sortable";

	private TrackerItemManager trackerItemManager;

	@Autowired
	public PlannerItemActionMenuBuilder(PlannerSupport plannerSupport,
										VersionControllerSupport versionControllerSupport,
										AgileSupport agileSupport,
										TrackerItemManager trackerItemManager,
										TrackerManager trackerManager) {
		super(versionControllerSupport, agileSupport, plannerSupport, trackerManager);
		this.trackerItemManager = trackerItemManager;
	}

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<>();

		// An absent parameter gives null; a present but non-numeric value makes Integer.valueOf
		// throw NumberFormatException out of doBuild.
		final Integer currentVersionId = request.getParameter("currentVersionId") == null ?
				null : Integer.valueOf(request.getParameter("currentVersionId"));
		final Integer releaseTrackerId = request.getParameter("releaseTrackerId") == null ?
				null : Integer.valueOf(request.getParameter("releaseTrackerId"));
		// Without a current version the rank actions carry releaseId "-1" instead of an id.
		final String idString = currentVersionId == null ? "-1" : currentVersionId.toString();

		final TrackerItemDto version = trackerItemManager.findById(user, currentVersionId);
		final List<TrackerItemDto> pathToRoot = plannerSupport.findPathToRoot(user, version);
		// An empty path leaves release null, which sends control to the else-if branch below.
		final TrackerItemDto release = CollectionUtils.isNotEmpty(pathToRoot) ? pathToRoot.get(0) : null;

		if (release != null && hasAgileLicense()) {
			// Sortability is checked against the root release, not against the version the item is
			// viewed in.
			final boolean sortable = canUpdateIssueOrder(user, release);
			final List<TrackerItemDto> versionsToOffer = findSiblingOrChildVersions(request, user, version);

			final ActionItem editItem = new ActionItem("action.edit.label", "#",
					"codebeamer.planner.editItemInOverlay");
			final ActionItem duplicateItem = new ActionItem("planner.duplicate", "#",
					"codebeamer.planner.editItemInOverlay");
			duplicateItem.addAttribute("duplicate", "true");
			final ActionItem topItem = new ActionItem("planner.sendToTop", "#",
					"codebeamer.planner.sendIssueToTop");
			topItem.addAttribute("releaseId", idString);
			topItem.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			final ActionItem bottomItem = new ActionItem("planner.sendToBottom", "#",
					"codebeamer.planner.sendIssueToBottom");
			bottomItem.addAttribute("releaseId", idString);
			bottomItem.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			// The by-10 and by-25% items share one handler and direction; only the "percent"
			// attribute tells them apart.
			final ActionItem upBy10 = new ActionItem("planner.sendUpBy10", "#",
					"codebeamer.planner.moveIssueUpOrDown");
			upBy10.addAttribute("releaseId", idString);
			upBy10.addAttribute("direction", "top");
			upBy10.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			final ActionItem upBy25Percent = new ActionItem("planner.sendUpBy25Percent", "#",
					"codebeamer.planner.moveIssueUpOrDown");
			upBy25Percent.addAttribute("releaseId", idString);
			upBy25Percent.addAttribute("direction", "top");
			upBy25Percent.addAttribute("percent", "25");
			upBy25Percent.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			final ActionItem toMiddle = new ActionItem("planner.sendToMiddle", "#",
					"codebeamer.planner.moveIssueUpOrDown");
			toMiddle.addAttribute("releaseId", idString);
			toMiddle.addAttribute("direction", "middle");
			toMiddle.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			final ActionItem downBy10 = new ActionItem("planner.sendDownBy10", "#",
					"codebeamer.planner.moveIssueUpOrDown");
			downBy10.addAttribute("releaseId", idString);
			downBy10.addAttribute("direction", "bottom");
			downBy10.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			final ActionItem downBy25Percent = new ActionItem("planner.sendDownBy25Percent", "#",
					"codebeamer.planner.moveIssueUpOrDown");
			downBy25Percent.addAttribute("releaseId", idString);
			downBy25Percent.addAttribute("direction", "bottom");
			downBy25Percent.addAttribute("percent", "25");
			downBy25Percent.setCssClass(CSS_CLASS_ONLY_IF_SORTABLE);
			// Uses the name/id overload with a null version name and the backlog id, and then has
			// its onClick replaced with the handler that also resets the rank.
			final ActionItem projectBacklogItem = newSendToVersionActionItem(
					"planner.sendToProjectBacklog", request, null, PlannerSupport.PROJECT_BACKLOG_ID);
			projectBacklogItem.setOnClick("codebeamer.planner.sendIssueToBacklogAndResetRank");

			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			if (resolver.isEditable(subject)) {
				actions.put("edit", editItem);
				actions.put("duplicate", duplicateItem);
				addSeparatorIfNeeded(actions);
			}

			// An item with no versions is treated as a project backlog item and gets no rank moves
			// or release backlog actions.
			final boolean isAProjectBacklogItem = CollectionUtils.isEmpty(subject.getVersions());
			if (sortable && !isAProjectBacklogItem) {
				actions.put("top", topItem);
				actions.put("toMiddle", toMiddle);
				actions.put("bottom", bottomItem);
				actions.put("upBy10", upBy10);
				actions.put("upBy25Percent", upBy25Percent);
				actions.put("downBy10", downBy10);
				actions.put("downBy25Percent", downBy25Percent);
			}
			// Called even when no rank items were added; whether a separator appears is left to
			// addSeparatorIfNeeded.
			addSeparatorIfNeeded(actions, CSS_CLASS_ONLY_IF_SORTABLE);
			// Moves to sibling or child versions are offered only when ranking is allowed.
			if (!CollectionUtils.isEmpty(versionsToOffer) && sortable) {
				for (TrackerItemDto offeredVersion : versionsToOffer) {
					final ActionItem sendToVersionItem = newSendToVersionActionItem(
							"planner.sendTo", request, offeredVersion);
					// addReleaseBacklogActions uses the same "sendTo" + id keys. If a version
					// appears in both lists, the later put replaces the value but keeps this
					// earlier position in the LinkedHashMap.
					actions.put("sendTo" + offeredVersion.getId(), sendToVersionItem);
				}
				addSeparatorIfNeeded(actions);
			}
			if (!isAProjectBacklogItem && sortable) {
				addReleaseBacklogActions(request, user, actions);
				final ActionItem sendToBacklogTop = new ActionItem("planner.sendToBacklogTop", "#",
						"codebeamer.planner.sendIssueToBacklogTopFromRelease");
				sendToBacklogTop.addAttribute("backlogId", PlannerSupport.PROJECT_BACKLOG_ID.toString());
				// The project id comes from the root release, so all three backlog insert items
				// target that release's project.
				sendToBacklogTop.addAttribute("projectId", release.getProject().getId().toString());
				final ActionItem sendToBacklogMiddle = new ActionItem("planner.sendToBacklogMiddle", "#",
						"codebeamer.planner.sendIssueToBacklogMiddleFromRelease");
				sendToBacklogMiddle.addAttribute("backlogId", PlannerSupport.PROJECT_BACKLOG_ID.toString());
				sendToBacklogMiddle.addAttribute("projectId", release.getProject().getId().toString());
				final ActionItem sendToBacklogBottom = new ActionItem("planner.sendToBacklogBottom", "#",
						"codebeamer.planner.sendIssueToBacklogBottomFromRelease");
				sendToBacklogBottom.addAttribute("backlogId", PlannerSupport.PROJECT_BACKLOG_ID.toString());
				sendToBacklogBottom.addAttribute("projectId", release.getProject().getId().toString());
				actions.put("projectBacklogTop", sendToBacklogTop);
				actions.put("projectBacklogToMiddle", sendToBacklogMiddle);
				actions.put("projectBacklogBottom", sendToBacklogBottom);
				actions.put("projectBacklog", projectBacklogItem);
			}
			removeUnnecessaryLastSeparator(actions);
		} else if (hasAgileLicense()
						&& isAddingToSortedBacklogAllowed(user, subject)
						&& versionControllerSupport.hasIssueEditPermissionInReleaseTracker(user, releaseTrackerId)) {
			// Reached when no release was found (or the first branch's condition failed) but the
			// agile license, the item-type check and edit permission in the tracker named by the
			// releaseTrackerId parameter all hold.
			addReleaseBacklogActions(request, user, actions);
			final ActionItem sendToBacklogTop = new ActionItem("planner.sendToBacklogTop", "#",
					"codebeamer.planner.sendIssueToBacklogTop");
			final ActionItem sendToBacklogMiddle = new ActionItem("planner.sendToBacklogMiddle", "#",
					"codebeamer.planner.sendIssueToBacklogMiddle");
			final ActionItem sendToBacklogBottom = new ActionItem("planner.sendToBacklogBottom", "#",
					"codebeamer.planner.sendIssueToBacklogBottom");
			final ActionItem sendToBacklog = new ActionItem("planner.sendToProjectBacklog", "#",
					"codebeamer.planner.sendIssueToBacklogNonRanked");
			// The unranked send is disabled only when the project holds a stored backlog order
			// that lacks this item. For example, a stored order of [5, 9] with subject id 7
			// disables it. A missing tracker or an absent order leaves it enabled.
			TrackerDto releaseTracker = trackerManager.findById(user, releaseTrackerId);
			if (releaseTracker != null) {
				// Unchecked cast: the project attribute is expected to be a List<Integer> of item
				// ids.
				List<Integer> storedOrder = (List<Integer>) releaseTracker.getProject().getAttribute("PROJECT_BACKLOG_ORDER");
				if (storedOrder != null && !storedOrder.contains(subject.getId())) {
					sendToBacklog.setDisabled(true);
				}
			}
			// This branch reuses the "top", "toMiddle" and "bottom" keys for backlog insert
			// positions rather than rank moves.
			actions.put("top", sendToBacklogTop);
			actions.put("toMiddle", sendToBacklogMiddle);
			actions.put("bottom", sendToBacklogBottom);
			actions.put("projectBacklog", sendToBacklog);
		}
		addEmptyAction(actions);
		return actions;
	}

	/**
	 * A "releaseTrackerId" request attribute takes precedence over the parameter of the same name;
	 * each open release in that tracker gets a "sendTo<id>" item labelled with
	 * "planner.sendTo.backlog".
	 */
	private void addReleaseBacklogActions(HttpServletRequest request, UserDto user,
	                                      Map<String, ActionItem> actions) {
		Integer relaseTrackerId = (Integer) request.getAttribute("releaseTrackerId");
		if(relaseTrackerId == null) { // no request attribute: fall back to the request parameter
			relaseTrackerId = Common.tryToCreateInteger(request.getParameter("releaseTrackerId"));
		}
		final List<TrackerItemDto> otherReleases = findOpenReleasesInReleaseTracker(request, user, relaseTrackerId);
		if(!CollectionUtils.isEmpty(otherReleases)) {
			for(TrackerItemDto otherRelease : otherReleases) {
				final ActionItem item = newSendToVersionActionItem("planner.sendTo.backlog", request,
						otherRelease);
				actions.put("sendTo" + otherRelease.getId(), item);
			}
		}
	}

	/**
	 * The version name is shortened in the middle with "..." to at most 70 characters, so a
	 * 100-character name becomes 70 characters with the ellipsis in its centre; shorter names pass
	 * through unchanged.
	 */
	private ActionItem newSendToVersionActionItem(String label, HttpServletRequest request,
			TrackerItemDto version) {
		return newSendToVersionActionItem(label, request,
				StringUtils.abbreviateMiddle(version.getName(), "...", 70), version.getId());
	}

	/**
	 * The title is resolved through the request's message resolver with the version name as its
	 * argument, and the same name is also set as a label parameter. versionId must be non-null
	 * because toString is called on it.
	 */
	private ActionItem newSendToVersionActionItem(String label, HttpServletRequest request,
			String versionName, Integer versionId) {
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		final String title = resolver.getMessage(label, versionName);
		return new ActionItem(title, null,
				"codebeamer.planner.sendIssueToAnOtherVersion", null)
				.setLabelParams(Collections.singletonList(versionName))
				.addAttribute("versionId", versionId.toString());
	}

	/**
	 * Items that are not releases are always allowed; a release is allowed only if field id 31 is
	 * readable for the user.
	 */
	private boolean isAddingToSortedBacklogAllowed(UserDto user, TrackerItemDto item) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		boolean result = false;
		if (!item.isA(TrackerTypeDto.RELEASE) ||
				item.isA(TrackerTypeDto.RELEASE) && fieldHandler.isFieldReadable(item, 31)) {
			result = true;
		}
		return result;
	}
}
