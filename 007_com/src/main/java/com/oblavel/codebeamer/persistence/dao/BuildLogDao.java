package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * Data access object for the logs of builds.
 */
public interface BuildLogDao extends BaseDao<BuildLogDto>, ReferableDao<BuildLogDto> {

	void create(BuildLogDto buildLog);

	void update(BuildLogDto buildLog);

	void delete(Integer buildLogId);

	void delete(Collection<?> buildLogs);

	List<BuildLogDto> findByBuild(UserDto user, Integer buildId);

	List<BuildLogDto> findRecentByBuild(UserDto user, Integer buildId, long since);

	List<BuildLogDto> findByRepositoryId(UserDto user, Integer repositoryId);

	List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId);

	List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, int max);

	List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, boolean onlyLatestLogOfEachBuild);
}
