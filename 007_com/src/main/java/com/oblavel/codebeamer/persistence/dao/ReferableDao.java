package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object to handle with generic methods a ReferableDto
 */
public interface ReferableDao<T extends NamedDto & ReferableDto> {
	
	/**
	 * Returns the Entity Type Id of the Referable
	 */
	Integer getEntityTypeId();
	
	/**
	 * Returns the class of the entity
	 */
	Class<T> getEntityClass();
	
	/**
	 * Returns the ID of the Entity Dto
	 */
	Integer getEntityId(final T dto);
	
	/**
	 * Adds a ReferableDto to the map of given entities when resolving references
	 */
	public void add(T originalDto, Map<Integer, ? super T> referencedItems);

	/**
	 * Retrieves an object from the cache. If it is not in the cache, then puts it into the cache, using the object's id
	 */
	public T createIbatisCacheEntry(final T dto);

	/**
	 * Finds an entity by id without a user, so no visibility check is made.
	 */
	public T findById(final Integer id);

	/**
	 * Finds an entity by id for the given user.
	 */
	public T findById(final UserDto currentUser, final Integer id);
	
	/**
	 * Batch form of findById without a user.
	 */
	public List<T> findById(final Collection<?> ids);

	/**
	 * Batch form of findById for the given user.
	 */
	public List<T> findById(final UserDto currentUser, final Collection<?> ids);

}
