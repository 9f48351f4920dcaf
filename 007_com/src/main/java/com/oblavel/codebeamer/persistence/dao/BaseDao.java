package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Common base of the entity DAOs: each can list all its entities.
 *
 * @param <T> the entity type
 */
public interface BaseDao<T> {

	/**
	 * @return all entities, without permission checks
	 */
	List<T> findAll();

	/**
	 * @return all entities the user may see
	 */
	List<T> findAll(UserDto user);
}
