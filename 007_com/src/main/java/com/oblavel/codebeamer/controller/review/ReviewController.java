/*
 * Spring MVC controller for the review module. It renders the review list, the merge request list,
 * a single review, paged item-list fragments, the comment (feedback) page, statistics and history,
 * and it handles review edits and item status updates. Most handlers follow the same path: get the
 * current user, run the user-group check in ReviewControllerSupport, load the review, then run
 * checkPermission for reviewer, moderator or public access. They then fill a Model that is either
 * returned with a JSP path or copied into request attributes and rendered to a string. An optional
 * revision selects a Baseline, so pages show the review and its items as they were then, and
 * editing is switched off while a revision is shown. Shared logic lives in the injected support
 * beans.
 */
package com.oblavel.codebeamer.controller.review;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.TreeMultimap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiffResult;
import com.oblavel.codebeamer.controller.review.merge.MergeRequestSupport;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.relations.LevelFilterFactory;
import com.oblavel.codebeamer.controller.support.relations.RelationItem;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.servlet.bugs.docview.RelationCategory;
import com.oblavel.codebeamer.servlet.bugs.docview.TrackerItemReferenceData;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Singleton bean whose fields are only injected collaborators and constants, so all request data
 * travels through method parameters, the Model and request attributes, never through instance
 * state.
 */
@Controller
public class ReviewController {

	/**
	 * Used only to warn when the comment form reference data cannot be loaded on the feedback
	 * page.
	 */
	private static final Logger logger = Logger.getLogger(ReviewController.class);

	/**
	 * Sentinel id: showReview(request, Integer) renders the review list instead of a single review
	 * when given this value.
	 */
	public static final Integer REVIEWS_REVIEW_ID = Integer.valueOf(0);

	/**
	 * View paths returned by the page handlers; the ajax handlers pass their own include JSP paths
	 * to ControllerUtils.renderJSP instead.
	 */
	private static final String SHOW_STATS_PAGE = "/reviews/statistics.jsp";

	private static final String SHOW_FEEDBACK_PAGE = "/reviews/feedback.jsp";

	private static final String SHOW_REVIEW_PAGE = "/reviews/review.jsp";

	private static final String SHOW_EDITOR_PAGE = "/reviews/edit.jsp";

	private static final String SHOW_REVIEWS_PAGE = "/reviews/reviews.jsp";

	private static final String SHOW_HISTORY = "/reviews/history.jsp";

	private static final String PENDING_MERGE_REQUESTS_PAGE = "/reviews/pendingMergeRequests.jsp";

	/**
	 * Only a default: showReviewItemList uses it when ShowReviewForm has no page size, and a page
	 * size from the form is taken as given.
	 */
	private static final Integer MAXIMUM_PAGE_SIZE = 50;

