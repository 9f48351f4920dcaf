/*
 * Stores and loads projects through iBATIS SQL maps. It creates, updates and deletes project rows
 * along with their dependent data, finds projects by id, name, key name or criteria, records
 * per-day statistics, and manages join requests. Writes that span several statements share one
 * pattern: start a transaction, run the statements, commit, and end the transaction in finally.
 * Finders pass their results through the per-user EntityCache, which calls back into
 * preparePermissionCheck, checkPermissions and createCacheEntry. Writes that change projects call
 * clearCache, which resets the session cache and flushes the SQL map data cache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetItemDao;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeMetricTrendDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectSourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.Arrays;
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

/**
 * Project Data Access Object.
 */
public class ProjectDaoImpl extends AbstractReferableDaoImpl<ProjectDto> implements ProjectDao {
	private static final Logger logger = Logger.getLogger(ProjectDaoImpl.class);
	
	/**
	 * The single shared instance handed out by getInstance; the constructor is protected, so other
	 * code goes through getInstance.
	 */
	private static final ProjectDao instance = new ProjectDaoImpl();

	/**
	 * These collaborating DAOs come from their own singletons. Roles and working-set items are
	 * used when a project is deleted, and charts are used for the last source code statistics.
	 */
	private static final RoleDao roleDao = RoleDaoImpl.getInstance();
	private static final WorkingSetItemDao workingSetItemDao = WorkingSetItemDaoImpl.getInstance();
	private static final ChartDao chartDao = ChartDaoImpl.getInstance();

	public static ProjectDao getInstance() {
		return instance;
	}

	protected ProjectDaoImpl() {
		// Gives the base class the DTO type, the name of the SQL map cache and the read-only DTO
		// type.
		super(ProjectDto.class, "Project.project-cache", ReadOnlyProjectDto.class);
	}
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#create(com.oblavel.codebeamer.persistence.dto.ProjectDto)
	 */
	public void create(final ProjectDto project) {
		// A caller-supplied creation time is kept; only a missing one defaults to now.
		if (project.getCreatedAt() == null) {
			project.setCreatedAt(new Date());
		}
		// Normalises the text fields before insert, so blank values are stored as null and a
		// missing description becomes the name.
		preProcessData(project);

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			// Both inserts run in one transaction, so the project row and its default artifact
			// status are committed together.
			sqlMap.startTransaction();
			String sqlId;
			sqlId = "createProject";
			getLogger().info(sqlId);
			sqlMap.insert(sqlId, project);
			sqlId = "createDefaultArtifactStatus";
			getLogger().warn(sqlId);
			// The project id passed here is the one the project carries after createProject has
			// run.
			sqlMap.insert(sqlId, project.getId());
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				// endTransaction runs on success and on failure; when commitTransaction was not
				// reached, the work is not kept.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
			// The caches are cleared even when the insert failed.
			clearCache();
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#update(com.oblavel.codebeamer.persistence.dto.ProjectDto)
	 */
	public void update(final ProjectDto project) {
		preProcessData(project);

		// update returns the number of changed rows, and only a real change drops this project's
		// entry from the current session cache.
		if (update("updateProject", project) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.PROJECT_TYPE, project.getId());
			}
		}

