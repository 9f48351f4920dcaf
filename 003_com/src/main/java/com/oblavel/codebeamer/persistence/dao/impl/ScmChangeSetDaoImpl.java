/*
 * Stores SCM change sets with their changed files, linked tracker items and per-project
 * notification settings through iBATIS statements, and answers queries over them. The write
 * methods create and setNotificationConfig run inside one sqlMap transaction, first writing parent
 * rows and then batching the child rows. create clears affected cache entries from the
 * SessionCache only after commit. Most queries build one parameter map with getQueryParams, fetch
 * a page of matching ids and then load the full DTOs with findById. preparePermissionCheck,
 * checkPermissions and createCacheEntry fill an EntityCache, filter commits by the project's
 * "scm_view" permission and swap in cached project, user and tracker instances. One shared
 * instance is returned by getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScmChangeSetDaoImpl extends AbstractReferableDaoImpl<ScmChangeSetDto> implements ScmChangeSetDao {
	/**
	 * Cache type key under which change sets are stored in the SessionCache and EntityCache by
	 * this class.
	 */
	public static final Integer SCM_CHANGE_SET_TYPE = 14;

	private static final String FIND_SCM_CHANGE_SET = "findScmChangeSet";

	private static final Logger logger = Logger.getLogger(ScmChangeSetDaoImpl.class);

	/**
	 * Eagerly built shared instance; the constructor is protected, so callers are expected to go
	 * through getInstance.
	 */
	private static final ScmChangeSetDao instance = new ScmChangeSetDaoImpl();

	public static ScmChangeSetDao getInstance() {
		return instance;
	}

	protected ScmChangeSetDaoImpl() {
		super(ScmChangeSetDto.class, "ScmChangeSet.scm-change-sets", null);
	}

	public void create(ScmChangeSetDto changeSet) {
		// Wraps the single change set in a list so it takes the same transactional path as a bulk
		// create.
		create(PersistenceUtils.createSingleItemList(changeSet));
	}

	/**
	 * A null or empty collection does nothing at all, not even opening a transaction.
	 */
	public void create(Collection<ScmChangeSetDto> changeSets) {
		if (changeSets != null && !changeSets.isEmpty()) {
			SqlMapClient sqlMap = getSqlMapInstance();

			try {
				sqlMap.startTransaction();

				// These capacities are only presizing guesses and do not limit how many files or
				// tasks are collected.
				List<ScmChangeFileDto> changeFiles = new ArrayList<ScmChangeFileDto>(changeSets.size() * 4); // on average so much commited files expected
				List<ReferenceDto> changeTasks = new ArrayList<ReferenceDto>(changeSets.size()); // on average so much task expected
				Set<Integer> changeTaskIds = new HashSet<Integer>(changeSets.size()); // on average so much task expected

				for (ScmChangeSetDto changeSet : changeSets) {
					// Must run before the insert so the stored row gets a submit time and a
					// submitter even when the caller left them null.
					prepareChangeSet(changeSet);

					// The task link rows below read changeSet.getId() after this insert, so they
					// are collected per change set only once the parent has been inserted.
					sqlMap.insert("createScmChangeSet", changeSet);

					if (changeSet.getChangeFiles() != null && !changeSet.getChangeFiles().isEmpty()) {
						for (ScmChangeFileDto changeFile : changeSet.getChangeFiles()) {
							// Each file is pointed back at its parent before batching; trimToNull
							// turns blank names into null, e.g. "  " becomes null and " a.txt "
							// becomes "a.txt".
							changeFile.setScmChangeSet(changeSet);
							changeFile.setFileName(StringUtils.trimToNull(changeFile.getFileName()));
							changeFile.setDirName(StringUtils.trimToNull(changeFile.getDirName()));
							changeFiles.add(changeFile);
						}
					}

					if (changeSet.getTrackerItems() != null && !changeSet.getTrackerItems().isEmpty()) {
						for (TrackerItemDto item : changeSet.getTrackerItems()) {
							// Null items are skipped; a tracker item linked from several change
							// sets yields one link row per change set but only one id in
							// changeTaskIds.
							if (item != null) {
								changeTasks.add(new ReferenceDto(changeSet.getId(), item.getId()));
								changeTaskIds.add(item.getId());
							}
						}
					}
				}

				// Child rows are written after every parent insert and inside the same
				// transaction, so a failure in either batch leaves no change set behind.
				batch(sqlMap, 1, 100, "createScmChangeFile", changeFiles);
				batch(sqlMap, 1, 100, "createScmChangeSetTrackerItem", changeTasks);

				sqlMap.commitTransaction();

				// Cache eviction happens only after a successful commit; linked tracker items are
				// dropped from the SessionCache because their set of change sets has changed.
				if (!changeTaskIds.isEmpty()) {
					SessionCache cache = SessionCache.getInstance();
					if (cache != null) {
						cache.remove(EntityCache.TRACKER_ITEM_TYPE, changeTaskIds);
					}
				}
			} catch (SQLException ex) {
				logger.error("iBATIS exception", ex);
				// The SQL failure is logged and rethrown as a PersistenceException; no cache entry
				// is evicted in this case.
				throw new PersistenceException(ex);
			} finally {
				try {
					// endTransaction always runs; without a preceding commit iBATIS rolls the work
					// back. A failure here is only logged so it does not replace an exception
					// already in flight.
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					logger.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	public void update(ScmChangeSetDto changeSet) {
		// Change sets cannot be modified through this class; every call throws.
		throw new UnsupportedOperationException();
	}

	public void delete(Integer changeSetId) {
		// File rows and the cached entry are removed only when the change set row itself was
		// deleted, i.e. the delete reported at least one affected row.
		if (delete("deleteScmChangeSetById", changeSetId) > 0) {
			delete("deleteScmChangeFilesByChangeSetId", changeSetId);

			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				cache.remove(SCM_CHANGE_SET_TYPE, changeSetId);
			}
		}
	}

	public void deleteByProjectId(Integer projectId) {
		// Dependent file and task rows are deleted before the change sets of the project; because
		// the individual ids are not known here, the whole change set cache type is cleared.
		super.delete("deleteScmChangeFilesByProject", projectId);
		super.delete("deleteScmChangeSetTasksByProject", projectId);
		if (delete("deleteScmChangeSetsByProject", projectId) > 0) {
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				cache.removeAll(SCM_CHANGE_SET_TYPE);
			}
		}
	}

	@Override
	protected List<ScmChangeSetDto> findListByIds(final UserDto user, final Collection<Integer> changeSetIds) {
		final Map<String, Object> parameters = new HashMap<String, Object>(2);
		// The ids become a database-specific IN clause on scm_change_set.id, e.g. ids 3 and 7
		// restrict the shared find statement to those two rows.
		parameters.put("scmChangeSetIdInClause", DatabaseProviderFactory.getProvider().getInClause("scm_change_set.id", changeSetIds));

		return findList(FIND_SCM_CHANGE_SET, parameters);
	}

	public List<ScmChangeSetDto> findByTrackerItem(final UserDto user, final Integer trackerItemId) {
		return findByTrackerItems(user, PersistenceUtils.createSingleItemList(trackerItemId));
	}

	public List<ScmChangeSetDto> findByTrackerItems(final UserDto user, final Collection<?> trackerItemIds) {
		// A null or empty id collection returns an empty list without running a query.
		final Collection<?> ids = PersistenceUtils.grabIds(trackerItemIds);

		if (ids != null && !ids.isEmpty()) {
			final Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("trackerItemIds", ids);

			List<ScmChangeSetDto> found = findList(FIND_SCM_CHANGE_SET, parameters);
			// The found list is passed through the user's EntityCache and the list that call
			// returns is what the caller gets.
			return EntityCache.getInstance(user).put(SCM_CHANGE_SET_TYPE, found);
		}
		return Collections.emptyList();
	}

	public Integer findChangeSetCountByProject(Integer projectId) {
		// Counts with only a project filter; every other criterion is null and therefore left out
		// or passed as null by getQueryParams.
		return findChangeSetCountByQuery(null, projectId, null, null, null, null);
	}


	/**
	 * Builds the filter map shared by the count, id and page queries. Null changeSetIds means no
	 * id restriction, but a non-null collection that reduces to no ids returns null, which every
	 * caller reads as "nothing can match" and so skips the query. projectId and userName are
	 * always put, even when null; dates and the file pattern are added only when set, and a blank
	 * pattern such as "  " is ignored.
	 */
	protected Map<String, Object> getQueryParams(final Collection<?> changeSetIds, final Integer projectId,
			final String userName, final Date after, final Date before, final String filePattern) {
		final Collection<?> ids = PersistenceUtils.grabIds(changeSetIds);

		if (ids != null && ids.isEmpty()) {
			return null;
		}

		final Map<String, Object> parameters = new HashMap<String, Object>(8);

		if (ids != null) {
			parameters.put("scmChangeSetIdInClause", DatabaseProviderFactory.getProvider().getInClause("scm_change_set.id", ids));
		}
		parameters.put("projectId", projectId);
		parameters.put("userName", userName);

		if (before != null) {
			parameters.put("before", before);
		}

		if (after != null) {
			parameters.put("after", after);
		}

		if (StringUtils.isNotBlank(filePattern)) {
			parameters.put("filePattern", filePattern);
		}

		return parameters;
	}

	public Integer findChangeSetCountByQuery(
			final Collection<?> changeSetIds,
			final Integer projectId,
			final String userName,
			final Date after,
			final Date before,
			final String filePattern) {
		Integer count = null;

		final Map<String, Object> parameters = getQueryParams(changeSetIds, projectId, userName, after, before, filePattern);
		if (parameters != null) {
			count = (Integer) findObject("findScmChangeSetCount", parameters);
		}

		// A skipped query or a null count from the database both yield 0.
		return count != null ? count : 0;
	}

	public List<ScmChangeSetDto> findByQuery(
			final Collection<?> changeSetIds,
			final Integer projectId,
			final String userName,
			final Date after,
			final Date before,
			final String filePattern,
			final int page,
			final int pageSize) {
		List<ScmChangeSetDto> result = Collections.emptyList();

		final Map<String, Object> parameters = getQueryParams(changeSetIds, projectId, userName, after, before, filePattern);
		if (parameters != null) {
			// Two steps: one page of matching ids, then the full DTOs for those ids, loaded
			// without a user.
			result = findById(null, findList("findScmChangeSetIds", parameters, page, pageSize));
		}

		return result;
	}


	@Override
	public PaginatedDtoList<ScmChangeSetDto> findChangeSetPage(
			final UserDto user,
			final Collection<?> changeSetIds,
			final Integer projectId,
			final String userName,
			final Date after,
			final Date before,
			final String filePattern,
			final int page,
			final int pageSize) {

		Integer total = null;

		List<ScmChangeSetDto> commits = Collections.emptyList();

		final Map<String, Object> parameters = getQueryParams(changeSetIds, projectId, userName, after, before, filePattern);
		// The count runs first; when the filter excludes everything or the count is null or 0, the
		// id query is never issued.
		if (parameters != null && (total = (Integer) findObject("findScmChangeSetCount", parameters)) != null && total > 0) {
			Collection<?> ids = findList("findScmChangeSetIds", parameters, page, pageSize);
			if (!ids.isEmpty()) {
				commits = findById(user, ids);
			}
		}

		// The list receives page + 1, so page 0 here is passed as 1; total falls back to 0 when no
		// count was taken.
		return new PaginatedDtoList<ScmChangeSetDto>(page + 1, pageSize, commits, total != null ? total : 0);
	}

	@Override
	public Map<String, ScmChangeSetDto> findByDirEntries(final UserDto user,
			final Integer projectId,
			final String dirname,
			final List<? extends ScmDirEntry> entries) {

		Map<String, ScmChangeSetDto> result = Collections.emptyMap();

		// Without a project or with no entries the result is an empty, immutable map.
		if (projectId != null && entries != null && entries.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("dirname", StringUtils.trimToNull(dirname));
			params.put("entries", entries);

			// Each row pairs an entry name with a change set id; only the first row per name is
			// kept, so the row order of this query decides which change set counts as the latest.
			// For example, rows (a.txt, 12) then (a.txt, 9) map a.txt to 12.
			List<NamedDto> found = findList("findScmChangeSetsPerDirEntry", params);
			if (found != null && found.size() > 0) {
				Map<String, Integer> lastChangePerFile = new HashMap<String, Integer>(entries.size());

				for (NamedDto change : found) {
					if (!lastChangePerFile.containsKey(change.getName())) {
						lastChangePerFile.put(change.getName(), change.getId());
					}
				}

				// All chosen change sets are loaded in one call and indexed by id; names whose
				// change set could not be loaded are left out of the result.
				Map<Integer, ScmChangeSetDto> changeSets = PersistenceUtils.createLookupMap(findById(user, lastChangePerFile.values()));
				if (changeSets != null && changeSets.size() > 0) {
					result = new HashMap<String, ScmChangeSetDto>(lastChangePerFile.size());
					for (Map.Entry<String, Integer> entry : lastChangePerFile.entrySet()) {
						ScmChangeSetDto lastChangeSet = changeSets.get(entry.getValue());
						if (lastChangeSet != null) {
							result.put(entry.getKey(), lastChangeSet);
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public ScmChangeSetDto findByRevision(final UserDto user, final Integer projectId, final String revision) {
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("projectId", projectId);
		parameters.put("revision", revision);

		// The list returned by the EntityCache replaces the query result, so an empty list from it
		// also gives null.
		List<ScmChangeSetDto> result = findList(FIND_SCM_CHANGE_SET, parameters);
		result = EntityCache.getInstance(user).put(SCM_CHANGE_SET_TYPE, result);

		if (result.isEmpty()) {
			return null;
		}

		// More than one row for a revision is only logged, and the first row is returned.
		if (result.size() != 1) {
			logger.warn("Query " + parameters + " returned " + result.size() + " rows");
		}

		return result.get(0);
	}

	@Override
	public Date findLastChangeSetDateByProject(final Integer projectId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("projectId", projectId);

		return (Date) findObject("findLastCommitDateByProject", parameters);
	}

	@Override
	public Integer findChangeSetCount(final boolean onlyNotIndexed) {
		HashMap<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("onlyNotIndexed", onlyNotIndexed);

		// The same count statement as the query methods, filtered here only by the indexed flag.
		return (Integer) findObject("findScmChangeSetCount", parameters);
	}

	@Override
	public List<ScmChangeSetDto> findNotIndexed(final boolean onlyNotIndexed) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("onlyNotIndexed", onlyNotIndexed);

		// Returns at most 500 change sets, always from the first page, so callers must repeat the
		// call after marking them to reach the rest.
		return findList(FIND_SCM_CHANGE_SET, parameters, 0, 500);
	}

	@Override
	public void setIndexed(final List<?> changeSetsId, final boolean indexed) {
		final Collection<?> ids = PersistenceUtils.grabIds(changeSetsId);
		if (ids != null && !ids.isEmpty()) {
			// One batch runs the statement chosen by the flag for every id; an empty or null id
			// collection runs nothing.
			batch(2, indexed ? "updateScmChangeSetAsIndexed" : "updateScmChangeSetNotIndexed", ids);
		}
	}

	@Override
	public void setAllUnIndexed() {
		// Uses the same statement as setIndexed(..., false) but with a null parameter instead of
		// single ids.
		update("updateScmChangeSetNotIndexed", (Map) null);
	}

	@Override
	public ScmChangeSetStatsDto findChangeSetStatsByProject(final Integer projectId) {
		// Every boundary is a clone of today, so adjusting one calendar does not move the others.
		Calendar today = Calendar.getInstance();
		today.setTime(PersistenceUtils.getToday());

		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		Calendar thisWeek = (Calendar) today.clone();
		// Week start is the locale's first weekday.
		thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());

		Calendar thisMonth = (Calendar) today.clone();
		// Setting DATE to its minimum moves to the first day of the current month; the same is
		// done with DAY_OF_YEAR below for the first day of the year.
		thisMonth.set(Calendar.DATE, thisMonth.getMinimum(Calendar.DATE));

		Calendar last30Days = (Calendar) today.clone();
		// Thirty days before today, counted across month and year boundaries by Calendar.add.
		last30Days.add(Calendar.DAY_OF_YEAR, -30);

		Calendar thisYear = (Calendar) today.clone();
		thisYear.set(Calendar.DAY_OF_YEAR, thisYear.getMinimum(Calendar.DAY_OF_YEAR));

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("projectId", projectId);
		parameters.put("today", today.getTime());
		parameters.put("yesterday", yesterday.getTime());
		parameters.put("thisWeek", thisWeek.getTime());
		parameters.put("thisMonth", thisMonth.getTime());
		parameters.put("last30Days", last30Days.getTime());
		parameters.put("thisYear", thisYear.getTime());

		return (ScmChangeSetStatsDto) findObject("findScmChangeSetStats", parameters);
	}

	@Override
	public List<ScmChangeSetStatsDto> findChangeSetStatsByProjectGroupedBySubmitters(final Integer projectId) {
		return findListById("findCommitStatsByProjectGroupedBySubmitters", projectId);
	}

	@Override
	public void setNotificationConfig(final Collection<ScmChangeSetNotificationDto> notifications) {
		if (notifications != null && !notifications.isEmpty()) {
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();

				// Every given entry is deleted first, then only those still carrying a user id or
				// a role id are inserted again, so an entry with neither acts purely as a delete.
				batch(sqlMap, 3, 100, "deleteScmChangeSetNotification", notifications);

				// only entries with a user or a role are created again
				Iterator<ScmChangeSetNotificationDto> it = notifications.iterator();
				while (it.hasNext()) {
					ScmChangeSetNotificationDto notification = it.next();
					if ((notification.getUser() == null || notification.getUser().getId() == null) && notification.getRoleId() == null) {
						// This removes entries from the caller's collection, which therefore must
						// support Iterator.remove and no longer holds the deleted-only entries
						// afterwards.
						it.remove();
					}
				}

				batch(sqlMap, 1, 100, "createScmChangeSetNotification", notifications);

				sqlMap.commitTransaction();
			} catch (SQLException ex) {
				logger.error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					logger.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	@Override
	public void deleteNotificationConfigByProjectIdAndUsersNotIn(final Integer projectId, final List userIds) {
		if (projectId != null) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectId", projectId);

			final Collection<?> ids = PersistenceUtils.grabIds(userIds);
			if (ids != null && !ids.isEmpty()) {
				// With user ids the delete keeps the listed users via a NOT IN clause on user_id;
				// without them the clause parameter is simply left out.
				parameters.put("userIdNotInClause", DataAccessSupport.getInstance().getDatabaseProvider().getInClause("user_id NOT ", ids));
			}

			super.delete("deleteScmChangeSetProjectNotification", parameters);
		}
	}

	@Override
	public int deleteNotificationConfig(Collection<ScmChangeSetNotificationDto> notifications) {
		// Deletes the given entries in one batch and returns the count reported by batch.
		return batch(3, "deleteScmChangeSetNotification", notifications);
	}

	@Override
	public List<ScmChangeSetNotificationDto> getNotificationConfig(final UserDto user, final Integer projectId) {
		// Looks up one project filtered to one user, then picks that project's list out of the
		// per-project map; no entries give an empty list.
		List<ScmChangeSetNotificationDto> found = findScmChangeSetNotifications(PersistenceUtils.createSingleItemList(projectId),
				PersistenceUtils.createSingleItemList(user), null).get(projectId);

		return found != null ? found : Collections.<ScmChangeSetNotificationDto> emptyList();
	}

	@Override
	public Map<Integer, List<ScmChangeSetNotificationDto>> findScmChangeSetNotifications(final Collection projects,
			final Collection users, final Collection roles) {
		Map<Integer, List<ScmChangeSetNotificationDto>> result = Collections.emptyMap();

		final Collection<?> projIds = PersistenceUtils.grabIds(projects);

		if (projIds != null && !projIds.isEmpty()) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			// Users and roles narrow the search only when they reduce to at least one id.
			parameters.put("projects", projIds);

			Collection<?> ids = PersistenceUtils.grabIds(users);
			if (ids != null && !ids.isEmpty()) {
				parameters.put("users", ids);
			}

			ids = PersistenceUtils.grabIds(roles);
			if (ids != null && !ids.isEmpty()) {
				parameters.put("roles", ids);
			}

			List<ScmChangeSetNotificationDto> found = findList("findScmChangeSetNotification", parameters);
			if (!found.isEmpty()) {
				result = new HashMap<Integer, List<ScmChangeSetNotificationDto>>(projIds.size());

				for (ScmChangeSetNotificationDto notification : found) {
					ProjectDto project = notification.getProject();
					// Rows are grouped by their project id, so each found notification must carry
					// a project.
					List<ScmChangeSetNotificationDto> projectNotifications = result.get(project.getId());

					if (projectNotifications == null) {
						result.put(project.getId(), projectNotifications = new ArrayList<ScmChangeSetNotificationDto>(4));
					}

					projectNotifications.add(notification);
				}
			}
		}

		return result;
	}

	public List<UserDto> findSubscribers(final UserDto user, final Integer projectId, final String filter) {
		// Only the project filter is used here, so all of the project's notification entries are
		// read.
		List<ScmChangeSetNotificationDto> config = findScmChangeSetNotifications(PersistenceUtils.createSingleItemList(projectId), null, null)
				.get(projectId);

		if (config != null && !config.isEmpty()) {
			List<UserDto> users = new ArrayList<UserDto>();
			for (ScmChangeSetNotificationDto dto : config) {
				if (dto.getRoleId() != null) {
					// A role entry expands to every user that holds that role in the project's
					// group; the project must exist or getGroupId fails.
					RoleDto role = Acl.findRole(dto.getRoleId().intValue());
					ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
					GroupDto group = new GroupDto();
					group.setId(project.getGroupId());

					Collection roleUsers = Acl.getUsersWithRole(group, role);
					if (roleUsers != null) {
						users.addAll(roleUsers);
					}
				}
				if (dto.getUser() != null) {
					users.add(dto.getUser());
				}
			}
			// The gathered users may repeat, e.g. a user listed directly and through a role; they
			// are resolved to full user DTOs in one findById call.
			return UserDaoImpl.getInstance().findById(users);
		}
		return Collections.emptyList();
	}

	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Fills the defaults create relies on: a missing submit time becomes the current time, and an
	 * existing one is copied so the DTO no longer shares the caller's Date object.
	 */
	private static void prepareChangeSet(ScmChangeSetDto changeSet) {
		Date changeSetSubmittedAt = changeSet.getSubmittedAt();

		if (changeSetSubmittedAt == null) {
			changeSetSubmittedAt = new Date();
		} else {
			changeSetSubmittedAt = new Date(changeSetSubmittedAt.getTime());
		}

		changeSet.setSubmittedAt(changeSetSubmittedAt);

		// if there is no submitter set the "unknown" submitter
		if (changeSet.getSubmitter() == null) {
			// TODO: would be good to keep the "no-user" user (with id = -1) in a constants class
			UserDto user = new UserDto();
			// A new placeholder user with id -1 is used as the submitter when none is given.
			user.setId(new Integer(-1));
			changeSet.setSubmitter(user);
		}
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ScmChangeSetDto> commits) {
		// Gathers project and tracker ids from all commits so the cache can load them, and the
		// user's project permissions, in bulk before commits are checked one by one.
		Set<Integer> projIds = new HashSet<Integer>();
		Set<Integer> trackerIds = new HashSet<Integer>();

		for (ScmChangeSetDto commit : commits) {
			if (commit.getProject() != null) {
				projIds.add(commit.getProject().getId());
			}

			if (commit.getTrackerItems() != null && !commit.getTrackerItems().isEmpty()) {
				// the "noOfAttachments" field holds the tracker id here
				for (TrackerItemDto task : commit.getTrackerItems()) {
					if (task.getNoOfAttachments() != null) {
						trackerIds.add(task.getNoOfAttachments());
					}
				}
			}

		}

		cache.load(EntityCache.PROJECT_TYPE, projIds);
		cache.load(EntityCache.TRACKER_TYPE, trackerIds);
		cache.getUserPermissions(EntityCache.PROJECT_TYPE, projIds);
	}

	@Override
	public ScmChangeSetDto checkPermissions(EntityCache cache, ScmChangeSetDto commit) {
		// Commits are returned unchanged when there is no cache, no user, or no project to check;
		// otherwise they need "scm_view" on their project.
		if (cache != null && cache.getUser() != null && commit != null && commit.getProject() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, commit.getProject().getId());

			if (!permissions.contains("scm_view")) {
				// A null return tells the caller the user may not see this commit.
				return null;
			}
		}

		return commit;
	}

	@Override
	public ScmChangeSetDto createCacheEntry(EntityCache cache, ScmChangeSetDto commit) {
		if (cache != null && commit != null) {
			// Project and submitter references are replaced by the cached instances when the cache
			// has them; otherwise the originals stay.
			ProjectDto project = (ProjectDto) cache.getProject(commit.getProject());
			if (project != null) {
				commit.setProject(project);
			}

			UserDto submitter = (UserDto) cache.getUser(commit.getSubmitter());
			if (submitter != null) {
				commit.setSubmitter(submitter);
			}

			Set<TrackerItemDto> tasks = commit.getTrackerItems();
			if (tasks != null && !tasks.isEmpty()) {
				for (Iterator<TrackerItemDto> tid = tasks.iterator(); tid.hasNext();) {
					TrackerItemDto task = tid.next();

					// the "noOfAttachments" field holds the tracker id here
					TrackerDto tracker = cache.getTracker(task.getNoOfAttachments());
					if (tracker != null) {
						task.setTracker(tracker);
					} else {
						// Tasks whose tracker is not in the cache are removed from the commit's
						// own set, so they disappear from the returned commit.
						tid.remove();
					}
				}
			}

			Set<ScmChangeFileDto> files = commit.getChangeFiles();
			if (files != null && !files.isEmpty()) {
				for (ScmChangeFileDto file : files) {
					// Each changed file is pointed back at this commit instance.
					file.setScmChangeSet(commit);
				}
			}
		}

		return commit;
	}
}
