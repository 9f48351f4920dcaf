/*
 * Stores and reads SCM change sets, their changed files and their links to tracker items through
 * named iBatis statements. Writes run inside doInTransaction callbacks and then evict entries from
 * the SessionCache, so cached change sets are dropped only after the database work has finished.
 * Most reads run a query for change set ids first and then load the full DTOs through the
 * inherited findById, and getQueryParams builds the filter map they share. preparePermissionCheck
 * bulk-loads the repositories, pushes and trackers that a batch refers to into an EntityCache, and
 * createCacheEntry then swaps each reference for the cached object. findNotIndexed shows that
 * order, and checkPermissions drops change sets whose repository the cache user may not browse.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessControllerWithDirectoryPermissions;

import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ScmChangeSetDaoImpl extends AbstractReferableDaoImpl<ScmChangeSetDto> implements ScmChangeSetDao {
	/**
	 * Type key passed to the base constructor and used as the SessionCache type when change sets
	 * are evicted.
	 */
	public static final Integer SCM_CHANGE_SET_TYPE = Integer.valueOf(14);
	private static final String FIND_SCM_CHANGE_SET = "findScmChangeSet";
	private static final Logger logger = Logger.getLogger(ScmChangeSetDaoImpl.class);
	/**
	 * Eager shared instance. Its scmRepositoryAccessController stays null until the setter is
	 * called.
	 */
	private static final ScmChangeSetDao instance = new ScmChangeSetDaoImpl();
	/**
	 * Read only in createCacheEntry. While it is null, or not the directory-permission subtype,
	 * change files are not filtered.
	 */
	private ScmRepositoryAccessController scmRepositoryAccessController;

	public static ScmChangeSetDao getInstance() {
		return instance;
	}

	protected ScmChangeSetDaoImpl() {
		super(SCM_CHANGE_SET_TYPE, ScmChangeSetDto.class, "ScmChangeSet.scm-change-sets", null);
	}

	public void setScmRepositoryAccessController(final ScmRepositoryAccessController scmRepositoryAccessController) {
		this.scmRepositoryAccessController = scmRepositoryAccessController;
	}

	public void create(final ScmChangeSetDto changeSet) {
		create(PersistenceUtils.createSingleItemList(changeSet));
	}

	/**
	 * A null or empty collection returns before any transaction opens. Otherwise every change set,
	 * file and task link is written in one callback, and the set of linked task ids is returned so
	 * their cached tracker items can be evicted afterwards.
	 */
	public void create(final Collection<ScmChangeSetDto> changeSets) {
		if (changeSets == null || changeSets.size() <= 0) {
			return;
		}

		final Set<Integer> taskIds = doInTransaction(new TransactionCallback<Set<Integer>>() {
			@Override
			public Set<Integer> doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
				final boolean isTraceEnabled = logger.isTraceEnabled();
				final EntityCache cache = EntityCache.getInstance(null);

				final List<ActivityLogEntryDto<ScmChangeSetDto>> logEntries = new ArrayList<ActivityLogEntryDto<ScmChangeSetDto>>(changeSets.size());
				// Sizing hint of four files per change set. The list still grows as needed.
				final List<ScmChangeFileDto> changeFiles = new ArrayList<ScmChangeFileDto>(changeSets.size() * 4);
				final List<ReferenceDto> changeTasks = new ArrayList<ReferenceDto>(changeSets.size());

				// The difference between changeTaskIds and changeTasks is that the former collects the
				// ids of all changed tasks whose cache entries must be removed
				final Set<Integer> changeTaskIds = new HashSet<Integer>(changeSets.size());

				for (final ScmChangeSetDto changeSet : changeSets) {
					// Runs before the insert so the row gets a submission time and a submitter. A
					// change set without a submitter gets id -1, so the id > 0 test below leaves
					// it out of the activity log.
					prepareChangeSet(changeSet, cache);

					if (isTraceEnabled && changeSet.getChangeFiles() != null) {
						for (ScmChangeFileDto cf : changeSet.getChangeFiles()) {
							logger.trace("After prepareChangeSet revision <" + cf.getNewRevision() + "> old <" + cf.getOldRevision() + "> file <" + cf.getFileName() +
									">");
						}
					}

					// The task links built below read changeSet.getId() only after this insert has
					// run for that change set.
					sqlMap.insert("createScmChangeSet", changeSet);

					// An activity entry needs a real submitter (a positive id) and a project id.
					// For example, a change set given the default submitter -1 is inserted but not
					// logged.
					if (changeSet.getSubmitter() != null && changeSet.getSubmitter().getId() != null && changeSet.getSubmitter().getId() > 0 &&
							changeSet.getProject() != null && changeSet.getProject().getId() != null) {
						logEntries.add(new ActivityLogEntryDto<ScmChangeSetDto>(changeSet.getSubmitter(), changeSet.getSubmittedAt(), ActivityLogEntryDto.Type.Create, changeSet, null));
					}

					if (changeSet.getChangeFiles() != null && !changeSet.getChangeFiles().isEmpty()) {
						for (final ScmChangeFileDto changeFile : changeSet.getChangeFiles()) {
							// Back-reference so the createScmChangeFile statement can reach the
							// owning change set.
							changeFile.setScmChangeSet(changeSet);

							final String fileName = changeFile.getFileName();
							// Files with a null or empty name are skipped and never inserted. Kept
							// names and directory names go through truncateString with a limit of
							// 255 so they fit the stored columns.
							if (StringUtils.isNotEmpty(fileName)) {
								changeFile.setFileName(PersistenceUtils.truncateString(fileName, 255));
								changeFile.setDirName(PersistenceUtils.truncateString(changeFile.getDirName(), 255));
								changeFiles.add(changeFile);
							}
						}
					}

					if (changeSet.getTrackerItems() != null && !changeSet.getTrackerItems().isEmpty()) {
						for (TrackerItemDto item : changeSet.getTrackerItems()) {
							// Null tracker items are skipped. Each remaining item adds a (change
							// set id, item id) link row and its id to the eviction set.
							if (item != null) {
								changeTasks.add(new ReferenceDto(changeSet.getId(), item.getId()));
								changeTaskIds.add(item.getId());
							}
						}
					}
				}

				// All activity entries of the batch are written in one call after the loop.
				log(sqlMap, logEntries);

				// Only a trace-level check. The first modification ("M") with an empty old
				// revision logs an error and ends the check, but the files are still inserted.
				if (isTraceEnabled) {
					for (final ScmChangeFileDto cf : changeFiles) {
						logger.trace(
								"Before inserting revision <" + cf.getNewRevision() + "> old <" + cf.getOldRevision() + "> file <" + cf.getFileName() + ">");
						if ("M".equals(cf.getAction()) && StringUtils.isEmpty(cf.getOldRevision())) {
							logger.error("Old revision must not be empty for modifications");
							break;
						}
					}
				}

				// Files and task links are batch-inserted only after every change set row exists,
				// inside the same callback.
				batch(sqlMap, 1, 100, "createScmChangeFile", changeFiles);
				batch(sqlMap, 1, 100, "createScmChangeSetTask", changeTasks);

				return changeTaskIds;
			}
		});

		// After the callback returns, every cached change set of this type is evicted, not only
		// the new ones, together with the tracker items that were linked.
		final SessionCache cache = SessionCache.getInstance();
		if (cache != null) {
			cache.removeAll(SCM_CHANGE_SET_TYPE);

			if (taskIds != null && taskIds.size() > 0) {
				// Removes the cached entries of the changed tasks
				cache.remove(EntityCache.TRACKER_ITEM_TYPE, taskIds);
			}
		}
	}

	/**
	 * A null change set or one without an id is ignored. The task links are replaced in full: all
	 * are deleted and then the current non-null items are reinserted. An empty or null item set
	 * therefore leaves the change set with no links.
	 */
	public void update(final ScmChangeSetDto changeSet) {
		if (changeSet == null || changeSet.getId() == null) {
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				sqlMap.update("updateScmChangeSet", changeSet);

				sqlMap.delete("deleteScmChangeSetTasks", changeSet.getId());
				if (changeSet.getTrackerItems() != null && changeSet.getTrackerItems().size() > 0) {
					final List<ReferenceDto> changeTasks = new ArrayList<ReferenceDto>(changeSet.getTrackerItems().size());
					for (final TrackerItemDto task : changeSet.getTrackerItems()) {
						if (task != null && task.getId() != null) {
							changeTasks.add(new ReferenceDto(changeSet.getId(), task.getId()));
						}
					}

					batch(sqlMap, 1, changeTasks.size(), "createScmChangeSetTask", changeTasks);
				}

				return null;
			}
		});

		final SessionCache cache = SessionCache.getInstance();
		if (cache != null) {
			// Only this change set is evicted. Unlike create, the tracker items that were linked
			// or unlinked stay in the SessionCache.
			cache.remove(SCM_CHANGE_SET_TYPE, changeSet.getId());
		}
	}

	public void delete(Integer changeSetId) {
		if (changeSetId != null) {
			delete(Collections.singletonList(changeSetId));
		}
	}

	/**
	 * grabIds turns the collection into ids, and no ids means no work. Task links, files and
	 * activities are deleted before the change set rows themselves, so no dependent row is left
	 * pointing at a deleted change set.
	 */
	public void delete(final Collection<?> changeSets) {
		final List<Integer> changeSetIds = PersistenceUtils.grabIds(changeSets);
		if (changeSetIds == null || changeSetIds.size() <= 0) {
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
				batch(sqlMap, 3, 1000, "deleteScmChangeSetTasks", changeSetIds);
				batch(sqlMap, 3, 1000, "deleteScmChangeSetFiles", changeSetIds);
				batch(sqlMap, 3, 1000, "deleteScmChangeSetActivities", changeSetIds);
				batch(sqlMap, 3, 1000, "deleteScmChangeSet", changeSetIds);
				return null;
			}
		});

		final SessionCache cache = SessionCache.getInstance();
		if (cache != null) {
			cache.remove(SCM_CHANGE_SET_TYPE, changeSetIds);
		}
	}

	public void deleteByRepositoryId(Integer repositoryId) {
		if (repositoryId != null) {
			deleteByRepositories(Collections.singleton(repositoryId));
		}
	}

	/**
	 * Resolves the change set ids of the given repositories with a query and then removes them
	 * through delete(Collection), which also evicts them from the cache.
	 */
	public void deleteByRepositories(Collection<?> repositories) {
		delete(findListByIds("findChangeSetIdsByRepositoryIds", repositories));
	}

	/**
	 * Loads full change sets for the base class by building a database-specific IN clause on
	 * SCS.id. The user argument is not used here.
	 */
	@Override
	protected List<ScmChangeSetDto> findListByIds(UserDto user, Collection<Integer> changeSetIds) {
		final Map<String, Object> parameters = new HashMap<String, Object>(2);

		parameters.put("scmChangeSetIdInClause", DatabaseProviderFactory.getProvider().getInClause("SCS.id", changeSetIds));

		return findList(FIND_SCM_CHANGE_SET, parameters);
	}

	public List<ScmChangeSetDto> findByTrackerItem(UserDto user, Integer trackerItemId, int page, int pageSize) {
		return findByTrackerItems(user, PersistenceUtils.createSingleItemList(trackerItemId), page, pageSize);
	}

	/**
	 * Two steps: a page of change set ids linked to the items, then the full DTOs through findById
	 * for that user. No ids gives an empty list with no query.
	 */
	public List<ScmChangeSetDto> findByTrackerItems(UserDto user, Collection<?> trackerItemIds, int page, int pageSize) {
		trackerItemIds = PersistenceUtils.grabIds(trackerItemIds);
		if (trackerItemIds == null || trackerItemIds.isEmpty()) {
			return Collections.emptyList();
		}

		final Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("trackerItemIds", trackerItemIds);

		List<Integer> changeSetIds = findList("findScmChangeSetIdsByTaskIds", parameters, page, pageSize);
		return findById(user, changeSetIds);
	}

	/**
	 * A null count from the query is reported as 0.
	 */
	public Integer findChangeSetCountByProject(Integer projectId) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);

		Integer count = (Integer) findObject("findScmChangeSetCount", params);

		return count != null ? count : Integer.valueOf(0);
	}

	public Integer findChangeSetCountByRepository(Integer repositoryId) {
		return findChangeSetCountByQuery(null, repositoryId, null, null, null, null, null);
	}

	/**
	 * Adds only the filters that are set, so an empty map matches without restriction. userName is
	 * skipped only when empty, but pattern and branchOrTag are also skipped when whitespace-only.
	 * The method always returns a map, never null.
	 */
	protected Map<String, Object> getQueryParams(Collection<?> changeSetIds, Integer repositoryId, String userName, Integer userId, Date after, Date before,
			String pattern, String branchOrTag) {
		final Map<String, Object> parameters = new HashMap<String, Object>(8);

		changeSetIds = PersistenceUtils.grabIds(changeSetIds);
		if (changeSetIds != null && changeSetIds.size() > 0) {
			parameters.put("scmChangeSetIdInClause", DatabaseProviderFactory.getProvider().getInClause("SCS.id", changeSetIds));
		}

		if (repositoryId != null) {
			parameters.put("repositoryId", repositoryId);
		}
		if (!StringUtils.isEmpty(userName)) {
			parameters.put("userName", userName);
		}
		if (userId != null) {
			parameters.put("userId", userId);
		}
		if (before != null) {
			parameters.put("before", before);
		}
		if (after != null) {
			parameters.put("after", after);
		}
		if (StringUtils.isNotBlank(pattern)) {
			parameters.put("pattern", pattern);
		}
		if (StringUtils.isNotBlank(branchOrTag)) {
			parameters.put("branchOrTag", branchOrTag);
		}

		return parameters;
	}

	/**
	 * Finds the number of change-sets based on passed query parameters.
	 */
	public Integer findChangeSetCountByQuery(Collection<?> changeSetIds, Integer repositoryId, String userName, Date after, Date before, String filePattern,
			String branchOrTag) {
		// userId is always passed as null here, so this count cannot filter by user id.
		Integer count = null;

		final Map<String, Object> parameters = getQueryParams(changeSetIds, repositoryId, userName, null, after, before, filePattern, branchOrTag);
		if (parameters != null) {
			count = (Integer) findObject("findScmChangeSetCount", parameters);
		}

		return count != null ? count : Integer.valueOf(0);
	}

	/**
	 * Finds change-sets based on passed query parameters and paging arguments.
	 */
	public List<ScmChangeSetDto> findByQuery(Collection<?> changeSetIds, Integer repositoryId, String userName, Date after, Date before, String filePattern,
			int page, int pageSize, String branchOrTag) {
		// Loads one page of ids and then the DTOs through findById with a null user.
		List<ScmChangeSetDto> result = Collections.emptyList();

		final Map<String, Object> parameters = getQueryParams(changeSetIds, repositoryId, userName, null, after, before, filePattern, branchOrTag);
		if (parameters != null) {
			result = findById(null, findList("findScmChangeSetIds", parameters, page, pageSize));
		}

		return result;
	}

	/**
	 * Example, with rows in the order the query returns them: [H, X, Y, C, Z] where C is
	 * lastCommon and X is lastChangeSet. Cutting at C gives [H, X, Y], or [H, X, Y, C] when
	 * includeFirst is set. Starting at X then gives [X, Y] or [X, Y, C]. indexOf relies on
	 * ScmChangeSetDto.equals.
	 */
	public List<ScmChangeSetDto> findChangeSetsByBranch(final Integer repositoryId, final String branch, final String lastCommonRevision,
			final String lastRevision, final boolean includeFirst) {

		List<ScmChangeSetDto> changesets = new ArrayList<ScmChangeSetDto>();

		// A blank lastCommonRevision is rejected before any query runs.
		if (StringUtils.trimToNull(lastCommonRevision) == null) {
			throw new IllegalArgumentException("lastCommonRevision was empty");
		}

		final Map<String, Object> parameters = getQueryParams(null, repositoryId, null, null, null, null, null, branch);

		ScmChangeSetDto lastChangeSet = null;

		// lastRevision is checked only when repositoryId is also given. Its change set must exist
		// and its getTag() string must contain the branch as a substring. A null or empty branch
		// also throws.
		if (lastRevision != null && repositoryId != null) {

			lastChangeSet = findByRevisionAndBranch(null, repositoryId, lastRevision, branch);

			if (lastChangeSet == null || lastChangeSet.getTag() == null || branch == null || StringUtils.isEmpty(branch)
					|| !lastChangeSet.getTag().contains(branch)) {
				throw new IllegalArgumentException("Revision " + lastRevision + " not found or is not on branch " + branch + " repositoryId <" + repositoryId + ">");
			}

			parameters.put("lastChangeSetDate", lastChangeSet.getSubmittedAt());
		}

		// If the common revision is not found, no lastCommonDate is set and indexOf(null) gives
		// -1, so the list keeps its tail.
		ScmChangeSetDto lastCommon = findByRevision(null, repositoryId, lastCommonRevision);

		if (lastCommon != null) {
			parameters.put("lastCommonDate", lastCommon.getSubmittedAt());
		}

		if (parameters != null) {
			// The ids are fetched without paging, and only when the count is positive.
			Integer count = (Integer) findObject("findScmChangeSetCount", parameters);
			if (count != null && count > 0) {
				Collection<?> ids = findList("findScmChangeSetIds", parameters);
				if (ids.size() > 0) {
					changesets.addAll(findById(ids));
				}
			}
		}

		// subList returns a view that is backed by the previous list.
		int lastCommonIndex = changesets.indexOf(lastCommon);
		if (lastCommonIndex >= 0) {
			if (includeFirst) {
				lastCommonIndex++;
			}

			// the last common changeset is the tail
			changesets = changesets.subList(0, lastCommonIndex);
		}

		if (lastChangeSet != null) {
			// If the head is not in the already cut list, indexOf returns -1 and the result is
			// empty.
			int lastIndex = changesets.indexOf(lastChangeSet);
			// the lastChangeSet is the head
			changesets = lastIndex >= 0 ? changesets.subList(lastIndex, changesets.size()) : new ArrayList<ScmChangeSetDto>();
		}

		return changesets;
	}

	/**
	 * The count and the page of ids use the same filter map. The returned list is given page + 1,
	 * so page 0 is reported as page 1. total is 0 when the count query returns null.
	 */
	@SuppressWarnings("unchecked")
	public PaginatedDtoList<ScmChangeSetDto> findChangeSetPage(UserDto user, Collection<?> changeSetIds, Integer repositoryId, String userName, Integer userId,
			Date after, Date before, String filePattern, String branchOrTag, int page, int pageSize) {
		Integer total = null;
		List<ScmChangeSetDto> commits = Collections.emptyList();

		final Map<String, Object> parameters = getQueryParams(changeSetIds, repositoryId, userName, userId, after, before, filePattern, branchOrTag);
		if (parameters != null) {
			total = (Integer) findObject("findScmChangeSetCount", parameters);
			if (total != null && total.intValue() > 0) {
				changeSetIds = findList("findScmChangeSetIds", parameters, page, pageSize);
				if (!changeSetIds.isEmpty()) {
					commits = findById(user, (Collection<Integer>) changeSetIds);
				}
			}
		}

		return new PaginatedDtoList<ScmChangeSetDto>(page + 1, pageSize, commits, total != null ? total.intValue() : 0);
	}

	/**
	 * Only the first row per entry name is kept, so the query's row order decides which change set
	 * each name maps to. Names whose change set findById does not return are left out of the
	 * result.
	 */
	public Map<String, ScmChangeSetDto> findByDirEntries(final UserDto user, final Integer repositoryId, final String dirname,
			final List<? extends ScmDirEntry> entries) {
		Map<String, ScmChangeSetDto> result = Collections.emptyMap();

		if (repositoryId != null && entries != null && entries.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryId", repositoryId);
			params.put("dirname", StringUtils.trimToNull(dirname));
			params.put("entries", entries);

			// Each NamedDto row pairs an entry name with a change set id.
			final List<NamedDto> found = findList("findScmChangeSetsPerDirEntry", params);
			if (found != null && found.size() > 0) {
				final Map<String, Integer> lastChangePerFile = new HashMap<String, Integer>(entries.size());

				for (final NamedDto change : found) {
					if (!lastChangePerFile.containsKey(change.getName())) {
						lastChangePerFile.put(change.getName(), change.getId());
					}
				}

				final Map<Integer, ScmChangeSetDto> changeSets = PersistenceUtils.createLookupMap(findById(user, lastChangePerFile.values()));
				if (changeSets != null && changeSets.size() > 0) {
					result = new HashMap<String, ScmChangeSetDto>(lastChangePerFile.size());

					for (final Map.Entry<String, Integer> entry : lastChangePerFile.entrySet()) {
						final ScmChangeSetDto lastChangeSet = changeSets.get(entry.getValue());
						if (lastChangeSet != null) {
							result.put(entry.getKey(), lastChangeSet);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * The revisions are copied into an ArrayList before being handed to the query. A null
	 * repository or no revisions gives an empty list.
	 */
	public List<ScmChangeSetDto> findByRevisions(final UserDto user, final Integer repositoryId, final Collection<String> revisions) {
		List<ScmChangeSetDto> result = Collections.emptyList();

		if (repositoryId != null && revisions != null && revisions.size() > 0) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("repositoryId", repositoryId);
			parameters.put("revisions", new ArrayList<String>(revisions));

			return findById(user, findList("findScmChangeSetIds", parameters));
		}

		return result;
	}

	/**
	 * When several ids match, only the first one the query returns is loaded.
	 */
	public ScmChangeSetDto findByRevision(UserDto user, final Integer repositoryId, final String revision) {
		ScmChangeSetDto result = null;

		if (repositoryId != null && revision != null) {
			final Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("repositoryId", repositoryId);
			parameters.put("revision", revision);

			List<Integer> changeSetIds = findList("findScmChangeSetIds", parameters);
			if (changeSetIds != null && changeSetIds.size() > 0) {
				result = findById(user, changeSetIds.get(0));
			}
		}

		return result;
	}

	/**
	 * More than one row is only logged as a warning. With a branch, the first change set whose
	 * tags array holds that exact string wins; otherwise the first row is returned. This is an
	 * exact element match, unlike the substring test in findChangeSetsByBranch.
	 */
	public ScmChangeSetDto findByRevisionAndBranch(UserDto user, Integer repositoryId, String revision,
			String branch) {
		final List<ScmChangeSetDto> result = findByRevisions(user, repositoryId, PersistenceUtils.createSingleItemList(revision));
		if (result.isEmpty()) {
			return null;
		}
		if (result.size() != 1) {
			logger.warn("Query " + repositoryId + "," + revision + " returned " + result.size() + " rows");
		}
		if (branch != null) {
			for (final ScmChangeSetDto cs : result) {
				final List<String> tags = Arrays.asList(cs.getTags());
				if ((!tags.isEmpty()) && (tags.contains(branch))) {
					// get the first exact match
					return cs;
				}
			}
		}
		// Get the first generic match if there are multiple
		return result.get(0);
	}

	/**
	 * Returns null when the repository has no change sets.
	 */
	public Date findLastChangeSetDateByRepository(final Integer repositoryId) {
		final Map<Integer, Date> result = findLastChangeSetDateByRepository(Arrays.asList(repositoryId));
		return result.get(repositoryId);
	}

	/**
	 * Returns a map where the key is the repository id and the value is the last change set date
	 */
	public Map<Integer, Date> findLastChangeSetDateByRepository(final Collection<Integer> repositoryIds) {
		if (repositoryIds == null || repositoryIds.isEmpty()) {
			return new HashMap<Integer, Date>(0);
		}

		final Map<String, Object> parameters = new HashMap<String, Object>(2);
		final Map<Integer, Date> result = new HashMap<Integer, Date>(repositoryIds.size());

		parameters.put("repositoryIds", repositoryIds);
		final List<ScmChangeSetDto> changes = findList("findLastCommitDateByRepository", parameters);

		for (ScmChangeSetDto change : changes) {
			final Date last_submitted_at = change.getSubmittedAt();
			final Integer repoId = change.getRepository().getId();
			result.put(repoId, last_submitted_at);
		}

		return result;
	}

	/**
	 * Unlike the other count methods, this passes a null count through unchanged.
	 */
	public Integer findChangeSetCount(boolean onlyNotIndexed) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(2);

		parameters.put("onlyNotIndexed", onlyNotIndexed);

		return (Integer) super.findObject("findScmChangeSetCount", parameters);
	}

	/**
	 * Reads only the first page, at most 500 rows (page 0, size 500), and does not go through
	 * findById. The referenced entities are bulk-loaded into the cache before each commit is
	 * resolved against it.
	 */
	public List<ScmChangeSetDto> findNotIndexed(boolean onlyNotIndexed) {
		final Map<String, Object> parameters = new HashMap<String, Object>(2);

		parameters.put("onlyNotIndexed", onlyNotIndexed);
		List<ScmChangeSetDto> found = findList("findScmChangeSet", parameters, 0, 500);

		if (found != null && found.size() > 0) {
			final EntityCache cache = EntityCache.getInstance(null);
			preparePermissionCheck(cache, found);

			for (ScmChangeSetDto commit : found) {
				createCacheEntry(cache, commit);
			}
		}

		return found;
	}

	/**
	 * The flag selects one of two update statements. Both get an IN clause on column "id", and an
	 * empty id list skips the update.
	 */
	public void setIndexed(final List<?> ids, final boolean indexed) {
		final List<?> unboxed = PersistenceUtils.grabIds(ids);

		if (unboxed != null && !unboxed.isEmpty()) {
			update(indexed ? "updateScmChangeSetAsIndexed" : "updateScmChangeSetNotIndexed", dataAccessSupport.getDatabaseProvider().getInClause("id", unboxed));
		}
	}

	public void setAllUnIndexed() {
		// A null parameter map: every change set is marked not indexed.
		super.update("updateScmChangeSetNotIndexed", (Map<String, Object>) null);
	}

	/**
	 * Every boundary starts as a clone of today. yesterday goes back 1 day, last30Days goes back
	 * 30 days, thisMonth moves to day 1 of the month and thisYear to day 1 of the year. The time
	 * of day that getToday sets carries over to all of them.
	 */
	public ScmChangeSetStatsDto findChangeSetStatsByRepository(Integer repositoryId) {
		final Calendar today = Calendar.getInstance();
		today.setTime(PersistenceUtils.getToday());

		final Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		final Calendar thisWeek = (Calendar) today.clone();
		// Sets the date to the locale's first weekday of the current week.
		thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());

		final Calendar thisMonth = (Calendar) today.clone();
		thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getMinimum(Calendar.DAY_OF_MONTH));

		final Calendar last30Days = (Calendar) today.clone();
		last30Days.add(Calendar.DAY_OF_YEAR, -30);

		final Calendar thisYear = (Calendar) today.clone();
		thisYear.set(Calendar.DAY_OF_YEAR, thisYear.getMinimum(Calendar.DAY_OF_YEAR));

		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("repositoryId", repositoryId);
		parameters.put("today", today.getTime());
		parameters.put("yesterday", yesterday.getTime());
		parameters.put("thisWeek", thisWeek.getTime());
		parameters.put("thisMonth", thisMonth.getTime());
		parameters.put("last30Days", last30Days.getTime());
		parameters.put("thisYear", thisYear.getTime());

		return (ScmChangeSetStatsDto) super.findObject("findScmChangeSetStats", parameters);
	}

	/**
	 * Each row's id is used as the user id, its string value as the name and its typeId as the
	 * count. A user not in the cache becomes a UserDto with a null id and that name. The TreeMap
	 * uses UserDto ordering, so rows that compare equal are summed, for example 3 and 5 become 8.
	 */
	public Map<UserDto, Integer> findChangeSetStatsByRepositoryGroupedBySubmitters(final Integer repositoryId) {
		Map<UserDto, Integer> result = Collections.emptyMap();

		if (repositoryId != null) {
			final List<IdentifiableFieldValueDto> countsPerUser = findListById("findCommitStatsByRepositoryGroupedBySubmitters", repositoryId);
			if (countsPerUser != null && countsPerUser.size() > 0) {
				final EntityCache cache = EntityCache.getInstance(null);
				result = new TreeMap<UserDto, Integer>();

				for (IdentifiableFieldValueDto entry : countsPerUser) {
					UserDto user = cache.getUser(entry.getId());
					if (user == null) {
						user = new UserDto(null, entry.getStringValue());
					}

					if (result.containsKey(user)) {
						final Integer previousCount = result.get(user);

						if (previousCount != null) {
							result.put(user, new Integer(entry.getTypeId().intValue() + previousCount.intValue()));
						} else {
							result.put(user, entry.getTypeId());
						}
					} else {
						result.put(user, entry.getTypeId());
					}
				}
			}
		}

		return result;
	}

	/**
	 * The submission time is copied into a new Date, or set to now when missing. A missing
	 * submitter becomes a user with id -1. The repository is taken from the cache only when the
	 * change set has no project id.
	 */
	private static void prepareChangeSet(final ScmChangeSetDto changeSet, final EntityCache cache) {
		Date changeSetSubmittedAt = changeSet.getSubmittedAt();
		if (changeSetSubmittedAt == null) {
			changeSetSubmittedAt = new Date();
		} else {
			changeSetSubmittedAt = new Date(changeSetSubmittedAt.getTime());
		}

		changeSet.setSubmittedAt(changeSetSubmittedAt);

		if (changeSet.getSubmitter() == null) {
			UserDto user = new UserDto();
			user.setId(Integer.valueOf(-1));
			changeSet.setSubmitter(user);
		}

		if (changeSet.getProject() == null || changeSet.getProject().getId() == null) {
			changeSet.setRepository(cache.getRepository(changeSet.getRepository()));
		}
	}

	/**
	 * Collects ids across all commits so that each entity type is loaded into the cache in one
	 * call, and createCacheEntry can then find them there.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ScmChangeSetDto> commits) {
		Set<Integer> repositoryIds = new HashSet<Integer>();
		Set<Integer> pushIds = new HashSet<Integer>();
		Set<Integer> trackerIds = new HashSet<Integer>();

		for (ScmChangeSetDto commit : commits) {
			if (commit.getRepository() != null && commit.getRepository().getId() != null) {
				repositoryIds.add(commit.getRepository().getId());
			}
			if (commit.getPush() != null && commit.getPush().getId() != null) {
				pushIds.add(commit.getPush().getId());
			}
			List<String> mergedFrom = commit.getMergedFromList();
			if (mergedFrom != null && mergedFrom.size() > 0) {
				for (String repoId : mergedFrom) {
					if (repoId != null) {
						try {
							// Merged-from values are parsed with Integer.decode, so "0x1F" is read
							// as hex and "010" as octal. Values that cannot be parsed are ignored.
							repositoryIds.add(Integer.decode(repoId));
						} catch (Throwable ex) {
							// NOOP
						}
					}
				}
			}

			if (commit.getTrackerItems() != null && commit.getTrackerItems().size() > 0) {
				for (TrackerItemDto task : commit.getTrackerItems()) {
					// The task's getVersion() value is collected as a tracker id, the same value
					// createCacheEntry passes to cache.getTracker.
					if (task.getVersion() != null) {
						trackerIds.add(task.getVersion());
					}
				}
			}

		}

		cache.load(EntityCache.REPOSITORY_TYPE, repositoryIds);
		cache.load(ScmPushDaoImpl.PUSH_TYPE, pushIds);
		cache.load(EntityCache.TRACKER_TYPE, trackerIds);
	}

	/**
	 * With no cache user, or no cache, the commit is returned unchanged. Otherwise null is
	 * returned when its repository is not in the cache or lacks the "scm_repository_browse"
	 * permission for that user.
	 */
	@Override
	public ScmChangeSetDto checkPermissions(EntityCache cache, ScmChangeSetDto commit) {
		if (cache != null && cache.getUser() != null && commit != null) {
			// User does not have view permission from the repository
			if (cache.getRepository(commit.getRepository()) == null
					|| !cache.getUserPermissions(EntityCache.REPOSITORY_TYPE, commit.getRepository().getId()).contains("scm_repository_browse")) {
				return null;
			}
		}
		return commit;
	}

	/**
	 * Changes the commit in place. The submitter is replaced only when the cache has one, while
	 * the push (if set) and the repository are always replaced by their cached values, which may
	 * be null.
	 */
	@Override
	public ScmChangeSetDto createCacheEntry(EntityCache cache, ScmChangeSetDto commit) {
		if (cache != null && commit != null) {
			UserDto submitter = cache.getUser(commit.getSubmitter());
			if (submitter != null) {
				commit.setSubmitter(submitter);
			}

			if (commit.getPush() != null) {
				commit.setPush((ScmPushDto) cache.get(ScmPushDaoImpl.PUSH_TYPE, commit.getPush().getId()));
			}

			commit.setRepository(cache.getRepository(commit.getRepository()));

			Set<TrackerItemDto> tasks = commit.getTrackerItems();
			if (tasks != null && tasks.size() > 0) {
				// Tasks whose tracker is not in the cache are removed through the iterator, which
				// avoids a ConcurrentModificationException on the set.
				Iterator<TrackerItemDto> tid = tasks.iterator();
				while(tid.hasNext()) {
					TrackerItemDto task = tid.next();
					TrackerDto tracker = cache.getTracker(task.getVersion());
					if (tracker != null) {
						task.setTracker(tracker);
					} else {
						tid.remove();
					}
				}
			}

			Set<ScmChangeFileDto> files = commit.getChangeFiles();
			if ( files != null && files.size() > 0 ) {
				for (ScmChangeFileDto file : files) {
					file.setScmChangeSet(commit);
				}

				// Directory filtering needs both a cache user and the directory-permission
				// controller. The commit's file set is replaced with the filtered one.
				if (cache.getUser() != null) {
					// filter change-sets by directory access permission
					if ( scmRepositoryAccessController != null && scmRepositoryAccessController instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
						final ScmRepositoryAccessControllerWithDirectoryPermissions dirPermissionsController = (ScmRepositoryAccessControllerWithDirectoryPermissions) scmRepositoryAccessController;
						final Set<ScmChangeFileDto> filtered = dirPermissionsController.filter(cache.getUser(), commit.getRepository(), files);

						// replace change files of the change-set with the filtered ones
						commit.setChangeFiles(filtered);
					}
				}
			}
		}

		return commit;
	}

	/**
	 * Supplies this class's logger to the base class.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

}
