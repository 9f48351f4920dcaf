/*
 * Builds the action menu for a tracker item shown in an overlay, extending the referring-item menu
 * of its parent class. doBuild fetches the trackers that can reference the item and stores all of
 * them, and the unavailable ones, as request attributes. Only when the license enables the
 * document view does it add the parent's actions and the generate menus for test cases, risks,
 * mitigation requirements and test runs. It then always calls addReferringItemsMenu for incoming
 * and outgoing referenced items, filtered by the user's active tracker types and relation
 * direction. All steps write into one insertion-ordered map, so the order of calls fixes the menu
 * order.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerManager.SpecialTrackerFilter;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem.Separator;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OverlayTrackerItemReferringItemActionsMenuBuilder extends TrackerItemReferringItemActionsMenuBuilder {

	/**
	 * Reference field name used both as a key of the references map and as the field looked up in
	 * test case tracker layouts.
	 */
	private static final String VERIFIES = "Verifies";
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemDao trackerItemDao;
	@Autowired
	private GenerateRiskActionMenuBuilder generateRiskActionMenuBuilder;
	@Autowired
	private GenerateMitigationRequirementActionMenuBuilder generateMitigationRequirementActionMenuBuilder;
	@Autowired
	private VersionControllerSupport versionControllerSupport;
	@Autowired
	private TestRunManager testRunManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		// Keyed by reference field name; within each entry, the list under the Boolean key false
		// is collected as unavailable trackers.
		Map<String, Map<Boolean, List<TrackerDto>>> references = getReferences(user, item);

		List<TrackerDto> unavailableTrackers = new ArrayList<>();
		Map<String, List<TrackerDto>> referencesForMenu = new HashMap<>();
		// flatten the references to one tracker list per key and collect the unavailable trackers
		for (Map.Entry<String, Map<Boolean, List<TrackerDto>>> entry : references.entrySet()) {
			String key = entry.getKey();
			Map<Boolean, List<TrackerDto>> value = entry.getValue();
			// put replaces the value for the same key, so when an inner map holds both a true and
			// a false list, only the list visited last is kept for that key.
			for (List<TrackerDto> trackers : value.values()) {
				referencesForMenu.put(key, trackers);
			}

			if (value.get(false) != null) {
				unavailableTrackers.addAll(value.get(false));
			}
		}

		boolean hasDocViewLicense = trackerManager.getLicenseCode().isEnabled("trackerDocumentView");
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// Both attributes are set before any action is built, so they are present even when the
		// license check below skips the generate menus.
		request.setAttribute("referringTrackers", collectReferringTrackers(references));
		request.setAttribute("unavailableReferringTrackers", unavailableTrackers);

		if (hasDocViewLicense) {
			// Replaces the empty map with the parent's actions, so everything added afterwards
			// follows them.
			actions = super.doBuild(request, user, item);

			addGenerateMenus(request, user, item, referencesForMenu, actions);
		}

		addReferringItemsMenu(request, user, item, actions);

		return actions;
	}

	private void addGenerateMenus(HttpServletRequest request, UserDto user, TrackerItemDto item, Map<String, List<TrackerDto>> references, Map<String, ActionItem> actions) throws Exception {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		// Test-management trackers get the test case and risk menus; otherwise a risk tracker gets
		// the mitigation requirement menu. The test run menu further down is added independently
		// of this branch.
		if (!item.isInformation() && TestLibrarySupport.supportsTestManagement(item.getTracker())) {
			Separator separator = null;
			if (references.containsKey(VERIFIES)) {
				//if the reference field is called 'Verifies' the backreference exists in 'Test Case' tracker(s) so we will show generate test case menu item
				List<TrackerDto> referencingThroughVerifies = references.get(VERIFIES);
				// Keeps only Test Case trackers whose layout, after filterFields, still has a
				// Verifies field. Collections2.filter returns a lazy view, so the predicate runs
				// again each time the collection is checked or iterated.
				Collection<TrackerDto> referencingTestCaseTrackers = Collections2
						.filter(referencingThroughVerifies, new Predicate<TrackerDto>() {
											@Override
											public boolean apply(TrackerDto tracker) {
												if (!TrackerTypeDto.TESTCASE.equals(tracker.getType())) {
													return false;
												}
												TrackerLayoutDto filteredLayout = fieldHandler
														.filterFields(fieldHandler.getTrackerLayout(tracker.getId()), null, 2);
												return filteredLayout.getFieldByName(VERIFIES) != null;
											}
										});

				if (!referencingTestCaseTrackers.isEmpty()) {
					// A null URL makes this a parent-only entry; each child carries its tracker id
					// as the tracker_id attribute for the generateTestCaseForId handler.
					ActionItem generateTestCase = new ActionItem("tracker.view.layout.document.generate.test.case", null);

					List<ActionItem> subMenu = new ArrayList<>();
					for (TrackerDto testCaseTracker : referencingTestCaseTrackers) {
						ActionItem testCaseItem = new ActionItem(getLongTrackerLabel(request, testCaseTracker), null);
						testCaseItem.setOnClick("generateTestCaseForId");
						testCaseItem.addAttribute("tracker_id", testCaseTracker.getId().toString());
						subMenu.add(testCaseItem);
					}

					generateTestCase.setChildren(subMenu);

					// A separator is added only when earlier actions exist, so the menu never
					// starts with one, and the local flag keeps the risk block from adding it
					// again.
					if (!item.isGroupingItem() && separator == null && !actions.isEmpty()) {
						separator = new Separator();
						actions.put("separator1", separator);
					}

					actions.put("generateTestCase", generateTestCase);
				}
			}

			if (!item.isGroupingItem() && !item.isInformation()) {
				//add generate risk menu item
				Map<String, ActionItem> generateActions = generateRiskActionMenuBuilder.doBuild(request, user, item);
				if (!generateActions.isEmpty()) {
					ActionItem generateRisk = new ActionItem("tracker.view.layout.document.generate.risk", null);

					List<ActionItem> subMenu = new ArrayList<>();
					for (ActionItem action : generateActions.values()) {
						// Appends isPopup to each URL returned by the risk builder, changing those
						// ActionItem objects in place.
						action.setUrl(action.getUrl() + "&isPopup=true");
						subMenu.add(action);
					}

					generateRisk.setChildren(subMenu);

					if (separator == null && !actions.isEmpty()) {
						separator = new Separator();
						actions.put("separator1", separator);
					}

					actions.put("generateRisk", generateRisk);
				}
			}
		} else if (item.getTracker().isRisk() && !item.isGroupingItem()) {
			//add generate mitigation requirement menu item for risk tracker
			Map<String, ActionItem> generateMitigationReqActions = generateMitigationRequirementActionMenuBuilder.doBuild(request, user, item);
			if (!generateMitigationReqActions.isEmpty()) {
				ActionItem generateMitigationReq = new ActionItem("tracker.view.layout.document.generate.mitigation.req", null);

				List<ActionItem> subMenu = new ArrayList<>();
				for (ActionItem action : generateMitigationReqActions.values()) {
					action.setUrl(action.getUrl() + "&isPopup=true");
					subMenu.add(action);
				}

				generateMitigationReq.setChildren(subMenu);

				// Unlike the test-management branch, this separator is added even when actions is
				// empty.
				Separator separator = new Separator();
				actions.put("separator1", separator);

				actions.put("generateMitigationRequirement", generateMitigationReq);
			}
		}

		//add menu for creating test run for test case tracker item
		if (item.getTracker().isTestCase() && !item.isGroupingItem()) {
			ActionItem generateTestRun = new ActionItem("tracker.view.layout.document.create.testrun", null);

			Set<TrackerDto> testRunTrackers = testRunManager.findTestRunTrackersForTracker(user, item.getTracker());
			List<ActionItem> subMenu = new ArrayList<>();

			for (TrackerDto testRunTracker : testRunTrackers) {
				ActionItem action = new ActionItem(getLongTrackerLabel(request, testRunTracker), null);
				action.setOnClick("generateTestRunForId");
				action.addAttribute("test_run_tracker_id", testRunTracker.getId().toString());
				subMenu.add(action);
			}

			generateTestRun.setChildren(subMenu);

			Separator separator = new Separator();
			// Reusing the key separator1 replaces any separator put earlier, and because the key
			// already exists its position in the LinkedHashMap does not move.
			actions.put("separator1", separator);

			actions.put("createTestRun", generateTestRun);
		}
	}

	private void addReferringItemsMenu(HttpServletRequest request, UserDto user, TrackerItemDto item, Map<String, ActionItem> actions) {
		// When a revision number is obtained from the revision parameter, referring items are read
		// against that revision of the item.
		Integer revisionNumber = Common.tryToCreateInteger(request.getParameter("revision"));
		List<TrackerItemDto> referringItems = getReferringItems(revisionNumber, item, user);

		RelationDirection relationDirection = versionControllerSupport.getRelationDirection(user);
		List<TrackerTypeDto> activeTrackerTypes = versionControllerSupport.getActiveTrackerTypes(user);

		// Incoming references are listed unless the direction is OUTGOING, and outgoing ones
		// unless it is INCOMING; any other value shows both.
		if (relationDirection != RelationDirection.OUTGOING) {
			referringItems = filterInactiveTypes(activeTrackerTypes, referringItems);
			if (!referringItems.isEmpty()) {
				if (!actions.isEmpty()) {
					actions.put("separator2", new Separator());
				}

				addReferencesToMenu(request, actions, referringItems, "tracker.view.layout.document.incoming.references.tooltip", "references");
			}
		}

		if (relationDirection != RelationDirection.INCOMING) {
			//outgoing references
			final TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
			collector.add(item);
			List<EntityReferenceDto<TrackerItemDto, ?>> outgoingReferences = collector.getReferences();
			List<TrackerItemDto> referredItems = new ArrayList<>();
			if (outgoingReferences != null) {
				for (EntityReferenceDto<TrackerItemDto, ?> reference : outgoingReferences) {
					Object dto = reference.getTo().getDto();
					if ((dto instanceof TrackerItemDto)) {
						referredItems.add((TrackerItemDto) dto);
					}
				}
			}

			referredItems = filterInactiveTypes(activeTrackerTypes, referredItems);

			if (!referredItems.isEmpty()) {
				if (!actions.isEmpty()) {
					actions.put("separator5", new Separator());
				}

				//outgoing references
				addReferencesToMenu(request, actions, referredItems, "tracker.view.layout.document.outgoing.references.tooltip", "outgoingreferences");
			}
		}
	}

	/**
	 * When a revision is found, referring revisions are loaded against it and mapped back to their
	 * item DTOs. If the number is null or no revision is found, the current referring items are
	 * loaded instead.
	 */
	private List<TrackerItemDto> getReferringItems(Integer revisionNumber, TrackerItemDto item, UserDto user) {
		TrackerItemRevisionDto itemRevision = null;
		if (revisionNumber != null) {
			itemRevision = trackerItemDao.findRevision(item.getId(), revisionNumber);
		}

		List<TrackerItemDto> results;
		if (itemRevision != null) {
			List<TrackerItemRevisionDto> referringItemsinBaseLine = trackerItemDao.getReferringIssues(user, itemRevision, null, null, null, -1);
			results = new ArrayList<TrackerItemDto>();

			//convert back to item
			for (TrackerItemRevisionDto trackerItemRevisionDto : referringItemsinBaseLine) {
				results.add(trackerItemRevisionDto.getDto());
			}
		} else {
			results = trackerItemDao.getReferringIssues(user, item.getId(), null, null, null, null, -1);
		}
		return results;
	}

	private List<TrackerItemDto> filterInactiveTypes(final List<TrackerTypeDto> activeTrackerTypes, List<TrackerItemDto> referringItems) {
		// Returns a new list holding only the items that pass isA against the active types,
		// leaving the input list unchanged.
		referringItems = new ArrayList<>(Collections2.filter(referringItems, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto input) {
				return input.isA(activeTrackerTypes);
			}
		}));
		return referringItems;
	}

	private void addReferencesToMenu(HttpServletRequest request, Map<String, ActionItem> actions, List<TrackerItemDto> referenceItems, String label, String key) {
		ActionItem referencesMenu = new ActionItem(label, null);

		List<ActionItem> workItems = new ArrayList<>();
		List<ActionItem> configItems = new ArrayList<>();
		// Work items come first and config items after, with a separator only when both groups are
		// non-empty. Names are shortened with StringUtils.abbreviate to 50 characters, so a
		// 60-character name becomes 47 characters plus "...".
		for (TrackerItemDto referringItem : referenceItems) {
			final String url = request.getContextPath() + referringItem.getUrlLink();
			ActionItem itemMenu = new ActionItem("[" + referringItem.getKeyAndId() + "] " + StringUtils.abbreviate(referringItem.getName(), 50), url);
			itemMenu.addAttribute("url", url);
			itemMenu.setOnClick("openIssue");

			(referringItem.isConfigItem() ? configItems : workItems).add(itemMenu);
		}

		List<ActionItem> subMenu = new ArrayList<>();
		subMenu.addAll(workItems);

		if (!workItems.isEmpty() && !configItems.isEmpty()) {
			Separator separator = new Separator();
			subMenu.add(separator);
		}
		subMenu.addAll(configItems);

		referencesMenu.setChildren(subMenu);
		actions.put(key, referencesMenu);
	}

	@Override
	protected String decorateUrl(final String url) {
		// Appends the popup parameters to the parent's result, so a URL X becomes
		// X&isPopup=true&noReload=true&callback=refreshAfterAddReference.
		String decorated = super.decorateUrl(url);
		decorated += "&isPopup=true&noReload=true&callback=refreshAfterAddReference";

		return decorated;
	}

	private Set<TrackerDto> collectReferringTrackers(final Map<String, Map<Boolean, List<TrackerDto>>> references) {
		// Returns an immutable empty set when there are no references. Otherwise it returns a
		// TreeSet, which orders trackers by their natural ordering and drops a tracker listed
		// under several keys.
		Set<TrackerDto> referringTrackers = Collections.emptySet();

		if (references != null && references.size() > 0) {
			referringTrackers = new TreeSet<>();

			for (Entry<String, Map<Boolean, List<TrackerDto>>> entry : references.entrySet()) {
				Map<Boolean, List<TrackerDto>> trackerMap = entry.getValue();
				for (List<TrackerDto> trackers : trackerMap.values()) {
					referringTrackers.addAll(trackers);
				}
			}
		}

		return referringTrackers;
	}

	private Map<String, Map<Boolean, List<TrackerDto>>> getReferences(final UserDto user, final TrackerItemDto item) {
		Map<String, Map<Boolean, List<TrackerDto>>> references = trackerManager
				.findReferencingTrackersForCreation(user, item.getTracker().getId(), EnumSet.of(SpecialTrackerFilter.Branch), true, item);

		return references;
	}
}
