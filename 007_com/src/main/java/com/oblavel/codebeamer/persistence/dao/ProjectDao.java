package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dao.impl.EntityPermissionHandler;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ProjectRevision;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for the project.
 */
public interface ProjectDao
		extends BaseDao<ProjectDto>, VersionedReferableDao<ProjectDto, ProjectRevision>,
		CriteriaDao<ProjectDto>, IndexedDao<ProjectDto>, IndexedDao.LegacyIndexedDao<ProjectDto>, EntityPermissionHandler<ProjectDto> {

	/**
	 * Virtual project role named PM used to contain all project managers
	 * whose must not maintain membership status in the project.
	 *
	 * <p>WARNING: This role must NOT be used on the UI
	 * because membership cannot be assigned to it.
	 */
	NamedDto PROJECT_MEMBER = new ReadOnlyNamedDto(Integer.valueOf(2), "PM");

	/** Status of permanent membership in a project */
	Integer MEMBERSHIP_SUBMITTED = 1;

	/** Status of the permanent membership in a project */
	Integer MEMBERSHIP_REJECTED =  2;

	/** Status of the permanent membership in a project */
	Integer MEMBERSHIP_ACCEPTED =  3;
	
	/** Reserved name of the Review Project can not be set by the user */
	String REVIEW_PROJECT = "codeBeamer Review Project";

	/**
	 * Persist a new project on the persistence.
	 *
	 * @param project Project to be created.
	 */
	void create(ProjectDto project);

	/**
	 * Delete a project from the persistence.
	 *
	 * @param projectId ID of the project to be deleted.
	 */
	void delete(Integer projectId);

	/**
	 * Update a new project in the persistence.
	 *
	 * @param project Project to be updated.
	 */
	void update(ProjectDto project);

	/**
	 * Get the count of available projects.
	 *
	 * @return Same as findAll().size() but more efficient
	 */
	public int getProjectCount();

	/**
	 * Find a project by its UT/UN.
	 *
	 * @param name The UT/UN of the project
	 * @return Project or null if not found.
	 */
	ProjectDto findByName(String name);

	/**
	 * No Javadoc here; unlike findByName, the lookup takes the project key name together with the
	 * current user.
	 */
	ProjectDto findByKeyName(UserDto currentUser, String projectKey);

	/**
	 * Find a project by its UT/UN.
	 *
	 * @param currentUser Current user UT/ID needed to interact with the permission system.
	 * @param name The UT/UN of the project
	 * @return Project or null if not found or ACL restricted.
	 */
	ProjectDto findByName(UserDto currentUser, String name);

	/**
	 * Get the list of all active projects on the system.
	 *
	 * @param includeArchived If true archived projects are also included.
	 *        This argument cannot be used to select ONLY 'archived' projects.
	 * @return List of all projects. Always not null.
	 */
	List<ProjectDto> findAll(boolean includeArchived);

	/**
	 * Find a project by its name and by the KeyName
	 *
	 * @param currentUser Current user UT/ID needed to interact with the permission system.
	 * @param name The name of the project
	 * @param keyName The keyName of the project
	 * @param exclude Flags which must not match
	 * @return Project or null if not found or ACL restricted.
	 */
	ProjectDto findByName(UserDto currentUser, String name, String keyName, Set<ProjectDto.Flag> exclude);

	/**
	 * Find all projects matching the given include/exclude flags.
	 *
	 * @param currentUser Current user UT/ID needed to interact with the permission system.
	 * @param includeFlags Flags which must match (at least one).
	 * @param excludeFlags Flags which must not match.
	 * @return List of matching projects. Always not null.
	 */
	List<ProjectDto> findWithFlags(UserDto currentUser, Set<ProjectDto.Flag> includeFlags, Set<ProjectDto.Flag> excludeFlags);

	/**
	 * Get the revision history of a project.
	 *
	 * <p>The list will contain all revisions from the newest until
	 * the given number or up to the oldest revision in the repository.
	 *
	 * @param currentUser Current user UT/ID needed to interact with the permission system.
	 * @param projectId ID of the project.
	 * @param fromRev (optional) Last revision (usually the current HEAD revision)
	 * @param page (optional) Wanted page of the result.
	 * @return Revision history. Always not null.
	 * @see ProjectRevision
	 */
	PaginatedDtoList<ProjectDto> getRevisionHistory(
			UserDto currentUser, Integer projectId, Integer fromRev, PaginatedDtoList<?> page);

	/**
	 * Get the list of role names per project of multiple projects.
	 *
	 * <p>All data needed to compile a complete UI match for the <code>User</code> domain object
	 * is fetched in to the result set.</p>
	 *
	 * @param projectIds List of project constraint
	 * @return <code>projectId</code> key => Ordered list of role_id => role_name. Can be empty.
	 */
	Map<Integer, Map<Integer, Integer>> getProjectsRoles(Collection<?> projectIds);

	/**
	 * Get the list of role names in a project.
	 *
	 * <p>All data needed to compile a complete UI match for the <code>User</code> domain object
	 * is fetched in to the result set.</p>
	 *
	 * @param projectId Project constraint
	 * @return Ordered list of role_id => role_name. Can be empty.
	 */
	Map<Integer, Integer> getProjectRoles(Integer projectId);

	/**
	 * Get the role name of a project role.
	 *
	 * @param roleId Project role ID
	 * @return a {@link IdentifiableFieldValueDto} holding the role name. Can be null if not found.
	 */
	IdentifiableFieldValueDto getProjectRole(Integer projectId, Integer roleId);

	/**
	 * Find all users having one or many roles on the given project. One or more roles that matches should be passed, one role should be enough.
	 * The returned map has an entry for every user, and associates all roles involved in the project.
	 * When user has no explicitPrincipal, the key will be a {@link User} refrence.
	 * When there is a matching principal, the key will be the given principal.
	 *
	 *
	 * @param projectId Project ID
	 * @param roleId Role ID(s)
	 * @param explicitPrincipal - when not null, this result will be matched, even if the assoc was an user too
	 * @return Unique list of user primary keys which can be empty, but never null
	 */
	Map<Integer, Set<ReferenceDto<?>>> getProjectMembers(Integer projectId, Integer roleId, ReferenceDto<?> explicitPrincipal);

	/**
	 * Lookup a matrix of project members per per role
	 *
	 * @param projectIds List of project IDs constraint
	 * @param roleIds List of role IDs constraint
	 * @return Matrix of array of user primary key. Not null. Missing values in the table are represented by Empty Sets.
	 */
	Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> getProjectRoleMembers(
			Collection<?> projectIds, Collection<?> roleIds, ReferenceDto<?> explicitPrincipal);

	/**
	 * Get the project applications for a project.
	 *
	 * @param projectId Project constraint
	 * @return <code>User.id</code> key => Role ID => Membership status. Can be empty or null if <code>projectId</code> is null.
	 */
	Map<ReferenceDto<?>, Map<Integer, Integer>> getProjectMemberAssociations(Integer projectId, Collection<? extends ReferenceDto<?>> principals);

	/**
	 * Get the project applications for given role ids.
	 *
	 * @param projectId Project constraint
	 * @param roleIds The selected role ids.
	 * @param status Return with only one matched status.
	 * @return Project id => User.id => Membership status. Can be empty or null if projectId is null.
	 */
	Map<Integer, Map<ReferenceDto<?>, Integer>> getProjectRoleMemberAssociations(Integer projectId, Collection<?> roleIds, Integer status);

	/**
	 * Get SUBMITTED project applications for multiple projects.
	 *
	 * @param projectIds Project constraint
	 * @return <code>Project.id</code> key => Role ID => User.id => Membership status. Can be empty but never null.
	 */
	Map<Integer, Map<Integer, Map<Integer, Integer>>> getProjectMemberAssociationsToApprove(Collection<Integer> projectIds);

	/**
	 * Get the unapproved project membership applications of a user grouped by projects.
	 *
	 * @param currentUser The user
	 * @return Project.id key => Role.id => Membership status. Never null, can be empty.
	 */
	Map<Integer, Map<Integer, Integer>> getPendingProjectApplications(UserDto currentUser);

	/**
	 * Get the list of users in a specific project and having a specific role.
	 *
	 * @param projectId Project constraint
	 * @param roleId Role constraint
	 * @return List of users having the role in the project. Can be empty.
	 */
	Map<Integer, Set<Integer>> getUsersPerRole(Integer projectId, Integer roleId);

	/**
	 * Get the lists of users having given roles in given projects. IDs, which do not point to any real entities are ignored.
	 *
	 * @param projectIds Project constraint, can be null or empty
	 * @param roleIds Role constraint, can be null or empty
	 * @param userIds User constraint, can be null or empty
	 * @return Project primary key as Map key => Role primary key as key - Array of user primary keys keys. Can be empty. Always not null.
	 */
	Map<Integer, Map<Integer, Set<Integer>>> getUsersPerProjectAndRole(Collection<?> projectIds, Collection<?> roleIds, Collection<?> userIds, boolean direct);

	/**
	 * Get the project membership of a user.
	 *
	 * @param userId of the user
	 * @param projectId Project constraint
	 * @param direct - if true, only the direct memberships (not those through a group).
	 * @return Membership, @Nullable
	 */
	Membership getUserProjectMembership(Integer userId, Integer projectId, boolean direct);

	/**
	 * Collect all memebership of user for the given project Ids. Can be empty.
	 *
	 * @param userId of the user
	 * @param projectIds, should not contain null elements. Can be null or empty.
	 * @return Project => Membership Not null, but can be empty.
	 */
	Map<Integer, Membership> getUserProjectMemberships(Integer userId, Collection<Integer> projectIds, boolean direct);

	/**
	 * Get all project memberships of users.
	 *
	 * @param userIds The users
	 * @return Project.id => Membership. Never null can be empty.
	 */
	Map<Integer, Membership> getUsersProjectMemberships(Collection<Integer> userIds, boolean direct);

	/**
	 * A helper method to remove every cached membership for a user identified by the user id. If the list is empty or null, nothing will happen.
	 *
	 * @param userIds list of user ids whose cached membership should be removed.
	 */
	void removeCachedMemberships(Collection<Integer> userIds);

	/**
	 * Find all projects where the user has the specified role.
	 *
	 * @param userId ID of the user constraint.
	 * @param roleId ID of the role constraint.
	 * @return Map of key(project.id) => Value(<user1step>, <user2step>)
	 * from 1st step calculation against role assigned.
	 * Can be empty. Is never null.
	 */
	Map<Integer, Membership> findProjectsWhereUserHasRole(Integer userId, Integer roleId, boolean direct);

	/**
	 * Find all projects where the user has any of the specified base permissions.
	 * Permission calculation is based on role assigned to users in projects.
	 *
	 * @return Map of key(project.id) => Value(<user1step>, <user2step>)
	 * from 1st step calculation against permissions requested.
	 * Can be empty. Is never null.
	 */
	Map<Integer, Membership> findProjectsWhereUserHasPermissions(Integer userId, ProjectPermission ... permissions);

	/**
	 * @return Same as {@link #findProjectsWhereUserHasPermissions(Integer, ProjectPermission...)}, but converts permissions to varargs collection
	 */
	Map<Integer, Membership> findProjectsWhereUserHasPermissions(Integer userId, Set<ProjectPermission> permissions);

	/**
	 * @return Membership of the given Project, or returns Memberships for all project if the project id is invalid (not found)
	 */
	Membership getPrincipalProjectMembership(ReferenceDto<?> principal, Integer projectId, boolean direct);

	/**
	 * Gets the memberships of the users for specific project.
	 *
	 * @param principals Users which mebership have to be found.
	 * @param projectId If specified, only this project will be handled
	 * @param direct if true, only the direct memberships (not those through a group)
	 *
	 * @return Users with the given membership by project. No nulls are in the result
	 */
	Map<ReferenceDto<?>,Membership> getPrincipalsProjectMembership(Collection<? extends ReferenceDto<?>> principals, Integer projectId, boolean direct);

	/**
	 * Gets the memberships of the users for specific project.
	 *
	 * @param principals Users which mebership have to be found.
	 * @param projectId If specified, only this project will be handled
	 * @param direct if true, only the direct memberships (not those through a group)
	 *
	 * @return Users with the given membership by project
	 */
	Map<ReferenceDto<?>, Map<Integer, Membership>> findPrincipalsProjectMemberships(Collection<? extends ReferenceDto<?>> principals, Integer projectId, boolean direct);

	/**
	 * Gets the memberships of the users for all projects.
	 *
	 * @param principals The list of users to handle. Can contain nulls. Can not be null. Can be empty.
	 * @param direct if true, only the direct memberships (not those through a group)
	 *
	 * @return Users with the given membership by project
	 */
	Map<ReferenceDto<?>, Map<Integer, Membership>> findPrincipalsProjectMemberships(Collection<? extends ReferenceDto<?>> principals, boolean direct);

	/**
	 * Find project-role assoc in batch
	 *
	 * @param principal Principal UT/ID
	 * @return Map by project.id(key) => role.id(key) => project_user.role_status.id(value)
	 */
	Map<Integer, Map<Integer, Integer>> findPrincipalProjectRoleAssocs(ReferenceDto<?> principal, Collection<?> projectIds, Collection<?> roleIds);

	/**
	 * Check basic projects permissions for a user. No project roles are evaluated,
	 * this is simply a project membership check. Warning: a user must be the <b>project member</b>
	 * to be included in the result (ie. if user is owner or manager).
	 *
	 * @param currentUser Current user UT/ID
	 * @param projectIds List of project IDs to check. Can be empty.
	 *
	 * @return List of project.id where user has permissions. Can be empty but never null.
	 */
	Collection<Integer> checkAccessPermissions(UserDto currentUser, Collection<Integer> projectIds);

	/**
	 * Find all project IDs where the given role is assigned directly or via fallback role assoc.
	 *
	 * @param roleId Role ID constraint.
	 * @return Set of project.id; Can be empty. Is never null.
	 */
	Set<Integer> findProjectIdsUsingRole(Integer roleId);

	/**
	 * Get the project.created_at of the earliest project
	 * @return the earliest date, null if there is no project
	 */
	Date findOldestCreatedAt();

	/**
	 * Stores one daily statistics record for a project.
	 */
	void createDailyProjectStats(DailyProjectStatsDto stats);

	/**
	 * Removes the daily statistics of the given project for the given date.
	 */
	void deleteDailyProjectStats(Integer projectId, Date date);

	/**
	 * Gives a document summary for every project. No user is passed, so no permission filter comes
	 * from this signature.
	 */
	List<ProjectDocumentSummaryDto> findProjectDocumentSummary();

	/**
	 * Deletes the possible level-2 cache of the project membership of ALL users, to ensure,
	 * that permission and roles will be properly recalculated
	 */
	public void clearCache();
}
