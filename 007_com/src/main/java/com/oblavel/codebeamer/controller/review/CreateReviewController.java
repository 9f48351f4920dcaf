/*
 * Serves three GET endpoints that give the review creation screen JSON: trackers, open releases
 * and baselines for a list of project ids. Each endpoint first resolves the current user from the
 * request and runs the user-group permission check before loading any data. The tracker endpoint
 * filters by tracker type, can narrow to trackers the user may add items to, can add branch
 * trackers after their parent, drops excluded ids and groups the result by HTML-escaped project
 * name. Releases are grouped by project and tracker label, and baselines are delegated to
 * CreateReviewSupport. Every result is written with a new Jackson ObjectMapper and wrapped in a
 * JsonView.
 */
package com.oblavel.codebeamer.controller.review;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Ajax controller used by the create review module.
 */
@Controller
public class CreateReviewController {

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Builds the baseline map for the baselines endpoint; the tracker type list comes from a
	 * static field on the same class.
	 */
	@Autowired
	private CreateReviewSupport support;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Only its user-group permission check is used here, called once at the start of each
	 * endpoint.
	 */
	@Autowired
	private ReviewControllerSupport reviewControllerSupport;
	
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Returns the available trackers of the given projects, grouped by project name.
	 *
	 * @param request the current HTTP request
	 * @return the list of available trackers
	 * @throws JsonProcessingException
	 */
	@RequestMapping(value = "/ajax/review/getAvailableTrackers.spr", method = RequestMethod.GET)
	public JsonView getAvailableTrackers(final HttpServletRequest request,
									@RequestParam("projectIds") List<Integer> projectIds,
									@RequestParam(value = "onlyWithWritePermission", required = false) boolean onlyWithWritePermission,
									@RequestParam(value = "includeBranches", required = false) boolean includeBranches,
									@RequestParam(value = "excludedIds", required = false) final List<Integer> excludedIds) throws JsonProcessingException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The check runs before any project or tracker lookup, so a user who fails it never
		// reaches the queries below.
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		List<ProjectDto> projects = projectManager.findById(user, projectIds);
		// Only trackers whose type is in CreateReviewSupport.trackerTypes are returned, whatever
		// the caller asks for.
		List<TrackerDto> allTrackers = trackerManager.findByProjectsAndTypes(user, projects, CreateReviewSupport.trackerTypes);
		// When the parameter is absent, Spring binds false to the primitive boolean, so by default
		// no permission filter is applied.
		if (onlyWithWritePermission) {
			allTrackers = filterByWritePermission(user, allTrackers);
		}

		// Keyed by branch so the JSON step below can recover each branch's hierarchy level; the
		// later lookup uses the tracker taken from EntityCache, so it finds the node only if that
		// tracker equals the branch used as key.
		Map<TrackerDto, BranchNode> branchNodePerTracker = new HashMap<TrackerDto, BranchNode>();
		if (includeBranches) {
			List<TrackerDto> trackersAndBranches = new ArrayList<TrackerDto>();
			// Each tracker is added before its own flattened branches, so branches follow their
			// parent in the list and keep that order inside each project group.
			for (TrackerDto tracker : allTrackers) {
				trackersAndBranches.add(tracker);
				// Branches are added only for trackers where the user has the branch view right;
				// other trackers appear without branches.
				if (branchSupport.hasBranchViewRight(user, tracker)) {
					final List<BranchNode> branches = branchSupport.getBranchHierarchy(user, tracker, null);
					for (BranchNode branchNode : BranchNode.flatten(branches)) {
						trackersAndBranches.add(EntityCache.getInstance(user).getTracker(branchNode.getBranch().getId()));
						branchNodePerTracker.put(branchNode.getBranch(), branchNode);
					}

				}
			}
			allTrackers = trackersAndBranches;
		}
		
		// Exclusion runs after branch expansion, so branch ids can be excluded as well; a null or
		// empty list skips the filter.
		if (CollectionUtils.isNotEmpty(excludedIds)) {
			// Collections2.filter returns a live view, so it is copied into an ArrayList before
			// use.
			allTrackers = new ArrayList<TrackerDto>(Collections2.filter(allTrackers, new Predicate<TrackerDto>() {
				@Override
				public boolean apply(TrackerDto tracker) {
					return (!excludedIds.contains(tracker.getId()));
				}
			}));
		}
		

		// Groups by escaped project name, with keys in order of first appearance; for example, a
		// project named "R&D" yields the key "R&amp;D", and two projects with the same name share
		// one group.
		Map<String, Collection<TrackerDto>> resultTrackers = Multimaps.index(allTrackers, new Function<TrackerDto, String>() {
			@Override
			public String apply(final TrackerDto tracker) {
				return StringEscapeUtils.escapeHtml(tracker.getProject().getName());
			}
		}).asMap();
		
