/*
 * Serves the POST endpoints of a bulk tracker item export, keyed by item id. Most handlers first
 * validate an ExportItemBulkRequest, then read the current user and load the requested items.
 * Items come either as current versions or, when a baseline id is given, as that baseline's
 * revisions. They are put back into request order, so a requested id that loaded nothing leaves a
 * null gap that handlers skip. Description, comment and raw markup endpoints render wiki text to
 * HTML with export settings and rewrite links, then return each page as Base64-encoded MHTML. The
 * other handlers pass the loaded items or ids to reference, association, history, review and test
 * management collaborators and return their results.
 */
package com.oblavel.codebeamer.controller;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.importexport.DocxWikiPluginRenderingInterceptor;
import com.oblavel.codebeamer.controller.importexport.MhtmlExporter;
import com.oblavel.codebeamer.controller.importexport.RewriteHTMLLinksBetweenEntities;
import com.oblavel.codebeamer.controller.importexport.export.HtmlImagesToWordConverter;
import com.oblavel.codebeamer.controller.importexport.export.PreformattedPostprocessor;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemBulkRequest;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemReviewResponse;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemReviewStatisticsResponse;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemReviewStatusResponse;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.remoting.TestManagementRemotingSupport;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.mhtml.MhtmlBuilder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller whose fields are all injected collaborators, assigned once in the
 * constructor and never reassigned.
 */
@Controller
public class ExportTrackerItemRestController {

	private static final Logger logger = Logger.getLogger(ExportTrackerItemRestController.class);

	/**
	 * Named flags for readable collectItems calls; callers pass the negated form, such as
	 * !ALL_COLUMNS, to mean false.
	 */
	private static final boolean ALL_COLUMNS = true;
	private static final boolean RESOLVE_PARENT = true;

	/**
	 * Maximum number of items in one export request.
	 */
	private static final int MAX_PAGE_SIZE = 1000;

	private final TrackerItemDao trackerItemDao;
	private final TrackerItemManager trackerItemManager;
	private final TrackerController trackerController;
	private final EntityResolver entityResolver;

	private final AssociationDao associationDao;
	private final AssociationController associationController;

	private final ArtifactDao artifactDao;

	private final ReviewControllerSupport reviewControllerSupport;
	private final ReviewSupport reviewSupport;
	private final WikiMarkupProcessor wikiMarkupProcessor;
	private final HtmlImagesToWordConverter htmlImagesToWordConverter;
	private final DocxWikiPluginRenderingInterceptor docxWikiPluginRenderingInterceptor;
	private final TestManagementRemotingSupport testManagementRemotingSupport;

	@Autowired
	public ExportTrackerItemRestController(TrackerItemDao trackerItemDao, TrackerItemManager trackerItemManager,
			TrackerController trackerController, EntityResolver entityResolver, AssociationDao associationDao,
			AssociationController associationController, ArtifactDao artifactDao,
			ReviewControllerSupport reviewControllerSupport, ReviewSupport reviewSupport,
			WikiMarkupProcessor wikiMarkupProcessor, HtmlImagesToWordConverter htmlImagesToWordConverter,
			DocxWikiPluginRenderingInterceptor docxWikiPluginRenderingInterceptor,
			TestManagementRemotingSupport testManagementRemotingSupport) {
		this.trackerItemDao = trackerItemDao;
		this.trackerItemManager = trackerItemManager;
		this.trackerController = trackerController;
		this.entityResolver = entityResolver;
		this.associationDao = associationDao;
		this.associationController = associationController;
		this.artifactDao = artifactDao;
		this.reviewControllerSupport = reviewControllerSupport;
		this.reviewSupport = reviewSupport;
		this.wikiMarkupProcessor = wikiMarkupProcessor;
		this.htmlImagesToWordConverter = htmlImagesToWordConverter;
		this.docxWikiPluginRenderingInterceptor = docxWikiPluginRenderingInterceptor;
		this.testManagementRemotingSupport = testManagementRemotingSupport;
	}

	/**
	 * Returns full items with all columns and resolved parents, either current or baseline
	 * revisions, in the order of the requested ids. Where an id loaded nothing, the returned list
	 * holds null at that position.
	 */
	@RequestMapping(value = "/export/items", method = RequestMethod.POST)
	@ResponseView("BulkTrackerItemDetails")
	public List<TrackerItemDto> getItemsByIdInBaseline(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		// Rejects a missing, invalid or oversized request before any lookup runs.
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = collectItems(exportRequest, user, ALL_COLUMNS, RESOLVE_PARENT);
		return sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
	}

