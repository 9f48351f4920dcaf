package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * A manager of entities that the users can only see according to their permissions.
 *
 * @param <T> the type of the entities
 */
public interface AccessControlManager<T> {

	/**
	 * @return the entity with the id if the user may see it, else null
	 */
	T findById(UserDto user, Integer id);

	/**
	 * @return the entities with these ids that the user may see
	 */
	List<T> findById(UserDto user, Collection<?> ids);

	/**
	 * @return all entities that the user may see
	 */
	List<T> findAll(UserDto user);
}
