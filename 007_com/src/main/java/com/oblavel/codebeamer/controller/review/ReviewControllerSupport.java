/*
 * Spring component holding the server-side logic behind review pages and exports: access and
 * license checks, saving status comments, counting accept and reject decisions, and finding which
 * reviewed or referencing items changed. Most statistics start from the review items returned by
 * ReviewSupport, wrapped as ReviewItemDto, and are counted per reviewer, per review item or
 * combined. The per-item maps can then be split into groups by edit permission and ambiguity.
 * Change detection loads item revisions under review baselines through TrackerItemDao and compares
 * their versions with current heads, with onlySuspectedFlagChanged filtering out changes that only
 * moved association versions. Hierarchy helpers order review items depth first for display and
 * export, and the merge helpers pair source items with target tracker items and fill the model for
 * branch merge requests.
 */
package com.oblavel.codebeamer.controller.review;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimaps;
import com.google.gson.internal.LinkedTreeMap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.review.export.ExportReviewCommand;
import com.oblavel.codebeamer.controller.review.export.ReviewExportParameters;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto.ReviewCommentStatus;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

/**
 * Default-scoped bean whose fields are all injected collaborators, so its methods keep no per-call
 * state in the instance and can be shared by concurrent requests.
 */
@Component
public class ReviewControllerSupport {

	@Autowired
	private TrackerItemHistoryDao trackerItemHistoryDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

	@Autowired
	private ReviewFilterSupport reviewFilterSupport;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Realm bean selected by the qualifier cbRealm; within this class it is used only by
	 * checkBaselineSignature, which also guards against it being null.
	 */
	@Autowired
	@Qualifier("cbRealm")
	private Realm cbRealm;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Named group of per-item stats used by buildReviewStatsForStatusMapping; being a non-static
	 * inner class, each instance also keeps a reference to the enclosing component.
	 */
	public final class ReviewItemStatsGroup {
		/**
		 * Text key naming the group, one of the three keys passed by
		 * buildReviewStatsForStatusMapping.
		 */
		private String label;
		private Map<TrackerItemDto, ReviewStats> stats;

		/**
		 * Copies the entries into a LinkedHashMap so the group keeps the caller's entry order; if
		 * two entries share a key, the later value replaces the earlier one but keeps the first
		 * position.
		 */
		public ReviewItemStatsGroup(String label, Collection<Entry<TrackerItemDto, ReviewStats>> stats) {
			this.label = label;
			this.stats = new LinkedHashMap<>();
			for (Entry<TrackerItemDto, ReviewStats> entry : stats) {
				this.stats.put(entry.getKey(), entry.getValue());
			}
		}

		public String getLabel() {
			return label;
		}

		public Map<TrackerItemDto, ReviewStats> getStats() {
			return stats;
		}
	}

	/**
	 * Shortcut that checks permissions against the read license rather than the edit license.
	 */
	public void checkPermissionUserGroupPermission(UserDto user) throws AccessRightsException {
		checkPermissionUserGroupPermission(user, true);
	}

	/**
	 * Fails for a null user, for the configured anonymous user and for any user whose cached
	 * permissions lack the review permission; only then is the license checked, read license when
	 * checkReadOnly is true and edit license otherwise. A null user yields the message text "User
	 * null has no permission...".
	 */
	public void checkPermissionUserGroupPermission(UserDto user, boolean checkReadOnly) throws AccessRightsException {
		if (user == null ||
				(Config.getAnonymousUser() != null && Config.getAnonymousUser().equals(user)) ||
				!EntityCache.getInstance(user).hasPermission(UserPermission.review)) {
			throw new AccessRightsException("User " + user + " has no permission to access the review");
		}

		boolean hasLicense = checkReadOnly ? reviewSupport.hasReadLicenseForReview() : reviewSupport.hasEditLicenseForReview();
		if (!hasLicense) {
			throw new AccessRightsException("Reviews are not available with this license...");
		}
	}

	/**
	 * Helper method that adds a default comment to a review item.
	 *
	 * @param request
	 * @param user
	 * @param reviewItemId
	 * @param state
	 * @throws IOException
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException
	 */
	public void addReviewStatusComment(HttpServletRequest request, UserDto user, Integer reviewItemId, ReviewCommentStatus state) throws IOException, ChangeVetoedException, AccessRightsException {
		// The default text uses the enum constant name, so ACCEPTED gives "Setting review status
		// to ACCEPTED".
		String comment = "Setting review status to " + state.name();
		addReviewStatusComment(request, user, reviewItemId, state, comment);
	}

	/**
	 * Builds a status comment holding both the status and the text and leaves the actual saving,
	 * with any IOException, veto or access error, to ReviewSupport.
	 */
	public void addReviewStatusComment(HttpServletRequest request, UserDto user, Integer reviewItemId, ReviewCommentStatus state, String comment) throws IOException, ChangeVetoedException, AccessRightsException {
		ReviewItemCommentStatusDto commentStatus = new ReviewItemCommentStatusDto();
		commentStatus.setReviewStatus(state);
		commentStatus.setComment(comment);
		reviewSupport.saveReviewItemStatusComment(request, user, reviewItemId, commentStatus);
	}