	/**
	 * Returns one Base64 MHTML page per item, made from the item's rendered description. The
	 * LinkedHashMap keeps the request order of the ids.
	 */
	@RequestMapping(value = "/export/items/descriptions", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, String> getDescriptionsAsMhtml(HttpServletRequest request,
			@RequestParam(value = "externalLinks", required = false) Boolean externalLinks,
			@RequestParam(value = "pluginsAsSource", required = false) Boolean pluginsAsSource, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The tracker restriction is ANDed with an OR of one id equality per requested id.
		// Requested ids that belong to another tracker therefore drop out here.
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.eq("TASK.type_id", exportRequest.getTrackerId()));
		List<Criterion> itemCriteria = exportRequest.getItemIdList().stream().map(itemId -> Restrictions.eq("TASK.id", itemId)).collect(toList());
		criteria.addDisjunction(itemCriteria);
		List<TrackerItemDto> items = trackerItemDao.findOnlyReferenceColumnsAndDescriptionByCriteria(user, criteria, null, null, null);
		// With a baseline, the current items are replaced by their baseline revisions, keeping
		// only ids that passed the tracker check. Example: for request ids [5, 7, 9] where 7 is in
		// another tracker, only the baseline revisions of 5 and 9 remain.
		if (exportRequest.getBaselineId() != null) {
			List<Integer> itemIdsInTracker = items.stream().map(IdentifiableDto::getId).collect(toList());
			items = collectItems(exportRequest, user, ALL_COLUMNS, !RESOLVE_PARENT).stream().filter(baselineItem -> itemIdsInTracker.contains(baselineItem.getId())).collect(toList());
		}
		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		Map<Integer, String> htmlMap = new LinkedHashMap<>();
		for (TrackerItemDto item : sortedItems) {
			if (item == null) {
				continue;
			}
			// Absent externalLinks or pluginsAsSource parameters count as false. The full item
			// list is passed on so that links between exported items can be rewritten.
			String html = renderDescriptionHtml(request, exportRequest.getBaselineId(), externalLinks == null ? false : externalLinks.booleanValue(), pluginsAsSource == null ? false : pluginsAsSource.booleanValue(),
					user, items, item, item.getProject());
			htmlMap.put(item.getId(), html);
		}

		return renderMhtml(request, user, htmlMap);
	}

