package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access object for users, combining the base, referable and indexed DAO contracts for
 * UserDto.
 */
public interface UserDao extends BaseDao<UserDto>, ReferableDao<UserDto>, IndexedDao<UserDto> {

	/**
	 * Saves a new user record.
	 */
	void create(UserDto user);

    /**
     * Deletes a single user.
     */
    void delete(UserDto user);

    /**
     * Deletes every user in the given collection.
     */
    void delete(Collection<UserDto> users);

	/**
	 * Saves changes of an existing user; the boolean result reports whether the update was
	 * applied.
	 */
	boolean update(UserDto user);

	/**
	 * Save only user password to DB.
	 * @param user UserDto with changed password to update
	 * @return true on success
	 */
	boolean updatePassword(UserDto user);

	/**
	 * Records the login time of the given user, separately from the full update.
	 */
	void updateLastLogin(final UserDto user);

	/**
	 * Looks up a user by its eauthid value.
	 */
	UserDto findByEauthid(String eauthid);

	/** Find User by name (login) */
	UserDto findByName(String name);

	/**
	 * Find user by name or ID
	 * @param nameOrId nameOrId Name or ID of user to find
	 * @return Found UserDto object, null if no user found
	 */
	UserDto findByNameOrId(Object nameOrId);

	/**
	 * Find a user from given name or email address
	 */
	List<UserDto> findByNameOrEmail(String nameOrId, String emailName);

	/**
	 * Finds the most recently registered user with both the given first and last name, like the
	 * last-name-only lookup below.
	 */
	UserDto findMostRecentUserByFirstNameAndLastName(String firstName,String lastName);

	/**
	 * Find most recently registered user from given last name
	 * @param lastName
	 */
	UserDto findMostRecentUserByLastName(String lastName);

	/**
	 * Lists users of a project as visible to currentUser.
	 */
	List<UserDto> findByProjectId(UserDto currentUser,Integer projectId);

	/**
	 * Same as the project lookup above, with includeInactive deciding whether inactive users are
	 * listed too.
	 */
	List<UserDto> findByProjectId(UserDto currentUser,Integer projectId, boolean includeInactive);

	/**
	 * Lists project users holding any of the given roles, with includeInactive deciding whether
	 * inactive users are listed too.
	 */
	List<UserDto> findByProjectIdAndRoles(UserDto currentUser,Integer projectId, Collection<?> roles,boolean includeInactive);

	/**
	 * Lists the members of a group.
	 */
	List<UserDto> findByGroupId(Integer groupId);

	/**
	 * Same as the group lookup above, with includeInactive deciding whether inactive members are
	 * listed too.
	 */
	List<UserDto> findByGroupId(Integer groupId, boolean includeInactive);

	/**
	 * Get users by group if the user has the given role
	 */
	List<UserDto> findByGroupIdAndRoles(Integer groupId, Collection<?> roles,
			boolean includeInactive);

	/**
	 * Get users that has a specific role
	 */
	List<UserDto> findByRoleId(Integer roleId);

    /**
     * Lists users holding any of the given role IDs, the collection form of findByRoleId.
     */
    List<UserDto> findByRoleId(Collection<?> roleIds);

	/**
	 * Authenticate user with given username and password
	 * @param name Username
	 * @param password password
	 * @return User that matches the given username, null otherwise
	 */
	UserDto authenticate(String name, String password);

	/**
	 * Checks if email address is allowed or denied
	 * based on the User.ALLOWED_EMAIL_ADDRESS_PATTERN and User.DENIED_EMAIL_ADDRESS_PATTERN
	 * @param emailAddress
	 * @return true if email address is allowed
	 */
	boolean isEmailAddressAllowed(final String emailAddress);

	/**
	 * Set user preferences for given user.
	 *
	 * All user preferences that does not appear in map will be removed.
	 * @param userId ID of the user, whose preferences to change
	 * @param userPreferences user preferences, mapping from key to value
	 */
	void setUserPreferences(Integer userId,
			Map<Integer, String> userPreferences);

    /**
     * Set preferences for multiple user.
     *
     * All user preferences that does not appear in map will be removed.
     *
     * @param preferences preferences for all user. user to preferences map (user id -> preferences).
     */
    void setUserPreferences(final Map<Integer, Map<Integer, String>> preferences);

	/**
	 * Get the user's preferencses.
	 */
	Map<Integer, String> getUserPreferences(Integer userId,
			Collection<?> userPreferenceKeys);

	/**
	 * Get multiple user's preferences at the same time.
	 */
	Map<Integer, Map<Integer, String>> getUserPreferences(Collection<?> userIds, Collection<?> userPreferenceKeys);
}
