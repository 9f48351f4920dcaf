/*
 * Stores build logs and reads them back with their owning builds attached from the EntityCache.
 * Writes run through doInTransaction or the inherited update, and only then evict builds and logs
 * from the SessionCache, because a cached build can hold stale references to its logs. Reads run a
 * named query and pass the rows to resolveBuilds. resolveBuilds first calls preparePermissionCheck
 * to bulk-load the referenced builds, then createCacheEntry swaps each build stub for the cached
 * build, and any log whose build did not resolve is dropped. One shared instance is served by
 * getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.transaction.TransactionStatus;

/**
 * BuildLogDaoImpl implements the DAO interface for build log entities.
 */
public class BuildLogDaoImpl extends AbstractReferableDaoImpl<BuildLogDto> implements BuildLogDao {
	
	/**
	 * Created eagerly when the class loads; every caller of getInstance shares this object.
	 */
	private static BuildLogDaoImpl instance = new BuildLogDaoImpl();
	
	/**
	 * Constructor.
	 */
	protected BuildLogDaoImpl() {
		// Entity type 16 is the same id BuildDaoImpl clears when it deletes builds, so both DAOs
		// invalidate the same cache region; getEntityTypeId returns it for the evictions below.
		super(Integer.valueOf(16), BuildLogDto.class);
	}
	
	public static BuildLogDao getInstance() {
		return instance;
	}
	
