/*
 * Stores and reads build logs through named iBATIS statements and keeps the session cache of
 * builds in step with log changes. Each write checks that the ids it needs are present and returns
 * silently if they are not. After a write, the owning build is evicted from the session cache, or
 * every build when only the log id is known. Every read goes through resolveBuilds, which
 * bulk-loads the referenced builds into an entity cache, swaps in those cached builds and their
 * starting users, and drops logs whose build cannot be resolved.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BuildLogDaoImpl extends AbstractDao implements BuildLogDao {

	private static final Logger log = Logger.getLogger(BuildLogDaoImpl.class);

	private static BuildLogDaoImpl instance = new BuildLogDaoImpl();

	public static BuildLogDao getInstance() {
		return instance;
	}

	@Override
	public void create(BuildLogDto buildLog) {
		if (buildLog == null || buildLog.getBuild() == null || buildLog.getBuild().getId() == null) {
			return;
		}

		create("createBuildLog", buildLog);

		SessionCache cache = SessionCache.getInstance();
		if (cache != null) {
			cache.remove(EntityCache.BUILD_TYPE, buildLog.getBuild().getId());
		}
	}

	@Override
	public void update(BuildLogDto buildLog) {
		if (buildLog == null || buildLog.getId() == null || buildLog.getBuild() == null || buildLog.getBuild().getId() == null) {
			return;
		}

		if (update("updateBuildLog", buildLog) > 0) {
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				cache.remove(EntityCache.BUILD_TYPE, buildLog.getBuild().getId());
			}
		}
	}

	@Override
	public void delete(Integer buildLogId) {
		if (buildLogId == null) {
			return;
		}

		if (delete("deleteBuildLog", buildLogId) > 0) {
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				// Only the log id is known here, not its build, so all builds are evicted from the
				// session cache.
				cache.removeAll(EntityCache.BUILD_TYPE);
			}
		}
	}

	@Override
	public void delete(Collection<?> buildLogs) {
		List<Integer> buildLogIds = PersistenceUtils.grabIds(buildLogs);
		if (buildLogIds == null || buildLogIds.isEmpty()) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			String sqlId = "deleteBuildLogs";
			log.info("deleteBuildLogs");
			// As with a single delete, the owning builds are not known, so any deleted row clears
			// all builds from the session cache; a failure skips the commit and the finally block
			// ends the transaction.
			if (sqlMap.delete("deleteBuildLogs", DatabaseProviderFactory.getProvider().getInClause("id", buildLogIds)) > 0) {
				SessionCache cache = SessionCache.getInstance();
				if (cache != null) {
					cache.removeAll(EntityCache.BUILD_TYPE);
				}
			}

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	public List<BuildLogDto> findAll() {
		return findAll((UserDto) null);
	}

	@Override
	public List<BuildLogDto> findAll(UserDto user) {
		return resolveBuilds(user, (List<BuildLogDto>) findList("findAllBuildLog"));
	}

	@Override
	public BuildLogDto findById(Integer buildLogId) {
		return findById(null, buildLogId);
	}

	@Override
	public BuildLogDto findById(UserDto user, Integer buildLogId) {
		List<BuildLogDto> found = resolveBuilds(user, findListById("findBuildLogById", buildLogId));
		// resolveBuilds can drop the row when its build cannot be resolved, so null comes back
		// both for an unknown id and for a log whose build is unavailable.
		return (found != null && !found.isEmpty()) ? found.get(0) : null;
	}

	public List<BuildLogDto> findByBuild(Integer buildId) {
		return findRecentByBuild(buildId, 0L);
	}

	public List<BuildLogDto> findRecentByBuild(Integer buildId, long startTime) {
		List<BuildLogDto> result = Collections.emptyList();
		if (buildId != null && buildId.intValue() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("buildId", buildId);

			// Only a positive startTime adds a start-date bound. The last findList argument is -1
			// for a zero or positive startTime and 1 for a negative one; findByBuild passes 0, so
			// it gets no bound and -1.
			if (startTime > 0L) {
				params.put("startDate", new Timestamp(startTime));
			}
			result = (List<BuildLogDto>) findList("findBuildLogsByBuild", params, 0, startTime >= 0L ? -1 : 1);
			result = resolveBuilds(null, result);
		}
		return result;
	}

	public List<BuildLogDto> findByProjectId(Integer projectId) {
		return findByProjectId(projectId, -1, false);
	}

	public List<BuildLogDto> findRecentByProjectId(Integer projectId) {
		return findByProjectId(projectId, 3, true);
	}

	public List<BuildLogDto> findRecentByProjectId(Integer projectId, int max) {
		return findByProjectId(projectId, max, true);
	}

	public List<BuildLogDto> findRecentByProjectId(Integer projectId, boolean onlyLatestLogOfEachBuild) {
		return findByProjectId(projectId, -1, onlyLatestLogOfEachBuild);
	}

	@SuppressWarnings("unchecked")
	protected List<BuildLogDto> findByProjectId(Integer projectId, int max, boolean onlyLatestLogOfEachBuild) {
		List<BuildLogDto> result = Collections.emptyList();
		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			// The flag picks between two statements, and max reaches findList unchanged: -1 from
			// findByProjectId(Integer) and from the boolean overload, 3 from the one-argument
			// recent variant.
			result = (List<BuildLogDto>) findList(onlyLatestLogOfEachBuild ? "findLatestBuildLogByProjectId" : "findBuildLogsByProjectId", params, 0, max);
			result = resolveBuilds(null, result);
		}
		return result;
	}

	protected List<BuildLogDto> resolveBuilds(UserDto user, List<BuildLogDto> buildLogs) {
		// Null or empty input is returned as is, which also keeps immutable empty lists away from
		// the removal loop below.
		if (buildLogs != null && !buildLogs.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			Set<Integer> buildIds = new HashSet<Integer>();
			for (BuildLogDto buildLog : buildLogs) {
				if (buildLog.getBuild() != null && buildLog.getBuild().getId() != null) {
					buildIds.add(buildLog.getBuild().getId());
				}
			}
			// All distinct build ids are loaded in one call before the per-log lookups. Logs
			// without a build or a build id add nothing here.
			cache.load(EntityCache.BUILD_TYPE, buildIds);

			for (Iterator<BuildLogDto> it = buildLogs.iterator(); it.hasNext();) {
				BuildLogDto buildLog = it.next();
				if (buildLog.getBuild() != null) {
					buildLog.setBuild((BuildDto) cache.get(EntityCache.BUILD_TYPE, buildLog.getBuild().getId()));
				}
				// The log is removed in place from the caller's list when it had no build or the
				// cache returned none for its id, so the list passed in must support removal.
				if (buildLog.getBuild() == null) {
					it.remove();
				} else {
					buildLog.setStartedByUser((UserDto) cache.getUser(buildLog.getStartedByUser()));
				}
			}
		}
		return buildLogs;
	}

}
