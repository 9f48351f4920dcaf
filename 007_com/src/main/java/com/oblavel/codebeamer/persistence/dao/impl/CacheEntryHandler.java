package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Set;

/**
 * Handler interface to process cached object entries. The class handles the (bulk) permission retrieval and caching executing the DAO specific operations.
 *
 * @param <T>
 *            DTO or record-object type to cache
 */
public interface CacheEntryHandler<T extends NamedDto> {

	/**
	 * Returns type-alias for DTO
	 *
	 * @param dto to check
	 * @return Alias as table ID or subType ID
	 */
	Set<Integer> getTypeAlias(T dto);

	/**
	 * Executes the permission check for the given entries
	 *
	 * @param cache current cache instance
	 * @param found objects to check
	 */
	void preparePermissionCheck(EntityCache cache, Collection<T> found);

	/**
	 * Executes permission check for the DTO and return null if user has no read permission
	 *
	 * @param cache current cache entry
	 * @param found to check the permission
	 * @return DTO if readable otherwise null
	 */
	T checkPermissions(EntityCache cache, T found);

	/**
	 * @return new cache entry for the found object
	 */
	T createCacheEntry(EntityCache cache, T found);
}
