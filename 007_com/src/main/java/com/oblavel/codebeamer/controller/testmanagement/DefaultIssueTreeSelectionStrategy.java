package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.ajax.tree.trackertree.AbstractTrackerTreeBuilder;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineOrdering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Computes a list of selected {@link TrackerItemDto}s in an hierarchical tree.
 */
public class DefaultIssueTreeSelectionStrategy {

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Gets the list of {@link TrackerItemDto}s from the current {@link TrackerDto} tree view. Works on hierarchical trackers.
	 */
	public List<TrackerItemDto> collectSelectedIssuesInTree(UserDto user, Integer[] selectedIssueIds, boolean ordered) {
		// The ids are passed in the caller's order, but the loaded list is not relied on to keep
		// it; the ordered path re-sorts it to match selectedIssueIds.
		List<TrackerItemDto> issues = trackerItemDao.findById(user, Arrays.asList(selectedIssueIds));

		if (ordered) {
			issues = PersistenceUtils.reoderByIds(issues, selectedIssueIds);
		}

		List<TrackerItemDto> descendants = new ArrayList<TrackerItemDto>();

		// The fresh list is only filled in place on the unordered path; the ordered path returns a
		// new list, so the returned value must be used rather than this variable.
		descendants = getDescendantsForItems(user, descendants, issues, ordered);

		return descendants;

	}

	/**
	 * Gets the list of {@link TrackerItemDto}s from the current {@link TrackerDto} tree view. Works on hierarchical trackers. Gets all the child items recursively
	 */
	public List<TrackerItemDto> collectIssuesOfATracker(UserDto user, TrackerDto tracker, boolean ordered) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		if (tracker == null) {
			return result;
		}
		// A null parent item asks for the top-level items of the tracker.
		List<TrackerItemDto> topIssues = getChildren(user, tracker, null, ordered);
		result = getDescendantsForItems(user, result, topIssues, ordered);
		return result;
	}

	/**
	 * Collects all descendants for a collection of items.
	 */
	private List<TrackerItemDto> getDescendantsForItems(UserDto user, List<TrackerItemDto> descendants, List<TrackerItemDto> topIssues,
			boolean ordered) {
		// The ordered path expands only one level below the given items, using the outline order;
		// the unordered path recurses through the whole subtree depth-first.
		if (ordered) {
			descendants = collectDescendantsOrdered(user, topIssues);
		} else {
			collectSelectedIssuesInTree(user, topIssues, descendants, ordered);
		}
		return descendants;
	}

	/**
	 * Collects all items selected in a tree recursively.
	 */
	private void collectSelectedIssuesInTree(UserDto user, List<TrackerItemDto> issues, List<TrackerItemDto> descendants, boolean ordered) {
		if (issues == null || issues.isEmpty()) {
			return;
		}

		for (TrackerItemDto issue : issues) {
			// Grouping items are left out of the result, but their children are still visited.
			if (!issue.isGroupingItem()) {
				descendants.add(issue);
			}
			List<TrackerItemDto> children = getChildren(user, issue.getTracker(), issue, ordered);
			collectSelectedIssuesInTree(user, children, descendants, ordered);
		}
	}

	/**
	 * Collects children of the selected issues depending on the issue order.
	 */
	private List<TrackerItemDto> collectDescendantsOrdered(UserDto user, List<TrackerItemDto> issues) {
		// collect all the trackers and their order (so they can appear in the issueIds from several trackers)
		Map<TrackerDto, TrackerOutlineOrdering> outlineLookup = new HashMap<TrackerDto, TrackerOutlineOrdering>();
		// An outline ordering is loaded once per distinct tracker, so items from several trackers
		// share one lookup per tracker.
		for (TrackerItemDto issue : issues) {
			TrackerDto tracker = issue.getTracker();
			if (!outlineLookup.containsKey(tracker)) {
				TrackerOutlineOrdering ordering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, tracker.getId());
				outlineLookup.put(tracker, ordering);
			}
		}

		// order the child references for each issue
		Map<TrackerItemDto, List<Integer>> childIds = new HashMap<TrackerItemDto, List<Integer>>();
		for (TrackerItemDto issue : issues) {
			TrackerOutlineOrdering ordering = outlineLookup.get(issue.getTracker());

			// A null result means the item has no paragraph id in the outline; such items still
			// appear in the result, but with no children after them.
			List<Integer> issueChildIds = getChildIds(issue, ordering);

			if (issueChildIds != null) {
				// The ordering serves as the comparator, so children follow the tracker's outline
				// order.
				Collections.sort(issueChildIds, ordering);
			}
			childIds.put(issue, issueChildIds);
		}

		// collect all child ids to load
		Set<Integer> allChildIds = new HashSet<Integer>();
		// Children shared by several items are loaded only once through this set.
		for (List<Integer> ids : childIds.values()) {
			if (ids != null)
				allChildIds.addAll(ids);
		}

		// load all the necessary items, and filter out grouping items
		List<TrackerItemDto> childIssues = trackerItemDao.findById(user, allChildIds, false, true,
				TrackerItemRowHandler.RESOLVE_NO_REFERENCES);

		// This is a filtered view of the loaded list, not a copy; the lookup map built from it is
		// what later steps rely on.
		Collection<TrackerItemDto> noGroupingItems = Collections2.filter(childIssues,
				new Predicate<TrackerItemDto>() {
					@Override
					public boolean apply(TrackerItemDto item) {
						return !item.isGroupingItem();
					}
				});

		// create a lookup map for the child issues
		Map<Integer, TrackerItemDto> childLookup = PersistenceUtils.createLookupMap((noGroupingItems));

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		// Each item is followed by its ordered children; a child id that did not load or that is a
		// grouping item is skipped.
		for (TrackerItemDto issue : issues) {
			result.add(issue);

			List<Integer> itemChildIds = childIds.get(issue);
			if (itemChildIds != null) {
				for (Integer childId : itemChildIds) {
					if (childLookup.containsKey(childId))
						result.add(childLookup.get(childId));
				}
			}
		}

		return result;
	}

	/**
	 * Gets all ChildIds for a single {@link TrackerItemDto}, or null if the item has no paragraph id.
	 */
	private List<Integer> getChildIds(TrackerItemDto issue, TrackerOutlineOrdering ordering) {
		// Every paragraph id of the tracker is scanned, so the cost per item grows with the
		// tracker's size.
		Map<Integer, ReleaseId> paragraphIds = ordering.getParagraphIds();

		ReleaseId issueReleaseId = paragraphIds.get(issue.getId());
		if (issueReleaseId == null) {
			return null;
		}
		List<Integer> result = new ArrayList<Integer>();
		for (Map.Entry<Integer, ReleaseId> entry : paragraphIds.entrySet()) {
			// The isChild test on the release ids decides which entries count as children of this
			// item.
			if (issueReleaseId.isChild(entry.getValue())) {
				result.add(entry.getKey());
			}
		}

		return result;
	}

	/**
	 * Gets children of a {@link TrackerItemDto}.
	 */
	private List<TrackerItemDto> getChildren(UserDto user, TrackerDto tracker, TrackerItemDto issue, boolean ordered) {
		List<TrackerItemDto> children;
		if (!ordered) {
			// Without ordering, the DAO returns sub-items; with ordering, the tree builder returns
			// children in tree order, and a null issue means the tracker root.
			children = trackerItemDao.findSubItems(user, issue);
		} else {
			children = AbstractTrackerTreeBuilder.getChildrenForIssue(user, trackerItemDao, tracker, issue == null ? null : issue.getId(), null);
		}
		return children;
	}

}
