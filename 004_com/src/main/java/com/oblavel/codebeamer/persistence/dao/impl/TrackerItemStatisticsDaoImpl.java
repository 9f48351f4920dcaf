/*
 * Computes tracker item statistics: per-tracker or per-project counts with subscriber data,
 * per-user counts of items in which a user appears in given fields, and counts of items that refer
 * to target items, either now or as of a baseline. Each user or referring statistic runs one named
 * SQL map query and passes the rows in batches of 512 through a row handler that resolves fields.
 * Each resolved item then goes to one or more builder objects, which add it into their own result
 * maps. The public getters create a builder, call the shared build method and, for ID targets, add
 * empty entries for targets that have no referrers. createDailyStats stores daily referring
 * statistics for version trackers, and getVersionIssueStats reads them back and adds today's live
 * figures.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID;
import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.FLAGS_LABEL_ID;
import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID;
import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.SUPERVISOR_LABEL_ID;
import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.TYPE_LABEL_ID;
import static com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.VERSION_LABEL_ID;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemFullStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto.DefaultTypes;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * Used through the shared instance from getInstance. The class holds no mutable fields of its own;
 * each method builds its own parameter map and builders, so a call leaves no state behind for the
 * next.
 */
public class TrackerItemStatisticsDaoImpl extends AbstractDao implements TrackerItemStatisticsDao {
	/**
	 * The TRACKER_ITEM fields
	 * required to calculate statistics for tracker items and referring issues without ACL check.
	 */
	public static final Set<Integer> STATISTIC_FIELDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		TYPE_LABEL_ID,
		FLAGS_LABEL_ID,
		8,
		9,
		10,
		11))
	);

	/**
	 * The TRACKER_ITEM fields
	 * required to calculate statistics for tracker items and referring issues with ACL check.
	 */
	public static final Set<Integer> STATISTIC_FIELDS_WITH_ACL = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
			TYPE_LABEL_ID,
			ASSIGNED_TO_LABEL_ID,
			SUPERVISOR_LABEL_ID,
			FLAGS_LABEL_ID,
			8,
			9,
			10,
			11))
		);

	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static final TrackerItemStatisticsDaoImpl instance = new TrackerItemStatisticsDaoImpl();

	public static TrackerItemStatisticsDao getInstance() {
		return instance;
	}

	/**
	 * Constructor.
	 */
	protected TrackerItemStatisticsDaoImpl() {
		super();
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao#createDailyStats(java.util.Collection, java.util.Date)
	 */
	@Override
	public void createDailyStats(final Collection<TrackerDto> trackers, final Date date) {
		// grabIds reduces the trackers to their IDs. A null or empty result returns before any
		// transaction is opened, so nothing is deleted or inserted.
		final List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds == null || trackerIds.size() <= 0) {
			return;
		}
		// The delete, the insert and the per-version referring statistics all run inside one
		// transaction callback and share its SqlMapClient.
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(SqlMapClient sqlMap,
					final TransactionStatus transactionStatus) throws Exception {

				// Truncating to the start of the day gives every run on the same calendar day the
				// same key. For example, 14:35 and 09:10 on one day both become 00:00 of that day,
				// so the delete below finds rows written by an earlier run that day.
				Date truncated = DateUtils.truncate(date, Calendar.DATE);
				// first delete any previously created statistics for the given date (to remove/recreate duplicates)
				Map<String, Object> parameters = new HashMap<String, Object>(4);
				// The same IN clause over the type_id column and the same truncated date serve
				// both the delete and the insert statements.
				parameters.put("typeIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("type_id", trackerIds));
				parameters.put("date", truncated);
				// The delete must come before the insert. Without it, a second run on the same
				// date would add a second set of rows instead of replacing the first.
				sqlMap.delete("deleteDailyTrackersStats", parameters);
				sqlMap.insert("createDailyTrackersStats", parameters);

				// create tracker stats for version referrers
				for (TrackerDto tracker : trackers) {
					// Only version-category trackers get referring issue statistics. The map binds
					// VERSION_LABEL_ID to a null tracker list, which counts items referring
					// through that field from any tracker.
					if (tracker != null && tracker.getId() != null
						&& tracker.isVersionCategory()) {
						createReferringIssueStats(sqlMap, tracker, Collections.singletonMap(VERSION_LABEL_ID, (List<Integer>)null), truncated);
					}
				}

				return null;
			}
		});
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao#getItemsStats(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection, java.util.Collection, boolean)
	 */
	@Override
	public List<TrackerStatsDto> getItemsStats(UserDto user, Collection<?> trackers, Collection<?> restricted, boolean groupByProject) {
		// Empty, immutable list returned when there are no trackers; callers must not add to it.
		List<TrackerStatsDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds == null || trackerIds.size() <= 0) {
			return result;	// no tracker to handle
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		// Fewer than 100 IDs go to the query as a plain list. At 100 or more, the database
		// provider builds an IN clause on TRACKER.id instead. For example, 99 trackers set
		// "trackerIds" and 100 set "trackerIdInClause".
		if (trackerIds.size() < 100) {
			parameters.put("trackerIds", trackerIds);
		}
		else {
			parameters.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TRACKER.id", trackerIds));
		}
		parameters.put("groupByProject", groupByProject);

		// The viewer and restricted parameters are only set for a user that has an ID. restricted
		// is replaced by its own ID list, and an empty or null list adds no parameter.
		if (user != null && user.getId() != null) {
			parameters.put("viewerId", user.getId());
			if ((restricted = PersistenceUtils.grabIds(restricted)) != null && restricted.size() > 0) {
				parameters.put("restricted", dataAccessSupport.getDatabaseProvider().getInClause("", restricted));
			}
		}
		// The deadline values of this user are copied into the parameter map, so the query can
		// count items against them.
		new TrackerItemDeadlines(user).addTo(parameters);
		// Rows are keyed by their ID. When grouping by project, these IDs are read as project IDs,
		// as the getProject lookup below shows.
		Map<Integer, TrackerItemFullStatsDto> statsMap = PersistenceUtils.createLookupMap(findList("selectTrackerItemStats", parameters));

		EntityCache cache = EntityCache.getInstance(user);
		// With project grouping, each result carries a bare TrackerDto that only has its project
		// set. Projects that the entity cache cannot return are skipped.
		if (groupByProject) {
			cache.load(EntityCache.PROJECT_TYPE, statsMap.keySet());
			result = new ArrayList<TrackerStatsDto>(statsMap.size());
			for (TrackerItemFullStatsDto stats : statsMap.values()) {
				ProjectDto project = cache.getProject(stats.getId());
				if (project == null) {
					continue;
				}
				TrackerDto tracker = new TrackerDto();
				tracker.setProject(project);
				result.add(new TrackerStatsDto(tracker, stats));
			}
		} else {
			// Loads the trackers into the entity cache before the loop, so getTracker below is
			// answered from the cache.
			cache.load(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(trackerIds, statsMap.keySet()));

			// The parameter map from the first query is reused here, with includeLinkedRoles set
			// to the inverse of the project-members-only notification setting.
			parameters.put("includeLinkedRoles", !Config.isNotificationMailsOnlyToProjectMembers());
			// The subscriber query uses the TNC alias, so a large ID set needs its IN clause
			// rebuilt on TNC.task_type_id. A small set still uses the trackerIds list put in
			// earlier.
			if (trackerIds.size() >= 100) {
				parameters.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TNC.task_type_id", trackerIds));
			}
			Map<Integer, TrackerStatsDto> subscriberStats = PersistenceUtils.createLookupMap(findList("findTrackerSubscriberStats", parameters));

			result = new ArrayList<TrackerStatsDto>(trackerIds.size());
			// Iterates the requested IDs, not the stats map, so a tracker without item rows still
			// appears with null stats. Trackers missing from the cache are dropped.
			for (Integer trackerId : trackerIds) {
				TrackerDto tracker = cache.getTracker(trackerId);
				if (tracker == null) {
					continue;
				}
				TrackerStatsDto trackerStats = new TrackerStatsDto(tracker, statsMap.get(trackerId));
				TrackerStatsDto subscription = subscriberStats.get(trackerId);
				if (subscription != null) {
					trackerStats.setSubscribers(subscription.getSubscribers());
					trackerStats.setSubscribedByUser(subscription.isSubscribedByUser());
				}
				result.add(trackerStats);
			}
		}
		// Both branches are sorted with TrackerDto.compareTrackers; a list of zero or one entries
		// is left as it is.
		if (result.size() > 1) {
			Collections.sort(result, new Comparator<TrackerStatsDto>() {
				@Override
				public int compare(TrackerStatsDto stats1, TrackerStatsDto stats2) {
					return TrackerDto.compareTrackers(stats1.getTracker(), stats2.getTracker());
				}
			});
		}
		return result;
	}

	@Override
	public UserItemStatsDto getUserItemStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems,
			Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		// Totals over all matched items, in one UserItemStatsDto with no grouping.
		UserItemStatsByUserBuilder builder = new UserItemStatsByUserBuilder();
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	@Override
	public Map<Integer, UserItemStatsDto> getUserItemStatsByField(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		// Results are keyed by field ID. Key 0 holds all items, and SUBMITTED_BY_LABEL_ID holds
		// submitter matches when that field was requested.
		UserItemStatsByFieldBuilder builder = new UserItemStatsByFieldBuilder();
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	@Override
	public Map<ProjectDto, UserItemStatsDto> getUserItemStatsByProject(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		UserItemStatsByProjectBuilder builder = new UserItemStatsByProjectBuilder();
		// Passes null trackers, which means no tracker restriction; only the projects limit the
		// items.
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, null, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	@Override
	public Map<ProjectDto, Map<Integer, UserItemStatsDto>> getUserItemStatsByProjectAndField(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Boolean cmdb, Set<Flag> flags, Criteria criteria) {
		UserItemStatsByProjectAndFieldBuilder builder = new UserItemStatsByProjectAndFieldBuilder();
		// Groups by project first and then by field ID, with the same keys as the by-field
		// builder.
		buildUserItemsStats(user, fields, subject, onlyDirectUserItems, projects, null, cmdb, flags, criteria, builder);
		return builder.getResult();
	}

	@Override
	public void buildUserItemsStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems,
			Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria criteria, UserItemStatsBuilder... builders) {
		// A null projects or trackers argument gives a null ID list, which means no restriction.
		List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);

		// An empty but non-null project or tracker list, a missing subject or subject ID, no
		// fields or no builders all return at once, so the builders are never initialised.
		if (fieldIds == null || fieldIds.size() <= 0 || subject == null || subject.getId() == null
				|| (projectIds != null && projectIds.size() <= 0)
				|| (trackerIds != null && trackerIds.size() <= 0) || builders == null || builders.length <= 0) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("userId", subject.getId());
		params.put("onlyDirectUserItems", onlyDirectUserItems);
		if (projectIds != null) {
			params.put("projectIds", projectIds);
		}
		if (trackerIds != null) {
			// Same 100-ID threshold as getItemsStats, here with the IN clause on TASK.type_id.
			if (trackerIds.size() < 100) {
				params.put("trackerIds", trackerIds);
			}
			else {	// too many trackers for a plain ID list
				params.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
			}
		}

		if (cmdb != null) {
			params.put("cmdb", cmdb);
		}
		// extract this special field from the fields and prepare the query accordingly
		boolean submitted = fieldIds.remove(SUBMITTED_BY_LABEL_ID);
		// submitted is true only if fieldIds contained the submitter field. Its first occurrence
		// is removed from the list itself, so the trimmed list is what the query, the row handler
		// and the builders all receive.
		if (submitted) {
			params.put("submittedByUser", Boolean.TRUE);
		}
		// When the submitter field was the only field, labelIds stays unset and only
		// submittedByUser drives the query.
		if (fieldIds.size() > 0) {
			params.put("labelIds", fieldIds);
		}
		// excluded flags, by default Deleted and Closed
		params.put("flags", TrackerItemFlagHandler.encode(flags != null ? flags : EnumSet.of(Flag.Deleted, Flag.Closed)));
		if (criteria != null) {
			params.put("criteria", criteria.getCriteria());
		}

		// The query gets the subject, the directness flag, the restrictions, the excluded flag
		// bits and the optional criteria.
		List<TrackerItemDto> items = findList("findUserStatisticItems", params);

		// With no rows, the method returns before builder initialisation, so each builder keeps
		// its empty result.
		if (items == null || items.size() <= 0) {
			return;
		}

		// Collects the distinct tracker IDs so they can be loaded into the cache in one call
		// before the rows are processed.
		Set<Integer> trackerIdSet = new HashSet<Integer>();
		for (TrackerItemDto item : items) {
			if (item.getTracker() != null) {
				trackerIdSet.add(item.getTracker().getId());
			}
		}
		// Without a viewing user, only the requested fields are resolved. With a user, the list is
		// combined with RESOLVE_PERMISSION_REFS through grabIds.
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, false,
				user == null ? fieldIds : PersistenceUtils.grabIds(fieldIds, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS));

		try {
			// load the trackers in advance
			rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

			// One deadlines object is created here and shared by every builder, so all builders
			// judge dates against the same moments.
			TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);
			for (UserItemStatsBuilder builder : builders) {
				builder.init(fieldIds, subject, submitted, onlyDirectUserItems, deadlines);
			}

			// Processes items in slices of 512. For example, 1300 items give slices 0–511,
			// 512–1023 and 1024–1299; Math.min keeps the last slice inside the list.
			for (int i = 0; i < items.size(); i += 512) {
				// reset must come before each slice, so that getRows returns only the rows of the
				// current slice and earlier rows are not counted twice.
				rowHandler.reset();
				for (TrackerItemDto item : items.subList(i, Math.min(i + 512, items.size()))) {
					rowHandler.handleRow(item);
				}
				// Builders receive the rows the handler holds after processing, together with its
				// field handler.
				for (TrackerItemDto item : rowHandler.getRows()) {
					for (UserItemStatsBuilder builder : builders) {
						builder.add(item, rowHandler.getFieldHandler());
					}
				}
			}
		}
		finally {
			// The finally block closes the handler even when a query or a builder throws.
			rowHandler.close();
		}
	}

	@Override
	public Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user,
			Criteria targets, Collection<?> types, boolean resolvedCountsAsClosed) {
		// Wraps the Criteria in a one-element list, which buildReferringIssueStats recognises as
		// criteria mode. No empty entries are added, because the target IDs are not known here.
		ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, Collections.singletonList(targets), null, types, null, null, builder);
		return builder.getResult();
	}

	@Override
	public Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user,
			Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		// The ID list is kept so that requested targets without referrers can be given empty
		// entries afterwards.
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);

		// fill in empty statistics for the given IDs without referers
		if (targetIds != null && targetIds.size() > 0) {
			// Each target missing from the result gets "Total" → "Item" → an empty stats DTO, so
			// callers find every requested ID. These inner maps are immutable singletons.
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					builder.getResult().put(targetId, Collections.singletonMap("Total", (Map<String, TrackerItemStatsDto>)Collections.singletonMap("Item", (TrackerItemStatsDto)new TrackerItemStatsDto())));
				}
			}
		}
		return builder.getResult();
	}

	@Override
	public Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto user, Collection<?> targets,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByFieldBuilder builder = new ReferringIssueStatsByFieldBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);
		// fill in empty statistics for the given IDs without referers
		if (targetIds != null && targetIds.size() > 0) {
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					// Missing targets get a single, immutable "Total" entry with empty statistics.
					builder.getResult().put(targetId, Collections.singletonMap("Total", new TrackerItemStatsDto()));
				}
			}
		}
		return builder.getResult();
	}

	@Override
	public Map<Integer, TrackerItemStatsDto> getReferringIssueStats(UserDto user, Collection<?> targets,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, boolean resolvedCountsAsClosed) {
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		ReferringIssueStatsByTargetBuilder builder = new ReferringIssueStatsByTargetBuilder(resolvedCountsAsClosed);
		buildReferringIssueStats(user, targetIds, refFieldsInTrackers, types, flags, criteria, builder);
		// fill in empty statistics for the given IDs without referers
		if (targetIds != null && targetIds.size() > 0) {
			for (Integer targetId : targetIds) {
				if (!builder.getResult().containsKey(targetId)) {
					// Missing targets map directly to an empty TrackerItemStatsDto.
					builder.getResult().put(targetId, new TrackerItemStatsDto());
				}
			}
		}
		return builder.getResult();
	}

	@Override
	public void buildReferringIssueStats(UserDto user, Collection<?> targets,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, ItemStatsBuilder... builders) {
		// A one-element List whose element is a Criteria switches to criteria mode. Any other
		// collection, including a one-element list holding an ID, is treated as target IDs.
		Object targetCriteria = targets instanceof List && targets.size() == 1 ? ((List<?>)targets).get(0) : null;
		List<Integer> targetIds = PersistenceUtils.grabIds(targets);
		List<Integer> typeIds = PersistenceUtils.grabIds(types);

		// Returns without querying when there is neither a criteria nor a target ID, when a field
		// map, type list or builder list is present but empty, or when the builder list is null.
		if (!((targetCriteria instanceof Criteria) || (targetIds != null && targetIds.size() > 0))
				|| (refFieldsInTrackers != null && refFieldsInTrackers.size() <= 0)
				|| (typeIds != null && typeIds.size() <= 0)
				|| builders == null || builders.length <= 0) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		// StringUtils.replace rewrites every "TASK." occurrence. For example, "TASK.status_id = 3"
		// becomes "TGT.status_id = 3".
		if (targetCriteria instanceof Criteria) {
			// the target criteria refers to TASK, the query uses the TGT alias for the targets
			params.put("targetCriteria", StringUtils.replace(((Criteria)targetCriteria).getCriteria(), "TASK.", "TGT."));
		}
		else {	// target IDs
			params.put("targetIds", targetIds);
		}
		// refFieldIds is always set from the map keys. The full entry list is passed only when at
		// least one entry has both a key and a tracker list. For {VERSION_LABEL_ID: null}, only
		// refFieldIds is set.
		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
			for (Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				if (refField.getKey() != null && refField.getValue() != null) {
					params.put("refFieldsInTrackers", new ArrayList<Entry<Integer, List<Integer>>>(refFieldsInTrackers.entrySet()));
					break;
				}
			}
		}
		// typeIds may be null here, which leaves the query with no type restriction.
		params.put("typeIds", typeIds);
		// excluded flags, by default Deleted
		params.put("flags", TrackerItemFlagHandler.encode(flags != null ? flags : EnumSet.of(Flag.Deleted)));
		if (criteria != null) {
			params.put("criteria", criteria.getCriteria());
		}

		// Rows are the items that refer to the targets.
		List<TrackerItemDto> items = findList("findReferringStatisticItems", params);

		if (items == null || items.size() <= 0) {
			return;
		}

		Set<Integer> trackerIdSet = new HashSet<Integer>();
		for (TrackerItemDto item : items) {
			if (item.getTracker() != null) {
				trackerIdSet.add(item.getTracker().getId());
			}
		}

		// This handler resolves permission references only when a user is given.
		TrackerItemRowHandler rowHandler = new StatisticItemRowHandler(getSqlMapInstance(), user);

		try {
			// load the trackers in advance
			rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

			// As in buildUserItemsStats, one deadlines object is shared by all builders, and the
			// rows are handled in slices of 512 with a reset before each slice.
			TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user);
			for (ItemStatsBuilder builder : builders) {
				builder.init(deadlines);
			}

			for (int i = 0; i < items.size(); i += 512) {
				rowHandler.reset();
				for (TrackerItemDto item : items.subList(i, Math.min(i + 512, items.size()))) {
					rowHandler.handleRow(item);
				}
				for (TrackerItemDto item : rowHandler.getRows()) {
					for (ItemStatsBuilder builder : builders) {
						builder.add(item, rowHandler.getFieldHandler());
					}
				}
			}
		}
		finally {
			rowHandler.close();
		}
	}

	@Override
	public Map<String, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user,
			TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed) {
		// A single revision target. The result is that target's entry, or the same empty "Total" →
		// "Item" shape when there is no ID or no referrer.
		Map<String, Map<String, TrackerItemStatsDto>> result = null;
		if (target != null && target.getId() != null) {
			ReferringIssueStatsByFieldAndIssueTypeBuilder builder = new ReferringIssueStatsByFieldAndIssueTypeBuilder(resolvedCountsAsClosed);
			buildHistoricReferringIssueStats(user, target, refFieldsInTrackers, types, flags, builder);
			result = builder.getResult().get(target.getId());
		}
		return result != null ? result : Collections.singletonMap("Total", (Map<String, TrackerItemStatsDto>)Collections.singletonMap("Item", (TrackerItemStatsDto)new TrackerItemStatsDto()));
	}

	@Override
	public void buildHistoricReferringIssueStats(UserDto user, TrackerItemRevisionDto target,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, ItemStatsBuilder... builders) {
		// Uses the same early-return rules as the current method, but with a single target
		// revision instead of a target list.
		List<Integer> typeIds = PersistenceUtils.grabIds(types);

		if (target == null || target.getId() == null
				|| (refFieldsInTrackers != null && refFieldsInTrackers.size() <= 0)
				|| (typeIds != null && typeIds.size() <= 0)
				|| builders == null || builders.length <= 0) {
			return;
		}
		Baseline baseline = target.getBaseline();
		// Without a baseline, the call is delegated to the current statistics for that one ID,
		// with no extra criteria.
		if (baseline == null) {	// not a baseline item; use the non-historic method
			buildReferringIssueStats(user, Collections.singleton(target.getId()), refFieldsInTrackers, types, flags, null, builders);
			return;
		}

		// Only the baseline, the target and the field IDs go to the query. Types, flags, tracker
		// limits and readability are checked in Java after each item is restored.
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("tagId", baseline.getId());
		params.put("taskId", target.getId());
		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
		}

		List<TrackerItemDto> items = findList("findReferringStatisticBaselineItems", params);

		if (items == null || items.size() <= 0) {
			return;
		}
		// prepare common filters
		int checkBits = flags != null ? TrackerItemFlagHandler.encode(flags) : 0;
		// checkBits above is 0 when flags is null, so no flag is excluded here, unlike the current
		// path, which excludes Deleted by default. With a user, the restored field set also
		// includes the assigned-to and supervisor fields.
		Set<Integer> statisticFields = user != null ? STATISTIC_FIELDS_WITH_ACL : STATISTIC_FIELDS;
		List<Integer> referenceFields = user != null ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : TrackerItemRowHandler.RESOLVE_NO_REFERENCES;

		// The handler gets no user, so it does not apply permission rules. Readability is checked
		// on the restored item through fieldHandler.isReadable.
		TrackerItemRowHandler rowHandler = new StatisticItemRowHandler(getSqlMapInstance(), null, referenceFields);

		try {
			TrackerItemFieldHandler fieldHandler = rowHandler.getFieldHandler();
			// Reused for each slice, and cleared before the slice is filled.
			Set<Integer> itemIds = new HashSet<Integer>(512);

			// load the trackers in advance
			Set<Integer> trackerIdSet = new HashSet<Integer>();
			for (TrackerItemDto item : items) {
				if (item.getTracker() != null) {
					trackerIdSet.add(item.getTracker().getId());
				}
			}
			rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

			// Deadlines are anchored at the baseline's creation time, so planned, delayed and
			// overdue items are judged as of the baseline, not as of today.
			TrackerItemDeadlines deadlines = new TrackerItemDeadlines(user, target.getBaseline().getCreatedAt());
			for (ItemStatsBuilder builder : builders) {
				builder.init(deadlines);
			}

			for (int i = 0; i < items.size(); i += 512) {
				List<TrackerItemDto> batch = items.subList(i, Math.min(i + 512, items.size()));
				itemIds.clear();
				rowHandler.reset();
				for (TrackerItemDto item : batch) {
					itemIds.add(item.getId());
					rowHandler.handleRow(item);
				}
				// Loads the revision history of the whole slice before any item in it is restored.
				fieldHandler.getItemRevisionHistory(itemIds);
				for (TrackerItemDto item : rowHandler.getRows()) {
					// Replaces each row with its state at the baseline, limited to the statistic
					// fields. The filters below then work on these restored values.
					item = fieldHandler.restore(item, baseline.getItemRevision(item.getId()), statisticFields);
					// post filter restored items by flags, type, related referring field and readability
					if (item.getTracker() == null || item.getTracker().getType() == null
							|| (checkBits != 0 && (item.getFlags() & checkBits) != 0)
							|| (typeIds != null && !typeIds.contains(item.getTracker().getType().getId()))
							|| (refFieldsInTrackers != null && !checkRefField(item, refFieldsInTrackers))
							|| (user != null && !fieldHandler.isReadable(user, item))) {
						continue;
					}
					// Only items that passed every filter reach the builders, together with the
					// shared field handler.
					for (ItemStatsBuilder builder : builders) {
						builder.add(item, fieldHandler);
					}
				}
			}
		}
		finally {
			rowHandler.close();
		}
	}

	/**
	 * Returns true when the given item has a referring field in a tracker on the given map.
	 *
	 * @param item the tracker item
	 * @param refFieldsInTrackers the map of tracker ID lists by reference field ID
	 * @return true when a matching reference field is found, or the field has no tracker restriction
	 */
	public static boolean checkRefField(TrackerItemDto item, Map<Integer, List<Integer>> refFieldsInTrackers) {
		// Only referrers of type IdentifiableFieldValueDto are checked. A null list, or a field
		// that is not a key of the map, accepts any tracker. For example, with {F: [10, 11]}, an
		// item in tracker 12 referring through F gives false, while one in tracker 10 gives true.
		// The item's tracker must not be null.
		if (item != null && item.getReferers() != null && item.getReferers().size() > 0) {
			Integer trackerId = item.getTracker().getId();
			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer instanceof IdentifiableFieldValueDto) {
					List<Integer> trackerIds = refFieldsInTrackers.get(((IdentifiableFieldValueDto)referrer).getFieldId());
					if (trackerIds == null || trackerIds.contains(trackerId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void createReferringIssueStats(SqlMapClient sqlMap, TrackerDto tracker,
			Map<Integer, List<Integer>> refFieldsInTrackers, Date date) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("trackerId", tracker.getId());
		parameters.put("date", date);

		// Only items that the query returns as open for this tracker and date get their stored
		// statistics replaced.
		List<Integer> activeItemIds = findList("findOpenTrackerItemIds", parameters);
		if (activeItemIds != null && activeItemIds.size() > 0) {
			parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("task_id", activeItemIds));
			// Deletes the existing rows for these tasks before the new rows are inserted, so each
			// rerun replaces them.
			sqlMap.delete("deleteReferringIssueStats", parameters);

			// Computed with no user (no ACL) and no type, flag or criteria limits, so Deleted is
			// excluded by default. Resolved items count as closed.
			Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> statsPerItemAndType = getReferringIssueStatsGroupedByFieldAndIssueType(null, activeItemIds, refFieldsInTrackers, null, null, null, true);
			if (statsPerItemAndType != null && statsPerItemAndType.size() > 0) {
				// Maps type names, as grouped by the builder, to stored type IDs. The all-items
				// bucket "Item" uses 0, and each DefaultTypes entry uses its toString.
				Map<String, Integer> typeIds = new HashMap<String, Integer>();
				typeIds.put("Item", 0);	// added as 0
				for (DefaultTypes type : DefaultTypes.values()) {
					typeIds.put(type.toString(), type.getId());
				}

				List<ReferringIssuesStatsDto> referringIssueStats = new ArrayList<ReferringIssuesStatsDto>(statsPerItemAndType.size() * 4);

				for (Entry<Integer, Map<String, Map<String, TrackerItemStatsDto>>> item : statsPerItemAndType.entrySet()) {
					// Only the "Total" grouping is stored. Type names not found in typeIds are
					// skipped, so custom types are not persisted.
					Map<String, TrackerItemStatsDto> statsPerType = item.getValue().get("Total");
					if (statsPerType == null || statsPerType.size() <= 0) {
						continue;
					}
					for (Entry<String, TrackerItemStatsDto> type : statsPerType.entrySet()) {
						Integer typeId = typeIds.get(type.getKey());
						if (typeId != null) {
							referringIssueStats.add(new ReferringIssuesStatsDto(item.getKey(), date, typeId, type.getValue()));
						}
					}
				}

				// Inserts through the batch helper on the same SqlMapClient, so the rows are part
				// of the caller's transaction.
				batch(sqlMap, 1, 100, "createReferringIssueStats", referringIssueStats);
			}
		}
	}

	@Override
	public Map<Integer, Set<TrackerTypeDto>> getVersionIssueTypes(Collection<?> versions) {
		// Immutable empty map returned for no versions or no rows.
		Map<Integer, Set<TrackerTypeDto>> result = Collections.emptyMap();
		List<Integer> versionIds = PersistenceUtils.grabIds(versions);
		if (versionIds == null || versionIds.size() <= 0) {
			return result;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("taskIds", versionIds);

		List<IdentifiableFieldValueDto> found = findList("selectReferringIssueTypes", params);
		if (found != null && found.size() > 0) {
			Map<Integer, TrackerTypeDto> typeMap = new HashMap<Integer, TrackerTypeDto>();
			// A pseudo type with ID 0 named "Item" stands for all issues, next to one entry for
			// each DefaultTypes value.
			TrackerTypeDto itemType = new TrackerTypeDto();	// added as 0
			itemType.setId(0);
			itemType.setName("Item");
			typeMap.put(itemType.getId(), itemType);
			for (DefaultTypes type : DefaultTypes.values()) {
				itemType = new TrackerTypeDto(type);
				typeMap.put(itemType.getId(), itemType);
			}

			result = new HashMap<Integer, Set<TrackerTypeDto>>(versionIds.size());
			for (IdentifiableFieldValueDto version : found) {
				// Rows whose type ID is neither 0 nor a default type are skipped. Versions with no
				// matching row are absent from the result, not mapped to an empty set.
				if ((itemType = typeMap.get(version.getTypeId())) == null) {
					continue;
				}
				Set<TrackerTypeDto> types = result.get(version.getId());
				if (types == null) {
					result.put(version.getId(), types = new HashSet<TrackerTypeDto>(typeMap.size()));
				}
				types.add(itemType);
			}
		}

		return result;
	}

	@Override
	public Map<Integer, SortedMap<Date, Map<String, TrackerItemStatsDto>>> getVersionIssueStats(Collection<?> versions, Collection<?> types, Date from, Date until) {
		// Reads the stored daily rows as version ID → date (sorted) → type name → stats. from is
		// truncated to midnight, while until is used unchanged.
		Map<Integer, SortedMap<Date, Map<String, TrackerItemStatsDto>>> result = Collections.emptyMap();
		List<Integer> versionIds = PersistenceUtils.grabIds(versions);
		List<Integer> typeIds = PersistenceUtils.grabIds(types);

		if (versionIds == null || versionIds.size() <= 0 || (typeIds != null && typeIds.size() <= 0)) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("taskIds", versionIds);
		if (typeIds != null) {
			params.put("typeIds", typeIds);
		}
		if (from != null) {
			params.put("after", DateUtils.truncate(from, Calendar.DATE));
		}
		if (until != null) {
			params.put("before", until);
		}

		List<ReferringIssuesStatsDto> found = findList("selectReferringIssueStats", params);
		if (found != null && found.size() > 0) {
			Map<Integer, String> typeNames = new HashMap<Integer, String>();
			typeNames.put(0, "Item");	// added as 0
			for (DefaultTypes type : DefaultTypes.values()) {
				// These keys use name(), while createDailyStats looks up stored IDs by toString.
				typeNames.put(type.getId(), type.name());
			}

			result = new HashMap<Integer, SortedMap<Date,Map<String,TrackerItemStatsDto>>>();
			for (ReferringIssuesStatsDto item : found) {
				SortedMap<Date,Map<String,TrackerItemStatsDto>> itemStats = result.get(item.getId());
				if (itemStats == null) {
					result.put(item.getId(), itemStats = new TreeMap<Date, Map<String,TrackerItemStatsDto>>());
				}
				Map<String, TrackerItemStatsDto> typeStats = itemStats.get(item.getDate());
				if (typeStats == null) {
					itemStats.put(item.getDate(), typeStats = new HashMap<String, TrackerItemStatsDto>(8));
				}
				typeStats.put(typeNames.get(item.getTypeId()), item.getStats());
			}
		}
		// Live figures are added under today's midnight when until is null or not before it. For
		// example, an until of yesterday at 23:00 is before today and adds nothing. A stored row
		// already written for today is replaced.
		Date today = DateUtils.truncate(new Date(), Calendar.DATE);
		if (until == null || !until.before(today)) {	// add the current statistics for today
			// Uses the same parameters as createDailyStats (version field, no user, resolved
			// counts as closed), plus the type filter, so stored and live figures are comparable.
			Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> statsPerItemAndType = getReferringIssueStatsGroupedByFieldAndIssueType(null,
					versionIds, Collections.singletonMap(VERSION_LABEL_ID, (List<Integer>)null), typeIds, null, null, true);
			if (statsPerItemAndType != null && statsPerItemAndType.size() > 0) {
				// result may still be the immutable empty map, so it is replaced before anything
				// is written.
				if (result.isEmpty()) {
					result = new HashMap<Integer, SortedMap<Date, Map<String,TrackerItemStatsDto>>>(statsPerItemAndType.size());
				}

				for (Entry<Integer, Map<String, Map<String, TrackerItemStatsDto>>> item : statsPerItemAndType.entrySet()) {
					Map<String, TrackerItemStatsDto> statsPerType = item.getValue().get("Total");
					if (statsPerType == null || statsPerType.size() <= 0) {
						continue;
					}
					SortedMap<Date,Map<String,TrackerItemStatsDto>> itemStats = result.get(item.getKey());
					if (itemStats == null) {
						result.put(item.getKey(), itemStats = new TreeMap<Date, Map<String,TrackerItemStatsDto>>());
					}
					itemStats.put(today, statsPerType);
				}
			}
		}

		return result;
	}

	@Override
	public Map<Integer, Integer> getTrackerItemIdsAndFlags(Criteria criteria) {
		// Immutable empty map when the criteria is missing or has no conditions.
		Map<Integer, Integer> result = Collections.emptyMap();
		if (criteria == null || !criteria.hasCriteria()) {
			return result;
		}

		List<ReferenceDto<?>> found = findListByCriteria("findTrackerItemIdsAndFlags", criteria);
		if (found != null && found.size() > 0) {
			result = new HashMap<Integer, Integer>(found.size());
			for (ReferenceDto<?> item : found) {
				// The value stored for each item ID is the row's getTypeId() property.
				result.put(item.getId(), item.getTypeId());
			}
		}
		return result;
	}

	/**
	 * Tracker item statistics builder base logic.
	 */
	public abstract static class AbstractItemStatsBuilder implements ItemStatsBuilder {
		/**
		 * Closed and Deleted Flags bit mask.
		 */
		public static final int ClosedBits = Flag.Deleted.bit() | Flag.Closed.bit();
		/**
		 * Resolved Flag bit mask.
		 */
		public static final int ResolvedBit = Flag.Resolved.bit();

		/**
		 * The cached deadlines.
		 *
		 * @see TrackerItemDeadlines
		 */
		public TrackerItemDeadlines deadline;
		/**
		 * The bit mask used to determine whether a status is closed.
		 *
		 * @see #addStatistic(TrackerItemDto, TrackerItemStatsDto)
		 */
		public int closedBitMask = ClosedBits;

		/**
		 * Constructor.
		 */
		public AbstractItemStatsBuilder() {
			// Leaves closedBitMask at Deleted|Closed, so Resolved items count as open.
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param resolvedCountsAsClosed flag to treat Status.Resolved as a closed state of the tracker item
		 */
		public AbstractItemStatsBuilder(boolean resolvedCountsAsClosed) {
			// With resolvedCountsAsClosed, the Resolved bit joins the mask. For example, an item
			// flagged only Resolved is then closed and is no longer open, planned, delayed or
			// overdue.
			this.closedBitMask = resolvedCountsAsClosed ? ClosedBits | ResolvedBit : ClosedBits;
		}

		/**
		 * Must be called before add, because addStatistic reads deadline.now.
		 */
		public void init(TrackerItemDeadlines deadlines) {
			this.deadline = deadlines;
		}

		@Override
		public abstract void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler);

		/**
		 * Adds the given tracker item to the given statistic.
		 *
		 * @param item the tracker item to add
		 * @param statistic the statistic DTO to accumulate on
		 */
		protected void addStatistic(TrackerItemDto item, TrackerItemStatsDto statistic) {
			// Every item counts toward all items. Open means that no bit of closedBitMask is set
			// in the item's flags.
			statistic.incrementAllItems();
			boolean open = (item.getFlags() & closedBitMask) == 0;
			// Worklog items only count as open and add their spent hours. They skip planning,
			// overtime and estimate sums.
			if (item.getTracker() != null && DefaultTypes.WORKLOG.isInstance(item.getTracker().getType())) {
				if (open) {
					statistic.incrementOpenItems();
				}
				statistic.addSpentHours(item.getSpentHours());
				return;
			}

			if (open) {
				statistic.incrementOpenItems();
				// An open item whose start date is after now counts as planned. If it has started
				// and has less than 0.01 spent hours, or none, it counts as delayed. An open item
				// whose end date is before now is overdue.
				if (item.getStartDate() != null) {
					if (item.getStartDate().after(this.deadline.now)) {
						statistic.incrementPlannedItems();
					} else if (item.getSpentHours() == null || item.getSpentHours() < 0.01) {
						statistic.incrementDelayedItems();
					}
				}
				if (item.getEndDate() != null && item.getEndDate().before(this.deadline.now)) {
					statistic.incrementOverDueItems();
				}
			}

			// Overtime is counted for open and closed items alike. For example, 4 estimated and 6
			// spent hours is overtime.
			boolean overtime = item.getEstimatedHours() != null && item.getSpentHours() != null && item.getEstimatedHours().compareTo(item.getSpentHours()) < 0;
			if (overtime) {
				statistic.incrementOverTimeItems();
			}
			// Items with the Aggregated flag still count in the totals, but add no hours.
			// Otherwise, for 4 estimated and 6 spent hours, 2 overtime hours are added.
			if (!TrackerItemDto.Flag.Aggregated.check(item.getFlags())) {
				statistic.addEstimatedHours(item.getEstimatedHours());
				statistic.addSpentHours(item.getSpentHours());
				if (overtime) {
					statistic.addOverTimeHours(new Double(item.getSpentHours() - item.getEstimatedHours()));
				}
			}
		}
	}

	/**
	 * User-specific statistics Tracker Item statistics builder base logic.
	 */
	public static abstract class AbstractUserItemStatsBuilder extends AbstractItemStatsBuilder implements UserItemStatsBuilder {
		/**
		 * The TRACKER_ITEM field IDs to calculate statistics for.
		 */
		public List<Integer> fieldIds;
		/**
		 * The User to calculate statistics of.
		 */
		public UserDto subject;
		/**
		 * Whether to calculate the "Submitted By" statistics.
		 */
		public boolean submitted;
		/**
		 * Whether to count only items directly related to the user.
		 */
		public boolean onlyDirectUserItems;

		/**
		 * Stores the per-call settings and deadlines. buildUserItemsStats calls this before add.
		 */
		public void init(List<Integer> fields, UserDto user, boolean submitter, boolean onlyDirect, TrackerItemDeadlines deadlines) {
			this.fieldIds = fields;
			this.subject = user;
			this.submitted = submitter;
			this.onlyDirectUserItems = onlyDirect;
			this.deadline = deadlines;
		}

		/**
		 * Adds the given tracker item to the given statistic DTO.
		 *
		 * @param item the tracker item to add
		 * @param statistic the statistic DTO to accumulate on
		 */
		protected void addStatistic(TrackerItemDto item, UserItemStatsDto statistic) {
			// This addStatistic takes a UserItemStatsDto, so it overloads the inherited method
			// rather than overriding it. User statistics therefore count totals and due-date
			// buckets only.
			statistic.incrementTotal();

			Date dueDate = item.getEndDate();
			if (dueDate != null) {
				// Due dates before deadline.in7days count in next7DaysAndOverdue. They also count
				// in next7Days unless they fall before deadline.today.
				if (dueDate.before(this.deadline.in7days)) {
					boolean current = !dueDate.before(this.deadline.today);
		            statistic.incrementNext7DaysAndOverdue();
		            if (current) {
		                statistic.incrementNext7Days();
		            }
		            if (dueDate.before(this.deadline.endOfTomorrow)) {
		            	// Before deadline.tomorrow, a due date counts in todayAndOverdue, and in
		            	// today unless it is before deadline.today. From tomorrow up to
		            	// endOfTomorrow, it counts in tomorrow.
		            	if (dueDate.before(this.deadline.tomorrow)) {
		            		statistic.incrementTodayAndOverdue();
		                	if (current) {
		                		statistic.incrementToday();
		                	}
		                	// Overdue also needs the item to be open by the fixed Deleted|Closed
		                	// bits, not by closedBitMask, and its due date to be before now.
		                	if ((item.getFlags() & ClosedBits) == 0 && dueDate.before(this.deadline.now)) {
		                		statistic.incrementOverdue();
		            		}
		            	}
		            	else {
		            		statistic.incrementTomorrow();
		            	}
		            }
		        }
	            // Current month is checked separately from the 7-day buckets, on the range from
	            // thisMonthBegin (inclusive) to thisMonthEnd (exclusive).
	            if (!dueDate.before(this.deadline.thisMonthBegin) && dueDate.before(this.deadline.thisMonthEnd)) {
	            	statistic.incrementCurrentMonth();
	            }
			}
		}
	}

	/**
	 * User-specific statistics per Project and Field Tracker Item statistics builder logic.
	 */
	public static class UserItemStatsByProjectAndFieldBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * Sorted by the natural ordering of ProjectDto, so each item's project must be comparable
		 * and non-null.
		 */
		private Map<ProjectDto, Map<Integer, UserItemStatsDto>> result = new TreeMap<ProjectDto, Map<Integer,UserItemStatsDto>>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null) {
				return;
			}
			Map<Integer, UserItemStatsDto> projectStatistics = this.result.get(item.getProject());
			if (projectStatistics == null) {
				this.result.put(item.getProject(), projectStatistics = new TreeMap<Integer, UserItemStatsDto>());
			}
			// Key 0 counts every item of the project, whatever the fields contain.
			UserItemStatsDto statistic = getStatistic(item.getProject(), projectStatistics, 0);
			addStatistic(item, statistic);
			if (this.submitted) {
				// The submitter entry is created even when the subject did not submit the item, so
				// the key exists, possibly with zero counts.
				statistic = getStatistic(item.getProject(), projectStatistics, SUBMITTED_BY_LABEL_ID);
				if (IdentifiableDto.equals(item.getSubmitter(), this.subject)) {
					addStatistic(item, statistic);
				}
			}
			for (Integer fieldId : this.fieldIds) {
				statistic = getStatistic(item.getProject(), projectStatistics, fieldId);
				Collection<? extends NamedDto> members = (Collection<? extends NamedDto>)TrackerLayoutLabelDto.getValue(item, fieldId);
				// With onlyDirectUserItems, the item is not passed, so only direct membership in
				// the field value is checked.
				if (fieldHandler.isUserInList(this.subject, this.onlyDirectUserItems ? null : item, members)) {
					addStatistic(item, statistic);
				}
			}
		}

		public Map<ProjectDto, Map<Integer, UserItemStatsDto>> getResult() {
			return this.result;
		}

		/**
		 * Creates the statistic for a field ID the first time it is used, so every field of a seen
		 * project has an entry.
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
	 * User-specific statistics per Project Tracker Item statistics builder logic.
	 */
	public static class UserItemStatsByProjectBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * One statistic per project, covering every item passed in, whatever fields it has.
		 */
		private Map<ProjectDto, UserItemStatsDto> result = new TreeMap<ProjectDto, UserItemStatsDto>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null) {
				return;
			}
			UserItemStatsDto statistic = this.result.get(item.getProject());
			if (statistic == null) {
				this.result.put(item.getProject(), statistic = new UserItemStatsDto());
			}
			addStatistic(item, statistic);
		}

		public Map<ProjectDto, UserItemStatsDto> getResult() {
			return this.result;
		}
	}

	/**
	 * User-specific statistics per Field Tracker Item statistics builder logic.
	 */
	public static class UserItemStatsByFieldBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * Field ID → statistic, with 0 holding all items.
		 */
		private Map<Integer, UserItemStatsDto> result = new TreeMap<Integer, UserItemStatsDto>();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null) {
				return;
			}
			UserItemStatsDto statistic = getStatistic(0);
			addStatistic(item, statistic);
			if (this.submitted) {
				statistic = getStatistic(SUBMITTED_BY_LABEL_ID);
				if (IdentifiableDto.equals(item.getSubmitter(), this.subject)) {
					addStatistic(item, statistic);
				}
			}
			for (Integer fieldId : this.fieldIds) {
				statistic = getStatistic(fieldId);
				Collection<? extends NamedDto> members = (Collection<? extends NamedDto>)TrackerLayoutLabelDto.getValue(item, fieldId);
				if (fieldHandler.isUserInList(this.subject, this.onlyDirectUserItems ? null : item, members)) {
					addStatistic(item, statistic);
				}
			}
		}

		public Map<Integer, UserItemStatsDto> getResult() {
			return this.result;
		}

		/**
		 * Creates the entry the first time a field ID is used, so every requested field appears
		 * once any item has been added.
		 */
		private UserItemStatsDto getStatistic(Integer fieldId) {
			UserItemStatsDto statistic = this.result.get(fieldId);
			if (statistic == null) {
				this.result.put(fieldId, statistic = new UserItemStatsDto());
			}
			return statistic;
		}
	}

	/**
	 * User-specific statistics with no grouping Tracker Item statistics builder logic.
	 */
	public static class UserItemStatsByUserBuilder extends AbstractUserItemStatsBuilder {
		/**
		 * A single accumulator; each non-null item is added once.
		 */
		private UserItemStatsDto result = new UserItemStatsDto();

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null) {
				return;
			}
			addStatistic(item, this.result);
		}

		public UserItemStatsDto getResult() {
			return this.result;
		}
	}

	/**
	 * Referring Tracker Item statistics builder base logic.
	 */
	public abstract static class AbstractReferringIssueStatsBuilder<T> extends AbstractItemStatsBuilder {
		/**
		 * Referrer (target) ID → grouping name ("Total" or a field label) → T.
		 */
		private Map<Integer, Map<String, T>> result = new HashMap<Integer, Map<String, T>>();

		protected AbstractReferringIssueStatsBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		public Map<Integer,Map<String,T>> getResult() {
			return this.result;
		}

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null || item.getReferers() == null || item.getReferers().size() <= 0) {
				return;
			}
			// The dedup set is only needed when an item has several referrers. For example, an
			// item referring to target 5 through two fields adds once to Total, but once to each
			// field label.
			final Set<Integer> totalAdded = item.getReferers().size() > 1 ? new HashSet<Integer>(item.getReferers().size()) : null;
			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer == null || referrer.getId() == null) {
					continue;
				}
				Map<String, T> refererStats = this.result.get(referrer.getId());
				if (refererStats == null) {
					this.result.put(referrer.getId(), refererStats = new TreeMap<String,T>());
				}
				if (totalAdded == null || totalAdded.add(referrer.getId())) {
					addReferenceStats(refererStats, "Total", item);
				}
				if (referrer instanceof IdentifiableFieldValueDto) {
					IdentifiableFieldValueDto refField = (IdentifiableFieldValueDto)referrer;
					// Per-field grouping uses the field's label from the tracker's basic layout.
					// Referring fields missing from the layout only count in Total.
					TrackerLayoutDto layout = fieldHandler.getBasicLayout(item.getTracker().getId());
					TrackerLayoutLabelDto field = layout.getField(refField.getFieldId());
					if (field != null) {
						addReferenceStats(refererStats, field.getLabel(), item);
					}
				}
			}
		}

		/**
		 * Adds the given tracker item to the given statistic map.
		 *
		 * @param refererStats the statistic map
		 * @param refName the reference name
		 * @param item the item
		 */
		protected abstract void addReferenceStats(Map<String, T> refererStats, String refName, TrackerItemDto item);
		/**
		 * Adds the given tracker item to the given statistic map.
		 *
		 * @param refererStats the statistic map
		 * @param refName the reference name
		 * @param item the item
		 */
		protected void addStatistic(Map<String, TrackerItemStatsDto> refererStats, String refName, TrackerItemDto item) {
			// Creates the named stats entry on first use, then adds the item to it.
			TrackerItemStatsDto stats = refererStats.get(refName);
			if (stats == null) {
				refererStats.put(refName, stats = new TrackerItemStatsDto());
			}
			addStatistic(item, stats);
		}
	}

	/**
	 * Referring Tracker Item statistics builder logic per Field and IssueType.
	 */
	public static class ReferringIssueStatsByFieldAndIssueTypeBuilder extends AbstractReferringIssueStatsBuilder<Map<String, TrackerItemStatsDto>> {
		public ReferringIssueStatsByFieldAndIssueTypeBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		@Override
		protected void addReferenceStats(Map<String, Map<String, TrackerItemStatsDto>> refererStats, String refName, TrackerItemDto item) {
			Map<String, TrackerItemStatsDto> referenceStats = refererStats.get(refName);
			if (referenceStats == null) {
				refererStats.put(refName, referenceStats = new TreeMap<String, TrackerItemStatsDto>());
			}
			// Each item adds to the all-issues bucket "Item" and to a bucket named after its
			// tracker type. The item's tracker and type must be non-null.
			addStatistic(referenceStats, "Item", item);	// all issues
			addStatistic(referenceStats, item.getTracker().getType().getName(), item);	// custom type
		}
	}

	/**
	 * Referring Tracker Item statistics builder logic per Field (reference field).
	 */
	public static class ReferringIssueStatsByFieldBuilder extends AbstractReferringIssueStatsBuilder<TrackerItemStatsDto> {
		public ReferringIssueStatsByFieldBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		@Override
		protected void addReferenceStats(Map<String, TrackerItemStatsDto> refererStats, String refName, TrackerItemDto item) {
			// A single level: one stats entry per grouping name.
			addStatistic(refererStats, refName, item);
		}
	}

	/**
	 * Referring Tracker Item statistics builder logic per Target.
	 */
	public static class ReferringIssueStatsByTargetBuilder extends AbstractItemStatsBuilder {
		/**
		 * Counts each referring item once per target, with the same dedup as the grouped builders,
		 * but without per-field grouping.
		 */
		private Map<Integer, TrackerItemStatsDto> result = new HashMap<Integer, TrackerItemStatsDto>();

		public ReferringIssueStatsByTargetBuilder(boolean resolvedCountsAsClosed) {
			super(resolvedCountsAsClosed);
		}

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler) {
			if (item == null || item.getReferers() == null || item.getReferers().size() <= 0) {
				return;
			}
			final Set<Integer> totalAdded = item.getReferers().size() > 1 ? new HashSet<Integer>(item.getReferers().size()) : null;
			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer == null || referrer.getId() == null) {
					continue;
				}
				TrackerItemStatsDto stats = this.result.get(referrer.getId());
				if (stats == null) {
					this.result.put(referrer.getId(), stats = new TrackerItemStatsDto());
				}
				if (totalAdded == null || totalAdded.add(referrer.getId())) {
					addStatistic(item, stats);
				}
			}
		}

		public Map<Integer, TrackerItemStatsDto> getResult() {
			return this.result;
		}
	}

	/**
	 * Represents referring issues statistics.
	 */
	public static class ReferringIssuesStatsDto extends IdentifiableFieldValueDto {
		/**
		 * The date is stored in the inherited value slot and the type in typeId, which is how
		 * createReferringIssueStats writes rows and getVersionIssueStats reads them.
		 */
		private TrackerItemStatsDto stats;

		public ReferringIssuesStatsDto() {
			super();
		}

		public ReferringIssuesStatsDto(Integer objectId, Date date, Integer typeId, TrackerItemStatsDto stats) {
			super(objectId, null, date, typeId);
			this.stats = stats;
		}

		public Date getDate() {
			// Casts the value slot back to a Date; rows built by the constructor below put the
			// date there.
			return (Date)getValue();
		}

		public void setDate(Date date) {
			setValue(date);
		}

		public TrackerItemStatsDto getStats() {
			return this.stats;
		}

		public void setStats(TrackerItemStatsDto stats) {
			this.stats = stats;
		}
	}

	/**
	 * Statistics specific Tracker Item row handler.
	 */
	public static class StatisticItemRowHandler extends TrackerItemRowHandler {
		public StatisticItemRowHandler(SqlMapClient sqlMap, UserDto user) {
			// Without a user, no references are resolved; with one, the permission references are
			// resolved.
			this(sqlMap, user, user == null ? RESOLVE_NO_REFERENCES : RESOLVE_PERMISSION_REFS);
		}

		public StatisticItemRowHandler(SqlMapClient sqlMap, UserDto user, List<Integer> refs) {
			super(sqlMap, user, false, refs);
		}

		@Override
		public void postProcess(TrackerItemDto item) {
			// hide the referers from the default post processing and restore them afterwards
			List<? extends IdentifiableDto> referers = item.getReferers();
			// The referers are set to null during the base post-processing and put back
			// afterwards. The builders then receive the item's original referer list, whatever the
			// base processing does.
			item.setReferers(null);
			super.postProcess(item);
			item.setReferers(referers);
		}
	}
}
