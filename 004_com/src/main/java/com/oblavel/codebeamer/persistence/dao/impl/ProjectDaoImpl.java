/*
 * Stores and loads projects and their related data through named iBATIS statements, and is reached
 * through one shared instance. Writes run inside transactions, and create, update and delete then
 * clear both the session cache and the SQL map data cache so that no stale project is served
 * afterwards. Project reads are registered in the per-user EntityCache. Name and key lookups also
 * keep read-only copies in the DAO's cache model. The same instance handles daily statistics, join
 * requests and document summaries, and the ids, lists and cache entries all pass through
 * PersistenceUtils and EntityCache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ProjectDaoImpl extends AbstractReferableDaoImpl<ProjectDto> implements ProjectDao {

	private static final Logger logger = Logger.getLogger(ProjectDaoImpl.class);

	/**
	 * Created when the class loads. getInstance hands out this instance, and callers are expected
	 * to use it instead of the protected constructor.
	 */
	private static final ProjectDao instance = new ProjectDaoImpl();

	/**
	 * Used only by delete, to collect the project's role ids before the groups and roles are
	 * removed.
	 */
	private static final RoleDao roleDao = RoleDaoImpl.getInstance();

	/**
	 *
	 * Returns the singleton instance of the DAO.
	 *
	 * @return the singleton instance of the DAO
	 */
	public static ProjectDao getInstance() {
		return instance;
	}

	/**
	 *
	 * Constructor.
	 *
	 */
	protected ProjectDaoImpl() {
		// Passes the name of the cache model and the read-only DTO type to the base class.
		// createCacheEntry and findByName rely on both.
		super(2, ProjectDto.class, "Project.project-cache", ReadOnlyProjectDto.class);
	}

	/**
	 *
	 * Creates a new object in the database.
	 *
	 * @param project Reference to the Project who's data need to inserted in the database as a new object
	 */
	public void create(final ProjectDto project) {
		// A caller-supplied creation time is kept. Only a missing one is set to the current time.
		if (project.getCreatedAt() == null) {
			project.setCreatedAt(new Date());
		}
		// Trims the fields before the insert so that a blank name, key or description is never
		// stored as whitespace.
		preProcessData(project);

		doInTransaction(new TransactionCallback<ProjectDto>() {
			public ProjectDto doInTransaction(SqlMapClient sqlMap, TransactionStatus arg) throws Exception {
				sqlMap.insert("createProject", project);
				// Reads the id from the project after createProject has run, so the insert must
				// have set it. Both inserts share one transaction and either both succeed or both
				// roll back.
				sqlMap.insert("createDefaultArtifactStatus", project.getId());
				return project;
			}
		});
		clearCache();
	}

	/**
	 *
	 * Updates the provided Project DTO object in database.
	 *
	 * @param project Reference to the Project who's data need to update in the database
	 */
	public void update(ProjectDto project) {
		preProcessData(project);
		// The session entry is evicted only when at least one row actually changed. The global
		// clearCache below runs in every case.
		if (update("updateProject", project) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.PROJECT_TYPE, project.getId());
			}
		}
		clearCache();
	}

	/**
	 * trimToNull turns empty or whitespace-only values into null. A missing description is then
	 * copied from the trimmed name, so for example a description of "  " with the name "Alpha"
	 * becomes "Alpha". If the name is also blank, both stay null.
	 */
	protected void preProcessData(ProjectDto project) {
		project.setName(StringUtils.trimToNull(project.getName()));
		project.setKeyName(StringUtils.trimToNull(project.getKeyName()));
		project.setDescription(StringUtils.trimToNull(project.getDescription()));
		if (project.getDescription() == null) {
			logger.warn("Reset description of project: " + project.getId() + " to its name");
			project.setDescription(project.getName());
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#delete(java.lang.Integer)
	 */
	public void delete(final Integer projectId) {
		// A null id does nothing and does not touch the caches.
		if (projectId == null) {
			return;
		}

		doInTransaction(2, new TransactionCallback<Void>() {
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus arg1) throws Exception {

				// The role ids are read before any row is deleted, because deleteGroup below would
				// remove the data the role lookup depends on.
				List<Integer> roleIds = PersistenceUtils.grabIds(roleDao.findByProjectId(projectId));

				// delete project groups
				Map<String, Object> params = new HashMap<String, Object>(2);
				// The parameter is a raw SQL fragment built from the Integer id, not a bound
				// value.
				params.put("projectIdInClause", "proj_id = " + projectId);
				sqlMap.delete("deleteGroup", params);

				// delete roles
				if (roleIds != null && !roleIds.isEmpty()) {
					sqlMap.delete("deleteRole", roleIds);
				}

				// SCM data
				List<Integer> repositoryIds = sqlMap.queryForList("findProjectRepositoryIds", projectId);
				if (repositoryIds != null && repositoryIds.size() > 0) {
					// Change set ids are collected for all repositories of the project at once.
					// Their dependent rows (tasks, files, activities) are removed before the
					// change sets themselves.
					List<Integer> changeSetIds = findListByIds("findChangeSetIdsByRepositoryIds", repositoryIds);
					if (changeSetIds != null && changeSetIds.size() > 0) {
						batch(sqlMap, 3, 1000, "deleteScmChangeSetTasks", changeSetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSetFiles", changeSetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSetActivities", changeSetIds);
						batch(sqlMap, 3, 1000, "deleteScmChangeSet", changeSetIds);
					}

					// These repository statements pass the repository list size to batch, while
					// the change set and tracker statements pass the fixed values 1000 and 100.
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceCodeStats", repositoryIds);

					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceXref", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceJtags", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceSymbols", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceComments", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceFiles", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceDirs", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryNavigationHistory", repositoryIds);

					// references and associations of the repositories
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryReferenceFilters", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteAssociationsToRepository", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryAssociations", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteReferencesToRepository", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryReferences", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryLabels", repositoryIds);

					// user settings, repository
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySubscriptions", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryPushs", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryConfig", repositoryIds);
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepositoryGroup", repositoryIds);
					// The repository rows go last, after every statement keyed by their ids.
					batch(sqlMap, 3, repositoryIds.size(), "deleteRepository", repositoryIds);
				}

				List<Integer> trackerIds = sqlMap.queryForList("findProjectTrackerIds", projectId);
				if (trackerIds != null && trackerIds.size() > 0) {

					// delete associations to tracker items
					batch(sqlMap, 3, 100, "deleteTrackerItemsAssociations", trackerIds);
					batch(sqlMap, 3, 100, "deleteAssociationsToTrackerItems", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerItemsReferences", trackerIds);
					batch(sqlMap, 3, 100, "deleteReferencesToTrackerItems", trackerIds);

					// user settings, tracker items
					batch(sqlMap, 3, 100, "deleteTrackerItemsRatings", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerItemsLabels", trackerIds);

					batch(sqlMap, 3, 100, "deleteTrackerItemsByTracker", trackerIds);
					batch(sqlMap, 3, 100, "deleteTracker", trackerIds);
					// user settings, tracker
					batch(sqlMap, 3, 100, "deleteTrackerViews", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerLabels", trackerIds);

					// associations
					batch(sqlMap, 3, 100, "deleteTrackerReferences", trackerIds);
					batch(sqlMap, 3, 100, "deleteReferencesToTracker", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerAssociations", trackerIds);
					batch(sqlMap, 3, 100, "deleteAssociationsToTracker", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerStatsByTracker", trackerIds);
					batch(sqlMap, 3, 100, "deleteTrackerReferenceFilters", trackerIds);
				}

				// delete associations and references to project object.
				sqlMap.delete("deleteProjectActivityLog", projectId);
				sqlMap.delete("deleteProjectNavigationHistory", projectId);
				sqlMap.delete("deleteProjectObjectAssociations", projectId);
				sqlMap.delete("deleteAssociationsToProjectObjects", projectId);
				sqlMap.delete("deleteProjectObjectReferences", projectId);
				sqlMap.delete("deleteReferencesToProjectObjects", projectId);
				sqlMap.delete("deleteProjectReferenceFilters", projectId);

				// cleanup user settings related to project
				sqlMap.delete("deleteProjectObjectRatings", projectId);
				sqlMap.delete("deleteProjectObjectLabels", projectId);

				// delete associations and references to the project.
				sqlMap.delete("deleteProjectAssociations", projectId);
				sqlMap.delete("deleteAssociationsToProject", projectId);
				sqlMap.delete("deleteProjectReferences", projectId);
				sqlMap.delete("deleteReferencesToProject", projectId);

				sqlMap.delete("deleteProject", projectId);

				return null;
			}
		});
		// Runs after the transaction returns, so the caches are flushed only once the callback has
		// completed.
		clearCache();
	}

	@Override
	public List<ProjectDto> findAll() {
		// Calls findProject with no parameters, so no id filter is applied.
		List<ProjectDto> projects = findList("findProject");
		return projects;
	}

	@Override
	public List<ProjectDto> findAll(UserDto user) {
		// Loads the full list and registers it in the EntityCache of the given user. The result of
		// put is returned, not the raw query list.
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, findAll());
	}

	@Override
	protected ProjectDto findObjectById(UserDto user, Integer projectId) {
		return findDtoById("findProjectById", projectId);
	}

	@Override
	protected List<ProjectDto> findListByIds(UserDto user, Collection<Integer> projectIds) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		// Builds a vendor-specific IN clause on project.proj_id and reuses the generic findProject
		// statement with it.
		params.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("project.proj_id", projectIds));
		return findList("findProject", params);
	}

	public List<ProjectDto> findNotIndexed(boolean onlyNotIndexed) {
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// Registers the results in the EntityCache for a null user, not for any particular user.
		return EntityCache.getInstance(null).put(EntityCache.PROJECT_TYPE, findList("findProjectNotIndexed", params));
	}

	public void setIndexed(List<?> ids, boolean indexed) {
		// Reduces the list to plain ids. A null or empty result leaves all flags unchanged.
		ids = PersistenceUtils.grabIds(ids);
		if(ids == null || ids.isEmpty()) {
			return;
		}
		// The flag only chooses between the two statements. Both receive the same IN clause on
		// proj_id.
		update(indexed ? "updateProjectAsIndexed" : "updateProjectNotIndexed",
				dataAccessSupport.getDatabaseProvider().getInClause("proj_id", ids));
	}

	public void setAllUnIndexed() {
		// The cast picks the Map overload of update. Passing null gives the statement no IN
		// clause, unlike setIndexed.
		super.update("updateProjectNotIndexed", (Map) null);
	}

	@SuppressWarnings("unchecked")
	public List<ProjectDto> findByCriteria(Criteria criteria) {
		return findByCriteria(null, criteria);
	}
	public List<ProjectDto> findByCriteria(UserDto user, Criteria criteria) {
		// Runs the criteria through the base class and puts the results into the EntityCache of
		// the given user, or of a null user for the one-argument form.
		List<ProjectDto> projects = (List<ProjectDto>)findListByCriteria("findProjectByCriteria", criteria);
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, projects);
	}

	public ProjectDto findByKeyName(UserDto user, String keyName) {
		return findByName(user, null, keyName);
	}

	public ProjectDto findByName(String name) {
		return findByName(null, name, null);
	}

	public ProjectDto findByName(UserDto user, String name) {
		return findByName(user, name, null);
	}

	@SuppressWarnings("unchecked")
	protected ProjectDto findByName(UserDto user, String name, String keyName) {
		if (StringUtils.isBlank(name) && StringUtils.isBlank(keyName)) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (!StringUtils.isBlank(name)) {
			params.put("name", name);
		}
		if (!StringUtils.isBlank(keyName)) {
			params.put("keyName", keyName);
		}

		CacheModel cache = getCacheModel();
		// The key is built from the statement name and the same parameter map, so each name/key
		// pair gets its own cache entry.
		CacheKey cacheKey = getCacheKey("findProject", params);
		List<? extends ProjectDto> projects = (List<? extends ProjectDto>) cache.getObject(cacheKey);
		ProjectDto project = null;
		if (projects == null) {
			// On a miss, the first row is taken and only a read-only copy of it is cached. An
			// empty list is cached for no match, so repeated misses do not query again until the
			// cache is flushed.
			if ((projects = findList("findProject", params)) != null && projects.size() > 0) {
				project = (ProjectDto)projects.get(0);
            	projects = Collections.singletonList(new ReadOnlyProjectDto(project));
			} else {
				projects = Collections.emptyList();
			}
			cache.putObject(cacheKey, projects);
		} else if (projects.size() > 0) {
			// On a hit, a clone of the cached read-only entry is used, so callers never get the
			// cached object itself.
			project = (ProjectDto) projects.get(0).clone();
		}
		if (project != null) {
			EntityCache session = EntityCache.getInstance(user);
			// If this user's EntityCache already holds the project, that instance is returned and
			// the freshly loaded one is dropped. This keeps one object per id within the cache.
			if (session.containsKey(EntityCache.PROJECT_TYPE, project.getId())) {
				project = session.getProject(project.getId());
			} else {
				project = session.put(EntityCache.PROJECT_TYPE, project);
			}
		}
		return project;
	}

	/**
	 * Return the date of the oldest createdAt project
	 *
	 * @return Date object of the oldest project
	 */
	public Date findOldestCreatedAt() {

		Date date = null;
		// Scans every project in memory and returns null when there are none. Each project must
		// have a creation date. For example, dates of March, January and February yield January.
		for (ProjectDto project : findAll()) {
			if (date == null || project.getCreatedAt().before(date)) {
				date = project.getCreatedAt();
			}
		}

		return date;
	}

	/**
	 *
	 * Creates a new DailyProjectStatsDto instance in the DB.
	 *
	 * @param stats the daily project stats data
	 */
	public void createDailyProjectStats(final DailyProjectStatsDto stats) {
		// A null stats object or one with no project is ignored without opening a transaction.
		if (stats == null || stats.getProject() == null) {
			return;
		}
		doInTransaction(new TransactionCallback<DailyProjectStatsDto>() {
			public DailyProjectStatsDto doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				Date date = stats.getDate();
				if (date == null) {
					// A missing date is written back into the stats object, so the inserted row
					// and the caller both see the same time.
					stats.setDate(date = new Date());
				}
				Map<String, Object> paramaters = new HashMap<String, Object>(4);
				paramaters.put("projectId", stats.getProject().getId());
				// Truncates the date to midnight so the delete matches the whole day. For example,
				// 14:30 on a given day becomes 00:00. The delete before the insert leaves at most
				// one row per project and day.
				paramaters.put("date", DateUtils.truncate(date, Calendar.DATE));
				sqlMap.delete("deleteDailyProjectStats", paramaters);
				sqlMap.insert("createDailyProjectStats", stats);

				return stats;
			}
		});
	}

	/**
	 *
	 * Removes all records for the given project and/or optional date.
	 *
	 * @param projectId the project id
	 * @param date the date query condition or null
	 */
	public void deleteDailyProjectStats(final Integer projectId, final Date date) {
		if (projectId == null) {
			return;
		}
		doInTransaction(new TransactionCallback<Void>() {
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus status) throws Exception {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("projectId", projectId);
				// Without a date, every stats row of the project is deleted. Unlike
				// createDailyProjectStats, the date is passed as given, not truncated.
				if (date != null) {
					params.put("date", date);
				}
				sqlMap.delete("deleteDailyProjectStats", params);

				// do the same for the repositories
				List<Integer> repositoryIds = sqlMap.queryForList("findProjectRepositoryIds", projectId);
				if (repositoryIds != null && repositoryIds.size() > 0) {

					// delete the daily source code stats of the given date if date is set
					if (date != null) {
						// Builds one parameter map per repository, each pairing a repository id
						// with the date, so batch can run the statement once per repository.
						List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>(repositoryIds.size());
						for (Integer repositoryId : repositoryIds) {
							params = new HashMap<String, Object>(4);
							params.put("repositoryId", repositoryId);
							params.put("date", date);
							paramList.add(params);
						}
						batch(sqlMap, 3, repositoryIds.size(), "deleteDailySourceCodeStats", paramList);
					} else {
						// or else delete all the entries with those IDs

						batch(sqlMap, 3, repositoryIds.size(), "deleteRepositorySourceCodeStats", repositoryIds);
					}
				}
				return null;
			}
		});
	}

	public void createJoinRequest(JoinProjectRequestDto request) {
		if( request == null) {
			return;
		}
		if(request.getCreatedAt() == null) {
			request.setCreatedAt(new Date());
		}
		// Every new request gets the status "A", which is the value findRequestsPending and
		// findRequestsAwaitingForApproval filter on.
		request.setStatus("A");
		create("createProjectJoinReuest", request);
	}

	public List<JoinProjectRequestDto> findRequestsPending(UserDto user) {
		List<JoinProjectRequestDto> result = Collections.emptyList();
		// A missing user or user id yields an empty immutable list without a query.
		if(user == null || user.getId() == null) {
			return result;
		}
		Map<String, Object> param = new HashMap<String, Object>(4);
		// The user id is sent as a one-element list under userIds.
		param.put("userIds", PersistenceUtils.createSingleItemList(user.getId()));
		param.put("status", "A");
		result = findList("findProjectJoinRequest", param);
		result = resolveReferences(user, result);
		return result;
	}

	public List<JoinProjectRequestDto> findRequestsAwaitingForApproval(UserDto user, Collection<?> projectIds) {
		List<JoinProjectRequestDto> result = Collections.emptyList();
		projectIds = PersistenceUtils.grabIds(projectIds);
		// An empty id collection returns an empty list. A null collection instead omits the
		// project filter, so requests for every project with status "A" are returned.
		if(projectIds != null && projectIds.isEmpty()) {
			return result;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		if(projectIds != null) {
			param.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("project.proj_id", projectIds));
		}
		param.put("status", "A");
		result = findList("findProjectJoinRequest", param);
		result = resolveReferences(user, result);
		return result;
	}

	public List<JoinProjectRequestDto> findRequestsById(Collection<?> requestIds) {
		List<JoinProjectRequestDto> result = Collections.emptyList();
		requestIds = PersistenceUtils.grabIds(requestIds);
		// Missing or empty ids return an empty list. resolveReferences is called with a null user.
		if(requestIds == null || requestIds.isEmpty()) {
			return result;
		}
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("requestIdInClause", DatabaseProviderFactory.getProvider().getInClause("request.id", requestIds));
		result = findList("findProjectJoinRequestRequestByIds", parameters);
		result = resolveReferences(null, result);
		return result;
	}

	protected List<JoinProjectRequestDto> resolveReferences(UserDto user, List<JoinProjectRequestDto> requests) {
		if (requests != null && !requests.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			// Loads all referenced projects into the cache in one step, so the getProject calls in
			// the loop below do not each need their own query.
			cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(requests));
			for (JoinProjectRequestDto request : requests) {
				ProjectDto project = cache.getProject(request.getProject());
				if (project != null) {
					// The project reference is replaced only when the cache resolves it. The user
					// reference is always replaced by whatever the cache returns.
					request.setProject(project);
				}
				request.setUser(cache.getUser(request.getUser()));
			}
		}
		return requests;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#deleteRequests(java.util.Collection)
	 */
	public void deleteRequests(Collection<?> requestIds) {
		requestIds = PersistenceUtils.grabIds(requestIds);
		if(requestIds == null || requestIds.isEmpty()) {
			return;
		}
		// Runs nothing for null or empty input. Otherwise a single delete with an IN clause on id
		// removes all the given requests.
		delete("deleteProjectJoinRequestByIds", DatabaseProviderFactory.getProvider().getInClause("id", requestIds));
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findProjectDocumentSummary()
	 */
	public List<ProjectDocumentSummaryDto> findProjectDocumentSummary() {
		// A placeholder row named "--" is prepended to the project summaries, so the result always
		// has at least one entry, even when no project exists.
		ProjectDocumentSummaryDto noProject = new ProjectDocumentSummaryDto();
		noProject.setName("--");
		List<ProjectDocumentSummaryDto> result = findList("findProjectSummary");
		if(result == null || result.isEmpty()) {
			result = PersistenceUtils.createSingleItemList(noProject);
		} else {
			// Inserts into the list returned by findList, so that list must be modifiable.
			result.add(0, noProject);
		}
		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("type_file", ArtifactConstants.DOCUMENT_TYPES_TO_COUNT);
		param.put("type_dir", 2);
		// The statistics are keyed by project id. Rows without a matching entry keep their
		// original counts.
		Map<Integer, ProjectDocumentSummaryDto> statistics = PersistenceUtils.createLookupMap(findList("findProjectDocumentSummary", param));
		for(ProjectDocumentSummaryDto project : result) {
			ProjectDocumentSummaryDto summary = statistics.get(project.getId());
			if(summary != null) {
				project.setExistingDirs(summary.getExistingDirs());
				project.setDeletedDirs(summary.getDeletedDirs());
				project.setExistingFiles(summary.getExistingFiles());
				project.setDeletedFiles(summary.getDeletedFiles());
			}
		}
		return result;
	}

	public void clearCache() {
	    // Resets the session cache and flushes the iBATIS data cache, which includes the model
	    // that findByName uses.
	    SessionCache.reset();
		getSqlMapInstance().flushDataCache();
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ProjectDto> projects) {
		// Preloads the user's roles for all given projects in one call, so later checkPermissions
		// calls can be answered from the cache.
		cache.getUserProjectRoles(PersistenceUtils.grabIds(projects));
	}

	@Override
	public ProjectDto checkPermissions(EntityCache cache, ProjectDto project) {
		// With no cache or no user, the project is returned unchanged. Otherwise it is returned
		// only if the user holds at least one role in it, and null is returned if not.
		return cache == null || cache.getUser() == null || !cache.getUserProjectRoles(project.getId()).isEmpty() ?
				project : null;
	}

	@Override
	public ProjectDto createCacheEntry(EntityCache cache, ProjectDto project) {
	    if (project != null) {
            // Resolves the creator to the cached user before wrapping the project. A null project
            // is passed through unchanged.
            project.setCreatedBy(cache.getUser(project.getCreatedBy()));
            project = new ReadOnlyProjectDto(project);
	    }
		return project;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
