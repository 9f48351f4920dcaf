/*
 * Stores activity log entries and reads them back as paged entry lists, counts, per-project trends
 * and project rankings, all through named statements of the base DAO. Writes go through check,
 * which rejects incomplete entries and fills in a missing time and type before insert. The count
 * and list reads need a non-empty project id list, a filter that is null or non-empty, and from
 * before until when both dates are given; otherwise they return 0 or an empty result without
 * querying. getLogEntries changes cache options on the user's EntityCache while resolving
 * references and restores them afterwards.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ActivityLogDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * ActivityLogDao iBatis implementation
 */
public class ActivityLogDaoImpl extends AbstractDao implements ActivityLogDao {
	/**
	 * Shared instance returned by getInstance; the protected constructor keeps other classes from
	 * making more outside the package or subclasses.
	 */
	private static final ActivityLogDao instance = new ActivityLogDaoImpl();
	/**
	 * Entity types whose cache options getLogEntries relaxes when the caller gives no type filter.
	 */
	private static final List<Integer> ENTITY_TYPE_IDS = Arrays.asList(
		EntityCache.ARTIFACT_TYPE,
		EntityCache.TRACKER_TYPE,
		EntityCache.REPOSITORY_TYPE,
		EntityCache.TRACKER_ITEM_TYPE
	);

	/**
	 * Singleton, no one should create new instances
	 */
	protected ActivityLogDaoImpl() {
		// Just to avoid creation of new instances outside of the DAO
	}

	/**
	 * Returns the DAO for ActivityLogEntryDto objects
	 * 
	 * @return the ActivityLogDao
	 */
	public static ActivityLogDao getInstance() {
		return instance;
	}

