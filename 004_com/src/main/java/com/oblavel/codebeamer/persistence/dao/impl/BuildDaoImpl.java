package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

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

import org.springframework.transaction.TransactionStatus;

/**
 * Build DAO, reached through a single shared instance; builds are grouped by their SCM repository,
 * and read access follows from the repository.
 */
public class BuildDaoImpl extends AbstractReferableDaoImpl<BuildDto> implements BuildDao {
	
	private static final BuildDaoImpl instance = new BuildDaoImpl();

	public static BuildDao getInstance() {
		return instance;
	}
	
	/**
	 * Constructor.
	 */
	protected BuildDaoImpl() {
		// The entity type is 6, which the session cache uses as the key for builds.
		super(Integer.valueOf(6), BuildDto.class, "Build.project-build-cache", null);
	}
	
	@Override
	public void create(final BuildDto build) {
		if (build != null) {
			// The creation time is set here, before the transaction, and the same value is written
			// to the activity log.
			build.setCreatedAt(new Date());
			doInTransaction(new TransactionCallback<BuildDto>() {
				public BuildDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// Only builds without a project have their repository swapped for the cached
					// one before the insert.
					if (build.getProject() == null)	{
						build.setRepository(EntityCache.getInstance(null).getRepository(build.getRepository()));
					}
					
					sqlMap.insert("createBuild", build);
					log(sqlMap, build.getCreatedBy(), build.getCreatedAt(), ActivityLogEntryDto.Type.Create, build, null);
					return build;
				}
			});
		}
	}
	
	@Override
	public void update(final BuildDto build) {
		if (build != null && build.getId() != null) {
			doInTransaction(new TransactionCallback<BuildDto>() {
				public BuildDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					if (build.getProject() == null) {
						build.setRepository(EntityCache.getInstance(null).getRepository(build.getRepository()));
					}
					
					sqlMap.update("updateBuild", build);
					// The activity entry is stamped with the active user and the current time, not
					// with values held by the build.
					log(sqlMap, Acl.getActiveUser(), new Date(), ActivityLogEntryDto.Type.Modify, build, null);
					return build;
				}
			});
			// The cached build is evicted only after the transaction has run, so a failed update
			// throws before the entry is touched.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.BUILD_TYPE, build.getId());
			}
		}
	}
	
	/**
	 * Delete the given build entity, even the referred build logs and activities.
	 * 
	 * @param buildId
	 *            build to delete
	 * 
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#delete(java.lang.Integer)
	 */
	@Override
	public void delete(final Integer buildId) {
		if (buildId != null) {
			delete(Collections.singletonList(buildId));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#delete(java.util.Collection)
	 */
	public void delete(final Collection<?> builds) {
		// Accepts ids or entities alike; a null or empty result does nothing.
		final List<Integer> buildIds = PersistenceUtils.grabIds(builds);
		if (buildIds != null && buildIds.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// cascade delete logs and activities
					batch(sqlMap, 3, buildIds.size(), "deleteBuildLogsActivities", buildIds);
					batch(sqlMap, 3, buildIds.size(), "deleteBuildLogs", buildIds);
					batch(sqlMap, 3, buildIds.size(), "deleteBuildActivities", buildIds);
					batch(sqlMap, 3, buildIds.size(), "deleteBuild", buildIds);
					return null;
				}
			});
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.BUILD_TYPE, buildIds);
				// clear the cached build logs (entity type 16) as well
				session.removeAll(16);
			}
		}
	}

	/**
	 * Find all the builds in the system regardless permissions and without the need of a user.
	 */
	public List<BuildDto> findAll() {
		// Passes an empty map, so no permission or repository filter is applied.
		return findList("findBuilds", Collections.EMPTY_MAP);
	};
	
	/**
	 * Find all the builds in the system regardless permissions; the user is ignored.
	 */
	public List<BuildDto> findAll(UserDto user) {
		return findAll();
	};

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#findListByIds(java.util.Collection)
	 */
	protected List<BuildDto> findListByIds(UserDto user, Collection<Integer> buildIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("buildIdInClause", DatabaseProviderFactory.getProvider().getInClause("build.id", buildIds));
		// Each build found by id carries its latest log.
		parameters.put("withLatestLog", Boolean.TRUE);
		
		return findList("findBuilds", parameters);
	}
	
	public List<BuildDto> findNotIndexed(boolean onlyNotIndexed) {		
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// At most 500 builds are returned per call, starting at the first row.
		return findList("findNotIndexedBuilds", params, 0, 500);
	}

	public void setIndexed(List<?> ids, boolean indexed) {
		// Entities or ids are accepted; nothing is updated for a null or empty list.
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			update((indexed ? "updateBuildsAsIndexed" : "updateBuildsNotIndexed"), 
					dataAccessSupport.getDatabaseProvider().getInClause("id", ids));
	}
	}
	
	@Override
	public void setAllUnIndexed() {
		// A null parameter map marks every build as not indexed.
		super.update("updateBuildsNotIndexed", (Map) null);
	}

	/**
	 * Returns the builds of the given repository
	 *
	 * @param user
	 *            user to check permission
	 * @param id
	 *            of the repository to return builds for
	 * @return list of builds (with repository data) in case there are any builds of
	 *         the repository, otherwise an empty list
	 */
	@SuppressWarnings("unchecked")
	public List<BuildDto> findByRepositoryId(UserDto user, Integer id) {
		List<BuildDto> found = Collections.emptyList();
		if (id != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("repositoryId", id);
			parameters.put("withLatestLog", Boolean.TRUE);
			
			found = (List<BuildDto>)findList("findBuilds", parameters);
			// enhance it with caching information
			found = EntityCache.getInstance(user).put(EntityCache.BUILD_TYPE, found);
		}
		return found;
	}
	
	/**
	 * Returns a map containing repository and the builds of the given repositories.
	 *
	 * @param ids
	 *            IDs of the repositories to find builds for
	 * @return map of repositories and builds of those repositories as a list. Each entry has at least a
	 *         single build
	 */
	public Map<ScmRepositoryDto, List<BuildDto>> findByRepositories(UserDto user, Collection<?> ids) {
		List<BuildDto> found = findListByIds("findBuildIdsByRepositoryIds", ids);
		// Only builds the user may see stay after findById, and builds without a repository are
		// dropped by the grouping.
		return groupByRepository(findById(user, found));
	}
	
	public List<BuildDto> findByProjects(UserDto user, Collection<?> projectIds) {
		return findById(user, findListByIds("findBuildIdsByProjectIds", projectIds));
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BuildDao#findAllNightly()
	 */
	public Map<ScmRepositoryDto, List<BuildDto>> findAllNightly() {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("onlyExecutable", Boolean.TRUE);
		parameters.put("onlyNightly", Boolean.TRUE);
		List<BuildDto> builds = findList("findBuilds", parameters);
		// Runs without a user, so the grouping is not limited by any user's permissions.
		return resolveAndGroup(null, builds);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BuildDao#findAllPeriodicalOrPostCommit()
	 */
	public Map<ScmRepositoryDto, List<BuildDto>> findAllPeriodicalOrPostCommit() {
		return findPeriodicalOrCommitRelatedByIds(null);
	}
	
	/**
	 * Returns all executable and periodical or postCommit builds, limited by those of the given identifiers.
	 *
	 * @param ids
	 *            optional filter containing IDs of builds to be found
	 * @return map of repository and the builds of it. Each repository has at least a single build.
	 */
	@SuppressWarnings("unchecked")
	public Map<ScmRepositoryDto, List<BuildDto>> findPeriodicalOrCommitRelatedByIds(Collection<?> ids) {
		Map<ScmRepositoryDto, List<BuildDto>> builds = Collections.emptyMap();
		
		List<Integer> buildIds = PersistenceUtils.grabIds(ids);
		// A null filter means no filter and returns every matching build, while an empty filter
		// returns an empty map without querying.
		if (buildIds == null || buildIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			if (buildIds != null) {
				parameters.put("buildIdInClause", DatabaseProviderFactory.getProvider().getInClause("build.id", buildIds));
			}
			parameters.put("onlyExecutable", Boolean.TRUE);
			parameters.put("onlyPeriodicalOrPostCommit", Boolean.TRUE);
			
			List<BuildDto> found = (List<BuildDto>)findList("findBuilds", parameters);
			builds = resolveAndGroup(null, found);
		}
		
		return builds;
	}

	/**
	 * Returns the post-commit builds of the given repository
	 *
	 * @param id
	 *            of the repository to return builds for
	 * @return list of builds of the repository, otherwise an empty list
	 */
	@SuppressWarnings("unchecked")
	public List<BuildDto> findPostCommitByRepositoryId(Integer id) {
		List<BuildDto> found = Collections.emptyList();
		
		if (id != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("repositoryId", id);
			parameters.put("onlyExecutable", Boolean.TRUE);
			parameters.put("onlyPostCommit", Boolean.TRUE);
			found = (List<BuildDto>)findList("findBuilds", parameters);
			// enhance it with caching information
			found = EntityCache.getInstance(null).put(EntityCache.BUILD_TYPE, found);
		}
		
		return found;
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.BuildDao#findStatsByBuildId(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
	 */
	public BuildStatsDto findStatsByBuildId(UserDto user, Integer buildId) {
		BuildStatsDto stats = null;
		
		// The build is loaded first so that the stats come back only when the user may see the
		// build.
		BuildDto build = findById(user, buildId);
		if (build != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("buildId", buildId);
			
			stats = (BuildStatsDto)findObject("findBuildStats", parameters);
			if (stats != null) {
				// use the previously loaded build
				stats.setRepository(build.getRepository());
			}
		}
		
		return stats;
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.BuildDao#findStatsByRepositoryId(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer, java.util.Date)
	 */
	public BuildStatsDto findStatsByRepositoryId(UserDto user, Integer repositoryId, Date date) {
		BuildStatsDto stats = null;
		
		// A null repository from the cache, unknown or not readable, makes the method return null.
		ScmRepositoryDto repository = EntityCache.getInstance(user).getRepository(repositoryId);
		if (repository != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("repositoryId", repositoryId);
			if (date != null) {
				// get the window of the given day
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
			
			stats = (BuildStatsDto)findObject("findBuildStats", parameters);
			if (stats != null) {
				// use the previously loaded repository
				stats.setRepository(repository);
			}
		}
		
		return stats;
	}
	
	/**
	 * Load up the cache with all repositories used by the given builds.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<BuildDto> builds) {		
		if (cache != null && builds != null && builds.size() > 0) {
			Set<Integer> repositoryIds = new HashSet<Integer>();
			for (BuildDto build : builds) {
				// in case the builds are belonging to repository
				if (build != null && build.getRepository() != null) {
					// Builds without a repository add nothing to load.
					repositoryIds.add(build.getRepository().getId());
				}
			}
			
			cache.load(EntityCache.REPOSITORY_TYPE, repositoryIds);
		}
	}

	/**
	 * Check whether the current user has read access to the repository of the build. In case access is not granted
	 * <code>null</code> is returned.
	 */
	@Override
	public BuildDto checkPermissions(EntityCache cache, BuildDto build) {
		// Without a user, or for a build with no repository, the build is returned as is.
		if (cache != null && cache.getUser() != null && build != null && build.getRepository() != null) {
			if (cache.getRepository(build.getRepository()) == null) {
				// return null, because there is a repository assigned, but it is not allowed
				build = null;
			}
		}
		
		return build;
	}
	
	/**
	 * Resolve repository and creator of build.
	 */
	@Override
	public BuildDto createCacheEntry(EntityCache cache, BuildDto build) {
		if (cache != null && build != null) {
			// The repository and creator are replaced only when the cache resolves them, otherwise
			// the stubs are kept.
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

	/**
	 * Resolver for build sub objects.
	 */
	protected Map<ScmRepositoryDto, List<BuildDto>> resolveAndGroup(UserDto user, List<BuildDto> list) {
		Map<ScmRepositoryDto, List<BuildDto>> result = Collections.emptyMap();
		
		if (list != null && list.size() > 0) {
			list = EntityCache.getInstance(user).put(EntityCache.BUILD_TYPE, list);
			result = groupByRepository(list);
		}
		return result;
	}
	
	/**
	 * Groups the builds like they were mapped by repositories.
	 */
	protected Map<ScmRepositoryDto, List<BuildDto>> groupByRepository(List<BuildDto> builds) {
		Map<ScmRepositoryDto, List<BuildDto>> result = Collections.emptyMap();
		
		if (builds != null && builds.size() > 0) {
			// A TreeMap keeps the repositories in their natural order; ScmRepositoryDto must
			// therefore be comparable.
			result = new TreeMap<ScmRepositoryDto, List<BuildDto>>();
			for (BuildDto build : builds) {
				if (build != null && build.getRepository() != null) {
					List<BuildDto> repoBuilds = result.get(build.getRepository());
					if (repoBuilds == null) {
						result.put(build.getRepository(), repoBuilds = new ArrayList<BuildDto>());
					}
					repoBuilds.add(build);
				}
			}
		}
		
		return result;
	}
}