		// Runs whether or not a row changed.
		clearCache();
	}

	/**
	 * Trims name, key name, description and top directory to null. For example, a name of "  Alpha
	 * " becomes "Alpha" and a description of "   " becomes null, which is then replaced by
	 * "Alpha". If the name is also blank, the description stays null.
	 */
	protected void preProcessData(final ProjectDto project) {
		project.setName(StringUtils.trimToNull(project.getName()));
		project.setKeyName(StringUtils.trimToNull(project.getKeyName()));
		project.setDescription(StringUtils.trimToNull(project.getDescription()));
		if (project.getDescription() == null) {
			logger.warn("Reset description of project: " + project.getId() + " to its name"); 
			project.setDescription(project.getName());	// always set name into description if missing
		}
		project.setTopDirectory(StringUtils.trimToNull(project.getTopDirectory()));
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#delete(java.lang.Integer)
	 */
	public void delete(final Integer projectId) {
		// A null id deletes nothing and leaves the caches untouched.
		if (projectId == null) {
			return;
		}
		// The role ids are collected before the transaction starts, because the roles are removed
		// by id inside it.
		List<Integer> roleIds = PersistenceUtils.grabIds(roleDao.findByProjectId(projectId));

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			{
				// Groups are deleted through a database-specific IN clause built over a
				// one-element id list.
				List<Integer> projectIds = PersistenceUtils.createSingleItemList(projectId);
				Map<String, Object> params = new HashMap<String, Object>(2);
				params.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("proj_id", projectIds));
				sqlMap.delete("deleteGroup",  params);
			}
			// Skips the role delete when the project has no roles, so the statement never gets an
			// empty list.
			if (roleIds != null && !roleIds.isEmpty()) {
				sqlMap.delete("deleteRole", roleIds);				
			}
			// References, associations, labels, ratings and navigation history of the project and
			// its objects are removed before the project row itself.
			sqlMap.delete("deleteProjectReferences", projectId);
			sqlMap.delete("deleteProjectAssociations", projectId);
			sqlMap.delete("deleteProjectObjectLabels", projectId);
			sqlMap.delete("deleteProjectObjectRatings", projectId);
			sqlMap.delete("deleteProjectObjectReferences", projectId);
			sqlMap.delete("deleteProjectObjectAssociations", projectId);
			sqlMap.delete("deleteProjectObjectNavigationHistory", projectId);

			String sqlId;
			sqlId = "deleteProject";
			getLogger().warn(sqlId + " project-id: " + projectId);
			sqlMap.delete(sqlId, projectId);

			// Source index data and SCM data are removed after the project row but before the
			// commit, through the base class delete.
			deleteProjectSourceData(projectId);
			deleteProjectScmData(projectId);

			// Drops the project from any working sets that contain it.
			workingSetItemDao.deleteByItemId(projectId);

			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
			clearCache();
		}
	}
	
	/**
	 * Removes the source code data of the project: files, directories, symbols, tags, comments and
	 * cross references.
	 */
	private void deleteProjectSourceData(final Integer projectId) {
		super.delete("deleteProjectSourceFiles", projectId);
		super.delete("deleteProjectSourceDirs", projectId);
		super.delete("deleteProjectSourceSymbols", projectId);
		super.delete("deleteProjectSourceJtags", projectId);
		super.delete("deleteProjectSourceComments", projectId);
		super.delete("deleteProjectSourceXref", projectId);
	}
	
	/**
	 * Removes the SCM data of the project, clearing change files, notifications and tasks before
	 * the change sets they belong to.
	 */
	private void deleteProjectScmData(final Integer projectId) {
		super.delete("deleteProjectScmChangeFiles", projectId);
		super.delete("deleteProjectScmChangeSetNotifications", projectId);
		super.delete("deleteProjectScmChangeSetTasks", projectId);
		super.delete("deleteProjectScmChangeSets", projectId);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findAll()
	 */
	@Override
	public List<ProjectDto> findAll() {
		// Runs the unfiltered project query without the user cache.
		List<ProjectDto> projects = findList("findProject");
		return projects;
	}

	@Override
	public List<ProjectDto> findAll(UserDto user) {
		// Returns the list that EntityCache.put gives back for this user, not the raw query
		// result. Projects for which checkPermissions yields null are candidates for being left
		// out.
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, findAll());
	}

	@Override
	protected ProjectDto findObjectById(UserDto user, Integer projectId) {
		return (ProjectDto) findDtoById("findProjectById", projectId);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#findListByIds(UserDto, java.util.Collection)
	 */
	@Override
	protected List<ProjectDto> findListByIds(UserDto user, Collection<Integer> projectIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		// The column is qualified with the project alias that findProject uses.
		params.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("project.proj_id", projectIds));
		return findList("findProject", params);
	}

	/**
	 * @see ProjectDao#findNotIndexed(boolean)
	 */
	@Override
	public List<ProjectDto> findNotIndexed(boolean onlyNotIndexed) {
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// The cache is taken for no user here, so the result does not depend on a caller.
		return EntityCache.getInstance(null).put(EntityCache.PROJECT_TYPE, findList("findProjectNotIndexed", params));
	}

	/**
	 * @see ProjectDao#setIndexed(List, boolean)
	 */
	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		// grabIds accepts DTOs or ids and reduces them to ids; a null or empty result skips the
		// batch.
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			super.batch(2, indexed ? "updateProjectAsIndexed" : "updateProjectNotIndexed", ids);
		}
	}

	@Override
	public void setAllUnIndexed() {
		// With null parameters, the statement has no project filter and marks every project as not
		// indexed.
		super.update("updateProjectNotIndexed", (Map<String, Object>)null);
	}

	public List<ProjectDto> findByCriteria(Criteria criteria) {
		// Searches without a user.
		return findByCriteria(null, criteria);
	}

	@Override
	public List<ProjectDto> findByCriteria(UserDto user, Criteria criteria) {
		// Runs the criteria query and then filters the result through the user cache.
		List<ProjectDto> projects = findListByCriteria("findProjectByCriteria", criteria);
		return EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, projects);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findByKeyName(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.String)
	 */
	@Override
	public ProjectDto findByKeyName(UserDto user, String keyName) {
		return findByName(user, null, keyName);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findByName(java.lang.String)
	 */
	public ProjectDto findByName(String name) {
		return findByName(null, name, null);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findByName(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.String)
	 */
	@Override
	public ProjectDto findByName(UserDto user, String name) {
		return findByName(user, name, null);
	}

	/**
	 * Finds the first project matching the given name and/or key name.
	 */
	protected ProjectDto findByName(UserDto user, String name, String keyName) {
		// If both the name and the key name are blank, the method returns null without querying.
		if (StringUtils.isBlank(name) && StringUtils.isBlank(keyName)) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		// Only non-blank values become parameters. For example, findByKeyName(user, "ABC") sends
		// only {keyName=ABC}, and findByName("Alpha") sends only {name=Alpha}.
		if (!StringUtils.isBlank(name)) {
			params.put("name", name);
		}
		if (!StringUtils.isBlank(keyName)) {
			params.put("keyName", keyName);
		}

		List<ProjectDto> projects = findList("findProject", params);
		projects = EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, projects);
		// When several projects match after cache filtering, only the first is returned.
		return projects.isEmpty() ? null : projects.get(0);
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findOldestCreatedAt()
	 */
	@Override
	public Date findOldestCreatedAt() {
		// Scans every project and keeps the earliest creation time. For example, 2 March, 5
		// January and 9 February give 5 January. With no projects, the result is null.
		Date date = null;
		for (ProjectDto project : findAll()) {
			if (date == null || project.getCreatedAt().before(date)) {
				date = project.getCreatedAt();
			}
		}
		return date;
	}

	@Override
	public void createDailyProjectStats(final DailyProjectStatsDto stats) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			// A missing date defaults to now and is written back into the stats object before the
			// insert.
			Date date = stats.getDate();
			if (date == null) {
				date = new Date();
				stats.setDate(date);
			}
			Map<String, Object> paramaters = new HashMap<String, Object>(4);
			paramaters.put("projectId", stats.getProject().getId());
			// Truncating to midnight turns 14:30 into 00:00 of the same day. Deleting that day's
			// row and inserting in one transaction makes a rerun on the same day replace the row,
			// not add another.
			paramaters.put("date", DateUtils.truncate(date, Calendar.DAY_OF_MONTH));
			sqlMap.delete("deleteDailyProjectStats", paramaters);
			String sqlId;
			sqlId = "createDailyProjectStats";
			getLogger().info(sqlId + " project-id: " + stats.getProject().getId() + " date: " + date);
			sqlMap.insert(sqlId, stats);
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}
	
	@Override
	public void createDailyProjectSourceCodeStats(final DailyProjectSourceCodeStatsDto stats) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			Date date = stats.getDate();
			if (date == null) {
				date = new Date();
				stats.setDate(date);
			}
			Map<String, Object> paramaters = new HashMap<String, Object>(4);
			paramaters.put("projectId", stats.getProject().getId());
			// As with the project stats, the date is truncated to midnight, so a second run on the
			// same day replaces that day's row instead of adding one.
			paramaters.put("date", DateUtils.truncate(date, Calendar.DAY_OF_MONTH));
			sqlMap.delete("deleteDailyProjectSourceCodeStats", paramaters);
			String sqlId;
			sqlId = "createDailyProjectSourceCodeStats";
			getLogger().info(sqlId + " project-id: " + stats.getProject().getId() + " date: " + date);
			sqlMap.insert(sqlId, stats);
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	public void deleteDailyProjectStats(Integer projectId, Date date) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("projectId", projectId);
		// Without a date, every statistics row of the project is removed; with a date, only the
		// rows matching that value are removed.
		if (date != null) {
			params.put("date", date);
		}
		logger.info("Clear the project statistics: id <" + projectId + ">" + (date != null ? " date <" + date + ">" : "")); 
		// Source code statistics are deleted before project statistics, each through its own
		// base-class call.
		super.delete("deleteDailyProjectSourceCodeStats", params);
		super.delete("deleteDailyProjectStats", params);
	}

	@Override
	public DailyProjectSourceCodeStatsDto getLastDailyProjectSourceCodeStatsDto(Integer projectId) {
		// Asks the chart DAO for the metric summary of this single project and copies the first
		// entry into a new stats DTO. It returns null when there is no summary.
		List<ChartSourceCodeMetricTrendDto> sourceCodeMetrics = chartDao.getSourceCodeMetricSummary(Arrays.asList(projectId));
		if (sourceCodeMetrics != null && !sourceCodeMetrics.isEmpty()) {
			ChartSourceCodeMetricTrendDto chartSourceCodeMetricTrendDto = sourceCodeMetrics.get(0);
			return chartSourceCodeMetricTrendDto.copyToDailyProjectSourceCodeStatsDto(new DailyProjectSourceCodeStatsDto());
		}
		return null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#createJoinRequest(com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto)
	 */
	public void createJoinRequest(final JoinProjectRequestDto request) {
		// A null request is ignored.
		if (request != null) {
			if (request.getCreatedAt() == null) {
				request.setCreatedAt(new Date());
			}
			// Every new request gets status "A", the same value that the pending and
			// awaiting-approval queries filter on.
			request.setStatus("A");
			create("createProjectJoinReuest", request);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findRequestsPending(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public List<JoinProjectRequestDto> findRequestsPending(UserDto user) {
		// Without a user or a user id, the method returns an empty list and runs no query.
		List<JoinProjectRequestDto> result = Collections.emptyList();
		if (user != null && user.getId() != null) {
			Map<String, Object> param = new HashMap<String, Object>(4);
			param.put("userIds", PersistenceUtils.createSingleItemList(user.getId()));
			param.put("status", "A");
			result = findList("findProjectJoinRequest", param);
			result = resolveReferences(user, result);
		}
		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findRequestsAwaitingForApproval(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	public List<JoinProjectRequestDto> findRequestsAwaitingForApproval(UserDto user, Collection<?> projectIds) {
		List<JoinProjectRequestDto> result = Collections.emptyList();
		projectIds = PersistenceUtils.grabIds(projectIds);
		// A null id collection means no project filter, so pending requests of all projects are
		// returned. An empty collection returns an empty list. Any other ids restrict the query to
		// those projects.
		if (projectIds == null || !projectIds.isEmpty()) {
			Map<String, Object> param = new HashMap<String, Object>();
			if (projectIds != null) {
				param.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("project.proj_id", projectIds));
			}
			param.put("status", "A");
			result = findList("findProjectJoinRequest", param);
			result = resolveReferences(user, result);
		}
		return result;
	}

	/**
	 * @see ProjectDao#findRequestsById(Collection)
	 */
	@Override
	public List<JoinProjectRequestDto> findRequestsById(Collection<?> requestIds) {
		List<JoinProjectRequestDto> result = Collections.emptyList();
		// The ids are normalised in place; a null or empty result skips the query.
		if ((requestIds = PersistenceUtils.grabIds(requestIds)) != null && !requestIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("requestIdInClause", DatabaseProviderFactory.getProvider().getInClause("request.id", requestIds));
			result = findList("findProjectJoinRequestRequestByIds", parameters);
			result = resolveReferences(null, result);
		}
		return result;
	}

	/**
	 * Loads every project referenced by the requests into the cache in one call. It then replaces
	 * each request's project with the cached one when found, and always replaces the user with the
	 * cache's result.
	 */
	protected List<JoinProjectRequestDto> resolveReferences(UserDto user, List<JoinProjectRequestDto> requests) {
		if (requests != null && !requests.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(requests));
			for (JoinProjectRequestDto request : requests) {
				ProjectDto project = cache.getProject(request.getProject());
				if (project != null) {
					request.setProject(project);
				}
				request.setUser(cache.getUser(request.getUser()));
			}
		}
		return requests;
	}

	/**
	 * @see ProjectDao#deleteRequests(Collection)
	 */
	@Override
	public void deleteRequests(Collection<?> requestIds) {
		if ((requestIds = PersistenceUtils.grabIds(requestIds)) != null && !requestIds.isEmpty()) {
			// The IN clause string itself is the statement parameter.
			delete("deleteProjectJoinRequestByIds", DatabaseProviderFactory.getProvider().getInClause("id", requestIds));
		}
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectDao#findProjectDocumentSummary()
	 */
	@Override
	public List<ProjectDocumentSummaryDto> findProjectDocumentSummary() {
		Map<String, Object> param = new HashMap<String, Object>(4);
		// Passes the two type codes that the summary statement compares against.
		param.put("type_file", 1);
		param.put("type_dir", 2);
		return findList("findProjectDocumentSummary", param);
	}

	/**
	 * @see ProjectDao#clearCache()
	 */
	@Override
	public void clearCache() {
		// Drops all session-cached entities and flushes the iBATIS data cache, so later reads go
		// back to the database.
		SessionCache.reset();
		getSqlMapInstance().flushDataCache();
	}

	/**
	 * @see AbstractReferableDaoImpl#preparePermissionCheck(EntityCache, Collection)
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ProjectDto> projects) {
		// Fetches the current user's project roles for all given projects in a single call, ahead
		// of the per-project checkPermissions calls.
		cache.getUserProjectRoles(PersistenceUtils.grabIds(projects));
	}

	/**
	 * Filter projects, which don't have roles.
	 */
	@Override
	public ProjectDto checkPermissions(EntityCache cache, ProjectDto project) {
		// A project on which the user holds no role maps to null and is filtered out.
		return cache.getUserProjectRoles(project.getId()).isEmpty() ? null : project;
	}

	@Override
	public ProjectDto createCacheEntry(EntityCache cache, ProjectDto project) {
		if (project != null) {
			// Replaces the creator reference with the user object held by the cache.
			project.setCreatedBy(cache.getUser(project.getCreatedBy()));
		}
		return project;
	}

	// Accessors
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
