package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Data access object for the builds of projects.
 */
public interface BuildDao extends BaseDao<BuildDto>, ReferableDao<BuildDto> {

	void create(BuildDto build);

	void update(BuildDto build);

	void delete(Integer buildId);

	void delete(Collection<?> builds);

	List<BuildDto> findNotIndexed(boolean onlyNotIndexed);

	void setIndexed(List<?> ids, boolean indexed);

	void setAllUnIndexed();

	List<BuildDto> findByRepositoryId(UserDto user, Integer id);

	Map<ScmRepositoryDto, List<BuildDto>> findByRepositories(UserDto user, Collection<?> ids);

	List<BuildDto> findByProjects(UserDto user, Collection<?> projectIds);

	Map<ScmRepositoryDto, List<BuildDto>> findAllNightly();

	Map<ScmRepositoryDto, List<BuildDto>> findAllPeriodicalOrPostCommit();

	Map<ScmRepositoryDto, List<BuildDto>> findPeriodicalOrCommitRelatedByIds(Collection<?> ids);

	List<BuildDto> findPostCommitByRepositoryId(Integer id);

	BuildStatsDto findStatsByBuildId(UserDto user, Integer buildId);

	BuildStatsDto findStatsByRepositoryId(UserDto user, Integer repositoryId, Date date);
}