		if (includeBranches) {
			// A LinkedHashMap keeps the project key order from the grouping above.
			Map<String, Collection<Object>> result = new LinkedHashMap<String, Collection<Object>>();
			for (String key : resultTrackers.keySet()) {
				List<Object> trackersPerKey = new ArrayList<Object>();
				for (TrackerDto tracker : resultTrackers.get(key)) {
					// Branch entries are written as BranchNode objects with a level, and plain
					// trackers as TrackerDto, so one JSON list can mix both shapes.
					if (tracker.isBranch()) {
						BranchNode node = branchNodePerTracker.get(tracker);
						// The display name is set on a newly built BranchDto rather than on the
						// node's own branch, and a new node is made with the original level.
						BranchDto clone = new BranchDto(node.getBranch());
						clone.setName(KeyAndIdUtils.getBranchNameWithTrackerName(request, user, clone, false));
						node = new BranchNode(clone, node.getLevel());
						trackersPerKey.add(node);
					} else {
						trackersPerKey.add(tracker);
					}
				}
				result.put(key, trackersPerKey);
			}
			return new JsonView(new ObjectMapper().writeValueAsString(result));
		}
		
		// Without branches, the grouped map is written directly, each project key mapping to its
		// list of trackers.
		return new JsonView(new ObjectMapper().writeValueAsString(resultTrackers));
	}

	/**
	 * Keeps, in input order, the trackers for which the user's entity cache reports the issue_add
	 * permission; an empty input gives an empty list.
	 */
	private List<TrackerDto> filterByWritePermission(final UserDto user, List<TrackerDto> allTrackers) {
		List<TrackerDto> filteredByPermission = new ArrayList<TrackerDto>();
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		for (TrackerDto tracker : allTrackers) {
			if (resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
				filteredByPermission.add(tracker);
			}
		}
		return filteredByPermission;
	}

	/**
	 * Returns the available open releases. Only releases from the given projects are returned.
	 * @param request
	 * @param projectIds
	 * @return
	 * @throws JsonProcessingException
	 */
	@RequestMapping(value = "/ajax/review/getAvailableReleases.spr", method = RequestMethod.GET)
	public JsonView getAvailableReleases(HttpServletRequest request,
											@RequestParam("projectIds") List<Integer> projectIds) throws JsonProcessingException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		// Restricts the search to items of release-type trackers within the requested projects.
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.RELEASE.getId()));
		criteria.add(Restrictions.in("TRACKER.proj_id", projectIds));

		List<TrackerItemDto> openReleases = trackerItemDao.findByCriteria(user, criteria,
				new HashSet<TrackerItemDto.Flag>(Arrays.asList(TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Closed)));

		// A LinkedHashMultimap keeps labels in first-seen order, and because it stores values as a
		// set, two identical id-and-name maps under one label collapse into one.
		Multimap<String, Map<String, Object>> result = LinkedHashMultimap.create();
		for (TrackerItemDto release : openReleases) {
			// For example, project "Alpha" and tracker "Releases" give the label "Alpha -
			// Releases", with each value like {"id": 12, "name": "1.0"}.
			String key = String.format("%s - %s", release.getProject().getName(), release.getTracker().getName());
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("id", release.getId());
			properties.put("name", release.getName());
			result.put(key, properties);
		}

		String json = new ObjectMapper().writeValueAsString(result.asMap());
		return new JsonView(json);
	}

	/**
	 * Returns the available baselines. The tracker is taken into account if exactly one is given.
	 *
	 * @param request HTTP request
	 * @param trackerIds selected trackers (can be empty)
	 * @return the list of available baselines
	 * @throws JsonProcessingException
	 */
	@RequestMapping(value = "/ajax/review/getAvailableBaselines.spr", method = RequestMethod.GET)
	public JsonView getAvailableBaselines(HttpServletRequest request,
											@RequestParam("projectIds") List<Integer> projectIds,
											@RequestParam(value = "trackerIds", required = false) List<Integer> trackerIds) throws JsonProcessingException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		// A tracker id is passed only when exactly one is given: [5] gives 5, while null, [] or
		// [5, 7] give null.
		Integer trackerId = (trackerIds != null && trackerIds.size() == 1) ? trackerIds.get(0) : null;
		Map<String, List<Map<String, Object>>> baselinesPerProject = support.getAvailableBaselines(request, user, projectIds, trackerId);
		String json = new ObjectMapper().writeValueAsString(baselinesPerProject);
		return new JsonView(json);
	}
}