	/**
	 * Tracker types left out of the item list's reference data; the list is handed to the
	 * traceability level filter and applied again by filterReferencesByType. Arrays.asList gives a
	 * fixed-size list, so nothing can be added to it at runtime.
	 */
	private static final List<TrackerTypeDto> EXCLUDED_REFERENCE_TYPES = Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.WORKLOG, TrackerTypeDto.REVIEW, TrackerTypeDto.TESTRUN);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ReviewTreeBuilder reviewTreeBuilder;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private TrackerViewManager trackerViewManager;

	/**
	 * Holds most of the review logic used here: group permission checks, review lookup by id, form
	 * or revision, item wrapping and resolution, statistics, and detection of changed references.
	 */
	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private CreateReviewSupport createReviewSupport;

	@Autowired
	private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

	/**
	 * Source of Baseline objects, looked up by revision or by the review's item baseline id.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ReviewFilterSupport reviewFilterSupport;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Read only by findPreviousReviewBaselineId, which scans the review's field history.
	 */
	@Autowired
	private TrackerItemHistoryDao trackerItemHistoryDao;

	@Autowired
	private TestingManager testingManager;

	@Autowired
	private DocumentViewSupport documentViewSupport;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	@Autowired
	private MergeRequestSupport mergeRequestSupport;

	@Autowired
	private TraceabilitySupport traceabilitySupport;

	/**
	 * Builds the traceability filter that collects references for the items shown on one page of
	 * the item list.
	 */
	@Autowired
	private LevelFilterFactory levelFilterFactory;

	/**
	 * Used only for the paged and optionally grouped review list query.
	 */
	@Autowired
	private ReviewDao reviewDao;

	@RequestMapping(value = "/proj/review/reviews.spr", method = GET)
	public String showReviews(HttpServletRequest request, ListReviewsForm form, Model model) throws AccessRightsException {
		// Renders the review list. Without the read license it returns right after the two license
		// flags are added, so the page gets no list data and no permission check runs.
		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean hasReadLicense = reviewSupport.hasReadLicenseForReview();
		boolean hasEditLicense = reviewSupport.hasEditLicenseForReview();

		model.addAttribute("hasLicense", hasReadLicense);
		model.addAttribute("hasEditLicense", hasEditLicense);

		if (!hasReadLicense) {
			return SHOW_REVIEWS_PAGE;
		}

		// Runs only for licensed users and may throw AccessRightsException before any review is
		// loaded.
		this.reviewControllerSupport.checkPermissionUserGroupPermission(user);

		TrackerDto reviewTracker = reviewSupport.getReviewTracker();

		// Loads one page of reviews, grouped as the form asks; mergeRequests false selects the
		// normal review column set.
		populateReviewListAttributes(request, user, form, reviewTracker, false, model);

		model.addAttribute("onlyOpen", form.isOnlyOpen());
		model.addAttribute("showMergeRequests", form.isShowMergeRequests());
		model.addAttribute("command", form);
		// All grouping choices are offered so the page can build its grouping selector.
		model.addAttribute("groupingOptions", ReviewGrouping.values());

		return SHOW_REVIEWS_PAGE;
	}

	/**
	 * Show the comments of the review and of its items.
	 *
	 * @param request
	 * @param reviewId
	 * @param filter
	 * @param model
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/review/feedback.spr", method = GET)
	public String showFeedback(HttpServletRequest request, @RequestParam("reviewId") Integer reviewId, @RequestParam(value = "filter", required = false) ReviewCommentFilter filter, @RequestParam(value = "revision", required = false) Integer revision, Model model)
			throws AccessRightsException {
		// The second argument of the group check is true on the read-only pages (feedback,
		// statistics, history, single review) and false on the editor handlers.
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user, true);

		// An empty result is not an error: the handler skips everything below and renders the page
		// with only the revision attribute.
		Optional<ReviewDto> reviewOptional = reviewControllerSupport.findReview(user, reviewId, revision);

		if (reviewOptional.isPresent()) {
			ReviewDto review = reviewOptional.get();
			// Throws AccessRightsException unless the user is reviewer or moderator of the review,
			// or the review is public.
			checkPermission(user, review);

			// A revision selects a historical Baseline; without a revision baseline is null and
			// the current state is used.
			Baseline baseline = revision == null ? null : artifactDao.getBaseline(revision);
			// The review's items are reloaded for the user through trackerItemManager.findById
			// before they are wrapped.
			List<TrackerItemDto> children = this.trackerItemManager.findById(user, reviewSupport.reviewItemsInReview(user, review, baseline));

			TrackerSimpleLayoutDecorator trackerDecorator = new TrackerSimpleLayoutDecorator(request);
			List<TrackerItemAttachmentGroup> itemAttachments = new ArrayList<>();
			// Decorating the review as row 0 lets getAttachments(false) return the review's own
			// attachment groups; filterReviewComments narrows these, and they are the first
			// entries of itemAttachments.
			trackerDecorator.initRow(review, 0, 0);
			itemAttachments.addAll(reviewSupport.filterReviewComments(trackerDecorator.getAttachments(false)));

			List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(children);

			// if it is not a baseline we show the comments of the items
			if (baseline == null) {
				// In the current state the wrapped items are resolved without a baseline, and the
				// result replaces the list whose comments are read below.
				reviewItems = reviewControllerSupport.resolveReviewItems(user, reviewItems, null, false);
			} else {
				// we load the baseline revision of the items
				List<TrackerItemRevisionDto> itemRevisions = reviewItems.stream().map(item -> new TrackerItemRevisionDto(item, baseline.getItemRevision(item.getId()), baseline)).collect(Collectors.toList());
				// Each item was paired with the revision recorded for it in the baseline;
				// findRevisions loads them together and getDto unwraps them, so comments come from
				// that historical state.
				itemRevisions = trackerItemDao.findRevisions(user, itemRevisions);
				reviewItems = reviewControllerSupport.wrapToReviewItem(itemRevisions.stream().map(ReferenceDto::getDto).collect(Collectors.toList()));
			}

			for (TrackerItemDto child : reviewItems) {
				// Item comments are appended after the review's own, so the counts and the list
				// cover the review and every item.
				itemAttachments.addAll(reviewSupport.getAttachments(request, child));
			}

			// LinkedHashMap keeps ReviewCommentFilter's declaration order for display. The counts
			// are taken before the selected filter is applied, so each option shows its full
			// number: with 10 comments of which 3 match option X, X shows 3 even while another
			// filter is active.
			Map<ReviewCommentFilter, Integer> counts = new LinkedHashMap<>();
			// number of comments matching each filter option
			for (ReviewCommentFilter filterOption : ReviewCommentFilter.values()) {
				int count = 0;

				for (TrackerItemAttachmentGroup attachment : itemAttachments) {
					if (filterOption.filter(user, attachment)) {
						count++;
					}
				}

				counts.put(filterOption, count);
			}

			// Sorting and then reversing gives descending natural order of
			// TrackerItemAttachmentGroup; the tree below is built from this order.
			Collections.sort(itemAttachments);
			Collections.reverse(itemAttachments);

			// A null filter keeps everything; otherwise non-matching groups are removed through
			// the iterator, which avoids ConcurrentModificationException on the list being walked.
			if (filter != null) {
				for (Iterator<TrackerItemAttachmentGroup> i = itemAttachments.iterator(); i.hasNext(); ) {
					if (!filter.filter(user, i.next())) {
						i.remove();
					}
				}
			}

			// The flattened tree is what gets paginated, so the page size counts nodes, replies
			// included, not only top-level comments.
			List<ItemAttachmentNode> flatNodes = getFlatCommentTree(itemAttachments);

			// The requested page is read from the request, rebuilt for flatNodes by getPage and
			// written back, so the pager works with the page for this list.
			PaginatedDtoList<ItemAttachmentNode> currentPage = ControllerUtils.getCurrentPage(request);
			currentPage = PaginatedDtoList.getPage(flatNodes, currentPage);
			ControllerUtils.setCurrentPage(request, currentPage);

			// getPage is called again to obtain the nodes of that page; only these nodes are
			// touched by the date check below.
			List<ItemAttachmentNode> page = PaginatedDtoList.getPage(flatNodes, currentPage).getList();

			// When the review has an item baseline, every node on the page is given that
			// baseline's creation date through disableIfAddedBeforeDate; without one, no node is
			// changed.
			Baseline reviewItemBaseline = artifactDao.getBaseline(review.getReviewItemBaselineIds());
			if (reviewItemBaseline != null) {
				Date baselineDate = reviewItemBaseline.getCreatedAt();
				for (ItemAttachmentNode node : page) {
					node.disableIfAddedBeforeDate(baselineDate);
				}
			}

			model.addAttribute("pageNumber", Integer.valueOf(currentPage.getPageNumber()));
			model.addAttribute("pageSize", Integer.valueOf(Config.getItemsPerPage()));
			model.addAttribute("review", review);
			// itemAttachments holds the page object for the current page, not the full list.
			model.addAttribute("itemAttachments", currentPage);
			model.addAttribute("decorated", trackerDecorator);
			model.addAttribute("counts", counts);
			model.addAttribute("filter", filter);

			TrackerDto reviewItemTracker = reviewSupport.getReviewItemTracker();

			// Adding comments needs issue_comment_add on the review item tracker, and it is
			// refused whenever a revision is shown.
			int access = EntityCache.getInstance(user).getAccess(reviewItemTracker);
			boolean canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
			model.addAttribute("canAddComment", Boolean.valueOf(revision == null && canAddCommentsAttachments));

			// The comment form targets the review itself: the task id is the review id and the
			// tracker id is the review's tracker.
			AddAttachmentCommand commentCommand = new AddAttachmentCommand();
			commentCommand.setTask_id(reviewId);
			commentCommand.setTracker_id(review.getTracker().getId());
			model.addAttribute("commentCommand", commentCommand);

			// The attachment form's reference data goes straight into request attributes; any
			// exception is only logged as a warning, so the page still renders without that data.
			try {
				Map<String, Object> commentModel = addAttachmentSupport.getReferenceData(request, user, commentCommand);
				for (Map.Entry<String, Object> entry : commentModel.entrySet()) {
					request.setAttribute(entry.getKey(), entry.getValue());
				}
			} catch (Exception e) {
				logger.warn("Unable to load comment model: " + e.getMessage());
			}
		}

		// Set on both paths, also when no review was found.
		model.addAttribute("revision", revision);

		return SHOW_FEEDBACK_PAGE;
	}

	/**
	 * Builds a comment tree from the attachments and flattens it.
	 *
	 * @param itemAttachments
	 *            The attached documents
	 *
	 * @return The flat list of nodes
	 */
	private List<ItemAttachmentNode> getFlatCommentTree(List<TrackerItemAttachmentGroup> itemAttachments) {
		// build turns the already sorted and filtered groups into a comment tree, and flatten
		// turns the tree back into one list in display order, which the caller pages.
		ItemAttachmentTreeBuilder commentTreeBuilder = new ItemAttachmentTreeBuilder(itemAttachments);
		List<ItemAttachmentNode> commentTree = commentTreeBuilder.build();
		return commentTreeBuilder.flatten(commentTree);
	}

	/**
	 * Render the statistical view of the reviews modul.
	 *
	 * @param request
	 * @param model
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/review/statistics.spr", method = GET)
	public String showStatistics(HttpServletRequest request, @RequestParam("reviewId") Integer reviewId, @RequestParam(value = "revision", required = false) Integer revision, Model model) throws AccessRightsException {
		// The second argument of the group check is true, as on the other read-only pages.
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user, true);

		Optional<ReviewDto> reviewOptional = reviewControllerSupport.findReview(user, reviewId, revision);
		// The selected revision's baseline decides which state the current statistics describe;
		// with no revision it is null, and that null is checked at the previous-version step.
		Baseline baseline = reviewControllerSupport.getBaseline(revision);
		boolean hasEditLicense = reviewSupport.hasEditLicenseForReview();
		model.addAttribute("hasEditLicense", hasEditLicense);

		// Statistics need both a found review and the edit license; otherwise only the decorator,
		// revision and user are added below.
		if (reviewOptional.isPresent() && hasEditLicense) {
			ReviewDto review = reviewOptional.get();
			checkPermission(user, new ReviewDto(review));

			// build review statistics
			Map<UserDto, ReviewStats> stastPerUser = reviewControllerSupport.buildReviewStatsByReviewer(user, review, baseline);
			// The per-reviewer stats feed both the reviewer table and the overall pie chart.
			model.addAttribute("stastPerUser", stastPerUser);

			// The chart sums the per-reviewer numbers into one ReviewStats; see
			// getCombinedStatsChart.
			String pieChart = getCombinedStatsChart(request, stastPerUser, "review.statistics.overall.stats.label");
			model.addAttribute("pieChart", pieChart);

			// The same true flag is passed when the previous version's per-item stats are built,
			// so both columns are computed alike.
			Map<TrackerItemDto, ReviewStats> statsPerItem = reviewControllerSupport.buildReviewStatsByTrackerItem(user, review, baseline, true);
			model.addAttribute("statsPerItem", statsPerItem);

			// The creation baseline is shown only when the review recorded one.
			if (review.getCreationBaselineId() != null) {
				Baseline creationBaseline = artifactDao.getBaseline(review.getCreationBaselineId());
				model.addAttribute("creationBaseline", creationBaseline);
			}

			// previous version stats are shown for a selected revision or for a review that is not resolved or closed
			Integer reviewBaselineId = findPreviousReviewBaselineId(user, review, baseline);
			// findPreviousReviewBaselineId chooses the id differently with and without a selected
			// baseline; see that method.
			if (reviewBaselineId != null && (baseline != null || !review.isResolvedOrClosed())) {
				Baseline previousBaseline = artifactDao.getBaseline(reviewBaselineId);
				// The review's own version within the previous baseline; if the baseline has no
				// entry for the review, the block is skipped and hasPreviousVersion stays unset.
				Integer reviewVersion = previousBaseline.getItemRevision(reviewId);
				if (reviewVersion != null) {
					// The review revision is looked up by id and version alone, without passing a
					// Baseline.
					TrackerItemRevisionDto previousRevision = trackerItemDao.findRevision(new TrackerItemRevisionDto(reviewId, reviewVersion, null));

					// The previous figures use the same builders as the current ones, fed with the
					// review as it was then and with the previous baseline.
					ReviewDto reviewPreviousVersion = new ReviewDto(previousRevision.getDto());
					Map<UserDto, ReviewStats> stastPerUserPrevious = reviewControllerSupport.buildReviewStatsByReviewer(user, reviewPreviousVersion, previousBaseline);
					model.addAttribute("stastPerUserPrevious", stastPerUserPrevious);

					String pieChartPrevious = getCombinedStatsChart(request, stastPerUserPrevious, "review.statistics.overall.stats.previous.label");
					model.addAttribute("pieChartPrevious", pieChartPrevious);

					Map<TrackerItemDto, ReviewStats> statsPerItemPrevious = reviewControllerSupport.buildReviewStatsByTrackerItem(user, reviewPreviousVersion, previousBaseline, true);
					model.addAttribute("statsPerItemPrevious", statsPerItemPrevious);

					model.addAttribute("hasPreviousVersion", Boolean.TRUE);
				}
			}

			model.addAttribute("review", review);

			// Loaded without a baseline, so the merge request details reflect the current items
			// even when a revision is shown.
			List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);
			List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(children);

			boolean branchMergeRequest = reviewControllerSupport.isBranchMergeRequest(user, review, reviewItems);

			if (review.isMergeRequest()) {
				// Provide extra info for source & target branches
				model.addAttribute("branchMergeRequest", branchMergeRequest);
				// The tracker of the first review item is taken as the source branch.
				model.addAttribute("sourceBranch", reviewItems.get(0).getReviewItem().getTracker());

				// the target branch is loaded through the entity cache
				TrackerDto targetBranch = EntityCache.getInstance(user).getTracker(review.getMergeTarget());
				model.addAttribute("targetBranch", targetBranch);
			}
		}

		// Put on the request rather than the model, and set even when no review was found.
		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		model.addAttribute("revision", revision);
		model.addAttribute("user", user);
		return SHOW_STATS_PAGE;
	}

	@RequestMapping(value = "/proj/review/history.spr", method = GET)
	public String showReviewHistory(HttpServletRequest request, @RequestParam("reviewId") Integer reviewId, Model model) throws AccessRightsException {
		// Lists the review's baseline revisions together with the creation time of each revision's
		// baseline.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user, true);

		ReviewDto review = new ReviewDto(this.trackerItemManager.findById(user, reviewId));
		// Each revision carries its Baseline; the extra date column below reads getBaseline() of
		// every entry.
		List<TrackerItemRevisionDto> reviewRevisions = reviewControllerSupport.getReviewBaselineRevisions(user, review);
		model.addAttribute("revisions", reviewRevisions);
		model.addAttribute("review", review);

		model.addAttribute("hasLicense", Boolean.valueOf(reviewSupport.hasReadLicenseForReview()));

		TrackerDto reviewTracker = reviewSupport.getReviewTracker();

		// false selects the normal review column set; the list handlers pass their mergeRequests
		// flag instead.
		List<TrackerLayoutLabelDto> layoutList = reviewSupport.getReviewViewFields(this.trackerViewManager.getTrackerViewFields(user, request.getLocale(), reviewTracker, null, null), false);
		// removing field 81 from the extra columns
		layoutList = layoutList.stream().filter(field -> !field.getId().equals(81)).collect(Collectors.toList());
		model.addAttribute("layoutList", layoutList);

		// FastDateFormat is thread-safe, so this one instance formats every revision date below in
		// the user's pattern, time zone and locale.
		FastDateFormat dateFormat = FastDateFormat.getInstance(user.getDateTimeFormatPattern(), user.getTimeZone(), request.getLocale());

		// Keyed by the revision object itself; two revisions that are equal by equals would make
		// Collectors.toMap throw IllegalStateException.
		Map<TrackerItemRevisionDto, String> baselineExtraColumn = reviewRevisions.stream().collect(Collectors.toMap(Function.identity(), revisionDto -> dateFormat.format(revisionDto.getBaseline().getCreatedAt())));
		model.addAttribute("baselineExtraColumn", baselineExtraColumn);

		model.addAttribute("decorator", new ReviewLayoutDecorator(request));

		return SHOW_HISTORY;
	}

	@RequestMapping(value = "/proj/review/mergeRequests.spr", method = GET)
	public String showPendingMergeRequests(HttpServletRequest request, @RequestParam(value =  "tracker_id", required = false) Integer trackerId, @RequestParam(value = "onlyOpen", defaultValue = "true") boolean onlyOpen, Model model)
			throws AccessRightsException {
		// The merge requests arrive already paged from the support class, using the paging state
		// taken from the request.
		UserDto user = ControllerUtils.getCurrentUser(request);
		PaginatedDtoList<Object> currentPage = ControllerUtils.getCurrentPage(request);

		PaginatedDtoList<TrackerItemDto> pendingMergeRequests = reviewControllerSupport.getMergeRequestsForTracker(request, user, trackerId, onlyOpen, currentPage);

		TrackerDto reviewTracker = reviewSupport.getReviewTracker();

		List<ReviewGroupResultDto> groupDtos = new ArrayList<>();

		// Each item is wrapped in a ReviewGroupResultDto so the shared list rendering can be
		// reused with grouping None.
		for (TrackerItemDto item : pendingMergeRequests.getList()) {
			ReviewGroupResultDto groupDto = new ReviewGroupResultDto();
			groupDto.setReview(item);
			groupDtos.add(groupDto);
		}

		// The wrapper page copies page number, page size and full list size from the source page,
		// so the pager shows the true total even though only one page of items was wrapped.
		PaginatedDtoList<ReviewGroupResultDto> groupResult = new PaginatedDtoList<>(pendingMergeRequests.getPageNumber(), pendingMergeRequests.getObjectsPerPage(), groupDtos, pendingMergeRequests.getFullListSize());

		// mergeRequests true selects the merge request column set.
		populateReviewListAttributes(request, user, reviewTracker, true, model, ReviewGrouping.None, groupResult);
		model.addAttribute("hasLicense", Boolean.valueOf(reviewSupport.hasReadLicenseForReview()));
		model.addAttribute("hasEditLicense", Boolean.valueOf(reviewSupport.hasEditLicenseForReview()));
		model.addAttribute("trackerId", trackerId);
		model.addAttribute("onlyOpen", onlyOpen);
		return PENDING_MERGE_REQUESTS_PAGE;
	}

	/**
	 * Find the first item baseline before the selected baseline
	 *
	 * @param user
	 * @param review
	 * @param baseline
	 * @return
	 */
	private Integer findPreviousReviewBaselineId(UserDto user, ReviewDto review, Baseline baseline) {
		// In case we do not have a baseline, we show the latest statistics and compare it with the previous
		if (baseline == null) {
			// Starting value is the review's current review baseline id; it is returned unchanged
			// only when no history entry belongs to the matched field.
			Integer reviewBaselineId = review.getReviewBaselineId();

			// Entries are walked in the order the DAO returns them.
			List<TrackerItemHistoryEntryDto> history = this.trackerItemHistoryDao.findByItemId(user, review.getId());
			// The field id the history is matched against; entries without a field are skipped by
			// the null check below.
			Integer reviewBaselineFieldId = TrackerLayoutLabelDto.getCustomFieldId(1);

			for (TrackerItemHistoryEntryDto historyEntry : history) {
				if (historyEntry.getField() != null && historyEntry.getField().getId().equals(reviewBaselineFieldId)) {
					// The first matched entry whose new value gives a non-null Integer wins. A
					// matched value that gives null overwrites the starting value and the scan
					// goes on, so values "abc", "17" in that order yield 17, while a lone "abc"
					// yields null.
					reviewBaselineId = Common.tryToCreateInteger(historyEntry.getNewValue());
					if (reviewBaselineId != null) {
						break;
					}
				}
			}

			return reviewBaselineId;

		} else {
			// in case we have a baseline we get the list of the baseline revisions, and find the one before

			List<TrackerItemRevisionDto> reviewRevisions = reviewControllerSupport.getReviewBaselineRevisions(user, review);

			boolean currentBaselinePassed = false;
			for (TrackerItemRevisionDto revision : reviewRevisions) {
				// The selected baseline is found by id, and the entry right after it is returned.
				// With baselines [30, 20, 10] and 20 selected the result is 10; with 10 selected,
				// or with 20 missing from the list, the result is null.
				if (revision.getBaseline().getId().equals(baseline.getId())) {
					currentBaselinePassed = true;
					continue;
				}

				if (currentBaselinePassed) {
					return revision.getBaseline().getId();
				}
			}
		}

		return null;
	}

	/**
	 * Render the stats in one pie chart diagram.
	 */
	private String getCombinedStatsChart(HttpServletRequest request, Map<UserDto, ReviewStats> stastPerUser, String titleCode) {
		// Merges the per-reviewer numbers into one ReviewStats whose accepted, rejected and total
		// values become the three slices.
		ReviewStats combinedStats = reviewControllerSupport.buildCombinedReviewStatsByReviever(stastPerUser);
		StringBuilder pieChartMarkup = new StringBuilder();
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

		String title = messageResolver.getMessage(titleCode);
		// The literal {point.y} is passed as the message argument so it stays in the tooltip text
		// as a placeholder for the chart's own formatting.
		String itemCountFormat = messageResolver.getMessage("review.statistics.item.count.tooltip", "{point.y}");
		String tooltipFormat = "{point.percentage:.1f}% (" + itemCountFormat + ")";
		// Wiki plugin markup; the seriespaint colours are matched to the slices in the order they
		// are appended below.
		pieChartMarkup.append("[{ PieChart title='" + title + "' threed='true' width='500' seriespaint='#00a85d,#B31317,#ababab' threed='false' format='" + tooltipFormat + "'\n\n");
		pieChartMarkup.append(messageResolver.getMessage("review.approved.label")).append(", ").append(combinedStats.getAccepted()).append("\n");
		pieChartMarkup.append(messageResolver.getMessage("review.needMoreWork.label")).append(", ").append(combinedStats.getRejected()).append("\n");
		// The third slice is everything neither accepted nor rejected: a total of 10 with 4
		// accepted and 3 rejected gives 3 not reviewed.
		pieChartMarkup.append(messageResolver.getMessage("review.notReviewed.label")).append(", ").append(combinedStats.getTotal() - combinedStats.getAccepted() - combinedStats.getRejected()).append("\n");

		pieChartMarkup.append("}]");
		// The markup is rendered to HTML by the wiki processor, and the resulting string goes into
		// the model as is.
		return wikiMarkupProcessor.transformToHtml(request, pieChartMarkup.toString(), "W");
	}

	@RequestMapping(value = "/ajax/review/review.spr", method = GET)
	@ResponseView
	public String getReviewPage(HttpServletRequest request, @ModelAttribute("command") ShowReviewForm form, Model model) throws AccessRightsException, IOException, ParseException {
		// The include JSP is rendered from request attributes, so the form is set there as well as
		// in the model.
		request.setAttribute("command", form);
		// Full list include; getReviewFragment runs the same pipeline with the rows-only include.
		return showReviewItemList(request, form, model, "/reviews/includes/reviewList.jsp");
	}

	@RequestMapping(value = "/ajax/review/reviewFragment.spr", method = GET)
	@ResponseView
	public String getReviewFragment(HttpServletRequest request, @ModelAttribute("command") ShowReviewForm form, Model model) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, ParseException {
		// Same pipeline as getReviewPage, but renders only the item rows, for loading further
		// pages of the list.
		request.setAttribute("command", form);
		return showReviewItemList(request, form, model, "/reviews/includes/reviewItemRows.jsp");
	}

	private void copyModelToRequest(Model model, HttpServletRequest request) {
		// Needed because ControllerUtils.renderJSP renders from the request. Every model attribute
		// becomes a request attribute of the same name and replaces any earlier value.
		for (Map.Entry<String, Object> entry : model.asMap().entrySet()) {
			request.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	@RequestMapping(value = "/ajax/review/getReviewItemReferences.spr", method = GET)
	@ResponseView
	public String getReviewItemReferences(HttpServletRequest request, @RequestParam("task_id") Integer reviewItemId) throws AccessRightsException {
		// Loads one review item, its review and the references of the item it wraps, then marks
		// which referenced items have newer versions.
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		TrackerItemDto reviewItem = this.trackerItemManager.findById(user, reviewItemId);
		// A null result from findById is always reported as AccessRightsException.
		if (reviewItem == null) {
			throw new AccessRightsException("User " + user + " has no permission to access the review item");
		}

		ReviewItemDto reviewItemDto = new ReviewItemDto(reviewItem);

		TrackerItemDto review = this.trackerItemManager.findById(user, reviewItemDto.getReview().getId());

		// References are loaded at the review's item baseline id.
		Integer baselineId = new ReviewDto(review).getReviewItemBaselineIds();

		TrackerItemDto originalItem = reviewItemDto.getReviewItem();
		// Only test runs and reviews are excluded here, fewer types than EXCLUDED_REFERENCE_TYPES
		// uses on the item list.
		List<TrackerTypeDto> excludedTypes = Arrays.asList(TrackerTypeDto.TESTRUN, TrackerTypeDto.REVIEW);
		TrackerItemReferenceData referenceData = this.trackerItemRelationsControllerSupport.getTrackerItemReferenceData(originalItem, baselineId, request, excludedTypes, true, false);
		request.setAttribute("referenceData", referenceData);

		// Current pass: with a null baseline id each endpoint is compared with its latest state.
		// Changed items go to newVersions and deleted ones to deletedNewVersions, both keyed by
		// item id with the newer version as value.
		Map<Integer, Integer> newVersions = new HashMap<>();
		Map<Integer, Integer> deletedNewVersions = new HashMap<>();
		getNewVersionsOfReferenceEndpoints(request, user, referenceData.getOutgoingReferences(), null, newVersions, deletedNewVersions);
		getNewVersionsOfReferenceEndpoints(request, user, referenceData.getIncomingReferences(), null, newVersions, deletedNewVersions);
		getNewVersionsOfAssociationEndpoints(request, user, referenceData.getOutgoingAssociations(), null, newVersions, deletedNewVersions, true);
		getNewVersionsOfAssociationEndpoints(request, user, referenceData.getIncomingAssociations(), null, newVersions, deletedNewVersions, false);

		Map<Integer, Integer> newVersionsBeforeRestart = new HashMap<>();
		// The second pass compares against the previous review baseline. No deleted map is given,
		// so deleted endpoints are dropped there, because the per-endpoint overload skips a null
		// target map.
		final Integer previousBaselineId = reviewControllerSupport.getPreviousReviewBaselineId(user, new ReviewDto(review));
		if (previousBaselineId != null) {
			getNewVersionsOfReferenceEndpoints(request, user, referenceData.getOutgoingReferences(), previousBaselineId, newVersionsBeforeRestart, null);
			getNewVersionsOfReferenceEndpoints(request, user, referenceData.getIncomingReferences(), previousBaselineId, newVersionsBeforeRestart, null);
			// Like the reference calls just above, these association results are written into
			// newVersionsBeforeRestart, kept apart from the current ones.
			getNewVersionsOfAssociationEndpoints(request, user, referenceData.getOutgoingAssociations(), previousBaselineId, newVersionsBeforeRestart, null, true);
			getNewVersionsOfAssociationEndpoints(request, user, referenceData.getIncomingAssociations(), previousBaselineId, newVersionsBeforeRestart, null, false);
		}

		// previousBaselineId may be null; the JSP receives it either way.
		request.setAttribute("previousBaselineId", previousBaselineId);
		request.setAttribute("baselineId", baselineId);
		request.setAttribute("newVersions", newVersions);
		request.setAttribute("deletedNewVersions", deletedNewVersions);
		request.setAttribute("newVersionsBeforeRestart", newVersionsBeforeRestart);
		// isReview marks for the shared references include that it is rendered inside a review.
		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		request.setAttribute("isReview", Boolean.TRUE);

		return ControllerUtils.renderJSP(request, "/reviews/includes/reviewItemReferences.jsp");
	}

	private void getNewVersionsOfReferenceEndpoints(HttpServletRequest request, UserDto user, List<RelationCategory> references, Integer baselineId, Map<Integer, Integer> newVersions, Map<Integer, Integer> deletedNewVersions) {
		// A null category list means nothing to check, and both maps stay unchanged.
		if (references == null) {
			return;
		}

		// The baseline is loaded once per call, not once per relation.
		Baseline baseline = baselineId == null ? null : artifactDao.getBaseline(baselineId);

		for (RelationCategory category : references) {
			for (RelationItem relationItem : category.getRelations()) {
				BaseDto referenced = relationItem.getTarget();
				// Every relation target goes to the per-endpoint overload, which ignores targets
				// that are not tracker items.
				getNewVersionsOfReferenceEndpoints(request, user, newVersions, deletedNewVersions, baseline, referenced);
			}
		}
	}

	private void getNewVersionsOfAssociationEndpoints(HttpServletRequest request, UserDto user, List<RelationItem> associations, Integer baselineId, Map<Integer, Integer> newVersions, Map<Integer, Integer> deletedNewVersions, boolean isOutgoing) {
		// An empty or null association list is skipped without loading the baseline.
		if (CollectionUtils.isNotEmpty(associations)) {
			Baseline baseline = baselineId == null ? null : artifactDao.getBaseline(baselineId);

			for (RelationItem relationItem : associations) {
				// isOutgoing picks the association's "to" end for outgoing associations and its
				// "from" end for incoming ones.
				VersionReferenceDto referenced = (isOutgoing ? relationItem.getAssociationObject().getTo() : relationItem.getAssociationObject().getFrom());

				// Only ends whose DTO is a tracker item are checked; other artifact ends are
				// skipped.
				if (referenced.getDto() != null && referenced.getDto() instanceof TrackerItemDto) {
					getNewVersionsOfReferenceEndpoints(request, user, newVersions, deletedNewVersions, baseline, referenced.getDto());
				}
			}
		}
	}

	private void getNewVersionsOfReferenceEndpoints(HttpServletRequest request, UserDto user, Map<Integer, Integer> newVersions, Map<Integer, Integer> deletedNewVersions, Baseline baseline, BaseDto referenced) {
		// Records the item id with the newer version, in deletedNewVersions when that version is
		// deleted and in newVersions otherwise. Item 5 referenced at version 3 with a newer
		// version 4 gives {5=4}.
		if (referenced instanceof TrackerItemDto) {
			TrackerItemDto referencedItem = (TrackerItemDto) referenced;

			TrackerItemDto newVersion = getNewVersionIfupdated(request, user, referencedItem, baseline);

			if (newVersion != null) {
				Map<Integer, Integer> targetMap = newVersion.isDeleted() ? deletedNewVersions : newVersions;

				// Callers pass null for a map whose results they do not need; that kind of result
				// is then dropped.
				if (targetMap != null) {
					targetMap.put(referencedItem.getId(), newVersion.getVersion());
				}
			}
		}
	}

	private TrackerItemDto getNewVersionIfupdated(HttpServletRequest request, UserDto user, TrackerItemDto referencedItem, Baseline baseline) {
		TrackerItemDto newVersion = null;

		// With a baseline, the "new" version is the item as recorded in that baseline, and no
		// deleted-flag handling is needed.
		if (baseline != null) {
			newVersion = getItemUnderBaseline(referencedItem, baseline);
		} else {
			// referencedItem is replaced by its stored revision, so the version compared below is
			// that revision's version.
			TrackerItemRevisionDto revision = trackerItemDao.findRevision(new TrackerItemRevisionDto(referencedItem, referencedItem.getVersion(), null));
			referencedItem = revision.getDto();
			EntityCache entityCache = EntityCache.getInstance(user);
			// The cache is switched to ignore the deleted flag so findById also returns deleted
			// items. The old options are restored in finally, even if findById throws, so later
			// lookups through the same cache instance see them unchanged.
			EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			try {
				newVersion = trackerItemManager.findById(user, referencedItem.getId());
			} finally {
				entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
			}
		}

		// An item counts as updated only when the versions differ and either the new version is
		// deleted or more than the suspected flag changed. A change of the suspected flag alone,
		// equal versions or a null lookup all give null.
		if (newVersion != null && referencedItem.getVersion().compareTo(newVersion.getVersion()) != 0) {
			if (newVersion.isDeleted() || !reviewControllerSupport.onlySuspectedFlagChanged(request, referencedItem, newVersion)) {
				return newVersion;
			}
		}

		return null;
	}

	private TrackerItemDto getItemUnderBaseline(TrackerItemDto item, Baseline baseline) {
		// The revision recorded for the item in the baseline is looked up and loaded; the returned
		// DTO carries that revision's version.
		Integer itemRevision = baseline.getItemRevision(item.getId());
		TrackerItemRevisionDto revision = trackerItemDao.findRevision(new TrackerItemRevisionDto(item.getId(), itemRevision, baseline));
		return revision.getDto();
	}

	/**
	 * Shows the review list or a single review, binding the form from the request parameters.
	 */
	public ModelAndView showReview(HttpServletRequest request, Integer reviewId) throws AccessRightsException {
		// Id 0 routes to the list handler; its view name and the filled model map are wrapped into
		// a ModelAndView.
		if (REVIEWS_REVIEW_ID.equals(reviewId)) {
			ExtendedModelMap model = new ExtendedModelMap();

			ListReviewsForm form = bindCommand(request, ListReviewsForm.class);
			return new ModelAndView(showReviews(request, form, model), model.asMap());
		}

		ShowReviewForm form = bindCommand(request, ShowReviewForm.class);
		// Set after binding, so this argument replaces any reviewId bound from the request
		// parameters.
		form.setReviewId(reviewId);

		// A fresh model is used, so nothing from the bound request parameters reaches the model
		// except through the form.
		return showReview(request, form, new ExtendedModelMap());
	}

	@RequestMapping(value = "/proj/review/review.spr", method = GET)
	public ModelAndView showReview(HttpServletRequest request, @ModelAttribute("command") ShowReviewForm form, Model model) throws AccessRightsException {
		// Renders a single review page; nothing is added beyond the model unless the review is
		// found and the user passes the access check.
		UserDto user = ControllerUtils.getCurrentUser(request);

		reviewControllerSupport.checkPermissionUserGroupPermission(user, true);

		Optional<ReviewDto> reviewOptional = reviewControllerSupport.findReview(form, user);

		if (reviewOptional.isPresent()) {
			ReviewDto review = reviewOptional.get();

			checkPermission(user, review);

			model.addAttribute("review", review);

			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

			TrackerDto reviewItemTracker = reviewSupport.getReviewItemTracker();

			// Comment and attachment rights come from the access bits on the review item tracker.
			int access = fieldHandler.getEntityCache().getAccess(reviewItemTracker);
			boolean canViewCommentsAttachments = TrackerPermission.issue_attachment_view.check(access);
			boolean canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
			boolean canEdit = TrackerPermission.issue_edit.check(access);

			model.addAttribute("canViewCommentsAttachments", Boolean.valueOf(canViewCommentsAttachments));

			model.addAttribute("canAddCommentsAttachments", Boolean.valueOf(canAddCommentsAttachments));

			// Editing needs all four conditions: issue_edit on the review item tracker, no
			// revision shown, issue_edit on the review's own tracker, and the user being moderator
			// or reviewer. A moderator browsing a revision therefore gets canEdit false.
			int generalReviewAccess = fieldHandler.getEntityCache().getAccess(review.getTracker());
			canEdit = canEdit && form.getRevision() == null;
			canEdit = canEdit && TrackerPermission.issue_edit.check(generalReviewAccess);
			canEdit = canEdit && ((review.isModerator(user) || review.isReviewer(user)));

			model.addAttribute("canEdit", canEdit);
			model.addAttribute("hasEditLicense", reviewSupport.hasEditLicenseForReview());

			// Filter counts are computed from the review's current items, without a revision
			// baseline.
			List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);

			Map<ReviewFilterOption, Integer> filters = getFilters(request, user, children);

			model.addAttribute("filters", filters);

			// The accordion state stored for the document view is reused on the review page.
			String accordionState = this.userSettingSupport.getUserSetting(user, UserSetting.DOCUMENT_VIEW_ITEM_ACCORDION_STATE);
			model.addAttribute("itemAccordionStateJson", accordionState);

			model.addAttribute("user", user);
			model.addAttribute("isModerator", review.isModerator(user));
			model.addAttribute("isReviewer", review.isReviewer(user));

			// Adds the review's id to the user's navigation history.
			History.add(user, 56, review.getId(), null, null);

			model.addAttribute("command", form);

			List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(children);

			// For a branch merge request the branch id of the first review item is exposed to the
			// page.
			if (reviewControllerSupport.isBranchMergeRequest(user, review, reviewItems)) {
				model.addAttribute("branchMergeRequest", Boolean.TRUE);
				model.addAttribute("branchId", reviewItems.get(0).getReviewItem().getBranch().getId());
			}

			if (review.isMergeRequest()) {
				// The merge target id is resolved to a tracker with the user's rights through
				// TrackerManager.
				TrackerDto targetTracker = trackerManager.findById(user, review.getMergeTarget());
				model.addAttribute("targetTracker", targetTracker);
			}

			model.addAttribute("revision", form.getRevision());
		}

		// The model map is returned on both paths, so a missing review still renders the page,
		// just without a review attribute.
		return new ModelAndView(SHOW_REVIEW_PAGE, model.asMap());
	}

	private String showReviewItemList(HttpServletRequest request, @ModelAttribute("command") ShowReviewForm form, Model model, String jsp) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, ParseException {
		// Shared by the full list and the row fragment handlers: filters, orders and pages the
		// review items, then gathers reference, version and permission data for the current page
		// only.
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		Optional<ReviewDto> reviewOptional = reviewControllerSupport.findReview(form, user);

		// The revision's baseline, or null for the current state, decides which item versions are
		// listed.
		Baseline reviewBaseline = reviewControllerSupport.getBaseline(form.getRevision());

		if (reviewOptional.isPresent()) {
			ReviewDto review = reviewOptional.get();
			checkPermission(user, review);

			model.addAttribute("review", review);

			// Falls back to 50 when the form gives no page size.
			Integer pageSize = form.getPageSize() == null ? MAXIMUM_PAGE_SIZE : form.getPageSize();

			List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review, reviewBaseline, null);

			Map<ReviewItemDto, TrackerItemReferenceData> referenceDataByItem = new HashMap<>();

			List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(children);

			if (form.getFilter() != null) {
				// Filtering runs before ordering and paging, so paging counts only matching items.
				reviewItems = reviewFilterSupport.filter(request, user, reviewItems, form.getFilter());
			}

			// The first and last item below are taken from this full ordered list before paging,
			// so the page can tell where the whole list starts and ends.
			reviewItems = reviewControllerSupport.reorderReviewItems(user, review, reviewItems);

			if (!reviewItems.isEmpty()) {
				request.setAttribute("firstItem", reviewItems.get(0));
				request.setAttribute("lastItem", reviewItems.get(reviewItems.size() - 1));
			}

			List<Integer> reviewItemIds = PersistenceUtils.grabIds(reviewItems);

			// Page choice: an issueId found in the list centres the page on that item; otherwise
			// showTo gives the page just before that item; otherwise showFrom gives the page after
			// it, or the first page when showFrom is null.
			if (form.getIssueId() != null && reviewItemIds.contains(form.getIssueId())) {
				reviewItems = getPageContainingItem(reviewItems, form.getIssueId(), pageSize);
			} else if (form.getShowTo() != null) {
				reviewItems = getPreviousPage(reviewItems, form.getShowTo(), pageSize);
			} else {
				reviewItems = getNextPage(reviewItems, form.getShowFrom(), pageSize);
			}

			List<TrackerItemDto> wrappedItems = new ArrayList<>();

			// Only review items that wrap an item are kept, so wrappedItems can be shorter than
			// the page.
			for (ReviewItemDto reviewItem : reviewItems) {
				if (reviewItem.getReviewItem() != null) {
					wrappedItems.add(reviewItem.getReviewItem());
				}
			}

			// Items are resolved at the selected revision's baseline, or at the review's item
			// baseline for the current view.
			Baseline baselineToResolve = reviewBaseline != null ? reviewBaseline : reviewControllerSupport.getBaseline(review.getReviewItemBaselineIds());

			reviewControllerSupport.resolveReviewItems(user, reviewItems, baselineToResolve, false);

			Map<Integer, Integer> newVersions = new HashMap<>();
			Map<Integer, Integer> deletedNewVersions = new HashMap<>();
			// The two empty maps are filled by the support call for the page's items and then
			// exposed under the same names.
			reviewControllerSupport.getNewVersionsForItems(request, reviewItems, wrappedItems, newVersions, deletedNewVersions);
			model.addAttribute("newVersions", newVersions);
			model.addAttribute("deletedNewVersions", deletedNewVersions);

			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

			// Keyed by item id and computed only for the items on this page.
			Map<Integer, Pair<Integer, Integer>> itemsUpdatedAfterLastVersion = reviewControllerSupport.getItemsChangedSincePreviousReview(request, review, wrappedItems);

			model.addAttribute("itemsUpdatedAfterLastVersion", itemsUpdatedAfterLastVersion);

			Baseline baseline = artifactDao.getBaseline(review.getReviewItemBaselineIds());

			// Collects references of the page's items at the review item baseline, in both
			// directions, with associations in both directions too, leaving out
			// EXCLUDED_REFERENCE_TYPES and loading the permission reference fields.
			TraceabilitySupport.LevelFilter traceabilityLevelFilter = levelFilterFactory.createReferenceLevelFilter(user, request.getLocale(), wrappedItems, baseline, RelationDirection.BOTH_WAY);
			traceabilityLevelFilter.addExcludeTrackerTypes(EXCLUDED_REFERENCE_TYPES);
			traceabilityLevelFilter.setFieldIdsToLoad(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			traceabilityLevelFilter.setIncludeOutgoingAssociations(true);
			traceabilityLevelFilter.setIncludeIncomingAssociations(true);

			// The per-item limit asks for one more than the configured per-item maximum; a maximum
			// of 10 requests up to 11 per item.
			TraceabilityNotInitialLevelResultDto traceabilityResult = this.traceabilitySupport.findNotInitialLevelItems(user, traceabilityLevelFilter, TraceabilityUISupport.getMaxFirstLevelElements(),
					TraceabilityUISupport.getMaxFirstLevelElementsPerItem() + 1);

			Map<Integer, List<TrackerItemDto>> incomingReferences = new HashMap<>();
			Map<Integer, List<TrackerItemDto>> outgoingReferences = new HashMap<>();

			// Per page item, references and associations of one direction are merged into a set,
			// so wrappers equal by equals are counted once, and their original tracker items are
			// collected into lists keyed by item id.
			if (traceabilityResult.getLevelResult() != null) {
				for (Map.Entry<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> currentItemRefs : traceabilityResult.getLevelResult().entrySet()) {
					Integer itemId = currentItemRefs.getKey().getId();
					TraceabilitySupport.TraceabilityLevelResultDto result = currentItemRefs.getValue();

					Set<TraceabilityReferenceWrapperDto> incomingReferencesAndAssociations = new HashSet<>();
					if (result.getIncomingReferences() != null) {
						incomingReferencesAndAssociations.addAll(result.getIncomingReferences());
					}

					if (result.getIncomingAssociations() != null) {
						incomingReferencesAndAssociations.addAll(result.getIncomingAssociations());
					}

					if (result.getIncomingReferences() != null) {
						for (TraceabilityReferenceWrapperDto incomingReference : incomingReferencesAndAssociations) {
							List<TrackerItemDto> currentItemReferences = incomingReferences.get(itemId);

							if (currentItemReferences == null) {
								// An item id gets its list on its first reference.
								incomingReferences.put(itemId, currentItemReferences = new ArrayList<>());
							}

							currentItemReferences.add(incomingReference.getOriginalTrackerItem());
						}
					}

					Set<TraceabilityReferenceWrapperDto> outgoingReferencesAndAssociations = new HashSet<>();
					if (result.getOutgoingReferences() != null) {
						outgoingReferencesAndAssociations.addAll(result.getOutgoingReferences());
					}

					if (result.getOutgoingAssociations() != null) {
						outgoingReferencesAndAssociations.addAll(result.getOutgoingAssociations());
					}

					for (TraceabilityReferenceWrapperDto outgoing : outgoingReferencesAndAssociations) {
						List<TrackerItemDto> currentItemReferences = outgoingReferences.get(itemId);

						if (currentItemReferences == null) {
							// An item id gets its list on its first outgoing reference or
							// association.
							outgoingReferences.put(itemId, currentItemReferences = new ArrayList<>());
						}

						currentItemReferences.add(outgoing.getOriginalTrackerItem());
					}
				}
			}

			Set<TrackerItemDto> itemsWithUpdatedReference = new HashSet<>();

			// A second type filter on the collected lists, giving fresh lists per key that hold
			// the same item objects.
			incomingReferences = filterReferencesByType(incomingReferences);
			outgoingReferences = filterReferencesByType(outgoingReferences);

			// Both directions feed one set, so an item whose references changed in both directions
			// appears once.
			itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, wrappedItems, incomingReferences));
			itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, wrappedItems, outgoingReferences));

			Set<Integer> itemsWithReferencesUpdatedBeforeRestart = new HashSet<>();
			// Items whose references changed before the review's previous baseline are looked up
			// only when that baseline id is set and the baseline loads.
			Integer previousBaselineId = reviewControllerSupport.getPreviousReviewBaselineId(user, review);
			if (previousBaselineId != null) {
				Baseline previousBaseline = artifactDao.getBaseline(previousBaselineId);

				if (previousBaseline != null) {
					itemsWithReferencesUpdatedBeforeRestart.addAll(reviewControllerSupport.getItemsWithReferencesUpdatedBeforeRestart(request, incomingReferences, previousBaseline));
					itemsWithReferencesUpdatedBeforeRestart.addAll(reviewControllerSupport.getItemsWithReferencesUpdatedBeforeRestart(request, outgoingReferences, previousBaseline));
				}
			}

			Map<Integer, Integer> referenceCount = new HashMap<>();
			// The reference count per item sums all four lists, with a null list counting 0. It
			// uses the lists before the set merge and before filterReferencesByType: 2 outgoing
			// references, 1 incoming, no incoming associations and 3 outgoing associations give 6.
			if (traceabilityResult.getLevelResult() != null) {
				for (Map.Entry<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> currentItemResult : traceabilityResult.getLevelResult().entrySet()) {
					Integer itemId = currentItemResult.getKey().getId();
					int size = 0;
					size = currentItemResult.getValue().getOutgoingReferences() == null ? 0 : currentItemResult.getValue().getOutgoingReferences().size();
					size += currentItemResult.getValue().getIncomingReferences() == null ? 0 : currentItemResult.getValue().getIncomingReferences().size();
					size += currentItemResult.getValue().getIncomingAssociations() == null ? 0 : currentItemResult.getValue().getIncomingAssociations().size();
					size += currentItemResult.getValue().getOutgoingAssociations() == null ? 0 : currentItemResult.getValue().getOutgoingAssociations().size();

					referenceCount.put(itemId, size);
				}
			}

			List<TrackerItemDto> testCaseItems = new ArrayList<>();

			// show reference data of the items, but only if there is a license to the item's tracker
			for (ReviewItemDto reviewItem : reviewItems) {
				TrackerItemDto originalItem = reviewItem.getReviewItem();
				if (originalItem != null && trackerManager.hasLicenseToTracker(originalItem.getTracker())) {
					TrackerItemReferenceData referenceData = new TrackerItemReferenceData();

					// An item without a traceability result gets count 0.
					if (referenceCount.containsKey(originalItem.getId())) {
						referenceData.setReferenceCount(referenceCount.get(originalItem.getId()));
					} else {
						referenceData.setReferenceCount(0);
					}

					referenceDataByItem.put(reviewItem, referenceData);

					// Test case items are gathered so their test steps can be loaded together in
					// one call below.
					if (testingManager.supportsTestManagement(user, originalItem.getTracker())) {
						testCaseItems.add(originalItem);
					}
				}
			}

			// testStepsPerItem is added only when at least one such item is on the page.
			if (CollectionUtils.isNotEmpty(testCaseItems)) {
				Map<TrackerItemDto, List<TestStep>> testStepsPerItem = documentViewSupport.getTestStepsPerItem(user, testCaseItems);
				model.addAttribute("testStepsPerItem", testStepsPerItem);
			}

			// The set is turned into a lookup map for the JSP.
			model.addAttribute("itemsWithUpdatedReference", PersistenceUtils.createLookupMap(itemsWithUpdatedReference));
			model.addAttribute("itemsWithReferencesUpdatedBeforeRestart", itemsWithReferencesUpdatedBeforeRestart);
			// Always the review's item baseline id here, also when a revision is shown.
			model.addAttribute("baselineId", review.getReviewItemBaselineIds());
			model.addAttribute("referenceDataByItem", referenceDataByItem);
			model.addAttribute("reviewItems", reviewItems);
			model.addAttribute("decorated", new ReviewLayoutDecorator(request));

			TrackerDto reviewItemTracker = reviewSupport.getReviewItemTracker();

			// Same permission rules as the single review page, with adding comments also refused
			// while a revision is shown.
			int access = fieldHandler.getEntityCache().getAccess(reviewItemTracker);
			boolean canViewCommentsAttachments = TrackerPermission.issue_attachment_view.check(access);
			boolean canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
			boolean canEdit = TrackerPermission.issue_edit.check(access);

			model.addAttribute("canViewCommentsAttachments", Boolean.valueOf(canViewCommentsAttachments));

			// We don't allow adding comments in history mode
			model.addAttribute("canAddCommentsAttachments", Boolean.valueOf(canAddCommentsAttachments && form.getRevision() == null));

			int generalReviewAccess = fieldHandler.getEntityCache().getAccess(review.getTracker());
			canEdit = canEdit && TrackerPermission.issue_edit.check(generalReviewAccess);
			canEdit = canEdit && ((review.isModerator(user) || review.isReviewer(user)));
			canEdit = canEdit && form.getRevision() == null;

			boolean hasEditLicense = reviewSupport.hasEditLicenseForReview();

			model.addAttribute("canEdit", canEdit);
			model.addAttribute("hasEditLicense", hasEditLicense);
			model.addAttribute("user", user);
			model.addAttribute("isModerator", review.isModerator(user));
			model.addAttribute("isReviewer", review.isReviewer(user));
			model.addAttribute("command", form);

			// Branch merge requests get their attributes from the support class. Other merge
			// requests get stored source-target item pairs and a field diff per source item, but
			// only when original items exist.
			if (reviewControllerSupport.isBranchMergeRequest(user, review, reviewItems)) {
				reviewControllerSupport.populateBranchMergeRequestAttributes(request, model, review, reviewItems);
			} else if (review.isMergeRequest()) {
				List<TrackerItemDto> items = reviewControllerSupport.getOriginalItems(reviewItems);

				if (!CollectionUtils.isEmpty(items)) {
					// the target tracker is loaded through the entity cache
					TrackerDto targetTracker = EntityCache.getInstance(user).getTracker(review.getMergeTarget());

					// computeDiffForMergeRequestItems looks these pairs up again itself, using the
					// target tracker loaded through TrackerManager.
					Map<TrackerItemDto, TrackerItemDto> mergeItemPairs = reviewControllerSupport.getStoredMergeItemPairs(user, review, items, targetTracker);

					Map<Integer, TrackerItemFieldDiffResult> diffsPerItem = computeDiffForMergeRequestItems(request, review, items);

					model.addAttribute("diffsPerItem", diffsPerItem);
					model.addAttribute("mergeItemPairs", mergeItemPairs);
				}
			}
		}

		// Runs on both paths, because the include JSP reads only request attributes.
		copyModelToRequest(model, request);
		// The rendered JSP text is what the ajax handlers return as their response.
		return ControllerUtils.renderJSP(request, jsp);
	}

	/**
	 * Filters out the references matching one of the {@link ReviewController#EXCLUDED_REFERENCE_TYPES} types from the references map. The list will be copied over, and the entities in the list
	 * are the same.
	 *
	 * @param references the incoming or outgoing references
	 * @return the filtered references map
	 */
	private Map<Integer, List<TrackerItemDto>> filterReferencesByType(Map<Integer, List<TrackerItemDto>> references) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();

		for (Map.Entry<Integer, List<TrackerItemDto>> entry : references.entrySet()) {
			List<TrackerItemDto> matching = new ArrayList<>();
			for (TrackerItemDto item : entry.getValue()) {
				if (!item.isA(EXCLUDED_REFERENCE_TYPES)) {
					matching.add(item);
				}
			}

			// A key stays in the result even when all of its items are removed; it then maps to an
			// empty list.
			result.put(entry.getKey(), matching);
		}

		return result;
	}

	private List<ReviewItemDto> getPageContainingItem(List<ReviewItemDto> reviewItems, Integer issueId, Integer pageSize) {
		List<ReviewItemDto> page = null;

		// An index of -1 means the id was not found; callers check that the id is in the list
		// before calling.
		int index = findItemIndexInList(issueId, reviewItems);

		if (index >= 0) {
			// The window is centred on the item: start = index - pageSize/2, clamped to 0, and end
			// = index + pageSize/2, clamped to the list size. With page size 50 and 100 items, an
			// item at 10 gives [0,35) and an item at 60 gives [35,85). The window shrinks near
			// either end instead of shifting, and an odd page size gives one item fewer.
			int halfSize = pageSize / 2;
			int startIndex = index - halfSize < 0 ? 0 : index - halfSize;
			int endIndex = index + halfSize >= reviewItems.size() ? reviewItems.size() : index + halfSize;

			// subList is a view backed by reviewItems, not a copy.
			page = reviewItems.subList(startIndex, endIndex);
		} else {
			// we go back to the first page
			page = reviewItems.subList(0, Math.min(pageSize, reviewItems.size() - 1));
		}

		return page;
	}

	private List<ReviewItemDto> getNextPage(List<ReviewItemDto> reviewItems, Integer showFrom, Integer pageSize) {
		// A null list gives null.
		if (reviewItems != null) {
			int index = 0;

			// showFrom is the id of the last item already shown, and paging continues right after
			// it. An id that is not found gives index -1 + 1 = 0, so the first page is returned.
			// With 120 items, page size 50 and showFrom at index 49, the result is [50,100).
			if (showFrom != null) {
				int indexOf = findItemIndexInList(showFrom, reviewItems);
				index = indexOf + 1;
			}

			int to = Math.min(index + pageSize, reviewItems.size());
			return reviewItems.subList(index, to);
		}

		return null;
	}

	private List<ReviewItemDto> getPreviousPage(List<ReviewItemDto> reviewItems, Integer showTo, Integer pageSize) {
		// showTo is the id of the first item already shown, and the result is up to pageSize items
		// before it. showTo at index 70 with page size 50 gives [20,70); at index 30 it gives
		// [0,30).
		int index = findItemIndexInList(showTo, reviewItems);

		int from = Math.max(0, index - pageSize);

		return reviewItems.subList(from, index);
	}

	private int findItemIndexInList(Integer id, List<ReviewItemDto> items) {
		// find returns the first item with the id, or null, and indexOf then gives its position by
		// equals, or -1 when nothing matched and the list holds no null element.
		ReviewItemDto item = (ReviewItemDto) org.apache.commons.collections.CollectionUtils.find(items, obj -> ((ReviewItemDto) obj).getId().equals(id));

		return items.indexOf(item);
	}

	@RequestMapping(value = "/proj/review/edit.spr", method = GET)
	public String showEditor(HttpServletRequest request, @ModelAttribute("command") EditReviewForm form, Model model, Errors errors) throws AccessRightsException {
		// Fills the edit form from the stored review; only moderators pass
		// checkModeratorPermission.
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.reviewControllerSupport.checkPermissionUserGroupPermission(user, false);

		TrackerItemDto review = this.trackerItemManager.findById(user, form.getReviewId());
		if (review != null) {
			ReviewDto reviewDto = new ReviewDto(review);

			checkModeratorPermission(user, reviewDto);

			form.setReviewName(review.getName());
			// Users are joined into comma-separated strings, the form in which updateReview hands
			// them back to getUsers.
			String moderators = StringUtils.join(this.createReviewSupport.getUserStrings(reviewDto.getModerators()), ",");
			String reviewers = StringUtils.join(this.createReviewSupport.getUserStrings(reviewDto.getReviewers()), ",");

			form.setModerators(moderators);
			form.setNotifyModerators(reviewDto.getNotifyModerators());
			form.setReviewers(reviewers);
			form.setNotifyReviewers(reviewDto.getNotifyReviewers());
			form.setNotifyOnItemUpdate(reviewDto.getNotifyOnItemUpdate());
			form.setRequiresSignatureFromReviewers(reviewDto.isRequiresSignatureFromReviewers());
			form.setMinimumSignaturesRequired(reviewDto.getMinimumSignaturesRequired());

			// The deadline is formatted with the user's date-time pattern, time zone and the
			// request locale.
			if (review.getEndDate() != null) {
				String datePattern = user != null ? user.getDateTimeFormatPattern() : Config.getDateTimeFormat();
				String deadLine = FastDateFormat.getInstance(datePattern, user.getTimeZone(), ControllerUtils.getLocale(request)).format(review.getEndDate());

				form.setDeadline(deadLine);
			}

			form.setRequiresSignature(reviewDto.getIsNecessaryBaselineSignature());
			form.setPublicReview(reviewDto.isPublicReview());
			return showReviewEditorPage(reviewDto, model, errors);
		}

		// A review that is not found renders the editor without any review attributes.
		return SHOW_EDITOR_PAGE;
	}

	private String showReviewEditorPage(ReviewDto review, Model model, Errors errors) {
		// Errors go into the model so the editor can show validation messages next to the fields.
		model.addAttribute("errors", errors);
		model.addAttribute("reviewTracker", review.getTracker());
		model.addAttribute("review", review);

		return SHOW_EDITOR_PAGE;
	}

	@RequestMapping(value = "/proj/review/edit.spr", method = POST)
	public String updateReview(HttpServletRequest request, @ModelAttribute("command") EditReviewForm form, Model model, Errors errors)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Validates the edited settings, saves them for a moderator, and closes the popup.
		this.reviewControllerSupport.checkPermissionUserGroupPermission(user, false);

		TrackerItemDto review = this.trackerItemManager.findById(user, form.getReviewId());

		// Every check runs before the first return, so the user sees all problems at once.
		if (StringUtils.isEmpty(form.getReviewers())) {
			errors.rejectValue("reviewers", "review.flow.reviewers.empty.errror");
		}

		if (StringUtils.isEmpty(form.getModerators())) {
			errors.rejectValue("moderators", "review.flow.moderators.empty.errror");
		}

		if (StringUtils.isEmpty(form.getReviewName())) {
			errors.rejectValue("reviewName", "review.flow.step1.reviewName.mandatory");
		}

		List<UserDto> reviewers = this.createReviewSupport.getUsers(user, form.getReviewers());
		List<UserDto> moderators = createReviewSupport.getUsers(user, form.getModerators());

		// Moderators are checked against the reviews license, reviewers against the reviews and
		// documentReview licenses; the names of users who fail are put into the error message.
		List<UserDto> moderatorsWithoutLicense = this.createReviewSupport.getUsersWithoutLicense(user, form.getModerators(), Arrays.asList("reviews"));

		if (!moderatorsWithoutLicense.isEmpty()) {
			errors.rejectValue("moderators", "review.flow.stpe1.moderators.no.license", new Object[] { PersistenceUtils.grabNames(moderatorsWithoutLicense) }, null);
		}

		List<UserDto> reviewersWithoutLicense = this.createReviewSupport.getUsersWithoutLicense(user, form.getReviewers(), Arrays.asList("reviews", "documentReview"));

		if (!reviewersWithoutLicense.isEmpty()) {
			errors.rejectValue("reviewers", "review.flow.stpe1.reviewers.no.license", new Object[] { PersistenceUtils.grabNames(reviewersWithoutLicense) }, null);
		}

		// The minimum number of signatures must lie between 0 and the number of reviewers: with 3
		// reviewers, 0 to 3 pass, while 4 or -1 is rejected.
		if (form.getMinimumSignaturesRequired() != null) {
			int minimumSignaturesRequires = form.getMinimumSignaturesRequired().intValue();
			if (reviewers.size() < minimumSignaturesRequires || minimumSignaturesRequires < 0) {
				errors.rejectValue("minimumSignaturesRequired", "review.flow.minimumSignaturesRequired.error");
			}
		}

		// On any error the editor is shown again and nothing is saved.
		if (errors.hasErrors()) {
			return showReviewEditorPage(new ReviewDto(review), model, errors);
		}

		if (review != null) {
			ReviewDto reviewDto = new ReviewDto(review);

			checkModeratorPermission(user, reviewDto);

			reviewDto.setName(form.getReviewName());
			reviewDto.setModerators(moderators);
			reviewDto.setReviewers(reviewers);

			// A non-null deadline is parsed by FancyDate in the user's context, after trimToNull
			// turns a blank string into null.
			if (form.getDeadline() != null) {
				reviewDto.setEndDate(FancyDate.getInstance(StringUtils.trimToNull(form.getDeadline()), user, request.getLocale()));
			}

			reviewDto.setIsNecessaryBaselineSignature(form.isRequiresSignature());
			reviewDto.setNotifyReviewers(form.isNotifyReviewers());
			reviewDto.setNotifyModerators(form.isNotifyModerators());
			reviewDto.setNotifyOnItemUpdate(form.isNotifyOnItemUpdate());
			reviewDto.setRequiresSignatureFromReviewers(form.isRequiresSignatureFromReviewers());

			Integer minimumSignaturesRequired = form.getMinimumSignaturesRequired();
			if (minimumSignaturesRequired != null) {
				// Clamped to at least 0 before it is stored.
				minimumSignaturesRequired = Math.max(0, minimumSignaturesRequired.intValue());
			}
			reviewDto.setMinimumSignaturesRequired(minimumSignaturesRequired);

			reviewDto.setIsPublicReview(form.isPublicReview());

			// The review configuration is stored through ArtifactManager before the tracker item
			// is updated with the new fields.
			artifactManager.create(user, reviewDto.getReviewConfig(), null, request);

			this.trackerItemManager.update(user, reviewDto, null);
		}

		// The popup closes and the target URL leads to the review's page.
		return "/menu/closeInlinePopup.jsp?targetURL=/review/" + form.getReviewId();
	}

	private void checkPermission(UserDto user, ReviewDto review) throws AccessRightsException {
		// Access needs a non-null review and a user who is reviewer or moderator, or a public
		// review; the group check runs only after that.
		if (review == null || (!review.isReviewer(user) && !review.isModerator(user) && !review.isPublicReview())) {
			throw new AccessRightsException("User " + user + " has no permission to access the review");
		}

		reviewControllerSupport.checkPermissionUserGroupPermission(user);
	}

	private void checkModeratorPermission(UserDto user, ReviewDto review) throws AccessRightsException {
		// Stricter than checkPermission: only moderators pass, and a public review does not help.
		if (review == null || !review.isModerator(user)) {
			throw new AccessRightsException("User " + user + " has no permission to access the review");
		}

		reviewControllerSupport.checkPermissionUserGroupPermission(user);
	}

	@RequestMapping("/ajax/review/getFilters.spr")
	@ResponseView
	public Map<ReviewFilterOption, String> getFilters(HttpServletRequest request, Integer reviewId) throws AccessRightsException {
		// Returns one localized label per filter option, with the item count passed as the message
		// argument; the Updated option always gets -1.
		UserDto user = ControllerUtils.getCurrentUser(request);
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		TrackerItemDto review = this.trackerItemManager.findById(user, reviewId);

		if (review != null) {
			checkPermission(user, new ReviewDto(review));

			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);
			Map<ReviewFilterOption, Integer> filters = getFilters(request, user, children);
			Map<ReviewFilterOption, String> result = new HashMap<>();

			for (Map.Entry<ReviewFilterOption, Integer> entry : filters.entrySet()) {
				String label = resolver.getMessage("review.filter." + entry.getKey().name() + ".label", entry.getValue());
				result.put(entry.getKey(), label);
			}

			return result;
		}

		// An unknown review gives an empty map, not an error.
		return Collections.emptyMap();
	}

	@RequestMapping("/ajax/review/getCommentCount.spr")
	@ResponseView
	public Map<Integer, Integer> getCommentCount(HttpServletRequest request, @RequestParam("taskIds") List<Integer> reviewItemIds) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only the user-group check runs here before the count is delegated.
		reviewControllerSupport.checkPermissionUserGroupPermission(user);

		return reviewControllerSupport.getReviewItemCommentCount(request, reviewItemIds);
	}

	private Map<ReviewFilterOption, Integer> getFilters(HttpServletRequest request, UserDto user, List<TrackerItemDto> items) {
		// Counts per option in ReviewFilterOption's declaration order, kept by the LinkedHashMap.
		// All is the item count, Updated is fixed at -1 without any filtering, and every other
		// option runs the filter and counts its result; 12 items of which 5 match option X give
		// X=5.
		List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(items);

		Map<ReviewFilterOption, Integer> filters = new LinkedHashMap<>();

		for (ReviewFilterOption option : ReviewFilterOption.values()) {
			if (option == ReviewFilterOption.All) {
				filters.put(option, reviewItems.size());
			} else if (option == ReviewFilterOption.Updated) {
				// we do not load the filtered items, so we use -1
				filters.put(option, -1);
			} else {
				List<ReviewItemDto> filtered = reviewFilterSupport.filter(request, user, reviewItems, option);
				filters.put(option, filtered.size());
			}
		}
		return filters;
	}

	@RequestMapping(value = "/ajax/review/tree.spr", method = GET)
	@ResponseView
	public List<TreeNode> loadTree(HttpServletRequest request, @RequestParam("reviewId") Integer reviewId) throws AccessRightsException {
		// Builds the tree nodes for the review's navigation tree after the group and access
		// checks.
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.reviewControllerSupport.checkPermissionUserGroupPermission(user);

		TrackerItemDto dto = this.trackerItemManager.findById(user, reviewId);
		ReviewDto review = new ReviewDto(dto);
		checkPermission(user, review);
		return this.reviewTreeBuilder.buildTree(review, request);
	}

	@RequestMapping(value = "/ajax/review/updateReviewItem.spr", method = POST)
	@ResponseView
	public Map<String, Object> updateReviewItem(HttpServletRequest request, @RequestParam("task_id") Integer reviewItemId, @RequestParam("state") ReviewItemCommentStatusDto.ReviewCommentStatus state)
			throws IOException, ChangeVetoedException, AccessRightsException {
		// Adds a status comment to an open review item for a reviewer or moderator of its review.
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.reviewControllerSupport.checkPermissionUserGroupPermission(user);

		TrackerItemDto reviewItem = this.trackerItemManager.findById(user, reviewItemId);

		// Unknown, resolved or closed items fall through to success true without any change.
		if (reviewItem != null && !reviewItem.isResolvedOrClosed()) {
			ReviewItemDto reviewItemDto = new ReviewItemDto(reviewItem);
			if (reviewItemDto.getReview() == null) {
				// An item that belongs to no review is answered with success false.
				return JsonView.SUCCESS_FALSE_MAP;
			}

			TrackerItemDto rawReview = this.trackerItemManager.findById(user, reviewItemDto.getReview().getId());
			ReviewDto review = new ReviewDto(rawReview);

			if (!review.isModerator(user) && !review.isReviewer(user)) {
				// The shared constant is copied into a new HashMap before the error is added, so
				// the constant itself is never changed.
				Map<String, Object> result = new HashMap<>(JsonView.SUCCESS_FALSE_MAP);
				result.put("error", "User " + user + " has no permission to access the review");
				return result;
			}

			// A null state changes nothing but still returns success true.
			if (state != null) {
				this.reviewControllerSupport.addReviewStatusComment(request, user, reviewItemId, state);
			}
		}

		return JsonView.SUCCESS_TRUE_MAP;
	}

	private void populateReviewListAttributes(HttpServletRequest request, UserDto user, ListReviewsForm form, TrackerDto reviewTracker, boolean mergeRequests, Model model) throws AccessRightsException {
		// Only non-null groupings other than None group by project, and ProjectAndTracker groups
		// by tracker as well.
		ReviewGrouping grouping = form.getGrouping();

		int defaultPageSize = Config.getItemsPerPage();
		PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, defaultPageSize);

		boolean groupByProject = form.getGrouping() != null && form.getGrouping() != ReviewGrouping.None;
		boolean groupByTracker = form.getGrouping() == ReviewGrouping.ProjectAndTracker;

		// The request's page number is passed to the DAO one lower, so page 1 asks for index 0.
		PaginatedDtoList<ReviewGroupResultDto> reviewGroups = this.reviewDao.findReviewGroupByTrackerAndProject(user, reviewTracker, form.isOnlyOpen(), groupByTracker, groupByProject, page.getPageNumber() - 1, defaultPageSize);

		populateReviewListAttributes(request, user, reviewTracker, mergeRequests, model, grouping, reviewGroups);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void populateReviewListAttributes(HttpServletRequest request, UserDto user, TrackerDto reviewTracker, boolean mergeRequests, Model model, ReviewGrouping grouping,
			PaginatedDtoList<ReviewGroupResultDto> reviewGroups) throws AccessRightsException {

		// The groups are flattened into their reviews for the progress column and the plain list.
		List<TrackerItemDto> reviews = reviewGroups.getList().stream().map(ReviewGroupResultDto::getReview).collect(Collectors.toList());

		model.addAttribute("reviews", reviews);

		Map<TrackerItemDto, String> reviewProgressPerItem = reviewControllerSupport.getReviewProgressBarPerItem(request, user, reviews);
		model.addAttribute("progressColumn", reviewProgressPerItem);

		model.addAttribute("pageSize", Integer.valueOf(Config.getItemsPerPage()));

		List<TrackerLayoutLabelDto> layoutList = reviewSupport.getReviewViewFields(this.trackerViewManager.getTrackerViewFields(user, request.getLocale(), reviewTracker, null, null), mergeRequests);
		model.addAttribute("layoutList", layoutList);

		model.addAttribute("decorator", new ReviewLayoutDecorator(request));

		ReviewGrouping selectedGrouping = grouping == null ? ReviewGrouping.None : grouping;
		boolean isGrouped = selectedGrouping != ReviewGrouping.None;

		model.addAttribute("isGrouped", isGrouped);

		// TreeMultimap sorts keys by group id and values by their natural order, and as a set
		// multimap it stores a value that compares equal to one already in its group only once;
		// the raw type is why warnings are suppressed.
		TreeMultimap multimap = TreeMultimap.create();

		for (ReviewGroupResultDto group : reviewGroups.getList()) {
			TrackerItemDto review = group.getReview();
			Integer groupId = selectedGrouping.getGroupId(group);

			multimap.put(groupId, review);
		}

		EntityCache entityCache = EntityCache.getInstance(user);

		Map<NamedDto, PaginatedDtoList<TrackerItemDto>> groupedPages = new LinkedHashMap<>();

		List<Map.Entry<Integer, Collection<TrackerItemDto>>> entries = new ArrayList<>(multimap.asMap().entrySet());

		// Each group becomes its own page. Only the last group's page carries the full size of the
		// whole query, and the others carry their own sizes, so the pager under the last group
		// reflects the total.
		for (int i = 0; i < entries.size(); ++i) {
			Map.Entry<Integer, Collection<TrackerItemDto>> entry = entries.get(i);
			boolean isLast = i == entries.size() - 1;

			List<TrackerItemDto> list = new ArrayList<>(entry.getValue());
			int totalSize = isLast ? reviewGroups.getFullListSize() : list.size();
			// The page number is set one above reviewGroups' own value.
			PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<>(reviewGroups.getPageNumber() + 1, reviewGroups.getObjectsPerPage(), list, totalSize);

			// The selected grouping resolves the group id through the entity cache to the NamedDto
			// used as the group's heading and map key; the LinkedHashMap keeps the sorted id
			// order.
			NamedDto key = selectedGrouping.resolve(entityCache, entry.getKey());
			groupedPages.put(key, page);
		}

		model.addAttribute("grouped", groupedPages);
		model.addAttribute("grouping", selectedGrouping);
	}

	private Map<Integer, TrackerItemFieldDiffResult> computeDiffForMergeRequestItems(HttpServletRequest request, ReviewDto review, List<TrackerItemDto> items) throws ParseException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The source tracker is the first item's tracker, so the item list must not be empty; the
		// caller checks this.
		TrackerDto sourceTracker = items.get(0).getTracker();
		TrackerDto targetTracker = this.trackerManager.findById(user, review.getMergeTarget());

		Map<TrackerItemDto, TrackerItemDto> itemMergePairs = this.reviewControllerSupport.getStoredMergeItemPairs(user, review, items, targetTracker);

		Map<Integer, TrackerItemDto> itemMergePairsById = new LinkedHashMap<>();
		for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : itemMergePairs.entrySet()) {
			itemMergePairsById.put(entry.getKey().getId(), entry.getValue());
		}

		// The field mapping between source and target tracker drives the per-item diff.
		TrackerItemFieldMapping fieldMapping = this.mergeRequestSupport.loadFieldMapping(user, sourceTracker, targetTracker.getId());
		Map<TrackerItemDto, TrackerItemFieldDiffResult> diffsPerItem = mergeRequestSupport.computeDiffPerItem(request, user, items, itemMergePairs, fieldMapping);

		// Diffs are rekeyed by source item id for the JSP, so items with equal ids would collapse
		// into one entry.
		Map<Integer, TrackerItemFieldDiffResult> result = new HashMap<>();
		for (Map.Entry<TrackerItemDto, TrackerItemFieldDiffResult> entry : diffsPerItem.entrySet()) {
			result.put(entry.getKey().getId(), entry.getValue());
		}

		return result;
	}

	/**
	 * Binds the request parameters to a new instance of the given form bean class.
	 *
	 * @param <T>
	 * @param request
	 * @param clazz
	 * @return
	 */
	private <T> T bindCommand(HttpServletRequest request, Class<T> clazz) {
		// BeanUtils.instantiate uses the no-argument constructor, and bind copies matching request
		// parameters onto the bean's properties. No validation runs and the binding result is not
		// inspected, so the returned bean holds whatever could be bound.
		WebDataBinder binder = new WebDataBinder(BeanUtils.instantiate(clazz));
		ServletRequestParameterPropertyValues values = new ServletRequestParameterPropertyValues(request);
		binder.bind(values);

		return clazz.cast(binder.getTarget());
	}
}