	public ReviewStats buildReviewStats(UserDto user, TrackerItemDto review) throws AccessRightsException {
		// The review items are reloaded through the manager so the counts use their current state
		// rather than the instances handed back by ReviewSupport.
		List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);
		children = trackerItemManager.findById(user, children);
		return buildReviewStats(user, children);
	}

	/**
	 * Collects the distinct trackers of the reviewed original items; review items that wrap no
	 * original item add nothing, and the HashSet result has no defined order.
	 */
	public Collection<TrackerDto> getTargetItemTrackers(UserDto user, TrackerItemDto review) throws AccessRightsException {
		List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);
		children = trackerItemManager.findById(user, children);

		Set<TrackerDto> result = new HashSet<>();
		for (TrackerItemDto child : children) {
			TrackerItemDto originalItem = new ReviewItemDto(child).getReviewItem();
			if (originalItem != null) {
				result.add(originalItem.getTracker());
			}
		}

		return result;
	}
	/**
	 * Returns a map with the status choice options per tracker (key) of the reviewed items.
	 */
	public Map<TrackerDto, Collection<? extends NamedDto>> getTargetItemStatuses(UserDto user, TrackerItemDto review) throws AccessRightsException {
		Map<TrackerDto, Collection<? extends NamedDto>> result = new HashMap<>();

		Collection<TrackerDto> trackers = getTargetItemTrackers(user, review);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		for (TrackerDto tracker : trackers) {
			// The status choice options are copied into a HashSet so each tracker maps to an
			// independent collection with duplicates removed.
			Collection<TrackerChoiceOptionDto> options = new HashSet<>(resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID).values());
			result.put(tracker, options);
		}
		return result;
	}

	/**
	 * Resolves the tracker items. The original reviewed versions are determined by the review baseline
	 *
	 * @param user
	 * @param reviewItems
	 * @param reviewBaseline
	 * @param needsToLoadSpecificRevision
	 */
	public List<ReviewItemDto> resolveReviewItems(UserDto user, List<ReviewItemDto> reviewItems, Baseline reviewBaseline, boolean needsToLoadSpecificRevision) {
		// Loads all referenced items in one findRevisions call. The revision requested per item is
		// chosen thus: with a baseline, the baseline id; without one, the referenced version when
		// needsToLoadSpecificRevision is true, else null. For example, no baseline, flag true and
		// a reference to item 10 at version 3 requests (10, 3, null).
		List<ReviewItemDto> result = new ArrayList<>();

		List<TrackerItemRevisionDto> referencesToLoad = new ArrayList<>();
		for (ReviewItemDto item : reviewItems) {
			if (item.getReviewItem() != null) {
				referencesToLoad.add(new TrackerItemRevisionDto(item.getReviewItem().getId(),
						reviewBaseline == null ? (needsToLoadSpecificRevision ? item.getReviewItem().getVersion() : null) : reviewBaseline.getId(),
						reviewBaseline));
			}
		}

		List<TrackerItemRevisionDto> resolvedReferences = trackerItemDao.findRevisions(user, referencesToLoad);
		// Keyed by item id, so if two review items point to the same item they both receive the
		// same resolved revision.
		Map<Integer, TrackerItemDto> lookup = new HashMap<>();
		for (TrackerItemRevisionDto ref : resolvedReferences) {
			lookup.put(ref.getDto().getId(), ref.getDto());
		}

		// The passed ReviewItemDto objects are changed in place and returned in input order; items
		// whose revision was not found keep their old reference.
		for (ReviewItemDto reviewItem : reviewItems) {
			TrackerItemReferenceWrapperDto reference = reviewItem.getReviewItem();
			if (reference != null) {
				TrackerItemDto resolved = lookup.get(reference.getId());
				if (resolved != null) {
					reviewItem.setReviewItem(new TrackerItemReferenceWrapperDto(resolved));
				}
			}

			result.add(reviewItem);
		}

		return result;
	}

	/**
	 * Builds the stats of the {@link ReviewItemDto review items} for the given user.
	 * Grouping items are not counted.
	 *
	 * @param user
	 * @param children
	 * @return
	 */
	private ReviewStats buildReviewStats(UserDto user, List<TrackerItemDto> children) {
		// Counts from the point of view of one reviewer. Items whose original is a grouping item
		// are skipped, items with no original still count toward the total, and acceptance is
		// tested before rejection. For example five children with one grouping item, two accepted
		// and one rejected give total 4, accepted 2, rejected 1.
		int total = 0;
		int accepted = 0;
		int rejected = 0;

		for (TrackerItemDto child : children) {
			ReviewItemDto reviewItem = new ReviewItemDto(child);
			if (reviewItem.getReviewItem() != null && reviewItem.getReviewItem().isGroupingItem()) {
				continue;
			}

			total++;
			if (reviewItem.isAccepted(user)) {
				accepted++;
			} else if (reviewItem.isRejected(user)) {
				rejected++;
			}
		}

		return new ReviewStats(total, accepted, rejected);
	}

	/**
	 * Builds the stats for the latest revisions (heads) of the review, the children are also the latest child items.
	 *
	 * @param user
	 * @param review
	 * @return
	 * @throws AccessRightsException
	 */
	public Map<UserDto, ReviewStats> buildReviewStatsByReviewer(UserDto user, ReviewDto review) throws AccessRightsException {
		return buildReviewStatsByReviewer(user, review, (Baseline) null);
	}

	/**
	 * @param user
	 * @param review
	 * @param baseline
	 * @return the stats using the same snapshot as the exports
	 * @throws AccessRightsException
	 */
	public Map<UserDto, ReviewStats> buildReviewStatsByReviewer(UserDto user, ReviewDto review, Baseline baseline) throws AccessRightsException {
		// The reviewer list is read from the review revision at the baseline (or the head when
		// there is none), so stats match that snapshot; non-user reviewers are dropped.
		ReviewDto exportedRevision = findReviewRevision(user, review, baseline);
		List<? extends NamedDto> reviewers = exportedRevision.getReviewers();
		List<UserDto> users = new ArrayList<>();
		if (reviewers != null) {
			for (NamedDto dto : reviewers) {
				if (dto instanceof UserDto) {
					users.add((UserDto) dto);
				}
			}
		}
		// Children are fetched with the same baseline so reviewer list and item states come from
		// one snapshot.
		List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review, baseline);
		return buildReviewStatsByReviewer(user, users, children);
	}

	/**
	 * Returns the stats for all reviewers, assuming the children item statuses are updated for each reviewer.
	 *
	 * @param user
	 * @param reviewers
	 * @param children
	 * @return
	 */
	private Map<UserDto, ReviewStats> buildReviewStatsByReviewer(UserDto user, List<UserDto> reviewers, List<TrackerItemDto> children) {
		// Every reviewer is counted against the same child list, each reviewer's decisions being
		// read from the child items. The TreeMap orders reviewers by UserDto natural order, so
		// UserDto keys must be comparable.
		Map<UserDto, ReviewStats> result = new TreeMap<UserDto, ReviewStats>();
		if (reviewers != null) {
			for (UserDto reviewer : reviewers) {
				result.put(reviewer, buildReviewStats(reviewer, children));
			}
		}
		return result;
	}

	public Map<TrackerItemDto, ReviewStats> buildReviewStatsByTrackerItem(UserDto user, ReviewDto review) throws AccessRightsException {
		// Uses the head revision and leaves grouping items out of the result.
		return buildReviewStatsByTrackerItem(user, review, (Baseline) null, true);
	}

	/**
	 * @param user
	 * @param review
	 * @param baseline
	 * @param ignoreGroupingItems
	 * @return review stats for review items in tabular or list form
	 * @throws AccessRightsException
	 */
	public Map<TrackerItemDto, ReviewStats> buildReviewStatsByTrackerItem(UserDto user, ReviewDto review, Baseline baseline, boolean ignoreGroupingItems) throws AccessRightsException {
		List<ReviewItemDto> children = wrapToReviewItem(reviewSupport.reviewItemsInReview(user, review, baseline));
		return buildReviewStatsByTrackerItem(user, review, children, ignoreGroupingItems);
	}

	/**
	 * @param user
	 * @param review
	 * @param children
	 * @param ignoreGroupingItems
	 * @return review stats for review items in tabular or list form
	 * @throws AccessRightsException
	 */
	public Map<TrackerItemDto, ReviewStats> buildReviewStatsByTrackerItem(UserDto user, ReviewDto review, List<ReviewItemDto> children, boolean ignoreGroupingItems) throws AccessRightsException {
		// The children are first put in hierarchical order so the LinkedHashMap iterates parents
		// before their children.
		children = reorderReviewItems(user, review, children);

		Map<TrackerItemDto, ReviewStats> result = new LinkedHashMap<TrackerItemDto, ReviewStats>();

		for (ReviewItemDto child : children) {
			// Grouping items never get computed stats: they are dropped, or kept with an all-zero
			// ReviewStats when ignoreGroupingItems is false so they can still head their section
			// in the display.
			if (child.getReviewItem() != null && child.getReviewItem().isGroupingItem()) {
				if (!ignoreGroupingItems && child.getReviewItem().isGroupingItem()) {
					result.put(child, new ReviewStats(0,0,0));
				}
				continue;
			}
			result.put(child, buildStatsForItem(review, user, child));
		}
		return result;
	}

	/**
	 * @param user
	 * @param stats The review stats entries to be divided into different groups
	 * @return the list of grouped entries
	 * @throws AccessRightsException
	 *
	 * A stats entry = tracker item + its review stats
	 */
	public List<ReviewItemStatsGroup> buildReviewStatsForStatusMapping(UserDto user, Map<TrackerItemDto, ReviewStats> stats) throws AccessRightsException {
		// Splits entries into at most three groups in fixed order: items the user may not edit,
		// then ambiguous items, then the rest. Each step removes its entries from the working
		// list, so an entry lands in one group only; empty groups are omitted.
		List<ReviewItemStatsGroup> result = new ArrayList<>();

		List<Entry<TrackerItemDto, ReviewStats>> entries = new ArrayList<>(stats.entrySet());

		List<Entry<TrackerItemDto, ReviewStats>> entriesWithNoPermission = getEntriesWithNoPermission(user, entries);
		// removeAll compares Map entries by key and value, which matches because the removed
		// entries are the same objects taken from this list.
		entries.removeAll(entriesWithNoPermission);
		if (!CollectionUtils.isEmpty(entriesWithNoPermission)) {
			result.add(new ReviewItemStatsGroup("review.done.no.permission.group.title", entriesWithNoPermission));
		}

		List<Entry<TrackerItemDto, ReviewStats>> ambiguousEntries = getAmbiguousEntries(user, entries);
		entries.removeAll(ambiguousEntries);
		if (!CollectionUtils.isEmpty(ambiguousEntries)) {
			result.add(new ReviewItemStatsGroup("review.done.ambiguous.group.title", ambiguousEntries));
		}

		sortStatsEntries(entries);
		if (!CollectionUtils.isEmpty(entries)) {
			result.add(new ReviewItemStatsGroup("review.done.decided.group.title", entries));
		}

		return result;
	}

	private void sortStatsEntries(List<Entry<TrackerItemDto, ReviewStats>> entrySet) {
		// entries keep their incoming order
	}

	/**
	 * An entry counts as ambiguous purely by ReviewStats.isAmbiguous; a null input gives an
	 * immutable empty list.
	 */
	private List<Entry<TrackerItemDto, ReviewStats>> getAmbiguousEntries(UserDto user, Collection<Entry<TrackerItemDto, ReviewStats>> entrySet) {
		if (entrySet == null) {
			return Collections.emptyList();
		}

		List<Entry<TrackerItemDto, ReviewStats>> result = new ArrayList<>();
		for (Entry<TrackerItemDto, ReviewStats> entry : entrySet) {
			if (entry.getValue().isAmbiguous()) {
				result.add(entry);
			}
		}

		sortStatsEntries(result);
		return result;
	}

	/**
	 * An entry is listed when the user lacks the edit-not-own permission on the original item and
	 * also lacks plain edit permission on an item that is the user's own. Entries wrapping no
	 * original item are never listed, so they continue to the later groups.
	 */
	private List<Entry<TrackerItemDto, ReviewStats>> getEntriesWithNoPermission(UserDto user, Collection<Entry<TrackerItemDto, ReviewStats>> entrySet) {
		if (entrySet == null) {
			return Collections.emptyList();
		}

		List<Entry<TrackerItemDto, ReviewStats>> result = new ArrayList<>();
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		for (Entry<TrackerItemDto, ReviewStats> entry : entrySet) {
			ReviewItemDto reviewItem = new ReviewItemDto(entry.getKey());
			TrackerItemDto original = reviewItem.getReviewItem();
			if (original == null) {
				continue;
			}

			// The access value is a permission set that each TrackerPermission tests through
			// check.
			int access = fieldHandler.getUserItemAccess(user, original);
			boolean canEdit = TrackerPermission.issue_edit_not_own.check(access)
							|| (TrackerPermission.issue_edit.check(access) && fieldHandler.isUserItem(user, original));
			if (!canEdit) {
				result.add(entry);
			}
		}

		sortStatsEntries(result);
		return result;
	}

	/**
	 * The combined, item centric statistics
	 *
	 * @param stats
	 * @return accepted if at least one accepted to the item
	 */
	public ReviewStats buildCummulatedItemStats(Map<TrackerItemDto, ReviewStats> stats) {
		// Item-centric count: a non-ambiguous item counts as accepted if any reviewer accepted it,
		// otherwise as rejected, even with no rejections; ambiguous items still count toward the
		// total. For example one item with 2 accepts, one ambiguous item and one with a single
		// reject give total 3, accepted 1, rejected 1.
		int accepted = 0;
		int rejected = 0;
		for (ReviewStats itemStat : stats.values()) {
			if (itemStat.isAmbiguous()) {
				continue;
			}

			if (itemStat.getAccepted() > 0) {
				accepted++;
			} else {
				rejected++;
			}
		}

		return new ReviewStats(stats.size(), accepted, rejected);
	}

	/**
	 * Builds combined all reviewer, all items stat. The result reflects the complete review
	 * status.
	 *
	 * @param statsByReviewer
	 * @return
	 */
	public ReviewStats buildCombinedReviewStatsByReviever(Map<UserDto, ReviewStats> statsByReviewer) {
		// Sums the per-reviewer counts, so the total is reviewers times items; two reviewers each
		// with total 4 and 3 accepted give total 8 and accepted 6.
		int accepted = 0;
		int rejected = 0;
		int total = 0;

		for (ReviewStats stat : statsByReviewer.values()) {
			accepted += stat.getAccepted();
			rejected += stat.getRejected();
			total += stat.getTotal();
		}

		return new ReviewStats(total, accepted, rejected);
	}

	/**
	 * Returns whatever list the lookup holds for the item id, which is null when the map has no
	 * entry for it.
	 */
	public List<TrackerItemDto> getReviewItemsForItem(UserDto user, TrackerItemDto item, Baseline baseline) {
		Map<Integer, List<TrackerItemDto>> referringIssues = getReviewItemsForItems(user, Collections.singletonList(item), baseline);
		return referringIssues.get(item.getId());
	}

	/**
	 * @param user
	 * @param items
	 *
	 * @return a map containing all {@link ReviewItemDto review_items} referring the given items, by item id.
	 */
	public Map<Integer, List<TrackerItemDto>> getReviewItemsForItems(UserDto user, Collection<TrackerItemDto> items) {
		return getReviewItemsForItems(user, items, null);
	}

	/**
	 * @param user
	 * @param items
	 * @param baseline optional, the referring review items are resolved in this baseline
	 *
	 * @return a map containing all {@link ReviewItemDto review_items} referring the given items, by item id.
	 */
	public Map<Integer, List<TrackerItemDto>> getReviewItemsForItems(UserDto user, Collection<TrackerItemDto> items, Baseline baseline) {
		// Without a baseline the DAO result is returned as is; with a baseline the referring
		// revisions are unwrapped to their item DTOs, keeping each list's order.
		Collection<TrackerTypeDto> referringTypes = Collections.singleton(TrackerTypeDto.REVIEW);
		if (baseline == null) {
			return trackerItemDao.getReferringIssues(user, items, null, referringTypes, null, null, 0);
		}
		Map<Integer, List<TrackerItemRevisionDto>> referring = trackerItemDao.getReferringIssues(user, baseline, items, null, referringTypes, null, 0);
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();
		for (Entry<Integer, List<TrackerItemRevisionDto>> entry : referring.entrySet()) {
			List<TrackerItemDto> itemVersions = entry.getValue().stream().map(revisionDto -> revisionDto.getDto()).collect(Collectors.toList());
			result.put(entry.getKey(), itemVersions);
		}
		return result;
	}

	/**
	 * Searches the review tracker for review items assigned to the current user, combined with a
	 * condition on the custom field at index 4 that compares with the tracker id when one is given
	 * and uses the inverse operator with a null value otherwise.
	 */
	public PaginatedDtoList<TrackerItemDto> getMergeRequestsForTracker(HttpServletRequest request, UserDto user, Integer trackerId, boolean onlyOpen, PaginatedDtoList<?> page) {
		int mergeTargetFieldId = TrackerLayoutLabelDto.getCustomFieldId(4);

		Criterion mergeTargetCriterion = null;
		if (trackerId != null) {
			mergeTargetCriterion = new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(mergeTargetFieldId), TrackerItemFieldCriterion.OPERATORS[0], trackerId.toString());
		} else {
			mergeTargetCriterion = new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(mergeTargetFieldId), TrackerItemFieldCriterion.INVERSEOP[0], null);
		}

		Criterion typeCriterion = Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.REVIEW.getId());

		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, context, request);
		// The CbQL expression is parsed with the current user in the query context, then the merge
		// target and tracker type criteria are appended to the same criteria object.
		CbQLCriteria criteria = symbolVisitor.convertCbQL("assignedTo IN (" + user.getId() + ")");
		criteria.add(mergeTargetCriterion);
		criteria.add(typeCriterion);

		// When onlyOpen is true the Closed and Resolved flags are passed to the query; otherwise
		// no flag set is passed.
		EnumSet<TrackerItemDto.Flag> flags = onlyOpen ? EnumSet.of(TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved) : null;

		// Only the page size is taken from the passed page object.
		return trackerItemDao.findByCriteria(user, Collections.singletonList(reviewSupport.getReviewTracker().getId()), criteria, flags, 0, page.getObjectsPerPage());
	}

	public Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> getItemReviewStats(UserDto user, TrackerItemDto item, Baseline baseline, boolean onlyOpen) {
		// Gson's LinkedTreeMap iterates in insertion order, so the result follows the
		// descending-id order set by sortItems.
		Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> map = new LinkedTreeMap<>();

		List<TrackerItemDto> reviewItems = getReviewItemsForItem(user, item, baseline);
		sortItems(reviewItems);
		EntityCache cache = EntityCache.getInstance(user);
		for (TrackerItemDto dto : reviewItems) {
			// Without a baseline the current head is taken from the entity cache; with one, the
			// baseline revision returned by the referring-issues lookup is used as is.
			ReviewItemDto reviewItem = baseline == null ? new ReviewItemDto(cache.getTrackerItem(dto.getId())) : new ReviewItemDto(dto);
			// Stats are built before the onlyOpen test, so skipped closed items still cost a
			// review lookup.
			Map<UserDto, ReviewCommentStatus> stats = buildReviewStatsForItemByReviewer(user, reviewItem, baseline);

			if (onlyOpen && reviewItem.isResolvedOrClosed()) {
				continue;
			}

			map.put(reviewItem, stats);
		}
		return map;
	}

	/**
	 * Result is keyed by the reviewed item id in ascending order and holds the per-reviewer status
	 * of that item's chosen review item at head.
	 */
	public Map<Integer, Map<UserDto, ReviewCommentStatus>> getLastItemReviewStats(UserDto user, Collection<TrackerItemDto> items, boolean onlyOpen) {
		Map<Integer, Map<UserDto, ReviewCommentStatus>> result = new TreeMap<>();

		Map<Integer, ReviewItemDto> lastReviewItemPerItem = getLastReviewItemPerItems(user, items, onlyOpen);
		for (Entry<Integer, ReviewItemDto> entry : lastReviewItemPerItem.entrySet()) {
			ReviewItemDto reviewItem = entry.getValue();
			Map<UserDto, ReviewCommentStatus> stats = buildReviewStatsForItemByReviewer(user, reviewItem, null);
			result.put(entry.getKey(), stats);
		}

		return result;
	}

	/**
	 * Same as the overload above but for a lookup of last review items already built by
	 * getLastReviewItemPerItems.
	 */
	public Map<Integer, Map<UserDto, ReviewCommentStatus>> getLastItemReviewStats(UserDto user, Map<Integer, ReviewItemDto> lastReviewItemPerItem) {
		Map<Integer, Map<UserDto, ReviewCommentStatus>> result = new TreeMap<>();

		for (Entry<Integer, ReviewItemDto> entry : lastReviewItemPerItem.entrySet()) {
			ReviewItemDto reviewItem = entry.getValue();
			Map<UserDto, ReviewCommentStatus> stats = buildReviewStatsForItemByReviewer(user, reviewItem, null);
			result.put(entry.getKey(), stats);
		}

		return result;
	}

	/**
	 * Picks, per item, the first review item in the DAO's list that passes the onlyOpen filter;
	 * items whose review items are all resolved or closed get no entry.
	 */
	public Map<Integer, ReviewItemDto> getLastReviewItemPerItems(UserDto user, Collection<TrackerItemDto> items, boolean onlyOpen) {
		Map<Integer, List<TrackerItemDto>> reviewItemsPerItem = getReviewItemsForItems(user, items);

		Map<Integer, ReviewItemDto> lastReviewItemPerItem = new HashMap<Integer, ReviewItemDto>();
		for (Entry<Integer, List<TrackerItemDto>> entry : reviewItemsPerItem.entrySet()) {
			for (TrackerItemDto dto : entry.getValue()) {
				ReviewItemDto reviewItem = new ReviewItemDto(dto);
				if (onlyOpen && reviewItem.isResolvedOrClosed()) {
					continue;
				}
				// saw the last review, ignore the rest if there are multiple
				lastReviewItemPerItem.put(entry.getKey(), reviewItem);
				break;
			}
		}
		return lastReviewItemPerItem;
	}

	public Map<ReviewItemDto, ReviewStats> getItemReviewStatsCombined(UserDto user, TrackerItemDto item) {
		Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> stats = getItemReviewStats(user, item, null, false);

		return getItemReviewStatsCombined(stats);
	}

	/**
	 * For each review item: total is the number of reviewers in its map, ACCEPTED and REJECTED are
	 * counted, and NOT_REVIEWED only adds to the total. For example {A: ACCEPTED, B: REJECTED, C:
	 * NOT_REVIEWED} gives 3, 1, 1.
	 */
	public Map<ReviewItemDto, ReviewStats> getItemReviewStatsCombined(Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> statsPerUser) {
		Map<ReviewItemDto, ReviewStats> result = new LinkedHashMap<>();
		for (ReviewItemDto review : statsPerUser.keySet()) {
			Map<UserDto, ReviewCommentStatus> reviewStat = statsPerUser.get(review);
			int total = reviewStat.size();
			int accepted = 0;
			int rejected = 0;
			for (ReviewCommentStatus status : reviewStat.values()) {
				if (status == ReviewCommentStatus.ACCEPTED) {
					accepted++;
				} else if (status == ReviewCommentStatus.REJECTED) {
					rejected++;
				}
			}
			ReviewStats stat = new ReviewStats(total, accepted, rejected);
			result.put(review, stat);
		}
		return result;
	}

	public Map<UserDto, ReviewCommentStatus> buildReviewStatsForItemByReviewer(UserDto user, ReviewItemDto reviewItem, Baseline baseline) {
		Integer reviewId = reviewItem.getReview().getId();
		// The review is loaded at the baseline when one is given; Optional.get throws
		// NoSuchElementException if the review cannot be found.
		ReviewDto review = new ReviewDto((TrackerItemDto) findReview(user, reviewId, baseline == null ? null : baseline.getId()).get());
		List<? extends NamedDto> reviewers = review.getReviewers();
		Map<UserDto, ReviewCommentStatus> result = new TreeMap<>();
		if (reviewers != null) {
			// Every user reviewer gets exactly one entry, testing accepted before rejected and
			// defaulting to NOT_REVIEWED; non-user reviewers are skipped.
			for (NamedDto reviewer : reviewers) {
				if (!(reviewer instanceof UserDto)) {
					continue;
				}
				UserDto reviewerUser = (UserDto) reviewer;
				if (reviewItem.isAccepted(reviewerUser)) {
					result.put(reviewerUser, ReviewCommentStatus.ACCEPTED);
				} else if (reviewItem.isRejected(reviewerUser)) {
					result.put(reviewerUser, ReviewCommentStatus.REJECTED);
				} else {
					result.put(reviewerUser, ReviewCommentStatus.NOT_REVIEWED);
				}
			}
		}
		return result;
	}

	/**
	 * Counts decisions on one review item from its attachments. Total is the size of the union of
	 * reviewers and moderators, so a user in both lists counts once. With no attachments only the
	 * total is set.
	 */
	public ReviewStats buildStatsForItem(ReviewDto review, UserDto user, TrackerItemDto child) {
		Set<UserDto> usersThatCanReview = new HashSet<>();
		if (review.getReviewers() != null) {
			usersThatCanReview.addAll(review.getReviewers());
		}
		if (review.getModerators() != null) {
			usersThatCanReview.addAll(review.getModerators());
		}
		int total = usersThatCanReview.size();
		List<? extends ArtifactDto> attachments = child.getAttachments();
		if (attachments == null) {
			return new ReviewStats(total, 0, 0);
		}

		// The list is copied before reversing so the item's own attachment list is left untouched;
		// after reversal the last attachment is examined first.
		attachments = new ArrayList<>(attachments);
		Collections.reverse(attachments);

		int accepted = 0;
		int rejected = 0;
		int comments = 0;
		Map<UserDto, ReviewItemCommentStatusDto> userReviews = new HashMap<UserDto, ReviewItemCommentStatusDto>();
		for (ArtifactDto attahcment : attachments) {
			ReviewItemCommentStatusDto statusComment = new ReviewItemCommentStatusDto(attahcment);
			UserDto owner = statusComment.getOwner();
			// Attachments without a review status are plain comments and are counted whoever wrote
			// them.
			if (statusComment.getReviewStatus() == null) {
				comments++;
				continue;
			}
			// Only the first status comment met per owner counts, and owners who are neither
			// reviewers nor moderators are ignored. For example [A accepted, B rejected, A
			// rejected] reversed gives A rejected, B rejected, and A's acceptance is skipped:
			// accepted 0, rejected 2.
			if (userReviews.containsKey(owner) || !usersThatCanReview.contains(owner)) {
				continue;
			}

			if (statusComment.getReviewStatus() == ReviewCommentStatus.ACCEPTED && !userReviews.containsKey(owner)) {
				accepted++;
			} else if (statusComment.getReviewStatus() == ReviewCommentStatus.REJECTED && !userReviews.containsKey(owner)) {
				rejected++;
			}

			// Any status, including one other than accepted or rejected, marks the owner as seen
			// so their remaining status comments are ignored.
			userReviews.put(owner, statusComment);
		}

		ReviewStats stats =  new ReviewStats(total, accepted, rejected);
		stats.setComments(comments);
		return stats;
	}

	/**
	 * Re-authenticates the current user with the signature as password; a null or unauthenticated
	 * result or a LoginException becomes an IllegalArgumentException carrying the localized
	 * invalid-signature text.
	 */
	public void checkBaselineSignature(HttpServletRequest request, UserDto user, String signature) {
		if (cbRealm != null) {
			try {
				UserDto signer = cbRealm.authenticate(user.getName(), signature, false);
				if (signer == null || !signer.isAuthenticated()) {
					throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
				}
			} catch (LoginException ex) {
				throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
			}
		}
	}

	/**
	 * Fills the map of item ids and their new version if a new version was detected in the context of this review,
	 * and the map of items that were deleted from the system.
	 *
	 * @param request
	 * @param reviewItems
	 * @param wrappedItems
	 * @param newVersions
	 * @param deletedNewVersions
	 */
	public void getNewVersionsForItems(HttpServletRequest request, List<ReviewItemDto> reviewItems, Collection<TrackerItemDto> wrappedItems, Map<Integer, Integer> newVersions, Map<Integer, Integer> deletedNewVersions) {
		if (CollectionUtils.isEmpty(reviewItems)) {
			return;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Current heads of the wrapped items; an item missing from this result is treated as
		// deleted further down.
		List<TrackerItemDto> heads = trackerItemManager.findById(user, wrappedItems);

		ReviewDto review = new ReviewDto(trackerItemManager.findById(user, reviewItems.get(0).getReview().getId()));
		Baseline baseline = artifactDao.getBaseline(review.getReviewItemBaselineIds());
		List<TrackerItemRevisionDto> itemRevisions = findReviewItemRevisionsUnderBaseline(user, reviewItems, baseline);
		Map<Integer, TrackerItemRevisionDto> itemRevisionLookup = PersistenceUtils.createLookupMap(itemRevisions);

		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(heads);
		for (ReviewItemDto reviewItem : reviewItems) {
			TrackerItemDto itemInReview = reviewItem.getReviewItem();
			if (itemInReview == null) {
				continue;
			}

			// Review items whose reviewed item has no revision under the baseline are skipped
			// entirely, neither new nor deleted.
			TrackerItemRevisionDto revision = itemRevisionLookup.get(itemInReview.getId());
			if (revision == null) {
				continue;
			}
			itemInReview = revision.getDto();

			TrackerItemDto head = lookup.get(itemInReview.getId());
			// A differing head version is reported only when the history shows more than
			// association version changes; the map value is the head version.
			if (head != null && head.getVersion() != itemInReview.getVersion()) {
				boolean onlySuspectedFlagChanged = onlySuspectedFlagChanged(request, itemInReview, head);
				if (!onlySuspectedFlagChanged) {
					newVersions.put(itemInReview.getId(), head.getVersion());
				}
			}

			// For a deleted item the recorded value is the reviewed version, and the map is only
			// filled when the caller supplied one.
			if (head == null && deletedNewVersions != null) {
				deletedNewVersions.put(itemInReview.getId(), itemInReview.getVersion());
			}
		}
	}

	/**
	 * Builds one revision request per referenced item and loads them in a single call; the
	 * baseline must not be null.
	 */
	private List<TrackerItemRevisionDto> findReviewItemRevisionsUnderBaseline(UserDto user, List<ReviewItemDto> reviewItems, Baseline baseline) {
		List<TrackerItemRevisionDto> referencesToLoad = new ArrayList<>();
		for (ReviewItemDto item : reviewItems) {
			if (item.getReviewItem() != null) {
				referencesToLoad.add(new TrackerItemRevisionDto(item.getReviewItem().getId(), baseline.getId(), baseline));
			}
		}

		return trackerItemDao.findRevisions(user, referencesToLoad);
	}

	/**
	 * Returns the reviewed items that have at least one referring item, outside release, worklog,
	 * test run and review trackers, whose head is missing or whose version moved beyond
	 * association version changes.
	 */
	public Set<TrackerItemDto> getItemsWithUpdatedReference(HttpServletRequest request, UserDto user, Collection<TrackerItemDto> trackerItems, Map<Integer, List<TrackerItemDto>> referencesByIssue) {
		Set<TrackerTypeDto> typesToExclude = new HashSet<>(Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.WORKLOG, TrackerTypeDto.TESTRUN, TrackerTypeDto.REVIEW));

		Set<TrackerItemDto> itemsWithUpdatedReference = new HashSet<>();
		Map<Integer, TrackerItemDto> originalLookup = PersistenceUtils.createLookupMap(trackerItems);

		// create a compact collection without duplication from the references
		Set<TrackerItemDto> allReferencingItems = new HashSet<>();
		for (List<TrackerItemDto> list : referencesByIssue.values()) {
			allReferencingItems.addAll(list);
		}
		// get the latest versions of all referencing items in one go..
		List<TrackerItemDto> heads = trackerItemManager.findById(user, PersistenceUtils.grabIds(allReferencingItems));

		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(heads);

		for (Entry<Integer, List<TrackerItemDto>> entry : referencesByIssue.entrySet()) {
			for (TrackerItemDto referringItem : entry.getValue()) {
				boolean filteredType = typesToExclude.contains(referringItem.getTracker().getType());
				if (filteredType) {
					continue;
				}

				TrackerItemDto head = lookup.get(referringItem.getId());
				// A referring item is unchanged when its head exists and either has the same
				// version or differs only by association versions; a missing head falls through
				// and counts as updated.
				if (head != null && (referringItem.getVersion().equals(head.getVersion()) || onlySuspectedFlagChanged(request, referringItem, head))) {
					continue;
				}

				// If the key is not among the passed tracker items the lookup returns null and
				// null is added to the set; the break stops after the first updated reference.
				itemsWithUpdatedReference.add(originalLookup.get(entry.getKey()));
				break;
			}
		}
		return itemsWithUpdatedReference;
	}

	/**
	 * True only when every history entry with a version after the old version and up to the new
	 * version changes a choice field whose new references are all association references already
	 * present in the old value, with at least one association version changed. No such entries
	 * also gives true.
	 */
	public boolean onlySuspectedFlagChanged(HttpServletRequest request, TrackerItemDto oldVersion, TrackerItemDto newVersion) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerItemHistoryEntryDto> history = trackerItemHistoryDao.findByItemId(user, newVersion.getId());
		List<TrackerItemHistoryEntryDto> historyBetweeenVersions = history.stream()
				.filter(entry -> entry.getVersion() > oldVersion.getVersion())
				.filter(entry -> entry.getVersion() <= newVersion.getVersion())
				.collect(Collectors.toList());

		for (TrackerItemHistoryEntryDto entry : historyBetweeenVersions) {
			TrackerLayoutLabelDto field = entry.getField();
			if (field.isChoiceField()) {
				// Both the old and new values are parsed with the same helper, which returns
				// references decoded for the entry's field.
				List<ReferenceDto<?>> oldReferences = getOldReferences(user, field, entry.getOldValue());
				List<ReferenceDto<?>> newReferences = getOldReferences(user, field, entry.getNewValue());

				// A different reference count means a reference was added or removed, which is
				// more than a version change.
				if (oldReferences.size() != newReferences.size()) {
					return false;
				}

				// Collectors.toMap throws IllegalStateException if two old association references
				// share an id.
				Map<Integer, AssociationVersionReferenceDto> oldAssociationVersionLookup = createCastLookup(oldReferences, AssociationVersionReferenceDto.class);
				boolean hasFlagChange = false;
				for (ReferenceDto<?> reference : newReferences) {
					// A non-association reference, such as a status option, is some other change,
					// so the whole result is false.
					if (!(reference instanceof AssociationVersionReferenceDto)) {
						return false;
					}
					AssociationVersionReferenceDto associationReference = (AssociationVersionReferenceDto) reference;
					AssociationVersionReferenceDto oldAssociationReference = oldAssociationVersionLookup.get(associationReference.getId());
					if (oldAssociationReference == null) {
						return false;
					}

					if (!associationReference.getAssociationVersion().equals(oldAssociationReference.getAssociationVersion())) {
						hasFlagChange = true;
					}
				}

				// Each entry must itself contain a changed association version; an entry whose
				// associations all kept their versions counts as some other change.
				if (!hasFlagChange) {
					return false;
				}
			} else {
				/* possibly other types of updates */
				return false;
			}
		}
		return true;
	}

	private <T extends IdentifiableDto> Map<Integer, T> createCastLookup(List<?> oldReferences, Class<T> clazz) {
		Map<Integer, T> oldAssociationVersionLookup = oldReferences.stream()
				.filter(clazz::isInstance)
				.map(clazz::cast)
				.collect(Collectors.toMap(IdentifiableDto::getId, Function.identity()));
		return oldAssociationVersionLookup;
	}

	/**
	 * Splits the stored value on commas and semicolons, trims each token and drops blank ones, so
	 * "a, ,b" yields two decoded tokens; a null value gives an empty list and tokens that decode
	 * to null are dropped.
	 */
	private List<ReferenceDto<?>> getOldReferences(UserDto user, TrackerLayoutLabelDto field, String value) {
		if (value == null) {
			return Collections.emptyList();
		}

		List<ReferenceDto<?>> references = new ArrayList<>();

		StringTokenizer parser = new StringTokenizer(value, ",;");
		while (parser.hasMoreTokens()) {
			String id = StringUtils.trimToNull(parser.nextToken());
			if (id == null) {
				continue;
			}

			ReferenceDto<?> reference = TrackerItemFieldHandler.decodeFieldReference(field.getId(), id);
			if (reference != null) {
				references.add(reference);
			}
		}

		return references;
	}

	/**
	 * Wraps each item in a ReviewItemDto, keeping order; a null input gives an immutable empty
	 * list.
	 */
	public List<ReviewItemDto> wrapToReviewItem(Collection<TrackerItemDto> children) {
		if (children == null) {
			return Collections.emptyList();
		}

		List<ReviewItemDto> reviewItems = new ArrayList<>();
		for (TrackerItemDto child : children) {
			reviewItems.add(new ReviewItemDto(child));
		}

		return reviewItems;
	}

	/**
	 * Returns the review comment counts of the passed review items.
	 *
	 * @param request
	 * @param reviewItemIds ids of the items to get the comment count
	 * @return the map of comment count
	 */
	public Map<Integer, Integer> getReviewItemCommentCount(HttpServletRequest request, Collection<Integer> reviewItemIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> reviewItems = trackerItemManager.findById(user, reviewItemIds);
		Map<Integer, Integer> result = new HashMap<>();
		for (TrackerItemDto reviewItem : reviewItems) {
			List<TrackerItemAttachmentGroup> attachments = reviewSupport.getAttachments(request, reviewItem);
			Integer commentCount = reviewSupport.filterReviewComments(attachments).size();
			result.put(reviewItem.getId(), commentCount);
		}
		return result;
	}

	/**
	 * The form's revision is used as a baseline id.
	 */
	public Optional<ReviewDto> findReview(ShowReviewForm form, UserDto user) {
		Integer reviewId = form.getReviewId();
		Integer baselineId = form.getRevision();
		return findReview(user, reviewId, baselineId);
	}

	/**
	 * Starts from the head; when the baseline id resolves to a baseline, the review's revision in
	 * it replaces the head if one is found. An unknown baseline id therefore falls back to the
	 * head, and the Optional is empty only when the head itself is null.
	 */
	public Optional<ReviewDto> findReview(UserDto user, Integer reviewId, Integer baselineId) {
		TrackerItemDto item = trackerItemManager.findById(user, reviewId);
		Baseline baseline = getBaseline(baselineId);
		if (baseline != null) {
			TrackerItemRevisionDto revision = new TrackerItemRevisionDto(item, baseline.getItemRevision(reviewId), baseline);
			List<TrackerItemRevisionDto> revisions = trackerItemDao.findRevisions(user, Collections.singleton(revision));
			if (CollectionUtils.isNotEmpty(revisions)) {
				item = revisions.get(0).getDto();
			}
		}
		if (item == null) {
			return Optional.empty();
		}
		return Optional.of(new ReviewDto(item));
	}

	public Baseline getBaseline(Integer baselineId) {
		if (baselineId != null) {
			return artifactDao.getBaseline(baselineId);
		}
		return null;
	}

	/**
	 * Returns the passed wrapped items changed since the previous review baseline, with their previous and current version
	 *
	 * @param request
	 * @param review
	 * @param wrappedItems the items in the review wrapped in ReviewItem
	 * @return
	 */
	public Map<Integer, Pair<Integer, Integer>> getItemsChangedSincePreviousReview(HttpServletRequest request, ReviewDto review, List<TrackerItemDto> wrappedItems) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Pair<Integer, Integer>> itemsUpdatedAfterLastVersion = new HashMap<>();
		Integer previousBaselineId = getPreviousReviewBaselineId(user, review);
		if (previousBaselineId != null) {
			List<VersionReferenceDto> referencesToLoad = new ArrayList<>();
			for (TrackerItemDto wrappedItem : wrappedItems) {
				// All previous revisions are loaded in one call, each at the previous baseline id.
				referencesToLoad.add(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, wrappedItem.getId(), previousBaselineId));
			}
			List<TrackerItemRevisionDto> revisions = trackerItemDao.findRevisions(referencesToLoad);
			Map<Integer, TrackerItemRevisionDto> previousVersionLookup = PersistenceUtils.createLookupMap(revisions);
			for (TrackerItemDto wrappedItem : wrappedItems) {
				if (wrappedItem == null) {
					continue;
				}
				TrackerItemRevisionDto previousRevisionDto = previousVersionLookup.get(wrappedItem.getId());
				if (previousRevisionDto != null && previousRevisionDto.getVersion() != null && !previousRevisionDto.getVersion().equals(wrappedItem.getVersion())) {
					boolean onlySuspectedFlagChanged = onlySuspectedFlagChanged(request, previousRevisionDto.getDto(), wrappedItem);
					if (!onlySuspectedFlagChanged) {
						itemsUpdatedAfterLastVersion.put(wrappedItem.getId(), Pair.of(previousRevisionDto.getVersion(), wrappedItem.getVersion()));
					}
				}
			}
		}
		return itemsUpdatedAfterLastVersion;
	}

	/**
	 * Reads the old value of the first history entry of the custom field at index 0 as an integer;
	 * no history gives null.
	 */
	public Integer getPreviousReviewBaselineId(UserDto user, ReviewDto review) {
		List<TrackerItemHistoryEntryDto> history = getReviewBaselineFieldHistory(user, review, 0);
		if (CollectionUtils.isNotEmpty(history)) {
			TrackerItemHistoryEntryDto previousEntry = history.get(0);
			return Common.tryToCreateInteger(previousEntry.getOldValue());
		}
		return null;
	}

	/**
	 * Loads the review itself at each baseline recorded in the history of the custom field at
	 * index 1; a baseline id that no longer resolves is requested with a null baseline.
	 */
	public List<TrackerItemRevisionDto> getReviewBaselineRevisions(UserDto user, ReviewDto review) {
		List<Integer> baselineIds = getReviewBaselineIds(user, review);
		List<TrackerItemRevisionDto> itemRevisions = baselineIds.stream().map(baselineId -> toTrackerItemRevisionDto(review, baselineId)).collect(Collectors.toList());
		itemRevisions = trackerItemDao.findRevisions(user, itemRevisions);
		return itemRevisions;
	}

	/**
	 * Only the signature rule is checked: when signatures are required, the number of users who
	 * completed must reach the minimum, a missing minimum counting as 0. For example a minimum of
	 * 2 with one signer gives false.
	 */
	public boolean satisfiesCompleteConditions(ReviewDto review) {
		boolean canComplete = true;

		// Check signature count limit
		if (review.isRequiresSignatureFromReviewers()) {
			// minimum count of signatures
			Collection<Integer> usersWhoCompletedTheReview = review.getUsersWhoCompletedTheReview();
			int minimumSignatures = review.getMinimumSignaturesRequired() == null ? 0 : review.getMinimumSignaturesRequired();
			canComplete = usersWhoCompletedTheReview.size() >= minimumSignatures;
		}

		return canComplete;
	}

	/**
	 * Pairs the review with its item revision recorded in the baseline, or with null revision and
	 * baseline when the id does not resolve.
	 */
	private TrackerItemRevisionDto toTrackerItemRevisionDto(ReviewDto review, Integer baselineId) {
		Baseline baseline = artifactDao.getBaseline(baselineId);
		return new TrackerItemRevisionDto(review, baseline == null ? null : baseline.getItemRevision(review.getId()), baseline);
	}

	/**
	 * @param user
	 * @param review
	 * @return the review base line references since the item creation.
	 */
	private List<Integer> getReviewBaselineIds(UserDto user, ReviewDto review) {
		// Collects the integer new values of every history entry of that field, dropping entries
		// that give null.
		List<TrackerItemHistoryEntryDto> history = getReviewBaselineFieldHistory(user, review, 1);
		if (CollectionUtils.isEmpty(history)) {
			return Collections.emptyList();
		}

		List<Integer> result = new ArrayList<>();
		for (TrackerItemHistoryEntryDto historyEntry : history) {
			Integer baselineId = Common.tryToCreateInteger(historyEntry.getNewValue());
			if (baselineId != null) {
				result.add(baselineId);
			}
		}
		return result;
	}

	/**
	 * Returns the review's history for the custom field at the given index, or null when the DAO
	 * map has no entry; callers test it with CollectionUtils, which treats null as empty.
	 */
	private List<TrackerItemHistoryEntryDto> getReviewBaselineFieldHistory(UserDto user, ReviewDto review, int customFieldIndex) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		int reviewBaselineFieldId = TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex);
		TrackerLayoutLabelDto reviewBaselineField = fieldHandler.getBasicLayout(review.getTracker().getId()).getField(reviewBaselineFieldId);
		Map<Integer, List<TrackerItemHistoryEntryDto>> reviewBaselineFieldHistory = trackerItemHistoryDao.findByItemAndLabelIds(user, Collections.singletonMap(review.getId(), review),
				Collections.singletonList(reviewBaselineField), null, false);
		return reviewBaselineFieldHistory.get(review.getId());
	}

	/**
	 * Groups the top-level review items by tracker using Guava's Multimaps.index, whose result is
	 * immutable and orders trackers by first appearance; getTracker must not return null, as Guava
	 * rejects null keys.
	 */
	public Map<TrackerDto, Collection<ReviewItemDto>> groupTopLevelItemsByTracker(UserDto user, ReviewDto review, List<ReviewItemDto> children) throws AccessRightsException {
		List<ReviewItemDto> reviewItems = getTopLevelReviewItems(user, review, children);

		if (review != null && reviewItems != null && !reviewItems.isEmpty()) {
			return Multimaps.index(reviewItems, new com.google.common.base.Function<ReviewItemDto, TrackerDto>() {
				@Override
				public TrackerDto apply(ReviewItemDto item) {
					return item.getTracker();
				}
			}).asMap();
		}

		return Collections.emptyMap();
	}

	/**
	 * An item is top level when it has no parent or its parent item is not in the given list, so
	 * orphans of a filtered list still appear. Collections2.filter returns a live view, hence the
	 * copy into a new list.
	 */
	public List<ReviewItemDto> getTopLevelReviewItems(UserDto user, ReviewDto review, List<ReviewItemDto> children) throws AccessRightsException {
		if (children == null || children.isEmpty()) {
			return Collections.emptyList();
		}

		final List<ReviewItemDto> children_ = children;
		Collection<ReviewItemDto> topLevel = Collections2.filter(children_, new Predicate<ReviewItemDto>() {

			@Override
			public boolean apply(ReviewItemDto item) {
				/*
				 * items whose parent is not found in the current child
				 * collection count as top level too.
				 */
				return item.getParent() == null || children_.indexOf(item.getParentItem()) < 0;
			}
		});
		return new ArrayList<>(topLevel);
	}

	/**
	 * @param reviewItems
	 * @return a map from parent to the children which is in reviewItems map
	 */
	public Map<ReviewItemDto, List<ReviewItemDto>> buildChildrenMap(List<ReviewItemDto> reviewItems) {
		Map<ReviewItemDto, List<ReviewItemDto>> childrenMap = new LinkedHashMap<>();
		for (ReviewItemDto reviewItem : reviewItems) {
			if (!CollectionUtils.isEmpty(reviewItem.getChildren())) {
				List<ReviewItemDto> children = new ArrayList<>(reviewItem.getChildItems());
				children.retainAll(reviewItems);
				childrenMap.put(reviewItem, children);
			}
		}
		return childrenMap;
	}

	/**
	 * @param request
	 * @param user
	 * @param reviews
	 * @return
	 * @throws AccessRightsException
	 */
	public Map<TrackerItemDto, String> getReviewProgressBarPerItem(HttpServletRequest request, UserDto user, List<TrackerItemDto> reviews) throws AccessRightsException {
		Map<TrackerItemDto, String> reviewProgressPerItem = new HashMap<>();
		for (TrackerItemDto item : reviews) {
			ReviewDto review = new ReviewDto(item);
			Map<UserDto, ReviewStats> statsPerUser = buildReviewStatsByReviewer(user, review);
			ReviewStats combinedStats = buildCombinedReviewStatsByReviever(statsPerUser);
			boolean completedByCurrentUser = false;
			// completedByCurrentUser is true only when the current user is a reviewer with no
			// items left unreviewed.
			ReviewStats userStats = statsPerUser.get(user);
			if (userStats != null) {
				completedByCurrentUser = userStats.getNotReviewed() == 0;
			}
			request.setAttribute("completedByCurrentUser", completedByCurrentUser);
			request.setAttribute("stats", combinedStats);

			String rendered = ControllerUtils.renderJSP(request, "/reviews/includes/reviewStatsFragment.jsp");
			reviewProgressPerItem.put(item, rendered);
		}
		return reviewProgressPerItem;
	}

	/**
	 * Reorders the review items in a way that items are in order based on the hierarchy.
	 *
	 * @param user
	 * @param review
	 * @param reviewItems
	 * @return the ordered review items
	 * @throws AccessRightsException
	 */
	public List<ReviewItemDto> reorderReviewItems(UserDto user, ReviewDto review, List<ReviewItemDto> reviewItems) throws AccessRightsException {
		// sort a copy, the passed list stays unchanged
		List<ReviewItemDto> ordered = new ArrayList<>(reviewItems);
		sortItems(ordered);

		List<ReviewItemDto> topLevel = getTopLevelReviewItems(user, review, ordered);
		Map<ReviewItemDto, List<ReviewItemDto>> childrenMap = buildChildrenMap(ordered);

		List<ReviewItemDto> flatList = new ArrayList<>();
		flatten(topLevel, childrenMap, flatList);

		return flatList;
	}

	/**
	 * Collects everything a review export needs at the requested revision: the filtered review
	 * items in hierarchy order with per-reviewer statuses and combined counts, per-reviewer and
	 * overall stats, and the references of the reviewed items.
	 */
	public ReviewExportParameters buildReviewExportParameters(HttpServletRequest request, ExportReviewCommand form, UserDto user, ReviewDto review) throws AccessRightsException {
		Baseline baseline = getBaseline(form.getRevision());

		// Resolve the requested revision of the review
		ReviewDto exportedRevision = findReviewRevision(user, review, baseline);

		// this holds the revisions of the selected item
		Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> itemReviewStats = getItemReviewStats(user, review, baseline, false);

		List<ReviewItemDto> matchingReviews = reviewFilterSupport.filter(request, user, new ArrayList<ReviewItemDto>(itemReviewStats.keySet()), form.getFilter());

		// Sorting by ordinal before building the hierarchy fixes the order of top-level items and
		// hence of the flattened list.
		Collections.sort(matchingReviews, new OrdinalComparator());

		Map<ReviewItemDto, List<ReviewItemDto>> childrenMap = buildChildrenMap(matchingReviews);
		List<ReviewItemDto> topLevelItems = getTopLevelReviewItems(user, review, matchingReviews);

		matchingReviews = sortByHierarchy(topLevelItems, childrenMap);

		Map<ReviewItemDto, Map<UserDto, ReviewCommentStatus>> filtered = new LinkedHashMap<>();
		for (ReviewItemDto reviewItem : matchingReviews) {
			// we need to find the reviews that are selected for export
			reviewItem = new ReviewItemDto(EntityCache.getInstance(user).getTrackerItem(reviewItem.getId()));
			filtered.put(reviewItem, itemReviewStats.get(reviewItem));
		}
		Map<ReviewItemDto, ReviewStats> combinedStats = getItemReviewStatsCombined(filtered);

		Map<UserDto, ReviewStats> reviewStatsByReviewer = buildReviewStatsByReviewer(user, new ReviewDto(review), baseline);
		ReviewStats combinedReviewStats = buildCombinedReviewStatsByReviever(reviewStatsByReviewer);

		// Resolve the visible items, the original and the updated item
		List<TrackerItemDto> reviewItems = new ArrayList<>();
		List<TrackerItemDto> originalItems = new ArrayList<>();
		for (TrackerItemDto reviewItem : matchingReviews) {
			TrackerItemDto fromCache = EntityCache.getInstance(user).getTrackerItem(reviewItem.getId());
			originalItems.add(new ReviewItemDto(fromCache).getReviewItem());
			reviewItems.add(fromCache);
		}

		Integer baselineId = review.getReviewItemBaselineIds();
		Baseline reviewItemBaseline = baselineId == null ? null : artifactDao.getBaseline(baselineId);

		// Release, worklog and review items are dropped from both incoming and outgoing
		// references; the references themselves are resolved under the review-item baseline, or at
		// head when the review has none.
		Set<TrackerTypeDto> excludedReferenceTypes = new HashSet<>(Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.WORKLOG, TrackerTypeDto.REVIEW));
		Map<Integer, List<TrackerItemDto>> incomingReferences = trackerItemRelationsControllerSupport.getIncomingReferences(user, reviewItemBaseline, originalItems);
		Map<Integer, List<TrackerItemDto>> outgoingReferences = trackerItemRelationsControllerSupport.getOutgoingReferences(user, reviewItemBaseline, originalItems);

		incomingReferences = filterReferences(incomingReferences, excludedReferenceTypes);
		outgoingReferences = filterReferences(outgoingReferences, excludedReferenceTypes);

		Integer creationBaselineId = review.getCreationBaselineId();
		Baseline creationBaseline = creationBaselineId == null ? null : artifactDao.getBaseline(creationBaselineId);

		return new ReviewExportParameters(exportedRevision, reviewItems, filtered, combinedStats, reviewStatsByReviewer, combinedReviewStats, creationBaseline, incomingReferences, outgoingReferences, baseline);
	}

	/**
	 * Pre-order traversal that returns a new list; a null or empty input, such as an item without
	 * entry in the children map, yields an empty list.
	 */
	private List<ReviewItemDto> sortByHierarchy(List<ReviewItemDto> topLevelItems, Map<ReviewItemDto, List<ReviewItemDto>> childrenMap) {
		if (CollectionUtils.isEmpty(topLevelItems)) {
			return Collections.emptyList();
		}
		List<ReviewItemDto> result = new ArrayList<>();
		for (ReviewItemDto item : topLevelItems) {
			result.add(item);
			result.addAll(sortByHierarchy(childrenMap.get(item), childrenMap));
		}
		return result;
	}

	/**
	 * Keeps every key, even when all of its references are filtered out and the list becomes
	 * empty.
	 */
	private Map<Integer, List<TrackerItemDto>> filterReferences(Map<Integer, List<TrackerItemDto>> references, Set<TrackerTypeDto> excludedReferenceTypes) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<Integer, List<TrackerItemDto>>();
		for (Integer key : references.keySet()) {
			List<TrackerItemDto> filtered = new ArrayList<>(Collections2.filter(references.get(key), new Predicate<TrackerItemDto>() {

				@Override
				public boolean apply(TrackerItemDto item) {
					return !item.isA(excludedReferenceTypes);
				}
			}));
			result.put(key, filtered);
		}
		return result;
	}

	/**
	 * Same pre-order traversal as sortByHierarchy, but appending into the caller's list; a null
	 * input stops that branch.
	 */
	private void flatten(List<ReviewItemDto> reviewItems, Map<ReviewItemDto, List<ReviewItemDto>> childrenMap, List<ReviewItemDto> flatList) {
		if (reviewItems == null) {
			return;
		}

		for (ReviewItemDto reviewItem : reviewItems) {
			flatList.add(reviewItem);
			flatten(childrenMap.get(reviewItem), childrenMap, flatList);
		}
	}

	/**
	 * Returns the ids, in key order, of items with at least one referring item whose revision
	 * under the baseline differs from the passed version by more than association version updates.
	 */
	public List<Integer> getItemsWithReferencesUpdatedBeforeRestart(HttpServletRequest request, Map<Integer, List<TrackerItemDto>> references, Baseline baseline) {
		List<Integer> result = new ArrayList<>();

		baseline.getItemRevisions(references.keySet());

		for (Integer trackerItemId : references.keySet()) {
			// The referring items are reloaded at the baseline; those with no revision there are
			// skipped below.
			Collection<TrackerItemDto> newVersions = getItemsUnderBaseline(references.get(trackerItemId), baseline);

			Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(newVersions);
			for (TrackerItemDto item : references.get(trackerItemId)) {
				TrackerItemDto other = lookup.get(item.getId());
				if (other == null) {
					continue;
				}

				// Here the passed version is treated as the old version and the baseline revision
				// as the new one, and the break adds each id at most once.
				if (other.getVersion() != item.getVersion() && !onlySuspectedFlagChanged(request, item, other)) {
					result.add(trackerItemId);
					break;
				}
			}
		}


		return result;
	}

	/**
	 * Requests each item at the baseline id in one call and drops revisions whose DTO is null.
	 */
	private Collection<TrackerItemDto> getItemsUnderBaseline(List<TrackerItemDto> items, Baseline baseline) {
		List<VersionReferenceDto> referencesToLoad = new ArrayList<VersionReferenceDto>();
		for (TrackerItemDto item : items) {
			referencesToLoad.add(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, item.getId(), baseline.getId()));
		}
		List<TrackerItemRevisionDto> revisions = trackerItemDao.findRevisions(referencesToLoad);

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		for (TrackerItemRevisionDto revision : revisions) {
			if (revision.getDto() != null) {
				result.add(revision.getDto());
			}
		}

		return result;
	}

	/**
	 * Sorts in place by descending id, so ids [3, 10, 7] become [10, 7, 3]; ids must not be null.
	 */
	public void sortItems(List<? extends TrackerItemDto> reviewItems) {
		Collections.sort(reviewItems, (item1, item2) -> item2.getId().compareTo(item1.getId()));
	}

	/**
	 * Pairs each source item with an item from its cached head's merge information that belongs to
	 * the target tracker; if several match, the last one wins, and items without head or merge
	 * information are skipped.
	 */
	public Map<TrackerItemDto, TrackerItemDto> getMergeItemPairs(UserDto user, List<TrackerItemDto> sourceItems, TrackerDto targetTracker) {
		Map<TrackerItemDto, TrackerItemDto> itemMergePairs = new HashMap<>();

		for (TrackerItemDto item : sourceItems) {
			TrackerItemDto head = EntityCache.getInstance(user).getTrackerItem(item.getId());
			if (head == null || CollectionUtils.isEmpty(head.getMergeInformation())) {
				continue;
			}

			for (NamedDto dto : head.getMergeInformation()) {
				if (dto instanceof TrackerItemDto && ((TrackerItemDto) dto).getTracker().equals(targetTracker)) {
					itemMergePairs.put(item, (TrackerItemDto) dto);
				}
			}
		}

		return itemMergePairs;
	}

	/**
	 * @param user
	 * @param reviewDto
	 * @param approvedItems
	 * @param targetTracker
	 * @return
	 * @throws ParseException
	 */
	public Map<TrackerItemDto, TrackerItemDto> getStoredMergeItemPairs(UserDto user, ReviewDto reviewDto, List<TrackerItemDto> approvedItems, TrackerDto targetTracker) throws ParseException {

		// Stored pairs from the review take precedence; only when none are stored are pairs
		// derived from merge information.
		Map<TrackerItemDto, TrackerItemDto> itemMergePairs = new LinkedHashMap<TrackerItemDto, TrackerItemDto>();
		Map<Integer, Integer> storedMergeItemPairs = reviewSupport.getMergeItemPairIds(user, reviewDto);
		if (storedMergeItemPairs == null) {
			return getMergeItemPairs(user, approvedItems, targetTracker);
		} else {
			Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(approvedItems);
			// Stored pairs are kept only when the source is among the approved items and the
			// target is still found in the cache, in the stored map's order.
			for (Entry<Integer, Integer> entry : storedMergeItemPairs.entrySet()) {
				TrackerItemDto to = EntityCache.getInstance(user).getTrackerItem(entry.getValue());
				if (lookup.get(entry.getKey()) != null && to != null) {
					itemMergePairs.put(lookup.get(entry.getKey()), to);
				}
			}
		}
		return itemMergePairs;
	}

	/**
	 * Returns a set of potential merges: copies of the items without a pair in the target tracker.
	 *
	 * @param user
	 * @param sourceItems
	 * @param itemMergePairs
	 * @param targetTracker
	 * @return
	 */
	public Map<TrackerItemDto, TrackerItemDto> getPotentialMergeItemPairs(UserDto user, List<TrackerItemDto> sourceItems, Map<TrackerItemDto, TrackerItemDto> itemMergePairs, TrackerDto targetTracker) {
		// Looks for COPY_OF associations from items not already paired to items in the target
		// tracker; if one source has several copies there, the last association processed wins.
		Map<TrackerItemDto, TrackerItemDto> result = new LinkedHashMap<>();

		List<TrackerItemDto> withoutPair = new ArrayList<>(sourceItems);
		withoutPair.removeAll(itemMergePairs.keySet());

		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(withoutPair);
		List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, withoutPair, EntityCache.TRACKER_ITEM_TYPE.intValue(), Collections.singletonList(AssociationTypeDto.COPY_OF), null, null, true);
		for (AssociationDto<?, ?> association : associations) {
			TrackerItemDto from = (TrackerItemDto) association.getFrom().getDto();
			TrackerItemDto to = (TrackerItemDto) association.getTo().getDto();

			if (from == null || to == null) {
				continue;
			}

			if (!lookup.containsKey(from.getId()) || !to.getTracker().equals(targetTracker)) {
				continue;
			}

			result.put(lookup.get(from.getId()), to);
		}

		return result;
	}

	/**
	 * Fills the model for a branch merge request view. The source branch is the first original
	 * item's branch; without original items or a resolvable target branch no attribute is set.
	 */
	public void populateBranchMergeRequestAttributes(HttpServletRequest request, Model model, ReviewDto review, List<ReviewItemDto> reviewItems) throws JsonParseException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerItemDto> items = getOriginalItems(reviewItems);

		if (CollectionUtils.isEmpty(items)) {
			return;
		}