	/**
	 * Returns one Base64 MHTML page per comment. The map is keyed by the comment artifact id, not
	 * the item id, and review comments from each item's last review are always included.
	 */
	@RequestMapping(value = "/export/items/comments/content", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, String> getCommentsAsMhtml(HttpServletRequest request,
			@RequestParam(value = "externalLinks", required = false) Boolean externalLinks,
			@RequestParam(value = "pluginsAsSource", required = false) Boolean pluginsAsSource, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// A reduced load is enough here, because only the items' attachments and their review
		// items are read later.
		List<TrackerItemDto> items = collectItems(exportRequest, user, !ALL_COLUMNS, !RESOLVE_PARENT);

		Map<Integer, ReviewItemDto> lastReviewItemPerItem = new HashMap<>();
		// Maps item id to that item's last review item. Items that were never reviewed have no
		// entry, so buildComments adds no review comments for them.
		lastReviewItemPerItem.putAll(reviewControllerSupport.getLastReviewItemPerItems(user, items, false));

		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		Multimap<Integer, Pair<Comment, ArtifactDto>> commentMap = buildComments(request, sortedItems, lastReviewItemPerItem,
				/* reviewComments = */ true);

		Map<Integer, String> htmlMap = new LinkedHashMap<>();
		for (TrackerItemDto item : sortedItems) {
			if (item == null) {
				continue;
			}
			Collection<Pair<Comment, ArtifactDto>> comments = commentMap.get(item.getId());
			for (Pair<Comment, ArtifactDto> commentArtifactPair : comments) {
				Comment comment = commentArtifactPair.getLeft();
				ArtifactDto commentArtifact = commentArtifactPair.getRight();
				// Wraps the comment text in a DescribeableDto with an empty name, so it can go
				// through the same rendering path as an item description.
				DescribeableDto desc = new DescribeableDto();
				desc.setDescription(comment.getContent());
				desc.setDescriptionFormat("W");
				desc.setName("");
				String html = renderDescriptionHtml(request, exportRequest.getBaselineId(), externalLinks == null ? false : externalLinks.booleanValue(),
						pluginsAsSource == null ? false : pluginsAsSource.booleanValue(), user, items, desc, item.getProject());
				htmlMap.put(commentArtifact.getId(), html);
			}
		}
		return renderMhtml(request, user, htmlMap);
	}


	/**
	 * Returns the comment artifacts of each item, without rendering them. Review comments are
	 * added only when reviewComments is true; null counts as false.
	 */
	@RequestMapping(value = "/export/items/comments", method = RequestMethod.POST)
	@ResponseView("ExportCommentArtifactDto")
	public Map<Integer, List<ArtifactDto>> getCommentsMetadata(
			HttpServletRequest request, 
			@RequestParam(value = "reviewComments", required = false) Boolean reviewComments, 
			@RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = collectItems(exportRequest, user, !ALL_COLUMNS, !RESOLVE_PARENT);

		Map<Integer, ReviewItemDto> lastReviewItemPerItem = new HashMap<>();
		lastReviewItemPerItem.putAll(reviewControllerSupport.getLastReviewItemPerItems(user, items, false));

		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		Multimap<Integer, Pair<Comment, ArtifactDto>> commentMap = buildComments(request, sortedItems, lastReviewItemPerItem, reviewComments == null ? false : reviewComments.booleanValue());

		// Only items with at least one comment appear as keys, because the multimap view holds
		// only keys that have values. The map built by toMap does not keep the request order.
		Map<Integer, List<ArtifactDto>> result = commentMap.asMap().entrySet().stream().collect(toMap(
				entry -> entry.getKey(),
				entry -> entry.getValue().stream().map(pair -> pair.getRight()).collect(toList())));

		return result;
	}

	/**
	 * Maps each requested item id to the items that refer to it. In the baseline branch, referring
	 * revisions are fetched as of that baseline and unwrapped to their DTOs.
	 */
	@RequestMapping(value = "/export/items/references/downstream", method = RequestMethod.POST)
	@ResponseView("BulkTrackerItemReferringIssues")
	public Map<Integer, List<TrackerItemDto>> getDownstreamReferencesByItemIds(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		final Map<Integer, List<TrackerItemDto>> referringIssues;
		if (exportRequest.getBaselineId() == null) {
			referringIssues = trackerItemDao.getReferringIssues(user, exportRequest.getItemIdList(), null, null, null, null, 0);
		} else {
			Baseline baseline = artifactDao.getBaseline(exportRequest.getBaselineId());
			Map<Integer, List<TrackerItemRevisionDto>> revisions = trackerItemDao.getReferringIssues(user, baseline, exportRequest.getItemIdList(), null, null, null, 0);
			referringIssues = revisionsToItems(revisions);
		}
		return referringIssues;
	}

	/**
	 * Maps each requested item id to the items it refers to. Only in the baseline branch are
	 * parent links removed from each list, so a child's parent does not show up as an ordinary
	 * upstream reference.
	 */
	@RequestMapping(value = "/export/items/references/upstream", method = RequestMethod.POST)
	@ResponseView("BulkTrackerItemReferringIssues")
	public Map<Integer, List<TrackerItemDto>> getUpstreamReferencesByItemIds(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		final Map<Integer, List<TrackerItemDto>> referencedItems;
		if (exportRequest.getBaselineId() == null) {
			referencedItems = trackerItemDao.getReferencedItemsPerReferrer(user, exportRequest.getItemIdList(), null, null, null, null, 0);
		} else {
			Baseline baseline = artifactDao.getBaseline(exportRequest.getBaselineId());
			Map<Integer, List<TrackerItemRevisionDto>> revisions = trackerItemDao.getReferencedItemRevisionsPerReferrer(user, baseline, exportRequest.getItemIdList(), null, null, null,
					0);
			referencedItems = revisionsToItems(revisions);
			// Edits each referrer's list in place, so the returned map holds the filtered lists.
			referencedItems.entrySet().stream().forEach(entry -> {
				int refererItemId = entry.getKey();
				List<TrackerItemDto> relatedItems = entry.getValue();
				removeParentReference(refererItemId, relatedItems);
			});
		}
		return referencedItems;
	}

	/**
	 * Keeps each key and replaces every revision in its list with the DTO that revision holds.
	 */
	private Map<Integer, List<TrackerItemDto>> revisionsToItems(Map<Integer, List<TrackerItemRevisionDto>> revisions) {
		return revisions.entrySet().stream().collect(toMap(entry -> entry.getKey(), entry -> entry.getValue().stream().map(revision -> revision.getDto()).collect(toList())));
	}

	/**
	 * Matches are collected first and removed afterwards, so the list is not changed while it is
	 * being streamed. removeAll works by equals, so every element equal to a matched parent
	 * reference is removed.
	 */
	private void removeParentReference(int refererItemId, List<TrackerItemDto> referencedItems) {
		List<TrackerItemDto> parentRefs = referencedItems.stream()
				.filter(referencedItem -> isParentReference(refererItemId, referencedItem))
				.collect(toList());
		referencedItems.removeAll(parentRefs);
	}

	/**
	 * Returns the ids of requested items that belong to the request's tracker and that the DAO
	 * finds for this user, in the order the DAO returns them.
	 */
	private List<Integer> getItemIdsInTracker(UserDto user, ExportItemBulkRequest exportRequest) {
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.eq("TASK.type_id", exportRequest.getTrackerId()));
		List<Criterion> itemCriteria = exportRequest.getItemIdList().stream().map(itemId -> Restrictions.eq("TASK.id", itemId)).collect(toList());
		criteria.addDisjunction(itemCriteria);
		return trackerItemDao.findOnlyReferenceColumnsAndDescriptionByCriteria(user, criteria, null, null, null).stream().map(IdentifiableDto::getId).collect(toList());
	}

