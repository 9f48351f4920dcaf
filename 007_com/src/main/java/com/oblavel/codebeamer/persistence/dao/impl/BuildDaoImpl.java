package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * MyBatis implementation of the {@link BuildDao}: the builds of the source repositories; read access follows from the
 * repository of the build.
 */
public class BuildDaoImpl extends AbstractReferableDaoImpl<BuildDto> implements BuildDao {
	private static final Logger logger = Logger.getLogger(BuildDaoImpl.class);

	/** The entity type of builds in the entity cache. */
	public static final Integer BUILD_TYPE = Integer.valueOf(6);

	private static final BuildDaoImpl instance = new BuildDaoImpl();

	public static BuildDao getInstance() {
		return instance;
	}

	protected BuildDaoImpl() {
		super(BUILD_TYPE, BuildDto.class);
	}

	@Override
	public void create(BuildDto build) {
		if (build != null) {
			build.setCreatedAt(new Date());
			create("createBuild", build);
		}
	}

	@Override
	public void update(BuildDto build) {
		if (build != null && build.getId() != null && update("updateBuild", build) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(BUILD_TYPE, build.getId());
			}
		}
	}

	@Override
	public void delete(Integer buildId) {
		if (buildId != null) {
			delete(Collections.singletonList(buildId));
		}
	}

	/** Deletes the builds (ids or entities) with their logs. */
	@Override
	public void delete(Collection<?> builds) {
		List<Integer> ids = PersistenceUtils.grabIds(builds);
		if (ids != null && !ids.isEmpty()) {
			batch(DELETE, "deleteBuild", ids);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(BUILD_TYPE, ids);
				session.removeAll(BuildLogDaoImpl.BUILD_LOG_TYPE);
			}
		}
	}

	/** All the builds, regardless of permissions. */
	@Override
	public List<BuildDto> findAll() {
		return findList("findBuilds", new HashMap<String, Object>());
	}

	@Override
	public List<BuildDto> findAll(UserDto user) {
		return EntityCache.getInstance(user).put(BUILD_TYPE, findAll());
	}

	@Override
	protected List<BuildDto> findListByIds(UserDto user, Collection<Integer> buildIds) {
		return findList("findBuilds", params("ids", buildIds));
	}

	@Override
	public List<BuildDto> findNotIndexed(boolean onlyNotIndexed) {
		return findList("findBuilds", params("onlyNotIndexed", Boolean.valueOf(onlyNotIndexed)), 0, 500);
	}

	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		List<Integer> buildIds = PersistenceUtils.grabIds(ids);
		if (buildIds != null && !buildIds.isEmpty()) {
			Map<String, Object> params = params("ids", buildIds);
			params.put("indexed", Boolean.valueOf(indexed));
			update("updateBuildsIndexed", params);
		}
	}

	@Override
	public void setAllUnIndexed() {
		update("updateBuildsIndexed", params("indexed", Boolean.FALSE));
	}

	/** The builds of the repository (with repository data), each with its latest log. */
	@Override
	public List<BuildDto> findByRepositoryId(UserDto user, Integer id) {
		if (id == null) {
			return Collections.emptyList();
		}
		return EntityCache.getInstance(user).put(BUILD_TYPE, this.<BuildDto>findList("findBuilds", params("repositoryIds", Collections.singletonList(id))));
	}

	/** The builds of the repositories the user may read, by repository; each repository has at least one build. */
	@Override
	public Map<ScmRepositoryDto, List<BuildDto>> findByRepositories(UserDto user, Collection<?> ids) {
		List<Integer> repositoryIds = PersistenceUtils.grabIds(ids);
		if (repositoryIds == null || repositoryIds.isEmpty()) {
			return Collections.emptyMap();
		}
		return resolveAndGroup(user, this.<BuildDto>findList("findBuilds", params("repositoryIds", repositoryIds)));
	}

	@Override
	public List<BuildDto> findByProjects(UserDto user, Collection<?> projectIds) {
		List<Integer> ids = PersistenceUtils.grabIds(projectIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return EntityCache.getInstance(user).put(BUILD_TYPE, this.<BuildDto>findList("findBuilds", params("projectIds", ids)));
	}

	@Override
	public Map<ScmRepositoryDto, List<BuildDto>> findAllNightly() {
		Map<String, Object> params = params("onlyExecutable", Boolean.TRUE);
		params.put("onlyNightly", Boolean.TRUE);
		return resolveAndGroup(null, this.<BuildDto>findList("findBuilds", params));
	}

	@Override
	public Map<ScmRepositoryDto, List<BuildDto>> findAllPeriodicalOrPostCommit() {
		return findPeriodicalOrCommitRelatedByIds(null);
	}

	/** The enabled periodical or post-commit builds (of the ids; null: all), by repository. */
	@Override
	public Map<ScmRepositoryDto, List<BuildDto>> findPeriodicalOrCommitRelatedByIds(Collection<?> ids) {
		List<Integer> buildIds = PersistenceUtils.grabIds(ids);
		if (buildIds != null && buildIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = params("ids", buildIds);
		params.put("onlyExecutable", Boolean.TRUE);
		params.put("onlyPeriodicalOrPostCommit", Boolean.TRUE);
		return resolveAndGroup(null, this.<BuildDto>findList("findBuilds", params));
	}

	@Override
	public List<BuildDto> findPostCommitByRepositoryId(Integer id) {
		if (id == null) {
			return Collections.emptyList();
		}
		Map<String, Object> params = params("repositoryIds", Collections.singletonList(id));
		params.put("onlyExecutable", Boolean.TRUE);
		params.put("onlyPostCommit", Boolean.TRUE);
		return EntityCache.getInstance(null).put(BUILD_TYPE, this.<BuildDto>findList("findBuilds", params));
	}

	/** The run counts of the build, if the user may see it. */
	@Override
	public BuildStatsDto findStatsByBuildId(UserDto user, Integer buildId) {
		BuildDto build = findById(user, buildId);
		BuildStatsDto stats = build != null ? this.<BuildStatsDto>findObject("findBuildStats", params("buildId", buildId)) : null;
		if (stats != null) {
			stats.setRepository(build.getRepository());
		}
		return stats;
	}

	/** The run counts of the builds of the repository (on the day of the date, if given), if the user may see it. */
	@Override
	public BuildStatsDto findStatsByRepositoryId(UserDto user, Integer repositoryId, Date date) {
		ScmRepositoryDto repository = EntityCache.getInstance(user).getRepository(repositoryId);
		if (repository == null) {
			return null;
		}
		Map<String, Object> params = params("repositoryId", repositoryId);
		if (date != null) {
			Calendar day = Calendar.getInstance();
			day.setTime(date);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			params.put("after", day.getTime());
			day.add(Calendar.DAY_OF_MONTH, 1);
			day.add(Calendar.MILLISECOND, -1);
			params.put("before", day.getTime());
		}
		BuildStatsDto stats = findObject("findBuildStats", params);
		if (stats != null) {
			stats.setRepository(repository);
		}
		return stats;
	}

	/** Loads the repositories of the builds into the cache. */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<BuildDto> builds) {
		if (cache != null && builds != null && !builds.isEmpty()) {
			Set<Integer> repositoryIds = new HashSet<Integer>();
			for (BuildDto build : builds) {
				if (build != null && build.getRepository() != null) {
					repositoryIds.add(build.getRepository().getId());
				}
			}
			cache.load(EntityCache.REPOSITORY_TYPE, repositoryIds);
		}
	}

	/** null if the build has a repository the user may not read. */
	@Override
	public BuildDto checkPermissions(EntityCache cache, BuildDto build) {
		if (cache != null && cache.getUser() != null && build != null && build.getRepository() != null
				&& cache.getRepository(build.getRepository()) == null) {
			return null;
		}
		return build;
	}

	/** Resolves the repository and the creator of the build. */
	@Override
	public BuildDto createCacheEntry(EntityCache cache, BuildDto build) {
		if (cache != null && build != null) {
			ScmRepositoryDto repository = cache.getRepository(build.getRepository());
			if (repository != null) {
				build.setRepository(repository);
			}
			UserDto creator = cache.getUser(build.getCreatedBy());
			if (creator != null) {
				build.setCreatedBy(creator);
			}
		}
		return build;
	}

	/** The builds, resolved, by repository (in the repositories' order). */
	protected Map<ScmRepositoryDto, List<BuildDto>> resolveAndGroup(UserDto user, List<BuildDto> builds) {
		Map<ScmRepositoryDto, List<BuildDto>> result = new TreeMap<ScmRepositoryDto, List<BuildDto>>();
		for (BuildDto build : EntityCache.getInstance(user).put(BUILD_TYPE, builds)) {
			if (build.getRepository() != null) {
				List<BuildDto> repositoryBuilds = result.get(build.getRepository());
				if (repositoryBuilds == null) {
					result.put(build.getRepository(), repositoryBuilds = new ArrayList<BuildDto>());
				}
				repositoryBuilds.add(build);
			}
		}
		return result;
	}

	private static Map<String, Object> params(String key, Object value) {
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put(key, value);
		return params;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