// find the source branch and the target branch id
		BranchDto sourceBranchDto = items.get(0).getBranch();
		Integer targetBranchId = findTargetBranchId(review, sourceBranchDto);
		if (targetBranchId == null) {
			return;
		}

// Get branch objects by id
		BranchDto targetBranchDto = BranchDto.narrow(trackerManager.findById(user, targetBranchId));

		model.addAttribute("sourceBranch", sourceBranchDto);
		model.addAttribute("targetBranch", targetBranchDto);

// items that diverged between the target and the source branch
		List<TrackerItemDto> divergedOnBranch = trackerDiffMergeSupport.getItemsDivergedBetweenBranches(user, items, targetBranchDto, sourceBranchDto);


		List<TrackerItemDto> divergedOnMaster = null;
		// A merge between branches needs a merge target that is neither the source's parent branch
		// nor the source's own tracker, on a source that has a parent branch; then all target
		// items are compared with the source.
		boolean mergeBetweenBranches = review.getMergeTarget() != null && !review.getMergeTarget().equals(sourceBranchDto.getParentBranch()) &&
				sourceBranchDto.getParentBranch() != null && !review.getMergeTarget().equals(sourceBranchDto.getTrackerIdOfBranch());
		if (mergeBetweenBranches) {
			List<TrackerItemDto> targetItems = trackerItemManager.findByTracker(user, Collections.singletonList(targetBranchDto.getId()), null);
			divergedOnMaster = trackerDiffMergeSupport.getItemsDivergedBetweenBranches(user, targetItems, sourceBranchDto, targetBranchDto);
		} else {
			divergedOnMaster = trackerDiffMergeSupport.getItemsDivergedOnMaster(user, items, review.isResolvedOrClosed());
		}

		Set<TrackerItemDto> itemsWithNoDifferentField = trackerDiffMergeSupport.getItemsWithNoDifferentField(request, divergedOnBranch, divergedOnMaster);
		// remove only if not empty
		if (CollectionUtils.isNotEmpty(itemsWithNoDifferentField)) {
			// The diverged lists must be modifiable; items whose compared fields show no
			// difference are removed from both before computing conflicts.
			divergedOnMaster.removeAll(itemsWithNoDifferentField);
			divergedOnBranch.removeAll(itemsWithNoDifferentField);
		}

		List<TrackerItemDto> conflicted = trackerDiffMergeSupport.computeConflicts(divergedOnBranch, divergedOnMaster);

		model.addAttribute("divergedOnBranch", PersistenceUtils.createLookupMap(divergedOnBranch));
		model.addAttribute("divergedOnMaster", PersistenceUtils.createLookupMap(divergedOnMaster));
		model.addAttribute("conflicted", PersistenceUtils.createLookupMap(conflicted));

		Map<TrackerItemDto, TrackerItemDto> itemsToPair = trackerDiffMergeSupport.findPairsOnTargetBranch(user, items, targetBranchDto);
		List<TrackerItemDto> created = trackerDiffMergeSupport.getItemsCreatedOnBranch(user, items, targetBranchDto, itemsToPair);

		// Items already reported as diverged are not also listed as created on the branch.
		created.removeAll(divergedOnBranch);

		model.addAttribute("createdOnBranch", PersistenceUtils.createLookupMap(created));
		model.addAttribute("isBranchMergeRequest", Boolean.TRUE);

		// Tells the view whether the source branch has no parent branch.
		model.addAttribute("topLevelBranch", sourceBranchDto.getParentBranch() == null);
	}

	/**
	 * Returns the reviewed original items in order, skipping review items that wrap none.
	 */
	public List<TrackerItemDto> getOriginalItems(List<ReviewItemDto> reviewItems) {
		List<TrackerItemDto> items = new ArrayList<>();
		for (ReviewItemDto reviewItem : reviewItems) {
			if (reviewItem.getReviewItem() != null) {
				items.add(reviewItem.getReviewItem());
			}
		}
		return items;
	}

	/**
	 * Precedence: the review's merge target, then the source's parent branch, then the source's
	 * tracker id of branch. For example no merge target and parent branch 12 give 12.
	 */
	public Integer findTargetBranchId(ReviewDto review, BranchDto sourceBranchDto) {
		Integer targetBranchId = review.getMergeTarget() == null ? sourceBranchDto.getParentBranch() : review.getMergeTarget();
		if (targetBranchId == null) {
			targetBranchId = sourceBranchDto.getTrackerIdOfBranch();
		}

		if (targetBranchId == null) {
			return null;
		}
		return targetBranchId;
	}

	/**
	 * True when the review is a merge request whose sample original item is a branch item and
	 * whose merge target resolves to a tracker sharing that item's branch tracker id, either
	 * directly or through the target's own branch tracker id.
	 */
	public boolean isBranchMergeRequest(UserDto user, ReviewDto review, List<ReviewItemDto> reviewItems) {
		if (!review.isMergeRequest() || CollectionUtils.isEmpty(reviewItems)) {
			return false;
		}

		ReviewItemDto sampleItem = null;
		// The sample is the first review item whose cached head wraps an original item.
		for (ReviewItemDto reviewItem : reviewItems) {
			ReviewItemDto head = new ReviewItemDto(EntityCache.getInstance(user).getTrackerItem(reviewItem));
			if (head.getReviewItem() != null) {
				sampleItem = head;
				break;
			}
		}

		if (sampleItem == null) {
			return false;
		}

		TrackerItemDto originalItem = sampleItem.getReviewItem();
		if (originalItem != null && !originalItem.isBranchItem()) {
			return false;
		}

		Integer targetTrackerId = review.getMergeTarget();
		TrackerDto targetTracker =  trackerManager.findById(user, targetTrackerId);
		if (targetTracker == null) {
			return false;
		}

		Integer originalTrackerId = BranchDto.narrow(originalItem.getTracker()).getTrackerIdOfBranch();
		return targetTracker.isBranch() ? BranchDto.narrow(targetTracker).getTrackerIdOfBranch().equals(originalTrackerId) : originalTrackerId.equals(targetTracker.getId());
	}

	/**
	 * Uses the review's revision at the baseline when both exist, otherwise the passed review.
	 */
	private ReviewDto findReviewRevision(UserDto user, ReviewDto review, Baseline baseline) {
		return Optional.ofNullable(baseline).flatMap(b -> findReview(user, review.getId(), b.getId())).orElse(review);
	}

	public boolean isBranchMergeRequest(UserDto user, ReviewDto review) throws AccessRightsException {
		// Checks the head review items, without any baseline.
		List<ReviewItemDto> reviewItems = wrapToReviewItem(reviewSupport.reviewItemsInReview(user, review));
		return isBranchMergeRequest(user, review, reviewItems);
	}
}
