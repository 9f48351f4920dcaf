package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MyBatis implementation of the {@link BuildLogDao}: the logs of the runs of the builds, kept with the build and its
 * repository (the logs of a repository are those of its builds).
 */
public class BuildLogDaoImpl extends AbstractReferableDaoImpl<BuildLogDto> implements BuildLogDao {
	private static final Logger logger = Logger.getLogger(BuildLogDaoImpl.class);

	/** The entity type of build logs in the entity cache. */
	public static final Integer BUILD_LOG_TYPE = Integer.valueOf(16);

	/** The number of logs {@link #findRecentByRepositoryId(UserDto, Integer)} returns. */
	private static final int RECENT_LOGS = 3;

	private static final BuildLogDaoImpl instance = new BuildLogDaoImpl();

	public static BuildLogDao getInstance() {
		return instance;
	}

	protected BuildLogDaoImpl() {
		super(BUILD_LOG_TYPE, BuildLogDto.class);
	}

	@Override
	public void create(BuildLogDto buildLog) {
		// Nothing is stored unless the log has a build with an id; a missing start date becomes
		// the current time.
		if (buildLog != null && buildLog.getBuild() != null && buildLog.getBuild().getId() != null) {
			if (buildLog.getStartDate() == null) {
				buildLog.setStartDate(new Date());
			}
			create("createBuildLog", buildLog);
		}
	}

	@Override
	public void update(BuildLogDto buildLog) {
		// The cached copy is dropped only when a row was actually updated.
		if (buildLog != null && buildLog.getId() != null && update("updateBuildLog", buildLog) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(getEntityTypeId(), buildLog.getId());
			}
		}
	}

	@Override
	public void delete(Integer buildLogId) {
		if (buildLogId != null) {
			delete(Collections.singletonList(buildLogId));
		}
	}

	@Override
	public void delete(Collection<?> buildLogs) {
		List<Integer> ids = PersistenceUtils.grabIds(buildLogs);
		if (ids != null && !ids.isEmpty()) {
			batch(DELETE, "deleteBuildLog", ids);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(getEntityTypeId(), ids);
			}
		}
	}

	@Override
	protected List<BuildLogDto> findListByIds(UserDto user, Collection<Integer> buildLogIds) {
		return findListByIds("findBuildLogsByIds", buildLogIds);
	}

	@Override
	public List<BuildLogDto> findAll() {
		return findAll(null);
	}

	@Override
	public List<BuildLogDto> findAll(UserDto user) {
		return resolveUsers(user, this.<BuildLogDto>findList("findBuildLogs", new HashMap<String, Object>()));
	}

	@Override
	public List<BuildLogDto> findByBuild(UserDto user, Integer buildId) {
		return findRecentByBuild(user, buildId, 0);
	}

	/**
	 * since: the start (ms) of the oldest log to return; 0: all logs; negative: only the latest log.
	 */
	@Override
	public List<BuildLogDto> findRecentByBuild(UserDto user, Integer buildId, long since) {
		// A null, zero or negative build id gives an empty list without running a query.
		if (buildId == null || buildId.intValue() <= 0) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("buildId", buildId);
		if (since > 0) {
			params.put("startDate", new Date(since));
		}
		// The start date bound is only set for a positive since. Example: since 0 gives all logs
		// of the build with no limit (-1); since -5 gives no date bound and a limit of 1.
		return resolveUsers(user, this.<BuildLogDto>findList("findBuildLogs", params, 0, since >= 0 ? -1 : 1));
	}

	@Override
	public List<BuildLogDto> findByRepositoryId(UserDto user, Integer repositoryId) {
		return findByRepositoryId(user, repositoryId, -1, false);
	}

	@Override
	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId) {
		return findByRepositoryId(user, repositoryId, RECENT_LOGS, true);
	}

	@Override
	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, int max) {
		return findByRepositoryId(user, repositoryId, max, true);
	}

	@Override
	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, boolean onlyLatestLogOfEachBuild) {
		return findByRepositoryId(user, repositoryId, -1, onlyLatestLogOfEachBuild);
	}

	/**
	 * The logs of the builds of the repository, the newest first (max: at most that many, -1: all), or only the latest
	 * log of each build.
	 */
	protected List<BuildLogDto> findByRepositoryId(UserDto user, Integer repositoryId, int max, boolean onlyLatestLogOfEachBuild) {
		if (repositoryId == null) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("repositoryId", repositoryId);
		params.put("onlyLatestLogOfEachBuild", Boolean.valueOf(onlyLatestLogOfEachBuild));
		// max goes through as the limit, so -1 means no limit.
		return resolveUsers(user, this.<BuildLogDto>findList("findBuildLogs", params, 0, max));
	}

	/**
	 * Each log gets its starting user from the entity cache of the given user; null or empty lists
	 * are returned as they are.
	 */
	protected List<BuildLogDto> resolveUsers(UserDto user, List<BuildLogDto> buildLogs) {
		if (buildLogs != null && !buildLogs.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			for (BuildLogDto buildLog : buildLogs) {
				createCacheEntry(cache, buildLog);
			}
		}
		return buildLogs;
	}

	@Override
	public BuildLogDto createCacheEntry(EntityCache cache, BuildLogDto buildLog) {
		if (cache != null && buildLog != null) {
			// The user reference is replaced by whatever the cache returns for it.
			buildLog.setStartedByUser(cache.getUser(buildLog.getStartedByUser()));
		}
		return buildLog;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
