package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dao.impl.EntityPermissionHandler;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestStats;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SCM Repository data access object.
 *
 */
public interface ScmRepositoryDao
		extends ReferableDao<ScmRepositoryDto>, EntityPermissionHandler<ScmRepositoryDto>
{
	/**
	 * Define a read only type that will be used instead of the mutable type when reading from DB.
	 * 
	 * <p>
	 * For some {@link ScmRepositoryDto}, only certain fields can be updated by user i.e. reference id, description, etc.<br/>
	 * When the DTOs are loaded, only the updatable fields are selected.<br/>
	 * Also, some entities (e.g. Bazaar repository) does not use clone_id of the {@link ScmRepositoryDto}, so can be omitted from the select statement.
	 * </p>
	 * 
	 * @param <T>
	 *            must be subclass of {@link ScmRepositoryDto}
	 * @param dtoType
	 *            the {@link ScmRepositoryDto} type
	 * @param readOnlyType
	 *            the corresponding read only type
	 * 
	 * @exception NoSuchMethodException
	 *                if the no-args constructor of the read only type is not defined
	 * @exception SecurityException
	 *                if the no-args constructor of the read only type cannot be accessible
	 */
	<T extends ScmRepositoryDto> void setReadOnlyType(Class<T> dtoType, Class<? extends T> readOnlyType) throws SecurityException, NoSuchMethodException;

	/**
	 * Store a repository on the persistence.
	 *
	 * @param repository the repository to store
	 */
	void create(ScmRepositoryDto repository);

	/**
	 * Update a repository on the persistence.
	 *
	 * @param repository the repository to store
	 */
	void update(ScmRepositoryDto repository);

	/**
	 * Delete a repository from the persistence.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param repositoryId the Id of the repository to delete
	 */
	void delete(UserDto currentUser, Integer repositoryId);

	/**
	 * Delete a repository from the persistence.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param repositoryIds the Ids of the repository to delete
	 */
	void delete(UserDto currentUser, Collection<?> repositoryIds);

	/**
	 * List all repository types in project
	 * @param projectId
	 * @return
	 */
	List<String> findRepositoryTypesInProject(Integer projectId);

	/**
	 * Get a repository from the project by its name.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param projectId
	 * @return the found Repository or null if nothing is found
	 */
	ScmRepositoryDto findByProjectAndName(UserDto currentUser, Integer projectId, String name);

	/**
	 * Find a repository by its type and name.
	 *
	 * @param currentUser current user
	 * @param type component repository type
	 * @param name the repository name
	 */
	ScmRepositoryDto findByTypeAndName(UserDto currentUser, String type, String name);

	/**
	 * Find repositories by its type and names, filters those, which the current user can see
	 *
	 * @param currentUser current user
	 * @param type component repository type
	 * @param names the repository name
	 */
	List<ScmRepositoryDto> findByTypeAndNames(UserDto currentUser, String type, Collection<String> names);

	/**
	 * Find child repositories of a parent folder ID
	 *
	 * @param currentUser current user
	 * @param parentId the parent repository ID (not the folder)
	 */
	List<ScmRepositoryDto> findByParent(UserDto currentUser, Integer parentId);

	/**
	 * Find repositories by its project.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param projectId the Id of the project
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findByProject(UserDto currentUser, Integer projectId);

	/**
	 * Find all repositories for boths projects.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param projectIds the Ids of the projects
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findByProjects(UserDto currentUser, Collection<?> projectIds);

	/**
	 * Find repositories by its project and parent.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param projectId the Id of the project, can be null by Bazaar repository
	 * @param parentId the Id of the parent
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findByProjectAndParent(UserDto currentUser, Integer projectId, Integer parentId);

	/**
	 * Find repositories by its project and type.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param projectId the Id of the project
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findByProjectAndType(UserDto currentUser, Integer projectId, String type);

	/**
	 * Find all repositories
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findAll(UserDto currentUser);

	/**
	 * Find all repositories of the specified type independently of POST_COMMIT_HOOK instance property.
	 *
	 * @param currentUser current user that can need to interact with the permission system
	 * @param type repository type
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findAllWithScmType(UserDto currentUser, String type);

	/**
	 * Find all managed repositories of the given SCM type (ACL independent, for system only)
	 *
	 * @param type repository type or null for all
	 * @param onlyLocally only the repositories stored locally
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findAllManaged(UserDto currentUser, String type, boolean onlyLocally);

	/**
	 * Find all managed repositories of the given SCM type by project (ACL independent, for system only)
	 *
	 * @param projectId the Id of the project
	 * @param type repository type or null for all
	 * @param onlyLocally only the repositories stored locally
	 * @return list of the entities matching the filter, can be empty but not null.
	 */
	List<ScmRepositoryDto> findManagedByProjectAndType(
		UserDto currentUser, Integer projectId, String type, boolean onlyLocally);

	/**
	 * @return the number of repositories filtered by <code>type</code> and <code>onlyLocally</code> flag
	 */
	int getManagedCount(String type, boolean onlyLocally);

	/**
	 * Find repositories with the given permissions.
	 *
	 * @param currentUser, not NULL
	 * @param projectId, could be null
	 * @param typeIds the repository types, or null for all
	 * @param permissions test
	 *
	 * @return the list of repository which the currentUser has <b>any</b> of the given permissions. Can be empty but not null.
	 */
	Set<Integer> findRepositoryIdsWhereUserHasPermission(UserDto currentUser, Integer projectId, Collection<Integer> typeIds, EnumSet<ScmRepositoryPermission> permissions);

	/**
	 * Find repositories with the given permissions.
	 *
	 * @param currentUser, not NULL
	 * @param projectId, could be null
	 * @param trackerTypeIds the repository types, or null for all
	 * @param permission test
	 *
	 * @return the list of repository which the currentUser has <b>any</b> of the given permissions. Can be empty but not null.
	 */
	Set<Integer> findRepositoryIdsWhereUserHasPermission(UserDto currentUser, Integer projectId, Collection<Integer> trackerTypeIds, ScmRepositoryPermission ...permission);

	/**
	 * Sets the subscribers of a repository.
	 *
	 * @param repository the repository.
	 * @param subscribers users and groups to apply. However the {@link ScmRepositoryDto#subscribers} won't changed.
	 */
	void setSubscribers(ScmRepositoryDto repository, Collection<? extends NamedDto> subscribers);

	/**
	 * Sets the subscribers for more repositories.
	 *
	 * @param subscribersByRepository map of subscribers. However the {@link ScmRepositoryDto#subscribers} won't changed.
	 */
	void setSubscribers(Map<ScmRepositoryDto, Collection<? extends NamedDto>> subscribersByRepository);

	/**
	 * Get the subscribers of a repository
	 *
	 * @param repositoryId the repository ID
	 * @return lookup by the <code>commit.moduleSubscriber</code> table.
	 */
	List<NamedDto> getSubscribers(UserDto currentUser, Integer repositoryId);

	/**
	 * Get the subscribers of more repositories
	 *
	 * @param repositoryIds the IDs of the repositories
	 * @return lookup by the <code>commit.moduleSubscriber</code> table.
	 * 		   If there are no subscribers for a repository, then an empty collection will be returned for that repository.
	 *         Cannot be null.
	 */
	Map<ScmRepositoryDto, List<NamedDto>> getSubscribers(UserDto currentUser, Collection<?> repositoryIds);

	/**
	 * Gets the collected stats of the PR of a repository.<br/>
	 * The stats contains: number of PR-s grouped by status, and number of un-Reviewed build versions (for problematic color).
	 *
	 * @param currentUser the current user
	 * @param repositoryId the ID of the repository
	 *
	 * @return info about number of Pull Requests by status
	 */
	ScmPullRequestStats getPullRequestStatsByRepository(UserDto currentUser, Integer repositoryId);

	/**
	 * Get a repository from the project by its name.
	 *
	 * @param name of repository (unique)
	 * @return the found Repository or null if nothing is found
	 */
	ScmRepositoryDto findByName(UserDto currentUser, String name);

	/**
	 * @param scmRepositoryDto
	 * @param requiredPermissions
	 *
	 * @return roleDtos of whom have one of the requiredPermissions
	 */
	Set<RoleDto> getRolesWithSCMPermissions(ScmRepositoryDto scmRepositoryDto, ScmRepositoryPermission... requiredPermissions);

	/**
	 * Same rule as getRolesWithSCMPermissions, but limited to the given branch. A role is returned
	 * when it holds any one of the required permissions.
	 */
	Set<RoleDto> getRolesWithSCMPermissionsOnBranch(ScmRepositoryDto scmRepositoryDto, String branchName, ScmRepositoryPermission... requiredPermissions);

}
