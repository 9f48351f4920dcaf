/*
 * Declares persistence for SCM repositories: create, update and delete, finders scoped by project,
 * parent, type and name, subscriber management, daily source-code statistics and pull-request
 * statistics. By extending GroupHierarchyManager and ProjectMemberChangeListener, implementations
 * also take part in those mechanisms besides reference and index lookups. All find methods except
 * findRepositoryTypesInProject take the logged-in user first.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.DailySourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestStats;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchyManager;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * {@link ScmRepository} manipulation.
 */
public interface ScmRepositoryDao extends ReferableDao<ScmRepositoryDto>, IndexedDao<ScmRepositoryDto>,
		GroupHierarchyManager, ProjectMemberChangeListener {

    /**
     * The bounded generics require readOnlyType to be a subtype of abstractType at compile time;
     * callers must handle the checked NoSuchMethodException declared here, while SecurityException
     * is unchecked.
     */
    public <T extends ScmRepositoryDto> void setReadOnlyType(Class<T> abstractType, Class<? extends T> readOnlyType) throws SecurityException, NoSuchMethodException;

	public void create(ScmRepositoryDto repositoryDto);

	public void update(ScmRepositoryDto repositoryDto);

	public void delete(Integer id);

	public void delete(Collection<?> ids);

	/**
	 * Returns the repository types that exist in the given project and all of its ancestor
	 * projects.
	 *
	 * @param projectId
	 *            The ID of the project for which to get the available repository types.
	 *
	 * @return List of available repository types.
	 */
	public List<String> findRepositoryTypesInProject(Integer projectId);

	public ScmRepositoryDto findByProjectAndName(UserDto loggedInUser, Integer projectId, String name);

	public ScmRepositoryDto findByTypeAndName(UserDto loggedInUser, String scmType, String name);

	/**
	 * Batch form of findByTypeAndName: several names within one scmType in a single call, returned
	 * as a List.
	 */
	public List<ScmRepositoryDto> findByTypeAndNames(UserDto loggedInUser, String scmType, Collection<String> repositoryNames);

	public List<ScmRepositoryDto> findByParent(UserDto loggedInUser, Integer parentId);

	public List<ScmRepositoryDto> findByProject(UserDto loggedInUser, Integer projectId);

	public List<ScmRepositoryDto> findByProjects(UserDto loggedInUser, Collection<?> projectIds);

	public List<ScmRepositoryDto> findByProjectAndParent(UserDto loggedInUser, Integer projectId, Integer parentId);

	public List<ScmRepositoryDto> findByProjectAndType(UserDto loggedInUser, Integer projectId, String scmType);

	public List<ScmRepositoryDto> findAll(UserDto loggedInUser);

	public List<ScmRepositoryDto> findAllWithScmType(UserDto loggedInUser, String scmType);

	/**
	 * Managed lookups come in three scopes (all, one scmType, and one project and type), each with
	 * the returnReadOnly flag.
	 */
	public List<ScmRepositoryDto> findAllManaged(UserDto loggedInUser, boolean returnReadOnly);

	public List<ScmRepositoryDto> findAllManaged(UserDto loggedInUser, String scmType, boolean returnReadOnly);

	public List<ScmRepositoryDto> findManagedByProjectAndType(UserDto loggedInUser, Integer projectId, String scmType, boolean returnReadOnly);

	public void setSubscribers(ScmRepositoryDto repositoryDto, Collection<? extends NamedDto> userDtos);

	/**
	 * Batch form taking a map from each repository to its subscribers; any NamedDto subtype is
	 * accepted as a subscriber.
	 */
	public void setSubscribers(Map<ScmRepositoryDto, Collection<? extends NamedDto>> repositoryToUserDtos);

	public List<NamedDto> getSubscribers(UserDto loggedInUser, Integer repositoryId);

	/**
	 * Takes repository ids but keys the result by ScmRepositoryDto objects.
	 */
	public Map<ScmRepositoryDto, List<NamedDto>> getSubscribers(UserDto loggedInUser, Collection<?> repositoryIds);

	/**
	 * Daily statistics are addressed by repository id and day; getLastDailySourceCodeStatsDto
	 * needs only the repository.
	 */
	public void createDailySourceCodeStats(DailySourceCodeStatsDto dailySourceCodeStatsDto);

	public void deleteDailySourceCodeStats(Integer repositoryId, Date day);

	public DailySourceCodeStatsDto getDailySourceCodeStats(Integer repositoryId, Date day);

	public DailySourceCodeStatsDto getLastDailySourceCodeStatsDto(Integer repositoryId);

	public ScmPullRequestStats getPullRequestStatsByRepository(UserDto loggedInUser, Integer repositoryId);

	public ScmRepositoryDto findByName(UserDto loggedInUser, String name);
}
