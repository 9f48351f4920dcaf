/*
 * Supports issue-library controllers in three ways. A status-flag predicate, selected through the
 * FilterOption enum, decides which tracker items pass a filter. buildSubtree serializes the nodes
 * built by IssueLibraryTreeBuilder into a JSON view. search returns the ids of trackers that hold
 * items whose summary matches the given text. Subclasses get trackerItemManager injected and use
 * it for the search query.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.IssueLibraryTreeBuilder;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class IssueLibraryController {

	@Autowired
	protected TrackerItemManager trackerItemManager;

	/**
	 * Accepts an item when its status flags satisfy at least one listed flag. A null entry in the
	 * list stands for a status whose flags are zero, or for no status at all. An empty list
	 * accepts every item.
	 */
	static class StatusMeaningPredicate implements Predicate<TrackerItemDto> {

		private List<TrackerItemDto.Flag> flags;

		StatusMeaningPredicate(List<TrackerItemDto.Flag> flags) {
			this.flags = flags;
		}

		@Override
		public boolean apply(TrackerItemDto item) {
			if (flags.isEmpty()) {
				return true;
			}

			NamedDto status = item.getStatus();

			// An item without a status passes only when null is among the flags, as it is for
			// Open.
			if (status == null) {
				if (flags.contains(null)) {
					return true;
				}
				else {
					return false;
				}
			}

			for (TrackerItemDto.Flag flag : flags) {
				// The status is cast to TrackerChoiceOptionDto, so any other NamedDto kind of
				// status raises ClassCastException here.
				if (flag != null && flag.check(((TrackerChoiceOptionDto) status).getFlags())) {
					return true;
				}
				if (flag == null && ((TrackerChoiceOptionDto) status).getFlags() == 0) {
					return true;
				}
			}
			return false;
		}
	}

	public enum FilterOption {
		Any(new StatusMeaningPredicate(Collections.<TrackerItemDto.Flag> emptyList())),
		/**
		 * Open matches InProgress statuses plus statuses with zero flags or no status, through the
		 * null entry; Arrays.asList accepts that null element.
		 */
		Open(new StatusMeaningPredicate(Arrays.asList(TrackerItemDto.Flag.InProgress, null))),
		Closed(new StatusMeaningPredicate(Collections.singletonList(TrackerItemDto.Flag.Closed))),
		Resolved(new StatusMeaningPredicate(Collections.singletonList(TrackerItemDto.Flag.Resolved))),
		ClosedOrResolved(new StatusMeaningPredicate(Arrays.asList(TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Closed)));

		private Predicate<TrackerItemDto> issuePredicate;

		FilterOption(Predicate<TrackerItemDto> issuePredicate) {
			this.issuePredicate = issuePredicate;
		}

		public Predicate<TrackerItemDto> getPredicate() {
			return issuePredicate;
		}
	}

	protected JsonView buildSubtree(HttpServletRequest request, Integer trackerId, TrackerTypeDto trackerType, Integer excludedIssueId, FilterOption filterOption) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		IssueLibraryTreeBuilder builder = new IssueLibraryTreeBuilder(request, trackerType);
		List<TreeNode> nodes = builder.buildForTracker(user, trackerId, excludedIssueId, filterOption);
		ObjectMapper jsonMapper = new ObjectMapper();
		// Only the children of the first returned node are serialized, so the root itself does not
		// appear in the JSON; an empty node list would throw IndexOutOfBoundsException.
		String json = jsonMapper.writeValueAsString(nodes.get(0).getChildren());
		return new JsonView(json);
	}

	protected String[] search(UserDto user, Collection<Integer> trackerIds,
			String searchText, TrackerTypeDto trackerType) {
		Criteria criteria = new Criteria();

		Criterion matchesTrackerType = Restrictions.eq("TRACKER.desc_id", trackerType.getId());
		Criterion matchesSummary = Restrictions.ilike("TASK.summary", searchText, 1);
		// Limits items to the given tracker ids through TASK.type_id.
		Criterion notExcluded = Restrictions.in("TASK.type_id", trackerIds);

		criteria.add(matchesTrackerType);
		criteria.add(notExcluded);
		criteria.add(matchesSummary);

		List<TrackerItemDto> issues = trackerItemManager.findByCriteria(user, criteria);

		// The set collapses items of the same tracker into one entry by TrackerDto equality; its
		// iteration order, and so the array order, is unspecified.
		Set<TrackerDto> trackers = new HashSet<>();
		for (TrackerItemDto issue : issues) {
			trackers.add(issue.getTracker());
		}

		String[] ids = new String[trackers.size()];
		int index = 0;
		for (TrackerDto tracker : trackers) {
			// Each id is prefixed with '#', so tracker 42 becomes "#42".
			ids[index++] = "#" + tracker.getId();
		}

		return ids;
	}
}
