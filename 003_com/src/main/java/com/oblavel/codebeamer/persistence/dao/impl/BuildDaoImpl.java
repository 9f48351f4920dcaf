/*
 * Stores and reads build definitions through named iBATIS SQL statements, and keeps a session
 * cache and an entity cache of builds in step. Writes go through createBuild, updateBuild or a
 * two-statement delete transaction, and a successful update or delete evicts the build from the
 * session cache. Most list queries reuse the findBuilds statement with different flag parameters,
 * and several of them then pass their results through the entity cache before returning them.
 * Build visibility follows the owning project: permission checks read the user's permissions on
 * that project, and cache entries swap in cached project and creator objects.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BuildDaoImpl extends AbstractReferableDaoImpl<BuildDto> implements BuildDao {

	private static final Logger log = Logger.getLogger(BuildDaoImpl.class);

	private static BuildDaoImpl instance = new BuildDaoImpl();

	private static final String FIND_BUILDS = "findBuilds";

	public static BuildDao getInstance() {
		return instance;
	}

	protected BuildDaoImpl() {
		super(BuildDto.class, "Build.project-build-cache", null);
	}

	@Override
	public void create(BuildDto build) {
		// Creation time is stamped here before the insert runs, overwriting any value the caller
		// set.
		build.setCreatedAt(new Date());
		super.create("createBuild", build);
	}

	@Override
	public void update(BuildDto build) {
		// The session cache entry is dropped only when at least one row changed, so an update that
		// matches nothing leaves the cache alone.
		if (update("updateBuild", build) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.BUILD_TYPE, build.getId());
			}
		}
	}

	@Override
	public void delete(Integer buildId) {
		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			// The build row and its logs are removed in one transaction; if either statement
			// throws, the commit is skipped and the finally block ends the transaction without it.
			sqlMap.startTransaction();

			String sqlId = "deleteBuild";
			log.info(sqlId + " id: " + buildId);
			if (sqlMap.delete(sqlId, buildId) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.BUILD_TYPE, buildId);
				}
			}

			// Logs are deleted by the same build id whether or not a build row was found.
			sqlId = "deleteLogsOfBuild";
			log.info(sqlId);
			sqlMap.delete(sqlId, buildId);

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			// Failures while ending the transaction are only logged, so a PersistenceException
			// thrown from the catch block is still the one that reaches the caller.
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	public List<BuildDto> findAll() {
		return findList(FIND_BUILDS, Collections.EMPTY_MAP);
	}

	public List<BuildDto> findAll(UserDto user) {
		return findAll();
	}

	@Override
	protected List<BuildDto> findListByIds(UserDto user, Collection<Integer> buildIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		// The provider builds a database-specific IN clause over build.id from the requested ids.
		// withLatestLog is set as in findByProjectId, but here the result is not passed through
		// the entity cache.
		parameters.put("buildIdInClause", DatabaseProviderFactory.getProvider().getInClause("build.id", buildIds));
		parameters.put("withLatestLog", Boolean.TRUE);
		return findList(FIND_BUILDS, parameters);
	}

	public List<BuildDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		return findList("findNotIndexedBuilds", params, 0, 500);
	}

	public void setIndexed(List<?> ids, boolean indexed) {
		// grabIds reduces the input first; a null or empty result runs no statement, and the flag
		// picks which of the two update statements is batched.
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			batch(2, indexed ? "updateBuildsAsIndexed" : "updateBuildsNotIndexed", ids);
		}
	}

	public void setAllUnIndexed() {
		// The cast selects the update overload that takes a parameter map, and the statement runs
		// with null for that map.
		super.update("updateBuildsNotIndexed", (Map<String, Object>)null);
	}

	@SuppressWarnings("unchecked")
	public List<BuildDto> findByProjectId(Integer projectId) {
		List<BuildDto> result = Collections.emptyList();
		if (projectId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectId", projectId);
			parameters.put("withLatestLog", Boolean.TRUE);
			result = (List<BuildDto>) findList(FIND_BUILDS, parameters);
			// The list returned by the entity cache replaces the query result, so callers get what
			// put hands back rather than the raw query list.
			result = EntityCache.getInstance(null).put(EntityCache.BUILD_TYPE, result);
		}
		return result;
	}

	public List<BuildDto> findAllNightly() {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("onlyExecutable", Boolean.TRUE);
		parameters.put("onlyNightly", Boolean.TRUE);
		List<BuildDto> result = findList(FIND_BUILDS, parameters);
		result = EntityCache.getInstance(null).put(EntityCache.BUILD_TYPE, result);
		return result;
	}

	public List<BuildDto> findAllPeriodicalOrPostCommit() {
		return findPeriodicalOrCommitRelatedByIds(null);
	}

	public List<BuildDto> findPeriodicalOrCommitRelatedByIds(Collection<?> buildIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		buildIds = PersistenceUtils.grabIds(buildIds);
		// A null or empty id collection adds no IN clause, which widens the query instead of
		// returning nothing; an empty list gives the same result as findAllPeriodicalOrPostCommit.
		if (buildIds != null && !buildIds.isEmpty()) {
			parameters.put("buildIdInClause", DatabaseProviderFactory.getProvider().getInClause("build.id", buildIds));
		}
		parameters.put("onlyExecutable", Boolean.TRUE);
		parameters.put("onlyPeriodicalOrPostCommit", Boolean.TRUE);

		List<BuildDto> result = findList(FIND_BUILDS, parameters);
		result = EntityCache.getInstance(null).put(EntityCache.BUILD_TYPE, result);
		return result;
	}

	public List<BuildDto> findPostCommitByProjectId(Integer projectId) {
		List<BuildDto> result = Collections.emptyList();
		if (projectId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("projectId", projectId);
			parameters.put("onlyExecutable", Boolean.TRUE);
			parameters.put("onlyPostCommit", Boolean.TRUE);
			result = findList(FIND_BUILDS, parameters);
			result = EntityCache.getInstance(null).put(EntityCache.BUILD_TYPE, result);
		}
		return result;
	}

	public BuildStatsDto findStatsByBuildId(Integer buildId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("buildId", buildId);
		return (BuildStatsDto) findObject("findBuildStats", parameters);
	}

	public BuildStatsDto findStatsByProjectId(Integer projectId, Date date) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("projectId", projectId);
		// A date narrows the stats to that calendar day in the default time zone: for a date at
		// 14:30, after becomes 00:00:00.000 and before becomes 23:59:59.999 of the same day.
		// Without a date, only projectId is passed.
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
			parameters.put("after", cal.getTime());
			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
			parameters.put("before", cal.getTime());
		}
		return (BuildStatsDto) findObject("findBuildStats", parameters);
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<BuildDto> builds) {
		// Loads the builds' projects and the user's permissions on them in bulk, ahead of
		// per-build checkPermissions calls that read permissions from the same cache.
		List<Integer> projIds = new GroupHierarchy.ProjectIdCollector(builds);
		cache.load(EntityCache.PROJECT_TYPE, projIds);
		cache.getUserPermissions(EntityCache.PROJECT_TYPE, projIds);
	}

	@Override
	public BuildDto checkPermissions(EntityCache cache, BuildDto build) {
		// If the cache, the user, the build or its project is missing, no check runs and the build
		// comes back unchanged. Otherwise null is returned when the user lacks build_view on the
		// project.
		if (cache != null && cache.getUser() != null && build != null && build.getProject() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, build.getProject().getId());
			if (!permissions.contains("build_view")) {
				return null;
			}
		}
		return build;
	}

	@Override
	public BuildDto createCacheEntry(EntityCache cache, BuildDto build) {
		if (cache != null && build != null) {
			// The project and the creator are replaced only when the cache returns an object; a
			// null lookup keeps the one already on the build.
			ProjectDto project = (ProjectDto) cache.getProject(build.getProject());
			if (project != null) {
				build.setProject(project);
			}
			UserDto creator = (UserDto) cache.getUser(build.getCreatedBy());
			if (creator != null) {
				build.setCreatedBy(creator);
			}
		}
		return build;
	}

}