	/**
	 * Returns true only when the entry, its user and user id, type id, id and project are all
	 * non-null. Accepted entries are changed in place: a null time becomes now and a null type
	 * becomes Create.
	 */
	protected boolean check(ActivityLogEntryDto<?> entry) {
		if (null != entry
				&& null != entry.getUser() && null != entry.getUser().getId()
				&& null != entry.getTypeId() && null != entry.getId()
				&& null != entry.getProject()) {

			if (null == entry.getAt())
				entry.setAt(new Date());
			if (null == entry.getType()) {	// NOTE: Probably we shall throw exception in this case
				entry.setType(ActivityLogEntryDto.Type.Create);
			}
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ActivityLogDao#create(com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto)
	 */
	@Override
	public void create(ActivityLogEntryDto<?> entry) {
		if (check(entry)) {
			create("createLogEntry", entry);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ActivityLogDao#create(java.util.Collection)
	 */
	@Override
	public void create(Collection<? extends ActivityLogEntryDto<?>> entries) {
		// Entries failing check are silently left out of the batch rather than failing the whole
		// call.
		if (null != entries && entries.size() > 0) {
			List<ActivityLogEntryDto<?>> checked = new ArrayList<ActivityLogEntryDto<?>>(entries.size());
			for (ActivityLogEntryDto<?> entry : entries) {
				if (check(entry)) {
					checked.add(entry);
				}
			}
			this.batch(1, "createLogEntry", checked);
		}
	}

	@Override
	public int countLogEntries(Collection<?> projects, Date from, Date until, Map<Integer, Collection<Integer>> filter) {
		int result = 0;
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		// A zero-length range also returns 0: with from and until equal, from.before(until) is
		// false. A non-null but empty filter map returns 0 too, while a null filter means no type
		// restriction.
		if (null != projectIds && projectIds.size() > 0
				&& (null == filter || filter.size() > 0)
				&& (null == from || null == until || from.before(until))) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			if (projectIds.size() > 1000) {	// Large ID lists are passed as a literal IN clause
				params.put("projectIdsClause", this.getInClause("proj_id", projectIds));
			} else {
				params.put("projectIds", projectIds);
			}
			params.put("after", from);
			params.put("before", until);
			// The filter's keys become the entity type ids to match; only the artifact entry's
			// value is also passed on, reduced to its ids.
			List<Integer> typeIds = null != filter ? new ArrayList<Integer>(filter.keySet()) : null;
			if (null != typeIds) {
				params.put("typeIds", typeIds);
				if (filter.containsKey(EntityCache.ARTIFACT_TYPE)) {
					params.put("artifactTypes", PersistenceUtils.grabIds(filter.get(EntityCache.ARTIFACT_TYPE)));
				}
			}
			Integer count = (Integer)this.findObject("countRecentActivities", params);
			// A null count from the query leaves the result at 0.
			if (null != count) {
				result = count.intValue();
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ActivityLogDao#getLogEntries(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection, java.util.Date, java.util.Date, java.util.Map, int, int)
	 */
	@Override
	public List<ActivityLogEntryDto<?>> getLogEntries(UserDto user, Collection<?> projects, Date from, Date until, Map<Integer, Collection<Integer>> filter, int pageNo, int pageSize) {
		List<ActivityLogEntryDto<?>> result = Collections.emptyList();
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (null != projectIds && projectIds.size() > 0
				&& (null == filter || filter.size() > 0)
				&& (null == from || null == until ||  from.before(until))) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			if (projectIds.size() > 1000) {	// Large ID lists are passed as a literal IN clause
				params.put("projectIdsClause", this.getInClause("proj_id", projectIds));
			} else {
				params.put("projectIds", projectIds);
			}
			params.put("after", from);
			params.put("before", until);

			List<Integer> typeIds = null != filter ? new ArrayList<Integer>(filter.keySet()) : null;
			if (null != typeIds) {
				params.put("typeIds", typeIds);
				if (filter.containsKey(EntityCache.ARTIFACT_TYPE)) {
					params.put("artifactTypes", PersistenceUtils.grabIds(filter.get(EntityCache.ARTIFACT_TYPE)));
				}
			} else {
				// With no filter, the four default types are used only for the cache option
				// changes below, not as a query parameter.
				typeIds = ENTITY_TYPE_IDS;
			}

			if ((result = this.findList("findRecentActivities", params, pageNo, pageSize)) != null && result.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				// Despite its name, this set holds two options: ignoring the deleted flag and
				// skipping issue attachment permission checks.
				EnumSet<EntityCache.Option> IgnoreDeletedFlag = EnumSet.of(EntityCache.Option.IgnoreDeletedFlag, EntityCache.Option.DontCheckIssueAttachmentPermissions);
				Map<Integer, EnumSet<EntityCache.Option>> typeOptions = new HashMap<Integer, EnumSet<EntityCache.Option>>(typeIds.size());
				// setOptions returns the previous options for each type; they are saved and put
				// back in the finally block so the user's cache is left as it was, even when
				// resolve throws.
				try {
					for (Integer typeId : typeIds) {
						typeOptions.put(typeId, cache.setOptions(typeId, IgnoreDeletedFlag));
					}
					cache.resolve(result, true, false, new ReferenceAccessor[0]);	// Resolves all referenced entities
				} finally {
					for (Map.Entry<Integer, EnumSet<EntityCache.Option>> type : typeOptions.entrySet()) {
						cache.setOptions(type.getKey(), type.getValue());
					}
				}
				// Swaps each entry's user for the instance held by the user's cache.
				for (ActivityLogEntryDto<?> entry : result) {
					entry.setUser(cache.getUser(entry.getUser()));
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ActivityLogDao#getActivityTrend(java.util.Collection, java.util.Date, java.util.Date)
	 */
	@Override
	public Map<Integer, SortedMap<Date, Integer>> getActivityTrend(Collection<?> projects, Date from, Date until) {
		Map<Integer, SortedMap<Date, Integer>> result = Collections.emptyMap();
		List<Integer> projIds = PersistenceUtils.grabIds(projects);
		if (null != projIds && projIds.size() > 0
				&& (null == from || null == until || from.before(until))) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("projectIds", projIds);
			params.put("after", from);
			params.put("before", until);
			// Each row is reused as a carrier: getId is the project id, getAt the date and
			// getVersion the activity count for that date.
			List<ActivityLogEntryDto<?>> activities = this.findList("findProjectActivityTrend", params);
			if (null != activities && activities.size() > 0) {
				result = new HashMap<Integer, SortedMap<Date,Integer>>(projIds.size());
				for (ActivityLogEntryDto<?> activity : activities) {
					SortedMap<Date, Integer> dailyActivity = result.get(activity.getId());
					if (null == dailyActivity) {
						// A TreeMap keeps each project's dates in ascending order; a repeated date
						// for the same project overwrites the earlier count.
						result.put(activity.getId(), dailyActivity = new TreeMap<Date, Integer>());
					}
					dailyActivity.put(activity.getAt(), activity.getVersion());
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ActivityLogDao#findMostActiveProjects(java.util.Collection, java.util.Date, java.util.Date, java.lang.Integer)
	 */
	@Override
	public Map<Integer, Integer> findMostActiveProjects(Collection<?> projects, Date from, Date until, Integer max) {
		Map<Integer, Integer> result = Collections.emptyMap();
		List<Integer> projIds = PersistenceUtils.grabIds(projects);
		// Unlike the other reads, a null project id list is accepted here and passed to the query
		// as is; only an empty list is rejected.
		if ((null == projIds || projIds.size() > 0)
				&& (null == from || null == until || from.before(until))) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("projectIds", projIds);
			params.put("after", from);
			params.put("before", until);
			// Reads the first page, sized by max; a null max gives a page size of 0.
			List<ReferenceDto<?>> found = this.findList("findMostActiveProjects", params, 0, null != max ? max.intValue() : 0);
			if (null != found && found.size() > 0) {
				// LinkedHashMap keeps the query's row order, with each project id mapped to the
				// count the row carries in its type id; a repeated project id keeps its first
				// position but takes the later value.
				result = new LinkedHashMap<Integer, Integer>(found.size());
				for (ReferenceDto<?> project : found) {
					result.put(project.getId(), project.getTypeId());
				}
			}
		}
		return result;
	}

}
