package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;

import java.util.Collection;
import java.util.List;

/**
 * Data access object for user key.
 */
public interface UserKeyDao extends BaseDao<UserKeyDto> {

	/**
	 * Saves a new key for a user.
	 */
	void create(final UserKeyDto userKey);

	/**
	 * Saves every key in the given collection.
	 */
	void create(final Collection<? extends UserKeyDto> userKeys);

	/**
	 * Updates an existing user key.
	 */
	void update(final UserKeyDto userKey);

	/**
	 * Updates every key in the given collection.
	 */
	void update(final Collection<? extends UserKeyDto> userKeys);

	/**
	 * Deletes a single user key.
	 */
	void delete(final UserKeyDto userKey);

    /**
     * Deletes every key in the given collection.
     */
    void delete(final Collection<? extends UserKeyDto> userKeys);

	/**
	 * Remove all keys from a user.
	 */
	void deleteAll(UserDto user);

	/**
	 * Remove specific keys from a user.
	 *
	 * @param user user
	 * @param name key name
	 * @param algorithm key algorithm
	 * @param format key format
	 */
	void deleteAll(UserDto user, String name, String algorithm, String format);

	/**
	 * Looks up one key of the given user by its name.
	 */
	UserKeyDto find(UserDto user, String name);

	/**
	 * Find all user keys by name, algorithm and format.
	 * @param user
	 * @param name
	 * @param algorithm
	 * @param format
	 */
	List<UserKeyDto> findAll(UserDto user, String name, String algorithm, String format);

}