	public void create(final BuildLogDto buildLog) {
		// Nothing is written unless the log references a build with an id, because that id is
		// needed for the cache eviction after the insert.
		if (buildLog != null && buildLog.getBuild() != null && buildLog.getBuild().getId() != null) {
			doInTransaction(new TransactionCallback<BuildLogDto>() {
				public BuildLogDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// set the persistent build, because we need the stub only for references
					if (buildLog.getBuild() != null && buildLog.getProject() == null) {
						// Only logs without a project get their build stub replaced by the cached
						// build before the insert.
						buildLog.setBuild((BuildDto)EntityCache.getInstance(null).get(EntityCache.BUILD_TYPE, buildLog.getBuild().getId()));
					}
					
					sqlMap.insert("createBuildLog", buildLog);
					// The activity entry is stamped with the log's own start user and start date,
					// not the current user and time.
					log(sqlMap, buildLog.getStartedByUser(), buildLog.getStartDate(), ActivityLogEntryDto.Type.Create, buildLog, null);
					return buildLog;
				}
			});
			
			// Eviction runs after the transaction, so a failed insert leaves the cache untouched.
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				// remove build, because of its referenced entities
				cache.remove(EntityCache.BUILD_TYPE, buildLog.getBuild().getId());
			}
		}
	}

	public void update(final BuildLogDto buildLog) {
		if (buildLog != null && buildLog.getId() != null && buildLog.getBuild() != null && buildLog.getBuild().getId() != null) {
			// The inherited update returns the affected row count; caches are evicted only if at
			// least one row changed.
			if (update("updateBuildLog", buildLog) > 0) {
				SessionCache cache = SessionCache.getInstance();
				if (cache != null) {
					// remove build, because of its referenced entities
					cache.remove(EntityCache.BUILD_TYPE, buildLog.getBuild().getId());
					// Also drops the log's own cache entry so the next read reloads the updated
					// row.
					cache.remove(getEntityTypeId(), buildLog.getId());
				}
			}
		}
	}
	
	/**
	 * Delete given build log and cascade the activity entries as well.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void delete(final Integer buildLogId) {
		if (buildLogId != null) {
			doInTransaction(new TransactionCallback<Void>() {
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// Activities are deleted only when the log row itself was removed; an unknown
					// id deletes nothing.
					if (sqlMap.delete("deleteBuildLog", buildLogId) > 0) {
						sqlMap.delete("deleteBuildLogActivities", buildLogId);
					}
					return null;
				}
			});
			
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				// remove from both builds and build logs
				cache.removeAll(EntityCache.BUILD_TYPE);
				cache.remove(getEntityTypeId(), buildLogId);
			}			
		}
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ReferableDao#delete(java.util.Collection)
	 */
    @SuppressWarnings("synthetic-access")
	public void delete(Collection<?> buildLogs) {
        final List<Integer> buildLogIds = PersistenceUtils.grabIds(buildLogs);

        if (buildLogIds!=null && buildLogIds.size() > 0) {
            doInTransaction(new TransactionCallback<Void>() {
                public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    // cascade delete activities
                    batch(sqlMap, 3, buildLogIds.size(), "deleteBuildLog", buildLogIds);
                    // Logs and their activities are removed in one transaction, so a failure in
                    // either batch undoes both.
                    batch(sqlMap, 3, buildLogIds.size(), "deleteBuildLogActivities", buildLogIds);
                    return null;
                }
            });

            SessionCache cache = SessionCache.getInstance();
            if (cache != null) {
            	// clear both build logs and builds, because of possible invalidated references
            	cache.removeAll(EntityCache.BUILD_TYPE);
            	// Clears every cached build log, not just the deleted ids.
            	cache.removeAll(getEntityTypeId());
            }
        }
    }

	public List<BuildLogDto> findAll() {
		return findAll(null);
	}
	
	public List<BuildLogDto> findAll(UserDto user) {
		// Logs whose build cannot be resolved through the cache are filtered out, so this may
		// return fewer rows than the query.
		return resolveBuilds(user, findList("findAllBuildLog"));
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#findListByIds(java.util.Collection)
	 */
	@Override
	protected List<BuildLogDto> findListByIds(UserDto user, Collection<Integer> objIds) {
		// determine the optimal search query based on session options
		EnumSet<EntityCache.Option> options = EntityCache.getInstance(user).getOptions(getEntityTypeId());
		String query = "findFullBuildLogById";
		if (options.contains(EntityCache.Option.DontLoadLOBs)) {
			// DontLoadLOBs is checked first and wins when both options are set; with neither
			// option the full rows including LOBs are loaded.
			query = "findBaseBuildLogById";
		} else if (options.contains(EntityCache.Option.TruncateLOBs)) {
			query = "findTruncatedBuildLogById";
		}
		
		List<BuildLogDto> found = findListByIds(query, objIds);

		return found;
	}

	public List<BuildLogDto> findByBuild(UserDto user, Integer buildId) {
		return findRecentByBuild(user, buildId, 0);	
	}
	
	public List<BuildLogDto> findRecentByBuild(UserDto user, Integer buildId, long since) {
		List<BuildLogDto> result = Collections.emptyList();
		
		// Ids of zero or below are treated like null and yield the shared immutable empty list.
		if (buildId != null && buildId > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("buildId", buildId);
			// Only a positive since becomes a start-date filter; zero and negative values query
			// without a date bound.
			if (since > 0) {
				params.put("startDate", new Timestamp(since));
			}
			
			// a negative start time returns only a single log
			result = findList("findBuildLogsByBuild", params, 0, (since >= 0 ? -1 : 1));
			result = resolveBuilds(user, result);
		}
		return result;
	}

	public List<BuildLogDto> findByRepositoryId(UserDto user, Integer repositoryId) {
		// do not limit the list i.e. return all the build logs for this repository
		return findByRepositoryId(user, repositoryId, -1, false);
	}
	
	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId) {
		// return only a max number of latest distinct build logs				
		return findByRepositoryId(user, repositoryId, 3, true);
	}

	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, int max) {
		return findByRepositoryId(user, repositoryId, max, true);			
	}

	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, boolean onlyLatestLogOfEachBuild) {
		// do not limit the number of returned build logs
		return findByRepositoryId(user, repositoryId, -1, onlyLatestLogOfEachBuild);
	}

	protected List<BuildLogDto> findByRepositoryId(UserDto user, Integer repositoryId, int max, boolean onlyLatestLogOfEachBuild) {
		List<BuildLogDto> result = Collections.emptyList();
		if (repositoryId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryId", repositoryId);
			// max is passed straight through as the row limit; -1 leaves it unlimited, and
			// onlyLatestLogOfEachBuild switches to the query that returns one log per build.
			result = findList(onlyLatestLogOfEachBuild ? "findLatestBuildLogByRepositoryId" : "findBuildLogsByRepositoryId", params, 0, max);
			result = resolveBuilds(user, result);
		}		
		return result;
	}
	
	/**
	 * Resolve and check database results.
	 */
	protected List<BuildLogDto> resolveBuilds(UserDto user, List<BuildLogDto> buildLogs) {
		if (buildLogs != null && buildLogs.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			// Loading all referenced builds in one call must come before the loop, because
			// createCacheEntry only looks builds up in the cache.
			preparePermissionCheck(cache, buildLogs);
			Iterator<BuildLogDto> it = buildLogs.iterator();
			while (it.hasNext()) {
				BuildLogDto buildLog = createCacheEntry(cache, it.next());
				// Removal happens in place on the list the caller passed, so the input must be
				// modifiable when it is not empty.
				if (buildLog == null || buildLog.getBuild() == null) {
					it.remove();
				}
			}
		}
		
		return buildLogs;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler#preparePermissionCheck(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, java.util.Collection)
	 */
	public void preparePermissionCheck(EntityCache cache, Collection<BuildLogDto> buildLogs) {
		if (cache != null && buildLogs != null && buildLogs.size() > 0) {
			// The set collapses duplicate build ids, so a build shared by many logs is loaded
			// once.
			Set<Integer> buildIds = new TreeSet<Integer>();
			for (BuildLogDto buildLog : buildLogs) {
				// in case the log belongs to a build
				if (buildLog != null && buildLog.getBuild() != null) {
					buildIds.add(buildLog.getBuild().getId());
				}
			}
			cache.load(EntityCache.BUILD_TYPE, buildIds);
		}
	}
	
	/**
	 * Check whether the current user has read access to the belonging build.
	 * 
	 * @param buildLog
	 *            to check permission for
	 * @return specified build log in case it has permission, otherwise <code>null</code>
	 */
	@Override
	public BuildLogDto checkPermissions(EntityCache cache, BuildLogDto buildLog) {
		// A build missing from the cache is treated as no read access, and the log is hidden by
		// returning null.
		if (cache != null && buildLog != null && buildLog.getBuild() != null && cache.get(EntityCache.BUILD_TYPE, buildLog.getBuild().getId()) == null) {
			buildLog = null;
		}		
		return buildLog;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler#createCacheEntry(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, com.oblavel.codebeamer.persistence.dto.base.NamedDto)
	 */
	@Override
	public BuildLogDto createCacheEntry(EntityCache cache, BuildLogDto buildLog) {
		if (cache != null && buildLog != null) {
			if (buildLog.getBuild() != null) {
				// update it, because we need it later
				buildLog.setBuild((BuildDto)cache.get(EntityCache.BUILD_TYPE, buildLog.getBuild().getId()));
			}
			if (buildLog.getBuild() != null) {
				// The starting user is replaced with whatever the cache returns for it.
				buildLog.setStartedByUser(cache.getUser(buildLog.getStartedByUser()));
			}
		}
		
		return buildLog;
	}
}
