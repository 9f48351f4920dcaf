package com.oblavel.codebeamer.persistence.dao;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Interface for {@link UserDto}
 *
 */
public interface UserDao extends BaseDao<UserDto>, ReferableDao<UserDto>, IndexedDao<UserDto>, IndexedDao.LegacyIndexedDao<UserDto>, PermissionHandler<UserDto> {

	/**
	 * Persists a new user account.
	 */
	public void create(UserDto user);

	public void delete(UserDto user);

	public void delete(Collection<UserDto> users);

	/**
	 * Returns whether the update took effect; callers should check the result rather than assume
	 * success.
	 */
	public boolean update(UserDto user);

	/**
	 * Stores only the password of the user; returns whether it was written.
	 */
	public boolean updatePassword(UserDto user);

	/**
	 * Records the time of the user's latest login.
	 */
	public void updateLastLogin(UserDto user);

	public UserDto findByEauthid(String eauthid);

	public UserDto findByName(String login);

	/**
	 * Accepts either the login name or the numeric id, so one parameter can resolve both forms.
	 */
	public UserDto findByNameOrId(Object nameOrId);

	/**
	 * Returns a single user matching the predicate.
	 */
	public UserDto findByPredicate(Predicate<UserDto> predicate);

	/**
	 * Returns a list, because the login and the email may match different users.
	 */
	public List<UserDto> findByNameOrEmail(String login, String email);

	/**
	 * When several users share the name, the most recent one is returned.
	 */
	public UserDto findMostRecentUserByFirstNameAndLastName(String firstName, String lastName);

	public UserDto findMostRecentUserByLastName(String lastName);

	public List<UserDto> findByProjectId(UserDto currentUser, Integer projectId);

	/**
	 * With includeGroupMembers set, users who are members only through a group are also returned.
	 */
	public List<UserDto> findByProjectId(UserDto currentUser, Integer projectId, boolean includeGroupMembers);

	public List<UserDto> findByProjects(UserDto currentUser, Collection<Integer> projectIds);

	public List<UserDto> findByProjectIdAndRoles(UserDto currentUser, Integer projectId, Collection<?> roleIds, boolean includeGroupMembers);

	/**
	 * onlyDirect leaves out the members nested with a group role.
	 */
	public List<UserDto> findByProjectAndRolesOrPermissions(UserDto currentUser, Integer projectId, Collection<Integer> roleIds, Set<ProjectPermission> extraPermissions, boolean onlyDirect);

	public List<UserDto> findByGroupsOrPermissions(Collection<Integer> groupIds, Set<UserPermission> permissions);

	/**
	 * Throws LoginException when authentication fails rather than returning null.
	 */
	public UserDto authenticate(String login, String password) throws LoginException;

	/**
	 * allowPwHash is not evaluated: the given password is always hashed before the check.
	 */
	public UserDto authenticate(String login, String password, boolean allowPwHash) throws LoginException;

	/**
	 * Checks whether the given email address may be used for an account.
	 */
	public boolean isEmailAddressAllowed(String email);

	public void setUserPreferences(Integer userId, Map<Integer, String> preferences);

	/**
	 * Bulk form: outer key is the user id, inner map holds preference key to value.
	 */
	public void setUserPreferences(Map<Integer/* userId */, Map<Integer/* key */, String/* value */>> userPreferences);

	/**
	 * @return the user preferences by keys
	 */
	public Map<Integer, String> getUserPreferences(Integer userId, Collection<?> keys);

	/**
	 * Looks up the user linked to the given Slack user id.
	 */
	public UserDto getUserBySlackUserId(String slackId);

	/**
	 * Bulk preferences: only the requested keys are loaded for each user.
	 */
	public Map<Integer/* userId */, Map<Integer/* key */, String/* value */>> getUserPreferences(Collection<?> userIds, Collection<?> keys);

	/**
	 * Maps each license key to the artifact that holds the license.
	 */
	public Map<String/* keys */, ArtifactDto/*value*/> getUserLicenses(Integer userId, Collection<String> keys);

	public Map<String, UserLicenseType> getUserLicenseTypes(Integer userId, Collection<String> keys);

	public Map<Integer/* userId */, Map<String/* key */, UserLicenseType>> getUserLicenseTypes(Collection<?> userIds, Collection<String> keys);

	/**
	 * Returns the user's memberships and permissions as one Membership object.
	 */
	public Membership getUserPermissions(Integer userId);

	public Map<Integer/* userId */, Membership> getUserPermissions(Collection<?> userIds);

	/**
	 * Remove any potentially cached permission or preference for the given users!
	 *
	 * @param userIds
	 */
	public void removeCachedPermissionsAndPreferences(Collection<Integer> userIds);

	/**
	 * @return the given user's groups, optionally only the non-deleted memberships
	 */
	public Map<Integer, Integer/* groupId */> getUserGroups(Integer userId, boolean notDeleted);

	/**
	 * Bulk form of getUserGroups: user id, then group id map, for each user.
	 */
	public Map<Integer/* userId */, Map<Integer/* groupId */, Integer>> getUsersGroups(Collection<?> userIds);

	/**
	 * @return groupId -> membersUserId map
	 */
	public Map<Integer, Set<Integer/* userId */>> getGroupMembers(Collection<?> groupIds);

	/**
	 * @param notDeleted
	 *            if true only the non-deleted memberships are returned
	 * @return userId -> groupId map (group membership of the given group)
	 */
	public Map<Integer, Integer/* userId */> getGroupMemberships(Integer groupId, boolean notDeleted);

	/**
	 * Total number of users.
	 */
	public int getUserCount();

	/**
	 * All user groups as named entries.
	 */
	public List<NamedDto> getUserGroups();

	/**
	 * Tells whether a photo is stored for the user.
	 */
	public boolean hasUserPhoto(Integer userId);
}
