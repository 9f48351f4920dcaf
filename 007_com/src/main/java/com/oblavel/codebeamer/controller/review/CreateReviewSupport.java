/*
 * Prepares and processes the web-flow form used to create a review or a merge request.
 * Form-building methods fill a CreateReviewForm from comma-separated id strings, set the current
 * user as the default moderator and reviewer and, for merge requests, pick a target tracker from
 * the source branch. Later flow steps get subjects, counts, statuses and baselines through a
 * ReviewItemCollector chosen by review type or, for branch merge requests, from lists that
 * buildBranchDiffModel leaves in the session map. createReview then turns the form into a
 * ReviewDto, collects and caps the items and passes them to ReviewSupport together with any chosen
 * merge item pairs.
 */
package com.oblavel.codebeamer.controller.review;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Function;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.FieldHandler;
import com.oblavel.codebeamer.controller.branching.TrackerDiffCommand;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.review.collectors.ReviewItemCollector;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.webflow.context.ExternalContext;
import org.springframework.webflow.core.collection.MutableAttributeMap;

/**
 * This Component provides support methods for creating reviews and merge requests
 */
@Component
public class CreateReviewSupport {
	
	/**
	 * Public shared set of nine tracker types, built once; being a HashSet it has no defined
	 * iteration order.
	 */
	public static final Set<TrackerTypeDto> trackerTypes = new HashSet<>(Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RISK, TrackerTypeDto.USERSTORY,
			TrackerTypeDto.CHANGE, TrackerTypeDto.TASK, TrackerTypeDto.BUG, TrackerTypeDto.ISSUE, TrackerTypeDto.TESTCASE, TrackerTypeDto.EPIC));

	/**
	 * Cap on the number of items in one review; truncateToMaximumSize reads it through
	 * getMaximumReviewSize rather than directly.
	 */
	public static final int MAXIMUM_REVIEW_SIZE = 500;	

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private ReviewSupport reviewSupport;

	/**
	 * Spring injects every ReviewItemCollector bean here; getReviewItemCollector returns the first
	 * one whose accepts() matches the form's review type, so when several accept the same type,
	 * the collection's order decides.
	 */
	@Autowired
	private Collection<ReviewItemCollector> collectors;

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;
	
	@Autowired
	private ReviewControllerSupport reviewControllerSupport;
	

	/**
	 * Builds a form with no preselected subjects; the current user becomes both moderator and
	 * reviewer, encoded as the single "groupType-id" string that getUserStrings returns for a
	 * one-element list.
	 */
	public CreateReviewForm createReviewForm(ExternalContext externalContext) {
		CreateReviewForm form = new CreateReviewForm();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();

		UserDto user = ControllerUtils.getCurrentUser(request);

		List<String> moderators = getUserStrings(Collections.singletonList(user));
		form.setModerators(moderators.get(0));
		form.setReviewers(moderators.get(0));
		return form;
	}

	/**
	 * Builds a branch merge request form. A single source id is read as the branch tracker itself,
	 * several ids as tracker items whose first item's branch is used: "12" gives branch 12, while
	 * "5,6" gives the branch of item 5. Throws IllegalArgumentException when the resolved tracker
	 * is not a branch; the target is the branch's parent branch id, taken as is.
	 */
	public CreateReviewForm createBranchMergeRequestForm(ExternalContext externalContext, Integer baselineId, String sourceIds, boolean recursive) {
		CreateReviewForm form = new CreateReviewForm();
		List<Integer> ids = getIdList(sourceIds);
		ReviewType reviewType = ids.size() == 1 ? ReviewType.trackerReview : ReviewType.trackerItemReview;

		// setUpForm already sets ids, users and a tentative target; the lines below override the
		// tracker list and the target for the branch case.
		setUpForm(externalContext, reviewType, baselineId, sourceIds, null, recursive, true, form);

		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		Integer branchId = null;
		if (reviewType == ReviewType.trackerReview) {
			branchId = form.getTrackerIds().get(0);
		} else {
			branchId = trackerItemManager.findById(user, form.getTrackerItemIds().get(0)).getBranch().getId();
		}

		TrackerDto branch = trackerManager.findById(user, branchId);

		if (! branch.isBranch()) {
			throw new IllegalArgumentException("The selected tracker with id [" + branchId + "] is not a branch");
		}

		// The tracker list is replaced by the branch alone, so item-based requests also carry the
		// branch tracker id.
		form.setTrackerIds(Collections.singletonList(branchId));
		BranchDto branchDto = BranchDto.narrow(branch);
		Integer parentBranchId = branchDto.getParentBranch();
		form.setTargetTrackerId(parentBranchId);

		return form;
	}

	public CreateReviewForm createReviewForm(ExternalContext externalContext, ReviewType reviewType, Integer baselineId, String sourceIds, String projectIds, boolean recursive, boolean mergeRequest) {
		CreateReviewForm form = new CreateReviewForm();
		setUpForm(externalContext, reviewType, baselineId, sourceIds, projectIds, recursive, mergeRequest, form);

		return form;
	}

	/**
	 * Shared form setup. Ids go into the list matching the review type; reportReview reads only
	 * the first id as the query id, so it needs at least one. A null reviewType leaves all subject
	 * lists untouched.
	 */
	private void setUpForm(ExternalContext externalContext, ReviewType reviewType, Integer baselineId,
						   String sourceIds, String projectIds, boolean recursive, boolean mergeRequest, CreateReviewForm form) {

		if (reviewType != null) {
			form.setReviewType(reviewType);
			List<Integer> ids = getIdList(sourceIds);

			switch (reviewType) {
				case releaseReview:
					form.setReleaseIds(ids);
					break;
				case trackerReview:
					form.setTrackerIds(ids);
					break;
				case reportReview:
					form.setCbqlId(ids.get(0));
					break;
				case trackerItemReview:
					form.setTrackerItemIds(ids);
					break;
				default:
					break;
			}
		}

		// Project ids are only written when given, so a null argument keeps whatever the new form
		// holds.
		if (projectIds != null) {
			form.setProjectIds(getIdList(projectIds));
		}

		form.setBaselineId(baselineId);

		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<String> moderators = getUserStrings(Collections.singletonList(user));
		form.setModerators(moderators.get(0));
		form.setReviewers(moderators.get(0));
		form.setRecursive(recursive);
		form.setMergeRequest(mergeRequest);

		// For merge requests the target is the source branch's parent branch or, for a top-level
		// branch, the tracker it was branched from: a branch of tracker 10 with no parent targets
		// 10. Non-branch sources get no target.
		if (mergeRequest) {
			TrackerDto sourceTracker = getSourceTracker(user, form);

			if (sourceTracker != null && sourceTracker.isBranch()) {
				BranchDto branchDto = BranchDto.narrow(sourceTracker);
				Integer parentBranchId = branchDto.getParentBranch() != null ? branchDto.getParentBranch() : branchDto.getTrackerIdOfBranch();
				form.setTargetTrackerId(parentBranchId);
			}
		}
	}

	/**
	 * Resolves the source tracker from the first tracker id for tracker reviews, otherwise from
	 * the tracker of the first tracker item. Returns null when neither list is set.
	 */
	public TrackerDto getSourceTracker(UserDto user, CreateReviewForm form) {
		TrackerDto sourceTracker = null;

		if (form.getReviewType() == ReviewType.trackerReview && form.getTrackerIds() != null) {
			Integer trackerId = Common.tryToCreateInteger(form.getTrackerIds().get(0).toString());
			sourceTracker = trackerManager.findById(user, trackerId);
		} else if (form.getTrackerItemIds() != null) {
			sourceTracker = trackerItemManager.findById(user, form.getTrackerItemIds().get(0)).getTracker();
		}
		return sourceTracker;
	}

	/**
	 * Looks the target up through the per-user EntityCache and wraps it in a new TrackerDto;
	 * returns null when no target id is set.
	 */
	public TrackerDto getTargetTracker(UserDto user, CreateReviewForm form) {
		if (form.getTargetTrackerId() == null) {
			return null;
		}
		return new TrackerDto(EntityCache.getInstance(user).getTracker(form.getTargetTrackerId()));
	}

	/**
	 * Splits on commas and converts each part with NumberUtils.toInt, which yields 0 for anything
	 * that does not parse. Parts are not trimmed, so "3,x,7" gives [3,0,7] and "3, 7" gives [3,0].
	 * Null gives an empty immutable list.
	 */
	private List<Integer> getIdList(String ids) {
		if (ids == null) {
			return Collections.emptyList();
		}

		List<Integer> result = new ArrayList<Integer>();

		String[] parts = ids.split(",");
		for (String part : parts) {
			result.add(NumberUtils.toInt(part));
		}

		return result;
	}

	public List<ProjectDto> getAvailableProjects(UserDto user) {
		return projectManager.findAll(user);
	}

	/**
	 * Groups the queries the user can see for a picker; the LinkedHashMap keeps the order Recent,
	 * Owned, Shared for display.
	 */
	public Map<String, Collection<CbQLDto>> getAvailableQueries(UserDto user) {
		//Get all cbQLs available for the user
		List<CbQLDto> queries = cbqlManager.findAllAvailableQuery(user);

		//Shared CbQLs, filled by the creator filter below
		List<CbQLDto> sharedQueries = new ArrayList<CbQLDto>();

		//Owned CbQLs, filled by the creator filter below
		List<CbQLDto> ownedQueries = new ArrayList<CbQLDto>();

		cbqlManager.filterQueriesByCreator(user, queries, sharedQueries, ownedQueries);
		List<CbQLDto> recentQueries = findRecentQueries(user);

		Map<String, Collection<CbQLDto>> result = new LinkedHashMap<>();
		result.put("Recent", recentQueries);
		result.put("Owned", ownedQueries);
		result.put("Shared", sharedQueries);

		return result;
	}

	/**
	 * Reads the user's navigation history, capped at Config.getMaxHistoryItems, and wraps each
	 * entry of the query group as a CbQLDto by casting its payload to ReadOnlyArtifactDto. Returns
	 * an empty list when that group is absent.
	 */
	private List<CbQLDto> findRecentQueries(UserDto user) {
		Map<Integer, List<NavigationHistoryDto>> recentEntities = navigationHistoryDao.findRecentlyVisitedEntities(user, null, Config.getMaxHistoryItems());
		// recently visited entities are grouped by type id, 55 holds the queries
		List<NavigationHistoryDto> recentQueries = recentEntities.get(55);

		List<CbQLDto> recentCbqls = new ArrayList<CbQLDto>();

		if (recentQueries != null) {
			for (NavigationHistoryDto dto : recentQueries) {
				CbQLDto cbql = new CbQLDto((ReadOnlyArtifactDto)dto.getDto());
				recentCbqls.add(cbql);
			}
		}
		return recentCbqls;
	}

	public TrackerDto getReviewTracker() {
		return reviewSupport.getReviewTracker();
	}

	/**
	 * Turns the submitted form into a ReviewDto: copies the name (also used as description),
	 * dates, flags and users, collects the items, drops those deleted on the branch, reverses and
	 * caps them, then lets ReviewSupport persist the review either with a new baseline or from an
	 * existing one, and finally stores the chosen merge item pairs.
	 */
	public ReviewDto createReview(ExternalContext context, CreateReviewForm form) throws AccessRightsException, JsonProcessingException, ArtifactNameConflictException, ChangeVetoedException {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = new ReviewDto();
		review.setName(form.getReviewName());
		review.setDescription(form.getReviewName());
		review.setStartDate(new Date());

		review.setIsMergeRequest(form.isMergeRequest());

		// The merge target is only recorded for merge requests that actually have a target tracker
		// id.
		if (form.isMergeRequest() && form.getTargetTrackerId() != null) {
			review.setMergeTarget(form.getTargetTrackerId());
		}

		// The deadline text is trimmed to null when blank and parsed by FancyDate using the user
		// and the request locale.
		if (form.getDeadline() != null) {
			review.setEndDate(FancyDate.getInstance(StringUtils.trimToNull(form.getDeadline()), user, request.getLocale()));
		}

		review.setIsPublicReview(form.isPublicReview());

		List<UserDto> reviewers = getReviewers(user, form);
		List<UserDto> moderators = getModerators(user, form);
		review.setReviewers(reviewers);
		review.setModerators(moderators);
		review.setIsNecessaryBaselineSignature(form.isRequiresSignature());

		review.setNotifyModerators(form.isNotifyModerators());
		review.setNotifyReviewers(form.isNotifyReviewers());
		review.setNotifyOnItemUpdate(form.isNotifyOnItemUpdate());

		// Negative minimums are clamped to zero, so -2 becomes 0; a null value stays null and is
		// passed on unchanged.
		Integer minimumSignaturesRequired = form.getMinimumSignaturesRequired();
		if(minimumSignaturesRequired != null) {
			minimumSignaturesRequired = Math.max(0, minimumSignaturesRequired);
		}
		review.setMinimumSignaturesRequired(minimumSignaturesRequired);
		review.setRequiresSignatureFromReviewers(form.isRequiresSignatureFromReviewers());

		// For branch merge requests this reads the branch-diff lists from the session; otherwise
		// the collector for the review type supplies the items.
		List<TrackerItemDto> trackerItems = collectItems(request, form, context);

		//Items deleted on the branch are left out of the review
		@SuppressWarnings("unchecked")
		List<TrackerItemDto> deletedOnBranch = (List<TrackerItemDto>) context.getSessionMap().get("deletedOnBranch");

		// removeAll relies on TrackerItemDto equality to drop the items that the branch diff
		// marked as deleted.
		if (deletedOnBranch != null) {
			trackerItems.removeAll(deletedOnBranch);
		}

		//Reverse list order
		Collections.reverse(trackerItems);

		// guard for too many subjects
		trackerItems = truncateToMaximumSize(trackerItems);

		// A new baseline is used when no baseline is chosen (null or 0) or when the form came from
		// a baseline difference; otherwise the chosen baseline, for example 7, is passed to
		// createReviewFromExistingBaseline.
		boolean useBaselineForCreation = form.getBaselineId() == null || form.getBaselineId().equals(0)
				|| form.isFromBaselineDifference();

		//Keep original structure for a single tracker or for tracker item reviews, unless it is a branch merge request
		int trackerIdCount = form.getTrackerIds() == null ? 0 : form.getTrackerIds().size();
		// Tracker reviews with ids [4] or any item review keep the original structure; tracker
		// reviews with ids [4,5], and every branch merge request, do not.
		boolean keepOriginalStructure = !form.isBranchMergeRequest()
				&& ((form.getReviewType() == ReviewType.trackerReview && trackerIdCount == 1) || form.getReviewType() == ReviewType.trackerItemReview);

		if (useBaselineForCreation) {
			reviewSupport.createReview(review, trackerItems, user, request, StringUtils.trimToNull(form.getBaselineSignature()), keepOriginalStructure);
		} else {
			Integer baselineId = form.getBaselineId() == null || form.getBaselineId().equals(0) ? null : form.getBaselineId();
			reviewSupport.createReviewFromExistingBaseline(review, trackerItems, user, request, baselineId, keepOriginalStructure);
		}

		// Runs when the form holds either pair map, even if no mapping survives, so an empty pair
		// map can be saved. Each mapping value of the form "a-b" contributes b as the target for
		// the key's item: key 17 with "9-42" stores 17 to 42, and "9-42-1" also yields 42. Values
		// without a hyphen or with a non-numeric second part are skipped.
		if (form.getMergeItemPairs() != null || form.getPotentialPairs() != null) {
			Map<Integer, Integer> mergeItemPairIds = new HashMap<Integer, Integer>();

			if (form.getTargetItemMapping() != null && !form.getTargetItemMapping().isEmpty()) {
				for (Entry<Long, String> entry : form.getTargetItemMapping().entrySet()) {
					if (entry.getValue().indexOf("-") >= 0) {
						Integer targetId = Common.tryToCreateInteger(entry.getValue().split("-")[1]);

						if (targetId != null) {
							mergeItemPairIds.put(entry.getKey().intValue(), targetId);
						}
					}
				}
			}

			reviewSupport.saveMergeItemPairIds(user, review, mergeItemPairIds);
		}

		return review;
	}

	/**
	 * Returns the list itself when it is smaller than the cap, otherwise a subList view of the
	 * first 500 entries. Because createReview reverses the list first, 700 collected items keep
	 * the last 500 of the collector's order, original positions 699 down to 200.
	 */
	private List<TrackerItemDto> truncateToMaximumSize(List<TrackerItemDto> trackerItems) {
		int maximumSize = getMaximumReviewSize();

		if (trackerItems.size() < maximumSize) {
			return trackerItems;
		}

		return trackerItems.subList(0, maximumSize);
	}

	/**
	 * Removes any "branch" session attribute before looking up subjects; branch merge requests
	 * take their subjects from the branch-diff session lists, all other review types from the
	 * collector that accepts the form's review type.
	 */
	public List<? extends NamedDto> getReviewSubjects(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request= (HttpServletRequest) context.getNativeRequest();

		context.getSessionMap().put("branch", null);
		context.getSessionMap().remove("branch");

		if (form.isBranchMergeRequest()) {
			return getBranchMergeRequestSubjects(context);
		}

		ReviewItemCollector collector = getReviewItemCollector(form);

		return collector.getReviewSubjects(request, form);
	}

	/**
	 * Fills a throwaway ReviewDto with the form's moderators only so the review tracker's layout
	 * decorator can render choice field 1 as HTML.
	 */
	public String renderModerators(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = new ReviewDto();
		List<UserDto> moderators = getModerators(user, form);
		review.setModerators(moderators);

		return renderChoiceField(request, review, 1);
	}

	/**
	 * Same rendering as renderModerators, but with the form's reviewers set on the throwaway
	 * review and choice field 0.
	 */
	public String renderReviewers(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = new ReviewDto();
		List<UserDto> moderators = getReviewers(user, form);
		review.setReviewers(moderators);

		return renderChoiceField(request, review, 0);
	}

	/**
	 * Returns the chosen baseline's name and URL link as a small map, or null when no baseline id
	 * is set or the DAO finds no such baseline.
	 */
	public Map<String, String> getBaseline(UserDto user, CreateReviewForm form) {
		if (form.getBaselineId() == null) {
			return null;
		}

		Baseline baseline = artifactDao.getBaseline(form.getBaselineId());

		if (baseline != null) {
			HashMap<String, String> result = new HashMap<>();
			result.put("name", baseline.getName());
			result.put("url", baseline.getUrlLink());
			return result;
		}

		return null;
	}

	/**
	 * Counts subjects from the same sources collectItems uses, without the MAXIMUM_REVIEW_SIZE cap
	 * and without removing items deleted on the branch.
	 */
	public Integer getReviewStats(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();

		if (form.isBranchMergeRequest()) {
			List<TrackerItemDto> subjects = getBranchMergeRequestSubjects(context);
			return subjects.size();
		}

		ReviewItemCollector collector = getReviewItemCollector(form);
		return collector.getItemCount(request, form);
	}


	/**
	 * Fills the form's existing and potential merge item pairs, keyed by source item id, against
	 * the target tracker; branch merge requests are skipped. The potential pairs are computed with
	 * the already found pairs passed in, and the form must hold a target tracker id.
	 */
	public void getMergeRequestItemPairModel(ExternalContext context, CreateReviewForm form) {	
		if (form.isBranchMergeRequest()) return;
		
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();

		List<TrackerItemDto> sourceItems = collectItems(request, form, context);
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto targetTracker = trackerManager.findById(user, form.getTargetTrackerId());
		
		Map<TrackerItemDto, TrackerItemDto> mergeItemPairs = reviewControllerSupport.getMergeItemPairs(user, sourceItems, targetTracker); 
		Map<TrackerItemDto, TrackerItemDto> potentialPairs = reviewControllerSupport.getPotentialMergeItemPairs(user, sourceItems, mergeItemPairs, targetTracker);

		form.setMergeItemPairs( mapKeyToId(mergeItemPairs) );
		form.setPotentialPairs( mapKeyToId(potentialPairs) );
	}

	
	public Map<ProjectDto, Map<TrackerDto, Collection<NamedDto>>> getTrackerStatuses(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewItemCollector collector = getReviewItemCollector(form);
		List<TrackerItemDto> items = collector.getItems(request, form);

		return getTrackerStatuses(request, user, items);
	}

	/**
	 * Collects the distinct trackers of the items, groups them by project with Multimaps.index,
	 * and for each tracker loads the options of its status field. Both levels are TreeMaps without
	 * comparators, so ProjectDto and TrackerDto are ordered by their natural ordering.
	 */
	public Map<ProjectDto, Map<TrackerDto, Collection<NamedDto>>> getTrackerStatuses(HttpServletRequest request, UserDto user, List<TrackerItemDto> items) {
		Set<TrackerDto> trackers = new HashSet<TrackerDto>();

		for (TrackerItemDto item : items) {
			trackers.add(item.getTracker());
		}

		Map<ProjectDto, Map<TrackerDto, Collection<NamedDto>>> result = new TreeMap<ProjectDto, Map<TrackerDto, Collection<NamedDto>>>();

		Multimap<ProjectDto, TrackerDto> trackersByProject = Multimaps.index(trackers, new Function<TrackerDto, ProjectDto>() {
			@Override
			public ProjectDto apply(TrackerDto arg0) {
				return arg0.getProject();
			}
		});

		for (Entry<ProjectDto, Collection<TrackerDto>> entry : trackersByProject.asMap().entrySet()) {
			Map<TrackerDto, Collection<NamedDto>> statusByTracker = new TreeMap<TrackerDto, Collection<NamedDto>>();

			for (TrackerDto tracker : entry.getValue()) {
				Set<NamedDto> options = FieldHandler.getFieldOptions(request, user, tracker, TrackerItemFieldHandler.STATUS_LABEL_ID);
				statusByTracker.put(tracker, options);
			}

			result.put(entry.getKey(), statusByTracker);
		}

		return result;
	}

	/**
	 * Single source of review items for creation and pairing: the branch-diff session lists for
	 * branch merge requests, otherwise the collector for the review type.
	 */
	private List<TrackerItemDto> collectItems(HttpServletRequest request, CreateReviewForm form, ExternalContext context) {
		if (form.isBranchMergeRequest()) {
			return getBranchMergeRequestSubjects(context);
		}

		ReviewItemCollector collector = getReviewItemCollector(form);

		return collector.getItems(request, form);
	}

	public List<TrackerItemDto> collectItems(ExternalContext context, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		return collectItems(request, form, context);
	}

	/**
	 * Returns null when no injected collector accepts the form's review type.
	 */
	private ReviewItemCollector getReviewItemCollector(CreateReviewForm form) {
		for (ReviewItemCollector collector : collectors) {

			if (collector.accepts(form.getReviewType())) {
				return collector;
			}
		}

		return null;
	}

	/**
	 * An empty or null reviewer string yields an empty immutable list without touching the
	 * resolver.
	 */
	public List<UserDto> getReviewers(UserDto user, CreateReviewForm form) {
		if (StringUtils.isEmpty(form.getReviewers())) {
			return Collections.emptyList();
		}

		String reviewers = form.getReviewers();
		return getUsers(user, reviewers);
	}

	public List<UserDto> getModerators(UserDto user, CreateReviewForm form) {
		if (StringUtils.isEmpty(form.getModerators())) {
			return Collections.emptyList();
		}

		String moderators = form.getModerators();
		return getUsers(user, moderators);
	}

	/**
	 * Parses comma-separated "type-id" tokens and resolves each through EntityReferenceResolver:
	 * "1-15,1-22" calls resolve with (1,15) and (1,22). Tokens without a hyphen are skipped, and
	 * resolved entities that are not UserDto instances are dropped, so the result can be shorter
	 * than the input.
	 */
	public List<UserDto> getUsers(UserDto user, String reviewers) {
		if (reviewers == null) {
			return Collections.emptyList();
		}

		List<UserDto> result = new ArrayList<UserDto>();

		for (String userId : reviewers.split(",")) {
			if (userId.indexOf("-") > -1) {
				String[] parts = userId.split("-");
				ReferableDto entity = entityReferenceResolver.resolve(user, Common.tryToCreateInteger(parts[0]), Common.tryToCreateInteger(parts[1]));

				if (entity != null && entity instanceof UserDto) {
					result.add((UserDto)entity);
				}
			}
		}

		return result;
	}

	public Map<String, List<Map<String, Object>>> getAvailableBaselines(HttpServletRequest request, UserDto user, List<Integer> projectIds) {
		return getAvailableBaselines(request, user, projectIds, (TrackerDto) null);
	}

	/**
	 * Resolves the tracker id first, then lists that tracker's baselines through the private
	 * overload.
	 */
	public Map<String, List<Map<String, Object>>> getAvailableBaselines(HttpServletRequest request, UserDto user, List<Integer> projectIds, Integer trackerId) {
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		return getAvailableBaselines(request, user, projectIds, tracker);
	}

	/**
	 * Non-merge requests whose subjects come down to exactly one tracker, either a single-tracker
	 * review or an item review whose collector returns one subject, get that tracker's baselines.
	 * Every other case, including all merge requests, gets project-level baselines for the form's
	 * projects.
	 */
	public Map<String, List<Map<String, Object>>> getAvailableBaselines(ExternalContext context, UserDto user, CreateReviewForm form) {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();

		if (!form.isMergeRequest()) {
			if (ReviewType.trackerReview.equals(form.getReviewType()) && CollectionUtils.size(form.getTrackerIds()) == 1) {
				List<? extends NamedDto> trackers = getReviewSubjects(context, form);

				if (CollectionUtils.isNotEmpty(trackers)) {
					return getAvailableBaselines(request, user, form.getProjectIds(), (TrackerDto) trackers.get(0));
				}
			} else if (ReviewType.trackerItemReview.equals(form.getReviewType())) {
				List<? extends NamedDto> trackers = getReviewSubjects(context, form);

				if (CollectionUtils.size(trackers) == 1) {
					return getAvailableBaselines(request, user, form.getProjectIds(), (TrackerDto) trackers.get(0));
				}
			}
		}

		return getAvailableBaselines(request, user, form.getProjectIds());
	}

	/**
	 * With a tracker, returns its baselines under its project's name; without one, returns for
	 * each project only the baseline tags that have no parent. Keys are HTML-escaped project names
	 * in a TreeMap, so they come out sorted, and two projects with the same name share one key,
	 * the later one replacing the earlier.
	 */
	private Map<String, List<Map<String, Object>>> getAvailableBaselines(HttpServletRequest request, UserDto user, List<Integer> projectIds, TrackerDto tracker) {
		Map<String, List<Map<String, Object>>> result = new TreeMap<>();

		List<ProjectDto> projects = projectManager.findById(user, projectIds);

		if (tracker != null) {
			// The final argument true is passed to findArtifactBaselines unchanged.
			List<ArtifactRevision<TrackerDto>> baselines = artifactDao.findArtifactBaselines(user, tracker, true);

			List<Map<String, Object>> realBaselines = new ArrayList<Map<String, Object>>();
			for (ArtifactRevision<TrackerDto> revision : baselines) {
				if (revision.getTypeId().intValue() != 34) {	//revisions of type 34 are left out
					Map<String, Object> data = getBaselineAsMap(revision);
					realBaselines.add(data);
				}
			}

			result.put(StringEscapeUtils.escapeHtml(tracker.getProject().getName()), realBaselines);
		} else {

			for (ProjectDto project : projects) {
				List<ArtifactDto> projectBaselines = artifactDao.findBaselineTags(user, project, null);
				
				// remove tracker baseline tags
				List<ArtifactDto> toRemove = new ArrayList<>();
				for (ArtifactDto baseline : projectBaselines) {
					if (baseline.getParent() != null) {
						toRemove.add(baseline);
					}
				}
				
				projectBaselines.removeAll(toRemove);
				
				List<ArtifactRevision<ArtifactDto>> baselines = ArtifactRevision.wrap(projectBaselines);

				List<Map<String, Object>> realBaselines = new ArrayList<Map<String, Object>>();
				for (ArtifactRevision<ArtifactDto> revision : baselines) {
					if (revision.getTypeId().intValue() != 34) {	//revisions of type 34 are left out
						Map<String, Object> data = getBaselineAsMap(revision);
						realBaselines.add(data);
					}
				}

				result.put(StringEscapeUtils.escapeHtml(project.getName()), realBaselines);
			}
		}

		return result;
	}

	/**
	 * Uses the attached baseline's id when the revision has one, otherwise the revision's own id,
	 * paired with the revision name.
	 */
	private Map<String, Object> getBaselineAsMap(ArtifactRevision<? extends ArtifactDto> revision) {
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("id", revision.getBaseline() == null ? revision.getId() : revision.getBaseline().getId());
		data.put("name", revision.getName());
		return data;
	}

	/**
	 * Encodes each user as "groupTypeId-id", the format getUsers parses back; entries that are not
	 * UserDto instances are skipped.
	 */
	public List<String> getUserStrings(List<? extends NamedDto> reviewers) {
		Class<? extends NamedDto> clazz = UserDto.class;
		return getEntityStrings(reviewers, clazz);
	}

	public int getMaximumReviewSize() {
		return MAXIMUM_REVIEW_SIZE;
	}

	/**
	 * Lists the users from the id string that have none of the given license features. The ||
	 * stops checking once one feature is found, and an empty key list leaves hasLicense false, so
	 * every user is returned.
	 */
	public List<UserDto> getUsersWithoutLicense(UserDto user, String userIds, List<String> licenseFeatureKeys) {
		List<UserDto> users = getUsers(user, userIds);
		List<UserDto> usersWithoutLicense = new ArrayList<>();

		for (UserDto checkedUser : users) {

			boolean hasLicense = false;

			for (String licenseFeatureKey : licenseFeatureKeys) {
				hasLicense = hasLicense || userManager.isFeatureEnabledByLicense(checkedUser, licenseFeatureKey);
			}

			if (!hasLicense) {
				usersWithoutLicense.add(checkedUser);
			}
		}
		return usersWithoutLicense;
	}

	/**
	 * Builds the branch diff for the collected items and renders it to HTML. The source branch is
	 * the first item's tracker and the target is the form's target tracker; model entries are
	 * copied to request attributes so the JSP can read them. The diverged, created and deleted
	 * lists are then stored in the session, where getBranchMergeRequestSubjects and createReview
	 * read them; with no items the model stays empty and null values are stored.
	 */
	public String buildBranchDiffModel(ExternalContext context,
			 CreateReviewForm form,
			 MutableAttributeMap scope) throws JsonParseException, JsonMappingException, AccessRightsException, IOException, CloneNotSupportedException {
		HttpServletRequest request = (HttpServletRequest) context.getNativeRequest();
		ExtendedModelMap model = new ExtendedModelMap();

		List<TrackerItemDto> items = collectItems(context, form);

		if (CollectionUtils.isNotEmpty(items)) {
			TrackerDiffCommand command = new TrackerDiffCommand();
			command.setBranchId(items.get(0).getTracker().getId());
			command.setTargetBranchId(form.getTargetTrackerId());
			command.setMergeFromMaster(false);
			command.setIssueIds(form.getTrackerItemIds());
			trackerDiffMergeSupport.populateBranchDiffModel(request, command, model, null, null, false, true);

			for (Entry<String, Object> entry : model.asMap().entrySet()) {
				request.setAttribute(entry.getKey(), entry.getValue());
			}
		}

		// Set before rendering so the JSP sees it while producing the HTML.
		request.setAttribute("disableEditing", Boolean.TRUE);
		String branchDiffHtml =  ControllerUtils.renderJSP(request, "/bugs/tracker/branching/branchDiff.jsp?noActionMenuBar=true&isPopup=true");

		String[] keysToCopyToContext = {"divergedItems", "createdOnBranch", "deletedOnBranch"};

		for (String key : keysToCopyToContext) {
			context.getSessionMap().put(key, model.get(key));
		}

		return branchDiffHtml;
	}

	/**
	 * True when any subject selection (trackers, items, releases or a query) is present; the
	 * context and review type arguments are not read.
	 */
	public boolean isSelectionMergeRequest(ExternalContext externalContext, ReviewType reviewType, CreateReviewForm form) {
		return form.getTrackerIds() != null || form.getTrackerItemIds() != null || form.getReleaseIds() != null || form.getCbqlId() != null;
	}

	/**
	 * True only when the source tracker is a branch and the target is the tracker that branch
	 * comes from or another branch of it. With a source branched from tracker 10, target 10 or any
	 * branch of 10 gives true; any other target gives false.
	 */
	public boolean isBranchMergeRequest(ExternalContext externalContext, CreateReviewForm form) {
		UserDto user = ControllerUtils.getCurrentUser((HttpServletRequest) externalContext.getNativeRequest());

		if (form.getTargetTrackerId() == null) return false;
		TrackerDto targetTracker = trackerManager.findById(user, form.getTargetTrackerId());

		if (targetTracker == null) return false;

		TrackerDto sourceTracker = getSourceTracker(user, form);

		if (sourceTracker != null && sourceTracker.isBranch()) {
			Integer originalTrackerId = BranchDto.narrow(sourceTracker).getTrackerIdOfBranch();

			return targetTracker.isBranch()
					? originalTrackerId.equals(BranchDto.narrow(targetTracker).getTrackerIdOfBranch())
					: originalTrackerId.equals(targetTracker.getId());
		}

		return false;
	}

	/**
	 * Builds "groupTypeId-id" strings for the entries that are instances of clazz, taking the
	 * group type from GroupTypeClassUtils.
	 */
	private List<String> getEntityStrings(List<? extends NamedDto> reviewers, Class<? extends NamedDto> clazz) {
		List<String> userStrings = new ArrayList<String>();

		for (NamedDto reviewer: reviewers) {
			if (clazz.isInstance(reviewer)) {
				Integer groupTypeId = GroupTypeClassUtils.classToGroupType(clazz);
				userStrings.add(groupTypeId + "-" + reviewer.getId());
			}
		}

		return userStrings;
	}

	/**
	 * The review tracker is set on the review so the decorator can load its layout;
	 * getChoiceList's result for the given field index is returned as a String.
	 */
	private String renderChoiceField(HttpServletRequest request, ReviewDto review, int fieldIdx) {
		TrackerDto reviewTracker = getReviewTracker();
		review.setTracker(reviewTracker);

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		decorator.initForTrackerItem(review);
		Object renderValue = decorator.getChoiceList(fieldIdx);
		return (String) renderValue;
	}

	/**
	 * Concatenates diverged, created and deleted items in that order. Only the created and deleted
	 * lists are null-checked, so divergedItems must already be in the session, as
	 * buildBranchDiffModel stores it.
	 */
	@SuppressWarnings("unchecked")
	private List<TrackerItemDto> getBranchMergeRequestSubjects(ExternalContext context) {
		List<TrackerItemDto> subjects = new ArrayList<TrackerItemDto>();
		List<TrackerItemDto> divergedItems = (List<TrackerItemDto>) context.getSessionMap().get("divergedItems");
		List<TrackerItemDto> createdOnBranch = (List<TrackerItemDto>) context.getSessionMap().get("createdOnBranch");
		List<TrackerItemDto> deletedOnBranch = (List<TrackerItemDto>) context.getSessionMap().get("deletedOnBranch");
		subjects.addAll(divergedItems);

		if (createdOnBranch != null) {
			subjects.addAll(createdOnBranch);
		}


		if (deletedOnBranch != null) {
			subjects.addAll(deletedOnBranch);
		}
		return subjects;
	}


	/**
	 * Re-keys the pairs by source item id in the original iteration order; two source items with
	 * the same id keep only the later value.
	 */
	private Map<Integer, TrackerItemDto> mapKeyToId(Map<TrackerItemDto, TrackerItemDto> pairs) {
		Map<Integer, TrackerItemDto> result = new LinkedHashMap<Integer, TrackerItemDto>();
		
		for (Entry<TrackerItemDto, TrackerItemDto> entry :  pairs.entrySet()) {
			result.put(entry.getKey().getId(), entry.getValue());
		}
		return result;
	}

}