	/**
	 * True when the referenced item lists this referrer as holding it through the parent field.
	 */
	private boolean isParentReference(int refererItemId, TrackerItemDto referencedItem) {
		List<? extends IdentifiableDto> referers = referencedItem.getReferers();
		// 76 is the id of the parent reference field
		return referers.stream().anyMatch(referer -> refererItemId == referer.getId() && 76 == ((IdentifiableFieldValueDto) referer).getFieldId());
	}

	/**
	 * Lists associations of the requested items. The type, only and not parameters are parsed by
	 * the association controller into a type filter, required flags and excluded flags. A null
	 * inout counts as false.
	 */
	@RequestMapping(value = "/export/items/associations", method = RequestMethod.POST)
	@ResponseView("BulkAssociationDto")
	public List<AssociationDto<?, ?>> getAssociationsByItemIds(
			HttpServletRequest request,
			@RequestParam(value = "type", required = false) String type, 
			@RequestParam(value = "only", required = false) String only,
			@RequestParam(value = "not", required = false) String exclude,
			@RequestParam(value = "inout", required = false) Boolean bidirectional,
			@RequestBody ExportItemBulkRequest exportRequest) throws AccessRightsException {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The tracker is loaded here for the permission check and for the error text.
		TrackerDto tracker = trackerController.getTracker(request, exportRequest.getTrackerId());

		// Explicit permission check on association viewing for the whole tracker. Ids not
		// belonging to this tracker are dropped below.
		if (!EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_association_view)) {
			throw new AccessRightsException(user + " has no permission to see associations of tracker " + tracker.getName());
		}

		Set<AssociationTypeDto> types = associationController.getAssociationTypes(request, type);
		Set<AssociationDto.Flag> required = associationController.getAssociationFlags(request, only);
		Set<AssociationDto.Flag> excluded = associationController.getAssociationFlags(request, exclude);
		// Associations are searched only for requested ids that lie inside the request's tracker.
		List<Integer> itemIds = getItemIdsInTracker(user, exportRequest);

		List<AssociationDto<?, ?>> result;
		if (exportRequest.getBaselineId() == null) {
			// The baseline decides which findByItems overload runs: current associations or those
			// as of the baseline.
			result = associationDao.findByItems(user, itemIds, EntityCache.TRACKER_ITEM_TYPE.intValue(), types, required, excluded, Boolean.TRUE.equals(bidirectional));
		} else {
			Baseline baseline = artifactDao.getBaseline(exportRequest.getBaselineId());
			result = associationDao.findByItems(user, itemIds, EntityCache.TRACKER_ITEM_TYPE.intValue(), baseline, types, required, excluded, Boolean.TRUE.equals(bidirectional));
		}

