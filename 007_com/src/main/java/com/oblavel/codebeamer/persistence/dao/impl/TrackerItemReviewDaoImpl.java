/*
 * Stores and queries tracker item reviews and their per-version statistics through named
 * statements, and exposes them to the workflow as the startReview action and the
 * reviewApproved/reviewDeclined transition predicates. Query results go through prepareReviews,
 * which resolves items via the EntityCache, drops entries whose item cannot be resolved, fills in
 * full reviewer users and decodes the JSON review config carried in each stats row's name.
 * startReview filters reviewers, refuses to start when stats already exist for the item version,
 * and then creates the reviews and a history entry for the config inside one transaction callback.
 * trackerItemHistoryDao must be injected before startReview is used.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionParam;
import com.oblavel.codebeamer.manager.workflow.ActionPredicate;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.manager.workflow.PredicateApplicable;
import com.oblavel.codebeamer.manager.workflow.TransitionApplicable;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicate;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(value = "startReview", iconUrl = "/images/vote_up_off.png", helpUrl = "https://help.example/wiki/1348632")
@TransitionPredicate("allowedByReview")
public class TrackerItemReviewDaoImpl extends AbstractDao implements TrackerItemReviewDao {

	public static final Logger logger = Logger.getLogger(TrackerItemReviewDao.class);

	private static final TrackerItemReviewDaoImpl instance = new TrackerItemReviewDaoImpl();

	public static TrackerItemReviewDao getInstance() {
		return instance;
	}

	private TrackerItemHistoryDao trackerItemHistoryDao;

	protected TrackerItemReviewDaoImpl() {
		super();
	}

	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	@ActionPredicate
	@PredicateApplicable
	@Override
	public boolean isApplicable(TrackerDto tracker) {
		// The global hide switch overrides every tracker; otherwise the action applies to any
		// non-null tracker that is neither a repository nor a worklog tracker.
		if (Config.getReviewConfig().isHideTrackerItemReview()) {
			return false;
		}
		return tracker != null && !tracker.isA(TrackerTypeDto.Kind.Repository) && !tracker.isA(TrackerTypeDto.WORKLOG); // not for repository and worklog items
	}

	public int create(TrackerItemReviewDto review) {
		return create("createTrackerItemReview", review);
	}

	public int create(Collection<? extends TrackerItemReviewDto> reviews) {
		return batch(1, "createTrackerItemReview", reviews);
	}

	@Override
	public int update(TrackerItemReviewDto review) {
		return update("updateTrackerItemReview", review);
	}

	@Override
	public int update(Collection<? extends TrackerItemReviewDto> reviews) {
		return batch(2, "updateTrackerItemReview", reviews);
	}

	public int delete(TrackerItemReviewDto review) {
		return delete("deleteTrackerItemReview", review);
	}

	public int delete(Collection<? extends TrackerItemReviewDto> reviews) {
		return batch(3, "deleteTrackerItemReview", reviews);
	}

	@Override
	public int deleteReviews(VersionReferenceDto<? extends TrackerItemDto> item, UserDto reviewer, Boolean submitted) {
		Map<String, Object> params = getReviewParams(item, reviewer, submitted);
		if (params != null && params.size() > 0) {
			return delete("deleteTrackerItemReviews", params);
		}
		return 0;
	}

	@Override
	public List<TrackerItemReviewDto> getReviews(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item, UserDto reviewer, Boolean submitted) {
		List<TrackerItemReviewDto> result = Collections.emptyList();
		Map<String, Object> params = getReviewParams(item, reviewer, submitted);
		if (params != null && params.size() > 0) {
			result = findList("findTrackerItemReviews", params);
			result = prepareReviews(user, result);
			if (result != null && result.size() > 1) {
				Collections.sort(result);
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemReviewStats> getReviewStats(UserDto user, TrackerItemDto item) {
		List<TrackerItemReviewStats> result = Collections.emptyList();
		if (item != null && item.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("taskId", item.getId());
			result = findList("findTrackerItemReviewStats", params);
			result = prepareReviews(user, result);
		}
		return result;
	}

	@Override
	public TrackerItemReviewStats getReviewStats(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item) {
		TrackerItemReviewStats result = null;
		if (item != null && item.getId() != null && item.getVersion() != null) {
			// With no reviewer and a null flag, getReviewParams yields just taskId and revision.
			// The first row found is taken as the version's stats.
			List<TrackerItemReviewStats> found = findList("findTrackerItemReviewStats", getReviewParams(item, null, null));
			found = prepareReviews(user, found);
			if (found != null && found.size() > 0) {
				result = found.get(0);
			}
		}
		return result;
	}

	@Override
	public Map<Integer, List<TrackerItemReviewStats>> getItemsReviewStats(UserDto user, Collection<?> items) {
		Map<Integer, List<TrackerItemReviewStats>> result = Collections.emptyMap();
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds != null && itemIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("taskIds", itemIds);
			List<TrackerItemReviewStats> found = findList("findTrackerItemReviewStats", params);
			found = prepareReviews(user, found);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, List<TrackerItemReviewStats>>(itemIds.size());
				for (TrackerItemReviewStats review : found) {
					List<TrackerItemReviewStats> item = result.get(review.getId());
					if (item == null) {
						result.put(review.getId(), item = new ArrayList<TrackerItemReviewStats>(4));
					}
					item.add(review);
				}
			}
		}
		return result;
	}

	@ActionCall(value = WorkflowPhase.After)
	@Override
	public int startReview(UserDto user, TrackerItemDto item, @ActionParam(value = "reviewers", required = true) Collection<UserDto> reviewers, @ActionParam(value = "review", required = true) TrackerItemReviewConfig config)
			throws ActionWarning {
		// The hide switch throws a warning, while a missing item id, an empty reviewer collection
		// or a null config silently returns 0.
		int result = 0;
		if (Config.getReviewConfig().isHideTrackerItemReview()) {
			throw new ActionWarning("This function was disabled");
		}
		if (item != null && item.getId() != null && reviewers != null && reviewers.size() > 0 && config != null) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
			final List<TrackerItemReviewDto> reviews = new ArrayList<TrackerItemReviewDto>(reviewers.size());
			for (UserDto reviewer : reviewers) {
				// Reviewers without an id or without read access to the item are skipped.
				// Duplicates are detected through TrackerItemReviewDto equality, so passing the
				// same user twice creates one review.
				if (reviewer != null && reviewer.getId() != null && handler.isReadable(reviewer, item)) { // only valid readable and unique reviewers
					TrackerItemReviewDto review = new TrackerItemReviewDto(item, reviewer);
					if (!reviews.contains(review)) {
						reviews.add(review);
					}
				}
			}
			if (reviews.size() > 0) {
				// The first review serves as the version reference of the item. Any stats row for
				// that version blocks a new review, whatever its state.
				TrackerItemReviewStats existing = getReviewStats(null, reviews.get(0)); // without a user
				if (existing != null) {
					throw new ActionWarning("Cannot start new review, because there is already an active review for " + item + ", version " + item.getVersion() + ", in status " + item.getStatus());
				}
				// The review rows and the history entry are written in one callback passed to
				// doInTransaction, and the callback's count becomes the return value.
				result = doInTransaction(new TransactionCallback<Integer>() {
					@Override
					public Integer doInTransaction(TransactionStatus transaction) throws Exception {
						int count = batch(transaction, 1, reviews.size(), "createTrackerItemReview", reviews);
						if (count > 0) { // only if reviewing was started
							// The history entry records the field's last value in the previous
							// status as the old value. The new value is a clone of the config
							// adjusted to the number of created reviews, serialized to a string,
							// so the caller's config object is not adjusted.
							TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(89, "reviewConfig");
							TrackerItemHistoryEntryDto entry = new TrackerItemHistoryEntryDto(item, item.getVersion(), field, trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), field.getId(), null), config.clone()
									.adjust(reviews.size()).toString());
							trackerItemHistoryDao.create(entry);
						}
						return count;
					}
				}).intValue();
			} else {
				// Reached when every supplied reviewer was filtered out, for example when none of
				// them can read the item.
				throw new ActionWarning("Cannot start review, because there are no valid reviewers, that have access to the item to review.");
			}
		}
		return result;
	}

	/**
	 * Blank or null input gives null. Otherwise the JSON is parsed, and any approved or rejected
	 * status option that carries an id is replaced by the full choice option from the tracker's
	 * status field; an option that is not found keeps its id-only form. Any failure is logged and
	 * turns into a default config, so non-blank input never yields null.
	 */
	public static TrackerItemReviewConfig decodeReviewConfig(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item, String encoded) {
		TrackerItemReviewConfig result = null;
		if (StringUtils.isNotBlank(encoded)) {
			try {
				result = ArtifactDaoImpl.jsonMapper.readValue(encoded, TrackerItemReviewConfig.class);
				if (result != null && ((result.getApproved() != null && result.getApproved().getId() != null) || (result.getRejected() != null && result.getRejected().getId() != null))) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					TrackerItemDto subject = item != null ? item.getDto() : null;
					if (subject == null && item != null && item.getId() != null) {
						// When the reference carries no DTO, the item is loaded from the
						// resolver's entity cache by id to reach its tracker.
						subject = resolver.getEntityCache().getTrackerItem(item.getId());
					}
					TrackerDto tracker = subject != null ? subject.getTracker() : null;
					if (tracker != null) {
						if (result.getApproved() != null && result.getApproved().getId() != null) {
							TrackerChoiceOptionDto approved = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, result.getApproved().getId());
							if (approved != null) {
								result.setApproved(approved);
							}
						}
						if (result.getRejected() != null && result.getRejected().getId() != null) {
							TrackerChoiceOptionDto rejected = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, result.getRejected().getId());
							if (rejected != null) {
								result.setRejected(rejected);
							}
						}
					}
				}
			} catch (Throwable ex) { // fallback to new one
				logger.warn("Could not decode TrackerItemReviewConfig " + encoded + " for " + item, ex);
				result = new TrackerItemReviewConfig();
			}
		}
		return result;
	}

	@Override
	public TrackerItemReviewConfig getReviewConfig(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item) {
		TrackerItemReviewConfig result = null;
		if (item != null && item.getId() != null && item.getVersion() != null) {
			// A version without a stored config gives a null string, which decodeReviewConfig
			// turns into null.
			String config = (String) findObject("findTrackerItemReviewConfig", item);
			result = decodeReviewConfig(user, item, config);
		}
		return result;
	}

	@Override
	public void setReviewConfig(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item, TrackerItemReviewConfig config) {
		if (item != null && item.getId() != null && item.getVersion() != null && config != null) {
			// The version must have an open review, otherwise an IllegalArgumentException is
			// thrown. The config is adjusted to the review's voter count and stored as the name of
			// a copied version reference.
			TrackerItemReviewStats review = getReviewStats(user, item);
			if (review == null || review.getConfig().isClosed()) {
				throw new IllegalArgumentException(review == null ? ("There is no review for " + item) : ("The review for " + item + " is already closed"));
			}
			VersionReferenceDto<TrackerItemDto> toUpdate = new VersionReferenceDto<TrackerItemDto>(item);
			toUpdate.setName(config.adjust(review.getVoters()).toString());
			update("updateTrackerItemReviewConfig", toUpdate);
		}
	}

	@Override
	public VersionReferenceDto<TrackerItemDto> getLastReviewedRevision(TrackerItemDto item) {
		VersionReferenceDto<TrackerItemDto> result = null;
		if (item != null && item.getId() != null) {
			// No review rows for the item give null, which the isApproved and isRejected overloads
			// below pass on as "no stats".
			Integer lastreviewedVersion = (Integer) findObject("findLastTrackerItemReview", item);
			if (lastreviewedVersion != null) {
				result = new VersionReferenceDto<TrackerItemDto>(item, lastreviewedVersion);
			}
		}
		return result;
	}

	public boolean isApproved(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item) {
		TrackerItemReviewStats stats = getReviewStats(user, item);
		// A version with no review stats counts as approved. For example, a never-reviewed item
		// has no last reviewed revision, getReviewStats returns null and this yields true.
		return stats == null || stats.isApproved();
	}

	@TransitionPredicate("reviewApproved")
	@TransitionApplicable
	public boolean isApproved(UserDto user, TrackerItemDto item) {
		return isApproved(user, getLastReviewedRevision(item));
	}

	public boolean isRejected(UserDto user, VersionReferenceDto<? extends TrackerItemDto> item) {
		TrackerItemReviewStats stats = getReviewStats(user, item);
		// The opposite default to isApproved: without stats the item is not rejected.
		return stats != null && stats.isRejected();
	}

	@TransitionPredicate("reviewDeclined")
	@TransitionApplicable
	public boolean isRejected(UserDto user, TrackerItemDto item) {
		return isRejected(user, getLastReviewedRevision(item));
	}

	protected Map<String, Object> getReviewParams(VersionReferenceDto<? extends TrackerItemDto> item, UserDto reviewer, Boolean reviewed) {
		// The immutable empty map is returned when neither an item id nor a reviewer id is
		// present. The revision is added alongside the item id even when the version is null, and
		// the reviewed flag only when it is non-null.
		Map<String, Object> params = Collections.emptyMap();
		if ((item != null && item.getId() != null) || (reviewer != null && reviewer.getId() != null)) {
			params = new HashMap<String, Object>(8);
			if (item != null && item.getId() != null) {
				params.put("taskId", item.getId());
				params.put("revision", item.getVersion());
			}
			if (reviewer != null && reviewer.getId() != null) {
				params.put("reviewerId", reviewer.getId());
			}
			if (reviewed != null) {
				params.put("reviewed", reviewed);
			}
		}
		return params;
	}

	/**
	 * Removes entries from the given list in place through its iterator, so the list must be
	 * modifiable, and the same list is returned.
	 */
	protected <T extends VersionReferenceDto<TrackerItemDto>> List<T> prepareReviews(UserDto user, List<T> reviews) {
		if (reviews != null && reviews.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			cache.resolve(reviews, true);
			for (Iterator<T> it = reviews.iterator(); it.hasNext();) {
				T elem = it.next();
				if (elem == null || elem.getDto() == null) {
					it.remove();
				} else {
					if (elem instanceof TrackerItemReviewDto) {
						TrackerItemReviewDto review = (TrackerItemReviewDto) elem;
						UserDto reviewer = cache.getUser(review.getReviewer());
						if (reviewer != null) {
							review.setReviewer(reviewer);
						}
					} else if (elem instanceof TrackerItemReviewStats) {
						TrackerItemReviewStats stats = (TrackerItemReviewStats) elem;
						// For stats rows the name field holds the encoded JSON config, which is
						// decoded into a config object here.
						stats.setConfig(decodeReviewConfig(user, stats, stats.getName()));
					}
				}
			}
		}
		return reviews;
	}
}
