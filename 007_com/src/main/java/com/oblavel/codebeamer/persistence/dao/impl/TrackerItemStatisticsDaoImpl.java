/*
 * Computes tracker item statistics from the database and writes daily snapshots per tracker and
 * per release team. Each query method fills a parameter map and runs named statements through the
 * inherited find, create and delete helpers. It then either shapes the returned rows directly, or
 * restores the candidate items in batches of 512 through a row handler and hands every restored
 * item to one or more nested builders. The builders share the counting rules of
 * AbstractItemStatsBuilder and differ only in how they key results: by user field, project,
 * referring field, issue type, target or release team. Stored release-team rows are read back as
 * per-day series, with gaps filled from the previous day, optionally extended by a live result for
 * today, and filtered by team access.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemFieldTypeStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemFullStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsByUserDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserProjectItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Calculates and persists daily trackers statistical information.
 */
public class TrackerItemStatisticsDaoImpl extends AbstractDao implements TrackerItemStatisticsDao {
	/**
	 * Used only when decoding a stored release-team row whose team type or id is not positive, to
	 * log the unexpected reference.
	 */
	public static final Logger logger = Logger.getLogger(TrackerItemStatisticsDaoImpl.class);

	/**
	 * Fields restored from baseline revisions for building the statistics.
	 */
	public static final Set<Integer> STATISTIC_FIELDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		TrackerItemFieldHandler.TYPE_LABEL_ID, TrackerItemFieldHandler.FLAGS_LABEL_ID,
		Integer.valueOf(8), Integer.valueOf(9),
		Integer.valueOf(10), Integer.valueOf(11),
		Integer.valueOf(18), Integer.valueOf(19)
	)));
	
	/**
	 * Fields restored from baseline revisions for building the statistics, when read access must be checked too.
	 */
	public static final Set<Integer> STATISTIC_FIELDS_WITH_ACL = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		TrackerItemFieldHandler.TYPE_LABEL_ID, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, TrackerItemFieldHandler.FLAGS_LABEL_ID,
		Integer.valueOf(8), Integer.valueOf(9),
		Integer.valueOf(10), Integer.valueOf(11),
		Integer.valueOf(18), Integer.valueOf(19)
	)));

	/**
	 * Created eagerly when the class loads and returned by getInstance; the protected constructor
	 * still lets subclasses be instantiated.
	 */
	private static final TrackerItemStatisticsDaoImpl instance = new TrackerItemStatisticsDaoImpl();
	/**
	 * Used only by the private non-baseline field-and-type statistics method, to find which
	 * trackers hold items referring to the targets.
	 */
	@Autowired
	private TrackerDao trackerDao;


	/**
	 * Returns the shared static instance, typed as the DAO interface.
	 */
	public static TrackerItemStatisticsDao getInstance() {
		return instance;
	}

	protected TrackerItemStatisticsDaoImpl() {
		super();
	}

	/**
	 * Records the release-team part as AUTOMATIC, which makes the private createReleaseTeamStats
	 * keep rows previously stored as MANUAL.
	 */
	@Override
	public void createDailyStats(Collection<TrackerDto> trackers, Date date) {
		createDailyStats(trackers, date, ReleaseTeamStatsCreationType.AUTOMATIC);
	}

	/**
	 * Does nothing when the id list is null or empty; otherwise the deletion and re-creation of
	 * the day's rows run in one transaction, so they commit or roll back together.
	 */
	@Override
	public void createDailyStats(final Collection<TrackerDto> trackers, final Date date, final ReleaseTeamStatsCreationType releaseTeamStatsCreationType) {
		final List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// Truncation to midnight makes every call on the same calendar day address the
					// same snapshot key; for example, runs at 09:02 and at 14:37 both write the
					// row for 00:00 of that day.
					Date truncated = DateUtils.truncate(date, Calendar.DATE);

					Map<String, Object> parameters = new HashMap<String, Object>(4);
					parameters.put("typeIdInClause", getInClause("type_id", trackerIds));
					parameters.put("date", truncated);
					// Deleting the tracker/day rows first makes the call repeatable: a second run
					// on the same day replaces the snapshot instead of adding a duplicate.
					delete("deleteDailyTrackersStats", parameters);

					create("createDailyTrackersStats", parameters);

					// Only non-null trackers that have an id and are version category trackers get
					// release-team statistics; the others contribute only to the tracker-level
					// daily rows created above.
					for (TrackerDto tracker : trackers) {
						if (tracker != null && tracker.getId() != null
								&& tracker.isVersionCategory()) {
							createReleaseTeamStats(transaction, tracker, truncated, releaseTeamStatsCreationType);
						}
					}

					return null;
				}
			});
		}
	}

	/**
	 * Does nothing and returns an immutable empty list when no tracker id is given. Counts come
	 * from one statement. Trackers or projects are then resolved through the EntityCache of the
	 * viewing user, entries the cache cannot return are dropped, and the list is sorted with
	 * TrackerDto.compareTrackers.
	 */
	@Override
	public List<TrackerStatsDto> getItemsStats(UserDto user, Collection<?> trackers, Collection<?> restricted,
			boolean groupByProject, boolean includingAssignedTo, boolean includingSubscribers, boolean loadTotalAndOpened) {
		List<TrackerStatsDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>();

			// Below 100 ids the list itself is passed for the statement to expand; from 100 on a
			// prebuilt IN clause on TRACKER.id is sent instead. For example, 99 ids go as a list
			// and 100 go as a clause.
			if (trackerIds.size() < 100) {
				parameters.put("trackerIds", trackerIds);
			} else {
				parameters.put("trackerIdInClause", getInClause("TRACKER.id", trackerIds));
			}
			parameters.put("groupByProject", groupByProject);

			// Viewer-specific parameters are set only for a user with an id. Anonymous calls force
			// includingAssignedTo to false whatever the argument says, and the restricted ids are
			// then ignored.
			if (user != null && user.getId() != null) {
				parameters.put("includingAssignedTo", includingAssignedTo);
				parameters.put("viewerId", user.getId());

				restricted = PersistenceUtils.grabIds(restricted);
				if (restricted != null && restricted.size() > 0) {
					// The clause is built with an empty column name, so the column it is compared
					// against is supplied by the statement.
					parameters.put("restricted", getInClause("", restricted));
				}
			} else {
				parameters.put("includingAssignedTo", Boolean.FALSE);
			}

			// The flag is sent inverted: loadTotalAndOpened=true becomes
			// excludeNotTotalAndOpened=false.
			parameters.put("excludeNotTotalAndOpened", !loadTotalAndOpened);

			// The user's deadlines are added to the same map, so the statement can bucket items by
			// due date within this one query.
			new TrackerItemDeadlines(user).addTo(parameters);

			List<TrackerItemFullStatsDto> found = findList("selectTrackerItemStats", parameters);
			// Rows are keyed by their id; in project mode that id is a project id, which is why
			// the branch below looks it up as a project.
			Map<Integer, TrackerItemFullStatsDto> statsMap = PersistenceUtils.createLookupMap(found);

			// Fill in other references
			EntityCache cache = EntityCache.getInstance(user);

			// In project mode each entry wraps a TrackerDto that carries only the project, because
			// the counts are per project, not per tracker. Projects the cache cannot return are
			// left out.
			if (groupByProject) {
				cache.load(EntityCache.PROJECT_TYPE, statsMap.keySet());

				result = new ArrayList<TrackerStatsDto>(statsMap.size());
				for (TrackerItemFullStatsDto stats : statsMap.values()) {
					ProjectDto project = cache.getProject(stats.getId());
					if (project != null) {
						TrackerDto tracker = new TrackerDto();
						tracker.setProject(project);
						result.add(new TrackerStatsDto(tracker, stats));
					}
				}
			} else {
				// Load missing trackers
				cache.load(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(trackerIds, statsMap.keySet()));

				// Load tracker subscriber info
				parameters.put("includeLinkedRoles", !Config.isNotificationMailsOnlyToProjectMembers());
				
				// For 100 or more ids the subscriber statement needs its IN clause on
				// TNC.object_id, so the clause built earlier on TRACKER.id is replaced. Below 100
				// the trackerIds list already in the map is reused.
				if (trackerIds.size() >= 100) {
					parameters.put("trackerIdInClause", getInClause("TNC.object_id", trackerIds));
				}

				// Stays an empty map when subscribers are not requested, so the lookup in the loop
				// returns null and the subscriber fields are left unset.
				Map<Integer, TrackerStatsDto> subscriberStats = Collections.emptyMap();
				if (includingSubscribers) {
					List<TrackerStatsDto> statsList = findList("findTrackerSubscriberStats", parameters);
					subscriberStats = PersistenceUtils.createLookupMap(statsList);
				}

				// Iterates the requested ids rather than the query rows, so a tracker without a
				// statistics row still appears, with null stats, as long as the cache resolves it.
				result = new ArrayList<TrackerStatsDto>(trackerIds.size());
				for (Integer trackerId : trackerIds) {
					TrackerDto tracker = cache.getTracker(trackerId);
					if (tracker != null) {
						TrackerStatsDto trackerStats = new TrackerStatsDto(tracker, statsMap.get(trackerId));

						TrackerStatsDto subscription = subscriberStats.get(trackerId);
						if (subscription != null) {
							trackerStats.setSubscribers(subscription.getSubscribers());
							trackerStats.setSubscribedByUser(subscription.isSubscribedByUser());
						}

						result.add(trackerStats);
					}
				}
			}

			// Sorting is skipped when the list holds zero or one entry.
			if (result.size() > 1) {
				Collections.sort(result, new Comparator<TrackerStatsDto>() {
					@Override
					public int compare(TrackerStatsDto stats1, TrackerStatsDto stats2) {
						return TrackerDto.compareTrackers(stats1.getTracker(), stats2.getTracker());
					}
				});
			}
		}

		return result;
	}

	/**
	 * Sums all matching items of the subject into one UserItemStatsDto. If the preconditions of
	 * buildUserItemsStats are not met, the builder's initial empty DTO is returned.
	 */
	@Override
	public UserItemStatsDto getUserItemStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers,
			Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		UserItemStatsByUserBuilder builder = new UserItemStatsByUserBuilder();
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	/**
	 * Results are keyed by field id, and key 0 holds the statistic over all matching items. The
	 * builder uses a TreeMap, so keys come out in ascending order with 0 first.
	 */
	@Override
	public Map<Integer, UserItemStatsDto> getUserItemStatsByField(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects,
			Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		UserItemStatsByFieldBuilder builder = new UserItemStatsByFieldBuilder();
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	/**
	 * Trackers are not restricted here (null is passed). Entries are keyed by project in the
	 * TreeMap order of ProjectDto.
	 */
	@Override
	public Map<ProjectDto, UserItemStatsDto> getUserItemStatsByProject(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects,
			Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		UserItemStatsByProjectBuilder builder = new UserItemStatsByProjectBuilder();
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, null, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	/**
	 * When onlyDirectUserItems is set and every requested field is submitted-by, assigned-to or
	 * supervisor, two aggregate SQL statements give the answer directly. Any other field, or
	 * indirect membership, falls back to restoring items through
	 * UserItemStatsByProjectAndFieldBuilder.
	 */
	@Override
	public Map<ProjectDto, Map<Integer, UserItemStatsDto>> getUserItemStatsByProjectAndField(
			UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects,
			Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		
		Map<ProjectDto, Map<Integer, UserItemStatsDto>> result = new HashMap<ProjectDto, Map<Integer, UserItemStatsDto>>();

		final List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		final List<Integer> projectIds = PersistenceUtils.grabIds(projects);

		// A copy of the requested field ids minus the three that the aggregate statement handles.
		// An empty set means the fast path covers every requested field: [assigned-to, supervisor]
		// qualifies, while [assigned-to, subscribed-by] does not.
		final Set<Integer> notSupportedFieldInStatisticQuery = new HashSet<Integer>(fieldIds);
		notSupportedFieldInStatisticQuery.removeAll(Arrays.asList(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));

		if (notSupportedFieldInStatisticQuery.isEmpty() && onlyDirectUserItems) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Without explicit flags, deleted and closed items are excluded by default; the set is
			// encoded into one bit mask.
			params.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));

			if (cmdb != null) {
				params.put("cmdb", cmdb);
			}

			// On this path the subject must be non-null, because its id is read without a check.
			params.put("userId", subject.getId());

			if (projectIds != null) {
				// Above 1000 project ids a prebuilt IN clause on TRACKER.proj_id replaces the
				// list. For example, 1000 ids go as a list and 1001 go as a clause.
				if (projectIds.size() > 1000) { 
					params.put("projectIdsClause", getInClause("TRACKER.proj_id", projectIds));
				} else {
					params.put("projectIds", projectIds);
				}
			}
			// First finds candidate trackers that hold items of the subject. Only those the user's
			// EntityCache returns are kept; with none left, the empty result is returned before
			// any statistics statement runs.
			List<Integer> possibleTrackerIds = findList("findTrackerIdsByUserStat", params);
			final List<Integer> finalTrackerIds = possibleTrackerIds;

			EntityCache entityCache = EntityCache.getInstance(user);
			List<TrackerDto> foundTrackers = entityCache.get(TrackerDto.class, finalTrackerIds);

			if (foundTrackers.isEmpty()) {
				return result;
			}

			final TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);
			params.put("deadlines", deadlines);
			List<Integer> viewableTrackers = PersistenceUtils.grabIds(foundTrackers);
			// Restricts both statistics statements to the trackers the cache returned for the
			// user.
			params.put("trackerIdInClause", getInClause("TASK.type_id", viewableTrackers));

			// The same statement runs twice on the same map: first without fieldGroup for the
			// overall rows, then with fieldGroup=true for per-field rows. The two lists are merged
			// before grouping.
			List<UserProjectItemStatsDto> allStatResult = findList("findUserDirectItemStats", params);

			params.put("fieldGroup", Boolean.TRUE);
			List<UserProjectItemStatsDto> statResult = findList("findUserDirectItemStats", params);

			allStatResult.addAll(statResult);

			for (UserProjectItemStatsDto userProjectItemStatsDto : allStatResult) {
				ProjectDto project = entityCache.getProject(userProjectItemStatsDto.getProject().getId());
				Map<Integer, UserItemStatsDto> projectResult = result.get(project);

				if (projectResult == null) {
					result.put(project, projectResult = new HashMap<Integer, UserItemStatsDto>());
				}
				// Rows without a field id, which come from the overall run, are stored under key
				// 0, the same all-items key the builder path uses. A later row with the same
				// project and key replaces an earlier one.
				projectResult.put((userProjectItemStatsDto.getFieldId() != null) ? userProjectItemStatsDto.getFieldId() : Integer.valueOf(0), userProjectItemStatsDto);
			}
		} else {
			UserItemStatsByProjectAndFieldBuilder builder = new UserItemStatsByProjectAndFieldBuilder();
			buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, null, cmdb, flags, criteria, builder);

			result = builder.getResult();
		}

		return result;
	}

	/**
	 * Does nothing unless there is at least one field, a subject with an id, and at least one
	 * builder, and unless projects and trackers are each either null (unrestricted) or non-empty.
	 * Candidate items come from one statement. init is called on every builder before the first
	 * add, then each restored item is passed to every builder in array order.
	 */
	@Override
	public void buildUserItemsStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb,
			Set<Flag> flags, Criteria criteria, UserItemStatsBuilder... builders) {
		List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);

		if (fieldIds != null && fieldIds.size() > 0 && subject != null && subject.getId() != null
				&& (projectIds == null || projectIds.size() > 0)
				&& (trackerIds == null || trackerIds.size() > 0)
				&& builders != null && builders.length > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("userId", subject.getId());
			params.put("onlyDirectUserItems", onlyDirectUserItems);

			if (projectIds != null) {
				if (projectIds.size() > 1000) { 
					params.put("projectIdsClause", getInClause("TRACKER.proj_id", projectIds));
				} else {
					params.put("projectIds", projectIds);
				}
			}

			// Same split as in getItemsStats: fewer than 100 tracker ids go as a list, more go as
			// an IN clause on TASK.type_id.
			if (trackerIds != null) {
				if (trackerIds.size() < 100) {
					params.put("trackerIds", trackerIds);
				} else {
					params.put("trackerIdInClause", getInClause("TASK.type_id", trackerIds));
				}
			}

			if (cmdb != null) {
				params.put("cmdb", cmdb);
			}

			// Submitted-by and subscribed-by are removed from the id list and become boolean
			// parameters. labelIds is set only if other fields remain. The builders later receive
			// the reduced list together with these two booleans.
			boolean submitted = fieldIds.remove(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
			if (submitted) {
				params.put("submittedByUser", Boolean.TRUE);
			}

			boolean subscribed = fieldIds.remove(TrackerItemFieldHandler.SUBSCRIBED_BY_LABEL_ID);
			if (subscribed) {
				params.put("subscribedByUser", Boolean.TRUE);
			}

			if (fieldIds.size() > 0) {
				params.put("labelIds", fieldIds);
			}

			params.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));

			// Criteria is forwarded only when it actually holds an expression.
			if (criteria != null && criteria.hasCriteria()) {
				params.put("criteria", criteria.getCriteria());
			}

			List<TrackerItemDto> items = findList("findUserStatisticItems", params);
			if (items != null && items.size() > 0) {
				// Caching trackers for the tracker items
				Set<Integer> trackerIdSet = new HashSet<Integer>();
				// Tracker ids are collected so that the trackers of all items can be loaded into
				// the row handler's cache with one call before restoration.
				for (TrackerItemDto item : items) {
					if (item.getTracker() != null) {
						trackerIdSet.add(item.getTracker().getId());
					}
				}

				// Caching specific followers for the tracker items
				Set<Integer> subscribedIds = null;
				// The subject's subscribed item ids are fetched once for all builders; leaving the
				// set null tells the builders that subscription statistics were not requested.
				if (subscribed) {
					List<Integer> followed = findListById("findSubscribedItemIds", subject.getId());
					subscribedIds = new HashSet<Integer>(followed);
				}

				// Restore the items into their full state for building the statistics
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, false,
						user == null ? fieldIds : PersistenceUtils.grabIds(fieldIds, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS));
				// The finally block closes the row handler even if loading, restoring or a builder
				// throws.
				try {
					rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

					TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);

					for (UserItemStatsBuilder builder : builders) {
						builder.init(fieldIds, subject, subscribedIds, submitted, onlyDirectUserItems, deadlines);
					}

					// Items are processed in slices of 512, and reset clears the handler between
					// slices. For example, 1100 items give slices of 512, 512 and 76.
					for (int i = 0; i < items.size(); i += 512) {
						rowHandler.reset();
						rowHandler.addItems(items.subList(i, Math.min(i + 512, items.size())));

						for (TrackerItemDto item : rowHandler.getRows()) {
							for (UserItemStatsBuilder builder : builders) {
								builder.add(item, rowHandler.getFieldHandler());
							}
						}
					}
				} finally {
					rowHandler.close();
				}
			}
		}
	}

	/**
	 * The five per-user counters below follow one pattern. Flags default to deleted plus closed,
	 * the viewer id is read from the user (which must be non-null), and the single result of a
	 * named statement is cast to the return type.
	 */
	@Override
	public TrackerItemStatsByUserDto getUserTrackerItemsStats(UserDto user, Set<Flag> flags) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		parameters.put("viewerId", user.getId());
		return (TrackerItemStatsByUserDto) findObject("selectUserTrackerItemStats", parameters);
	}

	/**
	 * Same parameters as getUserTrackerItemsStats; only the statement name and the Integer result
	 * type differ.
	 */
	@Override
	public Integer getUserTrackerItemsSubmittedByStats(UserDto user, Set<Flag> flags) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		parameters.put("viewerId", user.getId());
		return (Integer) findObject("selectUserTrackerItemSubmittedByStats", parameters);
	}

	@Override
	public Integer getUserTrackerItemsAssignedToStats(UserDto user, Set<Flag> flags) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		parameters.put("viewerId", user.getId());
		return (Integer) findObject("selectUserTrackerItemAssignedToStats", parameters);
	}

	@Override
	public Integer getUserTrackerItemsOpenStats(UserDto user, Set<Flag> flags) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		parameters.put("viewerId", user.getId());
		return (Integer) findObject("selectUserTrackerItemOpenStats", parameters);
	}

	@Override
	public Integer getUserTrackerItemsSubscribedStats(UserDto user, Set<Flag> flags) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		parameters.put("viewerId", user.getId());
		return (Integer) findObject("selectUserTrackerItemSubscribedStats", parameters);
	}

	/**
	 * The criteria is wrapped in a one-element list so buildReferringIssueStats treats it as a
	 * filter expression on the targets instead of a list of ids. Reference fields, flags and extra
	 * criteria are left to their defaults.
	 */
	@Override
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(
			UserDto user, Criteria targets, Collection<?> types, boolean resolvedCountsAsClosed) {
		ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, Collections.singletonList(targets), null, types, null, null, builder);
		return builder.getResult();
	}

	/**
	 * After building, every requested target id missing from the result gets an entry with an
	 * empty "Total" under the ITEM type, so callers can read every target without null checks.
	 */
	@Override
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(
			UserDto user, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);

		if (targetIds != null && targetIds.size() > 0) {
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					// The placeholder maps are immutable singleton maps, unlike the TreeMaps the
					// builder creates for targets that have data.
					builder.getResult().put(targetId, Collections.singletonMap("Total", Collections.singletonMap(TrackerTypeDto.ITEM, new TrackerItemStatsDto())));
				}
			}
		}

		return builder.getResult();
	}

	/**
	 * Same fill-in as above, but keyed by field label only, without the issue-type level.
	 */
	@Override
	public Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto user, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByFieldBuilder builder = new ReferringIssueStatsByFieldBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);

		if (targetIds != null && targetIds.size() > 0) {
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					builder.getResult().put(targetId, Collections.singletonMap("Total", new TrackerItemStatsDto()));
				}
			}
		}

		return builder.getResult();
	}

	/**
	 * Gives one total per target; targets without referring items get an empty
	 * TrackerItemStatsDto.
	 */
	@Override
	public Map<Integer, TrackerItemStatsDto> getReferringIssueStats(UserDto user, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByTargetBuilder builder = new ReferringIssueStatsByTargetBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);

		if (targetIds != null && targetIds.size() > 0) {
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					builder.getResult().put(targetId, new TrackerItemStatsDto());
				}
			}
		}

		return builder.getResult();
	}

	/**
	 * Targets are either a one-element List holding a Criteria, or ids. The method requires
	 * targets, a reference map that is null or non-empty, type ids that are null or non-empty, and
	 * at least one builder. Items are restored in slices of 512 and each is passed to every
	 * builder; finish is called on all builders after the last slice.
	 */
	@Override
	public void buildReferringIssueStats(
			UserDto user, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria,
			ItemStatsBuilder... builders) {
		// Only a List with exactly one element can carry a Criteria; any other collection is read
		// as ids.
		Object firstTarget = (targets instanceof List && targets.size() == 1) ? ((List<?>) targets).get(0) : null;

		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		List<Integer> typeIds = PersistenceUtils.grabIds(types);

		if ((firstTarget instanceof Criteria || (targetIds != null && targetIds.size() > 0))
				&& (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)
				&& builders != null && builders.length > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (firstTarget instanceof Criteria) {
				// The criteria is written against the TASK alias and is rewritten to TGT so it
				// filters the target items; for example, "TASK.status_id = 3" becomes
				// "TGT.status_id = 3".
				params.put("targetCriteria", StringUtils.replace(((Criteria) firstTarget).getCriteria(), "TASK.", "TGT."));
			} else {
				params.put("targetCriteria", getInClause("TGT.id", targetIds));
			}

			if (refFieldsInTrackers != null) {
				// The field keys are always sent as refFieldIds. The entry list is sent only if at
				// least one entry has both a non-null key and a non-null tracker list, so a map
				// whose values are all null restricts by field alone.
				params.put("refFieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
				for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
					if (refField.getKey() != null && refField.getValue() != null) {
						params.put("refFieldsInTrackers", new ArrayList<Entry<Integer, List<Integer>>>(refFieldsInTrackers.entrySet()));
						break;
					}
				}
			}

			params.put("typeIds", typeIds);

			// Here the default excludes only deleted items, so closed referring items are still
			// counted; the builders then split them into open and closed with their own bit mask.
			params.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted)));

			if (criteria != null && criteria.hasCriteria()) {
				params.put("criteria", StringUtils.trimToNull(criteria.getCriteria()));
			}

			List<TrackerItemDto> items = findList("findReferringStatisticItems", params);
			if (items != null && items.size() > 0) {
				TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);

				List<Integer> refFieldsToLoad = new ArrayList<Integer>();
				// For a non-null user, the permission-related reference fields are resolved as
				// well.
				if (user != null) {
					refFieldsToLoad.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				}

				// init must run before the row handler is built, because the handler receives
				// refFieldsToLoad. ReleaseTeamStatsBuilder adds the team field to this list in
				// init; with the reverse order, items would be restored without their teams.
				for (ItemStatsBuilder builder : builders) {
					builder.init(deadlines, refFieldsToLoad);
				}

				// Restore the items into their simple state for building the statistics
				TrackerItemRowHandler rowHandler = new StatisticItemRowHandler(getSqlSession(), user, refFieldsToLoad);
				try {
					for (int i = 0; i < items.size(); i += 512) {
						rowHandler.reset();
						rowHandler.addItems(items.subList(i, Math.min(i + 512, items.size())));

						for (TrackerItemDto item : rowHandler.getRows()) {
							for (ItemStatsBuilder builder : builders) {
								builder.add(item, rowHandler.getFieldHandler());
							}
						}
					}
				} finally {
					rowHandler.close();
				}

				// finish runs once, after all slices have been added.
				for (ItemStatsBuilder builder : builders) {
					builder.finish();
				}
			}
		}
	}

	/**
	 * Same flow as buildReferringIssueStats, with an optional filter on the target item releases
	 * and a per-group row limit, both sent to a separate statement.
	 */
	@Override
	public void buildReferringTestRunIssueStats(UserDto user, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria,
			Collection<NamedDto> targetItemReleases, int limit, ItemStatsBuilder... builders) {
		// A zero or negative limit means no limit; it is sent as Integer.MAX_VALUE.
		if (limit <= 0) {
			limit = Integer.MAX_VALUE;
		}

		Object firstTarget = (targets instanceof List && targets.size() == 1) ? ((List<?>) targets).get(0) : null;

		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		List<Integer> typeIds = PersistenceUtils.grabIds(types);

		if ((firstTarget instanceof Criteria || (targetIds != null && targetIds.size() > 0))
				&& (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)
				&& builders != null && builders.length > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (firstTarget instanceof Criteria) {
				params.put("targetCriteria", StringUtils.replace(((Criteria) firstTarget).getCriteria(), "TASK.", "TGT."));
			} else {
				params.put("targetCriteria", getInClause("TGT.id", targetIds));
			}

			if (refFieldsInTrackers != null) {
				params.put("refFieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
				for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
					if (refField.getKey() != null && refField.getValue() != null) {
						params.put("refFieldsInTrackers", new ArrayList<Entry<Integer, List<Integer>>>(refFieldsInTrackers.entrySet()));
						break;
					}
				}
			}

			params.put("typeIds", typeIds);

			params.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted)));

			if (criteria != null && criteria.hasCriteria()) {
				params.put("criteria", StringUtils.trimToNull(criteria.getCriteria()));
			}

			// The release filter is added only for a non-empty collection, as an IN clause on
			// TGT_REL.to_id.
			if (targetItemReleases != null && !targetItemReleases.isEmpty()) {
				params.put("targetReleases", getInClause("TGT_REL.to_id", PersistenceUtils.grabIds(targetItemReleases)));
			}

			params.put("groupLimit", limit);

			List<TrackerItemDto> items = findList("findReferringStatisticItemsWithGroupLimit", params);
			if (items != null && items.size() > 0) {
				TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);

				List<Integer> refFieldsToLoad = new ArrayList<Integer>();
				if (user != null) {
					refFieldsToLoad.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				}

				for (ItemStatsBuilder builder : builders) {
					builder.init(deadlines, refFieldsToLoad);
				}

				// Restore the items into their simple state for building the statistics
				TrackerItemRowHandler rowHandler = new StatisticItemRowHandler(getSqlSession(), user, refFieldsToLoad);
				try {
					for (int i = 0; i < items.size(); i += 512) {
						rowHandler.reset();
						rowHandler.addItems(items.subList(i, Math.min(i + 512, items.size())));

						for (TrackerItemDto item : rowHandler.getRows()) {
							for (ItemStatsBuilder builder : builders) {
								builder.add(item, rowHandler.getFieldHandler());
							}
						}
					}
				} finally {
					rowHandler.close();
				}

				for (ItemStatsBuilder builder : builders) {
					builder.finish();
				}
			}
		}
	}

	/**
	 * Builds the statistics of one target as of its revision's baseline and returns that target's
	 * entry. For a null target, a target without an id, or no data, the empty "Total"/ITEM
	 * placeholder is returned.
	 */
	@Override
	public Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user, TrackerItemRevisionDto target,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed) {
		Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> result = null;

		if (target != null && target.getId() != null) {
			ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
			buildHistoricReferringIssueStats(user, target, refFieldsInTrackers, types, flags, builder);

			result = builder.getResult().get(target.getId());
		}

		return (result != null) ? result : Collections.singletonMap("Total", Collections.singletonMap(TrackerTypeDto.ITEM, new TrackerItemStatsDto()));
	}

	/**
	 * A null target is a no-op. Otherwise the revision's baseline is used; if it is null,
	 * buildBaselineReferringIssueStats falls back to current data.
	 */
	@Override
	public void buildHistoricReferringIssueStats(
			UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags,
			ItemStatsBuilder... builders) {
		if (target == null) {
			return;
		}

		buildBaselineReferringIssueStats(user, target.getBaseline(), Collections.singleton(target.getId()), refFieldsInTrackers, types, flags, builders);
	}

	/**
	 * Returns an immutable empty map when no target id is given. Otherwise every requested target
	 * gets at least an empty "Total" entry, written into the builder's mutable HashMap.
	 */
	@Override
	public Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto user, Baseline baseline, Collection<?> targets,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed) {
		Map<Integer, Map<String, TrackerItemStatsDto>> result = Collections.emptyMap();

		Set<Integer> targetIds = PersistenceUtils.grabIdSet(targets);
		if (targetIds != null && targetIds.size() > 0) {
			ReferringIssueStatsByFieldBuilder builder = new ReferringIssueStatsByFieldBuilder(resolvedCountsAsClosed);
			buildBaselineReferringIssueStats(user, baseline, targetIds, refFieldsInTrackers, types, flags, builder);

			result = builder.getResult();
			for (Integer targetId : targetIds) {
				if (!result.containsKey(targetId)) {
					result.put(targetId, Collections.singletonMap("Total", new TrackerItemStatsDto()));
				}
			}
		}

		return result;
	}

	/**
	 * Delegates with no excluded fields.
	 */
	@Override
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(
			UserDto user, Baseline baseline, Collection<?> targets, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed) {
		return getReferringIssueStatsGroupedByFieldAndIssueType(user, baseline, targets, types, flags, resolvedCountsAsClosed, null);
	}

	/**
	 * With a baseline, items are restored to their baseline revisions and grouped by field label;
	 * excludedFields applies only on this branch. Without a baseline, the private SQL aggregation
	 * below is used, which keys fields by their numeric id as text.
	 */
	@Override
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(
	        UserDto user, Baseline baseline, Collection<?> targets, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed,
	        Collection<Integer> excludedFields) {
		Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = Collections.emptyMap();

		Set<Integer> targetIds = PersistenceUtils.grabIdSet(targets);
		if (targetIds != null && targetIds.size() > 0) {
			if (baseline != null) {
				ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(
						resolvedCountsAsClosed, excludedFields);
				buildBaselineReferringIssueStats(user, baseline, targetIds, null, types, flags, builder);
				result = builder.getResult();
			} else {
				result = getReferringIssueStatsGroupedByFieldAndIssueType(user, targetIds, types, flags);
			}

			for (Integer targetId : targetIds) {
				if (!result.containsKey(targetId)) {
					result.put(targetId, Collections.singletonMap("Total", Collections.singletonMap(TrackerTypeDto.ITEM, new TrackerItemStatsDto())));
				}
			}
		}

		return result;
	}

	/**
	 * Aggregates current data in SQL instead of restoring items. Returns a new empty map as soon
	 * as there are no targets, no types, no referring trackers, or no tracker left after the
	 * access checks.
	 */
	private Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(
	        UserDto user, Set<Integer> targetIds, Collection<?> types, Set<Flag> flags) {
		if (targetIds.isEmpty() || types.isEmpty()) {
			return new HashMap<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>>();
		}

		Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = new HashMap<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>>();

		Map<String, Object> parameters = new HashMap<String, Object>();

		parameters.put("targetIdClause", getInClause("TGT.id", targetIds));
		parameters.put("typeIds", PersistenceUtils.grabIds(types));
		parameters.put("currentDate", new Date());
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags((flags != null) ? flags : EnumSet.of(Flag.Deleted)));

		// Narrows the search to trackers that hold items referring to the targets.
		List<TrackerDto> possibleTrackers = trackerDao.findReferredTrackersByItemIds(user, null, targetIds);
		if (possibleTrackers.isEmpty()) {
			return new HashMap<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>>();
		}

		TrackerItemDaoImpl trackerItemDao = (TrackerItemDaoImpl) TrackerItemDaoImpl.getInstance();

		// Keeps the trackers where the user holds either issue_view or issue_view_not_own (the two
		// bits are OR-ed into one mask). addUserViewRestrictions may add further parameters and
		// returns the final tracker ids.
		Set<Integer> issueViewTrackers = trackerItemDao.findCbQlTrackerIdsWhereUserHasAccess(user, PersistenceUtils.grabIds(types), null,
				TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(),
				PersistenceUtils.grabIdSet(possibleTrackers), null, true, false);

		List<Integer> finalTrackerIds = trackerItemDao.addUserViewRestrictions(user, issueViewTrackers, parameters);
		if (finalTrackerIds.isEmpty()) {
			return new HashMap<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>>();
		}

		parameters.put("trackerIdInClause", getInClause("TASK.type_id", finalTrackerIds));
		// addExclude adds the user-dependent exclusion parameters the statement expects.
		trackerItemDao.addExclude(parameters, user);

		List<TrackerItemFieldTypeStatsDto> sqlResult = findList("findReferringIssueStatsGroupedByFieldAndIssueType", parameters);

		for (TrackerItemFieldTypeStatsDto currentStat : sqlResult) {
			Integer targetItemId = currentStat.getItemId();
			Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> targetItemStat = result.get(targetItemId);
			if (targetItemStat == null) {
				result.put(targetItemId, targetItemStat = new HashMap<String, Map<TrackerTypeDto, TrackerItemStatsDto>>());
			}

			// Fields are keyed by the numeric field id as a string, not by label.
			String field = currentStat.getFieldId().toString();
			Map<TrackerTypeDto, TrackerItemStatsDto> fieldStat = targetItemStat.get(field);
			if (fieldStat == null) {
				targetItemStat.put(field, fieldStat = new HashMap<TrackerTypeDto, TrackerItemStatsDto>());
			}

			TrackerTypeDto trackerType = TrackerTypeDto.getInstance(currentStat.getTrackerTypeId());
			fieldStat.put(trackerType, currentStat.getStats());
		}

		// Adds a "Total" field to each target, summing per type across all fields. For example,
		// field "3" with type A→2 items and type B→1 item, plus field "5" with type A→1 item,
		// gives Total A→3, B→1 and ITEM→4.
		for (Entry<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> currentTargetItemResult : result.entrySet()) {
			String fieldName = "Total";
			Map<TrackerTypeDto, TrackerItemStatsDto> totalStats = new HashMap<TrackerTypeDto, TrackerItemStatsDto>();
			TrackerItemStatsDto totalStat = new TrackerItemStatsDto();
			for (Map<TrackerTypeDto, TrackerItemStatsDto> typeStat : currentTargetItemResult.getValue().values()) {
				for (Entry<TrackerTypeDto, TrackerItemStatsDto> currentStat : typeStat.entrySet()) {
					TrackerItemStatsDto currentTypeAggregated = totalStats.get(currentStat.getKey());
					if (currentTypeAggregated == null) {
						currentTypeAggregated = new TrackerItemStatsDto();
						totalStats.put(currentStat.getKey(), currentTypeAggregated);
					}
					aggregateStats(currentTypeAggregated, currentStat.getValue());
					aggregateStats(totalStat, currentStat.getValue());
				}
			}
			// The ITEM key is set last, so it holds the sum over all types and replaces any
			// per-type ITEM aggregate built in the loop.
			totalStats.put(TrackerTypeDto.ITEM, totalStat);
			currentTargetItemResult.getValue().put(fieldName, totalStats);
		}
		return result;
	}

	/**
	 * Null point totals are set to 0 before adding, so the sum always starts from a number.
	 */
	private void aggregateStats(TrackerItemStatsDto totalStat, TrackerItemStatsDto currentStat) {
		if (totalStat.getOpenPoints() == null) {
			totalStat.setOpenPoints(0);
		}
		if (totalStat.getTotalPoints() == null) {
			totalStat.setTotalPoints(0);
		}
		totalStat.add(currentStat);
	}

	/**
	 * Requires a baseline, at least one target, and builders, with reference map and types null or
	 * non-empty. Otherwise it falls back to buildReferringIssueStats on current data, with no
	 * extra criteria. Item selection uses only targets and field keys; all other filtering happens
	 * in Java after each item is restored to its baseline state.
	 */
	@Override
	public void buildBaselineReferringIssueStats(UserDto user, Baseline baseline, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types,
			Set<Flag> flags, ItemStatsBuilder... builders) {
		Set<Integer> taskIds = PersistenceUtils.grabIdSet(targets);
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		if (baseline != null && taskIds != null && taskIds.size() > 0
				&& (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)
				&& builders != null && builders.length > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskIds", taskIds);
			if (refFieldsInTrackers != null) {
				params.put("refFieldIds", refFieldsInTrackers.keySet());
			}

			List<TrackerItemDto> items = findList("findReferringStatisticBaselineItems", params);
			if (items != null && items.size() > 0) {
				// Unlike the current-data path there is no default here: null flags means no flag
				// filter, although deleted items are still skipped below.
				int checkBits = (flags != null) ? TrackerItemFlagHandler.encodeFlags(flags) : 0;

				// The ACL field set is chosen exactly when a user is given, which is also when
				// isReadable filters the restored items.
				Set<Integer> statisticFields = (user != null) ? STATISTIC_FIELDS_WITH_ACL : STATISTIC_FIELDS;
				List<Integer> referenceFields = new ArrayList<Integer>();
				if (user != null) {
					// Resolve reference dto for permission resolution
					referenceFields.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				}

				// Deadlines are computed against the baseline's creation time, so planned and
				// overdue counts reflect that moment rather than now.
				TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user, baseline.getCreatedAt());

				for (ItemStatsBuilder builder : builders) {
					builder.init(deadlines, referenceFields);
				}

				// Restore the items into their simple state for building the statistics
				TrackerItemRowHandler rowHandler = new StatisticItemRowHandler(getSqlSession(), null, referenceFields);
				try {
					TrackerItemFieldHandler fieldHandler = rowHandler.getFieldHandler();

					// Caching trackers for the tracker items
					Set<Integer> trackerIdSet = new HashSet<Integer>();
					for (TrackerItemDto item : items) {
						if (item.getTracker() != null) {
							trackerIdSet.add(item.getTracker().getId());
						}
					}
					rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

					for (int i = 0; i < items.size(); i += 512) {
						List<TrackerItemDto> batch = items.subList(i, Math.min(i + 512, items.size()));
						rowHandler.reset();
						rowHandler.addItems(batch);

						// Preload revision history
						fieldHandler.getItemRevisionHistory(PersistenceUtils.grabIdSet(batch));

						List<TrackerItemDto> rows = rowHandler.getRows();

						// Preload baseline revision info.
						baseline.getItemRevisions(PersistenceUtils.grabIds(rows));

						for (TrackerItemDto item : rows) {
							// restore returns the item as of the baseline revision, limited to the
							// statistic fields; the loop variable is reassigned because the
							// returned object is the one filtered and counted.
							item = fieldHandler.restore(item, baseline.getItemRevision(item.getId()), statisticFields, baseline);

							// Filter the restored items
							if (item.getTracker() == null || item.getTracker().getType() == null
									|| item.isDeleted()
									|| (checkBits != 0 && (item.getFlags() & checkBits) != 0)
									|| (typeIds == null ? TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : !typeIds.contains(item.getTracker().getType().getId()))
									|| (refFieldsInTrackers != null && !checkRefField(item, refFieldsInTrackers))
									|| (user != null && !fieldHandler.isReadable(user, item))) {
								// An item is skipped if it has no tracker or tracker type, or is
								// deleted, or carries any requested flag bit. It is also skipped
								// if it has a repository type when no types are given, or a type
								// not listed otherwise, or no allowed reference field, or is
								// unreadable for the user.
								continue;
							}

							for (ItemStatsBuilder builder : builders) {
								builder.add(item, fieldHandler);
							}
						}
					}
				} finally {
					rowHandler.close();
				}
			}
		} else {
			// Fall back to calculation by the last revisions
			buildReferringIssueStats(user, targets, refFieldsInTrackers, types, flags, null, builders);
		}
	}

	/**
	 * Returns true if any referer is a field value whose field maps to a null tracker list (any
	 * tracker allowed) or to a list containing the item's tracker id. Returns false for null items
	 * or items without referers. The item's tracker must be non-null once referers exist.
	 */
	public static boolean checkRefField(TrackerItemDto item, Map<Integer, List<Integer>> refFieldsInTrackers) {
		if (item != null && item.getReferers() != null && item.getReferers().size() > 0) {
			Integer trackerId = item.getTracker().getId();

			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer instanceof IdentifiableFieldValueDto) {
					List<Integer> trackerIds = refFieldsInTrackers.get(((IdentifiableFieldValueDto) referrer).getFieldId());
					if (trackerIds == null || trackerIds.contains(trackerId)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Collects the tracker's open release item ids for the given day and delegates; the caller's
	 * transaction is reused.
	 */
	protected void createReleaseTeamStats(TransactionStatus transaction, TrackerDto tracker, Date date, ReleaseTeamStatsCreationType releaseTeamStatsCreationType) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("trackerId", tracker.getId());
		parameters.put("date", date);

		// Select the open release items of the tracker
		List<Integer> releaseIds = findList("findOpenTrackerItemIds", parameters);

		// trackerId is removed so the map that goes on to the delete and select statements carries
		// only the date and the release clause added later.
		parameters.remove("trackerId");

		createReleaseTeamStats(transaction, date, releaseTeamStatsCreationType, parameters, releaseIds);
	}

	/**
	 * Truncates the date to midnight and runs the creation in its own transaction for explicitly
	 * given release ids.
	 */
	@Override
	public void createReleaseTeamStats(
			final List<Integer> releaseIds, Date date, final ReleaseTeamStatsCreationType releaseTeamStatsCreationType) {
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		final Date truncated = DateUtils.truncate(date, Calendar.DATE);
		parameters.put("date", truncated);

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				createReleaseTeamStats(transaction, truncated, releaseTeamStatsCreationType, parameters, releaseIds);
				return null;
			}
		});
	}

	/**
	 * Does nothing for null or empty release ids. Otherwise it replaces the day's release-team
	 * rows with freshly computed statistics, writing one row per release, team and non-repository
	 * type.
	 */
	private void createReleaseTeamStats(TransactionStatus transaction, Date date, ReleaseTeamStatsCreationType releaseTeamStatsCreationType, Map<String, Object> parameters,
			List<Integer> releaseIds) {
		if (releaseIds != null && releaseIds.size() > 0) {
			parameters.put("releaseIdInClause", getInClause("release_id", releaseIds));

			Map<Integer, Map<Integer, Map<TrackerTypeDto, ReleaseTeamStatsDto>>> manualElements = new HashMap<Integer, Map<Integer, Map<TrackerTypeDto, ReleaseTeamStatsDto>>>();

			// For an AUTOMATIC run, deletion is limited to AUTOMATIC rows, and MANUAL rows of the
			// same day are loaded first so no automatic row is written for their
			// release/team/type. A MANUAL run adds no creationTypes entry and skips the lookup.
			if (releaseTeamStatsCreationType == ReleaseTeamStatsCreationType.AUTOMATIC) {
				parameters.put("creationTypes", Collections.singletonList(ReleaseTeamStatsCreationType.AUTOMATIC.name()));

				Map<String, Object> manualFindParams = new HashMap<String, Object>();
				// A copy is used so that switching creationTypes to MANUAL for the lookup leaves
				// the delete parameters on AUTOMATIC.
				manualFindParams.putAll(parameters);
				manualFindParams.put("creationTypes", Collections.singletonList(ReleaseTeamStatsCreationType.MANUAL.name()));

				List<ReleaseTeamStatsDto> found = findList("selectReleaseTeamStats", manualFindParams);
				if (found != null) {
					for (ReleaseTeamStatsDto releaseTeamStatsDto : found) {
						Map<Integer, Map<TrackerTypeDto, ReleaseTeamStatsDto>> releaseItems = manualElements.get(releaseTeamStatsDto.getId());
						if (releaseItems == null) {
							releaseItems = new HashMap<Integer, Map<TrackerTypeDto, ReleaseTeamStatsDto>>();
							manualElements.put(releaseTeamStatsDto.getId(), releaseItems);
						}

						Map<TrackerTypeDto, ReleaseTeamStatsDto> teamItems = releaseItems.get(releaseTeamStatsDto.getTeamId());
						if (teamItems == null) {
							teamItems = new HashMap<TrackerTypeDto, ReleaseTeamStatsDto>();
							releaseItems.put(releaseTeamStatsDto.getTeamId(), teamItems);
						}

						teamItems.put(releaseTeamStatsDto.getType(), releaseTeamStatsDto);
					}
				}
			}

			delete("deleteReleaseTeamStats", parameters);

			// Every known tracker type except the repository kind; each release/team pair gets a
			// row for each of these.
			Set<TrackerTypeDto> allAvailableTypes = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
			for (Iterator<TrackerTypeDto> it = allAvailableTypes.iterator(); it.hasNext();) {
				if (it.next().isA(TrackerTypeDto.Kind.Repository)) {
					it.remove();
				}
			}

			// Live statistics for all teams, computed without a user, with resolved items counted
			// as closed.
			Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> statsPerReleaseTeamAndType =
					getReleaseTeamStats(null, releaseIds, null, null, null, (Criteria) null, true);

			// Save the results
			if (statsPerReleaseTeamAndType != null && statsPerReleaseTeamAndType.size() > 0) {
				List<ReleaseTeamStatsDto> releaseTeamStats = new ArrayList<ReleaseTeamStatsDto>(statsPerReleaseTeamAndType.size() * 16);

				for (Map.Entry<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> release : statsPerReleaseTeamAndType.entrySet()) {
					Map<Integer, Map<TrackerTypeDto, ReleaseTeamStatsDto>> releaseItems = manualElements.get(release.getKey());

					for (Map.Entry<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>> team : release.getValue().entrySet()) {

						Map<TrackerTypeDto, ReleaseTeamStatsDto> teamItems = null;

						if (releaseItems != null) {
							teamItems = releaseItems.get(team.getKey().getId());
						}

						// Types without computed statistics still get a zero row. For example,
						// with types {A, B, C} and data only for A, the rows are A with its counts
						// and B and C with empty stats, each skipped if a MANUAL row exists.
						Set<TrackerTypeDto> remainingTypes = new HashSet<TrackerTypeDto>(allAvailableTypes);

						for (Map.Entry<TrackerTypeDto, TrackerItemStatsDto> type : team.getValue().entrySet()) {
							remainingTypes.remove(type.getKey());

							boolean foundManual = false;

							if (teamItems != null) {
								ReleaseTeamStatsDto typeItem = teamItems.get(type.getKey());
								foundManual = typeItem != null;
							}

							if (!foundManual) {
								ReleaseTeamStatsDto stat = new ReleaseTeamStatsDto(release.getKey(), team.getKey(),
										date, type.getKey().getId(), type.getValue());
								stat.setCreationType(releaseTeamStatsCreationType);
								releaseTeamStats.add(stat);
							}
						}

						if (!remainingTypes.isEmpty()) {
							for (TrackerTypeDto remainingType : remainingTypes) {
								boolean foundManual = false;

								if (teamItems != null) {
									ReleaseTeamStatsDto typeItem = teamItems.get(remainingType);
									foundManual = typeItem != null;
								}

								if (!foundManual) {
									ReleaseTeamStatsDto stat = new ReleaseTeamStatsDto(release.getKey(), team.getKey(),
											date, remainingType.getId(), new TrackerItemStatsDto());
									stat.setCreationType(releaseTeamStatsCreationType);
									releaseTeamStats.add(stat);
								}
							}
						}
					}
				}
				// All collected rows are inserted in batches within the caller's transaction.
				batch(transaction, 1, 100, "createReleaseTeamStats", releaseTeamStats);
			}
		}
	}

	/**
	 * Uses the RELEASE_ONLY pseudo-team, so the result is per release, not per team.
	 */
	@Override
	public Map<Integer, Set<TrackerTypeDto>> getVersionIssueTypes(Collection<?> releases) {
		Map<Integer, Set<TrackerTypeDto>> result = Collections.emptyMap();

		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		if (releaseIds != null && releaseIds.size() > 0) {
			result = getTeamReleaseStatsTypes(RELEASE_ONLY, releaseIds);
		}

		return result;
	}

	/**
	 * A team reference with a positive type id is queried even without releases; a pseudo-team
	 * with type id 0 is queried only together with release ids.
	 */
	@Override
	public Map<Integer, Set<TrackerTypeDto>> getTeamReleaseStatsTypes(ReferableDto team, Collection<?> releases) {
		Map<Integer, Set<TrackerTypeDto>> result = Collections.emptyMap();

		ReferenceDto<ReferableDto> teamRef = ReferenceDto.of(team);
		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		if (teamRef != null && teamRef.getTypeId() != null && teamRef.getId() != null
				&& (teamRef.getTypeId() > 0 || (releaseIds != null && releaseIds.size() > 0))) {
			Map<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>> found = getReleaseTeamStatsTypes(null,
					releaseIds, Collections.singletonList(teamRef));

			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Set<TrackerTypeDto>>(found.size());
				for (Map.Entry<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>> release : found.entrySet()) {
					Map<ReferenceDto<?>, Set<TrackerTypeDto>> teams = release.getValue();
					if (teams != null && teams.size() > 0) {
						Set<TrackerTypeDto> types = teams.get(teamRef);
						if (types != null) {
							result.put(release.getKey(), types);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Lists which issue types have stored rows per release and team, then drops or resolves team
	 * references through checkTeamAccess.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>> getReleaseTeamStatsTypes(UserDto user, Collection<?> releases,
			Collection<? extends ReferableDto> teams) {
		Map<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>> result = Collections.emptyMap();

		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		Set<ReferenceDto<?>> teamRefs = ReferenceDto.setOf(teams, false);
		// At least one of releases and teams must be given, and any given one must be non-empty.
		// For example, null releases with one team is accepted, while an empty release list is
		// rejected.
		if ((releaseIds != null || teamRefs != null) && (releaseIds == null || releaseIds.size() > 0) && (teamRefs == null || teamRefs.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("releaseIds", releaseIds);
			params.put("teams", teamRefs);

			List<ReleaseTeamStatsDto> found = findList("selectReleaseTeamStatsTypes", params);
			if (found != null && found.size() > 0) {
				// A TreeMap keyed by ReferenceDto ordering, collecting real team references for
				// one access check after grouping.
				Map<ReferenceDto<?>, ReferenceDto<?>> teamRefMap = new TreeMap<ReferenceDto<?>, ReferenceDto<?>>(); // used for check of team access
				result = new HashMap<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>>(releaseIds != null ? releaseIds.size() : 16);

				for (ReleaseTeamStatsDto releaseTeamStats : found) {
					ReferenceDto<?> team = releaseTeamStats.getTeam();
					TrackerTypeDto type = releaseTeamStats.getType();

					if (team != null && type != null) {
						Map<ReferenceDto<?>, Set<TrackerTypeDto>> release = result.get(releaseTeamStats.getId());

						if (release == null) {
							result.put(releaseTeamStats.getId(), release = new HashMap<ReferenceDto<?>, Set<TrackerTypeDto>>(teams != null ? teams.size() : 16));
						}

						Set<TrackerTypeDto> types = release.get(team);
						if (types == null) {
							release.put(team, types = new HashSet<TrackerTypeDto>());
						}

						types.add(type);

						// Remember to check the access to the team above this level
						if (team.getTypeId() != 0) {
							// References with type id 0 are pseudo-teams and are not
							// access-checked.
							teamRefMap.put(team, team);
						}
					}
				}

				// The raw cast lets one checkTeamAccess serve both result value shapes.
				checkTeamAccess(user, teamRefMap, (Map) result);
			}
		}

		return result;
	}

	/**
	 * Resolves the team references in <code>result</code> and removes those that cannot be accessed by <code>user</code>.
	 */
	protected void checkTeamAccess(UserDto user, Map<ReferenceDto<?>, ReferenceDto<?>> teams, Map<Integer, Map<ReferenceDto<?>, ?>> result) {
		// Keys and values are both resolved because TreeMap.put keeps the first equal key but the
		// last value, so they may be different instances.
		if (teams != null && teams.size() > 0 && result != null && result.size() > 0) {
			EntityCache.getInstance(user).resolve(teams.keySet(), true);
			EntityCache.getInstance(user).resolve(teams.values(), true);

			for (Map<ReferenceDto<?>, ?> teamsData : result.values()) {
				if (teamsData != null && teamsData.size() > 0) {
					for (Iterator<ReferenceDto<?>> it = teamsData.keySet().iterator(); it.hasNext();) {
						ReferenceDto<?> teamRef = it.next();
						// Incomplete references are removed. Pseudo-teams with type id 0 are kept
						// unchanged. Other references are bound to the resolved DTO, or removed
						// when nothing was resolved for them.
						if (teamRef == null || teamRef.getTypeId() == null || teamRef.getId() == null) {
							it.remove();
						} else if (teamRef.getTypeId() != 0) {
							ReferenceDto<?> resolved = teams.get(teamRef);
							if (resolved != null && resolved.getDto() != null) {
								EntityResolver.setReferableDto((ReferenceDto) teamRef, resolved.getDto());
							} else {
								it.remove();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Computes live release/team/type statistics from the items referring to the releases. It
	 * returns an immutable empty map without release ids, or when teams or types are given but
	 * empty.
	 */
	@Override
	public Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReleaseTeamStats(UserDto user,
			Collection<?> releases, Collection<? extends ReferableDto> teams, Collection<?> types,
			Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = Collections.emptyMap();

		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		Set<ReferenceDto<?>> teamRefs = ReferenceDto.setOf(teams, false);
		if (releaseIds != null && releaseIds.size() > 0
				&& (teamRefs == null || teamRefs.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)) {
			ReleaseTeamStatsBuilder builder = new ReleaseTeamStatsBuilder(resolvedCountsAsClosed);
			buildReferringIssueStats(user, releases, RELEASE_ITEMS, types, flags, criteria, builder);
			result = builder.getResult();

			// The builder counts every team, so a team filter is applied afterwards; RELEASE_ONLY
			// and TEAM_BACKLOG survive only if they are among the requested references.
			if (teamRefs != null) {
				for (Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>> release : result.values()) {
					release.keySet().retainAll(teamRefs);
				}
			}
		}

		return result;
	}

	/**
	 * Uses the RELEASE_ONLY pseudo-team, giving per-release daily series.
	 */
	@Override
	public Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> getVersionIssueStats(Collection<?> versions,
			Collection<?> types, Date from, Date until, boolean appendToday, Set<Flag> excludeStatuses) {
		Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = Collections.emptyMap();

		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(versions);
		if (releaseIds != null && releaseIds.size() > 0) {
			result = getTeamReleaseStats(RELEASE_ONLY, releaseIds, types, from, until, appendToday, excludeStatuses);
		}

		return result;
	}

	/**
	 * Extracts the series of one team per release from the multi-team variant; releases without
	 * data for that team are left out.
	 */
	@Override
	public Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> getTeamReleaseStats(ReferableDto team,
			Collection<?> releases, Collection<?> types, Date from, Date until,
			boolean appendToday, Set<Flag> excludeStatuses) {
		Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = Collections.emptyMap();

		ReferenceDto<ReferableDto> teamRef = ReferenceDto.of(team);
		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		if (teamRef != null && teamRef.getTypeId() != null && teamRef.getId() != null
				&& (teamRef.getTypeId() > 0 || (releaseIds != null && releaseIds.size() > 0))) {
			Map<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>> found =
					getReleaseTeamStats(null, releaseIds, Collections.singletonList(teamRef), types, from, until,
							appendToday, excludeStatuses);

			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>(found.size());
				for (Map.Entry<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>> release : found.entrySet()) {
					Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> teams = release.getValue();
					if (teams != null && teams.size() > 0) {
						SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>> stats = teams.get(teamRef);
						if (stats != null) {
							result.put(release.getKey(), stats);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads stored daily rows into release→team→date→type maps. It fills missing days up to until,
	 * optionally adds a live entry for today, and finally filters teams by access.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>> getReleaseTeamStats(
			UserDto user, Collection<?> releases, Collection<? extends ReferableDto> teams, Collection<?> types, Date from, Date until,
			boolean appendToday, Set<Flag> excludeStatuses) {
		Map<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>> result = Collections.emptyMap();

		Set<Integer> releaseIds = PersistenceUtils.grabIdSet(releases);
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		Set<ReferenceDto<?>> teamRefs = ReferenceDto.setOf(teams, false);
		if ((releaseIds != null || teamRefs != null) && (releaseIds == null || releaseIds.size() > 0) && (teamRefs == null || teamRefs.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)) {
			Map<ReferenceDto<?>, ReferenceDto<?>> teamRefMap = new TreeMap<ReferenceDto<?>, ReferenceDto<?>>(); // used for check of team access

			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("releaseIds", releaseIds);
			params.put("teams", teamRefs);
			params.put("typeIds", typeIds);
			// from is truncated to midnight; until defaults to now and is not truncated.
			if (from != null) {
				params.put("after", DateUtils.truncate(from, Calendar.DATE));
			}
			if (until == null) {
				until = new Date();
			}
			params.put("before", until);
			
			// preciseLimitTime is three calendar months before until, at the same time of day, and
			// is sent to the statement unchanged.
			Calendar preciseLimit = Calendar.getInstance();
			preciseLimit.setTime(until);
			preciseLimit.add(Calendar.MONTH, -3);
			
			Date preciseLimitTime = preciseLimit.getTime();
			params.put("preciseLimitTime", preciseLimitTime);

			List<ReleaseTeamStatsDto> found = findList("selectReleaseTeamStats", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>>(
						releaseIds != null ? releaseIds.size() : 16);
				// Rows without a team or type are ignored; a later row with the same release,
				// team, date and type replaces the earlier one.
				for (ReleaseTeamStatsDto releaseTeamStats : found) {
					Integer releaseId = releaseTeamStats.getId();
					ReferenceDto<?> team = releaseTeamStats.getTeam();
					TrackerTypeDto type = releaseTeamStats.getType();
					Date date = releaseTeamStats.getDate();

					if (team != null && type != null) {
						Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> release = result.get(releaseId);
						if (release == null) {
							result.put(releaseId, release = new HashMap<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>(
									teams != null ? teams.size() : 16));
						}

						SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>> teamStats = release.get(team);
						if (teamStats == null) {
							release.put(team, teamStats = new TreeMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>());
						}

						Map<TrackerTypeDto, TrackerItemStatsDto> typeStats = teamStats.get(date);
						if (typeStats == null) {
							teamStats.put(date, typeStats = new HashMap<TrackerTypeDto, TrackerItemStatsDto>(8));
						}

						typeStats.put(type, releaseTeamStats.getStats());

						// Remember to check the access to the team above this level
						if (team.getTypeId() != 0) {
							teamRefMap.put(team, team);
						}
					}
				}

				// Fill in gaps of the daily statistics
				Calendar cal = Calendar.getInstance();
				// This value is used only when until is null, which cannot happen here because
				// until was defaulted above.
				cal.add(Calendar.DATE, -1); // yesterday
				// The series is filled up to midnight of the until day.
				Date last = DateUtils.truncate(until != null ? until : cal.getTime(), Calendar.DATE);
				for (Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> releaseStats : result.values()) {
					for (SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>> teamStats : releaseStats.values()) {
						if (teamStats.size() > 0) {
							// The cast holds because every team series in result was created as a
							// TreeMap above.
							TreeMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>> dailyStats = (TreeMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>) teamStats;
							// Walks day by day from the first stored date. For example, with rows
							// on day 1 and day 4 and last at day 5, days 2 and 3 copy day 1 and
							// day 5 copies day 4.
							for (Date day = dailyStats.firstKey(); !day.after(last); day = DateUtils.addDays(day, 1)) {
								if (!dailyStats.containsKey(day)) {
									// The filled day holds the same map instance as the earlier
									// day, not a copy, so changing one changes both.
									dailyStats.put(day, dailyStats.floorEntry(day).getValue());
								}
							}
						}
					}
				}
			}

			// Today's key is midnight, matching the truncated dates of the stored rows.
			Date today = DateUtils.truncate(new Date(), Calendar.DATE);
			// Live figures are added only when requested and when until is not before today's
			// midnight.
			if (appendToday && (until == null || !until.before(today))) {
				// Folder and Information items are always excluded from the live figures, plus any
				// statuses the caller adds.
				EnumSet<Flag> excludeByFlags = EnumSet.of(Flag.Folder, Flag.Information);
				if (excludeStatuses != null && !excludeStatuses.isEmpty()) {
					excludeByFlags.addAll(excludeStatuses);
				}

				Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> statsPerReleaseTeamAndType =
						getReleaseTeamStats(user, releaseIds, teams, typeIds,
								excludeByFlags, null, true);

				// Append todays result if any
				if (statsPerReleaseTeamAndType != null && statsPerReleaseTeamAndType.size() > 0) {
					// result may still be the immutable empty map when no stored row was found, so
					// it is replaced before writing.
					if (result.isEmpty()) {
						result = new HashMap<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>>(
								statsPerReleaseTeamAndType.size());
					}
					for (Map.Entry<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> release : statsPerReleaseTeamAndType.entrySet()) {
						Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> releaseStats = result.get(release.getKey());
						if (releaseStats == null) {
							result.put(release.getKey(), releaseStats = new HashMap<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>(
									release.getValue().size()));
						}

						for (Map.Entry<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>> team : release.getValue().entrySet()) {
							ReferenceDto<?> teamRef = team.getKey();
							SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>> teamStats = releaseStats.get(teamRef);
							if (teamStats == null) {
								releaseStats.put(teamRef, teamStats = new TreeMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>());
							}

							// The live entry replaces any stored or gap-filled entry for today.
							teamStats.put(today, team.getValue());

							// Remember to check the access to the team above this level
							if (teamRef.getTypeId() != 0) {
								teamRefMap.put(teamRef, teamRef);
							}
						}
					}
				}
			}

			// Runs even when no stored rows were found, so live entries are access-checked too.
			checkTeamAccess(user, teamRefMap, (Map) result);
		}

		return result;
	}

	/**
	 * Reads id/flag pairs where each row's typeId carries the flags; a later row with the same id
	 * replaces the earlier one. Returns an immutable empty map for missing criteria or no rows.
	 */
	@Override
	public Map<Integer, Integer> getTrackerItemIdsAndFlags(Criteria criteria) {
		Map<Integer, Integer> result = Collections.emptyMap();

		if (criteria != null && criteria.hasCriteria()) {
			List<ReferenceDto<?>> found = findListByCriteria("findTrackerItemIdsAndFlags", criteria);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (ReferenceDto<?> item : found) {
					result.put(item.getId(), item.getTypeId());
				}
			}
		}

		return result;
	}

	/**
	 * Builder to build user related {@link UserItemStatsDto} about items.
	 */
	public static abstract class AbstractUserItemStatsBuilder extends AbstractItemStatsBuilder implements UserItemStatsBuilder {
		/**
		 * fieldIds, subject, subscriptions, submitted and onlyDirectUserItems are all set by init
		 * from buildUserItemsStats; fieldIds no longer contains submitted-by or subscribed-by.
		 */
		public List<Integer> fieldIds;
		public UserDto subject;
		/**
		 * Null when subscription statistics were not requested; the builders then create no
		 * subscribed-by entry.
		 */
		public Set<Integer> subscriptions;
		public boolean submitted;
		public boolean onlyDirectUserItems;

		/**
		 * Must run before add, because add and addStatistic read these fields and the deadlines.
		 */
		@Override
		public void init(List<Integer> fields, UserDto user, Set<Integer> subscribed, boolean submitter, boolean onlyDirect, TrackerItemDeadlines deadlines) {
			this.fieldIds = fields;
			this.subject = user;
			this.subscriptions = subscribed;
			this.submitted = submitter;
			this.onlyDirectUserItems = onlyDirect;

			this.deadline = deadlines;
		}

		@Override
		public void finish() {
			// Nothing here
		}

		/**
		 * Always increments the total. The due-date buckets use the deadline fields. A due date
		 * before deadline.tomorrow but before deadline.today counts as todayAndOverdue and
		 * next7DaysAndOverdue, not today. One between deadline.tomorrow and deadline.endOfTomorrow
		 * counts as tomorrow, next7Days and next7DaysAndOverdue.
		 */
		protected void addStatistic(TrackerItemDto item, UserItemStatsDto statistic) {
			statistic.incrementTotal();

			Date dueDate = item.getEndDate();

			if (dueDate != null) {
				if (dueDate.before(deadline.in7days)) {
					// current is true for due dates not before deadline.today; past dates still
					// fill the "...AndOverdue" buckets but not the plain ones.
					boolean current = !dueDate.before(deadline.today);

					statistic.incrementNext7DaysAndOverdue();
					if (current) {
						statistic.incrementNext7Days();
					}

					if (dueDate.before(deadline.endOfTomorrow)) {
						if (dueDate.before(deadline.tomorrow)) {
							statistic.incrementTodayAndOverdue();
							if (current) {
								statistic.incrementToday();
							}

							// The overdue test always uses the fixed ClosedBits (deleted or
							// closed), not closedBitMask, and requires a due date before
							// deadline.now.
							if ((item.getFlags() & ClosedBits) == 0 && dueDate.before(deadline.now)) {
								// This one is overdue
								statistic.incrementOverdue();
							}
						} else {
							statistic.incrementTomorrow();
						}
					}
				}

				// The current-month count is independent of the seven-day window: it applies to
				// due dates from deadline.thisMonthBegin inclusive to deadline.thisMonthEnd
				// exclusive.
				if (dueDate.compareTo(deadline.thisMonthBegin) >= 0 && dueDate.before(deadline.thisMonthEnd)) {
					statistic.incrementCurrentMonth();
				}
			}
		}
	}

	/**
	 * Builder to build user related {@link UserItemStatsDto} about items
	 * and assign it to the field ID of the users field list.
	 */
	public static class UserItemStatsByFieldBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * TreeMap so the field ids come out in ascending order with key 0 (all items) first.
		 */
		private Map<Integer, UserItemStatsDto> result = new TreeMap<Integer, UserItemStatsDto>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null) {
				UserItemStatsDto statistic;

				// Build default statistic
				statistic = getStatistic(0);
				addStatistic(item, statistic);

				// The submitted-by entry is created even when the submitter does not match, so the
				// key exists with zero counts.
				if (submitted) {
					statistic = getStatistic(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
					if (IdentifiableDto.equals(item.getSubmitter(), subject)) {
						addStatistic(item, statistic);
					}
				}

				if (subscriptions != null) {
					statistic = getStatistic(TrackerItemFieldHandler.SUBSCRIBED_BY_LABEL_ID);
					if (subscriptions.contains(item.getId())) {
						addStatistic(item, statistic);
					}
				}

				// Build statistic for all fields user is interested in
				for (Integer fieldId : fieldIds) {
					statistic = getStatistic(fieldId);
					@SuppressWarnings("unchecked")
					Collection<? extends NamedDto> members = (Collection<? extends NamedDto>) TrackerLayoutLabelDto.getValue(item, fieldId.intValue());
					// The item is passed only when indirect membership is allowed; with
					// onlyDirectUserItems null is passed instead, so membership is judged from the
					// members list only.
					if (fieldHandler.isUserInList(subject, onlyDirectUserItems ? null : item, members)) {
						addStatistic(item, statistic);
					}
				}
			}
		}

		public Map<Integer, UserItemStatsDto> getResult() {
			return result;
		}

		/**
		 * Creates the entry on first use, so every touched field id has a statistic even if no
		 * item matched.
		 */
		private UserItemStatsDto getStatistic(Integer fieldId) {
			UserItemStatsDto statistic = result.get(fieldId);
			if (statistic == null) {
				result.put(fieldId, statistic = new UserItemStatsDto());
			}

			return statistic;
		}
	}

	/**
	 * Builder to build user related {@link UserItemStatsDto} about items
	 * and assign it to user grouped by their projects.
	 */
	public static class UserItemStatsByProjectBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * A TreeMap keyed by ProjectDto, so entries follow ProjectDto ordering.
		 */
		private Map<ProjectDto, UserItemStatsDto> result = new TreeMap<ProjectDto, UserItemStatsDto>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null) {
				UserItemStatsDto statistic = result.get(item.getProject());

				if (statistic == null) {
					result.put(item.getProject(), statistic = new UserItemStatsDto());
				}
				addStatistic(item, statistic);
			}
		}

		public Map<ProjectDto, UserItemStatsDto> getResult() {
			return result;
		}
	}

	/**
	 * Builder to build user related project wide {@link UserItemStatsDto} about items
	 * and assign it to the field ID of the users field list.
	 */
	public static class UserItemStatsByProjectAndFieldBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * Per project, a TreeMap of field id to statistic, with the same key rules as
		 * UserItemStatsByFieldBuilder.
		 */
		private Map<ProjectDto, Map<Integer, UserItemStatsDto>> result = new TreeMap<ProjectDto, Map<Integer, UserItemStatsDto>>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null) {
				Map<Integer, UserItemStatsDto> projectStatistics = result.get(item.getProject());
				if (projectStatistics == null) {
					result.put(item.getProject(), projectStatistics = new TreeMap<Integer, UserItemStatsDto>());
				}

				UserItemStatsDto statistic;

				// Build default statistic
				statistic = getStatistic(item.getProject(), projectStatistics, 0);
				addStatistic(item, statistic);

				if (submitted) {
					statistic = getStatistic(item.getProject(), projectStatistics, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
					if (IdentifiableDto.equals(item.getSubmitter(), subject)) {
						addStatistic(item, statistic);
					}
				}

				if (subscriptions != null) {
					statistic = getStatistic(item.getProject(), projectStatistics, TrackerItemFieldHandler.SUBSCRIBED_BY_LABEL_ID);
					if (subscriptions.contains(item.getId())) {
						addStatistic(item, statistic);
					}
				}

				// Build statistic for all fields user is interested in
				for (Integer fieldId : fieldIds) {
					statistic = getStatistic(item.getProject(), projectStatistics, fieldId);
					@SuppressWarnings("unchecked")
					Collection<? extends NamedDto> members = (Collection<? extends NamedDto>) TrackerLayoutLabelDto.getValue(item, fieldId.intValue());
					if (fieldHandler.isUserInList(subject, onlyDirectUserItems ? null : item, members)) {
						addStatistic(item, statistic);
					}
				}
			}
		}

		public Map<ProjectDto, Map<Integer, UserItemStatsDto>> getResult() {
			return result;
		}

		/**
		 * Creates the entry within the given project map on first use.
		 */
		private UserItemStatsDto getStatistic(ProjectDto project, Map<Integer, UserItemStatsDto> statistics, Integer fieldId) {
			UserItemStatsDto statistic = statistics.get(fieldId);
			if (statistic == null) {
				statistics.put(fieldId, statistic = new UserItemStatsDto());
			}

			return statistic;
		}
	}

	/**
	 * Builder to build user related {@link UserItemStatsDto} about items.
	 */
	public static class UserItemStatsByUserBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * Every added item counts into this one statistic.
		 */
		private UserItemStatsDto result = new UserItemStatsDto();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null) {
				addStatistic(item, result);
			}
		}

		public UserItemStatsDto getResult() {
			return result;
		}
	}

	/**
	 * Holds the open/closed rule and the counting logic shared by all builders here; deadline must
	 * be set through init before add is called.
	 */
	public static abstract class AbstractItemStatsBuilder implements ItemStatsBuilder {
		/**
		 * Deleted or closed bits; an item carrying either counts as closed.
		 */
		public static final int ClosedBits = Flag.Deleted.bit() | Flag.Closed.bit();
		public static final int ResolvedBit = Flag.Resolved.bit();

		/**
		 * An item is treated as closed when any of these bits is set in its flags.
		 */
		public int closedBitMask;
		public TrackerItemDeadlines deadline;

		public AbstractItemStatsBuilder() {
			closedBitMask = ClosedBits; // By default, we only consider deleted and closed tracker items as closed
		}

		/**
		 * With resolvedCountsAsClosed, the Resolved bit is added to the mask, so resolved items
		 * stop counting as open.
		 */
		public AbstractItemStatsBuilder(boolean resolvedCountsAsClosed) {
			closedBitMask = resolvedCountsAsClosed ? ClosedBits | ResolvedBit : ClosedBits;
		}

		/**
		 * referenceFields is ignored here; subclasses may extend the list.
		 */
		@Override
		public void init(TrackerItemDeadlines deadlines, List<Integer> referenceFields) {
			this.deadline = deadlines;
		}

		@Override
		public abstract void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler);

		/**
		 * Append the specified {@link TrackerItemDto} to the <code>statistic</code>.
		 * @param item must not be <code>null</code> when called
		 * @param statistic must not be <code>null</code> when called
		 * @param fieldHandler can be <code>null</code>
		 */
		protected void addStatistic(TrackerItemDto item, TrackerItemStatsDto statistic, TrackerItemFieldHandler fieldHandler) {
			// Always counts the item. Worklog items count only open state and spent time. Other
			// items contribute open, planned, delayed, overdue and overtime counts and, unless
			// aggregated, estimated, spent, overtime and remaining time plus story points.
			statistic.incrementAllItems();

			// Open means none of the closedBitMask bits is set in the item's flags.
			boolean open = ((item.getFlags() & closedBitMask) == 0);

			if (TrackerTypeDto.WORKLOG.isInstance(item.getTracker())) {
				// special treatment for time tracking (work Item) items
				// they are not estimated, the spentMillis corresponds to the accrued time

				if (open) {
					statistic.incrementOpenItems();
				}

				// aggregate the work item time, even if the item is closed
				statistic.addSpentMillis(item.getSpentMillis());
			} else {
				// default/standard treatment
				// a "delayed item" is an open item whose start date has passed and that has no (or negative) spent time
				// an "over due item" is an open item whose end date has passed

				if (open) {
					statistic.incrementOpenItems();

					// A start date after deadline.now makes the item planned. A past start date
					// with null or negative spent time makes it delayed. Without a start date,
					// neither counts.
					if (item.getStartDate() != null) {
						if (item.getStartDate().after(deadline.now)) {
							statistic.incrementPlannedItems();
						} else if (item.getSpentMillis() == null || item.getSpentMillis() < 0) {
							statistic.incrementDelayedItems();
						}
					}

					// Overdue here compares the end date with deadline.now only, for open items.
					if (item.getEndDate() != null && item.getEndDate().before(deadline.now)) {
						statistic.incrementOverDueItems();
					}
				}

				// Overtime needs both values: for example, estimated 10h and spent 12h is
				// overtime, while a missing spent time never is.
				boolean overtime = item.getEstimatedMillis() != null && item.getSpentMillis() != null
						&& item.getEstimatedMillis().compareTo(item.getSpentMillis()) < 0;
				if (overtime) {
					statistic.incrementOverTimeItems();
				}

				// Aggregated items add only their accrued time; their estimates, overtime,
				// remaining time and points are not added.
				if (item.isAggregated()) {
					statistic.addSpentMillis(item.getAccruedMillis());
				} else {
					statistic.addEstimatedMillis(item.getEstimatedMillis());
					statistic.addSpentMillis(item.getSpentMillis());

					if (overtime) {
						// Adds the excess of spent over estimated, for example 12h − 10h = 2h.
						statistic.addOverTimeMillis(new Long(item.getSpentMillis().longValue() - item.getEstimatedMillis().longValue()));
					} else if (open && item.getEstimatedMillis() != null && item.getEstimatedMillis() > 0) {
						// For open items with a positive estimate, remaining time is the estimate
						// minus spent time, or the whole estimate when spent is null or not
						// positive: estimated 10h with spent 4h gives 6h, with spent null gives
						// 10h.
						statistic.addRemainingMillis(item.getSpentMillis() != null && item.getSpentMillis() > 0
								? new Long(item.getEstimatedMillis().longValue() - item.getSpentMillis().longValue())
								: item.getEstimatedMillis());
					}

					Integer points = item.getStoryPoints();
					if (points != null) {
						statistic.addTotalPoints(points);
						// Points always add to the total, and to the open points only while the
						// item is open.
						if (open) {
							statistic.addOpenPoints(points);
						}
					}
				}
			}
		}

		/**
		 * Append the specified {@link TrackerItemDto} to the <code>statistic</code> behind <code>key</code> in the <code>map</code>.
		 * @param map must not be <code>null</code>
		 * @param key must not be <code>null</code>
		 * @param item must not be <code>null</code>
		 * @param fieldHandler can be <code>null</code>
		 */
		protected <T> void addStatistic(Map<T, TrackerItemStatsDto> map, T key, TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			// Creates the keyed statistic on first use. The given fieldHandler is not forwarded;
			// null is passed instead.
			TrackerItemStatsDto stats = map.get(key);
			if (stats == null) {
				map.put(key, stats = new TrackerItemStatsDto());
			}
			addStatistic(item, stats, null);
		}
	}

	/**
	 * Builder to build tracker item related {@link TrackerItemStatsDto}.
	 */
	public static class ReferringIssueStatsByFieldAndIssueTypeBuilder
	extends AbstractReferringIssueStatsBuilder<Map<TrackerTypeDto, TrackerItemStatsDto>> {
		public ReferringIssueStatsByFieldAndIssueTypeBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		public ReferringIssueStatsByFieldAndIssueTypeBuilder(boolean resolvedCountsAsClosed, Collection<Integer> excludedFields) {
			super(resolvedCountsAsClosed, excludedFields);
		}

		/**
		 * Counts the item under its own tracker type and also under ITEM, so the ITEM entry acts
		 * as the all-types total of the field.
		 */
		@Override
		protected void addReferenceStats(Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> refererStats, String refName, TrackerItemDto item) {
			TrackerTypeDto type = item.getTracker().getType();
			Map<TrackerTypeDto, TrackerItemStatsDto> referenceStats = refererStats.get(refName);
			if (referenceStats == null) {
				refererStats.put(refName, referenceStats = new TreeMap<TrackerTypeDto, TrackerItemStatsDto>());
			}

			addStatistic(referenceStats, type, item, null);
			// An item whose type is ITEM is counted once, under ITEM only.
			if (!TrackerTypeDto.ITEM.equals(type)) { // prevent double count
				addStatistic(referenceStats, TrackerTypeDto.ITEM, item, null);
			}
		}

		@Override
		public void finish() {
			// Nothing here
		}
	}

	/**
	 * Builder to build tracker item related {@link TrackerItemStatsDto}.
	 */
	public static class ReferringIssueStatsByFieldBuilder extends AbstractReferringIssueStatsBuilder<TrackerItemStatsDto> {
		public ReferringIssueStatsByFieldBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		@Override
		protected void addReferenceStats(Map<String, TrackerItemStatsDto> refererStats, String refName, TrackerItemDto item) {
			// One statistic per field label and per "Total", without a type level.
			addStatistic(refererStats, refName, item, null);
		}

		@Override
		public void finish() {
			// Nothing here
		}
	}

	/**
	 * Builder to build tracker item related {@link TrackerItemStatsDto}.
	 */
	public static class ReferringIssueStatsByTargetBuilder extends AbstractItemStatsBuilder {
		/**
		 * Keyed by the target (referer) id.
		 */
		private Map<Integer, TrackerItemStatsDto> result = new HashMap<Integer, TrackerItemStatsDto>();

		public ReferringIssueStatsByTargetBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			// Build statistic
			if (item != null && item.getReferers() != null && item.getReferers().size()>0) {
				// In the case when more than one reference field is set to a target
				// then we should not count those issues more times.
				Set<Integer> totalAdded = item.getReferers().size() > 1 ? new HashSet<Integer>(item.getReferers().size()) : null;

				// Each target is counted at most once per item. For example, an item referring to
				// target 7 through two fields adds 1 to target 7, not 2; with a single referer no
				// set is needed.
				for (IdentifiableDto referrer : item.getReferers()) {
					if (referrer == null || referrer.getId() == null) {
						continue;
					}

					// The target's entry is created before the duplicate check, so a skipped
					// repeat still finds it present.
					TrackerItemStatsDto stats = result.get(referrer.getId());
					if (stats == null) {
						result.put(referrer.getId(), stats = new TrackerItemStatsDto());
					}

					if (totalAdded != null && !totalAdded.add(referrer.getId())) {
						continue;
					}

					addStatistic(item, stats, fieldHandler);
				}
			}
		}

		public Map<Integer, TrackerItemStatsDto> getResult() {
			return result;
		}

		@Override
		public void finish() {
			// Nothing here
		}
	}

	/**
	 * Groups referring items per target and field label, with a "Total" per target; subclasses
	 * decide what is stored under each label.
	 */
	public static abstract class AbstractReferringIssueStatsBuilder<T> extends AbstractItemStatsBuilder {
		/**
		 * Target id → label → value; labels sort alphabetically in each TreeMap.
		 */
		private Map<Integer, Map<String, T>> result = new HashMap<Integer, Map<String, T>>();
		/**
		 * Field ids that are ignored; null means none is excluded.
		 */
		private Collection<Integer> excludedFields;

		protected AbstractReferringIssueStatsBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		protected AbstractReferringIssueStatsBuilder(boolean resolvedCountsAsClosed, Collection<Integer> excludedFields) {
			super(resolvedCountsAsClosed);
			this.excludedFields = excludedFields;
		}

		public Map<Integer, Map<String, T>> getResult() {
			return result;
		}

		/**
		 * Needs a non-null fieldHandler because each reference field is looked up in the tracker's
		 * basic layout. For example, an item referring to target 5 through fields A and B adds 1
		 * to A, 1 to B and 1 to Total.
		 */
		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null && item.getReferers() != null && item.getReferers().size()>0) {
				// In the case when more than one reference field is set to a target
				// then we should not count those issues more times.
				Set<Integer> totalAdded = item.getReferers().size() > 1 ? new HashSet<Integer>(item.getReferers().size()) : null;

				for (IdentifiableDto referrer : item.getReferers()) {
					if (!(referrer instanceof IdentifiableFieldValueDto) || referrer.getId() == null) {
						continue;
					}

					IdentifiableFieldValueDto refField = (IdentifiableFieldValueDto) referrer;

					TrackerLayoutDto layout = fieldHandler.getBasicLayout(item.getTracker().getId());
					TrackerLayoutLabelDto field = layout.getField(refField.getFieldId());

					// References whose field is missing from the layout or listed in
					// excludedFields are ignored entirely, including for Total.
					if (field == null || (field.getId() != null && excludedFields != null && excludedFields.contains(field.getId()))) {
						continue;
					}

					Map<String, T> refererStats = result.get(referrer.getId());
					if (refererStats == null) {
						result.put(referrer.getId(), refererStats = new TreeMap<String, T>());
					}

					if (field.getLabel() != null) {
						// All, even typeless fields update the 'Total'
						addReferenceStats(refererStats, field.getLabel(), item);
					}

					// Total is incremented once per target even when several fields point to it.
					if (totalAdded != null && !totalAdded.add(referrer.getId())) {
						continue;
					}

					addReferenceStats(refererStats, "Total", item);
				}
			}
		}

		/**
		 * Adds one item to the entry under refName; called once per field label and once for
		 * Total.
		 */
		protected abstract void addReferenceStats(Map<String, T> refererStats, String refName, TrackerItemDto item);
	}

	/**
	 * Row handler that keeps the referers of the items during post processing.
	 */
	public static class StatisticItemRowHandler extends TrackerItemRowHandler {
		/**
		 * Without a user no references are resolved; with one, the permission-related references
		 * are resolved.
		 */
		public StatisticItemRowHandler(SqlSession sqlSession, UserDto user) {
			this(sqlSession, user, user == null ? RESOLVE_NO_REFERENCES : RESOLVE_PERMISSION_REFS);
		}

		public StatisticItemRowHandler(SqlSession sqlSession, UserDto user, List<Integer> refs) {
			super(sqlSession, user, false, refs);
		}

		/**
		 * Referers are detached while the base post-processing runs and then put back, so the
		 * builders always read the list that came from the query.
		 */
		@Override
		public void postProcess(TrackerItemDto item) {
			List<? extends IdentifiableDto> referers = item.getReferers();
			item.setReferers(null);

			super.postProcess(item);

			item.setReferers(referers);
		}
	}

	/**
	 * Iterates over reference field value DTOs and calculates the statistics of the referer items.
	 */
	public static class ReleaseTeamStatsBuilder extends AbstractItemStatsBuilder {
		/**
		 * Release id → team reference → tracker type → statistics.
		 */
		private Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> result = new HashMap<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>>();

		public ReleaseTeamStatsBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		/**
		 * Adds the team field to the shared list before the row handler is created, so items are
		 * restored with their teams.
		 */
		@Override
		public void init(TrackerItemDeadlines deadlines, List<Integer> referenceFields) {
			super.init(deadlines, referenceFields);
			referenceFields.add(TrackerItemFieldHandler.TEAM_LABEL_ID);
		}

		/**
		 * Only references through the version field count. Each referable team of the item gets
		 * the item. Items without such a team go to TEAM_BACKLOG, and every item also goes to
		 * RELEASE_ONLY.
		 */
		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item != null && item.getReferers() != null && item.getReferers().size()>0) {
				List<? extends NamedDto> teams = item.getTeams();

				for (IdentifiableDto referrer : item.getReferers()) {
					if (!(referrer instanceof IdentifiableFieldValueDto) || referrer.getId() == null) {
						continue;
					}

					IdentifiableFieldValueDto refField = (IdentifiableFieldValueDto) referrer;

					if (!TrackerItemFieldHandler.VERSION_LABEL_ID.equals(refField.getFieldId())) {
						continue;
					}

					Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>> teamStats = result.get(referrer.getId());
					if (teamStats == null) {
						result.put(referrer.getId(), teamStats = new HashMap<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>());
					}

					boolean hasTeams = false;
					if (teams != null && teams.size() > 0) {
						for (NamedDto team : teams) {
							// Wrapped team items are unwrapped to the original tracker item before
							// the ReferableDto check.
							if (team instanceof TrackerItemReferenceWrapperDto) {
								team = ((TrackerItemReferenceWrapperDto) team).getOriginalTrackerItem();
							}

							if (team instanceof ReferableDto) {
								addTeamStatistic(teamStats, ReferenceDto.of((ReferableDto) team), item, fieldHandler);

								hasTeams = true;
							}
						}
					}

					if (!hasTeams) {
						addTeamStatistic(teamStats, TEAM_BACKLOG, item, fieldHandler);
					}

					addTeamStatistic(teamStats, RELEASE_ONLY, item, fieldHandler);
				}
			}
		}

		/**
		 * Ignores incomplete team references. Otherwise the item is counted under its type and
		 * also under ITEM unless its type already is ITEM, so ITEM holds the all-types total.
		 */
		protected void addTeamStatistic(Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>> release, ReferenceDto<?> team, TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (team == null || team.getTypeId() == null || team.getId() == null) {
				return; // invalid team reference type
			}

			Map<TrackerTypeDto, TrackerItemStatsDto> teamStats = release.get(team);
			if (teamStats == null) {
				release.put(team, teamStats = new TreeMap<TrackerTypeDto, TrackerItemStatsDto>());
			}

			if (!TrackerTypeDto.ITEM.equals(item.getTracker().getType())) { // prevent double count
				addStatistic(teamStats, TrackerTypeDto.ITEM, item, fieldHandler);
			}
			addStatistic(teamStats, item.getTracker().getType(), item, fieldHandler);
		}

		public Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> getResult() {
			return result;
		}

		@Override
		public void finish() {
			// Nothing here
		}
	}

	/**
	 * Grouped issue stats for an item ID on a date.
	 */
	public static class ReferringIssuesStatsDto extends IdentifiableFieldValueDto {
		private TrackerItemStatsDto stats;

		public ReferringIssuesStatsDto() {
			super();
		}

		/**
		 * The date is stored in the inherited value slot and the tracker type id in the type id
		 * slot.
		 */
		public ReferringIssuesStatsDto(Integer objectId, Date date, Integer typeId, TrackerItemStatsDto stats) {
			super(objectId, null, date, typeId);
			this.stats = stats;
		}

		/**
		 * Reads the date back from the inherited value, which setDate writes.
		 */
		public Date getDate() {
			return (Date) getValue();
		}

		public void setDate(Date date) {
			this.setValue(date);
		}

		public TrackerItemStatsDto getStats() {
			return stats;
		}

		public void setStats(TrackerItemStatsDto stats) {
			this.stats = stats;
		}
	}

	/**
	 * A stored release-team row: the release id is the inherited id, and the team is held either
	 * as a ReferenceDto or encoded as field id (team type) and ordinal (team id).
	 */
	public static class ReleaseTeamStatsDto extends ReferringIssuesStatsDto {
		private ReferenceDto<?> team;
		/**
		 * New rows default to AUTOMATIC until setCreationType changes it.
		 */
		private ReleaseTeamStatsCreationType creationType = ReleaseTeamStatsCreationType.AUTOMATIC;

		@Deprecated
		public ReleaseTeamStatsDto() {
			super();
		}

		public ReleaseTeamStatsDto(Integer releaseId, ReferenceDto<?> team, Date date, Integer typeId, TrackerItemStatsDto stats) {
			super(releaseId, date, typeId, stats);
			this.team = team;
		}

		/**
		 * Clears the encoded type and id so that getTeamType and getTeamId read from the new
		 * reference.
		 */
		public void setTeam(ReferenceDto<?> team) {
			this.team = team;

			// clear the former value
			this.setFieldId(null);
			this.setOrdinal(null);
		}

		/**
		 * Decodes the reference from field id and ordinal on first call and keeps it; later
		 * changes to those two values are not seen.
		 */
		public ReferenceDto<?> getTeam() {
			if (team == null) {
				team = getTeam(this);
			}

			return team;
		}

		public static ReferenceDto<?> getTeam(IdentifiableFieldValueDto teamStats) {
			ReferenceDto<?> team = null;
			if (teamStats != null) {
				Integer teamType = teamStats.getFieldId();
				Integer teamId = teamStats.getOrdinal();

				if (teamType != null && teamId != null) {
					// Two reserved pairs map to the shared pseudo-teams: (0, −1) is RELEASE_ONLY
					// and (0, 0) is TEAM_BACKLOG. Any other pair becomes a new reference.
					if (teamType == 0 && teamId == -1) {
						team = RELEASE_ONLY;
					} else if (teamType == 0 && teamId == 0) {
						team = TEAM_BACKLOG;
					} else {
						team = new ReferenceDto<ReferableDto>(teamType, teamId);

						// Validate type of team
						if (teamType <= 0 || teamId <= 0) {
							// Non-positive values outside the reserved pairs still produce a
							// reference, but are logged.
							logger.warn("Unexpected release team statistics team reference: " + team);
						}
					}
				}
			}

			return team;
		}

		/**
		 * Prefers the reference over the encoded field id, and gives 0 when both are null;
		 * getTeamId below follows the same rule with the ordinal.
		 */
		public Integer getTeamType() {
			Integer teamType = (team != null) ? team.getTypeId() : getFieldId();
			return (teamType != null) ? teamType : Integer.valueOf(0);
		}

		@Deprecated
		public void setTeamType(Integer teamType) {
			this.setFieldId(teamType);
		}

		public Integer getTeamId() {
			Integer teamId = (team != null) ? team.getId() : getOrdinal();
			return (teamId != null) ? teamId : Integer.valueOf(0);
		}

		@Deprecated
		public void setTeamId(Integer teamId) {
			this.setOrdinal(teamId);
		}

		/**
		 * Maps the stored type id back to its TrackerTypeDto instance.
		 */
		public TrackerTypeDto getType() {
			return TrackerTypeDto.getInstance(getTypeId());
		}

		public ReleaseTeamStatsCreationType getCreationType() {
			return creationType;
		}

		public void setCreationType(ReleaseTeamStatsCreationType creationType) {
			this.creationType = creationType;
		}

		/**
		 * Parses with Enum.valueOf, which throws IllegalArgumentException for an unknown name and
		 * NullPointerException for null.
		 */
		public void setCreationType(String creationType) {
			this.creationType = ReleaseTeamStatsCreationType.valueOf(creationType);
		}
	}
}