		return result;
	}

	/**
	 * Returns the revision history of each requested item that lies in the request's tracker. The
	 * items are loaded before the tracker-wide history permission check, which can still reject
	 * the whole call.
	 */
	@RequestMapping(value = "/export/items/history", method = RequestMethod.POST)
	@ResponseView("TrackerItemRevisionHistory")
	public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistoryByItemIds(HttpServletRequest request,
			@RequestBody ExportItemBulkRequest exportRequest) throws AccessRightsException {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only permission references are resolved here, which is a lighter load than the
		// all-references load in collectItems.
		List<TrackerItemDto> items = trackerItemDao.findById(user, getItemIdsInTracker(user, exportRequest), /* allColumns= */false, /* resolveParent= */false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		TrackerDto tracker = trackerController.getTracker(request, exportRequest.getTrackerId());

		if (!EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_history_view)) {
			throw new AccessRightsException(user + " has no permission to see history of tracker " + tracker.getName());
		}

		return trackerItemManager.getRevisionHistory(user, items, null, true, false, true);
	}

	/**
	 * For each item that has a last review, returns that review's submitter, submit time, optional
	 * signer and each user's comment status. Items are loaded by id without a baseline or tracker
	 * filter, and items never reviewed are left out.
	 */
	@RequestMapping(value = "/export/items/reviewstat", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, ExportItemReviewStatisticsResponse> getReviewStatisticsForItems(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = trackerItemDao.findById(user, exportRequest.getItemIdList(), /* allColumns= */false, /* resolveParent= */false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);

		Map<Integer, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> itemReviewStats = new HashMap<>();
		Map<Integer, ReviewItemDto> lastReviewItemPerItem = new HashMap<>();

		lastReviewItemPerItem.putAll(reviewControllerSupport.getLastReviewItemPerItems(user, items, false));
		// Per-user comment statuses are taken from the same last review items, so both maps share
		// the same item keys.
		itemReviewStats.putAll(reviewControllerSupport.getLastItemReviewStats(user, lastReviewItemPerItem));

		Map<Integer, ExportItemReviewStatisticsResponse> response = new LinkedHashMap<>();

		for (TrackerItemDto item : items) {
			ReviewItemDto lastReviewItemDto = lastReviewItemPerItem.get(item.getId());
			if (lastReviewItemDto == null) {
				continue;
			}

			TrackerItemDto lastReview = lastReviewItemDto.getReview();
			// The review item is fetched again through the entity cache and wrapped as a
			// ReviewDto, so its signed-by and signed-at values can be read.
			ReviewDto lastReviewDto = new ReviewDto(EntityCache.getInstance(user).getTrackerItem(lastReview.getId()));

			ExportItemReviewResponse lastReviewResponse = new ExportItemReviewResponse();

			lastReviewResponse.setSubmitterName(lastReviewItemDto.getSubmitter().getName());
			// Times are printed with the shared ISO date-time formatter from the epoch
			// milliseconds.
			lastReviewResponse.setSubmittedAt(JsonImportExport.ISO_DATE_TIME.print(lastReview.getSubmittedAt().getTime()));
			// Signer name and signed time are set only when the review has a signer; otherwise
			// both stay unset in the response.
			if (lastReviewDto.getSignedBy() != null) {
				UserDto signedByUser = EntityCache.getInstance(user).getUser(lastReviewDto.getSignedBy());
				lastReviewResponse.setSignedByName(signedByUser.getName());
				lastReviewResponse.setSignedAt(JsonImportExport.ISO_DATE_TIME.print(lastReviewDto.getSignedAt().getTime()));
			}

			Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> statuses = itemReviewStats.get(item.getId());
			// Turns each user's status into a pair of the user's name and the status enum's name.
			List<ExportItemReviewStatusResponse> statusList = statuses.entrySet().stream().map(
					entry -> new ExportItemReviewStatusResponse(entry.getKey().getName(), entry.getValue().name()))
					.collect(toList());
			ExportItemReviewStatisticsResponse reviewStatusResponse = new ExportItemReviewStatisticsResponse();

			reviewStatusResponse.setLastReview(lastReviewResponse);
			reviewStatusResponse.setStatusByUser(statusList);
			response.put(item.getId(), reviewStatusResponse);
		}

		return response;
	}

	/**
	 * Keeps only test run items, dropping null gaps and other item types, and returns the test
	 * cases of each run.
	 */
	@RequestMapping(value = "/export/testruns/testcases", method = RequestMethod.POST)
	@ResponseView("BulkTrackerItemReferringIssues")
	public Map<Integer, List<TrackerItemDto>> getTestCasesOfTestRuns(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = collectItems(exportRequest, user, ALL_COLUMNS, RESOLVE_PARENT);
		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		List<TrackerItemDto> itemsFiltered = sortedItems.stream().filter((item) -> item != null && item.isA(TrackerTypeDto.TESTRUN)).collect(toList());

		return testManagementRemotingSupport.getTestCasesOfTestRuns(user, itemsFiltered);
	}

	@RequestMapping(value = "/export/testruns/testcaseruns", method = RequestMethod.POST)
	@ResponseView("BulkTrackerItemReferringIssues")
	public Map<Integer, List<TrackerItemDto>> getLeafTestCaseRunsOfTestRuns(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = collectItems(exportRequest, user, ALL_COLUMNS, RESOLVE_PARENT);
		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		// Only top-level test runs pass the filter, that is runs without a parent. The parents
		// were resolved because collectItems was called with RESOLVE_PARENT.
		List<TrackerItemDto> itemsFiltered = sortedItems.stream().filter((item) -> item != null && item.isA(TrackerTypeDto.TESTRUN) && item.getParent() == null).collect(toList());

		return testManagementRemotingSupport.getLeafTestCaseRuns(user, itemsFiltered);
	}

	/**
	 * Returns statistics for each requested test run, as a map of names to counts per run.
	 */
	@RequestMapping(value = "/export/testruns/stats", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, Map<String, Integer>> getTestRunStats(HttpServletRequest request, @RequestBody ExportItemBulkRequest exportRequest) {
		validateRequest(exportRequest);

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = collectItems(exportRequest, user, ALL_COLUMNS, RESOLVE_PARENT);
		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(exportRequest.getItemIdList(), items);
		List<TrackerItemDto> itemsFiltered = sortedItems.stream().filter((item) -> item != null && item.isA(TrackerTypeDto.TESTRUN)).collect(toList());

		return testManagementRemotingSupport.getTestRunStats(user, itemsFiltered);
	}

	/**
	 * The body maps item id to row key to wiki markup. Each markup string is rendered in the
	 * context of its item and returned as Base64 MHTML under the same two keys. The baseline
	 * parameter only affects link rewriting, not the items loaded.
	 */
	@RequestMapping(value = "/export/items/wiki2mhtml", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, Map<Integer, String>> renderWikiAsMhtml(HttpServletRequest request,
			@RequestParam(value = "externalLinks", required = false) Boolean externalLinks,
			@RequestParam(value = "pluginsAsSource", required = false) Boolean pluginsAsSource, 
			@RequestParam(value = "baseline", required = false) Integer baseline,
			@RequestBody Map<Integer, Map<Integer, String>> markupByItemAndRow) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Criteria criteria = new Criteria();
		List<Criterion> itemCriteria = markupByItemAndRow.keySet().stream().map(itemId -> Restrictions.eq("TASK.id", itemId)).collect(toList());
		criteria.addDisjunction(itemCriteria);
		List<TrackerItemDto> items = trackerItemDao.findOnlyReferenceColumnsAndDescriptionByCriteria(user, criteria, null, null, null);
		// Output order follows the iteration order of the body map's keys.
		List<TrackerItemDto> sortedItems = sortItemsByRequestOrder(markupByItemAndRow.keySet(), items);

		Map<Integer, Map<Integer, String>> result = new LinkedHashMap<>();
		for (TrackerItemDto item : sortedItems) {
			// Only items found by the DAO are looked up here. A requested id with no loaded item
			// leaves a null in sortedItems and is skipped.
			if (item == null) {
				continue;
			}
			// Each item's row map is converted entry by entry, keeping the row order of that map.
			Map<Integer, String> markupsOfItem = markupByItemAndRow.get(item.getId());
			Map<Integer, String> mhtmlMapOfItem = new LinkedHashMap<>();
			for (Map.Entry<Integer, String> entry : markupsOfItem.entrySet()) {
				String html = renderWikiToHtml(request, baseline, externalLinks == null ? false : externalLinks.booleanValue(), pluginsAsSource == null ? false : pluginsAsSource.booleanValue(),
						user, items, item, item.getProject(), entry.getValue());
				String mhtml = renderMhtml(request, user, html);
				mhtmlMapOfItem.put(entry.getKey(), mhtml);
			}

			result.put(item.getId(), mhtmlMapOfItem);
		}
		return result;
	}

	@RequestMapping(value = "export/tracker/schema", method = RequestMethod.POST)
	@ResponseView
	public TrackerLayoutDto getTrackerSchema(HttpServletRequest request, @RequestBody Integer trackerId) {
		return trackerController.describeTrackerLayout(request, trackerId);
	}

	/**
	 * Each failure throws HttpMessageNotReadableException, which Spring reports as a bad request.
	 * The null check comes first so that the later checks can call methods on the request object.
	 */
	protected void validateRequest(ExportItemBulkRequest exportRequest) {
		if (exportRequest == null) {
			throw new HttpMessageNotReadableException("Could not read JSON: body should contain a request object");
		}

		String validationError = exportRequest.getValidationError();
		if (validationError != null) {
			throw new HttpMessageNotReadableException("Could not read JSON: " + validationError);
		}

		// The size check runs last, after the request's own validation. Example: 1000 ids are
		// accepted, while 1001 ids are rejected with both counts in the message.
		if (exportRequest.getItemIdList().size() > MAX_PAGE_SIZE) {
			throw new HttpMessageNotReadableException(String.format("Too many items in one request (%d), max is %d.", exportRequest.getItemIdList().size(), MAX_PAGE_SIZE));
		}
	}

	/**
	 * The allColumns and resolveParent flags apply only to the current-version branch; the
	 * baseline branch ignores them. In the current-version branch items come in the DAO's order,
	 * so callers re-sort them with sortItemsByRequestOrder.
	 */
	protected List<TrackerItemDto> collectItems(ExportItemBulkRequest exportRequest, UserDto user, boolean allColumns, boolean resolveParent) {
		List<TrackerItemDto> items;
		if (exportRequest.getBaselineId() == null) {
			items = trackerItemDao.findById(user, exportRequest.getItemIdList(), /* allColumns= */allColumns, /* resolveParent= */resolveParent, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
		} else {
			// Baseline branch: each requested id becomes a version reference pinned to the
			// baseline id, and the resolver fills in the DTO of that baseline's revision. Items
			// are returned in request order, skipping ids for which the resolver found nothing.
			List<VersionReferenceDto> itemReferences = exportRequest.getItemIdList().stream().map(id -> new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, id, exportRequest.getBaselineId()))
					.collect(toList());
			entityResolver.resolve(user, itemReferences, new ReferenceAccessor[] { EntityResolver.DummyAccessor });
			// After resolution, each reference holds its revision's DTO or null; the nulls are
			// dropped here.
			items = itemReferences.stream().map(versionRef -> (TrackerItemDto) versionRef.getDto()).filter(dto -> dto != null).collect(toList());
		}
		return items;
	}

	/**
	 * Puts items in the order of idList and inserts null for each id that has no loaded item.
	 * Example: ids [4, 2, 9] with items 2 and 4 loaded gives [item4, item2, null]. A repeated id
	 * returns the same DTO twice. toMap throws IllegalStateException if two loaded items share an
	 * id.
	 */
	protected List<TrackerItemDto> sortItemsByRequestOrder(Collection<Integer> idList, List<TrackerItemDto> items) {
		Map<Integer, TrackerItemDto> itemMap = items.stream().collect(toMap(IdentifiableDto::getId, dto -> dto));
		return idList.stream().map(itemMap::get).collect(toList());
	}

	/**
	 * Gathers the comments of every item into a multimap keyed by item id, skipping null gaps.
	 * ArrayListMultimap keeps each item's comments in the order they were built.
	 */
	protected Multimap<Integer, Pair<Comment, ArtifactDto>> buildComments(HttpServletRequest request, List<TrackerItemDto> items, Map<Integer, ReviewItemDto> lastReviewItemPerItem,
			boolean reviewComments) {
		Multimap<Integer, Pair<Comment, ArtifactDto>> commentMap = ArrayListMultimap.create();
		for (TrackerItemDto item : items) {
			if (item == null) {
				continue;
			}
			List<Pair<Comment, ArtifactDto>> comments = buildComments(request, item, lastReviewItemPerItem, reviewComments);
			commentMap.putAll(item.getId(), comments);
		}
		return commentMap;
	}

	/**
	 * Builds comments from the item's own attachment groups first, then appends the groups of its
	 * last review when review comments are requested and a last review exists. Only groups whose
	 * artifact has a non-empty description become comments.
	 */
	protected List<Pair<Comment, ArtifactDto>> buildComments(HttpServletRequest request, TrackerItemDto issue,
			Map<Integer, ReviewItemDto> lastReviewItemPerItem, boolean exportReviewComments) {
		List<Pair<Comment, ArtifactDto>> result = new ArrayList<>();
		// The groups are copied into a new list so that review groups can be appended without
		// changing the collection returned by getAttachments.
		List<TrackerItemAttachmentGroup> attachmentGroup = new ArrayList<>(
				TrackerItemManager.getAttachments(new TrackerItemRevisionDto(issue, null, null), request.getLocale(), true));

		if (exportReviewComments && lastReviewItemPerItem.containsKey(issue.getId())) {
			List<TrackerItemAttachmentGroup> reviewComments = reviewSupport
					.getAttachments(request, lastReviewItemPerItem.get(issue.getId()));
			attachmentGroup.addAll(reviewComments);
		}

		for (TrackerItemAttachmentGroup group : attachmentGroup) {
			ArtifactDto art = group.getDto();
			if (art != null && StringUtils.isNotEmpty(art.getDescription())) {
				// When the artifact has no owner the author is an empty string; a present name is
				// trimmed.
				String author = StringUtils.trimToEmpty((art.getOwner() != null ? art.getOwner().getName() : ""));
				// The calendar starts at the current time but is overwritten with the creation
				// time, or set to null when the artifact has none.
				Calendar date = Calendar.getInstance();
				if (art.getCreatedAt() != null) {
					date.setTime(art.getCreatedAt());
				} else {
					date = null;
				}
				String content = art.getDescription();
				Comment comment = new Comment(null, author, date, content);
				comment.setContentFormat(art.getDescriptionFormat());
				// Each comment is paired with its source artifact, so callers can use the
				// artifact's id and metadata.
				result.add(Pair.of(comment, art));
			}
		}

		return result;
	}

	/**
	 * Converts each HTML value separately. The LinkedHashMap keeps the keys in the input's
	 * iteration order.
	 */
	protected Map<Integer, String> renderMhtml(HttpServletRequest request, UserDto user, Map<Integer, String> htmlMap) {
		Map<Integer, String> mhtmlMap = new LinkedHashMap<>();
		for (Integer itemId : htmlMap.keySet()) {
			String html = htmlMap.get(itemId);
			String mhtml = renderMhtml(request, user, html);
			mhtmlMap.put(itemId, mhtml);
		}
		return mhtmlMap;
	}

	protected String renderMhtml(HttpServletRequest request, UserDto user, String html) {
		// Images in the HTML are resolved first, so the MHTML builder receives both the adjusted
		// HTML and the loaded images to package.
		HtmlImagesToWordConverter.Result result = htmlImagesToWordConverter.resolveImages(request, user, html);
		try {
			MhtmlBuilder builder = new MhtmlBuilder(result.html, result.imagesLoaded);
			String mhtml = builder.createMHTML();

			// The whole MHTML text is Base64-encoded to form the returned value.
			String encodedMhtml = new String(Base64.getEncoder().encode(mhtml.getBytes()));
			return encodedMhtml;
		} catch (MessagingException | IOException e) {
			String errorMessage = "Error during html to mhtml conversion.";
			logger.error(errorMessage, e);
			return errorMessage;
		}
	}

	/**
	 * Renders the item's own description as wiki text, using the item as the wiki context entity.
	 */
	protected String renderDescriptionHtml(HttpServletRequest request, Integer baselineId, boolean externalLinks,
			boolean pluginsAsSource, UserDto user, List<TrackerItemDto> items, DescribeableDto item, ProjectDto projectDto) {
		String text = item.getDescription();
		return renderWikiToHtml(request, baselineId, externalLinks, pluginsAsSource, user, items, item, projectDto, text);
	}

	/**
	 * Renders wiki text to HTML for export. The steps are: set up the context, transform the
	 * markup, make relative URLs absolute for this request, post-process preformatted blocks, then
	 * rewrite links between entities unless external links are requested.
	 */
	protected String renderWikiToHtml(HttpServletRequest request, Integer baselineId, boolean externalLinks,
			boolean pluginsAsSource, UserDto user, List<TrackerItemDto> items, DescribeableDto item, ProjectDto projectDto, String wikiText) {
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, projectDto,
				item, user);
		// Export mode disables outlink images and renders charts as images.
		wikiContext.setUseOutlinkImage(false);
		wikiContext.setRenderChartsAsImage(true);
		wikiContext.setExportMode(true);
		// When plugins are exported as source, stereotype rendering is also turned off.
		if (pluginsAsSource) {
			wikiContext.setRenderStereoTypes(false);
		}
		// The interceptor is one injected instance; its plugins-as-source flag is set before each
		// render and then attached to the context.
		docxWikiPluginRenderingInterceptor.setExportPluginsAsSource(pluginsAsSource);
		wikiContext.setPluginRenderingInterceptor(docxWikiPluginRenderingInterceptor);

		// The markup is always treated as wiki format "W", whatever format the source entity has.
		String html = wikiMarkupProcessor.transformToHtml(wikiText, "W", false, false, wikiContext);

		html = new MhtmlExporter.ConvertRelativeUrlsToAbsoluteUrls(request).apply(html);
		html = new PreformattedPostprocessor().apply(html);

		// Without external links, links that point to entities among the exported items are
		// rewritten by the link rewriter, taking the baseline id into account; this runs after
		// URLs have been made absolute.
		if (!externalLinks) {
			RewriteHTMLLinksBetweenEntities linkRewriter = new RewriteHTMLLinksBetweenEntities<TrackerItemDto>(items, baselineId);
			html = linkRewriter.apply(html);
		}

		return html;
	}
}
